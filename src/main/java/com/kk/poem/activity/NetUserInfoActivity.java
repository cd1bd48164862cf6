/*
 * Shows another forum user's profile. The user id, nickname, portrait address and optional
 * group-apply id come from the launching intent and fill the header at once. When the network is
 * available, one profile request then overwrites the nickname, badges, fan and follow counts,
 * tags, follow state and portrait. followStatus is set by that response and by each follow or
 * unfollow reply, and it decides which endpoint the next tap of the follow button calls. Every
 * request carries requestTag so onDestroy can cancel them together, and labels pass through
 * textConverter when the device uses traditional Chinese.
 */
package com.kk.poem.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.poem.R;
import com.kk.poem.account.UserManager;
import com.kk.poem.image.ImageLoader;
import com.kk.poem.image.RequestQueues;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.net.netbean.BasicResp;
import com.kk.poem.net.netbean.NetUser;
import com.kk.poem.net.netbean.NetUserInfoRet;
import com.kk.poem.net.request.BasicSecondRequest;
import com.kk.poem.net.request.NetUserInfoRequest;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.DebugCheck;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.StoragePaths;
import com.kk.poem.util.UrlBuilder;
import com.kk.poem.view.CircleImageView;
import com.kk.poem.view.ConfirmDialog;
import com.kk.poem.view.MineInfoItemView;

import java.io.IOException;

public class NetUserInfoActivity extends BaseFragmentActivity implements View.OnClickListener {

