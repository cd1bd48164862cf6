/*
 * Stand-in for the maker's ad SDK (com.lorvalin.ads), which can't be had: an ad loader that shows
 * no ad. It reports that none came (onAdFailed), so the caller goes on as after a failed ad.
 */
package com.lorvalin.ads.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.lorvalin.ads.AdConfig;

/**
 * Loads an ad over {@code activity}: here there is never one to show.
 */
public class AdLoader {

    /** The code that onAdFailed gets: no ad was served. */
    private static final int NO_AD = 1;

    public AdLoader(Activity activity, AdConfig config, final AdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailed(NO_AD, "no ad");
            }
        });
    }
}
