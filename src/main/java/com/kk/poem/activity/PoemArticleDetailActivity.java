/*
 * Shows one forum article (a poem text or a recorded recitation) with its header, a paged comment
 * list and actions for commenting, praising, sharing, reporting, deleting and playing audio.
 * onCreate reads the article from the intent, optionally refreshes it from the server, and builds
 * the list with a header view and a CommentAdapter over the shared comments list. Network replies
 * arrive on Volley listeners that update the article, comments and pageNo fields, and then redraw
 * the header through bindHeader and refreshTitles or reset the list adapter. Playback goes through
 * a shared PoemPlayController, and audioListener mirrors its state on the header play button.
 * Settings changes arrive through update and switch the displayed text between simplified and
 * traditional characters.
 */
package com.kk.poem.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.poem.R;
import com.kk.poem.account.UserInfo;
import com.kk.poem.account.UserManager;
import com.kk.poem.data.entity.poem.PoemItem;
import com.kk.poem.bean.ShareBitmapInfo;
import com.kk.poem.cache.PoemCache;
import com.kk.poem.image.ImageLoader;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.media.DimensionListener;
import com.kk.poem.media.PoemPlayController;
import com.kk.poem.media.PoemPlayItem;
import com.kk.poem.net.RequestHolder;
import com.kk.poem.net.article.ArticleActionRequest;
import com.kk.poem.net.request.ArticleDetailRequest;
import com.kk.poem.net.request.BasicSecondRequest;
import com.kk.poem.net.request.PoemArticleCommentRequest;
import com.kk.poem.net.netbean.Article;
import com.kk.poem.net.netbean.ArticleDetailRet;
import com.kk.poem.net.netbean.BasicResp;
import com.kk.poem.net.netbean.Comment;
import com.kk.poem.net.netbean.PoemArticle;
import com.kk.poem.net.netbean.PoemArticleCommentRet;
import com.kk.poem.praise.Praisable;
import com.kk.poem.praise.PraiseCallback;
import com.kk.poem.praise.PraisePresenter;
import com.kk.poem.praise.ShareListener;
import com.kk.poem.praise.ShareUploader;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.AssetHelper;
import com.kk.poem.util.BitmapSaver;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.DebugCheck;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.SettingsNotifier;
import com.kk.poem.util.ShareHelper;
import com.kk.poem.util.StoragePaths;
import com.kk.poem.util.UrlBuilder;
import com.kk.poem.view.CircleImageView;
import com.kk.poem.view.MultiListView;
import com.kk.poem.view.PoemCommentAddDialog;
import com.kk.poem.view.PosterTemplate;
import com.kk.poem.view.ShareDialog;
import com.kk.poem.view.VisitPoemSourcePopup;
import com.kk.poem.view.ConfirmDialog2;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

/**
 * 吟与唱详细页面
 *
 */

public class PoemArticleDetailActivity extends BaseActivity implements View.OnClickListener, PraiseCallback, Observer {

    private static final String LOG_TAG = "PArticleDetailActivity";

    /**
     * Shared base for the four API paths below. Each request URL is this host plus a path, with
     * query parameters added by UrlBuilder.appendParam.
     */
    private static final String BBS_HOST = "http://forum.sample-app.example/";

    private static final String COMMENT_LIST_API = "api/comment/list.do";

    private static final String REPORT_ADD_API = "api/report/add.do";

    private static final String ARTICLE_DELETE_API = "api/article/delete.do";
    private static final String ARTICLE_GET_API = "api/article/get.do";

    private ImageButton backButton;
    private TextView poemNameText;

    /**
     * Holds the inflated header view, then the comment rows, then a footer view. Its adapter is
     * swapped between commentAdapter and the one-row adapter from showNoData.
     */
    private MultiListView articleList;
    private View noDataView;
    private CommentAdapter commentAdapter;

    private View commentAddButton;
    TextView commentHintText;

    private ImageButton moreButton;
    private VisitPoemSourcePopup moreMenu;

    private PoemCommentAddDialog commentDialog;

    /**
     * Created at construction so initViews can fill its view references before bindHeader reads
     * them.
     */
    private HeaderViewHolder headerHolder = new HeaderViewHolder();
    /**
     * Created on the first praise tap and reused afterwards; its callback is set again on every
     * tap.
     */
    private PraisePresenter praiseHelper;

    /**
     * The article from the intent. loadArticle and updatePraiseState change this same object in
     * place, so every later read sees the server values.
     */
    private PoemArticle article;
    /**
     * Defaults to true. When false, showMoreMenu hides the popup's source button.
     */
    private boolean openPoemFlag;
    /**
     * When set, the first window focus opens the comment dialog automatically.
     */
    private boolean openCommentOnFocus;

    /**
     * True when the article has an audio path or its topic type is 4. It chooses the header layout
     * in refreshTitles and the share path in onClick.
     */
    private boolean audioMode;
    /**
     * Process-wide singleton shared with other screens. This activity acts on it only while it is
     * in recording mode, as the pause, resume and stop helpers check.
     */
    private PoemPlayController audioPlayer;

    private ProgressDialog progressDialog;
    private ShareHelper shareHelper;
    private ShareUploader shareUploader;
    private PosterTemplate posterTemplate;

    /**
     * Backing list for CommentAdapter. Server pages are appended at the end, and comments the user
     * just posted are inserted at the front.
     */
    private LinkedList<Comment> comments = new LinkedList<Comment>();
    /**
     * Next page number to request. reloadComments resets it to 1 and each successful page reply
     * raises it by one.
     */
    private int pageNo;
    private UserManager userManager;

    /**
     * Supplies the tag set on every request here and the loadedPages map of page numbers already
     * fetched. loadComments uses that map to skip duplicate page requests.
     */
    private RequestHolder requestTracker = new RequestHolder();
    /**
     * Lets onWindowFocusChanged run its auto-open logic only on the first focus gain.
     */
    private boolean firstFocus = true;

    private boolean traditionalMode;
    private ChineseConverter chineseConverter;

