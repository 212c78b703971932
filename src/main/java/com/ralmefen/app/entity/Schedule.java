/*
 * A trade a user offers, stored in tb_schedule: the work, its working-time option, years of
 * experience, a patent number, skills, notes and a main flag. Experience is clamped on write and
 * defaulted on read. main is stored as 1 or 0 because the column is an int. The user link stays
 * local, has no Expose and is not merged. Deleting the user, work or time row removes the schedule
 * by cascade.
 */
package com.ralmefen.app.entity;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.ralmefen.app.service.gson.annotation.Active;
import com.ralmefen.app.service.orm.Entity;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(name = "tb_schedule")
@Active(id = false)
public class Schedule extends Entity<Schedule> {
    @Column(name = "fk_user", 
            onDelete = Column.ForeignKeyAction.CASCADE, 
            onUpdate = Column.ForeignKeyAction.CASCADE)
    private User usr;

    @Column(name = "fk_work", 
            onDelete = Column.ForeignKeyAction.CASCADE, 
            onUpdate = Column.ForeignKeyAction.CASCADE)
    @SerializedName("fk_oficio")
    @Expose
    private Oficio work;

    @Column(name = "experience")
    @SerializedName("experience")
    @Expose
    private Integer experience;

    @Column(name = "fk_time", 
            onDelete = Column.ForeignKeyAction.CASCADE, 
            onUpdate = Column.ForeignKeyAction.CASCADE)
    @SerializedName("fk_tlaboral")
    @Expose
    private Time time;

    @Column(name = "patent_numb") 
    @SerializedName("patente")
    @Expose
    private String patentNumber;

    @Column(name = "skills")
    @SerializedName("skills")
    @Expose
    private String skills;

    @Column(name = "notes")
    @SerializedName("observaciones")
    @Expose
    private String notes;

    @Column(name = "main")
    @SerializedName("main")
    @Expose
    private int main;
    
    public User getUser() {
        return usr;
    }

    public void setUser(User user) {
        this.usr = user;
    }
    
    public Oficio getWork() {
        return work;
    }

    public void setWork(Oficio work) {
        this.work = work;
    }

    /**
     * An unset experience reads as 0 rather than null, so callers can use the result without a
     * null check.
     */
    public Integer getExperience() {
        return (experience == null) ? 0 : experience;
    }

    public void setExperience(Integer experience) {
        // Null and negatives become 0 and anything above 11 becomes 11; for example -3 stores 0,
        // 14 stores 11 and 6 stores 6.
        if ((experience == null) || (experience < 0)) {
            experience = 0;
        } else if (experience > 11) {
            experience = 11;
        }

        this.experience = experience;
    }

    public Time getTime() {
        return time;
    }

    public void setTime(Time time) {
        this.time = time;
    }

    public void setPatent(String patentNumber) {
        this.patentNumber = patentNumber;
    }

    public String getPatent() {
        return patentNumber;
    }

    public String getSkills() {
        return skills;
    }

    public void setSkills(String skills) {
        this.skills = skills;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Only the stored value 1 counts as main; any other integer, such as one arriving from JSON,
     * reads as false.
     */
    public boolean isMain() {
        return main == 1;
    }

    public void setMain(boolean main) {
        this.main = (main ? 1 : 0);
    }

    @Override
    protected void merge(Schedule newEntity) {
        // Copies every field except usr and assigns experience and main directly, so no clamping
        // is applied again.
        this.time = newEntity.time;
        this.work = newEntity.work;
        this.skills = newEntity.skills;
        this.notes = newEntity.notes;
        this.patentNumber = newEntity.patentNumber;

        this.experience = newEntity.experience;
        this.main = newEntity.main;
    }

}
