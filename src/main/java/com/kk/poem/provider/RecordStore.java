/*
 * Reads, renames and deletes rows of local_record through PoemProvider's LOCAL_RECORD_URI, turning
 * rows into LocalRecordInfo objects. The _id that loadRecords reads into mId is the id that rename
 * and deleteRecord expect. None of the methods catch exceptions, so provider errors reach the
 * caller.
 */
package com.kk.poem.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.kk.poem.bean.LocalRecordInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The recitations recorded on this device, in Poem.db's local_record table.
 */
public class RecordStore {

    /**
     * Every local recording, newest first.
     */
    public static List<LocalRecordInfo> loadRecords(Context context) {
        List<LocalRecordInfo> records = new ArrayList<LocalRecordInfo>();
        Cursor cursor = context.getContentResolver().query(PoemProvider.LOCAL_RECORD_URI,
                new String[]{"_id", "poem_id", "name", "file", "record_time"}, null, null, "_id DESC");
        // A null cursor gives an empty list; the finally block closes the cursor even when reading
        // a row throws.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    LocalRecordInfo info = new LocalRecordInfo();
                    info.mId = cursor.getInt(0);
                    info.poemId = cursor.getInt(1);
                    // The name column holds the user's description, the value that rename sets.
                    info.rename = cursor.getString(2);
                    info.localFile = cursor.getString(3);
                    info.recordTime = cursor.getString(4);
                    records.add(info);
                }
            } finally {
                cursor.close();
            }
        }
        return records;
    }

    /**
     * Sets the description of a recording; true when it exists.
     */
    public static boolean rename(Context context, int id, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // Only the name column changes; file and record_time keep their values.
        return context.getContentResolver().update(PoemProvider.LOCAL_RECORD_URI, values, "_id = ?",
                new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * Deletes the row of a recording (not its file); true when it existed.
     */
    public static boolean deleteRecord(Context context, int id) {
        // Matches on _id alone, so at most one row is removed; an id already gone gives false.
        return context.getContentResolver().delete(PoemProvider.LOCAL_RECORD_URI, "_id = ?",
                new String[]{String.valueOf(id)}) > 0;
    }
}
