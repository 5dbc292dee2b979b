package app.ui;

import android.widget.AbsListView;

/**
 * Scroll listener of the sensor list (kind 1): swiping rows away is paused while the user scrolls
 * the list by touch.
 */
public final class SwipeScrollListener implements AbsListView.OnScrollListener {
    public final int kind;
    public final Object owner;

    public SwipeScrollListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        ((SwipeDismissTouchListener) owner).paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
