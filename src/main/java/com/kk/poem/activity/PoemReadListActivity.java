/*
 * Shows the user's favorite poems in a swipe-to-delete list built from the favorite entries held
 * by SyncManager. Each resume calls requestSync, whose list callback sorts the entries by time and
 * starts LoadFavoritesTask; that task resolves each entry from the local database and reports
 * missing ids, which are then fetched over the network into poemCache while blank placeholder rows
 * are shown. Deleting a row and tapping the sync button both go through SyncManager, and its
 * callbacks are matched by request code or token. A SettingsNotifier observer switches the shown
 * text between simplified and traditional script and rebuilds the rows.
 */
package com.kk.poem.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.poem.R;
import com.kk.poem.manager.sync.FavoriteEntry;
import com.kk.poem.manager.sync.FavoriteSyncHelper;
import com.kk.poem.manager.sync.SyncUtils;
import com.kk.poem.data.db.LiteDatabaseHelper;
import com.kk.poem.data.entity.poem.PoemItem;
import com.kk.poem.image.RequestQueues;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.media.PlayQueue;
import com.kk.poem.media.PoemPlayController;
import com.kk.poem.net.netbean.PoemYuanwenRet;
import com.kk.poem.net.request.PoemYuanwenRequest;
import com.kk.poem.praise.ReadListListener;
import com.kk.poem.praise.ReadListPresenter;
import com.kk.poem.util.ActivityTracker;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.DeviceUtils;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.SettingsNotifier;
import com.kk.poem.util.UrlBuilder;
import com.lorvalin.favorite.SyncCallback;
import com.lorvalin.favorite.SyncListener;
import com.lorvalin.favorite.SyncManager;
import com.lorvalin.sync.model.SyncFolderBase;
import com.lorvalin.favorite.SyncIdGenerator;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.daimajia.swipe.util.Attributes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Listens to clicks for the back and sync buttons, and observes SettingsNotifier so theme and
 * script changes re-render the screen.
 */
public class PoemReadListActivity extends BaseActivity implements View.OnClickListener, Observer {
	private static final String TAG = "PoemReadListActivity";

	private ListView listView;
	private PoemListAdapter adapter;

	private TextView titleView;
	private TextView emptyView;
	private View backButton;
	private ImageView syncButton;
	private ImageView syncingIcon;

	/**
	 * The swipe row that is currently open, recorded by the row swipe listeners; while it is open,
	 * a list item click closes it instead of opening the poem.
	 */
	private SwipeLayout openSwipeLayout;

	private ReadListPresenter favoriteManager;

	/**
	 * Read by the adapter on every bind; set from the locale in onCreate and from the theme mode
	 * in update.
	 */
	private boolean useTraditional;
	private ChineseConverter textConverter;

	private static final String POEM_GET_PATH = "api/poem/get.do";
	/**
	 * Request codes come from the class hash so that callbacks from the shared SyncManager can be
	 * matched to this screen: the list load uses hash+0 and the delete uses hash+1.
	 */
	private static final int baseRequestCode = PoemReadListActivity.class.hashCode();
	private static final int loadRequestCode = baseRequestCode + 0;
	private static final int deleteRequestCode = baseRequestCode + 1;

	/**
	 * Favorite entries from the last successful list load, sorted by syncItemComparator;
	 * LoadFavoritesTask works on a copy of it.
	 */
	private List<SyncFolderBase> syncItems;
	private FavoriteEntry.TimeComparator syncItemComparator;

	/**
	 * poemCache holds poems fetched over the network, keyed by poem id; pendingFetchIds marks ids
	 * whose request is in flight or already answered (value equals key), so an id is not requested
	 * twice.
	 */
	private SparseArray<PoemItem> poemCache = new SparseArray<>();
	private SparseIntArray pendingFetchIds = new SparseIntArray();
	/**
	 * Set as the tag of every poem request so onDestroy can cancel them all in one call.
	 */
	private Object requestTag = new Object();

	/**
	 * Backing list of the adapter; showFavorites replaces it as a whole after each load.
	 */
	private List<PoemItem> favoritePoems = new ArrayList<>();

