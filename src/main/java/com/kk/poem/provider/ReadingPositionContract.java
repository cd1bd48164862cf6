/*
 * Names the article_position table and its two columns, plus the ArticlePosition value that pairs
 * a topic id with an article id; both ids are strings.
 */
package com.kk.poem.provider;

/**
 * The table of ReadingPositionStore: the article a reader was at in each poetry collection topic.
 */
public class ReadingPositionContract {

    public static final String TABLE = "article_position";
    public static final String COLUMN_TOPIC_ID = "topic_id";
    public static final String COLUMN_ARTICLE_ID = "article_id";

    public static class ArticlePosition {
        public String topicId;
        public String articleId;
    }
}
