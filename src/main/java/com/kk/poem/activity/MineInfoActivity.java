/*
 * Shows the signed-in user's profile screen: nickname, auth description, tags, circular portrait,
 * fans and follow counts, and buttons that open related screens. onCreate loads the conversion
 * dictionary and picks the script, builds the views, registers a local broadcast receiver, shows
 * the cached UserInfo at once, then fetches fresh profile data from the server. The server
 * response updates the counts and tags, then writes gender, birthday and portrait back into the
 * shared UserInfo and saves it. The receiver closes the screen on logout, reloads the portrait
 * from cache, or rebinds cached data. onDestroy unregisters the receiver and cancels requests
 * carrying requestTag.
 */
package com.kk.poem.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.poem.R;
import com.kk.poem.account.UserInfo;
import com.kk.poem.account.UserManager;
import com.kk.poem.image.ImageLoader;
import com.kk.poem.image.RequestQueues;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.net.netbean.MineInfoRet;
import com.kk.poem.net.netbean.NetUser;
import com.kk.poem.net.request.MineInfoRequest;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.StoragePaths;
import com.kk.poem.view.CircleImageView;
import com.kk.poem.view.MineInfoItemView;

import java.io.IOException;

public class MineInfoActivity extends BaseFragmentActivity implements
		View.OnClickListener {
	private static final String TAG ="MineInfoActivity";
	private static final String API_MINE_INFO_PATH = "api/profile/myInfo.do";
	public static final String EXTRA_NEW_LOGIN_FLAG = "new_login_flag";

	private View layoutView;
	private TextView titleView;
	private CircleImageView portraitView;
	private TextView nicknameView;
	private TextView descView;
	private TextView tagView;

	private TextView fansView;
	private TextView focusView;

	private MineInfoItemView groupButton;
	private MineInfoItemView topicButton;
	private MineInfoItemView poetryButton;
	private MineInfoItemView recordButton;

	private UserInfoReceiver userInfoReceiver;

	/**
	 * Set once in onCreate before initViews; when true, labels, count strings and auth text built
	 * here go through textConverter.toTraditional before display.
	 */
	private boolean traditionalChinese;

	private ChineseConverter textConverter;
	/**
	 * A new Object per activity instance, so cancelAll in onDestroy drops only this screen's
	 * requests and leaves those of other screens queued.
	 */
	private Object requestTag =new Object();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_info);

		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		textConverter = ChineseConverter.getInstance(getApplicationContext());
		// A dictionary load failure is only logged; onCreate carries on and later toTraditional
		// calls still run.
		try {
			textConverter.loadDictionary();
		} catch (IOException e) {
			// The top frame of a fresh Throwable is this onCreate call, giving a file:line
			// location string for the log entry.
			StackTraceElement s = new Throwable().getStackTrace()[0];
			ErrorLogger.logError(s.getFileName() + ":" + s.getLineNumber(), e.toString());
		}

		if (NetworkUtils2.isTraditionalChinese(getApplicationContext())) {
			traditionalChinese = true;
		} else {
			traditionalChinese = false;
		}

		// Must follow the textConverter and traditionalChinese setup, because initViews reads both
		// to convert its labels.
		initViews();

		ActivityTracker.track(this);

		// Registered before the request goes out, so logout or refresh broadcasts sent while it is
		// pending are still handled.
		registerUserInfoReceiver();

		// Cached data is shown first; requestUserInfo later overwrites the counts and tags when
		// the server answers.
		bindUserInfo();
		requestUserInfo();

		Intent intent = getIntent();
		if (intent != null) {
			boolean newLoginFlag = intent.getBooleanExtra(EXTRA_NEW_LOGIN_FLAG,
					false);
			if (newLoginFlag) {
			}
		}
	}

	private void initViews() {
		layoutView = findViewById(R.id.mine_info_layout);

		// leave room for the status bar
		if ((StoragePaths.translucentStatusBar || DeviceUtils.supportsTranslucentStatus()
			|| Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			&& StoragePaths.statusBarHeight > 0) {
			// Top padding equal to the status bar height keeps content from sitting under a
			// translucent status bar; skipped when the height is 0 or less.
			layoutView.setPadding(0, StoragePaths.statusBarHeight, 0, 0);
		}

		titleView = (TextView) findViewById(R.id.mine_info_title);
		portraitView = (CircleImageView) findViewById(R.id.mine_info_portrait);
		nicknameView = (TextView) findViewById(R.id.mine_info_nickname);
		descView = (TextView) findViewById(R.id.mine_info_user_desc);
		tagView = (TextView) findViewById(R.id.mine_info_user_tag);

		nicknameView.setOnClickListener(this);
		portraitView.setOnClickListener(this);

		topicButton = (MineInfoItemView) findViewById(R.id.mine_topic_btn);
		groupButton = (MineInfoItemView) findViewById(R.id.mine_group_btn);
		poetryButton = (MineInfoItemView) findViewById(R.id.mine_poetry_btn);
		recordButton = (MineInfoItemView) findViewById(R.id.mine_record_btn);
		topicButton.setOnClickListener(this);
		groupButton.setOnClickListener(this);
		poetryButton.setOnClickListener(this);
		recordButton.setOnClickListener(this);

		if (traditionalChinese) {
			String topicLabel = getString(R.string.bbs_mine_topic);
			String group = getString(R.string.bbs_mine_group);
			String poetry = getString(R.string.bbs_mine_poetry);
			String record = getString(R.string.mine_record_text);
			topicLabel = textConverter.toTraditional(topicLabel);
			group = textConverter.toTraditional(group);
			poetry = textConverter.toTraditional(poetry);
			record = textConverter.toTraditional(record);
			topicButton.setText(topicLabel);
			groupButton.setText(group);
			poetryButton.setText(poetry);
			recordButton.setText(record);
		}

		fansView = (TextView) findViewById(R.id.mine_info_fans_btn);
		focusView = (TextView) findViewById(R.id.mine_info_focus_btn);
		fansView.setOnClickListener(this);
		focusView.setOnClickListener(this);

		// Counts start at 0 until the server response arrives, for example the fans format string
		// filled with "0".
		String fansStr = String.format(
			getString(R.string.bbs_mine_info_fans), Integer.toString(0));
		if (traditionalChinese) {
			fansStr = textConverter.toTraditional(fansStr);
		}
		fansView.setText(fansStr);
		String focusStr = String.format(
			getString(R.string.bbs_mine_info_focus), Integer.toString(0));
		if (traditionalChinese) {
			focusStr = textConverter.toTraditional(focusStr);
		}
		focusView.setText(focusStr);

		findViewById(R.id.mine_info_edit_btn).setOnClickListener(this);
		findViewById(R.id.image_back).setOnClickListener(this);

		FontUtils.applyFont(getApplicationContext(), titleView,
			nicknameView, descView, tagView, fansView, focusView,
			topicButton.getItemTextView(), groupButton.getItemTextView(),
			poetryButton.getItemTextView(), recordButton.getItemTextView());
	}

	@Override
	protected boolean fitsSystemWindows() {
		// Returns false; initViews applies the status-bar padding itself.
		return false;
	}

	@Override
	protected void updateImmersiveMode() {
		super.setImmersiveMode(false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		ErrorLogger.logEvent(getApplicationContext(), "bbs_usercenter");
	}

	private void registerUserInfoReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.kk.poem.action.broadcast_bbs_logout");
		filter.addAction("com.kk.poem.action.broadcast_refresh_user_info");
		filter.addAction("com.kk.poem.action.broadcast_refresh_user_info_portrait");
		userInfoReceiver = new UserInfoReceiver();
		LocalBroadcastManager.getInstance(getApplicationContext())
				.registerReceiver(userInfoReceiver, filter);
	}

	private void unregisterUserInfoReceiver() {
		// Null only if onCreate stopped before registerUserInfoReceiver() ran.
		if (userInfoReceiver != null) {
			LocalBroadcastManager.getInstance(getApplicationContext())
					.unregisterReceiver(userInfoReceiver);
		}
	}

	/**
	 * Sends one uncached profile request; the listeners run later and update views directly, which
	 * is why onDestroy cancels requests by requestTag.
	 */
	private void requestUserInfo() {
		String url = "http://bbs.example/api/profile/myInfo.do";
		MineInfoRequest request = new MineInfoRequest(url,
				new Response.Listener<MineInfoRet>() {

					@Override
					public void onResponse(MineInfoRet response) {
						// A null response or null data leaves whatever bindUserInfo displayed.
						if (response != null) {
							NetUser user = response.getData();
							if (user != null) {
								String fansStr = String.format(
										getString(R.string.bbs_mine_info_fans),
										Integer.toString(user.getFans()));
								if (traditionalChinese) {
									fansStr = textConverter.toTraditional(fansStr);
								}
								fansView.setText(fansStr);

								String focusStr = String.format(
										getString(R.string.bbs_mine_info_focus),
										Integer.toString(user.getFollow()));
								if (traditionalChinese) {
									focusStr = textConverter.toTraditional(focusStr);
								}
								focusView.setText(focusStr);

								// An empty tag value from the server keeps the previous tag text
								// and visibility rather than hiding the view.
								if (!TextUtils.isEmpty(user.getTags())) {
									tagView.setVisibility(View.VISIBLE);
									tagView.setText(user.getTags());
								}

								// Only gender, birthday and portrait are copied into the shared
								// UserInfo and saved, so other screens reading UserManager see
								// them; the portrait view here is not reloaded.
								UserInfo info = UserManager
										.getInstance(getApplicationContext()).getUserInfo();
								info.setGender(user.getGender());
								info.setBirthday(user.getBirthday());
								info.setPortrait(user.getPortrait());

								info.save();
							}

						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Any Volley error just shows a toast; the counts keep their last shown
						// values.
						showToast(R.string.network_disabled);

					}
				});

		// With caching off, each call goes to the network instead of returning a stored response.
		request.setShouldCache(false);
		request.setTag(requestTag);
		request.addToQueue();
	}

	/**
	 * Called from onCreate and again on the refresh-user-info broadcast; it reads only the locally
	 * stored UserInfo, never the network.
	 */
	private void bindUserInfo() {
		UserInfo info = UserManager.getInstance(getApplicationContext()).getUserInfo();

		String nickname = info.getNickname();
		nicknameView.setText(nickname);

		// An approve auth value of exactly 2 shows the approve label; other values leave descView
		// as it was.
		if (info.getApproveAuth() == 2) {
			descView.setVisibility(View.VISIBLE);
			String auth = getString(R.string.bbs_mine_approve_auth);
			if (traditionalChinese) {
				auth = textConverter.toTraditional(auth);
			}
			descView.setText(auth);
		}

		// A group auth count above 0 replaces the text: with approveAuth 2 and a count of 3 it
		// shows the approve label, "/", then the group label; without approve auth it shows the
		// group label alone.
		if (info.getGroupAuthCount() > 0) {
			descView.setVisibility(View.VISIBLE);
			if (info.getApproveAuth() == 2) {
				String auth = getString(R.string.bbs_mine_approve_auth);
				auth += "/" + getString(R.string.bbs_mine_group_auth);
				if (traditionalChinese) {
					auth = textConverter.toTraditional(auth);
				}
				descView.setText(auth);
			} else {
				descView.setText(R.string.bbs_mine_group_auth);
			}
		}

		if (!TextUtils.isEmpty(info.getTags())) {
			tagView.setVisibility(View.VISIBLE);
			tagView.setText(info.getTags());
		}

		// Passing null takes the branch that loads the stored portrait URL.
		loadPortrait(null);
	}

	/**
	 * An empty or null key loads the thumbnail form of the stored portrait URL through
	 * loadCircleImage; a non-empty key, as sent with the portrait broadcast, is read with
	 * loadCircleFromCache. Both use ic_launcher as the fallback image.
	 */
	private void loadPortrait(String portraitKey) {
		if (TextUtils.isEmpty(portraitKey)) {
			UserInfo info = UserManager.getInstance(getApplicationContext())
					.getUserInfo();
			String key = ImageLoader.addThumbnailSuffix(info.getPortrait());
			ImageLoader.getInstance(getApplicationContext()).loadCircleImage(
					key, portraitView, R.drawable.ic_launcher);
		} else {
			ImageLoader.getInstance(getApplicationContext()).loadCircleFromCache(
					portraitKey, portraitView, R.drawable.ic_launcher);
		}

	}

	@Override
	public void onClick(View v) {
		// The edit button and the nickname both open MineInfoEditActivity and log the same event;
		// fans and follow pass LIST_TYPE_FANS or LIST_TYPE_FOCUS as "bbs_param_list_type".
		switch (v.getId()) {
		case R.id.mine_info_edit_btn:
			ErrorLogger.logEvent(getApplicationContext(), "bbs_user_center_edit_info");
			Intent editIntent = new Intent(this, MineInfoEditActivity.class);
			startActivity(editIntent);
			break;
		case R.id.mine_info_portrait:
			onPortraitClick();
			break;
		case R.id.mine_info_nickname:
			ErrorLogger.logEvent(getApplicationContext(), "bbs_user_center_edit_info");
			Intent nicknameIntent = new Intent(this, MineInfoEditActivity.class);
			startActivity(nicknameIntent);
			break;
		case R.id.image_back:
			// Closes only this screen; nothing here saves state first.
			finish();
			break;
		case R.id.mine_info_fans_btn:
			Intent fansIntent = new Intent(this, BBSFriendRelateActivity.class);
			fansIntent.putExtra("bbs_param_list_type", LIST_TYPE_FANS);
			startActivity(fansIntent);
			break;
		case R.id.mine_info_focus_btn:
			Intent focusIntent = new Intent(this, BBSFriendRelateActivity.class);
			focusIntent.putExtra("bbs_param_list_type", LIST_TYPE_FOCUS);
			startActivity(focusIntent);
			break;
		case R.id.mine_topic_btn:
			ErrorLogger.logEvent(getApplicationContext(),
					"bbs_user_center_topic_item");
			Intent topicIntent = new Intent(this, BBSMineTopicActivity.class);
			startActivity(topicIntent);
			break;
		case R.id.mine_group_btn:
			ErrorLogger.logEvent(getApplicationContext(),
					"bbs_user_center_group_item");
			Intent groupIntent = new Intent(this, BBSMineGroupActivity.class);
			startActivity(groupIntent);
			break;
		case R.id.mine_poetry_btn:
			ErrorLogger.logEvent(getApplicationContext(),
					"bbs_user_center_poetry_item");
			Intent poetryIntent = new Intent(this,
					BBSPoetryManagerActivity.class);
			startActivity(poetryIntent);
			break;
		case R.id.mine_record_btn:
			ErrorLogger.logEvent(getApplicationContext(),
				"bbs_user_center_record_item");
			Intent recordIntent = new Intent(this,
				MinePoemRecordListActivity.class);
			startActivity(recordIntent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Must run on every destroy, since LocalBroadcastManager otherwise keeps a reference to
		// the receiver and the activity it belongs to.
		unregisterUserInfoReceiver();

		// The shared queue may not exist yet; when it does, cancelling by requestTag keeps the
		// response listener from touching views of a destroyed activity.
		RequestQueue queue = RequestQueues.getExistingQueue();
		if (queue != null) {
			queue.cancelAll(requestTag);
		}
	}

	/**
	 * Runs for the three actions registered in registerUserInfoReceiver; anything else falls
	 * through all branches and does nothing.
	 */
	private class UserInfoReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.kk.poem.action.broadcast_bbs_logout")) {
				finish();
			} else if (action
					.equals("com.kk.poem.action.broadcast_refresh_user_info_portrait")) {
				// A portrait broadcast without a non-empty image key is ignored rather than
				// reloading from the stored URL.
				String portraitKey = intent
						.getStringExtra("bbs_param_image_key");
				if (!TextUtils.isEmpty(portraitKey)) {
					loadPortrait(portraitKey);
				}
			} else if (action.equals("com.kk.poem.action.broadcast_refresh_user_info")) {
				bindUserInfo();
			}
		}

	}

	/**
	 * Passed as "bbs_param_list_type" to BBSFriendRelateActivity to choose between the fans list
	 * and the follow list, of the user or (13, 14) of another user.
	 */
	public static final int LIST_TYPE_FANS = 10;
	public static final int LIST_TYPE_FOCUS = 11;

	/**
	 * Of these five types, only LIST_TYPE_FANS and LIST_TYPE_FOCUS are passed from this class.
	 */
	public static final int LIST_TYPE_GROUP_MEMBERS = 12;
	public static final int LIST_TYPE_USER_FANS = 13;
	public static final int LIST_TYPE_USER_FOCUS = 14;

	/**
	 * Opens the full image viewer with the stored portrait URL, without the thumbnail suffix that
	 * loadPortrait adds.
	 */
	private void onPortraitClick() {
		Intent intent = new Intent(this, ScaleImageViewActivity.class);
		UserInfo userInfo = UserManager.getInstance(getApplicationContext()).getUserInfo();
		intent.putExtra("bbs_param_user_portrait_url", userInfo.getPortrait());
		startActivity(intent);
	}
}
