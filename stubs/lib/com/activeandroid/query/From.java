// Small stand-in for the ActiveAndroid ORM library (see README), written for this project:
// it implements only the members the app uses, on top of android.database.sqlite.
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A SELECT or DELETE on one table; where and and clauses are joined with AND. */
public final class From<T extends Model> {
    private final TableInfo info;
    private final boolean delete;
    private final StringBuilder where = new StringBuilder();
    private final List<Object> args = new ArrayList<Object>();
    private String orderBy;

    From(Class<T> type, boolean delete) {
        this.info = TableInfo.of(type);
        this.delete = delete;
    }

    public From<T> where(String clause, Object... values) {
        return and(clause, values);
    }

    public From<T> and(String clause, Object... values) {
        if (where.length() > 0) {
            where.append(" AND ");
        }
        where.append('(').append(clause).append(')');
        if (values != null) {
            Collections.addAll(args, values);
        }
        return this;
    }

    public From<T> orderBy(String order) {
        this.orderBy = order;
        return this;
    }

    /** The matching rows (a DELETE runs and returns an empty list). */
    public List<T> execute() {
        if (delete) {
            info.execute(sql(null), args.toArray());
            return new ArrayList<T>();
        }
        return info.query(sql(null), args.toArray());
    }

    /** The first matching row, or null (a DELETE runs and returns null). */
    public T executeSingle() {
        if (delete) {
            execute();
            return null;
        }
        List<T> rows = info.query(sql("1"), args.toArray());
        return rows.isEmpty() ? null : rows.get(0);
    }

    private String sql(String limit) {
        StringBuilder sql = new StringBuilder(delete ? "DELETE FROM " : "SELECT * FROM ")
                .append(TableInfo.quote(info.name));
        if (where.length() > 0) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null && !delete) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit != null) {
            sql.append(" LIMIT ").append(limit);
        }
        return sql.toString();
    }
}
