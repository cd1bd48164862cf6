package com.kk.poem.net.netbean;

/**
 * Reply of the group notification list; nothing in it is read.
 */
public class GroupIdNtfListRet extends BasicResp<Object> {
}
