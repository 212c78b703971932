// Stands in for the ActiveAndroid library (com.activeandroid), which no registry serves: only what the app uses.
package com.activeandroid.query;

import com.activeandroid.Orm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The SET and WHERE of an Update; the values of both are bound in that order. */
public final class Set {
    private final String table, set;
    private final List<Object> args = new ArrayList<>();
    private String where;

    Set(String table, String set, Object[] args) {
        this.table = table;
        this.set = set;
        Collections.addAll(this.args, args);
    }

    public Set where(String where, Object... args) {
        this.where = where;
        Collections.addAll(this.args, args);
        return this;
    }

    public void execute() {
        Orm.execute("UPDATE " + table + " SET " + set + (where == null ? "" : " WHERE " + where), args.toArray());
    }
}
