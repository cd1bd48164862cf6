/*
 * A data object whose non-transient fields are stored together as one Gson JSON string under a
 * single preference key. load rebuilds it from that string, or returns an empty object when
 * nothing was saved. save writes the whole object back, replacing the earlier value. The context
 * is needed only for saving and is reattached after loading.
 */
package com.kk.poem.account;

import android.content.Context;

import com.google.gson.Gson;

/**
 * The logged-in user's profile as the BBS server reports it (loginByThird.do, myInfo.do), kept in
 * the preferences by save(). approveAuth and groupAuth are 2 when the user may create topics and
 * groups; type 2 is an authorised user.
 */
public class UserInfo {
    private static final String PREFS_NAME = "bbs_user";
    private static final String KEY_USER = "user";

    /**
     * transient keeps Gson from serialising the context. Gson also leaves it unset when
     * deserialising, which is why load sets it afterwards.
     */
    private transient Context context;

    /**
     * A new UserInfo starts with empty strings and zero numbers, which is the state logout saves.
     * With an empty user id, isLoggedIn sees no user.
     */
    private String userId = "";
    private String nickname = "";
    private String portrait = "";
    /**
     * tags and groupCount have package access so that UserManager can set them directly; they have
     * no public setters.
     */
    String tags = "";
    private int type;
    private int approveAuth;
    private int groupAuth;
    int groupCount;
    private int gender;
    private long birthday;

    UserInfo(Context context) {
        this.context = context;
    }

    static UserInfo load(Context context) {
        String json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_USER, null);
        // Gson builds the object without a context, so without the next line the loaded object
        // could not save.
        UserInfo info = json == null ? new UserInfo(context) : new Gson().fromJson(json, UserInfo.class);
        info.context = context;
        return info;
    }

    public void save() {
        // Serialises every non-transient field, so the next load sees exactly these values.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_USER, new Gson().toJson(this)).apply();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPortrait() {
        return portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }

    /** The server keeps one portrait; lists ask for its thumbnail by URL. */
    public String getSmallPortrait() {
        return portrait;
    }

    public String getTags() {
        return tags;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getApproveAuth() {
        return approveAuth;
    }

    public void setApproveAuth(int approveAuth) {
        this.approveAuth = approveAuth;
    }

    public int getGroupAuth() {
        return groupAuth;
    }

    public void setGroupAuth(int groupAuth) {
        this.groupAuth = groupAuth;
    }

    /** How many groups the user may own. */
    public int getGroupAuthCount() {
        return groupCount;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public long getBirthday() {
        return birthday;
    }

    public void setBirthday(long birthday) {
        this.birthday = birthday;
    }
}
