/*
 * Builds a ZhujieItem on the DataLoader worker by looking up the poem id in the zhujie table of
 * poem_zhujie.db through readPackage. It reads the file directly at the path ZhujiePackageManager
 * installs to, not through the manager.
 */
package com.kk.poem.data;

import com.kk.poem.data.zhujie.model.ZhujieItem;

import java.util.concurrent.Callable;

/**
 * Loads the annotations (注释) of a poem from the installed poem_zhujie package. The result is a
 * ZhujieItem, with no content when the package or the poem's entry is missing.
 */
public class ZhujieLoader {

    private static ZhujieLoader instance;

    public static synchronized ZhujieLoader getInstance() {
        if (instance == null) {
            instance = new ZhujieLoader();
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
                ZhujieItem item = new ZhujieItem();
                item.content = DataLoader.readPackage("poem_zhujie",
                        "SELECT content FROM zhujie WHERE poem_id = ?", String.valueOf(poemId));
                return item;
            }
        }, callback);
    }
}
