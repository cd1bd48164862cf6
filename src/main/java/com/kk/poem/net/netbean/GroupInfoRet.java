package com.kk.poem.net.netbean;

/**
 * One group (api/group/get.do); -596 when it does not exist.
 */
public class GroupInfoRet extends BasicResp<Group> {
}
