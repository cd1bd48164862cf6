/*
 * Shows the user's own published articles as a paged, pull-to-refresh list and lets them praise,
 * unpraise, delete or open each one. The first time the page becomes visible, it starts a refresh.
 * Pull-down then loads page 1 and replaces the list; scrolling to the end loads the next page and
 * appends it. Each load fills the shared articles list, which ArticleAdapter reads directly. Row
 * buttons carry an ActionTag holding the row position, and the shared actionListener uses it to
 * find the article and dispatch the action. Titles, contents and the empty message are converted
 * to traditional characters when convertText is set.
 */
package com.kk.poem.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.kk.poem.R;
import com.kk.poem.activity.BBSArticleDetailActivity;
import com.kk.poem.activity.BBSTopicDetailActivity;
import com.kk.poem.activity.BBSViewPoetryActivity;
import com.kk.poem.cache.PushTokenHolder;
import com.kk.poem.image.ImageLoader;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.net.netbean.Article;
import com.kk.poem.net.netbean.ArticleListRet;
import com.kk.poem.net.netbean.BasicResp;
import com.kk.poem.net.netbean.Topic;
import com.kk.poem.net.request.ArticleListRequest;
import com.kk.poem.net.request.BasicSecondRequest;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.UrlBuilder;

import java.io.IOException;
import java.util.ArrayList;

public class ArticleListFragment extends BaseFragment {
    private static final String TAG = "ArticleListFragment";

    private static final String PUBLISH_LIST_PATH = "api/article/pubList.do";
    private static final String PRAISE_PATH = "api/article/praise.do";
    private static final String UNPRAISE_PATH = "api/article/unpraise.do";
    private static final String DELETE_PATH = "api/article/delete.do";

    /**
     * Caches the child views of one row, so getView looks them up once per inflated row and reuses
     * them when the list recycles that row.
     */
    private class ViewHolder {
        TextView topicTitle;
        TextView content;
        NetworkImageView image;
        TextView viewCount;
        TextView praiseCount;
        ImageButton praiseButton;
        TextView commentCount;
        ImageButton commentButton;
        ImageButton deleteButton;
    }

    /**
     * Set as the tag of each row button; actionListener reads action to choose open, praise or
     * delete, and position to find the article. getView rewrites these fields every time a row is
     * rebound, so position always follows the article currently shown.
     */
    private class ActionTag {

        public static final int ACTION_PRAISE = 11;
        public static final int ACTION_OPEN = 12;
        public static final int ACTION_DELETE = 13;

        int action;
        int position;

        public ActionTag(int action, int position) {
            this.action = action;
            this.position = position;
        }
    }

    /**
     * Backing data for ArticleAdapter. A page-1 load replaces it, later pages append to it, and
     * praise and delete responses edit it in place.
     */
    private ArrayList<Article> articles = new ArrayList<Article>();

    private MultiListView listView;

    private ArticleAdapter adapter;

    /**
     * Set once in onCreate; when true, topic titles, contents and the empty-view message pass
     * through converter.toTraditional before display.
     */
    private boolean convertText;

    private ChineseConverter converter;

    /**
     * Cleared the first time the page is visible with listView built, so the automatic refresh
     * happens at most once per fragment instance.
     */
    private boolean needsFirstLoad = true;

