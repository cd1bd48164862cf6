/*
 * Stores the state of each download in a private SharedPreferences file, one pair of entries per
 * key. The key gets the prefix progress_ or downloaded_, so both values for one download sit side
 * by side without colliding.
 */
package com.kk.poem.provider;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What is kept of the downloads of fonts and content packages, by their key (font_ruifs,
 * poem_zhujie, ...): the last progress in percent and whether the download was installed.
 */
public class FontProvider {
    private static final String PREFS_NAME = "font_download";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void saveProgress(Context context, String key, int progress) {
        // apply writes asynchronously: a read made straight after sees the new value in memory,
        // even if it is not on disk yet.
        prefs(context).edit().putInt("progress_" + key, progress).apply();
    }

    public static void saveDownloaded(Context context, String key, boolean downloaded) {
        prefs(context).edit().putBoolean("downloaded_" + key, downloaded).apply();
    }

    public static boolean isDownloaded(Context context, String key) {
        // A key that was never saved reads as not downloaded.
        return prefs(context).getBoolean("downloaded_" + key, false);
    }
}
