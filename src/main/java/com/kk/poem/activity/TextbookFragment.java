/*
 * Presents a loaded list of textbook names next to a vertical index bar, marks the textbook saved
 * as the last choice, and opens CategoryDetailActivity when a name is tapped. Calls run in
 * lifecycle order: onCreate loads the converter dictionary, onCreateView builds the list and shows
 * the index bar and subscribes to settings changes, and onViewCreated loads the saved
 * ClassifiedCondition and requests code 11. onResult stores the list, rewrites each item's
 * indexLabel to one character per line, and maps each distinct label to its first row. It then
 * hands the labels to the index bar with a touch listener that scrolls to that row, and restores
 * the highlight. Settings changes set the traditional flag and rebind every row.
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
import com.kk.poem.data.model.textbook.TextbookItem;
import com.kk.poem.bean.ClassifiedCondition;
import com.kk.poem.bean.Condition;
import com.kk.poem.log.ErrorLogger;
import com.kk.poem.util.ChineseConverter;
import com.kk.poem.util.ClassifiedConditionStore;
import com.kk.poem.util.ConditionSaver;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.NetworkUtils2;
import com.kk.poem.util.SettingsNotifier;
import com.kk.poem.view.LetterListView;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as the callback for the textbook request and as a settings observer between onCreateView
 * and onDestroyView.
 */
public class TextbookFragment extends Fragment implements RequestCallbacks.Callback, Observer {

    private static final String TAG = "PoemClassifiedKebenFrament";

    private ListView listView;

    private TextbookAdapter adapter;

    /**
     * Null until the first non-null code-11 result. Its items' indexLabel values are rewritten in
     * onResult.
     */
    private List<TextbookItem> textbooks;

    /**
     * The index bar whose labels and touch listener are replaced on every code-11 result.
     */
    private LetterListView letterView;

    /**
     * Decided by NetworkUtils2 when the view is built and by each settings update, and read on
     * every row bind.
     */
    private boolean traditional;

    private ChineseConverter converter;

    /**
     * Saved choice loaded in onViewCreated. Only mKeben is matched against textbook names.
     */
    private ClassifiedCondition condition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        converter = ChineseConverter.getInstance(getActivity().getApplicationContext());
        try {
            // When the dictionary fails to load, the error is logged and startup continues.
            converter.loadDictionary();
        } catch (IOException e) {
            // Frame 0 of this Throwable is onCreate, so the log key is this file's name plus the
            // line where it was created.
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
                // Resolved through the adapter's getItem, so this is the TextbookItem shown at the
                // row.
                TextbookItem item = (TextbookItem) parent.getItemAtPosition(position);
                if (item != null) {
                    // Marks the tapped row immediately so it stays highlighted on return.
                    adapter.setSelectedPosition(position);
                    adapter.notifyDataSetChanged();
                    // Only mKeben is set. The Condition is saved and passed to the detail screen,
                    // and the ClassifiedCondition saved next is what onViewCreated reloads to mark
                    // the row.
                    Condition condition = new Condition();
                    condition.mKeben = item.name;
                    ConditionSaver.save(getActivity(), condition);
                    ClassifiedCondition cc = new ClassifiedCondition();
                    cc.mKeben = item.name;
                    ClassifiedConditionStore.save(getActivity(), cc);
                    
                    Intent intent = new Intent(getActivity(), CategoryDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("condition", condition);
                    intent.putExtras(bundle);
                    getActivity().startActivity(intent);
                    // Must come right after startActivity to replace the default transition with
                    // the slide.
                    getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            }

        });
        adapter = new TextbookAdapter();
        listView.setAdapter(adapter);

        // 指示索引条
        letterView = (LetterListView) contentView.findViewById(R.id.letterView);
        // The bar is visible before data arrives, but it has no labels until onResult supplies
        // them.
        letterView.setVisibility(View.VISIBLE);
        
