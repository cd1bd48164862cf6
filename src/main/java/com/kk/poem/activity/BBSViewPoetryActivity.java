/*
 * Shows one forum topic as a scrolling list of poems with a topic header row, article rows and a
 * loading footer row, all held in the single list `articles` that the adapter reads directly.
 * onCreate takes the topic from the intent and calls loadPoetry. If a reading position is stored,
 * the activity asks the server which page holds that article, loads pages 1 to N one after another
 * and then scrolls to it through MessageHandler; otherwise it loads page 1 and pulls later pages
 * as the user scrolls down. `requestHolder.loadedPages` and `currentPage` are shared by every
 * loader, so a page already fetched is not appended again. After the editor returns OK, every page
 * is reloaded and the list jumps to its end; onPause stores the first visible article and
 * onDestroy cancels tagged requests.
 */
package com.kk.poem.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.kk.poem.R;
import com.kk.poem.account.CoverImageProvider;
import com.kk.poem.account.ReadingPositionStore;
import com.kk.poem.account.UserInfo;
import com.kk.poem.account.UserManager;
import com.kk.poem.cache.PushTokenHolder;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.bean.OnRecyclerItemClickListener;
import com.kk.poem.image.RequestQueues;
import com.kk.poem.net.RequestHolder;
import com.kk.poem.net.netbean.Article;
import com.kk.poem.net.netbean.ArticleListRet;
import com.kk.poem.net.netbean.ArticlePageRet;
import com.kk.poem.net.netbean.BasicResp;
import com.kk.poem.net.netbean.FollowTopicRet;
import com.kk.poem.net.netbean.Topic;
import com.kk.poem.net.netbean.TopicDetailRet;
import com.kk.poem.net.request.ArticleListRequest;
import com.kk.poem.net.request.ArticlePageRequest;
import com.kk.poem.net.request.BasicSecondRequest;
import com.kk.poem.net.request.FollowTopicRequest;
import com.kk.poem.net.request.TopicDetailRequest;
import com.kk.poem.praise.Praisable;
import com.kk.poem.praise.PraiseCallback;
import com.kk.poem.praise.PraisePresenter;
import com.kk.poem.provider.ReadingPositionContract.ArticlePosition;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.AssetHelper;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.DebugCheck;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.ShareHelper;
import com.kk.poem.util.ShareHelper.SharePlatform;
import com.kk.poem.util.UrlBuilder;
import com.kk.poem.view.ConfirmDialog2;
import com.kk.poem.view.ShareDialog;
import com.kk.poem.view.ShareDialog.ShareSelectListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.LinkedList;

/**
 * 诗作详情
 */
public class BBSViewPoetryActivity extends BaseActivity implements View.OnClickListener, PraiseCallback {

    private static final String TAG = "BBSViewPoetryActivity";

    private static final String TOPIC_GET_PATH = "api/topic/get.do";
    private static final String ARTICLE_LIST_PATH = "api/article/list.do";
    private static final String TOPIC_FOLLOW_PATH = "api/topic/follow.do";
    private static final String TOPIC_UNFOLLOW_PATH = "api/topic/unfollow.do";
    private static final String ARTICLE_PAGE_NO_PATH = "api/article/pageNo.do";
    private static final String ARTICLE_DELETE_PATH = "api/article/delete.do";
    /**
     * Value of getStatus() that the response handlers treat as success; any other status takes the
     * failure or special-case branch.
     */
    private static final int STATUS_OK = 200;


    /**
     * 第一次定位到最新userArticle
     */
    private static final int MSG_SCROLL_TO_SAVED = 101;

    /**
     * Set true when a page comes back empty or with fewer than 10 articles, when the full reload
     * reaches its last page, or at start in edit-first mode.
     */
    private boolean reachedEnd;

    private ImageButton addButton;

    /**
     * coverProvider turns the topic's cover value into a cover entry, and drawableResolver maps
     * that entry to a drawable id for the header row.
     */
    private CoverImageProvider coverProvider;
    private AssetHelper drawableResolver;

    private ViewFlipper viewFlipper;

    private RecyclerView recyclerView;
    private PoetryAdapter adapter;

    /**
     * Backing list for the adapter. Index 0 may be a header placeholder (groupType == headType)
     * and the last index may be a footer placeholder (groupType == footerType), with real articles
     * in between. Adapter positions from click, long-click and praise callbacks index this list
     * directly, so they include the header offset.
     */
    private LinkedList<Article> articles = new LinkedList<Article>();

    private Topic topic;
    private PraisePresenter praiseManager;
    private ImageButton followButton;

    private ShareHelper shareHelper;
    private MessageHandler messageHandler;

    /**
     * Holds the stored topicId to articleId mapping that loadPoetry reads and saveReadingPosition
     * writes or removes.
     */
    private ReadingPositionStore readingPositionStore;

    /**
     * Set once in onCreate; when true, the header title, article content and delete-dialog title
     * go through chineseConverter.toTraditional before display.
     */
    private boolean useTraditionalChinese;
    private ChineseConverter chineseConverter;

    /**
     * 优先进入编辑界面
     */
    private boolean editFirst;

    /**
     * loadedPages is keyed by page number and marks pages already fetched, and tag is set on list
     * and topic requests so onDestroy can cancel them together.
     */
    private RequestHolder requestHolder = new RequestHolder();

    /**
     * Next page number to request. It is incremented only after a page is recorded as loaded, and
     * it is reset to 1 before every full reload.
     */
    private int currentPage = 1;

    /**
     * groupType values that mark placeholder rows in `articles`; any other value is a real
     * article. The adapter has its own view-type numbers and maps between the two in
     * getItemViewType.
     */
    private int headType = 1;
    private int footerType = 2;

    /**
     * topicId and articleId of the position to restore. loadPoetry fills it, saveReadingPosition
     * updates articleId, and scrollToSavedArticle searches for it.
     */
    private ArticlePosition readingPosition = new ArticlePosition();
    /**
     * Used only by loadAllPages. Fetched pages are collected here and moved into `articles` in one
     * step after the last page, so the list never shows a half-finished reload.
     */
    private LinkedList<Article> pendingArticles = new LinkedList<Article>();

    /**
     * The three STATE values are mapped by showViewState to ViewFlipper children 0, 1 and 2.
     */
    private final int STATE_CONTENT = 1;
    /**
     * 数据加载中
     */
    private final int STATE_LOADING = 2;
    private final int STATE_ERROR = 3;

