/*
 * Stores a directed link from an owning user to a contact user in tb_contacts, with a lock flag
 * kept as an integer. The static lookups take the owner first and the contact second. They return
 * null or false when either user is null, and they match only rows where _enable holds.
 */
package com.ralmefen.app.entity;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.ralmefen.app.service.gson.annotation.Active;
import com.ralmefen.app.service.orm.Entity;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(name = "tb_contacts")
@Active(id = false)
public class MyContact extends Entity<MyContact> {
    @Expose @SerializedName("user") @Column(name = "fk_contact") private User contact;
    @Expose @SerializedName("lock") @Column(name = "is_lock") private int lock;
    @Column(name = "fk_user", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE) private User usr;


    /**
     * Empty, so merging an incoming copy leaves this row's fields unchanged.
     */
    @Override protected void merge(MyContact newEntity) { }

    public static MyContact findRel(User user, User user2) {
        // Directional: findRel(a, b) does not find a row owned by b with contact a.
        return user == null || user2 == null ? null : (MyContact) new Select().from(MyContact.class).where("fk_user = ?", user.getId()).and("fk_contact = ?", user2.getId()).and("_enable").executeSingle();
    }

    public static boolean existRel(User user, User user2) {
        return user == null || user2 == null ? false : new Select().from(MyContact.class).where("fk_user = ?", user.getId()).and("fk_contact = ?", user2.getId()).and("_enable").exists();
    }

    public static MyContact unsync(User user, User user2) {
        // Same as findRel but also requires the row's _id column to be null.
        return user == null || user2 == null ? null : (MyContact) new Select().from(MyContact.class).where("fk_user = ?", user.getId()).and("fk_contact = ?", user2.getId()).and("_id IS NULL").and("_enable").executeSingle();
    }

    public void setUser(User user) { this.usr = user; }
    public void setContact(User contact) { this.contact = contact; }
    public User getContact() { return contact; }

    /**
     * Only 1 reads as locked; any other stored value reads as unlocked.
     */
    public boolean isLock() { return lock == 1; }
    public void setLock(boolean lock) { this.lock = lock ? 1 : 0; }
}
