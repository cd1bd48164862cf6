/*
 * Builds the navigation drawer's side panel: a user header (portrait, nickname, fan and follow
 * counts), a column of menu buttons and a night-mode toggle. onCreateView wires every clickable
 * view to the single onClick dispatcher. onViewCreated fills the header and starts network
 * requests for profile data and unread message counts. onActivityCreated uploads the push token
 * and replays a deferred switch to the BBS tab. Two broadcast receivers and a settings observer
 * keep the header, message badge and label script current; they are registered in onCreateView and
 * removed in onDestroyView, so those two calls must stay paired.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.poem.R;
import com.kk.poem.account.UserInfo;
import com.kk.poem.account.UserManager;
import com.kk.poem.cache.PushTokenHolder;
import com.kk.poem.image.ImageLoader;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.net.netbean.BasicResp;
import com.kk.poem.net.netbean.MessageCountRet;
import com.kk.poem.net.netbean.MineInfoRet;
import com.kk.poem.net.netbean.NetUser;
import com.kk.poem.net.request.LowPriorityRequest;
import com.kk.poem.net.request.MessageCountRequest;
import com.kk.poem.net.request.MineInfoRequest;
import com.kk.poem.provider.SettingsProvider;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.SettingsNotifier;
import com.kk.poem.util.StoragePaths;
import com.kk.poem.util.ThemeChecker;
import com.kk.poem.util.UrlBuilder;
import com.kk.poem.view.BaseFragment;
import com.kk.poem.view.CircleImageView;
import com.kk.poem.view.SelectableTextButton;
import com.lorvalin.favorite.SyncManager;
import com.umeng.onlineconfig.OnlineConfigAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as its own click listener for all menu views and as an Observer of SettingsNotifier; tab
 * clicks only reach the host when the attached activity implements OnTabSelectedListener.
 */
public class SideBarFragment extends BaseFragment implements View.OnClickListener, Observer {

    /**
     * Tab id passed to OnTabSelectedListener when the shici button is clicked.
     */
    public static final int TAB_POEM = 1;

    /**
     * Tab id passed when the chashe button is clicked, including the deferred click replayed after
     * markPendingSelectTab.
     */
    public static final int TAB_BBS = 2;

    private static final String TAG = "SideBarFragment";

    /**
     * Relative endpoint paths; each request method prefixes them with the server base address
     * before building the URL.
     */
    private static final String MINE_INFO_PATH = "api/profile/myInfo.do";

    private static final String MSG_INFO_PATH = "api/message/getMsgInfo.do";

    private static final String UMENG_TOKEN_PATH = "api/profile/setUmengToken.do";

    private View mainLayout;

    private SelectableTextButton readListButton;

    private SelectableTextButton downloadButton;

    private SelectableTextButton messageButton;

    private SelectableTextButton shiciButton;

    private SelectableTextButton chasheButton;

    private SelectableTextButton tishiButton;

    private SelectableTextButton settingButton;

    private SelectableTextButton eventButton;

    private SelectableTextButton nightButton;

    private ToggleButton nightToggle;

    /**
     * Buttons that take part in single selection via selectTabButton, filled once in onCreateView.
     * The night button is left out because it ignores clicks and is driven by the toggle instead.
     */
    private ArrayList<SelectableTextButton> tabButtons = new ArrayList<SelectableTextButton>();

    private CircleImageView portraitView;

    private TextView nicknameView;

    private TextView fansView;

    private TextView focusView;

    private LoginStateReceiver loginStateReceiver;

    private UserEventReceiver userEventReceiver;

    private UserManager accountManager;

    private OnTabSelectedListener tabListener;

    private DrawerLayout drawerLayout;

    /**
     * Set by markPendingSelectTab before the activity is ready and cleared once the deferred click
     * has run in onActivityCreated.
     */
    private boolean pendingSelectTab;

    private View userInfoLayout;

    private ChineseConverter textConverter;

    /**
     * Event page address read from online config; a null or empty value hides the event button.
     */
    private String eventUrl;

