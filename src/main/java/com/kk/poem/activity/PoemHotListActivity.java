/*
 * Turns the PoemHot entries passed in the intent into PoemItem rows, shows them in a list under a
 * title bar, and opens a tapped poem. The poems list is filled once in onCreate and then shared by
 * the adapter and the click handler, so a row's position is also its index in the list.
 */
package com.kk.poem.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.data.entity.poem.PoemItem;
import com.kk.poem.net.netbean.PoemHotRet.PoemHot;
import com.kk.poem.util.FontUtils;
import com.kk.poem.view.PoemItemAdapter;
import com.kk.poem.view.PoemItemListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * All of the day's recommended poems, passed in param_poem_list_serial. A tap opens the poem, with
 * the list as the poems to swipe through.
 */
public class PoemHotListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Filled only in onCreate, so the adapter and the tap handler see the same rows in the same
     * order.
     */
    private final List<PoemItem> poems = new ArrayList<PoemItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_titled_list);
        ArrayList<PoemHot> hotPoems = getIntent().getParcelableArrayListExtra("param_poem_list_serial");
        // With no extra the list stays empty, and the empty view set below is shown instead of
        // rows.
        if (hotPoems != null) {
            for (PoemHot hot : hotPoems) {
                // Only the id, name, author, dynasty and summary are copied; nothing else from
                // PoemHot is carried over.
                PoemItem poem = new PoemItem();
                poem.id = hot.getPoemId();
                poem.title = hot.getMingcheng();
                poem.author = hot.getZuozhe();
                poem.dynasty = hot.getChaodai();
                poem.summary = hot.getZhaiyao();
                poems.add(poem);
            }
        }
        findViewById(R.id.image_back).setOnClickListener(this);
        TextView titleText = (TextView) findViewById(R.id.title_only_bar_name);
        titleText.setText(R.string.new_rec_poem);
        FontUtils.applyFont(this, titleText);

        ListView listView = (ListView) findViewById(R.id.list_content);
        listView.setEmptyView(findViewById(R.id.list_empty_text));
        listView.setAdapter(new PoemItemAdapter(poems));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The whole list goes along with the tapped poem's id, so the poem screen gets
                // both its starting poem and the other poems.
                PoemItemListFragment.openPoem(PoemHotListActivity.this, poems, poems.get(position).id);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the back button registers this listener, so any click here closes the screen.
        finish();
    }
}
