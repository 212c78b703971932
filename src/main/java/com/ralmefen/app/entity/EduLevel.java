/*
 * Education profile row in tb_edu_profile pairing an occupation and a school level with a year.
 * Deleting the occupation or level sets the link to null instead of removing the row. isFill
 * reports whether the profile is complete.
 */
package com.ralmefen.app.entity;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Column.ForeignKeyAction;
import com.activeandroid.annotation.Table;
import com.ralmefen.app.service.gson.annotation.Active;
import com.ralmefen.app.service.orm.Entity;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(name = "tb_edu_profile")
@Active(id = false)
public class EduLevel extends Entity<EduLevel> {

    @Expose
    @SerializedName("fk_especialidad")
    @Column(name = "fk_occupation", onDelete = ForeignKeyAction.SET_NULL, onUpdate = ForeignKeyAction.CASCADE)
    private OccupationEntity occupation;

    @Expose
    @SerializedName("fk_nivelprofesional")
    @Column(name = "fk_pro_level", onDelete = ForeignKeyAction.SET_NULL, onUpdate = ForeignKeyAction.CASCADE)
    private SchoolLevel eduLevel;

    @Expose
    @SerializedName("anio")
    @Column(name = "year")
    private Integer year = 0;

    public EduLevel() {
    }

    @Override
    protected void merge(EduLevel data) {
        occupation = data.occupation;
        eduLevel = data.eduLevel;
        year = data.year;
    }

    public boolean isFill() {
        // Complete means a level is set, an occupation is set unless the level name contains "9no"
        // or "12mo", and the year is non-zero. For example, a "12mo" level with no occupation and
        // year 2010 gives true, while year 0 gives false.
        return eduLevel != null
                && (occupation != null || eduLevel.getName().contains("9no") || eduLevel.getName().contains("12mo"))
                && getYear() != null;
    }

    public OccupationEntity getOccupation() {
        return occupation;
    }

    public void setOccupation(OccupationEntity occupation) {
        this.occupation = occupation;
    }

    public SchoolLevel getLevel() {
        return eduLevel;
    }

    public void setEduLevel(SchoolLevel eduLevel) {
        this.eduLevel = eduLevel;
    }

    public Integer getYear() {
        // Both 0, the default, and null mean no year and return null.
        return year == null || year == 0 ? null : year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

}
