/*
 * Runs every poem database request as a task on one worker thread and posts its result to the main
 * thread. submit is the shared path: the typed load methods, the other loaders and ActionRecorder
 * all wrap their work in a Callable and pass it to submit. Tasks therefore run one at a time in
 * submission order, and their results arrive in that order. loadList and rows turn an SQL query
 * into a List through a RowReader, and readPackage does single-value lookups in the downloadable
 * content packages.
 */
package com.kk.poem.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.kk.poem.data.db.AssetDatabaseHelper;
import com.kk.poem.data.db.LiteDatabaseHelper;
import com.kk.poem.data.db.PoemTable;
import com.kk.poem.data.entity.category.Chaodai;
import com.kk.poem.data.model.category.CategoryItem;
import com.kk.poem.data.model.dynasty.DynastyItem;
import com.kk.poem.data.model.textbook.TextbookItem;
import com.kk.poem.log.ErrorLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads poems and the browse lists from the poem database on a worker thread and hands each
 * result to the callback on the main thread, with the request code the caller passed. A failed
 * query gives null. The fields masks are kept for the callers; rows are always read whole.
 */
public class DataLoader {

    private static DataLoader instance;

    /**
     * A single worker keeps queries from different callers from running at once and keeps
     * callbacks in submission order; a slow query delays every later request, including
     * ActionRecorder's.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so onResult runs on the main thread whichever thread called
     * submit.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private DataLoader() {
    }

    public static synchronized DataLoader getInstance() {
        if (instance == null) {
            instance = new DataLoader();
        }
        return instance;
    }

    /**
     * Runs task off the main thread and posts its result, or null when it throws, to the callback
     * (if any).
     */
    public void submit(final int code, final Callable<Object> task, final RequestCallbacks.Callback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                try {
                    result = task.call();
                } catch (Exception e) {
                    ErrorLogger.logError("DataLoader:" + code, e.toString());
                }
                // The posted Runnable can only capture a final local, so the result is copied into
                // one.
                final Object data = result;
                // With no callback the task still runs for its side effects; only delivery is
                // skipped.
                if (callback == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(code, data);
                    }
                });
            }
        });
    }

    /**
     * One poem by id; a PoemItem with id 0 when the database has none.
     */
    public void load(int code, final int poemId, final long fields, RequestCallbacks.Callback callback) {
        // getPoem catches query errors itself and returns an empty PoemItem, so for the caller a
        // failure looks like a missing id: id 0.
        submit(code, new Callable<Object>() {
            @Override
            public Object call() {
                return LiteDatabaseHelper.getInstance().getPoem(poemId, fields);
            }
        }, callback);
    }

    /**
     * The dynasties, as a List of Chaodai in time order.
     */
    public void load(int code, long fields, RequestCallbacks.Callback callback) {
        // Each row has one column, so row[0] is the name; fields is not used.
        loadList(code, "SELECT name FROM chaodai ORDER BY _id", new RowReader() {
            @Override
            public Object read(String[] row) {
                Chaodai item = new Chaodai();
                item.name = row[0];
                return item;
            }
        }, callback);
    }

    /**
     * The categories (分类), as a List of CategoryItem.
     */
    public void loadCategoryList(int code, long fields, RequestCallbacks.Callback callback) {
        // Same single-column shape as the dynasty list, read from fenlei in _id order.
        loadList(code, "SELECT name FROM fenlei ORDER BY _id", new RowReader() {
            @Override
            public Object read(String[] row) {
                CategoryItem item = new CategoryItem();
                item.name = row[0];
                return item;
            }
        }, callback);
    }

    /**
     * The collections (丛书), as a List of DynastyItem.
     */
    public void loadDynastyList(int code, long fields, RequestCallbacks.Callback callback) {
        // Same single-column shape, read from congshu; the items are DynastyItem even though they
        // hold collection names.
        loadList(code, "SELECT name FROM congshu ORDER BY _id", new RowReader() {
            @Override
            public Object read(String[] row) {
                DynastyItem item = new DynastyItem();
                item.name = row[0];
                return item;
            }
        }, callback);
    }

    /**
     * The textbook volumes (课本) in school order, as a List of TextbookItem.
     */
    public void loadTextbookList(int code, long fields, RequestCallbacks.Callback callback) {
        // Columns arrive in SELECT order, so row[0] is the name and row[1] the label.
        loadList(code, "SELECT name, label FROM keben ORDER BY _id", new RowReader() {
            @Override
            public Object read(String[] row) {
                TextbookItem item = new TextbookItem();
                item.name = row[0];
                item.indexLabel = row[1];
                return item;
            }
        }, callback);
    }

    /**
     * A page of the poems matching every non-empty filter (a non-empty all drops the filters), as
     * a List of PoemItem in id order. limit is an "offset, count" clause.
     */
    public void queryPoems(int code, final String dynasty, final String author, final String category,
                           final String collection, final String textbook, final String limit, long fields,
                           final String all, RequestCallbacks.Callback callback) {
        // Filtering and paging are built in PoemTable.queryPoems and fields is not passed on; when
        // nothing matches, the callback gets an empty list rather than null.
        submit(code, new Callable<Object>() {
            @Override
            public Object call() {
                return PoemTable.queryPoems(LiteDatabaseHelper.getInstance(), dynasty, author, category,
                        collection, textbook, limit, all);
            }
        }, callback);
    }

    /**
     * Turns one row of a poem database query into a list item.
     */
    interface RowReader {
        /**
         * Called once per row on the worker thread, with the columns in SELECT order, so it must
         * not touch views.
         */
        Object read(String[] row);
    }

    /**
     * Posts the rows of a poem database query, each read into an item, as a List.
     */
    void loadList(int code, final String sql, final RowReader reader, RequestCallbacks.Callback callback) {
        // Package-private so PoemRequestManager can reuse it with its own RowReader.
        submit(code, new Callable<Object>() {
            @Override
            public Object call() {
                List<Object> list = new ArrayList<Object>();
                // getDatabase opens the poem database on first use and throws when no file can be
                // opened; submit then delivers null rather than an empty list.
                for (String[] row : rows(LiteDatabaseHelper.getInstance().getDatabase(), sql)) {
                    list.add(reader.read(row));
                }
                return list;
            }
        }, callback);
    }

    /**
     * The rows of a query on the poem database, every column as text.
     */
    static List<String[]> rows(SQLiteDatabase db, String sql, String... args) {
        // Every column is read with getString, so numbers come back as text (12 as "12") and SQL
        // NULL as null.
        List<String[]> rows = new ArrayList<String[]>();
        // args may be empty, as from loadList, which suits SQL with no ? placeholders.
        Cursor cursor = db.rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                String[] row = new String[cursor.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = cursor.getString(i);
                }
                rows.add(row);
            }
        } finally {
            // Closing in finally frees the cursor even when a read throws; the database is left
            // open because the caller owns it.
            cursor.close();
        }
        return rows;
    }

    /**
     * The first column of a query's first row on an installed content package, or null when the
     * package or the row is missing. Packages lie beside the poem database as name + ".db".
     */
    static String readPackage(String name, String sql, String arg) {
        // Builds the same path as ContentPackageManager.getPath, so the package installed there is
        // the one read here.
        String path = LiteDatabaseHelper.getInstance().getDbDir() + name + ".db";
        // Checking first makes a missing package give null; opening a missing file would throw,
        // and submit would then deliver null in place of the loader's item.
        if (!new File(path).isFile()) {
            return null;
        }
        // The package is opened for this one lookup and closed in finally, so no connection to it
        // is kept between lookups.
        SQLiteDatabase db = AssetDatabaseHelper.open(path);
        try {
            List<String[]> rows = rows(db, sql, arg);
            // Only the first row's first column is used; any further matching rows are dropped.
            return rows.isEmpty() ? null : rows.get(0)[0];
        } finally {
            db.close();
        }
    }

}
