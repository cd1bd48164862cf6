/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), a sign-in and share SDK that Maven Central
 * doesn't serve and that needs the Weibo app and server. There is no Weibo app to hand a share to, so this API says that none is installed: a share
 * request isn't sent, and no response comes back.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

/**
 * Shares through the Weibo app: here none is installed.
 */
public class IWeiboShareAPI {

    public boolean isWeiboAppInstalled() {
        return false;
    }

    public boolean isWeiboAppSupportAPI() {
        return false;
    }

    /** The share API level of the installed Weibo app; -1 without one. */
    public int getWeiboAppSupportAPI() {
        return -1;
    }

    public boolean registerApp() {
        return false;
    }

    /** Hands the Weibo app's answer in {@code intent} to {@code response}; without the app there is none. */
    public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response) {
        return false;
    }

    public boolean sendRequest(Activity activity, BaseRequest request) {
        return false;
    }
}
