/*
 * Shows the user's own topics under a title bar with a back button. A single TopicFragment is
 * placed into topic_content_layout under a fixed tag. The title is set without Traditional Chinese
 * conversion.
 */
package com.kk.poem.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.FontUtils;
import com.kk.poem.view.TopicFragment;

public class BBSMineTopicActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	private static final String TAG = "BBSMineTopicActivity";
	
	private static final String FRAGMENT_TAG = "topic_content";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_bbs_mine_topic);

		findViewById(R.id.image_back).setOnClickListener(this);
		TextView tv = (TextView) findViewById(R.id.title_only_bar_name);
		tv.setText(R.string.bbs_mine_topic);

		FontUtils.applyFont(getApplicationContext(), tv);

		ActivityTracker.track(this);
		
		initFragment();
	}

	private void initFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Looking up by tag reuses a fragment the FragmentManager already holds, such as after
		// recreation, instead of adding a second one; a new TopicFragment is made only when none
		// is found.
		TopicFragment f = (TopicFragment) fm.findFragmentByTag(FRAGMENT_TAG);
		if(f == null) {
			f = new TopicFragment();
		}
		ft.replace(R.id.topic_content_layout, f, FRAGMENT_TAG);
		// Unlike commit, this does not throw if the activity state was already saved, but the
		// transaction may then be lost.
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.image_back:
			finish();
			break;
		default:
			break;
		}
	}
}
