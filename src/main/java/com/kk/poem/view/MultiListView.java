/*
 * Pull-to-refresh is a small state machine in refreshState: IDLE, then PULL while the header is
 * dragged less than its height, RELEASE at or past that height, and REFRESHING until the owner
 * calls stopRefresh. The header is always attached and is shown or hidden only through its top
 * padding, and onTouchEvent drives the pull from the Y distance since the finger touched the list
 * at its top. Load-more runs from onScroll, which the list installs as its own scroll listener and
 * forwards to the owner's. loadingMore keeps load-more from firing again until stopLoadMore.
 */
package com.kk.poem.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.poem.R;

/**
 * A list with pull-to-refresh and load-more: pulling the top of the list down past the header's
 * height and letting go refreshes (OnRefreshListener.onRefresh), scrolling to the last row loads
 * the next page (onLoadMore). The owner ends each with stopRefresh / stopLoadMore. Either part can
 * be turned off; startRefresh refreshes as a pull would.
 */
public class MultiListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnRefreshListener {
        void onRefresh();

        void onLoadMore();
    }

    private static final int STATE_IDLE = 0;
    private static final int STATE_PULL = 1;
    private static final int STATE_RELEASE = 2;
    private static final int STATE_REFRESHING = 3;

    private final TextView headerView;
    private final TextView footerView;
    /**
     * The natural height of the header text with its padding, measured once in the constructor. It
     * is the unit both for hiding the header and for the release threshold.
     */
    private final int headerHeight;

    private OnRefreshListener refreshListener;
    private OnScrollListener userScrollListener;
    private boolean headerAble = true;
    private boolean footerAble = true;
    private boolean loadingMore;
    private int refreshState = STATE_IDLE;
    /**
     * The latest scroll state, kept so onScroll can tell a user scroll from calls made by layout
     * alone.
     */
    private int scrollState = SCROLL_STATE_IDLE;
    /**
     * The Y from which the pull is measured, or -1 while the gesture has not touched the list at
     * its top.
     */
    private float touchStartY = -1;

    private String pullText;
    private String releaseText;
    private String loadingText;

    public MultiListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pullText = context.getString(R.string.view_list_pull_refresh);
        releaseText = context.getString(R.string.view_list_release_refresh);
        loadingText = context.getString(R.string.view_list_refreshing);

        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        headerView = new TextView(context);
        headerView.setGravity(Gravity.CENTER);
        headerView.setTextColor(getResources().getColor(R.color.view_text_light));
        headerView.setPadding(0, pad, 0, pad);
        headerView.setText(pullText);
        // measure(0, 0) passes two UNSPECIFIED specs, which gives the header's natural height
        // before it has a parent.
        headerView.measure(0, 0);
        headerHeight = headerView.getMeasuredHeight();
        setHeaderPadding(-headerHeight);
        // Added as not selectable, with top padding -headerHeight so it starts hidden.
        addHeaderView(headerView, null, false);

        footerView = new TextView(context);
        footerView.setGravity(Gravity.CENTER);
        footerView.setTextColor(getResources().getColor(R.color.view_text_light));
        footerView.setPadding(0, pad, 0, pad);
        footerView.setText(R.string.view_list_load_more);
        footerView.setVisibility(View.GONE);
        addFooterView(footerView, null, false);

        // A call to setOnScrollListener from outside would replace this listener and stop
        // load-more, so owners use setUserOnScrollListener instead.
        super.setOnScrollListener(this);
    }

    /**
     * The bottom padding stays at the constructor's pad and serves as the base. Example: text 50
     * and pad 20 give a headerHeight of 90, and top -90 sets the top padding to -70, for a height
     * of 0.
     */
    private void setHeaderPadding(int top) {
        // The header is headerHeight + top tall: -headerHeight hides it, 0 shows it whole.
        headerView.setPadding(0, headerView.getPaddingBottom() + top, 0, headerView.getPaddingBottom());
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    /**
     * A scroll listener of the owner's own; the list keeps its own one for load-more.
     */
    public void setUserOnScrollListener(OnScrollListener listener) {
        userScrollListener = listener;
    }

    public void setHeaderAble(boolean able) {
        headerAble = able;
        if (!able) {
            // Turning the header off drops any pull or refresh state and hides the header without
            // telling the listener; turning it on changes nothing that is shown.
            refreshState = STATE_IDLE;
            setHeaderPadding(-headerHeight);
        }
    }

    public void setFooterAble(boolean able) {
        footerAble = able;
        if (!able) {
            // A load already under way keeps loadingMore set until stopLoadMore is called.
            footerView.setVisibility(View.GONE);
        }
    }

    public void setPullDownRefreshText(String text) {
        pullText = text;
        updateHeaderText();
    }

    public void setPullDownReleaseRefreshText(String text) {
        releaseText = text;
        updateHeaderText();
    }

    public void setPullDownRefreshLoadingText(String text) {
        loadingText = text;
        updateHeaderText();
    }

    private void updateHeaderText() {
        if (refreshState == STATE_REFRESHING) {
            headerView.setText(loadingText);
        } else if (refreshState == STATE_RELEASE) {
            headerView.setText(releaseText);
        } else {
            headerView.setText(pullText);
        }
    }

    /**
     * Shows the refreshing header (when the header is on) and asks the listener to refresh.
     */
    public void startRefresh() {
        // Ignored while already refreshing, so a second pull or call does not start a second
        // refresh.
        if (refreshState == STATE_REFRESHING) {
            return;
        }
        refreshState = STATE_REFRESHING;
        // With the header off, the listener is still called but nothing is shown. setSelection(0)
        // scrolls to the top so the header can be seen.
        if (headerAble) {
            setHeaderPadding(0);
            updateHeaderText();
            setSelection(0);
        }
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    public void stopRefresh() {
        // Also undoes a pull that was let go short of the threshold.
        refreshState = STATE_IDLE;
        setHeaderPadding(-headerHeight);
        updateHeaderText();
    }

    public void stopLoadMore() {
        loadingMore = false;
        footerView.setVisibility(View.GONE);
    }

    private void startLoadMore() {
        loadingMore = true;
        footerView.setVisibility(View.VISIBLE);
        if (refreshListener != null) {
            refreshListener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A pull can be measured only from a gesture that begins while position 0, the
                // header, is the first visible row.
                touchStartY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // If the list reached the top during this gesture, the pull is measured from this
                // point on.
                if (touchStartY < 0 && getFirstVisiblePosition() == 0) {
                    touchStartY = ev.getY();
                }
                if (headerAble && touchStartY >= 0 && refreshState != STATE_REFRESHING) {
                    // The header follows the finger at half its speed.
                    int pulled = (int) (ev.getY() - touchStartY) / 2;
                    // Example: a finger 300 px below touchStartY gives a pulled value of 150,
                    // which with a headerHeight of 90 means RELEASE and a top padding of 60.
                    // Returning true keeps the list from scrolling while the header grows.
                    if (pulled > 0) {
                        refreshState = pulled >= headerHeight ? STATE_RELEASE : STATE_PULL;
                        setHeaderPadding(pulled - headerHeight);
                        updateHeaderText();
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchStartY = -1;
                // Letting go past the threshold starts a refresh and letting go short of it hides
                // the header. Either way the event still reaches the list below.
                if (refreshState == STATE_RELEASE) {
                    refreshState = STATE_IDLE;
                    startRefresh();
                } else if (refreshState == STATE_PULL) {
                    stopRefresh();
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Stored before forwarding so onScroll sees the current state.
        this.scrollState = scrollState;
        if (userScrollListener != null) {
            userScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only the user's scrolling reaches the end, so a short page does not load on by itself.
        if (footerAble && !loadingMore && scrollState != SCROLL_STATE_IDLE
                && refreshState != STATE_REFRESHING
                && totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            // loadingMore is set before onLoadMore runs, so later onScroll calls do not start a
            // second load. Example: a header, a footer and 20 rows make 22 in total, so 15 first
            // plus 7 visible loads; with only the header and footer, nothing loads.
            startLoadMore();
        }
        if (userScrollListener != null) {
            userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
