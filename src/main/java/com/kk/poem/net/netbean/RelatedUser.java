/*
 * A plain Gson bean that is not parcelable and has no CreatedItem base. It keeps both portrait and
 * sportrait, along with its own creation time.
 */
package com.kk.poem.net.netbean;

/**
 * A user in a list of fans, follows, praisers or members.
 */
public class RelatedUser {
    private String userId;
    private String nickname;
    private String portrait;
    private String sportrait;
    private int followStatus;// 0..4
    private long createdTime;

    public String getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPortrait() {
        return portrait;
    }

    public String getSportrait() {
        return sportrait;
    }

    public int getFollowStatus() {
        return followStatus;
    }

    /**
     * followStatus is the one field with a setter, so a held list item can reflect a follow change
     * in place.
     */
    public void setFollowStatus(int followStatus) {
        this.followStatus = followStatus;
    }

    public long getCreatedTime() {
        return createdTime;
    }
}