        SettingsNotifier.getInstance().addObserver(this);
        if (NetworkUtils2.isTraditionalChinese(getActivity())) {
            traditional = true;
        } else {
            traditional = false;
        }
        // Rebuilds any existing rows with the flag just set.
        adapter.notifyDataSetInvalidated();
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loaded before requesting, so selectCurrentItem has it when the result lands.
        condition = ClassifiedConditionStore.load(getActivity());
        requestData();
    }

    /**
     * Scrolls to and marks the first textbook whose name equals mKeben. For example, a match at
     * index 2 gives setSelection(2) and row 2 in yellow. An empty saved value clears the mark, and
     * a name not found keeps the previous mark.
     */
    private void selectCurrentItem() {
        if (adapter != null) {
            if (condition != null && !TextUtils.isEmpty(condition.mKeben)) {
                String keben = condition.mKeben;
                if (textbooks != null) {
                    int sz = textbooks.size();
                    for (int i = 0; i < sz; i++) {
                        if (keben.equals(textbooks.get(i).name)) {
                            listView.setSelection(i);
                            adapter.setSelectedPosition(i);
                            break;
                        }
                    }
                }
            } else {
                adapter.setSelectedPosition(-1);
            }
            // Rebinds so the row colours reflect selectedPosition.
            adapter.notifyDataSetChanged();
        }
    }

    

    /**
     * The request code 11 is what onResult switches on.
     */
    private void requestData() {
        //加入异步请求标志，方便在请求完成后快速定位请求类型
        DataLoader.getInstance().loadTextbookList(11, 65535L, this);
    }

    

    /**
     * 重置列表项的选中
     */
    public void resetSelection() {
        // The guards allow a call before the adapter and list exist.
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
            // A null result keeps the current list, index bar and mark.
            return;
        }
        switch (requestCode) {
            case 11:
                // This is an unchecked cast: code 11 is expected to deliver a List of
                // TextbookItem.
                textbooks = (List<TextbookItem>) result;

                // Keys keep first-appearance order, which is the order the index bar receives.
                // Only the first row per label is stored, so labels A, A, B give {A:0, B:2}.
                final Map<String, Integer> alphaIndexer =
                        new LinkedHashMap<String, Integer>();
                for (int i = 0; i < textbooks.size(); i++) {
                    TextbookItem item = textbooks.get(i);
                    // 在每个字之间插入换行，使索引标签竖排显示
                    StringBuilder builder = new StringBuilder();
                    // A newline goes between characters but not after the last one, so ABC becomes
                    // A, newline, B, newline, C. A one-character label is unchanged and an empty
                    // one stays empty.
                    for (int j = 0; j < item.indexLabel.length(); j++) {
                        builder.append(item.indexLabel.charAt(j));
                        if (j < item.indexLabel.length() - 1) {
                            builder.append("\n");
                        }
                    }
                    // The item's own indexLabel is replaced, so the list holds the line-broken
                    // form from here on.
                    item.indexLabel = builder.toString();

                    String alpha = item.indexLabel;
                    // 存放存在的索引标签和与之对应的首个列表位置
                    if (!alphaIndexer.containsKey(alpha)) {
                        alphaIndexer.put(alpha, i);
                    }
                }

                // Passes the distinct labels as an array in map order.
                letterView.setListData(alphaIndexer.keySet().toArray(new String[] {}));
                letterView.setVisibility(View.VISIBLE);
                // The listener is reinstalled on each result so it reads this result's map.
                // alphaIndexer is final so the anonymous class can capture it.
                letterView.setOnTouchingLetterChangedListener(new LetterListView.OnTouchingLetterChangedListener() {
	
	               @Override
	
	               public void onTouchingLetterChanged(String s){
	                   // A touched label that is not in the map does nothing.
	                   if(alphaIndexer.get(s)!=null){
	                       int position=alphaIndexer.get(s);
	                       listView.setSelection(position);
	                   
	                   }
	               }

               });
               
                // Runs last, once textbooks is stored.
                selectCurrentItem();
                break;

            default:
                break;

        }
    }

    @Override
    public void update(Observable observable, Object obj) {
        // A null argument keeps the current flag but still triggers the rebind.
        SettingsNotifier.ThemeState ts = (SettingsNotifier.ThemeState) obj;
        if (ts != null) {
            // 1 表示繁体
            if (ts.getMode() == 1) {
                traditional = true;
            } else {
                traditional = false;
            }
        }
        // Re-setting the adapter rebinds all rows with the new flag but resets scrolling, so the
        // first visible row is saved and restored when above 0.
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
        // Ends the subscription from onCreateView so update stops reaching this fragment once its
        // list is gone.
        SettingsNotifier.getInstance().deleteObserver(this);
    }

    private class TextbookAdapter extends BaseAdapter {

        /**
         * -1 matches no position, so no row is marked by default.
         */
        private int selectedPosition = -1;

        @Override
        public Object getItem(int position) {
            return getTextbook(position);
        }

        private void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        @Override
        public int getCount() {
            // Zero rows until a result has been stored.
            return textbooks == null ? 0 : textbooks.size();
        }

        public TextbookItem getTextbook(int position) {
            return textbooks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are the positions themselves.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextbookViewHolder holder = null;
            // Inflation, holder creation and the font happen only for new rows. Recycled rows get
            // their holder back from the tag.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.item_classified_chaodai, parent, false);

                holder = new TextbookViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.item_text);
                convertView.setTag(holder);
                FontUtils.applyFont(getActivity(), holder.textView);
            } else {
                holder = (TextbookViewHolder) convertView.getTag();
            }
            String name = getTextbook(position).name;
            // Converting at bind time means a rebind is all a script switch needs.
            if (traditional) {
                name = converter.toTraditional(name);
            }
            holder.textView.setText(name);
            // Each bind sets one of the two colours so a reused row never keeps a stale highlight.
            if (position == selectedPosition) {
                holder.textView.setTextColor(getResources().getColor(R.color.yellow_cead53));
            } else {
                holder.textView.setTextColor(getResources().getColor(R.color.text_gray_3d3d3d));
            }
            return convertView;
        }

    }

    /**
     * Keeps the row's TextView so findViewById runs only once per inflated row.
     */
    private class TextbookViewHolder {
        TextView textView;
    }

}
