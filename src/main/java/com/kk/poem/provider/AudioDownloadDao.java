/*
 * Reads and writes records of downloaded poem audio through the app's content provider, using
 * PoemProvider.AUDIO_DOWNLOAD_URI rather than opening the database directly. Each record pairs a
 * poem id with a download time, and the time is stored as the decimal text of a long. Every method
 * catches any exception, logs it through ErrorLogger and returns an empty list or false instead of
 * throwing.
 */
package com.kk.poem.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.kk.poem.log.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地下载相关
 */
public class AudioDownloadDao {

    public static final String AUDIO_DOWNLOAD_TABLE = "audio_download";
    /**
     * poem_id is not unique, so calling addDownload twice for the same poem stores two rows; _id
     * is assigned by SQLite.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS \"audio_download\"( _id INTEGER PRIMARY KEY AUTOINCREMENT, poem_id INTEGER, download_time TEXT)";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_POEM_ID = "poem_id";
    private static final String COLUMN_DOWNLOAD_TIME = "download_time";

    public static class DownloadRecord {

        /***诗歌ID*/
        public int poemId;
        /***下载时间*/
        public long downloadTime;
    }

    /**
     * 读取下载歌曲
     *
     * @param context 上下文
     */
    public static List<DownloadRecord> loadDownloads(Context context) {
        List<DownloadRecord> recordList = new ArrayList<>();
        String[] projection = new String[]{COLUMN_POEM_ID, COLUMN_DOWNLOAD_TIME};
        Cursor cursor = null;
        try {
            // Asks for the newest rows first by sorting on download_time in descending order; a
            // null cursor means the provider did not recognise the URI.
            cursor = context.getContentResolver().query(PoemProvider.AUDIO_DOWNLOAD_URI, projection, null, null, COLUMN_DOWNLOAD_TIME + " DESC");
            if (cursor != null && cursor.getCount() > 0) {
                // The count check above guarantees a first row, so the do-while handles each row
                // exactly once.
                cursor.moveToFirst();
                int poemIdIndex = cursor.getColumnIndex(COLUMN_POEM_ID);
                int downloadTimeIndex = cursor.getColumnIndex(COLUMN_DOWNLOAD_TIME);

                do {
                    DownloadRecord record = new DownloadRecord();
                    record.poemId = cursor.getInt(poemIdIndex);
                    // The stored text is parsed back to a long. If parsing throws partway through,
                    // the records already added are still returned.
                    record.downloadTime = Long.parseLong(cursor.getString(downloadTimeIndex));
                    recordList.add(record);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Frame 0 is this method at the line that creates the Throwable, so the log tag is
            // this catch block's file and line, not where the exception arose.
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            ErrorLogger.logError(stackTraceElement.getFileName() + ":" + stackTraceElement.getLineNumber(),
                    e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return recordList;
    }

    /**
     * 添加下载
     *
     * @param context  上下文
     * @param poemId   诗歌ID
     * @param timeSign 下载时间标志
     */
    public static boolean addDownload(Context context, int poemId, long timeSign) {
        boolean result = false;
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_POEM_ID, poemId);
            // Stores the time as text to match the TEXT column, for example 1500 becomes "1500".
            cv.put(COLUMN_DOWNLOAD_TIME, String.valueOf(timeSign));
            Uri uri = resolver.insert(PoemProvider.AUDIO_DOWNLOAD_URI, cv);
            // PoemProvider.insert returns a non-null URI only when the new row id is positive, so
            // true means the row was stored.
            result = uri != null;
        } catch (Exception e) {
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            ErrorLogger.logError(stackTraceElement.getFileName() + ":" + stackTraceElement.getLineNumber(),
                    e.toString());
        }
        return result;
    }

    /**
     * 删除下载
     *
     * @param context 上下文
     * @param poemId  诗歌ID
     */
    public static boolean removeDownload(Context context, int poemId) {
        boolean result = false;
        try {
            ContentResolver resolver = context.getContentResolver();
            // The id is inserted into the SQL text, for example poem_id = 42, and every row for
            // that poem is deleted, including duplicates.
            String whereClause = COLUMN_POEM_ID + " = " + poemId;
            int count = resolver.delete(PoemProvider.AUDIO_DOWNLOAD_URI, whereClause, null);
            result = count > 0;
        } catch (Exception e) {
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            ErrorLogger.logError(stackTraceElement.getFileName() + ":" + stackTraceElement.getLineNumber(),
                    e.toString());
        }
        return result;
    }

    /**
     * 删除下载
     *
     * @param context  上下文
     * @param poemIds  诗歌ID列表
     */
    public static boolean removeDownloadsByPoemIds(Context context, String poemIds) {
        boolean result = false;
        try {
            ContentResolver resolver = context.getContentResolver();
            // poemIds is pasted in as-is, so the caller must pass a parenthesised list: "(3,7)"
            // gives poem_id in (3,7). The result is true when at least one row was deleted.
            String whereClause = COLUMN_POEM_ID + " in " + poemIds;
            int count = resolver.delete(PoemProvider.AUDIO_DOWNLOAD_URI, whereClause, null);
            result = count > 0;
        } catch (Exception e) {
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            ErrorLogger.logError(stackTraceElement.getFileName() + ":" + stackTraceElement.getLineNumber(),
                    e.toString());
        }
        return result;
    }
}
