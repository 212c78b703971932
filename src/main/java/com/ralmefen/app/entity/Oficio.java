/*
 * Catalogue of trades in tb_work, each a name read from JSON but not written back, listed by name
 * or looked up one at a time, with the name used as display text.
 */
package com.ralmefen.app.entity;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.ralmefen.app.service.orm.Entity;
import com.google.gson.annotations.Expose;

import java.util.List;

@Table(name = "tb_work")
public class Oficio extends Entity<Oficio> {
    @Column(name = "name")
    @Expose(serialize = false)
    private String name;

    public static List<Oficio> getAll() {
        return new Select()
                .from(Oficio.class)
                .orderBy("name")
                .execute();
    }

    /**
     * Matches with SQL LIKE, so % or _ in the argument act as wildcards; returns the first
     * matching row or null.
     */
    public static Oficio getWorkByName(String name) {
        return new Select()
                .from(Oficio.class)
                .where("name LIKE ?", name)
                .executeSingle();
    }

    @Override
    protected void merge(Oficio newEntity) {
        this.name = newEntity.name;
    }

    @Override
    public String toString() {
        return name;
    }

}
