/*
 * Shows one forum article with its author header, praise avatars and a paged comment list, and
 * lets the user reply, praise, share or report it. onCreate reads the Article and reply target
 * from the Intent, builds the views in initViews, fills them in bindArticleData, and may refetch
 * the article and bind it again. The list's refresh and load-more callbacks drive loadPraiseUsers
 * and loadComments; pageNo, the comments list and the reply fields are shared between those
 * callbacks, the item-click handler and sendComment. Praise results come back through
 * PraiseCallback, and sharing renders a poster in ShareImageTask before ShareUploader sends it.
 * Every Volley request carries requestHolder.tag so onDestroy can cancel them all.
 */
package com.kk.poem.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.kk.poem.R;
import com.kk.poem.account.UserInfo;
import com.kk.poem.account.UserManager;
import com.kk.poem.bean.ShareBitmapInfo;
import com.kk.poem.image.ImageLoader;
import com.kk.poem.image.RequestQueues;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.net.RequestHolder;
import com.kk.poem.net.netbean.Article;
import com.kk.poem.net.netbean.ArticleCommentListRet;
import com.kk.poem.net.netbean.ArticleCommentRet;
import com.kk.poem.net.netbean.ArticleDetailRet;
import com.kk.poem.net.netbean.BasicResp;
import com.kk.poem.net.netbean.Comment;
import com.kk.poem.net.netbean.FocusUserListRet;
import com.kk.poem.net.netbean.RelatedUser;
import com.kk.poem.net.netbean.Topic;
import com.kk.poem.net.request.ArticleCommentListRequest;
import com.kk.poem.net.request.ArticleCommentSecondRequest;
import com.kk.poem.net.request.ArticleDetailRequest;
import com.kk.poem.net.request.BasicSecondRequest;
import com.kk.poem.net.request.FocusUserListRequest;
import com.kk.poem.praise.Praisable;
import com.kk.poem.praise.PraiseCallback;
import com.kk.poem.praise.PraisePresenter;
import com.kk.poem.praise.ShareListener;
import com.kk.poem.praise.ShareUploader;
import com.kk.poem.util.AssetHelper;
import com.kk.poem.util.BitmapSaver;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.ShareHelper.SharePlatform;
import com.kk.poem.util.StoragePaths;
import com.kk.poem.util.UrlBuilder;
import com.kk.poem.view.CircleImageView;
import com.kk.poem.view.MultiListView;
import com.kk.poem.view.PosterTemplate;
import com.kk.poem.view.ReportArticlePopup;
import com.kk.poem.view.ShareDialog;
import com.kk.poem.view.SoftInputLinearLayout;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

