/*
 * Backs a list with the given poems, inflating poem_collect_item rows and reusing convertView.
 * getView fills the title and author lines, hands the third line and its button to bindLine, then
 * applies the app font. The list is held, not copied, so the caller changes it and calls
 * notifyDataSetChanged.
 */
package com.kk.poem.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.data.entity.poem.PoemItem;
import com.kk.poem.util.FontUtils;

import java.util.List;

/**
 * Rows of poems: title, author with dynasty, and a third line with a button, which shows the
 * summary and no button unless bindLine is overridden.
 */
public class PoemItemAdapter extends BaseAdapter {

    private final List<PoemItem> poems;

    public PoemItemAdapter(List<PoemItem> poems) {
        this.poems = poems;
    }

    /**
     * GONE frees the button's space. Rows are reused, so an override that shows the button must
     * set every state it relies on.
     */
    protected void bindLine(PoemItem poem, TextView lineText, ImageButton button) {
        lineText.setText(poem.summary);
        button.setVisibility(View.GONE);
    }

    @Override
    public int getCount() {
        return poems.size();
    }

    @Override
    public Object getItem(int position) {
        return poems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.poem_collect_item,
                    parent, false);
        }
        PoemItem poem = poems.get(position);
        TextView nameText = (TextView) convertView.findViewById(R.id.item_mingcheng);
        TextView authorText = (TextView) convertView.findViewById(R.id.item_zuozhe);
        TextView lineText = (TextView) convertView.findViewById(R.id.item_zhaiyao);
        nameText.setText(poem.title);
        // The format string receives the author first and the dynasty second.
        authorText.setText(parent.getContext().getString(R.string.poems_item_zuozhe_formater,
                poem.author, poem.dynasty));
        bindLine(poem, lineText, (ImageButton) convertView.findViewById(R.id.item_readlist_add_btn));
        FontUtils.applyFont(parent.getContext(), nameText, authorText, lineText);
        return convertView;
    }
}
