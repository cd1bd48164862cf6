/*
 * Stand-in for the maker's ad SDK (com.lorvalin.ads), which can't be had: the banner ad's callbacks.
 * The stand-in's AdView only ever calls onAdFailed.
 */
package com.lorvalin.ads.ui;

/**
 * Callbacks of a banner ad.
 */
public interface AdListener {

    void onAdShown();

    void onAdProgress(long progress);

    void onAdFailed(int code);

    void onAdClicked();

    void onAdLinkClicked(String url);

    void onAdError(int code, String msg);

    void onAdClosed();
}
