package com.kk.poem.net.netbean;

/**
 * Reply of the IM token request; nothing in it is read.
 */
public class RongImTokenRet extends BasicResp<Object> {
}
