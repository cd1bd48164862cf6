/*
 * Each item holds an article's id, content, image, poem id and topic type, with the author fields
 * inherited from CreatedItem. Every field is read-only.
 */
package com.kk.poem.net.netbean;

import java.util.List;

/**
 * Praises of my articles (api/message/praiseMsgList.do, poemPraiseMsgList.do).
 */
public class MessagePraiseRet extends BasicResp<List<MessagePraiseRet.MessagePraise>> {

    public static class MessagePraise extends CreatedItem {
        private String articleId;
        private String content;
        private String img;
        /**
         * The ints stay 0 when their keys are missing, as in MessageComment.
         */
        private int poemId;
        private int topicType;

        public String getArticleId() {
            return articleId;
        }

        public String getContent() {
            return content;
        }

        public String getImg() {
            return img;
        }

        public int getPoemId() {
            return poemId;
        }

        public int getTopicType() {
            return topicType;
        }
    }
}
