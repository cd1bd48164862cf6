/*
 * Hosts the full group list in one fragment container, beneath a titled bar whose back button
 * closes the screen. The fragment is looked up by tag before a new one is created, so a recreated
 * activity reuses the instance the fragment manager restored.
 */
package com.kk.poem.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.util.FontUtils;
import com.kk.poem.view.GroupListFragment2;

/**
 * 全部小组列表
 */
public class AllGroupListActivity extends BaseFragmentActivity implements View.OnClickListener {

    private static final String FRAGMENT_TAG = "group_content";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_all_group_list);

        findViewById(R.id.image_back).setOnClickListener(this);
        TextView text = (TextView) findViewById(R.id.title_only_bar_name);
        text.setText(R.string.found_group);
        findViewById(R.id.title_only_bar_divider).setVisibility(View.VISIBLE);

        FontUtils.applyFont(getApplicationContext(), text);

        showGroupFragment();
    }

    private void showGroupFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // When the activity is recreated, the restored fragment is found by its tag and reused
        // instead of a second copy being built.
        GroupListFragment2 groupListFragment = (GroupListFragment2) fm.findFragmentByTag(FRAGMENT_TAG);
        if (groupListFragment == null) {
            groupListFragment = new GroupListFragment2();
        }
        transaction.replace(R.id.group_content_layout, groupListFragment, FRAGMENT_TAG);
        // Committing while allowing state loss avoids an exception if state was already saved, at
        // the cost that the transaction may not survive a restore.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.image_back:
                finish();
                break;
        }
    }

}
