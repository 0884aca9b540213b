/*
 * Lays out a calendar grid as five pages of week rows and moves between them by dragging, flinging
 * or programmatic scrolls. The pages are the current page, one below, one above, one to the right
 * and one to the left. PagePlan turns the current adapter position, the pivot month and the weeks
 * per page into adapter positions for each page. PageState binds those rows and stacks them inside
 * bounds beside the visible area. Scroll requests go to the latch, whose hooks shift every child
 * by an amount clamped so a neighbouring page stops exactly in view, while totalDx and totalDy
 * keep the net movement. When scrolling goes idle with a neighbour in place, onPageSettled rotates
 * the page slots and requests a new layout around that page's first position, and the PageListener
 * is told about the new views and about settling.
 */
package com.garrobex.calendar.ui.month.grid;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.HomeActivityDeprecated;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.ui.ViewUtils;
import com.garrobex.calendar.ui.list.TwoWayScrollLatch;
import com.garrobex.calendar.ui.month.AbstractDateView;
import com.garrobex.common.ui.util.Preconditions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Layout manager to handle scrolling between adjacent pages of week views
 */

public class GridWeekLayoutManager extends RecyclerView.LayoutManager {

    private static final String LOG_TAG = "GridWeekLayoutManager";
    /**
     * Time budget for bindPages in milliseconds: once binding has run longer than this, checked
     * after each page other than the current one, the remaining pages stay unbound for that pass.
     */
    private static final long PAGE_SETTLE_TIME_MS = 800;

    /**
     * Host list: the snap helper, scroll listener and gesture detector are attached to it in the
     * constructor, and posting, smooth scrolling and view-holder lookups all go through it.
     */
    private final RecyclerView recyclerView;
    private final GestureDetectorCompat gestureDetector;
    /**
     * All four edge checks return false, so the latch is never told it is at an edge. Each scroll
     * hook below moves children only when the target page's views all have instances, and clamps
     * the move so that page lands exactly in place.
     */
    private final TwoWayScrollLatch scrollLatch = new TwoWayScrollLatch() {

        @Override
        protected boolean isAtEndX() {
            return false;
        }

        @Override
        protected boolean isAtEndY() {
            return false;
        }

        @Override
        protected boolean isAtStartX() {
            return false;
        }

        @Override
        protected boolean isAtStartY() {
            return false;
        }

        @Override
        protected void scrollRightBy(RecyclerView.Recycler recycler, RecyclerView.State state, int requestedAmount) {
            LogUtils.debug("TwoWayScrollLatch", "enter performForwardScroll requestedAmount=%d", requestedAmount);
            // A positive left edge means an earlier backward drag pushed the current page right of
            // 0, so a forward move first brings it back to 0 instead of revealing the forward
            // page.
            int currentOffset = pages.get(0).getFirstViewLeft();
            int targetOffset;
            PageState forwardPage = pages.get(3);
            if (forwardPage.isSettled()) {
                // Example with width 1080: forward page left at 300 and a request of 500 give
                // target 300 and a move of 300, and because the whole gap closed settleDirection
                // becomes PAGE_NEXT; a request of 100 moves 100 and leaves settleDirection
                // unchanged.
                targetOffset = currentOffset > 0 ? currentOffset : forwardPage.getFirstViewLeft();
                int actualAmount = Math.min(Math.abs(targetOffset), requestedAmount);
                offsetChildrenHorizontal(-actualAmount);
                if (actualAmount == Math.abs(targetOffset) && settleDirection != PAGE_NEXT) {
                    settleDirection = PAGE_NEXT;
                }
                // Only the pixels actually moved are added, so the isDragging checks see the real
                // net offset rather than the requested amount.
                totalDx += actualAmount;

                LogUtils.debug("TwoWayScrollLatch", "exit performForwardScroll actualAmount=%d", actualAmount);
            }
        }

        @Override
        protected void scrollDownBy(RecyclerView.Recycler recycler, RecyclerView.State state, int requestedAmount) {
            LogUtils.debug("TwoWayScrollLatch", "enter performDownwardScroll requestedAmount=%d", requestedAmount);

            PageState currentPage = pages.get(0);
            PageState downwardPage = pages.get(1);
            int targetOffset;
            if (downwardPage.isSettled()) {
                int currentOffset = currentPage.getFirstViewTop();
                // Otherwise the gap is how far the down page's last row still hangs below the
                // view: a bottom of 1500 in a 1200 view gives 300, so content stops when that row
                // meets the bottom edge.
                targetOffset = currentOffset > 0 ? currentOffset : downwardPage.getLastViewBottom() - getHeight();
                int actualAmount = Math.min(Math.abs(targetOffset), requestedAmount);
                offsetChildrenVertical(-actualAmount);
                if (actualAmount == Math.abs(targetOffset) && settleDirection != PAGE_DOWN) {
                    settleDirection = PAGE_DOWN;
                }
                // Positive totalDy means content moved up, the direction isDraggingDown tests for.
                totalDy += actualAmount;

                LogUtils.debug("TwoWayScrollLatch", "exit performDownwardScroll actualAmount=%d", actualAmount);
            }
        }

        @Override
        protected void scrollLeftBy(RecyclerView.Recycler recycler, RecyclerView.State state, int requestedAmount) {
            LogUtils.debug("TwoWayScrollLatch", "enter performBackwardScroll requestedAmount=%d", requestedAmount);

            int currentOffset = pages.get(0).getFirstViewLeft();
            int targetOffset;
            PageState backwardPage = pages.get(4);
            if (backwardPage.isSettled()) {
                // Mirror of scrollRightBy: a negative current left edge is undone first; otherwise
                // the backward page's left edge, such as -1080 for width 1080, bounds how far
                // content may move right.
                targetOffset = currentOffset < 0 ? currentOffset : backwardPage.getFirstViewLeft();
                int actualAmount = Math.min(Math.abs(targetOffset), requestedAmount);
                offsetChildrenHorizontal(actualAmount);
                if (actualAmount == Math.abs(targetOffset) && settleDirection != PAGE_PREVIOUS) {
                    settleDirection = PAGE_PREVIOUS;
                }
                // Backward moves subtract, so totalDx goes negative and isDraggingPrevious becomes
                // true once it passes -10.
                totalDx -= actualAmount;

                LogUtils.debug("TwoWayScrollLatch", "exit performBackwardScroll actualAmount=%d", actualAmount);
            }
        }

        @Override
        protected void scrollUpBy(RecyclerView.Recycler recycler, RecyclerView.State state, int requestedAmount) {
            LogUtils.debug("TwoWayScrollLatch", "enter performUpwardScroll requestedAmount=%d", requestedAmount);

            PageState upwardPage = pages.get(2);
            int targetOffset;
            int currentOffset = pages.get(0).getFirstViewTop();
            if (upwardPage.isSettled()) {
                // The up page sits above the view with a negative top, for example -1000 for five
                // 200px rows, and that distance caps how far content may move down before its top
                // reaches 0.
                targetOffset = currentOffset < 0 ? currentOffset : upwardPage.getFirstViewTop();
                int actualTop = Math.abs(targetOffset);
                int actualAmount = Math.min(actualTop, requestedAmount);
                offsetChildrenVertical(actualAmount);
                if (actualAmount == Math.abs(targetOffset) && settleDirection != PAGE_UP) {
                    settleDirection = PAGE_UP;
                }
                totalDy -= actualAmount;

                LogUtils.debug("TwoWayScrollLatch", "exit performUpwardScroll actualAmount=%d", actualAmount);
            }
        }
    };

