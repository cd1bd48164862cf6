/*
 * Shows the articles posted under one poem, whose id comes from the launching intent, in a
 * refreshable, pageable list. A load first fetches the featured list. When that returns status
 * 200, its rows replace everything under a hot header and a MSG_LOAD_DONE message triggers
 * resetAndReload, which appends page 1 of the full list under an "all" header. Later pages are
 * appended by load-more. All rows, headers included, live in mArticles, which ArticleAdapter
 * renders directly, so each change to it is followed by notifyDataSetChanged. Praise results,
 * share uploads, delete broadcasts and settings changes each feed back into that list or the
 * views.
 */
package com.kk.poem.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.poem.R;
import com.kk.poem.account.UserManager;
import com.kk.poem.cache.PushTokenHolder;
import com.kk.poem.bean.ShareBitmapInfo;
import com.kk.poem.image.ImageLoader;
import com.kk.poem.image.RequestQueues;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.net.RequestHolder;
import com.kk.poem.net.netbean.PoemArticle;
import com.kk.poem.net.netbean.PoemArticleRet;
import com.kk.poem.net.request.PoemArticleListRequest;
import com.kk.poem.praise.Praisable;
import com.kk.poem.praise.PraiseCallback;
import com.kk.poem.praise.PraisePresenter;
import com.kk.poem.praise.ShareListener;
import com.kk.poem.praise.ShareUploader;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.AssetHelper;
import com.kk.poem.util.BitmapSaver;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.util.SettingsNotifier;
import com.kk.poem.util.ShareHelper;
import com.kk.poem.util.StoragePaths;
import com.kk.poem.util.UrlBuilder;
import com.kk.poem.view.CircleImageView;
import com.kk.poem.view.MultiListView;
import com.kk.poem.view.PoemArticleAddDialog;
import com.kk.poem.view.PosterTemplate;
import com.kk.poem.view.ShareDialog;
import com.kk.poem.util.NetworkUtils2;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Also the praise callback for list rows and an observer of SettingsNotifier, which switches the
 * screen between simplified and traditional Chinese.
 */
public class PoemArticleActivity extends BaseActivity implements View.OnClickListener, PraiseCallback, Observer {

	/**
	 * Paths are joined to the forum base URL; the wonder list is the featured group shown above
	 * the full list.
	 */
	private static final String ARTICLE_LIST_PATH = "api/article/poemArticleList.do";
	private static final String WONDER_LIST_PATH = "api/article/poemArticleWonderList.do";
	private static final String TAG_COMMENT_ACTIVITY = "PoemCommentActivity";

	private TextView mTitleView;
	private int mPoemId;
	private String mPoemName;

	private MultiListView mListView;
	private TextView mEmptyView;
	private TextView mWriteText;
	private TextView mSortText;
	private ImageButton mSortButton;
	/**
	 * Set by toggleSort and cleared by showSortHint, so the sort hint appears once, after the
	 * first page of a re-sorted reload returns rows.
	 */
	private boolean mSortRequested;
	private static String sLastTitle;

	/**
	 * Last non-empty featured list; loadPage reads it to decide whether an empty page 1 should
	 * bring back the empty view.
	 */
	private List<PoemArticle> mHotArticles;
	private ArticleAdapter mAdapter;
	/**
	 * Single backing list for the adapter, in this order: optional hot header, hot rows, optional
	 * all header, all rows.
	 */
	private LinkedList<PoemArticle> mArticles = new LinkedList<PoemArticle>();
	/**
	 * Group types 1 and 2 mark synthetic header rows that carry only a group name; any other value
	 * is a real article.
	 */
	private int mHotGroupType = 1;
	private int mAllGroupType = 2;

	/**
	 * Holds the request tag used to cancel pending list requests in onDestroy, plus a map of the
	 * pages already loaded.
	 */
	private RequestHolder mPageState = new RequestHolder();
	/**
	 * Next page of the full list to request. resetAndReload sets it to 1 and each successful
	 * response adds one: after page 1 arrives it is 2, so load-more asks for page 2.
	 */
	private int mPageNo;

	private final int mSortDesc = 2;
	private final int mSortAsc = 3;
	/**
	 * Sent as the "sort" parameter; starts as descending (2), and toggleSort flips it between 2
	 * and 3.
	 */
	private int mSortMode = 2;

	private PraisePresenter mPraiseHelper;
	private UserManager mLoginManager;
	private ProgressDialog mProgressDialog;

