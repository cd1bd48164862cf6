/*
 * Read-only after parsing: the class has only getters, inherits its author and time from
 * CreatedItem, and, unlike Article, declares no CREATOR of its own.
 */
package com.kk.poem.net.netbean;

/**
 * A comment on an article.
 */
public class Comment extends CreatedItem {
    private String commentId;
    private String content;
    private String refNickname;// 被回复者昵称

    public String getCommentId() {
        return commentId;
    }

    public String getContent() {
        return content;
    }

    public String getRefNickname() {
        return refNickname;
    }
}
