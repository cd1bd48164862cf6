package com.kk.poem.net.netbean;

/**
 * One topic (api/topic/get.do); -552 when it does not exist.
 */
public class TopicDetailRet extends BasicResp<Topic> {
}
