/*
 * Shows one user's published topics in a grid, loaded page by page from the server, and lets the
 * owner add topics or delete one by dragging it onto a trash bar. onCreate decides ownership from
 * the intent's user id, then loadPage fetches pages of ten and keeps requesting while a full page
 * comes back; showLoadedTopics then appends a placeholder with group type 1, which PoetryAdapter
 * draws as a create tile. The topics list is shared by the adapter, the click handlers, the delete
 * callback and the update receiver. Every request carries one tag so onDestroy can cancel them,
 * and the local receiver registered in onCreate is unregistered there.
 */
package com.kk.poem.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.poem.R;
import com.kk.poem.account.CoverImageProvider;
import com.kk.poem.account.UserInfo;
import com.kk.poem.account.UserManager;
import com.kk.poem.image.RequestQueues;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.net.RequestHolder;
import com.kk.poem.net.netbean.BasicResp;
import com.kk.poem.net.netbean.Topic;
import com.kk.poem.net.netbean.TopicListRet;
import com.kk.poem.net.request.BasicSecondRequest;
import com.kk.poem.net.request.TopicListRequest;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.AssetHelper;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.UrlBuilder;
import com.kk.poem.view.ConfirmDialog;
import com.kk.poem.view.DragGridView;

import java.io.IOException;
import java.util.ArrayList;

