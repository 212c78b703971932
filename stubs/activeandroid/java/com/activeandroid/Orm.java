// Stands in for the ActiveAndroid library (com.activeandroid), which no registry serves: only what the app uses.
package com.activeandroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.serializer.TypeSerializer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in's own plumbing, shared by its packages (the app never calls it): the open
 * database, the tables of the model classes, the registered serializers and the identity cache
 * that keeps one instance per table and id.
 */
public final class Orm {
    /** A model class's table: its name and its @Column fields, the superclasses' included. */
    static final class TableInfo {
        final String name;
        final List<Field> fields = new ArrayList<>();

        TableInfo(Class<?> type) {
            Class<?> c = type;
            while (c.getAnnotation(Table.class) == null) c = c.getSuperclass();
            // Walks up to the first class that carries @Table and takes its name, so a class chain
            // with none fails with a NullPointerException once getSuperclass() gives null;
            // ActiveAndroid reads only the class's own @Table and otherwise names the table after
            // the class's simple name.
            name = c.getAnnotation(Table.class).name();
            for (c = type; c != Model.class; c = c.getSuperclass())
                for (Field f : c.getDeclaredFields())
                    if (f.isAnnotationPresent(Column.class)) {
                        f.setAccessible(true);
                        fields.add(f);
                    }
        }

        String create() {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
                    .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : fields) {
                Column col = f.getAnnotation(Column.class);
                sql.append(", ").append(col.name()).append(' ').append(sqlType(f.getType()));
                if (Model.class.isAssignableFrom(f.getType()))
                    sql.append(" REFERENCES ").append(info(f.getType()).name).append("(Id) ON DELETE ")
                            .append(col.onDelete().name().replace('_', ' ')).append(" ON UPDATE ")
                            .append(col.onUpdate().name().replace('_', ' '));
            }
            return sql.append(')').toString();
        }

