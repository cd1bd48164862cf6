/*
 * Paged forum topic list. A MultiListView pull-to-refresh or load-more sends a signed network
 * request, and its result fills the shared topics list that the inner adapter shows. The URL, user
 * id and list type come in through setters, which also save them in the fragment arguments; they
 * are read back from there when the fragment is recreated. The first refresh starts once the view
 * exists and the page is visible, from whichever of onViewCreated or setUserVisibleHint sees both.
 * Tapping a row opens the poem viewer, the detail screen or the re-edit prompt; long-pressing a
 * rejected topic offers to delete it and then reloads page 1.
 */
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
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.poem.R;
import com.kk.poem.activity.BBSCreateTopicActivity;
import com.kk.poem.activity.BBSTopicDetailActivity;
import com.kk.poem.activity.BBSViewPoetryActivity;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.net.netbean.BasicResp;
import com.kk.poem.net.netbean.Topic;
import com.kk.poem.net.netbean.TopicListRet;
import com.kk.poem.net.request.BasicSecondRequest;
import com.kk.poem.net.request.TopicListRequest;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.UrlBuilder;

import java.io.IOException;
import java.util.ArrayList;

public class TopicListFragment extends BaseFragment {

    private static final String TAG = "TopicListFragment";

    private static final String DELETE_TOPIC_PATH = "api/topic/delete.do";
    /**
     * Keys under which the setters save their values so that restoreArguments can read them back.
     */
    private final String urlArgKey = "paramUrl";
    private final String userIdArgKey = "paramUserId";
    private final String listTypeArgKey = "paramListType";
    private MultiListView listView;
    private TopicListAdapter adapter;
    /**
     * Backing list for TopicListAdapter; a page 1 result replaces its contents and later pages add
     * to it.
     */
    private ArrayList<Topic> topics = new ArrayList<Topic>();
    private String url, userId;
    /**
     * Makes the automatic first refresh happen once, from whichever visibility or view-created
     * callback finds the list view present.
     */
    private boolean firstLoad = true;
    private ChineseConverter converter;
    /**
     * Set by the locale check in onCreateView; when true, every string shown here goes through
     * converter.toTraditional.
     */
    private boolean useTraditional;
    /**
     * Chooses the empty-list message and whether rows show review status; 0 is treated as not yet
     * set.
     */
    private int listType;

    /**
     * Inflated on the first empty result and then reused by every later empty-list adapter.
     */
    private View emptyView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fields need refilling from the saved arguments only when the fragment is being
        // recreated.
        if (savedInstanceState != null) {
            restoreArguments();
        }
        converter = ChineseConverter.getInstance(getActivity().getApplicationContext());
        // A failure to load the dictionary is only logged; the converter is still used afterwards.
        try {
            converter.loadDictionary();
        } catch (IOException e) {
            // The top frame of a new Throwable supplies this file's name and line for the log
            // entry.
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            ErrorLogger.logError(stackTraceElement.getFileName() + ":" + stackTraceElement.getLineNumber(),
                    e.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_topic_list, null);
        listView = (MultiListView) layout.findViewById(R.id.bbs_topic_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Topic topic = (Topic) parent.getItemAtPosition(position);
                if (topic != null) {
                    // status 4: rejected by review, offer to edit it again
                    if (topic.getStatus() == 4) {
                        confirmReedit(topic);
                    } else {
                        // Opening a status 2 topic that has new replies sets its new count to zero
                        // locally and redraws the list.
                        if (topic.getStatus() == 2 && topic.getNewCount() > 0) {
                            topic.setNewCount(0);
                            adapter.notifyDataSetChanged();
                        }
                        // Set to 1 before the topic is parcelled into the intent, so the opened
                        // screen receives the flag.
                        topic.setShouldLoadFromNetwork(1);
                        // Type 1 goes to BBSViewPoetryActivity and any other type goes to
                        // BBSTopicDetailActivity.
                        if (topic.getType() == 1) {
                            openPoemView(topic);
                        } else {
                            openTopicDetail(topic);
                        }
                    }
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Topic topic = (Topic) parent.getItemAtPosition(position);
                // Only rejected topics (status 4) can be deleted. Returning true consumes the long
                // press for every row, so no click follows it.
                if (topic != null && topic.getStatus() == 4) {
                    confirmDelete(topic.getTopicId());
                }
                return true;
            }
        });
        listView.setOnRefreshListener(new MultiListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }

