// Stands in for the ActiveAndroid library (com.activeandroid), which no registry serves: only what the app uses.
package com.activeandroid.query;

import com.activeandroid.Model;

/** DELETE of a table's rows; the identity cache is left as it is. */
public final class Delete {
    public From from(Class<? extends Model> table) {
        return new From("DELETE", table, true);
    }
}
