/*
 * Each helper reports through these methods with its own type string, so one listener can serve
 * all three providers.
 */
package com.kk.poem.account.login.callback;

/**
 * The outcome of a sign-in at QQ ("qq"), Weibo ("sina") or WeChat ("weixin").
 */
public interface ThirdPartyLoginListener {

    /** The user's id and access token at the provider. */
    void onComplete(String thirdType, String thirdUserId, String accessToken);

    void onCancel(String thirdType);

    void onError(String thirdType);
}
