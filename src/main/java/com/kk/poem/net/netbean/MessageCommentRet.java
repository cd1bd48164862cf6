/*
 * Each item pairs the comment's id, content and refNickname with the article's id, content and
 * image, plus poemId and topicType. The commenter's details are in the inherited CreatedItem
 * fields, and everything is read-only.
 */
package com.kk.poem.net.netbean;

import java.util.List;

/**
 * Comments on my articles (api/message/commentMsgList.do, poemCommentMsgList.do).
 */
public class MessageCommentRet extends BasicResp<List<MessageCommentRet.MessageComment>> {

    public static class MessageComment extends CreatedItem {
        private String commentId;
        private String content;
        private String refNickname;
        private String articleId;
        private String articleContent;
        private String articleImg;
        /**
         * poemId and topicType stay 0 when the reply omits them, so 0 is the no-value case for
         * both.
         */
        private int poemId;
        private int topicType;

        public String getCommentId() {
            return commentId;
        }

        public String getContent() {
            return content;
        }

        public String getRefNickname() {
            return refNickname;
        }

        public String getArticleId() {
            return articleId;
        }

        public String getArticleContent() {
            return articleContent;
        }

        public String getArticleImg() {
            return articleImg;
        }

        public int getPoemId() {
            return poemId;
        }

        public int getTopicType() {
            return topicType;
        }
    }
}
