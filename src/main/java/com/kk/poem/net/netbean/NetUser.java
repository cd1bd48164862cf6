/*
 * A read-only profile bean: every field has only a getter and keeps its Gson default when the key
 * is missing. It parcels through its own JSON, so an unparceled copy has the same values.
 */
package com.kk.poem.net.netbean;

/**
 * A user profile (api/profile/myInfo.do, userInfo.do).
 */
public class NetUser extends JsonParcelable {
    private String userId;
    private String nickname;
    private String portrait;
    private int gender;// 0, 1, 2
    private long birthday;// ms
    private int type;// 2 = 认证用户
    private int approveAuth;
    private int groupAuth;
    private int groupCount;
    private int fans;
    private int follow;
    /**
     * tags is one string, not a list, and any splitting is left to the reader.
     */
    private String tags;
    private int followStatus;

    public String getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPortrait() {
        return portrait;
    }

    public int getGender() {
        return gender;
    }

    public long getBirthday() {
        return birthday;
    }

    public int getType() {
        return type;
    }

    public int getApproveAuth() {
        return approveAuth;
    }

    public int getGroupAuth() {
        return groupAuth;
    }

    public int getGroupCount() {
        return groupCount;
    }

    public int getFans() {
        return fans;
    }

    public int getFollow() {
        return follow;
    }

    public String getTags() {
        return tags;
    }

    public int getFollowStatus() {
        return followStatus;
    }

    /**
     * Built with NetUser.class, so it always returns a NetUser.
     */
    public static final Creator<NetUser> CREATOR = JsonParcelable.creator(NetUser.class);
}