    /**
     * Five page slots keyed 0 current, 1 down, 2 up, 3 next, 4 previous; entries are created on
     * the first layout or scroll call and later swapped between keys as pages settle.
     */
    private final SparseArray<PageState> pages = new SparseArray<>(5);
    /**
     * Rows that fill the view height; the page height is divided by this, so it must be above
     * zero.
     */
    private int weeksPerPage;
    /**
     * Row height in pixels, set in bindPages as view height divided by weeksPerPage; it is 0 until
     * the first layout.
     */
    private int weekHeight;
    /**
     * Adapter position the page plan is built around; in month mode the current page is shifted up
     * so this week lands at its week of month.
     */
    private int currentPosition;
    /**
     * Net horizontal pixels moved by the latch since the last layout or settle, positive when
     * content moved left toward the next page.
     */
    private int totalDx;
    /**
     * Net vertical pixels moved since the last layout or settle, positive when content moved up
     * toward the down page.
     */
    private int totalDy;
    /**
     * When true both canScroll methods return false; startSettle and a posted runnable in
     * onPageSettling set it, and onMeasure and settling on the current page clear it.
     */
    private boolean scrollLocked;
    /**
     * Set by the gesture listener so the next snap commits to the neighbouring page regardless of
     * how far it was dragged; the snap calculation clears it.
     */
    private boolean snapSuppressed;
    /**
     * True between onPageSettling and onPageSettled; while set, a finished programmatic scroll
     * postpones its onSettled call to the next layout.
     */
    private boolean settling;
    /**
     * Pending onSettled call, delivered and cleared by the next onLayoutChildren.
     */
    private boolean notifyOnSettled;
    private PagePlan pagePlan;
    private CurrentWeek currentWeek;
    /**
     * -1 means plain week paging; any other value is the month the pages are aligned to, compared
     * against DateKey.getMonth values.
     */
    private int pivotMonth;
    /**
     * Non-null while scrollToWeekView is driving a scroll; it zeroes snap distances and lets stale
     * retry runnables recognise they have been replaced.
     */
    private DateKey pendingScrollDate;
    /**
     * Last recycler and state handed in by the RecyclerView, kept so methods outside a layout
     * pass, such as startSettle and the page binders, can use them.
     */
    private RecyclerView.Recycler recycler;
    private RecyclerView.State recyclerState;
    private PageListener pageListener;
    /**
     * Slot number of the page the latch last brought fully into place, or 0 when none; onScrolled
     * only looks for a settling page while it is non-zero.
     */
    private int settleDirection;
    /**
     * Sign of the last startSettle direction, read by onPageSettled on the current page to decide
     * a horizontal follow-up scroll, then reset to 0.
     */
    private int settleOffset;
    /**
     * Slot keys for the neighbouring pages; they double as PageState.pagePosition and as
     * settleDirection values, with 0 meaning the current page.
     */
    private static final int PAGE_NEXT = 3;
    private static final int PAGE_PREVIOUS = 4;
    private static final int PAGE_DOWN = 1;
    private static final int PAGE_UP = 2;

    /**
     * onPagesChanged receives the week views of the current layout or of a page that is coming
     * into place; onSettled fires after a scrollToWeekView scroll ends, and only through
     * onLayoutChildren if a page was settling.
     */
    public interface PageListener {
        void onPagesChanged(List<GridMonthWeekView> views);

        void onSettled();
    }


