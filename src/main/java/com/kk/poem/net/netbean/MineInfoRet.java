package com.kk.poem.net.netbean;

/**
 * The logged-in user's profile (api/profile/myInfo.do); -597 when not logged in.
 */
public class MineInfoRet extends BasicResp<NetUser> {
}
