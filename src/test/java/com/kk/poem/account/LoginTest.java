/*
 * Signs in through the QQ button as a stub user and checks the kept profile and the session cookie
 * string.
 */
package com.kk.poem.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.kk.poem.JobTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public final JobTestSupport.App app = new JobTestSupport.App();

    @Test
    public void qqLoginKeepsTheUserAndOnlyTheTwoSessionCookies() throws Exception {
        JobTestSupport.login("qq-1001");
        assertTrue(UserManager.getInstance(JobTestSupport.context()).isLoggedIn());
        assertEquals("青莲居士", UserManager.getInstance(JobTestSupport.context()).getUserInfo().getNickname());
        String cookie = SessionStore.getCookie();
        assertTrue(cookie, cookie.contains("UDBSESSIONID=") && cookie.contains("poembbs_session_id="));
        // Splitting on ; must give exactly two parts, so no other cookie and no trailing separator
        // is kept.
        assertEquals(cookie, 2, cookie.split(";").length);
    }
}
