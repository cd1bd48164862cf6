/*
 * Column names of read_history and the ReadRecord value that ReadRecordDao fills, with articleId
 * as an int and readTime as a long.
 */
package com.kk.poem.provider;

/**
 * Poem.db's read_history table: the ids marked as read, with the time they were marked.
 */
public class ReadTable {

    static final String COLUMN_ARTICLE_ID = "article_id";
    static final String COLUMN_READ_TIME = "read_time";

    public static class ReadRecord {
        public int articleId;
        public long readTime;
    }
}
