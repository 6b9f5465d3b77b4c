// Small stand-in for the ActiveAndroid ORM library (see README), written for this project:
// it implements only the members the app uses, on top of android.database.sqlite.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/** Base class of persisted models: @Column fields are stored in the row keyed by the table's id column. */
public abstract class Model {
    /** Row id in the table's id column; null until saved or loaded. */
    Long mId;

    public Long getId() {
        return mId;
    }

    /** Inserts the row, or updates it when this model already has an id; returns the id. */
    public Long save() {
        TableInfo info = TableInfo.of(getClass());
        SQLiteDatabase db = ActiveAndroid.database(info);
        ContentValues values = info.toValues(this);
        if (mId != null) {
            if (db.update(info.name, values, TableInfo.quote(info.idColumn) + "=?",
                    new String[] {mId.toString()}) > 0) {
                return mId;
            }
            values.put(info.idColumn, mId);
        }
        mId = db.insertOrThrow(info.name, info.idColumn, values);
        return mId;
    }
}
