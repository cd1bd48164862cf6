/*
 * Shows two swipeable pages of group lists: groups the user joined and groups the user created.
 * Each page is a GroupListFragment pointed at its own API path under a title bar with two tab
 * labels. Tapping a label moves the ViewPager, and swiping fires onPageSelected. Both routes end
 * in switchTab, so the selected label always matches the visible page. onCreate loads the
 * ChineseConverter dictionary before initViews, which may convert the title and labels; a failed
 * load is only logged and the screen still opens.
 */
package com.kk.poem.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.view.TextViewBottomLine;
import com.kk.poem.view.GroupListFragment;

import java.io.IOException;

public class BBSMineGroupActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	private static final String TAG = "BBSMineGroupActivity";

	/**
	 * API接口
	 */
	private static final String JOIN_GROUP_LIST_PATH = "api/group/joinGroupList.do";
	/**
	 * Both paths are appended to the same base URL in GroupPagerAdapter.getItem: the join list for
	 * page 0 and the own list for page 1.
	 */
	private static final String OWN_GROUP_LIST_PATH = "api/group/ownGroupList.do";

	private TextViewBottomLine joinButton, createdButton;
	private ViewPager viewPager;
	private GroupPagerAdapter pagerAdapter;

	/**
	 * Shared instance from getInstance, used here only in initViews to convert the title and tab
	 * labels.
	 */
	private ChineseConverter chineseConverter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_bbs_mine_group);

		chineseConverter = ChineseConverter.getInstance(getApplicationContext());
		try {
			chineseConverter.loadDictionary();
		} catch (IOException e) {
			// A fresh Throwable is created only to read the file name and line of this frame for
			// the log tag; the IOException is logged through toString and onCreate carries on.
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			ErrorLogger.logError(ste.getFileName() + ":" + ste.getLineNumber(),
					e.toString());
		}

		initViews();

		ActivityTracker.track(this);
	}

	private void initViews() {

		findViewById(R.id.image_back).setOnClickListener(this);
		TextView tv = (TextView) findViewById(R.id.title_only_bar_name);
		// 选项
		joinButton = (TextViewBottomLine) findViewById(R.id.my_group_join_btn);
		createdButton = (TextViewBottomLine) findViewById(R.id.my_group_created_btn);

		joinButton.setOnClickListener(this);
		createdButton.setOnClickListener(this);

		// The ViewPager starts on page 0, so the join label starts selected to match it.
		joinButton.select();
		createdButton.deselect();

		// viewpager
		viewPager = (ViewPager) findViewById(R.id.group_viewPager);

		pagerAdapter = new GroupPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		// Swipes reach the tabs only through this listener; without it, the labels would stay on
		// whatever was last tapped.
		viewPager.setOnPageChangeListener(new PageChangeListener());

		// Titles go through chineseConverter only when traditional characters are set. Otherwise the
		// title is set raw and the tab labels keep their layout text.
		if (NetworkUtils2.isTraditionalChinese(getApplicationContext())) {
			String barText = getString(R.string.bbs_mine_group);
			tv.setText(chineseConverter.toTraditional(barText));

			String relatedStr = getString(R.string.bbs_mine_group_in);
			String content = chineseConverter.toTraditional(relatedStr);
			joinButton.setText(content);

			String createdStr = getString(R.string.bbs_mine_topic_created);
			String content2 = chineseConverter.toTraditional(createdStr);
			createdButton.setText(content2);
		} else {
			tv.setText(R.string.bbs_mine_group);
		}

		// Runs after all text is set and covers the title and the inner TextView of both tabs.
		FontUtils.applyFont(getApplicationContext(), tv,
				joinButton.getTextView(), createdButton.getTextView());
	}

	/**
	 * 页面滑动监听
	 * 
	 */
	public class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
			// Any page other than 0 selects the created tab; with getCount returning 2, that is
			// only page 1.
			if (arg0 == 0) {
				switchTab(joinButton, createdButton);
			} else {
				switchTab(createdButton, joinButton);
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.image_back:
			finish();
			break;

		case R.id.my_group_join_btn:
			// The tab is updated right here instead of waiting for onPageSelected, so the label
			// changes on tap even while the smooth scroll runs.
			viewPager.setCurrentItem(0, true);
			switchTab(joinButton, createdButton);
			break;

		case R.id.my_group_created_btn:
			viewPager.setCurrentItem(1, true);
			switchTab(createdButton, joinButton);
			break;

		default:
			break;
		}
	}

	/**
	 * The first argument becomes selected and the second deselected, so the argument order decides
	 * which tab is highlighted.
	 */
	private void switchTab(TextViewBottomLine v1, TextViewBottomLine v2) {
		v1.select();
		v2.deselect();
	}

	/**
	 * FragmentPagerAdapter calls getItem only when the FragmentManager has no fragment for that
	 * position yet, so setUrl and setType apply to newly made fragments.
	 */
	private class GroupPagerAdapter extends FragmentPagerAdapter {

		public GroupPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int arg0) {
			GroupListFragment fragment;
			// Position 0 gets the join list URL and type 100; every other position gets the own
			// list URL and type 200.
			if (arg0 == 0) {
				fragment = new GroupListFragment();
				fragment.setUrl("http://forum.example/" + JOIN_GROUP_LIST_PATH);
				fragment.setType(100);
			} else {
				fragment = new GroupListFragment();
				fragment.setUrl("http://forum.example/" + OWN_GROUP_LIST_PATH);
				fragment.setType(200);
			}
			return fragment;
		}

		@Override
		public int getCount() {

			// Fixed at two pages, matching the two tab labels and the two-way branches in getItem
			// and onPageSelected.
			return 2;
		}
	}
}
