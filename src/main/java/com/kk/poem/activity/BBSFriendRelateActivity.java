/*
 * Shows one of four user lists inside a single reusable list fragment: the viewer's fans, the
 * users the viewer follows, or the fans or follows of another user. onCreate reads the list type
 * and an optional user id from the launching intent. When no type was given it closes at once;
 * otherwise it sets up the title bar and calls loadFragment. loadFragment reuses or creates the
 * fragment, picks the title, endpoint and list type from listType, and installs the fragment under
 * a fixed tag.
 */
package com.kk.poem.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.FontUtils;
import com.kk.poem.view.RelateUserListFragment;

import java.util.LinkedHashMap;

public class BBSFriendRelateActivity extends BaseFragmentActivity implements
		View.OnClickListener {
	/**
	 * Tag under which the list fragment is stored, so a recreated activity finds and reconfigures
	 * the existing instance instead of stacking a second one.
	 */
	private static final String friendContentTag = "friend_content";

	private static final String userFansListPath = "api/profile/userFansList.do";
	private static final String userFollowListPath = "api/profile/userFollowList.do";

	private static final String followListPath = "api/profile/followList.do";

	private static final String fansListPath = "api/profile/fansList.do";

	private TextView titleView;

	/**
	 * Which list to show, compared against MineInfoActivity's LIST_TYPE_ constants; 0 means none
	 * was given.
	 */
	private int listType;

	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_bbs_friend_relate);

		// 0 is the default when the extra is absent, and onCreate treats it as "nothing to show"
		// and finishes.
		listType = getIntent().getIntExtra("bbs_param_list_type", 0);
		userId = getIntent().getStringExtra("bbs_param_user_id");
		if (listType == 0) {
			finish();
		} else {
			findViewById(R.id.image_back).setOnClickListener(this);
			titleView = (TextView) findViewById(R.id.title_only_bar_name);
			findViewById(R.id.title_only_bar_divider).setVisibility(View.VISIBLE);
			FontUtils.applyFont(getApplicationContext(), titleView);
			ActivityTracker.track(this);
			loadFragment();
		}
	}

	private void loadFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragTransaction = fm.beginTransaction();
		// Looking the fragment up by tag first means a fragment restored after a configuration
		// change is reconfigured rather than duplicated.
		RelateUserListFragment f = (RelateUserListFragment) fm
				.findFragmentByTag(friendContentTag);

		if (f == null) {
			f = new RelateUserListFragment();
		}

		if (listType == MineInfoActivity.LIST_TYPE_FANS) {
			titleView.setText(R.string.bbs_mine_friend_focus_on_me);
			f.setBaseUrl("http://forum.example/" + fansListPath);
			f.setListType(MineInfoActivity.LIST_TYPE_FANS);
		} else if (listType == MineInfoActivity.LIST_TYPE_FOCUS) {
			titleView.setText(R.string.bbs_mine_focus_friend);
			f.setBaseUrl("http://forum.example/" + followListPath);
			f.setListType(MineInfoActivity.LIST_TYPE_FOCUS);
		} else if (listType == MineInfoActivity.LIST_TYPE_USER_FANS) {
			titleView.setText(R.string.bbs_friend_focus_on_user);
			// For another user's lists the endpoint, list type and fuid parameter are set only
			// when a user id came with the intent; with an empty id only the title changes.
			if (!TextUtils.isEmpty(userId)) {
				f.setBaseUrl("http://forum.example/" + userFansListPath);
				f.setListType(MineInfoActivity.LIST_TYPE_USER_FANS);

				LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
				params.put("fuid", userId);
				f.setExtraParams(params);
			}
		} else if (listType == MineInfoActivity.LIST_TYPE_USER_FOCUS) {
			titleView.setText(R.string.bbs_user_focus_friend);
			if (!TextUtils.isEmpty(userId)) {
				f.setBaseUrl("http://forum.example/" + userFollowListPath);
				f.setListType(MineInfoActivity.LIST_TYPE_USER_FOCUS);

				LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
				params.put("fuid", userId);
				f.setExtraParams(params);
			}
		}
		
		// replace swaps out whatever sits in the container; commitAllowingStateLoss lets the
		// commit go through even after state was saved, at the cost of it possibly not being
		// restored.
		fragTransaction.replace(R.id.friend_content_layout, f, friendContentTag);
		fragTransaction.commitAllowingStateLoss();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.image_back) {
			finish();
		}
	}

}
