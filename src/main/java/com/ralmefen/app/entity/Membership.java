/*
 * ActiveAndroid model for a membership tier in tb_membership, with a name, a level and coin prizes
 * per month and per day.
 */
package com.ralmefen.app.entity;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.ralmefen.app.service.orm.Entity;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@Table(name = "tb_membership")
public class Membership extends Entity<Membership> {
    @Column(name = "name")
    @Expose
    private String name;

    @Column(name = "level")
    @Expose
    private int level;

    @Column(name = "coins_by_month")
    @Expose
    @SerializedName("prize_month")
    private double coinsByMonth;

    @Column(name = "coins_by_day")
    @Expose
    @SerializedName("prize_day")
    private double coinsByDay;

    public Membership() {
    }

    public double getCoinsByMonth() {
        return coinsByMonth;
    }

    public void setCoinsByMonth(double coinsByMonth) {
        this.coinsByMonth = coinsByMonth;
    }

    public double getCoinsByDay() {
        return coinsByDay;
    }

    public void setCoinsByDay(double coinsByDay) {
        this.coinsByDay = coinsByDay;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public static List<Membership> getAll() {
        return new Select().from(Membership.class).execute();
    }

    @Override
    protected void merge(Membership data) {
        // Copies all four fields, so a merged row matches the incoming tier.
        coinsByDay = data.coinsByDay;
        coinsByMonth = data.coinsByMonth;
        name = data.name;
        level = data.level;
    }

}
