/*
 * Shows a group's members by reusing the friend-list layout and list fragment, pointed at the
 * member-list endpoint with the group id as an extra parameter. onCreate closes when no group id
 * came with the intent. Otherwise it loads the Chinese converter, builds the title, wires the back
 * button and calls loadMemberFragment, which reuses or creates the fragment by tag and installs
 * it.
 */
package com.kk.poem.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.view.RelateUserListFragment;

import java.io.IOException;
import java.util.LinkedHashMap;

public class BBSGroupMemberListActivity extends BaseFragmentActivity implements
		View.OnClickListener {
	/**
	 * Tag under which the fragment is stored, so a recreated activity finds the existing instance
	 * instead of adding another.
	 */
	private static final String groupContentTag = "group_content_tag";
	
	private static final String memberListPath = "api/group/memberList.do";

	private TextView titleView;
	
	private String groupId;
	
	private boolean useTraditional;
	
	private ChineseConverter converter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_bbs_friend_relate);

		groupId = getIntent().getStringExtra("bbs_param_group_id");
		if (TextUtils.isEmpty(groupId)) {
			finish();
		} else {
			converter = ChineseConverter.getInstance(getApplicationContext());
			try {
				// A dictionary load failure is only logged; the title conversion below still calls
				// the converter.
				converter.loadDictionary();
			} catch (IOException e) {
				StackTraceElement ele = new Throwable().getStackTrace()[0];
				ErrorLogger.logError(ele.getFileName() + ":" + ele.getLineNumber(), e.toString());
			}
			if (NetworkUtils2.isTraditionalChinese(getApplicationContext())) {
				useTraditional = true;
			} else {
				useTraditional = false;
			}
			
			titleView = (TextView) findViewById(R.id.title_only_bar_name);
			// The title is the first four characters of the member-count string resource,
			// converted to traditional characters when the device uses them.
			String titleText = getString(R.string.bbs_group_members).substring(0, 4);
			if (useTraditional) {
				titleText = converter.toTraditional(titleText);
			}
			titleView.setText(titleText);
			
			findViewById(R.id.image_back).setOnClickListener(this);
			findViewById(R.id.title_only_bar_divider).setVisibility(View.VISIBLE);
			FontUtils.applyFont(getApplicationContext(), titleView);
			ActivityTracker.track(this);
			loadMemberFragment();
		}

	}

	private void loadMemberFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragTransaction = fm.beginTransaction();
		RelateUserListFragment f = (RelateUserListFragment) fm
				.findFragmentByTag(groupContentTag);

		if (f == null) {
			f = new RelateUserListFragment();
		}
		
		// The group id is the only extra parameter; unlike the avatar strip on the detail screen,
		// no pageNo or pageSize is added here.
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("groupId", groupId);
		f.setExtraParams(params);
		f.setBaseUrl("http://forum.example/" + memberListPath);
		f.setListType(MineInfoActivity.LIST_TYPE_GROUP_MEMBERS);
		
		// The fragment is installed into the same container id the friend-list screen uses, since
		// both share one layout; commitAllowingStateLoss lets the commit go through even after
		// state was saved.
		fragTransaction.replace(R.id.friend_content_layout, f, groupContentTag);
		fragTransaction.commitAllowingStateLoss();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.image_back) {
			finish();
		}
	}
}
