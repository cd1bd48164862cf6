/*
 * Response bean for topic news: its data is a list of TopicEvent entries. Each entry extends
 * CreatedItem with the topic it concerns, a title and description, reply and view counts, a type
 * code and a list of user strings. Only getters are defined, so every value comes from whatever
 * fills the fields when the reply is parsed.
 */
package com.kk.poem.net.netbean;

import java.util.List;

/**
 * Topic news (api/event/topicEventList.do).
 */
public class TopicEventRet extends BasicResp<List<TopicEventRet.TopicEvent>> {

    public static class TopicEvent extends CreatedItem {
        private String topicId;
        private String title;
        private String description;
        private int reply;
        private int view;
        private int type;
        /**
         * Nothing here initialises the list, so it is null when the reply leaves it out.
         */
        private List<String> userList;

        public String getTopicId() {
            return topicId;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public int getReply() {
            return reply;
        }

        public int getView() {
            return view;
        }

        public int getType() {
            return type;
        }

        public List<String> getUserList() {
            return userList;
        }
    }
}
