/*
 * A Gson-filled bean that Android can parcel. It inherits the author fields from CreatedItem and
 * JSON parceling from JsonParcelable, and its CREATOR rebuilds it from that JSON, so a parceled
 * copy keeps even the fields the server never sends.
 */
package com.kk.poem.net.netbean;

/**
 * A reply in a topic (文章). Its JSON keys are the field names; groupType and
 * shouldLoadFromNetwork are only set by the app.
 */
public class Article extends CreatedItem {
    private String articleId;
    private String topicId;
    private String topicTitle;
    private int topicType;// 1 诗集, 4 朗诵
    private String content;
    private String img;
    private String audio;
    private int poemId;
    /**
     * The counts praise, comment and view are plain ints that stay 0 when the JSON omits them.
     * praiseStatus and followStatus are codes rather than counts.
     */
    private int praise;
    private int praiseStatus;// 1 已赞
    private int comment;
    private int view;
    private int followStatus;// 2, 4 = 已关注
    private int groupType;// 本地: 列表中的分组
    /**
     * This flag is an int rather than a boolean, and it stays 0 until the app sets it.
     */
    private int shouldLoadFromNetwork;// 本地: 1 = 打开时从网络加载

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public String getTopicTitle() {
        return topicTitle;
    }

    public int getTopicType() {
        return topicType;
    }

    public void setTopicType(int topicType) {
        this.topicType = topicType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public int getPoemId() {
        return poemId;
    }

    public void setPoemId(int poemId) {
        this.poemId = poemId;
    }

    public int getPraise() {
        return praise;
    }

    public void setPraise(int praise) {
        this.praise = praise;
    }

    public int getPraiseStatus() {
        return praiseStatus;
    }

    public void setPraiseStatus(int praiseStatus) {
        this.praiseStatus = praiseStatus;
    }

    public int getComment() {
        return comment;
    }

    public void setComment(int comment) {
        this.comment = comment;
    }

    /**
     * view has a getter but no setter, unlike praise and comment, and topicTitle is read-only too.
     * Both change only by parsing or unparceling.
     */
    public int getView() {
        return view;
    }

    public int getFollowStatus() {
        return followStatus;
    }

    public void setFollowStatus(int followStatus) {
        this.followStatus = followStatus;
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
     * Built with Article.class, so it always returns a plain Article. PoemArticle declares its own
     * CREATOR so that it comes back as itself.
     */
    public static final Creator<Article> CREATOR = JsonParcelable.creator(Article.class);
}
