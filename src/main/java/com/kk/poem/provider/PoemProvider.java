/*
 * Exposes the app's local SQLite tables to other components through content URIs under one
 * authority. Each URI path maps to a match code, and every CRUD method turns that code into the
 * table with the same name before handing the call to a shared DatabaseHelper. That helper is
 * created once in onCreate and stored in a static field, so query, insert, delete and update all
 * depend on onCreate having run. Insert, delete and update notify observers of the URI that was
 * passed in after touching a recognised table, and an unrecognised URI yields null or zero.
 */
package com.kk.poem.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.kk.poem.util.DebugCheck;

/**
 * @ 功能描述: 数据提供
 */
public class PoemProvider extends ContentProvider {

    /**
     * Static, so every instance of this provider in the process shares one helper; onCreate builds
     * it only while it is still null.
     */
    private static volatile DatabaseHelper databaseHelper = null;

    /***Provider身份*/
    private static final String AUTHORITY = "com.kk.poem";

    /***类型匹配码*/
    private static final int CODE_SETTING = 1;
    private static final int CODE_DOWNLOAD = 2;
    private static final int CODE_SEARCH_HISTORY = 3;
    private static final int CODE_FAVORITE = 4;
    private static final int CODE_READ_HISTORY = 5;
    private static final int CODE_AUDIO_DOWNLOAD = 6;
    private static final int CODE_TOPIC_HISTORY = 7;
    private static final int CODE_LOCAL_RECORD = 8;

    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY + "/");
    public static final Uri SETTING_URI = Uri.parse(BASE_URI.toString() + "setting");
    public static final Uri DOWNLOAD_URI = Uri.parse(BASE_URI.toString() + "download");
    public static final Uri SEARCH_HISTORY_URI = Uri.parse(BASE_URI.toString() + "search_history");
    public static final Uri FAVORITE_URI = Uri.parse(BASE_URI.toString() + "favorite");
    public static final Uri READ_HISTORY_URI = Uri.parse(BASE_URI.toString() + "read_history");
    public static final Uri AUDIO_DOWNLOAD_URI = Uri.parse(BASE_URI.toString() + "audio_download");
    public static final Uri TOPIC_HISTORY_URI = Uri.parse(BASE_URI.toString() + "topic_history");
    public static final Uri LOCAL_RECORD_URI = Uri.parse(BASE_URI.toString() + "local_record");

    /**
     * Built with -1 as the no-match code, so any URI outside the eight registered paths reaches
     * the default branch in each switch.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(-1);

    static {
        URI_MATCHER.addURI(AUTHORITY, "setting", CODE_SETTING);
        URI_MATCHER.addURI(AUTHORITY, "download", CODE_DOWNLOAD);
        URI_MATCHER.addURI(AUTHORITY, "search_history", CODE_SEARCH_HISTORY);
        URI_MATCHER.addURI(AUTHORITY, "favorite", CODE_FAVORITE);
        URI_MATCHER.addURI(AUTHORITY, "read_history", CODE_READ_HISTORY);
        URI_MATCHER.addURI(AUTHORITY, "audio_download", CODE_AUDIO_DOWNLOAD);
        URI_MATCHER.addURI(AUTHORITY, "topic_history", CODE_TOPIC_HISTORY);
        URI_MATCHER.addURI(AUTHORITY, "local_record", CODE_LOCAL_RECORD);
    }

    @Override
    public boolean onCreate() {
        if (databaseHelper == null) {
            // Opens the helper with the file name "Poem.db" and the number 8; a new table also
            // needs a URI constant, an addURI call and a case in all four switches.
            databaseHelper = new DatabaseHelper(getContext(), "Poem.db", 8);
        }
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        if (uri != null) {
            String table = null;
            // Paths are matched exactly, so an item URI such as audio_download/5, which insert
            // returns, matches no code and gives -1.
            int code = URI_MATCHER.match(uri);
            switch (code) {
                case CODE_SETTING:
                    table = "setting";
                    break;
                case CODE_DOWNLOAD:
                    table = "download";
                    break;
                case CODE_SEARCH_HISTORY:
                    table = "search_history";
                    break;
                case CODE_FAVORITE:
                    table = "favorite";
                    break;
                case CODE_READ_HISTORY:
                    table = "read_history";
                    break;
                case CODE_AUDIO_DOWNLOAD:
                    table = "audio_download";
                    break;
                case CODE_TOPIC_HISTORY:
                    table = "topic_history";
                    break;
                case CODE_LOCAL_RECORD:
                    table = "local_record";
                    break;
                // For an unmatched code, table stays null, so the isEmpty check below skips the
                // database and the method returns null.
                default:
                    DebugCheck.assertNotReachedCode(code);
                    break;
            }
            if (!TextUtils.isEmpty(table)) {
                // Passes the caller's projection, selection, arguments and sort order straight to
                // the helper; the three other arguments are fixed as null.
                cursor = databaseHelper.query(table, projection, selection, selectionArgs, null, null, sortOrder, null);
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri resultUri = null;
        if (uri != null) {
            String table = null;
            int code = URI_MATCHER.match(uri);
            switch (code) {
                case CODE_SETTING:
                    table = "setting";
                    break;
                case CODE_DOWNLOAD:
                    table = "download";
                    break;
                case CODE_SEARCH_HISTORY:
                    table = "search_history";
                    break;
                case CODE_FAVORITE:
                    table = "favorite";
                    break;
                case CODE_READ_HISTORY:
                    table = "read_history";
                    break;
                case CODE_AUDIO_DOWNLOAD:
                    table = "audio_download";
                    break;
                case CODE_TOPIC_HISTORY:
                    table = "topic_history";
                    break;
                case CODE_LOCAL_RECORD:
                    table = "local_record";
                    break;
                default:
                    DebugCheck.assertNotReachedCode(code);
                    break;
            }
            if (!TextUtils.isEmpty(table)) {
                long id = databaseHelper.insert(table, values);
                resultUri = id > 0 ? ContentUris.withAppendedId(uri, id) : null;
                // Observers are notified after any insert into a recognised table, whether the row
                // id was positive or not.
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
        return resultUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int result = 0;
        if (uri != null) {
            String table = null;
            int code = URI_MATCHER.match(uri);
            switch (code) {
                case CODE_SETTING:
                    table = "setting";
                    break;
                case CODE_DOWNLOAD:
                    table = "download";
                    break;
                case CODE_SEARCH_HISTORY:
                    table = "search_history";
                    break;
                case CODE_FAVORITE:
                    table = "favorite";
                    break;
                case CODE_READ_HISTORY:
                    table = "read_history";
                    break;
                case CODE_AUDIO_DOWNLOAD:
                    table = "audio_download";
                    break;
                case CODE_TOPIC_HISTORY:
                    table = "topic_history";
                    break;
                case CODE_LOCAL_RECORD:
                    table = "local_record";
                    break;
                default:
                    DebugCheck.assertNotReachedCode(code);
                    break;
            }
            if (!TextUtils.isEmpty(table)) {
                // Returns the number of rows removed; a null selection is passed through unchanged
                // to the helper. Observers are notified even when the count is zero.
                result = databaseHelper.delete(table, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int result = 0;
        if (uri != null) {
            String table = null;
            int code = URI_MATCHER.match(uri);
            switch (code) {
                case CODE_SETTING:
                    table = "setting";
                    break;
                case CODE_DOWNLOAD:
                    table = "download";
                    break;
                case CODE_SEARCH_HISTORY:
                    table = "search_history";
                    break;
                case CODE_FAVORITE:
                    table = "favorite";
                    break;
                case CODE_READ_HISTORY:
                    table = "read_history";
                    break;
                case CODE_AUDIO_DOWNLOAD:
                    table = "audio_download";
                    break;
                case CODE_TOPIC_HISTORY:
                    table = "topic_history";
                    break;
                case CODE_LOCAL_RECORD:
                    table = "local_record";
                    break;
                default:
                    DebugCheck.assertNotReachedCode(code);
                    break;
            }
            if (!TextUtils.isEmpty(table)) {
                // Same table mapping as query; the returned count is the number of rows changed.
                // Observers are notified even when no row matched the selection.
                result = databaseHelper.update(table, values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
        return result;
    }
}
