// Stands in for the ActiveAndroid library (com.activeandroid), which no registry serves: only what the app uses.
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.Orm;

/** UPDATE of a table's rows; the identity cache is left as it is. */
public final class Update {
    private final Class<? extends Model> table;

    public Update(Class<? extends Model> table) {
        this.table = table;
    }

    public Set set(String set, Object... args) {
        return new Set(Orm.tableName(table), set, args);
    }
}
