/*
 * Drives the forum's group screens under Robolectric. Each test logs in where it needs to and
 * opens an activity through ForumScreens.open, passing a Group as a Parcelable extra built by
 * group() and with(). It then clicks views, popups and dialogs and waits with
 * JobTestSupport.idleUntil until rows, toasts or started intents show the result. Server-side
 * state is set either through the screens or beforehand through Screens.asUser, so those writes
 * must come before the screen that loads them is opened. Started activities are read from the
 * shadow's queue, which is cleared before a click whose intent is checked.
 */
package com.kk.poem.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.kk.poem.activity.ForumScreens.open;
import static com.kk.poem.activity.ForumScreens.popupView;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.kk.poem.JobTestSupport;
import com.kk.poem.R;
import com.kk.poem.net.netbean.Group;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Jobs N1-N9: groups listed, viewed, joined, managed, edited; group chat is a stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    @Rule
    public final JobTestSupport.App app = new JobTestSupport.App();

    /**
     * The Group carries only an id, so the screens given it must fetch everything else; that is
     * why the tests wait for titles and rows instead of reading them from this object.
     */
    private static Group group(String id) {
        Group g = new Group();
        g.setGroupId(id);
        return g;
    }

    /**
     * The group screens read their group from the extra "bbs_param_group"; n2 reads it back with
     * getParcelableExtra under the same key.
     */
    private static Intent with(Group g) {
        return new Intent().putExtra("bbs_param_group", g);
    }

    /**
     * ShadowToast.showedToast looks through every toast shown so far in the test, not only the
     * latest one, so a toast from an earlier step still counts.
     */
    private static boolean toast(int res) {
        return ShadowToast.showedToast(JobTestSupport.context().getString(res));
    }

    @Test
    public void n1GroupsTabShowsMyGroupsAndHotGroups() throws Exception {
        // The groups tab lists this user's groups next to the hot ones, so a login is needed.
        JobTestSupport.login("qq-1001");
        // A param_guide_from of 1 is what the forum guide sends (see MiscJobsTest), and it opens
        // main on the forum, whose pager this test uses.
        MainActivity main = open(MainActivity.class, new Intent().putExtra("param_guide_from", 1));
        // The pager is looked up only after idling because it exists only once the forum content
        // has been added.
        assertTrue(JobTestSupport.idleUntil(() -> main.findViewById(R.id.bbs_main_viewpager) != null));
        ((ViewPager) main.findViewById(R.id.bbs_main_viewpager)).setCurrentItem(2);
        // The null check keeps listShows from being handed a missing list while the page is still
        // being built.
        assertTrue(JobTestSupport.idleUntil(() -> main.findViewById(R.id.bbs_group_list) != null
                && Screens.listShows(main.findViewById(R.id.bbs_group_list), "宋词小筑")));
        assertTrue(Screens.listShows(main.findViewById(R.id.bbs_group_list), "诗词雅集"));
    }

    @Test
    public void n2AllGroupsOpenAGroup() throws Exception {
        AllGroupListActivity all = open(AllGroupListActivity.class, new Intent());
        ListView list = all.findViewById(R.id.bbs_group_list);
        assertTrue(JobTestSupport.idleUntil(() -> Screens.listShows(list, "宋词小筑") && Screens.listShows(list, "诗词雅集")));
        // Only Group items are compared, so any header or other row type in the adapter is skipped
        // by the instanceof check.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Group
                    && "宋词小筑".equals(((Group) list.getAdapter().getItem(i)).getName())) {
                list.performItemClick(null, i, i);
            }
        }
        // getNextStartedActivity takes the oldest started intent off the shadow's queue.
        Intent next = shadowOf(all).getNextStartedActivity();
        assertEquals(BBSViewGroupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", ((Group) next.getParcelableExtra("bbs_param_group")).getGroupId());
        // parcelled on its way to the next screen, the group keeps its cover
        Parcel parcel = Parcel.obtain();
        // The intent is written to a parcel and read back, as happens when it crosses to another
        // activity, so any field that Group does not parcel would be lost.
        next.writeToParcel(parcel, 0);
        // The parcel must be rewound to position 0 before reading, or createFromParcel would start
        // at the end of the written data.
        parcel.setDataPosition(0);
        Intent passed = Intent.CREATOR.createFromParcel(parcel);
        // Without Group's class loader the extras bundle could not unmarshal the Group when it is
        // read.
        passed.setExtrasClassLoader(Group.class.getClassLoader());
        assertEquals("http://images.host-one.example/img/group2.png",
                ((Group) passed.getParcelableExtra("bbs_param_group")).getImg());
    }

    @Test
    public void n3JoinAGroupThenPostInIt() throws Exception {
        JobTestSupport.login("qq-1001");
        BBSViewGroupActivity screen = open(BBSViewGroupActivity.class, with(group("2")));
        assertTrue(JobTestSupport.idleUntil(() -> Screens.shows(screen.findViewById(R.id.view_group_title), "宋词小筑")));
        // Before joining, the create-topic button only shows the not-joined toast and starts
        // nothing.
        screen.findViewById(R.id.view_group_create_topic_btn).performClick();
        assertTrue(toast(R.string.bbs_group_not_join));

        // The join button lives in the popup that the more button opens, so popupView is used to
        // find it.
        screen.findViewById(R.id.view_group_more_btn).performClick();
        popupView(R.id.join_group_btn).performClick();
        assertTrue(JobTestSupport.idleUntil(() -> toast(R.string.bbs_group_join_success)));
        // Clearing the queue makes the next read return the intent from the second click, not
        // anything started earlier.
        shadowOf(screen).clearNextStartedActivities();
        screen.findViewById(R.id.view_group_create_topic_btn).performClick();
        Intent create = shadowOf(screen).getNextStartedActivity();
        assertEquals(BBSCreateTopicActivity.class.getName(), create.getComponent().getClassName());
        // The create screen receives only the group id, as a String extra.
        assertEquals("2", create.getStringExtra("bbs_param_group_id"));
    }

    @Test
    public void n3OwnerPinsAndDeletesATopic() throws Exception {
        JobTestSupport.login("qq-1001");
        // User qq-1001 is the owner of group 1, so each topic row gets a more button.
        BBSViewGroupActivity screen = open(BBSViewGroupActivity.class, with(group("1")));
        ListView list = screen.findViewById(R.id.view_group_list);
        assertTrue(JobTestSupport.idleUntil(() -> Screens.row(list, "唐诗精读") != null // with the owner's button, once the group is in
                && Screens.row(list, "唐诗精读").findViewById(R.id.bbs_topic_item_more_btn).getVisibility() == View.VISIBLE));
        Screens.row(list, "唐诗精读").findViewById(R.id.bbs_topic_item_more_btn).performClick();
        // The more button opens a dialog, and the newest dialog holds the pin button.
        ShadowDialog.getLatestDialog().findViewById(R.id.group_topic_up_btn).performClick();
        assertTrue(JobTestSupport.idleUntil(() -> toast(R.string.bbs_group_top_topic_success)));
        // The pinned row is re-rendered with the top-topic label string.
        assertTrue(JobTestSupport.idleUntil(() -> Screens.shows(Screens.row(list, "唐诗精读"),
                screen.getString(R.string.bbs_topic_type_top))));

        // The row is looked up again because the list may have rebuilt its rows after the pin.
        Screens.row(list, "唐诗精读").findViewById(R.id.bbs_topic_item_more_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.group_topic_delete_btn).performClick();
        assertTrue(JobTestSupport.idleUntil(() -> toast(R.string.bbs_delete_success)));
        // This check runs right after the toast with no further idling, so the row must already be
        // gone by the time the success toast appears.
        assertFalse(Screens.listShows(list, "唐诗精读"));
    }

    @Test
    public void n3n4AGroupThatIsGoneClosesItsScreens() throws Exception {
        // Group 99 is unknown to the server; the view screen shows bbs_group_not_exists and
        // finishes itself.
        BBSViewGroupActivity view = open(BBSViewGroupActivity.class, with(group("99")));
        assertTrue(JobTestSupport.idleUntil(view::isFinishing));
        assertTrue(toast(R.string.bbs_group_not_exists));

        Group gone = group("99");
        // The detail screen is flagged to load from the network, so it also finishes when the id
        // is unknown.
        gone.setShouldLoadFromNetwork(1);
        BBSGroupDetailActivity detail = open(BBSGroupDetailActivity.class, with(gone));
        assertTrue(JobTestSupport.idleUntil(detail::isFinishing));
    }

    @Test
    public void n4MemberQuitsFromGroupInfo() throws Exception {
        JobTestSupport.login("qq-1001");
        Group g = group("2");
        g.setShouldLoadFromNetwork(1);
        // A join status of 1 marks the user as a member on the client side, and the asUser join
        // below makes the server agree.
        g.setJoinStatus(1);
        Screens.asUser("qq-1001", "forum.example/api/group/join.do?groupId=2");
        BBSGroupDetailActivity screen = open(BBSGroupDetailActivity.class, with(g));
        View root = screen.getWindow().getDecorView();

        // The wait covers two member names and the quit button's label, all filled in from the
        // server.
        assertTrue(JobTestSupport.idleUntil(() -> Screens.shows(root, "婉约豪放") && Screens.shows(root, "东篱采菊")
                && Screens.shows(root, screen.getString(R.string.bbs_group_out))));
        screen.findViewById(R.id.group_delete_btn).performClick();
        // Quitting asks for confirmation first; button_ok in the latest dialog confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        assertTrue(JobTestSupport.idleUntil(() -> toast(R.string.bbs_group_out_success)));
        // Once the quit succeeds, the button is hidden with GONE, not merely INVISIBLE.
        assertEquals(View.GONE, screen.findViewById(R.id.group_delete_btn).getVisibility());
    }

    @Test
    public void n5MemberListPages() throws Exception {
        // This adds 21 members to group 1, ids "qq-30" followed by 0 to 20, so the list has more
        // than one page.
        for (int i = 0; i < 21; i++) {
            Screens.asUser("qq-30" + i, "forum.example/api/group/join.do?groupId=1");
        }
        BBSGroupMemberListActivity screen = open(BBSGroupMemberListActivity.class,
                new Intent().putExtra("bbs_param_group_id", "1"));
        ListView list = screen.findViewById(R.id.bbs_relate_user_list);
        // The first page holds at least 10 rows, and the member checked next is not on it, so only
        // a load-more can bring it in.
        assertTrue(JobTestSupport.idleUntil(() -> list.getAdapter() != null && Screens.rows(list).size() >= 10));
        assertFalse(Screens.listShows(list, "青莲居士"));
        // a load-more that fails on the network asks for the same page the next time
        String server = ServerScreens.serverDown();
        List<String> answered = ServerScreens.answered();
        Screens.scrollToEnd(list);
        // The wait ensures the failing request was really sent before the server is restored.
        assertTrue(JobTestSupport.idleUntil(() -> !answered.isEmpty()));
        System.setProperty("poem.server", server);
        // This second scroll must ask for the same page again, since only that page holds the
        // missing member.
        Screens.scrollToEnd(list);
        assertTrue(JobTestSupport.idleUntil(() -> Screens.listShows(list, "青莲居士")));
        assertTrue(Screens.listShows(list, "东篱采菊"));
    }

    @Test
    public void n6CreateAGroupWithACoverFromTheCamera() throws Exception {
        JobTestSupport.login("qq-1001");
        // With CAMERA granted, the photograph option starts the capture at once instead of asking
        // for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        BBSCreateGroupActivity create = open(BBSCreateGroupActivity.class, new Intent());
        ((EditText) create.findViewById(R.id.bbs_create_group_title_edit)).setText("唐风社");
        ((EditText) create.findViewById(R.id.bbs_create_group_content_edit)).setText("读唐诗的小圈子");
        shadowOf(create).clearNextStartedActivities();
        create.findViewById(R.id.bbs_create_group_select_cover_btn).performClick();
        // The cover button opens a chooser dialog; photograph starts a capture for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.photograph).performClick();
        org.robolectric.shadows.ShadowActivity shadow = shadowOf(create);
        Intent capture = shadow.getNextStartedActivityForResult().intent;
        // The capture result carries no data, so the screen has to rely on an output location it
        // chose itself.
        shadow.receiveResult(capture, Activity.RESULT_OK, null);
        // Idling lets the result handler run; that handler starts the crop, which the next line
        // reads.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        // The crop's EXTRA_OUTPUT is the file the screen will read the cover from.
        android.net.Uri cropped = crop.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // A few bytes are written so the cropped file exists and is not empty when the screen
        // uploads it.
        java.nio.file.Files.write(new java.io.File(cropped.getPath()).toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent());
        shadowOf(android.os.Looper.getMainLooper()).idle();

        create.findViewById(R.id.create_group_submit_text).performClick();
        // After submit, a dialog shows bbs_create_group_checking, and the new name then appears in
        // the all-groups list.
        assertTrue(JobTestSupport.idleUntil(() -> Screens.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                create.getString(R.string.bbs_create_group_checking))));
        AllGroupListActivity all = open(AllGroupListActivity.class, new Intent());
        assertTrue(JobTestSupport.idleUntil(() -> Screens.listShows(all.findViewById(R.id.bbs_group_list), "唐风社")));
    }

    @Test
    public void n6OwnerEditsTheGroup() throws Exception {
        JobTestSupport.login("qq-1001");
        Group g = group("1");
        // Name and description are prefilled because the edit screen takes its starting text from
        // the passed group.
        g.setName("诗词雅集");
        g.setDescription("一起读诗、写诗、聊诗。");
        // Passing a group makes BBSCreateGroupActivity act as the editor of that group instead of
        // creating a new one.
        BBSCreateGroupActivity edit = open(BBSCreateGroupActivity.class, with(g));
        ((EditText) edit.findViewById(R.id.bbs_create_group_title_edit)).setText("诗词雅集二");
        edit.findViewById(R.id.create_group_submit_text).performClick();
        assertTrue(JobTestSupport.idleUntil(() -> Screens.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                edit.getString(R.string.bbs_edit_change_ok))));

        AllGroupListActivity all = open(AllGroupListActivity.class, new Intent());
        assertTrue(JobTestSupport.idleUntil(() -> Screens.listShows(all.findViewById(R.id.bbs_group_list), "诗词雅集二")));
    }

    @Test
    public void n7MyGroupsJoinedAndCreated() throws Exception {
        JobTestSupport.login("qq-1001");
        BBSMineGroupActivity screen = open(BBSMineGroupActivity.class, new Intent());
        View root = screen.getWindow().getDecorView();
        // The joined list is the first page; anyListShows searches every list under the root.
        assertTrue(JobTestSupport.idleUntil(() -> Screens.anyListShows(root, "诗词雅集")));
        screen.findViewById(R.id.my_group_created_btn).performClick();
        // After the created button, the pager must sit on page 1 and the own-empty text must not
        // show, so the user has created groups.
        assertTrue(JobTestSupport.idleUntil(() -> Screens.shows(root, screen.getString(R.string.group_mine_own_empty)) == false
                && ((ViewPager) screen.findViewById(R.id.group_viewPager)).getCurrentItem() == 1));
    }

    @Test
    public void n8SomeonesGroups() throws Exception {
        // User 2's groups are shown without any login.
        NetUserGroupActivity screen = open(NetUserGroupActivity.class, new Intent().putExtra("bbs_param_user_id", "2"));
        View root = screen.getWindow().getDecorView();
        assertTrue(JobTestSupport.idleUntil(() -> Screens.anyListShows(root, "宋词小筑") && Screens.anyListShows(root, "诗词雅集")));
        screen.findViewById(R.id.my_group_created_btn).performClick();
        // The created tab must show a group and not the literal empty text for another user.
        assertTrue(JobTestSupport.idleUntil(() -> Screens.anyListShows(root, "宋词小筑") && Screens.shows(root, "TA还没有创建圈子") == false));
    }

    @Test
    public void n9GroupChatIsAStandIn() throws Exception {
        Group g = group("1");
        g.setName("诗词雅集");
        // No login and no network wait are needed here.
        ImGroupChatDetailActivity chat = open(ImGroupChatDetailActivity.class, with(g));
        // Both checks run right after open without idling, so the title and the
        // group_chat_stand_in_text string must be set up during start.
        assertTrue(Screens.shows(chat.getWindow().getDecorView(), "诗词雅集"));
        assertTrue(Screens.shows(chat.getWindow().getDecorView(), chat.getString(R.string.group_chat_stand_in_text)));
    }
}
