/*
 * ActiveAndroid model for a language name in tb_language; getAll returns every row and toString
 * returns the name.
 */
package com.ralmefen.app.entity;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.ralmefen.app.service.orm.Entity;
import com.google.gson.annotations.Expose;

import java.util.List;

@Table(name = "tb_language")
public class Language extends Entity<Language> {
    @Column(name = "name")
    @Expose(serialize = false)
    String name;

    public Language() {
    }

    public static List<Language> getAll(){
        return new Select().from(Language.class).execute();
    }
    @Override
    protected void merge(Language data) {
        name = data.name;

    }

    @Override
    public String toString() {
        return name;
    }
}
