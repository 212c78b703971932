/*
 * Maps a tb_city row to a named city linked to its State, read from JSON and copied onto an
 * existing row through merge; toString returns the bare name.
 */
package com.ralmefen.app.entity;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.ralmefen.app.service.orm.Entity;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A city row belonging to a State, deleted along with its state through the cascading key.
 */
@Table(name = "tb_city")
public class City extends Entity<City> {
    @Column(name = "name")
    @Expose
    private String name;

    /**
     * The JSON key fk_province fills this field, while the table column is fk_state.
     */
    @Column(name = "fk_state",
            onDelete = Column.ForeignKeyAction.CASCADE,
            onUpdate = Column.ForeignKeyAction.CASCADE)
    @SerializedName("fk_province")
    @Expose
    private State state;

    public City() {
        super();
    }

    @Override
    protected void merge(City newEntity) {
        // Both fields are copied as they are, so a null in newEntity clears the stored value.
        this.name = newEntity.name;
        this.state = newEntity.state;
    }

    @Override
    public String toString() {
        return name;
    }
}
