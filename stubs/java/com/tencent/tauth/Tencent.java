/*
 * Stand-in for Tencent's QQ SDK (com.tencent.tauth.Tencent), a sign-in and share SDK that Maven
 * Central doesn't serve and that needs the QQ app. There is no QQ app to hand a share to, so a share
 * reports "QQ not installed" through onError. A login answers onCancel, unless a test or the start
 * command set an identity with setIdentity(openId, accessToken): then it answers onComplete with
 * that identity, as the SDK hands back a signed-in user.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QQ login and sharing for one app id.
 */
public class Tencent {

    /** The error code of a share: there is no QQ app to take it. */
    private static final int ERROR_NOT_INSTALLED = -6;
    /** How long, in seconds, a login's token is said to hold. */
    private static final long EXPIRES_IN = 7776000;

    private static String openId;
    private static String accessToken;

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** The QQ user that the next logins sign in as; null for none (logins are cancelled). */
    public static void setIdentity(String userOpenId, String userAccessToken) {
        openId = userOpenId;
        accessToken = userAccessToken;
    }

    /**
     * Signs in: onComplete gets a JSONObject with "openid", "access_token" and "expires_in" when an
     * identity was set, else the user is taken to have cancelled.
     */
    public int login(Activity activity, String scope, IUiListener listener) {
        if (openId == null || accessToken == null) {
            listener.onCancel();
            return 0;
        }
        try {
            JSONObject result = new JSONObject();
            result.put("ret", 0);
            result.put("openid", openId);
            result.put("access_token", accessToken);
            result.put("expires_in", EXPIRES_IN);
            // This answer comes before login returns, where the SDK opens QQ or a web page and
            // answers after the user acts.
            listener.onComplete(result);
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage(), null));
        }
        return 0;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        listener.onError(new UiError(ERROR_NOT_INSTALLED, "QQ not installed", appId));
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        listener.onError(new UiError(ERROR_NOT_INSTALLED, "QQ not installed", appId));
    }

    /** Hands an activity result to the listener of a pending call; the stand-in answers at once, so none is pending. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
