// Stands in for the ActiveAndroid library (com.activeandroid), which no registry serves: only what the app uses.
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.Orm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rest of a SELECT or DELETE. Each call changes this builder and returns it. where and and
 * join conditions with AND, or with OR, in call order; the values are bound as parameters in that
 * order (a boolean as 1/0, a date as epoch milliseconds).
 */
public final class From {
    private final String head;
    private final Class<? extends Model> table;
    private final boolean delete;
    private final List<Join> joins = new ArrayList<>();
    private final StringBuilder where = new StringBuilder();
    private final List<Object> args = new ArrayList<>();
    private String alias, groupBy, orderBy;

    From(String head, Class<? extends Model> table, boolean delete) {
        this.head = head;
        this.table = table;
        this.delete = delete;
    }

    public From as(String alias) {
        this.alias = alias;
        return this;
    }

    public Join join(Class<? extends Model> table) {
        Join join = new Join(this, table);
        joins.add(join);
        return join;
    }

    public From where(String clause, Object... args) {
        return and(clause, args);
    }

    public From and(String clause, Object... args) {
        return add(" AND ", clause, args);
    }

    public From or(String clause, Object... args) {
        return add(" OR ", clause, args);
    }

    private From add(String op, String clause, Object[] args) {
        if (where.length() > 0) where.append(op);
        where.append(clause);
        Collections.addAll(this.args, args);
        return this;
    }

    public From groupBy(String groupBy) {
        this.groupBy = groupBy;
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    private String body() {
        StringBuilder sql = new StringBuilder(" FROM ").append(Orm.tableName(table));
        if (alias != null) sql.append(" AS ").append(alias);
        for (Join join : joins) sql.append(join.sql());
        if (where.length() > 0) sql.append(" WHERE ").append(where);
        return sql.toString();
    }

    private String sql(String limit) {
        return head + body() + (groupBy == null ? "" : " GROUP BY " + groupBy)
                + (orderBy == null ? "" : " ORDER BY " + orderBy) + limit;
    }

    /** The rows found, in a new list (empty if none); a DELETE runs and gives an empty list. */
    public <T extends Model> List<T> execute() {
        if (!delete) return Orm.query(table, sql(""), args.toArray());
        Orm.execute(sql(""), args.toArray());
        return new ArrayList<>();
    }

    /** The first row found, or null. */
    public <T extends Model> T executeSingle() {
        List<T> rows = Orm.query(table, sql(" LIMIT 1"), args.toArray());
        return rows.isEmpty() ? null : rows.get(0);
    }

    public boolean exists() {
        return Orm.queryInt("SELECT EXISTS(SELECT 1" + body() + ")", args.toArray()) != 0;
    }

    public int count() {
        return Orm.queryInt("SELECT COUNT(*)" + body(), args.toArray());
    }
}
