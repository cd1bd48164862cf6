/*
 * Looks up one search section by code point in the section table and returns its row id and poem
 * count. LiteDatabaseHelper.getSection passes the result on, and its id is the sectionId that
 * getPoems takes.
 */
package com.kk.poem.data.db;

import android.database.Cursor;

/**
 * The search sections of the poem database: one per character that occurs in a poem's title or
 * author, keyed by the character's code point, listing the poems it occurs in.
 */
public class SectionTable {

    /**
     * A section's row id and its number of poems.
     */
    public static class SectionInfo {
        public int id;
        public int count;
    }

    private SectionTable() {
    }

    static SectionInfo getSection(LiteDatabaseHelper helper, int letterIndex) {
        SectionInfo section = null;
        // Query errors are not caught here; LiteDatabaseHelper.getSection logs them and returns
        // null.
        Cursor cursor = helper.getDatabase().rawQuery("SELECT _id, count FROM section WHERE letter_index = ?",
                new String[]{String.valueOf(letterIndex)});
        try {
            // Only the first row is read; with no row for the code point the result stays null.
            if (cursor.moveToFirst()) {
                section = new SectionInfo();
                section.id = cursor.getInt(0);
                section.count = cursor.getInt(1);
            }
        } finally {
            cursor.close();
        }
        return section;
    }
}