@SuppressLint("NewApi")
public class BBSArticleDetailActivity extends BaseActivity
    implements View.OnClickListener, PraiseCallback, SoftInputLinearLayout.SoftInputSizeListener {

  private final static String TAG = "ArticleDetailActivity";
  private final static String ARTICLE_GET_API = "api/article/get.do";
  private final static String COMMENT_LIST_API = "api/comment/list.do";
  private final static String COMMENT_ADD_API = "api/comment/add.do";
  private final static String PRAISE_LIST_API = "api/article/praiseList.do";
  private final static String REPORT_ADD_API = "api/report/add.do";
  /**
   * Static, so it is shared by every instance in the process and measured only once; zero means it
   * has not been measured yet.
   */
  private static int cachedScreenWidth = 0;


  private ProgressDialog progressDialog;
  private ShareUploader shareManager;
  private PosterTemplate shareImageRenderer;
  private TextView topicTitleView;
  private EditText replyEdit;
  private MultiListView listView;
  private View noDataView;
  private HeadViewHolder headHolder;
  private CommentAdapter commentAdapter;
  private SoftInputLinearLayout softInputLayout;
  private ImageButton reportButton;
  private ReportArticlePopup morePopup;

  private UserManager accountManager;
  private Article article;
  /**
   * Backing list for CommentAdapter; new replies are inserted at the head with addFirst, and later
   * pages are appended at the tail.
   */
  private LinkedList<Comment> comments = new LinkedList<Comment>();

  /**
   * Comes from the Intent and decides whether the more-menu offers a way back to the parent topic.
   */
  private boolean topicOpen;
  /**
   * Trimmed text of the reply box, kept up to date by replyTextWatcher; this field, not the
   * EditText, is what sendComment posts.
   */
  private String replyText;
  /**
   * Id of the comment being answered; empty or null means the reply is a top-level comment on the
   * article.
   */
  private String replyToCommentId;
  private String replyToNickname;
  private String topicTitle;
  private ChineseConverter chineseConverter;
  private boolean useTraditional;
  private PraisePresenter praiseManager;
  /**
   * Holds the tag put on every request this screen sends, so onDestroy can cancel them as a group.
   */
  private RequestHolder requestHolder = new RequestHolder();
  /**
   * Last page requested from the comment list API, starting at 1; load-more increments it first
   * and a failed load-more rolls it back.
   */
  private int pageNo = 1;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.ac_bbs_article_detail);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // An incoming comment id and nickname open the screen already replying to that comment;
    // initViews sets the hint and shows the keyboard when both are present.
    replyToCommentId = getIntent().getStringExtra("bbs_param_comment_id");
    replyToNickname = getIntent().getStringExtra("bbs_param_comment_nickname");
    topicOpen = getIntent().getBooleanExtra("bbs_param_topic_open_flag", false);
    topicTitle = getIntent().getStringExtra("bbs_param_topic_title");
    article = getIntent().getParcelableExtra("bbs_param_article");
    // Everything below reads article fields, so without an article id the activity closes before
    // any view is built.
    if (article == null || TextUtils.isEmpty(article.getArticleId())) {
      finish();
      return;
    }

    chineseConverter = ChineseConverter.getInstance(getApplicationContext());
    try {
      chineseConverter.loadDictionary();
    } catch (IOException e) {
      // Element 0 of a fresh Throwable's trace is this method's frame, so the log entry records
      // the file and line where the dictionary load failed; the screen still continues with the
      // converter as it is.
      StackTraceElement[] stackTraces = new Throwable().getStackTrace();
      StackTraceElement firstTrace = stackTraces[0];
      ErrorLogger.logError(firstTrace.getFileName() + ":" + firstTrace.getLineNumber(), e.toString());
    }

    // Decides once per creation whether article and comment text is run through the converter's
    // toTraditional.
    if (NetworkUtils2.isTraditionalChinese(getApplicationContext())) {
      useTraditional = true;
    } else {
      useTraditional = false;
    }

    accountManager = UserManager.getInstance(getApplicationContext());

    // initViews must run before bindArticleData because binding writes into headHolder and
    // topicTitleView, which initViews creates.
    initViews();
    ActivityTracker.track(this);

    bindArticleData();

    // A flag of 1 means the Intent's copy of the article is to be refetched; loadArticle replaces
    // the field and binds again when the response arrives.
    if (article.getShouldLoadFromNetwork() == 1) {
      loadArticle(article.getArticleId());
    }
    // onCreate never requests comments directly; refreshComments runs from the OnRefreshListener
    // registered in initViews, and that is what loads the praise avatars and the first page.
    listView.startRefresh();
  }

  private TextWatcher replyTextWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
      // Whitespace-only input is stored as an empty string, so sendComment treats it as nothing to
      // send.
      if (editable.toString().trim().length() > 0) {
        replyText = editable.toString().trim();
      } else {
        replyText = "";
      }
    }
  };

  private void initViews() {
    findViewById(R.id.image_back).setOnClickListener(this);

    softInputLayout = (SoftInputLinearLayout) findViewById(R.id.softInput_linearLayout);
    softInputLayout.setOnSoftInputSizeChangedListener(this);

    topicTitleView = (TextView) findViewById(R.id.bbs_topic_title);
    listView = (MultiListView) findViewById(R.id.bbs_article_detail_list);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The null check skips rows that carry no Comment; a real comment becomes the reply target
        // and its author's nickname is shown in the input hint.
        Comment comment = (Comment) adapterView.getItemAtPosition(i);
        if (comment != null) {
          replyToCommentId = comment.getCommentId();
          String hint = String.format(getString(R.string.reply_comment),
              comment.getCreatedNickname());
          replyEdit.setHint(hint);
          showKeyboard();
        }
      }
    });
    listView.setOnRefreshListener(new MultiListView.OnRefreshListener() {
      @Override
      public void onRefresh() {
        refreshComments();
      }

      @Override
      public void onLoadMore() {
        loadMoreComments();
      }
    });

    headHolder = new HeadViewHolder();
    View headView = getLayoutInflater().inflate(R.layout.bbs_article_comment_headview, null);
    headHolder.portraitView = (CircleImageView) headView.findViewById(R.id.bbs_article_comment_head_portrait);
    headHolder.portraitView.setOnClickListener(this);
    headHolder.nicknameView = (TextView) headView.findViewById(R.id.bbs_article_comment_head_nickname);
    headHolder.timeView = (TextView) headView.findViewById(R.id.bbs_article_comment_head_time);
    headHolder.imageView = (NetworkImageView) headView.findViewById(R.id.bbs_article_comment_head_img);
    headHolder.contentView = (TextView) headView.findViewById(R.id.bbs_article_comment_head_content);
    // setTextIsSelectable needs API 11, so older devices keep the content text non-selectable.
    if (Build.VERSION.SDK_INT >= 11) {
      headHolder.contentView.setTextIsSelectable(true);
    }
    headHolder.commentCountView = (TextView) headView.findViewById(R.id.bbs_article_comment_comment_count);
    headHolder.praiseCountView = (TextView) headView.findViewById(R.id.bbs_article_comment_praise_count);
    headHolder.shareButton = (ImageView) headView.findViewById(R.id.bbs_article_comment_share_btn);
    headHolder.focusLayout = (LinearLayout) headView.findViewById(R.id.bbs_article_comment_focus_bg);
    headHolder.focusLayout.setOnClickListener(this);
    headHolder.focusListLayout = (LinearLayout) headView.findViewById(R.id.bbs_article_comment_focus_list);
    // bind events
    headHolder.praiseCountView.setOnClickListener(this);
    headHolder.shareButton.setOnClickListener(this);
    // bind data
    if (article.getTopicType() == 1) {
      headHolder.shareButton.setVisibility(View.GONE);
    }
    // A zero or negative created time leaves the time view empty instead of formatting an invalid
    // timestamp.
    if (article.getCreatedTime() > 0) {
      String createdTimeText = DeviceUtils.formatTime(
          article.getCreatedTime(), getApplicationContext());
      headHolder.timeView.setText(createdTimeText);
    }
    if (TextUtils.isEmpty(article.getImg())) {
      headHolder.imageView.setVisibility(View.GONE);
    }
    headHolder.commentCountView.setText(String.valueOf(article.getComment()));
    Drawable praiseDrawable;
    if (article.getPraiseStatus() == 1) {
      praiseDrawable = getResources().getDrawable(R.drawable.poem_like_pressed);
    } else {
      praiseDrawable = getResources().getDrawable(R.drawable.poem_like_normal);
    }
    // setCompoundDrawables draws nothing unless the drawable has bounds, so they are set to its
    // own minimum size first.
    praiseDrawable.setBounds(0, 0, praiseDrawable.getMinimumWidth(), praiseDrawable.getMinimumHeight());
    headHolder.praiseCountView.setCompoundDrawables(praiseDrawable, null, null, null);
    headHolder.praiseCountView.setText(String.valueOf(article.getPraise()));

    // 添加头部评论view
    listView.addHeaderView(headView);

    // The adapter is attached once here, but showEmptyView can later swap in a one-row placeholder
    // adapter, which is why loadComments and sendComment set commentAdapter again.
    commentAdapter = new CommentAdapter();
    listView.setAdapter(commentAdapter);
    // add comment reply input
    replyEdit = (EditText) findViewById(R.id.bbs_article_reply_edit);
    replyEdit.addTextChangedListener(replyTextWatcher);
    TextView replyButton = (TextView) findViewById(R.id.bbs_article_reply_btn);
    replyButton.setOnClickListener(this);
    if (!TextUtils.isEmpty(replyToCommentId) && !TextUtils.isEmpty(replyToNickname)) {
      String hint = String.format(getString(R.string.reply_comment),
          replyToNickname);
      replyEdit.setHint(hint);
      showKeyboard();
    }

    reportButton = (ImageButton) findViewById(R.id.report_topic_btn);
    reportButton.setOnClickListener(this);

    // Built once and shared by ShareImageTask and shareListener, which show and dismiss it around
    // rendering and uploading.
    progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
    progressDialog.setMessage(getResources().getString(R.string.info_querying));
    progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(true);
    progressDialog.setCanceledOnTouchOutside(false);

    FontUtils.applyFont(getApplicationContext(), topicTitleView, headHolder.nicknameView, headHolder.timeView,
        headHolder.contentView, headHolder.commentCountView, headHolder.praiseCountView, replyEdit, replyButton);
  }

  /**
   * Writes the current article field into the title bar and header, so it can run again after
   * loadArticle swaps in the fetched article.
   */
  private void bindArticleData() {
    // The title text is the author nickname followed by a suffix chosen by topic type; with no
    // nickname the title view keeps its previous text.
    if (!TextUtils.isEmpty(article.getCreatedNickname())) {
      String format = null;
      if (article.getTopicType() == 1) {
        format = getString(R.string.bbs_poetry_article_sub);
      } else {
        format = getString(R.string.bbs_article_comment_sub);
      }
      topicTitleView.setText(article.getCreatedNickname() + format);
    }
    headHolder.nicknameView.setText(article.getCreatedNickname());
    if (article.getCreatedTime() > 0) {
      String createdTimeText = DeviceUtils.formatTime(
          article.getCreatedTime(), getApplicationContext());
      headHolder.timeView.setText(createdTimeText);
    }
    String content = article.getContent();
    if (useTraditional) {
      content = chineseConverter.toTraditional(content);
    }
    headHolder.contentView.setText(content);
    headHolder.commentCountView.setText(String.valueOf(article.getComment()));
    Drawable praiseDrawable;
    if (article.getPraiseStatus() == 1) {
      praiseDrawable = getResources().getDrawable(R.drawable.poem_like_pressed);
    } else {
      praiseDrawable = getResources().getDrawable(R.drawable.poem_like_normal);
    }
    praiseDrawable.setBounds(0, 0, praiseDrawable.getMinimumWidth(), praiseDrawable.getMinimumHeight());
    headHolder.praiseCountView.setCompoundDrawables(praiseDrawable, null, null, null);
    headHolder.praiseCountView.setText(String.valueOf(article.getPraise()));
    String portrait = ImageLoader.addThumbnailSuffix(article.getCreatedPortrait());
    ImageLoader.getInstance(getApplicationContext()).loadCircleImage(portrait,
        headHolder.portraitView, R.drawable.ic_launcher);
    if (!TextUtils.isEmpty(article.getImg())) {
      headHolder.imageView.setVisibility(View.VISIBLE);
      // The width is read once and cached in the static field; if the device reports zero or less
      // the image keeps its layout size.
      if (cachedScreenWidth <= 0) {
        cachedScreenWidth = DeviceUtils.getScreenWidth(this);
      }
      if (cachedScreenWidth > 0) {
        // The picture spans the screen width minus 40dp and keeps a 4:3 ratio; for example a
        // 1080px screen at density 3 gives 1080 - 120 = 960px wide and 960 * 3 / 4 = 720px high.
        int picWidth = (int) (cachedScreenWidth - DeviceUtils.dpToPx(getApplicationContext(), 40));
        int picHeight = picWidth * 3 / 4;
        if (picWidth > 0 && picHeight > 0) {

          LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headHolder.imageView.getLayoutParams();
          // When the view has no layout params yet, new ones are created with the computed size
          // before the size is applied.
          if (lp == null) {
            lp = new LinearLayout.LayoutParams(picWidth, picHeight);
          }
          lp.width = picWidth;
          lp.height = picHeight;
          headHolder.imageView.setLayoutParams(lp);
        }
      }
      // The thumbnail is requested at the full cached screen width, not at the smaller picWidth
      // used for the view.
      String url = ImageLoader.addSizedThumbnailSuffix(article.getImg(), cachedScreenWidth);
      ImageLoader.getInstance(getApplicationContext()).loadNetworkImage(url, headHolder.imageView, R.drawable.bbs_loading_img_shanzi);
    } else {
      headHolder.imageView.setVisibility(View.GONE);
    }
  }

  // -----------------//
  // async loadings //
  // ----------------//

  private void loadArticle(String articleId) {
    // Fetches the full article; status 200 with data rebinds the header, -551 shows the
    // article-not-exists message, and any other status is ignored.
    String url = UrlBuilder.appendParam("http://bbs.example/" + ARTICLE_GET_API, "articleId", articleId);
    ArticleDetailRequest request = new ArticleDetailRequest(url, new Response.Listener<ArticleDetailRet>() {
      @Override
      public void onResponse(ArticleDetailRet articleDetailRet) {
        if (articleDetailRet.getStatus() == 200) {
          if (articleDetailRet.getData() != null) {
            article = articleDetailRet.getData();
            bindArticleData();
          }
        } else if (articleDetailRet.getStatus() == -551) {
          // Article not exists
          showToast(R.string.bbs_article_not_exists);
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError volleyError) {
        showToast(R.string.network_disabled);
      }
    });
    // Caching is turned off so each request reflects the current article on the server.
    request.setShouldCache(false);
    request.setTag(requestHolder.tag);
    request.addToQueue();
  }

  /**
   * Requests only the first page of 10 praising users; the header shows them as avatars and
   * tapping the row opens the full list in ArticlePraiseListActivity.
   */
  private void loadPraiseUsers() {
    String url = UrlBuilder.appendParam("http://bbs.example/" + PRAISE_LIST_API, "articleId", article.getArticleId());
    url = UrlBuilder.appendParam(url, "pageNo", "1");
    url = UrlBuilder.appendParam(url, "pageSize", "10");
    FocusUserListRequest request = new FocusUserListRequest(url, new Response.Listener<FocusUserListRet>() {
      @Override
      public void onResponse(FocusUserListRet focusUserListRet) {
        if (focusUserListRet.getData() != null && focusUserListRet.getData().size() > 0) {
          headHolder.focusLayout.setVisibility(View.VISIBLE);
          // Old avatars are removed first, so a refresh replaces the row instead of adding a
          // second set.
          headHolder.focusListLayout.removeAllViews();
          for (RelatedUser user : focusUserListRet.getData()) {
            CircleImageView im = new CircleImageView(getApplicationContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                (int) DeviceUtils.dpToPx(getApplicationContext(), 34), (int) DeviceUtils.dpToPx(getApplicationContext(), 34));
            // The margin is 10 raw pixels, while the avatar size of 34 is converted from dp.
            lp.rightMargin = 10;
            im.setLayoutParams(lp);
            // A non-empty small-portrait URL is used as it is; otherwise a thumbnail suffix is
            // added to the full portrait URL.
            String url = !TextUtils.isEmpty(user.getSportrait()) ? user.getSportrait() : ImageLoader.addThumbnailSuffix(user.getPortrait());
            ImageLoader.getInstance(getApplicationContext()).loadCircleImage(url,
                im, R.drawable.ic_launcher);
            headHolder.focusListLayout.addView(im);
          }
        } else {
          // An empty list, or a failed request below, hides the whole praise row.
          headHolder.focusLayout.setVisibility(View.GONE);
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError volleyError) {
        headHolder.focusLayout.setVisibility(View.GONE);
      }
    });
    request.setTag(requestHolder.tag);
    request.addToQueue();
  }

  /**
   * Loads one page of 10 comments; append false replaces the list and append true adds to its end,
   * and both paths stop the list's refresh and load-more indicators.
   */
  private void loadComments(final int page, final boolean append) {
    String postUrl = UrlBuilder.appendParam(
        "http://bbs.example/" + COMMENT_LIST_API, "articleId", article.getArticleId());
    postUrl = UrlBuilder.appendParam(postUrl, "pageNo", page + "");
    postUrl = UrlBuilder.appendParam(postUrl, "pageSize", "10");

    ArticleCommentListRequest request = new ArticleCommentListRequest(postUrl,
        new Response.Listener<ArticleCommentListRet>() {
          @Override
          public void onResponse(final ArticleCommentListRet articleCommentListRet) {
            // The old list is cleared before the response is checked, so a refresh whose first
            // page is empty also empties comments before the empty view appears.
            if (!append) {
              comments.clear();
            }

            // 第一页请求无任何响应
            if (page == 1 && articleCommentListRet != null &&
                (articleCommentListRet.getData() == null ||
                    articleCommentListRet.getData().isEmpty())) {
              listView.stopRefresh();
              listView.stopLoadMore();
              // show empty data view
              showEmptyView();
            } else {
              if (articleCommentListRet != null &&
                  articleCommentListRet.getData() != null &&
                  !articleCommentListRet.getData().isEmpty()) {
                //append comments
                comments.addAll(articleCommentListRet.getData());
              }

              // Page 1 sets commentAdapter again because showEmptyView may have replaced it; later
              // pages only notify the adapter that is already attached.
              if (page == 1) {
                listView.setAdapter(commentAdapter);
              } else {
                commentAdapter.notifyDataSetChanged();
              }
              listView.stopRefresh();
              listView.stopLoadMore();
            }
          }
        }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError volleyError) {
        // show error tip
        showToast(R.string.network_disabled);
        // A failed load-more gives its page number back only if no newer request has changed
        // pageNo; for example if page 3 fails, pageNo returns to 2 and the next load-more asks for
        // page 3 again.
        if (append && pageNo == page) {
          pageNo = page - 1;
        }
        listView.stopRefresh();
        listView.stopLoadMore();
      }
    });
    request.setShouldCache(false);
    request.setTag(requestHolder.tag);
    request.addToQueue();
  }

  /**
   * Checks run in order: empty content returns quietly, then no network shows a toast, then a
   * logged-out user is sent to login, so nothing is posted without a session.
   */
  private void sendComment(final String refId, final String content) {
    if (TextUtils.isEmpty(content)) {
      return;
    }

    if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
      showToast(R.string.network_disabled);
      return;
    }

    if (!accountManager.isLoggedIn()) {
      openLogin();
      return;
    }

    // A null or empty reply target is sent as an empty commentId parameter.
    String commentId = refId;
    if (TextUtils.isEmpty(commentId)) {
      commentId = "";
    }

    String url = UrlBuilder.appendParam(
        "http://bbs.example/" + COMMENT_ADD_API, "articleId", article.getArticleId());
    url = UrlBuilder.appendParam(url, "commentId", commentId);
    url = UrlBuilder.appendParam(url, "content", content);

    ArticleCommentSecondRequest request = new ArticleCommentSecondRequest(url,
        new Response.Listener<ArticleCommentRet>() {
          @Override
          public void onResponse(ArticleCommentRet articleCommentRet) {
            // Each known status has its own handling: -597 opens login, 200 is success, -549 and
            // -530 show the duplicate and length messages; any other status shows the server
            // message or a generic failure.
            if (articleCommentRet.getStatus() == -597) {
              openLogin();
            } else if (articleCommentRet.getStatus() == 200) {
              Toast.makeText(getApplicationContext(), R.string.comment_success, Toast.LENGTH_SHORT).show();

              // 清空状态
              replyToCommentId = "";
              replyText = "";
              replyEdit.setText("");
              replyEdit.setHint(R.string.bbs_input_comment_hint);

              Comment newComment = null;
              if (articleCommentRet.getData() != null) {
                newComment = articleCommentRet.getData().getVo();
              }
              // A returned comment with an id is shown at the top of the list without refetching
              // the page.
              if (newComment != null && !TextUtils.isEmpty(newComment.getCommentId())) {
                // insert comment
                comments.addFirst(newComment);
                // A size of 1 means the list was empty and may be showing the placeholder adapter,
                // so commentAdapter is attached again instead of just notified.
                if (comments.size() == 1) {
                  listView.setAdapter(commentAdapter);
                } else {
                  commentAdapter.notifyDataSetChanged();
                }
              }
            } else if (articleCommentRet.getStatus() == -549) {
              showToast(R.string.comment_fail_duplicate);
            } else if (articleCommentRet.getStatus() == -530) {
              showToast(R.string.comment_content_length_limit);
            } else if (!TextUtils.isEmpty(articleCommentRet.getMessage())) {
              showToast(articleCommentRet.getMessage());
            } else {
              showToast(R.string.comment_fail_3);
            }
          }
        }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError volleyError) {
        showToast(R.string.network_disabled);
      }
    });
    request.setTag(requestHolder.tag);
    request.addToQueue();
  }

  /**
   * Reports the article with type 1 and its id as sourceId; only status 200 counts as success, and
   * a null response shows the failure message.
   */
  private void reportArticle() {
    String url = UrlBuilder.appendParam("http://bbs.example/" + REPORT_ADD_API, "type", "1");
    url = UrlBuilder.appendParam(url, "sourceId", article.getArticleId());
    BasicSecondRequest request = new BasicSecondRequest(url, new Response.Listener<BasicResp>() {
      @Override
      public void onResponse(BasicResp basicResp) {
        if (basicResp != null && basicResp.getStatus() == 200) {
          showToast(R.string.bbs_report_success);
        } else {
          showToast(R.string.bbs_report_failed);
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError volleyError) {
        showToast(R.string.network_disabled);
      }
    });
    request.setTag(requestHolder.tag);
    request.addToQueue();
  }


  /**
   * Refresh reloads the praise avatars and restarts paging at page 1, replacing the list.
   */
  private void refreshComments() {
    loadPraiseUsers();
    pageNo = 1;
    loadComments(pageNo, false);
  }

  /**
   * pageNo is advanced before the request, and loadComments rolls it back if the request fails.
   */
  private void loadMoreComments() {
    pageNo++;
    loadComments(pageNo, true);
  }

  private void showEmptyView() {
    if (noDataView == null) {
      // The placeholder view is inflated once and reused by every later empty result.
      noDataView = getLayoutInflater().inflate(R.layout.poem_article_nodata_view, null);
      TextView tip = (TextView) noDataView.findViewById(R.id.nodata_text);
      FontUtils.applyFont(this, tip);
      tip.setText(R.string.bbs_article_comment_empty);
    }
    // A one-row adapter replaces commentAdapter to show the placeholder; its getItem returns null,
    // so tapping that row starts no reply.
    listView.setAdapter(new BaseAdapter() {
      @Override
      public int getCount() {
        return 1;
      }

      @Override
      public Object getItem(int i) {
        return null;
      }

      @Override
      public long getItemId(int i) {
        return i;
      }

      @Override
      public View getView(int i, View view, ViewGroup viewGroup) {
        return noDataView;
      }
    });
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.image_back:
        finish();
        break;
      case R.id.bbs_article_reply_btn:
        // The keyboard is hidden before sending, so it closes even when sendComment returns early.
        hideKeyboard();
        sendComment(replyToCommentId, replyText);
        break;
      case R.id.bbs_article_comment_praise_count:
        // do praise
        if (praiseManager == null) {
          praiseManager = new PraisePresenter(getApplicationContext());
        }
        praiseManager.setCallback(this);
        // The current praise status decides the action: a praised article is unpraised, anything
        // else is praised.
        if (article.getPraiseStatus() == 1) {
          // can cancel praise
          praiseManager.praise(article.getArticleId(), Praisable.ACTION_UNPRAISE, -1);
        } else {
          praiseManager.praise(article.getArticleId(), Praisable.ACTION_PRAISE, -1);
        }
        break;
      case R.id.bbs_article_comment_share_btn:
        shareArticle(topicTitle, article.getContent(), article.getCreatedNickname());
        break;
      case R.id.bbs_article_comment_focus_bg:
        openPraiseList(article.getArticleId());
        break;
      case R.id.report_topic_btn:
        showMoreMenu(view);
        break;
      case R.id.bbs_article_item_portrait:
        openUserInfo(article.getCreatedUserId(), article.getCreatedNickname(), article.getCreatedPortrait());
        break;
    }
  }

  private void showMoreMenu(View anchorView) {
    // The popup is created once with the first anchor; its back-to-topic item and listener are set
    // again on every show.
    if (morePopup == null) {
      morePopup = new ReportArticlePopup(this, anchorView);
    }
    if (topicOpen) {
      morePopup.setBackToTopicVisible(true);
    } else {
      morePopup.setBackToTopicVisible(false);
    }
    morePopup.setListener(new ReportArticlePopup.ReportPopupListener() {
      @Override
      public void onBackToTopic() {
        openTopicPage();
      }

      @Override
      public void onReport() {
        reportArticle();
      }
    });
    morePopup.show();
  }

  @Override
  public void onSoftInputSizeChanged(int w, int h, int oldw, int oldh) {
    // A taller layout than before, with a real previous size, is taken as the input area
    // reopening; if the reply text is empty the reply target and hint are dropped so a stale reply
    // target is not reused.
    if (h > oldh && oldw > 0 && oldh > 0) {
      // 输入框被清空后重新获取foucs，清空状态
      if (TextUtils.isEmpty(replyText)) {
        replyToCommentId = "";
        if (replyEdit != null) {
          replyEdit.setHint(R.string.bbs_input_comment_hint);
        }
      }
    }
  }

  @Override
  public void onSuccess(int action, int from) {
    updatePraiseState(action);
  }

  @Override
  public void onFailure(int action) {
    // Only a failed praise shows a message; a failed unpraise is silent and leaves the displayed
    // state unchanged.
    if (action == Praisable.ACTION_PRAISE) {
      showToast(R.string.bbs_praise_failed);
    }
  }

  /**
   * Changes the local count and icon to match the action without asking the server again.
   */
  private void updatePraiseState(int action) {
    int curCount = article.getPraise();
    Drawable praiseDrawable = null;
    if (action == Praisable.ACTION_PRAISE) {
      // add count
      article.setPraiseStatus(1);
      praiseDrawable = getResources().getDrawable(R.drawable.poem_like_pressed);
      // Praise clamps a negative count to zero before adding, so -1 becomes 1; unpraise subtracts
      // first and then clamps, so 0 stays 0.
      curCount = curCount >= 0 ? curCount : 0;
      curCount++;
    } else if (action == Praisable.ACTION_UNPRAISE) {
      article.setPraiseStatus(0);
      praiseDrawable = getResources().getDrawable(R.drawable.poem_like_normal);
      curCount--;
      curCount = curCount >= 0 ? curCount : 0;
    }
    if (praiseDrawable != null) {
      praiseDrawable.setBounds(0, 0, praiseDrawable.getMinimumWidth(), praiseDrawable.getMinimumHeight());
      headHolder.praiseCountView.setCompoundDrawables(praiseDrawable, null, null, null);
    }
    article.setPraise(curCount);
    headHolder.praiseCountView.setText(String.valueOf(curCount));
    if (commentAdapter != null) {
      commentAdapter.notifyDataSetChanged();
    }
  }


  /**
   * Renders the share poster off the main thread, saves it as a JPEG and then hands the bitmap and
   * file path to shareManager.
   */
  private class ShareImageTask extends AsyncTask<Void, Void, ShareBitmapInfo> {
    private SharePlatform shareChannel;

    public ShareImageTask(SharePlatform channel) {
      this.shareChannel = channel;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      if (progressDialog != null) progressDialog.show();
    }

    @Override
    protected ShareBitmapInfo doInBackground(Void... infoList) {
      // build share
      Bitmap finalBitmap = shareImageRenderer.createBitmap();
      // The file name is the current time to the second under the storage root's picture folder,
      // for example picture/2000-01-01-12-30-05.jpg.
      final String IMG_DIR = StoragePaths.rootPath + "picture/";
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
      String fileName = IMG_DIR + dateFormat.format(new Date()) + ".jpg";
      // If saving fails the task returns null and onPostExecute shares nothing.
      if (BitmapSaver.save(finalBitmap, new File(fileName),
          100)) {
        ShareBitmapInfo resultInfo = new ShareBitmapInfo();
        resultInfo.bit = finalBitmap;
        resultInfo.filePath = fileName;
        return resultInfo;
      }
      return null;
    }

    @Override
    protected void onPostExecute(ShareBitmapInfo resultInfo) {
      super.onPostExecute(resultInfo);
      // For QZONE the dialog is left showing here; shareListener's onSuccess or onFailure is what
      // dismisses it.
      if (progressDialog != null && shareChannel != SharePlatform.QZONE) {
        progressDialog.dismiss();
      }
      if (resultInfo != null) {
        shareManager.share(resultInfo.bit, resultInfo.filePath, shareChannel);
      }
    }
  }

  /**
   * Shows the shared progress dialog while the upload runs and dismisses it on both outcomes,
   * adding a toast on failure.
   */
  private ShareListener shareListener = new ShareListener() {
    @Override
    public void onStart(SharePlatform sharePlatform) {
      if (progressDialog != null) {
        progressDialog.show();
      }
    }

    @Override
    public void onSuccess(SharePlatform platform) {
      // dismiss dialog
      if (progressDialog != null) {
        progressDialog.dismiss();
      }
    }

    @Override
    public void onFailure(SharePlatform sharePlatform) {
      if (progressDialog != null) {
        progressDialog.dismiss();
      }
      Toast.makeText(BBSArticleDetailActivity.this,
          R.string.file_upload_fail, Toast.LENGTH_SHORT).show();
    }
  };

  /**
   * The network is checked before the platform dialog opens; the platform choice then creates the
   * uploader and renderer on first use.
   */
  private void shareArticle(final String topicTitle, final String content, final String author) {
    if (!NetworkUtils.isNetworkAvailable(this)) {
      showToast(R.string.network_disabled);
      return;
    }
    ShareDialog dialog = new ShareDialog(this);
    dialog.setListener(new ShareDialog.ShareSelectListener() {
      @Override
      public void onShareSelected(SharePlatform sharePlatform) {
        if (shareManager == null) {
          String appName = getString(R.string.app_name);
          String intro = getString(R.string.share_content);
          shareManager = new ShareUploader(BBSArticleDetailActivity.this, appName, intro);
          shareManager.setListener(shareListener);
        }

        // The poster template is read from assets and loaded once; each share only sets new title,
        // content and author on the same renderer.
        if (shareImageRenderer == null) {
          Resources res = getResources();
          AssetHelper assetHelper = new AssetHelper(res, getApplicationContext());
          shareImageRenderer = new PosterTemplate(assetHelper, res);
          String templateJson = DeviceUtils.readAssetText(BBSArticleDetailActivity.this, "template_article/template_article.json");
          shareImageRenderer.loadTemplate(templateJson);
          shareImageRenderer.setType(0);
        }
        shareImageRenderer.setContent(topicTitle, content, author);
        ShareImageTask task = new ShareImageTask(sharePlatform);
        // On API 11 and up the task is put on the serial executor, so several share tasks run one
        // after another on the shared renderer.
        if (Build.VERSION.SDK_INT >= 11) {
          task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
          task.execute();
        }
        ErrorLogger.logEvent(BBSArticleDetailActivity.this, "bbs_article_share_click");
      }
    });
    dialog.show();
  }

  private void hideKeyboard() {
    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    inputMethodManager.hideSoftInputFromWindow(replyEdit.getWindowToken(), 0);
  }

  private void showKeyboard() {
    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    // This toggles the soft input rather than only showing it, then moves focus to the reply box.
    inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    replyEdit.requestFocus();
  }

  /**
   * Builds a Topic from the article's topic fields with the reload flag set to 1, so the opened
   * page fetches the full topic; type 1 goes to the poetry view.
   */
  private void openTopicPage() {
    if (article != null) {
      Topic parentTopic = new Topic();
      parentTopic.setTopicId(article.getTopicId());
      parentTopic.setTitle(article.getTopicTitle());
      parentTopic.setType(article.getTopicType());
      parentTopic.setShouldLoadFromNetwork(1);
      if (article.getTopicType() == 1) {
        openPoetryView(parentTopic);
      } else {
        openTopicDetail(parentTopic);
      }
    }
  }

  private void openPraiseList(String articleId) {
    Intent openPraise = new Intent(this, ArticlePraiseListActivity.class);
    openPraise.putExtra("bbs_param_article_id", articleId);
    startActivity(openPraise);
  }

  private void openUserInfo(String ownerId, String ownerNickname, String ownerPortrait) {
    // An empty owner id opens nothing; the current user's own id opens MineInfoActivity instead of
    // the public profile.
    if (!TextUtils.isEmpty(ownerId)) {
      // check if userId is me
      UserInfo currentUserInfo = UserManager.getInstance(getApplicationContext()).getUserInfo();
      if (currentUserInfo != null && ownerId.equals(currentUserInfo.getUserId())) {
        startActivity(new Intent(this, MineInfoActivity.class));
      } else {
        Intent openUser = new Intent(this, NetUserInfoActivity.class);
        openUser.putExtra("bbs_param_user_id", ownerId);
        if (!TextUtils.isEmpty(ownerNickname)) {
          openUser.putExtra("bbs_param_user_nickname", ownerNickname);
        }
        if (!TextUtils.isEmpty(ownerPortrait)) {
          openUser.putExtra("bbs_param_user_portrait", ownerPortrait);
        }
        startActivity(openUser);
      }
    }
  }

  private void openLogin() {
    Intent openLogin = new Intent(this, LoginActivity.class);
    // The extra is passed to LoginActivity as a flag; this screen stays on the back stack
    // underneath it.
    openLogin.putExtra("bbs_param_login_close_flag", true);
    startActivity(openLogin);
  }

  private void openTopicDetail(Topic topic) {
    // Both openers return without starting anything when the topic or its id is missing.
    if (topic == null || TextUtils.isEmpty(topic.getTopicId())) {
      return;
    }

    Intent openDetail = new Intent(this, BBSTopicDetailActivity.class);
    Bundle bundle = new Bundle();
    bundle.putParcelable("bbs_param_topic", topic);
    openDetail.putExtras(bundle);
    startActivity(openDetail);
  }

  private void openPoetryView(Topic topic) {
    if (topic == null || TextUtils.isEmpty(topic.getTopicId())) {
      return;
    }

    Intent openDetail = new Intent(this, BBSViewPoetryActivity.class);
    Bundle bundle = new Bundle();
    bundle.putParcelable("bbs_param_topic", topic);
    openDetail.putExtras(bundle);
    startActivity(openDetail);
  }

  @Override
  protected void onDestroy() {
    // Cancelling by tag keeps pending responses from reaching views of a destroyed activity.
    RequestQueue queue = RequestQueues.getExistingQueue();
    if (queue != null) {
      queue.cancelAll(requestHolder.tag);
    }
    super.onDestroy();
  }

  //---------------//
  // Comment list adapter //
  //---------------//

  private class HeadViewHolder {
    CircleImageView portraitView;
    TextView nicknameView;
    TextView timeView;
    NetworkImageView imageView;
    TextView contentView;
    TextView commentCountView;
    TextView praiseCountView;
    ImageView shareButton;
    LinearLayout focusLayout;
    LinearLayout focusListLayout;
  }

  /**
   * Draws comments straight from the comments field, so every change to that list must be followed
   * by notifyDataSetChanged or setting the adapter again.
   */
  private class CommentAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      return comments.size();
    }

    public Comment getComment(int i) {
      return comments.get(i);
    }

    @Override
    public Object getItem(int i) {
      return getComment(i);
    }

    @Override
    public long getItemId(int i) {
      return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
      CommentViewHolder holder;
      // Rows are inflated once and reused through the holder kept in the view tag; fonts are
      // applied only when a row is first created.
      if (view == null) {
        view = getLayoutInflater().inflate(R.layout.bbs_article_comment_item_2, null);
        holder = new CommentViewHolder();
        holder.portraitView = (CircleImageView) view.findViewById(R.id.bbs_article_comment_item_portrait);
        holder.nicknameView = (TextView) view.findViewById(R.id.bbs_article_comment_item_name);
        holder.timeView = (TextView) view.findViewById(R.id.bbs_article_comment_item_time);
        holder.contentView = (TextView) view.findViewById(R.id.bbs_article_comment_item_content);
        view.setTag(holder);
        FontUtils.applyFont(getApplicationContext(),
            holder.nicknameView, holder.timeView, holder.contentView);
      } else {
        holder = (CommentViewHolder) view.getTag();
      }

      final Comment comment = getComment(i);
      holder.nicknameView.setText(comment.getCreatedNickname());
      String timeString = DeviceUtils.formatTime(comment.getCreatedTime(), getApplicationContext());
      holder.timeView.setText(timeString);
      if (!TextUtils.isEmpty(comment.getRefNickname())) {
        String org = String.format(getString(R.string.reference_comment),
            comment.getRefNickname(), comment.getContent());
        // The colored prefix is taken to be 3 characters, the reference nickname and 1 more
        // character of the formatted string; a nickname of 5 characters gives 3 + 5 + 1 = 9, so
        // characters 0 to 8 are colored.
        int prefixEndIndex = 3 + comment.getRefNickname().length() + 1;
        if (prefixEndIndex > 0 && 0 < prefixEndIndex) {
          SpannableStringBuilder spannableString = new SpannableStringBuilder(org);
          spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_gray_3d3d3d)
              ), 0, prefixEndIndex, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
          holder.contentView.setText(spannableString);
        } else {
          holder.contentView.setText(org);
        }
      } else {
        // Only comments without a referenced nickname have their content converted with
        // toTraditional.
        String content = comment.getContent();
        if (useTraditional) {
          content = chineseConverter.toTraditional(content);
        }
        holder.contentView.setText(content);
      }

      String url = !TextUtils.isEmpty(comment.getCreatedSportrait()) ? comment.getCreatedSportrait() :
          ImageLoader.addThumbnailSuffix(comment.getCreatedPortrait());
      ImageLoader.getInstance(getApplicationContext())
          .loadCircleImage(url, holder.portraitView, R.drawable.ic_launcher);
      // binding event
      holder.portraitView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          openUserInfo(comment.getCreatedUserId(), comment.getCreatedNickname(), comment.getCreatedPortrait());
        }
      });
      return view;
    }
  }

  private class CommentViewHolder {
    CircleImageView portraitView;
    TextView nicknameView;
    TextView timeView;
    TextView contentView;
  }

}
