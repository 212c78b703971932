/*
 * Working-time option catalogue in tb_time holding a single name read from JSON but not written
 * back; getAll returns all rows in no set order and toString gives the name for display.
 */
package com.ralmefen.app.entity;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.ralmefen.app.service.orm.Entity;
import com.google.gson.annotations.Expose;

import java.util.List;

@Table(name = "tb_time")
public class Time extends Entity<Time> {
    @Column(name = "name")
    @Expose(serialize = false)
    String name;

    public static List<Time> getAll() {
        return new Select()
                .from(Time.class)
                .execute();
    }

    public Time() {
    }

    @Override
    protected void merge(Time newEntity) {
        this.name = newEntity.name;
    }

    @Override
    public String toString() {
        return name;
    }
}
