/*
 * A process-wide cache of Typeface objects keyed by path, shared by asset fonts and downloaded
 * font files. The loaders check the map first and only create a typeface on a miss. deleteFile and
 * onExit remove entries, so the next load reads the file again. Every method that touches the map
 * is synchronized.
 */
package com.kk.poem.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the typefaces the app loads, so each font file is read once while the app runs; on exit
 * they are let go.
 */
public class AppExitHelper {
    private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    /** A font from the assets, e.g. "fonts/font_hwzs.ttf"; the default typeface if it can't be read. */
    public static synchronized Typeface loadAssetTypeface(AssetManager assets, String path) {
        Typeface typeface = typefaces.get(path);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(assets, path);
            } catch (RuntimeException e) {
                // The fallback is cached as well, so a broken asset is not tried again until
                // onExit clears the map.
                typeface = Typeface.DEFAULT;
            }
            typefaces.put(path, typeface);
        }
        return typeface;
    }

    /** A downloaded font file; throws when the file is not a readable font. */
    public static synchronized Typeface loadTypeface(String path) {
        Typeface typeface = typefaces.get(path);
        if (typeface == null) {
            // No catch here, so a failed load caches nothing and the next call tries the file
            // again.
            typeface = Typeface.createFromFile(path);
            typefaces.put(path, typeface);
        }
        return typeface;
    }

    public static Typeface getSystemTypeface() {
        return Typeface.DEFAULT;
    }

    /** Deletes a downloaded font file and forgets its typeface. */
    public static synchronized void deleteFile(String path) {
        // The entry is removed before the file, so a later load of the same path cannot return the
        // typeface of the deleted font from the cache.
        typefaces.remove(path);
        new File(path).delete();
    }

    public static synchronized void onExit() {
        typefaces.clear();
    }
}
