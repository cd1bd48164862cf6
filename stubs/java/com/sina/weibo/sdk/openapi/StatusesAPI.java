/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), a sign-in and share SDK that Maven Central
 * doesn't serve and that needs the Weibo app and server: posts to the user's timeline. The Weibo server can't be reached here, so a post fails with a
 * WeiboException; nothing is posted.
 */
package com.sina.weibo.sdk.openapi;

import android.content.Context;
import android.graphics.Bitmap;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

/**
 * The Weibo server's statuses calls, made with a user's token.
 */
public class StatusesAPI {

    public StatusesAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
    }

    /** Posts {@code content} with {@code bitmap} at the given place (null for none). */
    public void upload(String content, Bitmap bitmap, String lat, String lon, RequestListener listener) {
        // The failure comes before upload returns and on the caller's thread, where the SDK
        // answers after a network call.
        listener.onWeiboException(new WeiboException("Weibo server not reachable"));
    }
}
