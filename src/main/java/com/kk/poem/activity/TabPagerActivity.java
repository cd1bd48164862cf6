/*
 * Builds a row of TextViewBottomLine tabs from getTabTitles and a ViewPager whose pages come from
 * createPage, and keeps the two in step. A tap on a tab moves the pager to the index in the tab's
 * tag. A page change, from a swipe or a tap, marks that tab selected and deselects the rest.
 * getTitleRes and getTabTitles are called during super.onCreate, and subclasses can use viewPager
 * and tabs once it has returned.
 */
package com.kk.poem.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.util.FontUtils;
import com.kk.poem.view.TextViewBottomLine;

/**
 * A screen of pages under a row of tabs: a tap on a tab shows its page, and a swipe selects the
 * tab of the page shown. Subclasses give the title, the tab labels and the page fragments.
 */
public abstract class TabPagerActivity extends BaseFragmentActivity implements View.OnClickListener {

    protected ViewPager viewPager;

    /**
     * One tab per title, in title order; the array's length is also the page count.
     */
    protected TextViewBottomLine[] tabs;

    protected abstract int getTitleRes();

    protected abstract CharSequence[] getTabTitles();

    protected abstract Fragment createPage(int position);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_pager);
        findViewById(R.id.image_back).setOnClickListener(this);
        TextView titleText = (TextView) findViewById(R.id.title_only_bar_name);
        titleText.setText(getTitleRes());
        FontUtils.applyFont(this, titleText);

        LinearLayout tabLayout = (LinearLayout) findViewById(R.id.tab_layout);
        CharSequence[] titles = getTabTitles();
        // The tab array sets the page count, so a subclass must give as many labels as it has
        // pages.
        tabs = new TextViewBottomLine[titles.length];
        for (int i = 0; i < titles.length; i++) {
            tabs[i] = new TextViewBottomLine(this, null);
            tabs[i].setText(titles[i]);
            // The tag is the page index that onClick hands to the pager.
            tabs[i].setTag(i);
            tabs[i].setOnClickListener(this);
            FontUtils.applyFont(this, tabs[i].getTextView());
            // A width of 0 with a weight of 1 gives each tab an equal share of the row.
            tabLayout.addView(tabs[i], new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }

        viewPager = (ViewPager) findViewById(R.id.tab_viewpager);
        // Keeps every page other than the visible one alive; with five tabs the limit is 4, so no
        // page is torn down while swiping.
        viewPager.setOffscreenPageLimit(titles.length - 1);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The adapter asks only for positions it has no fragment for yet.
                return createPage(position);
            }

            @Override
            public int getCount() {
                return tabs.length;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // The pager fires no page change for its first page, so tab 0 is marked here.
        selectTab(0);
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabs.length; i++) {
            if (i == position) {
                tabs[i].select();
            } else {
                tabs[i].deselect();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The back button is checked first; every other view that reaches this method is a tab, so
        // its tag is an Integer.
        if (v.getId() == R.id.image_back) {
            finish();
        } else {
            viewPager.setCurrentItem((Integer) v.getTag(), true);
        }
    }
}
