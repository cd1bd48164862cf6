/*
 * Hosts a three-page forum screen in which a row of three tab labels stays in step with a
 * ViewPager, and title-bar buttons open the drawer, the create menu, the message screen or group
 * creation. When the view is created it starts a server request for reply and event counts, and a
 * positive result shows a tip dot over the message button. A broadcast receiver and a settings
 * observer are registered while the view is built and removed in onDestroyView. Theme updates
 * reapply fonts and switch the title and tab texts between simplified and traditional Chinese.
 */
package com.kk.poem.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.poem.R;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.net.netbean.MessageCountRet;
import com.kk.poem.net.request.MessageCountRequest;
import com.kk.poem.account.UserInfo;
import com.kk.poem.account.UserManager;
import com.kk.poem.cache.ChatConfig;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.GuideHelper;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.SettingsNotifier;
import com.kk.poem.util.StoragePaths;
import com.kk.poem.view.BaseFragment;
import com.kk.poem.view.BbsCreateTopicDialog;
import com.kk.poem.view.FunnyTopicFragment;
import com.kk.poem.view.FunnyTopicFragment2;
import com.kk.poem.view.GroupListFragment3;
import com.kk.poem.view.GuideDialog;
import com.kk.poem.view.TextViewBottomLine;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Observable;
import java.util.Observer;

