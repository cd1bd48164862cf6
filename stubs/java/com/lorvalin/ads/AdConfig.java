/*
 * Stand-in for the maker's ad SDK (com.lorvalin.ads), which can't be had: the settings of one ad
 * request. The loaders of this stand-in show no ad (see SplashAdLoader, AdLoader, AdView).
 */
package com.lorvalin.ads;

/**
 * What an ad request says about the app, the device and the ad slot.
 */
public class AdConfig {

    public String deviceId;
    public String channel;
    /** Milliseconds to wait for an ad. */
    public int timeout;
    public AdAppInfo appInfo;
    public AdPositionInfo positionInfo;

    /** The app asking for the ad. */
    public static class AdAppInfo {
        public String appName;
        public String appCode;
        public String appKey;
        public String adKey;
        public String channel;
        public String clientInfo;
        public String deviceId;
    }

    /** The ad slot. */
    public static class AdPositionInfo {
        public String appId;
        public String positionId;
    }
}
