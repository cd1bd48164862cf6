/*
 * Stacks a ViewPager and a title strip pinned to its bottom, and both read the shared banners
 * list. setBannerData replaces the list, rebuilds every page, returns to page 0 and restarts the
 * turning. The page-change listener keeps the title in step with the page, whether it was turned
 * by hand or by the timer. Because the turning keeps reposting itself on the view, the owner must
 * call release when the view goes away. Taps are reported through the listener with the page's
 * index.
 */
package com.kk.poem.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.poem.R;
import com.kk.poem.bean.OnBannerClickListener;
import com.kk.poem.bean.TextBannerInfo;
import com.kk.poem.image.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The banner at the top of a list: one page per banner with its image and title, turning to the
 * next page every few seconds while there is more than one. A tap reports the banner's index.
 * release() stops the turning when the owner goes away.
 */
public class TopicBannerView extends FrameLayout {

    private static final long TURN_DELAY = 4000;

    private final ViewPager pager;
    private final TextView titleView;
    private final List<TextBannerInfo> banners = new ArrayList<TextBannerInfo>();
    private OnBannerClickListener bannerClickListener;

    /**
     * Advances one page and schedules itself again; with 3 banners, page 2 wraps to (2 + 1) % 3 =
     * 0. With one banner or none it stops rescheduling, so the turning ends until setBannerData
     * runs again.
     */
    private final Runnable turnPage = new Runnable() {
        @Override
        public void run() {
            if (banners.size() > 1) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % banners.size());
                postDelayed(this, TURN_DELAY);
            }
        }
    };

    public TopicBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setBackgroundColor(getResources().getColor(R.color.view_banner_title_bg));
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        titleView.setPadding(pad, pad / 2, pad, pad / 2);
        titleView.setSingleLine(true);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        pager.setAdapter(new BannerAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTitle(position);
            }
        });
    }

    public void setOnBannerClickListener(OnBannerClickListener listener) {
        bannerClickListener = listener;
    }

    public void setBannerData(List<TextBannerInfo> data) {
        // Any pending turn is removed first, so repeated calls never leave two turning loops
        // running.
        removeCallbacks(turnPage);
        banners.clear();
        // The entries are copied into this view's own list, so later changes to the caller's list
        // do not reach the banner.
        banners.addAll(data);
        pager.getAdapter().notifyDataSetChanged();
        pager.setCurrentItem(0, false);
        showTitle(0);
        // Posted even for one banner; that run then does nothing.
        postDelayed(turnPage, TURN_DELAY);
    }

    public void release() {
        removeCallbacks(turnPage);
    }

    private void showTitle(int position) {
        // An index past the list, as happens with no banners, hides the strip.
        if (position < banners.size()) {
            titleView.setText(banners.get(position).getTitle());
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }

    private class BannerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return banners.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged drop and rebuild every page, so new data
            // never shows an old image.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageLoader.getInstance(getContext()).loadImage(banners.get(position).getImg(), image,
                    R.drawable.view_banner_placeholder);
            // The index is fixed when the page is built, and it stays right because new data
            // rebuilds all the pages.
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bannerClickListener != null) {
                        bannerClickListener.onWhichBannerClick(position);
                    }
                }
            });
            container.addView(image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
