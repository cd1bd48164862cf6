/*
 * Each item carries topic fields and group fields side by side, plus the author fields from
 * CreatedItem. Whichever keys the reply omits stay null, or 0 for the counts. Every field has only
 * a getter.
 */
package com.kk.poem.net.netbean;

import java.util.List;

/**
 * News of the users I follow (api/event/list.do).
 */
public class FriendNewsResp extends BasicResp<List<FriendNewsResp.FriendNewsInfo>> {

    /**
     * Through CreatedItem it extends JsonParcelable, but it declares no CREATOR.
     */
    public static class FriendNewsInfo extends CreatedItem {
        private int event;// 1-7
        private String topicId;
        private String topicTitle;
        private String topicDesc;
        /**
         * topicReply and topicView are counts flattened into the event item, and like every int
         * here they read 0 when absent.
         */
        private int topicReply;
        private int topicView;
        private String groupId;
        private String groupName;
        private String groupDesc;
        private String groupImg;
        private String articleContent;
        /**
         * nickname is a separate key from the inherited createdNickname, and each is parsed on its
         * own.
         */
        private String nickname;

        public int getEvent() {
            return event;
        }

        public String getTopicId() {
            return topicId;
        }

        public String getTopicTitle() {
            return topicTitle;
        }

        public String getTopicDesc() {
            return topicDesc;
        }

        public int getTopicReply() {
            return topicReply;
        }

        public int getTopicView() {
            return topicView;
        }

        public String getGroupId() {
            return groupId;
        }

        public String getGroupName() {
            return groupName;
        }

        public String getGroupDesc() {
            return groupDesc;
        }

        public String getGroupImg() {
            return groupImg;
        }

        public String getArticleContent() {
            return articleContent;
        }

        public String getNickname() {
            return nickname;
        }
    }
}
