/*
 * ActiveAndroid model for a named course in tb_course tied to an occupation, filled from JSON but
 * never serialized back.
 */
package com.ralmefen.app.entity;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.ralmefen.app.service.orm.Entity;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@Table(name = "tb_course")
public class Career extends Entity<Career> {
    @Column(name = "name")
    @Expose(serialize = false)
    @SerializedName("name")
    private String name;

    @Column(name = "fk_occupation")
    @Expose(serialize = false)
    @SerializedName("fk_especialidad")
    private OccupationEntity occupation;

    public Career() {
    }


    public static List<Career> getAll() {
        return new Select().from(Career.class).orderBy("name").execute();
    }

    public static Career getCourseByName(String name) {
        // LIKE makes % and _ in name act as wildcards, and SQLite matches ASCII letters
        // case-insensitively; the first matching row is returned.
        return new Select().from(Career.class).where("name LIKE ?", name).executeSingle();
    }

    @Override
    protected void merge(Career data) {
        name = data.name;
        occupation = data.occupation;
    }

    @Override
    public String toString() {
        return name;
    }
}
