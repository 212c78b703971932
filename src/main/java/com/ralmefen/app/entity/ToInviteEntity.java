/*
 * An invitation a user sends to a guest by phone for a competition, stored in tb_toinvite. The
 * phone and the competition go out as JSON, while state and date are only read in. The guest name
 * and the user stay local. A new invitation starts as WAITING.
 */
package com.ralmefen.app.entity;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.ralmefen.app.service.gson.annotation.Active;
import com.ralmefen.app.service.orm.Entity;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

@Table(name = "tb_toinvite")
@Active(id = false)
public class ToInviteEntity extends Entity<ToInviteEntity> {
    /**
     * Inside this class the enum hides the entity State of the same package, so State here always
     * means the invitation status.
     */
    public static enum State {
        WAITING, ACCEPTED, PROCESSED, SMS_ERROR, ERROR;
    };

    @Column(name = "fk_user",
            onDelete = Column.ForeignKeyAction.CASCADE,
            onUpdate = Column.ForeignKeyAction.CASCADE)
    private User usr;

	@Column(name = "fk_race", 
			onDelete = Column.ForeignKeyAction.CASCADE, 
			onUpdate = Column.ForeignKeyAction.CASCADE)
    @SerializedName("pk_competition")
    @Expose
    private CompetitionEntity race;

    @Column(name = "guest_name")
    private String guestName;

	@Column(name = "state")
    @Expose(serialize = false)
	private State state = State.WAITING;
	
	@Column(name = "when_date")
    @Expose(serialize = false)
	private Date date;

    @Column(name = "guest_phone")
    @SerializedName("number")
    @Expose
	private String guestPhone;

	@Override
	protected void merge(ToInviteEntity newEntity) {
        // Takes phone, state, date and competition from the new data but keeps guestName and usr,
        // so a locally entered name survives an update from the server.
        this.guestPhone = newEntity.guestPhone;
		this.state = newEntity.state;
		this.date = newEntity.date;
        this.race = newEntity.race;
	}
	
	public void setGuestName(String guestName) {
		this.guestName = guestName;
	}
	
	public String getGuestName() {
		return guestName;
	}
	
	public void setGuestPhone(String guestPhone) {
		this.guestPhone = guestPhone;
	}
	
	public String getGuestPhone() {
		return guestPhone;
	}
	
	public void setRace(CompetitionEntity race) {
		this.race = race;
	}
	
	public CompetitionEntity getRace() {
		return race;
	}
	
	public void setDate(Date date) {
		this.date = date;
	}
	
	public Date getDate() {
		return date;
	}
	
	public void setState(State state) {
		this.state = state;
	}

	public State getState() {
		return state;
	}

    public void setUser(User usr) {
        this.usr = usr;
    }
}