        ContentValues values(Model m) {
            ContentValues values = new ContentValues();
            try {
                for (Field f : fields) {
                    Object v = f.get(m);
                    TypeSerializer s = serializers.get(f.getType());
                    if (s != null && v != null) v = s.serialize(v);
                    v = plain(v);
                    String col = f.getAnnotation(Column.class).name();
                    if (v == null) values.putNull(col);
                    else if (v instanceof Double || v instanceof Float) values.put(col, ((Number) v).doubleValue());
                    else if (v instanceof Number) values.put(col, ((Number) v).longValue());
                    else values.put(col, v.toString());
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return values;
        }

        /** Sets the fields whose columns the row holds and are not NULL; the others keep their values. */
        void read(Model m, Cursor c, Map<String, Integer> cols) throws IllegalAccessException {
            for (Field f : fields) {
                Integer i = cols.get(f.getAnnotation(Column.class).name().toLowerCase(Locale.ROOT));
                if (i == null || c.isNull(i)) continue;
                Class<?> type = f.getType();
                TypeSerializer s = serializers.get(type);
                if (s != null) type = s.getSerializedType();
                Object v;
                // Only these types, dates and models are converted; any other field type, such as
                // an enum or byte[], is handed the column as a String, whereas ActiveAndroid reads
                // enums by name and byte[] as a blob.
                if (type == int.class || type == Integer.class) v = c.getInt(i);
                else if (type == long.class || type == Long.class) v = c.getLong(i);
                else if (type == boolean.class || type == Boolean.class) v = c.getInt(i) != 0;
                else if (type == double.class || type == Double.class) v = c.getDouble(i);
                else if (type == float.class || type == Float.class) v = c.getFloat(i);
                else if (type == Date.class) v = new Date(c.getLong(i));
                else if (Model.class.isAssignableFrom(type)) v = reference(type.asSubclass(Model.class), c.getLong(i));
                else v = c.getString(i);
                if (s != null) v = s.deserialize(v);
                if (v != null) f.set(m, v);
            }
        }
    }

    private static final Map<Class<?>, TableInfo> tables = new ConcurrentHashMap<>();
    private static final Map<Class<?>, TypeSerializer> serializers = new ConcurrentHashMap<>();
    /**
     * Unbounded: entries stay until evicted or cleared, whereas ActiveAndroid keeps its entities
     * in a size-limited LRU cache.
     */
    private static final Map<String, Model> cache = new HashMap<>();
    private static SQLiteOpenHelper helper;
    private static volatile SQLiteDatabase db;

    /** Opens (creating what is missing) the database holding a table per model class. */
    public static synchronized void open(Context context, String name, int version,
                                         final List<Class<?>> models, List<TypeSerializer> list) {
        if (helper != null) helper.close();
        clearCache();
        serializers.clear();
        for (TypeSerializer s : list) serializers.put(s.getDeserializedType(), s);
        helper = new SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                for (Class<?> model : models) db.execSQL(info(model).create());
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Upgrading only creates missing tables (CREATE TABLE IF NOT EXISTS) and leaves
                // the columns of existing tables unchanged; ActiveAndroid also runs the SQL
                // migration scripts from the assets/migrations folder.
                onCreate(db);
            }
        };
        db = helper.getWritableDatabase();
    }

    public static SQLiteDatabase db() {
        return db;
    }

    static TableInfo info(Class<?> type) {
        TableInfo t = tables.get(type);
        if (t == null) tables.put(type, t = new TableInfo(type));
        return t;
    }

    public static String tableName(Class<?> type) {
        return info(type).name;
    }

    private static String sqlType(Class<?> type) {
        TypeSerializer s = serializers.get(type);
        if (s != null) type = s.getSerializedType();
        if (type == String.class) return "TEXT";
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) return "REAL";
        // Every other type, byte[], char and enums among them, gets an INTEGER column;
        // ActiveAndroid makes byte[] a BLOB and chars and enums TEXT.
        return "INTEGER";
    }

    /** What a value is stored as: a model as its id, a date as epoch milliseconds, a boolean as 1/0. */
    private static Object plain(Object v) {
        if (v instanceof Model) return ((Model) v).getId();
        if (v instanceof Date) return ((Date) v).getTime();
        if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
        return v;
    }

    private static void bind(SQLiteProgram p, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            Object v = plain(args[i]);
            if (v == null) p.bindNull(i + 1);
            else if (v instanceof Double || v instanceof Float) p.bindDouble(i + 1, ((Number) v).doubleValue());
            else if (v instanceof Number) p.bindLong(i + 1, ((Number) v).longValue());
            else p.bindString(i + 1, v.toString());
        }
    }

    private static Cursor cursor(String sql, final Object[] args) {
        return db.rawQueryWithFactory((database, driver, editTable, query) -> {
            bind(query, args);
            return new SQLiteCursor(driver, editTable, query);
        }, sql, null, null);
    }

    /** Runs a select and returns its rows as the cached instances of type, refreshed from the rows. */
    @SuppressWarnings("unchecked")
    public static <T extends Model> List<T> query(Class<? extends Model> type, String sql, Object[] args) {
        List<T> list = new ArrayList<>();
        TableInfo t = info(type);
        try (Cursor c = cursor(sql, args)) {
            String[] names = c.getColumnNames();
            Map<String, Integer> cols = new HashMap<>();
            // a join repeats names (Id, _id, ...): the first one, the main table's, wins
            for (int i = names.length - 1; i >= 0; i--) cols.put(names[i].toLowerCase(Locale.ROOT), i);
            Integer id = cols.get("id");
            while (c.moveToNext()) {
                Model m = id == null || c.isNull(id) ? type.getDeclaredConstructor().newInstance() : instance(type, c.getLong(id));
                t.read(m, c, cols);
                list.add((T) m);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    /** The first column of the first row as an int (COUNT, EXISTS). */
    public static int queryInt(String sql, Object[] args) {
        try (Cursor c = cursor(sql, args)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** Runs an UPDATE or a DELETE. */
    public static void execute(String sql, Object[] args) {
        try (SQLiteStatement st = db.compileStatement(sql)) {
            bind(st, args);
            st.executeUpdateDelete();
        }
    }

    private static Model instance(Class<? extends Model> type, long id) throws ReflectiveOperationException {
        String key = info(type).name + ':' + id;
        synchronized (cache) {
            Model m = cache.get(key);
            if (m == null) {
                m = type.getDeclaredConstructor().newInstance();
                m.mId = id;
                cache.put(key, m);
            }
            return m;
        }
    }

    /** A referenced row: its cached instance as it is, or else the row selected. */
    private static Model reference(Class<? extends Model> type, long id) {
        Model m;
        synchronized (cache) {
            m = cache.get(info(type).name + ':' + id);
        }
        return m != null ? m : Model.load(type, id);
    }

    static void cache(Model m) {
        synchronized (cache) {
            cache.put(info(m.getClass()).name + ':' + m.mId, m);
        }
    }

    static void evict(Model m) {
        synchronized (cache) {
            cache.remove(info(m.getClass()).name + ':' + m.mId);
        }
    }

    static void clearCache() {
        synchronized (cache) {
            cache.clear();
        }
    }
}
