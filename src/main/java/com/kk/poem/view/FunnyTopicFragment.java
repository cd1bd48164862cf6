/*
 * Builds the forum's home feed: a header with banners and today's date, then a list of topics,
 * with loading and empty states swapped in a ViewFlipper. Once the view exists and the network is
 * up, refreshAll loads the banners if none are held, clears feedItems and calls loadTopics. Each
 * response appends FeedItem rows to feedItems, and FeedAdapter renders them as topic or group-chat
 * rows. A local broadcast receiver updates group roles in place or reloads after login or logout.
 * A SettingsNotifier observer re-applies fonts and switches displayed text between simplified and
 * traditional Chinese.
 */
package com.kk.poem.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.poem.R;
import com.kk.poem.account.UserInfo;
import com.kk.poem.account.UserManager;
import com.kk.poem.activity.BBSTopicDetailActivity;
import com.kk.poem.activity.BBSViewGroupActivity;
import com.kk.poem.activity.BBSViewPoetryActivity;
import com.kk.poem.activity.BbsSpecialTopicActivity;
import com.kk.poem.activity.EventActivity;
import com.kk.poem.activity.ImGroupChatDetailActivity;
import com.kk.poem.activity.MineInfoActivity;
import com.kk.poem.activity.NetUserInfoActivity;
import com.kk.poem.activity.PoemHotFragment;
import com.kk.poem.bean.OnBannerClickListener;
import com.kk.poem.bean.TextBannerInfo;
import com.kk.poem.image.ImageLoader;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.net.netbean.Group;
import com.kk.poem.net.netbean.GroupChat;
import com.kk.poem.net.netbean.GroupChatListRet;
import com.kk.poem.net.netbean.Topic;
import com.kk.poem.net.netbean.TopicBannerRet;
import com.kk.poem.net.netbean.TopicBannerRet.TopicBannerInfo;
import com.kk.poem.net.netbean.TopicListRet;
import com.kk.poem.net.request.GroupChatListRequest;
import com.kk.poem.net.request.TopicBannerRequest;
import com.kk.poem.net.request.TopicListRequest;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.DebugCheck;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.SettingsNotifier;
import com.kk.poem.util.UrlBuilder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

// 显示热点话题信息
public class FunnyTopicFragment extends BaseFragment implements Observer
{
	// 加载话题回调消息
	private static final int REFRESH_WHAT = 101;

	/**
	 * Endpoint for banner data, fetched by loadBanners without parameters or caching.
	 */
	private static final String RECOMMEND_PATH = "api/recommend/list.do";
	/**
	 * Endpoint for the topic list; loadTopics asks it only for the first page of 20 pinned items.
	 */
	private static final String TOPIC_LIST_PATH = "api/topic/list.do";
	// 获取热门的群
	private static final String HOT_GROUP_PATH = "api/im/getHotGroupList.do";

	/**
	 * Holds the fragment only weakly; a REFRESH_WHAT message makes it call loadTopics.
	 */
	private RefreshHandler refreshHandler;
	/**
	 * Reads feedItems directly, so every change to that list must be followed by
	 * notifyDataSetChanged or the list draws stale rows.
	 */
	private FeedAdapter adapter;
	// View flipper
	private ViewFlipper viewFlipper;

	private MultiListView listView;
	private TextView bottomText;
	private TextView todayText, chineseDayText;

	/**
	 * bannerView shows the converted banner list; bannerItems keeps the server objects in the same
	 * order so a click index can be mapped back to its target.
	 */
	private TopicBannerView bannerView;
	private List<TopicBannerInfo> bannerItems;
	/**
	 * Single backing list shared by the adapter, the broadcast receiver and requestGroupInfos;
	 * refreshAll clears it before each reload.
	 */
	private ArrayList<FeedItem> feedItems = new ArrayList<FeedItem>();

	/**
	 * Read each time a row is bound, so changing it takes effect only when rows are redrawn.
	 */
	private boolean traditionalMode;
	private ChineseConverter chineseConverter;

	private TextView loadingText;
	private TextView noDataRefreshText;
	private Button refreshButton;

	private GroupChatReceiver chatReceiver;


	// 下拉刷新文字模式
	public int refreshTextMode = 100;

	// 最新的一条消息
	private HashMap<String, LatestMessage> latestMessages;

	/**
	 * Values of FeedItem.itemType; these are separate from the adapter's view types 0 and 1, which
	 * getItemViewType derives from them.
	 */
	private int ITEM_TYPE_TOPIC = 11, ITEM_TYPE_GROUP_CHAT = 12;

	/**
	 * Stored in each topic's group type so getView knows which row begins the block (header line
	 * shown) and which ends it; rows in between keep whatever group type they arrived with.
	 */
	private int GROUP_TOP_MARK = 101, GROUP_BOTTOM_MARK = 102;
	private int CHAT_TOP_MARK = 103, CHAT_BOTTOM_MARK = 104;

	/**
	 * Each state maps to one ViewFlipper child in showState: list 0, loading 1, empty 2.
	 */
	private final int STATE_LIST = 1, STATE_LOADING = 2, STATE_EMPTY = 3;

