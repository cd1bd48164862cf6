/*
 * Shows a forum group's details: its creator, name, topic count, creation time, description,
 * member avatars and group chat summary, plus a delete action for the owner or a quit action for a
 * member. onCreate takes the Group parcel from the intent, prepares the traditional-Chinese
 * converter, builds the views and binds the parcel's data right away. It then starts up to four
 * Volley requests: a refresh of the group when the parcel asks for one, the creator's profile, the
 * group chat info, and the first six members. Every request carries requestTag, so onDestroy can
 * cancel whatever is still pending. bindGroupData runs again when the refreshed group arrives, and
 * chatRole from the chat request decides what tapping the chat row does.
 */
package com.kk.poem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.poem.R;
import com.kk.poem.image.ImageLoader;
import com.kk.poem.image.RequestQueues;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.net.netbean.BasicResp;
import com.kk.poem.net.netbean.FocusUserListRet;
import com.kk.poem.net.netbean.Group;
import com.kk.poem.net.netbean.GroupChat;
import com.kk.poem.net.netbean.GroupChatInfoRet;
import com.kk.poem.net.netbean.GroupInfoRet;
import com.kk.poem.net.netbean.NetUser;
import com.kk.poem.net.netbean.NetUserInfoRet;
import com.kk.poem.net.netbean.RelatedUser;
import com.kk.poem.net.request.BasicSecondRequest;
import com.kk.poem.net.request.FocusUserListRequest;
import com.kk.poem.net.request.GroupChatInfoRequest;
import com.kk.poem.net.request.GroupInfoRequest;
import com.kk.poem.net.request.NetUserInfoRequest;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.DebugCheck;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.UrlBuilder;
import com.kk.poem.view.CircleImageView;
import com.kk.poem.view.ConfirmDialog2;
import com.kk.poem.account.UserInfo;
import com.kk.poem.account.UserManager;

import java.io.IOException;

public class BBSGroupDetailActivity extends BaseActivity implements View.OnClickListener{
	
	private static final String logTag = "GroupDetailActivity";
	
	private static final String groupInfoPath = "api/im/getGroupInfo.do";
	
	private static final String groupGetPath = "api/group/get.do";
	
	private static final String memberListPath = "api/group/memberList.do";
	
	private static final String userInfoPath = "api/profile/userInfo.do";
	
	private static final String groupDeletePath = "api/group/delete.do";
	
	private static final String groupQuitPath = "api/group/quit.do";
	
	private boolean fromGroupChat;
	
	private boolean useTraditional;
	
	private ChineseConverter converter;
	
	/**
	 * Caller's role in the group chat as reported by the server; it stays -2 until
	 * fetchGroupChatInfo succeeds and is passed on to the chat screen.
	 */
	private int chatRole = -2;
	
	/**
	 * One shared tag on every request this screen sends, so a single cancelAll in onDestroy drops
	 * them all.
	 */
	private Object requestTag = new Object();
	
	private ImageButton groupInfoButton;
	
	private CircleImageView portraitView;
	
	private TextView nicknameView;
	
	private TextView userDescView;
	
	private TextView nameView;
	
	private TextView topicCountView;
	
	private TextView createTimeView;
	
	private TextView memberCountView;
	
	private LinearLayout memberListLayout;
	
	private TextView descContentView;
	
	private TextView chatText;
	
	private TextView chatMemberCountView;
	
	private View chatLayoutButton;
	
	private TextView deleteButton;
	
