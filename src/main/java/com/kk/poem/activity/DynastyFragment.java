/*
 * Lists dynasty names loaded asynchronously, marks the dynasty saved as the last choice, and opens
 * CategoryDetailActivity with that dynasty when a row is tapped. onCreate prepares the
 * simplified-to-traditional converter. onCreateView sets up the list and subscribes to
 * SettingsNotifier. onViewCreated reads the stored ClassifiedCondition and requests the list with
 * code 10. onResult keeps the list and marks the saved entry. The adapter draws rows from the
 * fragment's dynasties, traditional and converter fields at bind time. A settings change updates
 * the traditional flag and forces a full rebind, and the subscription ends in onDestroyView.
 */
package com.kk.poem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.data.DataLoader;
import com.kk.poem.data.RequestCallbacks;
import com.kk.poem.data.model.dynasty.DynastyItem;
import com.kk.poem.bean.ClassifiedCondition;
import com.kk.poem.bean.Condition;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.ClassifiedConditionStore;
import com.kk.poem.util.ConditionSaver;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.SettingsNotifier;

import java.io.IOException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Serves both as the callback for the dynasty request and as an observer of display settings.
 */
public class DynastyFragment extends Fragment implements RequestCallbacks.Callback, Observer {

    private static final String TAG = "PoemClassifiedChaodai";

    private ListView listView;

    private DynastyAdapter adapter;

    /**
     * Stays null until a non-null result for code 10 arrives, and until then the adapter shows no
     * rows.
     */
    private List<DynastyItem> dynasties;

    /**
     * Chosen from NetworkUtils2 in onCreateView and from the mode in each settings update, and
     * consulted whenever a row is drawn.
     */
    private boolean traditional;

    private ChineseConverter converter;

