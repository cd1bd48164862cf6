package com.kk.poem.net.netbean;

/**
 * A group's chat state (api/im/getGroupInfo.do).
 */
public class GroupChatInfoRet extends BasicResp<GroupChat> {
}
