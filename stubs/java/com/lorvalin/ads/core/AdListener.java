/*
 * Stand-in for the maker's ad SDK (com.lorvalin.ads), which can't be had: the interstitial ad's
 * callbacks. The stand-in's AdLoader only ever calls onAdFailed.
 */
package com.lorvalin.ads.core;

/**
 * Callbacks of an ad shown over the screen.
 */
public interface AdListener {

    void onAdPresent();

    void onAdTick(int seconds);

    void onAdClicked();

    void onAdDismissed();

    /** Time left on the ad, in milliseconds. */
    void onAdTimeLeft(long time);

    void openUrl(String url);

    void onAdFailed(int code, String msg);
}
