/*
 * Builds a YiwenItem on the DataLoader worker by looking up the poem id in the yiwen table of
 * poem_yiwen.db through readPackage. It reads the file directly at the path YiwenPackageManager
 * installs to, not through the manager.
 */
package com.kk.poem.data;

import com.kk.poem.data.yiwen.model.YiwenItem;

import java.util.concurrent.Callable;

/**
 * Loads the translation (译文) of a poem from the installed poem_yiwen package. The result is a
 * YiwenItem, with no content when the package or the poem's entry is missing.
 */
public class YiwenLoader {

    private static YiwenLoader instance;

    public static synchronized YiwenLoader getInstance() {
        if (instance == null) {
            instance = new YiwenLoader();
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
                YiwenItem item = new YiwenItem();
                item.content = DataLoader.readPackage("poem_yiwen",
                        "SELECT content FROM yiwen WHERE poem_id = ?", String.valueOf(poemId));
                return item;
            }
        }, callback);
    }
}
