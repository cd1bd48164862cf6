/*
 * Builds a ShangxiItem on the DataLoader worker by looking up the poem id in the shangxi table of
 * poem_shangxi.db through readPackage. It reads the file directly at the path
 * ShangxiPackageManager installs to, not through the manager.
 */
package com.kk.poem.data;

import com.kk.poem.data.shangxi.model.ShangxiItem;

import java.util.concurrent.Callable;

/**
 * Loads the appreciation (赏析) of a poem from the installed poem_shangxi package. The result is a
 * ShangxiItem, with no content when the package or the poem's entry is missing.
 */
public class ShangxiLoader {

    private static ShangxiLoader instance;

    public static synchronized ShangxiLoader getInstance() {
        if (instance == null) {
            instance = new ShangxiLoader();
        }
        return instance;
    }

    /**
     * fields is not used. The id is bound as text, 42 as "42". content is null when the package or
     * row is missing, and the callback gets null itself when opening or querying the package
     * throws.
     */
    public void load(int code, final int poemId, long fields, RequestCallbacks.Callback callback) {
        DataLoader.getInstance().submit(code, new Callable<Object>() {
            @Override
            public Object call() {
                ShangxiItem item = new ShangxiItem();
                item.content = DataLoader.readPackage("poem_shangxi",
                        "SELECT content FROM shangxi WHERE poem_id = ?", String.valueOf(poemId));
                return item;
            }
        }, callback);
    }
}
