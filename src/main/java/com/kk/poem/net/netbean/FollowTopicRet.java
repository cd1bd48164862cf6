package com.kk.poem.net.netbean;

/**
 * Reply to following or unfollowing a topic; only the status is read.
 */
public class FollowTopicRet extends BasicResp<Object> {
}