public class BbsMainFragment extends BaseFragment implements View.OnClickListener,
		BbsCreateTopicDialog.OnTopicTypeSelectedListener, Observer {

	private final static String TAG = "BBSMainFragment";

	// url
	private static final String MESSAGE_INFO_PATH = "api/message/getMsgInfo.do";

	private static final String TOPIC_LIST_PATH = "api/topic/list.do";

	private DrawerLayout drawerLayout;

	private View contentLayout;

	private TextView titleView;
	private ImageButton drawerMenuButton;
	private ImageButton createTopicButton;
	private ImageButton createGroupButton;
	View messageButton;
	ImageView messageTips;
	private TextViewBottomLine yizhanTab;
	private TextViewBottomLine qingchaTab;
	private TextViewBottomLine mizhiyinTab;

	/**
	 * Index i holds the tab for pager page i (0 to 2); selectTab and onPageSelected depend on this
	 * order.
	 */
	private TextViewBottomLine[] tabs = new TextViewBottomLine[3];
	private ViewPager viewPager;

	private BbsCreateTopicDialog createMenu;

	private ImageView chatMessageImage;

	private BbsPagerAdapter pagerAdapter;

	private MessageReceiver messageReceiver;

	private UserManager userManager;

	/**
	 * Reply count summed from the last count response; it is passed to PlazaNewsActivity and reset
	 * to zero when the message button opens that screen.
	 */
	private int topicNewsCount;

	private int friendNewsCount;

	private ChineseConverter textConverter;

	/**
	 * Decides whether titles and create-menu labels are converted; it is set from the locale check
	 * in initViews and later from theme updates.
	 */
	private boolean useTraditional;

	private GuideDialog guideDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		textConverter = ChineseConverter.getInstance(getActivity()
				.getApplicationContext());

		// A failed dictionary load is only logged and the fragment keeps going.
		try {
			textConverter.loadDictionary();
		} catch (IOException e) {
			// Frame 0 of a fresh Throwable is this method, so the log key is the file and line
			// where the error was caught.
			StackTraceElement stack = new Throwable().getStackTrace()[0];
			ErrorLogger.logError(stack.getFileName() + ":" + stack.getLineNumber(),
					e.toString());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_bbs_main, container,
				false);

		// Set before any view gets a listener, because the click handlers and page callbacks read
		// it.
		userManager = UserManager.getInstance(getActivity().getApplicationContext());
		initViews(rootView);

		// Paired with unregisterMessageReceiver in onDestroyView, so each created view registers
		// exactly one receiver.
		registerMessageReceiver();

		return rootView;
	}

	@Override
	public void onViewCreated(View rootView, Bundle savedInstanceState) {
		super.onViewCreated(rootView, savedInstanceState);
		loadMessageCount();
		// One-shot flag: it is cleared before switching so that later view creations open on the
		// first page again.
		if (ChatConfig.openGroupTab) {
			ChatConfig.openGroupTab = false;
			viewPager.setCurrentItem(2, true);
		} else if (!GuideHelper.isGuideShown(getActivity())) {
		}

	}

	private void initViews(View rootView) {
		contentLayout = (View) rootView.findViewById(R.id.bbs_main_layout);
		// leave room for a translucent status bar
		if (StoragePaths.translucentStatusBar || DeviceUtils.supportsTranslucentStatus()
				|| Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Padding is added only when a status bar height is known; with 0 the content keeps
			// its layout padding.
			if (StoragePaths.statusBarHeight > 0) {
				contentLayout.setPadding(0, StoragePaths.statusBarHeight, 0, 0);
			}
		}

		titleView = (TextView) rootView.findViewById(R.id.bbs_main_title);
		drawerMenuButton = (ImageButton) rootView
				.findViewById(R.id.bbs_main_drawer_menu);
		drawerMenuButton.setOnClickListener(this);
		createTopicButton = (ImageButton) rootView
				.findViewById(R.id.create_topic_btn);
		createTopicButton.setOnClickListener(this);

		messageButton = rootView.findViewById(R.id.bbs_message_btn);
		messageButton.setOnClickListener(this);
		messageTips = (ImageView) rootView.findViewById(R.id.bbs_message_tips);

		createGroupButton = (ImageButton) rootView
				.findViewById(R.id.create_group_btn);
		createGroupButton.setOnClickListener(this);

		yizhanTab = (TextViewBottomLine) rootView
				.findViewById(R.id.bbs_main_title_yizhan);
		qingchaTab = (TextViewBottomLine) rootView
				.findViewById(R.id.bbs_main_title_qingcha);
		mizhiyinTab = (TextViewBottomLine) rootView
				.findViewById(R.id.bbs_main_title_mizhiyin);
		yizhanTab.setOnClickListener(this);
		qingchaTab.setOnClickListener(this);
		mizhiyinTab.setOnClickListener(this);
		tabs[0] = yizhanTab;
		tabs[1] = qingchaTab;
		tabs[2] = mizhiyinTab;

		// Matches the first page the pager shows, before any page callback fires.
		selectTab(yizhanTab);

		chatMessageImage = (ImageView) rootView
				.findViewById(R.id.bbs_main_chat_message_img);

		viewPager = (ViewPager) rootView.findViewById(R.id.bbs_main_viewpager);
		// With three pages, a limit of 2 keeps every page fragment alive, so switching tabs does
		// not rebuild their lists.
		viewPager.setOffscreenPageLimit(2);
		pagerAdapter = new BbsPagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new PageChangeListener());

		// Removed again in onDestroyView; update() runs on each settings notification until then.
		SettingsNotifier.getInstance().addObserver(this);
		if (NetworkUtils2.isTraditionalChinese(getActivity())) {
			useTraditional = true;
			refreshTitles(true);
		} else {
			useTraditional = false;
			refreshTitles(false);
		}

		FontUtils.applyFont(getActivity(), titleView, yizhanTab.getTextView(),
				qingchaTab.getTextView(), mizhiyinTab.getTextView());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bbs_main_drawer_menu:
			// Stays null until the host calls setDrawerLayout; until then the menu button does
			// nothing.
			if (drawerLayout != null) {
				drawerLayout.openDrawer(Gravity.LEFT);
			}
			break;
		case R.id.bbs_main_title_yizhan:
			selectTab(yizhanTab);
			// setCurrentItem also fires onPageSelected, which selects the same tab again and
			// updates the buttons for that page.
			viewPager.setCurrentItem(0, true);
			break;
		case R.id.bbs_main_title_qingcha:
			selectTab(qingchaTab);
			viewPager.setCurrentItem(1, true);
			break;
		case R.id.bbs_main_title_mizhiyin:
			selectTab(mizhiyinTab);
			viewPager.setCurrentItem(2, true);
			break;
		case R.id.create_topic_btn:
			ErrorLogger.logEvent(getActivity(), "bbs_main_create");
			showCreateMenu(v);
			break;
		case R.id.bbs_message_btn:
			// Logged-out users go to login, and counts and tip stay as they are.
			if (!userManager.isLoggedIn()) {
				startLogin();
				break;
			}
			Intent intent = new Intent(getActivity(), PlazaNewsActivity.class);
			intent.putExtra("bbs_param_msg_topic_news_count", topicNewsCount);
			intent.putExtra("bbs_param_msg_friend_news_count", friendNewsCount);
			startActivity(intent);
			// Counts are cleared once passed on, so the next opening passes zeros unless a newer
			// count response arrives first.
			topicNewsCount = 0;
			friendNewsCount = 0;
			messageTips.setVisibility(View.GONE);
			break;
		case R.id.create_group_btn:
			startActivity(new Intent(getActivity(), BBSCreateGroupActivity.class));
			break;
		default:
			break;
		}
	}

	private void registerMessageReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.kk.poem.action.broadcast_bbs_new_message");
		filter.addAction("broadcast_visit_group_chat_conversation_list");
		filter.addAction("broadcast_im_unread_count");
		messageReceiver = new MessageReceiver();
		getActivity().registerReceiver(messageReceiver, filter);
	}

	private void unregisterMessageReceiver() {
		// The guard skips unregistering when registration never ran.
		if (messageReceiver != null) {
			getActivity().unregisterReceiver(messageReceiver);
		}
	}

	public void setDrawerLayout(DrawerLayout drawerLayout) {
		this.drawerLayout = drawerLayout;
	}

	private void selectTab(TextViewBottomLine tab) {
		tab.select();
		for (TextViewBottomLine t : tabs) {
			// Every other tab is deselected, so exactly one tab shows as selected.
			if (!t.equals(tab)) {
				t.deselect();
			}
		}
	}

	private void showCreateMenu(View anchorView) {
		if (!userManager.isLoggedIn()) {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			intent.putExtra("bbs_param_login_close_flag", true);
			startActivity(intent);
		} else {
			UserInfo user = userManager.getUserInfo();
			// An auth value of 2 counts as approved; any other value does not.
			boolean isApprovedPackageUser = user.getApproveAuth() == 2;
			boolean isApprovedGroupOwner = user.getGroupAuth() == 2;

			// Example: approveAuth 0 and groupAuth 0 opens the description screen; approveAuth 2
			// and groupAuth 0 opens the dialog without the approve option.
			if (!isApprovedPackageUser && !isApprovedGroupOwner) {
				startActivity(new Intent(getActivity(),
						BBSCreateTopicDescActivity.class));
			} else {
				// The dialog is built once and reused; its selections come back through
				// onOptionSelected.
				if (createMenu == null) {
					createMenu = new BbsCreateTopicDialog(getActivity());
					createMenu.setListener(this);
				}

				if (isApprovedGroupOwner) {
					createMenu.showApproveTopic();
				} else {
					createMenu.hideApproveTopic();
				}

				// Labels are refreshed on every show, so a language switch since the last show
				// takes effect.
				createMenu.updateLabels(useTraditional, textConverter);

				createMenu.showDialog();
			}
		}
	}

	@Override
	public void onOptionSelected(int position) {
		// Positions 0, 1 and 2 map to topic creation, poetry management and topic approval; any
		// other position does nothing.
		if (position == 0) {
			startCreateTopic();
			ErrorLogger.logEvent(getActivity(), "bbs_main_create_topic");
		} else if (position == 1) {
			startPoetryManager();
			ErrorLogger.logEvent(getActivity(), "bbs_main_create_poetry");
		} else if (position == 2) {
			startApproveTopic();
			ErrorLogger.logEvent(getActivity(), "bbs_main_approve_topic");
		}
	}

	/**
	 * 加载私信和新消息的数量
	 */
	private void loadMessageCount() {
		MessageCountRequest request = new MessageCountRequest("http://bbs.example/" + MESSAGE_INFO_PATH,
				new Response.Listener<MessageCountRet>() {

					@Override
					public void onResponse(MessageCountRet ret) {
						if (ret != null) {
							MessageCountRet.MessageCount data = ret.getData();
							if (data != null) {
								// Example: follow 2, my 1, event 0 gives topicNewsCount 3,
								// friendNewsCount 0 and a visible tip; when all three are 0 the
								// tip is hidden but the stored counts are left unchanged.
								if (data.getTopicReplyFollow() > 0
										|| data.getTopicReplyMy() > 0
										|| data.getNewEvent() > 0) {
									topicNewsCount = data
											.getTopicReplyFollow()
											+ data.getTopicReplyMy();
									friendNewsCount = data.getNewEvent();
									messageTips.setVisibility(View.VISIBLE);
								} else {
									messageTips.setVisibility(View.GONE);
								}
							}
						}
					}
				}, new Response.ErrorListener() {

					// Errors are ignored, so the tip and counts keep their previous state.
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});

		// The request is tagged with requestTag so that it can be identified in the request queue.
		request.setTag(requestTag);
		request.addToQueue();
	}

	@Override
	public void update(Observable observable, Object data) {
		FontUtils.applyFont(getActivity(), titleView, yizhanTab.getTextView(),
				qingchaTab.getTextView(), mizhiyinTab.getTextView());
		SettingsNotifier.ThemeState state = (SettingsNotifier.ThemeState) data;
		// Mode 1 selects traditional text; any other mode selects simplified.
		if (state.getMode() == 1) {
			useTraditional = true;
		} else {
			useTraditional = false;
		}

		refreshTitles(useTraditional);
	}

	private void refreshTitles(boolean isTraditional) {
		// Texts are reread from resources each time, so converting never stacks on already
		// converted text.
		String title = getString(R.string.chashe);
		String yizhan = getString(R.string.bbs_chashe_yizhan);
		String qingcha = getString(R.string.bbs_chashe_qingcha);
		String mizhiyin = getString(R.string.bbs_chashe_mizhiyin);

		if (isTraditional) {
			title = textConverter.toTraditional(title);
			yizhan = textConverter.toTraditional(yizhan);
			qingcha = textConverter.toTraditional(qingcha);
			mizhiyin = textConverter.toTraditional(mizhiyin);
		}

		titleView.setText(title);
		yizhanTab.setText(yizhan);
		qingchaTab.setText(qingcha);
		mizhiyinTab.setText(mizhiyin);
	}

	private void refreshHotTab() {
	}

	private void startCreateTopic() {
		// Users with approveAuth 2 go straight to the editor; everyone else, including logged-out
		// users, gets the description screen.
		if (userManager.isLoggedIn()
				&& userManager.getUserInfo().getApproveAuth() == 2) {
			startActivity(new Intent(getActivity(), BBSCreateTopicActivity.class));
		} else {
			startActivity(new Intent(getActivity(),
					BBSCreateTopicDescActivity.class));
		}
	}

	private void startPoetryManager() {
		if (userManager.isLoggedIn()
				&& userManager.getUserInfo().getApproveAuth() == 2) {
			startActivity(new Intent(getActivity(),
					BBSPoetryManagerActivity.class));
		} else {
			startActivity(new Intent(getActivity(),
					BBSCreateTopicDescActivity.class));
		}
	}

	private void startApproveTopic() {
		startActivity(new Intent(getActivity(),
				BBSApproveTopicDescActivity.class));
	}

	private void startLogin() {
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		intent.putExtra("bbs_param_login_close_flag", true);
		// Launched through the host activity rather than through the fragment's own startActivity.
		getActivity().startActivity(intent);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Undoes the registrations made in onCreateView and initViews, so no broadcast or settings
		// change reaches a fragment without views.
		unregisterMessageReceiver();

		if (guideDialog != null) {
			guideDialog.dismiss();
		}

		SettingsNotifier.getInstance().deleteObserver(this);
	}

	public class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Keeps the tab highlight in step when the user swipes instead of tapping a tab.
			selectTab(tabs[position]);

			// On the group page the topic and message buttons are hidden, and the group button is
			// shown only to a logged-in user with groupAuth 2; the other pages restore the topic
			// and message buttons and hide the group button.
			if (position == 2) {
				if (userManager.isLoggedIn()
						&& userManager.getUserInfo().getGroupAuth() == 2) {
					createTopicButton.setVisibility(View.GONE);
					messageButton.setVisibility(View.GONE);
					createGroupButton.setVisibility(View.VISIBLE);
				} else {
					createTopicButton.setVisibility(View.GONE);
					messageButton.setVisibility(View.GONE);
					createGroupButton.setVisibility(View.GONE);
				}
			} else {
				createTopicButton.setVisibility(View.VISIBLE);
				messageButton.setVisibility(View.VISIBLE);
				createGroupButton.setVisibility(View.GONE);
			}

			if (position == 0 && !GuideHelper.isGuideShown(getActivity())) {
				refreshHotTab();
			}

			// One analytics event per page selection, keyed by page.
			if (position == 0) {
				ErrorLogger.logEvent(getActivity(), "bbs_main_hot");
			} else if (position == 1) {
				ErrorLogger.logEvent(getActivity(), "bbs_main_plaza");
			} else if (position == 2) {
				ErrorLogger.logEvent(getActivity(), "bbs_main_group");
			}
		}

	}

	private class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A new-message broadcast triggers a new count request only for a logged-in user.
			if (action.equals("com.kk.poem.action.broadcast_bbs_new_message")) {
				if (userManager != null && userManager.isLoggedIn()) {
					loadMessageCount();
				}
			} else if (action
					.equals("broadcast_visit_group_chat_conversation_list")) {
				// Switches to the group page just as a tap on the third tab would.
				selectTab(mizhiyinTab);
				viewPager.setCurrentItem(2, true);
			} else if (action.equals("broadcast_im_unread_count")) {
			}
		}

	}

	private class BbsPagerAdapter extends FragmentPagerAdapter {

		public BbsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Must equal the length of tabs, since onPageSelected indexes that array by page
			// position.
			return 3;
		}

		@Override
		public Fragment getItem(int position) {
			// Each position builds a new fragment of the type for that page; position 2 and any
			// higher position give the group list.
			BaseFragment fragment;
			if (position == 0) {
				fragment = new FunnyTopicFragment();
			} else if (position == 1) {
				LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
				// The 清茶 list is shown without a banner header.
				params.put("top", "0");

				// The second page reuses FunnyTopicFragment2, with the topic-list URL, top=0 and
				// the QINGCHA list type set before it is returned.
				FunnyTopicFragment2 fragment2 = new FunnyTopicFragment2();
				fragment = fragment2;
				fragment2.setRequestUrl("http://bbs.example/" + TOPIC_LIST_PATH);
				fragment2.setRequestParams(params);
				fragment2.setListType(FunnyTopicFragment2.LIST_TYPE_QINGCHA);
				fragment2.setBannerEnabled(false);
			} else {
				fragment = new GroupListFragment3();
			}

			return fragment;
		}
	}
}
