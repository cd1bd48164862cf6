/*
 * Shows a paged list of system notifications (follow requests and group-join requests) fetched
 * from the forum server, with pull-to-refresh and load-more on a MultiListView. onRefresh clears
 * the record of loaded pages and resets pageNo to 1, and onLoadMore asks for the current pageNo.
 * loadMessages sends a request only for a page not yet recorded, and its success callback clears
 * or extends the shared messages list, advances pageNo and records the page. MessageAdapter
 * renders that same list, and tapping a row opens either the signed-in user's own profile or
 * another user's profile, passing a group application id for join requests. Every request carries
 * messageCache.tag so that onDestroy can cancel whatever is still pending.
 */
package com.kk.poem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.poem.R;
import com.kk.poem.account.UserInfo;
import com.kk.poem.account.UserManager;
import com.kk.poem.image.ImageLoader;
import com.kk.poem.image.RequestQueues;
import com.kk.poem.net.RequestHolder;
import com.kk.poem.net.netbean.RongImNewMessageRet;
import com.kk.poem.net.request.RongImNewMessageRequest;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.util.UrlBuilder;
import com.kk.poem.view.CircleImageView;
import com.kk.poem.view.MultiListView;

import java.util.ArrayList;

public class ImSystemMessageActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Relative path appended to the server base in loadMessages; the page number and a fixed page
     * size of 10 are then added as query parameters.
     */
    private final String messageListUrl = "api/message/imMsgList.do";

    /**
     * Values of NewMessage.getTp() that the adapter and the click handler recognise: 81 shows the
     * follow-request text, and 82 shows the join-group text and lets a click forward the
     * application id.
     */
    private final int TYPE_FOCUS_REQUEST = 81;
    private final int TYPE_JOIN_GROUP_REQUEST = 82;

    private MultiListView messageList;

    private MessageAdapter adapter;

    /**
     * Backing list read directly by MessageAdapter; it is replaced on a non-append load and
     * extended on an append load, always inside the response callback.
     */
    private ArrayList<RongImNewMessageRet.NewMessage> messages = new ArrayList<RongImNewMessageRet.NewMessage>();

    /**
     * Holds the page numbers already loaded (loadedPages, keyed by page number) and the tag
     * attached to this screen's requests.
     */
    private RequestHolder messageCache = new RequestHolder();

    /**
     * Next page to request; it starts at 1 and advances only after a status-200 response, so a
     * page that failed is asked for again on the next load-more.
     */
    private int pageNo = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_rongim_new_message);

        initViews();
        // Starting the list's refresh goes through the listener set in initViews, which calls
        // onRefresh and loads page 1.
        messageList.startRefresh();
    }

    private void initViews() {
        findViewById(R.id.image_back).setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.title_only_bar_name);
        title.setText(R.string.im_system_ntf);

        View divider = findViewById(R.id.title_only_bar_divider);
        divider.setVisibility(View.VISIBLE);

        messageList = (MultiListView) findViewById(R.id.new_message_list);
        messageList.setOnRefreshListener(new MultiListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                ImSystemMessageActivity.this.onRefresh();
            }

            @Override
            public void onLoadMore() {
                ImSystemMessageActivity.this.onLoadMore();
            }
        });

        messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's item comes from the list's adapter, so it is one of the NewMessage
                // entries in messages.
                RongImNewMessageRet.NewMessage message = (RongImNewMessageRet.NewMessage) parent
                        .getItemAtPosition(position);
                if (message != null) {
                    // The application id is forwarded only for join-group messages that carry a
                    // non-empty id; for type 81, or an empty id, null is passed and openUserInfo
                    // adds no extra.
                    boolean hasGroupApplyId = message.getTp() == TYPE_JOIN_GROUP_REQUEST
                            && !TextUtils.isEmpty(message.getApplyId());

                    openUserInfo(message.getUserId(), message.getNickname(), hasGroupApplyId ? message.getApplyId() : null);
                }
            }
        });

        adapter = new MessageAdapter();
        messageList.setAdapter(adapter);

        FontUtils.applyFont(this, title);
    }

    private void onRefresh() {
        // Clearing the record is required because loadMessages skips any page number already
        // stored; without it page 1 could never be fetched again.
        messageCache.loadedPages.clear();

        pageNo = 1;

        loadMessages(pageNo, false);
    }

    private void onLoadMore() {
        // After a failed refresh pageNo is 1 again, and page 1 then replaces the messages kept.
        loadMessages(pageNo, pageNo > 1);
    }

    /**
     * Fetches one page and, on a 200 status, either replaces (append false) or extends the
     * messages. Example: after pages 1 and 2 have loaded, pageNo is 3, so onLoadMore requests page
     * 3 with append true and the new rows are added after the first twenty. A page number already
     * in loadedPages sends no request at all.
     */
    private void loadMessages(final int pageNumber, final boolean append) {
        // skip pages that have already been loaded
        if (messageCache.loadedPages.indexOfKey(pageNumber) < 0) {
            // For page 2 the finished URL carries pageNo=2 and pageSize=10.
            String pageNoUrl = UrlBuilder.appendParam("https://forum.example/" + messageListUrl, "pageNo", "" + pageNumber);
            pageNoUrl = UrlBuilder.appendParam(pageNoUrl, "pageSize", "10");

            RongImNewMessageRequest request = new RongImNewMessageRequest(pageNoUrl,
                    new Response.Listener<RongImNewMessageRet>() {

                        @Override
                        public void onResponse(RongImNewMessageRet response) {
                            if (response.getStatus() == 200) {

                                // A refresh, or a load-more while pageNo is still 1, discards the
                                // earlier messages so that the list shows only the page just
                                // received.
                                if (!append) {
                                    messages.clear();
                                }

                                // The field is incremented as it stands, not set from pageNumber,
                                // so it counts successful loads since the last refresh.
                                pageNo++;

                                // Recording the page here means a later call with the same number
                                // makes no request until onRefresh clears the record.
                                messageCache.loadedPages.put(pageNumber, pageNumber);

                                // A null or empty page still counts as loaded and still advances
                                // pageNo.
                                if (response.getData() != null && !response.getData().isEmpty()) {
                                    messages.addAll(response.getData());
                                }

                                adapter.notifyDataSetChanged();
                            }
                            // Both completions are called, whatever the status, because the same
                            // callback serves refresh and load-more.
                            messageList.stopRefresh();
                            messageList.stopLoadMore();
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            messageList.stopLoadMore();
                            messageList.stopRefresh();
                        }

                    });
            // The shared tag lets onDestroy cancel every page request of this screen with one
            // call.
            request.setTag(messageCache.tag);
            request.addToQueue();
        }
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

    private void openUserInfo(String userId, String nickname, String applyId) {
        if (!TextUtils.isEmpty(userId)) {
            UserInfo user = UserManager.getInstance(getApplicationContext()).getUserInfo();
            if (user != null && userId.equals(user.getUserId())) {
                startActivity(new Intent(this, MineInfoActivity.class));
            } else if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                Toast.makeText(this, R.string.network_disabled, Toast.LENGTH_SHORT).show();
            } else {
                Intent nextIntent = new Intent(this, NetUserInfoActivity.class);
                nextIntent.putExtra("bbs_param_user_id", userId);
                if (!TextUtils.isEmpty(nickname)) {
                    nextIntent.putExtra("bbs_param_user_nickname", nickname);
                }

                if (!TextUtils.isEmpty(applyId)) {
                    nextIntent.putExtra("bbs_param_from_group_apply_id", applyId);
                }

                startActivity(nextIntent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only a queue that already exists is consulted; when none has been created there is
        // nothing to cancel.
        RequestQueue queue = RequestQueues.getExistingQueue();
        if (queue != null) {
            queue.cancelAll(messageCache.tag);
        }
    }

    /**
     * Positions map one-to-one onto indices of messages, and each item id is simply its position.
     */
    private class MessageAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getMessage(position);
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        public RongImNewMessageRet.NewMessage getMessage(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MessageViewHolder viewHolder;
            // A new row is inflated with its fonts applied once and its holder stored as the tag;
            // a recycled row reuses that holder and skips the lookups.
            if (convertView == null) {
                viewHolder = new MessageViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_im_new_message, parent, false);
                viewHolder.portrait = (CircleImageView) convertView.findViewById(R.id.msg_portrait);
                viewHolder.nickname = (TextView) convertView.findViewById(R.id.msg_nickname);
                viewHolder.desc = (TextView) convertView.findViewById(R.id.msg_desc);

                FontUtils.applyFont(getApplicationContext(), viewHolder.nickname, viewHolder.desc);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (MessageViewHolder) convertView.getTag();
            }

            RongImNewMessageRet.NewMessage message = getMessage(position);
            viewHolder.nickname.setText(message.getNickname());

            if (message.getTp() == TYPE_FOCUS_REQUEST) {
                viewHolder.desc.setText(R.string.msg_focus_user_request);
            } else if (message.getTp() == TYPE_JOIN_GROUP_REQUEST) {
                // The join-group string resource is a format string filled in with the group name.
                String desc = String.format(getString(R.string.msg_join_group_request), message.getGroupName());
                viewHolder.desc.setText(desc);
            }

            // The small portrait is used when present; otherwise the full portrait URL gets
            // ImageLoader's thumbnail suffix, and the launcher icon is shown as the placeholder.
            String url = null;
            if (!TextUtils.isEmpty(message.getSportrait())) {
                url = message.getSportrait();
            } else {
                url = ImageLoader.addThumbnailSuffix(message.getPortrait());
            }

            ImageLoader.getInstance(getApplicationContext()).loadCircleImage(url, viewHolder.portrait, R.drawable.ic_launcher);

            return convertView;
        }
    }

    /**
     * Caches the three child views of a row so getView does not look them up again.
     */
    private class MessageViewHolder {
        CircleImageView portrait;
        TextView nickname;

        TextView desc;
    }
}
