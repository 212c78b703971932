/*
 * ActiveAndroid model for a language proficiency level in tb_language_level, read from JSON but
 * not serialized back.
 */
package com.ralmefen.app.entity;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.ralmefen.app.service.orm.Entity;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

@Table(name = "tb_language_level")
public class LangLevel extends Entity<LangLevel> {
    @Column(name = "name")
    @Expose(serialize = false)
    private String name;

    public LangLevel() {
    }

    private static List<LangLevel> levels;
    public static List<LangLevel> getAll(){
        // Each call re-queries and overwrites the static levels field; a null result becomes an
        // empty list, so callers never receive null.
        levels= new Select().from(LangLevel.class).execute();
        if(levels==null)
            levels = new ArrayList<LangLevel>();
        return levels;

    }

    @Override
    protected void merge(LangLevel data) {
        name = data.name;

    }

    @Override
    public String toString() {
        return name;
    }
}
