/*
 * Maps ReadRecord objects to rows of read_history through PoemProvider's READ_HISTORY_URI.
 * queryAll turns each article_id and read_time pair back into a record, insert adds one row and
 * delete removes rows by article id. Only queryAll catches errors; insert and delete let provider
 * exceptions reach the caller.
 */
package com.kk.poem.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.kk.poem.log.ErrorLogger;
import com.kk.poem.provider.ReadTable.ReadRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the read records of ReadTable through PoemProvider.
 */
public class ReadRecordDao {

    /**
     * Every record, oldest first; empty when the table cannot be read.
     */
    public static List<ReadRecord> queryAll(Context context) {
        List<ReadRecord> records = new ArrayList<ReadRecord>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(PoemProvider.READ_HISTORY_URI,
                    new String[]{ReadTable.COLUMN_ARTICLE_ID, ReadTable.COLUMN_READ_TIME}, null, null, "_id");
            while (cursor != null && cursor.moveToNext()) {
                ReadRecord record = new ReadRecord();
                record.articleId = cursor.getInt(0);
                // read_time is declared TEXT and holds the decimal string written by insert;
                // getLong parses it back into the same long.
                record.readTime = cursor.getLong(1);
                records.add(record);
            }
        } catch (Exception e) {
            ErrorLogger.logError("ReadRecordDao.queryAll", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return records;
    }

    public static boolean insert(Context context, ReadRecord record) {
        ContentValues values = new ContentValues();
        values.put(ReadTable.COLUMN_ARTICLE_ID, record.articleId);
        values.put(ReadTable.COLUMN_READ_TIME, String.valueOf(record.readTime));
        // The resolver returns the new row's URI, so a null result means no row was added.
        return context.getContentResolver().insert(PoemProvider.READ_HISTORY_URI, values) != null;
    }

    /**
     * Deletes every record of the id; true when one was there.
     */
    public static boolean delete(Context context, int articleId) {
        // insert never checks for an existing id, so one article can have several rows, and this
        // removes them all.
        return context.getContentResolver().delete(PoemProvider.READ_HISTORY_URI,
                ReadTable.COLUMN_ARTICLE_ID + " = ?", new String[]{String.valueOf(articleId)}) > 0;
    }
}