public class BBSPoetryManagerActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Paths appended to the server base: the first lists the owner's own topics, the second
     * another user's topics filtered by a fuid parameter, the third deletes one topic by id.
     */
    private static final String pubListPath = "api/topic/pubList.do";
    private static final String userPubListPath = "api/topic/userPubList.do";
    private static final String deleteTopicPath = "api/topic/delete.do";

    private ViewFlipper viewFlipper;
    private DragGridView gridView;

    private PoetryAdapter adapter;

    /**
     * Backing list for the grid: server topics in load order, new topics from the editor inserted
     * at index 0, and for the owner a trailing placeholder with group type 1.
     */
    private ArrayList<Topic> topics = new ArrayList<>();

    /**
     * onActivityResult only accepts results that carry this code, so results from other launches
     * are ignored.
     */
    private final int createRequestCode = 100;

    private AssetHelper imageResolver;
    private CoverImageProvider coverHelper;

    /**
     * Computed in getView on the first bind and reused for every later tile; zero means not
     * measured yet.
     */
    private int screenWidth, itemWidth, itemHeight;

    /**
     * Its tag is set on every list and delete request so that onDestroy can cancel all of them in
     * one call.
     */
    private RequestHolder requestManager = new RequestHolder();

    /**
     * True when no user id was passed or it matches the logged-in user; it controls the add
     * button, dragging and the create placeholder.
     */
    private boolean isOwner;
    private String userId;

    private boolean traditionalEnabled;
    private ChineseConverter converter;

    private TopicUpdateReceiver updateReceiver;

    /**
     * Next page to request; reloadTopics resets it to 1 and loadPage's listener advances it after
     * each full page.
     */
    private int pageNo = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_bbs_mine_poetry);

        // A missing or empty id means the screen shows the current user's own topics.
        userId = getIntent().getStringExtra("bbs_param_user_id");

        if (TextUtils.isEmpty(userId)) {
            isOwner = true;
        } else {
            // Viewing one's own topics by explicit id still grants owner rights, because the id is
            // compared with the logged-in user.
            UserInfo user = UserManager.getInstance(getApplicationContext()).getUserInfo();
            isOwner = userId.equals(user.getUserId());
        }

        converter = ChineseConverter.getInstance(getApplicationContext());
        // A dictionary load failure is logged and startup goes on.
        try {
            converter.loadDictionary();
        } catch (IOException e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorLogger.logError(element.getFileName() + ":" + element.getLineNumber(), e.toString());
        }
        // Checked once here; getView reads the flag to decide whether to convert titles to
        // traditional characters.
        if (NetworkUtils2.isTraditionalChinese(getApplicationContext())) {
            traditionalEnabled = true;
        } else {
            traditionalEnabled = false;
        }

        coverHelper = new CoverImageProvider();
        imageResolver = new AssetHelper(getResources(), getApplicationContext());

        // initViews must run before reloadTopics, because reloadTopics calls notifyDataSetChanged
        // on the adapter created in initViews.
        initViews();

        registerUpdateReceiver();

        reloadTopics();

        ActivityTracker.track(this);
    }

    private void initViews() {
        findViewById(R.id.image_back).setOnClickListener(this);
        Button addNewBtn = (Button) findViewById(R.id.poetry_manager_add_new_btn);
        addNewBtn.setOnClickListener(this);
        if (!isOwner) {
            addNewBtn.setVisibility(View.GONE);
        }

        viewFlipper = (ViewFlipper) findViewById(R.id.poetry_manager_view_flipper);

        gridView = (DragGridView) findViewById(R.id.poetry_manager_gridview);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Ignores positions beyond the current list, for example a tap that lands after
                // reloadTopics has cleared it.
                if (topics.isEmpty() || topics.size() <= position) {
                    return;
                }
                Topic topic = topics.get(position);

                // Group type 0 opens the topic's detail view and 1 is the create placeholder; any
                // other value does nothing.
                if (topic.getGroupType() == 0) {
                    openTopicDetail(topic);
                } else if (topic.getGroupType() == 1) {
                    openCreatePoetry();
                }
            }
        });
        // Only the owner may drag tiles, since dropping a tile on the trash bar leads to deletion.
        if (isOwner) {
            gridView.setCanDrag(true);
            gridView.setOnDragListener(dragListener);
        } else {
            gridView.setCanDrag(false);
        }
        adapter = new PoetryAdapter();
        gridView.setAdapter(adapter);

        findViewById(R.id.image_back).setOnClickListener(this);
        TextView titleView = (TextView) findViewById(R.id.title_only_bar_name);
        titleView.setText(R.string.bbs_mine_poetry_manage);
        findViewById(R.id.title_only_bar_divider).setVisibility(View.VISIBLE);


        View netRefreshLayout = findViewById(R.id.poetry_net_refresh_view_id);
        TextView refreshTipView = (TextView) netRefreshLayout.findViewById(R.id.poetry_net_refresh_text);
        // The retry button appears in the error state and restarts loading from page one through
        // onClick.
        Button refreshBtn = (Button) netRefreshLayout.findViewById(R.id.poetry_net_refresh_btn);
        refreshBtn.setOnClickListener(this);
        TextView loadingTextView = (TextView) findViewById(R.id.poetry_manager_loading_text);

        trashView = (TextView) findViewById(R.id.trash_delete_btn);


        FontUtils.applyFont(getApplicationContext(), titleView, addNewBtn, refreshTipView, refreshBtn, loadingTextView, trashView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityTracker.track(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // trashView's measured height is zero until its first layout pass, so the boundary is set
        // once the window has focus rather than in onCreate.
        if (hasFocus) {
            updateTrashPosition();
        }
    }

    private void updateTrashPosition() {
        if (gridView == null || trashView == null) {
            return;
        }
        // The drop zone begins where the trash bar begins: a 1920 px screen with a 120 px bar
        // gives a top of 1800.
        gridView.setTrashBinTopY(DeviceUtils.getScreenHeight(this) - trashView.getMeasuredHeight());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.poetry_manager_add_new_btn:
                openCreatePoetry();
                break;
            case R.id.poetry_net_refresh_btn:
                reloadTopics();
                break;
        }
    }

    /**
     * Empties the grid at once, so the old placeholder goes too, and restarts paging at page 1;
     * loadPage then chains any further pages.
     */
    private void reloadTopics() {
        topics.clear();
        adapter.notifyDataSetChanged();

        pageNo = 1;
        loadPage(pageNo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful editor result that carries a topic is used; placing it at index 0
        // keeps the owner's placeholder last.
        if (requestCode == createRequestCode && resultCode == Activity.RESULT_OK && data != null) {
            Topic t = data.getParcelableExtra("bbs_param_topic");
            if (t != null) {
                topics.add(0, t);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Fetches one page and, if the page is full, requests the next one; the placeholder is added
     * only when the chain stops, so it ends up after every topic.
     */
    private void loadPage(final int page) {
        String url;
        if (isOwner) {
            url = "http://bbs.example/" + pubListPath;
        } else {
            url = UrlBuilder.appendParam("http://bbs.example/" + userPubListPath, "fuid", userId);
        }
        showStateView(loadingState);
        // The pageSize of 10 sent here must match the size check in the listener below, or paging
        // stops early or runs on.
        url = UrlBuilder.appendParam(UrlBuilder.appendParam(UrlBuilder.appendParam(url, "type", "1"), "pageNo", page + ""), "pageSize", "10");
        TopicListRequest request = new TopicListRequest(url, new Response.Listener<TopicListRet>() {
            @Override
            public void onResponse(TopicListRet response) {
                // A non-200 status shows the error view whatever the page number, unlike a network
                // error on a later page.
                if (response.getStatus() == 200) {
                    showStateView(contentState);

                    boolean hasNext = false;
                    if (response.getData() != null && !response.getData().isEmpty()) {
                        topics.addAll(response.getData());
                        // A full page means more may remain: 10 items trigger page n+1 and 7 items
                        // end loading. When the total is an exact multiple of ten, one extra
                        // request returns an empty page and ends the chain.
                        hasNext = response.getData().size() >= 10;
                    }

                    if (hasNext) {
                        pageNo++;
                        loadPage(pageNo);
                    } else {
                        showLoadedTopics();
                    }
                } else {
                    showStateView(errorState);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A first-page failure replaces the grid with the retry view. A later failure
                // keeps the topics already loaded, shows them and shows a toast.
                if (page == 1) {
                    showStateView(errorState);
                } else {
                    showStateView(contentState);
                    showLoadedTopics();
                    showToast(R.string.network_disabled);
                }
            }
        });
        // Tagging lets onDestroy cancel this request and any chained ones still in the queue.
        request.setTag(requestManager.tag);
        request.addToQueue();
    }

    /**
     * Ends loading: for the owner a placeholder item that opens the editor is added after every
     * loaded topic, and the grid is notified.
     */
    private void showLoadedTopics() {
        if (isOwner) {
            Topic topic = new Topic();
            topic.setGroupType(1);
            topics.add(topic);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Asks before deleting; on confirm it posts the delete and, if the status is 200, removes the
     * first matching topic from the list.
     */
    private void showDeleteConfirm(final String topicId) {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage(R.string.bbs_mine_poetry_delete_confirm);
        dialog.setConfirmText(R.string.text_delete);
        dialog.setCancelText(R.string.cancel);
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = UrlBuilder.appendParam("http://bbs.example/" + deleteTopicPath, "topicId", topicId);
                BasicSecondRequest request = new BasicSecondRequest(url, new Response.Listener<BasicResp>() {
                    @Override
                    public void onResponse(BasicResp resp) {
                        if (resp.getStatus() == 200) {
                            int count = topics.size();
                            for (int i = 0; i < count; i++) {
                                Topic topic = topics.get(i);
                                // The placeholder is skipped. The loop returns right after remove,
                                // so the shorter list is never indexed with the old count.
                                if (topic.getGroupType() !=  1 && topicId.equals(topic.getTopicId())) {
                                    topics.remove(i);
                                    adapter.notifyDataSetChanged();
                                    return;
                                }
                            }
                        } else {
                            Toast.makeText(BBSPoetryManagerActivity.this, R.string.bbs_delete_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(BBSPoetryManagerActivity.this, R.string.network_disabled, Toast.LENGTH_SHORT).show();
                    }
                });
                // A delete must reach the server each time, so Volley's response cache is turned
                // off for it.
                request.setShouldCache(false);
                request.setTag(requestManager.tag);
                request.addToQueue();
            }
        });
        dialog.show();
    }

    /**
     * Maps the three state codes to flipper children: content 0, loading 1, error 2; any other
     * value leaves the display unchanged.
     */
    private void showStateView(int state) {
        switch (state) {
            case contentState:
                viewFlipper.setDisplayedChild(0);
                break;
            case loadingState:
                viewFlipper.setDisplayedChild(1);
                break;
            case errorState:
                viewFlipper.setDisplayedChild(2);
                break;
        }
    }

    private void registerUpdateReceiver() {
        IntentFilter filter = new IntentFilter();
        // Other screens send this action with a topic id and reply count; TopicUpdateReceiver
        // applies the count to the matching topic.
        filter.addAction("broadcast_update_topic_info");
        updateReceiver = new TopicUpdateReceiver();
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(updateReceiver, filter);
    }

    private void unregisterUpdateReceiver() {
        if (updateReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(updateReceiver);
        }
    }

    private void openTopicDetail(Topic topic) {
        Intent intent = new Intent(this, BBSViewPoetryActivity.class);
        Bundle args = new Bundle();
        args.putParcelable("bbs_param_topic", topic);
        intent.putExtras(args);
        startActivity(intent);
    }

    private void openCreatePoetry() {
        Intent intent = new Intent(BBSPoetryManagerActivity.this, BBSCreatePoetryEditTopicActivity.class);
        // Launched for a result so onActivityResult can insert the new topic without reloading
        // every page.
        startActivityForResult(intent, createRequestCode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterUpdateReceiver();
        // The queue can be null if none was ever created; then there is nothing to cancel.
        RequestQueue queue = RequestQueues.getExistingQueue();
        if (queue != null) {
            queue.cancelAll(requestManager.tag);
        }
    }

    /**
     * Renders the topics list with two view types, so a recycled view is only handed back for the
     * same kind of tile.
     */
    private class PoetryAdapter extends BaseAdapter {

        private final int typeItem = 0, typeCreate = 1;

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
            // Ids are positions, so a topic's id changes when topics are inserted before it or
            // removed.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            Topic t = topics.get(position);
            return t.getGroupType() == 1 ? typeCreate : typeItem;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ManagerViewHolder managerViewHolder = null;
            CreateViewHolder createViewHolder = null;

            int viewType = getItemViewType(position);

            // Holders are stored in the view's tag when it is inflated and read back on reuse; the
            // two view types guarantee the tag holds the matching holder class.
            if (convertView == null) {
                switch (viewType) {
                    case typeItem:
                        convertView = getLayoutInflater().inflate(R.layout.item_poetry_manager_layout, parent, false);
                        managerViewHolder = new ManagerViewHolder();
                        managerViewHolder.cover = (ImageView) convertView.findViewById(R.id.poetry_manager_item_cover);
                        managerViewHolder.nameView = (TextView) convertView.findViewById(R.id.poetry_manager_item_name);
                        managerViewHolder.nicknameView = (TextView) convertView.findViewById(R.id.poetry_manager_item_nickname);

                        FontUtils.applyFont(getApplicationContext(), managerViewHolder.nameView, managerViewHolder.nicknameView);
                        convertView.setTag(managerViewHolder);
                        break;
                    case typeCreate:
                        createViewHolder = new CreateViewHolder();
                        convertView = getLayoutInflater().inflate(R.layout.item_poetry_create_layout, parent, false);
                        createViewHolder.cover = convertView.findViewById(R.id.poetry_create_item_cover);
                        createViewHolder.createButton = (ImageView) convertView.findViewById(R.id.create_btn);
                        createViewHolder.titleView = (TextView) convertView.findViewById(R.id.poetry_create_text_1);
                        createViewHolder.subtitleView = (TextView) convertView.findViewById(R.id.poetry_create_text_2);

                        FontUtils.applyFont(getApplicationContext(), createViewHolder.titleView, createViewHolder.subtitleView);
                        convertView.setTag(createViewHolder);
                        break;
                }
            } else {
                switch (viewType) {
                    case typeItem:
                        managerViewHolder = (ManagerViewHolder) convertView.getTag();
                        break;
                    case typeCreate:
                        createViewHolder = (CreateViewHolder) convertView.getTag();
                        break;
                }
            }

            Topic topic = getTopic(position);
            int width, height;
            LinearLayout.LayoutParams lp;
            String coverId;
            switch (viewType) {
                case typeItem:
                    String name = topic.getTitle();
                    String newName;
                    if (traditionalEnabled) {
                        newName = converter.toTraditional(name);
                    } else {
                        newName = name;
                    }
                    managerViewHolder.nameView.setText(newName);
                    managerViewHolder.nicknameView.setText(topic.getCreatedNickname());
                    // A topic with no cover gets the default cover's url, written back into the
                    // topic so later binds and the detail view see it.
                    if (TextUtils.isEmpty(topic.getCover())) {
                        topic.setCover(coverHelper.getDefaultCover().getUrl());
                    }
                    coverId = topic.getCover();

                    // The cover id is resolved to a bundled drawable resource, so no network load
                    // happens here.
                    managerViewHolder.cover.setBackgroundResource(imageResolver.getDrawableId(coverHelper.findCover(coverId)));
                    if (screenWidth <= 0) {
                        screenWidth = DeviceUtils.getScreenWidth(BBSPoetryManagerActivity.this);
                    }
                    // Two columns fill the screen width minus 40 dp on each side, at a 162:137
                    // aspect. For a 1080 px screen at 3x density: padding 120, width (1080 - 240)
                    // / 2 = 420, height 420 * 137 / 162 = 355.
                    if (itemWidth <= 0 && itemHeight <= 0) {
                        int padding = (int) DeviceUtils.dpToPx(BBSPoetryManagerActivity.this, 40.0F);
                        width = (screenWidth - padding - padding) / 2;
                        height = width * 137 / 162;
                        itemWidth = width;
                        itemHeight = height;
                    }
                    lp = (LinearLayout.LayoutParams) managerViewHolder.cover.getLayoutParams();
                    // Existing params are cast to LinearLayout params, so the cover's parent must
                    // be a LinearLayout; views without params get new ones.
                    if (lp == null) {
                        lp = new LinearLayout.LayoutParams(itemWidth, itemHeight);
                    }
                    lp.width = itemWidth;
                    lp.height = itemHeight;
                    managerViewHolder.cover.setLayoutParams(lp);
                    break;
                case typeCreate:
                    if (screenWidth <= 0) {
                        screenWidth = DeviceUtils.getScreenWidth(BBSPoetryManagerActivity.this);
                    }
                    if (itemWidth <= 0 && itemHeight <= 0) {
                        int padding = (int) DeviceUtils.dpToPx(BBSPoetryManagerActivity.this, 40.0F);
                        width = (screenWidth - padding - padding) / 2;
                        height = width * 137 / 162;
                        itemWidth = width;
                        itemHeight = height;
                    }

                    lp = (LinearLayout.LayoutParams) createViewHolder.cover.getLayoutParams();
                    if (lp == null) {
                        lp = new LinearLayout.LayoutParams(itemWidth, itemHeight);
                    }
                    lp.width = itemWidth;
                    lp.height = itemHeight;
                    createViewHolder.cover.setLayoutParams(lp);

                    // The create button opens the editor directly, in addition to the grid's item
                    // click on this tile.
                    createViewHolder.createButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openCreatePoetry();
                        }
                    });
                    break;
            }

            return convertView;
        }
    }

    private class CreateViewHolder {
        TextView titleView, subtitleView;
        ImageView createButton;
        View cover;
    }

    private class ManagerViewHolder {
        ImageView cover;
        TextView nameView, nicknameView;
    }

    /**
     * Updates the reply count of the matching topic when another screen broadcasts a change. A
     * missing id is ignored, and a missing count extra reads as 0.
     */
    private class TopicUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("broadcast_update_topic_info")) {
                String topicId = intent.getStringExtra("bbs_param_topic_id");
                if (TextUtils.isEmpty(topicId)) {
                    return;
                }
                for (Topic t : topics) {
                    if (topicId.equals(t.getTopicId())) {
                        int replyCount = intent.getIntExtra("bbs_param_topic_reply_count", 0);
                        if (replyCount >= 0) {
                            t.setReply(replyCount);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Drop zone bar shown only during a drag; updateTrashPosition uses its measured height for the
     * grid's trash boundary.
     */
    private TextView trashView;

    /**
     * Receives the grid's drag events and drives the trash bar's visibility and colors: red while
     * a tile hovers over it, gray otherwise.
     */
    private DragGridView.DragCallback dragListener = new DragGridView.DragCallback() {
        @Override
        public void onDragStart() {
            trashView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onEnterTrash() {
            trashView.setTextColor(getResources().getColor(R.color.const_white));
            trashView.setBackgroundColor(getResources().getColor(R.color.red_dd3344));
        }

        @Override
        public void onLeaveTrash() {
            trashView.setTextColor(getResources().getColor(R.color.black));
            trashView.setBackgroundColor(getResources().getColor(R.color.gray_b9b9b9));
        }

        @Override
        public void onDropToTrash(int position) {
            // Dropping the placeholder or an out-of-range position does nothing; a real topic only
            // reaches the confirm dialog, and nothing is deleted until the user confirms.
            if (position >= 0 && position < topics.size()) {
                Topic topic = topics.get(position);
                if (topic.getGroupType() != 1) {
                    showDeleteConfirm(topics.get(position).getTopicId());
                }
            }
        }

        @Override
        public void onDragEnd() {
            // Restores the idle gray and hides the bar; INVISIBLE keeps its layout space.
            trashView.setBackgroundColor(getResources().getColor(R.color.gray_b9b9b9));
            trashView.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * State codes passed to showStateView; only their distinctness matters.
     */
    private final int contentState = 100, loadingState = 200, errorState = 300;
}
