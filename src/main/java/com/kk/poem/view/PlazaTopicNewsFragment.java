/*
 * Shows a paged list of topic events from the forum server, where pull-to-refresh and load-more on
 * the list drive page requests. Each page is requested by number with a page size of 10. Each
 * accepted response records its page number in sparseCounts and advances currentPage, so a page is
 * not fetched again until a refresh clears that record. An inner adapter binds rows straight from
 * the shared topicEvents list, converting text to traditional characters when useTraditional is
 * set. Tapping a row builds a Topic and opens a viewer chosen by its type, and the empty view can
 * open login.
 */
package com.kk.poem.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.poem.R;
import com.kk.poem.activity.BBSTopicDetailActivity;
import com.kk.poem.activity.BBSViewPoetryActivity;
import com.kk.poem.activity.LoginActivity;
import com.kk.poem.image.ImageLoader;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.net.netbean.Topic;
import com.kk.poem.net.netbean.TopicEventRet;
import com.kk.poem.net.netbean.TopicEventRet.TopicEvent;
import com.kk.poem.net.request.TopicEventRequest;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.UrlBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PlazaTopicNewsFragment extends BaseFragment implements OnClickListener {
	private static final String FRAGMENT_TAG = "PlazaTopicNewsFragment";
	private static final String TOPIC_LIST_PATH = "api/event/topicEventList.do";
	
	private MultiListView listView;
	/**
	 * The only data the adapter reads: responses append to it, and a non-append load clears it
	 * before anything else is done.
	 */
	private ArrayList<TopicEvent> topicEvents = new ArrayList<TopicEvent>();
	private TopicAdapter adapter;
	/**
	 * Set in onCreateView and read later by both the response handler and the adapter when
	 * choosing whether to convert text.
	 */
	private boolean useTraditional;
	private ChineseConverter textConverter;
	
	private View emptyView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		textConverter = ChineseConverter.getInstance(getActivity().getApplicationContext());
		// A failed dictionary load is only logged, and the converter is still used afterwards.
		try {
			textConverter.loadDictionary();
		} catch (IOException e) {
			// Frame 0 of a freshly created Throwable is this method, so the log key is the file
			// name and line of this catch site.
			StackTraceElement stack = new Throwable().getStackTrace()[0];
			ErrorLogger.logError(stack.getFileName() + ":" + stack.getLineNumber(), e.toString());
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_plaza_news_topic, null);
		listView = (MultiListView) rootView.findViewById(R.id.bbs_plaza_news_topic);
		listView.setOnRefreshListener(new MultiListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				refreshTopics();
			}
			
			@Override
			public void onLoadMore() {
				loadMoreTopics();
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				TopicEvent event = (TopicEvent) parent.getItemAtPosition(position);
				// Positions with no event behind them are ignored.
				if (event != null) {
					Topic topic = new Topic();
					topic.setShouldLoadFromNetwork(1);
					topic.setTopicId(event.getTopicId());
					topic.setTitle(event.getTitle());
					topic.setDescription(event.getDescription());
					topic.setReply(event.getReply());
					topic.setView(event.getView());
					topic.setType(event.getType());
					topic.setShouldLoadFromNetwork(1);
					// Type 1 opens the poetry viewer; every other type, including 2, opens the
					// topic detail.
					if (topic.getType() == 1) {
						openPoetryView(topic);
					} else {
						openTopicDetail(topic);
					}
				}
			}
		});
		emptyView = rootView.findViewById(R.id.emptyView);
		TextView emptyText = (TextView) emptyView.findViewById(R.id.emptyView_text);
		ImageButton ibLoginBtn= (ImageButton) emptyView.findViewById(R.id.emptyView_login_btn);
		ibLoginBtn.setOnClickListener(this);

		
		if (NetworkUtils2.isTraditionalChinese(getActivity())) {
			useTraditional = true;
		} else {
			useTraditional = false;
		}
		FontUtils.applyFont(getActivity(), emptyText);
		// When false, the empty text keeps the layout's own string.
		if (useTraditional) {
			String tips = getString(R.string.bbs_not_login_tips);
			emptyText.setText(textConverter.toTraditional(tips));
		}
		
		adapter = new TopicAdapter();
		listView.setAdapter(adapter);
		listView.startRefresh();
		
		return rootView;
	}
	
	/**
	 * Network callbacks can arrive after the fragment has left its activity, and getString and the
	 * views need it attached.
	 */
	private boolean isActivityReady() {
		if (isAdded() && getActivity() != null) {
			return true;
		}
		return false;
	}
	
	@Override
	public void onClick(View v) {
		int vId = v.getId();
		switch (vId) {
		case R.id.emptyView_login_btn:
			openLogin();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Loads one page; append false replaces the list (refresh), true adds to it (load more).
	 */
	private void loadTopics(final int pageNo, final boolean append) {
		// Example: once pages 1 and 2 have loaded, keys 1 and 2 exist, so a second load-more for
		// page 2 is dropped here. Only refreshTopics clears the keys.
		if (sparseCounts.indexOfKey(pageNo) >= 0) {
			return;
		}
		String url = UrlBuilder.appendParam("http://forum.example/api/event/topicEventList.do",
				"pageNo", "" + pageNo);
		url = UrlBuilder.appendParam(url, "pageSize", "10");

		// Both query parameters are appended before the URL is signed.
		url = UrlBuilder.signUrl(url);

		TopicEventRequest request = new TopicEventRequest(url,
				new Response.Listener<TopicEventRet> () {

					@Override
					public void onResponse(TopicEventRet response) {
						if (isActivityReady()) {
							// Runs even when the page-1 response then turns out to carry the -597
							// status or no data, so the list ends up empty in those cases.
							if (!append) {
								topicEvents.clear();;
								adapter.notifyDataSetChanged();
							}
							// Page 1 alone can switch to the empty view. Status -597 shows the
							// not-logged-in tip with the login button visible, and empty data
							// shows the empty tip with the button hidden. Both return before the
							// page is recorded or currentPage moves.
							if (pageNo == 1
									&& response != null) {
								if (response.getStatus() == -597) {
									TextView emptyText = (TextView) emptyView.findViewById(R.id.emptyView_text);
									String tips = getString(R.string.bbs_not_login_tips);
									emptyText.setText(useTraditional ? textConverter.toTraditional(tips) : tips);
									emptyView.findViewById(R.id.emptyView_login_btn).setVisibility(View.VISIBLE);
									listView.setEmptyView(emptyView);
									listView.stopRefresh();
									listView.stopLoadMore();
									return;
								}
								if (response.getData() == null
										|| response.getData().isEmpty()) {
									TextView emptyText = (TextView) emptyView.findViewById(R.id.emptyView_text);
									String tips = getString(R.string.bbs_plaza_topic_news_empty);
									emptyText.setText(useTraditional ? textConverter.toTraditional(tips) : tips);
									emptyView.findViewById(R.id.emptyView_login_btn).setVisibility(View.GONE);
									listView.setEmptyView(emptyView);
									listView.stopRefresh();
									listView.stopLoadMore();
									return;
								}
							}
							// Any non-null response reaching here, even a later page with no data,
							// advances currentPage and records pageNo. Example: a refresh sets
							// currentPage to 1; page 1 arrives, so key 1 is stored and currentPage
							// becomes 2, the page the next load-more asks for.
							if (response != null) {
								currentPage++;
								sparseCounts.put(pageNo, pageNo);

								if (response.getData() != null
										&& !response.getData().isEmpty()) {
									List<TopicEvent> events = response.getData();
									topicEvents.addAll(events);

									// Page 1 attaches the adapter again after the list was
									// cleared; later pages only notify.
									if (pageNo == 1) {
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
				},
				new Response.ErrorListener() {
					
					@Override
					public void onErrorResponse(VolleyError error) {
						// Only a failed first page shows a toast. Every failure stops both
						// indicators and leaves the page unrecorded, so the same page can be
						// requested again.
						if (pageNo == 1
								&& getActivity() != null) {
							Toast.makeText(getActivity(),
									R.string.network_disabled, Toast.LENGTH_SHORT)
									.show();
						}
						listView.stopRefresh();
						listView.stopLoadMore();
					}
				});
		// The tag lets the queue cancel this request together with others carrying the same tag.
		request.setTag(requestTag);
		request.addToQueue();
	}

	/**
	 * Clearing the recorded pages first is what lets page 1 pass the duplicate check in
	 * loadTopics.
	 */
	private void refreshTopics() {
		sparseCounts.clear();
		currentPage = 1;
		loadTopics(currentPage, false);
	}
	
	private void loadMoreTopics() {
		// currentPage already points at the next unloaded page after each accepted response.
		loadTopics(currentPage, true);
	}
	
	/**
	 * Joins the names with a full-width comma and no trailing separator: ["A", "B", "C"] gives
	 * "A，B，C". A null event, a null list or an empty list gives "".
	 */
	private String joinUserNames(TopicEvent event) {
		String text = "";
		if (event == null) {
			return text;
		}
		List<String> userList = event.getUserList();
		if (userList == null) {
			return text;
		}
		int length = userList.size();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(userList.get(i));
			if (i != length - 1) {
				sb.append("，");
			}
		}
		text = sb.toString();
		
		return text;
	}

	private void openTopicDetail(Topic topic) {
		Intent intent = new Intent(getActivity(), BBSTopicDetailActivity.class);
		Bundle bundle = new Bundle();
		// Both viewers receive the topic under the same extra key.
		bundle.putParcelable("bbs_param_topic", topic);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	private void openPoetryView(Topic topic) {
		Intent intent = new Intent(getActivity(), BBSViewPoetryActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("bbs_param_topic", topic);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	private void openLogin() {
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		// Passes a boolean flag to the login screen under this extra key.
		intent.putExtra("bbs_param_login_close_flag", true);
		getActivity().startActivity(intent);
	}
	
	/**
	 * Has no data of its own; count and items come from the fragment's topicEvents.
	 */
	private class TopicAdapter extends BaseAdapter {
		
		public TopicAdapter() {
			
		}

		@Override
		public int getCount() {
			return topicEvents.size();
		}

		@Override
		public Object getItem(int position) {
			return getTopicEvent(position);
		}

		public TopicEvent getTopicEvent(int position) {
			return topicEvents.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TopicViewHolder holder;
			
			// Views are looked up and fonts applied once per inflated row; recycled rows reuse the
			// holder stored as the view tag.
			if (convertView == null) {
				holder = new TopicViewHolder();
				convertView = getActivity().getLayoutInflater().inflate(R.layout.bbs_topic_item, parent, false);
				holder.typeText = (TextView) convertView.findViewById(R.id.bbs_topic_item_type_text);
				holder.titleText = (TextView) convertView.findViewById(R.id.bbs_topic_item_title_text);
				holder.contentText = (TextView) convertView.findViewById(R.id.bbs_topic_item_content_text);
				holder.eventLayout = convertView.findViewById(R.id.bbs_topic_item_event_layout);
				holder.replyNamesText = (TextView) convertView.findViewById(R.id.bbs_topic_item_event_reply_names_text);
				holder.replyNamesDesc = (TextView) convertView.findViewById(R.id.bbs_topic_item_event_reply_names_desc);
				holder.replyCountText = (TextView) convertView.findViewById(R.id.bbs_topic_item_replycount_text);
				holder.viewCountText = (TextView) convertView.findViewById(R.id.bbs_topic_item_viewcount_text);
				holder.portrait = (CircleImageView) convertView.findViewById(R.id.bbs_topic_item_portrait);
				holder.authorText = (TextView) convertView.findViewById(R.id.bbs_topic_item_author_text);
				
				FontUtils.applyFont(getActivity(), holder.typeText,
						holder.titleText,
						holder.contentText,
						holder.replyNamesText,
						holder.replyNamesDesc,
						holder.replyCountText,
						holder.viewCountText,
						holder.authorText);
				
				convertView.setTag(holder);
			} else {
				holder = (TopicViewHolder) convertView.getTag();
			}
			
			TopicEvent event = getTopicEvent(position);
			String title = event.getTitle();
			// Text goes through the converter only when useTraditional is true, the same rule as every
			// other string in this row.
			title = useTraditional ? textConverter.toTraditional(title) : title;
			holder.titleText.setText(title);

			String content = event.getDescription();
			content = useTraditional ? textConverter.toTraditional(content) : content;
			holder.contentText.setText(content);

			// The author text is only written when the nickname is non-empty.
			if (!TextUtils.isEmpty(event.getCreatedNickname())) {
				holder.authorText.setText(event.getCreatedNickname());
			}
			String sPortrait = "";
			// Prefers the small portrait URL and otherwise adds a thumbnail suffix to the full
			// portrait, with the launcher icon as the placeholder.
			if (!TextUtils.isEmpty(event.getCreatedSportrait())) {
				sPortrait = event.getCreatedSportrait();
			} else {
				sPortrait = ImageLoader.addThumbnailSuffix(event.getCreatedPortrait());
			}
			
			ImageLoader.getInstance(getActivity().getApplicationContext())
			.loadCircleImage(sPortrait, holder.portrait, R.drawable.ic_launcher);
			
			holder.eventLayout.setVisibility(View.VISIBLE);
			
			// Type 1 rows use the second names description and all other types the first.
			if (event.getType() == 1) {
				String namesDesc = getString(R.string.bbs_topic_event_names_desc_2);
				namesDesc = useTraditional ? textConverter.toTraditional(namesDesc) : namesDesc;
				holder.replyNamesDesc.setText(namesDesc);
			} else {
				String namesDesc = getString(R.string.bbs_topic_event_names_desc_1);
				namesDesc = useTraditional ? textConverter.toTraditional(namesDesc) : namesDesc;
				holder.replyNamesDesc.setText(namesDesc);
			}
			
			// The names text is always written, blank when there are no names, so a recycled row
			// never keeps earlier names.
			String names = joinUserNames(event);
			if (!TextUtils.isEmpty(names)) {
				holder.replyNamesText.setText(names);
			} else {
				holder.replyNamesText.setText("");
			}
			holder.replyCountText.setText(String.valueOf(event.getReply()));
			holder.viewCountText.setText(String.valueOf(event.getView()));

			// Only the poetry label goes through the converter; the group and normal labels are
			// set from resources as they are.
			if (event.getType() == 1) {
				String poetryType = getString(R.string.bbs_topic_type_poetry);
				poetryType = useTraditional ? textConverter.toTraditional(poetryType) : poetryType;
				holder.typeText.setText(poetryType);
			} else if (event.getType() == 2) {
				holder.typeText.setText(R.string.bbs_topic_type_group);
			} else {
				holder.typeText.setText(R.string.bbs_topic_type_normal);
			}
			
			return convertView;
		}
		
	}
	
	/**
	 * Caches one row's child views so getView does not search the layout each time a row is bound.
	 */
	private class TopicViewHolder {
		TextView typeText;
		TextView titleText;
		TextView contentText;
		View eventLayout;
		TextView replyNamesText;
		TextView replyNamesDesc;
		TextView replyCountText;
		TextView viewCountText;
		CircleImageView portrait;
		TextView authorText;
	}
}
