/*
 * A SQLite helper with one table that maps a topic id to the article id last read in it, one row
 * per topic. get reads the row, save inserts or replaces it, and remove deletes it. All of them go
 * through the single shared instance, built on the application context. close also clears that
 * shared instance, so a later getInstance builds a fresh helper instead of handing out a closed
 * one.
 */
package com.kk.poem.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.kk.poem.provider.ReadingPositionContract;
import com.kk.poem.provider.ReadingPositionContract.ArticlePosition;

/**
 * Keeps, per poetry collection topic, the article the reader was at, in reading_position.db.
 */
public class ReadingPositionStore extends SQLiteOpenHelper {

    private static ReadingPositionStore instance;

    private ReadingPositionStore(Context context) {
        // Database version 1. onCreate makes the table the first time the file is opened.
        super(context, "reading_position.db", null, 1);
    }

    public static synchronized ReadingPositionStore getInstance(Context context) {
        if (instance == null) {
            instance = new ReadingPositionStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The topic id is the primary key, which is what lets save replace an existing row instead
        // of adding a second one.
        db.execSQL("CREATE TABLE " + ReadingPositionContract.TABLE + " (" + ReadingPositionContract.COLUMN_TOPIC_ID
                + " TEXT PRIMARY KEY, " + ReadingPositionContract.COLUMN_ARTICLE_ID + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Runs a full query. A row whose article id is null still counts as present, because get
     * returns a position object for it.
     */
    public boolean contains(String topicId) {
        return get(topicId) != null;
    }

    /**
     * The stored position of the topic, or null.
     */
    public ArticlePosition get(String topicId) {
        ArticlePosition position = null;
        // Only the article column is read; the topic id put in the result is the one passed in.
        Cursor cursor = getReadableDatabase().query(ReadingPositionContract.TABLE,
                new String[]{ReadingPositionContract.COLUMN_ARTICLE_ID},
                ReadingPositionContract.COLUMN_TOPIC_ID + " = ?", new String[]{topicId}, null, null, null);
        try {
            // moveToFirst is false when no row matches, leaving the result null. The primary key
            // guarantees at most one row.
            if (cursor.moveToFirst()) {
                position = new ArticlePosition();
                position.topicId = topicId;
                position.articleId = cursor.getString(0);
            }
        } finally {
            // The finally block closes the cursor even when reading the column throws.
            cursor.close();
        }
        return position;
    }

    public void save(String topicId, String articleId) {
        ContentValues values = new ContentValues();
        values.put(ReadingPositionContract.COLUMN_TOPIC_ID, topicId);
        values.put(ReadingPositionContract.COLUMN_ARTICLE_ID, articleId);
        // CONFLICT_REPLACE drops the old row with the same topic id and inserts the new one.
        // Saving topic t1 with article a2 after a1 leaves only t1 → a2.
        getWritableDatabase().insertWithOnConflict(ReadingPositionContract.TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void remove(String topicId) {
        // Removing a topic that has no row changes nothing.
        getWritableDatabase().delete(ReadingPositionContract.TABLE,
                ReadingPositionContract.COLUMN_TOPIC_ID + " = ?", new String[]{topicId});
    }

    /**
     * Closes the database; the next getInstance opens a new store.
     */
    @Override
    public synchronized void close() {
        super.close();
        // Locks on the class, the same lock the static synchronized getInstance uses, so the reset
        // cannot interleave with a concurrent getInstance. The identity check leaves a newer
        // instance alone if this one was already replaced.
        synchronized (ReadingPositionStore.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
