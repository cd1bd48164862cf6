package com.kk.poem.net.netbean;

/**
 * Another user's profile (api/profile/userInfo.do).
 */
public class NetUserInfoRet extends BasicResp<NetUser> {
}