	/**
	 * Token of the last sync started from the button; onSyncFinished ignores finishes that carry
	 * any other token.
	 */
	private int syncToken = 0;
	/**
	 * The poem whose delete request is waiting for onItemRemoved, which removes it from the list
	 * on success and resets this field on any result.
	 */
	private PoemItem pendingDeletePoem = null;
	private SyncListener syncListener = null;
	private TextSizeResetReceiver textSizeReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_poem_readlist);

		titleView = (TextView)findViewById(R.id.title_only_bar_name);
		titleView.setText(R.string.slid_fav);
		findViewById(R.id.title_only_bar_divider).setVisibility(View.VISIBLE);

		backButton = findViewById(R.id.image_back);
		syncButton = (ImageView)findViewById(R.id.fav_sync);
		syncingIcon = (ImageView)findViewById(R.id.fav_syncing);
		backButton.setOnClickListener(this);
		syncButton.setOnClickListener(this);

		listView = (ListView)findViewById(R.id.poem_readlist_lsw);
		adapter = new PoemListAdapter();
		listView.setAdapter(adapter);
		adapter.setMode(Attributes.Mode.Single);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap while a row is swiped open only closes that row.
				if (openSwipeLayout != null &&
						openSwipeLayout.getOpenStatus() == SwipeLayout.Status.Open) {
					openSwipeLayout.close();
				} else {
					PoemItem favorite = (PoemItem) parent.getItemAtPosition(position);
					// Rows with id 0 or less cannot be opened.
					if (favorite != null && favorite.id > 0) {
						// DetailActivity receives the favorite ids in list order through a static
						// LinkedHashSet, which keeps insertion order and drops repeated ids.
						Set<Integer> ids = new LinkedHashSet<>();
						Intent intent = new Intent(PoemReadListActivity.this, DetailActivity.class);
						intent.putExtra("_id", favorite.id);
						startActivity(intent);

						ids.add(-1);
						for (PoemItem poem : favoritePoems) {
							ids.add(poem.id);
						}
						ids.add(-1);
						DetailActivity.POEM_IDS = ids;
						
						// The play queue is built from the same favorites and replaces the
						// controller's playlist only when it is not empty.
						List playItems = PlayQueue.buildPlayItems(PoemReadListActivity.this, favoritePoems);
				        if (!playItems.isEmpty()) {
				        	PoemPlayController.getInstance(getApplicationContext()).setPlayList(playItems);
				        }
					}
				}
			}
		});

		emptyView = (TextView) findViewById(R.id.emptyView);
		listView.setEmptyView(emptyView);

		this.textConverter = ChineseConverter.getInstance(getApplicationContext());
		// If the dictionary fails to load, the error is logged and the screen carries on;
		// conversion calls are still made later.
		try {
			this.textConverter.loadDictionary();
		} catch (IOException e) {
			// Element 0 of a fresh Throwable's stack trace is the frame of this method, so the log
			// key is this file and line.
			StackTraceElement[] stacks = new Throwable().getStackTrace();
			StackTraceElement stack = stacks[0];
			ErrorLogger.logError(stack.getFileName() + ":" + stack.getLineNumber(), e.toString());
		}

		SettingsNotifier.getInstance().addObserver(this);
		// The starting script comes from the locale check; update() changes it later on theme
		// events.
		if (NetworkUtils2.isTraditionalChinese(getApplicationContext())) {
			this.useTraditional = true;
			this.refreshTitles(true);
		} else {
			this.useTraditional = false;
			this.refreshTitles(false);
		}

		adapter.notifyDataSetInvalidated();

		FontUtils.applyFont(getApplicationContext(), titleView, emptyView);
		
		// The presenter's listener only refreshes the adapter, so it must be registered after the
		// adapter exists.
		initFavoriteManager();

		registerTextSizeReceiver();

		// syncItems must exist before the sync listener is added, because its callbacks clear and
		// replace this list.
		syncItems = new ArrayList<>();
		syncItemComparator = new FavoriteEntry.TimeComparator(false);

		setupSyncListener();
	}
	
	private void registerTextSizeReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.kk.poem.action.broadcast_text_size_reset_by_configuration");
		textSizeReceiver = new TextSizeResetReceiver();
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(textSizeReceiver, filter);
	}
	
	private void unregisterTextSizeReceiver() {
		if (textSizeReceiver != null) {
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(textSizeReceiver);
		}
	}
	
	private void loadFavorites() {
		LoadFavoritesTask task = new LoadFavoritesTask();
	    // Above API 10 the task runs on the thread pool, so it does not queue behind other
	    // AsyncTasks on the default serial executor.
	    if (Build.VERSION.SDK_INT > 10 ) {
	    	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	    	return;
	    }
	    task.execute(new Void[0]);
	    return;
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityTracker.track(this);
		// With sync disabled both sync icons are hidden; otherwise they show whether SyncManager
		// is syncing right now. The list reload happens in either case.
		if (!DeviceUtils.isSyncEnabled(this)) {
			syncButton.setVisibility(View.GONE);
			syncingIcon.setVisibility(View.GONE);
		} else {
			showSyncing(SyncManager.getInstance(this).isSyncing());
		}
		requestSync();
	}

	@Override
	public void onClick(View v) {
		if (v.equals(backButton)) {
			finish();
		} else if (v.equals(syncButton)) {
			// A manual sync needs a network connection and a signed-in user; local users are sent
			// to LoginActivity with the close flag set instead.
			if(! NetworkUtils.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
				return;
			}
			if (SyncManager.getInstance(this).isLocalUser()) {
		        Intent intent = new Intent(this, LoginActivity.class);
		        intent.putExtra("bbs_param_login_close_flag", true);
		        startActivity(intent);
		        return;
			}
			syncButton.setVisibility(View.GONE);
			syncingIcon.setVisibility(View.VISIBLE);
			// The cast fails if the icon drawable is not an AnimationDrawable; the exception is
			// ignored and the icon stays static.
			try {
				((AnimationDrawable)syncingIcon.getDrawable()).start();
			} catch (Exception e) {}
			// A fresh token marks this sync so that only its finish callback updates the icons and
			// shows a toast.
			syncToken = SyncIdGenerator.next();
			FavoriteSyncHelper.getInstance(PoemReadListActivity.this).syncData(syncToken, SyncUtils.TYPES, "click");
		}
	}

	private void setupSyncListener() {
		syncListener = new SyncCallback() {
			@Override
			public void onItemListLoaded(final int what, int error, HashMap<String, List<SyncFolderBase>> items) {
				// Only this screen's load request without an error is handled; favorites sit under
				// the template's id in the map, and a missing entry leaves the current list as it
				// is.
				if (what == loadRequestCode && error == 0) {
					List<SyncFolderBase> data = items.get(SyncUtils.TEMPLATE.getId());
					if (data != null) {
						syncItems.clear();
						syncItems = data;
						Collections.sort(syncItems, syncItemComparator);
						loadFavorites();
					}
					// The map is cleared whether or not the template's entry was there.
					items.clear();
				}
			}

			@Override
			public void onItemRemoved(int what, int error) {
				// Only this screen's delete request is handled; on success any open row is closed
				// and the pending poem is removed from the adapter list.
				if (what == deleteRequestCode) {
					if (error == 0) {
						if (openSwipeLayout.getOpenStatus() == SwipeLayout.Status.Open) {
							openSwipeLayout.close();
						}
						favoritePoems.remove(pendingDeletePoem);
						adapter.notifyDataSetChanged();
					}
					pendingDeletePoem = null;
				}
			}

			@Override
			public void onSyncFinished(int what, int error) {
				// Finishes with other tokens are ignored; on success the list is reloaded from
				// SyncManager, and every error code is logged as an event.
				if (what == syncToken) {
					showSyncing(false);
					if (error == 0) {
						requestSync();
						Toast.makeText(PoemReadListActivity.this, R.string.sync_sync_success, Toast.LENGTH_SHORT).show();
					} else {
						if (SyncUtils.isDataRejected(error)) {
							Toast.makeText(PoemReadListActivity.this, R.string.sync_data_format_not_support, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(PoemReadListActivity.this, "sync error code: " + error, Toast.LENGTH_SHORT).show();
						}
					}
					ErrorLogger.logEvent(PoemReadListActivity.this, "post_sync", "ret", "" + error);
				}
			}

			@Override
			public void onDataBundleLoaded(int what) {
				requestSync();
			};
		};
		SyncManager.getInstance(this).addListener(syncListener);
	}

	private void requestSync() {
		SyncManager.getInstance(this).getItemList(loadRequestCode, SyncUtils.TEMPLATE);
	}

	private void initFavoriteManager() {
		favoriteManager = ReadListPresenter.getInstance(this);
		favoriteManager.addListener(favoriteChangeListener);
		favoriteManager.loadReadRecords();
	}

	/**
	 * Switches between the sync button and the animated syncing icon; a drawable that cannot be
	 * animated is ignored.
	 */
	private void showSyncing(boolean syncing) {
		if (syncing) {
			syncButton.setVisibility(View.GONE);
			syncingIcon.setVisibility(View.VISIBLE);
			try {
				((AnimationDrawable)syncingIcon.getDrawable()).start();
			} catch (Exception e) {}
		} else {
			syncButton.setVisibility(View.VISIBLE);
			syncingIcon.setVisibility(View.GONE);
			try {
				((AnimationDrawable)syncingIcon.getDrawable()).stop();
			} catch (Exception e) {}
		}
	}

	//主题更新, 这里的字体和正体转换也应该更新
	@Override
	public void update(Observable observable, Object data) {
		// A theme mode of 1 selects traditional script; any other mode selects simplified. Null
		// data changes only the fonts.
		FontUtils.applyFont(getApplicationContext(), titleView, emptyView);

		SettingsNotifier.ThemeState ts = (SettingsNotifier.ThemeState)data;
		if (ts != null) {
			//修改字体为简体或繁体
			if(ts.getMode() == 1) {
				this.useTraditional = true;
				this.refreshTitles(true);
			} else {
				this.useTraditional = false;
				this.refreshTitles(false);
			}
		}

		// Setting the adapter to null and back forces every row to be generated again with the new
		// font and script, and setSelection then restores the scroll; position 0 needs no restore.
		int firstPos = listView.getFirstVisiblePosition();
		listView.setAdapter(null);
		listView.setAdapter(adapter);
		if (firstPos > 0) {
			listView.setSelection(firstPos);
		}
	}
	
	//简体或繁体转换, 更新后, 这个方法需要调用
	private void refreshTitles(boolean useTraditional) {
		//更新标题
		String title = this.getString(R.string.slid_fav);
		// The title always starts from the resource string, so converting it again gives the same
		// result.
		String titles = title;
		if(useTraditional) {
			titles = this.textConverter.toTraditional(title);
		}
		this.titleView.setText(titles);

		//更新空屏文字
		String emptyMsg = this.emptyView.getText().toString();
		// The empty message is converted from its current text, since showFavorites may have
		// replaced it.
		String newMsg = emptyMsg;
		if(useTraditional) {
			newMsg = this.textConverter.toTraditional(emptyMsg);
		}
		this.emptyView.setText(newMsg);
	}
	
	/**
	 * Returns one of three results: a blank item for id 0 or less; a blank item plus a network
	 * fetch when the id is not cached; or the cached poem. For example, id 42 is blank on its
	 * first bind, and once the response caches it, the refresh binds the real poem.
	 */
	private PoemItem getPoemItem(int id) {
		PoemItem item;
		if (id <= 0) {
			item = new PoemItem();
		} else if (poemCache.indexOfKey(id) < 0) {
			fetchPoem(id);
			item = new PoemItem();
		} else {
			item = poemCache.get(id);
		}
		return item;
	}
	
	private void fetchPoem(final int id) {
		// Ids already pending are skipped, so repeated binds of one placeholder send only one
		// request.
		if (pendingFetchIds.indexOfKey(id) >= 0) {
			return;
		}
		pendingFetchIds.put(id, id);
		
		// The request is signed with a hex digest of the id joined to a constant, and both id and
		// sign are added as URL parameters.
		String idSign = DeviceUtils.hexDigest((id + "YOUR_SIGN_SALT").getBytes());
		String getUrl = UrlBuilder.appendParam("http://api.example/" + POEM_GET_PATH, "id", String.valueOf(id));
		getUrl = UrlBuilder.appendParam(getUrl, "sign", idSign);

		PoemYuanwenRequest request = new PoemYuanwenRequest(getUrl,
				new Response.Listener<PoemYuanwenRet>() {
					@Override
					public void onResponse(PoemYuanwenRet response) {
						// Only status 200 with a non-empty title counts as fetched; the poem is
						// cached and its id stays pending, so it is not requested again.
						boolean fetched = false;
						if (response.getStatus() == 200) {
							if (response.getData() != null) {
								PoemYuanwenRet.Yuanwen yuanwen = response.getData();
								if (yuanwen != null && !TextUtils.isEmpty(yuanwen.getMingcheng())) {
									PoemItem poem = new PoemItem();
									poem.id = id;
									poem.title = yuanwen.getMingcheng();
									poem.author = yuanwen.getZuozhe();
									poem.dynasty = yuanwen.getChaodai();
									poem.summary = yuanwen.getZhaiyao();
									poem.content = yuanwen.getYuanwen();
									poemCache.put(id, poem);
									fetched = true;
								}
							}
							// The list refreshes on any status 200, even when no poem was cached.
							adapter.notifyDataSetChanged();
						}
						// A failed fetch clears the pending mark, so the next bind of that row
						// requests it again.
						if (!fetched) {
							pendingFetchIds.delete(id);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network errors show a toast and clear the pending mark for a later
						// retry.
						Toast.makeText(PoemReadListActivity.this, R.string.network_disabled, Toast.LENGTH_SHORT).show();
						pendingFetchIds.delete(id);
					}
				});
		
		request.setTag(requestTag);
		request.addToQueue();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterTextSizeReceiver();
		SettingsNotifier.getInstance().deleteObserver(this);
		if (favoriteManager != null) {
			favoriteManager.removeListener(favoriteChangeListener);
		}
		// Poem requests still in flight are cancelled by tag so their callbacks do not touch this
		// finished screen.
		RequestQueue queue = RequestQueues.getExistingQueue();
		if (queue != null) {
			queue.cancelAll(requestTag);
		}
		// All listeners, receivers and observers are removed so the shared singletons keep no
		// reference to this activity.
		SyncManager.getInstance(this).removeListener(syncListener);
		syncItems.clear();
		favoritePoems.clear();
		poemCache.clear();
		pendingFetchIds.clear();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Swipe adapter over favoritePoems; generateView builds a row once, and fillValues binds data
	 * and the delete button each time the row is shown.
	 */
	private class PoemListAdapter extends BaseSwipeAdapter {
		@Override
		public int getSwipeLayoutResourceId(int position) {
			return R.id.swipe;
		}

		@Override
		public View generateView(final int position, ViewGroup parent) {
			View v = getLayoutInflater().inflate(R.layout.item_readlist_swipe, parent, false);
			TextView title = (TextView) v.findViewById(R.id.item_mingcheng);
			TextView author = (TextView) v.findViewById(R.id.item_zuozhe);
			TextView summary = (TextView) v.findViewById(R.id.item_zhaiyao);
			TextView delBtn = (TextView) v.findViewById(R.id.item_swipe_delete_text);

			FontUtils.applyFont(getApplicationContext(), title, author, summary, delBtn);

			// Each row's swipe listener keeps at most one row open: starting to open a row closes
			// a different one that is already open.
			SwipeLayout swipeLayout = (SwipeLayout)v.findViewById(getSwipeLayoutResourceId(position));

			swipeLayout.addSwipeListener(new SimpleSwipeListener() {
				@Override
				public void onOpen(SwipeLayout layout) {
					openSwipeLayout = layout;
				}

				@Override
				public void onStartOpen(SwipeLayout layout) {
					if(openSwipeLayout != null && !openSwipeLayout.equals(layout)) {
						//如果点开了别的某一项, 那么自动收回其它已打开的表项, 并更新最新打开的表项
						openSwipeLayout.close();
						openSwipeLayout = layout;
					}
				}
			});

			swipeLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			
			return v;
		}

		@Override
		public void fillValues(final int position, View convertView) {
			TextView titleText = (TextView)convertView.findViewById(R.id.item_mingcheng);
            TextView authorText = (TextView)convertView.findViewById(R.id.item_zuozhe);
			TextView summaryText = (TextView)convertView.findViewById(R.id.item_zhaiyao);
			// Placeholder poems (needsFetch) are resolved through getPoemItem on every bind, which
			// returns the cached poem once the fetch has arrived.
			PoemItem poem = getFavoriteAt(position);
			if (poem != null) {
				if (poem.needsFetch) {
					poem = getPoemItem(poem.id);
				}
				if (poem != null) {
					String title = poem.title;
					String author = poem.author;
					String summary = poem.summary;
		            // Only non-empty strings are converted; empty title and summary fall back to
		            // resource text, and an empty author hides that view.
		            if (useTraditional) {
						if (!TextUtils.isEmpty(title)) {
							title = textConverter.toTraditional(title);
						}
						if (!TextUtils.isEmpty(author)) {
							author = textConverter.toTraditional(author);
						}
						if (!TextUtils.isEmpty(summary)) {
							summary = textConverter.toTraditional(summary);
						}
					}

					if (!TextUtils.isEmpty(title)) {
						titleText.setText(title);
					} else {
						titleText.setText(R.string.poem_title_empty);
					}

					if (!TextUtils.isEmpty(author)) {
						authorText.setVisibility(View.VISIBLE);
						authorText.setText(author);
					} else {
						authorText.setVisibility(View.GONE);
					}

					if (!TextUtils.isEmpty(summary)) {
						summaryText.setText(summary);
					} else {
						summaryText.setText(R.string.poem_content_empty);
					}
				}
			}

			// The click reads the poem at click time and sends a delete request keyed by the poem
			// id; the row is removed only when onItemRemoved reports success.
			convertView.findViewById(R.id.item_swipe_delete_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PoemItem poemItem = getFavoriteAt(position);
					if (poemItem != null) {
						pendingDeletePoem = poemItem;
						FavoriteEntry syncItem = FavoriteEntry.create(poemItem.id);
						SyncManager.getInstance(PoemReadListActivity.this).removeItem(deleteRequestCode, syncItem);
					}
				}
			});
		}

		@Override
		public int getCount() {
			return favoritePoems == null ? 0 : favoritePoems.size();
		}

		@Override
		public Object getItem(int position) {
			return getFavoriteAt(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are list positions, so they are not stable when a row is deleted.
			return position;
		}
		
		public PoemItem getFavoriteAt(int position) {
			return favoritePoems.get(position);
		}
	}
	
	/**
	 * Presenter events only refresh the adapter; the null check covers a callback that arrives
	 * before onCreate creates the adapter.
	 */
	private ReadListListener favoriteChangeListener = new ReadListListener() {

		@Override
		public void onLoaded() {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onAdded() {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onRemoved() {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		
	};

	private class LoadFavoritesTask extends AsyncTask<Void, Integer, List<PoemItem>> {
		// Taken on the main thread, which may sort or replace syncItems while this task runs.
		private final List<SyncFolderBase> items = new ArrayList<>(syncItems);

		/**
		 * Entries with poemId 0 or less are skipped. A database result with id 0 or less means the
		 * poem is not stored locally, so it becomes a placeholder with needsFetch set, and its id
		 * is published for a network fetch.
		 */
		protected List<PoemItem> loadInBackground(Void... params) {
			List<PoemItem> poems = new ArrayList<>();
			for (int i = 0; i < items.size(); i++) {
				FavoriteEntry entry = (FavoriteEntry)items.get(i);
				if (entry.poemId > 0) {
					PoemItem poem = LiteDatabaseHelper.getInstance().getPoem(entry.poemId, 20519L);
					if (poem.id <= 0) {
						poem.id = entry.poemId;
						poem.needsFetch = true;
						//not in the local database: show a placeholder first, then request the poem from network
						publishProgress(entry.poemId);
					}
					poems.add(poem);
				}
			}
			return poems;
		}

		@Override
		protected void onProgressUpdate(Integer... poemId) {
			super.onProgressUpdate(poemId);
			int id = poemId[0];
			if (id > 0) {
				//get item will fetch from network if it isn't in local cache
				getPoemItem(id);
			}
		}

		protected void showFavorites(final List<PoemItem> poems) {
			// An empty result leaves favoritePoems empty, and the list then shows the fav_null
			// text, converted when traditional script is on.
			favoritePoems = poems;

			String emptyMsg = getString(R.string.fav_null);
			String newMsg = emptyMsg;
			if (useTraditional) {
				newMsg = textConverter.toTraditional(emptyMsg);
			}
			emptyView.setText(newMsg);
			listView.setEmptyView(emptyView);

			adapter.notifyDataSetChanged();
		}

		@Override
		protected List<PoemItem> doInBackground(Void... voids) {
			return loadInBackground(voids);
		}

		@Override
		protected void onPostExecute(List<PoemItem> poemItems) {
			showFavorites(poemItems);
		}
	}
	
	/**
	 * Closes the screen when the text-size reset broadcast arrives, so it is opened again with the
	 * new size.
	 */
	private class TextSizeResetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.kk.poem.action.broadcast_text_size_reset_by_configuration")) {
				finish();
			}
		}
	}
}
