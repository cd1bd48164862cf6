/*
 * Shows one forum topic: a header with its description and author, and a paged, sortable list of
 * replies (Article items) below it. From this page the user can post a text-and-picture reply,
 * follow the topic or a reply's author, praise replies, delete their own replies, copy text and
 * share. onCreate gets the Topic from the intent, either as a parcelable or as a bare id from a
 * push, then builds the views in initViews and starts a list refresh. The MultiListView refresh
 * and load-more callbacks call refreshList and loadMoreArticles, and both feed loadArticles.
 * loadArticles, postComment, deletion and the order tabs share the fields articles, pageNo,
 * sortType and requestQueue.loadedPages, and ArticleAdapter renders articles.
 */
package com.kk.poem.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.kk.poem.cache.PushTokenHolder;
import com.kk.poem.bean.ShareBitmapInfo;
import com.kk.poem.image.ImageLoader;
import com.kk.poem.image.RequestQueues;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.media.ImagePicker;
import com.kk.poem.net.RequestHolder;
import com.kk.poem.net.article.FormCallback;
import com.kk.poem.net.article.FormRequest;
import com.kk.poem.net.netbean.Article;
import com.kk.poem.net.netbean.ArticleListRet;
import com.kk.poem.net.netbean.BasicResp;
import com.kk.poem.net.netbean.FollowTopicRet;
import com.kk.poem.net.netbean.Topic;
import com.kk.poem.net.netbean.TopicDetailRet;
import com.kk.poem.net.request.ArticleListRequest;
import com.kk.poem.net.request.BasicSecondRequest;
import com.kk.poem.net.request.FollowTopicRequest;
import com.kk.poem.net.request.TopicDetailRequest;
import com.kk.poem.praise.Praisable;
import com.kk.poem.praise.PraiseCallback;
import com.kk.poem.praise.PraisePresenter;
import com.kk.poem.praise.ShareListener;
import com.kk.poem.praise.ShareUploader;
import com.kk.poem.provider.SettingsProvider;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.AssetHelper;
import com.kk.poem.util.BitmapSaver;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.FragmentUtils;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.util.ShareHelper;
import com.kk.poem.util.ShareHelper.SharePlatform;
import com.kk.poem.util.StoragePaths;
import com.kk.poem.util.TextCopyUtil;
import com.kk.poem.util.UrlBuilder;
import com.kk.poem.view.CircleImageView;
import com.kk.poem.view.CopyPopupWindow;
import com.kk.poem.view.MultiListView;
import com.kk.poem.view.PicturePickerDialog;
import com.kk.poem.view.PosterTemplate;
import com.kk.poem.view.ShareDialog;
import com.kk.poem.view.ConfirmDialog2;
import com.kk.poem.util.NetworkUtils2;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 社区话题详情页
 */
public class BBSTopicDetailActivity extends BaseActivity implements OnClickListener, PraiseCallback {
	private static final String	TAG						= "BBSTopicDetailActivity";
	/**
	 * Message code that the delete flow posts to ActivityHandler so the list reloads after the
	 * last reply is removed.
	 */
	private static final int	POST_DELETE_WHAT		= 105;

	/**
	 * 海报模板文件路径
	 */
	public static final String	TEMPLATE_ARTICLE_PATH	= "template_article/template_article.json";

	/**
	 * 话题详情 url
	 */
	private static final String	TOPIC_GET_URL			= "api/topic/get.do";

	/**
	 * 文章列表 url
	 */
	private static final String	ARTICLE_LIST_URL		= "api/article/list.do";

	/**
	 * 发表文章 url
	 */
	private static final String	ARTICLE_ADD_URL			= "api/article/add.do";

	/**
	 * 关注话题 url
	 */
	private static final String	TOPIC_FOLLOW_URL		= "api/topic/follow.do";

	/**
	 * 取消关注话题 url
	 */
	private static final String	TOPIC_UNFOLLOW_URL		= "api/topic/unfollow.do";

	/**
	 * 关注用户 url
	 */
	private static final String	PROFILE_FOLLOW_URL		= "api/profile/follow.do";

	/**
	 * 取消关注用户 url
	 */
	private static final String	PROFILE_UNFOLLOW_URL	= "api/profile/unfollow.do";

	/**
	 * 删除文章 url
	 */
	private static final String	ARTICLE_DELETE_URL		= "api/article/delete.do";

	// views
	//标题栏
	private TextView		titleView;
	private ImageButton		backButton;
	private ImageButton		moreButton;
	private ImageButton		shareButton;
	/**
	 * Short-lived banner for follow and unfollow results; showFocusTip makes it visible and hides
	 * it again after two seconds.
	 */
	private TextView		focusText;
	/**
	 * Pull-to-refresh list whose OnRefreshListener calls refreshList and loadMoreArticles; the
	 * topic header built in initViews sits above the replies as its header view.
	 */
	private MultiListView	listView;

	//回复
	private ImageButton	selectPicButton;
	private TextView	replyButton;
	private EditText	replyEdit;
	/**
	 * Trimmed reply text kept current by textWatcher: an empty string when the field holds only
	 * whitespace, and null before the first edit.
	 */
	private String		replyText;
	/**
	 * Container of the reply bar; it is hidden together with share and follow when the topic
	 * status is 1 or 4.
	 */
	private View		replyInputBg;

	/**
	 * The single holder for the topic header's views; unlike the reply rows it is never recycled.
	 */
	private ArticleHeaderHolder	headerViews;
	/**
	 * Inflated lazily by showEmptyView, reused on later calls and released in onDestroy.
	 */
	private View				emptyView;

	// data
	private Topic					topic;
	private ArticleAdapter			adapter;
	/**
	 * Backing list of ArticleAdapter. It is a LinkedList so postComment can addFirst a new reply.
	 * Every row position stored in tags and passed to praise, follow, copy and delete is an index
	 * into this list.
	 */
	private LinkedList<Article>		articles		= new LinkedList<>();
	/**
	 * Spinner shown while a share poster is built or uploaded; it is created in initViews, which
	 * is why the callbacks check it for null.
	 */
	private ProgressDialog			progressDialog;
	/**
	 * Holds the tag set on the topic, list and delete requests, which onDestroy cancels. Its
	 * loadedPages records which page numbers were already fetched, and loadArticles checks it to
	 * skip repeats.
	 */
	private RequestHolder			requestQueue	= new RequestHolder();
	/**
	 * Next page to request. refreshList resets it to 1, and each list response except an empty
	 * first page adds one. Example: a refresh loads page 1, pageNo becomes 2, and the next
	 * load-more asks for page 2.
	 */
	private int						pageNo			= 1;
	private UserManager				userManager;
	/**
	 * Id of the logged-in user, read once in onCreate. It is compared with each reply's author to
	 * decide whether the row's button shows and whether a click deletes or follows.
	 */
	private String					userId;
	private ActivityHandler			handler;
	/**
	 * Created on the first praise click and then reused; its results come back to this activity's
	 * onSuccess and onFailure.
	 */
	private PraisePresenter			praisePresenter;
	/**
	 * Set once in onCreate. When true, the title, description and reply contents are converted by
	 * chineseConverter before display, while the copy menus still copy the unconverted text.
	 */
	private boolean					isTraditionalChinese;
	private ChineseConverter		chineseConverter;

	// share
	private ShareHelper				shareHelper;
	/**
	 * Created on the first poster share and reused; it reports progress through
	 * shareStateListener.
	 */
	private ShareUploader			shareUploader;
	/**
	 * Poster renderer built on the first article share from the asset template, then only given
	 * new texts on later shares.
	 */
	private PosterTemplate			imageGenerator;

	// pick image
	private PicturePickerDialog	imagePickerDialog;
	/**
	 * Uri of the picture chosen for the reply. It is set only when the picked file exists, cleared
	 * by resetReplyInput, and its path is what postComment uploads.
	 */
	private Uri					imageUri;

	/**
	 * Raw screen coordinates of the last ACTION_DOWN, recorded in dispatchTouchEvent so the copy
	 * popups open where the long press began.
	 */
	private int	touchX;
	private int	touchY;

	/**
	 * 最新优先
	 */
	private final int				ORDER_DESC_CODE	= 1001;

	/**
	 * 最早优先
	 */
	private final int				ORDER_ASC_CODE	= 1002;

	/**
	 * 保存当前排序方式
	 */
	private int						currentOrder	= ORDER_DESC_CODE;

	/**
	 * 全部
	 */
	private final int				SORT_ALL		= 0;

