package com.kk.poem.data.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.poem.data.entity.poem.PoemItem;
import com.kk.poem.log.ErrorLogger;

import java.io.File;
import java.util.List;

/**
 * The poem database poem_lite.db. Once the poem_full package is installed beside it, queries read
 * that instead. The fields masks of the query methods are kept for the callers; rows are always
 * read whole.
 */
public class LiteDatabaseHelper extends AssetDatabaseHelper {

    /**
     * The data version of the shipped poem_lite.db (its meta table's version).
     */
    static final int VERSION = 3;

    private static final String FULL_DB_NAME = "poem_full.db";

    private static LiteDatabaseHelper instance;

    private LiteDatabaseHelper() {
        super("poem_lite.db");
    }

    public static synchronized LiteDatabaseHelper getInstance() {
        if (instance == null) {
            instance = new LiteDatabaseHelper();
        }
        return instance;
    }

    /**
     * True when a poem database can be opened.
     */
    public boolean isReady() {
        try {
            return getDatabase() != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public boolean hasDownloadedDatabase() {
        return new File(getDownloadedPath()).isFile();
    }

    public String getDownloadedPath() {
        return getDbDir() + FULL_DB_NAME;
    }

    /**
     * How many data versions the downloaded poem_full database is behind the shipped one; 0 when
     * it cannot be read.
     */
    public int getDownloadedVersionOffset() {
        int offset = 0;
        try {
            SQLiteDatabase db = open(getDownloadedPath());
            try {
                Cursor cursor = db.rawQuery("SELECT value FROM meta WHERE name = ?", new String[]{"version"});
                if (cursor.moveToFirst()) {
                    offset = VERSION - Integer.parseInt(cursor.getString(0));
                }
                cursor.close();
            } finally {
                db.close();
            }
        } catch (RuntimeException e) {
            log(e);
        }
        return offset;
    }

    @Override
    protected String getReadPath() {
        return hasDownloadedDatabase() ? getDownloadedPath() : super.getReadPath();
    }

    /**
     * The search section of a character code point, or null.
     */
    public SectionTable.SectionInfo getSection(int letterIndex, long fields) {
        try {
            return SectionTable.getSection(this, letterIndex);
        } catch (RuntimeException e) {
            log(e);
            return null;
        }
    }

    /**
     * The poems of a search section, or null.
     */
    public List<PoemItem> getPoems(int sectionId, long fields) {
        try {
            return PoemTable.getSectionPoems(this, sectionId);
        } catch (RuntimeException e) {
            log(e);
            return null;
        }
    }

    /**
     * The poem with this id; a PoemItem with id 0 when there is none.
     */
    public PoemItem getPoem(int id, long fields) {
        try {
            return PoemTable.getPoem(this, id);
        } catch (RuntimeException e) {
            log(e);
            return new PoemItem();
        }
    }

    static void log(Exception e) {
        StackTraceElement element = new Throwable().getStackTrace()[1];
        ErrorLogger.logError(element.getFileName() + ":" + element.getLineNumber(), e.toString());
    }
}
