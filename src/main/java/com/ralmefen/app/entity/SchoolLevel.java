/*
 * Education-level catalogue in tb_pro_level whose name is read from JSON but never written; getAll
 * returns every row in no set order and toString yields the name for display.
 */
package com.ralmefen.app.entity;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.ralmefen.app.service.orm.Entity;
import com.google.gson.annotations.Expose;

import java.util.List;

@Table(name = "tb_pro_level")
public class SchoolLevel extends Entity<SchoolLevel> {
    /**
     * The field is package-private, so code in this package can read the name without the getter.
     */
    @Column(name = "name")
    @Expose(serialize = false)
    String name;

    public static List<SchoolLevel> getAll() {
        return new Select()
                .from(SchoolLevel.class)
                .execute();
    }

    public String getName() {
        return name;
    }

    public SchoolLevel() {
    }

    @Override
    protected void merge(SchoolLevel newEntity) {
        this.name = newEntity.name;
    }

    @Override
    public String toString() {
        return name;
    }
}