	/**
	 * 最热
	 */
	private final int				SORT_HOT		= 1;

	/**
	 * 时间降序
	 */
	private final int				SORT_DESC		= 2;

	/**
	 * 排序类别
	 */
	private int						sortType		= SORT_DESC;

	/**
	 * 时间升序
	 */
	private final int				SORT_ASC		= 3;

	private final int				ORDER_MODE_NORMAL	= 0;
	private final int				ORDER_MODE_HOT		= 1;
	/**
	 * Whether the list is in time order (normal) or hot order; onClick uses it to decide what a
	 * tap on the order tab does.
	 */
	private int						orderMode			= ORDER_MODE_NORMAL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// In-app navigation passes a full Topic. A push launch passes only the topic id, under the
		// push key, among the extras.
		topic = getIntent().getParcelableExtra("bbs_param_topic");
		boolean fromPush = false;
		if (topic == null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				Set<String> keys = extras.keySet();
				for (String key : keys) {
					if ("push_poem_bbs_detail".equals(key)) {
						String topicId = extras.getString(key);
						// A bare Topic holding only the id; flag 1 makes onCreate, and refreshList
						// while the fields are still empty, fetch the full topic from the server.
						topic = new Topic();
						topic.setTopicId(topicId);
						topic.setShouldLoadFromNetwork(1);
						fromPush = true;
						break;
					}
				}
			}
		}
		// With no topic id nothing can be loaded, so the activity closes before any view is set
		// up.
		if(topic == null || TextUtils.isEmpty(topic.getTopicId())){
			finish();
			return;
		}
		// Runs before setContentView so the layout inflates with the adjusted locale and night
		// mode; only push launches do this.
		if (fromPush) {
			applyLocale();
		}
		setContentView(R.layout.ac_bbs_topic_detail);

		// 保持屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		handler = new ActivityHandler(this);
		userManager = UserManager.getInstance(getApplicationContext());
		userId = userManager.getUserInfo().getUserId();
		shareHelper = new ShareHelper(this);
		chineseConverter = ChineseConverter.getInstance(getApplicationContext());
		// A failure to load the dictionary is only logged, with file and line taken from the top
		// frame of a fresh Throwable, and setup continues.
		try {
			chineseConverter.loadDictionary();
		} catch (IOException e) {
			StackTraceElement stackElement = new Throwable().getStackTrace()[0];
			ErrorLogger.logError(stackElement.getFileName() + ":" + stackElement.getLineNumber(), e.toString());
		}
		if (NetworkUtils2.isTraditionalChinese(getApplicationContext())) {
			isTraditionalChinese = true;
		} else {
			isTraditionalChinese = false;
		}

		initViews();
		ActivityTracker.track(this);

		// For push launches the header is first filled from the bare topic, then redrawn by
		// refreshTopicInfo when loadTopic's response arrives.
		if (topic.getShouldLoadFromNetwork() == 1) {
			loadTopic(topic.getTopicId());
		}

		// startRefresh triggers the list's onRefresh, which resets paging and loads page 1.
		listView.startRefresh();
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.bbs_topic_detail_bar_title);
		String title = topic.getTitle();
		if (isTraditionalChinese) {
			title = chineseConverter.toTraditional(title);
		}
		titleView.setText(title);
		replyInputBg = findViewById(R.id.reply_input_bg);
		selectPicButton = (ImageButton) findViewById(R.id.bbs_topic_select_pic_btn);
		replyButton = (TextView) findViewById(R.id.bbs_topic_reply_btn);
		selectPicButton.setOnClickListener(this);
		replyButton.setOnClickListener(this);
		focusText = (TextView) findViewById(R.id.bbs_topic_detail_focus_text);
		listView = (MultiListView) findViewById(R.id.bbs_topic_detail_list);
		headerViews = new ArticleHeaderHolder();
		// The header layout is inflated without a parent, filled below, and then attached to the
		// list as its header view.
		View headView = getLayoutInflater().inflate(R.layout.bbs_article_detail_headview, null);
		headerViews.contentView = (TextView) headView.findViewById(R.id.article_head_content);
		// A long press on the description opens the copy menu at the last touch point; returning
		// true consumes the press so no click follows.
		headerViews.contentView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showTextMenu(v);
				return true;
			}
		});
		headerViews.viewCountView = (TextView) headView.findViewById(R.id.article_head_view_count);
		headerViews.commentCountView = (TextView) headView.findViewById(R.id.article_head_comment_count);
		headerViews.portraitView = (CircleImageView) headView.findViewById(R.id.article_head_portrait);
		headerViews.nicknameView = (TextView) headView.findViewById(R.id.article_head_nickname);
		headerViews.followButton = (ImageButton) headView.findViewById(R.id.bbs_topic_detail_follow_btn);
		headerViews.timeView = (TextView) headView.findViewById(R.id.article_head_time);
		headerViews.orderLayout = headView.findViewById(R.id.article_order_layout);
		headerViews.orderView = headView.findViewById(R.id.article_head_order_view);
		headerViews.hotView = headView.findViewById(R.id.article_head_hot_view);
		headerViews.orderText = (TextView) headView.findViewById(R.id.article_head_order_text);
		// The time-order tab starts selected, which matches the initial sortType of SORT_DESC.
		headerViews.orderText.setSelected(true);
		headerViews.hotText = (TextView) headView.findViewById(R.id.article_head_hot_text);
		headerViews.orderBottomLine = headView.findViewById(R.id.article_order_bottom_line);

		// Uses the small portrait URL when present and otherwise the full portrait with a
		// thumbnail suffix. The same rule applies in refreshTopicInfo and in every reply row.
		String url = topic.getCreatedSportrait();
		if (TextUtils.isEmpty(topic.getCreatedSportrait())) {
			url = ImageLoader.addThumbnailSuffix(topic.getCreatedPortrait());
		}
		ImageLoader.getInstance(getApplicationContext()).loadCircleImage(url, headerViews.portraitView, R.drawable.ic_launcher);

		if (!TextUtils.isEmpty(topic.getCreatedNickname())) {
			headerViews.nicknameView.setText(topic.getCreatedNickname());
		}

		// A creation time of 0 or less leaves the time view untouched.
		if (topic.getCreatedTime() > 0) {
			String time = DeviceUtils.formatTime(topic.getCreatedTime(), getApplicationContext());
			headerViews.timeView.setText(time);
		}
		headerViews.portraitView.setOnClickListener(this);
		headerViews.nicknameView.setOnClickListener(this);
		headerViews.followButton.setOnClickListener(this);
		headerViews.orderView.setOnClickListener(this);
		headerViews.hotView.setOnClickListener(this);
		String desc = topic.getDescription();
		if (isTraditionalChinese) {
			desc = chineseConverter.toTraditional(desc);
		}
		headerViews.contentView.setText(desc);
		String viewCountStr = String.format(getString(R.string.view_count), "" + topic.getView());
		headerViews.viewCountView.setText(viewCountStr);
		String commentCountStr = String.format(getString(R.string.reply_count), "" + topic.getReply());
		headerViews.commentCountView.setText(commentCountStr);
		listView.addHeaderView(headView);
		adapter = new ArticleAdapter();
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new MultiListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				refreshList();
			}

			@Override
			public void onLoadMore() {
				loadMoreArticles();
			}
		});
		// A tapped row opens the article detail with the untranslated topic title, unless its
		// article has group type 1 or is null.
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Article article = (Article) parent.getItemAtPosition(position);
				if (article != null && article.getGroupType() != 1) {
					ErrorLogger.logEvent(getApplicationContext(), "bbs_topic_detail_comment_article");
					openArticleDetail(topic.getTitle(), article);
				}
			}
		});

		replyEdit = (EditText) findViewById(R.id.bbs_topic_reply_edit);
		replyEdit.addTextChangedListener(textWatcher);
		shareButton = (ImageButton) findViewById(R.id.bbs_topic_detail_share_btn);
		shareButton.setOnClickListener(this);
		moreButton = (ImageButton) findViewById(R.id.bbs_topic_detail_more_btn);
		moreButton.setOnClickListener(this);
		backButton = (ImageButton) findViewById(R.id.image_back);
		backButton.setOnClickListener(this);
		int followStatus = topic.getFollowStatus();
		if (followStatus == 1) {
			headerViews.followButton.setImageResource(R.drawable.topic_focus_already);
		} else {
			headerViews.followButton.setImageResource(R.drawable.topic_focus_normal);
		}
		int status = topic.getStatus();
		// Status 1 or 4 makes the page read-only by hiding share, follow and the reply bar.
		// Nothing here shows them again, including refreshTopicInfo.
		if (status == 1 || status == 4) {
			shareButton.setVisibility(View.GONE);
			headerViews.followButton.setVisibility(View.GONE);
			replyInputBg.setVisibility(View.GONE);
		}

		// The holo light dialog theme exists only from API 11.
		if (Build.VERSION.SDK_INT >= 11) {
			progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
		} else {
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.setMessage(getResources().getString(R.string.info_querying));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
		// The dialog can be dismissed with the back key, but not by touching outside it.
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);

		// 应用字库
		FontUtils.applyFont(getApplicationContext(), titleView, headerViews.contentView, headerViews.viewCountView, headerViews.commentCountView, headerViews.nicknameView, headerViews.timeView, headerViews.orderText, headerViews.hotText, replyEdit, replyButton);
	}

	/**
	 * 从推送进入时应用语言与夜间模式配置
	 */
	private void applyLocale() {
		// 根据字体与繁简设置选择语言
		Configuration config = getResources().getConfiguration();
		// A font path containing that file name selects Locale.FRENCH; otherwise the traditional
		// or simplified setting picks the Chinese locale.
		String fontPath = NetworkUtils2.getFontPath(getApplicationContext());
		if (fontPath.contains("font_ksj.ttf")) {
			config.locale = Locale.FRENCH;
		} else {
			// 应用语言
			if (NetworkUtils2.isTraditionalChinese(getApplicationContext())) {
				config.locale = Locale.TRADITIONAL_CHINESE;
			} else {
				config.locale = Locale.SIMPLIFIED_CHINESE;
			}
		}
		// 应用夜间模式
		if (SettingsProvider.isNightMode(getApplicationContext())) {
			// The night bits are cleared before one is set, so only NIGHT_YES or only NIGHT_NO
			// remains in uiMode.
			config.uiMode &= ~Configuration.UI_MODE_NIGHT_MASK;
			config.uiMode |= Configuration.UI_MODE_NIGHT_YES;
		} else {
			config.uiMode &= ~Configuration.UI_MODE_NIGHT_MASK;
			config.uiMode |= Configuration.UI_MODE_NIGHT_NO;
		}
		// The configuration is pushed into this activity's resources; only layouts inflated
		// afterwards use it, hence the call comes before setContentView.
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	}

	@Override
	protected void onResume() {
		super.onResume();
		ErrorLogger.logEvent(getApplicationContext(), "bbs_topic_detail");
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Masking leaves only the action code; only a press start is recorded, not moves or lifts.
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				touchX = (int) ev.getRawX();
				touchY = (int) ev.getRawY();
				break;
			default:
				break;
		}
		// The event is always passed on; recording the touch point never consumes it.
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Redraws every header field from topic after loadTopic replaces it, with the same rules as
	 * initViews, except that the nickname is set even when empty.
	 */
	private void refreshTopicInfo() {
		if (topic != null) {
			String title = topic.getTitle();
			if (isTraditionalChinese) {
				title = chineseConverter.toTraditional(title);
			}
			titleView.setText(title);
			headerViews.nicknameView.setText(topic.getCreatedNickname());
			if (topic.getCreatedTime() > 0) {
				String time = DeviceUtils.formatTime(topic.getCreatedTime(), getApplicationContext());
				headerViews.timeView.setText(time);
			}
			String desc = topic.getDescription();
			if (isTraditionalChinese) {
				desc = chineseConverter.toTraditional(desc);
			}
			headerViews.contentView.setText(desc);

			String url = topic.getCreatedSportrait();
			if (TextUtils.isEmpty(topic.getCreatedSportrait())) {
				url = ImageLoader.addThumbnailSuffix(topic.getCreatedPortrait());
			}
			ImageLoader.getInstance(getApplicationContext()).loadCircleImage(url, headerViews.portraitView, R.drawable.ic_launcher);
			String viewCountStr = String.format(getString(R.string.view_count), "" + topic.getView());
			headerViews.viewCountView.setText(viewCountStr);
			String commentCountStr = String.format(getString(R.string.reply_count), "" + topic.getReply());
			headerViews.commentCountView.setText(commentCountStr);

			int followStatus = topic.getFollowStatus();
			if (followStatus == 1) {
				headerViews.followButton.setImageResource(R.drawable.topic_focus_already);
			} else {
				headerViews.followButton.setImageResource(R.drawable.topic_focus_normal);
			}
			int status = topic.getStatus();
			if (status == 1 || status == 4) {
				shareButton.setVisibility(View.GONE);
				headerViews.followButton.setVisibility(View.GONE);
				replyInputBg.setVisibility(View.GONE);
			}
		}
	}

	private void loadTopic(String topicId) {
		// topicId is appended first and signUrl runs last, after all parameters are in place.
		String url = UrlBuilder.appendParam("http://bbs.example/" + TOPIC_GET_URL, "topicId", topicId);
		url = UrlBuilder.signUrl(url);
		Response.Listener<TopicDetailRet> listener = new Response.Listener<TopicDetailRet>() {
			@Override
			public void onResponse(TopicDetailRet response) {
				// Status 200 with data replaces the whole topic object and redraws the header.
				// Status -552 shows the topic-not-exists message and closes the page. Any other
				// status is ignored.
				if (response.getStatus() == 200) {
					if (response.getData() != null) {
						topic = response.getData();
						refreshTopicInfo();
					}
				} else if (response.getStatus() == -552) {
					showToast(R.string.bbs_topic_not_exists);
					finish();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// A network error only shows a toast; the header keeps whatever it showed before.
				showToast(R.string.network_disabled);
			}
		};
		TopicDetailRequest request = new TopicDetailRequest(url, listener, errorListener);
		// The tag lets onDestroy cancel this request.
		request.setTag(requestQueue.tag);
		request.addToQueue();
	}

	/**
	 * 加载文章列表
	 *
	 * @param isAppend 是否追加数据
	 */
	private void loadArticles(final int page, final boolean isAppend) {
		// A page already in loadedPages is not requested again. refreshList clears that record
		// first so that page 1 can reload.
		if (requestQueue.loadedPages.indexOfKey(page) >= 0) { // 当前页已经加载
			return;
		}
		String url = UrlBuilder.appendParam("http://bbs.example/" + ARTICLE_LIST_URL, "topicId", topic.getTopicId());
		String pushToken = PushTokenHolder.getPushToken(getApplicationContext());
		// The uuid parameter is added only when a push token exists.
		if (!TextUtils.isEmpty(pushToken)) {
			url = UrlBuilder.appendParam(url, "uuid", pushToken);
		}
		// sort carries sortType: 1 for hot, 2 for newest first, 3 for oldest first. The page
		// number comes from the pageNo field, which both callers also pass as page, and the page
		// size is fixed at 10.
		url = UrlBuilder.appendParam(url, "sort", String.valueOf(sortType));
		url = UrlBuilder.appendParam(url, "pageNo", "" + pageNo);
		url = UrlBuilder.appendParam(url, "pageSize", "10");
		url = UrlBuilder.signUrl(url);
		Response.Listener<ArticleListRet> listener = new Response.Listener<ArticleListRet>() {
			@Override
			public void onResponse(ArticleListRet response) {
				// A refresh clears the old replies only when its response arrives, so the old list
				// stays on screen until then.
				if (!isAppend) {
					articles.clear();
				}
				// An empty first page hides the order tabs and swaps in the empty-view adapter;
				// pageNo and loadedPages stay unchanged in this case.
				if (page == 1 && response != null && (response.getData() == null || response.getData().isEmpty())) {
					listView.stopRefresh();
					listView.stopLoadMore();
					headerViews.orderLayout.setVisibility(View.GONE);
					headerViews.orderBottomLine.setVisibility(View.GONE);
					showEmptyView();
				} else {
					if (response != null) {
						// Any other non-null response advances pageNo and records the page, even
						// when the page held no items.
						pageNo++;
						requestQueue.loadedPages.put(page, page);
						headerViews.orderLayout.setVisibility(View.VISIBLE);
						headerViews.orderBottomLine.setVisibility(View.VISIBLE);
						if (response.getData() != null && !response.getData().isEmpty()) {
							articles.addAll(response.getData());
						}
					}
					if (page == 1) {
						// Re-setting the adapter on page 1 also replaces the one-row adapter that
						// showEmptyView may have installed; later pages only notify.
						listView.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
					listView.stopRefresh();
					listView.stopLoadMore();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// On error only the spinners stop; nothing is recorded, so the same page can be
				// requested again.
				listView.stopLoadMore();
				listView.stopRefresh();
			}
		};
		ArticleListRequest request = new ArticleListRequest(url, listener, errorListener);
		request.setTag(requestQueue.tag);
		request.addToQueue();
	}

	// 分享进度监听
	private ShareListener shareStateListener = new ShareListener() {

		// Given to shareUploader; it shows and dismisses the same progressDialog that ShareTask
		// uses.
		@Override
		public void onStart(SharePlatform platform) {
			if (progressDialog != null) {
				progressDialog.show();
			}
		}

		@Override
		public void onSuccess(SharePlatform platform) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

		@Override
		public void onFailure(SharePlatform platform) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// A failed upload dismisses the spinner and shows the upload-failed toast.
			Toast.makeText(BBSTopicDetailActivity.this, R.string.file_upload_fail, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Shares a link to the topic page built from the topic id and the author's id. WeChat, WeChat
	 * Moments, Qzone and QQ get a title, subtitle, icon and the link, while Sina gets the link
	 * appended to the text and no separate link.
	 */
	private void shareTopic() {
		if (!NetworkUtils.isNetworkAvailable(this)) {
			showToast(R.string.network_disabled);
			return;
		}
		ShareDialog dlg = new ShareDialog(this);
		dlg.setListener(new ShareDialog.ShareSelectListener() {

			@Override
			public void onShareSelected(SharePlatform target) {
				String shareLink = "http://static.example/bbs/share/index.html?topicId=" + topic.getTopicId() + "&userId=" + topic.getCreatedUserId();
				if (target == SharePlatform.WEIXIN_CIRCLE) {
					String title = topic.getTitle();
					String subTitle = getString(R.string.share_content);
					shareHelper.share(target, title, subTitle, R.drawable.share_image, shareLink);
				} else if (target == SharePlatform.WEIXIN) {
					String title = topic.getTitle();
					String subTitle = getString(R.string.share_content);
					shareHelper.share(target, title, subTitle, R.drawable.share_image, shareLink);
				} else if (target == SharePlatform.SINA) {
					String content = getString(R.string.share_content);
					content = content + shareLink;
					shareHelper.share(target, "", content, R.drawable.share_image, "");
				} else if (target == SharePlatform.QZONE) {
					String title = topic.getTitle();
					String subTitle = getString(R.string.share_content);
					shareHelper.share(target, title, subTitle, R.drawable.share_image, shareLink);
				} else if (target == SharePlatform.QQ) {
					String title = topic.getTitle();
					String subTitle = getString(R.string.share_content);
					// QQ uses its own share icon resource; the other texts match the WeChat and
					// Qzone cases.
					shareHelper.share(target, title, subTitle, R.drawable.share_image_qq, shareLink);
				}
			}
		});
		dlg.show();
	}

	/**
	 * 分享文章
	 */
	private void shareArticleImage(final String topicTitle, final String articleTitle, final String authorName) {
		// Shares a rendered poster rather than a link. On each platform choice it builds the
		// uploader and template if needed, sets the poster texts, and runs ShareTask to render and
		// save the image off the main thread.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			showToast(R.string.network_disabled);
			return;
		}
		ShareDialog dlg = new ShareDialog(this);
		dlg.setListener(new ShareDialog.ShareSelectListener() {

			@Override
			public void onShareSelected(SharePlatform target) {
				if (shareUploader == null) {
					String appName = getString(R.string.app_name);
					String appDesc = getString(R.string.share_content);
					shareUploader = new ShareUploader(BBSTopicDetailActivity.this, appName, appDesc);
					shareUploader.setListener(shareStateListener);
				}
				if (imageGenerator == null) {
					Resources res = getResources();
					AssetHelper assetHelper = new AssetHelper(res, getApplicationContext());
					imageGenerator = new PosterTemplate(assetHelper, res);
					String templateJson = DeviceUtils.readAssetText(BBSTopicDetailActivity.this, TEMPLATE_ARTICLE_PATH);
					// The template JSON is read from assets and loaded only once, when
					// imageGenerator is first created.
					imageGenerator.loadTemplate(templateJson);
					imageGenerator.setType(0);
				}

				imageGenerator.setContent(topicTitle, articleTitle, authorName);

				ShareTask task = new ShareTask(target);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// SERIAL_EXECUTOR runs quick repeated shares one after another on the shared
					// imageGenerator; before Honeycomb, execute() is used.
					task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
				} else {
					task.execute();
				}
				ErrorLogger.logEvent(BBSTopicDetailActivity.this, "bbs_article_share_click");
			}

		});
		dlg.show();
	}

	/**
	 * 关注话题
	 */
	private void toggleFollowTopic() {
		// When the user is not logged in, this only opens login; the follow request is not sent.
		if (!UserManager.getInstance(getApplicationContext()).isLoggedIn()) {
			goToLogin();
		} else {
			// Follow is the default; a topic already followed (status 1) uses the unfollow
			// endpoint instead.
			String url = "http://bbs.example/" + TOPIC_FOLLOW_URL;
			if (topic.getFollowStatus() == 1) {
				url = "http://bbs.example/" + TOPIC_UNFOLLOW_URL;
				// unfollowPending is true only while an unfollow request is in flight. The response
				// handlers use it to choose the icon, the tip and the new status, and then reset
				// it.
				unfollowPending = true;
			}
			url = UrlBuilder.appendParam(url, "topicId", topic.getTopicId());
			url = UrlBuilder.signUrl(url);
			FollowTopicRequest request = new FollowTopicRequest(url, new Response.Listener<FollowTopicRet>() {

				@Override
				public void onResponse(FollowTopicRet response) {
					// -597 is handled as a need to log in again. unfollowPending is left unchanged
					// in this branch.
					if (response.getStatus() == -597) {
						goToLogin();
					} else {
						if (response.getStatus() == 200) {
							if (unfollowPending) {
								headerViews.followButton.setImageResource(R.drawable.topic_focus_normal);
								showFocusTip(R.string.unfollow_topic_success);
								topic.setFollowStatus(0);
							} else {
								headerViews.followButton.setImageResource(R.drawable.topic_focus_already);
								showFocusTip(R.string.follow_topic_success);
								topic.setFollowStatus(1);
							}
						} else {
							if (unfollowPending) {
								showFocusTip(R.string.unfollow_topic_fail);
							} else {
								showFocusTip(R.string.follow_topic_fail);
							}
						}
						unfollowPending = false;
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					unfollowPending = false;
					showToast(R.string.network_disabled);
				}
			});
			// This request carries no tag, so onDestroy does not cancel it.
			request.addToQueue();
		}
	}

	private void showFocusTip(int msg) {
		// A message id of 0 or less shows nothing.
		if (msg > 0) {
			focusText.setVisibility(View.VISIBLE);
			focusText.setText(msg);
			// The banner is hidden again 2000 ms after it is shown.
			focusText.postDelayed(new Runnable() {

				@Override
				public void run() {
					focusText.setVisibility(View.GONE);
				}
			}, 2000);
		}
	}

	private boolean	unfollowPending	= false;

	/**
	 * 关注 / 取消关注用户
	 */
	private void followUser(final int pos, String uid, final int action) {
		// Callers pass 1 to follow or -1 to unfollow; only those two values log an event or show a
		// result toast.
		String url = "http://bbs.example/" + PROFILE_FOLLOW_URL;
		if (action == -1) {
			url = "http://bbs.example/" + PROFILE_UNFOLLOW_URL;
		}
		if (action == 1) {
			ErrorLogger.logEvent(getApplicationContext(), "bbs_topic_detail_focus_user");
		}
		// The uid parameter is appended to the follow or unfollow endpoint chosen above.
		url = UrlBuilder.appendParam(url, "uid", uid);
		BasicSecondRequest request = new BasicSecondRequest(url, new Response.Listener<BasicResp>() {

			@Override
			public void onResponse(BasicResp response) {
				if (response.getStatus() == -597) {
					goToLogin();
				} else if (response.getStatus() == 200) {
					// Success writes follow status 2 after a follow or 1 after an unfollow to
					// every reply by the same author, through updateFollowState.
					if (action == 1) {// 关注成功
						showToast(R.string.user_focus_success);
						updateFollowState(pos, 2);
					} else if (action == -1) {// 取消关注成功
						showToast(R.string.user_no_focus_success);
						updateFollowState(pos, 1);
					}
				} else {
					if (action == 1) {// 关注失败
						showToast(R.string.user_focus_fail);
					} else if (action == -1) {// 取消关注失败
						showToast(R.string.user_no_focus_fail);
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				showToast(R.string.network_disabled);
			}
		});
		request.addToQueue();
	}

	@Override
	public void onSuccess(int praiseStatus, int pos) {
		// PraisePresenter callback. pos is the reply index given to praise(), so the icon and
		// count are updated locally without reloading the list.
		updatePraiseState(pos, praiseStatus);
	}

	@Override
	public void onFailure(int praiseStatus) {
		// Only a failed praise is reported; a failed unpraise shows nothing.
		if (praiseStatus == Praisable.ACTION_PRAISE) {
			showToast(R.string.bbs_praise_failed);
		}
	}

	/**
	 * 询问是否确认删除文章
	 *
	 * @param pos
	 * @param articleId
	 */
	private void confirmDeleteArticle(final int pos, final String articleId) {
		final ConfirmDialog2 dlg = new ConfirmDialog2(this);
		dlg.setTitle(R.string.bbs_delete_confirm);
		dlg.setOkText(R.string.yes);
		dlg.setCancelText(R.string.no);
		dlg.setOkListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The delete request is built only when the user presses OK.
				String url = UrlBuilder.appendParam("http://bbs.example/" + ARTICLE_DELETE_URL, "articleId", articleId);
				BasicSecondRequest request = new BasicSecondRequest(url, new Response.Listener<BasicResp>() {

					@Override
					public void onResponse(BasicResp response) {
						if (response.getStatus() == 200) {
							// pos is bounds-checked because the list may have changed between the
							// click and the response.
							if (articles.size() > pos) {
								articles.remove(pos);
								adapter.notifyDataSetChanged();
							}
							// After the last reply is removed, a refresh is posted 500 ms later
							// through ActivityHandler. That refresh gets an empty first page,
							// which then shows the empty view.
							if (articles.isEmpty()) {// 列表已空时延时重新刷新列表数据
								handler.sendEmptyMessageDelayed(POST_DELETE_WHAT, 500);
							}
						} else {
							showToast(R.string.bbs_delete_fail);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						showToast(R.string.network_disabled);
					}
				});
				request.setTag(requestQueue.tag);
				request.addToQueue();
			}
		});
		dlg.setCancelListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		dlg.show();
	}

	private void refreshList() {
		// The topic is fetched again only for a push-created topic whose title, description and
		// nickname are all still empty, meaning the first loadTopic has not filled them.
		if(topic != null && !TextUtils.isEmpty(topic.getTopicId()) && topic.getShouldLoadFromNetwork() == 1 && TextUtils.isEmpty(topic.getTitle()) && TextUtils.isEmpty(topic.getDescription()) && TextUtils.isEmpty(topic.getCreatedNickname())){
			loadTopic(topic.getTopicId());
		}
		// Clearing loadedPages and resetting pageNo makes loadArticles request page 1 again rather
		// than skip it.
		requestQueue.loadedPages.clear();
		pageNo = 1;
		loadArticles(pageNo, false);
	}

	private void loadMoreArticles() {
		// Asks for the next unloaded page and appends it; loadArticles returns early if that page
		// was already recorded.
		loadArticles(pageNo, true);
	}

	private void showEmptyView() {
		if (emptyView == null) {
			emptyView = getLayoutInflater().inflate(R.layout.poem_article_nodata_view, null);
			TextView noDataText = (TextView) emptyView.findViewById(R.id.nodata_text);
			noDataText.setText(R.string.bbs_article_empty);
		}

		// A one-row adapter whose only row is emptyView replaces ArticleAdapter, so the topic
		// header stays above the no-data message. loadArticles puts ArticleAdapter back when page
		// 1 has data.
		BaseAdapter adapter = new BaseAdapter() {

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
		};
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bbs_topic_detail_follow_btn:
				ErrorLogger.logEvent(getApplicationContext(), "bbs_topic_follow");
				toggleFollowTopic();
				break;
			case R.id.bbs_topic_detail_share_btn:
				ErrorLogger.logEvent(getApplicationContext(), "bbs_topic_share");
				shareTopic();
				break;
			case R.id.bbs_topic_reply_btn:
				// The reply sends replyText together with the picked image's file path;
				// postComment decides whether there is anything to send.
				hideKeyboard();
				String imagePath = null;
				if (imageUri != null) {
					imagePath = imageUri.getPath();
				}
				postComment(topic.getTopicId(), replyText, imagePath);
				break;
			case R.id.bbs_topic_select_pic_btn:
				// Picking needs the camera permission. Without it, EasyPermissions asks with
				// request code 0, and the picker does not open on this click.
				if (hasCameraPermission()) {
					pickImage();
				} else {
					EasyPermissions.requestPermissions(this, getString(R.string.rationale_permissions_camera), 0, new String[]{"android.permission.CAMERA"});
				}
				break;
			case R.id.image_back:
				finish();
				break;
			case R.id.article_head_order_view:
				ErrorLogger.logEvent(getApplicationContext(), "bbs_topic_detail_desc_article");
				// In time order the tab flips between newest first and oldest first. From hot
				// order, it returns to time order in the previous direction. Both cases call
				// setOrder, which reloads the list.
				if (orderMode == ORDER_MODE_NORMAL) {
					if (currentOrder == ORDER_ASC_CODE) {
						setOrder(ORDER_DESC_CODE);
					} else if (currentOrder == ORDER_DESC_CODE) {
						setOrder(ORDER_ASC_CODE);
					}
				} else if (orderMode == ORDER_MODE_HOT) {
					setOrder(currentOrder);
				}
				break;
			case R.id.article_head_hot_view:
				ErrorLogger.logEvent(getApplicationContext(), "bbs_topic_detail_hot_article");
				// A tap on the hot tab does nothing when the list is already in hot order.
				if (orderMode != ORDER_MODE_HOT) {
					switchToHotOrder();
				}
				break;
			case R.id.article_head_nickname:
			case R.id.article_head_portrait:
				if (topic != null) {// 点击用户头像、昵称
					// The network is checked before opening the author's profile; the empty
					// nickname and portrait mean no such extras are added.
					if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
						Toast.makeText(this, R.string.network_disabled, Toast.LENGTH_SHORT).show();
						return;
					}
					openUserProfile(topic.getCreatedUserId(), "", "");
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 判断当前界面是否已获得相机操作权限
	 */
	private boolean hasCameraPermission() {
		return EasyPermissions.hasPermissions(this, new String[]{"android.permission.CAMERA"});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results go to shareHelper and, once it exists, to the picker dialog; both get every
		// result.
		shareHelper.handleActivityResult(requestCode, resultCode, data);
		if (imagePickerDialog != null) {
			imagePickerDialog.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Maps the order code to sortType, sets the matching arrow icon and label, marks the time tab
	 * selected and reloads from page 1. Example: from newest first, a tap calls
	 * setOrder(ORDER_ASC_CODE), sortType becomes 3, and the next request sends sort=3.
	 */
	private void setOrder(int order) {
		currentOrder = order;
		if (currentOrder == ORDER_ASC_CODE) {
			sortType = SORT_ASC;
			Drawable drawable = getResources().getDrawable(R.drawable.bbs_article_order_acs_slt);
			// setCompoundDrawables draws nothing until bounds are set, so the drawable's minimum
			// width and height are used.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			headerViews.orderText.setCompoundDrawables(drawable, null, null, null);
			headerViews.orderText.setText(R.string.bbs_acs_order_article);
		} else if (currentOrder == ORDER_DESC_CODE) {
			sortType = SORT_DESC;
			Drawable drawable = getResources().getDrawable(R.drawable.bbs_article_order_desc_slt);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			headerViews.orderText.setCompoundDrawables(drawable, null, null, null);
			headerViews.orderText.setText(R.string.bbs_desc_order_article);
		}
		switchOrderTab(headerViews.orderText, headerViews.hotText);
		orderMode = ORDER_MODE_NORMAL;
		refreshList();
	}

	private void switchToHotOrder() {
		// sortType 1 is sent as the sort parameter; the time-order label and icon keep their last
		// direction for a later return.
		sortType = SORT_HOT;
		switchOrderTab(headerViews.hotText, headerViews.orderText);
		orderMode = ORDER_MODE_HOT;
		refreshList();
	}

	/**
	 * tab1 becomes the active tab with dark text and the selected state; tab2 becomes inactive
	 * with light text.
	 */
	private void switchOrderTab(TextView tab1, TextView tab2) {
		tab1.setTextColor(getResources().getColor(R.color.text_gray_3d3d3d));
		tab1.setSelected(true);
		tab2.setTextColor(getResources().getColor(R.color.text_gray_999999));
		tab2.setSelected(false);
	}

	/**
	 * 提交回复内容
	 */
	private void postComment(String topicId, String content, String imagePath) {
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			showToast(R.string.network_disabled);
			return;
		}
		if (!userManager.isLoggedIn()) {
			goToLogin();
		} else {
			// Text counts when it is non-empty, and a picture counts only if its file still
			// exists. With neither, the call returns without a request or message.
			final boolean hasContent = TextUtils.isEmpty(content) ? false : true;
			File imageFile = null;
			if (imagePath != null) {
				imageFile = new File(imagePath);
			}
			boolean hasImage = imageFile == null ? false : imageFile.exists();
			if (hasContent || hasImage) {
				Map<String, String> params = new LinkedHashMap<>();
				params.put("topicId", topicId);
				// Empty text is sent as a single space, so an image-only reply still carries a
				// content field.
				params.put("content", TextUtils.isEmpty(content) ? " " : content);
				// These two entries go into the same parameter map as topicId and content and are
				// handed to FormRequest with the image path.
				params.put("Content-Type", "image/jpeg");
				params.put("Key-Content-Name", "img");
				FormRequest request = new FormRequest();
				request.setCallback(new FormCallback() {

					@Override
					public void onSuccess(int statusCode, Object result) {
						if (statusCode == 200) {
							showToast(R.string.comment_success);
							if (result != null) {
								if (result instanceof Article) {
									Article article = (Article) result;
									if (!TextUtils.isEmpty(article.getArticleId())) {
										// In newest-first order the new reply goes to the top. If
										// it is now the only reply, the adapter is re-set to
										// replace the empty view and pageNo becomes 2.
										if (sortType == SORT_DESC) {
											articles.addFirst(article);
											if (articles.size() == 1) {
												listView.setAdapter(adapter);
												pageNo = 2;
											} else {
												adapter.notifyDataSetChanged();
											}
										} else {
											// In hot or oldest-first order, the new reply is
											// inserted locally only when the list was empty.
											if (articles.isEmpty()) { // 评论记录数为0
												articles.addFirst(article);
												listView.setAdapter(adapter);
												pageNo = 2;
											}
										}
									}
								} else if (result instanceof String) {
									String message = (String) result;
									showToast(message);
								}
							}
							// The input is cleared only on status 200, so a failed reply keeps the
							// typed text and picture.
							resetReplyInput();
						} else if (statusCode == -597) {
							goToLogin();
						} else if (statusCode == -549) {
							showToast(R.string.comment_fail_duplicate);
						} else if (statusCode == -530) {
							showToast(R.string.comment_content_length_limit);
						} else {
							if (result instanceof String) {
								String message = (String) result;
								showToast(message);
							} else {
								// Failures without a server message show the generic fail text
								// followed by the numeric status.
								showToast(getString(R.string.comment_fail_2) + " code:" + statusCode);
							}
						}
					}

					@Override
					public void onStart() {
						
					}

					@Override
					public void onNetworkError() {
						showToast(R.string.network_disabled);
					}

					@Override
					public void onFailure(int code) {
						showToast(getString(R.string.comment_fail_2) + " code:" + code);
					}
				});
				// The raw image path is passed to submit, and it is null when no picture was
				// picked.
				request.submit("http://bbs.example/" + ARTICLE_ADD_URL, params, imagePath);
			}
		}
	}

	private void pickImage() {
		if (imagePickerDialog == null) {
			imagePickerDialog = new PicturePickerDialog(this);
		}
		// The listener is set again on each open because the dialog instance is reused.
		imagePickerDialog.setListener(new ImagePicker.ResultListener() {

			@Override
			public void onImageSelected(Uri curPicUri) {
				if (curPicUri != null) {
					String path = curPicUri.getPath();
					if (!TextUtils.isEmpty(path)) {
						File imageFile = new File(path);
						if (imageFile.exists()) {
							imageUri = curPicUri;
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inScaled = false;
							// Decodes at 1/16 of each side for the button preview: a 4000x3000
							// photo becomes about 250x187 pixels.
							options.inSampleSize = 16;
							Bitmap bitmap = BitmapFactory.decodeFile(path, options);
							selectPicButton.setImageBitmap(bitmap);
						}
					}
				}
			}
		});
		// The picker's album label follows the same traditional or simplified setting as the rest
		// of the page.
		imagePickerDialog.setAlbumLabel(isTraditionalChinese, chineseConverter);
		imagePickerDialog.show();
	}

	private void clearTempPictures() {
		// Runs on a plain background thread from onDestroy and deletes the direct entries of the
		// picture temp folder; it does not descend into subfolders.
		new Thread() {
			public void run() {
				String dirPath = StoragePaths.rootPath + "picturetemp/";
				File dir = new File(dirPath);
				if (dir.exists() && dir.isDirectory()) {
					File[] files = dir.listFiles();
					if (files != null) {
						for (File file : files) {
							if (file != null && file.exists()) {
								file.delete();
							}
						}
					}
				}
			}
		}.start();
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(replyEdit.getWindowToken(), 0);
	}

	private void resetReplyInput() {
		// Clearing the text fires textWatcher, which resets replyText to an empty string; the
		// button icon returns to the default picker image.
		replyEdit.setText("");
		imageUri = null;
		selectPicButton.setImageResource(R.drawable.bbs_select_pic_slt);
	}

	/**
	 * Holds the activity only weakly, so a delayed delete-refresh message does not keep a finished
	 * activity alive.
	 */
	private static class ActivityHandler extends Handler {
		private WeakReference<BBSTopicDetailActivity>	activityRef;

		public ActivityHandler(BBSTopicDetailActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			BBSTopicDetailActivity activity = activityRef.get();
			// If the activity is already gone, the message is dropped.
			if (activity != null) {
				switch (msg.what) {
					case POST_DELETE_WHAT:
						activity.refreshListView();
						break;
					default:
						break;
				}
			}
		}
	}

	private void refreshListView() {
		if (null != listView) {
			// startRefresh triggers the list's onRefresh, which calls refreshList.
			listView.startRefresh();
		}
	}

	/**
	 * 长按话题内容弹出复制菜单
	 */
	private void showTextMenu(View anchor) {
		CopyPopupWindow popupWindow = new CopyPopupWindow(this, anchor);
		popupWindow.setCopyAllListener(new CopyPopupWindow.OnCopyAllListener() {

			@Override
			public void onCopyAll() {
				// Copies the unconverted description even when traditional characters are
				// displayed; the toast shows only when the copy reports success.
				if (topic != null && !TextUtils.isEmpty(topic.getDescription())) {
					boolean success = TextCopyUtil.copy(topic.getDescription(), getApplicationContext());
					if (success) {
						showToast(R.string.copy_success);
					}
				}
			}
		});
		// The popup's copy label follows the traditional or simplified setting.
		popupWindow.updateCopyText(isTraditionalChinese, chineseConverter);
		popupWindow.showAt(touchX, touchY);
	}

	/**
	 * 长按文章内容弹出复制菜单
	 */
	private void showArticleMenu(final int pos, View anchor) {
		CopyPopupWindow popupWindow = new CopyPopupWindow(this, anchor);
		popupWindow.setCopyAllListener(new CopyPopupWindow.OnCopyAllListener() {

			@Override
			public void onCopyAll() {
				// pos is checked because the list may change between the long press and the copy
				// tap.
				if (pos >= 0 && pos < articles.size()) {
					Article article = articles.get(pos);
					boolean success = TextCopyUtil.copy(article.getContent(), getApplicationContext());
					if (success) {
						showToast(R.string.copy_success);
					}
				}
			}
		});
		popupWindow.showAt(touchX, touchY);
	}

	/**
	 * 更新关注的状态
	 *
	 * @param pos 点击的关注哪个用户
	 * @param followStatus 关注状态
	 */
	private void updateFollowState(int pos, int followStatus) {
		// The new status is written to every reply by the same author, not only the tapped row.
		// Example: if one user wrote three loaded replies, following from any of them sets all
		// three to 2.
		if (pos >= 0 && pos < articles.size()) {
			String uid = articles.get(pos).getCreatedUserId(); // 关注的用户 id
			for (Article article : articles) {
				if (article.getCreatedUserId().equals(uid)) {
					article.setFollowStatus(followStatus);
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 更新点赞(踩)的状态
	 *
	 * @param pos 点击的是哪一篇文章
	 * @param praiseStatus 点赞 praiseStatus=1 取消赞 praiseStatus=-1
	 */
	private void updatePraiseState(int pos, int praiseStatus) {
		if (pos >= 0 && pos < articles.size()) {
			Article article = articles.get(pos);
			// A negative count is treated as 0 before adding one: -1 becomes 1, and 4 becomes 5.
			if (praiseStatus == Praisable.ACTION_PRAISE) { // 赞+1
				article.setPraiseStatus(1);
				int num = article.getPraise();
				if (num < 0) {
					num = 0;
				}
				num = num + 1;
				article.setPraise(num);
			} else if (praiseStatus == Praisable.ACTION_UNPRAISE) { // 赞-1
				article.setPraiseStatus(0);
				// Unpraise stops at 0: a count of 0 stays 0 instead of becoming -1.
				int num = article.getPraise() - 1;
				if (num < 0) {
					num = 0;
				}
				article.setPraise(num);
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 打开用户个人信息界面
	 *
	 * @param uid 用户uid
	 * @param nickName 用户昵称
	 * @param sportrait 头像
	 */
	private void openUserProfile(String uid, String nickName, String portrait) {
		if (!TextUtils.isEmpty(uid)) {
			UserInfo userInfo = UserManager.getInstance(getApplicationContext()).getUserInfo();
			// The logged-in user's own id opens MineInfoActivity; any other id opens
			// NetUserInfoActivity, with nickname and portrait extras added only when non-empty.
			if (userInfo != null && uid.equals(userInfo.getUserId())) {
				startActivity(new Intent(this, MineInfoActivity.class));
			} else {
				Intent intent = new Intent(this, NetUserInfoActivity.class);
				intent.putExtra("bbs_param_user_id", uid);
				if (!TextUtils.isEmpty(nickName)) {
					intent.putExtra("bbs_param_user_nickname", nickName);
				}
				if (!TextUtils.isEmpty(portrait)) {
					intent.putExtra("bbs_param_user_portrait", portrait);
				}
				startActivity(intent);
			}
		}
	}

	private void openArticleDetail(String topicTitle, Article article) {
		// Passes the untranslated topic title and the whole Article as a parcelable extra.
		Intent intent = new Intent(this, BBSArticleDetailActivity.class);
		intent.putExtra("bbs_param_topic_title", topicTitle);
		Bundle args = new Bundle();
		args.putParcelable("bbs_param_article", article);
		intent.putExtras(args);
		startActivity(intent);
	}

	/**
	 * 启动登录界面
	 */
	private void goToLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		// The detail screen is passed a close flag set to true.
		intent.putExtra("bbs_param_login_close_flag", true);
		startActivity(intent);
	}

	private class ArticleHeaderHolder {
		TextView		contentView;
		TextView		nicknameView;
		ImageButton		followButton;

		TextView		viewCountView;
		TextView		commentCountView;
		TextView		timeView;
		CircleImageView	portraitView;

		View		orderLayout;
		View		orderView;
		View		hotView;
		TextView	orderText;
		TextView	hotText;
		
		View 		orderBottomLine;
	}

	/**
	 * Renders the rows of articles. Row views are recycled through ArticleViewHolder, and each
	 * clickable child carries an ArticleTag whose position is rewritten on every bind, so
	 * itemClickListener always acts on the row's current reply.
	 */
	private class ArticleAdapter extends BaseAdapter {
		/**
		 * Screen width, measured on the first row that has an image and then cached; it sizes both
		 * the image view and the thumbnail request.
		 */
		private int	imageMaxWidth;

		public ArticleAdapter() {
		}

		@Override
		public int getCount() {
			return articles.size();
		}

		@Override
		public Object getItem(int position) {
			return getArticle(position);
		}

		public Article getArticle(int position) {
			return articles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private ArticleTag newTag(int tag, int pos) {
			ArticleTag holder = new ArticleTag(tag, pos);
			return holder;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			ArticleViewHolder holder;
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.bbs_article_item, null);
				holder = new ArticleViewHolder();
				holder.portraitView = (CircleImageView) view.findViewById(R.id.bbs_article_item_portrait);
				holder.focusButton = (ImageButton) view.findViewById(R.id.bbs_article_item_focus_btn);
				holder.nicknameView = (TextView) view.findViewById(R.id.bbs_article_item_nickname);
				holder.imageView = (NetworkImageView) view.findViewById(R.id.bbs_article_item_img);
				holder.contentView = (TextView) view.findViewById(R.id.bbs_article_item_content);
				holder.createTimeView = (TextView) view.findViewById(R.id.bbs_article_item_create_time);
				holder.praiseCountView = (TextView) view.findViewById(R.id.bbs_article_item_praise_count);
				holder.commentCountView = (TextView) view.findViewById(R.id.bbs_article_item_comment_count);
				holder.shareButton = (ImageView) view.findViewById(R.id.bbs_article_item_share_btn);

				// 应用字库
				FontUtils.applyFont(getApplicationContext(), holder.nicknameView, holder.contentView, holder.createTimeView, holder.praiseCountView, holder.commentCountView);

				view.setTag(holder);
				// Tags are created once per inflated row; the position given here is overwritten
				// further down on every bind.
				ArticleTag followTag = newTag(ArticleTag.TAG_FOLLOW, position);
				holder.focusButton.setTag(followTag);

				ArticleTag commentTag = newTag(ArticleTag.TAG_COMMENT, position);
				holder.commentCountView.setTag(commentTag);

				ArticleTag portraitTag = newTag(ArticleTag.TAG_PORTRAIT, position);
				holder.portraitView.setTag(portraitTag);

				ArticleTag praiseTag = newTag(ArticleTag.TAG_PRAISE, position);
				holder.praiseCountView.setTag(praiseTag);
				ArticleTag shareTag = newTag(ArticleTag.TAG_SHARE, position);
				holder.shareButton.setTag(shareTag);

				// 添加监听
				holder.focusButton.setOnClickListener(itemClickListener);
				holder.commentCountView.setOnClickListener(itemClickListener);
				holder.portraitView.setOnClickListener(itemClickListener);
				holder.praiseCountView.setOnClickListener(itemClickListener);
				holder.shareButton.setOnClickListener(itemClickListener);
			} else {
				holder = (ArticleViewHolder) view.getTag();
			}

			final Article article = getArticle(position);
			holder.nicknameView.setText(article.getCreatedNickname());
			String content = article.getContent();
			if (isTraditionalChinese) {
				content = chineseConverter.toTraditional(content);
			}
			holder.contentView.setText(content);
			// The focus button shows only on replies written by the logged-in user;
			// itemClickListener treats a click on it there as a delete.
			if (!TextUtils.isEmpty(userId) && userId.equals(article.getCreatedUserId())) {
				holder.focusButton.setVisibility(View.VISIBLE);
			} else {
				holder.focusButton.setVisibility(View.GONE);
			}
			Drawable drawable = null;
			// A praise status of 1 shows the pressed like icon; bounds are set because
			// setCompoundDrawables does not size the drawable.
			if (article.getPraiseStatus() == 1) {
				drawable = getResources().getDrawable(R.drawable.poem_like_pressed);
			} else {
				drawable = getResources().getDrawable(R.drawable.poem_like_normal);
			}
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			holder.praiseCountView.setCompoundDrawables(drawable, null, null, null);
			holder.praiseCountView.setText(String.valueOf(article.getPraise()));
			holder.commentCountView.setText(String.valueOf(article.getComment()));

			// 设置时间
			String time = DeviceUtils.formatTime(article.getCreatedTime(), getApplicationContext());
			holder.createTimeView.setText(time);

			// 设置头像
			String url = article.getCreatedSportrait();
			if (TextUtils.isEmpty(article.getCreatedSportrait())) {
				url = ImageLoader.addThumbnailSuffix(article.getCreatedPortrait());
			}
			ImageLoader.getInstance(getApplicationContext()).loadCircleImage(url, holder.portraitView, R.drawable.ic_launcher);

			if (TextUtils.isEmpty(article.getImg())) {
				holder.imageView.setVisibility(View.GONE);
			} else {
				holder.imageView.setVisibility(View.VISIBLE);
				if (imageMaxWidth <= 0) {
					imageMaxWidth = DeviceUtils.getScreenWidth(BBSTopicDetailActivity.this);
				}
				if (imageMaxWidth > 0) {
					// The image is screen width minus 40 dp wide and three quarters as tall. On a
					// 1080 px screen at density 3: 1080 - 120 = 960 wide and 720 high.
					float delta = DeviceUtils.dpToPx(getApplicationContext(), 40);
					int targetWidth = (int) (imageMaxWidth - delta);
					int targetHeigth = targetWidth * 3 / 4;
					if (targetWidth > 0 && targetHeigth > 0) {
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.imageView.getLayoutParams();
						// Some rows come with no layout params yet; a new LinearLayout params
						// object is created for them.
						if (params == null) {
							params = new LinearLayout.LayoutParams(targetWidth, targetHeigth);
						}
						params.width = targetWidth;
						params.height = targetHeigth;
						holder.imageView.setLayoutParams(params);
					}
				}
				// The thumbnail is requested at the full screen width, not the reduced
				// targetWidth.
				String realUrl = ImageLoader.addSizedThumbnailSuffix(article.getImg(), imageMaxWidth);
				ImageLoader.getInstance(getApplicationContext()).loadNetworkImage(realUrl, holder.imageView, R.drawable.bbs_loading_img_shanzi);
			}

			// Recycled rows keep their tag objects; resetting type and position here points each
			// click at this bind's row.
			ArticleTag followTag = (ArticleTag) holder.focusButton.getTag();
			followTag.tagType = ArticleTag.TAG_FOLLOW;
			followTag.position = position;

			ArticleTag commentTag = (ArticleTag) holder.commentCountView.getTag();
			commentTag.tagType = ArticleTag.TAG_COMMENT;
			commentTag.position = position;

			ArticleTag portraitTag = (ArticleTag) holder.portraitView.getTag();
			portraitTag.tagType = ArticleTag.TAG_PORTRAIT;
			portraitTag.position = position;

			ArticleTag praiseTag = (ArticleTag) holder.praiseCountView.getTag();
			praiseTag.tagType = ArticleTag.TAG_PRAISE;
			praiseTag.position = position;

			ArticleTag shareTag = (ArticleTag) holder.shareButton.getTag();
			shareTag.tagType = ArticleTag.TAG_SHARE;
			shareTag.position = position;

			// A new listener is made on each bind so it captures this row's article rather than
			// one from an earlier bind.
			holder.contentView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ErrorLogger.logEvent(getApplicationContext(), "bbs_topic_detail_comment_article");
					openArticleDetail(topic.getTitle(), article);
				}

			});

			holder.contentView.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					showArticleMenu(position, v);
					return true;
				}
			});
			return view;
		}
	}

	private class ArticleViewHolder {
		CircleImageView	portraitView;
		ImageButton		focusButton;
		TextView		nicknameView;
		NetworkImageView	imageView;
		TextView		contentView;
		TextView		createTimeView;
		TextView		praiseCountView;
		TextView		commentCountView;
		ImageView		shareButton;
	}

	/**
	 * Marks which child of a reply row was clicked (codes 10 to 14) and that row's index in
	 * articles.
	 */
	private class ArticleTag {
		public static final int	TAG_FOLLOW		= 10;
		public static final int	TAG_PRAISE		= 11;
		public static final int	TAG_COMMENT		= 12;
		public static final int	TAG_PORTRAIT	= 13;
		public static final int	TAG_SHARE		= 14;
		int						tagType;
		int						position;

		public ArticleTag(int tag, int pos) {
			tagType = tag;
			position = pos;
		}
	}

	/**
	 * Shared by every row; the view's ArticleTag gives the action type and the index into
	 * articles.
	 */
	private OnClickListener	itemClickListener	= new OnClickListener() {

		@Override
		public void onClick(View v) {
			ArticleTag tag = (ArticleTag) v.getTag();
			if (tag != null) {
				Article article = articles.get(tag.position);
				if (tag.tagType == ArticleTag.TAG_FOLLOW) {
					// On the user's own reply the button deletes after confirmation. Otherwise
					// follow status 2 or 4 unfollows the author, and any other status follows.
					if (!TextUtils.isEmpty(userId) && userId.equals(article.getCreatedUserId())) {
						confirmDeleteArticle(tag.position, article.getArticleId());
					} else {
						if (article.getFollowStatus() == 2 || article.getFollowStatus() == 4) {
							followUser(tag.position, article.getCreatedUserId(), -1);
						} else {
							followUser(tag.position, article.getCreatedUserId(), 1);
						}
					}
				} else if (tag.tagType == ArticleTag.TAG_PRAISE) {
					if (praisePresenter == null) {
						praisePresenter = new PraisePresenter(getApplicationContext());
					}
					// The callback is set again on every click, before praise is sent.
					praisePresenter.setCallback(BBSTopicDetailActivity.this);
					if (article.getPraiseStatus() == 1) { // 取消赞
						praisePresenter.praise(article.getArticleId(), Praisable.ACTION_UNPRAISE, tag.position);
					} else {
						praisePresenter.praise(article.getArticleId(), Praisable.ACTION_PRAISE, tag.position);
						ErrorLogger.logEvent(getApplicationContext(), "bbs_topic_detail_praise_article");
					}
				} else if (tag.tagType == ArticleTag.TAG_COMMENT) {
					ErrorLogger.logEvent(getApplicationContext(), "bbs_topic_detail_comment_article");
					openArticleDetail(topic.getTitle(), article);
				} else if (tag.tagType == ArticleTag.TAG_PORTRAIT) {
					openUserProfile(article.getCreatedUserId(), article.getCreatedNickname(), article.getCreatedPortrait());
				} else if (tag.tagType == ArticleTag.TAG_SHARE) {
					// The poster uses the topic title, the reply's content as its article text,
					// and the reply's author.
					shareArticleImage(topic.getTitle(), article.getContent(), article.getCreatedNickname());
				}
			}
		}
	};

	// 文本输入监听
	private TextWatcher		textWatcher	= new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		public void afterTextChanged(Editable s) {
			// Only the trimmed text is kept, so a reply of only spaces counts as empty in
			// postComment.
			if (s.toString().trim().length() > 0) {
				replyText = s.toString().trim();
			} else {
				replyText = "";
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only requests tagged with requestQueue.tag are cancelled: the topic, list and delete
		// requests. getExistingQueue can return null, which is checked.
		RequestQueue existingQueue = RequestQueues.getExistingQueue();
		if (existingQueue != null) {
			existingQueue.cancelAll(requestQueue.tag);
		}
		// Temporary picture files are deleted after the page closes, off the main thread.
		clearTempPictures();
		new ShareHelper(this).release();
		FragmentUtils.release(getApplicationContext(), emptyView);
	}

	/**
	 * Renders and saves the share poster in the background, then hands the bitmap and file path to
	 * shareUploader on the main thread. progressDialog is shown in onPreExecute.
	 */
	private class ShareTask extends AsyncTask<Void, Void, ShareBitmapInfo> {
		private SharePlatform	shareTarget;

		@Override
		protected ShareBitmapInfo doInBackground(Void... params) {
			return buildShareImage(params);
		}

		@Override
		protected void onPostExecute(ShareBitmapInfo result) {
			onShareInfoReady(result);
		}

		public ShareTask(SharePlatform target) {
			shareTarget = target;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog != null) {
				progressDialog.show();
			}
		}

		protected ShareBitmapInfo buildShareImage(Void... params) {
			// Renders with the texts that shareArticleImage set on imageGenerator just before the
			// task started.
			Bitmap bit = imageGenerator.createBitmap();
			String path = StoragePaths.rootPath + "picture/";
			// The poster is saved under the picture folder with a name built from the current time
			// down to the second, with quality argument 100.
			String imagePath = path + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date()) + ".jpg";
			boolean success = BitmapSaver.save(bit, new File(imagePath), 100);
			ShareBitmapInfo info = null;
			// When saving fails, null is returned, and onShareInfoReady then skips the upload.
			if (success) {
				info = new ShareBitmapInfo();
				info.bit = bit;
				info.filePath = imagePath;
			}
			return info;
		}

		protected void onShareInfoReady(ShareBitmapInfo shareInfo) {
			super.onPostExecute(shareInfo);
			if (progressDialog != null) {
				// For Qzone the spinner stays up and is left for shareStateListener to dismiss;
				// for every other platform it closes here.
				if (shareTarget != SharePlatform.QZONE) {
					progressDialog.dismiss();
				}
			}
			if (shareInfo != null) {
				shareUploader.share(shareInfo.bit, shareInfo.filePath, shareTarget);
			}
		}
	}

}
