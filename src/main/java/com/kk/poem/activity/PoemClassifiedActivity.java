/*
 * Supplies five tab pages to TabPagerActivity and keeps each created fragment in its own slot,
 * indexed by position. When the activity comes back from being stopped, resetSelection is called
 * on every kept page except the one on screen. createPage fills the slots and onRestart reads
 * them; a slot stays null until the pager has asked for that position.
 */
package com.kk.poem.activity;

import android.support.v4.app.Fragment;

import com.kk.poem.R;

/**
 * Browsing the library by dynasty, author, category, collection and textbook, one tab each. A pick
 * on a page opens CategoryDetailActivity and becomes the saved classified condition, so on return
 * the other pages drop their highlight.
 */
public class PoemClassifiedActivity extends TabPagerActivity {

    /**
     * Slot i holds the fragment made for position i; its length matches the five tabs and bounds
     * the loop in onRestart.
     */
    private final Fragment[] pages = new Fragment[5];

    @Override
    protected int getTitleRes() {
        return R.string.classified_title;
    }

    @Override
    protected CharSequence[] getTabTitles() {
        return getResources().getTextArray(R.array.classified_tabs);
    }

    @Override
    protected Fragment createPage(int position) {
        // Each case stores the fragment in its own slot before the shared return reads it back.
        switch (position) {
            case 0:
                pages[0] = new PoemClassifiedChaodaiFragment();
                break;
            case 1:
                pages[1] = new DynastyFragment2();
                break;
            case 2:
                pages[2] = new CategoryFragment();
                break;
            case 3:
                pages[3] = new DynastyFragment();
                break;
            // Serves position 4, the last tab.
            default:
                pages[4] = new TextbookFragment();
                break;
        }
        return pages[position];
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The page being looked at keeps its highlight; with the pager on position 2, for example,
        // slots 0, 1, 3 and 4 are reset. Null slots match no instanceof test and are passed over.
        int current = viewPager.getCurrentItem();
        for (int i = 0; i < pages.length; i++) {
            if (i == current) {
                continue;
            }
            if (pages[i] instanceof PoemClassifiedChaodaiFragment) {
                ((PoemClassifiedChaodaiFragment) pages[i]).resetSelection();
            } else if (pages[i] instanceof DynastyFragment2) {
                ((DynastyFragment2) pages[i]).resetSelection();
            } else if (pages[i] instanceof CategoryFragment) {
                ((CategoryFragment) pages[i]).resetSelection();
            } else if (pages[i] instanceof DynastyFragment) {
                ((DynastyFragment) pages[i]).resetSelection();
            } else if (pages[i] instanceof TextbookFragment) {
                ((TextbookFragment) pages[i]).resetSelection();
            }
        }
    }
}
