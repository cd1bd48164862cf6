/*
 * Setters configure the fragment before refresh runs. loadPoems builds one LIKE pattern and picks
 * the columns by type, and networkAvailable only changes the empty message.
 */
package com.kk.poem.view;

import com.kk.poem.R;
import com.kk.poem.data.entity.poem.PoemItem;

import java.util.List;

/**
 * One page of search results: poems whose title (type 101), author (102), text (103) or any of
 * the three (104) contain the query.
 */
public class SearchResultFragment extends PoemItemListFragment {

    private int type;

    private String query;

    private boolean networkAvailable;

    public void setType(int type) {
        this.type = type;
    }

    public void setRequestTag(Object requestTag) {
        this.requestTag = requestTag;
    }

    public void setNetworkAvailable(boolean networkAvailable) {
        this.networkAvailable = networkAvailable;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    protected List<PoemItem> loadPoems() {
        // Surrounding % lets the query match anywhere: "moon" becomes "%moon%".
        String like = "%" + query + "%";
        switch (type) {
            case 101:
                // The pattern is bound as an argument, not pasted into the SQL.
                return queryPoems("mingcheng LIKE ?", like);
            case 102:
                return queryPoems("zuozhe LIKE ?", like);
            case 103:
                return queryPoems("yuanwen LIKE ?", like);
            // Any other type, including 104 and the unset 0, searches all three columns.
            default:
                return queryPoems("mingcheng LIKE ? OR zuozhe LIKE ? OR yuanwen LIKE ?", like, like, like);
        }
    }

    @Override
    protected String getEmptyText() {
        return getString(networkAvailable ? R.string.search_none_poem : R.string.search_none_poem_offline);
    }
}
