/*
 * Holds one lazily opened read-only connection per helper, guarded by the instance lock so reset
 * and getDatabase don't interleave. Subclasses change only which file is opened, through
 * getReadPath. reset drops the cached connection, so the next getDatabase reopens whatever
 * getReadPath then names.
 */
package com.kk.poem.data.db;

import android.database.sqlite.SQLiteDatabase;

import com.kk.poem.util.FileUtils;
import com.kk.poem.util.StoragePaths;

import java.io.File;

/**
 * A read-only database that the splash screen copies from the assets into the database folder
 * and checks against the CRC in its .info asset.
 */
public abstract class AssetDatabaseHelper {

    private final String dbName;
    /**
     * Null until the first getDatabase, and null again after reset.
     */
    private SQLiteDatabase database;

    protected AssetDatabaseHelper(String dbName) {
        this.dbName = dbName;
    }

    /**
     * The folder of the copied databases and of the installed content packages, ending with a
     * separator.
     */
    public String getDbDir() {
        String dir = StoragePaths.rootPath + "database/";
        // mkdirs runs on every call, so the folder exists before any copy, install or open; it
        // changes nothing when the folder is already there.
        new File(dir).mkdirs();
        return dir;
    }

    public String getDbName() {
        return dbName;
    }

    public boolean isDatabaseExists() {
        return new File(getDbDir() + dbName).isFile();
    }

    /**
     * The CRC32 of the copied file, which the splash compares with the .info asset.
     */
    public long getCrc() {
        return FileUtils.crc32(getDbDir() + dbName);
    }

    /**
     * Closes the open database, so its file can be replaced; the next query opens it again.
     */
    public synchronized void reset() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * The file queries read; the copied file unless a subclass says otherwise.
     */
    protected String getReadPath() {
        return getDbDir() + dbName;
    }

    /**
     * Opens the database on first use. Throws an SQLiteException when the file is missing.
     */
    public synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            // getReadPath is asked only here, so its choice of file stays fixed until reset clears
            // the connection.
            database = open(getReadPath());
        }
        return database;
    }

    /**
     * Static, so package files can be opened without a helper. OPEN_READONLY keeps this connection
     * from writing, and NO_LOCALIZED_COLLATORS skips setting up the locale collator.
     */
    public static SQLiteDatabase open(String path) {
        return SQLiteDatabase.openDatabase(path, null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }
}
