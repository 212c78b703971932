/*
 * ActiveAndroid model for a user's deal on an offer, stored in tb_deal with invitation, start and
 * end dates and a State. The static queries return one user's enabled rows in a single state,
 * newest first. findRel looks up the row tying a user to an offer. Both foreign keys cascade on
 * delete and update, so removing the user or the offer removes its deals.
 */
package com.ralmefen.app.entity;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Column.ForeignKeyAction;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.ralmefen.app.service.gson.annotation.Ignore;
import com.ralmefen.app.service.orm.Entity;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

@Table(name = "tb_deal")
@Ignore
public class Business extends Entity<Business> {
    @Column(name = "invited_date")
    @Expose
    @SerializedName("date")
    private Date date;
    @Column(name = "start_date")
    @Expose
    @SerializedName("start_date")
    private Date start;
    @Column(name = "end_date")
    @Expose
    @SerializedName("end_date")
    private Date end;

    @Expose
    @Column(name = "fk_offer", onDelete = ForeignKeyAction.CASCADE, onUpdate = ForeignKeyAction.CASCADE)
    private Offer offer;

    @Column(name = "fk_user", onDelete = ForeignKeyAction.CASCADE, onUpdate = ForeignKeyAction.CASCADE)
    private User usr;

    @Column(name = "state")
    private State state;

    public Business() {
    }

    @Override
    protected void merge(Business data) {
        // Only state and dates are refreshed; the offer and user links keep their current values.
        state = data.state;
        date = data.date;
        start = data.start;
        end = data.end;
    }

    public Date getStartDate() {
        return start;
    }

    public void setStartDate(Date work) {
        this.start = work;
    }

    public Date getEndDate() {
        return end;
    }

    public void setEndDate(Date work) {
        this.end = work;
    }

    public void setOffer(Offer offer) {
        this.offer = offer;
    }

    public static List<Business> getNewWorks(User usr) {
        // The state filter passes State ordinals, so reordering WAITING, ACCEPTED and FINISHED
        // changes which rows each query returns. usr must be non-null because its id is read.
        return new Select().from(Business.class).where("_enable")
                .and("fk_user = ?", usr.getId()).and("state = ?", State.WAITING.ordinal())
                .orderBy("invited_date DESC, start_date DESC, end_date DESC")
                .execute();
    }

    public static List<Business> getWorks(User usr) {
        // Accepted deals, ordered by start and then end date, newest first; getHistory does the
        // same for FINISHED.
        return new Select().from(Business.class).where("_enable")
                .and("fk_user = ?", usr.getId()).and("state = ?", State.ACCEPTED.ordinal())
                .orderBy("start_date DESC, end_date DESC")
                .execute();
    }

    public static List<Business> getHistory(User usr) {
        return new Select().from(Business.class).where("_enable")
                .and("fk_user = ?", usr.getId()).and("state = ?", State.FINISHED.ordinal())
                .orderBy("start_date DESC, end_date DESC")
                .execute();
    }

    public void setEmployee(User usr) {
        this.usr = usr;
    }

    public Offer getOffer() {
        return offer;
    }

    public static Business findRel(User usr, Offer offer) {
        // Returns null for a null argument; otherwise it returns the first enabled row matching
        // both ids, or null when none matches.
        if (usr == null || offer == null)
            return null;
        From sql = new Select().from(Business.class).where("_enable")
                .and("fk_user = ?", usr.getId()).and("fk_offer = ?", offer.getId());
        return sql.executeSingle();
    }

    public User getUser() {
        return usr;
    }

    public void setState(State state) {
        this.state = state;
    }

    public enum State {WAITING, ACCEPTED, FINISHED}
}
