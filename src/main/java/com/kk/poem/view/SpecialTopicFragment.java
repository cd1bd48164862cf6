/*
 * Shows a paged, pull-to-refresh list of forum topics fetched from a configurable URL, below a
 * 16:9 header image. The setters keep the request URL, extra query parameters and header image URL
 * both in fields and in the fragment's argument bundle, and onCreate reads them back from the
 * bundle when the fragment is recreated from saved state. loadTopics builds the page URL and
 * queues a TopicListRequest, and its response fills the shared topics list that TopicAdapter
 * renders, while sparseCounts and currentPage track which pages have been fetched. Tapping a row
 * opens a poetry or topic detail screen, and tapping an author's portrait or name opens that
 * user's profile.
 */
package com.kk.poem.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.kk.poem.R;
import com.kk.poem.account.UserInfo;
import com.kk.poem.account.UserManager;
import com.kk.poem.activity.BBSTopicDetailActivity;
import com.kk.poem.activity.BBSViewPoetryActivity;
import com.kk.poem.activity.MineInfoActivity;
import com.kk.poem.activity.NetUserInfoActivity;
import com.kk.poem.image.ImageLoader;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.net.netbean.Topic;
import com.kk.poem.net.netbean.TopicListRet;
import com.kk.poem.net.request.TopicListRequest;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.UrlBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class SpecialTopicFragment extends BaseFragment {
    private static final String TAG = "SpecialTopicFragment";

    /**
     * Bundle keys under which the setters persist their values, so restoreArguments can rebuild
     * the fields after the fragment is recreated.
     */
    private final String KEY_REQUEST_URL = "requestUrlTag";
    private final String KEY_REQUEST_PARAMS = "requestUrlParamTag";
    private final String KEY_HEADER_URL = "headerUrlTag";

    private String requestUrl;
    private LinkedHashMap<String, String> requestParams;
    private String headerUrl;

    private MultiListView listView;
    private TopicAdapter adapter;
    /**
     * Backing list for TopicAdapter, changed only in the response callback: cleared on a
     * non-append load, then extended with each page's data.
     */
    private ArrayList<Topic> topics = new ArrayList<Topic>();

    /**
     * Set once in onCreate from NetworkUtils2.isTraditionalChinese. When true, titles,
     * descriptions and the poetry type label pass through chineseConverter before display.
     */
    private boolean useTraditionalChinese;
    private ChineseConverter chineseConverter;

    public static SpecialTopicFragment newInstance() {
        return new SpecialTopicFragment();
    }

    /**
     * Null or empty input is ignored, so an earlier value is not overwritten. Any existing
     * argument bundle is reused, so keys written by the other two setters survive.
     */
    public void setRequestUrl(String requestUrl) {
        if (TextUtils.isEmpty(requestUrl)) {
            return;
        }

        this.requestUrl = requestUrl;
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putString(KEY_REQUEST_URL, requestUrl);
        setArguments(bundle);
    }

    /**
     * Ignores null or empty maps. Entries are flattened in the LinkedHashMap's insertion order,
     * e.g. {cid=7, sort=new} becomes ["cid,7", "sort,new"], and restoreArguments rebuilds the map
     * in that same order.
     */
    public void setRequestParams(LinkedHashMap<String, String> params) {
        if (params == null || params.isEmpty()) {
            return;
        }

        this.requestParams = params;
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        // Each parameter is stored as "key,value"
        ArrayList<String> paramList = new ArrayList<String>();
        for (Map.Entry<String, String> param : this.requestParams.entrySet()) {
            StringBuilder buf = new StringBuilder();
            buf.append(param.getKey());
            buf.append(",");
            buf.append(param.getValue());
            paramList.add(buf.toString());
        }
        bundle.putStringArrayList(KEY_REQUEST_PARAMS, paramList);
        setArguments(bundle);
    }

    public void setHeaderUrl(String headerUrl) {
        if (TextUtils.isEmpty(headerUrl)) {
            return;
        }

        this.headerUrl = headerUrl;
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putString(KEY_HEADER_URL, headerUrl);
        setArguments(bundle);
    }

    /**
     * Fills only fields that are still empty, so values already set on this instance take
     * precedence over the bundle. Each entry is split at its first comma: "cid,7" gives key cid
     * and value 7, and "q,a,b" gives key q and value "a,b".
     */
    private void restoreArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (TextUtils.isEmpty(requestUrl)) {
                requestUrl = bundle.getString(KEY_REQUEST_URL);
            }

            if (TextUtils.isEmpty(headerUrl)) {
                headerUrl = bundle.getString(KEY_HEADER_URL);
            }

            if (requestParams == null || requestParams.isEmpty()) {
                ArrayList<String> paramList = bundle.getStringArrayList(KEY_REQUEST_PARAMS);
                if (paramList != null && !paramList.isEmpty()) {
                    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                    for (String param : paramList) {
                        int splitPoint = param.indexOf(",");
                        String key = param.substring(0, splitPoint);
                        String value = param.substring(splitPoint + 1);
                        params.put(key, value);
                    }
                    this.requestParams = params;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are restored only when recreating from saved state; on first creation the
        // setters have already filled the fields directly.
        if (savedInstanceState != null) {
            restoreArguments();
        }

        chineseConverter = ChineseConverter.getInstance(getActivity());
        // A dictionary load failure is logged with the file name and line of onCreate instead of
        // being thrown, so the fragment still opens.
        try {
            chineseConverter.loadDictionary();
        } catch (IOException ex) {
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            String location = ste.getFileName() + ":" + ste.getLineNumber();
            ErrorLogger.logError(location, ex.toString());
        }

        if (NetworkUtils2.isTraditionalChinese(getActivity())) {
            useTraditionalChinese = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_special_topic_list, null);
        listView = (MultiListView) view.findViewById(R.id.bbs_special_topic_list);
        // The header is added before setAdapter below, because ListView on older platforms rejects
        // addHeaderView once an adapter is set.
        setupHeader();
        adapter = new TopicAdapter();
        listView.setAdapter(adapter);
        // A pull-down refresh restarts at page 1 and replaces the list; load-more requests the
        // page held in currentPage and appends it.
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

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition goes through the list's header-wrapping adapter, so position
                // counts the header row, and the header yields null, which the check skips.
                Topic topic = (Topic) parent.getItemAtPosition(position);
                if (topic != null) {
                    // Sets the topic's shouldLoadFromNetwork value to 1 before passing it on; type
                    // 1 topics open the poetry viewer, and every other type opens the topic detail
                    // screen.
                    topic.setShouldLoadFromNetwork(1);
                    if (topic.getType() == 1) {
                        openPoetryView(topic);
                    } else {
                        openTopicDetail(topic);
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first page is requested once the host activity exists; its response then moves
        // currentPage on to 2.
        currentPage = 1;
        loadTopics(currentPage, false);
    }

    /**
     * Builds a full-width image header whose height keeps a 16:9 ratio, e.g. a 1080-pixel-wide
     * screen gives 1080 * 9 / 16 = 607 pixels, because integer division drops the .5.
     */
    private void setupHeader() {
        NetworkImageView header = new NetworkImageView(getActivity());
        header.setScaleType(ImageView.ScaleType.FIT_XY);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        int screenWidth = DeviceUtils.getScreenWidth(getActivity());
        params.width = screenWidth;
        params.height = screenWidth * 9 / 16;
        header.setLayoutParams(params);
        listView.addHeaderView(header);
        // When the screen width is known, the URL gets a thumbnail suffix sized to that width;
        // otherwise the stored URL is loaded unchanged. A placeholder drawable shows while it
        // loads.
        String headerUrl = this.headerUrl;
        if (getActivity() != null) {
            int width = DeviceUtils.getScreenWidth(getActivity());
            if (width > 0) {
                headerUrl = ImageLoader.addSizedThumbnailSuffix(this.headerUrl, width);
            }
        }
        ImageLoader.getInstance(getActivity()).loadNetworkImage(headerUrl, header, R.drawable.bbs_loading_img_shanzi);
    }

    /**
     * page chooses which page to fetch; when the response arrives, append false replaces the
     * current list and true adds to it.
     */
    private void loadTopics(final int page, final boolean append) {
        // Skip pages that were already loaded
        if (sparseCounts.indexOfKey(page) >= 0) {
            return;
        }

        String itemUrl = requestUrl;
        if (TextUtils.isEmpty(itemUrl)) {
            return;
        }

        // Extra parameters go to UrlBuilder.appendParam in insertion order, followed by pageNo and
        // a fixed pageSize of 10, e.g. {cid=7} on page 2 adds cid, then pageNo=2, then
        // pageSize=10.
        if (requestParams != null && !requestParams.isEmpty()) {
            for (Map.Entry<String, String> param : requestParams.entrySet()) {
                itemUrl = UrlBuilder.appendParam(itemUrl, param.getKey(), param.getValue());
            }
        }

        itemUrl = UrlBuilder.appendParam(itemUrl, "pageNo", page + "");
        itemUrl = UrlBuilder.appendParam(itemUrl, "pageSize", "10");

        TopicListRequest request = new TopicListRequest(itemUrl, new Response.Listener<TopicListRet>() {
            @Override
            public void onResponse(TopicListRet ret) {
                // A non-append load empties the list even when the response is null, and notifies
                // at once so the ListView never reads a stale count.
                if (!append) {
                    topics.clear();
                    adapter.notifyDataSetChanged();
                }
                if (ret != null) {
                    // currentPage advances by one on each non-null response, including an empty
                    // page, and the fetched page is recorded so it is skipped next time.
                    currentPage++;
                    sparseCounts.put(page, page);
                    if (ret.getData() != null && !ret.getData().isEmpty()) {
                        topics.addAll(ret.getData());
                        // For page 1 the adapter is set again, which also returns the list to the
                        // top; later pages only notify, so the scroll position is kept.
                        if (page == 1) {
                            listView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                // Both indicators are stopped on every response, whichever gesture started the
                // load.
                listView.stopRefresh();
                listView.stopLoadMore();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The activity may be gone by the time this callback runs, in which case the toast
                // is skipped.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.network_disabled, Toast.LENGTH_SHORT).show();
                }
                listView.stopRefresh();
                listView.stopLoadMore();
            }
        });
        request.setTag(requestTag);
        request.addToQueue();
    }

    /**
     * Clearing sparseCounts is required: otherwise page 1 would count as already loaded and the
     * refresh would request nothing.
     */
    private void refreshTopics() {
        sparseCounts.clear();
        currentPage = 1;
        loadTopics(currentPage, false);
    }

    /**
     * currentPage already points at the next page to fetch, because each non-null response has
     * incremented it.
     */
    private void loadMoreTopics() {
        loadTopics(currentPage, true);
    }

    /**
     * Does nothing for an empty user id. The signed-in user's own id opens the local profile
     * screen with no network check; any other id needs connectivity and is sent to the remote
     * profile screen, with the nickname added when present.
     */
    private void openUserProfile(String userId, String nickname) {
        if (!TextUtils.isEmpty(userId)) {
            UserManager um = UserManager.getInstance(getActivity().getApplicationContext());
            UserInfo userInfo = um.getUserInfo();
            if (userInfo != null && userId.equals(userInfo.getUserId())) {
                Intent intent = new Intent(getActivity(), MineInfoActivity.class);
                startActivity(intent);
            } else {
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    Toast.makeText(getActivity(), R.string.network_disabled, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(getActivity(), NetUserInfoActivity.class);
                intent.putExtra("bbs_param_user_id", userId);
                if (!TextUtils.isEmpty(nickname)) {
                    intent.putExtra("bbs_param_user_nickname", nickname);
                }
                startActivity(intent);
            }
        }
    }

    /**
     * The topic travels as a Parcelable extra under bbs_param_topic, the same key openPoetryView
     * uses for the poetry viewer.
     */
    private void openTopicDetail(Topic topic) {
        Intent intent = new Intent(getActivity(), BBSTopicDetailActivity.class);
        Bundle bundle = new Bundle();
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

    /**
     * Positions seen here exclude the list header, so they index straight into topics.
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
            TopicViewHolder holder;
            View view = convertView;
            // Rows are recycled: views are looked up and fonts applied only when a row is first
            // inflated, and later binds reuse the holder stored in the view's tag.
            if (view == null) {
                holder = new TopicViewHolder();
                view = getActivity().getLayoutInflater().inflate(R.layout.bbs_topic_item, parent, false);
                holder.typeText = (TextView) view.findViewById(R.id.bbs_topic_item_type_text);
                holder.titleText = (TextView) view.findViewById(R.id.bbs_topic_item_title_text);
                holder.contentText = (TextView) view.findViewById(R.id.bbs_topic_item_content_text);
                holder.portrait = (CircleImageView) view.findViewById(R.id.bbs_topic_item_portrait);
                holder.authorText = (TextView) view.findViewById(R.id.bbs_topic_item_author_text);
                holder.replyCountText = (TextView) view.findViewById(R.id.bbs_topic_item_replycount_text);
                holder.viewCountText = (TextView) view.findViewById(R.id.bbs_topic_item_viewcount_text);
                FontUtils.applyFont(getActivity(), holder.typeText, holder.titleText, holder.contentText,
                        holder.authorText, holder.replyCountText, holder.viewCountText);
                view.setTag(holder);
            } else {
                holder = (TopicViewHolder) view.getTag();
            }
            final Topic topic = getTopic(position);
            String titleText = topic.getTitle();
            if (useTraditionalChinese) {
                titleText = chineseConverter.toTraditional(titleText);
            }
            holder.titleText.setText(titleText);
            String contentText = topic.getDescription();
            if (useTraditionalChinese) {
                contentText = chineseConverter.toTraditional(contentText);
            }
            holder.contentText.setText(contentText);
            holder.authorText.setText(topic.getCreatedNickname());
            // Listeners are replaced on every bind, so a recycled row opens the profile for the
            // topic it shows now, not for the topic it was created for.
            holder.portrait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUserProfile(topic.getCreatedUserId(), topic.getCreatedNickname());
                }
            });
            holder.authorText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUserProfile(topic.getCreatedUserId(), topic.getCreatedNickname());
                }
            });
            // A non-empty getCreatedSportrait URL is used as it is; otherwise a thumbnail suffix
            // is added to the getCreatedPortrait URL.
            String imageUrl;
            if (!TextUtils.isEmpty(topic.getCreatedSportrait())) {
                imageUrl = topic.getCreatedSportrait();
            } else {
                imageUrl = ImageLoader.addThumbnailSuffix(topic.getCreatedPortrait());
            }
            ImageLoader.getInstance(getActivity().getApplicationContext()).loadCircleImage(
                    imageUrl, holder.portrait, R.drawable.ic_launcher);
            holder.replyCountText.setText(String.valueOf(topic.getReply()));
            holder.viewCountText.setText(String.valueOf(topic.getView()));
            // The label has a fixed priority: top == 1 gives the top label whatever the type;
            // otherwise type 1 gives the poetry label (converted when needed), type 2 the group
            // label, and any other value the normal label.
            if (topic.getTop() == 1) {
                holder.typeText.setText(R.string.bbs_topic_type_top);
            } else {
                if (topic.getType() == 1) {
                    String typeText = getString(R.string.bbs_topic_type_poetry);
                    if (useTraditionalChinese) {
                        typeText = chineseConverter.toTraditional(typeText);
                    }
                    holder.typeText.setText(typeText);
                } else if (topic.getType() == 2) {
                    holder.typeText.setText(R.string.bbs_topic_type_group);
                } else {
                    holder.typeText.setText(R.string.bbs_topic_type_normal);
                }
            }
            return view;
        }
    }

    /**
     * Holds one row's child views so getView skips findViewById on recycled rows.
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
}
