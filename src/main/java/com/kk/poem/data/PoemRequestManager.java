/*
 * Wraps author requests as DataLoader tasks. The list goes through loadList with a RowReader over
 * the zuozhe table of the poem database. A single author is built on the worker thread from the
 * given name plus a readPackage lookup in poem_zuozhe.
 */
package com.kk.poem.data;

import com.kk.poem.data.author.model.AuthorItem;

import java.util.concurrent.Callable;

/**
 * Author requests: the author list of the poem database, and an author's life story from the
 * installed poem_zuozhe package. Results come back on the main thread like DataLoader's.
 */
public class PoemRequestManager {

    private static PoemRequestManager instance;

    public static synchronized PoemRequestManager getInstance() {
        if (instance == null) {
            instance = new PoemRequestManager();
        }
        return instance;
    }

    /**
     * Every author with the index letter, as a List of AuthorItem.
     */
    public void request(int code, long fields, RequestCallbacks.Callback callback) {
        // Columns come in SELECT order: row[0] is the name and row[1] the index letter; fields is
        // not used.
        DataLoader.getInstance().loadList(code, "SELECT name, letter FROM zuozhe ORDER BY _id", new DataLoader.RowReader() {
            @Override
            public Object read(String[] row) {
                AuthorItem item = new AuthorItem();
                item.name = row[0];
                item.letter = row[1];
                return item;
            }
        }, callback);
    }

    /**
     * The author of this name with the life story, which is missing when the poem_zuozhe package
     * or its entry is.
     */
    public void load(int code, final String name, long fields, RequestCallbacks.Callback callback) {
        DataLoader.getInstance().submit(code, new Callable<Object>() {
            @Override
            public Object call() {
                // The item carries the requested name even when info is null. If opening or
                // querying the package throws, the callback gets null instead of the item.
                AuthorItem item = new AuthorItem();
                item.name = name;
                // The name is bound as a ? argument, so quotes in it need no escaping.
                item.info = DataLoader.readPackage("poem_zuozhe", "SELECT info FROM zuozhe WHERE name = ?", name);
                return item;
            }
        }, callback);
    }
}
