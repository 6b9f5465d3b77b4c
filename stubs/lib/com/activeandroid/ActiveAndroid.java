// Small stand-in for the ActiveAndroid ORM library (see README), written for this project:
// it implements only the members the app uses, on top of android.database.sqlite.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

/** Holds the single application database. Tables are created when a model class is first used. */
public final class ActiveAndroid {
    private static final String DATABASE_NAME = "app.db";

    private static Context sContext;
    private static SQLiteOpenHelper sHelper;
    private static SQLiteDatabase sDatabase;
    private static final Set<String> sCreatedTables = new HashSet<String>();

    private ActiveAndroid() {
    }

    /** Opens the database; reopens it when another Context is passed or it was closed. */
    public static synchronized void initialize(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sHelper != null && sContext == app && sDatabase != null && sDatabase.isOpen()) {
            return;
        }
        dispose();
        sContext = app;
        sHelper = new SQLiteOpenHelper(app, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        sDatabase = sHelper.getWritableDatabase();
    }

    /** Closes the database; initialize must be called again before further use. */
    public static synchronized void dispose() {
        if (sHelper != null) {
            sHelper.close();
        }
        sHelper = null;
        sDatabase = null;
        sContext = null;
        sCreatedTables.clear();
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (sHelper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) has not been called");
        }
        if (sDatabase == null || !sDatabase.isOpen()) {
            sDatabase = sHelper.getWritableDatabase();
            sCreatedTables.clear();
        }
        return sDatabase;
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }

    /** The database, with the table of info created (or completed with missing columns) if needed. */
    static synchronized SQLiteDatabase database(TableInfo info) {
        SQLiteDatabase db = getDatabase();
        if (!sCreatedTables.contains(info.name)) {
            info.createTable(db);
            // Creation inside a transaction may be rolled back, so it is only remembered outside one.
            if (!db.inTransaction()) {
                sCreatedTables.add(info.name);
            }
        }
        return db;
    }
}
