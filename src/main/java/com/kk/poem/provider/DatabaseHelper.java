/*
 * Creates the app's SQLite file and runs plain query, insert, update and delete calls on a named
 * table for the provider. onCreate runs every statement in CREATE_SQL in order, and onUpgrade
 * reruns the same list, which works because each statement uses IF NOT EXISTS. Reads go through
 * getReadableDatabase and writes through getWritableDatabase, so the file is opened on the first
 * call rather than in the constructor.
 */
package com.kk.poem.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Poem.db, the app's own writable database behind PoemProvider: one table per provider path.
 */
class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Each statement must stay guarded by IF NOT EXISTS so it can run again on an existing file. A
     * new table is added by appending its statement here and raising the version passed to the
     * constructor, so that onUpgrade runs.
     */
    private static final String[] CREATE_SQL = {
            "CREATE TABLE IF NOT EXISTS setting (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, value TEXT)",
            "CREATE TABLE IF NOT EXISTS download (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, progress INTEGER, downloaded INTEGER)",
            "CREATE TABLE IF NOT EXISTS search_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, poem_id INTEGER, title TEXT, author TEXT)",
            "CREATE TABLE IF NOT EXISTS favorite (_id INTEGER PRIMARY KEY AUTOINCREMENT, poem_id INTEGER, add_time TEXT)",
            "CREATE TABLE IF NOT EXISTS read_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, article_id INTEGER, read_time TEXT)",
            AudioDownloadDao.CREATE_TABLE_SQL,
            "CREATE TABLE IF NOT EXISTS topic_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, topic_id TEXT, read_time TEXT)",
            "CREATE TABLE IF NOT EXISTS local_record (_id INTEGER PRIMARY KEY AUTOINCREMENT, poem_id INTEGER, name TEXT, file TEXT, record_time TEXT)",
    };

    /**
     * A null CursorFactory gives default cursors; a version higher than the file's makes
     * SQLiteOpenHelper call onUpgrade on the next open.
     */
    DatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : CREATE_SQL) {
            db.execSQL(sql);
        }
    }

    /**
     * Tables missing from an older file are added; existing rows stay.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only whole tables are created; a column added to an existing table's statement is not
        // applied, because the table is already present and is skipped.
        onCreate(db);
    }

    Cursor query(String table, String[] projection, String selection, String[] selectionArgs,
                 String groupBy, String having, String sortOrder, String limit) {
        return getReadableDatabase().query(table, projection, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }

    long insert(String table, ContentValues values) {
        // Returns the new row id, or -1 when the insert fails, e.g. a second row with the same
        // name in setting or download breaks the UNIQUE constraint.
        return getWritableDatabase().insert(table, null, values);
    }

    int delete(String table, String selection, String[] selectionArgs) {
        // Returns the number of rows removed; a null selection removes every row of the table.
        return getWritableDatabase().delete(table, selection, selectionArgs);
    }

    int update(String table, ContentValues values, String selection, String[] selectionArgs) {
        return getWritableDatabase().update(table, values, selection, selectionArgs);
    }
}
