/*
 * Reply bean whose data holds only the id of the topic just created.
 */
package com.kk.poem.net.netbean;

/**
 * Reply to creating a topic (api/topic/add.do): data.topicId; -548 without the right.
 */
public class TopicInfoResp extends BasicResp<TopicInfoResp.TopicInfo> {

    public static class TopicInfo {
        private String topicId;

        public String getTopicId() {
            return topicId;
        }
    }
}
