/*
 * Shows one forum group's page: a header with the group's cover image, description, owner and
 * topic count, above a paged, pull-to-refresh list of its topics. onCreate reads the Group parcel
 * from the intent, builds the header and list, registers a local broadcast receiver and starts a
 * refresh, whose handler reloadTopics refetches group info and page 1. Every network call is a
 * Volley request tagged with requestHolder.tag so onDestroy can cancel them together. Their
 * callbacks update the shared group, topics, pageNo and role fields and rebind views. Group owners
 * get per-topic pin, unpin and delete options; other taps open login, topic creation, profile,
 * group detail or group chat screens.
 */
package com.kk.poem.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.kk.poem.R;
import com.kk.poem.account.UserInfo;
import com.kk.poem.account.UserManager;
import com.kk.poem.image.ImageLoader;
import com.kk.poem.image.RequestQueues;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.net.RequestHolder;
import com.kk.poem.net.netbean.BasicResp;
import com.kk.poem.net.netbean.Group;
import com.kk.poem.net.netbean.GroupChat;
import com.kk.poem.net.netbean.GroupChatInfoRet;
import com.kk.poem.net.netbean.GroupInfoRet;
import com.kk.poem.net.netbean.Topic;
import com.kk.poem.net.netbean.TopicListRet;
import com.kk.poem.net.request.BasicSecondRequest;
import com.kk.poem.net.request.GroupChatInfoRequest;
import com.kk.poem.net.request.GroupInfoRequest;
import com.kk.poem.net.request.TopicListRequest;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.DebugCheck;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.UrlBuilder;
import com.kk.poem.view.CircleImageView;
import com.kk.poem.view.GroupActionPopup;
import com.kk.poem.view.MultiListView;
import com.kk.poem.view.TopicOptionsDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One onClick handles the title bar buttons and the header's join-chat button, switching on view
 * id.
 */
