/*
 * Adds three app-only fields to Article. They are not transient, so JsonParcelable writes them
 * into the parcel JSON and the CREATOR below restores them.
 */
package com.kk.poem.net.netbean;

/**
 * An article or recitation on a poem (topicType 4 = recitation): an Article with the fields that
 * only the app sets.
 */
public class PoemArticle extends Article {
    private String groupName;// 本地: 分组标题
    private boolean localRecord;// 本地: 未上传的录音
    private int localRecordId;// 本地: 录音的记录id

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public boolean isLocalRecord() {
        return localRecord;
    }

    public void setLocalRecord(boolean localRecord) {
        this.localRecord = localRecord;
    }

    public int getLocalRecordId() {
        return localRecordId;
    }

    public void setLocalRecordId(int localRecordId) {
        this.localRecordId = localRecordId;
    }

    /**
     * Hides Article.CREATOR, so unparceling returns a PoemArticle that carries both its own fields
     * and Article's.
     */
    public static final Creator<PoemArticle> CREATOR = JsonParcelable.creator(PoemArticle.class);
}
