/*
 * Maps a tb_country row holding only a name; merge overwrites that name from another instance, and
 * toString returns it, null included.
 */
package com.ralmefen.app.entity;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.ralmefen.app.service.orm.Entity;
import com.google.gson.annotations.Expose;

/**
 * Lookup of countries, parent of the states.
 */
@Table(name = "tb_country")
public class Country extends Entity<Country> {
    @Column(name = "name")
    @Expose
    private String name;

    public Country() {
        super();
    }

    @Override
    protected void merge(Country newEntity) {
        this.name = newEntity.name;
    }

    @Override
    public String toString() {
        return name;
    }
}
