/*
 * Builds a Weibo SsoHandler for the activity and runs a web authorisation, reporting the result to
 * the listener tagged "sina". The handler is kept in a static field so the activity can forward
 * its results to it, and a new login replaces it. There is no pending check here, so every answer
 * reaches the listener that is set when it arrives.
 */
package com.kk.poem.account.login;

import android.app.Activity;
import android.os.Bundle;

import com.kk.poem.account.login.callback.ThirdPartyLoginListener;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Signs the user in at Weibo and hands on the Weibo uid and access token.
 */
public class SinaLoginHelper {

    /** The sign-in under way; LoginActivity hands it its activity results. */
    public static SsoHandler authHandler;

    private ThirdPartyLoginListener listener;

    public void setListener(ThirdPartyLoginListener listener) {
        this.listener = listener;
    }

    public void login(Activity activity) {
        authHandler = new SsoHandler(activity, new AuthInfo(activity, "YOUR_WEIBO_APP_KEY",
                "https://api.weibo.com/oauth2/default.html", "statuses_to_me_read"));
        authHandler.authorizeWeb(new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle values) {
                // A bundle without a valid session, such as one with no token, is reported as an
                // error rather than a completion.
                Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(values);
                if (token.isSessionValid()) {
                    listener.onComplete("sina", token.getUid(), token.getToken());
                } else {
                    listener.onError("sina");
                }
            }

            @Override
            public void onWeiboException(WeiboException e) {
                // An SDK failure is reported as a plain error; the exception itself is not passed
                // on.
                listener.onError("sina");
            }

            @Override
            public void onCancel() {
                listener.onCancel("sina");
            }
        });
    }
}
