/*
 * Shows a paged list of poems matching a filter Condition and opens the detail screen when a poem
 * is tapped. A condition is read from ConditionSaver when the view is created, or arrives by local
 * broadcast. applyCondition resets paging and sends a flag-5 query through DataLoader, and
 * onResult either replaces or appends the returned rows. pageNo and requestedPages are shared
 * between these calls: the first is the next page to fetch, the second stops load-more from asking
 * for a page twice. While selectionDone is false, a result posts MSG_RESTORE_SELECTION, and
 * RefreshHandler then scrolls to the last poem recorded by ConditionRecorder.
 */
package com.kk.poem.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.data.DataLoader;
import com.kk.poem.data.RequestCallbacks;
import com.kk.poem.data.entity.poem.PoemItem;
import com.kk.poem.account.ConditionRecorder;
import com.kk.poem.bean.Condition;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.media.PlayQueue;
import com.kk.poem.media.PoemPlayController;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.ConditionSaver;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.SettingsNotifier;
import com.kk.poem.view.MultiListView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class PoemCollectionFragment extends Fragment implements RequestCallbacks.Callback, Observer {

    private static final String TAG = "PoemCollectionFragment";

    /**
     * Posted from onResult and handled by RefreshHandler, which calls restoreSelection.
     */
    private static final int MSG_RESTORE_SELECTION = 101;

    private Context context;

    private Condition condition;

    private List<PoemItem> poems = new ArrayList<PoemItem>();

    private MultiListView poemList;

    private BaseAdapter adapter;

    private TextView emptyView;

    private TextView tipsView;

    private BroadcastReceiver receiver;

    private ChineseConverter converter;

    private boolean traditional;

    /**
     * False until restoreSelection has run once. ConditionReceiver clears it, so the first result
     * for a broadcast condition scrolls to the recorded poem again.
     */
    private boolean selectionDone;

    /**
     * Rows per page; page n starts at row (n - 1) * 40, as built by buildPageLimit.
     */
    private final static int pageSize = 40;

    /**
     * Used as a set of page numbers already requested, with every value 1, so repeated load-more
     * triggers do not query the same page twice.
     */
    private SparseIntArray requestedPages = new SparseIntArray();

    /**
     * One-based number of the next page that load-more will request.
     */
    private int pageNo = 1;
    
    private RefreshHandler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Created on the main thread in onCreate, so restore messages are handled there.
        handler = new RefreshHandler(this);
        converter = ChineseConverter.getInstance(getActivity().getApplicationContext());
        try {
            converter.loadDictionary();
        } catch (IOException e) {
            StackTraceElement[] stackArray = new Throwable().getStackTrace();
            StackTraceElement element = stackArray[0];
            String id = element.getFileName() + ":" + element.getLineNumber();
            ErrorLogger.logError(id, e.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_poem_collection, container, false);
        poemList = (MultiListView)root.findViewById(R.id.poem_collect_list);
        // Only load-more does anything; the refresh callback is empty.
        poemList.setOnRefreshListener(new MultiListView.OnRefreshListener() {
            
            @Override
            public void onRefresh() {
            }
            
            @Override
            public void onLoadMore() {
                loadNextPage();
            }
        });
        
        adapter = new PoemCollectionAdapter();
        poemList.setAdapter(adapter);
        poemList.setHeaderAble(false);
        emptyView = (TextView)root.findViewById(R.id.emptyView);
        poemList.setEmptyView(emptyView);
        poemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PoemItem item = (PoemItem) parent.getItemAtPosition(position);
                // Rows with an id of 0 or less are ignored.
                if (item != null && item.id > 0) {
                    // The ids of all loaded poems, in list order with duplicates dropped by the
                    // set, are handed to DetailActivity through its static POEM_IDS.
                    final Set<Integer> poemIds = new LinkedHashSet<Integer>();
                    final Intent intent = new Intent(getActivity(), DetailActivity.class);
                    intent.putExtra("_id", item.id);
                    intent.putExtra("poem_param_update_read", true);
                    startActivity(intent);
                    poemIds.add(-1);
                    for (PoemItem poem : poems) {
                        poemIds.add(poem.id);
                    }
                    poemIds.add(-1);

                    DetailActivity.POEM_IDS = poemIds;
                    // TO save context.
                    ConditionRecorder.getInstance(getActivity()).record(condition, poemIds.size() - 2);

                    // The whole loaded list becomes the play list. An empty build leaves the
                    // controller's current list in place.
                    List playList = PlayQueue.buildPlayItems(getActivity(), poems);
                    if (!playList.isEmpty()) {
                        PoemPlayController.getInstance(getActivity().getApplicationContext()).setPlayList(playList);                     
                    }
                }
            }
        });
        tipsView = (TextView)root.findViewById(R.id.poem_collect_tips_text);
        // The receiver and the observer are registered for each view and removed in onDestroyView.
        registerConditionReceiver();
        SettingsNotifier.getInstance().addObserver(this);
        // Only the traditional case is set here; otherwise the field keeps its default false. The
        // empty view's querying text is converted to match.
        if (NetworkUtils2.isTraditionalChinese(getActivity().getApplicationContext())) {
            traditional = true;
            showQueryText(true);
        }
        adapter.notifyDataSetInvalidated();
        FontUtils.applyFont(getActivity(), emptyView, tipsView);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each view creation reapplies the saved condition, which resets paging and reloads from
        // the first row.
        loadCondition();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the condition summary again each time the fragment resumes.
        showCondition(condition);
    }

    private void registerConditionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.kk.poem.action.broadcast_condition_param");
        receiver = new ConditionReceiver();
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    private void unregisterConditionReceiver() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        }
    }

    /**
     * Shows the new condition, drops the loaded rows and page records, then requests the first
     * batch.
     */
    private void applyCondition(Condition cond) {
        showCondition(cond);

        condition = cond;
        pageNo = 1;
        requestedPages.clear();
        poems = new ArrayList<PoemItem>();
        adapter.notifyDataSetChanged();
        
        String limit = null;
        // For the condition last recorded on opening a poem, one request covers the recorded count
        // rounded up to whole pages. For example, a count of 95 gives 95 / 40 = 2, plus one for
        // the remainder, so pageNo 3 and limit "0, 120". A count of 30 gives pageNo 1 and "0, 40".
        if (ConditionRecorder.getInstance(getActivity()).isSameCondition(condition)) {
            int number = ConditionRecorder.getInstance(getActivity()).getRecordedCount();
            if (number <= pageSize) {
                pageNo = 1;
            } else {
                pageNo = number / pageSize;
                if (number % pageSize != 0) {
                    pageNo++;
                }
            }
            // pageNo stays above 1 in that case, so onResult appends the batch to the list just
            // emptied instead of treating it as page 1.
            limit = "0, " + pageNo * pageSize;
        } else {
            limit = buildPageLimit(pageNo);
        }
        requestPoems(condition, 5, limit);
    }
  
    private void requestPoems(Condition condition, int flag, String limit) {
        // Flag 5 is the case onResult handles. The condition's fields are passed as filters
        // together with the page limit.
        DataLoader.getInstance().queryPoems(flag, condition.mChaodai, condition.mZuozhe, condition.mFenlei, condition.mCongshu, condition.mKeben,
                limit, 20519L, condition.mAll, this);
    }

    private void loadCondition() {
        Condition cond = null;
        try {
            // A failing load is logged and treated as if no condition were saved.
            cond = ConditionSaver.load(context);
        } catch (Exception e) {
            StackTraceElement[] stackArray = new Throwable().getStackTrace();
            StackTraceElement element = stackArray[0];
            String id = element.getFileName() + ":" + element.getLineNumber();
            ErrorLogger.logError(id, e.toString());
        }
        if (cond == null) {
            // The fallback asks for all poems; showCondition shows the all-poems label for this
            // mAll value.
            cond = new Condition();
            cond.mAll = "all_poems";
        }
        applyCondition(cond);
    }
    
    private void loadNextPage() {
        // The page is marked before the query is sent, so triggers that arrive while it is in
        // flight are dropped. For example, pageNo 2 requests "40, 40".
        if (requestedPages.indexOfKey(pageNo) < 0) {
            requestedPages.put(pageNo, 1);
            String limit = buildPageLimit(pageNo);
            // add page parameters.
            requestPoems(condition, 5, limit);
        }
    }

    private void showCondition(Condition condition) {
        if (tipsView != null && condition != null) {
        	// Builds a tip from the label and each non-empty condition part joined by '/', then
        	// hides it after 5 seconds. Before the view exists, or for a null condition, nothing
        	// happens.
        	StringBuilder builder = new StringBuilder();
            String last = getString(R.string.last_shaixuan);
            builder.append(traditional ? converter.toTraditional(last) : last);
            appendPart(builder, condition.mChaodai);
            appendPart(builder, condition.mZuozhe);
            appendPart(builder, condition.mFenlei);
            appendPart(builder, condition.mCongshu);
            appendPart(builder, condition.mKeben);
   
            if ("all_poems".equals(condition.mAll)) {
                appendPart(builder, getString(R.string.radiao_all));
            }
            // appendPart also puts a '/' after the label, so the first one is removed. For
            // example, label L, dynasty T and author A give "L/T/A", which becomes "LT/A". A '/'
            // in last place is kept.
            int pos = builder.indexOf("/");
            if (pos > 0 && pos < builder.length() - 1) {
                builder.replace(pos, pos + 1, "");//remove the first "/" 
            }
            if (!TextUtils.isEmpty(builder)) {
                tipsView.setVisibility(View.VISIBLE);
                tipsView.setText(builder);
                tipsView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        tipsView.setVisibility(View.GONE);
                    }

                }, 5000);
            }
        }
    }

    private void appendPart(StringBuilder builder, String part) {
        // Skips empty parts and only adds the separator when something comes before it.
        if (!TextUtils.isEmpty(part)) {
            if (!TextUtils.isEmpty(builder)) {
                builder.append('/');
            }
            builder.append(part);
        }
    }

    @Override
    public void onResult(int flag, Object result) {
        switch (flag) {
        case 5:
            // No result: show the no-result text and stop both progress indicators, with page
            // state unchanged.
            if (result == null) {
                emptyView.setText(R.string.poems_no_result);
                poemList.stopRefresh();
                poemList.stopLoadMore();
                break;
            }
            // Marks the page just answered, including the page that applyCondition requested.
            requestedPages.put(pageNo, 1);
            // Page 1 replaces the list. An empty first page shows the no-result text and stops
            // here without notifying the adapter, which already holds the empty list from
            // applyCondition.
            if (pageNo == 1) {
                poems = (List<PoemItem>) result;
                if (poems.size() == 0) {
                    emptyView.setText(R.string.poems_no_result);
                    emptyView.setVisibility(View.VISIBLE);             
                    poemList.stopRefresh();
                    break;
                }
            } else {
                List<PoemItem> morePoems = (List<PoemItem>) result;
                poems.addAll(morePoems);
            }
            // pageNo advances only once the whole list holds at least a full page. For example, a
            // first page of 40 rows moves to page 2. A first page of 25 keeps page 1, and
            // requestedPages then stops load-more from asking for it again.
            if (poems.size() >= pageSize) {
                pageNo++;
            }
            poemList.stopRefresh();
            poemList.stopLoadMore();
            // Before the first restore, refreshing the adapter is left to restoreSelection, which
            // runs from the handler message.
            if (selectionDone) {
                adapter.notifyDataSetChanged();
            } else {
                handler.sendEmptyMessage(MSG_RESTORE_SELECTION);
            }
            break;
        }
    }
    
    /**
     * Turns a one-based page number into an "offset, count" string: page 1 gives "0, 40" and page
     * 3 gives "80, 40". Page 0 or below is clamped to offset 0.
     */
    private String buildPageLimit(int num) {
        String limit = null;
        int start = (num - 1) * pageSize;
        if (start < 0) {
            start = 0;
        }
        limit = start + ", " + pageSize;
        return limit;
    }
    
    private void restoreSelection() {
        // Runs once per reset of selectionDone. It scans from the end for the last row whose id
        // equals the recorded poem id. Index 0 is not checked, but a match there gives the same
        // result as no match, which scrolls to the top. A recorded id of 0 or less also scrolls to
        // the top.
        if (!selectionDone) {
            int position = 0;
            final int poemId = ConditionRecorder.getInstance(getActivity()).getLastPoemId();
            for (int i = poems.size() - 1; i > 0; i--) {
                if (poemId > 0 && poems.get(i).id == poemId) {
                    position = i;
                    break;
                }
            }
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if (position > 0) {
                final int count = poemList.getHeaderViewsCount();
                // The poem index is shifted by the list's header count minus one; for example,
                // index 10 with one header gives position 10.
                poemList.setSelection(position + count - 1);
            } else {
                poemList.setSelection(0);
            }
            selectionDone = true;
        }   
    }

    @Override
    public void update(Observable observable, Object data) {
        // Fonts on the two text views are reapplied on every settings change, whatever the data.
        FontUtils.applyFont(getActivity(), emptyView, tipsView);
        SettingsNotifier.ThemeState theme = (SettingsNotifier.ThemeState) data;
        if (theme != null) {
            // Mode 1 selects traditional and anything else selects simplified, and the empty
            // view's text follows. A null theme keeps the flag but still rebinds.
            if (theme.getMode() == 1) {// traditional
                traditional = true;
                showQueryText(true);
            } else {// simplified
                traditional = false;
                showQueryText(false);
            }
        }

        /**
         * Is there a more efficient solution to refresh each item?
         */
        int position = poemList.getFirstVisiblePosition();
        // Setting the adapter again drops every built row, so getView converts them anew. This
        // also scrolls to the top, so the first visible position is restored afterwards.
        poemList.setAdapter(null);
        poemList.setAdapter(adapter);
        if (position > 0) {
            poemList.setSelection(position);
        }
    }

    private void showQueryText(boolean traditional) {
        String query = getString(R.string.info_querying);
        // The parameter shadows the field, so the caller decides the script.
        String queryText = 	traditional ? converter.toTraditional(query) : query;
        emptyView.setText(queryText);
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterConditionReceiver();
        SettingsNotifier.getInstance().deleteObserver(this);
    }

    private class PoemCollectionAdapter extends BaseAdapter {

        public PoemCollectionAdapter() {
            super();
        }

        @Override
        public Object getItem(int position) {
            return getPoem(position);
        }

        @Override
        public int getCount() {
            return poems == null ? 0 : poems.size();
        }

        public PoemItem getPoem(int position) {
            // Indexes the current poems list, which applyCondition and onResult replace.
            return poems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PoemItemHolder holder = null;
            if (convertView == null) {
                // Holder pattern: views are looked up and given fonts only on inflation, and
                // recycled rows reuse them.
                convertView = LayoutInflater.from(PoemCollectionFragment.this.context).inflate(R.layout.poem_collect_item, parent, false);
                holder = new PoemItemHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.item_mingcheng);
                holder.authorView = (TextView) convertView.findViewById(R.id.item_zuozhe);
                holder.summaryView = (TextView) convertView.findViewById(R.id.item_zhaiyao);
                convertView.setTag(holder);
                FontUtils.applyFont(getActivity(), holder.titleView, holder.authorView, holder.summaryView);
            } else {
                holder = (PoemItemHolder) convertView.getTag();
            }

            PoemItem item = getPoem(position);

            /*
             * Item title
             */
            String title = item.title;
            if (traditional) {
                title = converter.toTraditional(item.title);
            }
            holder.titleView.setText(title);
            // Rows with cacheFlag 1 show an icon after the title. The else branch clears it
            // because the row may be recycled from one that had it.
            if (item.cacheFlag == 1) {
                Drawable right = getResources().getDrawable(R.drawable.poem_play_exist_icon);
                right.setBounds(0, 0, right.getMinimumWidth(), right.getMinimumHeight());
                holder.titleView.setCompoundDrawables(null, null, right, null);
                holder.titleView.setCompoundDrawablePadding(10);
            } else {
                holder.titleView.setCompoundDrawables(null, null, null, null);

            }
            /*
             * Item desc of dynasty and author
             */
            String author = getResources().getString(R.string.poems_item_zuozhe_formater);
            // Formatted with author, then dynasty, before conversion, so the format text is
            // converted too.
            String authorDesc = String.format(author, item.author, item.dynasty);
            if (traditional) {
                authorDesc = converter.toTraditional(authorDesc);
            }
            holder.authorView.setText(authorDesc);

            /*
             * Item summary
             */
            String summary = item.summary;
            if (traditional) {
                summary = converter.toTraditional(item.summary);
            }
            holder.summaryView.setText(summary);
            return convertView;
        }

        class PoemItemHolder {

            TextView titleView;

            TextView authorView;

            TextView summaryView;
        }
    }
    
    private class ConditionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Applies a broadcast condition and clears selectionDone so that its first result
            // restores the recorded position.
            if (action.equals("com.kk.poem.action.broadcast_condition_param")) {
                final Condition condition = intent.getParcelableExtra("condition");
                selectionDone = false;
                applyCondition(condition);
            }
        }
    }
    
    private static class RefreshHandler extends Handler {

        /**
         * Holds the fragment weakly, so a queued message does not keep it alive; messages that
         * arrive after it is collected are dropped.
         */
        private WeakReference<PoemCollectionFragment> fragmentRef;

        public RefreshHandler(PoemCollectionFragment fragment) {
            fragmentRef = new WeakReference<PoemCollectionFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            PoemCollectionFragment fragment = fragmentRef.get();
            if (fragment != null) {
                switch (msg.what) {

                case MSG_RESTORE_SELECTION: {
                    fragment.restoreSelection();
                    break;
                }

                default:
                    break;
                }
            }
        }
    }
}
