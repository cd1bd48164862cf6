/*
 * Shows a paged list of users fetched from the server's fan-message list, ten per page. onCreate
 * builds the list and requests page one. Pull-to-refresh goes back to page one and replaces the
 * rows, while load-more moves `currentPage` forward and appends. Both paths go through `loadFans`,
 * whose Volley callbacks change the shared `fans` list and then notify the adapter. Tapping a row
 * opens that user's profile, and `onDestroy` cancels any request still in flight by its tag.
 */
package com.kk.poem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.poem.R;
import com.kk.poem.image.ImageLoader;
import com.kk.poem.image.RequestQueues;
import com.kk.poem.net.netbean.FocusUserListRet;
import com.kk.poem.net.netbean.RelatedUser;
import com.kk.poem.net.request.FocusUserListRequest;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.UrlBuilder;
import com.kk.poem.view.CircleImageView;
import com.kk.poem.view.MultiListView;

import java.util.ArrayList;

/**
 * 新粉丝
 */
public class MineMessageNewFansActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "MineMessageNewFansActivity";
    private static final String FANS_LIST_PATH = "api/message/fansMsgList.do";
    private MultiListView listView;
    private FansAdapter adapter;
    /**
     * Backing list shared by the adapter and the network callbacks; the adapter reads it directly,
     * so every change must be followed by `notifyDataSetChanged`.
     */
    private ArrayList<RelatedUser> fans = new ArrayList<RelatedUser>();

    private final int firstPage = 1;
    private final int pageSize = 10;
    /**
     * Page most recently requested; `loadMore` advances it before sending, and a failed append
     * moves it back so the next load-more asks for the same page.
     */
    private int currentPage = firstPage;

    /**
     * Identity object attached to every request from this screen so `onDestroy` can cancel them
     * all with one call.
     */
    private Object requestTag = new Object();

    /**
     * Holds the row's child views, found once per inflated row, so recycled rows skip the
     * `findViewById` lookups.
     */
    private class ViewHolder {
        CircleImageView avatarView;
        TextView nameView;
        ImageButton focusButton;
    }

    private class FansAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getFan(position);
        }

        @Override
        public int getCount() {
            return fans.size();
        }

        public RelatedUser getFan(int position) {
            return fans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A null `convertView` means the list has no recycled row to offer, so one is inflated
            // and its holder is stored as the view tag for later reuse.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.related_user_list_item, null);
                holder = new ViewHolder();
                holder.avatarView = (CircleImageView) convertView.findViewById(R.id.related_user_item_portrait);
                holder.nameView = (TextView) convertView.findViewById(R.id.related_user_item_name);
                holder.focusButton = (ImageButton) convertView.findViewById(R.id.related_user_item_focus_btn);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            RelatedUser item = getFan(position);
            holder.nameView.setText(item.getNickname());

            // Loads the thumbnail-suffixed portrait URL as a circle image, with the launcher icon
            // as the placeholder.
            String portraitUrl = ImageLoader.addThumbnailSuffix(item.getPortrait());
            ImageLoader.getInstance(getApplicationContext()).loadCircleImage(portraitUrl, holder.avatarView,
                    R.drawable.ic_launcher);
            // The follow button from the shared row layout is hidden in every row of this list.
            holder.focusButton.setVisibility(View.GONE);

            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_mine_message_newfans);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initViews();
        ActivityTracker.track(this);
        // Initial load replaces the list (append false); it runs after `initViews`, so `listView`
        // and `adapter` exist when the callback touches them.
        loadFans(firstPage, false);
    }

    private void initViews() {
        findViewById(R.id.image_back).setOnClickListener(this);

        listView = (MultiListView) findViewById(R.id.bbs_mine_message_newfans_list);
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

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the row through the parent view; the null check skips any position for
                // which the list returns no item.
                RelatedUser item = (RelatedUser) parent.getItemAtPosition(position);
                if (item != null) {
                    openUserInfo(item.getUserId(), item.getNickname(), item.getPortrait());
                }
            }
        });

        adapter = new FansAdapter();
        listView.setAdapter(adapter);

        TextView title = (TextView) findViewById(R.id.bbs_mine_message_newfans_title);
        FontUtils.applyFont(getApplicationContext(), title);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        case R.id.image_back:
            finish();
            break;

        default:
            break;
        }
    }

    private void refresh() {
        // Refresh resets paging to the first page and replaces the contents rather than appending.
        currentPage = firstPage;
        loadFans(currentPage, false);
    }

    private void loadMore() {
        // For example, with pages 1 and 2 shown, `currentPage` goes from 2 to 3 and page 3 is
        // appended.
        currentPage++;
        loadFans(currentPage, true);
    }

    private void loadFans(final int page, final boolean append) {

        // Adds paging parameters to the query; page 3 gives pageNo=3 and pageSize=10.
        String url = UrlBuilder.appendParam("http://bbs.example/api/message/fansMsgList.do", "pageNo", "" + page);
        url = UrlBuilder.appendParam(url, "pageSize", pageSize + "");

        FocusUserListRequest req = new FocusUserListRequest(url, new Response.Listener<FocusUserListRet>() {

            @Override
            public void onResponse(FocusUserListRet response) {
                // The list is cleared only once a response has arrived, so a failed refresh leaves
                // the old rows on screen.
                if (!append) {
                    fans.clear();
                }

                // A null or empty page adds nothing, but the refresh and load-more indicators are
                // still stopped.
                if (response.getData() != null && !response.getData().isEmpty()) {
                    fans.addAll(response.getData());
                }

                listView.stopRefresh();
                listView.stopLoadMore();

                adapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Rolls back only when no later call has moved the counter. If page 3 fails while
                // `currentPage` is still 3, it drops to 2, so the next load-more asks for page 3
                // again. If a refresh has reset it to 1, it is left alone.
                if (append && currentPage == page) {
                    currentPage--;
                }
                listView.stopRefresh();
                listView.stopLoadMore();
                showToast(R.string.network_disabled);
            }
        });

        // Response caching is off, so each refresh or load-more goes to the network.
        req.setShouldCache(false);
        req.setTag(requestTag);
        req.addToQueue();
    }

    private void openUserInfo(String userId, String name, String portrait) {
        Intent intent = new Intent(this, NetUserInfoActivity.class);
        intent.putExtra("bbs_param_user_id", userId);
        // Nickname and portrait extras are added only when non-empty, so the profile screen sees
        // them as absent rather than as empty strings.
        if (!TextUtils.isEmpty(name)) {
            intent.putExtra("bbs_param_user_nickname", name);
        }
        if (!TextUtils.isEmpty(portrait)) {
            intent.putExtra("bbs_param_user_portrait", portrait);
        }
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // The queue may not exist yet; when it does, cancelling by tag means Volley will not call
        // these listeners against views of a destroyed activity.
        RequestQueue queue = RequestQueues.getExistingQueue();
        if (queue != null) {
            queue.cancelAll(requestTag);
        }

        super.onDestroy();
    }
    
}
