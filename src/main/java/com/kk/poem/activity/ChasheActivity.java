/*
 * Shows a guide screen that moves on by itself after 3.5 seconds, or sooner when the forum button
 * is tapped or back is pressed. Every exit goes through leaveGuide, which opens the main screen or
 * a poem search and then finishes this one.
 */
package com.kk.poem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.kk.poem.R;
import com.kk.poem.util.ActivityTracker;

public class ChasheActivity extends BaseActivity implements View.OnClickListener {

	private View bbsButton;
	private String searchInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_chashe_guide_layout);
		Intent intent = getIntent();
		searchInput = intent.getStringExtra("input_search");
		bbsButton = findViewById(R.id.bbs_btn);
		bbsButton.setOnClickListener(this);
		ActivityTracker.track(this);
		bbsButton.postDelayed(new Runnable() {

			@Override
			public void run() {
				// The isFinishing check stops the timer from opening a second screen after the
				// user has already left through the button or back.
				if (!isFinishing()) {
					leaveGuide(false);
				}
			}
		}, 3500);
	}

	@Override
	public void onClick(View v) {
		if (v.equals(bbsButton)) {
			if (!isFinishing()) {
				leaveGuide(true);
			}
		}
	}


    @Override
    protected boolean fitsSystemWindows() {
        return false;
    }

	@Override
	public void onBackPressed() {
		if (!isFinishing()) {
			leaveGuide(false);
		}
	}

	private void leaveGuide(boolean bbsTab) {
		// Tapping the button opens the main screen with param_guide_from set to 1. A timeout or
		// back press also opens the main screen, unless a search text arrived, in which case that
		// text is passed on to the search screen.
		if (bbsTab || TextUtils.isEmpty(searchInput)) {
			Intent intent = new Intent(this, MainActivity.class);
			if (bbsTab) {
				intent.putExtra("param_guide_from", 1);
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, PoemSearchActivity.class);
			intent.putExtra("input_search", searchInput);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
	}
}
