/*
 * Stand-in for Xiaomi's push SDK (com.xiaomi.mipush.sdk.MiPushClient), which Maven Central doesn't
 * serve and whose push server can't be reached here. The app only reads the registration id: like
 * PushAgent's stand-in, it is made once per install and kept.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device's Xiaomi push registration.
 */
public class MiPushClient {

    private static final String PREFS = "mipush";
    private static final String KEY_REG_ID = "reg_id";

    /** The id this install is registered under; made on the first call and kept after it. */
    public static synchronized String getRegId(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_REG_ID, null);
        if (id == null) {
            // Made locally on the first call and never null; the SDK's id comes from Xiaomi's
            // server after registration.
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_REG_ID, id).apply();
        }
        return id;
    }
}
