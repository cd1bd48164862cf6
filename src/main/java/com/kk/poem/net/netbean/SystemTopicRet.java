/*
 * Items are plain records without author fields. topicId, topicTitle and topicDesc describe a
 * topic, and msg is a separate text. All fields are read-only.
 */
package com.kk.poem.net.netbean;

import java.util.List;

/**
 * System notices about topics (api/message/othersMsgList.do).
 */
public class SystemTopicRet extends BasicResp<List<SystemTopicRet.SystemTopic>> {

    public static class SystemTopic {
        private int tp;
        /**
         * A missing key leaves 0, which cannot be told apart from an explicit 0.
         */
        private int pass;// 1 通过, 0 未通过
        private String topicId;
        private String topicTitle;
        private String topicDesc;
        private String msg;

        public int getTp() {
            return tp;
        }

        public int getPass() {
            return pass;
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

        public String getMsg() {
            return msg;
        }
    }
}