public class BBSViewGroupActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "BBSViewGroupActivity";
	/**
	 * Paths appended to the forum host by each request builder below; each gets groupId or topicId
	 * as a query parameter.
	 */
	private static final String GROUP_GET_PATH = "api/group/get.do";
	private static final String GROUP_TOPIC_LIST_PATH = "api/group/topicList.do";
	private static final String GROUP_JOIN_PATH = "api/group/join.do";
	private static final String GROUP_TOP_PATH = "api/group/top.do";
	private static final String TOPIC_DELETE_PATH = "api/topic/delete.do";
	private static final String GROUP_CHAT_INFO_PATH = "api/im/getGroupInfo.do";
	
	private TextView titleView;
	
	/**
	 * Current group. It starts as the intent's parcel and is replaced whole by fetchGroupInfo's
	 * response, so it must be re-read after any refetch rather than cached.
	 */
	private Group group;
	/**
	 * Hides the header's join-chat button in initViews and is forwarded to the group detail
	 * screen.
	 */
	private boolean fromGroupChat;
	
	private MultiListView listView;
	private HeadHolder headHolder = new HeadHolder();
	private TopicAdapter adapter;
	private GroupReceiver receiver;
	
	private ChineseConverter converter;
	private boolean traditional;
	private TopicOptionsDialog optionsDialog;
	private GroupActionPopup actionPopup;
	
	/**
	 * Stays -2 until a chat broadcast changes it: joining sets 0, quitting sets -1. onClick opens
	 * the group chat only when role is neither 0 nor 1, and openGroupChat passes it on as a flag.
	 */
	private int role = -2;
	
	/**
	 * Row views cached in each row's tag so getView looks them up once per inflated row instead of
	 * on every bind.
	 */
	private class ViewHolder {
		TextView typeText; // 主题类型
		TextView titleText; // 主题标题栏
		TextView contentText; // 主题内容栏
		CircleImageView portrait; // 主题作者portrait
		TextView authorText; // 主题作者名字
		TextView replyCountText; // 主题回复数量
		TextView viewCountText; // 主题观看次数
		ImageButton moreButton; // "更多"按钮
	}
	
	/**
	 * Views of the list header, found once in initViews and refilled by bindGroupData whenever
	 * group changes.
	 */
	private class HeadHolder {
		View imageLayout; // head image layout
		NetworkImageView image; // head image
		View imageDim; // image dim
		TextView descriptionText; // 小组描述 
		TextView topicCountText; // 贴子数目
		TextView ownerText; // 小组创建者,
		TextView joinChatButton; // 加入群聊按钮
	}
	
	/**
	 * Backing list read directly by TopicAdapter; anything that changes it must call
	 * notifyDataSetChanged afterwards.
	 */
	private ArrayList<Topic> topics = new ArrayList<Topic>();
	/**
	 * Carries the tag shared by all requests for cancellation and the record of pages already
	 * loaded.
	 */
	private RequestHolder requestHolder = new RequestHolder();
	/**
	 * Next page to request. Starts at 1, grows by one only on a non-null topic list response, and
	 * is reset to 1 by reloadTopics.
	 */
	private int pageNo = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_bbs_view_group_main);
		// A missing group or group id leaves nothing to show, so the activity closes and returns
		// before any view or receiver setup.
		group = (Group)getIntent().getParcelableExtra("bbs_param_group");
		if (group == null || TextUtils.isEmpty(group.getGroupId())) {
			DebugCheck.assertNotReached();
			finish();
			return;
		}
		fromGroupChat = getIntent().getBooleanExtra("bbs_param_from_group_chat_flag", false);
		fromGroupChat = true;
		converter = ChineseConverter.getInstance(getApplicationContext());
		// A dictionary load failure is only logged; the activity carries on and still calls the
		// converter later.
		try {
			converter.loadDictionary();
		} catch (IOException e) {
			// getStackTrace()[0] is the frame where the Throwable was made, so the logged key is
			// this file and line.
			StackTraceElement trace = new Throwable().getStackTrace()[0];
			ErrorLogger.logError(trace.getFileName() + ":" + trace.getLineNumber(), e.toString());
		}
		// Decided once per activity; bindGroupData and getView convert names, descriptions and
		// titles only when it is true.
		if(NetworkUtils2.isTraditionalChinese(getApplicationContext())) {
			traditional = true;
		} else {
			traditional = false;
		}
		
		// Views are built before the receiver is registered, so a broadcast that rebinds the
		// header always finds them.
		initViews();
		
		registerGroupReceiver();
		
		ActivityTracker.track(this);
		
		// initViews registered reloadTopics as the refresh handler, and nothing else in onCreate
		// requests topics.
		listView.startRefresh();
	}
	
	
	private void initViews() {
	
		titleView = (TextView)findViewById(R.id.view_group_title);
		titleView.setOnClickListener(this);
		findViewById(R.id.image_back).setOnClickListener(this);
		((ImageButton)findViewById(R.id.view_group_more_btn)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.view_group_create_topic_btn)).setOnClickListener(this);
		
		listView = (MultiListView)findViewById(R.id.view_group_list);
		// Inflated with no parent, so the header may have no layout params yet; bindGroupData
		// creates AbsListView params in that case.
		View v = getLayoutInflater().inflate(R.layout.bbs_group_detail_headview, null);
		headHolder.imageLayout = v.findViewById(R.id.group_head_img_layout);
		headHolder.image = (NetworkImageView)v.findViewById(R.id.group_head_img);
		headHolder.imageDim = v.findViewById(R.id.group_head_img_dim);
		headHolder.descriptionText = (TextView)v.findViewById(R.id.group_head_content);
		headHolder.topicCountText = (TextView)v.findViewById(R.id.group_head_topic_count);
		headHolder.ownerText = (TextView)v.findViewById(R.id.group_head_owner);
		headHolder.joinChatButton = (TextView)v.findViewById(R.id.group_join_chat_btn);
		headHolder.joinChatButton.setOnClickListener(this);
		if (fromGroupChat) {
			headHolder.joinChatButton.setVisibility(View.GONE);
		}
		
		// Binding before addHeaderView shows the intent's group data at once, before any network
		// response arrives.
		bindGroupData();
		listView.addHeaderView(v);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				ErrorLogger.logEvent(getApplicationContext(), "bbs_main_group_detail_view_topic");
				// Positions count the header row; getItemAtPosition maps through the list's
				// adapter, and a null result such as the header is ignored.
				Topic topic = (Topic)parent.getItemAtPosition(position);
				// Only topics of type 2 open a detail screen; taps on other types do nothing
				// beyond the logged event.
				if(topic != null && topic.getType() == 2) {
					topic.setShouldLoadFromNetwork(1);
					openTopicDetail(topic);
				}
				
			}
			
		});
		listView.setOnRefreshListener(new MultiListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				reloadTopics();
				
			}

			@Override
			public void onLoadMore() {
				loadMoreTopics();
				
			}
			
		});
		// The header is added before setAdapter, since on older Android versions ListView refuses
		// headers added after an adapter is set.
		adapter = new TopicAdapter();
		listView.setAdapter(adapter);
		
		FontUtils.applyFont(getApplicationContext(), titleView, headHolder.descriptionText, headHolder.topicCountText, headHolder.ownerText);
		
	}
	
	private void registerGroupReceiver() {
		// Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
		// reach the receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.kk.poem.action.broadcast_bbs_login_success");
		filter.addAction("com.kk.poem.action.broadcast_bbs_logout");
		filter.addAction("com.kk.poem.action.broadcast_quit_group");
		filter.addAction("com.kk.poem.action.broadcast_dismiss_group");
		filter.addAction("broadcast_user_join_group_chat");
		filter.addAction("broadcast_user_quit_group_chat");
		receiver = new GroupReceiver();
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, filter);
	}
	
	private void unregisterGroupReceiver() {
		// Null when onCreate finished early, before registerGroupReceiver ran.
		if(receiver != null) {
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
		}
	}
	
	private class GroupReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Login or logout changes who is viewing, so the group is refetched and rebound for
			// the new account.
			if (action.equals("com.kk.poem.action.broadcast_bbs_login_success") 
					|| action.equals("com.kk.poem.action.broadcast_bbs_logout")) {
				if (group != null) {
					fetchGroupInfo(group.getGroupId());
				}
			} else if (action.equals("com.kk.poem.action.broadcast_quit_group")) {
				// Only a quit for this group matters: its join status drops to 0 and the header is
				// rebound; other ids are ignored.
				String groupId = intent.getStringExtra("bbs_param_group_id");
				if (!TextUtils.isEmpty(groupId)) {
					if (group != null && groupId.equals(group.getGroupId())) {
						group.setJoinStatus(0);
						bindGroupData();
					}
				}
			} else if (action.equals("com.kk.poem.action.broadcast_dismiss_group")) {
				// The group shown here no longer exists, so the page closes.
				String groupId = intent.getStringExtra("bbs_param_group_id");
				if (!TextUtils.isEmpty(groupId)) {
					if (group != null && groupId.equals(group.getGroupId())) {
						finish();
					}
				}
			} else if (action.equals("broadcast_user_join_group_chat") 
					|| action.equals("broadcast_user_quit_group_chat")) {
				// Join sets role to 0 and quit to -1, which decides whether the join-chat button
				// opens the chat screen.
				String groupId = intent.getStringExtra("bbs_param_group_id");
				if (!TextUtils.isEmpty(groupId) && groupId.equals(group.getGroupId())) {
					if (action.equals("broadcast_user_join_group_chat")) {
						role = 0;
					} else {
						role = -1;
					}
				}
			}
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ErrorLogger.logEvent(getApplicationContext(), "bbs_main_group_detail_main");
	}
	
	
	
	/**
	 * Safe to call repeatedly; empty names or descriptions leave the text already on screen.
	 */
	private void bindGroupData() {
		if (group != null) {
			if (!TextUtils.isEmpty(group.getName())) {
				String name = group.getName();
				if(traditional) {
					name = converter.toTraditional(name);
				}
				titleView.setText(name);
			}
			// Sizes the header image area to the full screen width at a 4:3 ratio, e.g. width 1080
			// gives height 1080 * 3 / 4 = 810.
			int width = DeviceUtils.getScreenWidth(this);
			if (width > 0) {
				ViewGroup.LayoutParams lp = headHolder.imageLayout.getLayoutParams();
				if (lp == null) {
					lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				}
				lp.width = width;
				lp.height = width * 3 / 4;
				headHolder.imageLayout.setLayoutParams(lp);
			}
			// The image URL is sized to the same width, so the downloaded image matches the area
			// set above.
			String image = ImageLoader.addSizedThumbnailSuffix(group.getImg(), width);
			ImageLoader.getInstance(getApplicationContext()).loadNetworkImage(image, headHolder.image, R.drawable.bbs_loading_img_shanzi);
			headHolder.imageDim.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(group.getDescription())) {
				String desc = group.getDescription();
				if(traditional) {
					desc = converter.toTraditional(desc);
				} 
				headHolder.descriptionText.setText(desc);
			}
			
			// Both strings are format templates filled with the creator's nickname and the topic
			// count.
			String owner = String.format(getString(R.string.bbs_group_detail_owner), group.getCreatedNickname());
			headHolder.ownerText.setText(owner);
			String count = String.format(getString(R.string.bbs_group_topic_count), String.valueOf(group.getTopicCount()));
			headHolder.topicCountText.setText(count);
		}
	}

	/**
	 * Reads the activity's topics list directly; item ids are plain positions, so they change when
	 * a topic is removed.
	 */
	private class TopicAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			return getTopic(position);
		}

		@Override
		public int getCount() {
			return topics.size();
		}
		
		public Topic getTopic(int position) {
			return topics.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A recycled row already holds its ViewHolder in its tag; only a fresh row is inflated
			// and has its views looked up and fonts applied.
			if(convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.bbs_topic_item, parent, false);
				holder.typeText = (TextView)convertView.findViewById(R.id.bbs_topic_item_type_text);
				holder.titleText = (TextView)convertView.findViewById(R.id.bbs_topic_item_title_text);
				holder.contentText = (TextView)convertView.findViewById(R.id.bbs_topic_item_content_text);
				holder.portrait = (CircleImageView)convertView.findViewById(R.id.bbs_topic_item_portrait);
				holder.authorText =(TextView)convertView.findViewById(R.id.bbs_topic_item_author_text);
				holder.replyCountText = (TextView)convertView.findViewById(R.id.bbs_topic_item_replycount_text);
				holder.viewCountText = (TextView)convertView.findViewById(R.id.bbs_topic_item_viewcount_text);
				holder.moreButton = (ImageButton)convertView.findViewById(R.id.bbs_topic_item_more_btn);
				
				FontUtils.applyFont(getApplicationContext(), holder.typeText, holder.titleText, holder.contentText, holder.authorText, holder.replyCountText, holder.viewCountText);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			// Final so the click listeners can capture it; they are rebuilt on every bind, so a
			// recycled row always acts on its current topic.
			final Topic topic = getTopic(position);
			
			String title = topic.getTitle();
			if(traditional) {
				title = converter.toTraditional(title);
			}
			holder.titleText.setText(title);
			String desc = topic.getDescription();
			if(traditional) {
				desc = converter.toTraditional(desc);
			}
			holder.contentText.setText(desc);
			holder.authorText.setText(topic.getCreatedNickname());
			holder.authorText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openUserProfile(topic.getCreatedUserId(), topic.getCreatedNickname(), topic.getCreatedPortrait());
				}
				
			});
			holder.portrait.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openUserProfile(topic.getCreatedUserId(), topic.getCreatedNickname(), topic.getCreatedPortrait());
					
				}
				
			});
			// Prefers the small portrait URL and otherwise derives a thumbnail URL from the full
			// portrait.
			String portrait = !TextUtils.isEmpty(topic.getCreatedSportrait()) ? topic.getCreatedSportrait() : ImageLoader.addThumbnailSuffix(topic.getCreatedPortrait());
			ImageLoader.getInstance(getApplicationContext()).loadCircleImage(portrait, holder.portrait, R.drawable.ic_launcher);
			
			holder.replyCountText.setText(String.valueOf(topic.getReply()));
			holder.viewCountText.setText(String.valueOf(topic.getView()));
			// The options button shows only for the group's creator; the click handler checks
			// again because the signed-in user can change between bind and click.
			if (isOwner()) {
				holder.moreButton.setVisibility(View.VISIBLE);
			} else {
				holder.moreButton.setVisibility(View.GONE);
			}
			
			holder.moreButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!TextUtils.isEmpty(topic.getTopicId())) {
						if (isOwner()) {
							showOptions(topic.getTopicId(), topic.getTop());
						}
					}
				}
				
			});
			// INVISIBLE rather than GONE keeps the label's space, so pinned and unpinned rows line
			// up.
			if (topic.getTop() == 1) {
				holder.typeText.setVisibility(View.VISIBLE);
				holder.typeText.setText(R.string.bbs_topic_type_top);
			} else {
				holder.typeText.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
	}
	
	/**
	 * Status 200 with data replaces group and rebinds the header; status -596 shows the not-exists
	 * toast and closes the page. Other statuses and network errors are ignored.
	 */
	private void fetchGroupInfo(String id) {
		String groupUrl = UrlBuilder.appendParam("http://forum.example/" + GROUP_GET_PATH, "groupId", id);
		GroupInfoRequest request = new GroupInfoRequest(groupUrl, new Response.Listener<GroupInfoRet>() {

			@Override
			public void onResponse(GroupInfoRet response) {
				if(response != null) {
					if(response.getStatus() == 200) {
						Group data = response.getData();
						if(data != null) {
							group = data;
							bindGroupData();
						}
					} else if(response.getStatus() == -596) {
						showToast(R.string.bbs_group_not_exists);
						finish();
					}
					
				}
				
			}
			
		}, 
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
			
		});
		// Tagged so onDestroy can cancel it before its callback touches a destroyed activity.
		request.setTag(requestHolder.tag);
		request.addToQueue();
	}
	
	/**
	 * On status 200 with data, writes the member count into the join-chat button and takes role
	 * from the server.
	 */
	private void fetchGroupChatInfo(String id) {
		String url = UrlBuilder.appendParam("http://forum.example/" + GROUP_CHAT_INFO_PATH, "groupId", id);
		GroupChatInfoRequest request = new GroupChatInfoRequest(url, new Response.Listener<GroupChatInfoRet>() {

			@Override
			public void onResponse(GroupChatInfoRet response) {
				if(response != null && response.getStatus() == 200) {
					GroupChat info = response.getData();
					if(info != null) {
						int count = info.getMemberCount();
						String desc = String.format(getString(R.string.group_chat_count), String.valueOf(count));
						headHolder.joinChatButton.setText(desc);
						role = info.getRole();
					}
				}
				
			}
			
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				
			}
		});
		request.setTag(requestHolder.tag);
		request.addToQueue();
	}
	
	private void joinGroup(String id) {
		// An empty id sends no request and gives no feedback.
		if(!TextUtils.isEmpty(id)) {
			String joinUrl = UrlBuilder.appendParam("http://forum.example/" + GROUP_JOIN_PATH, "groupId", id);
			BasicSecondRequest request = new BasicSecondRequest(joinUrl, new Response.Listener<BasicResp>() {

				@Override
				public void onResponse(BasicResp response) {
					if(response != null) {
						// Success only updates join status; the header is not rebound, but
						// isJoined and showGroupMenu read the new value.
						if(response.getStatus() == 200) {
							showToast(R.string.bbs_group_join_success);
							group.setJoinStatus(1);
						}
						// This chain runs for every status, including 200, so a non-empty server
						// message is shown after a success toast too. Status -597 sends the user
						// to login.
						if(response.getStatus() == -597) {
							openLogin();
						} else if(response.getStatus() == -596) {
							showToast(R.string.bbs_group_not_exists);
						} else if(!TextUtils.isEmpty(response.getMessage())) {
							showToast(response.getMessage());
						}
					}
					
				}
				
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					showToast(R.string.network_disabled);
					
				}
				
			});
			request.setTag(requestHolder.tag);
			request.addToQueue();
		}
	}
	
	/**
	 * top 1 pins a topic and top 0 unpins it; on success only the local row changes, with no
	 * reload.
	 */
	private void setTopTopic(final String id, final int top) {
		String topUrl = UrlBuilder.appendParam("http://forum.example/" + GROUP_TOP_PATH, "topicId", id);
		topUrl = UrlBuilder.appendParam(topUrl, "top", String.valueOf(top));
		BasicSecondRequest request = new BasicSecondRequest(topUrl, new Response.Listener<BasicResp>() {

			@Override
			public void onResponse(BasicResp response) {
				if(response.getStatus() == 200) {
					if (top == 1) {
						showToast(R.string.bbs_group_top_topic_success);
						updateTopState(id, top);
					} else if (top == 0) {
						showToast(R.string.bbs_group_down_topic_success);
						updateTopState(id, top);
					}
				} else if (response.getStatus() == -596) {
					showToast(R.string.bbs_group_not_exists);
				} else if(!TextUtils.isEmpty(response.getMessage())) {
					showToast(response.getMessage());
				} else {
					if (top == 1) {
						showToast(R.string.bbs_group_top_topic_failed);
					} else if(top == 0) {
						showToast(R.string.bbs_group_down_topic_failed);
					}
				}
				
			}
			
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				showToast(R.string.network_disabled);
				
			}
			
		});
		request.setTag(requestHolder.tag);
		request.addToQueue();
		
	}
	
	/**
	 * Updates the first topic with this id and refreshes the list, which happens even when no
	 * topic matches.
	 */
	private void updateTopState(String id, int top) {
		if (!TextUtils.isEmpty(id)) {
			for(int i = 0;i < topics.size();i++) {
				Topic topic = topics.get(i);
				if (topic.getTopicId().equals(id)) {
					topic.setTop(top);
					break;
				}
			}
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * On success the topic is dropped locally through removeTopic instead of reloading the page.
	 */
	private void deleteTopic(final String id) {
		String deleteUrl = UrlBuilder.appendParam("http://forum.example/" + TOPIC_DELETE_PATH, "topicId", id);
		BasicSecondRequest request = new BasicSecondRequest(deleteUrl, new Response.Listener<BasicResp>() {

			@Override
			public void onResponse(BasicResp response) {
				if(response.getStatus() == 200) {
					showToast(R.string.bbs_delete_success);
					removeTopic(id);
				} else if (!TextUtils.isEmpty(response.getMessage())) {
					showToast(response.getMessage());
				} else {
					showToast(R.string.bbs_delete_fail);
				}
				
			}
			
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				showToast(R.string.network_disabled);
				
			}
			
		});
		request.setTag(requestHolder.tag);
		request.addToQueue();
	}
	
	private void removeTopic(String id) {
		if (!TextUtils.isEmpty(id)) {
			// Stops at the first match, so the index shift from remove never skips or misreads an
			// element.
			for(int i = 0;i < topics.size();i++) {
				Topic topic = topics.get(i);
				if (topic.getTopicId().equals(id)) {
					topics.remove(i);
					break;
				}
			}
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * True only when a user is signed in and their id equals the group's non-empty creator id.
	 */
	private boolean isOwner() {
		UserInfo info = UserManager.getInstance(getApplicationContext()).getUserInfo();
		return info != null && group != null && !TextUtils.isEmpty(group.getCreatedUserId()) 
				&& group.getCreatedUserId().equals(info.getUserId());
	}
	
	/**
	 * 是否加入了小组
	 * */
	private boolean isJoined() {
		// With no group, the user counts as not joined.
		if (group != null) {
			return group.getJoinStatus() == 1;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.image_back:
			finish();
			break;
		case R.id.view_group_more_btn:
			// show more
			showGroupMenu(v);
			break;
		// Creating a topic needs a signed-in user who has joined the group; otherwise login opens
		// or a not-joined toast is shown.
		case R.id.view_group_create_topic_btn:
			// go to create topic
			ErrorLogger.logEvent(getApplicationContext(), "bbs_main_group_detail_create_topic");
			if (group != null) {
				boolean loggedIn = UserManager.getInstance(getApplicationContext()).isLoggedIn();
				if (!loggedIn) {
					openLogin();
				} else {
					if (isJoined()) {
						openCreateTopic(group.getGroupId());
					} else {
						showToast(R.string.bbs_group_not_join);
					}
				}
			}
			break;
		case R.id.group_join_chat_btn:
			// Checked first, so without a network nothing else in this branch runs.
			if(!NetworkUtils.isNetworkAvailable(this)) {
				showToast(R.string.network_disabled);
				return;
			}
			if(role != 0 && role != 1) {
				openGroupChat(group);
			}
			break;
		}
	}
	
	private void showOptions(final String id, final int top) {
		// The dialog is built once and reused; its options and listener are reset on every call.
		if (optionsDialog == null) {
			optionsDialog = new TopicOptionsDialog(this);
		}
		 // Pinned topics get only the unpin option and unpinned ones only the pin option; any
		 // other value leaves the dialog's earlier state.
		 if (top == 1) {
			optionsDialog.hideUpOptions();
			optionsDialog.showDownOptions();
		} else if (top == 0) {
			optionsDialog.showUpOptions();
			optionsDialog.hideDownOptions();
		}
		
		// Both callbacks use the id the dialog hands back, expected to be the one passed to show
		// below.
		optionsDialog.setOptionListener(new TopicOptionsDialog.OptionListener() {
			
			@Override
			public void onDelete(String id) {
				deleteTopic(id);
				
			}
			
			@Override
			public void onVote(String id, int top) {
				setTopTopic(id, top);
				
			}
		});
		optionsDialog.show(id);
	}
	
	private void showGroupMenu(View anchor) {
		// Created once with the first anchor; later calls reuse it.
		if (actionPopup == null) {
			actionPopup = new GroupActionPopup(this, anchor);
		}
		// Joined users get no join button; the owner check below runs after, so it hides the
		// button for the owner whatever the join status.
		if (group.getJoinStatus()  == 1) {
			actionPopup.setButtonsVisible(false); // join action
		} else {
			actionPopup.setButtonsVisible(true);
		}
		if (isOwner()) {
			actionPopup.setButtonsVisible(false);
		} 
		actionPopup.setActionListener(new GroupActionPopup.ActionListener() {
			
			@Override
			public void onJoinGroup() {
				ErrorLogger.logEvent(getApplicationContext(), "bbs_main_group_detail_join");
				// Joining needs a signed-in user, and no request is sent if the group is already
				// joined.
				if (group != null) {
					boolean loggedIn = UserManager.getInstance(getApplicationContext()).isLoggedIn();
					if (!loggedIn) {
						openLogin();
					} else {
						if (group.getJoinStatus() != 1) {
							joinGroup(group.getGroupId());
						}
					}
				}
			}
			
			@Override
			public void onGroupDetail() {
				ErrorLogger.logEvent(getApplicationContext(), "bbs_main_group_detail_info");
				openGroupDetail(group);
			}
		});
		actionPopup.show();
	}
	
	/**
	 * Refetches the header, clears the loaded-pages record so page 1 may be requested again, and
	 * loads it with append false so its response replaces the list.
	 */
	private void reloadTopics() {
		fetchGroupInfo(group.getGroupId());
		requestHolder.loadedPages.clear();
		pageNo = 1;
		loadTopics(pageNo, false);
		
	}
	
	private void loadMoreTopics() {
		// Asks for pageNo, which a successful earlier load already moved past the last page shown.
		loadTopics(pageNo, true);
		
	}
	
	private void loadTopics(final int page, final boolean append) {
		// A page already recorded as loaded is not requested again.
		if(requestHolder.loadedPages.indexOfKey(page) < 0) {
			
			String topicParam = UrlBuilder.appendParam("http://forum.example/" + GROUP_TOPIC_LIST_PATH, "groupId", group.getGroupId());
			// The request uses the pageNo field, not the page argument; page size is fixed at 10.
			topicParam = UrlBuilder.appendParam(topicParam, "pageNo", pageNo + "");
			topicParam =  UrlBuilder.appendParam(topicParam, "pageSize", "10");
			TopicListRequest request = new TopicListRequest(topicParam, new Response.Listener<TopicListRet>() {

				@Override
				public void onResponse(TopicListRet response) {
					// The list is cleared only when the response arrives, so old rows stay visible
					// while a refresh is in flight.
					if (!append) {
						topics.clear();
					}
					if(response != null) {
						// Trace: reload sets pageNo 1; the response records page 1 and makes
						// pageNo 2; load more then asks for page 2, appends it and makes pageNo 3.
						pageNo++;
						requestHolder.loadedPages.put(page, page);
						if (response.getData() != null && !response.getData().isEmpty()) {
							List<Topic> topic = response.getData();
							topics.addAll(topic);
						}
						// Both indicators are stopped because the same callback serves refresh and
						// load more.
						adapter.notifyDataSetChanged();
						listView.stopRefresh();
						listView.stopLoadMore();
					}
					
				}
				
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// pageNo and the loaded-pages record stay as they were, so the next load
					// retries the same page.
					showToast(R.string.network_disabled);
					listView.stopRefresh();
					listView.stopLoadMore();
				}
				
			});
			request.setTag(requestHolder.tag);
			request.addToQueue();
		}
	}
	
	private void openUserProfile(String id, String nickname, String portrait) {
		// An empty id does nothing. The signed-in user's own id opens their own info screen; any
		// other id opens the public profile, with nickname and portrait added only when present.
		if (!TextUtils.isEmpty(id)) {
			UserManager m = UserManager.getInstance(getApplicationContext());
			UserInfo user = m.getUserInfo();
			if (user != null && id.equals(user.getUserId())) {
				Intent intent = new Intent(this, MineInfoActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, NetUserInfoActivity.class);
				intent.putExtra("bbs_param_user_id", id);
				if (!TextUtils.isEmpty(nickname)) {
					intent.putExtra("bbs_param_user_nickname", nickname);
				}
				if (!TextUtils.isEmpty(portrait)) {
					intent.putExtra("bbs_param_user_portrait", portrait);
				}
				startActivity(intent);
			}
		}
	}
	
	private void openTopicDetail(Topic topic) {
		Intent intent = new Intent(this, BBSTopicDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("bbs_param_topic", topic);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	private void openCreateTopic(String groupId) {
		if (!TextUtils.isEmpty(groupId)) {
			Intent intent = new Intent(this, BBSCreateTopicActivity.class);
			Bundle bundle = new Bundle();
			// Edit type 2 and the group id tell the create screen which group the new topic
			// belongs to.
			bundle.putInt("bbs_param_topic_edit_type", 2);
			bundle.putString("bbs_param_group_id", groupId);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
	
	private void openGroupDetail(Group group) {
		Intent intent = new Intent(this, BBSGroupDetailActivity.class);
		intent.putExtra("bbs_param_from_group_chat_flag", fromGroupChat);
		Bundle b = new Bundle();
		// Marks the shared group object itself before it is parceled, so the flag also stays set
		// on this activity's group.
		group.setShouldLoadFromNetwork(1);
		b.putParcelable("bbs_param_group", group);
		intent.putExtras(b);
		startActivity(intent);
	}
	
	private void openGroupChat(Group group) {
		Intent intent = new Intent(this, ImGroupChatDetailActivity.class);
		// Passes the current role on, so the chat screen knows the user's standing in the group
		// chat.
		intent.putExtra("bbs_param_join_group_chat_flag", role);
		Bundle b = new Bundle();
		group.setShouldLoadFromNetwork(1);
		b.putParcelable("bbs_param_group", group);
		intent.putExtras(b);
		startActivity(intent);
	}
	
	private void openLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		// Starts login with its close flag set.
		intent.putExtra("bbs_param_login_close_flag", true);
		startActivity(intent);
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters the receiver and cancels every request carrying this activity's tag, so no
		// callback rebinds views after destruction; with no existing queue there is nothing to
		// cancel.
		super.onDestroy();
		unregisterGroupReceiver();
		RequestQueue queue = RequestQueues.getExistingQueue();
		if (queue != null) {
			queue.cancelAll(requestHolder.tag);
		}
	}

}
