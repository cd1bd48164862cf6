/*
 * Hosts three swipeable pages behind three tab buttons: a followed-topics list, a published-topics
 * list and an article list. Tab clicks move the ViewPager, and page changes from swipes or clicks
 * re-highlight the matching tab, so both routes end in selectTab. The pager adapter builds each
 * page's child fragment through the child fragment manager.
 */
package com.kk.poem.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kk.poem.R;
import com.kk.poem.util.FontUtils;
import com.kk.poem.util.FragmentUtils;

public class TopicFragment extends android.support.v4.app.Fragment implements View.OnClickListener {
    /**
     * List-type codes handed to TopicListFragment for the first and second pages.
     */
    public static final int TYPE_FOLLOW = 10;
    public static final int TYPE_PUBLISH = 20;
    private static final String TAG = "TopicFragment";
    private static final String FOLLOW_LIST_PATH = "api/topic/followList.do";
    private static final String PUB_LIST_PATH = "api/topic/pubList.do";
    /**
     * Indexed in pager order (0 focus, 1 create, 2 publish) so selectTab can walk it and deselect
     * all but one.
     */
    private TextViewBottomLine[] tabs = new TextViewBottomLine[3];
    private TextViewBottomLine focusTab;
    private TextViewBottomLine createTab;
    private TextViewBottomLine publishTab;
    private ViewPager viewPager;

    private TopicPagerAdapter pagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_topic, null);
        focusTab = (TextViewBottomLine) view.findViewById(R.id.focus_topic_btn);
        createTab = (TextViewBottomLine) view.findViewById(R.id.create_topic_btn);
        publishTab = (TextViewBottomLine) view.findViewById(R.id.publish_article_btn);

        // The first tab starts highlighted to match setCurrentItem(0) below, because ViewPager
        // does not call onPageSelected for the initial page.
        focusTab.select();
        createTab.deselect();
        publishTab.deselect();

        focusTab.setOnClickListener(this);
        createTab.setOnClickListener(this);
        publishTab.setOnClickListener(this);

        tabs[0] = focusTab;
        tabs[1] = createTab;
        tabs[2] = publishTab;


        viewPager = (ViewPager) view.findViewById(R.id.topic_viewPager);
        // A limit of 2 keeps all three pages alive, so switching tabs does not destroy and
        // recreate their views.
        viewPager.setOffscreenPageLimit(2);
        // The child fragment manager is used because the pages are nested inside this fragment.
        pagerAdapter = new TopicPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new PageChangeListener());
        viewPager.setCurrentItem(0);

        FontUtils.applyFont(getActivity(), focusTab.getTextView(), createTab.getTextView(), publishTab.getTextView());

        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.equals(focusTab)) {
            viewPager.setCurrentItem(0);
            selectTab(focusTab, tabs);
        } else if (v.equals(createTab)) {
            viewPager.setCurrentItem(1);
            selectTab(createTab, tabs);
        } else if (v.equals(publishTab)) {
            viewPager.setCurrentItem(2);
            selectTab(publishTab, tabs);
        }
    }

    /**
     * After the given tab is selected, every other entry in the array is deselected, so only one
     * tab stays highlighted.
     */
    private void selectTab(TextViewBottomLine tab, TextViewBottomLine[] tabs) {
        tab.select();
        for (TextViewBottomLine tabView : tabs) {
            if (!tabView.equals(tab)) {
                tabView.deselect();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FragmentUtils.release(getActivity(), this);
    }

    private class TopicPagerAdapter extends FragmentPagerAdapter {
        public TopicPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when the manager holds no fragment for the position
         * yet, so URL and list type must be set here before the page is added. Positions 0 and 1
         * give topic lists with the follow and publish list types; any other position gives an
         * article list.
         */
        @Override
        public Fragment getItem(int position) {
            BaseFragment fragment;
            TopicListFragment listFragment = new TopicListFragment();
            fragment = listFragment;

            if (position == 0) {
                listFragment.setUrl("http://forum.example/api/topic/followList.do");
                listFragment.setListType(TYPE_FOLLOW);
            } else if (position == 1) {
                listFragment.setUrl("http://forum.example/api/topic/pubList.do");
                listFragment.setListType(TYPE_PUBLISH);
            } else {
                fragment = new ArticleListFragment();
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must stay in step with the tabs array and with the branches in getItem and
            // onPageSelected.
            return 3;
        }
    }

    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * Keeps the highlight in sync when the user swipes between pages instead of tapping a tab.
         */
        @Override
        public void onPageSelected(int position) {
            if (position == 0) {
                selectTab(focusTab, tabs);
            } else if (position == 1) {
                selectTab(createTab, tabs);
            } else if (position == 2) {
                selectTab(publishTab, tabs);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
