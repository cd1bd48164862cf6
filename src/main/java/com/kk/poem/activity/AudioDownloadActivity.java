/*
 * Shows audio in two swipeable pages, downloaded items and all items, with a tab above each page
 * that stays in step with the pager. Labels can switch between simplified and traditional Chinese:
 * they are set once at startup and again whenever the settings notifier reports a change, with the
 * converter's dictionary loaded beforehand. A local broadcast announcing a text-size reset closes
 * the screen. The observer and the receiver are both removed in onDestroy.
 */
package com.kk.poem.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.SettingsNotifier;
import com.kk.poem.view.AudioListFragment;
import com.kk.poem.view.DownloadedAudioFragment;
import com.kk.poem.view.ScrollableViewPager;
import com.kk.poem.view.TextViewBottomLine;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

public class AudioDownloadActivity extends BaseFragmentActivity implements View.OnClickListener, Observer {

    private ScrollableViewPager viewPager;
    private AudioPagerAdapter pagerAdapter;

    private TextView titleText;
    private TextViewBottomLine downloadedTab;
    private TextViewBottomLine allAudioTab;

    /**
     * Converts label text to traditional characters; its dictionary is loaded in onCreate before
     * any labels are set.
     */
    private ChineseConverter chineseConverter;

    private boolean traditionalMode;

    private TextSizeReceiver textSizeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_audio_download);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        chineseConverter = ChineseConverter.getInstance(getApplicationContext());
        try {
            // The dictionary must be loaded before initViews converts labels. If loading fails,
            // the error is logged and the screen still opens.
            chineseConverter.loadDictionary();
        } catch (IOException e) {
            // The top frame of a fresh Throwable is this method, so its file name and line are
            // used as the log tag.
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            ErrorLogger.logError(stackTraceElement.getFileName() + ":" + stackTraceElement.getLineNumber(), e.toString());
        }

        initViews();
    }

    private void initViews() {
        findViewById(R.id.image_back).setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.title_only_bar_name);
        titleText.setText(R.string.slid_audio);

        downloadedTab = (TextViewBottomLine) findViewById(R.id.audio_downloaded_btn);
        allAudioTab = (TextViewBottomLine) findViewById(R.id.all_audio_btn);
        downloadedTab.setOnClickListener(this);
        allAudioTab.setOnClickListener(this);
        // The first tab is highlighted to match page 0, which the pager shows by default.
        downloadedTab.select();
        allAudioTab.deselect();

        if (NetworkUtils2.isTraditionalChinese(getApplicationContext())) {
            traditionalMode = true;
        }

        viewPager = (ScrollableViewPager) findViewById(R.id.audio_viewPager);
        pagerAdapter = new AudioPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Keeps the tab highlight in step when the user swipes instead of tapping a tab.
        viewPager.setOnPageChangeListener(new PageChangeListener());

        // Registers for settings changes. update() casts the payload to ThemeState, so
        // notifications must carry that type, and onDestroy removes the registration.
        SettingsNotifier.getInstance().addObserver(this);

        // Sets the starting labels from the current Chinese-variant setting.
        if (NetworkUtils2.isTraditionalChinese(getApplicationContext())) {
            applyChineseVariant(true);
        } else {
            applyChineseVariant(false);
        }

        FontUtils.applyFont(getApplicationContext(), titleText, downloadedTab.getTextView(), allAudioTab
                .getTextView());

        registerTextSizeReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityTracker.track(this);
    }

    private class AudioPagerAdapter extends FragmentPagerAdapter {

        public AudioPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Page 0 is the downloaded list and page 1 is the full list. These indices must match
            // the setCurrentItem values in onClick and the getCount of 2.
            if (position == 0) {
                return new DownloadedAudioFragment();
            }
            return new AudioListFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }

    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int position) {
            if (position == 0) {
                selectTab(downloadedTab, allAudioTab);
            } else {
                selectTab(allAudioTab, downloadedTab);
            }
        }
    }

    /**
     * Listens on the app's local broadcast manager for the text-size reset action only; the
     * receiver is kept so it can be unregistered.
     */
    private void registerTextSizeReceiver() {
        // 注册监听
        IntentFilter intentFilter = new IntentFilter();
        intentFilter
                .addAction("com.kk.poem.action.broadcast_text_size_reset_by_configuration");

        textSizeReceiver = new TextSizeReceiver();
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(textSizeReceiver,
                intentFilter);

    }

    private class TextSizeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter registers only this action, so the check mainly guards against an
            // unexpected intent.
            if (action.equals("com.kk.poem.action.broadcast_text_size_reset_by_configuration")) {
                finish();
            }
        }

    }

    private void unregisterTextSizeReceiver() {
        // The null check covers an activity that is destroyed before initViews registered the
        // receiver.
        if (textSizeReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(textSizeReceiver);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Re-applies the font, then picks traditional labels when the new mode is 1 and simplified
        // labels otherwise.
        FontUtils.applyFont(getApplicationContext(), titleText, downloadedTab.getTextView(), allAudioTab
                .getTextView());

        SettingsNotifier.ThemeState newStatus = (SettingsNotifier.ThemeState) data;
        applyChineseVariant(newStatus.getMode() == 1);
    }

    /**
     * 按当前模式设置标题与标签文字，开启时先经转换
     */
    private void applyChineseVariant(boolean traditional) {
        // Every label is re-read from resources each time, so switching back to simplified
        // restores the original text instead of converting already converted text.
        String title = getString(R.string.slid_audio);
        if (traditional) {
            title = chineseConverter.toTraditional(title);
        }
        titleText.setText(title);

        String downloadTitle = getString(R.string.audio_downloaded);
        if (traditional) {
            downloadTitle = chineseConverter.toTraditional(downloadTitle);
        }
        downloadedTab.setText(downloadTitle);

        String allTitle = getString(R.string.audio_all);
        if (traditional) {
            allTitle = chineseConverter.toTraditional(allTitle);
        }
        allAudioTab.setText(allTitle);
    }

    private void selectTab(TextViewBottomLine selectTab, TextViewBottomLine unselectTab) {
        selectTab.select();
        unselectTab.deselect();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.audio_downloaded_btn:
                // The tab is highlighted at once; when the pager then lands on the page,
                // onPageSelected makes the same selection again.
                selectTab(downloadedTab, allAudioTab);
                viewPager.setCurrentItem(0, true);
                break;
            case R.id.all_audio_btn:
                selectTab(allAudioTab, downloadedTab);
                viewPager.setCurrentItem(1, true);
                break;
            case R.id.image_back:
                finish();
                break;

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops settings notifications and broadcasts from reaching a destroyed activity.
        SettingsNotifier.getInstance().deleteObserver(this);
        unregisterTextSizeReceiver();
    }

}
