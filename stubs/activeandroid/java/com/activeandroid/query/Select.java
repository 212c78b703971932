// Stands in for the ActiveAndroid library (com.activeandroid), which no registry serves: only what the app uses.
package com.activeandroid.query;

import com.activeandroid.Model;

/** SELECT of the given columns (all when none are given). */
public final class Select {
    private final String columns;

    public Select(String... columns) {
        this.columns = columns.length == 0 ? "*" : String.join(", ", columns);
    }

    public From from(Class<? extends Model> table) {
        return new From("SELECT " + columns, table, false);
    }
}
