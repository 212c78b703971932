/*
 * Plain holder pairing a user with an optional job and a checked flag; it is not a database model.
 */
package com.ralmefen.app.entity;

public class Employee {
    private User usr;
    private Oficio work;
    private boolean checked = false;

    public Employee(User usr, Oficio work) {
        this.usr = usr;
        this.work = work;
    }

    public Long getId() {
        return usr == null ? null : usr._id;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public Oficio getWork() {
        // Falls back to the user's own job when none was given, so usr must then be non-null.
        return work == null ? usr.getWork() : work;
    }

    public User getUser() {
        return this.usr;
    }
}
