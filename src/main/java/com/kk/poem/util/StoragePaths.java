/*
 * Plain static fields with no locking and no checks: the application fills them once at start, and
 * every later reader takes them as they are. Code that runs before that point sees null, 0 or
 * false.
 */
package com.kk.poem.util;

import android.content.Context;

/**
 * Process-wide values set once at start (see {@link com.kk.poem.PoemApplication}) and read by the
 * screens: the application context, the storage root (with a trailing slash, under the app's
 * external files folder), the version and user agent, and the status bar state the screens lay
 * themselves out by.
 */
public class StoragePaths {
    /** The application context; null until the application has started. */
    public static Context appContext;
    /** Root folder of the app's files, ending in "/"; callers append picture/, font/, crash/ and so on. */
    public static String rootPath;
    public static String versionName;
    /** Version code text shown after the channel in the about screen. */
    public static String buildInfo;
    /** Header value sent with every request. */
    public static String USER_AGENT;
    /** Client description handed to the ad loaders. */
    public static String clientInfo;

    public static int statusBarHeight;
    /** The status bar is drawn translucent over the content. */
    public static boolean translucentStatusBar;
    /** The status bar can switch to dark icons. */
    public static boolean lightStatusBarSupported;
    public static boolean isMiui;
}
