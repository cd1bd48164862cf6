/*
 * Keeps the search history through PoemProvider's content URI and never touches the database
 * directly. addHistory deletes, inserts and then trims, so a reopened poem moves to the top with a
 * new _id. getHistory reads poem id and title back by descending _id. Errors are logged and
 * swallowed, so callers get an empty list or false instead of an exception.
 */
package com.kk.poem.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.kk.poem.log.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The search history in Poem.db's search_history table: poems opened from the search screen,
 * newest first, each poem once, at most MAX_COUNT of them.
 */
public class HistoryProvider {

    /**
     * The trim query keeps the rows with the MAX_COUNT highest _id values.
     */
    static final int MAX_COUNT = 50;

    public static class HistoryItem {
        public int id;
        public String title;
    }

    /**
     * Puts the poem at the top of the history, dropping its older entry and the entries past
     * MAX_COUNT.
     */
    public static void addHistory(Context context, int poemId, String title, String author) {
        try {
            ContentResolver resolver = context.getContentResolver();
            // Removing the poem's old row first keeps each poem once; without it a reopened poem
            // would be listed twice.
            resolver.delete(PoemProvider.SEARCH_HISTORY_URI, "poem_id = ?", new String[]{String.valueOf(poemId)});
            ContentValues values = new ContentValues();
            values.put("poem_id", poemId);
            values.put("title", title);
            values.put("author", author);
            resolver.insert(PoemProvider.SEARCH_HISTORY_URI, values);
            // AUTOINCREMENT ids grow with every insert, so the highest ids are the newest. For
            // example, after a 51st distinct poem is added, the row with the lowest _id is
            // deleted.
            resolver.delete(PoemProvider.SEARCH_HISTORY_URI, "_id NOT IN (SELECT _id FROM search_history ORDER BY _id DESC LIMIT "
                    + MAX_COUNT + ")", null);
        } catch (Exception e) {
            ErrorLogger.logError("HistoryProvider.addHistory", e.toString());
        }
    }

    /**
     * The history, newest first; empty when there is none or it cannot be read.
     */
    public static List<HistoryItem> getHistory(Context context) {
        List<HistoryItem> items = new ArrayList<HistoryItem>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(PoemProvider.SEARCH_HISTORY_URI,
                    new String[]{"poem_id", "title"}, null, null, "_id DESC");
            while (cursor != null && cursor.moveToNext()) {
                HistoryItem item = new HistoryItem();
                // Column 0 is poem_id, not the row _id, so item.id is the poem to open.
                item.id = cursor.getInt(0);
                item.title = cursor.getString(1);
                items.add(item);
            }
        } catch (Exception e) {
            ErrorLogger.logError("HistoryProvider.getHistory", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Deletes the whole history; false when that failed.
     */
    public static boolean clearHistory(Context context) {
        try {
            // The count of deleted rows is ignored, so an already empty table still gives true.
            context.getContentResolver().delete(PoemProvider.SEARCH_HISTORY_URI, null, null);
            return true;
        } catch (Exception e) {
            ErrorLogger.logError("HistoryProvider.clearHistory", e.toString());
            return false;
        }
    }
}
