/*
 * Stand-in for Umeng's online parameters SDK (com.umeng.onlineconfig.OnlineConfigAgent), which Maven
 * Central doesn't serve and whose server can't be reached here. Like the SDK, it answers from the
 * parameters kept on the device (shared preferences "umeng_online_config"); none are fetched, so a
 * parameter is empty unless something stored it there.
 */
package com.umeng.onlineconfig;

import android.content.Context;

/**
 * Online configuration parameters, read from the local copy.
 */
public class OnlineConfigAgent {

    private static final String PREFS = "umeng_online_config";

    private static final OnlineConfigAgent INSTANCE = new OnlineConfigAgent();

    public static OnlineConfigAgent getInstance() {
        return INSTANCE;
    }

    /** The value of the parameter {@code key}, or "" when there is none. */
    public String getConfigParams(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
    }
}
