package com.kk.poem.net.netbean;

import java.util.List;

/**
 * Hot group chats (api/im/getHotGroupList.do).
 */
public class GroupChatListRet extends BasicResp<List<GroupChat>> {
}
