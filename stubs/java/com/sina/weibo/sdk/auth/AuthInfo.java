/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), a sign-in and share SDK that Maven Central
 * doesn't serve and that needs the Weibo app and server: the app's Weibo key, redirect address and scope for a sign-in.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

/**
 * Who asks for a Weibo sign-in, and for what.
 */
public class AuthInfo {

    /**
     * All arguments are ignored here, where the SDK keeps them for the sign-in.
     */
    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
    }
}
