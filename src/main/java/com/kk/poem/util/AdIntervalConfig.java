/*
 * Reads two online parameters through OnlineConfigAgent on every call and keeps no state of its
 * own.
 */
package com.kk.poem.util;

import android.content.Context;

import com.umeng.onlineconfig.OnlineConfigAgent;

/**
 * Ad settings from the online parameters: the minutes between two ads ("ad_interval") and
 * whether the app recommendations show ("app_recommend" = "1").
 */
public class AdIntervalConfig {

    /** Minutes between ads; 0 when the parameter is unset or not a number. */
    public static long getIntervalMinutes(Context context) {
        try {
            // trim allows spaces around the number: " 30 " gives 30, while "abc" is caught and
            // gives 0.
            return Long.parseLong(OnlineConfigAgent.getInstance().getConfigParams(context, "ad_interval").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean isAdEnabled(Context context) {
        // Any value other than exactly "1", including an unset one, gives false.
        return "1".equals(OnlineConfigAgent.getInstance().getConfigParams(context, "app_recommend"));
    }
}
