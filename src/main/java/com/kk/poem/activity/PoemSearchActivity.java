/*
 * Runs a poem search screen whose ViewFlipper child index is the screen state: 0 is the input page
 * with hot authors, 1 is history, 2 is quick matches, 3 is the four-tab result pager and 4 is the
 * empty result. Typing updates the shared field query through the text watcher, which starts a
 * background SearchTask. That task reads every poem in the database section of the first
 * character, keeps a one-entry cache on the main thread, and filters by title or author for the
 * quick-match list. Pressing search shows quick matches for a single character, or pushes the
 * query into every SearchResultFragment page for longer text. Settings changes arrive through
 * update and switch labels and rows between simplified and traditional text, while a local
 * broadcast finishes the activity. onDestroy unregisters both listeners and cancels every network
 * request tagged with requestTag.
 */
package com.kk.poem.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.volley.RequestQueue;
import com.kk.poem.R;
import com.kk.poem.data.db.LiteDatabaseHelper;
import com.kk.poem.data.db.SectionTable;
import com.kk.poem.image.RequestQueues;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.net.request.BasicSecondRequest;
import com.kk.poem.provider.HistoryProvider;
import com.kk.poem.provider.SettingsProvider;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.DebugCheck;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.util.SettingsNotifier;
import com.kk.poem.util.UrlBuilder;
import com.kk.poem.view.ConfirmDialog;
import com.kk.poem.view.SearchResultFragment;
import com.kk.poem.view.TextViewBottomLine;
import com.kk.poem.util.NetworkUtils2;
import com.lorvalin.ads.AdConfig;
import com.lorvalin.ads.ui.AdListener;
import com.lorvalin.ads.ui.AdView;
import com.opensource.FlowLayout.FlowLayout;
import com.opensource.FlowLayout.TagAdapter;
import com.opensource.FlowLayout.TagFlowLayout;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * The activity is its own listener for view clicks, for clicks on both list rows, and for
 * SettingsNotifier changes; onDestroy removes the observer registration.
 */
