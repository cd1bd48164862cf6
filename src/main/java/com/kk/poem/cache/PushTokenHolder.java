/*
 * Keeps the push service's registration id in a static field, so callers after the first get the
 * same value without asking the service again.
 */
package com.kk.poem.cache;

import android.content.Context;

import com.umeng.message.PushAgent;

/**
 * The push registration id, which the app sends to its server as "uuid".
 */
public class PushTokenHolder {
    private static String pushToken;

    /** The token, asked of the push service on first use. */
    public static synchronized String getPushToken(Context context) {
        // A null answer leaves the field null, so the next call asks the service again.
        if (pushToken == null) {
            pushToken = PushAgent.getInstance(context).getRegistrationId();
        }
        return pushToken;
    }
}
