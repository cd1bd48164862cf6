package com.kk.poem.data;

import com.kk.poem.data.yiwen.model.YiwenItem;

/**
 * Loads the translation (译文) of a poem from the installed poem_yiwen package. The result is a
 * YiwenItem, or null when the package or the poem's entry is missing.
 */
public class YiwenLoader {

    private static YiwenLoader instance;

    public static synchronized YiwenLoader getInstance() {
        if (instance == null) {
            instance = new YiwenLoader();
        }
        return instance;
    }

    public void load(int code, final int poemId, long fields, RequestCallbacks.Callback callback) {
        DataLoader.getInstance().submit(code, () -> {
            String content = DataLoader.readPackage("poem_yiwen",
                    "SELECT content FROM yiwen WHERE poem_id = ?", String.valueOf(poemId));
            if (content == null) {
                return null;
            }
            YiwenItem item = new YiwenItem();
            item.content = content;
            return item;
        }, callback);
    }
}
