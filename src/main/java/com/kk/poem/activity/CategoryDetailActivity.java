/*
 * Lists poems that match a filter condition, ten per page, and lets each row be added to or
 * removed from a synced read list. The condition comes from the intent, or from a push extra
 * naming a value for mZuozhe. Replies to queryPoems arrive in onResult, which fills poems,
 * advances page and rebuilds readListItems so SyncManager can report each poem's status.
 * SyncCallback replies are matched by request id and update entry versions, which the adapter
 * reads to draw each row's button. A SettingsNotifier observer switches the title and rows between
 * simplified and traditional text.
 */
package com.kk.poem.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.bean.Condition;
import com.kk.poem.data.DataLoader;
import com.kk.poem.data.RequestCallbacks;
import com.kk.poem.data.entity.poem.PoemItem;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.media.PlayQueue;
import com.kk.poem.media.PoemPlayController;
import com.kk.poem.provider.SettingsProvider;
import com.kk.poem.praise.ReadListPresenter;
import com.kk.poem.account.ConditionRecorder;
import com.kk.poem.manager.sync.FavoriteEntry;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.ConditionSaver;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.SettingsNotifier;
import com.kk.poem.view.GuideDialog;
import com.kk.poem.view.MultiListView;
import com.lorvalin.favorite.SyncCallback;
import com.lorvalin.favorite.SyncListener;
import com.lorvalin.favorite.SyncManager;
import com.lorvalin.sync.model.SyncFolderBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class CategoryDetailActivity extends BaseActivity implements View.OnClickListener, RequestCallbacks.Callback, Observer {

	private Context appContext;

	private TextView titleView;
	private MultiListView listView;
	private TextView emptyView;
	private ImageButton backButton;

	private ChineseConverter chineseConverter;
	private boolean traditional;
	private boolean updateRead = true;
	private boolean classifiedViewMode = false;

	private String conditionText;
	private List<PoemItem> poems;
	private PoemAdapter adapter;

	private int page = 1;
	private final int pageSize = 10;
	private Condition condition;
	private SparseIntArray requestedPages = new SparseIntArray();

	private ReadListPresenter tracker;
	private ArrayList<SyncFolderBase> readListItems;
	private int loadRequestId;
	private int addRequestId;
	private int removeRequestId;
	private int pendingPosition = -1;
	private FavoriteEntry pendingAdd = null;
	private FavoriteEntry pendingRemove = null;
	private SyncListener taskListener = null;

	private GuideDialog guideView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is checked before setContentView so that applyLocale changes the configuration
		// before the layout is inflated. That only happens for launches that carry
		// push_poem_zuozhe and no condition parcel.
		boolean pushCondition = false;
		if (getIntent().getParcelableExtra("condition") == null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				Iterator<String> it = extras.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					if ("push_poem_zuozhe".equals(key)) {
						pushCondition = true;
					}
				}
			}
		}
		if (pushCondition) {
			applyLocale();
		}
		setContentView(R.layout.ac_poem_classified_detail);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		updateRead = getIntent().getBooleanExtra("poem_param_update_read", true);
		classifiedViewMode = getIntent().getBooleanExtra("poem_param_classified_view_mode", false);
		appContext = getApplicationContext();
		SettingsNotifier.getInstance().addObserver(this);
		chineseConverter = ChineseConverter.getInstance(getApplicationContext());
		try {
			chineseConverter.loadDictionary();
		} catch (IOException e) {
			// If the dictionary fails to load, the error is logged with the file and line of the
			// first stack frame, which is this method, and the screen carries on.
			StackTraceElement element = new Throwable().getStackTrace()[0];
			ErrorLogger.logError(element.getFileName() + ":" + element.getLineNumber(), e.toString());
		}
		// The views must exist before applyChineseVariant, which writes into titleView and
		// emptyView.
		initViews();
		if (NetworkUtils2.isTraditionalChinese(getApplicationContext())) {
			traditional = true;
			applyChineseVariant(true);
		}

		initTracker();
		// This list is created before loadInitialCondition sends the first query, because onResult
		// refills it.
		readListItems = new ArrayList<SyncFolderBase>();
		// request ids derived from this instance so callbacks can be matched to this screen
		loadRequestId = this.hashCode() + 0;
		addRequestId = this.hashCode() + 1;
		removeRequestId = this.hashCode() + 2;
		registerTaskListener();
		loadInitialCondition();
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.title_only_bar_name);
		findViewById(R.id.title_only_bar_divider).setVisibility(View.VISIBLE);
		listView = (MultiListView) findViewById(R.id.poems_lsw);
		emptyView = (TextView) findViewById(R.id.emptyView);
		backButton = (ImageButton) findViewById(R.id.image_back);
		backButton.setOnClickListener(this);
		FontUtils.applyFont(appContext, titleView, emptyView);
		adapter = new PoemAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long rowId) {
				// Taps on rows before the first result arrives do nothing.
				if (poems != null) {
					PoemItem item = (PoemItem) adapterView.getItemAtPosition(position);
					LinkedHashSet<Integer> ids = new LinkedHashSet<Integer>();
					Intent intent = new Intent(appContext, DetailActivity.class);
					intent.putExtra("_id", item.id);
					if (updateRead) {
						intent.putExtra("poem_param_update_read", true);
					}
					startActivity(intent);
					// The id set is published through the static DetailActivity.POEM_IDS, with -1
					// added before the poem ids and again after them. A poem id that appears twice
					// in the list is kept only once.
					ids.add(-1);
					for (PoemItem poemItem : poems) {
						ids.add(poemItem.id);
					}
					ids.add(-1);
					DetailActivity.POEM_IDS = ids;
					if (!classifiedViewMode) {
						// Skipped in classified view mode, which push launches also switch on.
						ConditionRecorder.getInstance(getApplicationContext()).record(condition, ids.size() - 2);
					}
					List playList = PlayQueue.buildPlayItems(getApplicationContext(), poems);
					// The play queue is replaced with these poems only when buildPlayItems returns
					// at least one item.
					if (!playList.isEmpty()) {
						PoemPlayController controller = PoemPlayController.getInstance(getApplicationContext());
						controller.setPlayList(playList);
					}
				}
			}
		});
		listView.setHeaderAble(false);
		listView.setOnRefreshListener(new MultiListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
			}

			@Override
			public void onLoadMore() {
				// requestedPages remembers each page already asked for, so repeated
				// scroll-to-bottom events send one query per page. If the last reply did not
				// advance page, this check blocks further loads; for example, a first reply of 7
				// poems leaves page at 1, which is already recorded.
				if (requestedPages.indexOfKey(page) < 0) {
					requestedPages.put(page, 1);
					DataLoader.getInstance().queryPoems(5, condition.mChaodai, condition.mZuozhe,
							condition.mFenlei, condition.mCongshu, condition.mKeben, buildLimit(page),
							20519L, condition.mAll,
							CategoryDetailActivity.this);
				}
			}
		});
	}

	private void registerTaskListener() {
		taskListener = new SyncCallback() {

			@Override
			public void onItemListStatusLoaded(int requestId, int taskId,
					List<SyncFolderBase> items) {
				// Only the status reply for this screen's load id with task 0 triggers a redraw,
				// after which the adapter reads the entries' versions.
				if (requestId == loadRequestId && taskId == 0) {
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onItemAdded(int requestId, int responseCode) {
				if (requestId == addRequestId) {
					// Response code 0 is handled as success, and version 1 marks the entry as
					// listed, which isInReadList reads as true. The pending reference is dropped
					// whether the call succeeded or not.
					if (responseCode == 0) {
						if (pendingAdd != null) {
							pendingAdd.setVersion(1);
						}
						adapter.notifyDataSetChanged();
					}
					pendingAdd = null;
				}
			}

			@Override
			public void onItemRemoved(int requestId, int responseCode) {
				if (requestId == removeRequestId) {
					// On success, version 0 marks the entry as not listed, so the row shows the
					// add icon again.
					if (responseCode == 0) {
						if (pendingRemove != null) {
							pendingRemove.setVersion(0);
						}
						adapter.notifyDataSetChanged();
					}
					pendingRemove = null;
				}
			}

		};
		SyncManager.getInstance(this).addListener(taskListener);
	}

	private void loadReadListStatus() {
		// No request goes to SyncManager until onResult has filled readListItems, so an onResume
		// before the first reply sends nothing.
		if (readListItems != null && !readListItems.isEmpty()) {
			SyncManager.getInstance(this).getItemListStatus(loadRequestId, readListItems);
		}
	}

	private void applyLocale() {
		Configuration configuration = getResources().getConfiguration();
		String fontPath = NetworkUtils2.getFontPath(getApplicationContext());
		// The locale is chosen from the stored font path first and from the traditional-Chinese
		// setting second.
		if (fontPath.contains("font_ksj.ttf")) {
			configuration.locale = Locale.FRENCH;
		} else {
			if (NetworkUtils2.isTraditionalChinese(getApplicationContext())) {
				configuration.locale = Locale.TRADITIONAL_CHINESE;
			} else {
				configuration.locale = Locale.SIMPLIFIED_CHINESE;
			}
		}
		if (SettingsProvider.isNightMode(getApplicationContext())) {
			// Clearing the night bits before setting one leaves the other uiMode bits unchanged.
			configuration.uiMode &= ~Configuration.UI_MODE_NIGHT_MASK;
			configuration.uiMode |= Configuration.UI_MODE_NIGHT_YES;
		} else {
			configuration.uiMode &= ~Configuration.UI_MODE_NIGHT_MASK;
			configuration.uiMode |= Configuration.UI_MODE_NIGHT_NO;
		}
		getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
	}

	@SuppressWarnings("unused")
	private void showGuide() {
		guideView = new GuideDialog(this);
		guideView.setBackgroundRes(R.drawable.guide_poem_add_readlist);
		guideView.setGuideType(2);
		guideView.show();
	}

	private void showCondition(Condition condition) {
		if (titleView != null) {
			// Non-empty condition fields are joined with '/' in a fixed order, so fields "A" and
			// "B" give "A/B". If every field is empty and mAll is not all_poems, the all-poems
			// label is used instead.
			StringBuilder hintBuilder = new StringBuilder();
			appendCondition(hintBuilder, condition.mChaodai);
			appendCondition(hintBuilder, condition.mZuozhe);
			appendCondition(hintBuilder, condition.mFenlei);
			appendCondition(hintBuilder, condition.mCongshu);
			appendCondition(hintBuilder, condition.mKeben);
			if ("all_poems".equals(condition.mAll)) {
				appendCondition(hintBuilder, getString(R.string.radiao_all));
			}
			if (!TextUtils.isEmpty(hintBuilder)) {
				// conditionText keeps the unconverted text, so applyChineseVariant can later
				// convert it or show it as it is.
				conditionText = hintBuilder.toString();
				String titleTxt = conditionText;
				if (traditional) {
					titleTxt = chineseConverter.toTraditional(titleTxt);
				}
				titleView.setText(titleTxt);
			} else {
				conditionText = getString(R.string.radiao_all);
				String titleTxt = conditionText;
				if (traditional) {
					titleTxt = chineseConverter.toTraditional(titleTxt);
				}
				titleView.setText(titleTxt);
			}
		}
	}

	private void loadInitialCondition() {
		Condition intentCondition = (Condition) getIntent().getParcelableExtra("condition");
		if (intentCondition != null) {
			applyCondition(intentCondition);
		} else {
			Condition pushCondition = new Condition();
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				Iterator<String> it = extras.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					// Without a condition parcel, a non-empty push_poem_zuozhe extra becomes the
					// mZuozhe filter. It also switches on classified view mode and turns read
					// updates off, so the condition is not saved, recorded or broadcast on exit.
					if ("push_poem_zuozhe".equals(key)) {
						String name = extras.getString(key);
						if (!TextUtils.isEmpty(name)) {
							pushCondition.mZuozhe = name;
							classifiedViewMode = true;
							updateRead = false;
							break;
						}
					}
				}
			}

			if (!TextUtils.isEmpty(pushCondition.mZuozhe)) {
				applyCondition(pushCondition);
			} else {
				// With neither source there is no query, and the list only shows its empty view.
				listView.setEmptyView(emptyView);
			}

		}
	}

	/**
	 * Paging is reset before querying, so onResult treats the reply as page 1 and replaces the
	 * list instead of appending.
	 */
	private void applyCondition(Condition newCondition) {
		this.condition = newCondition;
		page = 1;
		requestedPages.clear();
		if (!classifiedViewMode) {
			// Only conditions outside classified view mode are persisted through ConditionSaver.
			ConditionSaver.save(this, condition);
		}
		showCondition(newCondition);
		DataLoader.getInstance().queryPoems(5, condition.mChaodai, condition.mZuozhe,
				condition.mFenlei, condition.mCongshu, condition.mKeben, buildLimit(page),
				20519L, condition.mAll, this);

		if (listView != null) {
			listView.postDelayed(new Runnable() {

				@Override
				public void run() {
					listView.setSelection(0);
				}
			}, 200);
		}
	}

	private void appendCondition(StringBuilder hintBuilder, String stringValue) {
		if (!TextUtils.isEmpty(stringValue)) {
			if (!TextUtils.isEmpty(hintBuilder)) {
				hintBuilder.append('/');
			}
			hintBuilder.append(stringValue);
		}
	}

	// builds the "offset, count" limit clause for the given page
	private String buildLimit(int page) {
		StringBuilder limit = new StringBuilder();
		// Page 1 gives "0, 10" and page 3 gives "20, 10"; a page below 1 is clamped to offset 0.
		int start = (page - 1) * pageSize;
		if (start < 0) {
			start = 0;
		}
		limit.append(start).append(", ").append(pageSize);
		return limit.toString();
	}

	private void applyChineseVariant(boolean traditional) {
		String titleTxt = conditionText;
		// When switching back to simplified, the stored conditionText is shown unchanged. In both
		// modes the empty view is reset to the querying message.
		if (traditional && !TextUtils.isEmpty(titleTxt)) {
			titleTxt = chineseConverter.toTraditional(titleTxt);
		}
		if (!TextUtils.isEmpty(titleTxt)) {
			titleView.setText(titleTxt);
		}
		String emptyTxt = getString(R.string.info_querying);
		if (traditional) {
			emptyTxt = chineseConverter.toTraditional(emptyTxt);
		}
		emptyView.setText(emptyTxt);

	}

	private void applyConvertMode(SettingsNotifier.ThemeState state) {
		FontUtils.applyFont(appContext, titleView, emptyView);
		// Mode 1 selects traditional text; any other mode selects simplified.
		if (state.getMode() == 1) {
			traditional = true;
			applyChineseVariant(true);
		} else {
			traditional = false;
			applyChineseVariant(false);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityTracker.track(this);
		loadReadListStatus();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onResult(int requestType, Object data) {
		switch (requestType) {
		case 5:
			// A null reply only shows the no-result message and ends the loading footer; the
			// current poems and page are left as they were.
			if (data == null) {
				String titleTxt = getString(R.string.poems_no_result);
				if (traditional) {
					titleTxt = chineseConverter.toTraditional(titleTxt);
				}
				emptyView.setText(titleTxt);
				listView.stopLoadMore();
			} else {
				if (page == 1) {
					poems = (List<PoemItem>) data;
					// An empty first page returns early and shows the no-result text, leaving
					// page, readListItems and the adapter untouched.
					if (poems.size() == 0) {
						String titleTxt = getString(R.string.poems_no_result);
						if (traditional) {
							titleTxt = chineseConverter.toTraditional(titleTxt);
						}
						listView.stopLoadMore();
						emptyView.setText(titleTxt);
						emptyView.setVisibility(View.VISIBLE);
						return;
					}
				} else {
					List<PoemItem> morePoems = (List<PoemItem>) data;
					poems.addAll(morePoems);
				}
				// This test uses the size of the whole list, not the size of this reply. A first
				// reply of 10 moves page to 2, so the next load asks for "10, 10".
				if (poems.size() >= pageSize) {
					page++;
				}
				// readListItems is rebuilt with one entry per loaded poem, in list order, before
				// SyncManager is asked for their status.
				readListItems.clear();
				for (PoemItem poem : poems) {
					readListItems.add(FavoriteEntry.create(poem.id));
				}
				loadReadListStatus();
				listView.stopLoadMore();
				adapter.notifyDataSetChanged();
			}
			break;
		}

	}

	@Override
	public void onClick(View v) {
		if (v.equals(backButton)) {
			// Unless in classified view mode, the current condition is broadcast locally on exit
			// to any receiver registered for that action.
			if (!classifiedViewMode) {
				Intent intent = new Intent("com.kk.poem.action.broadcast_condition_param");
				Bundle extras = new Bundle();
				extras.putParcelable("condition", condition);
				intent.putExtras(extras);
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
			}
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}

	}

	@Override
	public void update(Observable observable, Object data) {
		SettingsNotifier.ThemeState state = (SettingsNotifier.ThemeState) data;
		applyConvertMode(state);

		// Setting the adapter again forces every visible row to rebind with the new text variant
		// and fonts. The first visible position is restored only when it is past the top.
		int pos = listView.getFirstVisiblePosition();
		listView.setAdapter(null);
		listView.setAdapter(adapter);
		if (pos > 0) {
			listView.setSelection(pos);
		}
	}

	private void initTracker() {
		tracker = ReadListPresenter.getInstance(this);
		tracker.loadReadRecords();

	}

	private boolean isInReadList(int poemId) {
		boolean inList = false;
		FavoriteEntry item = findReadItem(poemId);
		// A poem with no entry in readListItems counts as not listed; any nonzero version counts
		// as listed.
		inList = item != null && item.getVersion() != 0;
		return inList;

	}

	private FavoriteEntry findReadItem(int poemId) {
		FavoriteEntry poemItem = null;
		for (SyncFolderBase item : readListItems) {
			if (item != null && poemId == ((FavoriteEntry) item).poemId) {
				poemItem = (FavoriteEntry) item;
				break;
			}
		}
		return poemItem;
	}

	@Override
	protected void onDestroy() {
		// Both the settings observer and the sync listener are removed here, so neither calls back
		// into this activity after it is destroyed.
		SettingsNotifier.getInstance().deleteObserver(this);
		super.onDestroy();
		if (guideView != null) {
			guideView.dismiss();
		}
		SyncManager.getInstance(this).removeListener(taskListener);
		readListItems.clear();
		if (poems != null) {
			poems.clear();
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// The back key takes the same path as the back button, including the broadcast and the
		// slide animation.
		backButton.performClick();
	}

	private class PoemAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			return getPoem(position);
		}

		@Override
		public int getCount() {
			return poems == null ? 0 : poems.size();
		}

		public PoemItem getPoem(int position) {
			// A null list or an out-of-range position gives null instead of throwing.
			return poems == null || position < 0 || position >= poems.size() ? null : poems.get(position);
		}

		@Override
		public long getItemId(int id) {
			// The row id is simply the position.
			return id;
		}

		@Override
		public View getView(int id, View view, ViewGroup group) {
			ViewHolder holder = null;
			// A row is inflated and its ViewHolder stored as the tag only when no recycled view is
			// offered, and fonts are applied only at that point.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.poem_collect_item, group, false);
				holder = new ViewHolder();
				holder.titleView = (TextView) view.findViewById(R.id.item_mingcheng);
				holder.authorView = (TextView) view.findViewById(R.id.item_zuozhe);
				holder.summaryView = (TextView) view.findViewById(R.id.item_zhaiyao);
				holder.addButton = (ImageButton) view.findViewById(R.id.item_readlist_add_btn);
				holder.addButton.setVisibility(View.VISIBLE);
				view.setTag(holder);
				FontUtils.applyFont(appContext, holder.titleView, holder.authorView, holder.summaryView);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			final PoemItem item = getPoem(id);
			String titleTxt = item.title;
			if (traditional && !TextUtils.isEmpty(titleTxt)) {
				titleTxt = chineseConverter.toTraditional(titleTxt);
			}
			holder.titleView.setText(titleTxt);
			// A recycled row may still carry the icon from another poem, so the icon is cleared
			// when cacheFlag is not 1.
			if (item.cacheFlag == 1) {
				Drawable drawable = getResources().getDrawable(R.drawable.poem_play_exist_icon);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				holder.titleView.setCompoundDrawables(null, null, drawable, null);
				holder.titleView.setCompoundDrawablePadding(10);
			} else {
				holder.titleView.setCompoundDrawables(null, null, null, null);
			}
			String author = item.author;
			String dynasty = item.dynasty;
			String strValue = String.format(getResources().getString(R.string.poems_item_zuozhe_formater), author,
					dynasty);
			if (traditional && !TextUtils.isEmpty(strValue)) {
				strValue = chineseConverter.toTraditional(strValue);
			}
			holder.authorView.setText(strValue);
			String summaryTxt = item.summary;

			if (traditional && !TextUtils.isEmpty(summaryTxt)) {
				summaryTxt = chineseConverter.toTraditional(summaryTxt);
			}
			if (!TextUtils.isEmpty(summaryTxt)) {
				holder.summaryView.setText(summaryTxt);
			} else {
				// The summary is set to empty rather than skipped, so a recycled row does not keep
				// another poem's summary.
				holder.summaryView.setText("");
			}

			if (isInReadList(item.id)) {
				holder.addButton.setImageResource(R.drawable.search_item_added_normal);
			} else {
				holder.addButton.setImageResource(R.drawable.item_search_add_slt);
			}
			// The listener is attached on each bind so that it refers to this row's poem. A
			// version of 0 sends an add and any other version sends a remove, and the entry stays
			// pending until the matching callback. Rows with no read-list entry yet ignore the
			// tap.
			holder.addButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					FavoriteEntry readItem = findReadItem(item.id);
					if (readItem != null) {
						if (readItem.getVersion() == 0) {
							SyncManager.getInstance(CategoryDetailActivity.this).addItem(addRequestId, readItem);
							pendingAdd = readItem;
						} else {
							SyncManager.getInstance(CategoryDetailActivity.this).removeItem(removeRequestId, readItem);
							pendingRemove = readItem;
						}
					}
				}
			});
			return view;
		}

		class ViewHolder {
			TextView titleView;
			TextView authorView;
			TextView summaryView;
			ImageButton addButton;
		}
	}
}
