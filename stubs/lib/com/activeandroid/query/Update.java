// Small stand-in for the ActiveAndroid ORM library (see README), written for this project:
// it implements only the members the app uses, on top of android.database.sqlite.
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** new Update(Type.class).set("A=?", a).where("B=?", b).execute() runs UPDATE on the type's table. */
public final class Update {
    private final TableInfo info;
    private String set;
    private String where;
    private final List<Object> setArgs = new ArrayList<Object>();
    private final List<Object> whereArgs = new ArrayList<Object>();

    public Update(Class<? extends Model> type) {
        this.info = TableInfo.of(type);
    }

    public Update set(String clause, Object... values) {
        set = clause;
        setArgs.clear();
        if (values != null) {
            Collections.addAll(setArgs, values);
        }
        return this;
    }

    public Update where(String clause, Object... values) {
        where = clause;
        whereArgs.clear();
        if (values != null) {
            Collections.addAll(whereArgs, values);
        }
        return this;
    }

    public void execute() {
        if (set == null) {
            throw new IllegalStateException("Update without set(...)");
        }
        StringBuilder sql = new StringBuilder("UPDATE ").append(TableInfo.quote(info.name))
                .append(" SET ").append(set);
        List<Object> args = new ArrayList<Object>(setArgs);
        if (where != null) {
            sql.append(" WHERE ").append(where);
            args.addAll(whereArgs);
        }
        info.execute(sql.toString(), args.toArray());
    }
}
