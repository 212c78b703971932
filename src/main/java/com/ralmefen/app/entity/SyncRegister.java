/*
 * Key-value store in tb_sync_reg in which each kind of synced item has a fixed entity_id and one
 * row holding a long stamp and optional text. The public helpers pair a getter and a setter for
 * each kind over the private getRegister and setLastSync. The last user sync time and the
 * about-us, terms and FAQ texts with their versions therefore share one table.
 */
package com.ralmefen.app.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "tb_sync_reg")
public class SyncRegister extends Model {
    private static final int USER_ENTITY_ID  = 112;
    private static final int ABOUT_US_ID = 101;
    private static final int TERNS_AND_CONDITIONS_ID = 102;
    private static final int FAQ_ID = 103;

    @Column(name = "last_sync")
    private long lastSync;
    @Column(name = "entity_id")
    private int entityId;
    @Column(name = "data")
    private String data;

    public static long getLastUser() {
        return getLastSync(USER_ENTITY_ID);
    }

    public static void setLastUser(long sync) {
        setLastSync(USER_ENTITY_ID, sync, null);
    }

    public static long getAboutUsVersion() {
        return getLastSync(ABOUT_US_ID);
    }

    public static String getAboutUs() {
        return getData(ABOUT_US_ID);
    }

    public static void setAboutUs(String name, long version) {
        setLastSync(ABOUT_US_ID, version, name);
    }

    public static long getTermAndConditionsVersion() {
        return getLastSync(TERNS_AND_CONDITIONS_ID);
    }

    public static String getTermAndConditions() {
        return getData(TERNS_AND_CONDITIONS_ID);
    }

    public static void setTermAndConditions(String name, long version) {
        setLastSync(TERNS_AND_CONDITIONS_ID, version, name);
    }

    public static long getFAQsVersion() {
        return getLastSync(FAQ_ID);
    }

    public static String getFAQs() {
        return getData(FAQ_ID);
    }

    public static void setFAQs(String name, long version) {
        setLastSync(FAQ_ID, version, name);
    }

    /**
     * Returns null when no row exists yet for the id.
     */
    private static String getData(int entityId) {
        SyncRegister register = getRegister(entityId);

        return (register == null) ? null : register.data;
    }

    /**
     * A missing row reads as 0, so an item that was never synced compares as older than any
     * positive version.
     */
    private static long getLastSync(int entityId) {
        SyncRegister register = getRegister(entityId);

        return (register == null) ? 0 : register.lastSync;
    }

    /**
     * If several rows share an entity_id, executeSingle yields only the first.
     */
    private static SyncRegister getRegister(int entityId) {
        return new Select()
                .from(SyncRegister.class)
                .where("entity_id = ?", entityId)
                .executeSingle();
    }

    /**
     * Updates the existing row for the id or creates one, then overwrites both the stamp and the
     * text; setLastUser passes null, so any text on that row is cleared.
     */
    private static void setLastSync(int entityId, long value, String data) {
        SyncRegister register = new Select()
                .from(SyncRegister.class)
                .where("entity_id = ?", entityId)
                .executeSingle();

        if (register == null) {
            register = new SyncRegister();
            register.entityId = entityId;
        }

        register.lastSync = value;
        register.data = data;
        register.save();
    }
}
