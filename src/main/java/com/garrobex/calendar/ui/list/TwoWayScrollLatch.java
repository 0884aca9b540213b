package com.garrobex.calendar.ui.list;

import android.support.v7.widget.RecyclerView;

import com.garrobex.calendar.LogUtils;
import com.garrobex.common.ui.util.Preconditions;

/**
 * <p>Allows scrolling in two directions (left / right or up / down) with delta passed
 * into one method or the other.
 * Tries to guess which axis is being scrolled by comparing the
 * magnitude of dx and dy passed into the the requestXXXXScroll() methods.
 * Once the scroll becomes latched, the axis remains locked and the orthogonal
 * axis value is ignored.
 */
public abstract class TwoWayScrollLatch {

    // tunable values
    private static final String TAG = "TwoWayScrollLatch";
    /**
     * With the post-increment check, the latch opens on the fifth request made while unlatched.
     * Counts 0 to 3 only add to the sums, and count 4 exceeds 3.
     */
    private static final int REQUEST_GIVEUP_COUNT = 3;

    // state
    private Boolean latchState;
    /**
     * null means no axis chosen yet, true means horizontal and false means vertical.
     */
    private int requestCount;
    private int horizontalScrollSum;
    private int verticalScrollSum;

    /**
     * <p>Main scroll method.
     * Call to scroll the view back or forth.
     * Returns true when the edge of the list
     * is hit.
     */
    public boolean requestHorizontalScroll(RecyclerView.Recycler recycler, RecyclerView.State state, int dx) {
        Preconditions.checkNotNull(recycler);
        Preconditions.checkNotNull(state);
        com.google.common.base.Preconditions.checkArgument(dx != 0);
        LogUtils.debug(TAG, "requestHorizontalScroll dx=%d", dx);
        if (dx < 0) {
            LogUtils.debug(TAG, "requestHorizontalScroll backward");
            // check to see if we couldn't scroll in the backward direction any more
            if (isAtStartX()) {
                LogUtils.debug(TAG, "falls off list!");
                return true;
            }
            if (isHorizontalLatched()) {
                scrollLeftBy(recycler, state, Math.abs(dx));
            } else if (!isVerticalLatched()) {
                horizontalScrollSum += Math.abs(dx);
                tryOpenLatch();
            }
        } else {
            LogUtils.debug(TAG, "requestHorizontalScroll forward");
            // check to see if we couldn't scroll in the forward direction any more
            if (isAtEndX()) {
                LogUtils.debug(TAG, "falls off list!");
                return true;
            }
            if (isHorizontalLatched()) {
                scrollRightBy(recycler, state, Math.abs(dx));
            } else if (!isVerticalLatched()) {
                horizontalScrollSum += Math.abs(dx);
                tryOpenLatch();
            }
        }
        return false;
    }

    /**
     * <p>Main scroll method.
     * Call to scroll the view up or down.
     * Returns true when the edge of the list
     * is hit.
     */
    public boolean requestVerticalScroll(RecyclerView.Recycler recycler, RecyclerView.State state, int dy) {
        Preconditions.checkNotNull(recycler);
        Preconditions.checkNotNull(state);
        com.google.common.base.Preconditions.checkArgument(dy != 0);
        LogUtils.debug(TAG, "requestVerticalScroll dy=%d", dy);
        if (dy < 0) {
            LogUtils.debug(TAG, "requestVerticalScroll upward");
            // check to see if we couldn't scroll in the upward direction any more
            if (isAtStartY()) {
                LogUtils.debug(TAG, "falls off list!");
                return true;
            }
            if (isVerticalLatched()) {
                scrollUpBy(recycler, state, Math.abs(dy));
            } else if (!isHorizontalLatched()) {
                verticalScrollSum += Math.abs(dy);
                tryOpenLatch();
            }
        } else {
            LogUtils.debug(TAG, "requestVerticalScroll downward");
            // check to see if we couldn't scroll in the downward direction any more
            if (isAtEndY()) {
                LogUtils.debug(TAG, "falls off list!");
                return true;
            }
            if (isVerticalLatched()) {
                scrollDownBy(recycler, state, Math.abs(dy));
            } else if (!isHorizontalLatched()) {
                verticalScrollSum += Math.abs(dy);
                tryOpenLatch();
            }
        }
        return false;
    }

    /**
     * Call between gestures so the next gesture picks its axis afresh; the latch never clears by
     * itself.
     */
    public void reset() {
        latchState = null;
        requestCount = 0;
        horizontalScrollSum = 0;
        verticalScrollSum = 0;
    }

    public boolean isHorizontalLatched() {
        return latchState != null && latchState.booleanValue();
    }

    public boolean isVerticalLatched() {
        return latchState != null && !latchState.booleanValue();
    }

    protected abstract void scrollRightBy(RecyclerView.Recycler recycler, RecyclerView.State state, int dx);
    protected abstract void scrollDownBy(RecyclerView.Recycler recycler, RecyclerView.State state, int dy);
    protected abstract void scrollLeftBy(RecyclerView.Recycler recycler, RecyclerView.State state, int dx);
    protected abstract void scrollUpBy(RecyclerView.Recycler recycler, RecyclerView.State state, int dy);

    protected abstract boolean isAtStartX();
    protected abstract boolean isAtEndY();
    protected abstract boolean isAtEndX();
    protected abstract boolean isAtStartY();

    private void tryOpenLatch() {
        // wait until a few samples come in before trying to open the latch,
        // then latch to the axis with the larger scroll sum
        if (requestCount++ > REQUEST_GIVEUP_COUNT) {
            // A tie latches vertical, since only a strictly larger horizontal sum picks
            // horizontal.
            latchState = horizontalScrollSum > verticalScrollSum ? true : false;
            LogUtils.debug(TAG, "open latch mHorizontalScrollSum=%d mVerticalScrollSum=%d mRequestCount=%d",
                    horizontalScrollSum, verticalScrollSum, requestCount);
        }
    }

}
