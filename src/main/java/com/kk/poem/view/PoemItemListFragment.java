/*
 * One list, poems, is shared by the adapter and by openPoem. refresh submits loadPoems to
 * DataLoader, and onResult replaces the list's contents and notifies the adapter. Subclasses
 * choose the query through loadPoems and the empty message through getEmptyText, and may change
 * row binding through createAdapter.
 */
package com.kk.poem.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.activity.DetailActivity;
import com.kk.poem.data.DataLoader;
import com.kk.poem.data.RequestCallbacks;
import com.kk.poem.data.db.LiteDatabaseHelper;
import com.kk.poem.data.db.PoemTable;
import com.kk.poem.data.entity.poem.PoemItem;
import com.kk.poem.util.FontUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * A list of poems from the poem database, read off the main thread on each refresh. A tap opens
 * the poem, with the list as the poems to swipe through.
 */
public abstract class PoemItemListFragment extends BaseFragment implements RequestCallbacks.Callback {

    protected MultiListView listView;

    protected TextView emptyText;

    protected final List<PoemItem> poems = new ArrayList<PoemItem>();

    /**
     * Built during field initialisation, before any subclass constructor body runs, so an
     * overriding createAdapter cannot rely on the subclass's own fields. poems is declared above,
     * so it is already set.
     */
    protected final BaseAdapter adapter = createAdapter();

    /**
     * The poems to show; runs on the loader's thread.
     */
    protected abstract List<PoemItem> loadPoems();

    /**
     * What the list says when it is empty.
     */
    protected abstract String getEmptyText();

    /**
     * The rows; subclasses may fill the third line and its button otherwise.
     */
    protected PoemItemAdapter createAdapter() {
        return new PoemItemAdapter(poems);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_simple_list, container, false);
        listView = (MultiListView) root.findViewById(R.id.list_content);
        listView.setHeaderAble(false);
        listView.setFooterAble(false);
        emptyText = (TextView) root.findViewById(R.id.list_empty_text);
        FontUtils.applyFont(getActivity(), emptyText);
        // The empty text shows in place of the list while the adapter has no rows.
        listView.setEmptyView(emptyText);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position without a poem yields null, and the tap is ignored.
                PoemItem poem = (PoemItem) parent.getItemAtPosition(position);
                if (poem != null) {
                    openPoem(getActivity(), poems, poem.id);
                }
            }
        });
        return root;
    }

    /**
     * Reads the poems again.
     */
    public void refresh() {
        // Request code 0 comes back to onResult, which ignores it.
        DataLoader.getInstance().submit(0, new Callable<Object>() {
            @Override
            public Object call() {
                // This runs on the loader's thread, so loadPoems must not touch views.
                return loadPoems();
            }
        }, this);
    }

    @Override
    public void onResult(int code, Object result) {
        // The list is cleared even when result is null, so a failed load shows the empty view
        // rather than stale rows.
        poems.clear();
        if (result != null) {
            poems.addAll((List<PoemItem>) result);
        }
        adapter.notifyDataSetChanged();
        // emptyText exists only after onCreateView, and getEmptyText may need an attached
        // fragment, so an early or late result updates only the data.
        if (emptyText != null && isAdded()) {
            emptyText.setText(getEmptyText());
        }
    }

    /**
     * Opens a poem of a list; DetailActivity finds the poems before and after it in POEM_IDS,
     * where a leading -1 stands for none before the first, as the other lists set it.
     */
    public static void openPoem(Context context, List<PoemItem> list, int poemId) {
        // A LinkedHashSet keeps list order and drops repeated ids, with -1 first: poems 7, 3, 7
        // give -1, 7, 3.
        Set<Integer> ids = new LinkedHashSet<Integer>();
        ids.add(-1);
        for (PoemItem poem : list) {
            ids.add(poem.id);
        }
        // A static field shared with DetailActivity, set before the activity starts so it is there
        // to read.
        DetailActivity.POEM_IDS = ids;
        Intent intent = new Intent(context, DetailActivity.class);
        intent.putExtra("_id", poemId);
        context.startActivity(intent);
    }

    /**
     * The poems of the poem database that match a selection, in id order.
     */
    protected static List<PoemItem> queryPoems(String selection, String... args) {
        // The selection and its arguments go straight to PoemTable.query, with null as the last
        // argument.
        return PoemTable.query(LiteDatabaseHelper.getInstance(), selection, args, null);
    }
}
