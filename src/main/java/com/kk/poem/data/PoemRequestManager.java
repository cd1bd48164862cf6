package com.kk.poem.data;

import com.kk.poem.data.author.model.AuthorItem;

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
        DataLoader.getInstance().loadList(code, "SELECT name, letter FROM zuozhe ORDER BY _id", row -> {
            AuthorItem item = new AuthorItem();
            item.name = row[0];
            item.letter = row[1];
            return item;
        }, callback);
    }

    /**
     * The author of this name with the life story, or null when the poem_zuozhe package or its
     * entry is missing.
     */
    public void load(int code, final String name, long fields, RequestCallbacks.Callback callback) {
        DataLoader.getInstance().submit(code, () -> {
            String info = DataLoader.readPackage("poem_zuozhe", "SELECT info FROM zuozhe WHERE name = ?", name);
            if (info == null) {
                return null;
            }
            AuthorItem item = new AuthorItem();
            item.name = name;
            item.info = info;
            return item;
        }, callback);
    }
}
