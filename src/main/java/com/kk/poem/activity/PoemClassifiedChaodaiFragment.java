/*
 * Shows a selectable list of Chaodai entries loaded through DataLoader, highlights the one saved
 * in ClassifiedConditionStore, and on a tap records the choice and opens CategoryDetailActivity.
 * onViewCreated reads the stored condition first and then requests the list. onResult keeps the
 * list and calls selectCurrentChaodai, which matches entry names against that condition. The
 * fragment also observes SettingsNotifier, so a theme-state change can switch names to traditional
 * characters and redraw the list; it registers in onCreateView and unregisters in onDestroyView.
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
import com.kk.poem.bean.ClassifiedCondition;
import com.kk.poem.bean.Condition;
import com.kk.poem.data.DataLoader;
import com.kk.poem.data.RequestCallbacks;
import com.kk.poem.data.entity.category.Chaodai;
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
 * chaodaiList is shared by the adapter, onResult and selectCurrentChaodai; it stays null until the
 * first result arrives, and the adapter reports zero rows until then.
 */
public class PoemClassifiedChaodaiFragment extends Fragment implements RequestCallbacks.Callback, Observer {

    private static final String TAG = "PoemClassifiedChaodai";

    private ListView listView;
    private ChaodaiAdapter adapter;

    private List<Chaodai> chaodaiList;
    private ClassifiedCondition classifiedCondition;

