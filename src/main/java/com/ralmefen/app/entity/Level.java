/*
 * ActiveAndroid model for a numbered level and its points in tb_level.
 */
package com.ralmefen.app.entity;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.ralmefen.app.service.orm.Entity;
import com.google.gson.annotations.Expose;

import java.util.List;

@Table(name = "tb_level")
public class Level extends Entity<Level> {

    @Column(name = "level")
    @Expose
    private int level;

    @Column(name = "points")
    @Expose
    private int booms;

    public Level() {
    }

    public int getValue() {
        return level;
    }

    public int getBooms() {
        return booms;
    }

    public void setBooms(int b) {
        booms = b;
    }

    @Override
    public String toString() {
        // Shows the level number as text, so 3 becomes "3".
        return String.valueOf(level);
    }

    public static List<Level> getAll() {
        return new Select().from(Level.class).execute();
    }

    @Override
    protected void merge(Level data) {
        level = data.level;
        booms = data.booms;
    }

}
