/*
 * Finds, versions, installs and removes one downloadable SQLite package by its name, always at
 * name + ".db" in the poem database folder. install checks that a download opens and has a
 * positive meta version before renaming it over the current file. install and delete both then
 * reset the poem database helper, which drops its cached connection so the next query reopens
 * whatever file getReadPath names. readVersion opens each file fresh and closes it, so no
 * connection is held between calls.
 */
package com.kk.poem.content;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.poem.data.db.AssetDatabaseHelper;
import com.kk.poem.data.db.LiteDatabaseHelper;

import java.io.File;

/**
 * A content package: an SQLite file from the download server (annotations 注释, translations 译文,
 * appreciations 赏析, author lives 作者, or the full poem database poem_full) that the loaders read
 * from the poem database folder once it is installed there. Its meta table holds its data version.
 */
public class ContentPackageManager {
    private final String name;

    public ContentPackageManager(String name) {
        this.name = name;
    }

    /** Where the loaders read the package: name + ".db" beside the poem database. */
    public String getPath() {
        return LiteDatabaseHelper.getInstance().getDbDir() + name + ".db";
    }

    /**
     * Only checks that the file exists and does not open it, so a file that cannot be read still
     * counts as ready.
     */
    public boolean isReady() {
        return new File(getPath()).isFile();
    }

    /** The data version of the installed package; 0 when it can't be read. */
    public int getVersion() {
        return readVersion(getPath());
    }

    /**
     * Moves a downloaded package into place when it opens as a package (a database with a
     * version); the downloaded file is gone afterwards either way.
     */
    public boolean install(File file) {
        boolean installed = false;
        // A file that fails to open, lacks the meta row or holds a non-number reads as version 0
        // and is rejected, which leaves the installed package in place.
        if (readVersion(file.getPath()) > 0) {
            File target = new File(getPath());
            // If the rename fails after this delete, no package is left at the target and install
            // returns false.
            target.delete();
            installed = file.renameTo(target);
        }
        file.delete();
        // poem_full replaces poem_lite for the poem queries, which reopen it
        LiteDatabaseHelper.getInstance().reset();
        return installed;
    }

    public boolean delete() {
        boolean deleted = new File(getPath()).delete();
        LiteDatabaseHelper.getInstance().reset();
        return deleted;
    }

    private static int readVersion(String path) {
        try {
            SQLiteDatabase db = AssetDatabaseHelper.open(path);
            try {
                Cursor cursor = db.rawQuery("SELECT value FROM meta WHERE name = ?", new String[]{"version"});
                // A non-numeric value makes parseInt throw NumberFormatException, a
                // RuntimeException, which the catch below turns into 0.
                int version = cursor.moveToFirst() ? Integer.parseInt(cursor.getString(0)) : 0;
                cursor.close();
                return version;
            } finally {
                db.close();
            }
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