    private static final String TAG = "NetUserInfo";
    /**
     * Endpoint paths are appended to the forum base address, and each request then adds its own
     * query parameters through UrlBuilder.appendParam.
     */
    private static final String USER_INFO_PATH = "api/profile/userInfo.do";
    private static final String FOLLOW_PATH = "api/profile/follow.do";
    private static final String UNFOLLOW_PATH = "api/profile/unfollow.do";
    private static final String APPROVE_JOIN_GROUP_PATH = "api/im/approveJoinGroup.do";
    private static final String REPORT_PATH = "api/im/report.do";
    private static final String IS_SUP_IM_PATH = "api/im/isSupIm.do";
    //2 followed, 4 following each other, otherwise not followed
    private int followStatus;
    /**
     * Non-empty only when the screen is opened from a join-group application. Its presence sets
     * fromGroupApply, and it is sent as applyId when the application is approved or refused.
     */
    private String groupApplyId;
    /**
     * Id of the profiled user taken from the intent. It is sent as fuid, uid or tuid depending on
     * the endpoint, and it is passed to the topic, group, fan and follow screens.
     */
    private String userId;
    /**
     * Null until a profile response arrives with data. Once it is set, openUserDisplay,
     * openPoetryList and openRecordList use it in place of the raw intent values.
     */
    private NetUser netUser;
    /**
     * Starts as the intent value and is replaced by the server's nickname when the profile loads.
     */
    private String nickname;
    private boolean fromConversation;
    private boolean fromGroupApply;
    private View agreeJoinGroupLayout;
    private View followLayout;
    private TextView followButton;
    private TextView reportButton;
    private TextView chatStartButton;
    private Button refuseJoinGroupButton;
    private Button agreeJoinGroupButton;
    /**
     * Starts as the intent value and is replaced by the profile's portrait. The thumbnail form is
     * loaded into portraitView, while openPortrait passes this unmodified address.
     */
    private String portraitUrl;
    private TextView nicknameView;
    private TextView barNicknameView;
    private TextView descView;
    private TextView tagView;
    private CircleImageView portraitView;
    /**
     * Decided once in onCreate, before initViews runs. When true, the formatted counts and item
     * labels are passed through textConverter before display.
     */
    private boolean traditionalChinese;
    private ChineseConverter textConverter;
    private TextView fansButton;
    private TextView focusCountButton;
    /**
     * Identity-only object attached to every request this screen sends. A single cancelAll in
     * onDestroy can then drop them all without touching requests from other screens.
     */
    private Object requestTag = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_netuser_info);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        userId = getIntent().getStringExtra("bbs_param_user_id");
        nickname = getIntent().getStringExtra("bbs_param_user_nickname");
        portraitUrl = getIntent().getStringExtra("bbs_param_user_portrait");
        // Set only for a join-group application; its emptiness decides fromGroupApply just below.
        groupApplyId = getIntent().getStringExtra("bbs_param_from_group_apply_id");
        fromConversation = getIntent().getBooleanExtra("bbs_param_from_conversation", false);
        // Must be derived before initViews, which reads fromGroupApply to choose between the
        // approval layout and the follow layout.
        if (!TextUtils.isEmpty(groupApplyId)) {
            fromGroupApply = true;
        }
        // The dictionary is loaded before initViews because initViews already converts labels. A
        // load failure is logged with the file name and line of onCreate's own stack frame, and
        // setup continues.
        textConverter = ChineseConverter.getInstance(getApplicationContext());
        try {
            textConverter.loadDictionary();
        } catch (IOException e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorLogger.logError(element.getFileName() + ":" + element.getLineNumber(), e.toString());
        }
        // Must be settled before initViews, which reads this flag for every label it converts.
        if (NetworkUtils2.isTraditionalChinese(getApplicationContext())) {
            traditionalChinese = true;
        } else {
            traditionalChinese = false;
        }
        initViews();
        ActivityTracker.track(this);
        // Without a network the profile is never requested, so the screen keeps the intent values
        // and the zero counts set in initViews.
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            loadUserInfo();
        }
    }

    /**
     * Wires every click target to onClick and seeds placeholder content from the intent values.
     * The profile response overwrites most of it later.
     */
    private void initViews() {
        findViewById(R.id.image_back).setOnClickListener(this);
        followLayout = findViewById(R.id.follow_user_layout);
        agreeJoinGroupLayout = findViewById(R.id.agree_join_group_layout);
        chatStartButton = (TextView) findViewById(R.id.netuser_chat_start_btn);
        chatStartButton.setOnClickListener(this);
        chatStartButton.setVisibility(View.GONE);
        followButton = (TextView) findViewById(R.id.netuser_focus_btn);
        followButton.setOnClickListener(this);
        reportButton = (TextView) findViewById(R.id.netuser_report_btn);
        reportButton.setOnClickListener(this);
        refuseJoinGroupButton = (Button) findViewById(R.id.refuse_join_group_chat_btn);
        agreeJoinGroupButton = (Button) findViewById(R.id.agree_join_group_chat_btn);
        refuseJoinGroupButton.setOnClickListener(this);
        agreeJoinGroupButton.setOnClickListener(this);
        // A pending join-group application replaces the follow, report and chat row with accept
        // and refuse buttons; handleJoinApproval swaps them back after a successful reply.
        if (fromGroupApply) {
            agreeJoinGroupLayout.setVisibility(View.VISIBLE);
            followLayout.setVisibility(View.GONE);
        } else {
            agreeJoinGroupLayout.setVisibility(View.GONE);
            followLayout.setVisibility(View.VISIBLE);
            if (fromConversation) {
                chatStartButton.setVisibility(View.GONE);
            }
        }

        View displayButton = findViewById(R.id.netuser_info_display_btn);
        displayButton.setOnClickListener(this);
        // With a translucent status bar the content runs under it, so the display button is pushed
        // down by the status-bar height. It is padded only when that height is known to be
        // positive.
        if (StoragePaths.translucentStatusBar || DeviceUtils.supportsTranslucentStatus() || Build.VERSION.SDK_INT >= 23) {
            if (StoragePaths.statusBarHeight > 0) {
                displayButton.setPadding(0, StoragePaths.statusBarHeight, 0, 0);
            }
        }
        barNicknameView = (TextView) findViewById(R.id.netuser_bar_nickname);
        nicknameView = (TextView) findViewById(R.id.netuser_nickname);
        descView = (TextView) findViewById(R.id.netuser_desc);
        tagView = (TextView) findViewById(R.id.netuser_tag);
        portraitView = (CircleImageView) findViewById(R.id.netuser_portrait);
        fansButton = (TextView) findViewById(R.id.netuser_info_fans_btn);
        focusCountButton = (TextView) findViewById(R.id.netuser_info_focus_btn);
        fansButton.setOnClickListener(this);
        focusCountButton.setOnClickListener(this);
        // Counts start at 0 through the same format strings the profile response uses, so the
        // layout is filled while the request is in flight.
        String fansStr = String.format(getString(R.string.bbs_mine_info_fans), Integer.toString(0));
        if (traditionalChinese) {
            fansStr = textConverter.toTraditional(fansStr);
        }
        fansButton.setText(fansStr);
        String focusStr = String.format(getString(R.string.bbs_mine_info_focus), Integer.toString(0));
        if (traditionalChinese) {
            focusStr = textConverter.toTraditional(focusStr);
        }
        focusCountButton.setText(focusStr);
        MineInfoItemView topicButton = (MineInfoItemView) findViewById(R.id.netuser_topic_btn);
        MineInfoItemView groupButton = (MineInfoItemView) findViewById(R.id.netuser_group_btn);
        MineInfoItemView poetryButton = (MineInfoItemView) findViewById(R.id.netuser_poetry_btn);
        MineInfoItemView recordButton = (MineInfoItemView) findViewById(R.id.netuser_record_btn);
        nicknameView.setOnClickListener(this);
        portraitView.setOnClickListener(this);
        topicButton.setOnClickListener(this);
        groupButton.setOnClickListener(this);
        poetryButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);

        // Item labels are converted only in traditional mode; otherwise the texts already in the
        // layout stay.
        if (traditionalChinese) {
            String topic = getString(R.string.bbs_netuser_topic);
            String group = getString(R.string.bbs_netuser_group);
            String poetry = getString(R.string.bbs_netuser_poetry);
            String record = getString(R.string.netuser_record_text);
            String topicTraditional = textConverter.toTraditional(topic);
            String groupTraditional = textConverter.toTraditional(group);
            String poetryTraditional = textConverter.toTraditional(poetry);
            String recordTraditional = textConverter.toTraditional(record);
            topicButton.setText(topicTraditional);
            groupButton.setText(groupTraditional);
            poetryButton.setText(poetryTraditional);
            recordButton.setText(recordTraditional);
        }

        // An empty or missing nickname extra leaves the layout's own text until the profile
        // arrives.
        if (!TextUtils.isEmpty(nickname)) {
            nicknameView.setText(nickname);
        }
        //start loading the portrait before the network info arrives
        String thumbPortrait = ImageLoader.addThumbnailSuffix(portraitUrl);
        ImageLoader.getInstance(getApplicationContext()).loadCircleImage(thumbPortrait, portraitView, R.drawable.ic_launcher);

        // The font is also applied to the inner text views of the four item rows, not just to the
        // plain TextViews.
        FontUtils.applyFont(getApplicationContext(), barNicknameView, nicknameView, fansButton, focusCountButton, descView, tagView, chatStartButton, followButton, reportButton, topicButton.getItemTextView(), groupButton.getItemTextView(), poetryButton.getItemTextView(), recordButton.getItemTextView());
    }

    /**
     * Returns false, which goes with the manual status-bar padding applied to the display button
     * in initViews.
     */
    @Override
    protected boolean fitsSystemWindows() {
        return false;
    }

    @Override
    protected void updateImmersiveMode() {
        super.setImmersiveMode(false);
    }

    /**
     * Requests the profile by fuid. Only a non-null response with non-null data changes the
     * screen; every field is then refreshed in place on the already-built views.
     */
    private void loadUserInfo() {
        String url = "http://forum.example/" + USER_INFO_PATH;
        url = UrlBuilder.appendParam(url, "fuid", userId);
        NetUserInfoRequest request = new NetUserInfoRequest(url, new Response.Listener<NetUserInfoRet>() {

            @Override
            public void onResponse(NetUserInfoRet response) {
                if (response != null) {
                    netUser = response.getData();
                    if (netUser != null) {
                        nickname = netUser.getNickname();
                        nicknameView.setText(nickname);
                        // An approveAuth of 2 shows the approval badge text in descView.
                        if (netUser.getApproveAuth() == 2) {
                            descView.setVisibility(View.VISIBLE);
                            descView.setText(R.string.bbs_mine_approve_auth);
                        }
                        // A positive group count makes descView show both badges when both apply.
                        // For example, approveAuth 2 and groupCount 3 give the approval text, then
                        // "/", then the group text. approveAuth 1 with groupCount 0 leaves
                        // descView untouched.
                        if (netUser.getGroupCount() > 0) {
                            descView.setVisibility(View.VISIBLE);
                            if (netUser.getApproveAuth() == 2) {
                                String temp = getString(R.string.bbs_mine_approve_auth) + "/" + getString(R.string.bbs_mine_group_auth);
                                descView.setText(temp);
                            } else {
                                descView.setText(R.string.bbs_mine_group_auth);
                            }
                        }

                        // Counts are put into the format resources as strings. For example, a fans
                        // value of 12 is formatted with "12" and then converted when
                        // traditionalChinese is set.
                        String fansStr = String.format(getString(R.string.bbs_mine_info_fans), "" + netUser.getFans());
                        if (traditionalChinese) {
                            fansStr = textConverter.toTraditional(fansStr);
                        }
                        fansButton.setText(fansStr);
                        String focusStr = String.format(getString(R.string.bbs_mine_info_focus), "" + netUser.getFollow());
                        if (traditionalChinese) {
                            focusStr = textConverter.toTraditional(focusStr);
                        }
                        focusCountButton.setText(focusStr);
                        // Tags are shown only when non-empty; otherwise tagView keeps its layout
                        // visibility.
                        if (!TextUtils.isEmpty(netUser.getTags())) {
                            tagView.setVisibility(View.VISIBLE);
                            tagView.setText(netUser.getTags());
                        }
                        // The status from the server becomes the state that toggleFollow reads to
                        // choose between follow and unfollow. Each branch below styles the button
                        // to match: 2 is already followed, 4 is mutual, and anything else offers
                        // to follow.
                        followStatus = netUser.getFollowStatus();
                        Drawable drawable;
                        if (followStatus == 2) {
                            drawable = getResources().getDrawable(
                                    R.drawable.im_btn_follow_already_slt);
                            // setCompoundDrawables draws with the drawable's existing bounds, so
                            // the bounds are set to its minimum size first; without this the icon
                            // would not appear at its natural size.
                            drawable.setBounds(0, 0,
                                    drawable.getMinimumWidth(),
                                    drawable.getMinimumHeight());
                            followButton.setCompoundDrawables(null, drawable,
                                    null, null);
                            followButton.setText(R.string.bbs_focus_already);
                        } else if (followStatus == 4) {
                            drawable = getResources().getDrawable(
                                    R.drawable.im_btn_follow_eachother_slt);
                            drawable.setBounds(0, 0,
                                    drawable.getMinimumWidth(),
                                    drawable.getMinimumHeight());
                            followButton.setCompoundDrawables(null, drawable,
                                    null, null);
                            followButton.setText(R.string.bbs_focus_eachother);
                        } else {
                            drawable = getResources().getDrawable(
                                    R.drawable.im_btn_follow_add_slt);
                            drawable.setBounds(0, 0,
                                    drawable.getMinimumWidth(),
                                    drawable.getMinimumHeight());
                            followButton.setCompoundDrawables(null, drawable,
                                    null, null);
                            followButton.setText(R.string.bbs_focus);
                        }
                        // The server portrait replaces the intent one, and its thumbnail is loaded
                        // again into the same view.
                        portraitUrl = netUser.getPortrait();
                        String thumbPortrait = ImageLoader.addThumbnailSuffix(portraitUrl);
                        ImageLoader.getInstance(getApplicationContext()).loadCircleImage(thumbPortrait, portraitView, R.drawable.ic_launcher);
                    }
                }
            }
        }, new Response.ErrorListener() {

            // On a failed request the screen keeps the values shown from the intent.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // Not cached, so every visit fetches current follow state and counts rather than a stored
        // reply.
        request.setShouldCache(false);
        request.setTag(requestTag);
        request.addToQueue();
    }

    private void loadChatPermission() {
        String url = "http://forum.example/" + IS_SUP_IM_PATH;
        url = UrlBuilder.appendParam(url, "uid", userId);
        BasicSecondRequest request = new BasicSecondRequest(url, new Response.Listener<BasicResp>() {

            @Override
            public void onResponse(BasicResp response) {
                if (response.getStatus() == 200) {
                    Object obj = response.getData();
                    if (obj != null) {
                        try {
                            if (obj instanceof Double && (Double) obj < 1.0 && !fromConversation) {
                                chatStartButton.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        request.setTag(requestTag);
        request.addToQueue();
    }

    @Override
    public void onClick(View v) {
        // Dispatches every registered view by id; ids not listed here reach the debug assertion in
        // the default branch.
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.netuser_chat_start_btn:
                // Starting a chat requires a logged-in account; otherwise the login screen opens
                // instead.
                if (!UserManager.getInstance(getApplicationContext()).isLoggedIn()) {
                    openLogin();
                } else {
                    startChat();
                }
                break;
            case R.id.netuser_report_btn:
                showReportDialog();
                break;
            case R.id.netuser_focus_btn:
                toggleFollow();
                break;
            // The display button and the nickname both open the detailed profile.
            case R.id.netuser_info_display_btn:
            case R.id.netuser_nickname:
                openUserDisplay();
                break;
            case R.id.netuser_topic_btn:
                //open topic page
                openUserTopics();
                break;
            case R.id.netuser_group_btn:
                //open user groups
                if (!TextUtils.isEmpty(userId)) {
                    openUserGroups(userId);
                }
                break;
            case R.id.netuser_poetry_btn:
                //open poem list
                openPoetryList();
                break;
            case R.id.netuser_record_btn:
                //open poem record list
                openRecordList();
                break;
            case R.id.netuser_portrait:
                openPortrait();
                break;
            // The fan and follow lists share one activity and are told apart by the list-type
            // constant from MineInfoActivity.
            case R.id.netuser_info_fans_btn: {
                Intent intent = new Intent(this, BBSFriendRelateActivity.class);
                intent.putExtra("bbs_param_list_type", MineInfoActivity.LIST_TYPE_USER_FANS);
                intent.putExtra("bbs_param_user_id", userId);
                startActivity(intent);
                break;
            }
            case R.id.netuser_info_focus_btn: {
                Intent intent = new Intent(this, BBSFriendRelateActivity.class);
                intent.putExtra("bbs_param_list_type", MineInfoActivity.LIST_TYPE_USER_FOCUS);
                intent.putExtra("bbs_param_user_id", userId);
                startActivity(intent);
                break;
            }
            // Refusing sends op 2 and agreeing sends op 1, the only two values handleJoinApproval
            // accepts.
            case R.id.refuse_join_group_chat_btn:
                handleJoinApproval(2);
                break;
            case R.id.agree_join_group_chat_btn:
                handleJoinApproval(1);
                break;
            default:
                DebugCheck.assertNotReached();
                break;
        }
    }

    private void startChat() {

    }

    /**
     * Reporting happens only from the confirm button; cancelling or dismissing the dialog sends
     * nothing.
     */
    private void showReportDialog() {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage(R.string.confirm_report_user);
        dialog.setCancelable(true);
        dialog.setConfirmText(R.string.yes);
        dialog.setCancelText(R.string.no);
        dialog.setConfirmListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reportUser();
            }
        });
        dialog.show();
    }

    private void reportUser() {
        String reportUrl = "http://forum.example/" + REPORT_PATH;
        String url = UrlBuilder.appendParam(reportUrl, "tuid", userId);
        url = UrlBuilder.appendParam(url, "remark", "");
        BasicSecondRequest request = new BasicSecondRequest(url, new Response.Listener<BasicResp>() {
            @Override
            public void onResponse(BasicResp response) {
                // A status of 200 counts as success. Otherwise the server's message is shown when
                // non-empty, with a generic failure text as the fallback.
                if (response.getStatus() == 200) {
                    showToast(R.string.bbs_report_success);
                } else if (!TextUtils.isEmpty(response.getMessage())) {
                    showToast(response.getMessage());
                } else {
                    showToast(R.string.bbs_report_failed);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showToast(R.string.network_disabled);
            }
        });
        request.setTag(requestTag);
        request.addToQueue();
    }

    private void toggleFollow() {
        String url;
        // Both 2 and 4 count as currently following, so the tap unfollows. Any other value,
        // including the initial 0 before the profile loads, makes the tap follow.
        if (followStatus == 2 || followStatus == 4) {
            //current will unfollow
            url = "http://forum.example/" + UNFOLLOW_PATH;
        } else {
            //current will follow
            url = "http://forum.example/" + FOLLOW_PATH;
        }
        url = UrlBuilder.appendParam(url, "uid", userId);

        BasicSecondRequest request = new BasicSecondRequest(url, new Response.Listener<BasicResp>() {

            @Override
            public void onResponse(BasicResp response) {
                // A status of -597 opens the login screen and leaves followStatus and the button
                // unchanged.
                if (response.getStatus() == -597) {
                    openLogin();
                } else if (response.getStatus() == 200) {
                    // The new state is set locally rather than reloaded. Unfollowing from 2 or 4
                    // sets 1, which later reads as not followed. Following always sets 2, even if
                    // the other user follows back, until the profile is fetched again.
                    if (followStatus == 2 || followStatus == 4) {
                        showToast(R.string.user_no_focus_success);
                        Drawable drawable = getResources().getDrawable(
                                R.drawable.im_btn_follow_add_slt);
                        drawable.setBounds(0, 0,
                                drawable.getMinimumWidth(),
                                drawable.getMinimumHeight());
                        followButton.setCompoundDrawables(null, drawable, null, null);
                        followButton.setText(R.string.bbs_focus);
                        followStatus = 1;
                    } else {
                        showToast(R.string.user_focus_success);
                        Drawable drawable = getResources().getDrawable(
                                R.drawable.im_btn_follow_already_slt);
                        drawable.setBounds(0, 0,
                                drawable.getMinimumWidth(),
                                drawable.getMinimumHeight());
                        followButton.setCompoundDrawables(null, drawable, null, null);
                        followButton.setText(R.string.bbs_focus_already);
                        followStatus = 2;
                    }
                } else {
                    // On failure followStatus has not changed, so the same test picks the matching
                    // failure message.
                    if (followStatus == 2 || followStatus == 4) {
                        showToast(R.string.user_no_focus_fail);
                    } else {
                        showToast(R.string.user_focus_fail);
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showToast(R.string.network_disabled);
            }
        });
        request.setShouldCache(false);
        request.setTag(requestTag);
        request.addToQueue();
    }

    /**
     * action 1 agrees and 2 refuses; any other value only triggers the debug assertion and sends
     * nothing.
     */
    private void handleJoinApproval(final int action) {
        if (action == 1 || action == 2) {
            String url = "http://forum.example/" + APPROVE_JOIN_GROUP_PATH;
            url = UrlBuilder.appendParam(url, "applyId", groupApplyId);
            url = UrlBuilder.appendParam(url, "op", String.valueOf(action));
            BasicSecondRequest request = new BasicSecondRequest(url, new Response.Listener<BasicResp>() {
                @Override
                public void onResponse(BasicResp response) {
                    if (response != null) {
                        if (response.getStatus() == 200) {
                            if (action == 1) {
                                showToast(R.string.agreed);
                            } else if (action == 2) {
                                showToast(R.string.refused);
                            }
                            agreeJoinGroupLayout.setVisibility(View.GONE);
                            followLayout.setVisibility(View.VISIBLE);
                        } else if (!TextUtils.isEmpty(response.getMessage())) {
                            showToast(response.getMessage());
                        } else {
                            showToast(R.string.approve_topic_fail_tips);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showToast(R.string.network_disabled);
                }
            });
            request.setTag(requestTag);
            request.addToQueue();
        } else {
            DebugCheck.assertNotReachedMessage("action error: " + action);
        }
    }

    private void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("bbs_param_login_close_flag", true);
        startActivity(intent);
    }

    private void openUserTopics() {
        Intent intent = new Intent(this, BBSNetUserTopicActivity.class);
        intent.putExtra("bbs_param_user_id", userId);
        startActivity(intent);
    }

    /**
     * Passes the whole loaded user when available; before the profile arrives it passes the three
     * intent values instead.
     */
    private void openUserDisplay() {
        Intent intent = new Intent(this, NetUserDisplayActivity.class);
        Bundle bundle = new Bundle();
        if (netUser != null) {
            bundle.putParcelable("bbs_param_net_user", netUser);
        } else {
            bundle.putString("bbs_param_user_id", userId);
            bundle.putString("bbs_param_user_nickname", nickname);
            bundle.putString("bbs_param_user_portrait", portraitUrl);
        }
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void openUserGroups(String userId) {
        if (!TextUtils.isEmpty(userId)) {
            Intent intent = new Intent(this, NetUserGroupActivity.class);
            intent.putExtra("bbs_param_user_id", userId);
            startActivity(intent);
        }
    }

    private void openPoetryList() {
        Intent intent = new Intent(this, BBSPoetryManagerActivity.class);
        // The server's user id takes priority once loaded, falling back to the id from the intent.
        intent.putExtra("bbs_param_user_id", netUser != null ? netUser.getUserId() : userId);
        startActivity(intent);
    }

    private void openRecordList() {
        Intent intent = new Intent(this, MinePoemRecordListActivity.class);
        intent.putExtra("bbs_param_user_id", netUser != null ? netUser.getUserId() : userId);
        startActivity(intent);
    }

    private void openPortrait() {
        Intent intent = new Intent(this, ScaleImageViewActivity.class);
        intent.putExtra("bbs_param_user_portrait_url", portraitUrl);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // The shared queue may not exist yet, hence the null check. Cancelling by requestTag stops
        // callbacks from reaching the views of this destroyed activity.
        RequestQueue queue = RequestQueues.getExistingQueue();
        if (queue != null) {
            queue.cancelAll(requestTag);
        }
        super.onDestroy();
    }
}
