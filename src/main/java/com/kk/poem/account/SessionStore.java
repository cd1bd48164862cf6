/*
 * Caches the cookie in a static field and mirrors it into private preferences. saveCookie updates
 * both. getCookie fills the cache lazily from the preferences, which needs StoragePaths.appContext
 * to have been set first.
 */
package com.kk.poem.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.kk.poem.util.StoragePaths;

/**
 * The BBS session cookie that login keeps (only its UDBSESSIONID and poembbs_session_id parts) and
 * that every request sends while the user is logged in. Saving null or "" forgets it.
 */
public class SessionStore {
    private static final String PREFS_NAME = "bbs_session";
    private static final String KEY_COOKIE = "cookie";

    /**
     * Null means the cookie has not been loaded yet; after a load or a save it is never null.
     */
    private static String cookie;

    public static void saveCookie(Context context, String newCookie) {
        // null is stored as "", so getCookie answers "" rather than null after a logout.
        cookie = newCookie == null ? "" : newCookie;
        prefs(context).edit().putString(KEY_COOKIE, cookie).apply();
    }

    /**
     * The saved cookie, read from the preferences on first use after a start; "" when there is
     * none.
     */
    public static String getCookie() {
        if (cookie == null) {
            cookie = prefs(StoragePaths.appContext).getString(KEY_COOKIE, "");
        }
        return cookie;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
