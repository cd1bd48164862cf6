package com.kk.poem.net.netbean;

import java.util.List;

/**
 * A page of groups (api/group/list.do, joinGroupList.do, ownGroupList.do).
 */
public class GroupListRet extends BasicResp<List<Group>> {
}