	private PoemArticleAddDialog mAddArticleDialog;
	private static final int MSG_LOAD_DONE = 100;
	private static final int MSG_SHOW_SORT_HINT = 200;
	private ArticleHandler mHandler;

	private boolean mUseTraditional;
	private ChineseConverter mChineseConverter;
	private final String mTemplatePath = "template_article/template_article.json";
	private PosterTemplate mShareImageMaker;
	private ShareUploader mShareHelper;

	private ArticleDeleteReceiver mDeleteReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_poem_article);
		Intent intent = getIntent();
		// A missing or non-positive poem id closes the screen, and the return skips all setup,
		// including the handler, the receiver and the first load.
		mPoemId = intent.getIntExtra("_id", 0);
		if (mPoemId <= 0) {
			finish();
			return;
		}
		mPoemName = intent.getStringExtra("param_poem_name");
		mHandler = new ArticleHandler(this);

		mLoginManager = UserManager.getInstance(getApplicationContext());
		mChineseConverter = ChineseConverter.getInstance(getApplicationContext());
		// A dictionary that fails to load is logged with the source position of this code, and the
		// screen still opens.
		try {
			mChineseConverter.loadDictionary();
		} catch (IOException e) {
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			ErrorLogger.logError(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
		}
		initViews();

		registerDeleteReceiver();

		// The first load goes through the featured list, which then chains into page 1 of the full
		// list.
		loadHotArticles();
		ActivityTracker.track(this);
	}

	private void initViews() {
		findViewById(R.id.poem_article_back).setOnClickListener(this);
		findViewById(R.id.poem_article_add_btn).setOnClickListener(this);

		mTitleView = (TextView) findViewById(R.id.poem_article_name);
		if (!TextUtils.isEmpty(mPoemName)) {
			mTitleView.setText(mPoemName);
		}

		mListView = (MultiListView) findViewById(R.id.poem_article_list);
		// Pull-to-refresh rebuilds both groups from scratch, while load-more only appends the next
		// page of the full list.
		mListView.setOnRefreshListener(new MultiListView.OnRefreshListener() {

			@Override
			public void onRefresh() {// refresh
				loadHotArticles();
			}

			@Override
			public void onLoadMore() {// load more
				loadNextPage();
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Header rows and rows with no article behind them do nothing when tapped.
				PoemArticle article = (PoemArticle) parent.getItemAtPosition(position);
				if (article == null || article.getGroupType() == mHotGroupType
						|| article.getGroupType() == mAllGroupType) {
					return;
				}
				article.setPoemId(mPoemId);
				openDetail(article, false);
			}
		});
		// The footer is added before setAdapter, which older Android versions require for list
		// footers.
		View footerView = getLayoutInflater().inflate(R.layout.poem_article_footer_view, null);
		mListView.addFooterView(footerView);
		mAdapter = new ArticleAdapter();
		mListView.setAdapter(mAdapter);

		mEmptyView = (TextView) findViewById(R.id.emptyView);
		mListView.setEmptyView(mEmptyView);
		mWriteText = (TextView) findViewById(R.id.poem_article_write_text);
		mSortText = (TextView) findViewById(R.id.poem_article_list_sort_text);

		mSortButton = (ImageButton) findViewById(R.id.poem_article_sort_btn);
		mSortButton.setOnClickListener(this);

		SettingsNotifier.getInstance().addObserver(this);
		// Converts the static texts once to match the current language setting; list rows are
		// converted later, as they are bound in getView.
		if (NetworkUtils2.isTraditionalChinese(getApplicationContext())) {
			mUseTraditional = true;
			applyChineseVariant(true);
		} else {
			mUseTraditional = false;
			applyChineseVariant(false);
		}

		// From Honeycomb on, the dialog uses the light Holo theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mProgressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
		} else {
			mProgressDialog = new ProgressDialog(this);
		}
		mProgressDialog.setMessage(getResources().getString(R.string.info_querying));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setCanceledOnTouchOutside(false);

		FontUtils.applyFont(getApplicationContext(), mTitleView, mEmptyView, mWriteText, mSortText);

	}

	/**
	 * Linear scan used by loadPage, so that appended pages never add a second "all" header.
	 */
	private boolean hasAllArticlesHeader() {
		for (PoemArticle article : mArticles) {
			if (article.getGroupType() == mAllGroupType) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 代表这诗词优秀帖子列表
	 */
	private void loadWonderList() {
		// Builds the URL from the poem id and, when present, the push token sent as uuid. On
		// status 200 the whole list is cleared, even when the featured data is empty, and the full
		// list is then requested through the handler. Any other status only stops the refresh
		// indicator, so no full-list request follows.
		String path = WONDER_LIST_PATH;
		String url = UrlBuilder.appendParam("http://forum.example/" + path, "poemId", String.valueOf(mPoemId));
		String uuid = PushTokenHolder.getPushToken(getApplicationContext());
		if (!TextUtils.isEmpty(uuid)) {
			url = UrlBuilder.appendParam(url, "uuid", uuid);
		}
		PoemArticleListRequest request = new PoemArticleListRequest(url, new Response.Listener<PoemArticleRet>() {

			@Override
			public void onResponse(PoemArticleRet response) {
				if (response.getStatus() == 200) {
					// The adapter is notified right after clearing, so the list never keeps
					// drawing rows that are gone.
					mArticles.clear();
					mAdapter.notifyDataSetChanged();
					if (response.getData() != null && !response.getData().isEmpty()) {
						List<PoemArticle> articles = new ArrayList<PoemArticle>();
						PoemArticle header = new PoemArticle();
						header.setGroupName(getString(R.string.poem_hot_article));
						header.setGroupType(mHotGroupType);
						articles.add(header);
						articles.addAll(response.getData());

						// Only a non-empty result replaces mHotArticles, so an empty result leaves
						// the previous value in place.
						mHotArticles = response.getData();
						mArticles.addAll(articles);
						mAdapter.notifyDataSetChanged();
					}
					// Posting through the handler runs resetAndReload from the main-thread message
					// queue, and does nothing if the activity has been collected.
					mHandler.sendEmptyMessage(MSG_LOAD_DONE);
				} else {
					mListView.stopRefresh();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mListView.stopRefresh();
				showToast(R.string.network_disabled);
			}
		});
		// The shared tag lets onDestroy cancel this request along with the page requests.
		request.setTag(mPageState.tag);
		request.addToQueue();
	}

	/**
	 * Requests one page of ten articles in the current sort order. With append false the list is
	 * cleared before the rows are added; both callers shown pass true, which keeps the hot group
	 * that loadWonderList has just built.
	 */
	private void loadPage(final int pageNo, final boolean append) {
		String url = UrlBuilder.appendParam("http://forum.example/" + ARTICLE_LIST_PATH, "poemId",
				String.valueOf(mPoemId));
		String uuid = PushTokenHolder.getPushToken(getApplicationContext());
		if (!TextUtils.isEmpty(uuid)) {
			url = UrlBuilder.appendParam(url, "uuid", uuid);
		}
		url = UrlBuilder.appendParam(url, "sort", String.valueOf(mSortMode));
		url = UrlBuilder.appendParam(url, "pageNo", pageNo + "");
		url = UrlBuilder.appendParam(url, "pageSize", 10 + "");
		PoemArticleListRequest request = new PoemArticleListRequest(url, new Response.Listener<PoemArticleRet>() {

			@Override
			public void onResponse(PoemArticleRet response) {
				if (response.getStatus() == 200) {
					// When append is true, rows already in mArticles (such as the hot group
					// loaded just before) are kept and the page is appended. When false, the list
					// is cleared first.
					if (!append) {
						mArticles.clear();
					}
					// The counter moves on after any 200 response, even one with no rows, so the
					// next load-more asks for the following page.
					mPageNo++;
					mPageState.loadedPages.put(pageNo, pageNo);
					if (response.getData() != null && !response.getData().isEmpty()) {
						List<PoemArticle> articles = new ArrayList<PoemArticle>();
						// Only the first non-empty page adds the header. For example, page 1
						// yields [all header, 10 rows], and page 2 then adds its rows with no
						// header.
						if (!hasAllArticlesHeader()) {
							PoemArticle header = new PoemArticle();
							header.setGroupName(getString(R.string.poem_all_article));
							header.setGroupType(mAllGroupType);
							articles.add(header);
						}
						articles.addAll(response.getData());
						mArticles.addAll(articles);
						mAdapter.notifyDataSetChanged();
						if (mSortRequested && pageNo == 1) {
							mHandler.sendEmptyMessage(MSG_SHOW_SORT_HINT);
						}
					} else if (pageNo == 1) {
						if (mHotArticles == null || mHotArticles.isEmpty()) {
							mListView.setEmptyView(mEmptyView);
						}
					}
				}
				// Both indicators stop after every response, including one with a status other
				// than 200.
				mListView.stopRefresh();
				mListView.stopLoadMore();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mListView.stopRefresh();
				mListView.stopLoadMore();
				showToast(R.string.network_disabled);
			}
		});
		request.setTag(mPageState.tag);
		request.addToQueue();

	}

	private void loadHotArticles() {
		loadWonderList();
	}

	/**
	 * Reached only from MSG_LOAD_DONE, after the featured group has been rebuilt. It forgets the
	 * loaded pages and appends page 1 after that group.
	 */
	private void resetAndReload() {
		mPageState.loadedPages.clear();
		mPageNo = 1;
		loadPage(mPageNo, true);
	}

	/**
	 * mPageNo already points past the last page loaded, so no increment is needed here.
	 */
	private void loadNextPage() {
		loadPage(mPageNo, true);
	}

	/**
	 * Removes every row with the given article id, then tidies up any header that has been left
	 * with no rows under it.
	 */
	private void removeArticle(String articleId) {
		if (TextUtils.isEmpty(articleId)) {
			return;
		}
		if (mArticles.isEmpty()) {
			return;
		}
		boolean isRemoved = false;
		// The loop walks backwards so a removal does not shift rows it has not yet checked. It
		// stops before index 0, which holds a header whenever the list has been built by this
		// screen.
		for (int i = mArticles.size() - 1; i > 0; i--) {
			PoemArticle article = mArticles.get(i);
			if ((article.getGroupType() == mHotGroupType || article.getGroupType() == mAllGroupType)) {
				continue;
			}
			if (article.getArticleId().equals(articleId)) {
				mArticles.remove(i);
				isRemoved = true;
			}
		}
		if (!isRemoved) {
			return;
		}
		// When the "all" header is the only row left, the list is emptied so the list view shows
		// its empty view.
		if (mArticles.size() == 1) {
			if (mArticles.get(0).getGroupType() == mAllGroupType) {
				mArticles.clear();
				mAdapter.notifyDataSetChanged();
			}
		} else if (mArticles.size() > 1) {
			int size = mArticles.size();
			int hotHeaderIndex = -1;
			int allHeaderIndex = -1;
			for (int i = 0; i < size; i++) {
				PoemArticle article = mArticles.get(i);
				if (article.getGroupType() == mHotGroupType) {
					hotHeaderIndex = i;
				}
				if (article.getGroupType() == mAllGroupType) {
					allHeaderIndex = i;
				}
				if (hotHeaderIndex >= 0 && allHeaderIndex >= 0) {
					break;
				}
			}
			// drop the hot header when no hot article is left under it
			if (hotHeaderIndex >= 0 && allHeaderIndex > 0 && allHeaderIndex > hotHeaderIndex
					&& hotHeaderIndex + 1 == allHeaderIndex) {
				mArticles.remove(hotHeaderIndex);
			}
			mAdapter.notifyDataSetChanged();
			return;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.poem_article_back:
			finish();
			break;
		case R.id.poem_article_sort_btn:
			toggleSort();
			ErrorLogger.logEvent(this, "poem_detail_article_sort_click");
			break;
		case R.id.poem_article_add_btn:
			// Adding an article needs a signed-in user; otherwise the login screen opens.
			if (!mLoginManager.isLoggedIn()) {
				openLogin();
			} else {
				showAddArticleDialog();
			}
			break;
		}
	}

	/**
	 * Flips between descending (2) and ascending (3), then reloads both groups, so page 1 is
	 * fetched again with the new sort value.
	 */
	private void toggleSort() {
		if (mSortMode == mSortDesc) {
			mSortMode = mSortAsc;
		} else {
			mSortMode = mSortDesc;
		}
		mSortRequested = true;
		loadHotArticles();
	}

	/**
	 * Updates the sort icon and label to the current order, shows the label for 5000 ms, then
	 * hides it again.
	 */
	private void showSortHint() {
		mSortRequested = false;
		if (mSortMode == mSortAsc) {
			mSortButton.setImageResource(R.drawable.bar_poem_comment_sort_acs_slt);
			String sortText = getString(R.string.poem_article_sort_acs);
			if (mUseTraditional) {
				sortText = mChineseConverter.toTraditional(sortText);
			}
			mSortText.setText(sortText);
		} else {
			mSortButton.setImageResource(R.drawable.bar_poem_comment_sort_desc_slt);
			String sortText = getString(R.string.poem_article_sort_desc);
			if (mUseTraditional) {
				sortText = mChineseConverter.toTraditional(sortText);
			}
			mSortText.setText(sortText);
		}
		mSortText.setVisibility(View.VISIBLE);
		mSortText.postDelayed(new Runnable() {

			@Override
			public void run() {
				mSortText.setVisibility(View.GONE);
			}
		}, 5000);
	}

	private void showAddArticleDialog() {
		mAddArticleDialog = new PoemArticleAddDialog(this, this.mPoemId);
		mAddArticleDialog.setArticleAddedListener(new PoemArticleAddDialog.ArticleAddedListener() {

			@Override
			public void onArticleAdded(PoemArticle article) {
				// A new article is placed at the top of the "all" group only in descending order;
				// in ascending order it shows up at the next reload.
				if (article != null && !TextUtils.isEmpty(article.getArticleId())) {
					if (mSortMode != mSortDesc) {
						return; // only insert new article in desc mode.
					}
					int insertIndex = 0;
					int size = mArticles.size();
					// With an empty list, an "all" header is created and the adapter is set again,
					// so the new article goes in at index 1, under that header.
					if (mArticles.isEmpty()) {
						// auto create header when insert article when is
						// nothing in ArticleList.
						PoemArticle headerArticle = new PoemArticle();
						headerArticle.setGroupName(getString(R.string.poem_all_article));
						headerArticle.setGroupType(mAllGroupType);
						mArticles.add(headerArticle);
						size = mArticles.size();
						mListView.setAdapter(mAdapter);
						insertIndex = 0;
					} else { // there is articleList.
						// Finds the first "all" header. For [hot, h1, all, a1] the index is 2 and
						// the article goes in at 3. A list with no "all" header leaves the index
						// at -1, and nothing is inserted.
						for (int i = 0; i < size; i++) {
							PoemArticle item = mArticles.get(i);
							if (item.getGroupType() == mAllGroupType) {
								insertIndex = i;
								break;
							} else {
								insertIndex = -1;
							}
						}
					}
					if (insertIndex >= 0 && insertIndex < size) {
						mArticles.add(insertIndex + 1, article);
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		});
		mAddArticleDialog.show();
	}

	/**
	 * The position is the mArticles index captured when the row was bound. A praise clamps a
	 * negative count to 0 and then adds one, so -1 becomes 1. An unpraise subtracts one with a
	 * floor of 0, so 0 stays 0.
	 */
	private void updatePraise(int position, int status) {
		if (position < 0 || position >= mArticles.size()) {
			return;
		}
		PoemArticle article = mArticles.get(position);
		if (status == Praisable.ACTION_PRAISE) {
			article.setPraiseStatus(1);
			int praise = article.getPraise();
			if (praise < 0) {
				praise = 0;
			}
			praise++;
			article.setPraise(praise);
		} else if (status == Praisable.ACTION_UNPRAISE) {
			article.setPraiseStatus(0);
			int praise = article.getPraise() - 1;
			if (praise < 0) {
				praise = 0;
			}
			article.setPraise(praise);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onSuccess(int status, int index) {
		updatePraise(index, status);
	}

	/**
	 * Only a failed praise shows a toast; a failed unpraise is silent.
	 */
	@Override
	public void onFailure(int type) {
		if (type == Praisable.ACTION_PRAISE) {
			String info = getString(R.string.bbs_praise_failed);
			if (mUseTraditional) {
				info = mChineseConverter.toTraditional(info);
			}
			showToast(info);
		}
	}

	@Override
	public void update(Observable observable, Object arg) {
		FontUtils.applyFont(getApplicationContext(), mTitleView, mEmptyView, mWriteText, mSortText);
		// Mode 1 selects traditional Chinese and any other mode selects simplified. A null
		// argument leaves the variant as it is but still refreshes fonts and rows.
		SettingsNotifier.ThemeState changed = (SettingsNotifier.ThemeState) arg;
		if (changed != null) {
			if (changed.getMode() == 1) {
				mUseTraditional = true;
				applyChineseVariant(true);
			} else {
				mUseTraditional = false;
				applyChineseVariant(false);
			}
		}
		int position = mListView.getFirstVisiblePosition();
		// Resetting the adapter makes every visible row inflate and bind again, so fonts and text
		// conversion apply to recycled rows too. The scroll position is then restored.
		mListView.setAdapter(null);
		mListView.setAdapter(mAdapter);
		if (position > 0) {
			mListView.setSelection(position);
		}

	}

	/**
	 * Converts whatever text the four fixed views show at the moment, in place, so repeated calls
	 * switch them back and forth between variants.
	 */
	private void applyChineseVariant(boolean useTraditional) {

		String title = mTitleView.getText().toString();
		title = useTraditional ? mChineseConverter.toTraditional(title) : mChineseConverter.toSimplified(title);
		mTitleView.setText(title);

		title = mEmptyView.getText().toString();
		title = useTraditional ? mChineseConverter.toTraditional(title) : mChineseConverter.toSimplified(title);
		mEmptyView.setText(title);

		title = mWriteText.getText().toString();
		title = useTraditional ? mChineseConverter.toTraditional(title) : mChineseConverter.toSimplified(title);
		mWriteText.setText(title);

		title = mSortText.getText().toString();
		title = useTraditional ? mChineseConverter.toTraditional(title) : mChineseConverter.toSimplified(title);
		mSortText.setText(title);

	}

	private void share(final String title, final String content, final String author) {
		// The network is checked before the platform dialog opens; without it only a toast is
		// shown.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			showToast(R.string.network_disabled);
			return;
		}
		ShareDialog shareDialog = new ShareDialog(this);
		shareDialog.setListener(new ShareDialog.ShareSelectListener() {

			@Override
			public void onShareSelected(ShareHelper.SharePlatform type) {
				// The uploader and poster template are created on the first share and reused
				// afterwards. The template JSON is read from assets only once, and only the text
				// changes between shares.
				if (mShareHelper == null) {
					String appName = getString(R.string.app_name);
					String summary = getString(R.string.share_content);
					mShareHelper = new ShareUploader(PoemArticleActivity.this, appName, summary);
					mShareHelper.setListener(mShareListener);
				}
				if (mShareImageMaker == null) {
					Resources resources = getResources();
					AssetHelper assetHelper = new AssetHelper(resources, getApplicationContext());
					mShareImageMaker = new PosterTemplate(assetHelper, resources);
					String templateContent = DeviceUtils.readAssetText(PoemArticleActivity.this, mTemplatePath);
					mShareImageMaker.loadTemplate(templateContent);
					mShareImageMaker.setType(1);
				}
				mShareImageMaker.setContent(title, content, author);
				ShareTask shareTask = new ShareTask(type);
				// The serial executor runs share tasks one after another, so two tasks never draw
				// with the shared mShareImageMaker at once.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					shareTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
				} else {
					shareTask.execute();
				}
				ErrorLogger.logEvent(PoemArticleActivity.this, "poem_article_share_click");
			}
		});
		shareDialog.show();
	}

	/**
	 * Renders the poster off the main thread, saves it as a JPEG and hands both the bitmap and the
	 * file path to the uploader.
	 */
	private class ShareTask extends AsyncTask<Void, Void, ShareBitmapInfo> {

		private ShareHelper.SharePlatform mPlatform;

		public ShareTask(ShareHelper.SharePlatform platform) {
			mPlatform = platform;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog != null) {
				mProgressDialog.show();
			}
		}

		@Override
		protected ShareBitmapInfo doInBackground(Void... params) {
			Bitmap bitmap = mShareImageMaker.createBitmap();
			// The file is named by time down to the second under the app's picture folder. If
			// saving fails the result is null and nothing is shared.
			String dir = StoragePaths.rootPath + "picture/";
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			String filepath = dir + dateFormat.format(new Date()) + ".jpg";
			boolean res = BitmapSaver.save(bitmap, new File(filepath), 100);
			ShareBitmapInfo shareBitInfo = null;
			if (res) {
				shareBitInfo = new ShareBitmapInfo();
				shareBitInfo.bit = bitmap;
				shareBitInfo.filePath = filepath;
			}

			return shareBitInfo;
		}

		@Override
		protected void onPostExecute(ShareBitmapInfo result) {
			super.onPostExecute(result);
			// For QZONE the progress dialog stays open, and mShareListener dismisses it once the
			// upload ends.
			if (mProgressDialog != null && mPlatform != ShareHelper.SharePlatform.QZONE) {
				mProgressDialog.dismiss();
			}
			if (result != null) {
				mShareHelper.share(result.bit, result.filePath, mPlatform);
			}
		}
	}

	private void openLogin() {
		Intent intent = new Intent(PoemArticleActivity.this, LoginActivity.class);
		intent.putExtra("bbs_param_login_close_flag", true);
		startActivity(intent);
	}

	/**
	 * With openCommentPage true, as from the comment count, the detail screen is asked to open its
	 * comment page.
	 */
	private void openDetail(PoemArticle article, boolean openCommentPage) {
		article.setPoemId(mPoemId);
		Intent intent = new Intent(this, PoemArticleDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("param_poem_article", article);
		bundle.putString("param_poem_name", mPoemName);
		bundle.putBoolean("param_poem_article_open_comment", openCommentPage);
		bundle.putBoolean("param_poem_open_flag", false);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Reads mArticles directly with no copy, so every change to that list must be followed by
	 * notifyDataSetChanged; item ids are simply positions.
	 */
	private class ArticleAdapter extends BaseAdapter {
		private final int mGroupViewType = 0;
		private final int mItemViewType = 1;

		@Override
		public Object getItem(int position) {
			return getArticle(position);
		}

		@Override
		public int getCount() {
			return mArticles.size();
		}

		public PoemArticle getArticle(int position) {
			return mArticles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Header rows and article rows use different layouts, and the view type keeps each
		 * recycled view with rows of its own layout.
		 */
		@Override
		public int getItemViewType(int position) {
			PoemArticle article = getArticle(position);
			if (article.getGroupType() == mHotGroupType || article.getGroupType() == mAllGroupType) {
				return mGroupViewType;
			}
			return mItemViewType;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			int viewType = getItemViewType(position);
			ItemViewHolder itemHolder = null;
			GroupViewHolder groupHolder = null;

			// A new view gets its holder stored in its tag; a recycled view of the same type
			// reuses that holder.
			if (convertView == null) {
				switch (viewType) {
				case mGroupViewType:
					groupHolder = new GroupViewHolder();
					convertView = getLayoutInflater().inflate(R.layout.item_poem_article_group, parent, false);
					groupHolder.groupTitle = (TextView) convertView.findViewById(R.id.group_text);

					FontUtils.applyFont(getApplicationContext(), groupHolder.groupTitle);

					convertView.setTag(groupHolder);
					break;
				case mItemViewType:
					itemHolder = new ItemViewHolder();
					convertView = getLayoutInflater().inflate(R.layout.item_poem_article, parent, false);
					itemHolder.portraitView = (CircleImageView) convertView.findViewById(R.id.article_portrait);
					itemHolder.nicknameView = (TextView) convertView.findViewById(R.id.article_nickname);
					itemHolder.timeView = (TextView) convertView.findViewById(R.id.article_time);
					itemHolder.commentCountView = (TextView) convertView.findViewById(R.id.article_comment_count_btn);
					itemHolder.praiseCountView = (TextView) convertView.findViewById(R.id.article_praise_count_text);

					itemHolder.replyButton = (ImageButton) convertView.findViewById(R.id.article_reply_btn);
					itemHolder.replyButton.setVisibility(View.GONE);

					itemHolder.contentView = (TextView) convertView.findViewById(R.id.article_content);

					itemHolder.shareButton = (ImageView) convertView.findViewById(R.id.article_share_btn);
					itemHolder.shareButton.setVisibility(View.VISIBLE);

					FontUtils.applyFont(getApplicationContext(), itemHolder.nicknameView, itemHolder.timeView,
							itemHolder.commentCountView, itemHolder.praiseCountView, itemHolder.contentView);

					convertView.setTag(itemHolder);
					break;
				default:
					break;
				}
			} else {
				switch (viewType) {
				case mGroupViewType:
					groupHolder = (GroupViewHolder) convertView.getTag();
					break;
				case mItemViewType:
					itemHolder = (ItemViewHolder) convertView.getTag();
					break;
				default:
					break;
				}
			}

			final PoemArticle article = getArticle(position);
			switch (viewType) {
			case mGroupViewType:
				if (article.getGroupType() == mHotGroupType || article.getGroupType() == mAllGroupType) {
					String groupName = article.getGroupName();
					if (mUseTraditional) {
						groupName = mChineseConverter.toTraditional(groupName);
					}
					groupHolder.groupTitle.setText(groupName);
				}
				break;
			case mItemViewType:
				String nickname = article.getCreatedNickname();
				if (mUseTraditional) {
					nickname = mChineseConverter.toTraditional(nickname);
				}
				itemHolder.nicknameView.setText(nickname);
				// The small portrait URL is used when present; otherwise a thumbnail URL is
				// derived from the full portrait.
				String thumbImage = !TextUtils.isEmpty(article.getCreatedSportrait()) ? article.getCreatedSportrait()
						: ImageLoader.addThumbnailSuffix(article.getCreatedPortrait());
				ImageLoader.getInstance(getApplicationContext()).loadCircleImage(thumbImage, itemHolder.portraitView,
						R.drawable.ic_launcher);

				String time = DeviceUtils.formatTime(article.getCreatedTime(), getApplicationContext());
				itemHolder.timeView.setText(time);

				String content = article.getContent();
				if (mUseTraditional) {
					content = mChineseConverter.toTraditional(content);
				}
				itemHolder.contentView.setText(content);

				itemHolder.praiseCountView.setText(article.getPraise() + "");
				Drawable drawableLeft;
				if (article.getPraiseStatus() == 1) {
					drawableLeft = getResources().getDrawable(R.drawable.poem_like_pressed);
				} else {
					drawableLeft = getResources().getDrawable(R.drawable.poem_like_normal);
				}
				// setCompoundDrawables draws nothing unless the drawable has bounds, so they are
				// set to its natural size.
				drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
				itemHolder.praiseCountView.setCompoundDrawables(drawableLeft, null, null, null);
				// A new listener is attached on every bind, so a recycled view always acts on its
				// current row. The click picks praise or unpraise from the row's current status,
				// and the result comes back through onSuccess with this position.
				itemHolder.praiseCountView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// toggle praise status.
						if (mPraiseHelper == null) {
							mPraiseHelper = new PraisePresenter(getApplicationContext());
						}
						mPraiseHelper.setCallback(PoemArticleActivity.this);
						if (article.getPraiseStatus() == 1) {
							mPraiseHelper.praise(article.getArticleId(), Praisable.ACTION_UNPRAISE, position);
						} else {
							mPraiseHelper.praise(article.getArticleId(), Praisable.ACTION_PRAISE, position);
						}
					}
				});

				itemHolder.commentCountView.setText(article.getComment() + "");
				itemHolder.commentCountView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						openDetail(article, true);
					}
				});

				itemHolder.shareButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Shares the poem name as the title, with the article content and nickname
						// as stored, not converted.
						share(mPoemName, article.getContent(), article.getCreatedNickname());
					}
				});

				break;
			}
			return convertView;
		}

	}

	private class ItemViewHolder {
		CircleImageView portraitView;
		TextView nicknameView;
		TextView timeView;
		TextView commentCountView;
		TextView praiseCountView;
		ImageButton replyButton;

		TextView contentView;

		ImageView shareButton;
	}

	private class GroupViewHolder {
		TextView groupTitle;
	}

	/**
	 * Static, with only a weak reference to the activity, so pending messages do not keep the
	 * activity alive and are dropped once it is gone.
	 */
	private static class ArticleHandler extends Handler {
		private WeakReference<PoemArticleActivity> mActivityRef;

		public ArticleHandler(PoemArticleActivity activity) {
			mActivityRef = new WeakReference<PoemArticleActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PoemArticleActivity activity = mActivityRef.get();
			if (activity != null) {
				switch (msg.what) {
				case MSG_LOAD_DONE:
					activity.resetAndReload();
					break;
				case MSG_SHOW_SORT_HINT:
					activity.showSortHint();
					break;
				default:
					break;
				}

			}
		}
	}

	/**
	 * Keeps the progress dialog open while an upload runs, and shows a toast when it fails.
	 */
	private ShareListener mShareListener = new ShareListener() {

		@Override
		public void onStart(ShareHelper.SharePlatform type) {
			if (mProgressDialog != null) {
				mProgressDialog.show();
			}
		}

		@Override
		public void onSuccess(ShareHelper.SharePlatform type) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}

		@Override
		public void onFailure(ShareHelper.SharePlatform type) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(PoemArticleActivity.this, R.string.file_upload_fail, Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling by tag stops Volley from delivering pending list responses into views that
		// are being destroyed.
		RequestQueue requestQueue = RequestQueues.getExistingQueue();
		if (requestQueue != null) {
			requestQueue.cancelAll(mPageState.tag);
		}
		SettingsNotifier.getInstance().deleteObserver(this);
		unregisterDeleteReceiver();
	}

	/**
	 * Listens for local broadcasts that carry the id of an article deleted elsewhere in the app.
	 */
	private void registerDeleteReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.kk.poem.action.broadcast_delete_poem_article");
		mDeleteReceiver = new ArticleDeleteReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(mDeleteReceiver, filter);
	}

	private void unregisterDeleteReceiver() {
		if (mDeleteReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mDeleteReceiver);
		}
	}

	private class ArticleDeleteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts with an empty or missing article id are ignored.
			if (action.equals("com.kk.poem.action.broadcast_delete_poem_article")) {
				String articleId = intent.getStringExtra("param_poem_article_id");
				if (!TextUtils.isEmpty(articleId)) {
					removeArticle(articleId);
				}
			}
		}

	}
}