    /**
     * Poem title shown in the title bar and header. The intent extra may be null; every check uses
     * TextUtils.isEmpty, which treats null and "" alike.
     */
    private String poemName = "";
    private PoemCache poemCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_poem_article_detail);

        article = getIntent().getParcelableExtra("param_poem_article");
        if (article == null) {
            DebugCheck.assertNotReached();
            finish();
        } else {
            openCommentOnFocus = getIntent().getBooleanExtra("param_poem_article_open_comment", false);
            openPoemFlag = getIntent().getBooleanExtra("param_poem_open_flag", true);
            poemName = getIntent().getStringExtra("param_poem_name");
            shareHelper = new ShareHelper(this);

            if (!TextUtils.isEmpty(article.getAudio()) || article.getTopicType() == 4) {
                audioMode = true;
            }

            chineseConverter = ChineseConverter.getInstance(getApplicationContext());
            // A dictionary load failure is only logged. Setup continues and later conversions are
            // still called.
            try {
                chineseConverter.loadDictionary();
            } catch (IOException e) {
                // The first frame of a fresh Throwable is this method, so the log key is the
                // current "file:line".
                StackTraceElement ste = new Throwable().getStackTrace()[0];
                ErrorLogger.logError(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
            }

            if (NetworkUtils2.isTraditionalChinese(getApplicationContext())) {
                traditionalMode = true;
            } else {
                traditionalMode = false;
            }

            // The listener is attached before getPoem, so a poem that loads later still reaches
            // poemCacheListener and can update the titles.
            poemCache = new PoemCache(getApplicationContext());
            poemCache.setListener(poemCacheListener);
            // A name passed in the intent wins. The cache is consulted only when none was given
            // and the article carries a positive poem id.
            if (TextUtils.isEmpty(poemName) && article.getPoemId() > 0) {
                PoemItem poemItem = poemCache.getPoem(article.getPoemId());
                if (poemItem != null && !TextUtils.isEmpty(poemItem.title)) {
                    poemName = poemItem.title;
                }
            }

            // Runs after poemName, audioMode and traditionalMode are set, because bindHeader and
            // applyChineseVariant inside initViews read them.
            initViews();

            audioPlayer = PoemPlayController.getInstance(getApplicationContext());
            // The player is switched to recording mode and given audioListener only when it is
            // idle. If something else is playing it is left alone here; playArticle takes it over
            // later if the user taps play.
            if (!audioPlayer.isRecording() && !audioPlayer.isPlaying()) {
                audioPlayer.setRecording(true);
                audioPlayer.setListener(audioListener);
            }

            // With a flag of 1 the header first shows the intent's data, and loadArticle
            // overwrites it when the server replies.
            if (article.getShouldLoadFromNetwork() == 1) {
                loadArticle(article.getArticleId());
            }
            userManager = UserManager.getInstance(getApplicationContext());
            // reloadComments begins with stopAudio, so recording-mode playback that is still
            // running is stopped on entry as well.
            reloadComments();
        }
    }

    /**
     * Looks up the views, wires click handlers, builds the header and footer, and sets up the
     * progress dialog, fonts and character variant.
     */
    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.image_back);
        backButton.setOnClickListener(this);

        poemNameText = (TextView) findViewById(R.id.poem_article_detail_name);
        poemNameText.setOnClickListener(this);

        commentAddButton = findViewById(R.id.poem_article_comment_add_btn);
        commentAddButton.setOnClickListener(this);
        commentHintText = (TextView) findViewById(R.id.poem_article_comment_write_text);

        moreButton = (ImageButton) findViewById(R.id.poem_article_detail_more_btn);
        moreButton.setOnClickListener(this);

        articleList = (MultiListView) findViewById(R.id.poem_article_detail_list);
        // A pull-down refresh restarts from page 1 and replaces the list. Load-more requests the
        // page held in pageNo and appends it.
        articleList.setOnRefreshListener(new MultiListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadComments();
            }

            @Override
            public void onLoadMore() {
                loadMoreComments();
            }
        });

        articleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header and footer rows were added without data objects, so getItemAtPosition
                // returns null for them and the null check lets only comment rows open a reply
                // dialog.
                Comment comment = (Comment) parent.getItemAtPosition(position);
                if (comment != null) {
                    showCommentDialog(comment.getCreatedNickname(), comment.getCommentId());
                }
            }
        });

        View headView = getLayoutInflater().inflate(R.layout.poem_article_detail_headview, null);
        headerHolder.portrait = (CircleImageView) headView.findViewById(R.id.article_detail_head_portrait);
        headerHolder.nickname = (TextView) headView.findViewById(R.id.article_detail_head_nickname);
        headerHolder.time = (TextView) headView.findViewById(R.id.article_detail_head_time);
        headerHolder.contentTitle = (TextView) headView.findViewById(R.id.article_detail_head_content_title);
        headerHolder.content = (TextView) headView.findViewById(R.id.article_detail_head_content);
        headerHolder.playLayout = headView.findViewById(R.id.article_detail_head_record_play_layout);
        headerHolder.playButton = (ImageView) headView.findViewById(R.id.article_detail_head_record_play_btn);
        headerHolder.loadingProgress = (ProgressBar) headView.findViewById(R.id.detail_record_play_loading_progressbar);
        headerHolder.poemName = (TextView) headView.findViewById(R.id.article_detail_head_poem_name);
        headerHolder.praiseCount = (TextView) headView.findViewById(R.id.article_detail_head_praise_count);
        headerHolder.commentCount = (TextView) headView.findViewById(R.id.article_detail_head_comment_count);
        headerHolder.shareButton = (ImageView) headView.findViewById(R.id.article_detail_head_share_btn);

        headerHolder.portrait.setOnClickListener(this);
        headerHolder.nickname.setOnClickListener(this);
        headerHolder.praiseCount.setOnClickListener(this);
        headerHolder.shareButton.setOnClickListener(this);
        headerHolder.playButton.setOnClickListener(this);

        // Fills the header from the intent's article before it is attached. loadArticle rebinds it
        // if a server copy arrives.
        if (article != null) {
            bindHeader();
        }
        // The header and footer are both added before the adapter is set below.
        articleList.addHeaderView(headView);

        View footerView = getLayoutInflater().inflate(R.layout.poem_article_footer_view, null);
        articleList.addFooterView(footerView);
        commentAdapter = new CommentAdapter();
        articleList.setAdapter(commentAdapter);

        // Registers for settings changes, which arrive in update. onDestroy removes the
        // registration.
        SettingsNotifier.getInstance().addObserver(this);

        // The themed ProgressDialog constructor is used only on API 11 and above; older versions
        // get the default look.
        if (Build.VERSION.SDK_INT >= 11) {
            progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        } else {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(getResources().getString(R.string.info_querying));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        // The back key can cancel the dialog, but touches outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        FontUtils.applyFont(getApplicationContext(), poemNameText, commentHintText, headerHolder.nickname, headerHolder.time, headerHolder.content, headerHolder.poemName, headerHolder.praiseCount, headerHolder.commentCount, headerHolder.contentTitle);

        // Converts whatever text the views already show to the current character variant.
        // bindHeader has filled the header by this point.
        applyChineseVariant(traditionalMode);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume reports this screen to ActivityTracker.
        ActivityTracker.track(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Acts only on the first focus gain. With the open-comment flag set, it clicks the add
        // button 500 ms later, which applies the same login check as a manual tap.
        if (hasFocus && firstFocus) {
            firstFocus = false;
            if (openCommentOnFocus && commentAddButton != null) {
                commentAddButton.postDelayed(new Runnable() {
                    public void run() {
                        commentAddButton.performClick();
                    }
                }, 500);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                //当听雨吟唱详情页面有播放时，退出时停止播放
                if (audioPlayer != null){
                    // Stops recording-mode playback and detaches the listener, so later player
                    // events no longer reach this screen's views.
                    stopAudio();
                    audioPlayer.setListener(null);
                }
                finish();
                break;
            case R.id.poem_article_detail_name:
                openPoemDetail(article.getPoemId());
                break;
            case R.id.poem_article_comment_add_btn:
                // Users who are not logged in are sent to login. Otherwise the reply targets the
                // article author, and the empty parent id marks a top-level comment.
                if (!userManager.isLoggedIn()) {
                    openLogin();
                } else {
                    showCommentDialog(article.getCreatedNickname(), "");
                }
                break;
            case R.id.poem_article_detail_more_btn:
                showMoreMenu(v);
                break;
            case R.id.article_detail_head_portrait:
            case R.id.article_detail_head_nickname:
                openUserInfo(article.getCreatedUserId(), article.getCreatedNickname());
                break;
            case R.id.article_detail_head_praise_count:
                if (praiseHelper == null) {
                    praiseHelper = new PraisePresenter(getApplicationContext());
                }
                praiseHelper.setCallback(this);
                // A praise status of 1 means the user has already praised, so the tap sends an
                // unpraise; any other value sends a praise. The result comes back through
                // onSuccess or onFailure.
                if (article.getPraiseStatus() == 1) {
                    praiseHelper.praise(article.getArticleId(), Praisable.ACTION_UNPRAISE, -1);
                } else {
                    praiseHelper.praise(article.getArticleId(), Praisable.ACTION_PRAISE, -1);
                }
                break;
            case R.id.article_detail_head_share_btn:
                // A text article is shared as a rendered poster image, while an audio article is
                // shared as a link to its recitation page.
                if (!audioMode) {
                    shareText(poemName, article.getContent(), article.getCreatedNickname());
                } else {
                    shareRecite();
                }
                break;
            case R.id.article_detail_head_record_play_btn:
                playArticle(article, -1);
                // The action is reported on every tap, whether playArticle starts, pauses, resumes
                // or ignores it.
                ArticleActionRequest.sendDot(article.getArticleId());
                break;
            default:
                break;
        }
    }

    /**
     * Fetches the latest copy of the article and merges it into the existing article object, then
     * redraws the header.
     */
    private void loadArticle(String articleId) {
        String url = UrlBuilder.appendParam(BBS_HOST + ARTICLE_GET_API, "articleId", articleId);
        ArticleDetailRequest tmpRequest = new ArticleDetailRequest(url,
                new Response.Listener<ArticleDetailRet>() {

                    @Override
                    public void onResponse(ArticleDetailRet response) {
                        // Only a status of 200 with data changes anything. A status of -551 shows
                        // the "article not exists" toast, and any other status is ignored without
                        // a message.
                        if (response.getStatus() == 200) {
                            if (response.getData() != null) {

                                // Fields are copied one by one into the existing object. Fields
                                // not copied here, such as the article id and the view count used
                                // by refreshTitles, keep their intent values.
                                Article netArticle = response.getData();
                                article.setCreatedUserId(netArticle.getCreatedUserId());
                                article.setCreatedNickname(netArticle.getCreatedNickname());
                                article.setContent(netArticle.getContent());
                                article.setPoemId(netArticle.getPoemId());
                                article.setCreatedPortrait(netArticle.getCreatedPortrait());
                                article.setCreatedSportrait(netArticle.getCreatedSportrait());
                                article.setCreatedTime(netArticle.getCreatedTime());
                                article.setPraise(netArticle.getPraise());
                                article.setComment(netArticle.getComment());
                                article.setPraiseStatus(netArticle.getPraiseStatus());
                                article.setAudio(netArticle.getAudio());
                                article.setTopicId(netArticle.getTopicId());
                                article.setTopicType(netArticle.getTopicType());

                                // Recomputes audioMode with the same rule as onCreate, since the
                                // audio path and topic type may have changed.
                                if (TextUtils.isEmpty(article.getAudio()) && article.getTopicType() != 4) {
                                    audioMode = false;
                                } else {
                                    audioMode = true;
                                }
                                // The poem id may only now be known, so the cache lookup is
                                // retried when no name is set yet.
                                if (TextUtils.isEmpty(poemName) && article.getPoemId() > 0) {
                                    PoemItem poemItem = poemCache.getPoem(article.getPoemId());
                                    if (poemItem != null && !TextUtils.isEmpty(poemItem.title)) {
                                        poemName = poemItem.title;
                                        refreshTitles();
                                    }
                                }
                                bindHeader();
                            }
                        } else if (response.getStatus() == -551) {
                            showToast(R.string.bbs_article_not_exists);
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        showToast(R.string.network_disabled);
                    }
                });
        // Caching is turned off, so each call fetches the article again.
        tmpRequest.setShouldCache(false);
        tmpRequest.setTag(requestTracker.tag);
        tmpRequest.addToQueue();
    }

    /**
     * Writes the article's author, portrait, time, content, titles, comment count and praise state
     * into the header views.
     */
    private void bindHeader() {
        headerHolder.nickname.setText(article.getCreatedNickname());

        ImageLoader.getInstance(getApplicationContext()).loadCircleImage(article.getCreatedPortrait(), headerHolder.portrait, R.drawable.ic_launcher);

        // A time of zero or less leaves the time view with whatever it showed before.
        if (article.getCreatedTime() > 0) {
            String content = DeviceUtils.formatTime(article.getCreatedTime(), getApplicationContext());
            headerHolder.time.setText(content);
        }
        headerHolder.content.setText(article.getContent());
        refreshTitles();
        headerHolder.commentCount.setText(String.valueOf(article.getComment()));

        Drawable drawable;
        if (article.getPraiseStatus() == 1) {
            drawable = getResources().getDrawable(R.drawable.poem_like_pressed);
        } else {
            drawable = getResources().getDrawable(R.drawable.poem_like_normal);
        }
        // setCompoundDrawables uses the drawable's own bounds, so the bounds must be set first or
        // the icon is not drawn at its size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        headerHolder.praiseCount.setCompoundDrawables(drawable, null, null, null);
        headerHolder.praiseCount.setText(String.valueOf(article.getPraise()));
    }

    /**
     * Builds both title texts from poemName, converted to traditional characters when that mode is
     * on. With an empty name the title bar keeps its old text, and the header line is built from
     * "".
     */
    private void refreshTitles() {
        String tmpName = "";
        if (!TextUtils.isEmpty(poemName)) {
            tmpName = poemName;
            if (traditionalMode) {
                tmpName = chineseConverter.toTraditional(tmpName);
            }

            String tmpTitle = getString(R.string.poem_name_article_ref);
            // Audio articles use their own title format string; both formats take the poem name as
            // their only argument.
            if (audioMode) {
                tmpTitle = getString(R.string.poem_name_article_audio_ref);
            }
            String format = String.format(tmpTitle, tmpName);
            poemNameText.setText(format);
        }

        // For a text article, the header line shows the poem name. For an audio article, the play
        // controls and content title become visible, the title shows the name, and the header line
        // shows the play count from article.getView().
        if (!audioMode) {
            String format = String.format(getString(R.string.poem_name_ref), tmpName);
            headerHolder.poemName.setText(format);
        } else {
            headerHolder.playLayout.setVisibility(View.VISIBLE);
            headerHolder.contentTitle.setVisibility(View.VISIBLE);
            headerHolder.contentTitle.setText(tmpName);

            String format = String.format(getString(R.string.record_play_count), article.getView());
            headerHolder.poemName.setText(format);
        }
    }

    /**
     * The dialog is built once per activity and reused. An empty nickname or parent id leaves the
     * dialog's previous reply target or parent untouched.
     */
    private void showCommentDialog(String refNickname, String parentId) {
        if (commentDialog == null) {
            commentDialog = new PoemCommentAddDialog(this, article.getArticleId());
        }
        if (!TextUtils.isEmpty(refNickname)) {
            commentDialog.setReplyTarget(refNickname);
        }
        if (!TextUtils.isEmpty(parentId)) {
            commentDialog.setParentCommentId(parentId);
        }

        // The listener is replaced on every call, so only one handler is ever attached to the
        // reused dialog.
        commentDialog.setCommentAddedListener(new PoemCommentAddDialog.CommentAddedListener() {
            @Override
            public void onCommentAdded(Comment comment) {
                if (comment != null && !TextUtils.isEmpty(comment.getCommentId())) {
                    // A newly posted comment goes to the front. When it is the only item, the
                    // adapter is set again, which replaces the one-row adapter that showNoData may
                    // have installed.
                    comments.addFirst(comment);
                    if (comments.size() == 1) {
                        articleList.setAdapter(commentAdapter);
                    } else {
                        commentAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
        commentDialog.show();
    }

    /**
     * The popup is created on first use with that first anchor view. The listener and button
     * visibility are applied again each time before it is shown.
     */
    private void showMoreMenu(View v) {
        if (moreMenu == null) {
            moreMenu = new VisitPoemSourcePopup(this, v);
        }
        moreMenu.setListener(new VisitPoemSourcePopup.Listener() {

            @Override
            public void onVisitSource() {
                openPoemDetail(article.getPoemId());
            }

            @Override
            public void onReportArticle() {
                reportArticle();
            }

            @Override
            public void onDeleteArticle() {
                confirmDelete();
            }
        });

        if (!openPoemFlag) {
            moreMenu.hideSourceButton();
        }
        if (isArticleOwner()) {
            moreMenu.showDeleteButton();
        }
        moreMenu.showPopup();
    }

    /**
     * Ownership means a logged-in user whose user id string equals the article's creator id.
     */
    private boolean isArticleOwner() {
        boolean ret = false;

        UserManager um = UserManager.getInstance(getApplicationContext());
        if (um.isLoggedIn()) {
            UserInfo userInfo = um.getUserInfo();
            if (userInfo != null && article != null && userInfo.getUserId().equals(article.getCreatedUserId())) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Requests one page of 10 comments unless that page number is already in loadedPages.
     * appendMode false replaces the current list, and true adds to its end.
     */
    private void loadComments(int pageNo, boolean appendMode) {
        if (requestTracker.loadedPages.indexOfKey(pageNo) < 0) {
            String url = UrlBuilder.appendParam(BBS_HOST + COMMENT_LIST_API, "articleId", article.getArticleId());
            url = UrlBuilder.appendParam(url, "pageNo", pageNo + "");
            url = UrlBuilder.appendParam(url, "pageSize", "10");

            // Final copies so the anonymous reply listener can read the page number and mode.
            final int tmpPageNo = pageNo;
            final boolean tmpAppendMode = appendMode;
            PoemArticleCommentRequest tmpRequest = new PoemArticleCommentRequest(url,
                    new Response.Listener<PoemArticleCommentRet>() {
                        @Override
                        public void onResponse(PoemArticleCommentRet response) {
                            if (response.getStatus() == 200) {
                                // The list is cleared only after a status-200 reply, so a failed
                                // refresh keeps the old comments on screen.
                                if (!tmpAppendMode) {
                                    comments.clear();
                                }
                                // An empty first page shows the no-data row and leaves pageNo and
                                // loadedPages unchanged, so the next refresh asks for page 1
                                // again.
                                if (tmpPageNo == 1 && (response.getData() == null || response.getData().isEmpty())) {
                                    showNoData();
                                } else {
                                    // Raises the activity's pageNo field, not the parameter of the
                                    // same name. Example: after reloadComments, page 1 succeeds,
                                    // pageNo becomes 2 and page 1 is recorded, so load-more
                                    // requests page 2. A non-empty reply for any page advances the
                                    // same way.
                                    PoemArticleDetailActivity.this.pageNo++;
                                    requestTracker.loadedPages.put(tmpPageNo, tmpPageNo);
                                    if (response.getData() != null && !response.getData().isEmpty()) {
                                        comments.addAll(response.getData());
                                    }
                                    // Page 1 sets the adapter again so the comment list replaces
                                    // any no-data adapter. Later pages only notify the existing
                                    // adapter.
                                    if (tmpPageNo == 1) {
                                        articleList.setAdapter(commentAdapter);
                                    } else {
                                        commentAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            // Every reply ends the refresh and the load-more, whatever its status.
                            articleList.stopRefresh();
                            articleList.stopLoadMore();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed request only ends the refresh and load-more indicators.
                            // pageNo and the list stay unchanged, so a retry asks for the same
                            // page.
                            articleList.stopRefresh();
                            articleList.stopLoadMore();
                        }
                    });
            tmpRequest.setTag(requestTracker.tag);
            tmpRequest.addToQueue();
        }
    }

    /**
     * Stops recording-mode audio, forgets which pages are loaded and requests page 1 in replace
     * mode.
     */
    private void reloadComments() {
        stopAudio();
        requestTracker.loadedPages.clear();
        pageNo = 1;
        loadComments(pageNo, false);
    }

    /**
     * Requests the page in pageNo, which the last successful reply advanced.
     */
    private void loadMoreComments() {
        loadComments(pageNo, true);
    }

    /**
     * Requires login. It sends a report of type 1 for this article id, and the reply only produces
     * a toast.
     */
    private void reportArticle() {
        if (!userManager.isLoggedIn()) {
            openLogin();
        } else {
            String url = UrlBuilder.appendParam(BBS_HOST + REPORT_ADD_API, "type", "1");
            url = UrlBuilder.appendParam(url, "sourceId", article.getArticleId());
            BasicSecondRequest tmpRequest = new BasicSecondRequest(url,
                    new Response.Listener<BasicResp>() {
                        @Override
                        public void onResponse(BasicResp response) {
                            // A null reply counts as a failure.
                            if (response != null && response.getStatus() == 200) {
                                showToast(R.string.bbs_report_success);
                            } else {
                                showToast(R.string.bbs_report_failed);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showToast(R.string.network_disabled);
                        }
                    });
            tmpRequest.setTag(requestTracker.tag);
            tmpRequest.addToQueue();
        }
    }

    /**
     * Asks for confirmation. On OK it sends the delete request, and on success it stops audio,
     * broadcasts the deleted id locally and closes the screen.
     */
    private void confirmDelete() {
        final ConfirmDialog2 dialog = new ConfirmDialog2(this);
        dialog.setTitle(R.string.bbs_delete_confirm);
        dialog.setOkText(R.string.yes);
        dialog.setCancelText(R.string.no);
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = UrlBuilder.appendParam(BBS_HOST + ARTICLE_DELETE_API, "articleId", article.getArticleId());
                BasicSecondRequest tmpRequest = new BasicSecondRequest(url,
                        new Response.Listener<BasicResp>() {
                            @Override
                            public void onResponse(BasicResp response) {
                                if (response.getStatus() == 200) {
                                    if (audioPlayer != null) {
                                        audioPlayer.setListener(null);
                                        stopAudio();
                                    }
                                    // Other screens listening on this local action receive the
                                    // article id, so they can drop the deleted article.
                                    Intent intent = new Intent("com.kk.poem.action.broadcast_delete_poem_article");
                                    intent.putExtra("param_poem_article_id", article.getArticleId());
                                    LocalBroadcastManager.getInstance(PoemArticleDetailActivity.this).sendBroadcast(intent);
                                    finish();
                                } else {
                                    showToast(R.string.bbs_delete_fail);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                showToast(R.string.network_disabled);
                            }
                        });
                tmpRequest.setTag(requestTracker.tag);
                tmpRequest.addToQueue();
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

    @Override
    public void onSuccess(int type, int state) {
        updatePraiseState(type);
    }

    @Override
    public void onFailure(int type) {
        if (type == Praisable.ACTION_PRAISE) {
            showToast(R.string.bbs_praise_failed);
        }
    }

    /**
     * Updates the status, icon and count locally without re-reading the server. Example: a count
     * of -1 on praise is raised to 0 and then becomes 1; a count of 0 on unpraise becomes -1 and
     * is clamped to 0. Any other state changes neither icon nor count.
     */
    private void updatePraiseState(int state) {
        int count = article.getPraise();
        Drawable drawable = null;

        if (state == Praisable.ACTION_PRAISE) {
            article.setPraiseStatus(1);
            drawable = getResources().getDrawable(R.drawable.poem_like_pressed);
            if (count < 0) {
                count = 0;
            }
            count++;
        } else if (state == Praisable.ACTION_UNPRAISE) {
            article.setPraiseStatus(0);
            drawable = getResources().getDrawable(R.drawable.poem_like_normal);
            count--;
            if (count < 0) {
                count = 0;
            }
        }
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            headerHolder.praiseCount.setCompoundDrawables(drawable, null, null, null);
        }
        article.setPraise(count);
        headerHolder.praiseCount.setText(String.valueOf(count));
        // The header views are set directly above; this call redraws the comment rows.
        commentAdapter.notifyDataSetChanged();
    }

    @Override
    public void update(Observable observable, Object data) {
        FontUtils.applyFont(getApplicationContext(), poemNameText, commentHintText, headerHolder.nickname, headerHolder.time, headerHolder.content, headerHolder.poemName, headerHolder.praiseCount, headerHolder.commentCount);
        SettingsNotifier.ThemeState tmpState = (SettingsNotifier.ThemeState) data;
        if (tmpState != null) {
            if (tmpState.getMode() == 1) {
                traditionalMode = true;
                applyChineseVariant(true);
            } else {
                traditionalMode = false;
                applyChineseVariant(false);
            }
        }
        // Resetting the adapter moves the list back to the top, so the first visible position is
        // saved first and restored when it is past the first row.
        int position = articleList.getFirstVisiblePosition();
        articleList.setAdapter(null);
        articleList.setAdapter(commentAdapter);
        if (position > 0) {
            articleList.setSelection(position);
        }
    }

    /**
     * Converts the text each view already shows rather than rebuilding it from the source data.
     * Only the title bar, the comment hint, the header content and the header poem line are
     * converted, and empty texts are skipped.
     */
    private void applyChineseVariant(boolean traditionalMode) {
        String tmpName = poemNameText.getText().toString();
        if (!TextUtils.isEmpty(tmpName)) {
            if (traditionalMode) {
                tmpName = chineseConverter.toTraditional(tmpName);
            } else {
                tmpName = chineseConverter.toSimplified(tmpName);
            }
            poemNameText.setText(tmpName);
        }
        tmpName = commentHintText.getText().toString();
        if (!TextUtils.isEmpty(tmpName)) {
            if (traditionalMode) {
                tmpName = chineseConverter.toTraditional(tmpName);
            } else {
                tmpName = chineseConverter.toSimplified(tmpName);
            }
            commentHintText.setText(tmpName);
        }
        tmpName = headerHolder.content.getText().toString();
        if (!TextUtils.isEmpty(tmpName)) {
            if (traditionalMode) {
                tmpName = chineseConverter.toTraditional(tmpName);
            } else {
                tmpName = chineseConverter.toSimplified(tmpName);
            }
            headerHolder.content.setText(tmpName);
        }
        tmpName = headerHolder.poemName.getText().toString();
        if (!TextUtils.isEmpty(tmpName)) {
            if (traditionalMode) {
                tmpName = chineseConverter.toTraditional(tmpName);
            } else {
                tmpName = chineseConverter.toSimplified(tmpName);
            }
            headerHolder.poemName.setText(tmpName);
        }
    }

    /**
     * Replaces the list adapter with a one-row adapter that always returns the same lazily
     * inflated no-data view.
     */
    private void showNoData() {
        if (noDataView == null) {
            noDataView = getLayoutInflater().inflate(R.layout.poem_article_nodata_view, null);
            TextView noDataText = (TextView) noDataView.findViewById(R.id.nodata_text);
            FontUtils.applyFont(this, noDataText);
        }
        articleList.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public Object getItem(int arg0) {
                // A null item means the item click handler ignores taps on the no-data row.
                return null;
            }

            @Override
            public long getItemId(int arg0) {
                return arg0;
            }

            @Override
            public View getView(int arg0, View arg1, ViewGroup arg2) {
                return noDataView;
            }
        });
    }

    /**
     * If the article has a positive poem id, only a loaded poem with that id and a title is taken.
     * Without a poem id, any loaded poem with a title sets the name.
     */
    private PoemCache.PoemListener poemCacheListener = new PoemCache.PoemListener() {
        @Override
        public void onPoemLoaded(int poemId, PoemItem poem) {
            if (article.getPoemId() > 0) {
                if (article.getPoemId() == poemId && poem != null && !TextUtils.isEmpty(poem.title)) {
                    poemName = poem.title;
                    refreshTitles();
                }
            } else {
                if (poem != null && !TextUtils.isEmpty(poem.title)) {
                    poemName = poem.title;
                    refreshTitles();
                }
            }
        }
    };

    /**
     * Checks the network first. On platform selection it lazily builds the uploader and a poster
     * template loaded once from the asset JSON with type 1, fills in this article's text, and
     * renders and shares it on a background task.
     */
    private void shareText(final String title, final String content, final String author) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showToast(R.string.network_disabled);
        } else {
            ShareDialog dialog = new ShareDialog(this);
            dialog.setListener(new ShareDialog.ShareSelectListener() {
                @Override
                public void onShareSelected(ShareHelper.SharePlatform platform) {
                    if (shareUploader == null) {
                        String shareTitle = getString(R.string.app_name);
                        String tempContent = getString(R.string.share_content);
                        shareUploader = new ShareUploader(PoemArticleDetailActivity.this, shareTitle, tempContent);
                        shareUploader.setListener(shareListener);
                    }

                    if (posterTemplate == null) {
                        Resources res = getResources();
                        AssetHelper assetHelper = new AssetHelper(res, getApplicationContext());
                        posterTemplate = new PosterTemplate(assetHelper, res);
                        String tempJson = DeviceUtils.readAssetText(PoemArticleDetailActivity.this, "template_article/template_article.json");
                        posterTemplate.loadTemplate(tempJson);
                        posterTemplate.setType(1);
                    }
                    // The content is set on every share, because the template is reused across
                    // selections.
                    posterTemplate.setContent(title, content, author);
                    ShareBitmapTask shareTask = new ShareBitmapTask(platform);
                    if (Build.VERSION.SDK_INT >= 11) {
                        // On API 11 and above the task runs on the serial executor, so overlapping
                        // shares render one at a time.
                        shareTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    } else {
                        shareTask.execute();
                    }
                    ErrorLogger.logEvent(PoemArticleDetailActivity.this, "poem_article_share_click");
                }
            });
            dialog.show();
        }
    }

    /**
     * Shares a web link built from the poem id and article id with the fixed share image instead
     * of a rendered poster. The network is checked before the dialog is shown.
     */
    private void shareRecite() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showToast(R.string.network_disabled);
        } else {
            ShareDialog dialog = new ShareDialog(this);
            dialog.setListener(new ShareDialog.ShareSelectListener() {
                @Override
                public void onShareSelected(ShareHelper.SharePlatform platform) {
                    String url = "http://static.sample-app.example/forum/recite/index.html?poemId=" + article.getPoemId() + "&articleId=" + article.getArticleId();
                    // Four of the branches build the same message: the poem name as the title, or
                    // the app name when there is no poem name, a description holding the author
                    // nickname, and the link passed separately.
                    if (platform == ShareHelper.SharePlatform.WEIXIN_CIRCLE) {
                        String title = getString(R.string.app_name);
                        if (!TextUtils.isEmpty(poemName)) {
                            title = poemName;
                        }
                        String content = String.format(getString(R.string.record_share_desc_text), article.getCreatedNickname());

                        shareHelper.share(platform, title, content, R.drawable.share_image, url);
                    } else if (platform == ShareHelper.SharePlatform.WEIXIN) {
                        String title = getString(R.string.app_name);
                        if (!TextUtils.isEmpty(poemName)) {
                            title = poemName;
                        }
                        String content = String.format(getString(R.string.record_share_desc_text), article.getCreatedNickname());

                        shareHelper.share(platform, title, content, R.drawable.share_image, url);
                    } else if (platform == ShareHelper.SharePlatform.SINA) {
                        // This branch appends the link to the text itself and passes an empty
                        // title and an empty link.
                        String content = String.format(getString(R.string.record_share_desc_text), article.getCreatedNickname())+ url;

                        shareHelper.share(platform, "", content, R.drawable.share_image, "");
                    } else if (platform == ShareHelper.SharePlatform.QZONE) {
                        String title = getString(R.string.app_name);
                        if (!TextUtils.isEmpty(poemName)) {
                            title = poemName;
                        }
                        String content = String.format(getString(R.string.record_share_desc_text), article.getCreatedNickname());

                        shareHelper.share(platform, title, content, R.drawable.share_image, url);
                    } else if (platform == ShareHelper.SharePlatform.QQ) {
                        String title = getString(R.string.app_name);
                        if (!TextUtils.isEmpty(poemName)) {
                            title = poemName;
                        }
                        String content = String.format(getString(R.string.record_share_desc_text), article.getCreatedNickname());

                        // This branch differs from the other title-and-link branches only in its
                        // image resource.
                        shareHelper.share(platform, title, content, R.drawable.share_image_qq, url);
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * Handles a play-button tap. It ignores articles without audio, takes the player into
     * recording mode, toggles pause or resume when the same audio is already playing, and
     * otherwise starts this audio if the network is available.
     */
    private void playArticle(PoemArticle article, int position) {
        if (article != null && !TextUtils.isEmpty(article.getAudio())) {
            // Playback that is not in recording mode is stopped before the player is switched to
            // recording mode for this screen.
            if (!audioPlayer.isRecording()) {
                if (audioPlayer.isPlaying()) {
                    audioPlayer.stop();
                }
                audioPlayer.setRecording(true);
            }
            // Attached on every tap, because onCreate may have skipped it while other playback was
            // running.
            audioPlayer.setListener(audioListener);

            if (audioPlayer.isPlaying()) {
                PoemPlayItem item = audioPlayer.getCurrentPoem();
                if (item != null) {
                    if (item.getSourcePath().equals(article.getAudio())) {
                        // For the same source, states 101 and 102 pause and state 103 resumes,
                        // each returning early. A different source is stopped, and the code falls
                        // through to start this one.
                        if (audioPlayer.getState() == 101 || audioPlayer.getState() == 102) {
                            pauseAudio();
                            return;
                        } else if (audioPlayer.getState() == 103) {
                            resumeAudio();
                            return;
                        }
                    } else {
                        stopAudio();
                    }
                }
            } else if (audioPlayer.getState() == 100) {
                return;
            }
            if (NetworkUtils.isNetworkAvailable(this)) {
                startAudio(article, position);
            } else {
                showToast(R.string.network_disabled);
            }
        }
    }

    /**
     * Clears the play list and queues a single item. The poem id comes from the activity's article
     * field, the audio path from the parameter, and the row position (-1 from the header) is
     * stored on the item.
     */
    private void startAudio(PoemArticle article, int position) {
        if (article != null && !TextUtils.isEmpty(article.getAudio())) {
            audioPlayer.setPlayList(new ArrayList<PoemPlayItem>(0));
            PoemPlayItem tmpPlayItem = new PoemPlayItem(this.article.getPoemId(), poemName,
                    article.getAudio(), false);
            tmpPlayItem.setPosition(position);
            audioPlayer.queuePoem(tmpPlayItem);
        }
    }

    /**
     * Like resume and stop below, this acts only while the player is in recording mode, so
     * playback started elsewhere in another mode is left alone.
     */
    private void pauseAudio() {
        if (audioPlayer != null && audioPlayer.isRecording()) {
            audioPlayer.pause();
        }
    }

    private void resumeAudio() {
        if (audioPlayer != null && audioPlayer.isRecording()) {
            audioPlayer.resume();
        }
    }

    private void stopAudio() {
        if (audioPlayer != null && audioPlayer.isRecording()) {
            audioPlayer.stop();
        }
    }

    private void openPoemDetail(int poemId) {
        Intent intent = new Intent(this, DetailActivity.class);
        intent.putExtra("_id", poemId);
        // Opens the poem detail with the read-update extra set to false.
        intent.putExtra("poem_param_update_read", false);
        startActivity(intent);
    }

    private void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // The extra flag tells the login screen how to close itself.
        intent.putExtra("bbs_param_login_close_flag", true);
        startActivity(intent);
    }

    /**
     * An empty user id does nothing. The current user's own id opens their profile with no network
     * check; any other user needs the network and gets the id plus the nickname when one is
     * present.
     */
    private void openUserInfo(String userId, String nickname) {
        if (!TextUtils.isEmpty(userId)) {
            UserInfo user = UserManager.getInstance(getApplicationContext()).getUserInfo();
            if (user != null && userId.equals(user.getUserId())) {
                Intent intent = new Intent(this, MineInfoActivity.class);
                startActivity(intent);
            } else {
                if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    showToast(R.string.network_disabled);
                } else {
                    Intent intent = new Intent(this, NetUserInfoActivity.class);
                    intent.putExtra("bbs_param_user_id", userId);
                    if (!TextUtils.isEmpty(nickname)) {
                        intent.putExtra("bbs_param_user_nickname", nickname);
                    }
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the observer registration from initViews, so SettingsNotifier no longer calls
        // update on this destroyed activity.
        SettingsNotifier.getInstance().deleteObserver(this);
    }

    @Override
    public void onBackPressed() {
        // An open comment dialog is closed first. Otherwise back is routed through the back
        // button's click, so its audio stop and listener cleanup run before finish.
        if (commentDialog != null && commentDialog.isShowing()) {
            commentDialog.dismiss();
        } else if (backButton != null) {
            backButton.performClick();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * View references for the list header, filled once in initViews and written by bindHeader,
     * refreshTitles, updatePraiseState and audioListener.
     */
    private class HeaderViewHolder {
        CircleImageView portrait;
        TextView nickname;
        TextView time;
        TextView contentTitle;
        TextView content;
        View playLayout;
        ImageView playButton;
        ProgressBar loadingProgress;
        TextView poemName;
        TextView praiseCount;
        TextView commentCount;
        ImageView shareButton;
    }

    /**
     * Per-row view references, stored as the tag of each recycled comment row.
     */
    private class CommentViewHolder {
        CircleImageView portrait;
        TextView nickname;
        TextView time;
        TextView content;
        ImageButton replyButton;
        TextView commentCount;
        TextView praiseCount;
    }

    /**
     * Reads the comments field directly, so callers change that list and then notify or set the
     * adapter again.
     */
    private class CommentAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getComment(position);
        }

        @Override
        public int getCount() {
            return comments.size();
        }

        public Comment getComment(int position) {
            return comments.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CommentViewHolder holder;
            // A new row is inflated only when no recycled view is given. The comment count is
            // hidden and the reply button is shown once at inflate time, since those never change
            // per row.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_poem_article, parent, false);
                holder = new CommentViewHolder();
                holder.portrait = (CircleImageView) convertView.findViewById(R.id.article_portrait);
                holder.nickname = (TextView) convertView.findViewById(R.id.article_nickname);
                holder.time = (TextView) convertView.findViewById(R.id.article_time);
                holder.commentCount = (TextView) convertView.findViewById(R.id.article_comment_count_btn);
                holder.commentCount.setVisibility(View.GONE);
                holder.praiseCount = (TextView) convertView.findViewById(R.id.article_praise_count_text);
                holder.replyButton = (ImageButton) convertView.findViewById(R.id.article_reply_btn);
                holder.replyButton.setVisibility(View.VISIBLE);
                holder.content = (TextView) convertView.findViewById(R.id.article_content);
                holder.replyButton.setImageResource(R.drawable.item_poem_article_reply);

                FontUtils.applyFont(getApplicationContext(), holder.nickname, holder.time, holder.commentCount, holder.praiseCount, holder.content);

                convertView.setTag(holder);
            } else {
                holder = (CommentViewHolder) convertView.getTag();
            }
            final Comment comment = getComment(position);

            holder.nickname.setText(comment.getCreatedNickname());

            // The small portrait is preferred; without it, a thumbnail suffix is added to the full
            // portrait URL.
            String url = comment.getCreatedSportrait();
            if (TextUtils.isEmpty(url)) {
                url = ImageLoader.addThumbnailSuffix(comment.getCreatedPortrait());
            }
            ImageLoader.getInstance(getApplicationContext()).loadCircleImage(url, holder.portrait, R.drawable.ic_launcher);

            String content = DeviceUtils.formatTime(comment.getCreatedTime(), getApplicationContext());
            holder.time.setText(content);

            // The praise count is hidden on every bind.
            holder.praiseCount.setVisibility(View.GONE);
            // Listeners are rebound on every bind because rows are recycled, and each one must
            // capture this row's comment.
            holder.portrait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    openUserInfo(comment.getCreatedUserId(), comment.getCreatedNickname());
                }
            });
            holder.nickname.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    openUserInfo(comment.getCreatedUserId(), comment.getCreatedNickname());
                }
            });

            //有参照评论者信息
            if (!TextUtils.isEmpty(comment.getRefNickname())) {
                // A reply is shown through the reference format with the referenced nickname and
                // the content. The whole formatted string is converted when traditional mode is
                // on.
                String format = getString(R.string.reference_comment);
                format = String.format(format, comment.getRefNickname(), comment.getContent());

                if (traditionalMode) {
                    format = chineseConverter.toTraditional(format);
                }
                holder.content.setText(format);
            } else {
                // Reuses the content variable that held the time text, now for the comment body.
                content = comment.getContent();
                if (traditionalMode) {
                    content = chineseConverter.toTraditional(content);
                }
                holder.content.setText(content);
            }

            holder.replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Replying to a comment needs login, and it targets that comment's author and
                    // comment id.
                    if (!userManager.isLoggedIn()) {
                        openLogin();
                    } else {
                        showCommentDialog(comment.getCreatedNickname(), comment.getCommentId());
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * Player events for any other audio source are ignored. For this article's audio, each event
     * first restores the play button and hides the spinner before the state is handled.
     */
    private DimensionListener audioListener = new DimensionListener() {

        @Override
        public void onPlayStateChanged(int state, int currentTime, int duration, int buffer,
                                       PoemPlayItem item) {
            if (item.getSourcePath().equals(article.getAudio())) {
                headerHolder.playButton.setVisibility(View.VISIBLE);
                headerHolder.loadingProgress.setVisibility(View.GONE);
                // States 99, 103 and 104 show the play icon. State 100 swaps the button for the
                // loading spinner, 101 shows the pause icon, and 106 shows a failure toast with
                // the play icon. Other states keep the button visible with its previous icon.
                switch (state) {
                    case 99:
                    case 104:
                        headerHolder.playButton.setImageResource(R.drawable.record_article_list_play_slt);
                        break;
                    case 100:
                        headerHolder.playButton.setVisibility(View.GONE);
                        headerHolder.loadingProgress.setVisibility(View.VISIBLE);
                        break;
                    case 101:
                        headerHolder.playButton.setImageResource(R.drawable.record_article_list_pause_slt);
                        break;
                    case 103:
                        headerHolder.playButton.setImageResource(R.drawable.record_article_list_play_slt);
                        break;
                    case 106:
                        showToast(R.string.poem_play_fail);
                        headerHolder.playButton.setImageResource(R.drawable.record_article_list_play_slt);
                        break;
                }
            }
        }
    };


    /**
     * Renders the poster image off the main thread, saves it, and hands the bitmap and file path
     * to shareUploader for the chosen platform.
     */
    private class ShareBitmapTask extends AsyncTask<Void, Void, ShareBitmapInfo> {
        private ShareHelper.SharePlatform shareChannel;

        public ShareBitmapTask(ShareHelper.SharePlatform platform) {
            this.shareChannel = platform;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background work, so the spinner covers the
            // rendering.
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected ShareBitmapInfo doInBackground(Void... params) {
            ShareBitmapInfo info = null;
            // Files go to the picture folder under the storage root, named by the current time to
            // the second with a .jpg ending, at quality 100. A failed save returns null.
            Bitmap bmp = posterTemplate.createBitmap();

            String savePath = StoragePaths.rootPath + "picture/";
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            String fileName = savePath + df.format(new Date()) + ".jpg";
            if (BitmapSaver.save(bmp, new File(fileName), 100)) {
                info = new ShareBitmapInfo();
                info.bit = bmp;
                info.filePath = fileName;
            }
            return info;
        }

        @Override
        protected void onPostExecute(ShareBitmapInfo result) {
            super.onPostExecute(result);
            // For the platform tested here the spinner stays up, and the shareListener callbacks
            // dismiss it later. All other platforms dismiss it now.
            if (progressDialog != null && shareChannel != ShareHelper.SharePlatform.QZONE) {
                progressDialog.dismiss();
            }
            // When the save failed, nothing is shared and no message is shown.
            if (result != null) {
                shareUploader.share(result.bit, result.filePath, shareChannel);
            }
        }
    }

    /**
     * Receives shareUploader progress. It shows the spinner on start and dismisses it on success
     * or failure, adding a toast on failure.
     */
    private ShareListener shareListener = new ShareListener() {

        @Override
        public void onStart(ShareHelper.SharePlatform platform) {
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        public void onSuccess(ShareHelper.SharePlatform platform) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onFailure(ShareHelper.SharePlatform platform) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Toast.makeText(PoemArticleDetailActivity.this, R.string.file_upload_fail, Toast.LENGTH_SHORT).show();
        }
    };
}
