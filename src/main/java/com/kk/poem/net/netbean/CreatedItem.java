/*
 * A base with five author fields and their accessors. It declares no CREATOR, so each parceled
 * subclass supplies one, and the JSON written by JsonParcelable includes these inherited fields
 * along with the subclass's own.
 */
package com.kk.poem.net.netbean;

/**
 * The author and creation time that topics, articles, comments and messages carry.
 */
public class CreatedItem extends JsonParcelable {
    private String createdUserId;
    private String createdNickname;
    private String createdPortrait;// 大头像
    private String createdSportrait;// 小头像
    /**
     * Stays 0 when the reply omits the key.
     */
    private long createdTime;

    public String getCreatedUserId() {
        return createdUserId;
    }

    /**
     * All five fields have setters, so unlike most beans here the author can be filled in or
     * changed after parsing.
     */
    public void setCreatedUserId(String createdUserId) {
        this.createdUserId = createdUserId;
    }

    public String getCreatedNickname() {
        return createdNickname;
    }

    public void setCreatedNickname(String createdNickname) {
        this.createdNickname = createdNickname;
    }

    public String getCreatedPortrait() {
        return createdPortrait;
    }

    public void setCreatedPortrait(String createdPortrait) {
        this.createdPortrait = createdPortrait;
    }

    public String getCreatedSportrait() {
        return createdSportrait;
    }

    public void setCreatedSportrait(String createdSportrait) {
        this.createdSportrait = createdSportrait;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }
}
