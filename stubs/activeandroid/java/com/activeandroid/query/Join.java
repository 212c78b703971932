// Stands in for the ActiveAndroid library (com.activeandroid), which no registry serves: only what the app uses.
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.Orm;

/** An inner JOIN of a From; on() hands the From back. */
public final class Join {
    private final From from;
    private final Class<? extends Model> table;
    private String alias, on;

    Join(From from, Class<? extends Model> table) {
        this.from = from;
        this.table = table;
    }

    public Join as(String alias) {
        this.alias = alias;
        return this;
    }

    public From on(String on) {
        this.on = on;
        return from;
    }

    String sql() {
        return " JOIN " + Orm.tableName(table) + (alias == null ? "" : " AS " + alias) + " ON " + on;
    }
}
