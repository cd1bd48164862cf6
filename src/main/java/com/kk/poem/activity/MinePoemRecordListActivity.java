/*
 * Hosts a recording-list fragment for either the signed-in user or another user whose id is passed
 * in the intent. onCreate first decides which case applies. It then loads the conversion
 * dictionary, sets the title (converted to traditional characters when needed) and registers with
 * `SettingsNotifier`. Last, it configures and shows the fragment. `update` re-titles the screen
 * when the theme state changes. Both the on-screen and system back paths release the fragment's
 * player before finishing.
 */
package com.kk.poem.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.account.UserInfo;
import com.kk.poem.account.UserManager;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.SettingsNotifier;
import com.kk.poem.view.PoemRecordListFragment;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * 我的录音列表页面
 */
public class MinePoemRecordListActivity extends BaseFragmentActivity implements View.OnClickListener, Observer {
    @SuppressWarnings("unused")
    private static final String TAG = "MyRecordListActivity";
    private ImageButton backButton;
    private TextView titleView;
    private ChineseConverter helper;
    private boolean isOwnRecords;
    private String userId;

    private final String PUBLIC_LIST_PATH = "api/audio/pubList.do";
    private final String USER_LIST_PATH = "api/audio/userPubList.do";
    private final String CONTENT_TAG = "mine_content_tag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_mine_poem_record);
        userId = getIntent().getStringExtra("bbs_param_user_id");
        // A missing or empty id means the user's own records; otherwise the id is compared with
        // the signed-in user's id, so passing one's own id also counts as own records.
        if (TextUtils.isEmpty(userId)) {
            isOwnRecords = true;
        } else {
            UserInfo info = UserManager.getInstance(getApplicationContext()).getUserInfo();
            isOwnRecords = userId.equals(info.getUserId());
        }
        helper = ChineseConverter.getInstance(getApplicationContext());
        try {
            // A dictionary load failure is only logged; the screen continues to build.
            helper.loadDictionary();
        } catch (IOException e) {
            // The top frame of a fresh `Throwable` is this method, so the log key is this file
            // name and line.
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            ErrorLogger.logError(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
        }
        backButton = (ImageButton) findViewById(R.id.image_back);
        backButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title_only_bar_name);
        if (isOwnRecords) {
            titleView.setText(R.string.mine_record_text);
        } else {
            titleView.setText(R.string.netuser_record_text);
        }
        findViewById(R.id.title_only_bar_divider).setVisibility(View.VISIBLE);
        FontUtils.applyFont(this, titleView);
        // Registered here and removed in `onDestroy`; `Observable` holds a strong reference to
        // each observer until it is deleted.
        SettingsNotifier.getInstance().addObserver(this);
        // Overrides the title set just above with its traditional-character form when the device
        // calls for it.
        if (NetworkUtils2.isTraditionalChinese(getApplicationContext())) {
            if (isOwnRecords) {
                String originalString = getString(R.string.mine_record_text);
                String convertedString = helper.toTraditional(originalString);
                titleView.setText(convertedString);
            } else {
                String originalString = getString(R.string.netuser_record_text);
                String convertedString = helper.toTraditional(originalString);
                titleView.setText(convertedString);
            }
        }
        showRecordFragment();
        ActivityTracker.track(this);

    }

    private void showRecordFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Reuses a fragment already registered under `CONTENT_TAG` (for example after recreation)
        // or makes a new one; either way the URL and mode are set again before `replace`.
        PoemRecordListFragment fragment = (PoemRecordListFragment) fm.findFragmentByTag(CONTENT_TAG);
        if (fragment == null)
            fragment = new PoemRecordListFragment();

        String url = "";
        if (isOwnRecords) {
            url = "http://bbs.example/api/audio/pubList.do";
            fragment.setMode(PoemRecordListFragment.MODE_MINE);
        } else {
            url = "http://bbs.example/api/audio/userPubList.do";
            // Another user's list is selected by the `fuid` parameter carrying that user's id.
            LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
            params.put("fuid", userId);
            fragment.setExtraParams(params);
            fragment.setMode(PoemRecordListFragment.MODE_NETUSER);
        }
        fragment.setListUrl(url);
        ft.replace(R.id.content_layout, fragment, CONTENT_TAG);
        // Allows the commit to go through even after the activity state has been saved, at the
        // cost of losing the change if that state is restored.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(backButton)) {
            // Releases the fragment's player before finishing, so playback does not outlive the
            // screen.
            resetFragment();
            finish();
        }
    }

    private void resetFragment() {
        PoemRecordListFragment f = (PoemRecordListFragment) getSupportFragmentManager().findFragmentByTag(CONTENT_TAG);
        if (f != null) {
            f.releasePlayer();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // The notifier payload is cast to `ThemeState`. A null payload is ignored, mode 1 gives
        // traditional titles, and any other mode gives the plain resource strings.
        SettingsNotifier.ThemeState state = (SettingsNotifier.ThemeState) data;
        if (state != null) {
            if (state.getMode() == 1) {
                if (isOwnRecords) {
                    String originalString = getString(R.string.mine_record_text);
                    String convertedString = helper.toTraditional(originalString);
                    titleView.setText(convertedString);
                } else {
                    String originalString = getString(R.string.netuser_record_text);
                    String convertedString = helper.toTraditional(originalString);
                    titleView.setText(convertedString);
                }

            } else {
                if (isOwnRecords) {
                    titleView.setText(R.string.mine_record_text);
                } else {
                    titleView.setText(R.string.netuser_record_text);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        SettingsNotifier.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // System back is routed through the back button's click so that the player is released
        // first; it falls back to the default only if the button was never found.
        if (backButton != null) {
            backButton.performClick();
        } else {
            super.onBackPressed();
        }
    }

}
