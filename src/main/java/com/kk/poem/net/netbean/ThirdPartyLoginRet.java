/*
 * data parses as LoginUserInfo, which adds nothing to NetUser, while cookie stays outside the
 * JSON.
 */
package com.kk.poem.net.netbean;

/**
 * Reply to a third-party login (api/profile/loginByThird.do): data is the user's profile. cookie is
 * the Set-Cookie header, set by the request.
 */
public class ThirdPartyLoginRet extends BasicResp<ThirdPartyLoginRet.LoginUserInfo> {
    /**
     * This field is transient, so Gson never fills it, and it stays null until setCookie is
     * called.
     */
    private transient String cookie;

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public static class LoginUserInfo extends NetUser {
    }
}
