/*
 * Runs the app's main screen: a drawer whose side bar fragment switches the content area between a
 * poem fragment and a forum fragment, each kept under a tag and shown or hidden rather than
 * replaced. onCreate applies the locale and night mode, inflates the layout and registers a local
 * broadcast receiver. It then picks the first fragment from intent extras; later switches come
 * through onTabSelected. A recreate broadcast goes to MainHandler, which finishes this instance
 * and polls the static isAlive flag until onDestroy has cleared it, then starts a new instance. Ad
 * timing is a stored last-shown timestamp compared with an interval in minutes.
 */
package com.kk.poem.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.common.app.util.AppInstalledChecker;
import com.common.app.util.AppLauncher;
import com.kk.poem.R;
import com.kk.poem.account.ReadingPositionStore;
import com.kk.poem.account.UserManager;
import com.kk.poem.cache.ChatConfig;
import com.kk.poem.manager.sync.FavoriteSyncHelper;
import com.kk.poem.bean.Condition;
import com.kk.poem.image.ImageLoader;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.media.PoemPlayController;
import com.kk.poem.provider.SettingsProvider;
import com.kk.poem.util.ActivityRegistry;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.AdIntervalConfig;
import com.kk.poem.util.AppExitHelper;
import com.kk.poem.util.CacheCleaner;
import com.kk.poem.util.DebugCheck;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.ResourceCleaner;
import com.kk.poem.util.SettingsNotifier;
import com.kk.poem.util.StoragePaths;
import com.kk.poem.view.AppEndDialog;
import com.kk.poem.view.FunnyTopicFragment2;
import com.kk.poem.view.OfflineDialogHelper;
import com.lorvalin.ads.AdConfig;
import com.lorvalin.ads.core.AdListener;
import com.lorvalin.ads.core.AdLoader;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class MainActivity extends BaseFragmentActivity implements SideBarFragment.OnTabSelectedListener,AdListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Tags let the fragment manager hand back the poem, forum and side bar fragments it restored,
     * so existing instances are reused instead of duplicated.
     */
    private final String POEM_TAG = "poem_content";
    private final String BBS_TAG = "bbs_content";
    private final String SIDE_TAG = "side";

    // 记录上次显示广告的时间
    private static final String PREFS_NAME = "ad_time_config_name";
    /**
     * The last ad time is stored in epoch milliseconds; a missing key reads as 0, so the first
     * check passes once the interval is met.
     */
    private static final String AD_TIME_KEY = "ad_time_key";

    @Override
    protected boolean fitsSystemWindows() {
        return false;
    }

    /**
     * MSG_RECREATE_MAIN finishes this instance and schedules MSG_START_MAIN, which keeps polling
     * until the old instance is gone before it starts a new one.
     */
    private static final int MSG_START_MAIN = 1001;
    private static final int MSG_RECREATE_MAIN = 1002;
    private static final int MSG_SHOW_AD = 1003;

    /**
     * Is the main active
     */
    public static boolean isAlive = false;

    private DrawerLayout drawerLayout;
    private ReadingPositionStore readingPositionStore;
    /**
     * Starts at 0, so the first back press always falls outside the 2000 ms window and only shows
     * the toast.
     */
    private long lastBackPressTime;

    /**
     * Holds the activity weakly so delayed messages don't keep a finished activity in memory.
     * MSG_START_MAIN never uses the reference; it starts the new instance from
     * StoragePaths.appContext.
     */
    private static class MainHandler extends Handler {

        private WeakReference<MainActivity> activityRef;

        public MainHandler(MainActivity activity) {
            activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the activity has been collected; only the recreate and ad branches read
            // it, and both check it first.
            MainActivity activity = activityRef.get();
            switch (msg.what) {
                case MSG_START_MAIN:
                    if (isAlive) {
                        //在主线程主动销毁后重新打开之前, 防止在上一个销毁还没结束的情况下重建
                        sendEmptyMessageDelayed(MSG_START_MAIN, 100);   //轮询
                    } else { // 主activity已销毁, 可以进行重建
                        // The finished activity can't start the new one, so the application
                        // context does; NEW_TASK is required to start an activity from a
                        // non-activity context, and CLEAR_TOP drops instances above it in the
                        // task.
                        if (StoragePaths.appContext != null) {
                            Intent intent = new Intent(StoragePaths.appContext, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            StoragePaths.appContext.startActivity(intent);
                        } else {
                            DebugCheck.assertNotReached();
                        }
                    }
                    break;
                case MSG_RECREATE_MAIN:
                    // The notifier is released here as well as in onDestroy. The 200 ms delay
                    // gives onDestroy time to run; if isAlive is still true after that,
                    // MSG_START_MAIN polls again every 100 ms.
                    if (activity != null && !activity.isFinishing()) {
                        SettingsNotifier.getInstance().release();
                        activity.finish();
                        sendEmptyMessageDelayed(MSG_START_MAIN, 200);
                    }

                    break;
                case MSG_SHOW_AD:
                    if(activity != null && !activity.isFinishing()) {
                        activity.showAd();
                    }
                default:
                    break;

            }
        }

    }

    private MainReceiver broadcastReceiver;
    private MainHandler mainHandler;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView so the layout inflates with the chosen language and night
        // resources.
        applyLocale();
        setContentView(R.layout.activity_main);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        StoragePaths.clientInfo = DeviceUtils.getClientInfo(this);

        drawerLayout = (DrawerLayout) findViewById(R.id.lotMainDrawer);
        // A transparent scrim leaves the content undimmed while the drawer is open.
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        findViewById(R.id.content_layout);
        drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                ErrorLogger.logEvent(getApplicationContext(), "main_side_layout_click");
            }
        });

        // Takes the application context so the store does not hold this activity; onDestroy closes
        // it and sets it to null.
        this.readingPositionStore = ReadingPositionStore.getInstance(getApplicationContext());
        this.mainHandler = new MainHandler(this);

        // Registered before any fragment exists, so a recreate or forced-offline broadcast is
        // handled from the start; onDestroy unregisters it.
        this.registerMainReceiver();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // If param_guide_from is 1 or the conversation-list push extra is set, the poem fragment
        // is not added here. Instead the side bar is marked to select a tab later. Otherwise the
        // poem fragment is added and shown at once, unless a restored forum tab is in front.
        boolean openBbsTab = getIntent().getIntExtra("param_guide_from",0) == 1;
        if(!openBbsTab){
            if(getIntent().getBooleanExtra("param_im_push_conversation_list", false)) {
                ChatConfig.pendingOpenConversationList = true;
                openBbsTab = true;
            } else {
                // A forum tab that a rotation restored in front stays there, the poem page behind it.
                Fragment restoredBbs = fm.findFragmentByTag(BBS_TAG);
                if (restoredBbs != null && !restoredBbs.isHidden()) {
                    showBbsFragment(true);
                } else {
                    showPoemFragment(true);
                }
            }
        }

        // Reuses a side bar restored under SIDE_TAG, otherwise creates one; the drawer is set in
        // both cases because this layout was just inflated.
        SideBarFragment sideBarFragment = (SideBarFragment) getSupportFragmentManager()
                .findFragmentByTag(SIDE_TAG);
        if(sideBarFragment == null) {
            sideBarFragment = new SideBarFragment();
        }
        sideBarFragment.setDrawerLayout(drawerLayout);
        if(openBbsTab){
            sideBarFragment.markPendingSelectTab();
        }
        ft.replace(R.id.side_layout,sideBarFragment,SIDE_TAG);
        // commitAllowingStateLoss lets the commit run even after the state has been saved, at the
        // cost of the change possibly being lost on restore.
        ft.commitAllowingStateLoss();

        ActivityTracker.track(this);
        // Set last, so the handler's poll treats this instance as alive only after setup is done.
        isAlive = true;
    }

    /**
     * A font path containing font_ksj.ttf forces Locale.FRENCH; otherwise the locale is
     * traditional or simplified Chinese. Night mode from SettingsProvider then sets the uiMode
     * night bits, and both are pushed into the resources.
     */
    private void applyLocale() {
        Configuration config = getResources().getConfiguration();
        String typeFace = NetworkUtils2.getFontPath(getApplicationContext());
        if(typeFace.contains("font_ksj.ttf")) {
            config.locale = Locale.FRENCH;
        } else if(NetworkUtils2.isTraditionalChinese(getApplicationContext())){
            config.locale = Locale.TRADITIONAL_CHINESE;
        } else {
            config.locale = Locale.SIMPLIFIED_CHINESE;
        }
        if(SettingsProvider.isNightMode(getApplicationContext())){
            // Clearing the mask before the OR replaces only the night bits and keeps the UI mode
            // type bits.
            config.uiMode &= ~Configuration.UI_MODE_NIGHT_MASK;
            config.uiMode |= Configuration.UI_MODE_NIGHT_YES;
        } else {
            config.uiMode &= ~Configuration.UI_MODE_NIGHT_MASK;
            config.uiMode |= Configuration.UI_MODE_NIGHT_NO;
        }
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    /**
     * Adds the poem fragment on first use or reuses the tagged one, then shows or hides it in its
     * own committed transaction. The drawer is set every time, so a restored fragment gets the
     * current layout.
     */
    private void showPoemFragment(boolean show) {
        Fragment poemMainFragment = getSupportFragmentManager().findFragmentByTag(POEM_TAG);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if(poemMainFragment ==null){
            poemMainFragment = new PoemMainFragment();
            ((PoemMainFragment)poemMainFragment).setDrawerLayout(drawerLayout);
            ft.add(R.id.content_layout,poemMainFragment,POEM_TAG);
            if(show) {
                ft.show(poemMainFragment);
            } else {
                ft.hide(poemMainFragment);
            }
        } else {
            ((PoemMainFragment)poemMainFragment).setDrawerLayout(drawerLayout);
            if(show) {
                ft.show(poemMainFragment);
            }else{
                ft.hide(poemMainFragment);
            }
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * Follows the same pattern as showPoemFragment for the forum fragment. A call with false
     * before the fragment exists still adds it, hidden.
     */
    private void showBbsFragment(boolean isshow){
        Fragment bbsmainfragment = getSupportFragmentManager().findFragmentByTag(BBS_TAG);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if(bbsmainfragment ==null){
            bbsmainfragment = new BbsMainFragment();
            ((BbsMainFragment)bbsmainfragment).setDrawerLayout(drawerLayout);
            ft.add(R.id.content_layout,bbsmainfragment,BBS_TAG);
            if(isshow) {
                ft.show(bbsmainfragment);
            } else {
                ft.hide(bbsmainfragment);
            }
        } else {
            ((BbsMainFragment)bbsmainfragment).setDrawerLayout(drawerLayout);
            if(isshow) {
                ft.show(bbsmainfragment);
            }else{
                ft.hide(bbsmainfragment);
            }
        }
        ft.commitAllowingStateLoss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ErrorLogger.logEvent(this,"main_resume");
        // Tracked again on every resume, not only in onCreate.
        ActivityTracker.track(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only a condition parcel that reads without error makes this reset the drawer on the poem
        // fragment. A failed read is logged with this method's file and line and is otherwise
        // ignored.
        Fragment poemMainFragment = getSupportFragmentManager().findFragmentByTag(POEM_TAG);

        if (poemMainFragment != null) {
            // 获取传递的条件
            Condition condition = null;
            try {
                condition = intent.getParcelableExtra("condition");
            } catch (Exception e) {
                StackTraceElement caller = new Throwable().getStackTrace()[0];
                ErrorLogger.logError(caller.getFileName() + ":" + caller.getLineNumber(), e.toString());
            }

            if (condition != null) {
                ((PoemMainFragment)poemMainFragment).setDrawerLayout(drawerLayout);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Two presses within 2000 ms exit. With a first press at t=10000, a press at t=11500
        // differs by 1500 and exits. A press at t=12500 differs by 2500, so it shows the toast
        // again and restarts the window.
        if (System.currentTimeMillis() - lastBackPressTime > 2000L) {
            lastBackPressTime = System.currentTimeMillis();
            Toast.makeText(this, getString(R.string.exitApp), Toast.LENGTH_SHORT).show();
        } else {
            // The exit hooks and the tracker clearing run before super.onBackPressed finishes the
            // activity.
            AppExitHelper.onExit();
            ActivityTracker.clear();
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // If the controller is playing, or is in state 103, playback is left running past this
        // activity; otherwise a local stop broadcast is sent.
        PoemPlayController controller = PoemPlayController.getInstance(getApplicationContext());
        if(!controller.isPlaying() && controller.getState() != 103){
            sendStopPlayBroadcast();
        }

        SettingsNotifier.getInstance().release();
        ImageLoader.getInstance(getApplicationContext()).clearCache();

        FunnyTopicFragment2.TopicCache.clearCache();

        if(readingPositionStore != null){
            readingPositionStore.close();
            readingPositionStore = null;
        }

        CacheCleaner.clean();

        this.unregisterMainReceiver();
        ResourceCleaner.getInstance().release();

        // Cleared last, so MainHandler starts the new instance only after all the teardown above
        // has run.
        isAlive = false;
    }

    private void sendStopPlayBroadcast(){
        Intent stopIntent = new Intent("com.kk.poem.action.broadcast_stop_play_service");
        // A local broadcast reaches only receivers registered with LocalBroadcastManager in this
        // process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(stopIntent);
    }

    @Override
    public void onTabSelected(int tab) {
        // The poem tab shows poem and hides BBS, the BBS tab the reverse; other values change nothing.
        if(tab == SideBarFragment.TAB_POEM){
            // Each call commits its own transaction, so the first switch to the poem tab also
            // creates the forum fragment, hidden.
            showPoemFragment(true);
            showBbsFragment(false);
        } else if(tab == SideBarFragment.TAB_BBS){
            showPoemFragment(false);
            showBbsFragment(true);
        }
    }

    /**
     * Both actions arrive as local broadcasts; the filter is what makes getAction non-null in
     * MainReceiver.
     */
    private void registerMainReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.kk.poem.action.broadcast_main_activity_recreate");
        intentFilter.addAction("broadcast_forced_offline");
        this.broadcastReceiver = new MainReceiver();
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(this.broadcastReceiver, intentFilter);
    }

    private void unregisterMainReceiver() {
        // The check means teardown does not fail if registration never ran.
        if (this.broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(this.broadcastReceiver);
        }
    }


    /**
     * Non-static so it can reach mainHandler and this activity. A recreate request is handed to
     * the handler, which does the finish and restart from the message queue.
     */
    private class MainReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.kk.poem.action.broadcast_main_activity_recreate")) {
                mainHandler.sendEmptyMessage(MSG_RECREATE_MAIN);
            } else if (action.equals("broadcast_forced_offline")) {
                // On forced offline it logs out, tells forum screens through another local
                // broadcast, runs a favorites sync with both flags false, and then shows the
                // offline dialog on this activity.
                UserManager.getInstance(getApplicationContext()).logout();
                LocalBroadcastManager localManager = LocalBroadcastManager.getInstance(getApplicationContext());
                localManager.sendBroadcast(new Intent("com.kk.poem.action.broadcast_bbs_logout"));
                FavoriteSyncHelper.getInstance(getApplicationContext()).connectSync(false, false);
                OfflineDialogHelper.show(MainActivity.this);
            }
        }
    }

    /**
     * Builds the ad config from the channel, client info and fixed app and position ids. AdLoader
     * reports back through the AdListener callbacks below, of which only openUrl acts.
     */
    private void showAd() {
        AdConfig config = new AdConfig();
        config.channel = DeviceUtils.getChannel(this);
        config.appInfo = new AdConfig.AdAppInfo();
        config.appInfo.appName = "poem";
        config.appInfo.appKey = "YOUR_AD_APP_KEY";
        config.appInfo.clientInfo = DeviceUtils.getClientInfo(this);
        config.positionInfo = new AdConfig.AdPositionInfo();
        config.positionInfo.appId = "YOUR_AD_APP_ID";
        config.positionInfo.positionId = "YOUR_AD_POSITION_ID";
        new AdLoader(this, config, this);
    }
    @Override
    public void onAdPresent() {
    }

    @Override
    public void onAdTick(int i) {

    }

    @Override
    public void onAdClicked() {
    }

    @Override
    public void onAdDismissed() {

    }

    @Override
    public void onAdTimeLeft(long l) {

    }

    @Override
    public void openUrl(String s) {
        // Ad links open through the same helper the app uses for other URLs.
        DeviceUtils.openUrl(this, s);
    }

    @Override
    public void onAdFailed(int i, String s) {
    }

    /**
     * Returns true when the configured interval has passed, and stores the current time as the new
     * last-shown time. A zero or negative interval skips the conversion, so any elapsed time
     * passes. For example, 30 minutes becomes 1,800,000 ms; if the ad was last shown 1,000,000 ms
     * ago this returns false and the stored time is unchanged.
     */
    private boolean shouldShowAd() {
        long lastTime = getAdLastShownTime(this);
        long currentTime = System.currentTimeMillis();
        long intervalTime = AdIntervalConfig.getIntervalMinutes(this);
        if (intervalTime > 0) {
            intervalTime = intervalTime * 60 * 1000; // 转化为毫秒
        }
        if (currentTime - lastTime >= intervalTime) {
            saveAdLastShownTime(this, currentTime);
            return true;
        }

        return false;
    }

    public static  long getAdLastShownTime(Context context) {
        // Mode 0x0000 is MODE_PRIVATE.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0x0000);
        return settings.getLong(AD_TIME_KEY,0);
    }

    private static void saveAdLastShownTime(Context context, long time) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0x0000);

        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(AD_TIME_KEY, time);
        // apply updates the in-memory value at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * OK launches the installed app for the package checked below, or opens a download address and
     * shows a toast; it then dismisses and finishes after 2 s. Close finishes at once. The same
     * check chooses the OK label.
     */
    private void showUpgradeDialog() {
        final AppEndDialog dialog = new AppEndDialog(this);
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppInstalledChecker.isInstalled(MainActivity.this, "com.lorvalin.poem")) {
                    AppLauncher.launch(MainActivity.this, "com.lorvalin.poem");
                } else {
                    DeviceUtils.openUrl(MainActivity.this, "http://resupgrade.example/client/dispatch.do?app=poemapp&resource=poem&channel=official&versionCode=1");
                    Toast.makeText(MainActivity.this, "下载中，请在通知栏查看进度", Toast.LENGTH_LONG).show();
                }

                dialog.dismiss();
                finishDelayed();
            }
        });

        dialog.setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });

        if (AppInstalledChecker.isInstalled(this, "com.lorvalin.poem")) {
            dialog.setOkText(R.string.end_prompt_button_know);
        } else {
            dialog.setOkText(R.string.restart_prompt_button);
        }
        dialog.show();
    }

    private void finishDelayed() {
        // The handler is created on the main thread, so finish runs there 2000 ms later and the
        // toast or launch shows first.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);
    }

}
