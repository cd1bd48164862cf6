/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), a sign-in and share SDK that Maven Central
 * doesn't serve and that needs the Weibo app and server: the receiver of the Weibo app's answer to a share.
 */
package com.sina.weibo.sdk.api.share;

/**
 * Receivers of the Weibo app's answers.
 */
public interface IWeiboHandler {

    /** Gets the answer to a share request. */
    interface Response {
        void onResponse(BaseResponse response);
    }
}