public class PoemSearchActivity extends BaseFragmentActivity implements
		OnClickListener, OnItemClickListener, Observer {
	// 输入框页面
	private static final int STATE_DEFAULT = 1;
	// 快速匹配
	private static final int STATE_FAST_MATCH = 2;
	// 结果页面
	private static final int STATE_LOADING = 3;
	// 历史记录
	private static final int STATE_HISTORY = 4;
	// 结果为空
	private static final int STATE_EMPTY = 5;
	/**
	 * Caps the quick-match rows produced while typing and the history rows; a single-character
	 * search submitted with the button shows its matches with no cap instead.
	 */
	private static final int MAX_DISPLAY_COUNT = 20;
	private static final String HIGHLIGHT_FORMAT = "<font color=\"#DD3344\">%s</font>";
	/**
	 * Path appended to the statistics host in sendSearchStat.
	 */
	private static final String STAT_PATH = "api/stat/dot.do";

	private static final int UNUSED_STATE_1 = 1;
	private static final int UNUSED_STATE_2 = 2;
	private static final int UNUSED_STATE_3 = 3;

	private EditText searchInput;
	private Button searchButton;
	private TextView resultCountView;
	private ListView fastMatchList;
	private ListView historyList;
	private ViewFlipper contentFlipper;
	private ChineseConverter chineseConverter;
	private SearchCache searchCache;
	private HotTagAdapter hotAdapter;
	private FastMatchAdapter fastMatchAdapter;
	private HistoryAdapter historyAdapter;
	private TextViewBottomLine allTab;
	private TextViewBottomLine titleTab;
	private TextViewBottomLine authorTab;
	private TextViewBottomLine contentTab;
	private ViewPager resultPager;
	private ResultPagerAdapter resultAdapter;
	/**
	 * Rebuilt by loadHotAuthors and applyChineseVariant; HotTagAdapter reads this field directly
	 * on every call, so assigning a new array and calling notifyDataChanged is enough to refresh
	 * the tags.
	 */
	private String[] hotAuthors;
	/**
	 * The order of these ids fixes the tag positions used by both hotAuthors and the tag click
	 * handler.
	 */
	private int[] hotAuthorIds = new int[] { R.string.hot_author_libai,
			R.string.hot_author_sushi, R.string.hot_author_liqingzhao,
			R.string.hot_author_dufu, R.string.hot_author_baijuyi,
			R.string.hot_author_wangwei, R.string.hot_author_liuyong,
			R.string.hot_author_menghaoran, R.string.hot_author_dumu };

	// 快速匹配显示的诗词
	private List<PoemItem> fastMatchResults = new LinkedList<PoemItem>();
	// 历史记录总量
	private List<PoemItem> historyItems = new LinkedList<PoemItem>();
	// 搜索词
	private String query = "";

	/**
	 * Slots 0 to 3 line up with the result pager positions used in onClick and PageChangeListener;
	 * selectTab iterates every slot, so all four must be filled before it runs.
	 */
	private TextViewBottomLine[] tabs = new TextViewBottomLine[4];

	/**
	 * One tag is shared by the statistics requests and every result fragment, so onDestroy can
	 * cancel all of them with a single cancelAll call.
	 */
	private Object requestTag = new Object();

	/**
	 * Taken from the "input_search" extra; if the activity bounces to SplashActivity, this value
	 * is forwarded under the same key.
	 */
	private String initialQuery;
	// 广告
	private ImageView topImage;
	private FrameLayout adsContainer;
	private ImageView closeAdButton;
	private SearchAdHandler adHandler;
	private FrameLayout topLayout;
	// 繁体
	private boolean useTraditional;
	// 字体大小
	private TextSizeResetReceiver textSizeReceiver;

	/**
	 * Moves ad SDK callbacks onto the thread that built it, which is the main thread in onCreate,
	 * so the view changes are made there. The weak reference drops any message that arrives after
	 * the activity has been collected. Message 1 shows the ad and the close button; 2 (failure)
	 * and 3 (closed) go back to the fixed top image.
	 */
	private static class SearchAdHandler extends Handler {
		private WeakReference<PoemSearchActivity> activityRef;

		public SearchAdHandler(PoemSearchActivity activity) {
			activityRef = new WeakReference<PoemSearchActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			PoemSearchActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				activity.adsContainer.setVisibility(View.VISIBLE);
				activity.topImage.setVisibility(View.GONE);
				activity.closeAdButton.setVisibility(View.VISIBLE);
				ErrorLogger.logEvent(activity, "ads_search_show");
				break;
			case 2:
			case 3:
				activity.adsContainer.setVisibility(View.GONE);
				activity.topImage.setVisibility(View.VISIBLE);
				activity.closeAdButton.setVisibility(View.GONE);
				break;
			}
		}
	}

	/**
	 * setContentView runs first, but nothing else is set up when the activity redirects to
	 * SplashActivity. That happens on first launch or while the database is not ready, and the
	 * pending query travels with the redirect.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_poem_search);
		initialQuery = getIntent().getStringExtra("input_search");
		if (SplashActivity.isFirstLaunch(this)) {
			Intent intent = new Intent(this, SplashActivity.class);
			if (!TextUtils.isEmpty(initialQuery)) {
				intent.putExtra("input_search", initialQuery);
			}
			startActivity(intent);
			finish();
			return;
		}
		if (!LiteDatabaseHelper.getInstance().isReady()) {
			Intent intent = new Intent(this, SplashActivity.class);
			if (!TextUtils.isEmpty(initialQuery)) {
				intent.putExtra("input_search", initialQuery);
			}
			startActivity(intent);
			finish();
			return;
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		chineseConverter = ChineseConverter.getInstance(
				getApplicationContext());
		// The converter dictionary is loaded before initViews because applyChineseVariant and the
		// text watcher both convert text; a load failure is only logged and the screen still
		// opens.
		try {
			chineseConverter.loadDictionary();
		} catch (IOException e) {
			// Element 0 of a fresh stack trace is this method itself, so the log entry carries
			// this file name and line.
			StackTraceElement element = new Throwable().getStackTrace()[0];
			ErrorLogger.logError(
					element.getFileName() + ":" + element.getLineNumber(),
					e.toString());
		}
		SettingsNotifier.getInstance().addObserver(this);
		if (NetworkUtils2.isTraditionalChinese(getApplicationContext())) {
			useTraditional = true;
		} else {
			useTraditional = false;
		}
		// Must exist before initViews: setting the initial query fires the text watcher, which
		// starts a SearchTask that reads searchCache.
		searchCache = new SearchCache();
		adHandler = new SearchAdHandler(PoemSearchActivity.this);
		initViews();
		registerTextSizeReceiver();
		loadAd();
	}

	@Override
	protected boolean fitsSystemWindows() {
		return false;
	}

	/**
	 * The text watcher is attached before the initial query is written into the box, so a
	 * prefilled query immediately starts a quick-match search. Its result is shown only in
	 * onPostExecute, after the flipper has been assigned further down.
	 */
	private void initViews() {
		findViewById(R.id.poem_search_back).setOnClickListener(this);
		searchInput = (EditText) findViewById(R.id.edit_search_input);
		searchInput.setOnClickListener(this);
		searchInput.setOnEditorActionListener(editorActionListener);
		searchInput.addTextChangedListener(queryWatcher);
		searchInput.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus on an empty box shows history; clicking an empty box in onClick does the
				// same.
				if (hasFocus && TextUtils.isEmpty(searchInput.getText())) {
					loadHistory();
				}
			}
		});
		if (!TextUtils.isEmpty(initialQuery)) {
			searchInput.setText(initialQuery);
		}
		searchButton = (Button) findViewById(R.id.search_btn);
		searchButton.setOnClickListener(this);
		TagFlowLayout tagLayout = (TagFlowLayout) findViewById
				(R.id.search_hot_flowlayout);
		loadHotAuthors();
		hotAdapter = new HotTagAdapter(hotAuthors);
		tagLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
			@Override
			public boolean onTagClick(View view, int position, FlowLayout parent) {
				boolean ret = false;
				if (!TextUtils.isEmpty(hotAuthors[position])) {
					String strAuthor = hotAuthors[position].trim();
					strAuthor = chineseConverter.toSimplified(strAuthor);
					query = strAuthor;
					searchInput.setText(strAuthor);
					searchInput.setSelection(strAuthor.length());
					showResults(strAuthor);
					if (NetworkUtils.isNetworkAvailable(PoemSearchActivity.this)) {
						sendSearchStat(strAuthor);
					}
					toggleKeyboard(false);
					ErrorLogger.logEvent(getApplicationContext(),
							"search_hot_author_click");
					ret = true;
				}
				return ret;
			}
		});
		findViewById(R.id.classified_text).setOnClickListener(this);
		tagLayout.setAdapter(hotAdapter);
		hotAdapter.notifyDataChanged();
		contentFlipper = (ViewFlipper) findViewById(R.id.poem_search_viewflipper);
		contentFlipper.setDisplayedChild(0);
		fastMatchList = (ListView) findViewById(R.id.poem_search_fast_match_list);
		fastMatchList.setOnItemClickListener(this);
		fastMatchAdapter = new FastMatchAdapter();
		fastMatchList.setAdapter(fastMatchAdapter);
		allTab = (TextViewBottomLine) findViewById(R.id.search_all_btn);
		titleTab = (TextViewBottomLine) findViewById(R.id.search_title_btn);
		authorTab = (TextViewBottomLine) findViewById(R.id.search_author_btn);
		contentTab = (TextViewBottomLine) findViewById(R.id.search_content_btn);
		allTab.setOnClickListener(this);
		titleTab.setOnClickListener(this);
		authorTab.setOnClickListener(this);
		contentTab.setOnClickListener(this);
		tabs[0] = allTab;
		tabs[1] = titleTab;
		tabs[2] = authorTab;
		tabs[3] = contentTab;
		// Needs all four tab slots filled just above; selectTab walks the whole array.
		selectTab(allTab);
		resultPager = (ViewPager) findViewById(R.id.poem_search_result_viewpager);
		// A limit of 4 with 4 pages keeps every result page alive while the user swipes.
		resultPager.setOffscreenPageLimit(4);
		resultAdapter = new ResultPagerAdapter(getSupportFragmentManager());
		resultPager.setAdapter(resultAdapter);
		resultPager.setOnPageChangeListener(new PageChangeListener());
		historyList = (ListView) findViewById(R.id.poem_search_history_list);
		historyList.setOnItemClickListener(this);
		historyAdapter = new HistoryAdapter();
		historyList.setAdapter(historyAdapter);
		resultCountView = (TextView) findViewById(R.id.poem_search_result_count);
		closeAdButton = (ImageView) findViewById(R.id.button_close_ad);
		closeAdButton.setOnClickListener(this);
		// 广告在屏幕宽的1/2
		topLayout = (FrameLayout) findViewById(R.id.top_layout);
		// The top area is half the screen width tall; for example, a 1080 px wide screen gives a
		// 540 px banner.
		int viewW = DeviceUtils.getScreenWidth(this);
		final LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, viewW / 2);
		topLayout.setLayoutParams(params1);
		adsContainer = (FrameLayout) findViewById(R.id.ads_container);
		topImage = (ImageView) findViewById(R.id.top_image);
		((TextView) findViewById(R.id.poem_search_clear_history_text))
				.setOnClickListener(this);
		FontUtils.applyFont(getApplicationContext(), searchInput,
				resultCountView, searchButton, titleTab.getTextView(),
				authorTab.getTextView(), contentTab.getTextView(),
				allTab.getTextView());
		// Applies the variant detected in onCreate to every static label and the hot tags.
		applyChineseVariant(useTraditional);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ErrorLogger.logEvent(this, "search_resume");
		ActivityTracker.track(this);
	}

	/**
	 * Listens through LocalBroadcastManager only; the receiver is kept in a field so onDestroy can
	 * unregister it.
	 */
	private void registerTextSizeReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(
				"com.kk.poem.action.broadcast_text_size_reset_by_configuration");
		textSizeReceiver = new TextSizeResetReceiver();
		LocalBroadcastManager.getInstance(getApplicationContext())
				.registerReceiver(textSizeReceiver, filter);
	}

	private void unregisterTextSizeReceiver() {
		if (textSizeReceiver != null) {
			LocalBroadcastManager.getInstance(getApplicationContext())
					.unregisterReceiver(textSizeReceiver);
		}
	}

	private class TextSizeResetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(
					"com.kk.poem.action.broadcast_text_size_reset_by_configuration")) {
				finish();
			}
		}
	}

	/**
	 * Fills hotAuthors with the resource strings as they stand; applyChineseVariant later replaces
	 * them with converted copies when traditional text is on.
	 */
	private void loadHotAuthors() {
		String[] authors = new String[hotAuthorIds.length];
		for (int i = 0; i < hotAuthorIds.length; ++i) {
			authors[i] = getResources().getString(hotAuthorIds[i]);
		}
		hotAuthors = authors;
	}

	/**
	 * Selects the given tab and deselects every other slot by equals, so the highlight is
	 * exclusive.
	 */
	private void selectTab(TextViewBottomLine tab) {
		tab.select();
		for (TextViewBottomLine tabv : tabs) {
			if (!tabv.equals(tab)) {
				tabv.deselect();
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.poem_search_back:
				finish();
				break;
			// Both the button and the keyboard search action use the trimmed query; an empty query
			// only shows the hint toast.
			case R.id.search_btn:
				if (TextUtils.isEmpty(query.trim())) {
					showToast(R.string.search_hint_text);
				} else {
					toggleKeyboard(false);
					doSearch(query.trim());
				}
				break;
			// Each tab moves the pager to its own position; PageChangeListener maps swipes back to
			// tabs.
			case R.id.search_all_btn:
				selectTab(allTab);
				resultPager.setCurrentItem(0, true);
				break;
			case R.id.search_title_btn:
				selectTab(titleTab);
				resultPager.setCurrentItem(1, true);
				break;
			case R.id.search_author_btn:
				selectTab(authorTab);
				resultPager.setCurrentItem(2, true);
				break;
			case R.id.search_content_btn:
				selectTab(contentTab);
				resultPager.setCurrentItem(3, true);
				break;
			case R.id.edit_search_input:
				if (TextUtils.isEmpty(searchInput.getText())) {
					loadHistory();
				}
				break;
			case R.id.poem_search_clear_history_text:
				confirmClearHistory();
				break;
			case R.id.classified_text:
				this.startActivity(new Intent(this, PoemClassifiedActivity.class));
				break;
			// Closing the ad hides it for this activity only; the handler's messages 2 and 3 apply
			// the same three visibility changes.
			case R.id.button_close_ad:
				adsContainer.setVisibility(View.GONE);
				topImage.setVisibility(View.VISIBLE);
				closeAdButton.setVisibility(View.GONE);
				ErrorLogger.logEvent(this, "ads_search_click_close");
				break;
			default:
				break;
		}
	}

	/**
	 * Maps a state to a flipper child. The history state falls back to the input page (child 0)
	 * when the adapter has no rows, so an empty history list is never shown.
	 */
	private void showPage(int state) {
		switch (state) {
			case STATE_DEFAULT:
				contentFlipper.setDisplayedChild(0);
				break;
			case STATE_FAST_MATCH:
				contentFlipper.setDisplayedChild(2);
				break;
			case STATE_LOADING:
				contentFlipper.setDisplayedChild(3);
				break;
			case STATE_HISTORY:
				if (historyAdapter.getCount() > 0) {
					contentFlipper.setDisplayedChild(1);
				} else {
					contentFlipper.setDisplayedChild(0);
				}
				break;
			case STATE_EMPTY:
				contentFlipper.setDisplayedChild(4);
				break;
			default:
				// An unknown state leaves the displayed child unchanged after the debug check.
				DebugCheck.assertNotReached();
				break;
		}
	}

	/**
	 * Searches on the simplified query. On API levels above 10 the task goes to the thread pool
	 * executor, so a new keystroke's task does not wait for the previous one to finish.
	 */
	private void startSearchTask() {
		String prefix = chineseConverter.toSimplified(query);
		SearchTask task = new SearchTask(prefix);
		if (Build.VERSION.SDK_INT > 10) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	/**
	 * Always returns true, which the editor listener passes on to consume the search action; the
	 * statistic is sent only when the network is up.
	 */
	private boolean doSearch(String keyword) {
		showResults(chineseConverter.toSimplified(keyword));
		if (NetworkUtils.isNetworkAvailable(this)) {
			sendSearchStat(keyword);
		}
		return true;
	}

	/**
	 * A one-character keyword reuses whatever the last SearchTask left in fastMatchResults and
	 * shows every entry. For example, "月" lists the whole matching section, or the empty page if
	 * none exist. Longer keywords show the result pager at the first tab and refresh all four
	 * pages.
	 */
	private void showResults(String keyword) {
		if (keyword.length() == 1) {
			fastMatchAdapter
					.setItems(keyword, fastMatchResults, Integer.MAX_VALUE);
			fastMatchAdapter.notifyDataSetChanged();
			if (fastMatchResults.size() <= 0) {
				showPage(STATE_EMPTY);
			} else {
				showPage(STATE_FAST_MATCH);
			}
		} else {
			showPage(STATE_LOADING);
			resultPager.setCurrentItem(0, true);
			refreshResultPages();
		}
	}

	/**
	 * instantiateItem returns the fragment the pager already holds, or creates one, so each of the
	 * four pages gets the network flag and query even if it has never been shown. The query comes
	 * from the query field, not from the caller's argument, so that field must already hold the
	 * search text.
	 */
	private void refreshResultPages() {
		boolean networkAvailable = NetworkUtils
				.isNetworkAvailable(getApplicationContext());
		String q = chineseConverter.toSimplified(query);
		FragmentPagerAdapter adapter = (FragmentPagerAdapter) resultPager.getAdapter();
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			SearchResultFragment fragment = (SearchResultFragment) adapter
					.instantiateItem(resultPager, i);
			// Fragment会变，需要重新设置数据
			if (fragment != null) {
				fragment.setNetworkAvailable(networkAvailable);
				fragment.setQuery(q);
				fragment.refresh();
			}
		}
	}

	private void loadHistory() {
		LoadHistoryTask task = new LoadHistoryTask();
		if (Build.VERSION.SDK_INT > 10) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	/**
	 * Row positions index straight into historyItems or fastMatchResults; this works because both
	 * adapters copy a prefix of those lists in the same order. A history entry is written only
	 * when history recording is enabled in settings.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		if (parent.equals(historyList)) {
			PoemItem item = historyItems.get(position);
			if (SettingsProvider.isRecordHistoryEnabled(this)) {
				HistoryProvider.addHistory(this, item.id, item.title, "");
			}
			Intent intent = new Intent(this, DetailActivity.class);
			intent.putExtra("_id", item.id);
			startActivity(intent);
		} else if (parent.equals(fastMatchList)) {
			PoemItem item = fastMatchResults.get(position);
			// A LinkedHashSet keeps the quick-match display order and drops repeated ids before
			// the set is published through the static DetailActivity.POEM_IDS field.
			Set<Integer> ids = new LinkedHashSet<Integer>();
			for (PoemItem gluItem : fastMatchResults) {
				ids.add(gluItem.id);
			}
			DetailActivity.POEM_IDS = ids;
			if (SettingsProvider.isRecordHistoryEnabled(this)) {
				HistoryProvider.addHistory(this, item.id, item.title, "");
			}
			Intent intent = new Intent(this, DetailActivity.class);
			intent.putExtra("_id", item.id);
			startActivity(intent);
		}
	}

	/**
	 * Called by SettingsNotifier with a ThemeState; mode 1 switches to traditional and any other
	 * mode to simplified, while a null state changes only the fonts. Setting each list's adapter
	 * to null and back forces all rows to be rebuilt in the new font and variant. The first
	 * visible row is then restored when it was past the top.
	 */
	public void update(Observable observable, Object data) {
		FontUtils.applyFont(getApplicationContext(), resultCountView,
				searchButton, titleTab.getTextView(), authorTab.getTextView(),
				contentTab.getTextView(), allTab.getTextView());
		SettingsNotifier.ThemeState state = (SettingsNotifier.ThemeState) data;
		if (state != null) {
			if (state.getMode() == 1) {
				useTraditional = true;
				applyChineseVariant(true);
			} else {
				useTraditional = false;
				applyChineseVariant(false);
			}
		}
		int pos = fastMatchList.getFirstVisiblePosition();
		fastMatchList.setAdapter(null);
		fastMatchList.setAdapter(fastMatchAdapter);
		if (pos > 0) {
			fastMatchList.setSelection(pos);
		}
		pos = historyList.getFirstVisiblePosition();
		historyList.setAdapter(null);
		historyList.setAdapter(historyAdapter);
		if (pos > 0) {
			historyList.setSelection(pos);
		}
		hotAdapter.notifyDataChanged();
	}

	/**
	 * Every label is read fresh from resources, which are simplified, and converted only when
	 * isTraditional is true. Calling it with false therefore restores the simplified text. The
	 * hot-author array is rebuilt here too, and the tag click handler converts it back to
	 * simplified before searching.
	 */
	private void applyChineseVariant(boolean isTraditional) {
		String strHint = getString(R.string.sel_search_multi_keyword);
		if (isTraditional) {
			strHint = chineseConverter.toTraditional(strHint);
		}
		searchInput.setHint(strHint);
		FontUtils.applyFont(getApplicationContext(), searchInput);

		String strHot = getString(R.string.search_hot);
		if (isTraditional) {
			strHot = chineseConverter.toTraditional(strHot);
		}
		String[] hotA = new String[hotAuthorIds.length];
		for (int i = 0; i < hotAuthorIds.length; ++i) {
			hotA[i] = getResources().getString(hotAuthorIds[i]);
			if (isTraditional) {
				hotA[i] = chineseConverter.toTraditional(hotA[i]);
			}
		}
		hotAuthors = hotA;
		hotAdapter.notifyDataChanged();
		TextView textView = (TextView) findViewById(R.id.search_hot_text);
		textView.setText(strHot);
		FontUtils.applyFont(getApplicationContext(), textView);

		String strRecTips1 = getString(R.string.search_tips_1);
		String strRecTips2 = getString(R.string.search_tips_2);
		String strRecTips3 = getString(R.string.search_tips_3);
		String strRecTips4 = getString(R.string.search_tips_4);

		TextView rec1 = (TextView) findViewById(R.id.search_hot_rec_text_1);
		TextView rec2 = (TextView) findViewById(R.id.search_hot_rec_text_2);
		TextView rec3 = (TextView) findViewById(R.id.classified_text);
		TextView rec4 = (TextView) findViewById(R.id.search_hot_rec_text_3);
		if (isTraditional) {
			strRecTips1 = chineseConverter.toTraditional(strRecTips1);
			strRecTips2 = chineseConverter.toTraditional(strRecTips2);
			strRecTips3 = chineseConverter.toTraditional(strRecTips3);
			strRecTips4 = chineseConverter.toTraditional(strRecTips4);
		}
		rec1.setText(strRecTips1);
		rec2.setText(strRecTips2);
		rec3.setText(strRecTips3);
		rec4.setText(strRecTips4);

		FontUtils.applyFont(getApplicationContext(), rec1, rec2,
				rec3, rec4);

		String strHistory = getString(R.string.search_history);
		String strClearHistory = getString(R.string.clear_search_history);
		if (isTraditional) {
			strHistory = chineseConverter.toTraditional(strHistory);
			strClearHistory = chineseConverter.toTraditional(strClearHistory);
		}
		TextView tvHistory = (TextView) findViewById(R.id.poem_search_history_text);
		TextView tvClear = (TextView) findViewById
				(R.id.poem_search_clear_history_text);
		tvHistory.setText(strHistory);
		tvClear.setText(strClearHistory);
		FontUtils.applyFont(getApplicationContext(), tvHistory, tvClear);

		String strSearchFastMatch = getString(R.string.search_fast_match);
		if (isTraditional) {
			strSearchFastMatch = chineseConverter.toTraditional(
					strSearchFastMatch);
		}
		textView = (TextView) findViewById(R.id.search_fast_text);
		textView.setText(strSearchFastMatch);
		FontUtils.applyFont(getApplicationContext(), textView);

		String strResultCount = getString(R.string.search_result_text);
		if (isTraditional) {
			strResultCount = chineseConverter.toTraditional(strResultCount);
		}
		resultCountView.setText(strResultCount);
		String strSearchNone = getString(R.string.search_none_poem);
		if (isTraditional) {
			strSearchNone = chineseConverter.toTraditional(strSearchNone);
		}
		TextView tvNon = (TextView) findViewById(R.id.text_search_none);
		tvNon.setText(strSearchNone);
		FontUtils.applyFont(getApplicationContext(), tvNon);
	}

	/**
	 * All reads and writes of searchCache happen on the main thread, in onPreExecute and
	 * onProgressUpdate. The background thread sees only the task's own copy or a list it built
	 * itself.
	 */
	private class SearchTask extends AsyncTask<Void, List<PoemItem>,
			List<PoemItem>> {
		private String keyword;
		private List<PoemItem> cachedResults;
		// 为true时需要查询数据库，否则使用缓存
		private boolean queryDatabase;

		public SearchTask(String keyword) {
			this.keyword = keyword;
			cachedResults = new LinkedList<PoemItem>();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A cache hit needs the keyword's first character to equal the cached one. For
			// example, typing "春" queries the database and caches that section, and "春风" then
			// filters a copy of the cache without a query.
			String prefix = searchCache.lastPrefix;
			if (!TextUtils.isEmpty(prefix) && prefix
					.equals(keyword.substring(0, 1))) {
				queryDatabase = false;
				for (PoemItem item : searchCache.cachedItems) {
					cachedResults.add(item);
				}
			} else {
				queryDatabase = true;
			}
		}

		@Override
		protected List<PoemItem> doInBackground(Void... params) {
			List<PoemItem> results = null;
			if (queryDatabase) {
				// The mask is passed through unchanged as queryPoems' type filter.
				long typeMask = 8207L;
				results = queryPoems(keyword, typeMask);
				if (results != null) {
					// Sorts by descending popularity: comparing an item of 90 with one of 40 gives
					// 40 - 90 = -50, so the 90 item comes first.
					Collections.sort(results, new Comparator<Object>() {
						public int compare(Object lhs, Object rhs) {
							return compareByPopularity((PoemItem) lhs, (PoemItem) rhs);
						}

						public int compareByPopularity(PoemItem item1,
													   PoemItem item2) {
							return item2.popularity - item1.popularity;
						}
					});
				}
				// Publishes the full sorted section before filtering, so the cache holds every
				// poem for this first character; a null result is not cached.
				publishProgress(results);
			} else {
				results = cachedResults;
			}
			if (results != null && results.size() > 0) {
				// A one-character keyword returns the whole section; longer keywords keep only
				// poems whose title or author contains the keyword, ordered by descending
				// popularity.
				if (!(keyword.length() == 1)) {
					List<PoemItem> displayResults = new LinkedList<PoemItem>();
					for (PoemItem item : results) {
						if (item.title.contains(keyword) || item.author
								.contains(keyword)) {
							displayResults.add(item);
						}
					}
					Collections.sort(displayResults, new Comparator<Object>() {
						public int compare(Object lhs, Object rhs) {
							return compareByPopularity((PoemItem) lhs, (PoemItem) rhs);
						}

						public int compareByPopularity(PoemItem item1,
													   PoemItem item2) {
							return item2.popularity - item1.popularity;
						}
					});
					results = displayResults;
				}
			} else {
				// An empty or null list becomes null, which showResults below treats as no
				// matches.
				results = null;
			}
			return results;
		}

		@Override
		protected void onProgressUpdate(List<PoemItem>... values) {
			// update cache
			if (values[0] != null) {
				List<PoemItem> items = values[0];
				// Replaces the single cache entry; the items are copied so that later changes to
				// the task's list do not reach the cache.
				searchCache.lastPrefix = keyword.substring(0, 1);
				searchCache.cachedItems.clear();
				for (PoemItem item : items) {
					searchCache.cachedItems.add(item);
				}
			}
		}

		@Override
		protected void onPostExecute(List<PoemItem> result) {
			showResults(result);
		}

		/**
		 * If the box was emptied while the task ran, the input page is shown instead of stale
		 * matches. Otherwise, up to MAX_DISPLAY_COUNT rows are shown with the keyword, even when
		 * there are none.
		 */
		protected void showResults(List<PoemItem> results) {
			if (results != null && results.size() != 0) {
				fastMatchResults = results;
			} else {
				fastMatchResults.clear();
			}
			if (TextUtils.isEmpty(query)) {
				showPage(STATE_DEFAULT);
			} else {
				fastMatchAdapter
						.setItems(keyword, fastMatchResults, MAX_DISPLAY_COUNT);
				fastMatchAdapter.notifyDataSetChanged();
				showPage(STATE_FAST_MATCH);
			}
		}
	}

	/**
	 * Reads history on a background thread and turns each entry into a PoemItem with only an id
	 * and a title; author and dynasty are empty and popularity is 0.
	 */
	private class LoadHistoryTask extends
			AsyncTask<Void, Void, List<PoemItem>> {
		@Override
		protected List<PoemItem> doInBackground(Void... params) {
			return loadHistoryItems(params);
		}

		@Override
		protected void onPostExecute(List<PoemItem> result) {
			showHistory(result);
		}

		protected List<PoemItem> loadHistoryItems(Void... params) {
			List<HistoryProvider.HistoryItem> items = HistoryProvider
					.getHistory(PoemSearchActivity.this);
			List<PoemItem> searchItems = null;
			if (items != null && items.size() > 0) {
				searchItems = new LinkedList<PoemItem>();
				for (HistoryProvider.HistoryItem item : items) {
					PoemItem si = new PoemItem();
					si.id = item.id;
					si.title = item.title;
					si.author = "";
					si.dynasty = "";
					si.popularity = 0;
					searchItems.add(si);
				}
			}
			return searchItems;
		}

		/**
		 * Keeps at most MAX_DISPLAY_COUNT rows; with no history, the history state falls back to
		 * the input page.
		 */
		protected void showHistory(List<PoemItem> results) {
			super.onPostExecute(results);
			if (results != null && results.size() > 0) {
				historyItems = results;
			} else {
				historyItems.clear();
			}
			historyAdapter.setItems(historyItems, MAX_DISPLAY_COUNT);
			historyAdapter.notifyDataSetChanged();
			showPage(STATE_HISTORY);
		}
	}

	/**
	 * lastPrefix and cachedItems form a one-entry cache keyed by the first character of the
	 * simplified keyword.
	 */
	private static class SearchCache {
		public String lastPrefix;
		public List<PoemItem> cachedItems = new LinkedList<PoemItem>();
		public LruCache<String, List<PoemItem>> resultCache = new LruCache<>(8);
	}

	/**
	 * Maps the keyword's first character to a letter index and loads the poems of that database
	 * section, copying each entity into the activity's own PoemItem type. It returns null for an
	 * empty keyword, a missing or empty section, or a null poem list. A non-null result is a list
	 * that the caller may sort.
	 */
	private List<PoemItem> queryPoems(String keyword, long typeMask) {
		if (TextUtils.isEmpty(keyword)) return null;
		List<PoemItem> resultList = null;
		int letterIndex = DeviceUtils.getLetterIndex(keyword.substring(0, 1));
		SectionTable.SectionInfo section = LiteDatabaseHelper.getInstance()
				.getSection(letterIndex, 3L);
		if (section != null && section.count > 0) {
			List<com.kk.poem.data.entity.poem.PoemItem> poems = LiteDatabaseHelper.getInstance().
					getPoems(section.id, typeMask);
			if (poems != null) {
				resultList = new LinkedList<PoemItem>();
				for (com.kk.poem.data.entity.poem.PoemItem poem : poems) {
					PoemItem si = new PoemItem();
					si.id = poem.id;
					si.title = poem.title;
					si.author = poem.author;
					si.dynasty = poem.dynasty;
					si.popularity = poem.popularity;
					si.type = poem.type;
					resultList.add(si);
				}
			}
		}
		return resultList;
	}

	/**
	 * getCount and getView read hotAuthors at call time rather than the array passed to the
	 * constructor, so they always show the latest array.
	 */
	private class HotTagAdapter extends TagAdapter<String> {

		public HotTagAdapter(String[] datas) {
			super(datas);
		}

		@Override
		public int getCount() {
			return hotAuthors.length;
		}

		@Override
		public View getView(FlowLayout parent, int position, String s) {
			View view = getLayoutInflater().inflate(R.layout
					.poem_seach_hot_item, null);
			TextView textView = (TextView) view.findViewById(R.id
					.flow_hot_item_text);
			String strAuthor = hotAuthors[position];
			// Conversion happens at display time from the stored author string, based on the
			// current useTraditional flag.
			if (useTraditional) {
				strAuthor = chineseConverter.toTraditional(strAuthor);
			}
			textView.setText(strAuthor);
			FontUtils.applyFont(getApplicationContext(), textView);
			return view;
		}
	}

	/**
	 * Holds its own copy of the first maxCount history items, so clearing it does not touch
	 * historyItems.
	 */
	private class HistoryAdapter extends BaseAdapter {
		private List<PoemItem> items = new LinkedList<PoemItem>();

		public HistoryAdapter() {
		}

		/**
		 * For example, 35 history entries with maxCount 20 gives rows for positions 0 to 19 only.
		 */
		public void setItems(List<PoemItem> results, int maxCount) {
			items.clear();
			int size = Math.min(results.size(), maxCount);
			for (int i = 0; i < size; ++i) {
				items.add(results.get(i));
			}
		}

		public void clearItems() {
			items.clear();
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return getItemAt(position);
		}

		public PoemItem getItemAt(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycles rows through the tag holder; the font is applied only when a row is first
		 * inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			HistoryHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.item_search_history, parent, false);
				holder = new HistoryHolder();
				holder.label = (TextView) convertView
						.findViewById(R.id.item_poem_name);
				convertView.setTag(holder);
				FontUtils.applyFont(getApplicationContext(), holder.label);
			} else {
				holder = (HistoryHolder) convertView.getTag();
			}
			PoemItem item = getItemAt(position);
			holder.label.setText(item.title);
			return convertView;
		}
	}

	private class HistoryHolder {
		TextView label;
	}

	/**
	 * Stores simplified items and converts title and author only when drawing a row, so positions
	 * and the stored data stay the same when the variant changes.
	 */
	private class FastMatchAdapter extends BaseAdapter {
		private List<PoemItem> items;
		private String query;

		public FastMatchAdapter() {
			items = new LinkedList<PoemItem>();
		}

		/**
		 * Copies up to maxCount items from the front of results into the adapter's own list.
		 */
		public void setItems(String query, List<PoemItem> results, int maxCount) {
			this.query = query;
			items.clear();
			int size = Math.min(results.size(), maxCount);
			for (int i = 0; i < size; ++i) {
				items.add(results.get(i));
			}
		}

		public void clearItems() {
			items.clear();
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return getItemAt(position);
		}

		public PoemItem getItemAt(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		private TextView titleView;
		private TextView authorView;

		public View getView(int position, View convertView, ViewGroup parent) {
			FastMatchHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.item_search_fast_match, parent, false);
				holder = new FastMatchHolder();
				holder.titleView = (TextView) convertView
						.findViewById(R.id.item_poem_name);
				holder.authorView = (TextView) convertView
						.findViewById(R.id.item_author_name);
				convertView.setTag(holder);
				FontUtils.applyFont(getApplicationContext(), holder.titleView,
						holder.authorView);
			} else {
				holder = (FastMatchHolder) convertView.getTag();
			}
			PoemItem item = getItemAt(position);
			String strTitle = item.title;
			String strAuthor = item.author;
			if (useTraditional) {
				strTitle = chineseConverter.toTraditional(strTitle);
				strAuthor = chineseConverter.toTraditional(strAuthor);
			}
			holder.titleView.setText(strTitle);
			holder.authorView.setText(strAuthor);
			return convertView;
		}
	}

	private class FastMatchHolder {
		TextView titleView;
		TextView authorView;
	}

	/**
	 * Shared row model for quick matches and history; popularity drives the descending sort, and
	 * history items carry only id and title.
	 */
	public static class PoemItem {
		public int id;
		public String title;
		public String author;
		public String dynasty;
		public int popularity;
		public int type;
	}

	/**
	 * Keeps the tab highlight in step when the user swipes between result pages.
	 */
	public class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int position, float positionOffset,
								   int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			if (position == 0) {
				selectTab(allTab);
			} else if (position == 1) {
				selectTab(titleTab);
			} else if (position == 2) {
				selectTab(authorTab);
			} else if (position == 3) {
				selectTab(contentTab);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	/**
	 * FragmentPagerAdapter calls getItem only when it holds no fragment for a position. Each page
	 * gets its own type code and the shared requestTag, so its requests are cancelled with the
	 * rest in onDestroy.
	 */
	private class ResultPagerAdapter extends FragmentPagerAdapter {

		public ResultPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			SearchResultFragment fragment = new SearchResultFragment();
			if (position == 0) {
				fragment.setType(104);
			} else if (position == 1) {
				fragment.setType(101);
			} else if (position == 2) {
				fragment.setType(102);
			} else if (position == 3) {
				fragment.setType(103);
			}
			fragment.setRequestTag(requestTag);
			return fragment;
		}

		@Override
		public int getCount() {
			return 4;
		}
	}

	/**
	 * Shows both the ad container and the top image until the SDK reports back. The show, failure
	 * and close callbacks post messages 1, 2 and 3 to adHandler instead of touching views
	 * directly, and ad links are opened through DeviceUtils.openUrl.
	 */
	private void loadAd() {
		adsContainer.setVisibility(View.VISIBLE);
		topImage.setVisibility(View.VISIBLE);
		AdConfig adConfig = new AdConfig();
		adConfig.channel = DeviceUtils.getChannel(this);
		adConfig.appInfo = new AdConfig.AdAppInfo();
		adConfig.appInfo.appCode = "poem";
		adConfig.appInfo.appKey = "YOUR_APP_KEY";
		adConfig.appInfo.deviceId = ErrorLogger.getDeviceId(this);
		adConfig.positionInfo = new AdConfig.AdPositionInfo();
		adConfig.positionInfo.appId = "YOUR_APP_ID";
		adConfig.positionInfo.positionId = "YOUR_POSITION_ID";
		new AdView(this,
				adsContainer, true, adConfig, new AdListener() {
			@Override
			public void onAdShown() {
				adHandler.sendEmptyMessage(1);
			}

			@Override
			public void onAdProgress(long progress) {

			}

			@Override
			public void onAdFailed(int i) {
				adHandler.sendEmptyMessage(2);
			}

			@Override
			public void onAdClicked() {

			}

			@Override
			public void onAdLinkClicked(String s) {
				DeviceUtils.openUrl(PoemSearchActivity.this, s);
			}

			@Override
			public void onAdError(int i, String s) {

			}

			@Override
			public void onAdClosed() {
				adHandler.sendEmptyMessage(3);
			}
		});
	}

	/**
	 * Gson turns the field names into the JSON keys "type" and "text" for the "val" parameter.
	 */
	private class SearchStat {
		int type;
		String text;
	}

	/**
	 * Builds a GET URL with action=2, the JSON value and the current time in milliseconds, so no
	 * two requests share a URL. The request is tagged with requestTag so onDestroy can cancel it.
	 */
	private void sendSearchStat(String query) {
		if (TextUtils.isEmpty(query)) return;
		String url = UrlBuilder.appendParam("http://stats.example/" + STAT_PATH,
				"action", "2");
		url = UrlBuilder.appendParam(url, "val", toJson(query));
		url = UrlBuilder.appendParam(url, "t",
				String.valueOf(System.currentTimeMillis()));
		final BasicSecondRequest request = new BasicSecondRequest(url,
				null, null);
		request.setTag(requestTag);
		request.addToQueue();
	}

	/**
	 * For example, the query "明月" serializes to {"type":4,"text":"明月"}.
	 */
	private String toJson(String query) {
		SearchStat stat = new SearchStat();
		stat.type = 4;
		stat.text = query;
		return new com.google.gson.Gson().toJson(stat);
	}

	private EditText.OnEditorActionListener editorActionListener = new EditText
			.OnEditorActionListener() {
		// The event is logged for every editor action, but only the search action is handled;
		// returning true consumes it, and any other action falls through to the default handling.
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean ret = false;
			ErrorLogger.logEvent(getApplicationContext(), "search_button_click");
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				if (TextUtils.isEmpty(query.trim())) {
					showToast(R.string.search_hint_text);
					ret = true;
				} else {
					toggleKeyboard(false);
					ret = doSearch(query.trim());
				}
			}
			return ret;
		}
	};

	private TextWatcher queryWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		// Compares against the trimmed text, so extra spaces or writing back the same text start
		// no new task. A non-empty query starts a quick-match search; emptying the box returns to
		// the input page.
		public void afterTextChanged(Editable s) {
			if (!query.equals(s.toString().trim())) {
				query = s.toString().trim();
				if (query.length() > 0) {
					startSearchTask();
				} else {
					showPage(STATE_DEFAULT);
				}
			}
		}
	};

	@Override
	public void onBackPressed() {
		// Back first returns any other page to the input page, and only leaves the activity from
		// there.
		if (contentFlipper.getDisplayedChild() == 0) {
			super.onBackPressed();
		} else {
			contentFlipper.setDisplayedChild(0);
		}
	}

	@Override
	protected void onDestroy() {
		// The notifier is a singleton and would otherwise keep calling update on this activity.
		// The receiver check matters because onCreate can finish the activity before registering
		// it.
		SettingsNotifier.getInstance().deleteObserver(this);
		unregisterTextSizeReceiver();
		// The shared queue may not exist yet; if it does, every request tagged with requestTag is
		// cancelled.
		RequestQueue queue = RequestQueues.getExistingQueue();
		if (queue != null) {
			queue.cancelAll(requestTag);
		}
		super.onDestroy();
	}

	/**
	 * The in-memory history list is cleared only when the provider reports success, while the
	 * adapter rows are cleared and the input page shown in every case.
	 */
	private void confirmClearHistory() {
		final ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setMessage(R.string.clear_history_confirm);
		dialog.setCancelText(R.string.no);
		dialog.setConfirmText(R.string.yes);
		dialog.setCancelListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setConfirmListener(new OnClickListener() {
			public void onClick(View v) {
				if (HistoryProvider.clearHistory(PoemSearchActivity.this)) {
					if (historyItems != null) {
						historyItems.clear();
					}
				}
				if (historyAdapter != null) {
					historyAdapter.clearItems();
					historyAdapter.notifyDataSetChanged();
				}
				contentFlipper.setDisplayedChild(0);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Showing toggles the soft keyboard; hiding uses the search box's window token, so it only
	 * works once that view is attached.
	 */
	private void toggleKeyboard(boolean show) {
		InputMethodManager manager = (InputMethodManager) getSystemService
				(Context.INPUT_METHOD_SERVICE);
		if (show) {
			manager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		} else {
			manager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
		}
	}

}
