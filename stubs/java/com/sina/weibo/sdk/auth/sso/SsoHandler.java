/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), a sign-in and share SDK that Maven Central
 * doesn't serve and that needs the Weibo app and server: the sign-in. There is no Weibo server to sign in at, so a sign-in answers onCancel, unless a
 * test or the start command set an identity with setIdentity(uid, accessToken): then it answers
 * onComplete with that identity, as the SDK hands back a signed-in user.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * Signs a Weibo user in.
 */
public class SsoHandler {

    /** How long, in seconds, a sign-in's token is said to hold. */
    private static final String EXPIRES_IN = "157679999";

    private static String uid;
    private static String accessToken;

    /**
     * Both arguments are ignored here, where the SDK signs in for that activity with that app's
     * key.
     */
    public SsoHandler(Activity activity, AuthInfo authInfo) {
    }

    /** The Weibo user that the next sign-ins sign in as; null for none (sign-ins are cancelled). */
    public static void setIdentity(String userId, String userAccessToken) {
        uid = userId;
        accessToken = userAccessToken;
    }

    /** Signs in through the web page; the result goes to {@code listener} at once. */
    public void authorizeWeb(WeiboAuthListener listener) {
        if (uid == null || accessToken == null) {
            listener.onCancel();
            return;
        }
        Bundle values = new Bundle();
        values.putString("uid", uid);
        values.putString("access_token", accessToken);
        values.putString("expires_in", EXPIRES_IN);
        // This answer comes before authorizeWeb returns, where the SDK answers only after the user
        // acts.
        listener.onComplete(values);
    }

    /** Hands an activity result to a pending sign-in; the stand-in answers at once, so none is pending. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