	// Banner点击响应
	private OnBannerClickListener bannerClickListener = new OnBannerClickListener()
	{
		@Override
		public void onWhichBannerClick(int which)
		{
			// which must be a valid index into bannerItems; with three banners, which = 3 is
			// ignored instead of throwing.
			if (bannerItems != null && !bannerItems.isEmpty() && bannerItems.size() > which)
			{
				TopicBannerInfo bannerInfo = bannerItems.get(which);
				// Target type 1 opens a topic by id, 2 a special topic, 3 a group, 4 a web page;
				// any other type does nothing.
				if (bannerInfo.getTargetType() == 1)
				{
					if (!TextUtils.isEmpty(bannerInfo.getTarget()))
					{
						Topic topic = new Topic();
						topic.setTopicId(bannerInfo.getTarget());
						// Only the id is known here, so the detail screen is told to fetch the
						// rest from the network.
						topic.setShouldLoadFromNetwork(1);
						Intent in = new Intent(getActivity(), BBSTopicDetailActivity.class);
						Bundle bd = new Bundle();
						bd.putParcelable("bbs_param_topic", topic);
						in.putExtras(bd);
						getActivity().startActivity(in);
					}
				}
				else if (bannerInfo.getTargetType() == 2)
				{
					// Unlike the other types, this branch starts the activity even when the target
					// is empty.
					Intent in = new Intent(getActivity(), BbsSpecialTopicActivity.class);
					in.putExtra("bbs_param_special_id", bannerInfo.getTarget());
					in.putExtra("bbs_param_pic_url", bannerInfo.getImg());
					getActivity().startActivity(in);
				}
				else if (bannerInfo.getTargetType() == 3)
				{
					if (!TextUtils.isEmpty(bannerInfo.getTarget()))
					{
						Group group = new Group();
						group.setGroupId(bannerInfo.getTarget());
						group.setImg(bannerInfo.getImg());
						group.setShouldLoadFromNetwork(1);
						Intent in = new Intent(getActivity(), BBSViewGroupActivity.class);
						Bundle bd = new Bundle();
						bd.putParcelable("bbs_param_group", group);
						in.putExtras(bd);
						getActivity().startActivity(in);
					}
				}
				else if (bannerInfo.getTargetType() == 4)
				{
					String url = bannerInfo.getTarget();
					// The target is opened in EventActivity only if it is non-empty and contains
					// "http" somewhere in the string.
					if (!TextUtils.isEmpty(url) && url.contains("http"))
					{
						// 使用url打开一个页面
						Intent in = new Intent(getActivity(), EventActivity.class);
						in.putExtra("url", url);
						getActivity().startActivity(in);
					}
				}
			}
		}
	};

	// Latest message descriptor.
	private class LatestMessage
	{
		String message;
		long time;

		public LatestMessage(String message, long time)
		{
			this.message = message;
			this.time = time;
		}
	}

