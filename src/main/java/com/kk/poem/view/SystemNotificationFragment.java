package com.kk.poem.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.poem.R;
import com.kk.poem.activity.BBSCreateTopicActivity;
import com.kk.poem.activity.BBSFriendRelateActivity;
import com.kk.poem.activity.BBSTopicDetailActivity;
import com.kk.poem.activity.MineInfoActivity;
import com.kk.poem.activity.MineMessageNewFansActivity;
import com.kk.poem.net.netbean.SystemTopicRet;
import com.kk.poem.net.netbean.Topic;
import com.kk.poem.net.request.SystemTopicRequest;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.UrlBuilder;

import java.util.ArrayList;

/**
 * Paged list of system messages. The first load waits until the fragment becomes visible to the
 * user.
 */
public class SystemNotificationFragment extends BaseFragment {
	
	private static final String OTHERS_MSG_LIST_PATH = "api/message/othersMsgList.do";
	
	private MultiListView listView;
	
	private NotificationAdapter adapter;
	
	private ArrayList<SystemTopicRet.SystemTopic> topics = new ArrayList<SystemTopicRet.SystemTopic>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ac_bbs_system_notification, null);
		
		initViews(v);
		
		return v;
	}
	
	private void initViews(View root) {
		listView = (MultiListView) root.findViewById(R.id.bbs_mine_message_system_notification_list);
		
		listView.setOnRefreshListener(new MultiListView.OnRefreshListener() {
			
			@Override
			public void onLoadMore() {
				SystemNotificationFragment.this.loadNextPage();
			}
			
			@Override
			public void onRefresh() {
				SystemNotificationFragment.this.loadFirstPage();
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The null check skips positions that carry no data item.
				Object item = parent.getItemAtPosition(position);
				
				if(item != null) {
					SystemTopicRet.SystemTopic systemTopic = (SystemTopicRet.SystemTopic) item;
					// Only tp 1 and tp 4 react to taps; other types do nothing. A pass of 0 opens
					// the editor with the topic's title and description; any other value opens the
					// detail screen.
					if(systemTopic.getTp() == 1) {
						Topic topic = new Topic();
						topic.setTopicId(systemTopic.getTopicId());
						topic.setTitle(systemTopic.getTopicTitle());
						topic.setDescription(systemTopic.getTopicDesc());
						
						if(systemTopic.getPass() == 0) {
							openTopicEditor(topic);
						} else {
							// The topic holds only id, title and description here, so the detail
							// screen is asked to fetch the rest.
							topic.setShouldLoadFromNetwork(1);
							openTopicDetail(topic);
						}
					} else if(systemTopic.getTp() == 4) {
						openFriendRelate();
					}
				}
			}
		});
		
		adapter = new NotificationAdapter();
		
		listView.setAdapter(adapter);
		
		TextView titleText = (TextView) root.findViewById(R.id.bbs_mine_message_system_notification_title);
		FontUtils.applyFont(getActivity(), titleText);
	}
	
	
	private class NotificationAdapter extends BaseAdapter{

		public Object getItem(int position) {
			return getTopic(position);
		}

		public int getCount() {
			return topics.size();
		}
		
		public SystemTopicRet.SystemTopic getTopic(int position) {
			return topics.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			ViewHolder viewHolder = null;
			
			if (null == convertView) {
				v = getActivity().getLayoutInflater().inflate(
						R.layout.item_topic_notification, null);
				viewHolder = new ViewHolder();
				viewHolder.messageText = (TextView) v
						.findViewById(R.id.system_topic_msg_text);
				v.setTag(viewHolder);

				FontUtils.applyFont(getActivity(), viewHolder.messageText);
			} else {
				v = convertView;
				viewHolder = (ViewHolder) v.getTag();
			}
			
			SystemTopicRet.SystemTopic topic = getTopic(position);
			
			if(topic.getTp() == 1) {
				// Only pass 1 shows the approved text; every other value gets the not-approved
				// text. An empty title becomes a single space before formatting.
				if(topic.getPass() == 1) {
					String title = topic.getTopicTitle();
					if(TextUtils.isEmpty(title)) {
						title = " ";
					}
					String content = String
							.format(getString(R.string.bbs_topic_check_pass_system_msg), title);
					viewHolder.messageText.setText(content);
				} else {
					String title = topic.getTopicTitle();
					if(TextUtils.isEmpty(title)) {
						title = " ";
					}
					String content = String
							.format(getString(R.string.bbs_topic_check_not_pass_system_msg), title);
					viewHolder.messageText.setText(content);
				}
			} else if(topic.getTp() == 2) {
				// A null or empty message is shown as blank text.
				String msg = topic.getMsg();
				if(TextUtils.isEmpty(msg)) {
					msg = "";
				}
				viewHolder.messageText.setText(msg);
			} else if(topic.getTp() == 4) {
				String msg = topic.getMsg();
				if(TextUtils.isEmpty(msg)) {
					msg = "";
				}
				viewHolder.messageText.setText(msg);
			} else {
				String msg = topic.getMsg();
				if(TextUtils.isEmpty(msg)) {
					msg = "";
				}
				viewHolder.messageText.setText(msg);
			}
			
			return v;
		}

	}
	
	private class ViewHolder {
		public TextView messageText;
	}
	
	/**
	 * The auto-refresh runs on the first visible hint only. Later visibility changes do not
	 * reload; pull-to-refresh does.
	 */
	private boolean needsLoad = true;
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		if(isVisibleToUser) {
			if(needsLoad) {
				needsLoad = false;
				listView.startRefresh();
			}
		}
	}
	
	/**
	 * Example: page 3 adds pageNo=3 and pageSize=10 to the list URL.
	 */
	private void loadPage(final int page, final boolean append) {
		String url = UrlBuilder.appendParam("http://forum.example/" + OTHERS_MSG_LIST_PATH, "pageNo", page + "");
		
		url = UrlBuilder.appendParam(url, "pageSize", pageSize + "");
		
		SystemTopicRequest request = new SystemTopicRequest(url, new Response.Listener<SystemTopicRet>() {

			@Override
			public void onResponse(SystemTopicRet response) {
				// The list is cleared only when the response arrives, so old rows stay visible
				// during a refresh and survive a failed one.
				if(!append) topics.clear();
				
				if(response.getData() != null && !response.getData().isEmpty()) {
					topics.addAll(response.getData());
				}
				listView.stopRefresh();
				listView.stopLoadMore();
				adapter.notifyDataSetChanged();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if(append && currentPage == page) currentPage = page - 1;
				listView.stopRefresh();
				listView.stopLoadMore();
			}
		});
		
		// Caching is off, so each refresh and load-more goes to the server.
		request.setShouldCache(false);
		
		// The tag lets BaseFragment.onDestroy cancel requests still in flight.
		request.setTag(requestTag);
		request.addToQueue();
	}
	
	private void loadFirstPage() {
		// A refresh restarts from firstPage (1) and replaces the list.
		currentPage = firstPage;
		loadPage(currentPage, false);
	}
	
	private void loadNextPage() {
		// The counter is advanced before the request is sent.
		currentPage++;
		loadPage(currentPage, true);
	}
	
	private void openTopicEditor(Topic topic) {
		Intent intent = new Intent(getActivity(), BBSCreateTopicActivity.class);
		Bundle b = new Bundle();

		b.putParcelable("bbs_param_topic", topic);
		intent.putExtras(b);

		startActivity(intent);
	}
	
	private void openTopicDetail(Topic topic) {
		Intent intent = new Intent(getActivity(), BBSTopicDetailActivity.class);
		Bundle b = new Bundle();
		b.putParcelable("bbs_param_topic", topic);
		intent.putExtras(b);
		startActivity(intent);
	}
	
	private void openNewFans() {
		startActivity(new Intent(getActivity(), MineMessageNewFansActivity.class));
	}
	
	private void openFriendRelate() {
		Intent intent = new Intent(getActivity(), BBSFriendRelateActivity.class);
		intent.putExtra("bbs_param_list_type", MineInfoActivity.LIST_TYPE_FANS);
		startActivity(intent);
	}

}
