/*
 * Hosts a three-page ViewPager whose tab buttons and swipe position are kept in step, plus menu
 * buttons that open a drawer, the category screen and the search screen, and an animated icon that
 * shows and opens the poem currently playing. onCreate loads the converter dictionary before
 * onCreateView sets the titles, which may be converted to traditional characters. onViewCreated
 * registers a local broadcast receiver, and onDestroyView unregisters it and removes the settings
 * observer, so both are tied to the view's lifetime. Settings changes arrive through update, which
 * reapplies fonts and titles.
 */
package com.kk.poem.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.media.PoemPlayController;
import com.kk.poem.media.PoemPlayItem;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.SettingsNotifier;
import com.kk.poem.util.StoragePaths;
import com.kk.poem.view.GuideDialog;
import com.kk.poem.view.TextViewBottomLine;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

/**
 * Main poem screen with three tabbed pages and a playing-audio shortcut.
 */
public class PoemMainFragment extends Fragment implements View.OnClickListener,
        Observer {

    private static final String TAG = "PoemMainFragment";

    private View mainLayout;

    private TextView poemText;

    private TextViewBottomLine yishouButton;
    private TextViewBottomLine shiciButton;
    private TextViewBottomLine yujunyuButton;

    // 绘制底边的textview数组
    private TextViewBottomLine[] tabButtons = new TextViewBottomLine[3];

    private ViewPager viewPager;
    private PoemPagerAdapter pagerAdapter;

    private DrawerLayout drawerLayout;

    /**
     * Shared converter, loaded in onCreate; applyTitles uses it only when traditional titles are
     * wanted.
     */
    private ChineseConverter chineseConverter;

    private ImageView audioIcon;

    /**
     * Kept so onDestroyView can unregister the same instance that onViewCreated registered.
     */
    private AudioStateReceiver audioReceiver;

    private GuideDialog guideOverlay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dictionary loads once per fragment creation, before any view exists, so applyTitles
        // can convert during onCreateView.
        chineseConverter = ChineseConverter
                .getInstance(getActivity().getApplicationContext());

        try {
            chineseConverter.loadDictionary();
        } catch (IOException e) {
            // Element 0 of a fresh Throwable's trace is this method's own frame, so the log key
            // names this file and line; a failed load is only logged and the fragment still builds
            // its view.
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            ErrorLogger.logError(
                    ste.getFileName() + ":" + ste.getLineNumber(),
                    e.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_poem_main, container, false);

        mainLayout = rootView.findViewById(R.id.poem_main_layout);
        // Pads the top by the stored status-bar height when the status bar may overlap the
        // content; a height of 0 or less leaves the padding untouched.
        if (StoragePaths.translucentStatusBar
                || DeviceUtils.supportsTranslucentStatus() || Build.VERSION.SDK_INT >= 23) {
            if (StoragePaths.statusBarHeight > 0) {
                mainLayout.setPadding(0, StoragePaths.statusBarHeight, 0, 0);
            }
        }

        poemText = (TextView) rootView.findViewById(R.id.poem_main_text);

        // bind yerpager control
        viewPager = (ViewPager) rootView.findViewById(R.id.poem_main_viewpager);
        // A limit of 2 with three pages keeps every page alive once created, so switching tabs
        // does not rebuild them.
        viewPager.setOffscreenPageLimit(2);
        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than the activity's.
        pagerAdapter = new PoemPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Swipes go through PageChangeListener, which updates the tab underline; tab clicks in
        // onClick work the other way by setting the page.
        viewPager.setOnPageChangeListener(new PageChangeListener());

        rootView.findViewById(R.id.poem_main_drawer_menu)
                .setOnClickListener(this);
        rootView.findViewById(R.id.poem_main_category_menu)
                .setOnClickListener(this);
        rootView.findViewById(R.id.poem_main_search_menu)
                .setOnClickListener(this);

        yishouButton = (TextViewBottomLine) rootView
                .findViewById(R.id.poem_main_yishou_btn);
        shiciButton = (TextViewBottomLine) rootView
                .findViewById(R.id.poem_main_shici_btn);
        yujunyuButton = (TextViewBottomLine) rootView
                .findViewById(R.id.poem_main_yujunyu_btn);

        yishouButton.setOnClickListener(this);
        shiciButton.setOnClickListener(this);
        yujunyuButton.setOnClickListener(this);

        // Array order must match page positions 0, 1 and 2, because the click and page handlers
        // pair each button with its index.
        tabButtons[0] = yishouButton;
        tabButtons[1] = shiciButton;
        tabButtons[2] = yujunyuButton;

        // The pager starts on page 0, so the first tab is marked selected to match.
        selectTab(yishouButton);

        // 播放音频icon
        audioIcon = (ImageView) rootView.findViewById(R.id.poem_main_audio_playing_menu);
        audioIcon.setOnClickListener(this);

        // Removed again in onDestroyView; update touches views, so the observer must not outlive
        // them.
        SettingsNotifier.getInstance().addObserver(this);

        // Initial titles follow the locale check; later changes come from the theme mode passed to
        // update.
        if (NetworkUtils2.isTraditionalChinese(getActivity())) {
            applyTitles(true);
        } else {
            applyTitles(false);
        }
        FontUtils.applyFont(getActivity(), poemText,
                yishouButton.getTextView(),
                shiciButton.getTextView(),
                yujunyuButton.getTextView());

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registered through the application context's local broadcast manager, so only in-process
        // broadcasts reach the receiver; each new view registers again, as onDestroyView
        // unregisters.
        registerAudioReceiver();

        refreshAudioIcon();
    }

    public void setDrawerLayout(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    /**
     * 注册播放音频广播
     */
    private void registerAudioReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.kk.poem.action.broadcast_main_audio_start");
        filter.addAction("com.kk.poem.action.broadcast_main_audio_stop");

        audioReceiver = new AudioStateReceiver();
        LocalBroadcastManager.getInstance(
                getActivity().getApplicationContext()).registerReceiver(
                audioReceiver, filter);
    }

    /**
     * 反注册播放音频广播
     */
    private void unregisterAudioReceiver() {
        if (audioReceiver != null) {
            LocalBroadcastManager.getInstance(
                    getActivity().getApplicationContext()).unregisterReceiver(
                    audioReceiver);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.poem_main_drawer_menu:
                if (drawerLayout != null) {
                    // Opens only if the host has supplied the drawer through setDrawerLayout;
                    // otherwise the click does nothing.
                    drawerLayout.openDrawer(Gravity.LEFT);
                }

                break;

            case R.id.poem_main_category_menu:
                ErrorLogger.logEvent(getContext(), "main_category_click");

                Intent i = new Intent(getActivity(), PoemClassifiedActivity.class);
                startActivity(i);

                break;

            case R.id.poem_main_search_menu:
                ErrorLogger.logEvent(getContext(), "main_search_click");

                Intent it = new Intent(getActivity(), PoemSearchActivity.class);
                startActivity(it);

                break;

            case R.id.poem_main_yishou_btn:
                selectTab(yishouButton);
                // When the page actually changes, onPageSelected also runs, selecting the same tab
                // again and logging a page event.
                viewPager.setCurrentItem(0, true);
                break;
            case R.id.poem_main_shici_btn:
                selectTab(shiciButton);
                viewPager.setCurrentItem(1, true);
                break;
            case R.id.poem_main_yujunyu_btn:
                selectTab(yujunyuButton);
                viewPager.setCurrentItem(2, true);
                break;

            case R.id.poem_main_audio_playing_menu:
                openPlayingPoem();

                break;

            default:
                break;
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Called by SettingsNotifier. data is cast to ThemeState, so notifications must carry that
        // type; mode 1 selects traditional titles, and any other mode selects simplified.
        FontUtils.applyFont(getActivity(), poemText,
                yishouButton.getTextView(),
                shiciButton.getTextView(),
                yujunyuButton.getTextView());

        boolean showTraditional = ((SettingsNotifier.ThemeState) data).getMode() == 1;
        applyTitles(showTraditional);
    }

    /**
     * 处理简繁体转换
     */
    private void applyTitles(boolean showTraditional) {
        // Titles are read fresh from resources on each call, so switching back to simplified
        // restores the originals instead of reusing converted text.
        String[] titles = {
                getString(R.string.poem_yizhou),
                getString(R.string.poem_shici),
                getString(R.string.poem_yujunyu),
        };

        if (showTraditional) {
            for (int index = 0; index < titles.length; index++) {
                titles[index] = chineseConverter.toTraditional(titles[index]);
            }
        }

        // The header text shows the second title, the same as the middle tab.
        poemText.setText(titles[1]);
        yishouButton.setText(titles[0]);
        shiciButton.setText(titles[1]);
        yujunyuButton.setText(titles[2]);
    }

    /**
     * Selects the given button and deselects every other entry of the three-entry array, so only
     * one tab is marked.
     */
    private void selectTab(TextViewBottomLine tabButton) {
        tabButton.select();

        for (TextViewBottomLine btn : tabButtons) {
            if (!btn.equals(tabButton)) {
                btn.deselect();
            }
        }
    }

    private void refreshAudioIcon() {
        // Sets the icon from the controller's current state when a view is created, since
        // broadcasts sent before registration were missed; states 100 to 103 show the animated
        // icon, and any other state hides it.
        int playingState = PoemPlayController
                .getInstance(getContext().getApplicationContext()).getState();
        if (playingState == 101
                || playingState == 102
                || playingState == 100
                || playingState == 103) {
            startAudioAnimation();
        } else {
            stopAudioAnimation();
        }
    }

    /**
     * Shows a guide overlay of type 1; the instance is kept so onDestroyView can dismiss it.
     */
    private void showGuide() {
        guideOverlay = new GuideDialog(getActivity());
        guideOverlay.setBackgroundRes(R.drawable.guide_bbs_main);
        guideOverlay.setGuideType(1);
        guideOverlay.show();
    }

    private void openPlayingPoem() {
        // Opens the detail screen only for a current poem with a positive id; with no poem or an
        // id of 0 or less the click has no effect.
        PoemPlayItem item = PoemPlayController.getInstance(getContext().getApplicationContext()).getCurrentPoem();
        if (item != null && item.getPoemId() > 0) {
            Intent intent = new Intent(getActivity(), DetailActivity.class);
            intent.putExtra("_id", item.getPoemId());
            startActivity(intent);
        }
    }

    private void startAudioAnimation() {
        if (audioIcon != null) {
            // The icon's drawable must be an AnimationDrawable or the cast fails; the frames start
            // and the icon becomes visible.
            AnimationDrawable audioIconAnimation = (AnimationDrawable) audioIcon.getDrawable();
            audioIconAnimation.start();
            audioIcon.setVisibility(View.VISIBLE);
        }
    }

    private void stopAudioAnimation() {
        if (audioIcon != null) {
            AnimationDrawable audioIconAnimation = (AnimationDrawable) audioIcon.getDrawable();
            audioIconAnimation.stop();
            // GONE frees the icon's layout space rather than leaving a blank gap.
            audioIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Matches the registration in onViewCreated; a later onViewCreated registers a new
        // receiver.
        unregisterAudioReceiver();

        if (guideOverlay != null) {
            guideOverlay.dismiss();
        }
        // Detaches update so settings changes no longer reach views that are gone.
        SettingsNotifier.getInstance().deleteObserver(this);
    }

    private class PoemPagerAdapter extends FragmentPagerAdapter {

        public PoemPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment exists yet for the position;
            // any position other than 0 or 1 yields the comment page.
            if (position == 0) {
                return new PoemHotFragment();
            } else if (position == 1) {
                return new PoemCollectionFragment();
            }
            return new PoemCommentFragment();
        }

        @Override
        public int getCount() {
            // Must equal the length of tabButtons and the positions handled in onPageSelected.
            return 3;
        }

    }

    public class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            // Keeps the underline in step with swipes and logs one event per page; positions
            // outside 0 to 2 are ignored.
            if (arg0 == 0) {
                selectTab(yishouButton);
                ErrorLogger.logEvent(getActivity(), "poem_main_yishou_click");

            } else if (arg0 == 1) {
                selectTab(shiciButton);
                ErrorLogger.logEvent(getActivity(), "poem_main_shici_click");

            } else if (arg0 == 2) {
                selectTab(yujunyuButton);
                ErrorLogger.logEvent(getActivity(), "poem_main_yujunyu_click");
            }
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    }

    private class AudioStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two actions in the registration filter arrive here; each toggles the icon
            // animation without asking the controller for its state.
            String action = intent.getAction();
            if (action.equals("com.kk.poem.action.broadcast_main_audio_start")) {
                startAudioAnimation();
            } else if (action.equals("com.kk.poem.action.broadcast_main_audio_stop")) {
                stopAudioAnimation();
            }
        }
    }
}
