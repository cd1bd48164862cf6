/*
 * A plain bean filled by Gson and not parcelable. role and groupType are the only fields the app
 * can change after parsing.
 */
package com.kk.poem.net.netbean;

/**
 * A group's chat (api/im/getGroupInfo.do, getHotGroupList.do).
 */
public class GroupChat {
    private String groupId;
    private String name;
    private String img;
    private String description;
    private long lastReplyTime;
    private int memberCount;
    /**
     * role can be changed in place with setRole, so any code holding this same object sees the new
     * value without a refetch.
     */
    private int role;// -1, -2 非成员; 0, 1 成员
    private int groupType;// 本地: 列表中的分组

    public String getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public String getImg() {
        return img;
    }

    public String getDescription() {
        return description;
    }

    public long getLastReplyTime() {
        return lastReplyTime;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getGroupType() {
        return groupType;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }
}
