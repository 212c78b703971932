/*
 * Links a user to a course in tb_course_rel, with a year and free-text details. The cascading
 * foreign keys remove the row along with its user or course. The user link is not exposed to JSON
 * and must be set with setUser.
 */
package com.ralmefen.app.entity;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Column.ForeignKeyAction;
import com.activeandroid.annotation.Table;
import com.ralmefen.app.service.gson.annotation.Active;
import com.ralmefen.app.service.orm.Entity;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(name = "tb_course_rel")
@Active(id = false)
public class CareerR extends Entity<CareerR> {

    @Column(name = "fk_user", onDelete = ForeignKeyAction.CASCADE, onUpdate = ForeignKeyAction.CASCADE)
    private User usr;

    @Column(name = "fk_course", onDelete = ForeignKeyAction.CASCADE, onUpdate = ForeignKeyAction.CASCADE)
    @Expose
    @SerializedName("fk_titulo")
    private Career career;

    @Column(name = "year")
    @Expose
    @SerializedName("anio")
    private Integer year = 0;

    @Column(name = "note")
    @Expose
    @SerializedName("details")
    private String details;

    public User getUser() {
        return usr;
    }

    public void setUser(User usr) {
        this.usr = usr;
    }

    public Integer getYear() {
        // A year of 0, the field's default, means unset and is reported as null; for example,
        // setYear(0) makes getYear() return null.
        return year == null || year == 0 ? null : year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public CareerR() {
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public Career getCareer() {
        return career;
    }

    public void setCareer(Career career) {
        this.career = career;
    }

    @Override
    protected void merge(CareerR data) {
        career = data.career;
        details = data.details;
        year = data.year;
    }


}
