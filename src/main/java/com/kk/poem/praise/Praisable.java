package com.kk.poem.praise;

/**
 * Sends a praise or an unpraise for one article; action picks which.
 */
public interface Praisable {
    int ACTION_PRAISE = 1;
    int ACTION_UNPRAISE = -1;

    /**
     *
     * @param articleId 该文章的唯一标识
     * @param action    操作类型，点赞或取消点赞
     * @param praiseCount 该文章的赞
     */
    void praise(String articleId, int action, int praiseCount);
}
