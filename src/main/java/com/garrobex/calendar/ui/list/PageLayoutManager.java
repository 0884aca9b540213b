/*
 * Shows one full-size adapter item at a time as a page and lets the user move to a neighbouring
 * page in four directions, where the neighbour's adapter position is the current one plus or minus
 * a horizontal or vertical increment, mirrored horizontally in RTL. Touch events reach a gesture
 * detector through handleTouchEvent, and the detector issues smooth scrolls. RecyclerView then
 * calls scrollHorizontallyBy or scrollVerticallyBy, which delegate to the PageRecycler helper,
 * while the perform*Scroll methods move children and accumulate cumulativeDx and cumulativeDy. A
 * SnapHelper finishes each drag on a whole page, and settling runs through performPageSettle, the
 * scroll listener and onPageSettled, which updates the current position, prefetches neighbours and
 * notifies the listener. The recycler field is set only by a layout or scroll pass, so settling
 * and prefetching need one of those passes first.
 */
package com.garrobex.calendar.ui.list;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.ui.ViewUtils;
import com.garrobex.common.ui.util.Preconditions;

import java.util.Arrays;
import java.util.List;

/**
 * Every child gets MATCH_PARENT params, so each page fills the list; neighbouring pages are
 * addressed by the direction codes that getAdapterPosition decodes.
 */
public class PageLayoutManager extends RecyclerView.LayoutManager {
    /**
     * Net pixels the pages have moved since the last settle. For cumulativeDx, positive means
     * forward (content moved left) and negative means backward; cumulativeDy works the same way
     * with positive meaning downward. The isScrolled* tests read these values to pick the
     * direction of a drag, and onPageSettled zeroes them.
     */
    private int cumulativeDx;
    private int cumulativeDy;
    /**
     * True while a settle is underway or a neighbour page is still being bound; both canScroll
     * methods return false then. It is cleared by onPageSettled or 300 ms after a neighbour bind.
     */
    private boolean pageSettling;
    /**
     * Set on each drag step seen by the gesture detector and cleared by the next snap calculation.
     * While it is set, the snap ignores the 35% threshold and always completes the move to the
     * neighbouring page.
     */
    private boolean userScrolled;
    /**
     * Size of the list at the last onMeasure; the page helper gets new bounds only when this size
     * changes. Both fields start at 0, so a first measure of 0 by 0 sends no bounds.
     */
    private int lastMeasuredWidth;
    private int lastMeasuredHeight;
    private PageChangedListener pageChangedListener;
    /**
     * Recycler from the latest layout or scroll pass, kept for work done outside those passes:
     * settling, prefetching and scrollToPosition. It is null until the first such pass.
     */
    private RecyclerView.Recycler recycler;
    private final RecyclerView recyclerView;
    private final View headerView;
    private final PageRecycler pageStateManager = new PageRecycler(this);
    /**
     * Adapter distance between horizontally adjacent pages; verticalIncrement is the same distance
     * for vertical neighbours.
     */
    private final int horizontalIncrement;
    private final int verticalIncrement;
    private final GestureDetectorCompat gestureDetector;
    /**
     * Adapter position of the current page. It starts as NO_POSITION and changes through
     * scrollToPosition, onPageSettled and state restore.
     */
    private int currentBoundPosition = RecyclerView.NO_POSITION;
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        // State from the previous callback, whether that callback came from RecyclerView or from
        // performPageSettle.
        private int lastState;
        @Override
        public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            LogUtils.debug("PageLayoutManager", "onScrollStateChanged newState=%d", newState);