    /**
     * The snap helper, scroll listener and gesture listener all read and write the shared page
     * slots and drag totals, so they rely on layout having created the five PageState entries
     * before any scroll happens.
     */
    public GridWeekLayoutManager(RecyclerView recyclerView) {
        Preconditions.checkNotNull(recyclerView);
        // The helper is not stored; attaching it to the list keeps it in use as the list's fling
        // listener.
        new SnapHelper() {
            @Override
            public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
                Preconditions.checkNotNull(layoutManager);
                Preconditions.checkNotNull(targetView);
                int[] out = new int[2];
                // During a scrollToWeekView scroll both distances stay 0, so snapping does not
                // fight the retries that move the week to the top.
                if (pendingScrollDate == null) {
                    if (isDraggingNext()) {
                        // targetView is the current page's first row. Example, width 1080 and x
                        // -400: xWithWidth 680 is the distance left to bring the next page to 0,
                        // and 400/1080 ≈ 0.37 dragged is above 0.35, so it snaps forward by 680;
                        // at x -300 it would scroll back by -300.
                        int width = targetView.getWidth();
                        int x = (int) targetView.getX();
                        int xWithWidth = x + width;
                        float percentage = 1.f - (float)Math.abs(xWithWidth) / Math.abs(width);
                        if (snapSuppressed || percentage > 0.35f) {
                            out[0] = xWithWidth;
                        } else {
                            out[0] = x;
                        }
                    } else if (isDraggingPrevious()) {
                        int width = targetView.getWidth();
                        int x = (int) targetView.getX();
                        // Example, x 300 after a right drag: xWithWidth -780 and 300/1080 ≈ 0.28
                        // dragged, under 0.35, so out[0] is 300 and the current page returns to 0.
                        int xWithWidth = x - width;
                        float percentage = 1.f - (float)Math.abs(xWithWidth) / Math.abs(width);
                        if (snapSuppressed || percentage > 0.35f) {
                            out[0] = xWithWidth;
                        } else {
                            out[0] = x;
                        }
                    } else if (isDraggingDown()) {
                        // deltaY is the extra height the down page reaches beyond the current
                        // page's last row. Example: deltaY 1200, y -100 gives yWithDelta 1100 and
                        // about 0.08 dragged, so it snaps back by -100.
                        int deltaY =
                                pages.get(1).getLastViewBottom() - pages.get(0).getLastViewBottom();
                        int y = (int) targetView.getY();
                        int yWithDelta = y + deltaY;
                        float percentage = 1.f - (float)Math.abs(yWithDelta) / Math.abs(deltaY);
                        // Vertical snapping has three bands: a gesture scroll commits, under 15%
                        // dragged returns, over 90% completes, and anything between adds no
                        // distance.
                        if (snapSuppressed) {
                            out[1] = yWithDelta;
                        } else if (percentage < 0.15f) {
                            out[1] = y;
                        } else if (percentage > 0.9f) {
                            out[1] = yWithDelta;
                        }
                    } else if (isDraggingUp()) {
                        // The up distance comes from the up page's row count times weekHeight
                        // rather than from view positions as in the down case.
                        int deltaY = pages.get(2).views.size() * weekHeight;
                        int y = (int) targetView.getY();
                        int yWithDelta = y - deltaY;
                        float percentage = 1.f - (float)Math.abs(yWithDelta) / Math.abs(deltaY);
                        if (snapSuppressed) {
                            out[1] = yWithDelta;
                        } else if (percentage < 0.15f) {
                            out[1] = y;
                        } else if (percentage > 0.9f){
                            out[1] = yWithDelta;
                        }
                    }
                    // A gesture scroll suppresses the threshold for exactly one snap calculation.
                    if (snapSuppressed) {
                        snapSuppressed = false;
                    }
                }
                return out;
            }

            @Override
            public View findSnapView(RecyclerView.LayoutManager layoutManager) {
                Preconditions.checkNotNull(layoutManager);
                // Needs at least one view in the current page; the snap distances are always
                // measured from this row.
                return pages.get(0).views.get(0);
            }

            @Override
            public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
                Preconditions.checkNotNull(layoutManager);

                // Only a forward horizontal drag names a target, the next page's first adapter
                // position; any other state returns -1, meaning no position.
                return isDraggingNext() ? pages.get(3).positions.get(0) : -1;
            }
        }.attachToRecyclerView(recyclerView);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LogUtils.debug(LOG_TAG, "onScrollStateChanged newState=%d", newState);

                // On idle, the first neighbour found exactly in place with the matching drag
                // direction is settled; the down page counts as in place when its last row's
                // bottom equals the view height.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (isDraggingDown() && pages.get(1).getLastViewBottom() == getHeight()) {
                        onPageSettled(1);
                    } else if (isDraggingUp() && pages.get(2).getFirstViewTop() == 0) {
                        onPageSettled(2);
                    } else if (isDraggingNext() && pages.get(3).getFirstViewLeft() == 0) {
                        onPageSettled(3);
                    } else if (isDraggingPrevious()  && pages.get(4).getFirstViewLeft() == 0) {
                        onPageSettled(4);
                    } else if (totalDx == 0 && totalDy == 0){
                        onPageSettled(0);
                    } else {
                        // A drag that stopped between pages unlocks selection on the current, down
                        // and up rows without rotating pages.
                        for (GridMonthWeekView gridWeekView : getAllViews()) {
                            gridWeekView.setSelectLocked(false);
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only after the latch has brought a page fully into place and while scrolling is
                // unlocked; pages are checked in the order next, down, previous, up, and the first
                // in place is reported.
                if (settleDirection != 0 && !scrollLocked) {
                    if (pages.get(3).getFirstViewLeft() == 0) {
                        onPageSettling(3);
                    } else if (pages.get(1).getLastViewBottom() == getHeight()) {
                        onPageSettling(1);
                    } else if (pages.get(4).getFirstViewLeft() == 0) {
                        onPageSettling(4);
                    } else if (pages.get(2).getFirstViewTop() == 0) {
                        onPageSettling(2);
                    }
                }
            }
        });

        // Turns finger drags into smooth scrolls scaled by how long the finger has been down, so a
        // longer gesture moves further.
        gestureDetector = new GestureDetectorCompat(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener(){

            private long lastDownTime = 0;
            private int lastScrollAmount;

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                Preconditions.checkNotNull(e2);
                if (e1 != null) {
                    long currentDownTime = e2.getDownTime();
                    int scrollAmount;
                    // Example: 200ms after the down event scale is 10, so a vertical step of 4px
                    // becomes 10*4*5 = 200px, while a horizontal step of 4px becomes 40px.
                    float scale = 0.05f * (e2.getEventTime() - currentDownTime);
                    if (Math.abs(distanceX) < Math.abs(distanceY)) {
                        scrollAmount = (int) (scale * distanceY * 5.f);


                        // Don't let the 2nd finger decelarete the scroll movement
                        if ((currentDownTime == lastDownTime)
                                && Math.abs(scrollAmount) < Math.abs(lastScrollAmount)) {
                            scrollAmount = lastScrollAmount;
                        }
                        recyclerView.smoothScrollBy(0, scrollAmount);
                    } else {
                        scrollAmount = (int) (scale * distanceX);

                        // Don't let the 2nd finger decelarete the scroll movement
                        if ((currentDownTime == lastDownTime)
                                && Math.abs(scrollAmount) < Math.abs(lastScrollAmount)) {
                            scrollAmount = lastScrollAmount;
                        }
                        recyclerView.smoothScrollBy(scrollAmount, 0);
                    }
                    lastDownTime = currentDownTime;
                    lastScrollAmount = scrollAmount;

                    // The smooth scroll ends in a snap, and this makes that snap commit to the
                    // neighbouring page.
                    snapSuppressed=true;
                }
                // Returning false leaves the event unconsumed by the detector.
                return false;
            }
        });

        this.recyclerView = recyclerView;
        this.weeksPerPage = 6;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        LogUtils.debug(LOG_TAG, "generateDefaultLayoutParams");
        return new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                weekHeight);
    }

    /**
     * Searches the current, down and up rows, in that order, for the one holding date, then smooth
     * scrolls to a position chosen from it; if no row holds the date nothing happens.
     */
    public void scrollToDate(DateKey date) {
        Preconditions.checkNotNull(date);
        List<GridMonthWeekView> allViews = getAllViews();
        List<Integer> allPositions = getAllPositions();
        int index = 0;
        for (GridMonthWeekView gridMonthWeekView : allViews) {
            AbstractDateView dayView = gridMonthWeekView.getDayView(date);
            if (dayView == null) {
                index++;
                continue;
            }
            int positionToScrollTo;
            // In month mode the target is one row earlier: a selected day in the first current row
            // leads to the up page's last position, and a later row leads to the position listed
            // before it; in week mode the row's own position is used.
            if (pivotMonth != -1 && index == 0 && dayView.isSelected()) {
                List<Integer> previousMonthPositions = pages.get(2).positions;
                positionToScrollTo =
                        previousMonthPositions.get(previousMonthPositions.size() - 1);
            } else if (pivotMonth != -1 && index > 0) {
                positionToScrollTo = allPositions.get(index - 1);
            } else {
                positionToScrollTo = allPositions.get(index);
            }
            smoothScrollToPosition(recyclerView, recyclerState, positionToScrollTo);
            break;
        }
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // The position is looked up among the current, down and up pages' positions, so it must be
        // one of them; the recyclerView and state arguments are not used.
        LogUtils.debug(LOG_TAG, "smoothScrollToPosition");
        final List<GridMonthWeekView> newViews = getAllViews();
        final List<Integer> positions = getAllPositions();
        int index = positions.indexOf(position);
        final GridMonthWeekView weekView = newViews.get(index);
        scrollToWeekView(weekView);
    }

    @Override
    public void scrollToPosition(int position) {
        scrollToPositionInMonth(position, -1);
    }

    /**
     * Sets the anchor position and pivot month, picks the row count for month mode, and requests a
     * layout that rebuilds the plan and rebinds pages around them.
     */
    public void scrollToPositionInMonth(int position, int monthOfYear) {
        LogUtils.debug(LOG_TAG, "scrollToPosition position=%d month=%d", position, monthOfYear);
        currentPosition = position;
        this.pivotMonth = monthOfYear;
        if (monthOfYear != -1) {
            // Requires the list's adapter to be a GridWeekAdapter and its context to be a
            // HomeActivityDeprecated, since both are cast directly.
            GridWeekAdapter adapter = ((GridWeekAdapter) recyclerView.getAdapter());
            GridCommonData gridCommonData = adapter.getCommonData();
            HomeActivityDeprecated activity = (HomeActivityDeprecated) recyclerView.getContext();
            weeksPerPage = gridCommonData.getWeekCountPortraitPickerClosed();
            boolean isLandscape = false;
            if (activity != null) {
                // Landscape counts only on non-tablets, when the screen is not portrait or is in
                // multi-window mode; tablets use the picker-open or picker-closed count.
                isLandscape = !ViewUtils.isTablet(activity) && !(ViewUtils.isPortrait(activity) && !ViewUtils.isInMultiWindowMode(activity));
                if (isLandscape) {
                    weeksPerPage = gridCommonData.getWeekCountLandscape();
                } else if (activity.isNavigatorOpen()) {
                    weeksPerPage = gridCommonData.getWeekCountPortraitPickerOpen();
                }
            }
        }
        requestLayout();
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        super.onMeasure(recycler, state, widthSpec, heightSpec);
        updateInternalState(recycler, state);
        LogUtils.debug(LOG_TAG, "onMeasure widthSize=%d widthMode=%d heightSize=%d heightMode=%d",
                View.MeasureSpec.getSize(widthSpec), View.MeasureSpec.getMode(widthSpec),
                View.MeasureSpec.getSize(heightSpec), View.MeasureSpec.getMode(heightSpec));
        scrollLocked = false;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        updateInternalState(recycler, state);
        LogUtils.debug(LOG_TAG, "onLayoutChildren");
        bindPages();
        measureAndLayoutPages();
        notifyPagesChanged(getAllViews());
        if (notifyOnSettled) {
            notifyOnSettled = false;
            if (pageListener != null) {
                pageListener.onSettled();
            }
        }
        scrollLatch.reset();
        totalDx = 0;
        totalDy = 0;
    }

    @Override
    public boolean canScrollHorizontally() {
        LogUtils.debug(LOG_TAG, "canScrollHorizontally");
        return !scrollLocked;
    }

    @Override
    public boolean canScrollVertically() {
        LogUtils.debug(LOG_TAG, "canScrollVertically");
        return !scrollLocked;
    }


    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // The RecyclerView gets back the full dx unless the latch reports true, in which case 0 is
        // returned; the actual child movement happens in the latch hooks.
        updateInternalState(recycler, state);
        int allowScrollBy = dx;
        if (scrollLatch.requestHorizontalScroll(recycler, state, dx)) {
            allowScrollBy = 0;
        }

        LogUtils.debug(LOG_TAG, "scrollHorizontallyBy dx=%d allowScrollBy=%d", dx, allowScrollBy);
        return allowScrollBy;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        updateInternalState(recycler, state);
        int allowScrollBy = dy;
        if (scrollLatch.requestVerticalScroll(recycler, state, dy)) {
            allowScrollBy = 0;
        }

        LogUtils.debug(LOG_TAG, "scrollVerticallyBy dy=%d allowScrollBy=%d", dy, allowScrollBy);
        return allowScrollBy;
    }

    /**
     * Every event feeds the gesture detector, and it always reports the event as handled.
     */
    public boolean handleTouchEvent(MotionEvent event){
        Preconditions.checkNotNull(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Changing the row count alters row height and forces a new plan on the next layout.
     */
    public void setWeeksPerPage(int weeksPerPage) {
        this.weeksPerPage = weeksPerPage;
        requestLayout();
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    public int getPivotMonth(){
        return pivotMonth;
    }

    /**
     * Reports only the latch's vertical state.
     */
    public boolean isScrollLatched() {
        return scrollLatch.isVerticalLatched();
    }

    /**
     * Scrolls vertically toward the up page for a negative direction or the down page otherwise.
     * It does nothing before the first layout or while locked, and it locks scrolling until a
     * measure pass or a settle on the current page.
     */
    protected void startSettle(int direction) {
        if (recycler == null || recyclerState == null) {
            return;
        }
        if (!canScrollVertically()) {
            return;
        }

        int targetSettleY;
        if (direction < 0) {
            // The neighbour's first row top is the vertical distance that page still is from the
            // view's top edge.
            targetSettleY = pages.get(2).views.get(0).getTop();
        } else {
            targetSettleY = pages.get(1).views.get(0).getTop();
        }

        this.settleOffset = direction;
        scrollLocked = true;

        // Passed as a dy, so the move goes through the latch and its clamping like a drag.
        scrollVerticallyBy(targetSettleY, recycler, recyclerState);
    }

    /**
     * A drag counts only after more than 10px of net movement on the dominant axis, e.g. totalDx
     * 30 with totalDy -12 is a drag to the next page, while totalDx 8 is none.
     */
    protected boolean isDraggingNext() {
        int absTotalDx = Math.abs(totalDx);
        return absTotalDx > 10 && absTotalDx > Math.abs(totalDy) && totalDx > 0;
    }

    protected boolean isDraggingPrevious() {
        int absTotalDx = Math.abs(totalDx);
        return absTotalDx > 10 && absTotalDx > Math.abs(totalDy) && totalDx < 0;
    }

    protected boolean isDraggingDown() {
        int absTotalDy = Math.abs(totalDy);
        return absTotalDy > 10 && absTotalDy > Math.abs(totalDx) && totalDy > 0;
    }

    protected boolean isDraggingUp() {
        int absTotalDy = Math.abs(totalDy);
        return absTotalDy > 10 && absTotalDy > Math.abs(totalDx) && totalDy < 0;
    }


    /**
     * Runs at the start of every measure, layout and scroll call so the stored recycler and state
     * are current and all five page slots exist.
     */
    private void updateInternalState(RecyclerView.Recycler recycler, RecyclerView.State state) {
        Preconditions.checkNotNull(recycler);
        Preconditions.checkNotNull(state);
        this.recycler = recycler;
        this.recyclerState = state;
        int itemCount = getItemCount();
        int stateItemCount = state.getItemCount();
        int childCount = getChildCount();
        int pageCount = pages.size();

        LogUtils.debug(LOG_TAG,
                "updateInternalState itemCount=%d stateItemCount=%d childCount=%d pageCount=%d",
                itemCount, stateItemCount, childCount, pageCount);

        // Each slot is created once with its own key as pagePosition; later they are only moved
        // between keys.
        if (pages.get(0) == null) {
            pages.put(0, new PageState(0));
        }
        if (pages.get(1) == null) {
            pages.put(1, new PageState(1));
        }
        if (pages.get(2) == null) {
            pages.put(2, new PageState(2));
        }
        if (pages.get(3) == null) {
            pages.put(3, new PageState(3));
        }
        if (pages.get(4) == null) {
            pages.put(4, new PageState(4));
        }
    }


    /**
     * Rebuilds the current-week snapshot and the page plan only when their inputs changed, then
     * binds each page's rows from the plan.
     */
    private void bindPages() {
        Preconditions.checkNotNull(recycler);
        long startTime = SystemClock.uptimeMillis();

        LogUtils.debug(LOG_TAG, "bindPages itemCount=%d childCount=%d pageCount=%d", getItemCount(),
                getChildCount(), pages.size());
        // The snapshot reads the first and last dates from a view bound at currentPosition;
        // without one, layout stops here and the pages keep their previous views.
        if (currentWeek == null || currentWeek.position != currentPosition) {
            GridMonthWeekView view = obtainWeekView(currentPosition);
            if (view == null) {
                LogUtils.error(LOG_TAG, "bindPages quitting early because can't get view for "
                        + "current position");
                return;
            }
            currentWeek = new CurrentWeek(view, currentPosition);
            LogUtils.debug(LOG_TAG, "set current week to %s -> %s", currentWeek.firstDate,
                    currentWeek.lastDate);
        }
        // A plan stays valid only for one combination of anchor position, pivot month and rows per
        // page.
        if (pagePlan == null || pagePlan.startPosition != currentPosition || pagePlan.pivotMonth !=
                pivotMonth ||
                pagePlan.weeksPerPage != weeksPerPage) {
            pagePlan = new PagePlan();
        }
        weekHeight = getHeight() / weeksPerPage;

        int i;
        for (i = 0; i < 5; i++) {
            PageState pageState = pages.get(i);
            if (pageState != null)
                pageState.bindViews();
            // The current page at i 0 is always bound; after that the budget may stop the loop and
            // leave the rest for a later pass.
            if (i != 0 && (SystemClock.uptimeMillis() - startTime) > PAGE_SETTLE_TIME_MS) {
                LogUtils.warn(LOG_TAG, "had to quit early stopped at i=%d", i);
                break;
            }
        }
        int bindCount = i + 1;
        LogUtils.debug(LOG_TAG, "bound %d pages in %dms, new childCount=%d", bindCount,
                (SystemClock.uptimeMillis() - startTime), getChildCount());
    }

    private void measureAndLayoutPages() {
        LogUtils.debug(LOG_TAG, "measureAndLayoutPages pageCount=%d", pages.size());
        // Bounds come first because each page lays its rows from its drawBounds.
        for (int i = 0; i < 5; i++) {
            PageState pageState = pages.get(i);
            if (pageState != null) {
                pageState.updateDrawBounds();
                pageState.measureAndLayoutViews();
            }
        }
    }

    /**
     * Prefers the first scrap view, rebound to the position, over asking the recycler for one;
     * returns null when the recycler does not have the position yet, and callers skip such rows.
     */
    private GridMonthWeekView obtainWeekView(int position) {
        Preconditions.checkNotNull(recycler);
        LogUtils.debug(LOG_TAG, "getViewForPosition position=%d", position);
        List<RecyclerView.ViewHolder> cachedHolders = recycler.getScrapList();
        GridMonthWeekView gridMonthWeekView;
        if (!cachedHolders.isEmpty()) {
            View cachedView = cachedHolders.get(0).itemView;
            recycler.bindViewToPosition(cachedView, position);
            gridMonthWeekView = (GridMonthWeekView) cachedView;
        } else {
            try {
                gridMonthWeekView = (GridMonthWeekView) recycler.getViewForPosition(position);
            } catch (IndexOutOfBoundsException e) {
                LogUtils.errorWithThrowable(LOG_TAG, e, "Recycler doesn't have this position yet: " +
                        "%d", position);
                gridMonthWeekView = null;
            }
        }

        return gridMonthWeekView;
    }

    /**
     * Reports to the listener which rows are coming into view as a page reaches its place, and may
     * lock scrolling once a page edge sits on the view's edge.
     */
    private void onPageSettling(final int settlingPagePosition) {
        com.google.common.base.Preconditions.checkArgument(settlingPagePosition > 0 && settlingPagePosition < 5);
        LogUtils.debug(LOG_TAG, "onPageSettling settlingPagePosition=%d", settlingPagePosition);

        settling = true;

        final PageState currentPage = pages.get(0);
        PageState downwardPage = pages.get(1);
        PageState upwardPage = pages.get(2);

        final Rect currentBounds = currentPage.drawBounds;
        // Edge cases: the current page's right edge at its left bound or its left edge at its
        // right bound after a full horizontal move, the down page's bottom at the current page's
        // bottom, or the up page's top at 0.
        if (currentPage.getFirstViewRight() == currentBounds.left
                || currentPage.getFirstViewLeft() == currentBounds.right
                || downwardPage.getLastViewBottom() == currentBounds.bottom
                || upwardPage.getFirstViewTop() == 0) {
            // The lock is applied on the next frame and only if settleDirection is still set then,
            // since a settle in between resets it to 0.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (settleDirection != 0)
                        scrollLocked = true;
                }
            });

        }

        int currentWeeksCount = currentPage.positions.size();
        List<GridMonthWeekView> currentViews = currentPage.views;
        List<GridMonthWeekView> views;

        if (settlingPagePosition == PAGE_DOWN) {
            // Example: current page 6 rows, down page 5 rows gives deltaWeeks 1, so the listener
            // receives the current page's last row, then the five down rows, then the up rows.
            int deltaWeeks = currentWeeksCount - downwardPage.positions.size();
            views = new ArrayList<>(pages.get(PAGE_DOWN).views);
            for (int i = 0; i < deltaWeeks; i++) {
                views.add(i, currentViews.get(currentWeeksCount - deltaWeeks + i));
            }
            views.addAll(pages.get(2).views);
        } else if (settlingPagePosition == PAGE_UP) {
            views = new ArrayList<>(pages.get(PAGE_UP).views);
            views.addAll(pages.get(0).views);
            views.addAll(pages.get(PAGE_DOWN).views);
        } else {
            // Horizontal pages pass their own list directly rather than a copy.
            views = pages.get(settlingPagePosition).views;
        }
        notifyPagesChanged(views);
    }

    /**
     * Makes the page that reached its place the new current page by swapping slots, recycles the
     * pages that no longer fit, and resets drag and settle state.
     */
    private void onPageSettled(final int settledPagePosition) {
        com.google.common.base.Preconditions.checkArgument(settledPagePosition >= 0 && settledPagePosition < 5);
        settling = false;
        LogUtils.debug(LOG_TAG, "onPageSettled settledPagePosition=%d", settledPagePosition);
        PageState currentPage = pages.get(0);
        PageState settledPage = pages.get(settledPagePosition);

        if (settledPagePosition == 0) {
            scrollLocked = false;
            // Settling on the current page releases the lock and, after startSettle, follows with
            // a horizontal smooth scroll by the previous page's left edge or the next page's right
            // edge.
            if (settleOffset < 0) {
                final int pageLocation = pages.get(PAGE_PREVIOUS).getFirstViewLeft();
                recyclerView.smoothScrollBy(pageLocation, 0);
            } else if (settleOffset > 0) {
                final int pageLocation = pages.get(PAGE_NEXT).getFirstViewRight();
                recyclerView.smoothScrollBy(pageLocation, 0);

            }
        } else if (settledPagePosition == PAGE_NEXT || settledPagePosition == PAGE_PREVIOUS) {
            // Slot and pagePosition are changed together because binding and bounds use
            // pagePosition to find the page's plan and placement.
            settledPage.pagePosition = 0;
            pages.put(0, settledPage);

            if (settledPagePosition == PAGE_NEXT) {
                PageState previousPage = pages.get(PAGE_PREVIOUS);
                previousPage.pagePosition = PAGE_NEXT;
                pages.put(PAGE_NEXT, previousPage);
                currentPage.pagePosition = PAGE_PREVIOUS;
                pages.put(PAGE_PREVIOUS, currentPage);
                // The old opposite page becomes the new far side and is emptied so the next layout
                // binds it from the new plan, while the old current page keeps its rows as the
                // page just passed.
                previousPage.recycleViews();
            } else {
                PageState nextPage = pages.get(PAGE_NEXT);
                nextPage.pagePosition = PAGE_PREVIOUS;
                pages.put(PAGE_PREVIOUS, nextPage);
                currentPage.pagePosition = PAGE_NEXT;
                pages.put(PAGE_NEXT, currentPage);
                nextPage.recycleViews();
            }
            // Up and down neighbours are emptied too, since they belonged to the old current page.
            pages.get(1).recycleViews();
            pages.get(2).recycleViews();

            // The new month is read from the first row's last date, because that row may begin in
            // the previous month.
            if (pivotMonth != -1) {
                int firstPosition = settledPage.positions.get(0);
                GridMonthWeekView firstViewOfMonth = settledPage.views.get(0);
                int settledMonth = firstViewOfMonth.getLastLogicalDate().getMonth();
                scrollToPositionInMonth(firstPosition, settledMonth);
            } else {
                scrollToPosition(settledPage.positions.get(0));
            }

        } else if (settledPagePosition == PAGE_DOWN || settledPagePosition == PAGE_UP) {
            if (pivotMonth != -1) {
                int currentWeeksCount = currentPage.positions.size();
                int settledWeeksCount = settledPage.positions.size();

                // In month mode the down page may hold fewer rows than the current page; the
                // current page's trailing extra rows move onto the settled page. Example: current
                // 98–103 and down 104–108 leave the settled page as 103–108.
                int deltaWeeks = currentWeeksCount - settledWeeksCount;
                if (settledPagePosition == PAGE_DOWN) {
                    // removing shifts the remaining weeks down, so the index stays the same
                    for (int i = 0; i < deltaWeeks; i++) {
                        settledPage.positions.add(i, currentPage.positions.remove(currentWeeksCount - deltaWeeks));
                        settledPage.views.add(i, currentPage.views.remove(currentWeeksCount - deltaWeeks));
                        settledPage.pagePosition = 0;
                        pages.put(0, settledPage);
                        currentPage.pagePosition = 1;
                        pages.put(PAGE_DOWN, currentPage);
                    }
                } else {
                    // Going up, the current page's leading extra rows move to the end of the up
                    // page instead.
                    for (int i = 0; i < deltaWeeks; i++) {
                        settledPage.positions.add(currentPage.positions.remove(0));
                        settledPage.views.add(currentPage.views.remove(0));
                        settledPage.pagePosition = 0;
                        pages.put(0, settledPage);
                        currentPage.pagePosition = PAGE_UP;
                        pages.put(PAGE_UP, currentPage);
                    }
                }
            } else {
                // In week mode the three vertical slots rotate like the horizontal ones, with the
                // old far page becoming the new opposite page.
                settledPage.pagePosition = 0;
                pages.put(0, settledPage);

                if (settledPagePosition == PAGE_DOWN) {
                    PageState previousPage = pages.get(PAGE_UP);
                    previousPage.pagePosition = PAGE_DOWN;
                    pages.put(PAGE_DOWN, previousPage);
                    currentPage.pagePosition = PAGE_UP;
                    pages.put(PAGE_UP, currentPage);
                } else {
                    PageState nextPage = pages.get(PAGE_DOWN);
                    nextPage.pagePosition = PAGE_UP;
                    pages.put(PAGE_UP, nextPage);
                    currentPage.pagePosition = PAGE_DOWN;
                    pages.put(PAGE_DOWN, currentPage);
                }
            }
            // Horizontal neighbours are built from the old current page, so they are emptied for
            // rebinding.
            pages.get(3).recycleViews();
            pages.get(4).recycleViews();
            if (pivotMonth != -1) {
                int firstPosition = settledPage.positions.get(0);
                GridMonthWeekView firstViewOfMonth = settledPage.views.get(0);
                int settledMonth = firstViewOfMonth.getLastLogicalDate().getMonth();
                scrollToPositionInMonth(firstPosition, settledMonth);
            } else {
                scrollToPosition(settledPage.positions.get(0));
            }
        }

        // Dragging starts fresh from the new layout and settleDirection is back to 0, which stops
        // onScrolled from reporting further settling.
        scrollLatch.reset();
        settleOffset = 0;
        totalDx = 0;
        totalDy = 0;
        settleDirection = 0;
    }

    private void notifyPagesChanged(List<GridMonthWeekView> views) {
        // Requires a non-null list; without a listener the views are dropped.
        Preconditions.checkNotNull(views);
        if (pageListener != null) {
            pageListener.onPagesChanged(views);
        }
    }

    /**
     * While pendingScrollDate is set, the snap helper adds no distance. This retries every 150ms
     * until the week's top reaches 0 or the down page's bottom reaches the view's bottom, where
     * the latch stops. A newer call replaces pendingScrollDate, and runnables from
     * older calls then do nothing.
     */
    private void scrollToWeekView(final GridMonthWeekView weekView) {
        Preconditions.checkNotNull(weekView);
        pendingScrollDate = weekView.getFirstLogicalDate();
        // Scrolling by the row's current top aims to bring that row to y 0, subject to the latch's
        // clamping.
        recyclerView.smoothScrollBy(0, weekView.getTop());
        recyclerView.postDelayed(new Runnable() {
            // Captured when the runnable is created, after pendingScrollDate was set for this
            // call, so it identifies this request.
            private DateKey requestedDate = pendingScrollDate;
            @Override
            public void run() {
                int top = weekView.getTop();
                if (requestedDate.equals(pendingScrollDate)) {
                    // The down page's bottom meeting the view's bottom counts as done too, because
                    // the latch will move no further down.
                    if (top != 0 && pages.get(PAGE_DOWN).getLastViewBottom() != getHeight()) {
                        scrollToWeekView(weekView);
                    } else {
                        pendingScrollDate = null;
                        // If a page is mid-settle, onSettled is held until the next layout so it
                        // follows the page rotation.
                        if (settling) {
                            notifyOnSettled = true;
                        } else if (pageListener != null) {
                            pageListener.onSettled();
                        }
                    }
                }
            }
        }, 150);
    }

    /**
     * Order is current, down, up, which is not screen order; scrollToDate and
     * smoothScrollToPosition rely on getAllPositions using the same order so an index matches a
     * view.
     */
    private List<GridMonthWeekView> getAllViews() {

        List<GridMonthWeekView> allViews = new ArrayList<GridMonthWeekView>(pages.get(0).views);
        allViews.addAll(pages.get(1).views);
        allViews.addAll(pages.get(2).views);
        return allViews;
    }
    /**
     * Holds one entry per position; a row whose view could not be obtained appears here but not in
     * getAllViews, which shifts indices.
     */
    private List<Integer> getAllPositions() {
        List<Integer> allPositions = new ArrayList<>(pages.get(0).positions);
        allPositions.addAll(pages.get(1).positions);
        allPositions.addAll(pages.get(2).positions);
        return allPositions;
    }

    /**
     * Adapter positions for each of the five slots, worked out once for one anchor position, pivot
     * month and row count.
     */
    private class PagePlan {
        public final SparseArray<List<Integer>> plans = new SparseArray<>(5);
        public final int startPosition;
        public final int pivotMonth;
        public final int weeksPerPage;

        /**
         * Requires currentWeek; its first and last dates decide which calendar month is measured,
         * and a pivot month must match one of them.
         */
        public PagePlan() {
            Preconditions.checkNotNull(currentWeek);
            this.startPosition = currentPosition;
            this.pivotMonth = GridWeekLayoutManager.this.pivotMonth;
            this.weeksPerPage = GridWeekLayoutManager.this.weeksPerPage;
            Context context = recyclerView.getContext();
            DateKey dateKeyForFirstDateOfFirstWeek = currentWeek.firstDate;
            DateKey dateKeyForLastDateOfLastWeek = currentWeek.lastDate;
            int firstMonth = dateKeyForFirstDateOfFirstWeek.getMonth();
            int lastMonth = dateKeyForLastDateOfLastWeek.getMonth();

            com.google.common.base.Preconditions.checkArgument(pivotMonth == -1 || pivotMonth == firstMonth || pivotMonth == lastMonth);
            Calendar calendar;
            // Week mode, with pivotMonth -1, always takes the week's last date.
            if (pivotMonth == firstMonth) {
                calendar = UserTimezone.calendarForDateKey(context, dateKeyForFirstDateOfFirstWeek);
            } else {
                calendar = UserTimezone.calendarForDateKey(context, dateKeyForLastDateOfLastWeek);
            }

            boolean isPivoted = pivotMonth != -1;
            // Row counts come from Calendar.WEEK_OF_MONTH in the user's time zone; the two month
            // steps that follow read the next and previous months, and the later +1 returns to the
            // pivot month.
            int weeksInPivotMonth = calendar.getActualMaximum(Calendar.WEEK_OF_MONTH);
            int pivotWeekNumber = calendar.get(Calendar.WEEK_OF_MONTH);
            calendar.add(Calendar.MONTH, 1);
            int weeksInNextMonth = calendar.getActualMaximum(Calendar.WEEK_OF_MONTH);
            calendar.add(Calendar.MONTH, -2);
            int weeksInPreviousMonth = calendar.getActualMaximum(Calendar.WEEK_OF_MONTH);

            calendar.add(Calendar.MONTH, 1);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            // The logical weeks holding the 1st and last day of the pivot month tell whether its
            // first or last row is shared with a neighbouring month.
            DateKey firstDateOfFirstWeek = (DateKey) GridMonthWeekView
                    .getLogicalWeekDefault(context, new DateKey(calendar)).first;
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            DateKey lastDateOfLastWeek = (DateKey) GridMonthWeekView
                    .getLogicalWeekDefault(context, new DateKey(calendar)).second;
            boolean firstWeekPadded = firstDateOfFirstWeek.getMonth() != pivotMonth;
            boolean lastWeekPadded = lastDateOfLastWeek.getMonth() != pivotMonth;

            LogUtils.debug(LOG_TAG, "creating new PagePlan with pivotPosition=%d "
                            + "pivotMonth=%d"
                            + " weeksPerPage=%d pivotWeekNumber=%d weeksInPivotMonth=%d "
                            + "weeksInNextMonth=%d weeksInPreviousMonth=%d firstDateOfFirstWeek=%s "
                            + "lastDateOfLastWeek=%s", startPosition, pivotMonth,
                    this.weeksPerPage,
                    pivotWeekNumber, weeksInPivotMonth, weeksInNextMonth, weeksInPreviousMonth,
                    firstDateOfFirstWeek, lastDateOfLastWeek);

            // In month mode the page starts at the month's first row: anchor 100 in week 3 gives
            // top position 98.
            int currentPageTopPosition = isPivoted ? startPosition - pivotWeekNumber + 1 :
                    startPosition;
            LogUtils.debug(LOG_TAG, "create current page topPosition=%d weeksInPage=%d",
                    currentPageTopPosition, this.weeksPerPage);
            List<Integer> currentPositionsList = new ArrayList<>(this.weeksPerPage);
            fillPositions(currentPositionsList, currentPageTopPosition, this.weeksPerPage);
            plans.put(0, currentPositionsList);

            int downPageTopPosition = currentPageTopPosition + this.weeksPerPage;
            // In month mode the down page holds the pivot month's row count, minus one when its
            // last row is shared with the next month; in week mode it is a full page.
            int weeksInDownPage = isPivoted ?
                    lastWeekPadded ? weeksInPivotMonth - 1 : weeksInPivotMonth
                    : this.weeksPerPage;

            LogUtils.debug(LOG_TAG, "create downward page topPosition=%d weeksInPage=%d",
                    downPageTopPosition, weeksInDownPage);
            List<Integer> downPositionList = new ArrayList<>(weeksInDownPage);
            fillPositions(downPositionList, downPageTopPosition, weeksInDownPage);
            plans.put(1, downPositionList);

            // The up page ends just before the current top. Example: previous month of 5 rows with
            // a shared first row starts at top-4 and holds 4 rows, so the shared row appears only
            // once.
            int upPageTopPosition = isPivoted ?
                    firstWeekPadded ?
                            currentPageTopPosition - weeksInPreviousMonth + 1 :
                            currentPageTopPosition - weeksInPreviousMonth
                    : currentPageTopPosition - this.weeksPerPage;
            int weeksInUpPage = isPivoted ?
                    firstWeekPadded ? weeksInPreviousMonth - 1 : weeksInPreviousMonth
                    : this.weeksPerPage;

            LogUtils.debug(LOG_TAG, "create upward page topPosition=%d weeksInPage=%d",
                    upPageTopPosition, weeksInUpPage);
            List<Integer> upPositionsList = new ArrayList<>(weeksInUpPage);
            fillPositions(upPositionsList, upPageTopPosition, weeksInUpPage);
            plans.put(2, upPositionsList);

            // Example: a 5-row pivot month whose last row is shared gives top+4, so the next page
            // begins with the row holding the next month's 1st.
            int forwardPageTopPosition =
                    isPivoted ?
                            lastWeekPadded ?
                                    currentPageTopPosition + weeksInPivotMonth - 1 :
                                    currentPageTopPosition + weeksInPivotMonth :
                            currentPageTopPosition + this.weeksPerPage;
            // Horizontal pages always hold a full page of rows, unlike the vertical ones.
            int weeksInForwardPage = this.weeksPerPage;

            LogUtils.debug(LOG_TAG, "create forward page topPosition=%d weeksInPage=%d",
                    forwardPageTopPosition, weeksInForwardPage);
            List<Integer> forwardPositionList = new ArrayList<>(weeksInForwardPage);
            fillPositions(forwardPositionList, forwardPageTopPosition, weeksInForwardPage);
            plans.put(3, forwardPositionList);

            // The previous page starts where the up page does but holds a full page.
            int backwardPageTopPosition =
                    isPivoted ?
                            firstWeekPadded ?
                                    currentPageTopPosition - weeksInPreviousMonth + 1 :
                                    currentPageTopPosition - weeksInPreviousMonth :
                            currentPageTopPosition - this.weeksPerPage;
            int weeksInBackwardPage = this.weeksPerPage;

            LogUtils.debug(LOG_TAG, "create backward page topPosition=%d weeksInPage=%d",
                    backwardPageTopPosition, weeksInBackwardPage);
            List<Integer> backwardPositionList = new ArrayList<>(weeksInBackwardPage);
            fillPositions(backwardPositionList, backwardPageTopPosition, weeksInBackwardPage);
            plans.put(4, backwardPositionList);
        }

        /**
         * Fills an empty list with weeksCount consecutive positions from topPosition; a count of 0
         * or less adds nothing.
         */
        private void fillPositions(List<Integer> positions, int topPosition, int weeksCount) {
            Preconditions.checkNotNull(positions);
            com.google.common.base.Preconditions.checkArgument(positions.isEmpty());
            int positionAtWeek = topPosition;
            for (int i = 0; i < weeksCount; i++) {
                positions.add(positionAtWeek++);
            }
        }
    }


    /**
     * Snapshot of the anchor week's first and last logical dates, replaced when the anchor
     * position changes.
     */
    private static class CurrentWeek {
        public final DateKey firstDate;
        public final DateKey lastDate;
        public final int position;

        public CurrentWeek(GridMonthWeekView view, int position) {
            this.firstDate = view.getFirstLogicalDate();
            this.lastDate = view.getLastLogicalDate();
            this.position = position;
        }
    }

    /**
     * One page's rows: adapter positions, the bound week views in the same order, and the
     * rectangle they are laid into.
     */
    private class PageState {

        /**
         * The slot key this page currently sits in; it must match its key in pages, since it
         * selects both the plan entry and the placement.
         */
        public int pagePosition;
        private final List<GridMonthWeekView> views = new ArrayList<>(6);
        private final Rect drawBounds = new Rect();
        /**
         * Replaced by the plan's own list when rebinding, so later edits to positions also change
         * that list.
         */
        private List<Integer> positions = new ArrayList<>(6);

        public PageState(int pagePosition) {
            this.pagePosition = pagePosition;
        }

        /**
         * Rebinds only when the plan's positions differ from the ones last bound; a missing plan
         * entry leaves the page as it is.
         */
        public void bindViews() {
            Preconditions.checkNotNull(pagePlan);
            Preconditions.checkNotNull(recycler);

            LogUtils.debug(LOG_TAG, "bindViews for page pagePosition=%d", pagePosition);
            List<Integer> positionsForPage = pagePlan.plans.get(pagePosition);
            if (positionsForPage == null) {
                LogUtils.warn(LOG_TAG, "no plan for this page");
                return;
            }
            // A page emptied by recycleViews keeps its old positions, so it is refilled only if
            // the plan for its slot asks for different ones.
            boolean needToRebind = !positionsForPage.equals(positions);
            if (needToRebind) {
                LogUtils.debug(LOG_TAG, "need to rebind this page");
                for (GridMonthWeekView gridWeekView : views) {
                    removeAndRecycleView(gridWeekView, recycler);
                }

                positions = positionsForPage;
                views.clear();
                for (Integer position : positions) {
                    GridMonthWeekView weekView = obtainWeekView(position);
                    if (weekView != null) {
                        // Rows that can't be obtained are skipped, so views can be shorter than
                        // positions.
                        weekView.setMonthMode(pivotMonth != -1);
                        views.add(weekView);
                        addView(weekView);
                    }
                }
            }
        }

        /**
         * Places the page beside the view: example width 1080, height 1200, 6 rows per page and 5
         * views give 200px rows and a 1000px page, so the up page spans -1000 to 0 and the down
         * page 1200 to 2200.
         */
        public void updateDrawBounds() {
            final int viewCount = views.size();
            final int width = getWidth();
            final int height = getHeight();
            final int viewHeight = height / weeksPerPage;
            final int pageHeight = viewHeight * viewCount;

            LogUtils.debug(LOG_TAG, "updateDrawBounds for page pagePosition=%d viewCount=%d "
                            + "width=%d height=%d weekHeight=%d pageHeight=%d", pagePosition, viewCount,
                    width, height, viewHeight, pageHeight);
            switch (pagePosition) {
                case PAGE_NEXT:
                    drawBounds.left = width;
                    drawBounds.top = 0;
                    drawBounds.right = width * 2;
                    drawBounds.bottom = pageHeight;
                    break;
                case PAGE_PREVIOUS:
                    drawBounds.left = -width;
                    drawBounds.top = 0;
                    drawBounds.right = 0;
                    drawBounds.bottom = pageHeight;
                    break;
                case PAGE_DOWN:
                    drawBounds.left = 0;
                    drawBounds.top = height;
                    drawBounds.right = width;
                    drawBounds.bottom = height + pageHeight;
                    break;
                case PAGE_UP:
                    drawBounds.left = 0;
                    drawBounds.top = -pageHeight;
                    drawBounds.right = width;
                    drawBounds.bottom = 0;
                    break;
                default:
                    drawBounds.left = 0;
                    drawBounds.top = 0;
                    drawBounds.right = width;
                    drawBounds.bottom = pageHeight;
                    break;
            }
        }

        /**
         * Measures each row to the full width and one row's height, then stacks the rows from the
         * page's top bound; empty pages and a missing anchor week are skipped.
         */
        public void measureAndLayoutViews() {
            final int availableHeight = getHeight();
            final int viewHeight = availableHeight / weeksPerPage;
            int bottom;

            LogUtils.debug(LOG_TAG, "measureAndLayoutViews for page pagePosition=%d "
                    + "availableHeight=%d viewHeight=%d", pagePosition, availableHeight, viewHeight);
            if (views.isEmpty()) {
                LogUtils.error(LOG_TAG, "no views in this page");
                return;
            }
            if (currentWeek == null) {
                LogUtils.error(LOG_TAG, "current week null");
                return;
            }
            int widthSpec = View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(viewHeight, View.MeasureSpec.EXACTLY);
            boolean currentPage = pagePosition == 0;
            int top = drawBounds.top;
            GridMonthWeekView firstWeekOfPage = views.get(0);
            GridMonthWeekView lastWeekOfPage = views.get(views.size() - 1);
            DateKey highlightDate;

            // The highlighted month date: horizontal pages use their first row's last date, the
            // down page its last row's last date, an up page whose first row spans two months that
            // row's first date, and anything else the anchor week's last date.
            if (pagePosition == PAGE_NEXT || pagePosition == PAGE_PREVIOUS) {
                highlightDate = firstWeekOfPage.getLastLogicalDate();
            } else if (pagePosition == PAGE_DOWN) {
                highlightDate = lastWeekOfPage.getLastLogicalDate();
            } else if (pagePosition == PAGE_UP && firstWeekOfPage.getFirstLogicalDate().getMonth() !=
                    firstWeekOfPage.getLastLogicalDate().getMonth()) {
                highlightDate = firstWeekOfPage.getFirstLogicalDate();
            } else {
                highlightDate = currentWeek.lastDate;
            }

            for (GridMonthWeekView weekView : views) {
                GridWeekAdapter.GridWeekViewHolder viewHolder = (GridWeekAdapter.GridWeekViewHolder)
                        recyclerView.getChildViewHolder(weekView);
                // Week mode keeps state for current, down and up rows; month mode only for the
                // current page.
                boolean saveState = (pivotMonth == -1 && (currentPage || pagePosition == 1 || pagePosition == 2))
                        || (pivotMonth != -1 && currentPage);
                viewHolder.saveStateEnabled = saveState;
                weekView.getData().setMonthPivotDate(highlightDate);
                // Current-page rows get a fresh layout request so the new highlight date takes
                // effect.
                if (currentPage) {
                    weekView.requestLayout();
                }
                weekView.measure(widthSpec, heightSpec);
                bottom = top + viewHeight;
                layoutDecorated(weekView, drawBounds.left, top, drawBounds.right, bottom);
                top = bottom;
            }
        }

        /**
         * Views are cleared but positions are kept.
         */
        public void recycleViews() {
            for (GridMonthWeekView monthWeekView : views) {
                removeAndRecycleView(monthWeekView, recycler);
            }
            views.clear();
        }

        /**
         * An empty page reports 0 for all its edge getters, the same value the settle checks treat
         * as in place.
         */
        public int getFirstViewLeft() {
            return !views.isEmpty() ? views.get(0).getLeft() : 0;
        }

        public int getFirstViewTop() {
            return !views.isEmpty() ? views.get(0).getTop() : 0;
        }

        public int getFirstViewRight() {
            return !views.isEmpty() ? views.get(0).getRight() : 0;
        }

        public int getLastViewBottom() {
            return views.isEmpty() ? 0 : views.get(views.size() - 1).getBottom();
        }

        /**
         * True when every row has instances, and also for an empty page; the latch hooks move
         * nothing toward a page while this is false.
         */
        public boolean isSettled() {
            for (GridMonthWeekView weekView : views) {
                if (!weekView.hasInstances()) {
                    return false;
                }
            }
            return true;
        }
    }

}
