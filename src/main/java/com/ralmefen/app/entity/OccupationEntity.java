/*
 * Holds occupation names in tb_occupation, lists them alphabetically, looks one up by name and
 * reaches its careers through their fk_occupation column.
 */
package com.ralmefen.app.entity;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.ralmefen.app.service.orm.Entity;
import com.google.gson.annotations.Expose;

import java.util.List;

@Table(name = "tb_occupation")
public class OccupationEntity extends Entity<OccupationEntity> {
    @Expose(serialize = false) @Column(name = "name") String name;

    public static List<OccupationEntity> getAll() {
        return new Select().from(OccupationEntity.class).orderBy("name").execute();
    }

    public String getName() {
        return name;
    }
    /**
     * LIKE without wildcards compares case-insensitively for ASCII in SQLite; % or _ in the
     * argument act as wildcards, and null is returned when nothing matches.
     */
    public static OccupationEntity getOccupationByName(String name) { return new Select().from(OccupationEntity.class).where("name LIKE ?", name).executeSingle(); }

    @Override protected void merge(OccupationEntity newEntity) {
        // Only the name is copied from the incoming entity.
        name = newEntity.name;
    }

    public List<Career> getCareers() {
        // Careers whose fk_occupation column refers to this occupation.
        return getMany(Career.class, "fk_occupation");
    }

    @Override public String toString() { return name; }
}
