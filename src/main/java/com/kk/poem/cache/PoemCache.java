/*
 * Looks poems up by id in a static SparseArray and starts a background load through DataLoader for
 * a poem that is not there yet. getPoem returns at once. When a load finds a poem, the callback
 * stores it and tells the current listener, which can then redraw. The store is shared by every
 * PoemCache, while the set of ids already asked for belongs to one instance.
 */
package com.kk.poem.cache;

import android.content.Context;
import android.util.SparseArray;

import com.kk.poem.data.DataLoader;
import com.kk.poem.data.RequestCallbacks;
import com.kk.poem.data.entity.poem.PoemItem;

import java.util.HashSet;
import java.util.Set;

/**
 * Poems of the poem database by id, for lists that show a poem's name beside server data. A poem
 * not loaded yet is looked up in the background; the listener hears when it arrives. Used on the
 * main thread only.
 */
public class PoemCache {

    /**
     * Told on the main thread when a poem was loaded into the cache.
     */
    public interface PoemListener {
        void onPoemLoaded(int poemId, PoemItem poem);
    }

    /**
     * Static, so a poem loaded for one list is found at once by any other cache.
     */
    private static final SparseArray<PoemItem> POEMS = new SparseArray<PoemItem>();

    /**
     * Ids already asked for, so a poem missing from the database is asked for once.
     */
    private final Set<Integer> requested = new HashSet<Integer>();
    private PoemListener listener;

    public PoemCache(Context context) {
    }

    public void setListener(PoemListener listener) {
        this.listener = listener;
    }

    /**
     * The cached poem, or null while it loads or when the database has none.
     */
    public PoemItem getPoem(final int poemId) {
        PoemItem poem = POEMS.get(poemId);
        // Ids of 0 or below are never looked up. requested.add returns false for an id asked for
        // before, so this instance never asks again for a poem the load did not find.
        if (poem == null && poemId > 0 && requested.add(poemId)) {
            DataLoader.getInstance().load(1, poemId, 20519L, new RequestCallbacks.Callback() {
                @Override
                public void onResult(int code, Object result) {
                    PoemItem loaded = (PoemItem) result;
                    // A null result or an id of 0 or less leaves the cache unchanged and tells no
                    // one, so getPoem keeps returning null for that id.
                    if (loaded != null && loaded.id > 0) {
                        POEMS.put(poemId, loaded);
                        // The listener is read when the result arrives, so one set after the call
                        // still hears of it.
                        if (listener != null) {
                            listener.onPoemLoaded(poemId, loaded);
                        }
                    }
                }
            });
        }
        return poem;
    }
}