	/**
	 * The group on display; it starts as the intent's parcel and is replaced by the server copy
	 * when fetchGroupInfo returns one.
	 */
	private Group group;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_group_detail_main);
		
		group = getIntent().getParcelableExtra("bbs_param_group");

		// Without a group id none of the requests below can be built, so the screen closes at
		// once.
		if (group == null || TextUtils.isEmpty(group.getGroupId())) {
			DebugCheck.assertNotReached();
			finish();
		} else {
			
			fromGroupChat = getIntent().getBooleanExtra("bbs_param_from_group_chat_flag", false);
			fromGroupChat = true;
			converter = ChineseConverter.getInstance(getApplicationContext());
			// A dictionary load failure is only logged; later toTraditional calls still run on the
			// same converter.
			try {
				converter.loadDictionary();
			} catch (IOException e) {
				// Uses the top frame of a fresh Throwable to record the current file and line as
				// the log location.
				StackTraceElement ele = new Throwable().getStackTrace()[0];
				ErrorLogger.logError(ele.getFileName() + ":" + ele.getLineNumber(), e.toString());
			}
			// This flag decides whether the group name, topic count, creation time and description
			// are converted before display; the member counts are never converted.
			if (NetworkUtils2.isTraditionalChinese(getApplicationContext())) {
				useTraditional = true;
			} else {
				useTraditional = false;
			}
			
			ActivityTracker.track(this);
			
			initViews();
			
			// Binding the parcel first puts data on screen immediately, and the refresh below
			// binds again if the server returns a group.
			bindGroupData();
			
			// Only a parcel flagged with 1 triggers a server refresh; openGroupChat sets this same
			// flag on the group it hands onward.
			if (group.getShouldLoadFromNetwork() == 1) {
				fetchGroupInfo(group.getGroupId());
			}
			
			fetchCreatorInfo();
			
			fetchGroupChatInfo();
			
			loadMemberAvatars(group.getGroupId());
		}
		
	}
	
	private void initViews() {
		
		findViewById(R.id.image_back).setOnClickListener(this);
		
		TextView titleView = (TextView) findViewById(R.id.title_only_bar_name);
		titleView.setText(R.string.bbs_group_detail);
		
		findViewById(R.id.title_only_bar_divider).setVisibility(View.VISIBLE);
		
		TextView groupOwnerText = (TextView) findViewById(R.id.group_user_info_owner_text);
		
		TextView groupText = (TextView) findViewById(R.id.group_info_text);
		
		portraitView = (CircleImageView) findViewById(R.id.group_user_info_portrait);
		
		nicknameView = (TextView) findViewById(R.id.group_user_info_nickname);
		
		userDescView = (TextView) findViewById(R.id.group_user_info_user_desc);
		
		groupInfoButton = (ImageButton) findViewById(R.id.group_user_info_btn);
		groupInfoButton.setOnClickListener(this);
		
		nameView = (TextView) findViewById(R.id.group_name);
		
		topicCountView = (TextView) findViewById(R.id.group_topic_count);
		
		createTimeView = (TextView) findViewById(R.id.group_create_time);
		
		descContentView = (TextView) findViewById(R.id.group_desc_content);
		
		memberCountView = (TextView) findViewById(R.id.group_member_count);
		
		memberListLayout = (LinearLayout) findViewById(R.id.group_member_list);
		
		deleteButton = (TextView) findViewById(R.id.group_delete_btn);
		deleteButton.setOnClickListener(this);
		
		findViewById(R.id.group_member_list_btn).setOnClickListener(this);
		
		chatText = (TextView) findViewById(R.id.group_chat_text);
		
		chatMemberCountView = (TextView) findViewById(R.id.group_chat_member_count_text);
		// Placeholder of zero chat members until fetchGroupChatInfo fills in the real count.
		String members = String.format(getString(R.string.bbs_group_chat_members), Integer.toString(0));
		chatMemberCountView.setText(members);
		
		chatLayoutButton = findViewById(R.id.group_chat_layout_btn);
		chatLayoutButton.setOnClickListener(this);
		
		// When set, the chat label, the chat row and its bottom divider are all hidden.
		if (fromGroupChat) {
			chatText.setVisibility(View.GONE);
			chatLayoutButton.setVisibility(View.GONE);
			findViewById(R.id.group_chat_bottom_line).setVisibility(View.GONE);
		}
		
		FontUtils.applyFont(getApplicationContext(), titleView, groupOwnerText, groupText, nicknameView, userDescView,
				nameView, topicCountView, createTimeView, descContentView, memberCountView, deleteButton, chatText, chatMemberCountView);
	}
	
	private void bindGroupData() {
		
		String portrait;
		// Prefers the small portrait URL and falls back to the full portrait when the small one is
		// empty.
		if (!TextUtils.isEmpty(group.getCreatedSportrait())) {
			portrait = group.getCreatedSportrait();
		} else {
			portrait = group.getCreatedPortrait();
		}
		ImageLoader.getInstance(getApplicationContext()).loadCircleImage(portrait, portraitView, R.drawable.ic_launcher);
		
		nicknameView.setText(group.getCreatedNickname());
		
		String groupName = group.getName();
		if (useTraditional) {
			groupName = converter.toTraditional(groupName);
		}
		nameView.setText(groupName);
		
		String topicCount = String.format(getString(R.string.bbs_group_topic_count), group.getTopicCount() + "");
		if (useTraditional) {
			topicCount = converter.toTraditional(topicCount);
		}
		topicCountView.setText(topicCount);
		
		// A creation time of 0 is treated as unknown and leaves the view's existing text in place.
		if (group.getCreatedTime() != 0) {
			String createdTime = String.format(getString(R.string.bbs_group_create_time), DeviceUtils.formatDate(group.getCreatedTime()));
			if (useTraditional) {
				createdTime = converter.toTraditional(createdTime);
			}
			createTimeView.setText(createdTime);
		}
		
		String descContent = group.getDescription();
		if (useTraditional) {
			descContent = converter.toTraditional(descContent);
		}
		descContentView.setText(descContent);
		
		String memberCount = String.format(getString(R.string.bbs_group_members), group.getMemberCount() + "");
		memberCountView.setText(memberCount);
		
		// The owner sees "delete"; for anyone else, join status 0 hides the button, 1 shows
		// "quit", and any other status leaves the button as laid out.
		if (isOwner()) {
			deleteButton.setText(R.string.bbs_group_delete);
		} else {
			if (group.getJoinStatus() == 0) {
				deleteButton.setVisibility(View.GONE);
			} else if (group.getJoinStatus() == 1) {
				deleteButton.setText(R.string.bbs_group_out);
			}
			
		}
		
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.image_back:
			finish();
			break;
		case R.id.group_user_info_btn:
			openUserProfile(group.getCreatedUserId(), group.getCreatedNickname(), group.getCreatedPortrait());
			break;
		case R.id.group_member_list_btn:
			openMemberList(group.getGroupId());
			break;
		case R.id.group_chat_layout_btn:
			if (chatRole == 0 || chatRole == 1) {
				
			} else {
				// Any role other than 0 or 1, including the initial -2, opens the chat screen.
				openGroupChat(group);
			}
			break;
		case R.id.group_delete_btn:
			// Mirrors the button's label: the owner gets the delete dialog, a joined member gets
			// the quit dialog, and anyone else gets nothing.
			if (isOwner()) {
				confirmDelete(group.getGroupId());
			} else {
				if (group.getJoinStatus() == 1) {
					confirmQuit(group.getGroupId());
				}
			}
			break;
		default:
			break;
		}
	}
	
	private void fetchGroupInfo(String groupId) {
		String url = UrlBuilder.appendParam("http://forum.example/" + groupGetPath, "groupId", groupId);
		GroupInfoRequest request = new GroupInfoRequest(url, new Response.Listener<GroupInfoRet>() {

			@Override
			public void onResponse(GroupInfoRet response) {
				if (response != null) {
					// Status 200 with a group replaces the held one with the server copy. -596 means
					// the group no longer exists, so the screen closes.
					if (response.getStatus() == 200) {
						if (response.getData() != null) {
							group = response.getData();
							bindGroupData();
						}
					} else if (response.getStatus() == -596) {
						showToast(R.string.bbs_group_not_exists);
						finish();
					} else {
						if (!TextUtils.isEmpty(response.getMessage())) {
							showToast(response.getMessage());
						}
					}
				}
			}
			
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// On a network failure only a toast appears; the parcel's data stays on screen.
				showToast(R.string.network_disabled);
			}
			
		});
		request.setTag(requestTag);
		request.addToQueue();
	}
	
	private void fetchGroupChatInfo() {
		String url = UrlBuilder.appendParam("http://forum.example/" + groupInfoPath, "groupId", group.getGroupId());
		GroupChatInfoRequest request = new GroupChatInfoRequest(url, new Response.Listener<GroupChatInfoRet>() {

			@Override
			public void onResponse(GroupChatInfoRet response) {
				// Only status 200 with data updates the count and chatRole; otherwise the zero
				// placeholder and the role of -2 remain.
				if (response != null && response.getStatus() == 200) {
					GroupChat groupChat = response.getData();
					if (groupChat != null) {
						int count = groupChat.getMemberCount();
						String members = String.format(getString(R.string.bbs_group_chat_members), Integer.toString(count));
						chatMemberCountView.setText(members);
						chatRole = groupChat.getRole();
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
	
	private void fetchCreatorInfo() {
		// Looks up the creator by fuid, but only the approval state from the reply is used.
		String url = UrlBuilder.appendParam("http://forum.example/" + userInfoPath, "fuid", group.getCreatedUserId());
		NetUserInfoRequest request = new NetUserInfoRequest(url, new Response.Listener<NetUserInfoRet>() {

			@Override
			public void onResponse(NetUserInfoRet response) {
				if (response != null) {
					NetUser netUser = response.getData();
					if (netUser != null) {
						// An approveAuth of 2 replaces the creator's description line with the
						// "approved" label; other values leave it untouched.
						if (netUser.getApproveAuth() == 2) {
							userDescView.setText(R.string.bbs_mine_approve_auth);
						}
					}
				}
			}
			
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				
			}
		});
		// Caching is turned off so the approval state is always read fresh from the server.
		request.setShouldCache(false);
		request.setTag(requestTag);
		request.addToQueue();
	}
	
	private void loadMemberAvatars(String groupId) {
		String url = UrlBuilder.appendParam("http://forum.example/" + memberListPath, "groupId", groupId);
		// Only the first page of six members is fetched, which is enough for the avatar strip; the
		// full list opens in BBSGroupMemberListActivity.
		url = UrlBuilder.appendParam(url, "pageNo", "1");
		url = UrlBuilder.appendParam(url, "pageSize", "6");
		
		FocusUserListRequest request = new FocusUserListRequest(url, new Response.Listener<FocusUserListRet>() {

			@Override
			public void onResponse(FocusUserListRet response) {
				if (response != null && response.getData() != null && response.getData().size() > 0) {
					// Old avatars are cleared before new ones are added, so a repeated response
					// does not pile up; an empty response keeps whatever the strip already held.
					memberListLayout.removeAllViews();
					for (RelatedUser user : response.getData()) {
						CircleImageView portrait = new CircleImageView(getApplicationContext());
						// Each avatar is 34dp square, with a right margin of 10 raw pixels rather
						// than 10dp.
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)DeviceUtils.dpToPx(getApplicationContext(), 34), (int)DeviceUtils.dpToPx(getApplicationContext(), 34));
						params.rightMargin = 10;
						portrait.setLayoutParams(params);
						String url = null;
						if (!TextUtils.isEmpty(user.getSportrait())) {
							url = user.getSportrait();
						} else {
							// When there is no small portrait, the thumbnail suffix is added to
							// the full portrait URL instead.
							url = ImageLoader.addThumbnailSuffix(user.getPortrait());
						}
						ImageLoader.getInstance(getApplicationContext()).loadCircleImage(url, portrait, R.drawable.ic_launcher);
						memberListLayout.addView(portrait);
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
	
	/**
	 * Deletion is sent only after the user confirms in the dialog; with an empty group id no
	 * dialog is shown.
	 */
	private void confirmDelete(final String groupId) {
		if (!TextUtils.isEmpty(groupId)) {
			final ConfirmDialog2 dialog = new ConfirmDialog2(this);
			dialog.setTitle(R.string.bbs_group_delete_confirm);
			dialog.setOkText(R.string.yes);
			dialog.setCancelText(R.string.no);
			
			dialog.setOkListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String url = UrlBuilder.appendParam("http://forum.example/" + groupDeletePath, "groupId", groupId);
					BasicSecondRequest request = new BasicSecondRequest(url, new Response.Listener<BasicResp>() {

						@Override
						public void onResponse(BasicResp response) {
							if (response != null) {
								if (response.getStatus() == 200) {
									showToast(R.string.bbs_group_delete_success);
									
									// The local broadcast carries the group id so other screens in
									// the app can drop the deleted group before this one closes.
									Intent intent = new Intent("com.kk.poem.action.broadcast_dismiss_group");
									intent.putExtra("bbs_param_group_id", groupId);
									LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
									finish();
								} else if (response.getStatus() == -596) {
									showToast(R.string.bbs_group_not_exists);
									finish();
								} else {
									if (!TextUtils.isEmpty(response.getMessage())) {
										showToast(response.getMessage());
									}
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
				}
				
			});
			dialog.setCancelListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
				
			});
			dialog.show();
		}
		
	}
	
	/**
	 * Same confirm-then-request flow as confirmDelete, against the quit endpoint.
	 */
	private void confirmQuit(final String groupId) {
		if (!TextUtils.isEmpty(groupId)) {
			final ConfirmDialog2 dialog = new ConfirmDialog2(this);
			dialog.setTitle(R.string.bbs_group_out_confirm);
			dialog.setOkText(R.string.yes);
			dialog.setCancelText(R.string.no);
			
			dialog.setOkListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String url = UrlBuilder.appendParam("http://forum.example/" + groupQuitPath, "groupId", groupId);
					BasicSecondRequest request = new BasicSecondRequest(url, new Response.Listener<BasicResp>() {

						@Override
						public void onResponse(BasicResp response) {
							if (response != null) {
								if (response.getStatus() == 200) {
									showToast(R.string.bbs_group_out_success);
									// Unlike deletion, a successful quit keeps the screen open and
									// only hides the button, since the group still exists.
									deleteButton.setVisibility(View.GONE);
									
									Intent intent = new Intent("com.kk.poem.action.broadcast_quit_group");
									intent.putExtra("bbs_param_group_id", groupId);
									LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
								} else if (response.getStatus() == -596) {
									showToast(R.string.bbs_group_not_exists);
									finish();
								} else {
									if (!TextUtils.isEmpty(response.getMessage())) {
										showToast(response.getMessage());
									}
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
				}
				
			});
			dialog.setCancelListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
				
			});
			dialog.show();
		}
	}
	
	/**
	 * True only when a user is logged in, the group has a creator id, and that id equals the
	 * logged-in user's id.
	 */
	private boolean isOwner() {
		UserInfo userInfo = UserManager.getInstance(getApplicationContext()).getUserInfo();
		if (userInfo != null && group != null && !TextUtils.isEmpty(group.getCreatedUserId()) && 
				group.getCreatedUserId().equals(userInfo.getUserId())) {
			return true;
		}
		return false;
	}
	
	/**
	 * The user's own profile opens MineInfoActivity without a network check; anyone else's profile
	 * needs a network connection and receives the id, nickname and portrait as extras.
	 */
	private void openUserProfile(String userId, String nickname, String portrait) {
		if (!TextUtils.isEmpty(userId)) {
			UserInfo userInfo = UserManager.getInstance(getApplicationContext()).getUserInfo();
			if (userInfo != null && userId.equals(userInfo.getUserId())) {
				Intent intent = new Intent(this, MineInfoActivity.class);
				startActivity(intent);
			} else {
				if (!NetworkUtils.isNetworkAvailable(this)) {
					showToast(R.string.network_disabled);
					return;
				}
				Intent intent = new Intent(this, NetUserInfoActivity.class);
				intent.putExtra("bbs_param_user_id", userId);
				intent.putExtra("bbs_param_user_nickname", nickname);
				intent.putExtra("bbs_param_user_portrait", portrait);
				startActivity(intent);
			}
		}
	}
	
	private void openMemberList(String groupId) {
		if (!TextUtils.isEmpty(groupId)) {
			Intent intent = new Intent(this, BBSGroupMemberListActivity.class);
			intent.putExtra("bbs_param_group_id", groupId);
			startActivity(intent);
		}
	}
	
	/**
	 * chatRole travels under the join-flag extra. The load flag is set on the passed object
	 * itself, which is this screen's own group when called from onClick.
	 */
	private void openGroupChat(Group group) {
		final Intent intent = new Intent(this, ImGroupChatDetailActivity.class);
		intent.putExtra("bbs_param_join_group_chat_flag", chatRole);
		Bundle bundle = new Bundle();
		group.setShouldLoadFromNetwork(1);
		bundle.putParcelable("bbs_param_group", group);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// When no queue exists there is nothing to cancel; otherwise every request tagged with
		// requestTag is dropped so no callback touches a destroyed screen.
		RequestQueue queue = RequestQueues.getExistingQueue();
		if (queue != null) {
			queue.cancelAll(requestTag);
		}
	}

}