            // Only an IDLE that follows another IDLE counts as a settle. For example, DRAGGING
            // then SETTLING then IDLE does nothing, and a later IDLE, such as the one
            // performPageSettle sends, triggers the posted settle.
            if (newState == RecyclerView.SCROLL_STATE_IDLE
                    && lastState == RecyclerView.SCROLL_STATE_IDLE) {
                // The settle is posted so it runs after the current callback returns. Because the
                // runnable checks lastState again when it runs, the settle is dropped if scrolling
                // resumed in between.
                PageLayoutManager.this.recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (lastState == RecyclerView.SCROLL_STATE_IDLE) {
                            onPageSettled(false);
                        }
                    }
                });
            }

            // Updated after the check, so the comparison above always sees the previous state.
            lastState = newState;
        }
    };

    /**
     * Receives the view of the page that just became current, after a settle or after the first
     * layout.
     */
    public interface PageChangedListener {
        void onPageChanged(View view);
    }

    /**
     * Default increments of 1 make each neighbour the adjacent adapter item in every direction.
     */
    public PageLayoutManager(RecyclerView recyclerView) {
        this(recyclerView, 1, 1);
    }

    /**
     * Increments are not validated. With horizontalIncrement 1 and verticalIncrement 7, current
     * position 10 has neighbours 11 forward, 9 backward, 17 downward and 3 upward; forward and
     * backward swap in RTL.
     */
    public PageLayoutManager(RecyclerView recyclerView, int horizontalIncrement, int verticalIncrement) {
        super();

        Preconditions.checkNotNull(recyclerView);

        LogUtils.debug("PageLayoutManager",
                "create horizontalIncrement=%d verticalIncrement=%d",
                horizontalIncrement, verticalIncrement);

        Context context = recyclerView.getContext();
        this.recyclerView = recyclerView;
        this.horizontalIncrement = horizontalIncrement;
        this.verticalIncrement = verticalIncrement;

        // Called from the constructor, so an override runs before the subclass's own field
        // initialisers have run.
        this.headerView = createHeaderView(context);

        // Snaps the scrolling to whole pages.
        new SnapHelper() {
            // The target is the current page view. Each branch measures how far the neighbour in
            // the drag direction still is and compares the distance already covered with 35% of a
            // page. If the covered distance is above that, or the user dragged, it returns the
            // rest of the way (offset). Otherwise it returns the current view's own x or y, which
            // scrolls back to the current page.
            @Override
            public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View target) {
                Preconditions.checkNotNull(layoutManager);
                Preconditions.checkNotNull(target);

                int targetDx = 0;
                int targetDy = 0;
                int offset;

                // Backward drag: the current page sits to the right, so x is positive. With width
                // 1000 and x 400, offset is -600 and covered is 0.4 > 0.35, so it scrolls -600
                // onward. With x 200, covered is 0.2, so it scrolls 200 back.
                if (isScrolledBackward()) {
                    int width = target.getWidth();
                    int x = (int) target.getX();
                    offset = -width + x;

                    // There is a threshold of 35% for moving to the next page, unless the
                    // user scrolled.
                    float remaining = Math.abs(offset);
                    float pageSize = Math.abs(width);
                    float percentageDelta = 1.0f - remaining / pageSize;
                    if (!userScrolled && !(percentageDelta > 0.35f)) {
                        targetDx = x;
                    } else {
                        targetDx = offset;
                    }
                } else if (isScrolledForward()) {
                    int width = target.getWidth();
                    int x = (int) target.getX();
                    offset = width + x;

                    // There is a threshold of 35% for moving to the next page, unless the
                    // user scrolled.
                    float remaining = Math.abs(offset);
                    float pageSize = Math.abs(width);
                    float percentageDelta = 1.0f - remaining / pageSize;
                    if (!userScrolled && !(percentageDelta > 0.35f)) {
                        targetDx = x;
                    } else {
                        targetDx = offset;
                    }
                } else if (isScrolledUpward()) {
                    int height = target.getHeight();
                    int y = (int) target.getY();
                    offset = -height + y;

                    // There is a threshold of 35% for moving to the next page, unless the
                    // user scrolled.
                    float remaining = Math.abs(offset);
                    float pageSize = Math.abs(height);
                    float percentageDelta = 1.0f - remaining / pageSize;
                    if (!userScrolled && !(percentageDelta > 0.35f)) {
                        targetDy = y;
                    } else {
                        targetDy = offset;
                    }
                } else if (isScrolledDownward()) {
                    int height = target.getHeight();
                    int y = (int) target.getY();
                    offset = height + y;

                    // There is a threshold of 35% for moving to the next page, unless the
                    // user scrolled.
                    float remaining = Math.abs(offset);
                    float pageSize = Math.abs(height);
                    float percentageDelta = 1.0f - remaining / pageSize;
                    if (!userScrolled && !(percentageDelta > 0.35f)) {
                        targetDy = y;
                    } else {
                        targetDy = offset;
                    }
                } else {
                    // No direction passes the 10 px dead zone, so nothing is animated and the page
                    // settles in place.
                    offset = 0;
                }

                int[] animInfo = new int[] { targetDx, targetDy };

                // offset is also 0 when a branch finds the neighbour exactly aligned. In every
                // such case both returned distances are 0, so the settle is triggered here
                // directly.
                if (offset == 0) {
                    performPageSettle();
                }
                // Consumed by one snap calculation, so the next drag starts without the threshold
                // bypass.
                if (userScrolled) {
                    userScrolled = false;
                }

                return animInfo;
            }

            // The current page is always the snap view, so distances in
            // calculateDistanceToFinalSnap are measured from its position.
            @Override
            public View findSnapView(RecyclerView.LayoutManager layoutManager) {
                return getCurrentPageView();
            }

            // Used on a fling. Returns the adapter position bound to the neighbour holder in the
            // drag direction, with forward as code 1 and downward as code 2, or -1 when no
            // direction passes the dead zone.
            @Override
            public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
                int toPosition = -1;

                if (isScrolledForward()) {
                    PageRecycler.PageViewHolder holder = pageStateManager.getHolder(
                            PageLayoutManager.this, 1);
                    toPosition = holder.getBoundPosition();
                } else if (isScrolledBackward()) {
                    PageRecycler.PageViewHolder holder = pageStateManager.getHolder(
                            PageLayoutManager.this, 3);
                    toPosition = holder.getBoundPosition();
                } else if (isScrolledUpward()) {
                    PageRecycler.PageViewHolder holder = pageStateManager.getHolder(
                            PageLayoutManager.this, 4);
                    toPosition = holder.getBoundPosition();
                } else if (isScrolledDownward()) {
                    PageRecycler.PageViewHolder holder = pageStateManager.getHolder(
                            PageLayoutManager.this, 2);
                    toPosition = holder.getBoundPosition();
                }

                return toPosition;
            }

        }.attachToRecyclerView(recyclerView);

        // Allows for tracking the current position changes
        recyclerView.addOnScrollListener(this.scrollListener);
        
        // Here we define how to handle every touch event
        this.gestureDetector = new GestureDetectorCompat(context,
                new GestureDetector.SimpleOnGestureListener() {
                    // Down time of the gesture that produced lastScrollAmount, so later events can
                    // tell whether they belong to the same gesture.
                    private long lastDownTime;
                    private int lastScrollAmount;

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        Preconditions.checkNotNull(e2);

                        if (e1 != null) {
                            long downTime = e2.getDownTime();
                            float interval = 0.05f * (e2.getEventTime() - downTime);

                            int scrollDistance;

                            if (Math.abs(distanceX) < Math.abs(distanceY)) {
                                // Vertical steps are boosted five times. For example, 100 ms after
                                // down the interval is 5, and a distanceY of 4 gives 100 px; the
                                // same numbers horizontally give 20 px.
                                scrollDistance = (int) (interval * distanceY * 5);
                                // Within one gesture a step never becomes smaller in magnitude
                                // than the previous one, so a slowing finger keeps the page moving
                                // by the earlier amount.
                                if (downTime == this.lastDownTime && Math.abs(
                                        scrollDistance) < Math.abs(this.lastScrollAmount)) {
                                    scrollDistance = this.lastScrollAmount;
                                }
                                PageLayoutManager.this.recyclerView.smoothScrollBy(0, scrollDistance);
                            } else {
                                scrollDistance = (int) (interval * distanceX);
                                if (downTime == this.lastDownTime && Math.abs(
                                        scrollDistance) < Math.abs(this.lastScrollAmount)) {
                                    scrollDistance = this.lastScrollAmount;
                                }
                                PageLayoutManager.this.recyclerView.smoothScrollBy(scrollDistance, 0);
                            }

                            this.lastDownTime = downTime;
                            this.lastScrollAmount = scrollDistance;

                            // Marks a user drag so the next snap goes to the neighbour regardless
                            // of the 35% threshold.
                            PageLayoutManager.this.userScrolled = true;
                        }


                        // Returns false, reporting the event as unconsumed; handleTouchEvent
                        // ignores this result.
                        return false;
                    }
                });
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        // Both height and width should match the parent.
        // All views should be the size of the recycler window.
        return new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void scrollToPosition(int position) {
        LogUtils.debug("PageLayoutManager", "scrollToPosition position=%d", position);
        if (this.currentBoundPosition == position) {
            return;
        }

        this.currentBoundPosition = position;

        if (this.recycler != null) {
            this.pageStateManager.resetChildren(this, this.recycler);
            requestLayout();
        }
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        Preconditions.checkNotNull(recycler);
        Preconditions.checkNotNull(state);

        int width;
        int height;
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);

        if (this.headerView != null &&
                (widthMode != View.MeasureSpec.EXACTLY ||
                heightMode != View.MeasureSpec.EXACTLY)) {
            this.headerView.measure(widthSpec, heightSpec);

            widthSpec = View.MeasureSpec.makeMeasureSpec(this.headerView.getMeasuredWidth(),
                    View.MeasureSpec.EXACTLY);
            heightSpec = View.MeasureSpec.makeMeasureSpec(this.headerView.getMeasuredHeight(),
                    View.MeasureSpec.EXACTLY);

            // Required so that the layout manager knows the height of this view.
            super.onMeasure(recycler, state, widthSpec, heightSpec);
        } else {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
        }

        width = this.recyclerView.getMeasuredWidth();
        height = this.recyclerView.getMeasuredHeight();

        LogUtils.debug("PageLayoutManager", "onMeasure measuredWidth=%d measuredHeight=%d", width, height);

        // Only a changed size is forwarded, for example a rotation from 1080x1920 to 1920x1080;
        // repeated measures of the same size skip updateBounds.
        if (width != this.lastMeasuredWidth || height != this.lastMeasuredHeight) {
            this.pageStateManager.updateBounds(width, height);
            this.lastMeasuredWidth = width;
            this.lastMeasuredHeight = height;
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        Preconditions.checkNotNull(recycler);
        Preconditions.checkNotNull(state);

        LogUtils.debug("PageLayoutManager", "onLayoutChildren width=%d height=%d", getWidth(), getHeight());

        // Read before layoutChildren runs, so it reflects whether the helper had been laid out
        // before this pass.
        final boolean initialPrefetch = !this.pageStateManager.isLaidOut();

        this.recycler = recycler;

        this.pageStateManager.layoutChildren(this, recycler);

        if (initialPrefetch) {
            LogUtils.debug("PageLayoutManager", "about to do initial prefetch");
            prefetchBatch(Arrays.asList(1, 2, 3, 4), true /* enforceDelay */);
            onPageSettled(true /* settleForCurrent */);
        }
    }

    @Override
    public boolean canScrollHorizontally() {
        // Both axes lock together while a page settles or a neighbour is being bound, so
        // RecyclerView delivers no further scroll deltas during that time.
        return !pageSettling;
    }

    @Override
    public boolean canScrollVertically() {
        return !pageSettling;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        Preconditions.checkNotNull(recycler);
        Preconditions.checkNotNull(state);

        LogUtils.debug("PageLayoutManager", "scrollHorizontallyBy dx=%d", dx);

        this.recycler = recycler;

        return this.pageStateManager.requestHorizontalScroll(recycler, state, dx) ? 0 : dx;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        Preconditions.checkNotNull(recycler);
        Preconditions.checkNotNull(state);

        LogUtils.debug("PageLayoutManager", "scrollVerticallyBy dy=%d", dy);

        this.recycler = recycler;

        // Same contract as scrollHorizontallyBy, for the vertical axis.
        return this.pageStateManager.requestVerticalScroll(recycler, state, dy) ? 0 : dy;
    }

    /**
     * Passes every event to the gesture detector, which turns drags into smooth scrolls, and
     * always reports the event as handled.
     */
    public boolean handleTouchEvent(MotionEvent event) {
        Preconditions.checkNotNull(event);

        this.gestureDetector.onTouchEvent(event);

        return true;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;
            this.pageStateManager.onRestoreInstanceState(
                    bundle.getParcelable("PageLayoutManager_state_key_recycler_state"));
            this.currentBoundPosition = bundle.getInt(
                    "PageLayoutManager_state_key_current_bound_position");
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable(
                "PageLayoutManager_state_key_recycler_state",
                this.pageStateManager.onSaveInstanceState());
        bundle.putInt(
                "PageLayoutManager_state_key_current_bound_position",
                this.currentBoundPosition);

        return bundle;
    }

    public void setOnPageChangedListener(PageChangedListener pageChangedListener) {
        LogUtils.debug("PageLayoutManager", "setOnPageChangedListener");
        this.pageChangedListener = pageChangedListener;
    }

    public void clearPageState() {
        this.pageStateManager.clearSelection();
    }

    /**
     * When the bounds check allows it, moves one page forward by passing the neighbour's adapter
     * position to scrollToPosition; otherwise it only logs. The other three scroll methods work
     * the same way with their own direction codes.
     */
    public void scrollForward() {
        if (canMoveForwardPosition()) {
            scrollToPosition(getAdapterPosition(1));
        } else {
            LogUtils.warn("PageLayoutManager", "scrollForward: can't move to forward position");
        }
    }

    public void scrollDownward() {
        if (canMoveDownwardPosition()) {
            scrollToPosition(getAdapterPosition(2));
        } else {
            LogUtils.warn("PageLayoutManager", "scrollDownward: can't move to downward position");
        }
    }

    public void scrollBackward() {
        if (canMoveBackwardPosition()) {
            scrollToPosition(getAdapterPosition(3));
        } else {
            LogUtils.warn("PageLayoutManager", "scrollBackward: can't move to backward position");
        }
    }

    public void scrollUpward() {
        if (canMoveUpwardPosition()) {
            scrollToPosition(getAdapterPosition(4));
        } else {
            LogUtils.warn("PageLayoutManager", "scrollUpward: can't move to upward position");
        }
    }

    /**
     * Reads holder 0 from the page helper. This view is the snap target and the view handed to the
     * listener.
     */
    public View getCurrentPageView() {
        return this.pageStateManager.getHolder(this, 0).getView();
    }

    public int getCurrentBoundPosition() {
        return this.currentBoundPosition;
    }

    /**
     * Bounds check on the forward neighbour. In LTR it must not pass the last item; in RTL, where
     * forward goes down the adapter, it must not drop below 0. For example, with 30 items, current
     * 29, increment 1 and LTR, forward is 30, so the result is false.
     */
    public boolean canMoveForwardPosition() {
        int itemCount = this.getItemCount();
        boolean isRtl = ViewUtils.isViewRtl(this.recyclerView);

        boolean canMoveRight;

        if (isRtl) {
            canMoveRight = this.getAdapterPosition(1) >= 0;
        } else {
            canMoveRight =
                    this.getAdapterPosition(1) <= itemCount - 1;
        }

        LogUtils.debug("PageLayoutManager",
                "canMoveForwardPosition? %b itemCount=%d mCurrentBoundPosition=%d mHorizontalIncrement=%d",
                canMoveRight, itemCount,
                this.currentBoundPosition,
                this.horizontalIncrement);
        return canMoveRight;
    }

    /**
     * Only the upper bound is checked. With 30 items, current 25 and verticalIncrement 7, downward
     * is 32, past 29, so the result is false.
     */
    public boolean canMoveDownwardPosition() {
        int itemCount = this.getItemCount();
        boolean canMoveDown = this.getAdapterPosition(2) <= itemCount - 1;
        LogUtils.debug("PageLayoutManager",
                "canMoveDownwardPosition? %b itemCount=%d mCurrentBoundPosition=%d mVerticalIncrement=%d",
                canMoveDown, itemCount,
                this.currentBoundPosition,
                this.verticalIncrement);
        return canMoveDown;
    }

    /**
     * Mirror of canMoveForwardPosition: in LTR backward must stay at or above 0, and in RTL at or
     * below the last item. In LTR with current 0, backward is -1, so the result is false.
     */
    public boolean canMoveBackwardPosition() {
        int itemCount = this.getItemCount();
        boolean isRtl = ViewUtils.isViewRtl(this.recyclerView);

        boolean canMoveLeft;

        if (isRtl) {
          canMoveLeft = this.getAdapterPosition(3) <= itemCount - 1;
        } else {
          canMoveLeft = this.getAdapterPosition(3) >= 0;
        }

        LogUtils.debug("PageLayoutManager",
                "canMoveBackwardPosition? %b itemCount=%d mCurrentBoundPosition=%d mHorizontalIncrement=%d",
                canMoveLeft, itemCount,
                this.currentBoundPosition,
                this.horizontalIncrement);
        return canMoveLeft;
    }

    /**
     * Only the lower bound is checked. Current 3 with verticalIncrement 7 gives -4, so the result
     * is false.
     */
    public boolean canMoveUpwardPosition() {
        int itemCount = this.getItemCount();
        boolean canMoveUp = this.getAdapterPosition(4) >= 0;
        LogUtils.debug("PageLayoutManager",
                "canMoveUpwardPosition? %b itemCount=%d mCurrentBoundPosition=%d mVerticalIncrement=%d",
                canMoveUp, itemCount,
                this.currentBoundPosition,
                this.verticalIncrement);
        return canMoveUp;
    }

    public int getHorizontalIncrement() {
        return this.horizontalIncrement;
    }

    public int getVerticalIncrement() {
        return this.verticalIncrement;
    }

    protected boolean isPageReady(View view) {
        // Subclasses may hold back scrolling onto a page that isn't ready yet.
        return true;
    }

    // Optional view measured in place of the list when the size isn't exact; none by default.
    protected View createHeaderView(Context context) {
        Preconditions.checkNotNull(context);
        return null;
    }

    /**
     * Locks scrolling and feeds an IDLE to the scroll listener. Together with RecyclerView's own
     * IDLE report, this lets the listener post onPageSettled, which clears the lock.
     */
    protected void performPageSettle() {
        LogUtils.debug("PageLayoutManager", "performPageSettle");

        this.pageSettling = true;
        this.scrollListener.onScrollStateChanged(this.recyclerView, RecyclerView.SCROLL_STATE_IDLE);
    }

    /**
     * Moves the pages left by up to the requested amount, stopping where the forward page lines up
     * at 0 or the current page returns to 0, and then settles. When the current page is at or left
     * of 0, the forward page must already be bound to the right position and ready. If it is not,
     * it is bound now, scrolling is locked for 300 ms and nothing moves.
     */
    protected void performForwardScroll(RecyclerView.Recycler recycler, RecyclerView.State state, View holderView, int requestedScrollViewAmount) {
        Preconditions.checkNotNull(recycler);
        Preconditions.checkNotNull(state);
        Preconditions.checkNotNull(holderView);

        LogUtils.debug("PageLayoutManager",
                "performForwardScroll mCurrentBoundPosition=%d requestedAmount=%d childCount=%d",
                this.currentBoundPosition, requestedScrollViewAmount, this.getChildCount());

        int viewLeft = holderView.getLeft();
        int targetLeft = viewLeft;

        // viewLeft > 0 means a backward drag pulled the current page right, so the target is its
        // own left edge and this call can only bring it back to 0. For example, with viewLeft 200
        // and a request of 300, it moves 200 and settles.
        if (viewLeft <= 0) {
            PageRecycler.PageViewHolder holder = this.pageStateManager.getHolder(this, 1);
            int targetPosition = this.getAdapterPosition(1);

            if (holder.isBoundTo(targetPosition) && isPageReady(holder.getView())) {
                targetLeft = holder.getView().getLeft();
            } else {
                // The lock and early return keep the drag from exposing an unbound page. The
                // delayed unlock lets scrolling resume after 300 ms without a settle.
                this.pageSettling = true;
                LogUtils.debug("PageLayoutManager", "not prepared for target position %d, return early", targetPosition);

                holder.bindAndLayout(this, recycler, targetPosition);

                this.recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PageLayoutManager.this.pageSettling = false;
                    }
                }, 300);

                return;
            }
        }

        // For example, if the forward page's left edge is at 1000 and 60 is requested, the pages
        // move 60 and cumulativeDx grows by 60. When the edge is at 40 and 60 is requested, only
        // 40 moves; actualAmount then equals targetLeft, so the page settles.
        int actualAmount = Math.min(Math.abs(targetLeft), requestedScrollViewAmount);
        LogUtils.debug("PageLayoutManager", "performForwardScroll actualAmount=%d", actualAmount);
        this.offsetChildrenHorizontal(-actualAmount);
        this.cumulativeDx += actualAmount;

        if (actualAmount == targetLeft || viewLeft - actualAmount == 0) {
            performPageSettle();
        }
    }

    /**
     * Vertical twin of performForwardScroll: moves the pages up, using tops, the downward holder
     * and cumulativeDy.
     */
    protected void performDownwardScroll(RecyclerView.Recycler recycler, RecyclerView.State state, View holderView, int requestedScrollViewAmount) {
        Preconditions.checkNotNull(recycler);
        Preconditions.checkNotNull(state);
        Preconditions.checkNotNull(holderView);

        LogUtils.debug("PageLayoutManager",
                "performDownwardScroll mCurrentBoundPosition=%d requestedAmount=%d childCount=%d",
                this.currentBoundPosition, requestedScrollViewAmount, this.getChildCount());

        int viewTop = holderView.getTop();
        int targetTop = viewTop;

        if (viewTop <= 0) {
            PageRecycler.PageViewHolder holder = this.pageStateManager.getHolder(this, 2);
            int targetPosition = this.getAdapterPosition(2);

            if (holder.isBoundTo(targetPosition) && this.isPageReady(holder.getView())) {
                targetTop = holder.getView().getTop();
            } else {
                this.pageSettling = true;
                LogUtils.debug("PageLayoutManager", "not prepared for target position %d, return early", targetPosition);

                holder.bindAndLayout(this, recycler, targetPosition);

                this.recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PageLayoutManager.this.pageSettling = false;
                    }
                }, 300);

                return;
            }
        }

        int actualAmount = Math.min(Math.abs(targetTop), requestedScrollViewAmount);
        LogUtils.debug("PageLayoutManager", "performDownwardScroll actualAmount=%d", actualAmount);
        this.offsetChildrenVertical(-actualAmount);
        this.cumulativeDy += actualAmount;

        if (actualAmount == targetTop || viewTop - actualAmount == 0) {
            performPageSettle();
        }
    }

    /**
     * Moves the pages right and subtracts the moved amount from cumulativeDx. When the current
     * page is at or right of 0, the backward page is the target and must be bound and ready, with
     * the same bind-and-lock path as the forward case.
     */
    protected void performBackwardScroll(RecyclerView.Recycler recycler, RecyclerView.State state, View holderView, int requestedScrollViewAmount) {
        Preconditions.checkNotNull(recycler);
        Preconditions.checkNotNull(state);
        Preconditions.checkNotNull(holderView);

        LogUtils.debug("PageLayoutManager",
                "performBackwardScroll mCurrentBoundPosition=%d requestedAmount=%d childCount=%d",
                this.currentBoundPosition, requestedScrollViewAmount, this.getChildCount());

        int viewLeft = holderView.getLeft();
        int targetLeft = viewLeft;
        // viewLeft < 0 means a forward drag is being reversed, so the target is the current page's
        // own edge. For example, with viewLeft -200 and a request of 300, it moves 200; viewLeft +
        // 200 is 0, so it settles.
        if (viewLeft >= 0) {
            PageRecycler.PageViewHolder holder = this.pageStateManager.getHolder(this, 3);
            int targetPosition = this.getAdapterPosition(3);

            if (holder.isBoundTo(targetPosition) && this.isPageReady(holder.getView())) {
                targetLeft = holder.getView().getLeft();
            } else {
                this.pageSettling = true;
                LogUtils.debug("PageLayoutManager", "not prepared for target position %d, return early", targetPosition);

                holder.bindAndLayout(this, recycler, targetPosition);

                this.recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PageLayoutManager.this.pageSettling = false;
                    }
                }, 300);

                return;
            }
        }

        int actualAmount = Math.min(Math.abs(targetLeft), requestedScrollViewAmount);
        LogUtils.debug("PageLayoutManager", "performBackwardScroll actualAmount=%d", actualAmount);
        this.offsetChildrenHorizontal(actualAmount);
        this.cumulativeDx -= actualAmount;

        if (actualAmount == targetLeft || viewLeft + actualAmount == 0) {
            performPageSettle();
        }
    }

    /**
     * Vertical twin of performBackwardScroll, using tops, the upward holder and cumulativeDy.
     */
    protected void performUpwardScroll(RecyclerView.Recycler recycler, RecyclerView.State state, View holderView, int requestedScrollViewAmount) {
        Preconditions.checkNotNull(recycler);
        Preconditions.checkNotNull(state);
        Preconditions.checkNotNull(holderView);

        LogUtils.debug("PageLayoutManager",
                "performUpwardScroll mCurrentBoundPosition=%d requestedAmount=%d childCount=%d",
                this.currentBoundPosition, requestedScrollViewAmount, this.getChildCount());

        int viewTop = holderView.getTop();
        int targetTop = viewTop;
        if (viewTop >= 0) {
            PageRecycler.PageViewHolder holder = this.pageStateManager.getHolder(this, 4);
            int targetPosition = this.getAdapterPosition(4);

            if (holder.isBoundTo(targetPosition) && this.isPageReady(holder.getView())) {
                targetTop = holder.getView().getTop();
            } else {
                this.pageSettling = true;
                LogUtils.debug("PageLayoutManager", "not prepared for target position %d, return early", targetPosition);

                holder.bindAndLayout(this, recycler, targetPosition);

                this.recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PageLayoutManager.this.pageSettling = false;
                    }
                }, 300);

                return;
            }
        }

        int actualAmount = Math.min(Math.abs(targetTop), requestedScrollViewAmount);
        LogUtils.debug("PageLayoutManager", "performUpwardScroll actualAmount=%d", actualAmount);
        this.offsetChildrenVertical(actualAmount);
        this.cumulativeDy -= actualAmount;

        if (actualAmount == targetTop || viewTop + actualAmount == 0) {
            performPageSettle();
        }
    }

    /**
     * Clears the lock, resets the helper and uses the cumulative deltas to decide which neighbour
     * became current. After the helper shifts its children, that holder's bound position becomes
     * currentBoundPosition and the pages around the new one are prefetched. It needs a recycler,
     * so it must follow a layout or scroll pass.
     */
    protected void onPageSettled(boolean settleForCurrent) {
        Preconditions.checkNotNull(recycler);

        int childCount = this.getChildCount();

        LogUtils.debug("PageLayoutManager",
                "onPageSettled cumulativeDx=%d cumulativeDy=%d childCount=%d",
                cumulativeDx, cumulativeDy, childCount);

        View currentView = null;
        this.pageSettling = false;
        this.pageStateManager.reset();

        if (settleForCurrent) {
            LogUtils.debug("PageLayoutManager", "settle for current");
            currentView = this.getCurrentPageView();
        } else if (isScrolledForward()) {
            LogUtils.debug("PageLayoutManager", "scrolled forward to the next page");
            PageRecycler.PageViewHolder holder = this.pageStateManager.getHolder(this, 1);
            this.pageStateManager.shiftChildren(this, recycler, 1);
            this.currentBoundPosition = holder.getBoundPosition();
            currentView = this.getCurrentPageView();

            // After a forward move it prefetches forward, downward and upward around the new page,
            // leaving out backward. Each direction below likewise leaves out its own opposite.
            prefetchBatch(Arrays.asList(1, 2, 4), true);
        } else if (isScrolledBackward()) {
            PageRecycler.PageViewHolder holder = this.pageStateManager.getHolder(this, 3);
            this.pageStateManager.shiftChildren(this, recycler, 3);
            this.currentBoundPosition = holder.getBoundPosition();
            currentView = this.getCurrentPageView();
            prefetchBatch(Arrays.asList(3, 2, 4), true);
        } else if (isScrolledDownward()) {
            LogUtils.debug("PageLayoutManager", "scrolled downward to the next page");
            PageRecycler.PageViewHolder holder = this.pageStateManager.getHolder(this, 2);
            this.pageStateManager.shiftChildren(this, recycler, 2);
            this.currentBoundPosition = holder.getBoundPosition();
            currentView = this.getCurrentPageView();
            prefetchBatch(Arrays.asList(2, 1, 3), true);
        } else if (isScrolledUpward()) {
            LogUtils.debug("PageLayoutManager", "scrolled upward to the previous page");
            PageRecycler.PageViewHolder holder = this.pageStateManager.getHolder(this, 4);
            this.pageStateManager.shiftChildren(this, recycler, 4);
            this.currentBoundPosition = holder.getBoundPosition();
            currentView = this.getCurrentPageView();
            prefetchBatch(Arrays.asList(4, 1, 3), true);
        } else {
            LogUtils.debug("PageLayoutManager", "scrolled nowhere");
        }

        // A new page is settled!
        this.cumulativeDx = 0;
        this.cumulativeDy = 0;

        // currentView stays null only when no direction was detected, so a drag that ends where it
        // began does not notify the listener.
        if (currentView != null) {
            LogUtils.debug("PageLayoutManager", "new page mCurrentPosition=%d", this.currentBoundPosition);
            if (this.pageChangedListener != null) {
                this.pageChangedListener.onPageChanged(currentView);
            }
        }
    }

    /**
     * Binds the listed neighbours in order and checks the elapsed time after each. With
     * enforceDelay, the rest are dropped once more than 200 ms has passed since the start: 1, 2,
     * 3, 4 taking 120 ms each stops after 2, at 240 ms. The first entry is always attempted, and
     * an empty list does nothing.
     */
    protected void prefetchBatch(List<Integer> pagePositions, boolean enforceDelay) {
        Preconditions.checkNotNull(pagePositions);

        long beginTime = SystemClock.uptimeMillis();
        long previousTime = beginTime;
        long currentTime;

        LogUtils.debug("PageLayoutManager", "prefetchBatch size=%d", pagePositions.size());

        for (Integer position : pagePositions) {
            prefetchPosition(position);

            currentTime = SystemClock.uptimeMillis();
            long currentDelay = currentTime - beginTime;
            LogUtils.debug("PageLayoutManager",
                    "done pagePosition=%d delta=%dms elapsed=%dms",
                    position, currentTime - previousTime, currentDelay);
            previousTime = currentTime;

            // imposing a maximum threshold here per page on View binding means that we
            // impose a maximum threshold on the delay that we're willing to incur
            // before abandoning this batch process and returning from this call.
            if (enforceDelay && currentDelay > 200) {
                LogUtils.warn("PageLayoutManager",
                        "abort because over max delay (%dms)",
                        currentDelay);
                break;
            }
        }
    }

    /**
     * Binds and lays out the holder for one direction only when the matching canMove* check
     * passes; code 0 and unknown codes never bind. It needs a recycler, so it must follow a layout
     * or scroll pass.
     */
    protected void prefetchPosition(final int pagePosition) {
        Preconditions.checkNotNull(recycler);

        int adapterPosition = this.getAdapterPosition(pagePosition);

        LogUtils.debug("PageLayoutManager",
                "prefetch currentPosition=%d prefetchPosition=%d adapterPosition=%d",
                this.currentBoundPosition, pagePosition, adapterPosition);
        PageRecycler.PageViewHolder holder = this.pageStateManager.getHolder(this, pagePosition);

        if ((pagePosition == 1
                && this.canMoveForwardPosition())
                || (pagePosition == 2
                && this.canMoveDownwardPosition())
                || (pagePosition == 3
                && this.canMoveBackwardPosition())
                || (pagePosition == 4
                && this.canMoveUpwardPosition())) {
            try {
                // This call is for preemptive caching.
                holder.bindAndLayout(this, recycler, adapterPosition);
            } catch(IndexOutOfBoundsException e) {
                // Try again once the recycler has caught up.
                LogUtils.errorWithThrowable("PageLayoutManager", e,
                        "Recycler doesn't have this position yet: %d",
                        adapterPosition);
                // Each IndexOutOfBoundsException posts another attempt for the same direction to
                // the UI thread's message queue.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        PageLayoutManager.this.prefetchPosition(pagePosition);
                    }
                });
            }
        }
    }

    // Page positions: 0 current, 1 forward, 2 downward, 3 backward, 4 upward.
    protected int getAdapterPosition(int pagePosition) {
        boolean isRtl = ViewUtils.isViewRtl(this.recyclerView);
        int adapterPosition;

        // Horizontal codes swap direction in RTL: with current 10 and increment 1, forward is 11
        // in LTR and 9 in RTL. Unknown codes fall back to the current position.
        switch (pagePosition) {
            case 1:
                adapterPosition = (isRtl ?
                        this.currentBoundPosition - this.horizontalIncrement :
                        this.currentBoundPosition + this.horizontalIncrement);
                break;
            case 3:
                adapterPosition = (isRtl ?
                        this.currentBoundPosition + this.horizontalIncrement :
                        this.currentBoundPosition - this.horizontalIncrement);
                break;
            case 2:
                adapterPosition = this.currentBoundPosition + this.verticalIncrement;
                break;
            case 4:
                adapterPosition = this.currentBoundPosition - this.verticalIncrement;
                break;
            case 0:
            default:
                adapterPosition = this.currentBoundPosition;
                break;
        }
        return adapterPosition;
    }

    /**
     * A direction counts only beyond a 10 px dead zone and when its axis strictly dominates.
     * cumulativeDx 25 with cumulativeDy 5 is forward; dx 8 is nothing; dx 20 with dy -20 gives no
     * direction at all, since neither axis is larger.
     */
    protected boolean isScrolledForward() {
        final int x = this.cumulativeDx;
        boolean forward = false;

        if (Math.abs(x) > 10 &&
                Math.abs(x) > Math.abs(this.cumulativeDy)) {
            if (x > 0) {
                forward = true;
            }
        }

        return forward;
    }

    /**
     * Same rules as isScrolledForward, with a negative cumulativeDx.
     */
    protected boolean isScrolledBackward() {
        final int x = this.cumulativeDx;
        boolean backward = false;

        if (Math.abs(x) > 10 &&
                Math.abs(x) > Math.abs(this.cumulativeDy)) {
            if (x < 0) {
                backward = true;
            }
        }

        return backward;
    }

    /**
     * Vertical counterpart: cumulativeDy must pass 10 px and exceed the magnitude of cumulativeDx,
     * and it is positive for downward and negative for upward in isScrolledUpward.
     */
    protected boolean isScrolledDownward() {
        final int y = this.cumulativeDy;
        boolean downward = false;

        if (Math.abs(y) > 10 &&
                Math.abs(y) > Math.abs(this.cumulativeDx)) {
            if (y > 0) {
                downward = true;
            }
        }
        return downward;
    }

    protected boolean isScrolledUpward() {
        final int y = this.cumulativeDy;
        boolean upward = false;

        if (Math.abs(y) > 10 &&
                Math.abs(y) > Math.abs(this.cumulativeDx)) {
            if (y < 0) {
                upward = true;
            }
        }
        return upward;
    }
}
