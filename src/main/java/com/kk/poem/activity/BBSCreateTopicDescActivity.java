/*
 * Shows a fixed description screen: a title bar with its divider made visible and three condition
 * text views, all set in the app font. The only click it handles is the back image, which closes
 * the screen.
 */
package com.kk.poem.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.FontUtils;

public class BBSCreateTopicDescActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_create_topic_desc);
		initViews();
		ActivityTracker.track(this);
	}

	/**
	 * The title text comes from a string resource. The three condition views receive only the font
	 * here and none of their text is set.
	 */
	private void initViews() {
		findViewById(R.id.image_back).setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.title_only_bar_name);
		tvTitle.setText(R.string.bbs_create_topic_desc);
		findViewById(R.id.title_only_bar_divider).setVisibility(View.VISIBLE);
		TextView tvC1 = (TextView) findViewById(R.id.condition_1);
		TextView tvC2 = (TextView) findViewById(R.id.condition_2);
		TextView tvC3 = (TextView) findViewById(R.id.condition_3);
		
		FontUtils.applyFont(getApplicationContext(), tvTitle, tvC1, tvC2, tvC3);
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
