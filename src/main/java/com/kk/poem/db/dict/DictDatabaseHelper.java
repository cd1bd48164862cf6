/*
 * Gives the app one shared helper for the poem_zidian.db asset database, made on the first
 * getInstance call; the synchronized accessor keeps two threads from making two helpers.
 */
package com.kk.poem.db.dict;

import com.kk.poem.data.db.AssetDatabaseHelper;

/**
 * The character dictionary poem_zidian.db (table zidian: zi, pinyin, jieshi) that the splash copies
 * from the assets.
 */
public class DictDatabaseHelper extends AssetDatabaseHelper {

    private static DictDatabaseHelper instance;

    private DictDatabaseHelper() {
        super("poem_zidian.db");
    }

    public static synchronized DictDatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DictDatabaseHelper();
        }
        return instance;
    }
}
