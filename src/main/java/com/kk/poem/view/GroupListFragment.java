/*
 * Adapts the base list fragment through two hooks: buildListUrl joins the url and params set
 * beforehand, and onCreateView reshapes the base layout. type is read in onCreateView, and url and
 * params are read whenever buildListUrl is called, so the setters must come before those points.
 */
package com.kk.poem.view;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.UrlBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A paged list of groups from a given URL and parameters: the groups the current user (type 100)
 * or another user (300) joined, or those they created (200, 400). The type picks what the list
 * says when it is empty.
 */
public class GroupListFragment extends GroupListFragment2 {

    private String url;

    private LinkedHashMap<String, String> params;

    private int type;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setParams(LinkedHashMap<String, String> params) {
        this.params = params;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    protected String buildListUrl() {
        String listUrl = url;
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Params are appended in insertion order, which the LinkedHashMap keeps; with null
                // params the bare url is returned.
                listUrl = UrlBuilder.appendParam(listUrl, param.getKey(), param.getValue());
            }
        }
        return listUrl;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);
        // The bbs_found_group_btn of the base layout is hidden in these lists.
        root.findViewById(R.id.bbs_found_group_btn).setVisibility(View.GONE);
        TextView emptyText = new TextView(getActivity());
        emptyText.setGravity(Gravity.CENTER);
        // Any type other than 100, 200 or 300, including the unset 0, gets the last message.
        emptyText.setText(type == 100 ? R.string.group_mine_join_empty
                : type == 200 ? R.string.group_mine_own_empty
                : type == 300 ? R.string.group_netuser_join_empty : R.string.group_netuser_own_empty);
        FontUtils.applyFont(getActivity(), emptyText);
        // Zero height with weight 1 lets the empty text take the root's leftover space, and the
        // list then shows it in place of rows when it has none.
        root.addView(emptyText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        ((ListView) root.findViewById(R.id.bbs_group_list)).setEmptyView(emptyText);
        return root;
    }
}
