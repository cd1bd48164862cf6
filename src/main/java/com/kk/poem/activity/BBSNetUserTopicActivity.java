/*
 * Shows the topics of a user whose id arrives in the intent extra "bbs_param_user_id", in the same
 * layout as the own-topic screen. onCreate reads the id, loads the converter dictionary, sets the
 * title, and then hands the id to a TopicPagerFragment placed under a fixed tag. The order
 * matters: initFragment runs last, because it reads userId.
 */
package com.kk.poem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.view.TopicPagerFragment;

import java.io.IOException;

public class BBSNetUserTopicActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	/**
	 * Read once from the intent and passed unchanged to setUserId; it is null if the extra is
	 * absent.
	 */
	private String userId;
	private boolean useTraditional;
	
	private ChineseConverter chineseConverter;
	private static final String FRAGMENT_TAG = "topic_content";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_bbs_mine_topic);

		Intent intent = getIntent();
		userId = intent.getStringExtra("bbs_param_user_id");

		chineseConverter = ChineseConverter.getInstance(getApplicationContext());
		try {
			chineseConverter.loadDictionary();
		} catch (IOException e) {
			// The Throwable only supplies this frame's file and line for the log tag; the load
			// failure does not stop the screen from opening.
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			ErrorLogger.logError(ste.getFileName() + ":" + ste.getLineNumber(),
					e.toString());
		}

		// useTraditional is the traditional-characters setting at creation. Here it decides whether the
		// title goes through chineseConverter.
		if (NetworkUtils2.isTraditionalChinese(getApplicationContext())) {
			useTraditional = true;
		} else {
			useTraditional = false;
		}

		findViewById(R.id.image_back).setOnClickListener(this);
		TextView tv = (TextView) findViewById(R.id.title_only_bar_name);
		String s = getString(R.string.bbs_netuser_topic);
		// For example, with the setting on, the bbs_netuser_topic string goes through
		// toTraditional before display; otherwise it is shown as stored.
		tv.setText(useTraditional ? chineseConverter.toTraditional(s) : s);

		FontUtils.applyFont(getApplicationContext(), tv);

		ActivityTracker.track(this);

		initFragment();
		
	}

	private void initFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// A fragment found by tag is reused as is, and setUserId is not called on it again; only a
		// newly made fragment gets the current userId.
		TopicPagerFragment f = (TopicPagerFragment) fm.findFragmentByTag(FRAGMENT_TAG);
		if(f == null) {
			f = new TopicPagerFragment();
			f.setUserId(userId);
		}
		ft.replace(R.id.topic_content_layout, f, FRAGMENT_TAG);
		// The commit does not throw after the state is saved, but the transaction may then be
		// lost.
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
