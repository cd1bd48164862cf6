/*
 * Lists the users who liked one article, whose id comes from the launching intent, and shows the
 * article's total like count. Pull-to-refresh reloads page 1 and replaces the rows. Load-more asks
 * for the next page and appends its rows to the shared users list that the adapter renders. The
 * count and the pages are fetched as separate network requests that share one tag, so onDestroy
 * can cancel whatever is still pending. Tapping a row opens either the current user's own page or
 * another user's profile.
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
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.poem.R;
import com.kk.poem.account.UserInfo;
import com.kk.poem.account.UserManager;
import com.kk.poem.image.ImageLoader;
import com.kk.poem.image.RequestQueues;
import com.kk.poem.net.netbean.FocusUserListRet;
import com.kk.poem.net.netbean.PraiseCountRet;
import com.kk.poem.net.netbean.RelatedUser;
import com.kk.poem.net.request.ArticlePraiseCountRequest;
import com.kk.poem.net.request.FocusUserListRequest;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.UrlBuilder;
import com.kk.poem.view.CircleImageView;
import com.kk.poem.view.MultiListView;

import java.util.ArrayList;

/**
 * 话题点赞列表
 */
public class ArticlePraiseListActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ArticlePraiseListActivity";

    /** 话题点赞列表接口路径 */
    private static final String PRAISE_LIST_PATH = "api/article/praiseList.do";

    /** 话题赞数接口路径 */
    private static final String PRAISE_COUNT_PATH = "/api/article/praiseCount.do";

    private MultiListView praiseListView;
    private PraiseAdapter praiseAdapter;
    private TextView praiseCountText;

    /** 话题ID */
    private String articleId;

    /**
     * Backs the adapter: a refresh response clears it first and a load-more response appends to
     * it, always on the response callback.
     */
    private ArrayList<RelatedUser> users = new ArrayList<RelatedUser>();

    /** 第一页页码： 1 */
    private final int firstPage = 1;

    /** 每页大小 */
    private final int pageSize = 10;

    /** 当前页码 */
    private int pageNo = firstPage;

    /**
     * One tag is shared by the count and list requests so both can be cancelled together in
     * onDestroy.
     */
    private Object requestTag = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_article_praise_list);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        articleId = getIntent().getStringExtra("bbs_param_article_id");

        initViews();

        ActivityTracker.track(this);

        // Starts the list's refresh state; the like count is fetched separately right after.
        if (praiseListView != null) {
            praiseListView.startRefresh();
        }

        loadPraiseCount();
    }

    private void initViews() {
        findViewById(R.id.image_back).setOnClickListener(this);

        praiseListView = (MultiListView) findViewById(R.id.bbs_article_praise_list);
        praiseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RelatedUser relatedUser = (RelatedUser) parent.getItemAtPosition(position);
                // Rows that return null for their position are ignored.
                if (relatedUser != null) {
                    openUserInfo(relatedUser.getUserId(), relatedUser.getNickname(), relatedUser
                            .getPortrait());
                }
            }
        });
        praiseListView.setOnRefreshListener(new MultiListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refreshPraiseList();
            }

            @Override
            public void onLoadMore() {
                loadMorePraiseList();
            }
        });
        praiseAdapter = new PraiseAdapter();
        praiseListView.setAdapter(praiseAdapter);

        praiseCountText = (TextView) findViewById(R.id.bbs_article_praise_count_text);

        TextView title = (TextView) findViewById(R.id.bbs_article_praise_list_title);
        FontUtils.applyFont(getApplicationContext(), title);
    }

    /**
     * Requests one page of likers, for example articleId, pageNo=2 and pageSize=10 for the second
     * load. loadMore decides whether the rows are appended or replaced.
     */
    private void loadPraiseList(final int page, final boolean loadMore) {

        String pageNoStr = String.valueOf(page);
        String pageSizeStr = String.valueOf(pageSize);

        String url = "http://bbs.example/" + PRAISE_LIST_PATH;
        url = UrlBuilder.appendParam(url, "articleId", articleId);
        url = UrlBuilder.appendParam(url, "pageNo", pageNoStr);
        url = UrlBuilder.appendParam(url, "pageSize", pageSizeStr);

        FocusUserListRequest request = new FocusUserListRequest(url,
                new Response.Listener<FocusUserListRet>() {
                    @Override
                    public void onResponse(FocusUserListRet response) {
                        // Clearing before adding is what makes a refresh replace the rows. A
                        // refresh whose data is null or empty therefore leaves the list empty.
                        if (!loadMore) {
                            users.clear();
                        }
                        if (response.getData() != null && !response.getData().isEmpty()) {
                            users.addAll(response.getData());
                        }
                        praiseAdapter.notifyDataSetChanged();

                        // Both indicators are stopped whichever action started the request, so the
                        // callback does not need to know which one is showing.
                        praiseListView.stopRefresh();
                        praiseListView.stopLoadMore();
                    }
                }, new Response.ErrorListener() {

                    // A failed request stops the indicators and leaves rows as they are; a failed
                    // load-more steps pageNo back so the same page is requested again.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Rolls back only if no newer request has moved pageNo. For example, a
                        // failed load of page 3 with pageNo still 3 sets it to 2, so the next
                        // load-more asks for page 3 again. If a refresh has already reset pageNo
                        // to 1, it is left alone.
                        if (loadMore && pageNo == page) {
                            pageNo = page - 1;
                        }
                        praiseListView.stopRefresh();
                        praiseListView.stopLoadMore();
                    }
                });

        request.setTag(requestTag);

        request.addToQueue();
    }

    private void loadPraiseCount() {
        String url = "http://bbs.example/" + PRAISE_COUNT_PATH;
        url = UrlBuilder.appendParam(url, "articleId", articleId);

        ArticlePraiseCountRequest request = new ArticlePraiseCountRequest(url,
                new Response.Listener<PraiseCountRet>() {

                    @Override
                    public void onResponse(PraiseCountRet response) {
                        // The count is updated only for status 200 with non-null data; otherwise
                        // the text keeps its current value.
                        if (response != null && response.getStatus() == 200) {
                            PraiseCountRet.Count count = response.getData();
                            if (count != null) {
                                praiseCountText.setText(String.valueOf(count.getTotal()));
                            }
                        }
                    }
                }, new Response.ErrorListener() {

                    // A failed count request is ignored and the count text stays as it was.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
        // Caching is turned off so the count always comes from the network rather than Volley's
        // cache; the list requests keep the default.
        request.setShouldCache(false);
        request.setTag(requestTag);

        request.addToQueue();
    }

    private void refreshPraiseList() {
        pageNo = firstPage;
        loadPraiseList(pageNo, false);
    }

    private void loadMorePraiseList() {
        // The page number is raised before the request; onErrorResponse lowers it again if this
        // page fails.
        pageNo++;
        loadPraiseList(pageNo, true);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
        }
    }

    /**
     * Does nothing for an empty or null user id. Your own id opens MineInfoActivity with no
     * extras, and any other id opens NetUserInfoActivity with the id, nickname and portrait.
     */
    private void openUserInfo(String userId, String userName, String portraitPath) {
        if (!TextUtils.isEmpty(userId)) {
            // 判断点击的id否是当前用户自己的ID
            UserInfo userInfo = UserManager.getInstance(getApplicationContext()).getUserInfo();
            if (userInfo != null && userId.equals(userInfo.getUserId())) {
                // 进入当前用户自己的信息页面
                Intent intent = new Intent(this, MineInfoActivity.class);
                this.startActivity(intent);
            } else {
                // 进入一般用户页面
                Intent intent = new Intent(this, NetUserInfoActivity.class);
                intent.putExtra("bbs_param_user_id", userId);
                intent.putExtra("bbs_param_user_nickname", userName);
                intent.putExtra("bbs_param_user_portrait", portraitPath);
                this.startActivity(intent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The shared queue may not exist yet, so this checks for null. Cancelling by tag stops
        // pending callbacks from touching this activity's views after it is gone.
        RequestQueue requestQueue = RequestQueues.getExistingQueue();
        if (requestQueue != null) {
            requestQueue.cancelAll(requestTag);
        }
        super.onDestroy();
    }

    private class PraiseAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public Object getItem(int position) {
            return getUserAt(position);
        }

        public RelatedUser getUserAt(int position) {
            // Reads straight from users with no bounds check; positions are expected to stay below
            // getCount.
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PraiseViewHolder viewHolder = null;
            // Builds the row and its holder only when no recycled view is offered; otherwise it
            // reuses the holder stored in the view's tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.praise_list_item, null);
                viewHolder = new PraiseViewHolder();
                viewHolder.avatarImage = (CircleImageView) convertView
                        .findViewById(R.id.bbs_praise_item_portrait);
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.bbs_praise_item_name);
                viewHolder.timeText = (TextView) convertView.findViewById(R.id.bbs_praise_item_time);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (PraiseViewHolder) convertView.getTag();
            }

            RelatedUser relatedUser = getUserAt(position);
            viewHolder.nameText.setText(relatedUser.getNickname());
            // Formats the like's creation time for display.
            String time = DeviceUtils.formatTime(relatedUser.getCreatedTime(),
                    getApplicationContext());
            viewHolder.timeText.setText(time);

            // Loads a thumbnail version of the portrait into a circular image, with the launcher
            // icon as the placeholder.
            String imagePath = ImageLoader.addThumbnailSuffix(relatedUser.getPortrait());
            ImageLoader.getInstance(getApplicationContext()).loadCircleImage(imagePath,
                    viewHolder.avatarImage, R.drawable.ic_launcher);

            return convertView;
        }
    }

    private class PraiseViewHolder {
        CircleImageView avatarImage;
        TextView nameText;
        TextView timeText;
    }
}
