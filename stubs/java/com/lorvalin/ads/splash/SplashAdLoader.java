/*
 * Stand-in for the maker's ad SDK (com.lorvalin.ads), which can't be had: a splash ad loader that
 * shows no ad. It reports that none came (onAdFailed), so the caller goes on as after a failed ad.
 */
package com.lorvalin.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.lorvalin.ads.AdConfig;

/**
 * Loads the splash ad into {@code container}: here there is never one to show.
 */
public class SplashAdLoader {

    /** The code that onAdFailed gets: no ad was served. */
    private static final int NO_AD = 1;

    public SplashAdLoader(Activity activity, Class<?> nextActivity, ViewGroup container, View skipView,
                          AdConfig config, final AdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailed(NO_AD);
            }
        });
    }
}
