/*
 * Stand-in for the maker's ad SDK (com.lorvalin.ads), which can't be had: a banner that shows no ad.
 * It adds nothing to its container and reports that no ad came (onAdFailed), so the caller goes on
 * as after a failed ad.
 */
package com.lorvalin.ads.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.lorvalin.ads.AdConfig;

/**
 * Loads a banner ad into {@code container}: here there is never one to show.
 */
public class AdView {

    /** The code that onAdFailed gets: no ad was served. */
    private static final int NO_AD = 1;

    public AdView(Activity activity, ViewGroup container, boolean closable, AdConfig config,
                  final AdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailed(NO_AD);
            }
        });
    }
}
