// Stands in for the ActiveAndroid library (com.activeandroid), which no registry serves: only what the app uses.
package com.activeandroid;

import com.activeandroid.query.Select;

import java.util.List;

/**
 * Base of the stored classes: a row of the class's @Table, keyed by the Id column. Loaded rows
 * come back as one shared instance per table and id.
 */
public abstract class Model {
    Long mId;

    public final Long getId() {
        return mId;
    }

    /** Inserts the row when it has no id yet (the id is set at once), else updates it. */
    public final Long save() {
        Orm.TableInfo t = Orm.info(getClass());
        if (mId == null) mId = Orm.db().insertOrThrow(t.name, null, t.values(this));
        else Orm.db().update(t.name, t.values(this), "Id = ?", new String[]{mId.toString()});
        Orm.cache(this);
        return mId;
    }

    public final void delete() {
        if (mId == null) return;
        Orm.db().delete(Orm.tableName(getClass()), "Id = ?", new String[]{mId.toString()});
        Orm.evict(this);
    }

    /** The row of that id, or null. */
    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where("Id = ?", id).executeSingle();
    }

    /** The rows of type whose foreignKey column refers to this one. */
    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where(Orm.tableName(type) + "." + foreignKey + " = ?", getId()).execute();
    }

    /** Saved models are equal when they have the same table and id; unsaved ones only to themselves. */
    @Override
    public boolean equals(Object o) {
        if (mId == null || !(o instanceof Model)) return this == o;
        return mId.equals(((Model) o).mId) && Orm.tableName(getClass()).equals(Orm.tableName(o.getClass()));
    }

    @Override
    public int hashCode() {
        return mId == null ? super.hashCode() : 31 * Orm.tableName(getClass()).hashCode() + mId.hashCode();
    }
}