    /**
     * Set in onCreateView and changed by update; getView reads it for every row, so a change shows
     * only after the list is redrawn.
     */
    private boolean convertChinese;
    private ChineseConverter chineseConverter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chineseConverter = ChineseConverter.getInstance(getActivity().getApplicationContext());
        // The dictionary is loaded before any view exists so getView can call toTraditional; a
        // failed load is only logged, with this call's file and line as the location, and the
        // fragment carries on.
        try {
            chineseConverter.loadDictionary();
        } catch (IOException e) {
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            ErrorLogger.logError(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_poem_classified_chaodai, null);
        listView = (ListView) view.findViewById(R.id.list_content);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Chaodai chaodai = (Chaodai) parent.getItemAtPosition(position);
                // getItemAtPosition goes through the adapter's getItem; a null entry is ignored.
                if (chaodai != null) {
                    // The row is highlighted before leaving so the choice is visible when the user
                    // comes back.
                    adapter.setSelectedPosition(position);
                    adapter.notifyDataSetChanged();

                    // 启动条件详情界面
                    Condition newCondition = new Condition();
                    newCondition.mChaodai = chaodai.name;

                    // 保存分类筛选条件
                    ConditionSaver.save(getActivity(), newCondition);

                    // 将当前选择的条件保存到ClassifiedConditionStore中
                    ClassifiedCondition cCondition = new ClassifiedCondition();
                    // Two records are written: the Condition through ConditionSaver, and a
                    // ClassifiedCondition that onViewCreated reads back to restore the highlight
                    // on the next visit.
                    cCondition.mChaodai = chaodai.name;
                    ClassifiedConditionStore.save(getActivity(), cCondition);

                    Intent intent = new Intent(getActivity(), CategoryDetailActivity.class);
                    Bundle bundle = new Bundle();
                    // CategoryDetailActivity has to read the Parcelable under this same
                    // "condition" key.
                    bundle.putParcelable("condition", newCondition);
                    intent.putExtras(bundle);
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            }

        });

        adapter = new ChaodaiAdapter();
        listView.setAdapter(adapter);

        // Paired with deleteObserver in onDestroyView, so update only runs while this view
        // hierarchy exists.
        SettingsNotifier.getInstance().addObserver(this);
        if (NetworkUtils2.isTraditionalChinese(getActivity())) {
            convertChinese = true;
        } else {
            convertChinese = false;
        }

        adapter.notifyDataSetInvalidated();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // The stored condition must be read before the load request, because selectCurrentChaodai,
        // called from onResult, matches against it.
        classifiedCondition = ClassifiedConditionStore.load(getActivity());
        loadChaodaiList();
    }

    /**
     * With no stored name the highlight is cleared; otherwise the first entry whose name equals
     * the stored one is scrolled to and highlighted. Example: if the stored name matches the entry
     * at index 3, the list scrolls to row 3 and getView colours it. If nothing matches, or the
     * list is still null, the previous selectedPosition is kept.
     */
    private void selectCurrentChaodai() {
        if (adapter == null) {
            return;
        }

        if (classifiedCondition == null || TextUtils.isEmpty(classifiedCondition.mChaodai)) {
            adapter.setSelectedPosition(AdapterView.INVALID_POSITION);
        } else {
            String cd = classifiedCondition.mChaodai;
            if (chaodaiList != null) {
                int count = chaodaiList.size();
                for (int i = 0; i < count; i++) {
                    String tmp = chaodaiList.get(i).name;
                    if (cd.equals(tmp)) {
                        listView.setSelection(i);
                        adapter.setSelectedPosition(i);
                        break;
                    }
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Request id 7 is the value onResult switches on; changing one without the other leaves the
     * list empty.
     */
    private void loadChaodaiList() {
        // 加载类型列表
        DataLoader.getInstance().load(7, 65535L, this);
    }

    /**
     * Clears the highlight and scrolls back to the top; each view is null-checked, so a call made
     * while the view is not created does nothing.
     */
    public void resetSelection() {
        if (adapter != null) {
            adapter.setSelectedPosition(AdapterView.INVALID_POSITION);
            adapter.notifyDataSetChanged();
        }
        if (listView != null) {
            listView.setSelection(0);
        }
    }

    @Override
    public void onResult(int responseId, Object responseObj) {
        // A null result is ignored, leaving any earlier list and selection in place.
        if (responseObj == null) {
            return;
        }

        switch (responseId) {
            case 7:
                // Unchecked cast of the id-7 payload; the adapter reads this field directly, so
                // the notifyDataSetChanged inside selectCurrentChaodai also shows the new rows.
                chaodaiList = (List<Chaodai>) responseObj;
                selectCurrentChaodai();
                break;
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Mode 1 turns traditional conversion on, any other mode turns it off, and null data
        // leaves the flag unchanged.
        SettingsNotifier.ThemeState state = (SettingsNotifier.ThemeState) data;
        if (state != null) {
            if (state.getMode() == 1) {
                convertChinese = true;
            } else {
                convertChinese = false;
            }
        }
        // 定位当前位置
        int position = listView.getFirstVisiblePosition();
        listView.setAdapter(null);
        listView.setAdapter(adapter);
        if (position > 0) {
            listView.setSelection(position);
        }
    }

    private class ChaodaiAdapter extends BaseAdapter {

        /**
         * INVALID_POSITION means no row is highlighted; getView compares each row's position with
         * this value.
         */
        private int selectedPosition = AdapterView.INVALID_POSITION;

        @Override
        public Object getItem(int position) {
            return getChaodai(position);
        }

        /**
         * 设置选中的朝代的位置
         * @param position
         */
        private void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        @Override
        public int getCount() {
            return chaodaiList == null ? 0 : chaodaiList.size();
        }

        /**
         * getView only calls this for positions below getCount, so chaodaiList is non-null there.
         */
        public Chaodai getChaodai(int position) {
            return chaodaiList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChaodaiViewHolder holder;
            if (convertView == null) {
                // The font is applied once, when a row is inflated; recycled rows keep it.
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_classified_chaodai, parent, false);
                holder = new ChaodaiViewHolder();
                holder.chaodaiName = (TextView) convertView.findViewById(R.id.item_text);
                convertView.setTag(holder);

                // 设置字体
                FontUtils.applyFont(getActivity(), holder.chaodaiName);
            } else {
                holder = (ChaodaiViewHolder) convertView.getTag();
            }

            String name = getChaodai(position).name;
            if (convertChinese) {
                name = chineseConverter.toTraditional(name);
            }
            holder.chaodaiName.setText(name);

            // 选中项高亮
            if (position == selectedPosition) {
                holder.chaodaiName.setTextColor(getResources().getColor(R.color.yellow_cead53));
            } else {
                holder.chaodaiName.setTextColor(getResources().getColor(R.color.text_gray_3d3d3d));
            }

            return convertView;
        }
    }

    private class ChaodaiViewHolder {
        TextView chaodaiName;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this removal the notifier would keep calling update on a fragment whose list is
        // gone.
        SettingsNotifier.getInstance().deleteObserver(this);
    }
}