    /**
     * Set before an unfollow request is sent so the shared response handler knows which icon and
     * message apply; it is cleared after every response and error.
     */
    private boolean unfollowing = false;

    /**
     * Order matters here: the topic must be present before anything reads it, initViews must
     * create adapter and viewFlipper before loaders touch them, and readingPositionStore and
     * messageHandler must exist before loadPoetry uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_bbs_view_poetry);

        topic = getIntent().getParcelableExtra("bbs_param_topic");
        // Nothing can be shown without a topic, so the debug check fires and the screen closes
        // before any view or request is set up.
        if (topic == null) {
            DebugCheck.assertNotReached();
            finish();
            return;
        }

        // Edit-first mode also stops onPause from saving a reading position, because editFirst is
        // checked there.
        if (getIntent().getBooleanExtra("bbs_param_poetry_edit_first", false)) {
            editFirst = true;
            reachedEnd = true;
        }

        chineseConverter = ChineseConverter.getInstance(getApplicationContext());
        // If the dictionary fails to load, the error is only logged and the screen carries on;
        // later toTraditional calls still go through the converter.
        try {
            chineseConverter.loadDictionary();
        } catch (IOException e) {
            // traces[0] is the frame of onCreate itself, so the logged tag is this file's name and
            // the line where the Throwable was created.
            StackTraceElement[] traces = (new Throwable()).getStackTrace();
            String fileName = traces[0].getFileName() + ":" + traces[0].getLineNumber();
            ErrorLogger.logError(fileName, e.toString());
        }

        if (NetworkUtils2.isTraditionalChinese(getApplicationContext())) {
            useTraditionalChinese = true;
        } else {
            useTraditionalChinese = false;
        }

        coverProvider = new CoverImageProvider();
        drawableResolver = new AssetHelper(getResources(), getApplicationContext());
        // A default cover is filled in here so the header row always has a cover key to resolve;
        // onBindViewHolder repeats the check in case loadTopic replaces the topic.
        if (TextUtils.isEmpty(topic.getCover())) {
            topic.setCover(coverProvider.getDefaultCover().getUrl());
        }
        initViews();

        // These three objects are created after initViews but before loadPoetry, which reads
        // readingPositionStore and whose responses may post to messageHandler.
        shareHelper = new ShareHelper(BBSViewPoetryActivity.this);
        readingPositionStore = ReadingPositionStore.getInstance(getApplicationContext());
        messageHandler = new MessageHandler(this);

        // 多次加载直到进入最新位置
        loadPoetry();
    }

    /**
     * Binds the views and listeners, installs the adapter and the scroll listener for paging, and
     * shows either the add button (creator) or the follow button (everyone else).
     */
    private void initViews() {
        findViewById(R.id.image_back).setOnClickListener(this);

        viewFlipper = (ViewFlipper) findViewById(R.id.view_poetry_view_flipper);

        recyclerView = (RecyclerView) findViewById(R.id.view_poetry_recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // The list starts at the top; restoring a saved position happens later through
        // scrollToSavedArticle.
        linearLayoutManager.scrollToPosition(0);
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new PoetryAdapter();
        adapter.setOnItemClickListener(new OnRecyclerItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // Only article rows attach click listeners, so the header row never reaches here.
                // The size check drops clicks whose layout position is no longer inside the list.
                if (!articles.isEmpty() && articles.size() > position) {
                    Article article = articles.get(position);
                    openArticleDetail(article);
                }
            }

            @Override
            public void onItemLongClick(View itemView, int position) {
                // 删除作品
                if (position >= 0 && position < articles.size() && isCreator()) {
                    Article article = articles.get(position);
                    confirmDeleteArticle(position, article.getArticleId());
                }
            }
        });
        recyclerView.setAdapter(adapter);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        // Implements paging by scroll. A new page is requested only when scrolling stops, the last
        // row is visible and the last movement was downward. Example: with a header and 10
        // articles there are 11 rows; when the last visible index is 10, setLoading(true) appends
        // a footer row and loadNextPage asks for currentPage.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Set from the sign of dy on each scroll, so a stop after an upward drag does not
            // trigger a load even when the last row is visible.
            boolean scrolled = false;
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    int totalItemCount = layoutManager.getItemCount();
                    if (scrolled && lastVisibleItem == totalItemCount -1) {
                        // The loading flag stays set until a response or error clears it, which
                        // keeps repeated idle events from sending the same page twice.
                        if (!adapter.isLoading()) {
                            // 开始loading
                            adapter.setLoading(true);
                            loadNextPage();
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                scrolled = dy > 0;
            }
        });

        TextView detailText = (TextView) findViewById(R.id.view_poetry_detail_text);

        addButton = (ImageButton) findViewById(R.id.view_poetry_add_new_btn);
        addButton.setOnClickListener(this);

        followButton = (ImageButton) findViewById(R.id.view_poetry_follow_btn);
        followButton.setOnClickListener(this);

        ImageButton shareButton = (ImageButton) findViewById(R.id.view_poetry_share_btn);
        shareButton.setOnClickListener(this);

        // The creator can add new poems but has no follow button; every other user gets follow
        // instead of add.
        if (isCreator()) {
            addButton.setVisibility(View.VISIBLE);
            followButton.setVisibility(View.GONE);
        } else {
            addButton.setVisibility(View.GONE);
            followButton.setVisibility(View.VISIBLE);
        }

        View netRefreshView = findViewById(R.id.poetry_net_refresh_view_id);
        TextView netRefreshText = (TextView) netRefreshView.findViewById(R.id.poetry_net_refresh_text);
        Button netRefreshButton = (Button) netRefreshView.findViewById(R.id.poetry_net_refresh_btn);
        netRefreshButton.setOnClickListener(this);

        FontUtils.applyFont(getApplicationContext(), detailText, netRefreshText, netRefreshButton);
    }

    /**
     * Handles back, retry after a network error (full loadPoetry), opening the editor, follow or
     * unfollow, and sharing; each logs its event before acting.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.poetry_net_refresh_btn:
                loadPoetry();
                break;
            case R.id.view_poetry_add_new_btn:
                // Setting editFirst here means onPause skips saving the reading position for the
                // rest of this activity's life, because nothing resets it.
                editFirst = true;
                openEditArticle();
                break;
            case R.id.view_poetry_follow_btn:
                // 关注
                ErrorLogger.logEvent(getApplicationContext(), "bbs_poetry_detail_follow");
                toggleFollow();
                break;
            case R.id.view_poetry_share_btn:
                // 分享
                ErrorLogger.logEvent(getApplicationContext(), "bbs_poetry_detail_share");
                showShareDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Saves the first visible article as the reading position unless the screen is in edit-first
     * mode.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // 存储阅读位置
        if (!editFirst) {
            saveReadingPosition();
        }
    }

    /**
     * Logs the page view and registers this activity with ActivityTracker each time it comes to
     * the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ErrorLogger.logEvent(getApplicationContext(), "bbs_poetry_detail");
        ActivityTracker.track(this);
    }

    /**
     * shareHelper receives every result first so share-platform callbacks are handled. Request
     * code 200 matches openEditArticle. On RESULT_OK, every list and page record is cleared and
     * the adapter told before reloading, so the RecyclerView does not keep positions into the old
     * data; then the topic is refetched and loadAllPages walks from page 1 to the end.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        shareHelper.handleActivityResult(requestCode, resultCode, data);
        if (requestCode == 200 && resultCode == RESULT_OK) {
            // 重新拉取所有数据
            articles.clear();
            pendingArticles.clear();
            requestHolder.loadedPages.clear();
            adapter.notifyDataSetChanged();
            currentPage = 1;
            loadTopic(topic.getTopicId());
            loadAllPages(currentPage);
        }
    }

    // 本用户是否是创建者
    private boolean isCreator() {
        // True only when a user is logged in, user info is available, and that user's id equals
        // the topic's creator id.
        boolean creator = false;
        UserManager mgr = UserManager.getInstance(getApplicationContext());
        if (mgr.isLoggedIn()) {
            UserInfo info = mgr.getUserInfo();
            if (info != null && topic != null && info.getUserId().equals(topic.getCreatedUserId())) {
                creator = true;
            }
        }
        return creator;
    }

    // 加载title和uuid，加载用户对应的topicId和articleId，定位到文章位置
    private void loadPoetry() {
        // Resumes at the stored article when the store has a non-empty articleId for this topic;
        // otherwise it starts from page 1. readingPosition.topicId is set either way so
        // saveReadingPosition can write or remove the entry later.
        boolean hasCache = false;
        if (topic != null && !TextUtils.isEmpty(topic.getTopicId())) {
            readingPosition.topicId = topic.getTopicId();
            if (readingPositionStore.contains(topic.getTopicId())) {
                ArticlePosition pos = readingPositionStore.get(topic.getTopicId());
                if (pos != null && !TextUtils.isEmpty(pos.articleId)) {
                    readingPosition.articleId = pos.articleId;
                    hasCache = true;
                }
            }
        }
        if (hasCache) {
            // 再次拉取title信息
            if (topic.getShouldLoadFromNetwork() == 1) {
                loadTopic(topic.getTopicId());
            }
            showViewState(STATE_LOADING);
            // 加载指定位置的页面
            loadArticleLocation(readingPosition.topicId, readingPosition.articleId);
        } else {
            reloadFromFirstPage();
        }
    }

    // 重新加载Topic和文章
    private void reloadFromFirstPage() {
        // Clears all list and page state and requests page 1 in replace mode; the topic is
        // refetched first only when shouldLoadFromNetwork is 1.
        if (topic != null) {
            if (topic.getShouldLoadFromNetwork() == 1) {
                // 先全部刷新
                loadTopic(topic.getTopicId());
            }
            showViewState(STATE_LOADING);

            articles.clear();
            requestHolder.loadedPages.clear();
            pendingArticles.clear();
            currentPage = 1;
            loadArticlePage(currentPage, false);
        }
    }

    /**
     * Fallback used when the saved position cannot be resolved. Unlike reloadFromFirstPage it
     * always refetches the topic and does not clear `articles` here; loadArticlePage with append
     * false clears it when page 1 arrives.
     */
    private void reloadArticles() {
        if (topic != null && !TextUtils.isEmpty(topic.getTopicId())) {
            loadTopic(topic.getTopicId());
        }
        requestHolder.loadedPages.clear();
        pendingArticles.clear();
        currentPage = 1;
        loadArticlePage(currentPage, false);
    }

    // 异步加载下一页
    private boolean loadNextPage() {
        // Returns true if a request was sent. When currentPage is already marked loaded,
        // loadArticlePage only clears the loading flag and nothing is sent.
        return loadArticlePage(currentPage, true);
    }

    // 判断是否有头部数据
    private boolean hasHeadItem() {
        // True only when the first row is the header placeholder; an empty list has none.
        return !articles.isEmpty() && articles.getFirst().getGroupType() == headType;
    }

    /**
     * Adds the header placeholder at index 0 at most once, so calling it after every page-1
     * response or reload is harmless.
     */
    private void addHeadItem() {
        if (!hasHeadItem()) {
            Article headArticle = new Article();
            headArticle.setGroupType(headType);
            articles.addFirst(headArticle);
        }
    }

    // 加载对应的Page并更新
    private boolean loadArticlePage(final int page, final boolean append) {
        // Fetches one page of 10 articles. In replace mode (append false) the list is cleared when
        // the response arrives, not before, so old rows stay visible meanwhile. A non-empty page
        // is recorded, advances currentPage, and is inserted before an existing footer row; for
        // example [header, 10 articles, footer] gets page 2 inserted at index 11. Fewer than 10
        // results sets reachedEnd. An empty page is not recorded, so the next scroll to the bottom
        // asks for the same page again.
        boolean hasRequest = false;
        // A page already in loadedPages is not requested again; only the footer's loading state is
        // cleared so scrolling can trigger later.
        if (requestHolder.loadedPages.indexOfKey(page) >= 0) {
            // 该页已加载过，结束loading
            if (adapter != null) {
                adapter.setLoading(false);
            }
        } else {
            String url = UrlBuilder.appendParam("http://forum.example/api/article/list.do", "topicId", topic.getTopicId());
            String pushToken = PushTokenHolder.getPushToken(getApplicationContext());
            // The uuid parameter is added only when a push token exists; the rest of the query is
            // the same either way.
            if (!TextUtils.isEmpty(pushToken)) {
                url = UrlBuilder.appendParam(url, "uuid", pushToken);
            }
            url = UrlBuilder.appendParam(url, "sort", String.valueOf(3));
            url = UrlBuilder.appendParam(url, "pageNo", "" + page);
            url = UrlBuilder.appendParam(url, "pageSize", "10");
            // Signing comes after every parameter is appended, so the signed URL contains the
            // whole query.
            url = UrlBuilder.signUrl(url);
            ArticleListRequest request = new ArticleListRequest(url,
                    new Listener<ArticleListRet>() {
                        @Override
                        public void onResponse(ArticleListRet ret) {
                            if (!append) {
                                articles.clear();
                            }
                            if (adapter.isLoading()) {
                                adapter.setLoading(false);
                            }
                            // With a null body the view state is left unchanged, but the header
                            // may still be added and the adapter is still notified below.
                            if (ret != null) {
                                showViewState(STATE_CONTENT);
                                if (ret.getData() == null || ret.getData().isEmpty()) {
                                    reachedEnd = true;
                                } else {
                                    requestHolder.loadedPages.put(page, page);
                                    currentPage++;
                                    Article lastArticle = null;
                                    if (!articles.isEmpty()) {
                                        lastArticle = articles.getLast();
                                    }
                                    if (lastArticle != null && lastArticle.getGroupType() == footerType) {
                                        // Inserting at size - 1 keeps the footer placeholder in
                                        // the last position, which setLoading and getItemViewType
                                        // rely on.
                                        articles.addAll(articles.size() - 1, ret.getData());
                                    } else {
                                        articles.addAll(ret.getData());
                                    }
                                    if (ret.getData().size() < 10) {
                                        // 到达尽头
                                        reachedEnd = true;
                                    }
                                }
                            }
                            // The header is added only with page 1, because in replace mode the
                            // list was just cleared and page 1 is the first content.
                            if (page == 1 && !hasHeadItem()) {
                                addHeadItem();
                            }
                            adapter.notifyDataSetChanged();
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed first page replaces the screen with the retry view; a
                            // failed later page only stops the footer spinner and shows a message,
                            // keeping the rows already loaded.
                            if (page == 1) {
                                showViewState(STATE_ERROR);
                            } else {
                                if (adapter.isLoading()) {
                                    adapter.setLoading(false);
                                }
                                showToast(R.string.network_disabled);
                            }
                        }
                    });
            hasRequest = true;
            // Tagging lets onDestroy cancel this request together with every other tagged list and
            // topic request.
            request.setTag(requestHolder.tag);
            request.addToQueue();
        }
        return hasRequest;
    }

    // 加载所属的topic信息，用于获取Topic标题
    private void loadTopic(String topicId) {
        // Replaces the local topic with the server copy and rebinds, since the header and the
        // sequence labels read title, cover and reply count from it; other screens are then told
        // the new reply count. Status -552 shows the topic-not-exists message and closes the
        // screen.
        String url = UrlBuilder.appendParam("http://forum.example/api/topic/get.do", "topicId", topicId);
        url = UrlBuilder.signUrl(url);
        TopicDetailRequest request = new TopicDetailRequest(url,
                new Listener<TopicDetailRet>() {
                    @Override
                    public void onResponse(TopicDetailRet ret) {
                        if (ret.getStatus() == STATUS_OK) {
                            if (ret.getData() != null) {
                                topic = ret.getData();
                                adapter.notifyDataSetChanged();

                                broadcastTopicUpdate();
                            }
                        } else if (ret.getStatus() == -552) {
                            showToast(R.string.bbs_topic_not_exists);
                            finish();
                        }
                    }
                }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showToast(R.string.network_disabled);
            }
        });
        request.setTag(requestHolder.tag);
        request.addToQueue();
    }

    /**
     * 加载对应articleId所在的页面
     */
    private void loadArticleLocation(String topicId, String articleId) {
        // Asks the server which page (of size 10) holds the saved article. A positive page number
        // triggers a sequential load of pages 1 through that page. A zero page, a failed status,
        // or a transport error falls back to reloadArticles, but only while the network is
        // available; otherwise the loading view stays.
        if (TextUtils.isEmpty(topicId) || TextUtils.isEmpty(articleId)) {
            // With no ids to look up, the normal first-page load is used instead, unless there is
            // no topic at all.
            if (topic == null) {
                return;
            }
            reloadArticles();
            return;
        }
        showViewState(STATE_LOADING);
        String url = UrlBuilder.appendParam("http://forum.example/api/article/pageNo.do", "topicId", topicId);
        url = UrlBuilder.appendParam(url, "articleId", articleId);
        url = UrlBuilder.appendParam(url, "pageSize", "10");
        ArticlePageRequest request = new ArticlePageRequest(url,
                new Listener<ArticlePageRet>() {

                    @Override
                    public void onResponse(ArticlePageRet ret) {
                        if (ret != null && ret.getStatus() == STATUS_OK && ret.getData() != null) {
                            int pageNo = ret.getData().getPageNo();
                            if (pageNo > 0) {
                                // Page state and rows are cleared just before the chain starts, so
                                // the saved article ends up at the same index it had when the list
                                // was loaded from page 1.
                                requestHolder.loadedPages.clear();
                                currentPage = 1;
                                articles.clear();
                                loadPagesUntil(currentPage, pageNo);
                            } else {
                                reloadArticles();
                            }
                        } else {
                            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                                reloadArticles();
                            }
                        }
                    }
                }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    reloadArticles();
                }
            }
        });
        request.setTag(requestHolder.tag);
        request.addToQueue();
    }

    /**
     * desPage counts how many pages are still to fetch, starting with `page`. Each success appends
     * the page and calls itself with the new currentPage and desPage - 1. Example: the article is
     * on page 3, so (1,3) leads to (2,2), then (3,1); after page 3, n becomes 0, the header is
     * added and the scroll message is posted. A non-OK status ends the chain without scrolling.
     */
    private void loadPagesUntil(final int page, final int desPage) {
        // A page already marked loaded sends nothing, which also ends the chain at that point.
        if (requestHolder.loadedPages.indexOfKey(page) < 0) {
            String url = UrlBuilder.appendParam("http://forum.example/api/article/list.do", "topicId", topic.getTopicId());
            String pushToken = PushTokenHolder.getPushToken(getApplicationContext());
            if (!TextUtils.isEmpty(pushToken)) {
                url = UrlBuilder.appendParam(url, "uuid", pushToken);
            }
            url = UrlBuilder.appendParam(url, "sort", String.valueOf(3));
            url = UrlBuilder.appendParam(url, "pageNo", "" + page);
            url = UrlBuilder.appendParam(url, "pageSize", "10");
            url = UrlBuilder.signUrl(url);
            ArticleListRequest request = new ArticleListRequest(url,
                    new Listener<ArticleListRet>() {
                        @Override
                        public void onResponse(ArticleListRet ret) {
                            if (ret != null) {
                                showViewState(STATE_CONTENT);
                                if (ret.getStatus() == STATUS_OK) {
                                    requestHolder.loadedPages.put(page, page);
                                    currentPage++;
                                    if (ret.getData() != null && !ret.getData().isEmpty()) {
                                        // Pages are appended in arrival order; the chain is
                                        // strictly sequential, so this keeps page order.
                                        articles.addAll(ret.getData());
                                    }
                                    if (desPage > 0) {
                                        int n = desPage - 1;
                                        if (n > 0) {
                                            loadPagesUntil(currentPage, n);
                                        } else {
                                            addHeadItem();
                                            // 定位到指定的位置
                                            messageHandler.sendEmptyMessage(MSG_SCROLL_TO_SAVED);
                                        }
                                    }
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }

                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Any failed page ends the chain with the retry view, even when
                            // earlier pages have already filled the list.
                            showToast(R.string.network_disabled);
                            showViewState(STATE_ERROR);
                        }
                    });
            request.setTag(requestHolder.tag);
            request.addToQueue();
        }
    }

    // 依次加载全部页面，完成后滚动到列表末尾
    private void loadAllPages(final int page) {

        // Fetches page after page into pendingArticles until a page returns fewer than 10 items,
        // then moves them into `articles` in one step, adds the header and scrolls to the last
        // row. Example: 23 articles come as 10, 10 and 3, so after page 3 the list holds a header
        // plus 23 rows and scrollToLatest goes to index 23. With exactly 20, page 3 comes back
        // empty, is still recorded as loaded, and ends the chain.
        if (requestHolder.loadedPages.indexOfKey(page) < 0) {
            showViewState(STATE_LOADING);
            String url = UrlBuilder.appendParam("http://forum.example/api/article/list.do", "topicId", topic.getTopicId());
            String pushToken = PushTokenHolder.getPushToken(getApplicationContext());
            if (!TextUtils.isEmpty(pushToken)) {
                url = UrlBuilder.appendParam(url, "uuid", pushToken);
            }
            url = UrlBuilder.appendParam(url, "sort", String.valueOf(3));
            url = UrlBuilder.appendParam(url, "pageNo", "" + page);
            url = UrlBuilder.appendParam(url, "pageSize", "10");
            url = UrlBuilder.signUrl(url);

            ArticleListRequest request = new ArticleListRequest(url,
                    new Listener<ArticleListRet>() {
                        @Override
                        public void onResponse(ArticleListRet ret) {
                            boolean hasNext = false;
                            // A non-OK status neither continues nor finishes the chain; only the
                            // adapter is notified, and the loading view shown above stays.
                            if (ret.getStatus() == STATUS_OK) {
                                if (ret.getData() != null) {
                                    requestHolder.loadedPages.put(page, page);
                                    if (!ret.getData().isEmpty()) {
                                        pendingArticles.addAll(ret.getData());
                                        hasNext = ret.getData().size() >= 10;
                                    }
                                    if (hasNext) {
                                        currentPage++;
                                        loadAllPages(currentPage);
                                    }
                                }
                                // Reached also when the status is OK but the data is null, which
                                // finishes the reload with whatever pages were collected.
                                if (!hasNext) {
                                    reachedEnd = true;
                                    showViewState(STATE_CONTENT);
                                    if (!pendingArticles.isEmpty()) {
                                        articles.addAll(pendingArticles);
                                        pendingArticles.clear();
                                    }
                                    addHeadItem();
                                    scrollToLatest();
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showToast(R.string.network_disabled);
                            // Only a failure on the first page switches to the retry view; later
                            // failures leave the loading view with a message.
                            if (page == 1) {
                                showViewState(STATE_ERROR);
                            }
                        }
                    });
            request.setTag(requestHolder.tag);
            request.addToQueue();
        }
    }

    /**
     * Each state is a fixed child index of the ViewFlipper (content 0, loading 1, error 2); any
     * other value leaves the current child shown.
     */
    private void showViewState(int state) {
        switch (state) {
            case STATE_CONTENT:
                viewFlipper.setDisplayedChild(0);
                break;
            case STATE_LOADING:
                viewFlipper.setDisplayedChild(1);
                break;
            case STATE_ERROR:
                viewFlipper.setDisplayedChild(2);
                break;
        }
    }

    /**
     * The position is the layout position that the praise click passed to PraisePresenter, so it
     * indexes `articles` directly, header included.
     */
    @Override
    public void onSuccess(int type, int position) {
        updatePraiseState(position, type);
    }

    /**
     * Only a failed praise shows a message; a failed unpraise leaves the row unchanged with no
     * notice.
     */
    @Override
    public void onFailure(int type) {
        if (type == Praisable.ACTION_PRAISE) {
            showToast(R.string.bbs_praise_failed);
        }
    }

    /**
     * Updates the row locally after the server confirms, without refetching. Counts never go below
     * zero: praising from -1 gives 1, and unpraising from 0 stays 0.
     */
    private void updatePraiseState(int position, int status) {
        if (position >= 0 && position < articles.size()) {
            Article article = articles.get(position);
            if (status == Praisable.ACTION_PRAISE) {
                article.setPraiseStatus(1);
                int count = article.getPraise();
                if (count < 0) count = 0;
                article.setPraise(count + 1);
            } else if (status == Praisable.ACTION_UNPRAISE){
                article.setPraiseStatus(0);
                int count = article.getPraise() - 1;
                if (count < 0) count = 0;
                article.setPraise(count);
            }
            adapter.notifyDataSetChanged();
        }
    }

    // 滑动到列表末尾
    private void scrollToLatest() {
        // The adapter is notified first so the layout manager knows the new item count before
        // scrolling to index size - 1, the last row.
        adapter.notifyDataSetChanged();
        int position = articles.size() - 1;
        recyclerView.getLayoutManager().scrollToPosition(position);
    }

    /**
     * Logged-out users are sent to login instead. Otherwise the endpoint depends on the current
     * followStatus (1 means unfollow), and on success the button icon and followStatus switch to
     * the opposite state. Status -597 also opens login.
     */
    private void toggleFollow() {
        boolean logged = UserManager.getInstance(getApplicationContext()).isLoggedIn();
        if (!logged) {
            openLogin();
        } else {
            String url = "http://forum.example/api/topic/follow.do";
            if (topic.getFollowStatus() == 1) {
                // 正在关注此帖子，发起取消关注
                url = "http://forum.example/api/topic/unfollow.do";
                unfollowing = true;
            }
            url = UrlBuilder.appendParam(url, "topicId", topic.getTopicId());
            url = UrlBuilder.signUrl(url);
            FollowTopicRequest request = new FollowTopicRequest(url, new Listener<FollowTopicRet>() {
                @Override
                public void onResponse(FollowTopicRet ret) {
                    if (ret.getStatus() == -597) {
                        openLogin();
                    } else {
                        if (ret.getStatus() == STATUS_OK) {
                            if (unfollowing) {
                                // 取消成功
                                followButton.setImageResource(R.drawable.bbs_bar_topic_add_slt);
                                showToast(R.string.unfollow_topic_success);
                                topic.setFollowStatus(0);
                            } else {
                                // 关注成功
                                followButton.setImageResource(R.drawable.bbs_bar_topic_unfollow_slt);
                                showToast(R.string.follow_poetry_success);
                                topic.setFollowStatus(1);
                            }
                        } else {
                            if (unfollowing) {
                                showToast(R.string.unfollow_topic_fail);
                            } else {
                                showToast(R.string.follow_topic_fail);
                            }
                        }
                        unfollowing = false;
                    }
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    unfollowing = false;
                    showToast(R.string.network_disabled);
                }
            });
            request.addToQueue();
        }
    }

    private void showShareDialog() {
        // Network availability is checked before the dialog is shown, so each share option can
        // assume a connection.
        if (!NetworkUtils.isNetworkAvailable(BBSViewPoetryActivity.this)) {
            showToast(R.string.network_disabled);
        } else {
            ShareDialog dialog = new ShareDialog(BBSViewPoetryActivity.this);
            dialog.setListener(new ShareSelectListener() {

                @Override
                public void onShareSelected(SharePlatform platform) {
                    // The shared link carries the topic id and the creator's user id; every option
                    // except SINA passes it as the link argument.
                    String shareUrl = "http://static.example/forum/poetry/index.html" +
                            "?topicId=" + topic.getTopicId() + "&userId=" +
                            topic.getCreatedUserId();
                    if (platform == SharePlatform.WEIXIN_CIRCLE) {
                        String shareTitle = topic.getTitle();
                        String shareDescription = getString(R.string.share_content);
                        shareHelper.share(platform, shareTitle, shareDescription, R.drawable.share_image, shareUrl);
                    } else if (platform == SharePlatform.WEIXIN) {
                        String shareTitle = topic.getTitle();
                        String shareDescription = getString(R.string.share_content);
                        shareHelper.share(platform, shareTitle, shareDescription, R.drawable.share_image, shareUrl);
                    } else if (platform == SharePlatform.SINA) {
                        String shareDescription = getString(R.string.share_content) + shareUrl;
                        // For SINA the link is appended to the description text, and the title and
                        // link arguments are empty strings.
                        shareHelper.share(platform, "", shareDescription, R.drawable.share_image, "");
                    } else if (platform == SharePlatform.QZONE) {
                        String shareTitle = topic.getTitle();
                        String shareDescription = getString(R.string.share_content);
                        shareHelper.share(platform, shareTitle, shareDescription, R.drawable.share_image, shareUrl);
                    } else if (platform == SharePlatform.QQ) {
                        String shareTitle = topic.getTitle();
                        String shareDescription = getString(R.string.share_content);
                        // QQ gets the same title and text as the other options but uses the
                        // share_image_qq drawable.
                        shareHelper.share(platform, shareTitle, shareDescription, R.drawable.share_image_qq, shareUrl);
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * 编辑（添加诗作）
     */
    private void openEditArticle() {
        // Passes the count of real articles, excluding the header and footer placeholder rows:
        // [header, 5 articles, footer] has size 7 and sends 5. Request code 200 is what
        // onActivityResult checks for before reloading.
        if (topic != null) {
            Intent intent = new Intent(BBSViewPoetryActivity.this, BBSCreatePoetryEditArticleActivity.class);
            intent.putExtra("bbs_param_topic_id", topic.getTopicId());
            int size = articles.size();
            if (size > 0) {
                if (articles.getFirst().getGroupType() == headType) {
                    size -= 1;
                }
                if (articles.getLast().getGroupType() == footerType) {
                    size -= 1;
                }
            }
            intent.putExtra("bbs_param_list_size", size);
            startActivityForResult(intent, 200);
        }
    }

    /**
     * The detail screen receives the topic title as a separate extra and the whole Article as a
     * Parcelable in the bundle.
     */
    private void openArticleDetail(Article article) {
        Intent intent = new Intent(BBSViewPoetryActivity.this, BBSArticleDetailActivity.class);
        intent.putExtra("bbs_param_topic_title", topic.getTitle());
        Bundle data = new Bundle();
        data.putParcelable("bbs_param_article", article);
        intent.putExtras(data);
        startActivity(intent);
    }

    /**
     * The login screen is started with the close flag set to true.
     */
    private void openLogin() {
        Intent intent = new Intent(BBSViewPoetryActivity.this, LoginActivity.class);
        intent.putExtra("bbs_param_login_close_flag", true);
        startActivity(intent);
    }

    /**
     * 恢复之前保存的阅读位置，找不到对应文章时不滚动
     */
    private void scrollToSavedArticle() {
        // Searches linearly for a row whose topicId and articleId both match the saved position.
        // equals is called on the saved non-empty values, so placeholder rows without ids simply
        // do not match. The adapter is notified before scrolling so the layout manager sees every
        // row appended by loadPagesUntil.
        int position = -1;
        int size = articles.size();
        if (!TextUtils.isEmpty(readingPosition.topicId) && !TextUtils.isEmpty(readingPosition.articleId)) {
            for (int i = 0; i < size; i++) {
                Article article = articles.get(i);
                if (readingPosition.topicId.equals(article.getTopicId()) &&
                        readingPosition.articleId.equals(article.getArticleId())) {
                    position = i;
                    break;
                }
            }
        }
        if (adapter != null) adapter.notifyDataSetChanged();
        if (position >= 0) {
            recyclerView.getLayoutManager().scrollToPosition(position);
        }
    }

    // 保存阅读位置
    private void saveReadingPosition() {
        // Index 0 is the header, so only positions from 1 up are stored. When the header is the
        // first visible row, or the list is empty (-1), the stored entry is removed, and the next
        // visit starts from page 1.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager != null) {
            int position = layoutManager.findFirstVisibleItemPosition();
            if (position >= 1 && position < articles.size()) {
                Article article = articles.get(position);
                // The literal 1 here equals headType.
                if (article.getGroupType() != 1) {
                    readingPosition.articleId = article.getArticleId();
                    readingPositionStore.save(readingPosition.topicId, readingPosition.articleId);
                }
            } else {
                // 清空阅读位置
                readingPositionStore.remove(readingPosition.topicId);
            }
        }
    }

    /**
     * The dialog title goes through the converter when traditional Chinese is in use. The row
     * position is captured at long-press time and checked again against the current size when the
     * server reply arrives. On success the row is removed, the topic's reply count is lowered
     * (never below 0) and other screens are told.
     */
    private void confirmDeleteArticle(final int position, final String articleId) {
        final ConfirmDialog2 dialog = new ConfirmDialog2(BBSViewPoetryActivity.this);

        String title = getString(R.string.bbs_delete_confirm);
        dialog.setTitle(useTraditionalChinese ? chineseConverter.toTraditional(title) : title);

        dialog.setOkText(R.string.yes);
        dialog.setCancelText(R.string.no);
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://forum.example/api/article/delete.do";
                url = UrlBuilder.appendParam(url, "articleId", articleId);
                BasicSecondRequest request = new BasicSecondRequest(url, new Listener<BasicResp>() {
                    @Override
                    public void onResponse(BasicResp ret) {
                        if (ret.getStatus() == STATUS_OK) {
                            if (articles.size() > position) {
                                articles.remove(position);

                                int reply = topic.getReply();
                                reply -= 1;
                                if (reply < 0) reply = 0;
                                topic.setReply(reply);

                                // notifyItemRemoved is used instead of a full rebind so only the
                                // removed row animates. Sequence labels on the other rows are
                                // refreshed only when they are bound again.
                                adapter.notifyItemRemoved(position);

                                broadcastTopicUpdate();
                            }
                            showToast(R.string.bbs_delete_success);
                        } else {
                            showToast(R.string.bbs_delete_fail);
                        }
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        showToast(R.string.network_disabled);
                    }
                });
                request.addToQueue();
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

    // 广播话题的最新信息（回复数量）
    private void broadcastTopicUpdate() {
        // Sends an in-app local broadcast with the topic id and current reply count; it is called
        // after loadTopic refreshes the topic and after a delete.
        Intent intent = new Intent("broadcast_update_topic_info");
        intent.putExtra("bbs_param_topic_id", topic.getTopicId());
        intent.putExtra("bbs_param_topic_reply_count", topic.getReply());
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(BBSViewPoetryActivity.this);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Cancels every request tagged with requestHolder.tag, so their listeners are not run after
     * the views are gone; getExistingQueue can be null, and then nothing is cancelled.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        RequestQueue queue = RequestQueues.getExistingQueue();
        if (queue != null) {
            queue.cancelAll(requestHolder.tag);
        }
    }

    // 头部
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        /**
         * Row for the header placeholder, showing the topic cover, title and creator nickname with
         * the app font applied.
         */
        ImageView cover;
        TextView name;
        TextView nickname;
        public HeaderViewHolder(View itemView) {
            super(itemView);
            cover = (ImageView) itemView.findViewById(R.id.view_poetry_item_cover);
            name = (TextView) itemView.findViewById(R.id.view_poetry_item_name);
            nickname = (TextView) itemView.findViewById(R.id.view_poetry_item_nickname);

            FontUtils.applyFont(getApplicationContext(), name, nickname);
        }
    }

    // 详情
    private class ArticleViewHolder extends RecyclerView.ViewHolder {
        /**
         * Row for one article, showing its sequence label, content, praise count and comment
         * count. Clicks are attached to the background view, not to itemView.
         */
        TextView sequenceText;
        TextView contentText;
        TextView praiseText;
        TextView commentText;
        View background;
        public ArticleViewHolder(View itemView) {
            super(itemView);
            background = itemView.findViewById(R.id.view_poetry_bg);
            sequenceText = (TextView) itemView.findViewById(R.id.view_poetry_seq_text);
            contentText = (TextView) itemView.findViewById(R.id.view_poetry_article_content);
            praiseText = (TextView) itemView.findViewById(R.id.view_poetry_item_praise_count);
            commentText = (TextView) itemView.findViewById(R.id.view_poetry_item_comment_count);
            FontUtils.applyFont(getApplicationContext(), sequenceText, contentText, praiseText, commentText);
        }
    }

    // 尾部
    private class FooterViewHolder extends RecyclerView.ViewHolder {
        /**
         * Row for the footer placeholder: a small progress bar and a text label; setLoading
         * controls its visibility.
         */
        private ProgressBar progressBar;
        private TextView footerText;

        public FooterViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.footer_load_progressBar_small);
            footerText = (TextView) itemView.findViewById(R.id.footer_load_text);
        }
    }

    // 支持Head、index, footerView显示于最后一个位置
    private class PoetryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Reads `articles` directly, so every change to that list must be followed by a notify
         * call here before the RecyclerView lays out again.
         */
        private OnRecyclerItemClickListener itemClickListener;

        /**
         * footerView is the last footer row inflated, kept so setLoading can show or hide it
         * without rebinding.
         */
        private boolean loading;
        private View footerView;

        public void setOnItemClickListener(OnRecyclerItemClickListener clickListener) {
            this.itemClickListener = clickListener;
        }

        /**
         * true appends a footer placeholder when the list is non-empty and does not already end
         * with one; an empty list gets no footer. false never removes the placeholder, it only
         * makes the footer invisible, which is why page inserts go before an existing footer.
         */
        public void setLoading(boolean loading) {
            this.loading = loading;
            if (loading) {
                // 若列表不存在尾部再添加
                if (!articles.isEmpty() && articles.getLast().getGroupType() != BBSViewPoetryActivity.this.footerType) {
                    com.kk.poem.net.netbean.Article article = new com.kk.poem.net.netbean.Article();
                    article.setGroupType(BBSViewPoetryActivity.this.footerType);
                    articles.addLast(article);
                    notifyDataSetChanged();
                    if (footerView != null) footerView.setVisibility(View.VISIBLE);
                } else if (footerView != null) {
                    footerView.setVisibility(View.VISIBLE);
                }
            } else {
                if (!articles.isEmpty() && articles.getLast().getGroupType() == BBSViewPoetryActivity.this.footerType
                        && footerView != null) {
                    footerView.setVisibility(View.INVISIBLE);
                }
            }
        }

        public boolean isLoading() {
            return loading;
        }

        /**
         * View-type ids local to the adapter: header 0, detail 1, footer 2. They differ from the
         * activity's groupType marks (header 1, footer 2).
         */
        private int headType = 0;
        private int detailType = 1;
        private int footerType = 2;

        /**
         * Maps groupType to a view type. For example groupType 1 gives header view type 0,
         * groupType 2 gives footer 2, and anything else gives detail 1.
         */
        @Override
        public int getItemViewType(int position) {
            return articles.get(position).getGroupType() == BBSViewPoetryActivity.this.headType ? headType :
                    articles.get(position).getGroupType() == BBSViewPoetryActivity.this.footerType ? footerType : detailType;
        }

        /**
         * Every footer row inflated replaces footerView, so setLoading acts on the most recently
         * created footer view.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == headType) {
                View view = getLayoutInflater().inflate(R.layout.item_view_poetry_head, parent, false);
                holder = new HeaderViewHolder(view);
            } else if (viewType == detailType) {
                View view = getLayoutInflater().inflate(R.layout.item_view_poetry_detail, parent, false);
                holder = new ArticleViewHolder(view);
            } else if (viewType == footerType) {
                View view = getLayoutInflater().inflate(R.layout.item_view_poetry_footer, parent, false);
                footerView = view;
                holder = new FooterViewHolder(view);
            } else {
                DebugCheck.assertNotReached();
            }
            return holder;
        }

        /**
         * The header is bound from the topic fields, not from its list entry; article rows from
         * their Article; the footer needs no per-row data.
         */
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof HeaderViewHolder) {
                HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                // Repeated here because loadTopic may swap in a topic from the server with an
                // empty cover.
                if (TextUtils.isEmpty(topic.getCover())) {
                    topic.setCover(coverProvider.getDefaultCover().getUrl());
                }
                headerHolder.cover.setBackgroundResource(
                        drawableResolver.getDrawableId(coverProvider.findCover(topic.getCover()))
                );
                String topicTitle = topic.getTitle();
                if (useTraditionalChinese) {
                    topicTitle = chineseConverter.toTraditional(topicTitle);
                }
                headerHolder.name.setText(topicTitle);
                headerHolder.nickname.setText(topic.getCreatedNickname());

            } else if (holder instanceof ArticleViewHolder) {
                final ArticleViewHolder articleHolder = (ArticleViewHolder) holder;
                final com.kk.poem.net.netbean.Article article = articles.get(position);
                String content = article.getContent();
                if (useTraditionalChinese) {
                    content = chineseConverter.toTraditional(content);
                }
                // The header occupies index 0, so the list position of an article is its 1-based
                // number. The denominator is the topic's reply count when positive; otherwise it
                // is the number of real rows. Example: [header, 3 articles, footer] with reply 0
                // gives 1/3, 2/3 and 3/3.
                if (topic.getReply() > 0) {
                    articleHolder.sequenceText.setText(position + "/" + topic.getReply());
                } else {
                    int size = articles.size();
                    if (size > 0) {
                        if (articles.getFirst().getGroupType() == BBSViewPoetryActivity.this.headType) {
                            size -= 1;
                        }
                        if (articles.getLast().getGroupType() == BBSViewPoetryActivity.this.footerType) {
                            size -= 1;
                        }
                    }
                    articleHolder.sequenceText.setText(position + "/" + size);
                }
                articleHolder.contentText.setText(content);
                articleHolder.commentText.setText(String.valueOf(article.getComment()));
                // getLayoutPosition is read at click time, not the bound position, because rows
                // may have shifted since binding after inserts or a delete.
                articleHolder.background.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = articleHolder.getLayoutPosition();
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(articleHolder.itemView, position);
                            // 点击回复次数
                            ErrorLogger.logEvent(getApplicationContext(), "bbs_poetry_detail_comment_article");
                        }
                    }
                });
                articleHolder.background.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int position = articleHolder.getLayoutPosition();
                        if (itemClickListener != null) {
                            itemClickListener.onItemLongClick(articleHolder.itemView, position);
                        }
                        return true;
                    }
                });
                Drawable d = null;
                if (article.getPraiseStatus() == 1) {
                    d = getResources().getDrawable(R.drawable.poem_like_pressed);
                } else {
                    d = getResources().getDrawable(R.drawable.poem_like_normal);
                }
                // setCompoundDrawables draws nothing without bounds, so the drawable is sized to
                // its minimum width and height first.
                d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
                articleHolder.praiseText.setCompoundDrawables(d, null, null, null);
                articleHolder.praiseText.setText(String.valueOf(article.getPraise()));
                // The presenter is created on first use and the callback set each time. The action
                // is chosen from the article's current praiseStatus, and the row's layout position
                // is passed so onSuccess can find the same row.
                articleHolder.praiseText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (praiseManager == null) {
                            praiseManager = new PraisePresenter(BBSViewPoetryActivity.this);
                        }
                        praiseManager.setCallback(BBSViewPoetryActivity.this);
                        int position = articleHolder.getLayoutPosition();
                        if (article.getPraiseStatus() == 1) {
                            praiseManager.praise(article.getArticleId(), Praisable.ACTION_UNPRAISE, position);
                        } else {
                            praiseManager.praise(article.getArticleId(), Praisable.ACTION_PRAISE, position);
                            ErrorLogger.logEvent(getApplicationContext(), "bbs_poetry_detail_praise_article");
                        }
                    }
                });
            } else if (holder instanceof FooterViewHolder) {
                FooterViewHolder footerHolder = (FooterViewHolder) holder;
            }
        }

        @Override
        public int getItemCount() {
            return articles.size();
        }
    }

    /**
     * Static with a weak reference, so a message still queued does not keep a finished activity in
     * memory; if the activity is gone, the message is dropped.
     */
    private static class MessageHandler extends Handler {
        private WeakReference<BBSViewPoetryActivity> activityRef;

        public MessageHandler(BBSViewPoetryActivity activity) {
            activityRef = new WeakReference<BBSViewPoetryActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BBSViewPoetryActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case MSG_SCROLL_TO_SAVED:
                        activity.scrollToSavedArticle();
                        break;
                }
            }
        }

    }
}