    /**
     * Inflated lazily by showEmptyView and reused for later empty results.
     */
    private View emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dictionary load failure is only logged; the converter is still used afterwards when
        // convertText is true.
        converter = ChineseConverter.getInstance(getActivity().getApplicationContext());
        try {
            converter.loadDictionary();
        } catch (IOException e) {
          // Builds a "file:line" location from the current stack frame to label the logged error.
          StackTraceElement element = new Throwable().getStackTrace()[0];
          ErrorLogger.logError(element.getFileName() + ":" + element.getLineNumber(), e.toString());
        }
        // The language check runs once here, so convertText keeps this value for the life of the
        // instance.
        if (NetworkUtils2.isTraditionalChinese(getActivity())) {
            convertText = true;
        } else {
            convertText = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with a null parent, so the root layout params from the XML are not applied to
        // rootView.
        View rootView = inflater.inflate(R.layout.fragment_topic_list, null);
        listView = (MultiListView) rootView.findViewById(R.id.bbs_topic_list);
        // Pull-down calls refresh and reaching the end calls loadMore; both end up in
        // loadArticleList.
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
        adapter = new ArticleAdapter();
        listView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ErrorLogger.logEvent(getActivity().getApplicationContext(),
                "bbs_usercenter_publish");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the first time the page becomes visible with its list created starts a refresh.
        // Later visits keep whatever list is already loaded.
        if (isVisibleToUser && needsFirstLoad) {
            // If the view is not created yet, needsFirstLoad stays true, so a later visible call
            // retries the first refresh.
            if (listView != null) {
                needsFirstLoad = false;
                listView.startRefresh();
            }
        }
    }

    /**
     * Resets currentPage to 1 and asks for a load that replaces the list.
     */
    private void refresh() {
        final int page = 1;
        currentPage = page;
        final boolean append = false;
        loadArticleList(page, append);
    }

    /**
     * Advances currentPage before the request, e.g. from 2 to 3; if that load fails, the error
     * listener can roll it back to 2.
     */
    private void loadMore() {
        final int page = currentPage + 1;
        currentPage = page;
        final boolean append = true;
        loadArticleList(page, append);
    }

    /**
     * Requests one page of ten articles using pageNo and pageSize parameters, then queues the
     * request under requestTag. The listeners capture page and append, so each response knows
     * whether it replaces or extends articles.
     */
    private void loadArticleList(final int page, final boolean append) {
        String url = UrlBuilder.appendParam("http://bbs.example/api/article/pubList.do", "pageNo", "" + page);
        url = UrlBuilder.appendParam(url, "pageSize", "10");
        // Signing is applied last, after both parameters are in the URL.
        url = UrlBuilder.signUrl(url);
        ArticleListRequest req = new ArticleListRequest(url,
                new Response.Listener<ArticleListRet>() {

                    @Override
                    public void onResponse(ArticleListRet ret) {
                        // The list is cleared before the empty check, so an empty first page
                        // leaves articles empty as well as showing the empty view.
                        if (!append) {
                            articles.clear();
                        }
                        // Only an empty page 1 counts as nothing published. An empty later page
                        // just stops the indicators and keeps the list; a null ret skips this
                        // branch and adds nothing.
                        if (page == 1 && ret != null && (ret.getData() == null || ret.getData().isEmpty())) {
                            listView.stopRefresh();
                            listView.stopLoadMore();
                            showEmptyView();
                            return;
                        }
                        if (ret != null && ret.getData() != null && !ret.getData().isEmpty()) {
                            articles.addAll(ret.getData());
                        }
                        if (page == 1) {
                            // Setting the adapter again restores the article list if showEmptyView
                            // had replaced it with its one-row adapter. Later pages only notify
                            // the change.
                            listView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                        listView.stopRefresh();
                        listView.stopLoadMore();
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only a failed first page shows a toast, and only while the fragment is
                        // attached. A failed load-more rolls the page counter back and ends the
                        // loading indicator.
                        if (page == 1 && getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.network_disabled,
                                    Toast.LENGTH_SHORT).show();
                        }
                        // The rollback applies only while no newer loadMore has moved currentPage.
                        // For example, a failed page 3 with currentPage still 3 drops it to 2, so
                        // the next load-more asks for page 3 again.
                        if (append && currentPage == page) {
                            currentPage = page - 1;
                        }
                        listView.stopRefresh();
                        listView.stopLoadMore();
                    }
                });
        req.setTag(requestTag);
        req.addToQueue();
    }

