/*
 * Carries one group's identity, creator details, cover image, counters, status codes and creation
 * time, plus three fields kept only on the device, and lets the whole object travel between
 * Android components as a Parcel. writeToParcel flattens every field and CREATOR rebuilds a fresh
 * Group from the same stream. The two must stay in the same order: nine strings, then six ints,
 * then the single long. The setters store values unchecked, so counts and status codes hold
 * whatever the caller passes.
 */
package com.kk.poem.net.netbean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 社群
 * group
 */
public class Group implements Parcelable {

    private String groupId;// 社群id
    private String name;// 社群名称
    private String description;// 社群描述
    private String createdUserId;// 创建者id
    private String createdNickname;// 创建者昵称
    private String createdPortrait;// 创建者大头像
    private String createdSportrait;// 创建者小头像
    private String img;// 封面图片
    private int topicCount;// 话题数
    private int memberCount;// 会员数
    private int joinStatus;// 加入状态
    private int status;// 状态
    /**
     * The only long field; it is written last and read back last.
     */
    private long createdTime;// 创建时间
    /**
     * Declared after createdTime, but it travels in the parcel right after img, with the other
     * strings.
     */
    private String localGroupName;//本地保存的另一个名字
    private int shouldLoadFromNetwork;// 是否从网络加载
    private int localGroupType;//本地类别

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCreatedUserId() {
        return createdUserId;
    }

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

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public int getTopicCount() {
        return topicCount;
    }

    public void setTopicCount(int topicCount) {
        this.topicCount = topicCount;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public int getJoinStatus() {
        return joinStatus;
    }

    public void setJoinStatus(int joinStatus) {
        this.joinStatus = joinStatus;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getShouldLoadFromNetwork() {
        return shouldLoadFromNetwork;
    }

    public void setShouldLoadFromNetwork(int shouldLoadFromNetwork) {
        this.shouldLoadFromNetwork = shouldLoadFromNetwork;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public String getLocalGroupName() {
        return localGroupName;
    }

    public void setLocalGroupName(String localGroupName) {
        this.localGroupName = localGroupName;
    }

    public int getLocalGroupType() {
        return localGroupType;
    }

    public void setLocalGroupType(int localGroupType) {
        this.localGroupType = localGroupType;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Parcel values carry no names,
     * so swapping two reads of the same type silently puts values in the wrong fields, and a type
     * mismatch shifts every later read. A new field needs a matching read and write at the same
     * position on both sides.
     */
    public static final Creator<Group> CREATOR = new Creator<Group>() {
        public Group createFromParcel(Parcel in) {
            // Uses the no-argument constructor and assigns the private fields directly, which
            // works because this anonymous class sits inside Group.
            Group group = new Group();
            group.groupId = in.readString();
            group.name = in.readString();
            group.description = in.readString();
            group.createdUserId = in.readString();
            group.createdNickname = in.readString();
            group.createdPortrait = in.readString();
            group.createdSportrait = in.readString();
            group.img = in.readString();
            group.localGroupName = in.readString();
            group.topicCount = in.readInt();
            group.memberCount = in.readInt();
            group.joinStatus = in.readInt();
            group.status = in.readInt();
            group.shouldLoadFromNetwork = in.readInt();
            group.localGroupType = in.readInt();
            group.createdTime = in.readLong();
            return group;
        }

        // Part of the Parcelable contract; the returned array holds only nulls until the framework
        // fills it.
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means the parcel holds no special objects such as file descriptors; every field
        // here is a plain string or number.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null strings are allowed here: readString on the receiving side turns them back into
        // null.
        dest.writeString(groupId);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(createdUserId);
        dest.writeString(createdNickname);
        dest.writeString(createdPortrait);
        dest.writeString(createdSportrait);
        dest.writeString(img);
        dest.writeString(localGroupName);
        // Int block in the order topicCount, memberCount, joinStatus, status,
        // shouldLoadFromNetwork, localGroupType; CREATOR reads them in the same order.
        dest.writeInt(topicCount);
        dest.writeInt(memberCount);
        dest.writeInt(joinStatus);
        dest.writeInt(status);
        dest.writeInt(shouldLoadFromNetwork);
        dest.writeInt(localGroupType);
        dest.writeLong(createdTime);
    }
}
