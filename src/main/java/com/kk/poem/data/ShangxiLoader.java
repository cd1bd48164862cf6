package com.kk.poem.data;

import com.kk.poem.data.shangxi.model.ShangxiItem;

/**
 * Loads the appreciation (赏析) of a poem from the installed poem_shangxi package. The result is a
 * ShangxiItem, or null when the package or the poem's entry is missing.
 */
public class ShangxiLoader {

    private static ShangxiLoader instance;

    public static synchronized ShangxiLoader getInstance() {
        if (instance == null) {
            instance = new ShangxiLoader();
        }
        return instance;
    }

    public void load(int code, final int poemId, long fields, RequestCallbacks.Callback callback) {
        DataLoader.getInstance().submit(code, () -> {
            String content = DataLoader.readPackage("poem_shangxi",
                    "SELECT content FROM shangxi WHERE poem_id = ?", String.valueOf(poemId));
            if (content == null) {
                return null;
            }
            ShangxiItem item = new ShangxiItem();
            item.content = content;
            return item;
        }, callback);
    }
}
