package com.kk.poem.db.dict;

import android.database.Cursor;

import com.kk.poem.data.db.AssetDatabaseHelper;

/**
 * The character dictionary poem_zidian.db: pinyin and meaning of the characters of the poems.
 */
public class DictDatabaseHelper extends AssetDatabaseHelper {

    private static DictDatabaseHelper instance;

    /**
     * One dictionary row. pinyin lists the readings, comma separated, the usual one first.
     */
    public static class Entry {
        public String character;
        public String pinyin;
        public String meaning;
    }

    private DictDatabaseHelper() {
        super("poem_zidian.db");
    }

    public static synchronized DictDatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DictDatabaseHelper();
        }
        return instance;
    }

    /**
     * The entry of one character, or null when the dictionary has none.
     */
    public Entry lookup(String character) {
        Entry entry = null;
        Cursor cursor = getDatabase().rawQuery("SELECT zi, pinyin, jieshi FROM zidian WHERE zi = ?",
                new String[]{character});
        try {
            if (cursor.moveToFirst()) {
                entry = new Entry();
                entry.character = cursor.getString(0);
                entry.pinyin = cursor.getString(1);
                entry.meaning = cursor.getString(2);
            }
        } finally {
            cursor.close();
        }
        return entry;
    }
}