	public FunnyTopicFragment()
	{
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// ChineseConverter
		chineseConverter = ChineseConverter.getInstance(getActivity().getApplicationContext());
		// A failed dictionary load is logged and the fragment still goes on to build its views.
		try
		{
			chineseConverter.loadDictionary();
		}
		catch (IOException e)
		{
			// elms[0] is this onCreate frame, so the log key records where in this class the load
			// failed.
			StackTraceElement[] elms = (new Throwable()).getStackTrace();
			ErrorLogger.logError(elms[0].getFileName() + ":" + elms[0].getLineNumber(), e.toString());
		}

		// Created before any request so that responses always have a handler to post to.
		refreshHandler = new RefreshHandler(this);

		latestMessages = new HashMap<String, LatestMessage>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View fragmentView = inflater.inflate(R.layout.fragment_funny_topic, null);

		viewFlipper = (ViewFlipper) fragmentView.findViewById(R.id.funny_topic_view_flipper);

		listView = (MultiListView) fragmentView.findViewById(R.id.bbs_funny_topic_list);
		// Pull-down reloads banners (when missing) and the first page; onLoadMore is empty because
		// only the first page is ever requested.
		listView.setOnRefreshListener(new MultiListView.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// 加载第一页
				refreshAll();
			}

			@Override
			public void onLoadMore()
			{
			}
		});

		// Initial pull-down texts; updateTexts later overwrites them according to refreshTextMode
		// and the script mode.
		listView.setPullDownRefreshText(getString(R.string.bbs_list_refresh_yizhan));
		listView.setPullDownReleaseRefreshText(getString(R.string.bbs_list_refresh_yizhan));
		listView.setPullDownRefreshLoadingText(getString(R.string.bbs_list_refresh_yizhan));

		// Footer: Bottom text.
		View footer = inflater.inflate(R.layout.bbs_funny_topic_bottom_layout, null);
		bottomText = (TextView) footer.findViewById(R.id.bottom_text);
		listView.addFooterView(footer);
		listView.setFooterAble(false);

		// No data layout: Network error refresh.
		View nodataLayout = fragmentView.findViewById(R.id.funny_topic_list_nodata_view);
		// The retry button on the empty screen runs the same full reload as a pull-down.
		refreshButton = (Button) nodataLayout.findViewById(R.id.net_refresh_btn);
		refreshButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Refresh, reload the data.
				refreshAll();
			}
		});
		noDataRefreshText = (TextView) nodataLayout.findViewById(R.id.net_refresh_text);

		loadingText = (TextView) fragmentView.findViewById(R.id.funny_topic_loading_text);

		// Adapter.
		adapter = new FeedAdapter();
		// Items are looked up through the list rather than feedItems so that the list can offset
		// its header rows; a null result, such as the header, is ignored.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// 点击观看话题
				FeedItem feedItem = (FeedItem) parent.getItemAtPosition(position);
				if (feedItem != null)
				{
					if (feedItem.itemType == ITEM_TYPE_TOPIC)
					{
						final Topic topic = feedItem.topic;
						if (topic != null)
						{
							// Type 0 opens topic detail, 1 opens the poem viewer, 2 opens the
							// group (or the topic if it has no group id), and any other type falls
							// back to topic detail.
							if (topic.getType() == 0) // 普通话题
							{
								topic.setShouldLoadFromNetwork(1);
								openTopicDetail(topic);
							}
							else if (topic.getType() == 1) // 创建诗词
							{
								openPoetry(topic);
							}
							else if (topic.getType() == 2) // 创建群
							{
								if (!TextUtils.isEmpty(topic.getGroupId()))
								{
									Group group = new Group();
									group.setGroupId(topic.getGroupId());
									group.setCreatedNickname(topic.getCreatedNickname());
									group.setCreatedUserId(topic.getCreatedUserId());
									group.setShouldLoadFromNetwork(1);
									openGroup(group);
								}
								else
								{
									// 没有群ID时打开话题
									topic.setShouldLoadFromNetwork(1);
									openTopicDetail(topic);
								}
							}
							else
							{
								// 其他情况当作普通话题处理
								topic.setShouldLoadFromNetwork(1);
								openTopicDetail(topic);
							}
						}
					}
					else if (feedItem.itemType == ITEM_TYPE_GROUP_CHAT)
					{
						// Open group chat detail.
						GroupChat item = feedItem.groupChat;
						// Only roles -1 and -2 open the chat, and the role is passed on as the
						// join flag; the receiver sets -1 when the user quits and 0 when the user
						// joins, so a joined group's row does nothing here.
						if (item != null
							&& (item.getRole() == -1 || item.getRole() == -2))
						{
							Group group = new Group();
							group.setGroupId(item.getGroupId());
							group.setName(item.getName());
							group.setImg(item.getImg());

							openGroupChat(group, item.getRole());
						}
					}
				}
			}
		});

		// Add head view: Topic Banner.
		View headView = LayoutInflater.from(getActivity()).inflate(
			R.layout.bbs_funny_head, null);
		// The banner header is added before setAdapter so it appears above the feed rows.
		bannerView = (TopicBannerView) headView.findViewById(R.id.bbs_banner_view);
		bannerView.setOnBannerClickListener(bannerClickListener);
		listView.addHeaderView(headView);

		// 添加日期
		todayText = (TextView) headView.findViewById(R.id.today_text);
		chineseDayText = (TextView) headView.findViewById(R.id.chinese_day_text);
		// Fills the header's date views with today's date and its Chinese-calendar counterpart.
		PoemHotFragment.updateDateText(getActivity(), todayText, chineseDayText);

		// Set adapter.
		listView.setAdapter(adapter);

		// Register observer.
		SettingsNotifier.getInstance().addObserver(this);

		// Decides the script from the device locale, then sets the field before updateTexts, which
		// reads both the parameter and the field.
		if (NetworkUtils2.isTraditionalChinese(getActivity()))
		{
			// Traditional mode.
			traditionalMode = true;
			updateTexts(true);
		}
		else
		{
			// Simplified mode.
			traditionalMode = false;
			updateTexts(false);
		}

		// 需要更新的text进入font
		FontUtils.applyFont(getActivity(), loadingText, noDataRefreshText,
			refreshButton, noDataRefreshText, bottomText, todayText, chineseDayText);

		// 注册广播监听群聊相关操作
		registerReceivers();

		return fragmentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// 有网络时加载
		if (NetworkUtils.isNetworkAvailable(getActivity()))
		{
			// 加载banner 和 第一页
			refreshAll();
		}
		else
		{
			// 显示错误界面
			showState(STATE_EMPTY);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (getActivity() != null)
		{
			ErrorLogger.logEvent(getActivity().getApplicationContext(), "bbs_topic_main");
		}

		// Request group info.
		requestGroupInfos();
	}

	// 监听多种广播
	private void registerReceivers()
	{
		// Join and quit change one row in place; login and logout trigger a full reload.
		IntentFilter filter = new IntentFilter();
		filter.addAction("broadcast_user_join_group_chat");
		filter.addAction("broadcast_user_quit_group_chat");
		filter.addAction("com.kk.poem.action.broadcast_bbs_login_success");
		filter.addAction("com.kk.poem.action.broadcast_bbs_logout");
		chatReceiver = new GroupChatReceiver();
		// LocalBroadcastManager delivers only broadcasts sent inside this app process through the
		// same manager.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, filter);
	}

	private void unregisterReceivers()
	{
		if (chatReceiver != null)
		{
			// The null check covers the case where the view was never created and no receiver was
			// registered.
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(chatReceiver);
		}
	}

	// 通知群聊页面发生变化
	private class GroupChatReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals("broadcast_user_join_group_chat")
				|| action.equals("broadcast_user_quit_group_chat"))
			{
				// 用户加群或退群
				String groupId = intent.getStringExtra("bbs_param_group_id");
				if (!TextUtils.isEmpty(groupId))
				{
					// Stops at the first group-chat row whose id matches; later duplicates of the
					// same group are left unchanged.
					for (FeedItem feedItem : feedItems)
					{
						if (feedItem.itemType == ITEM_TYPE_GROUP_CHAT)
						{
							GroupChat item = feedItem.groupChat;
							if (item != null)
							{
								if (groupId.equals(item.getGroupId()))
								{
									if (action.equals("broadcast_user_join_group_chat"))
									{
										// 标记为已加入
										item.setRole(0);
									}
									else if (action.equals("broadcast_user_quit_group_chat"))
									{
										// 标记为未加入
										item.setRole(-1);
									}
									if (adapter != null)
									{
										adapter.notifyDataSetChanged();
									}
									break;
								}
							}
						}
					}
				}
			}
			else if (action.equals("com.kk.poem.action.broadcast_bbs_login_success")
				|| action.equals("com.kk.poem.action.broadcast_bbs_logout"))
			{
				// Clears the feed and reloads the first page; banners are reloaded only if none
				// are held.
				refreshAll();
			}
		}

	}

	// Load Banners.
	private void loadBanners()
	{
		String url = "http://bbs.example/" + RECOMMEND_PATH;
		TopicBannerRequest bannerRequest = new TopicBannerRequest(url,
			new Response.Listener<TopicBannerRet>()
			{
				@Override
				public void onResponse(TopicBannerRet resp)
				{
					// Only a status of 200 is used; any other response, and every network error,
					// leaves the current banners in place.
					if (resp != null && resp.getStatus() == 200)
					{
						bannerItems = resp.getData();
						if (bannerItems != null && bannerItems.size() > 0 && bannerView != null)
						{
							// The display list is built in the same order as bannerItems, which
							// keeps the clicked index valid for the lookup in bannerClickListener.
							ArrayList<TextBannerInfo> bannerList = new ArrayList<TextBannerInfo>();
							for (TopicBannerInfo info : bannerItems)
							{
								TextBannerInfo bannerInfo = new TextBannerInfo();
								bannerInfo.setTitle(info.getTitle());
								bannerInfo.setImg(info.getImg());
								bannerList.add(bannerInfo);
							}
							// Set banner data.
							bannerView.setBannerData(bannerList);
						}
					}
				}
			}, new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					// Ignore the error
				}
			});

		// Banners are always fetched fresh rather than served from Volley's cache.
		bannerRequest.setShouldCache(false);
		// Tagging lets Volley's cancelAll(requestTag) drop every pending request of this fragment
		// at once.
		bannerRequest.setTag(requestTag);
		bannerRequest.addToQueue();
	}

	// 加载话题
	private void loadTopics()
	{
		String url = "http://bbs.example/" + TOPIC_LIST_PATH;
		// Asks for pinned topics only (top=1), page 1, 20 per page.
		url = UrlBuilder.appendParam(url, "top", "1");
		url = UrlBuilder.appendParam(url, "pageNo", "1");
		url = UrlBuilder.appendParam(url, "pageSize", "20");

		// Signed after every parameter is appended, so each parameter is part of what signUrl
		// receives.
		url = UrlBuilder.signUrl(url);

		// 列表为空时显示加载
		if (feedItems.isEmpty())
		{
			showState(STATE_LOADING);
		}

		TopicListRequest topicRequest = new TopicListRequest(url,
			new Response.Listener<TopicListRet>()
			{
				@Override
				public void onResponse(TopicListRet resp)
				{
					// A non-null response with no topics, arriving while the feed is empty, ends
					// the refresh and shows the empty screen; a null response falls through and
					// only stops the refresh indicators.
					if (feedItems.isEmpty())
					{
						if (resp != null && (resp.getData() == null || resp.getData().isEmpty()))
						{
							// 结束刷新
							listView.stopRefresh();
							listView.stopLoadMore();
							// 显示空
							showState(STATE_EMPTY);
							return;
						}
					}

					if (resp != null && resp.getData() != null && !resp.getData().isEmpty())
					{
						showState(STATE_LIST);
						// The topics are copied out, and then the response's own list is emptied.
						// The shared TopicCache is replaced by this first page, and the
						// broadcast tells other screens the cached data changed.
						List<Topic> allTopics = resp.getData();
						// The topics are moved into a new list and the response's list is cleared,
						// so the response object no longer holds them.
						LinkedList<Topic> topics = new LinkedList<Topic>();
						topics.addAll(allTopics);

						// 清除数据
						allTopics.clear();
						// 更新话题缓存
						FunnyTopicFragment2.TopicCache.clearCache();

						// Replaces the shared cache with this page and broadcasts the change,
						// before any rows are built here.
						FunnyTopicFragment2.TopicCache.addToCache(topics);
						// 通知话题数据已刷新
						LocalBroadcastManager.getInstance(getActivity())
							.sendBroadcast(new Intent("com.kk.poem.action.broadcast_funny_new_data_refresh"));

						if (topics.isEmpty())
						{
							return;
						}

						// With three topics, index 0 is marked top and index 2 bottom while index
						// 1 is left unmarked; a single topic gets only the top mark because the
						// first test wins.
						int itemCount = topics.size();
						for (int i = 0; i < itemCount; i++)
						{
							Topic item = topics.get(i);
							FeedItem feedItem = new FeedItem();
							feedItem.itemType = ITEM_TYPE_TOPIC;

							if (i == 0)
							{
								// Top
								item.setGroupType(GROUP_TOP_MARK);
							}
							else if (i == itemCount - 1)
							{
								// Bottom
								item.setGroupType(GROUP_BOTTOM_MARK);
							}
							feedItem.topic = item;
							feedItems.add(feedItem);
						}
						// Rows are appended after any already in feedItems; refreshAll empties the
						// list beforehand so a reload does not duplicate them.
						adapter.notifyDataSetChanged();
					}
					listView.stopRefresh();
					// 加载完成
					listView.stopLoadMore();
				}
			}, new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					// On failure the empty screen appears only if nothing is shown yet; the shared
					// topic cache is cleared either way.
					if (feedItems.isEmpty())
					{
						// 显示为空
						showState(STATE_EMPTY);
					}
					// 加载完成
					FunnyTopicFragment2.TopicCache.clearCache();
					listView.stopRefresh();
					listView.stopLoadMore();
				}
			});
		topicRequest.setTag(requestTag);
		topicRequest.addToQueue();
	}

	// Request details of hot pick groups.
	private void loadHotGroups()
	{
		String url = "http://bbs.example/" + HOT_GROUP_PATH;
		// Asks the server for at most 3 hot groups.
		url = UrlBuilder.appendParam(url, "size", "3");

		// 显示加载
		showState(STATE_LOADING);
		// Execute request.
		GroupChatListRequest hotRequest = new GroupChatListRequest(url,
			new Response.Listener<GroupChatListRet>()
			{
				@Override
				public void onResponse(GroupChatListRet resp)
				{
					if (resp != null && resp.getData() != null)
					{
						showState(STATE_LIST);

						int itemCount = resp.getData().size();

						for (int i = 0; i < itemCount; i++)
						{
							GroupChat item = resp.getData().get(i);
							FeedItem feedItem = new FeedItem();
							feedItem.itemType = ITEM_TYPE_GROUP_CHAT;

							// Same first/last marking as the topic rows, using the chat marks;
							// getView shows the "more" button only on the row marked bottom.
							if (i == 0)
							{
								// Top
								item.setGroupType(CHAT_TOP_MARK);
							}
							else if (i == itemCount - 1)
							{
								// Bottom
								item.setGroupType(CHAT_BOTTOM_MARK);
							}
							feedItem.groupChat = item;
							feedItems.add(feedItem);
						}
						adapter.notifyDataSetChanged();
					}

					// 加载话题
					refreshHandler.sendEmptyMessage(REFRESH_WHAT);
					listView.stopRefresh();
				}
			}, new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					if (feedItems.isEmpty())
					{
						// 显示空
						showState(STATE_EMPTY);
					}
					// 加载完成
					listView.stopRefresh();
					// 加载话题
					refreshHandler.sendEmptyMessage(REFRESH_WHAT);
				}
			});
		hotRequest.setTag(requestTag);
		hotRequest.addToQueue();
	}

	// Load banners (not every time) and first page.
	private void refreshAll()
	{
		// Banners are fetched only while none are held, so a successful banner load is reused
		// across refreshes.
		if (bannerItems == null || bannerItems.isEmpty())
		{
			loadBanners();
		}

		// 其他需要一起刷新
		feedItems.clear();
		// 恢复初始化页
		currentPage = 1;
		loadTopics();
	}

	// 处理数据加载的时候
	private static class RefreshHandler extends Handler
	{
		/**
		 * A weak reference keeps queued messages from holding a destroyed fragment in memory.
		 */
		private WeakReference<FunnyTopicFragment> fragmentRef;

		public RefreshHandler(FunnyTopicFragment fragment)
		{
			fragmentRef = new WeakReference<FunnyTopicFragment>(fragment);
		}

		@Override
		public void handleMessage(Message message)
		{
			// If the fragment has been collected, the message is dropped without any request.
			FunnyTopicFragment fragment = fragmentRef.get();
			if (fragment != null)
			{
				switch (message.what)
				{
					// 加载话题
					case REFRESH_WHAT:
						fragment.loadTopics();
						break;
					default:
						break;
				}
			}
		}
	}

	// 显示错误，加载，成功
	private void showState(int state)
	{
		// Unknown states fall to default and leave the displayed child unchanged.
		switch (state)
		{
			case STATE_LIST:
				// 显示multi
				viewFlipper.setDisplayedChild(0);
				break;
			case STATE_LOADING:
				// 显示加载
				viewFlipper.setDisplayedChild(1);
				break;
			case STATE_EMPTY:
				// 显示空
				viewFlipper.setDisplayedChild(2);
				break;

			default:
				break;
		}
	}

	@Override
	public void update(Observable observable, Object data)
	{
		// 需要更新的text进入font
		FontUtils.applyFont(getActivity(), loadingText, noDataRefreshText, refreshButton, noDataRefreshText,
			todayText, chineseDayText);

		if (bottomText != null)
		{
			// 设置
			FontUtils.applyFont(getActivity(), bottomText);
		}

		// Mode 1 means traditional and any other mode simplified; a null state keeps the current
		// mode.
		SettingsNotifier.ThemeState themeState = (SettingsNotifier.ThemeState) data;
		if (themeState != null)
		{
			if (themeState.getMode() == 1)
			{
				// 繁体
				traditionalMode = true;
			}
			else
			{
				// 简体
				traditionalMode = false;
			}
		}
		updateTexts(traditionalMode);

		// Detaching and reattaching the adapter discards recycled row views so that every row is
		// rebuilt with the new font and script; the first visible position is restored afterwards.
		int currentPosition = listView.getFirstVisiblePosition();
		listView.setAdapter(null);
		listView.setAdapter(adapter);
		if (currentPosition > 0)
		{
			listView.setSelection(currentPosition);
		}
	}

	// 更新, 繁简体
	private void updateTexts(boolean isTraditionalMode)
	{
		String refreshText1 = getString(R.string.bbs_list_refresh_yizhan);
		String refreshText2 = getString(R.string.bbs_list_refresh_qingcha);
		// 转为繁体
		if (traditionalMode)
		{
			refreshText1 = chineseConverter.toTraditional(refreshText1);
			refreshText2 = chineseConverter.toTraditional(refreshText2);
		}

		// Mode 100 uses the first string for all three pull-down states, mode 200 the second.
		if (refreshTextMode == 100)
		{
			listView.setPullDownRefreshText(refreshText1);
			listView.setPullDownReleaseRefreshText(refreshText1);
			listView.setPullDownRefreshLoadingText(refreshText1);
		}
		else if (refreshTextMode == 200)
		{
			listView.setPullDownRefreshText(refreshText2);
			listView.setPullDownReleaseRefreshText(refreshText2);
			listView.setPullDownRefreshLoadingText(refreshText2);
		}

		String loadingLabel = getString(R.string.bbs_loading);
		String networkDisabledLabel = getString(R.string.network_disable_text);
		String refreshLabel = getString(R.string.network_refresh);
		if (isTraditionalMode)
		{
			// 转为繁体
			loadingLabel = chineseConverter.toTraditional(loadingLabel);
			networkDisabledLabel = chineseConverter.toTraditional(networkDisabledLabel);
			refreshLabel = chineseConverter.toTraditional(refreshLabel);
		}
		loadingText.setText(loadingLabel);
		noDataRefreshText.setText(networkDisabledLabel);
		refreshButton.setText(refreshLabel);

		if (bottomText != null)
		{
			String bottomTipText = getString(R.string.multilistview_funny_topic_bottom_hint);
			if (traditionalMode)
			{
				bottomTipText = chineseConverter.toTraditional(bottomTipText);
			}
			bottomText.setText(bottomTipText);
		}
	}

	private void requestGroupInfo(String groupId)
	{
	}

	// Request each group.
	private void requestGroupInfos()
	{
		// Calls requestGroupInfo once for each group-chat row that has a non-empty group id; topic
		// rows are skipped.
		for (FeedItem feedItem : feedItems)
		{
			if (feedItem.itemType == ITEM_TYPE_GROUP_CHAT)
			{
				GroupChat item = feedItem.groupChat;
				if (item != null)
				{
					if (!TextUtils.isEmpty(item.getGroupId()))
					{
						requestGroupInfo(item.getGroupId());
					}
				}
			}
		}
	}

	// 打开话题详情
	private void openTopicDetail(Topic topic)
	{
		// The topic passes through the intent as a Parcelable under the same key the banner path
		// uses.
		Intent i = new Intent(getActivity(), BBSTopicDetailActivity.class);
		Bundle data = new Bundle();
		data.putParcelable("bbs_param_topic", topic);
		i.putExtras(data);
		startActivity(i);
	}

	// 打开诗词
	private void openPoetry(Topic topic)
	{
		Intent i = new Intent(getActivity(), BBSViewPoetryActivity.class);
		Bundle data = new Bundle();
		data.putParcelable("bbs_param_topic", topic);
		i.putExtras(data);
		startActivity(i);
	}

	// 打开群详情
	private void openGroup(Group group)
	{
		Intent i = new Intent(getActivity(), BBSViewGroupActivity.class);
		Bundle data = new Bundle();
		data.putParcelable("bbs_param_group", group);
		i.putExtras(data);
		startActivity(i);
	}

	/**
	 * 打开用户详情
	 *
	 * @param userId   用户id
	 * @param nickName 昵称
	 */
	private void openUserProfile(String userId, String nickName)
	{
		// An empty user id does nothing; the signed-in user's own id opens the local profile
		// without a network check, while any other id needs a connection or shows a toast.
		if (!TextUtils.isEmpty(userId))
		{
			UserInfo ui = UserManager.getInstance(getActivity().getApplicationContext()).getUserInfo();
			if (ui != null && userId.equals(ui.getUserId()))
			{
				// 使用mine info
				startActivity(new Intent(getActivity(), MineInfoActivity.class));
				return;
			}
			if (NetworkUtils.isNetworkAvailable(getActivity()))
			{
				Intent intent = new Intent(getActivity(), NetUserInfoActivity.class);
				intent.putExtra("bbs_param_user_id", userId);
				if (!TextUtils.isEmpty(nickName))
				{
					intent.putExtra("bbs_param_user_nickname", nickName);
				}
				startActivity(intent);
			}
			else
			{
				Toast.makeText(getActivity(), R.string.network_disabled, Toast.LENGTH_SHORT).show();
			}
		}
	}

	// Open group chat.
	private void openGroupChat(Group group, int role)
	{
		// The role from the row is passed as the join flag, and the group is always marked to load
		// its full data from the network.
		Intent i = new Intent(getActivity(), ImGroupChatDetailActivity.class);
		i.putExtra("bbs_param_join_group_chat_flag", role);
		Bundle data = new Bundle();
		group.setShouldLoadFromNetwork(1);
		data.putParcelable("bbs_param_group", group);
		i.putExtras(data);
		startActivity(i);
	}

	/**
	 * Binds feedItems to two row layouts chosen by item type, reusing recycled views through view
	 * holders stored as tags.
	 */
	private class FeedAdapter extends BaseAdapter
	{
		/**
		 * ListView requires each view type to lie in the range 0 to getViewTypeCount() - 1, which
		 * is 0 to 1 here.
		 */
		private final int VIEW_TYPE_TOPIC = 0;
		private final int VIEW_TYPE_GROUP_CHAT = 1;

		@Override
		public int getCount()
		{
			return feedItems.size();
		}

		@Override
		public Object getItem(int position)
		{
			return getFeedItem(position);
		}

		public FeedItem getFeedItem(int position)
		{
			return feedItems.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public int getViewTypeCount()
		{
			return 2;
		}

		@Override
		public int getItemViewType(int position)
		{
			FeedItem feedItem = feedItems.get(position);
			// Any item that is not a topic is rendered with the group-chat layout.
			return feedItem.itemType == ITEM_TYPE_TOPIC ? VIEW_TYPE_TOPIC : VIEW_TYPE_GROUP_CHAT;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TopicViewHolder topicViewHolder = null;
			GroupChatViewHolder groupChatViewHolder = null;

			int viewType = getItemViewType(position);
			// A recycled convertView always has the same view type as this position, so its tag
			// can be cast to the matching holder.
			if (convertView == null)
			{
				switch (viewType)
				{
					case VIEW_TYPE_TOPIC:
						topicViewHolder = new TopicViewHolder();
						convertView = getActivity().getLayoutInflater().inflate(
							R.layout.bbs_topic_item, parent, false);
						topicViewHolder.topLine = convertView.findViewById(R.id.line_1);
						topicViewHolder.topicLine = convertView.findViewById(R.id.line_topic);
						topicViewHolder.typeText = (TextView) convertView.findViewById(R.id.bbs_topic_item_type_text);
						topicViewHolder.titleText = (TextView) convertView.findViewById(R.id.bbs_topic_item_title_text);
						topicViewHolder.contentText = (TextView) convertView.findViewById(R.id.bbs_topic_item_content_text);
						topicViewHolder.portrait = (CircleImageView) convertView.findViewById(R.id.bbs_topic_item_portrait);
						topicViewHolder.authorText = (TextView) convertView.findViewById(R.id.bbs_topic_item_author_text);
						topicViewHolder.replyCountText = (TextView) convertView.findViewById(R.id.bbs_topic_item_replycount_text);
						topicViewHolder.viewCountText = (TextView) convertView.findViewById(R.id.bbs_topic_item_viewcount_text);
						topicViewHolder.groupText = (TextView) convertView.findViewById(R.id.line_group_text);

						// 字体设定
						FontUtils.applyFont(getActivity(), topicViewHolder.typeText, topicViewHolder.titleText,
							topicViewHolder.contentText, topicViewHolder.authorText, topicViewHolder.replyCountText,
							topicViewHolder.viewCountText, topicViewHolder.groupText);

						convertView.setTag(topicViewHolder);
						break;
					case VIEW_TYPE_GROUP_CHAT:
						groupChatViewHolder = new GroupChatViewHolder();
						convertView = getActivity().getLayoutInflater().inflate(
							R.layout.item_hot_group_chat, parent, false);
						groupChatViewHolder.topLine = convertView.findViewById(R.id.line_1);
						groupChatViewHolder.groupLine = convertView.findViewById(R.id.line_group_chat);
						// 头像
						groupChatViewHolder.avatar = (CircleImageView) convertView
							.findViewById(R.id.recm_group_chat_img);
						// 名称
						groupChatViewHolder.nameText = (TextView) convertView
							.findViewById(R.id.recm_group_chat_name);
						// 时间
						groupChatViewHolder.timeText = (TextView) convertView
							.findViewById(R.id.recm_group_chat_time);
						// 信息
						groupChatViewHolder.latestMsgText = (TextView) convertView
							.findViewById(R.id.recm_group_chat_latest_msg);
						// 计数
						groupChatViewHolder.countText = (TextView) convertView
							.findViewById(R.id.recm_group_chat_count);
						// 群提示
						groupChatViewHolder.groupLineText = (TextView) convertView
							.findViewById(R.id.line_group_chat_text);

						// 更多
						groupChatViewHolder.moreLayout = convertView.findViewById(R.id.item_more_layout);
						groupChatViewHolder.moreButton = (TextView) convertView.findViewById(R.id.item_more_btn);

						// 设置字体
						FontUtils.applyFont(getActivity(), groupChatViewHolder.nameText, groupChatViewHolder.timeText,
							groupChatViewHolder.latestMsgText, groupChatViewHolder.groupLineText,
							groupChatViewHolder.countText, groupChatViewHolder.moreButton);

						convertView.setTag(groupChatViewHolder);
						break;
					default:
						// Reaching this branch would mean getItemViewType returned something other
						// than 0 or 1.
						DebugCheck.assertNotReached();
						break;
				}
			}
			else
			{
				switch (viewType)
				{
					case VIEW_TYPE_TOPIC:
						topicViewHolder = (TopicViewHolder) convertView.getTag();
						break;
					case VIEW_TYPE_GROUP_CHAT:
						groupChatViewHolder = (GroupChatViewHolder) convertView.getTag();
						break;
					default:
						DebugCheck.assertNotReached();
						break;
				}
			}

			// Fill in data.
			FeedItem feedItem = getFeedItem(position);
			switch (viewType)
			{
				case VIEW_TYPE_TOPIC:
					final Topic topic = feedItem.topic;
					// Only the top-marked row hides the separator and shows the block header;
					// bottom-marked and unmarked rows both show the separator.
					if (topic.getGroupType() == GROUP_TOP_MARK)
					{
						topicViewHolder.topLine.setVisibility(View.GONE);
						topicViewHolder.topicLine.setVisibility(View.VISIBLE);
					}
					else // Bottom
					{
						topicViewHolder.topLine.setVisibility(View.VISIBLE);
						topicViewHolder.topicLine.setVisibility(View.GONE);
					}
					// Title
					String title = topic.getTitle();
					// The converter is applied at bind time, so the stored topic text stays
					// simplified.
					if (traditionalMode)
					{
						title = chineseConverter.toTraditional(title);
					}
					// Title
					topicViewHolder.titleText.setText(title);

					// Description
					String description = topic.getDescription();
					if (traditionalMode)
					{
						description = chineseConverter.toTraditional(description);
					}

					topicViewHolder.contentText.setText(description);
					topicViewHolder.authorText.setText(topic.getCreatedNickname());

					// Listeners are set on every bind so that a recycled row opens the profile of
					// the topic it now shows.
					topicViewHolder.portrait.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							openUserProfile(topic.getCreatedUserId(), topic.getCreatedNickname());
						}
					});
					topicViewHolder.authorText.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							openUserProfile(topic.getCreatedUserId(), topic.getCreatedNickname());
						}
					});

					String headUrl = null;
					// The small portrait URL is preferred; otherwise a thumbnail URL is derived
					// from the full portrait.
					if (!TextUtils.isEmpty(topic.getCreatedSportrait()))
					{
						headUrl = topic.getCreatedSportrait();
					}
					else
					{
						headUrl = ImageLoader.addThumbnailSuffix(topic.getCreatedPortrait());
					}

					ImageLoader.getInstance(getActivity().getApplicationContext())
						.loadImage(headUrl, topicViewHolder.portrait, R.drawable.ic_launcher);

					// 回复和查看
					topicViewHolder.replyCountText.setText(String.valueOf(topic.getReply()));
					topicViewHolder.viewCountText.setText(String.valueOf(topic.getView()));

					// 类型
					if (topic.getTop() == 1)
					{
						topicViewHolder.typeText.setText(R.string.bbs_topic_type_top);
					}
					else
					{
						if (topic.getType() == 1) // Poetry
						{
							String typePoetry = getString(R.string.bbs_topic_type_poetry);
							if (traditionalMode)
							{
								typePoetry = chineseConverter.toTraditional(typePoetry);
							}
							topicViewHolder.typeText.setText(typePoetry);
						}
						else if (topic.getType() == 2) // Group
						{
							topicViewHolder.typeText.setText(R.string.bbs_topic_type_group);
						}
						else
						{
							topicViewHolder.typeText.setText(R.string.bbs_topic_type_normal);
						}
					}

					break;
				case VIEW_TYPE_GROUP_CHAT:
					final GroupChat item = feedItem.groupChat;
					// As with topics, only the top-marked row shows the header line; only the
					// bottom-marked row shows the "more" layout, so a single-item list has no
					// "more" button.
					if (item.getGroupType() == CHAT_TOP_MARK)
					{
						groupChatViewHolder.topLine.setVisibility(View.GONE);
						groupChatViewHolder.groupLine.setVisibility(View.VISIBLE);
					}
					else // Bottom
					{
						groupChatViewHolder.topLine.setVisibility(View.VISIBLE);
						groupChatViewHolder.groupLine.setVisibility(View.GONE);
					}

					if (item.getGroupType() == CHAT_BOTTOM_MARK)
					{
						groupChatViewHolder.moreLayout.setVisibility(View.VISIBLE);
					}
					else
					{
						groupChatViewHolder.moreLayout.setVisibility(View.GONE);
					}

					String imgUrl = ImageLoader.addThumbnailSuffix(item.getImg());
					ImageLoader.getInstance(getActivity()).loadImage(imgUrl, groupChatViewHolder.avatar, R.drawable.ic_launcher);

					String groupName = item.getName();
					if (traditionalMode)
					{
						groupName = chineseConverter.toTraditional(groupName);
					}

					groupChatViewHolder.nameText.setText(groupName);
					// 显示信息
					if (item.getLastReplyTime() > 0)
					{
						String timeText = DeviceUtils.formatTime(item.getLastReplyTime(), getActivity());
						groupChatViewHolder.timeText.setText(timeText);
					}
					else
					{
						groupChatViewHolder.timeText.setText("");
					}

					// 最新消息
					LatestMessage message = latestMessages.get(item.getGroupId());
					if (message != null)
					{
						groupChatViewHolder.latestMsgText.setText(message.message);
						if (message.time > 0)
						{
							String timeText = DeviceUtils.formatTime(message.time, getActivity());
							groupChatViewHolder.timeText.setText(timeText);
						}
					}
					else
					{
						if (!TextUtils.isEmpty(item.getDescription()))
						{
							// 使用简介
							groupChatViewHolder.latestMsgText.setText(item.getDescription());
						}
						else
						{
							groupChatViewHolder.latestMsgText.setText("");
						}

						// Roles 0 and 1 are the ones that trigger requestGroupInfo when no latest
						// message is stored.
						if (item.getRole() == 0 || item.getRole() == 1)
						{
							requestGroupInfo(item.getGroupId());
						}
					}

					// The member count is turned into a string and placed into the format string.
					final String joinText = String.format(getString(R.string.group_chat_count_1),
						Integer.toString(item.getMemberCount()));
					groupChatViewHolder.countText.setText(joinText);

					groupChatViewHolder.moreButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if (getActivity() != null)
							{
								// Sent through the activity's context, not LocalBroadcastManager,
								// so only receivers registered on a Context receive it.
								getActivity().sendBroadcast(new Intent("broadcast_visit_group_chat_conversation_list"));
								ErrorLogger.logEvent(getActivity(), "bbs_hot_group_chat_more_click");
							}
						}
					});

					break;
				default:
					DebugCheck.assertNotReached();
					break;
			}

			return convertView;
		}

	}

	/**
	 * Exactly one of topic and groupChat is set, matching itemType; the adapter reads the other as
	 * null.
	 */
	private class FeedItem
	{
		// topic(displayed with topic layout)
		// or hot group chat(displayed with group chat layout)
		int itemType;
		Topic topic;
		GroupChat groupChat;
	}

	private class TopicViewHolder
	{
		View topLine;
		View topicLine;

		// Type Text
		TextView typeText;
		// Title
		TextView titleText;
		// Content
		TextView contentText;
		// Portrait
		CircleImageView portrait;
		// Author
		TextView authorText;
		// Reply count
		TextView replyCountText;
		// View count
		TextView viewCountText;

		// Line text
		TextView groupText;
	}

	private class GroupChatViewHolder
	{
		View topLine;
		View groupLine;
		CircleImageView avatar;
		TextView nameText;
		TextView timeText;
		TextView latestMsgText;
		TextView countText;
		TextView groupLineText;

		View moreLayout;
		TextView moreButton;
	}

	/**
	 * Undoes what onCreateView set up, so a recreated view does not leave a second receiver or
	 * observer behind.
	 */
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		if (bannerView != null)
		{
			bannerView.release();
		}
		// 避免监听接受
		unregisterReceivers();
		// Unregister observer.
		SettingsNotifier.getInstance().deleteObserver(this);
	}
}
