/*
 * Robolectric tests of the account screens, each run against a fresh app and StubServer: signing
 * in through the SSO buttons and the QQ helper, the side bar and profile screens filled from the
 * server's user data, editing and logout, and viewing or following another user. Screens are
 * opened through ForumScreens.open and every asynchronous result is awaited with idleUntil,
 * asserting on toasts, views, started activities or UserManager's state.
 */
package com.kk.poem.activity;

import static com.kk.poem.JobTestSupport.context;
import static com.kk.poem.JobTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.kk.poem.activity.ForumScreens.open;
import static com.kk.poem.activity.ForumScreens.started;
import static com.kk.poem.activity.ForumScreens.text;
import static com.kk.poem.activity.ForumScreens.toasted;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;

import com.kk.poem.JobTestSupport;
import com.kk.poem.stub.server.StubServer;
import com.kk.poem.R;
import com.kk.poem.account.UserManager;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.umeng.message.PushAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Account jobs (jobs.md J): sign-in, the side bar's header, profiles, editing, logout, other users. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Done by hand rather than with JobTestSupport.App, because teardown must also clear the Weibo
     * SSO identity.
     */
    @Before
    public void setUp() throws Exception {
        JobTestSupport.startServer();
        JobTestSupport.freshApp();
    }

    @After
    public void tearDown() throws Exception {
        // Cleared before the server stops, so the next test starts with no Weibo user.
        SsoHandler.setIdentity(null, null);
        JobTestSupport.stopServer();
    }

    private static UserManager users() {
        return UserManager.getInstance(context());
    }

    @Test
    public void weiboLoginSignsInAndCancelledLoginDoesNot() throws Exception {
        LoginActivity login = open(LoginActivity.class, new Intent());
        // With no SSO identity set, the first click ends in a toast and no sign-in, as a cancelled
        // login does.
        login.findViewById(R.id.sina_login_btn).performClick();
        assertTrue(idleUntil(() -> ShadowToast.getLatestToast() != null));
        assertFalse(users().isLoggedIn());

        // Once an identity is set the same button signs in, and the nickname comes from the
        // server's data for that id.
        SsoHandler.setIdentity("wb-1003", "token-wb");
        login.findViewById(R.id.sina_login_btn).performClick();
        assertTrue(idleUntil(() -> users().isLoggedIn()));
        assertEquals("浅吟低唱", users().getUserInfo().getNickname());
    }

    /** WeChat signs in through the WeChat app, which this device lacks: the screen says so. */
    @Test
    public void weChatLoginWithoutTheWeChatAppFails() throws Exception {
        LoginActivity login = open(LoginActivity.class, new Intent());
        login.findViewById(R.id.weixin_login_btn).performClick();
        assertTrue(idleUntil(() -> toasted(R.string.login_weixin_fail)));
        assertFalse(users().isLoggedIn());
    }

    @Test
    public void signInSendsThePushToken() throws Exception {
        // Taken before signing in, so the push-token request sent during sign-in is recorded.
        List<String> answered = ServerScreens.answered();
        JobTestSupport.login("qq-1001");
        String token = "umengToken=" + PushAgent.getInstance(context()).getRegistrationId();
        // The request must both hit setUmengToken.do and carry this device's registration id.
        assertTrue(idleUntil(() -> answered.stream().anyMatch(u -> u.contains("setUmengToken.do") && u.contains(token))));
    }

    @Test
    public void phoneLoginOpensThePhoneScreen() {
        LoginActivity login = open(LoginActivity.class, new Intent());
        login.findViewById(R.id.phone_login_btn).performClick();
        // The click only starts the phone screen; the test checks its class name.
        assertEquals(PhoneLoginActivity.class.getName(), started(login));
    }

    @Test
    public void resetPasswordChecksThePhone() throws Exception {
        // Granted up front, as on a device where the user has already allowed it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS);
        ResetPasswordActivity reset = open(ResetPasswordActivity.class, new Intent());
        ((EditText) reset.findViewById(R.id.et_phone_number)).setText("13800000001");
        reset.findViewById(R.id.btn_next).performClick();
        // A number the server knows: the screen finishes and hands over to ValidatePhoneActivity
        // with the reset_password option.
        assertTrue(idleUntil(reset::isFinishing));
        Intent next = shadowOf(reset).getNextStartedActivity();
        assertEquals(ValidatePhoneActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("reset_password", next.getStringExtra("param_phone_option"));

        ResetPasswordActivity unknown = open(ResetPasswordActivity.class, new Intent());
        ((EditText) unknown.findViewById(R.id.et_phone_number)).setText("13900000009");
        unknown.findViewById(R.id.btn_next).performClick();
        // A number the server does not know leaves the screen open and shows a dialog instead.
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()));
    }

    @Test
    public void sideBarShowsTheProfileAndAnExpiredSessionLogsOut() throws Exception {
        MainActivity guest = open(MainActivity.class, new Intent());
        // Before sign-in the side bar shows the edit-nickname prompt and zero counts.
        assertEquals(guest.getString(R.string.bbs_edit_nickname), text(guest, R.id.side_bar_nickname));
        assertEquals(guest.getString(R.string.bbs_mine_info_fans, "0"), text(guest, R.id.side_bar_fans));
        assertEquals(guest.getString(R.string.bbs_mine_info_focus, "0"), text(guest, R.id.side_bar_focus));
        JobTestSupport.login("qq-1001");
        MainActivity main = open(MainActivity.class, new Intent());
        // The counts arrive from the server after the screen opens, so the test waits for the fan
        // count to show.
        assertTrue(idleUntil(() -> text(main, R.id.side_bar_fans).contains("2")));
        assertEquals("青莲居士", text(main, R.id.side_bar_nickname));

        StubServer.stop(); // a server restart: every session is gone
        JobTestSupport.startServer();
        open(MainActivity.class, new Intent());
        // Opening the main screen checks the session against the restarted server, which no longer
        // knows it, and the user is signed out.
        assertTrue(idleUntil(() -> !users().isLoggedIn()));
    }

    @Test
    public void myProfileShowsCountsAndOpensMyLists() throws Exception {
        JobTestSupport.login("qq-1001");
        MineInfoActivity mine = open(MineInfoActivity.class, new Intent());
        // Waits for the server's counts before checking the follow count and the tags, which
        // arrive with them.
        assertTrue(idleUntil(() -> text(mine, R.id.mine_info_fans_btn).contains("2")));
        assertTrue(text(mine, R.id.mine_info_focus_btn).contains("1"));
        assertEquals("唐诗 边塞", text(mine, R.id.mine_info_user_tag));
        // The topics button opens the user's own topic list.
        mine.findViewById(R.id.mine_topic_btn).performClick();
        assertEquals(BBSMineTopicActivity.class.getName(), started(mine));
    }

    @Test
    public void editedNicknameIsSavedAndShown() throws Exception {
        JobTestSupport.login("qq-1001");
        MineInfoEditActivity edit = open(MineInfoEditActivity.class, new Intent());
        ((EditText) edit.findViewById(R.id.edit_nickname)).setText("太白");
        edit.findViewById(R.id.edit_mine_info_save).performClick();
        // Waits for UserManager to hold the new nickname before opening the profile, so the new
        // screen reads the saved value.
        assertTrue(idleUntil(() -> "太白".equals(users().getUserInfo().getNickname())));
        MineInfoActivity mine = open(MineInfoActivity.class, new Intent());
        assertEquals("太白", text(mine, R.id.mine_info_nickname));
    }

    @Test
    public void portraitOpensFullScreen() throws Exception {
        JobTestSupport.login("qq-1001");
        MineInfoActivity mine = open(MineInfoActivity.class, new Intent());
        mine.findViewById(R.id.mine_info_portrait).performClick();
        Intent mineNext = shadowOf(mine).getNextStartedActivity();
        assertEquals(ScaleImageViewActivity.class.getName(), mineNext.getComponent().getClassName());
        // The profile passes the signed-in user's portrait URL to the full-screen viewer.
        assertEquals(users().getUserInfo().getPortrait(), mineNext.getStringExtra("bbs_param_user_portrait_url"));
        MineInfoEditActivity edit = open(MineInfoEditActivity.class, new Intent());
        edit.findViewById(R.id.edit_mine_info_portrait).performClick();
        Intent next = shadowOf(edit).getNextStartedActivity();
        assertEquals(ScaleImageViewActivity.class.getName(), next.getComponent().getClassName());
        // The edit screen's intent is then actually launched, to check that the viewer lays out
        // its large image.
        ScaleImageViewActivity image = Robolectric.buildActivity(ScaleImageViewActivity.class, next).setup().get();
        assertNotNull(image.findViewById(R.id.scale_image_large));
    }

    @Test
    public void logoutClosesTheProfileScreens() throws Exception {
        JobTestSupport.login("qq-1001");
        MineInfoActivity mine = open(MineInfoActivity.class, new Intent());
        MineInfoEditActivity edit = open(MineInfoEditActivity.class, new Intent());
        edit.findViewById(R.id.logout_btn).performClick();
        // Logging out from the edit screen also finishes the profile screen opened beneath it.
        assertTrue(idleUntil(mine::isFinishing));
        assertFalse(users().isLoggedIn());
    }

    @Test
    public void followingAnotherUserTogglesAndCounts() throws Exception {
        JobTestSupport.login("wx-1002");
        Intent intent = new Intent().putExtra("bbs_param_user_id", "3");
        NetUserInfoActivity user = open(NetUserInfoActivity.class, intent);
        // The other user's profile is loaded before the follow button is pressed.
        assertTrue(idleUntil(() -> "浅吟低唱".equals(text(user, R.id.netuser_nickname))));
        user.findViewById(R.id.netuser_focus_btn).performClick();
        assertTrue(idleUntil(() -> toasted(R.string.user_focus_success)));
        // Reopened so the fan count is read back from the server after following.
        NetUserInfoActivity again = open(NetUserInfoActivity.class, intent);
        assertTrue(idleUntil(() -> text(again, R.id.netuser_info_fans_btn).contains("1")));
        // A second press unfollows.
        again.findViewById(R.id.netuser_focus_btn).performClick();
        assertTrue(idleUntil(() -> toasted(R.string.user_no_focus_success)));
    }

    @Test
    public void userDisplayShowsTheNicknameItWasGivenWhileOffline() throws Exception {
        ServerScreens.serverDown();
        List<String> answered = ServerScreens.answered();
        NetUserDisplayActivity display = open(NetUserDisplayActivity.class, new Intent()
                .putExtra("bbs_param_user_id", "3").putExtra("bbs_param_user_nickname", "浅吟低唱"));
        // Waits until some request has been answered, so the screen has dealt with the server's
        // reply before its text is checked.
        assertTrue(idleUntil(() -> !answered.isEmpty()));
        // Both the title and the nickname field fall back to the nickname passed in the intent.
        assertEquals("浅吟低唱", text(display, R.id.title_only_bar_name));
        assertEquals("浅吟低唱", text(display, R.id.edit_nickname));
    }

    @Test
    public void loggedOutFollowOpensLogin() throws Exception {
        NetUserInfoActivity user = open(NetUserInfoActivity.class, new Intent().putExtra("bbs_param_user_id", "3"));
        assertTrue(idleUntil(() -> "浅吟低唱".equals(text(user, R.id.netuser_nickname))));
        user.findViewById(R.id.netuser_focus_btn).performClick();
        // Waits for a started activity before checking it is the login screen, since a guest
        // cannot follow.
        assertTrue(idleUntil(() -> shadowOf(user).peekNextStartedActivity() != null));
        assertEquals(LoginActivity.class.getName(), started(user));
    }
}
