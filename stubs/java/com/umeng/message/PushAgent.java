/*
 * Stand-in for Umeng's push SDK (com.umeng.message.PushAgent). The served SDK (com.umeng.umsdk:push)
 * ships Android native libraries and registers with Umeng's push server, neither of which can run
 * here. This keeps the members the app calls: the registration id is made once per install and
 * kept, as the app sends it to its server as the device's "uuid".
 */
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device's push registration: one id per install, kept in the app's preferences.
 */
public class PushAgent {

    private static final String PREFS = "umeng_push";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    private static PushAgent instance;

    private final Context context;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    /** Called from each screen's onCreate: registers the install on first use. */
    public void onAppStart() {
        getRegistrationId();
    }

    /** The id this install was registered under; made on the first call and kept after it. */
    public synchronized String getRegistrationId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_REGISTRATION_ID, null);
        if (id == null) {
            // A random UUID with its dashes removed, made on the device, so even the first call
            // has an id; the SDK's id comes from Umeng's push server once registration succeeds.
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_REGISTRATION_ID, id).apply();
        }
        return id;
    }
}
