/*
 * Like Article, this is a CreatedItem parceled as JSON, so the app-only fields survive the trip.
 * Most fields have setters, while updatedTime, status and groupId are read-only.
 */
package com.kk.poem.net.netbean;

/**
 * A BBS topic (话题). Its JSON keys are the field names; groupType and shouldLoadFromNetwork are
 * only set by the app.
 */
public class Topic extends CreatedItem {
    private String topicId;
    private String title;
    private String description;
    private int type;// 0 普通话题, 1 诗集, 2 社群话题
    /**
     * top and topTime are separate fields: top is an int flag and topTime a long, each settable on
     * its own, so nothing here keeps them consistent.
     */
    private int top;// 1 置顶
    private long topTime;
    private long updatedTime;
    /**
     * reply and view are counts with setters, so a screen can adjust them locally without
     * reparsing.
     */
    private int reply;
    private int view;
    private int followStatus;
    /**
     * This is not the envelope's status but a field of the topic itself, and it has no setter.
     */
    private int status;// 1 审核中, 2 通过, 4 未通过
    /**
     * newCount can be overwritten locally with setNewCount, and it is 0 when the reply omits it.
     */
    private int newCount;
    private String groupId;
    private String cover;
    private int groupType;// 本地: 列表中的分组
    private int shouldLoadFromNetwork;// 本地: 1 = 打开时从网络加载

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public long getTopTime() {
        return topTime;
    }

    public void setTopTime(long topTime) {
        this.topTime = topTime;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public int getReply() {
        return reply;
    }

    public void setReply(int reply) {
        this.reply = reply;
    }

    public int getView() {
        return view;
    }

    public void setView(int view) {
        this.view = view;
    }

    public int getFollowStatus() {
        return followStatus;
    }

    public void setFollowStatus(int followStatus) {
        this.followStatus = followStatus;
    }

    public int getStatus() {
        return status;
    }

    public int getNewCount() {
        return newCount;
    }

    public void setNewCount(int newCount) {
        this.newCount = newCount;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public int getGroupType() {
        return groupType;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    public int getShouldLoadFromNetwork() {
        return shouldLoadFromNetwork;
    }

    public void setShouldLoadFromNetwork(int shouldLoadFromNetwork) {
        this.shouldLoadFromNetwork = shouldLoadFromNetwork;
    }

    /**
     * Built with Topic.class, so unparceling returns a Topic with every non-transient field,
     * app-only ones included.
     */
    public static final Creator<Topic> CREATOR = JsonParcelable.creator(Topic.class);
}
