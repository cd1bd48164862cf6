/*
 * Stand-in for the maker's ad SDK (com.lorvalin.ads), which can't be had: the splash ad's callbacks.
 * The stand-in's SplashAdLoader only ever calls onAdFailed.
 */
package com.lorvalin.ads.splash;

/**
 * Callbacks of a splash ad.
 */
public interface AdListener {

    void onAdPresent();

    void onAdFailed(int code);

    void onAdDismissed();

    void onAdClicked();

    /** Time left on the ad, in milliseconds. */
    void onAdTick(long time);

    void onOpenUrl(String url);

    void onAdError(int code, String msg);
}
