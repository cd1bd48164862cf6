/*
 * Shows another user's groups in two swipeable pages: groups joined and groups created, each a
 * `GroupListFragment` loaded for the user id in the intent. Tab clicks move the pager, and pager
 * swipes update the tab highlight; both paths go through `switchTab` so exactly one tab is
 * selected. Without a user id the activity finishes at once and builds no views.
 */
package com.kk.poem.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.DebugCheck;
import com.kk.poem.util.FontUtils;
import com.kk.poem.view.GroupListFragment;
import com.kk.poem.view.TextViewBottomLine;

import java.io.IOException;
import java.util.LinkedHashMap;

public class NetUserGroupActivity extends BaseFragmentActivity implements View.OnClickListener {

    @SuppressWarnings("unused")
    private static final String TAG = "NetUserGroupActivity";
    private static final String JOIN_GROUP_PATH = "api/group/joinGroupList.do";
    private static final String OWN_GROUP_PATH = "api/group/ownGroupList.do";
    private ViewPager pager;
    private GroupPagerAdapter pagerAdapter;
    private TextViewBottomLine joinTab;
    private TextViewBottomLine createdTab;
    private String userId;
    private ChineseConverter helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_bbs_mine_group);
        userId = getIntent().getStringExtra("bbs_param_user_id");
        if (TextUtils.isEmpty(userId)) {
            // A missing id is flagged through `DebugCheck` and the activity finishes without
            // initialising any views.
            DebugCheck.assertNotReached();
            finish();
        } else {
            helper = ChineseConverter.getInstance(getApplicationContext());
            try {
                helper.loadDictionary();
            } catch (IOException e) {
                StackTraceElement ste = new Throwable().getStackTrace()[0];
                ErrorLogger.logError(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
            }
            initViews();
            ActivityTracker.track(this);
        }
    }

    private void initViews() {
        findViewById(R.id.image_back).setOnClickListener(this);
        TextView titleView = (TextView) findViewById(R.id.title_only_bar_name);
        joinTab = (TextViewBottomLine) findViewById(R.id.my_group_join_btn);
        createdTab = (TextViewBottomLine) findViewById(R.id.my_group_created_btn);
        joinTab.setOnClickListener(this);
        createdTab.setOnClickListener(this);
        // The pager starts on page 0, so the joined tab is selected to match.
        joinTab.select();
        createdTab.deselect();

        titleView.setText(R.string.bbs_netuser_group);
        joinTab.setText(R.string.bbs_netuser_group_join);
        createdTab.setText(R.string.bbs_netuser_group_created);
        pager = (ViewPager) findViewById(R.id.group_viewPager);
        pagerAdapter = new GroupPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // Keeps the tab highlight in step when the user swipes instead of tapping a tab.
        pager.setOnPageChangeListener(new PageChangeListener());
        FontUtils.applyFont(getApplicationContext(), titleView, joinTab.getTextView(), createdTab.getTextView());

    }

    public class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Position 0 is the joined list; with two pages, any other position is the created
            // list.
            if (position == 0) {
                switchTab(joinTab, createdTab);
            } else {
                switchTab(createdTab, joinTab);
            }

        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.my_group_join_btn:
            // `switchTab` is also called directly because `ViewPager` does not report a page
            // change when the requested item is already current.
            pager.setCurrentItem(0);
            switchTab(joinTab, createdTab);
            break;
        case R.id.my_group_created_btn:
            pager.setCurrentItem(1);
            switchTab(createdTab, joinTab);
            break;
        case R.id.image_back:
            finish();
            break;
        default:
            break;
        }
    }

    private void switchTab(TextViewBottomLine selectedTab, TextViewBottomLine otherTab) {
        selectedTab.select();
        otherTab.deselect();
    }

    /**
     * `FragmentPagerAdapter` calls `getItem` only when the fragment manager does not already hold
     * a fragment for that position. The two pages are built the same way and differ only in
     * endpoint and type.
     */
    private class GroupPagerAdapter extends FragmentPagerAdapter {

        public GroupPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            GroupListFragment fragment = null;
            if (position == 0) {
                fragment = new GroupListFragment();
                LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                // `userId` is read when the fragment is created; `onCreate` sets it before this
                // adapter exists.
                params.put("fuid", userId);
                fragment.setUrl("http://bbs.example/api/group/joinGroupList.do");
                fragment.setParams(params);
                // Page 0 passes type 300 to the fragment and page 1 passes 400; that is the only
                // difference besides the endpoint.
                fragment.setType(300);
            } else {
                fragment = new GroupListFragment();
                LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                params.put("fuid", userId);
                fragment.setUrl("http://bbs.example/api/group/ownGroupList.do");
                fragment.setParams(params);
                fragment.setType(400);
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Must stay at two to match the two tabs, since `onPageSelected` treats every non-zero
            // position as the created tab.
            return 2;
        }

    }

}