    /**
     * Latest unread counts from loadMessageCount; handed to the message screen once and then
     * cleared to null.
     */
    private MessageCountRet.MessageCount messageCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textConverter = ChineseConverter.getInstance(getActivity().getApplicationContext());
        try {
            textConverter.loadDictionary();
        } catch (IOException e) {
            // A failed dictionary load is logged with the file and line taken from a fresh
            // Throwable's top frame, and creation carries on.
            StackTraceElement curStack = (new Throwable()).getStackTrace()[0];
            ErrorLogger.logError(curStack.getFileName() + ":" + curStack.getLineNumber(), e.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_side_bar, container, false);
        mainLayout = contentView.findViewById(R.id.sidebar_main_layout);
        // Pads the top of the main layout by the status bar height when the status bar may be
        // drawn over the content, so the header is not covered; a height of 0 or less skips the
        // padding.
        if ((StoragePaths.translucentStatusBar || DeviceUtils.supportsTranslucentStatus() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                && StoragePaths.statusBarHeight > 0) {
            mainLayout.setPadding(0, StoragePaths.statusBarHeight, 0, 0);
        }
        userInfoLayout = contentView.findViewById(R.id.userinfo_layout);
        readListButton = (SelectableTextButton) contentView.findViewById(R.id.side_bar_read_list_btn);
        downloadButton = (SelectableTextButton) contentView.findViewById(R.id.side_bar_download_btn);
        messageButton = (SelectableTextButton) contentView.findViewById(R.id.side_bar_message_btn);
        shiciButton = (SelectableTextButton) contentView.findViewById(R.id.side_bar_shici_btn);
        chasheButton = (SelectableTextButton) contentView.findViewById(R.id.side_bar_chashe_btn);
        tishiButton = (SelectableTextButton) contentView.findViewById(R.id.side_bar_tishi_btn);
        eventButton = (SelectableTextButton) contentView.findViewById(R.id.side_bar_event_btn);
        settingButton = (SelectableTextButton) contentView.findViewById(R.id.side_bar_setting_btn);
        nightButton = (SelectableTextButton) contentView.findViewById(R.id.side_bar_night_btn);
        nightToggle = (ToggleButton) contentView.findViewById(R.id.side_bar_night_togglebutton);

        userInfoLayout.setOnClickListener(this);
        readListButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        messageButton.setOnClickListener(this);
        shiciButton.setOnClickListener(this);
        chasheButton.setOnClickListener(this);
        tishiButton.setOnClickListener(this);
        eventButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        // The night row itself ignores clicks and only the toggle inside it reacts, so one tap
        // never triggers two handlers.
        nightButton.setClickable(false);
        nightToggle.setOnClickListener(this);

        // The poem tab starts selected; other buttons keep their layout default until
        // selectTabButton runs.
        shiciButton.setSelect(true);
        // The toggle's checked state and the row's icon both mirror the stored night mode setting.
        boolean nightMode = SettingsProvider.isNightMode(getActivity());
        if (nightMode) {
            nightToggle.setChecked(true);
            nightButton.setDrawableLeft(getActivity().getResources().getDrawable(R.drawable.night_theme_icon));
        } else {
            nightToggle.setChecked(false);
            nightButton.setDrawableLeft(getActivity().getResources().getDrawable(R.drawable.day_theme_icon));
        }

        // Every tab button must be added here, or selectTabButton will never deselect it.
        tabButtons.add(readListButton);
        tabButtons.add(downloadButton);
        tabButtons.add(messageButton);
        tabButtons.add(shiciButton);
        tabButtons.add(chasheButton);
        tabButtons.add(tishiButton);
        tabButtons.add(eventButton);
        tabButtons.add(settingButton);

        portraitView = (CircleImageView) contentView.findViewById(R.id.side_bar_portrait);
        portraitView.setOnClickListener(this);
        nicknameView = (TextView) contentView.findViewById(R.id.side_bar_nickname);
        nicknameView.setOnClickListener(this);
        fansView = (TextView) contentView.findViewById(R.id.side_bar_fans);
        focusView = (TextView) contentView.findViewById(R.id.side_bar_focus);
        fansView.setOnClickListener(this);
        focusView.setOnClickListener(this);

        accountManager = UserManager.getInstance(getActivity().getApplicationContext());
        registerReceivers();
        SettingsNotifier.getInstance().addObserver(this);
        // Same view set as in update(); keep both lists in step when adding a menu entry.
        FontUtils.applyFont(getActivity(), readListButton.getSelectableTextView(), downloadButton.getSelectableTextView(),
                messageButton.getSelectableTextView(), shiciButton.getSelectableTextView(), chasheButton.getSelectableTextView(),
                tishiButton.getSelectableTextView(), eventButton.getSelectableTextView(), settingButton.getSelectableTextView(), nightButton.getSelectableTextView(), nicknameView,
                fansView, focusView);
        // Labels start in traditional characters when the device preference asks for them;
        // update() chooses again when settings change.
        if (NetworkUtils2.isTraditionalChinese(getActivity())) {
            setMenuLabels(true);
        } else {
            setMenuLabels(false);
        }
        // Config must load before visibility is decided, because the button is shown only for a
        // non-empty event URL.
        loadEventConfig();
        updateEventButtonVisibility();

        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The header is filled from cached account data first, and loadUserInfo then refreshes it
        // from the server; loadMessageCount runs whether or not the user is logged in.
        refreshUserHeader();
        loadUserInfo();
        loadMessageCount();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the host does not implement the listener, tabListener stays null and tab clicks only
        // change the highlight.
        if (activity instanceof OnTabSelectedListener) {
            tabListener = (OnTabSelectedListener) activity;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The push token is sent on every activity creation, and its result is not handled.
        uploadUmengToken();
        // Replays the deferred BBS switch through performClick, so it takes the same path as a
        // user tap: highlight, listener call, event log and drawer close. If there is no listener,
        // the flag stays set.
        if (pendingSelectTab && tabListener != null) {
            chasheButton.performClick();
            pendingSelectTab = false;
        }
    }

    public void setDrawerLayout(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    /**
     * Lets the host ask for the BBS tab before the fragment is ready; the request is served in
     * onActivityCreated, and only if the host is a listener.
     */
    public void markPendingSelectTab() {
        pendingSelectTab = true;
    }

    private void loadEventConfig() {
        final String KEY = "event_";
        // The config key is "event_" followed by the install channel: for example, channel "abc"
        // gives key "event_abc", and the value found under that key becomes eventUrl.
        String channel = DeviceUtils.getChannel(getContext());
        String id = KEY + channel;
        eventUrl = OnlineConfigAgent.getInstance().getConfigParams(getContext(), id);
    }

    private void updateEventButtonVisibility() {
        if (!TextUtils.isEmpty(eventUrl)) {
            eventButton.setVisibility(View.VISIBLE);
        } else {
            eventButton.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the stored portrait into the circle view with the launcher icon as placeholder,
     * whether or not the user is logged in. The nickname is only overwritten when logged in, so a
     * logged-out header keeps whatever text it had.
     */
    private void refreshUserHeader() {
        ImageLoader.getInstance(getActivity().getApplicationContext()).loadCircleImage(accountManager.getUserInfo().getPortrait(), portraitView,
                R.drawable.ic_launcher);
        if (accountManager.isLoggedIn()) {
            nicknameView.setText(accountManager.getUserInfo().getNickname());
        }
    }

    /**
     * Sends the stored push token as query parameters umengToken and type=android. Nothing is sent
     * when no token is stored, and both success and failure callbacks do nothing.
     */
    private void uploadUmengToken() {
        String umengToken = PushTokenHolder.getPushToken(getActivity().getApplicationContext());
        if (!TextUtils.isEmpty(umengToken)) {
            String absolutePath = "http://forum.example/" + UMENG_TOKEN_PATH;
            String url = UrlBuilder.appendParam(absolutePath, "umengToken", umengToken);
            url = UrlBuilder.appendParam(url, "type", "android");
            LowPriorityRequest tokenRequest = new LowPriorityRequest(url, new Response.Listener<BasicResp>() {
                @Override
                public void onResponse(BasicResp response) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            // All of this fragment's requests share requestTag, so Volley can cancel them together
            // by that tag.
            tokenRequest.setTag(requestTag);
            tokenRequest.addToQueue();
        }
    }

    private void loadUserInfo() {
        // The profile is fetched only when logged in; a logged-out user never triggers the
        // request.
        if (accountManager.isLoggedIn()) {
            String absolutePath = "http://forum.example/" + MINE_INFO_PATH;
            MineInfoRequest mineInfoRequest = new MineInfoRequest(absolutePath, new Response.Listener<MineInfoRet>() {
                @Override
                public void onResponse(MineInfoRet response) {
                    if (response != null) {
                        // When the status is -597, the local account is logged out if it is still
                        // marked logged in, and the header is reset in either case.
                        if (response.getStatus() == -597) {
                            if (accountManager.isLoggedIn()) {
                                accountManager.logout();
                            }
                            onLogout();
                        } else {
                            NetUser user = response.getData();
                            if (user != null) {
                                UserInfo userInfo = accountManager.getUserInfo();
                                userInfo.setGender(user.getGender());
                                userInfo.setBirthday(user.getBirthday());
                                userInfo.setPortrait(user.getPortrait());
                                // A server type of 2 is copied to the local profile. Any other
                                // server type turns a local 2 into 1 and leaves other local values
                                // alone: for example, server 3 with local 2 gives 1, while server
                                // 3 with local 0 stays 0.
                                if (user.getType() == 2) {
                                    if (userInfo.getType() != 2) {
                                        userInfo.setType(2);
                                    }
                                } else {
                                    if (userInfo.getType() == 2) {
                                        userInfo.setType(1);
                                    }
                                }
                                userInfo.setApproveAuth(user.getApproveAuth());
                                userInfo.setGroupAuth(user.getGroupAuth());

                                // The profile is saved before the views are updated, so the stored
                                // profile matches what the header shows.
                                userInfo.save();
                                nicknameView.setText(user.getNickname());
                                // Counts are inserted as text into the localized templates; for
                                // example, 12 fans becomes "12" inside the fans string.
                                String fans = String.format(getString(R.string.bbs_mine_info_fans), String.valueOf(user.getFans()));
                                fansView.setText(fans);
                                String follow = String.format(getString(R.string.bbs_mine_info_focus), String.valueOf(user.getFollow()));
                                focusView.setText(follow);
                            }
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // This guard is needed because the reply can arrive after the fragment has
                    // left its activity.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.network_disabled, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Caching is disabled, so every call returns the current server profile.
            mineInfoRequest.setShouldCache(false);
            mineInfoRequest.setTag(requestTag);
            mineInfoRequest.addToQueue();
        }
    }

    /**
     * Refreshes the message badge: it is shown when the count excluding topic replies is above 0
     * and hidden at 0 or below. A null response or null data leaves the badge as it was, and
     * errors are ignored.
     */
    private void loadMessageCount() {
        String absolutePath = "http://forum.example/" + MSG_INFO_PATH;
        MessageCountRequest messageCountRequest = new MessageCountRequest(absolutePath, new Response.Listener<MessageCountRet>() {
            @Override
            public void onResponse(MessageCountRet response) {
                if (response != null) {
                    messageCount = response.getData();
                    if (messageCount != null) {
                        if (messageCount.getCountWithoutTopicReply() > 0) {
                            messageButton.showBadge();
                        } else {
                            messageButton.hideBadge();
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        messageCountRequest.setTag(requestTag);
        messageCountRequest.addToQueue();
    }

    @Override
    public void onClick(View v) {
        // One dispatcher handles every clickable view; a case that returns early skips the drawer
        // close at the end.
        switch (v.getId()) {
            case R.id.side_bar_read_list_btn:
                ErrorLogger.logEvent(getContext(), "sidebar_readlist_click");
                // Opening the read list is refused while favorites data is loading or syncing, and
                // a toast explains why.
                if (SyncManager.getInstance(getContext()).isDataLoading() || SyncManager.getInstance(getContext()).isSyncing()) {
                    Toast.makeText(getContext(), R.string.sync_sync_is_doing, Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(new Intent(getActivity(), PoemReadListActivity.class));
                }
                break;
            case R.id.side_bar_download_btn:
                ErrorLogger.logEvent(getActivity().getApplicationContext(), "sidebar_audio_download_click");
                startActivity(new Intent(getActivity(), AudioDownloadActivity.class));
                break;
            case R.id.side_bar_message_btn:
                // Logged-out users are sent to login instead; the early return leaves the drawer
                // open.
                if (!accountManager.isLoggedIn()) {
                    openLogin();
                    return;
                }
                // The badge is cleared as soon as the screen opens. The counts are passed along
                // once and then dropped, so the next open carries no counts until loadMessageCount
                // runs again.
                messageButton.hideBadge();
                ErrorLogger.logEvent(getActivity(), "bbs_user_center_message_item");
                Intent intent = new Intent(getActivity(), MineMessageActivity.class);
                if (messageCount != null) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("bbs_param_parcel_msg_count", messageCount);
                    intent.putExtras(bundle);
                }
                startActivity(intent);
                messageCount = null;
                break;
            case R.id.side_bar_shici_btn:
                ErrorLogger.logEvent(getActivity(), "sidebar_shici_click");
                selectTabButton(shiciButton);
                if (tabListener != null) {
                    tabListener.onTabSelected(TAB_POEM);
                }
                break;
            case R.id.side_bar_chashe_btn:
                selectTabButton(chasheButton);
                if (tabListener != null) {
                    tabListener.onTabSelected(TAB_BBS);
                }
                ErrorLogger.logEvent(getActivity().getApplicationContext(), "side_entrance_bbs");
                break;
            case R.id.side_bar_tishi_btn:
                ErrorLogger.logEvent(getActivity().getApplicationContext(), "make_poem_click");
                startActivity(new Intent(getActivity(), MakePoemTemplateActivity.class));
                break;
            case R.id.side_bar_event_btn:
                startActivity(new Intent(getActivity(), EventActivity.class).putExtra("url",eventUrl));
                break;
            case R.id.side_bar_setting_btn:
                // CLEAR_TOP brings back an existing settings screen in the task rather than
                // stacking a new one on top.
                startActivity(new Intent(getActivity(), SettingActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            // The header row, portrait and nickname share one action: the profile screen when
            // logged in, login otherwise.
            case R.id.userinfo_layout:
            case R.id.side_bar_portrait:
            case R.id.side_bar_nickname:
                if (accountManager.isLoggedIn()) {
                    startActivity(new Intent(getActivity(), MineInfoActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
                ErrorLogger.logEvent(getContext(), "bbs_main_portrait");
                break;
            case R.id.side_bar_fans: {
                if (accountManager.isLoggedIn()) {
                    Intent friendIntent = new Intent(getActivity(), BBSFriendRelateActivity.class);
                    // The list type tells the shared friend-list screen which relation to show;
                    // the fans and focus cases differ only in this extra.
                    friendIntent.putExtra("bbs_param_list_type", MineInfoActivity.LIST_TYPE_FANS);
                    startActivity(friendIntent);
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
                break;
            }
            case R.id.side_bar_focus: {
                if (accountManager.isLoggedIn()) {
                    Intent friendIntent = new Intent(getActivity(), BBSFriendRelateActivity.class);
                    friendIntent.putExtra("bbs_param_list_type", MineInfoActivity.LIST_TYPE_FOCUS);
                    startActivity(friendIntent);
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
                break;
            }
            case R.id.side_bar_night_togglebutton:
                // The stored mode is flipped first. The animation screen starts only when that
                // call returns true and ThemeChecker allows a switch in that direction; otherwise
                // only the setting changes.
                boolean nightMode = SettingsProvider.isNightMode(getActivity());
                boolean autoSwitchEnabled = false;
                if (nightMode) {
                    autoSwitchEnabled = SettingsProvider.setNightMode(getActivity(), false) && ThemeChecker.canSwitchToDay();
                } else {
                    autoSwitchEnabled = SettingsProvider.setNightMode(getActivity(), true) && ThemeChecker.canSwitchToNight();
                }
                if (autoSwitchEnabled) {
                    Intent nightModeIntent = new Intent(getActivity(), NightModeAnimationActivity.class);
                    // The extra carries the mode from before the flip, so true means the switch
                    // goes from night to day.
                    nightModeIntent.putExtra("param_poem_night_mode", nightMode);
                    startActivity(nightModeIntent);
                    // The current activity finishes and the animation screen takes its place with
                    // a slide-in-from-right transition.
                    getActivity().finish();
                    getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
                ErrorLogger.logEvent(getContext(), "sidebar_night_mode_click");
                break;
            default:
                break;
        }
        // Every case reaches this line except the early return for logged-out message clicks.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    /**
     * Selects the given button and clears every other member of tabButtons. A button that is not
     * in the list still gets selected, and all listed buttons are cleared.
     */
    private void selectTabButton(SelectableTextButton button) {
        button.setSelect(true);
        for (SelectableTextButton b : tabButtons) {
            if (!b.equals(button)) {
                b.setSelect(false);
            }
        }
    }

    /**
     * Shows the thumbnail portrait and cached nickname straight away, then refreshes the profile
     * and unread counts from the server; an empty nickname keeps the current text.
     */
    private void onLoginSuccess() {
        showPortrait(true);
        UserInfo userInfo = accountManager.getUserInfo();
        if (userInfo != null && !TextUtils.isEmpty(userInfo.getNickname())) {
            nicknameView.setText(userInfo.getNickname());
        }
        loadUserInfo();
        loadMessageCount();
    }

    /**
     * Resets the header to its logged-out look: placeholder icon, the edit-nickname prompt, and
     * both counts formatted with "0". Account state is not changed here.
     */
    private void onLogout() {
        showPortrait(false);
        nicknameView.setText(R.string.bbs_edit_nickname);
        String fans = String.format(getString(R.string.bbs_mine_info_fans), "0");
        fansView.setText(fans);
        String follow = String.format(getString(R.string.bbs_mine_info_focus), "0");
        focusView.setText(follow);
    }

    private void showPortrait(boolean show) {
        if (show) {
            // addThumbnailSuffix turns the stored portrait address into its thumbnail form before
            // it is loaded.
            String url = ImageLoader.addThumbnailSuffix(accountManager.getUserInfo().getPortrait());
            ImageLoader.getInstance(getActivity().getApplicationContext()).loadCircleImage(url, portraitView, R.drawable.ic_launcher);
        } else {
            portraitView.setImageResource(R.drawable.ic_launcher);
        }
    }

    /**
     * Loads a portrait only from the image cache by key; used when a broadcast reports a changed
     * portrait.
     */
    private void loadPortraitFromUrl(String url) {
        ImageLoader.getInstance(getActivity().getApplicationContext()).loadCircleFromCache(url, portraitView, R.drawable.ic_launcher);
    }

    /**
     * Login and profile actions arrive through the app-local broadcast manager, while message and
     * authority actions use a receiver on the activity. unregisterReceivers must use the same two
     * channels.
     */
    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.kk.poem.action.broadcast_bbs_login_success");
        intentFilter.addAction("com.kk.poem.action.broadcast_bbs_logout");
        intentFilter.addAction("com.kk.poem.action.broadcast_refresh_user_info");
        intentFilter.addAction("com.kk.poem.action.broadcast_refresh_user_info_portrait");
        loginStateReceiver = new LoginStateReceiver();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(loginStateReceiver, intentFilter);

        IntentFilter userEventFilter = new IntentFilter();
        userEventFilter.addAction("com.kk.poem.action.broadcast_bbs_new_message");
        userEventFilter.addAction("com.kk.poem.action.broadcast_bbs_user_with_authority");
        userEventFilter.addAction("com.kk.poem.action.broadcast_bbs_user_without_authority");
        userEventReceiver = new UserEventReceiver();
        getActivity().registerReceiver(userEventReceiver, userEventFilter);
    }

    /**
     * The null checks cover teardown before registration. This method calls getActivity, so it
     * must run while the fragment is still attached.
     */
    private void unregisterReceivers() {
        if (loginStateReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(loginStateReceiver);
        }
        if (userEventReceiver != null) {
            getActivity().unregisterReceiver(userEventReceiver);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        FontUtils.applyFont(getActivity(), readListButton.getSelectableTextView(), downloadButton.getSelectableTextView(),
                messageButton.getSelectableTextView(), shiciButton.getSelectableTextView(), chasheButton.getSelectableTextView(),
                tishiButton.getSelectableTextView(), eventButton.getSelectableTextView(), settingButton.getSelectableTextView(), nightButton.getSelectableTextView(), nicknameView,
                fansView, focusView);
        SettingsNotifier.ThemeState state = (SettingsNotifier.ThemeState) data;
        if (state.getMode() == 1) {
            setMenuLabels(true);
        } else {
            setMenuLabels(false);
        }
    }

    /**
     * Reads each label from resources and, when traditional is true, converts it with
     * textConverter before setting it; the night row's label is not included.
     */
    private void setMenuLabels(boolean traditional) {
        String favText = getString(R.string.slid_fav);
        String downloadText = getString(R.string.user_download);
        String msgText = getString(R.string.bbs_mine_message);
        String shiciText = getString(R.string.poem_shici);
        String chasheText = getString(R.string.chashe);
        String poemText = getString(R.string.slide_make_poem);
        String eventText = getString(R.string.slide_event);
        String settingText = getString(R.string.system_setting);
        if (traditional) {
            favText = textConverter.toTraditional(favText);
            downloadText = textConverter.toTraditional(downloadText);
            msgText = textConverter.toTraditional(msgText);
            shiciText = textConverter.toTraditional(shiciText);
            chasheText = textConverter.toTraditional(chasheText);
            poemText = textConverter.toTraditional(poemText);
            eventText = textConverter.toTraditional(eventText);
            settingText = textConverter.toTraditional(settingText);
        }
        readListButton.setText(favText);
        downloadButton.setText(downloadText);
        messageButton.setText(msgText);
        shiciButton.setText(shiciText);
        chasheButton.setText(chasheText);
        tishiButton.setText(poemText);
        eventButton.setText(eventText);
        settingButton.setText(settingText);
    }

    private void openLogin() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        // The close flag extra goes to the login screen; the header's own login path starts it
        // without this extra.
        intent.putExtra("bbs_param_login_close_flag", true);
        getActivity().startActivity(intent);
    }

    /**
     * Undoes the registrations from onCreateView, so a recreated view does not add a second set of
     * receivers and a second observer.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterReceivers();
        SettingsNotifier.getInstance().deleteObserver(this);
    }

    /**
     * Unknown actions are ignored. A portrait refresh needs a non-empty image key extra; without
     * one, nothing happens.
     */
    private class LoginStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.kk.poem.action.broadcast_bbs_login_success")) {
                onLoginSuccess();
            } else if (action.equals("com.kk.poem.action.broadcast_bbs_logout")) {
                onLogout();
            } else if (action.equals("com.kk.poem.action.broadcast_refresh_user_info_portrait")) {
                String imageKey = intent.getStringExtra("bbs_param_image_key");
                if (!TextUtils.isEmpty(imageKey)) {
                    loadPortraitFromUrl(imageKey);
                }
            } else if (action.equals("com.kk.poem.action.broadcast_refresh_user_info")) {
                refreshUserHeader();
            }
        }
    }

    /**
     * A new-message broadcast refreshes counts only when logged in. Either authority broadcast
     * reloads the profile, which does nothing when logged out.
     */
    private class UserEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.kk.poem.action.broadcast_bbs_new_message")) {
                if (accountManager != null && accountManager.isLoggedIn()) {
                    loadMessageCount();
                }
            } else if (action.equals("com.kk.poem.action.broadcast_bbs_user_with_authority")
                    || action.equals("com.kk.poem.action.broadcast_bbs_user_without_authority")) {
                loadUserInfo();
            }
        }
    }

    /**
     * Implemented by the hosting activity to switch its main content; it receives TAB_POEM or
     * TAB_BBS.
     */
    public interface OnTabSelectedListener {

        void onTabSelected(int tab);
    }
}