    /**
     * Stored choice read in onViewCreated. selectCurrentItem looks only at its mCongshu.
     */
    private ClassifiedCondition condition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        converter = ChineseConverter.getInstance(getActivity().getApplicationContext());
        try {
            // An IOException here is logged and swallowed, so the fragment keeps starting.
            converter.loadDictionary();
        } catch (IOException e) {
            // The top frame of a Throwable made here belongs to onCreate, which gives a
            // file-and-line key for the log entry.
            StackTraceElement[] stackElements = new Throwable().getStackTrace();
            ErrorLogger.logError(stackElements[0].getFileName() + ":" + stackElements[0].getLineNumber()
                    , e.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_poem_classified_chaodai, null);

        listView = (ListView) contentView.findViewById(R.id.list_content);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The row object comes from the adapter's getItem, so it is the DynastyItem at
                // that position.
                DynastyItem item = (DynastyItem) parent.getItemAtPosition(position);
                if (item != null) {
                    // The tapped row turns yellow right away, before the detail screen opens.
                    adapter.setSelectedPosition(position);
                    adapter.notifyDataSetChanged();
                    // The Condition carries only mCongshu and goes both to ConditionSaver and into
                    // the intent. The ClassifiedCondition saved next is what a later onViewCreated
                    // reloads to mark the row.
                    Condition condition = new Condition();
                    condition.mCongshu = item.name;
                    ConditionSaver.save(getActivity(), condition);
                    ClassifiedCondition cc = new ClassifiedCondition();
                    cc.mCongshu = item.name;
                    ClassifiedConditionStore.save(getActivity(), cc);
                    
                    Intent intent = new Intent(getActivity(), CategoryDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("condition", condition);
                    intent.putExtras(bundle);
                    getActivity().startActivity(intent);
                    // Applies the slide animation to the activity start just made.
                    getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }

            }

        });
        adapter = new DynastyAdapter();
        listView.setAdapter(adapter);
        
        SettingsNotifier.getInstance().addObserver(this);
        if (NetworkUtils2.isTraditionalChinese(getActivity())) {
            traditional = true;
        } else {
            traditional = false;
        }
        // Redraws any existing rows using the flag just chosen.
        adapter.notifyDataSetInvalidated();
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reading the stored choice before requesting data ensures it is set when the result
        // triggers selectCurrentItem.
        condition = ClassifiedConditionStore.load(getActivity());
        requestData();
    }

    /**
     * Looks for the first dynasty whose name equals the stored mCongshu, scrolls there and marks
     * it. For example, a saved name matching index 5 gives setSelection(5) and selectedPosition 5.
     * An empty saved value clears the mark, and an unmatched one leaves the old mark in place.
     */
    private void selectCurrentItem() {
        if (adapter != null) {
            if (condition != null && !TextUtils.isEmpty(condition.mCongshu)) {
                String congshu = condition.mCongshu;
                if (dynasties != null) {
                    int sz = dynasties.size();
                    for (int i = 0; i < sz; i++) {
                        if (congshu.equals(dynasties.get(i).name)) {
                            listView.setSelection(i);
                            adapter.setSelectedPosition(i);
                            break;
                        }
                    }
                }
            } else {
                adapter.setSelectedPosition(-1);
            }
            // Rebinds so the new selectedPosition shows in the row colours.
            adapter.notifyDataSetChanged();
        }
    }



    /**
     * The request code 10 here is what onResult switches on.
     */
    private void requestData() {
        //加入异步请求标志，方便在请求完成后快速定位请求类型
        DataLoader.getInstance().loadDynastyList(10, 65535L, this);
    }

    /**
     * 重置列表项的选中
     */
    public void resetSelection() {
        // The null checks let this be called before the view has been built.
        if (adapter != null) {
            adapter.setSelectedPosition(-1);
            adapter.notifyDataSetChanged();
        }
        if (listView != null) {
            listView.setSelection(0);
        }
    }

    /**
     * 接收消息Callback
     */
    @Override
    public void onResult(int requestCode, Object result) {
        //对结果集进行处理
        if (result == null) {
            // Nothing changes when the loader reports null.
            return;
        }
        switch (requestCode) {
            case 10:
                // This is an unchecked cast: code 10 is expected to carry a List of DynastyItem.
                dynasties = (List<DynastyItem>) result;
                
                // Runs after the list is stored, because the search reads dynasties.
                selectCurrentItem();
                break;

            default:
                break;

        }
    }

    @Override
    public void update(Observable observable, Object obj) {
        // The argument is cast to ThemeState. When it is null the flag is kept and the list is
        // still rebuilt.
        SettingsNotifier.ThemeState ts = (SettingsNotifier.ThemeState) obj;
        if (ts != null) {
            // 1 表示繁体
            if (ts.getMode() == 1) {
                traditional = true;
            } else {
                traditional = false;
            }
        }
        // Swapping the adapter out and back makes every row rebind with the new flag. Because that
        // resets scrolling, the first visible position is remembered and set again when above 0.
        int top = listView.getFirstVisiblePosition();
        listView.setAdapter(null);
        listView.setAdapter(adapter);
        if (top > 0) {
            listView.setSelection(top);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the subscription made in onCreateView so no update reaches a fragment without its
        // list.
        SettingsNotifier.getInstance().deleteObserver(this);
    }
    
    private class DynastyAdapter extends BaseAdapter {

        /**
         * The value -1 means no row is marked.
         */
        private int selectedPosition = -1;

        @Override
        public Object getItem(int position) {
            return getDynasty(position);
        }

        private void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        @Override
        public int getCount() {
            // Reports no rows until dynasties is set.
            return dynasties == null ? 0 : dynasties.size();
        }

        public DynastyItem getDynasty(int position) {
            return dynasties.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DynastyViewHolder holder = null;
            // New rows are inflated, fitted with a holder and given the app font. Recycled rows
            // reuse the holder stored in their tag.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.item_classified_chaodai, parent, false);

                holder = new DynastyViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.item_text);
                convertView.setTag(holder);
                FontUtils.applyFont(getActivity(), holder.textView);
            } else {
                holder = (DynastyViewHolder) convertView.getTag();
            }
            String name = getDynasty(position).name;
            // Conversion happens at bind time, so flipping the flag and rebinding is enough to
            // switch scripts.
            if (traditional) {
                name = converter.toTraditional(name);
            }
            holder.textView.setText(name);
            // Both colour branches are needed because a reused row may still have another
            // position's colour.
            if (position == selectedPosition) {
                holder.textView.setTextColor(getResources().getColor(R.color.yellow_cead53));
            } else {
                holder.textView.setTextColor(getResources().getColor(R.color.text_gray_3d3d3d));
            }
            return convertView;
        }
    }

    /**
     * Holds the row's TextView so recycled rows skip findViewById.
     */
    private class DynastyViewHolder {
        TextView textView;
    }
}
