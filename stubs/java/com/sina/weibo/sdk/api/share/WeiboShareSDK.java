/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), a sign-in and share SDK that Maven Central
 * doesn't serve and that needs the Weibo app and server: makes the share API (see IWeiboShareAPI).
 */
package com.sina.weibo.sdk.api.share;

import android.content.Context;

/**
 * Entry point of Weibo sharing.
 */
public class WeiboShareSDK {

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        // The context and appKey are ignored here, unlike the SDK.
        return new IWeiboShareAPI();
    }
}
