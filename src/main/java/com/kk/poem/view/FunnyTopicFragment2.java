/*
 * Shows a paged, pull-to-refresh list of forum topics fetched over the network. Rows are grouped
 * by day under date header rows, and an optional clickable banner can sit above them. Values
 * passed to the setters are mirrored into the fragment arguments so they can be read back after
 * recreation. onCreateView builds the list for the chosen list type and onViewCreated starts the
 * first load, whose response is merged into the shared topics list through groupByTime before the
 * adapter renders it. A yizhan list publishes each loaded page through the static TopicCache and a
 * local broadcast, and a qingcha list drops those topics from new pages and from its current rows;
 * settings changes arrive through the Observer callback and switch text between simplified and
 * traditional Chinese.
 */
package com.kk.poem.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
import com.kk.poem.activity.MineInfoActivity;
import com.kk.poem.activity.NetUserInfoActivity;
import com.kk.poem.bean.OnBannerClickListener;
import com.kk.poem.bean.TextBannerInfo;
import com.kk.poem.image.ImageLoader;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.net.netbean.Group;
import com.kk.poem.net.netbean.Topic;
import com.kk.poem.net.netbean.TopicBannerRet;
import com.kk.poem.net.netbean.TopicListRet;
import com.kk.poem.net.request.TopicBannerRequest;
import com.kk.poem.net.request.TopicListRequest;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.DebugCheck;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.SettingsNotifier;
import com.kk.poem.util.UrlBuilder;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class FunnyTopicFragment2 extends BaseFragment implements
		Observer {
	private static final String TAG = "FunnyTopicFragment";

	private ViewFlipper viewFlipper;
	private MultiListView listView;
	private TextView loadingText;
	private TextView refreshText;
	private Button refreshButton;
	private TopicListAdapter adapter;
	
	/**
	 * Holds topic rows and synthetic date header rows (groupType 1) together in display order; the
	 * adapter, the receiver and the load callbacks all read and rewrite it.
	 */
	private ArrayList<Topic> topics = new ArrayList<Topic>();
	
	private static final String RECOMMEND_LIST_PATH = "api/recommend/list.do";
	/**
	 * Base URL for the topic list; request parameters, page number and page size are appended to
	 * it for each request.
	 */
	private String requestUrl;
	/**
	 * Extra query parameters, appended in insertion order before pageNo and pageSize.
	 */
	private LinkedHashMap<String, String> requestParams;
	/**
	 * Keys under which the setters mirror their values into the arguments bundle for
	 * restoreArguments.
	 */
	private final String requestUrlKey = "requestUrlTag";
	private final String requestParamsKey = "requestUrlParamTag";
	
	private final String bannerKey = "bannerParamTag";
	
	private final String listTypeKey = "listTypeTag";
	public static final int LIST_TYPE_YIZHAN = 100;
	public static final int LIST_TYPE_QINGCHA = 200;
	/**
	 * Zero means unset; restoreArguments fills it from the arguments only while it is still zero.
	 */
	public int listType;
	
	private TopicBannerView bannerView;
	private boolean bannerEnabled;
	
	/**
	 * Raw banner data from the last successful banner load; its order matches the banner items
	 * shown, so a click position indexes straight into it.
	 */
	private List<TopicBannerRet.TopicBannerInfo> banners;
	
	/**
	 * DATE_PATTERN is static and is set when the class is initialized, before this instance
	 * initializer runs, even though it is declared below; formatting uses the default time zone,
	 * so day boundaries are local days.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
	private static String DATE_PATTERN = "yyyy-MM-dd";
	
	/**
	 * True when texts are converted to traditional Chinese; set from the system check in
	 * onCreateView and from settings updates.
	 */
	private boolean useTraditional;
	private TextView bottomText;
	
	private ChineseConverter converter;
	private NewDataReceiver newDataReceiver;
	
	/**
	 * Stores a non-empty URL and mirrors it into the arguments; null or empty input leaves both
	 * unchanged.
	 */
	public void setRequestUrl(String requestUrl) {
		if (!TextUtils.isEmpty(requestUrl)) {
			this.requestUrl = requestUrl;
			Bundle intentBundle = getArguments();
			if (intentBundle == null) {
				intentBundle = new Bundle();
			}
			intentBundle.putString(requestUrlKey, requestUrl);
			setArguments(intentBundle);
		}
	}
	
	/**
	 * Null or empty maps are ignored. Each entry is flattened to "key,value" so the map fits in a
	 * Bundle string list, and restoreArguments splits at the first comma: {"type"→"1"} becomes
	 * "type,1", and a value such as "a,b" comes back intact while a key must not contain a comma.
	 */
	public void setRequestParams(LinkedHashMap<String, String> requestParams) {
		if (requestParams != null && !requestParams.isEmpty()) {
			this.requestParams = requestParams;
			Bundle intentBundle = getArguments();
			if (intentBundle == null) {
				intentBundle = new Bundle();
			}
			ArrayList<String> list = new ArrayList<String>();
			for (Map.Entry<String, String> entry : requestParams.entrySet()) {
				list.add(entry.getKey() + "," + entry.getValue());
			}
			intentBundle.putStringArrayList(requestParamsKey, list);
			setArguments(intentBundle);
		}
	}
	
	/**
	 * onCreateView reads listType to choose its texts and footer, so this has to be called before
	 * the view is created.
	 */
	public void setListType(int listType) {
		this.listType = listType;
		Bundle intentBundle = getArguments();
		if (intentBundle == null) {
			intentBundle = new Bundle();
		}
		
		intentBundle.putInt(listTypeKey, this.listType);
		setArguments(intentBundle);
	}
	
	/**
	 * onCreateView reads this to decide whether the banner header is added, so it only takes
	 * effect if set before the view is built.
	 */
	public void setBannerEnabled(boolean enabled) {
		this.bannerEnabled = enabled;
		Bundle intentBundle = getArguments();
		if (intentBundle == null) {
			intentBundle = new Bundle();
		}
		
		intentBundle.putBoolean(bannerKey, this.bannerEnabled);
		setArguments(intentBundle);
	}
	
	/**
	 * Refills fields from the arguments after recreation. The URL, list type and params are taken
	 * only when not already set, while bannerEnabled is always overwritten by the stored value,
	 * which is false when absent.
	 */
	private void restoreArguments() {
		Bundle intentBundle = getArguments();
		if (intentBundle != null) {
			if (TextUtils.isEmpty(requestUrl)) {
				this.requestUrl = intentBundle.getString(requestUrlKey);
			}
			
			if (this.listType == 0) {
				this.listType = intentBundle.getInt(listTypeKey);
			}
			
			this.bannerEnabled = intentBundle.getBoolean(bannerKey);
			
			if (this.requestParams == null || this.requestParams.isEmpty()) {
				ArrayList<String> list = intentBundle.getStringArrayList(requestParamsKey);
				if (list != null && !list.isEmpty()) {
					LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
					for (String item : list) {
						// Each entry is stored as "key,value"
						int index = item.indexOf(",");
						// Splits at the first comma only, so "type,1" gives key "type" and value
						// "1".
						map.put(item.substring(0, index), item.substring(index + 1));
					}
					
					this.requestParams = map;
				}
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Arguments are read back only on restore; a fresh instance keeps the values its setters
		// assigned directly.
		if (savedInstanceState != null) {
			restoreArguments();
		}
		
		// refreshTexts and the adapter need the converter whenever traditional text is on; a
		// failed dictionary load is only logged, not rethrown.
		converter = ChineseConverter.getInstance(getActivity().getApplicationContext());
		try {
			converter.loadDictionary();
		} catch (IOException e) {
			// Index 0 of a fresh Throwable's stack trace is this method itself, so the log key is
			// this source file and line.
			StackTraceElement traceElement = ((new Throwable()).getStackTrace())[0];
			ErrorLogger.logError(traceElement.getFileName() + ":" + traceElement.getLineNumber(), e.toString());
		}
	}

	/**
	 * Builds the banner click handler, which looks up the clicked index in banners and opens a
	 * screen by target type: 1 a topic, 2 a special topic, 3 a group, 4 a web page whose URL
	 * contains "http". Indexes beyond the loaded banners and unknown types do nothing.
	 */
	public FunnyTopicFragment2() {
		bannerClickListener = new OnBannerClickListener() {
			
			@Override
			public void onWhichBannerClick(int which) {
				// Covers clicks that arrive before banners load or that point past the list, for
				// example index 3 with two banners.
				if (banners != null && !banners.isEmpty() && banners.size() > which) {
					TopicBannerRet.TopicBannerInfo bannerInfo = banners.get(which);
					if (bannerInfo.getTargetType() == topicTargetType) {
						if (!TextUtils.isEmpty(bannerInfo.getTarget())) {
							Topic topic = new Topic();
							topic.setTopicId(bannerInfo.getTarget());
							topic.setShouldLoadFromNetwork(1);
							Intent intent = new Intent(getActivity(), BBSTopicDetailActivity.class);
		    	    		Bundle bundle = new Bundle(); 
		    	    		bundle.putParcelable("bbs_param_topic", topic);
		    	    		intent.putExtras(bundle);
		    	            getActivity().startActivity(intent);
						}
						
					} else if (bannerInfo.getTargetType() == specialTargetType) {
						Intent intent = new Intent(getActivity(), BbsSpecialTopicActivity.class);
			    		intent.putExtra("bbs_param_special_id", bannerInfo.getTarget());
			    		intent.putExtra("bbs_param_pic_url", bannerInfo.getImg());
			            getActivity().startActivity(intent);
					} else if (bannerInfo.getTargetType() == groupTargetType) {
						if (!TextUtils.isEmpty(bannerInfo.getTarget())) {
							Group group = new Group();
							group.setGroupId(bannerInfo.getTarget());
							group.setImg(bannerInfo.getImg());
							group.setShouldLoadFromNetwork(1);
							Intent intent = new Intent(getActivity(), BBSViewGroupActivity.class);
		    	    		Bundle bundle = new Bundle(); 
		    	    		bundle.putParcelable("bbs_param_group", group);
		    	    		intent.putExtras(bundle);
		    	            getActivity().startActivity(intent);
						}
					} else if (bannerInfo.getTargetType() == 4) {
						String url = bannerInfo.getTarget();
						if (!TextUtils.isEmpty(url) && url.contains("http")) {
							getActivity().startActivity(new Intent(getActivity(), EventActivity.class).putExtra("url", url));
						}
					}
				}
			}
		};
		// These final fields are assigned after the listener is built; the listener reads them
		// only when a banner is clicked, by which time construction has finished.
		topicTargetType = 1;
		specialTargetType = 2;
		groupTargetType = 3;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_funny_topic, null);
		viewFlipper = (ViewFlipper)root.findViewById(R.id.funny_topic_view_flipper);
		listView = (MultiListView)root.findViewById(R.id.bbs_funny_topic_list);
		listView.setOnRefreshListener(new MultiListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				FunnyTopicFragment2.this.refresh();
			}
			
			@Override
			public void onLoadMore() {
				FunnyTopicFragment2.this.loadMore();
			}
		});
		// A yizhan list gets a fixed hint footer and has the list's footer ability turned off
		// below; a qingcha list keeps the list's own footer.
		if (this.listType == LIST_TYPE_YIZHAN) {
			listView.setPullDownRefreshText(getString(R.string.bbs_list_refresh_yizhan));
			listView.setPullDownReleaseRefreshText(getString(R.string.bbs_list_refresh_yizhan));
			listView.setPullDownRefreshLoadingText(getString(R.string.bbs_list_refresh_yizhan));
			View bottomView = inflater.inflate(R.layout.bbs_funny_topic_bottom_layout, null);
			bottomText = (TextView) bottomView.findViewById(R.id.bottom_text);
			FontUtils.applyFont(getActivity(), bottomText);
			listView.addFooterView(bottomView);
		} else if (this.listType == LIST_TYPE_QINGCHA) {
			listView.setPullDownRefreshText(getString(R.string.bbs_list_refresh_qingcha));
			listView.setPullDownReleaseRefreshText(getString(R.string.bbs_list_refresh_qingcha));
			listView.setPullDownRefreshLoadingText(getString(R.string.bbs_list_refresh_qingcha));
		}
		
		if (this.listType == LIST_TYPE_YIZHAN) {
			listView.setFooterAble(false);
		}
		
		// The no-data view doubles as the network error screen; its button reruns refresh.
		View nodataView = root.findViewById(R.id.funny_topic_list_nodata_view);
		refreshButton = (Button)nodataView.findViewById(R.id.net_refresh_btn);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FunnyTopicFragment2.this.refresh();
			}
		});
		refreshText = (TextView)nodataView.findViewById(R.id.net_refresh_text);
		
		loadingText = (TextView)root.findViewById(R.id.funny_topic_loading_text);
		
		adapter = new TopicListAdapter();
		
		// Chooses a screen by topic type: 0 opens topic detail, 1 poetry, 2 a group when the topic
		// names one and topic detail otherwise; any other type opens topic detail.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// getItemAtPosition allows for the header and footer views; those rows give null
            	// here and are ignored.
            	Topic topic = (Topic) parent.getItemAtPosition(position);
            	if (topic == null) {
            		return;
            	}
            	
            	// Date header rows are not clickable
            	if (topic.getGroupType() == 1) {
            		return;
            	}

            	if (topic.getType() == 0) {
					topic.setShouldLoadFromNetwork(1);
					openTopicDetail(topic);
				} else if (topic.getType() == 1) {
					openPoetryDetail(topic);
				} else if (topic.getType() == 2) {
					if (!TextUtils.isEmpty(topic.getGroupId())) {
						Group group = new Group();
	            		group.setGroupId(topic.getGroupId());
	            		group.setCreatedNickname(topic.getCreatedNickname());
	            		group.setCreatedUserId(topic.getCreatedUserId());
						group.setShouldLoadFromNetwork(1);
						openGroupDetail(group);
					} else {
						topic.setShouldLoadFromNetwork(1);
						openTopicDetail(topic);
					}
					
				} else {
					topic.setShouldLoadFromNetwork(1);
					openTopicDetail(topic);
				}
            }

        });
		
		// The banner header exists only when enabled, so bannerView stays null otherwise and
		// loadBanner skips binding.
		if (bannerEnabled) {
			View head = LayoutInflater.from(getActivity()).inflate(R.layout.bbs_funny_head, null);
			this.bannerView = (TopicBannerView) head.findViewById(R.id.bbs_banner_view);
			this.bannerView.setOnBannerClickListener(this.bannerClickListener);
			listView.addHeaderView(head);
		}
		
		// Paired with deleteObserver in onDestroyView; update rebuilds texts when settings change.
		SettingsNotifier.getInstance().addObserver(this);
		if (NetworkUtils2.isTraditionalChinese(getActivity())) {
			useTraditional = true;
			refreshTexts(true);
		} else {
			useTraditional = false;
			refreshTexts(false);
		}
		FontUtils.applyFont(getActivity(), this.loadingText, this.refreshText, this.refreshButton, this.refreshText);
		if (this.bottomText != null) {
			FontUtils.applyFont(getActivity(), this.bottomText);
		}
		
		// Registers only for qingcha lists; see registerNewDataReceiver.
		registerNewDataReceiver();
		
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Without a network the error screen with its retry button is shown instead of starting a
		// load.
		if (NetworkUtils.isNetworkAvailable(getActivity())) {
			refresh();
		} else {
			showState(STATE_NETERROR);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() != null) {
			ErrorLogger.logEvent(getActivity().getApplicationContext(), "bbs_topic_main");
		}
	}
	
	/**
	 * Only qingcha lists listen, since they are the ones that drop topics a yizhan list has just
	 * cached; onDestroyView unregisters the receiver.
	 */
	private void registerNewDataReceiver() {
		if (this.listType == LIST_TYPE_QINGCHA) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.kk.poem.action.broadcast_funny_new_data_refresh");
			newDataReceiver = new NewDataReceiver();
			LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(newDataReceiver, filter);
		}
	}
	
	/**
	 * newDataReceiver stays null for other list types, so nothing is unregistered for them.
	 */
	private void unregisterNewDataReceiver() {
		if (newDataReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(newDataReceiver);
		}
	}
	
	// Removes topics already shown in the cached list and regroups the rest by day
	private class NewDataReceiver extends BroadcastReceiver {

		/**
		 * Acts only when both this list and the cache hold data. Header rows are stripped and the
		 * rest regrouped with a starting time of 0, so each remaining day, the first included,
		 * gets a fresh header and no header is left above a day whose topics were all removed.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals("com.kk.poem.action.broadcast_funny_new_data_refresh") && !topics.isEmpty() && !TopicCache.isCacheEmpty()) {
				// removeAll drops every row equal to a cached topic and reports whether any was
				// removed; if none was, the rows and headers stay as they are.
				boolean hasChanged = topics.removeAll(TopicCache.getCachedTopics());
				if (hasChanged) {
					Iterator<Topic> iterator = topics.iterator();
					while (iterator.hasNext()) {
						if (iterator.next().getGroupType() == 1) {
							iterator.remove();
						}
					}
					LinkedList<Topic> list = groupByTime(0, topics);
					topics.clear();
					topics.addAll(list);
					adapter.notifyDataSetChanged();
				}
			}
		}
		
	}
	
	/**
	 * Loads banner entries from a fixed URL. Only a status 200 response with at least one entry is
	 * bound, and only when the banner view exists; failures are ignored, and refresh retries while
	 * no banners are stored.
	 */
	private void loadBanner() {
		TopicBannerRequest topicBannerRequest = new TopicBannerRequest("http://bbs.example/api/recommend/list.do", 
				new Response.Listener<TopicBannerRet>() {

					@Override
					public void onResponse(TopicBannerRet response) {
						if (response != null && response.getStatus() == 200) {
							FunnyTopicFragment2.this.banners = response.getData();
							if (FunnyTopicFragment2.this.banners != null && FunnyTopicFragment2.this.banners.size() > 0 && bannerView != null) {
								ArrayList<TextBannerInfo> bannerList = new ArrayList<TextBannerInfo>();
								for (TopicBannerRet.TopicBannerInfo item : FunnyTopicFragment2.this.banners) {
									TextBannerInfo bannerInfo = new TextBannerInfo();
									bannerInfo.setTitle(item.getTitle());
									bannerInfo.setImg(item.getImg());
									bannerList.add(bannerInfo);
								}
								bannerView.setBannerData(bannerList);
							}
						}
					}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				
			}
		});
		// With Volley caching off, each banner load goes to the server.
		topicBannerRequest.setShouldCache(false);
		topicBannerRequest.setTag(requestTag);
		topicBannerRequest.addToQueue();
	}
	
	/**
	 * Loads one page and merges it into topics. A page already recorded in sparseCounts, which
	 * happens after its response arrives, is not requested again until refresh clears the record;
	 * append false replaces the current rows once a response comes back.
	 */
	private void loadTopics(final int page, final boolean append) {
		if (sparseCounts.indexOfKey(page) < 0) {
			String tempUrl = requestUrl;
			if (requestParams != null && !requestParams.isEmpty()) {
				for (Map.Entry<String, String> entry : requestParams.entrySet()) {
					tempUrl = UrlBuilder.appendParam(tempUrl, entry.getKey(), entry.getValue());
				}
			}
			// For example, params {type: 1}, page 2 and a yizhan list append type=1, pageNo=2 and
			// pageSize=20 in that order.
			String url = UrlBuilder.appendParam(tempUrl, "pageNo", "" + page);
			if (listType == LIST_TYPE_YIZHAN) {
				url = UrlBuilder.appendParam(url, "pageSize", 20 + "");
			} else {
				url = UrlBuilder.appendParam(url, "pageSize", "10");
			}
			// Signing comes last so it receives the URL with every parameter appended.
			url = UrlBuilder.signUrl(url);
			// Only the first page switches to the loading screen; later pages keep the list
			// visible.
			if (page == 1) {
				showState(STATE_LOADING);
			}
			TopicListRequest topicListRequest = new TopicListRequest(url, 
					new Response.Listener<TopicListRet>() {

						@Override
						public void onResponse(TopicListRet response) {
							// Rows are cleared only when a response arrives, so a refresh keeps
							// the old rows on screen until then.
							if (!append) {
								topics.clear();
							}
							// An empty first page shows the error screen with its retry button
							// instead of an empty list.
							if (page == 1 && (response != null && (response.getData() == null || response.getData().isEmpty()))) {
								listView.stopRefresh();
								listView.stopLoadMore();
								showState(STATE_NETERROR);
							} else {
								if (response != null) {
									// currentPage advances and the page is recorded for any
									// non-null response that reaches here, even one with no data,
									// so the next loadMore asks for the following page.
									currentPage++;
									sparseCounts.put(page, page);
									if (response.getData() != null && !response.getData().isEmpty()) {
										showState(STATE_DATA);
										final List<Topic> list = response.getData();
										final LinkedList<Topic> tempList = new LinkedList<Topic>();
										tempList.addAll(list);
										list.clear();
										
										// The yizhan list shares its topics so the qingcha list can skip them
										if (listType == LIST_TYPE_YIZHAN) {
											// The cache holds only the latest page, since it is
											// cleared before each add; the broadcast makes a
											// registered qingcha list prune its current rows.
											TopicCache.clearCache();
											TopicCache.addToCache(tempList);
											LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.kk.poem.action.broadcast_funny_new_data_refresh"));
										}
										
										if (listType == LIST_TYPE_QINGCHA) {
											if (!TopicCache.isCacheEmpty()) {
												// New qingcha pages skip topics the yizhan list has
												// cached, matched by Topic equality.
												tempList.removeAll(TopicCache.getCachedTopics());
											}
										}
										
										LinkedList<Topic> newList = null;
										// On an empty list the comparison time is 0, which
										// isSameDay never matches with a positive time, so the
										// first topic always gets a header.
										if (topics.isEmpty()) {
											newList = groupByTime(0, tempList);
											
										} else {
											// The last row's time carries the day across pages: if
											// page 1 ended on day D and page 2 starts on D, no
											// second D header is added. For qingcha the updated
											// time is used when positive and the created time
											// otherwise, the same key groupByTime uses.
											final int lastOriginPosition = topics.size();
											int lastPosition = lastOriginPosition;
											long lastTopTime = 0;
											if (listType == LIST_TYPE_YIZHAN) {
												lastTopTime = topics.get(--lastPosition).getTopTime();
											} else if (listType == LIST_TYPE_QINGCHA) {
												if (topics.get(lastOriginPosition - 1).getUpdatedTime() <= 0) {
													lastTopTime = topics.get(--lastPosition).getCreatedTime();
												} else {
													lastTopTime = topics.get(--lastPosition).getUpdatedTime();
												}
												
											}
											newList = groupByTime(lastTopTime, tempList);
										}
										
										topics.addAll(newList);
										
										// The first page attaches the adapter; later pages only
										// notify it of the appended rows.
										if (page == 1) {
											listView.setAdapter(adapter);
										} else {
											adapter.notifyDataSetChanged();
										}
										
									}
								}
								listView.stopRefresh();
								listView.stopLoadMore();
							}
						}
			}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// Only the first page swaps to the error screen; a failed later page
							// leaves the rows and currentPage unchanged, so loadMore asks for the
							// same page again.
							if (page == 1) {
								showState(STATE_NETERROR);
							}
							// A failed yizhan load empties the shared cache, so qingcha lists no
							// longer filter against the previous page.
							if (listType == LIST_TYPE_YIZHAN) {
								TopicCache.clearCache();
							}
							listView.stopRefresh();
							listView.stopLoadMore();
						}
			});
			
			// The same requestTag is set on the banner request too.
			topicListRequest.setTag(requestTag);
			topicListRequest.addToQueue();
			
		}
	}
	
	/**
	 * Restarts paging from page 1. The loaded-page record is cleared so page 1 can be requested
	 * again, and banners are fetched only while none are stored.
	 */
	private void refresh() {
		if (bannerEnabled && (banners == null || banners.isEmpty())) {
			loadBanner();
		}
		sparseCounts.clear();
		currentPage = 1;
		loadTopics(currentPage, false);
	}
	
	/**
	 * currentPage already points past the last loaded page, for example 2 after page 1 succeeds,
	 * so this requests the next page and appends it.
	 */
	private void loadMore() {
		loadTopics(currentPage, true);
	}
	
	/**
	 * Set in the constructor and attached to the banner view in onCreateView.
	 */
	private OnBannerClickListener bannerClickListener;
	
	/**
	 * Banner target type codes compared in the banner click handler; type 4 is compared as a
	 * literal.
	 */
	private final int topicTargetType;
	private final int specialTargetType;
	private final int groupTargetType;
	
	/**
	 * Renders two kinds of row: header rows (groupType 1) show a date, and topic rows show title,
	 * description, author, portrait, counts and a type label.
	 */
	private class TopicListAdapter extends BaseAdapter {

		private final int TYPE_GROUP = 0;
		private final int TYPE_TOPIC = 1;
		
		/**
		 * Today's date string, compared with header dates to pick the "today" label; recomputed on
		 * each data change so it follows the clock past midnight.
		 */
		private String today;
		
		public TopicListAdapter() {
			super();
			today = formatToday();
		}

		@Override
		public int getCount() {
			return topics.size();
		}

		@Override
		public Object getItem(int position) {
			return getTopic(position);
		}

		public Topic getTopic(int position) {
			return topics.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// Positions double as ids; rows have no stable id.
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return topics.get(position).getGroupType() == 1 ? TYPE_GROUP : TYPE_TOPIC;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final int type = getItemViewType(position);
			TopicViewHolder topicHolder = null;
			GroupViewHolder groupViewHolder = null;
			// New rows are inflated per view type and keep their holder in the view tag; ListView
			// recycles a row only into a position of the same view type, so the casts in the else
			// branch match.
			if (convertView == null) {
				switch (type) {
				case TYPE_GROUP:
					groupViewHolder = new GroupViewHolder();
					convertView = getActivity().getLayoutInflater()
							.inflate(R.layout.item_group_topic, parent, false);
					groupViewHolder.groupText = (TextView)convertView.findViewById(R.id.item_group_topic_text);
					convertView.setTag(groupViewHolder);

					FontUtils.applyFont(getActivity(), groupViewHolder.groupText);
					break;

				case TYPE_TOPIC:
					topicHolder = new TopicViewHolder();
					convertView = getActivity().getLayoutInflater()
							.inflate(R.layout.bbs_topic_item, parent, false);
					topicHolder.typeText = (TextView) convertView
							.findViewById(R.id.bbs_topic_item_type_text);
					topicHolder.titleText = (TextView) convertView
							.findViewById(R.id.bbs_topic_item_title_text);
					topicHolder.contentText = (TextView) convertView
							.findViewById(R.id.bbs_topic_item_content_text);
					topicHolder.portrait = (CircleImageView) convertView
							.findViewById(R.id.bbs_topic_item_portrait);
					topicHolder.authorText = (TextView) convertView
							.findViewById(R.id.bbs_topic_item_author_text);
					topicHolder.replyCountText = (TextView) convertView
							.findViewById(R.id.bbs_topic_item_replycount_text);
					topicHolder.viewCountText = (TextView) convertView
							.findViewById(R.id.bbs_topic_item_viewcount_text);
					convertView.setTag(topicHolder);

					FontUtils.applyFont(getActivity(), topicHolder.typeText,
							topicHolder.titleText, topicHolder.contentText,
							topicHolder.authorText, topicHolder.replyCountText,
							topicHolder.viewCountText);
					break;
				default:
					DebugCheck.assertNotReached();
					break;
				}
			} else {
				switch (type) {
				case TYPE_GROUP:
					groupViewHolder = (GroupViewHolder) convertView.getTag();
					break;

				case TYPE_TOPIC:
					topicHolder = (TopicViewHolder) convertView.getTag();
					break;
				default:
					DebugCheck.assertNotReached();
					break;
				}
			}
			
			final Topic topic = getTopic(position);
			final int itemType = getItemViewType(position);
			switch (itemType) {
			case TYPE_GROUP:
				final String time = formatTime(topic.getTopTime());
				// A header dated today shows the "today" string, converted when traditional text
				// is on; other headers show the yyyy-MM-dd date.
				if (time.equals(today)) {
					String text = getString(R.string.bbs_today_new_tea);
					if (useTraditional) {
						text = converter.toTraditional(text);
					}
					groupViewHolder.groupText.setText(text);
				} else {
					groupViewHolder.groupText.setText(time);
				}
				break;
			case TYPE_TOPIC:
				String title = topic.getTitle();
				if (useTraditional) {
					title = converter.toTraditional(title);
				}
				
				topicHolder.titleText.setText(title);
				String content = topic.getDescription();
				if (useTraditional) {
					content = converter.toTraditional(content);
				}
				topicHolder.contentText.setText(content);
				topicHolder.authorText.setText(topic.getCreatedNickname());
				// Listeners are set on every bind because a recycled row would otherwise open the
				// previous topic's author.
				topicHolder.portrait.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						openUserInfo(topic.getCreatedUserId(), topic.getCreatedNickname());
					}
				});
				topicHolder.authorText.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						openUserInfo(topic.getCreatedUserId(), topic.getCreatedNickname());
					}
				});
				
				String url;
				// Uses the small portrait URL when present, otherwise derives a thumbnail URL from
				// the full portrait.
				if (!TextUtils.isEmpty(topic.getCreatedSportrait())) {
					url = topic.getCreatedSportrait();
				} else {
					url = ImageLoader.addThumbnailSuffix(topic.getCreatedPortrait());
				}
				
				ImageLoader.getInstance(getActivity().getApplicationContext()).loadImage(url, topicHolder.portrait, R.drawable.ic_launcher);
				
				topicHolder.replyCountText.setText(String.valueOf(topic.getReply()));
				topicHolder.viewCountText.setText(String.valueOf(topic.getView()));

				// The top flag outranks the type, so a top poetry topic gets the top label; only
				// the poetry label passes through the converter.
				if (topic.getTop() == 1) {
					topicHolder.typeText.setText(R.string.bbs_topic_type_top);
				} else if (topic.getType() == 1) {
					String text = getString(R.string.bbs_topic_type_poetry);
					if (useTraditional) {
						text = converter.toTraditional(text);
					}
					topicHolder.typeText.setText(text);
				} else if (topic.getType() == 2) {
					topicHolder.typeText.setText(R.string.bbs_topic_type_group);
				} else {
					topicHolder.typeText.setText(R.string.bbs_topic_type_normal);
				}
				
				break;

			default:
				
				DebugCheck.assertNotReached();
				break;
			}
			
			return convertView;
		}
		
		private String formatToday() {
			return dateFormat.format(new Date());
		}

		/**
		 * Also refreshes today, so headers bound after midnight compare against the new date.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			today = formatToday();
		}
		
        /**
         * Formats a millisecond time with the shared yyyy-MM-dd format.
         */
        private String formatTime(long millisTime) {
        	return dateFormat.format(millisTime);
        }
	}
	
	// Inserts a date header item before each topic that starts a new day
	private LinkedList<Topic> groupByTime(long last, List<Topic> original) {
		// last holds the time of the day currently open. Yizhan uses topTime and qingcha uses
		// updatedTime when positive, else createdTime; a header Topic carries that time in topTime
		// with groupType 1. With last 0 and times on days A, A, B the result is [header A, t1, t2,
		// header B, t3]. For any other list type every key is 0 and last is never moved, so
		// starting from 0 no headers are added.
		LinkedList<Topic> list = new LinkedList<Topic>();
		if (original != null && !original.isEmpty()) {
			for (final Topic topic : original) {
				final long topTime = (listType == LIST_TYPE_YIZHAN ? topic.getTopTime() 
						: listType == LIST_TYPE_QINGCHA 
						? topic.getUpdatedTime() <= 0 ? topic.getCreatedTime() 
								: topic.getUpdatedTime() : 0);
				if (isSameDay(last, topTime)) {
					list.add(topic);
				} else {
					Topic group = new Topic();
					group.setTopTime(listType == LIST_TYPE_YIZHAN ? topic.getTopTime() 
							: listType == LIST_TYPE_QINGCHA 
							? topic.getUpdatedTime() <= 0 ? topic.getCreatedTime() 
									: topic.getUpdatedTime() : 0);
					group.setGroupType(1);
					list.add(group);
					list.add(topic);
					// last moves only when a new day starts, so later topics are compared with the
					// first topic of their day.
					if (listType == LIST_TYPE_YIZHAN) {
						last = topic.getTopTime();
					} else if (listType == LIST_TYPE_QINGCHA) {
						if (topic.getUpdatedTime() <= 0) {
							last = topic.getCreatedTime();
						} else {
							last = topic.getUpdatedTime();
						}
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * Equal non-negative times count as the same day, so two zero times match. Otherwise, when
	 * time1 is positive or time2 is not, times a full day or more apart differ and closer ones are
	 * compared by local yyyy-MM-dd, so 23:00 and 01:00 the next day differ. A non-positive time1
	 * with a positive time2 never matches.
	 */
	private boolean isSameDay(long time1, long time2) {
		if (time1 >= 0 && time2 >= 0 && time1 == time2) {
			return true;
		}
		
		if (time1 > 0 || time2 <= 0) {
			final long day = 24 * 60 * 60 * 1000;
			final long interval = Math.abs(time1 - time2);
			if (interval >= day) {
				return false;
			}
			String day1 = dateFormat.format(time1);
			String day2 = dateFormat.format(time2);
			return day1.equals(day2);
		} else {
			return false;
		}
	}
	
	private static final int STATE_DATA = 1;
	private static final int STATE_LOADING = 2;
	private static final int STATE_NETERROR = 3;
	
	/**
	 * Data shows flipper child 0, loading child 1 and network error child 2; other values leave
	 * the display unchanged.
	 */
	private void showState(final int state) {
		switch (state) {
		case STATE_DATA:
			viewFlipper.setDisplayedChild(0);
			break;
		case STATE_LOADING:
			viewFlipper.setDisplayedChild(1);
			break;
		case STATE_NETERROR:
			viewFlipper.setDisplayedChild(2);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Holds a topic row's views so recycled rows skip findViewById.
	 */
	private class TopicViewHolder {
		TextView typeText;
		TextView titleText;
		TextView contentText;
		CircleImageView portrait;
		TextView authorText;
		TextView replyCountText;
		TextView viewCountText;
	}
	
	private class GroupViewHolder {
		TextView groupText;
	}

	/**
	 * SettingsNotifier calls this when settings change. Fonts are reapplied; mode 1 turns
	 * traditional text on, any other mode turns it off, and a null payload keeps the current
	 * choice. Resetting the adapter rebinds every visible row with the new text and fonts, and the
	 * first visible position is then restored.
	 */
	@Override
	public void update(Observable observable, Object data) {
		FontUtils.applyFont(getActivity(), this.loadingText, this.refreshText, this.refreshButton, this.refreshText);
		if (this.bottomText != null) {
			FontUtils.applyFont(getActivity(), this.bottomText);
		}
		
		// The payload must be a ThemeState or null for this cast to succeed.
		SettingsNotifier.ThemeState state = (SettingsNotifier.ThemeState)data;
		if (state != null) {
			if (state.getMode() == 1) {
				useTraditional = true;
			} else {
				useTraditional = false;
			}
		}
		
		refreshTexts(useTraditional);
		
		final int position = listView.getFirstVisiblePosition();
		listView.setAdapter(null);
		listView.setAdapter(adapter);
		if (position > 0) {
			listView.setSelection(position);
		}
	}
	
	/**
	 * Sets pull-down, loading, error, button and footer texts. The parameter drives only the
	 * loading, error and button texts, while the pull-down and footer texts follow useTraditional;
	 * both callers set useTraditional to the same value first, so all texts agree.
	 */
	private void refreshTexts(boolean traditional) {
		String refreshText1 = getString(R.string.bbs_list_refresh_yizhan);
		String refreshText2 = getString(R.string.bbs_list_refresh_qingcha);
		if (this.useTraditional) {
			refreshText1 = converter.toTraditional(refreshText1);
			refreshText2 = converter.toTraditional(refreshText2);
		}
		if (this.listType == LIST_TYPE_YIZHAN) {
			listView.setPullDownRefreshText(refreshText1);
			listView.setPullDownReleaseRefreshText(refreshText1);
			listView.setPullDownRefreshLoadingText(refreshText1);
		} else if (this.listType == LIST_TYPE_QINGCHA) {
			listView.setPullDownRefreshText(refreshText2);
			listView.setPullDownReleaseRefreshText(refreshText2);
			listView.setPullDownRefreshLoadingText(refreshText2);
		}
		
		String loadingText = getString(R.string.bbs_loading);
		String refreshText = getString(R.string.network_disable_text);
		String buttonText = getString(R.string.network_refresh);
		if (traditional) {
			loadingText = converter.toTraditional(loadingText);
			refreshText = converter.toTraditional(refreshText);
			buttonText = converter.toTraditional(buttonText);
		}
		this.loadingText.setText(loadingText);
		this.refreshText.setText(refreshText);
		this.refreshButton.setText(buttonText);
		
		if (this.bottomText != null) {
			String bottomText = getString(R.string.multilistview_funny_topic_bottom_hint);
			if (this.useTraditional) {
				bottomText = converter.toTraditional(bottomText);
			}
			this.bottomText.setText(bottomText);
		}
	}
	

	/**
	 * Topic and poetry screens receive the topic under the same Parcelable key; the group screen
	 * gets its own key.
	 */
	private void openTopicDetail(Topic topic) {
		Intent intent = new Intent(getActivity(), BBSTopicDetailActivity.class);
    	Bundle bundle = new Bundle(); 
    	bundle.putParcelable("bbs_param_topic", topic);
    	intent.putExtras(bundle);
    	startActivity(intent);
	}
	
	private void openPoetryDetail(Topic topic) {
		Intent intent = new Intent(getActivity(),
				BBSViewPoetryActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("bbs_param_topic", topic);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	private void openGroupDetail(Group group) {
		Intent intent = new Intent(getActivity(), BBSViewGroupActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("bbs_param_group", group);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	/**
	 * Empty ids do nothing. The logged-in user's own id opens their own profile screen without a
	 * network check; other ids need a network, or a short toast is shown, and the nickname is
	 * passed only when present.
	 */
	private void openUserInfo(String userId, String nickname) {
		if (!TextUtils.isEmpty(userId)) {
			final UserInfo userInfo = UserManager.getInstance(getActivity().getApplicationContext()).getUserInfo();
			if (userInfo != null && userId.equals(userInfo.getUserId())) {
				final Intent intent = new Intent(getActivity(), MineInfoActivity.class);
				startActivity(intent);
			} else {
				if (!NetworkUtils.isNetworkAvailable(getActivity())) {
					Toast.makeText(getActivity(), R.string.network_disabled, Toast.LENGTH_SHORT).show();
					return;
				} else {
					Intent intent = new Intent(getActivity(), NetUserInfoActivity.class);
					intent.putExtra("bbs_param_user_id", userId);
					if (!TextUtils.isEmpty(nickname)) {
						intent.putExtra("bbs_param_user_nickname", nickname);
					}
					startActivity(intent);
				}
			}
		}
	}
	
	/**
	 * Undoes the setup from onCreateView: releases the banner, unregisters the receiver and
	 * removes the settings observer.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (bannerView != null) {
			bannerView.release();
		}
		unregisterNewDataReceiver();
		SettingsNotifier.getInstance().deleteObserver(this);
	}
	
	/**
	 * Static list shared by all fragment instances: a yizhan list replaces it with each loaded
	 * page and qingcha lists read it to filter. The three mutators lock on the class, and
	 * getCachedTopics returns the list itself, so callers see later changes.
	 */
	public static class TopicCache {
		
		public static ArrayList<Topic> topics = new ArrayList<Topic>();
		
		public static synchronized boolean isCacheEmpty() {
			return topics.isEmpty();
		}
		
		public static synchronized void clearCache() {
			topics.clear();
		}
		
		public static synchronized boolean addToCache(List<Topic> list) {
			return topics.addAll(list);
		}
		
		public static List<Topic> getCachedTopics() {
			return topics;
		}
	
	}

}
