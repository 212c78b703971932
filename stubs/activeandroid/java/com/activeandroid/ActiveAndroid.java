// Stands in for the ActiveAndroid library (com.activeandroid), which no registry serves: only what the app uses.
package com.activeandroid;

/** Transactions (per thread, as SQLiteDatabase keeps them) and the identity cache. */
public final class ActiveAndroid {
    public static void beginTransaction() {
        Orm.db().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        Orm.db().setTransactionSuccessful();
    }

    /** Commits if setTransactionSuccessful was called, else rolls back. */
    public static void endTransaction() {
        Orm.db().endTransaction();
    }

    /** Forgets the shared instances; the next loads make new ones. */
    public static void clearCache() {
        Orm.clearCache();
    }
}
