/*
 * A process-wide singleton that lazily loads the saved UserInfo and replaces it on login or
 * logout. Being logged in needs both a non-empty session cookie from SessionStore and a non-empty
 * user id, so missing either one counts as logged out.
 */
package com.kk.poem.account;

import android.content.Context;
import android.text.TextUtils;

/**
 * The logged-in BBS user: kept after a login together with the session cookie (SessionStore),
 * both cleared by logout.
 */
public class UserManager {

    private static UserManager instance;

    private final Context context;
    /**
     * Null until first asked for; getUserInfo loads it from the preferences then.
     */
    private UserInfo userInfo;

    private UserManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UserManager getInstance(Context context) {
        if (instance == null) {
            instance = new UserManager(context);
        }
        return instance;
    }

    /** A session cookie and a user are kept. */
    public boolean isLoggedIn() {
        // getUserInfo never returns null here, because it loads or creates the object on first
        // use.
        return !TextUtils.isEmpty(SessionStore.getCookie()) && !TextUtils.isEmpty(getUserInfo().getUserId());
    }

    /** The kept user; its fields are empty while nobody is logged in. */
    public synchronized UserInfo getUserInfo() {
        if (userInfo == null) {
            userInfo = UserInfo.load(context);
        }
        return userInfo;
    }

    /** Keeps the user that loginByThird.do answered. */
    public synchronized void saveUser(String userId, String nickname, String portrait, String tags, int type,
                                      int approveAuth, int groupAuth, int groupCount, int gender, long birthday) {
        // A fresh object is filled in, so no field from an earlier user survives.
        UserInfo info = new UserInfo(context);
        info.setUserId(userId);
        info.setNickname(nickname);
        info.setPortrait(portrait);
        info.tags = tags;
        info.setType(type);
        info.setApproveAuth(approveAuth);
        info.setGroupAuth(groupAuth);
        info.groupCount = groupCount;
        info.setGender(gender);
        info.setBirthday(birthday);
        // Saved before it is published to userInfo, so the stored user and the in-memory user
        // agree once the method returns.
        info.save();
        userInfo = info;
    }

    /** Forgets the session cookie and the user. */
    public synchronized void logout() {
        // Clearing the cookie alone already makes isLoggedIn false. The empty UserInfo saved next
        // also replaces the old profile in storage.
        SessionStore.saveCookie(context, null);
        userInfo = new UserInfo(context);
        userInfo.save();
    }
}