            @Override
            public void onLoadMore() {
                loadMore();
            }
        });
        adapter = new TopicListAdapter();
        listView.setAdapter(adapter);

        // Read each time the view is created, so a locale change takes effect only when the view
        // is rebuilt.
        if (NetworkUtils2.isTraditionalChinese(getActivity())) {
            useTraditional = true;
        } else {
            useTraditional = false;
        }

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view exists at this point, so a fragment that is already visible starts its first
        // load here; setUserVisibleHint covers visibility that arrives later.
        if (getUserVisibleHint() && firstLoad && listView != null) {
            firstLoad = false;
            listView.startRefresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ErrorLogger.logEvent(getActivity().getApplicationContext(), "bbs_usercenter_topic");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // listView is null before onCreateView; in that case onViewCreated starts the load
        // instead.
        if (isVisibleToUser && firstLoad && listView != null) {
            firstLoad = false;
            listView.startRefresh();
        }
    }

    /**
     * Each setter updates both the field and the arguments bundle, creating the bundle if there is
     * none, so the value survives recreation.
     */
    public void setUrl(String url) {
        this.url = url;
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putString(urlArgKey, url);
        setArguments(args);
    }

    public void setListType(int type) {
        this.listType = type;
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putInt(listTypeArgKey, type);
        setArguments(args);
    }

    public void setUserId(String userId) {
        this.userId = userId;
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putString(userIdArgKey, userId);
        setArguments(args);
    }

    /**
     * Fills only the fields that are still empty, or listType while it is 0, so values set
     * directly after recreation are kept.
     */
    private void restoreArguments() {
        Bundle args = getArguments();
        if (args != null) {
            if (TextUtils.isEmpty(url)) {
                url = args.getString(urlArgKey);
            }
            if (TextUtils.isEmpty(userId)) {
                userId = args.getString(userIdArgKey);
            }
            if (listType == 0) {
                listType = args.getInt(listTypeArgKey, 0);
            }
        }
    }



    /**
     * Pages are numbered from 1; a refresh reloads page 1 and replaces the list.
     */
    private void refresh() {
        currentPage = 1;
        loadTopics(currentPage, false);
    }

    /**
     * currentPage moves forward before the request is sent; the error path in loadTopics steps it
     * back if the load fails.
     */
    private void loadMore() {
        currentPage++;
        loadTopics(currentPage, true);
    }

    private void loadTopics(int page, final boolean append) {
        // Appends fuid only when a user id is set, then type=0, pageNo and pageSize=10, then signs
        // the URL; for page 3 that gives type=0, pageNo=3, pageSize=10.
        final int pageRequest = page;
        String realUrl = this.url;
        if (!TextUtils.isEmpty(userId)) {
            realUrl = UrlBuilder.appendParam(realUrl, "fuid", userId);
        }
        realUrl = UrlBuilder.appendParam(realUrl, "type", "0");
        realUrl = UrlBuilder.appendParam(realUrl, "pageNo", "" + pageRequest);
        realUrl = UrlBuilder.appendParam(realUrl, "pageSize", "" + 10);
        realUrl = UrlBuilder.signUrl(realUrl);
        TopicListRequest request = new TopicListRequest(realUrl,
                new Response.Listener<TopicListRet>() {
                    @Override
                    public void onResponse(TopicListRet response) {
                        // A non-append result, which is page 1 from a refresh, clears the old rows
                        // first, even when the empty view is about to be shown.
                        if (!append) {
                            topics.clear();
                        }
                        // Empty or missing data on page 1 swaps in the one-row empty adapter. A
                        // null response takes the else branch, which adds nothing, and so does an
                        // empty later page.
                        if (pageRequest == 1 && response != null
                                && (response.getData() == null || response.getData().isEmpty())) {
                            listView.stopRefresh();
                            listView.stopLoadMore();
                            showEmptyView();
                        } else {
                            if (response != null && response.getData() != null) {
                                topics.addAll(response.getData());
                            }
                            // Page 1 sets the real adapter again because showEmptyView may have
                            // replaced it; later pages only notify the adapter.
                            if (pageRequest == 1) {
                                listView.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                            listView.stopRefresh();
                            listView.stopLoadMore();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a failed first page shows the network toast; a failed load-more gives no
                // message.
                if (pageRequest == 1 && getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.network_disabled, Toast.LENGTH_SHORT).show();
                }
                // A failed load-more steps the page counter back, so the same page is asked for again.
                if (append && currentPage == pageRequest) {
                    // The equality check leaves the counter alone if another refresh or load-more
                    // moved it while this request ran. For example, if pageRequest is 3 and
                    // currentPage is still 3, it is set back to 2.
                    currentPage = pageRequest - 1;
                }
                listView.stopRefresh();
                listView.stopLoadMore();
            }
        });
        // Every request in this fragment carries the same requestTag.
        request.setTag(requestTag);
        request.addToQueue();
    }

    // Replaces the list with a single row holding the "no data" text for the current list type.
    private void showEmptyView() {
        // Built once, and only while the fragment is attached, because getActivity and getString
        // need an activity.
        if (emptyView == null && isAdded()) {
            emptyView = getActivity().getLayoutInflater().inflate(R.layout.item_nodata_view, null);
            TextView textView = (TextView) emptyView.findViewById(R.id.item_nodata_text);
            FontUtils.applyFont(getActivity(), textView);
            String text;
            // A list type other than these four leaves whatever text the layout supplies.
            if (listType == TopicFragment.TYPE_FOLLOW) {
                text = getString(R.string.mine_no_focus_topic);
                textView.setText(useTraditional ? converter.toTraditional(text) : text);
            } else if (listType == TopicFragment.TYPE_PUBLISH) {
                text = getString(R.string.mine_no_create_topic);
                textView.setText(useTraditional ? converter.toTraditional(text) : text);
            } else if (listType == TopicPagerFragment.TYPE_USER_FOLLOW) {
                text = getString(R.string.netuser_no_focus_topic);
                textView.setText(useTraditional ? converter.toTraditional(text) : text);
            } else if (listType == TopicPagerFragment.TYPE_USER_PUBLISH) {
                text = getString(R.string.netuser_no_create_topic);
                textView.setText(useTraditional ? converter.toTraditional(text) : text);
            }
        }

        // A new one-row adapter is set on each empty result; a later page 1 load brings
        // TopicListAdapter back.
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public Object getItem(int position) {
                // A null item makes both row listeners ignore taps on the empty row.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return emptyView;
            }
        });
    }


    private void confirmDelete(final String topicId) {
        // An empty id shows no dialog at all.
        if (!TextUtils.isEmpty(topicId)) {
            final ConfirmDialog2 dialog = new ConfirmDialog2(getActivity());
            dialog.setTitle(R.string.bbs_delete_confirm);
            dialog.setOkText(R.string.yes);
            dialog.setCancelText(R.string.no);
            dialog.setOkListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteTopic(topicId);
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

    private void deleteTopic(String topicId) {
        String realUrl = UrlBuilder.appendParam("http://forum.example/api/topic/delete.do", "topicId", topicId);
        BasicSecondRequest request = new BasicSecondRequest(realUrl,
                new Response.Listener<BasicResp>() {
                    @Override
                    public void onResponse(BasicResp response) {
                        // A status of 200 in the response body counts as deleted, and the list
                        // then reloads from page 1; any other status shows the delete-failed
                        // toast.
                        if (response.getStatus() == 200) {
                            refresh();
                        } else {
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), R.string.bbs_delete_fail, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.network_disabled, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Caching is off, so each delete reaches the server instead of being answered from a
        // stored response.
        request.setShouldCache(false);
        request.setTag(requestTag);
        request.addToQueue();
    }

    /**
     * Offers to reopen a rejected topic in BBSCreateTopicActivity; the title text is converted
     * like every other string here.
     */
    private void confirmReedit(final Topic topic) {
        final ConfirmDialog2 dialog = new ConfirmDialog2(getActivity());
        String text = getString(R.string.bbs_topic_reedit);
        dialog.setTitle(useTraditional ? converter.toTraditional(text) : text);
        dialog.setOkText(R.string.yes);
        dialog.setCancelText(R.string.no);
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditTopic(topic);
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

    /**
     * The three open methods all parcel the topic under the key bbs_param_topic; they differ only
     * in the target activity.
     */
    private void openEditTopic(Topic topic) {
        Intent intent = new Intent(getActivity(), BBSCreateTopicActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("bbs_param_topic", topic);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void openTopicDetail(Topic topic) {
        Intent intent = new Intent(getActivity(), BBSTopicDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("bbs_param_topic", topic);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void openPoemView(Topic topic) {
        Intent intent = new Intent(getActivity(), BBSViewPoetryActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("bbs_param_topic", topic);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Holds a row's child views so that recycled rows skip the findViewById lookups.
     */
    private class TopicViewHolder {
        TextView titleView;
        TextView viewCountView;
        TextView statusView;
        TextView newMsgCountView;
        View countLayout;
    }

    /**
     * Adapter over the fragment's topics list; positions map directly to list indices and item
     * ids.
     */
    private class TopicListAdapter extends BaseAdapter {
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
            View itemView = null;
            TopicViewHolder holder = null;
            // A null convertView means a new row: it is inflated, its children are looked up, the
            // font is applied once and the holder is stored in the tag. A recycled row reuses that
            // holder.
            if (convertView == null) {
                itemView = getActivity().getLayoutInflater().inflate(R.layout.topic_list_item, null);
                holder = new TopicViewHolder();
                holder.titleView = (TextView) itemView.findViewById(R.id.topic_list_item_name);
                holder.viewCountView = (TextView) itemView.findViewById(R.id.topic_list_item_view_count);
                holder.statusView = (TextView) itemView.findViewById(R.id.topic_list_item_status);
                holder.newMsgCountView = (TextView) itemView.findViewById(R.id.topic_list_item_new_msg_count_text);
                holder.countLayout = itemView.findViewById(R.id.topic_list_item_count_layout);
                FontUtils.applyFont(getActivity(), holder.titleView, holder.viewCountView,
                        holder.statusView, holder.newMsgCountView);
                itemView.setTag(holder);
            } else {
                itemView = convertView;
                holder = (TopicViewHolder) itemView.getTag();
            }
            Topic topic = getTopic(position);
            String text = topic.getTitle();
            // The title and the view-count text both go through the traditional conversion when
            // the locale calls for it.
            text = useTraditional ? converter.toTraditional(text) : text;
            holder.titleView.setText(text);
            // The view count is formatted into the bbs_topic_view_count string resource before
            // conversion.
            text = String.format(getString(R.string.bbs_topic_view_count), topic.getView());
            text = useTraditional ? converter.toTraditional(text) : text;
            holder.viewCountView.setText(text);
            // The new-message count view is hidden on every row.
            holder.newMsgCountView.setVisibility(View.GONE);
            // review status is only shown on the user's own created topics
            if (listType == TopicFragment.TYPE_PUBLISH) {
                holder.statusView.setVisibility(View.VISIBLE);
                // Status 1 shows the in-review label, 4 shows the rejected label, and any other
                // value hides the status view.
                if (topic.getStatus() == 1) {
                    holder.statusView.setText(R.string.bbs_topic_oncheck);
                } else if (topic.getStatus() == 4) {
                    holder.statusView.setText(R.string.bbs_topic_check_not_pass);
                } else {
                    holder.statusView.setVisibility(View.GONE);
                }
            }
            return itemView;
        }
    }
}