    /**
     * Swaps in a one-row adapter whose only row is emptyView. That view is built once, with the
     * app font and the no-published-articles message.
     */
    private void showEmptyView() {
        // Inflation needs the activity, so the view is built only while the fragment is added;
        // once built, it is reused.
        if (emptyView == null && isAdded()) {
            emptyView = getActivity().getLayoutInflater().inflate(R.layout.item_nodata_view, null);
            TextView emptyText = (TextView) emptyView.findViewById(R.id.item_nodata_text);
            FontUtils.applyFont(getActivity(), emptyText);
            String text = getString(R.string.mine_no_publish_article);
            if (convertText) {
                text = converter.toTraditional(text);
            }
            emptyText.setText(text);
        }
        listView.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public Object getItem(int position) {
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

    /**
     * A status of -1 calls the unpraise endpoint; any other value calls the praise endpoint. The
     * push token goes as uuid, along with the article id. Local counts change only after a 200
     * status, through updatePraiseStatus, so the row never shows a change the server refused.
     */
    private void updatePraise(final int position, final String articleId, final int status) {
        String url = status == -1
                ? "http://bbs.example/api/article/unpraise.do"
                : "http://bbs.example/api/article/praise.do";
        url = UrlBuilder.appendParam(url, "uuid",
                PushTokenHolder.getPushToken(getActivity().getApplicationContext()));
        url = UrlBuilder.appendParam(url, "articleId", articleId);
        BasicSecondRequest req = new BasicSecondRequest(url,
                new Response.Listener<BasicResp>() {

                    @Override
                    public void onResponse(BasicResp resp) {
                        // Any status other than 200 leaves the article unchanged and shows no
                        // message.
                        if (resp.getStatus() == 200) {
                            if (status == 1) {
                                updatePraiseStatus(position, 1);
                            } else if (status == -1) {
                                updatePraiseStatus(position, -1);
                            }
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.network_disabled,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        req.addToQueue();
    }

    /**
     * Asks for confirmation with ConfirmDialog2, and only the OK button sends the delete request.
     * ConfirmDialog2 dismisses itself after OK. The cancel listener here must dismiss explicitly,
     * because setting a cancel listener replaces the dialog's default dismiss.
     */
    private void confirmDelete(final int position, final String articleId) {
        final ConfirmDialog2 dialog = new ConfirmDialog2(getActivity());
        dialog.setTitle(R.string.bbs_delete_confirm);
        dialog.setOkText(R.string.yes);
        dialog.setCancelText(R.string.no);
        dialog.setOkListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String url = UrlBuilder.appendParam("http://bbs.example/api/article/delete.do", "articleId", articleId);
                BasicSecondRequest req = new BasicSecondRequest(url, new Response.Listener<BasicResp>() {

                    @Override
                    public void onResponse(BasicResp resp) {
                        if (resp.getStatus() == 200) {
                            // Uses the index captured when delete was tapped; the size check
                            // avoids removing past the end if the list shrank while the request
                            // was in flight.
                            if (articles.size() > position) {
                                articles.remove(position);
                                adapter.notifyDataSetChanged();
                            }
                        } else if (getActivity() != null) {
                            Toast.makeText(getActivity(),
                                    R.string.bbs_delete_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.network_disabled,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                req.addToQueue();
            }
        });
        dialog.setCancelListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Applies a confirmed praise (1) or unpraise (-1) to the cached article, moving the status
     * flag and the count together. The count is clamped at zero, so unpraising at 0 stays 0. The
     * position is range-checked because articles may have changed since the tap.
     */
    private void updatePraiseStatus(int position, int status) {
        if (position >= 0 && position < articles.size()) {
            Article item = articles.get(position);
            if (status == 1) {
                item.setPraiseStatus(1);
                item.setPraise(item.getPraise() + 1);
            } else if (status == -1) {
                item.setPraiseStatus(0);
                int praise = item.getPraise() - 1;
                if (praise < 0) {
                    praise = 0;
                }
                item.setPraise(praise);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Passes the topic as a Parcelable extra under bbs_param_topic.
     */
    private void openTopicDetail(Topic topic) {
        Intent intent = new Intent(getActivity(), BBSTopicDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("bbs_param_topic", topic);
        intent.putExtras(bundle);
        startActivity(intent);
    }


    /**
     * Sends the article as a Parcelable together with bbs_param_topic_open_flag set to true.
     */
    private void openArticleDetail(Article article) {
        Intent intent = new Intent(getActivity(), BBSArticleDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("bbs_param_topic_open_flag", true);
        bundle.putParcelable("bbs_param_article", article);
        intent.putExtras(bundle);
        startActivity(intent);
    }


    /**
     * Same extras as openTopicDetail, but opens the poetry viewer instead.
     */
    private void openPoetryDetail(Topic topic) {
        Intent intent = new Intent(getActivity(), BBSViewPoetryActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("bbs_param_topic", topic);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Reads straight from articles, so every change to that list must be followed by
     * notifyDataSetChanged or a new setAdapter call.
     */
    private class ArticleAdapter extends BaseAdapter {

        /**
         * Screen width in pixels, fetched on the first image row and then cached. It sizes the
         * image view and is passed to the thumbnail URL builder.
         */
        private int imageWidth;

        @Override
        public Object getItem(int position) {
            return getArticle(position);
        }

        @Override
        public int getCount() {
            return articles.size();
        }

        public Article getArticle(int position) {
            return articles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private ActionTag createTag(int action, int position) {
            return new ActionTag(action, position);
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            ViewHolder holder;
            // New rows get their views looked up, fonts applied and fresh ActionTags wired to the
            // shared actionListener. Recycled rows reuse all of this and only have their tags
            // updated below.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.article_list_item, null);
                holder = new ViewHolder();
                holder.topicTitle = (TextView) convertView.findViewById(R.id.bbs_article_item_topic_title);
                holder.content = (TextView) convertView.findViewById(R.id.bbs_article_item_content);
                holder.image = (NetworkImageView) convertView.findViewById(R.id.bbs_article_item_img);
                holder.viewCount = (TextView) convertView.findViewById(R.id.bbs_article_item_view_count);
                holder.praiseCount = (TextView) convertView.findViewById(R.id.bbs_article_item_praise_count);
                holder.praiseButton = (ImageButton) convertView.findViewById(R.id.bbs_article_item_praise_btn);
                holder.commentCount = (TextView) convertView.findViewById(R.id.bbs_article_item_comment_count);
                holder.commentButton = (ImageButton) convertView.findViewById(R.id.bbs_article_item_comment_btn);
                holder.deleteButton = (ImageButton) convertView.findViewById(R.id.bbs_article_item_delete_btn);
                FontUtils.applyFont(getActivity(), holder.topicTitle, holder.content, holder.viewCount,
                        holder.praiseCount, holder.commentCount);

                convertView.setTag(holder);
                ActionTag commentTag = createTag(ActionTag.ACTION_OPEN, position);
                holder.commentButton.setTag(commentTag);
                ActionTag praiseTag = createTag(ActionTag.ACTION_PRAISE, position);
                holder.praiseButton.setTag(praiseTag);
                ActionTag deleteTag = createTag(ActionTag.ACTION_DELETE, position);
                holder.deleteButton.setTag(deleteTag);
                holder.commentButton.setOnClickListener(actionListener);
                holder.praiseButton.setOnClickListener(actionListener);
                holder.deleteButton.setOnClickListener(actionListener);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            final Article article = getArticle(position);
            String topicTitle = article.getTopicTitle();
            if (convertText) {
                topicTitle = converter.toTraditional(topicTitle);
            }
            holder.topicTitle.setText(topicTitle);
            // Builds a Topic from the article's topic fields, marked to load from the network.
            // Type 1 opens the poetry viewer; any other type opens the topic detail.
            holder.topicTitle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Topic topic = new Topic();
                    topic.setTopicId(article.getTopicId());
                    // Passes the unconverted title, not the converted display text.
                    topic.setTitle(article.getTopicTitle());
                    topic.setType(article.getTopicType());
                    topic.setShouldLoadFromNetwork(1);
                    if (article.getTopicType() == 1) {
                        openPoetryDetail(topic);
                    } else {
                        openTopicDetail(topic);
                    }
                }
            });
            String content = article.getContent();
            if (convertText) {
                content = converter.toTraditional(content);
            }
            holder.content.setText(content);
            // Fills the view-count format string with the article's view number.
            String countText = String.format(getString(R.string.bbs_topic_view_count),
                    article.getView());
            holder.viewCount.setText(countText);
            holder.praiseCount.setText("" + article.getPraise());
            holder.commentCount.setText("" + article.getComment());
            // The pressed like icon shows only when praiseStatus is 1; any other value shows the
            // normal icon.
            if (article.getPraiseStatus() == 1) {
                holder.praiseButton.setImageResource(R.drawable.poem_like_pressed);
            } else {
                holder.praiseButton.setImageResource(R.drawable.poem_like_normal);
            }
            // The delete button is shown on every row.
            holder.deleteButton.setVisibility(View.VISIBLE);
            // Rows without an image hide the image view; a recycled row is made visible again when
            // its new article has an image.
            if (TextUtils.isEmpty(article.getImg())) {
                holder.image.setVisibility(View.GONE);
            } else {
                holder.image.setVisibility(View.VISIBLE);
                if (imageWidth <= 0) {
                    imageWidth = DeviceUtils.getScreenWidth(getActivity());
                }
                if (imageWidth > 0) {
                    // The image is the screen width minus 40dp, at a 4:3 ratio. For example, a
                    // 1080px screen where 40dp is 120px gives 960 wide and 720 high.
                    float padding = DeviceUtils.dpToPx(
                            getActivity().getApplicationContext(), 40.0F);
                    int width = (int) (imageWidth - padding);
                    int height = width * 3 / 4;
                    if (width > 0 && height > 0) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.image.getLayoutParams();
                        // Creates params if the view has none; otherwise reuses and resizes the
                        // existing ones.
                        if (params == null) {
                            params = new LinearLayout.LayoutParams(width, height);
                        }
                        params.width = width;
                        params.height = height;
                        holder.image.setLayoutParams(params);
                    }
                }
                // Asks for a thumbnail sized to the full screen width, not the padded width, and
                // shows the loading placeholder until it arrives.
                String url = ImageLoader.addSizedThumbnailSuffix(article.getImg(), imageWidth);
                ImageLoader imageLoader = ImageLoader
                        .getInstance(getActivity().getApplicationContext());
                imageLoader.loadNetworkImage(url, holder.image,
                        R.drawable.bbs_loading_img_shanzi);
            }

            // Update tag.
            ActionTag commentTag = (ActionTag) holder.commentButton.getTag();
            // Rewriting the tags keeps recycled rows correct: a row first built for position 0 and
            // reused for position 7 must report 7 when clicked.
            commentTag.action = ActionTag.ACTION_OPEN;
            commentTag.position = position;
            ActionTag praiseTag = (ActionTag) holder.praiseButton.getTag();
            praiseTag.action = ActionTag.ACTION_PRAISE;
            praiseTag.position = position;
            ActionTag deleteTag = (ActionTag) holder.deleteButton.getTag();
            deleteTag.action = ActionTag.ACTION_DELETE;
            deleteTag.position = position;
            return convertView;
        }
    }


    /**
     * One listener serves all three buttons of every row and looks up the article by the tag's
     * position at click time. Opening marks the article to load from the network. Praise toggles
     * on the current state: praiseStatus 1 sends an unpraise (-1), and anything else sends a
     * praise (1).
     */
    private View.OnClickListener actionListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ActionTag tag = (ActionTag) v.getTag();
            if (tag != null) {
                Article article = articles.get(tag.position);
                if (article != null) {
                    if (tag.action == ActionTag.ACTION_OPEN) {
                        article.setShouldLoadFromNetwork(1);
                        openArticleDetail(article);
                    } else if (tag.action == ActionTag.ACTION_PRAISE) {
                        if (article.getPraiseStatus() == 1) {
                            updatePraise(tag.position, article.getArticleId(), -1);
                        } else {
                            updatePraise(tag.position, article.getArticleId(), 1);
                        }
                    } else if (tag.action == ActionTag.ACTION_DELETE) {
                        confirmDelete(tag.position, article.getArticleId());
                    }
                }
            }
        }
    };
}
