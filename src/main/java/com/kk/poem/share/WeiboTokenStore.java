/*
 * Keeps one Weibo OAuth token in a private SharedPreferences file. The token is stored as a single
 * comma-separated string, uid then token then expiry time, under the key wb_openid, which also
 * names the file. saveToken overwrites any earlier value, and loadToken returns null when nothing
 * has been stored.
 */
package com.kk.poem.share;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * @ClassName: WeiboTokenStore
 * @Description: (保存和读取获取到的微博Token信息)
 */
public class WeiboTokenStore {

    private static final String OPENID_KEY = "wb_openid";

    /**
     * @param token Token信息
     * @param context context
     * @Title: saveToken
     * @Description: 存储token
     */
    public static void saveToken(Oauth2AccessToken token, Context context) {
        persistToken(token, context);
    }

    /**
     * @param context context
     * @return Token信息
     * @Title: loadToken
     * @Description: 获取Token信息
     */
    public static Oauth2AccessToken loadToken(Context context) {
        Oauth2AccessToken token = null;
        SharedPreferences prefs = context.getSharedPreferences(OPENID_KEY, Context.MODE_PRIVATE);
        if (null != prefs) {
            String value = prefs.getString(OPENID_KEY, null);
            if (null != value) {
                token = parseToken(value);
            }
        }
        return token;
    }

    private static void persistToken(Oauth2AccessToken token, Context context) {
        // apply writes to disk in the background but updates the in-memory value at once, so a
        // loadToken right after sees the new token.
        SharedPreferences.Editor editor = context.getSharedPreferences(OPENID_KEY, Context.MODE_PRIVATE).edit();
        editor.putString(OPENID_KEY, serializeToken(token));
        editor.apply();
    }

    /**
     * For example, uid 12, token ab and expiry 5000 give "12,ab,5000".
     */
    private static String serializeToken(Oauth2AccessToken token) {
        StringBuilder sb = new StringBuilder();
        sb.append(token.getUid());
        sb.append(",");
        sb.append(token.getToken());
        sb.append(",");
        sb.append(token.getExpiresTime());
        return sb.toString();
    }

    private static Oauth2AccessToken parseToken(String str) {
        // Reads the fields back by position in the same order serializeToken wrote them, so it
        // relies on the uid and token containing no comma.
        String[] items = str.split(",");
        Oauth2AccessToken token = new Oauth2AccessToken();
        token.setUid(items[0]);
        token.setToken(items[1]);
        token.setExpiresTime(Long.parseLong(items[2]));
        return token;
    }

}
