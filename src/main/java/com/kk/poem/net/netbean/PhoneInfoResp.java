package com.kk.poem.net.netbean;

/**
 * Reply of the phone check (oauth/auth.do); data is "true" when the phone is registered.
 */
public class PhoneInfoResp extends BasicResp<String> {
}
