/*
 * Keeps up to five page views in holders keyed by a fixed page position: 0 is the visible page and
 * 1 to 4 are its right, lower, left and upper neighbours, each with page-sized bounds from
 * createBounds. layoutChildren binds the center holder to the manager's current bound position and
 * then places every holder that has a view at that holder's bounds. After a page move,
 * shiftChildren passes views from one holder to another instead of moving the holders, and
 * recycles the view on the side being left behind. The scroll and edge hooks inherited from
 * TwoWayScrollLatch pass the center view and deltas to the layout manager. getHolder creates
 * holders lazily and resetChildren discards them all.
 */
package com.garrobex.calendar.ui.list;

import android.graphics.Rect;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

import com.garrobex.calendar.LogUtils;
import com.garrobex.common.ui.util.Preconditions;

/**
 * Keeps the pages of the schedule view in holders for five page positions:
 * <tt>0 is the current page, 1 the page to the right (forward), 2 the page below (downward),
 * 3 the page to the left (backward) and 4 the page above (upward).</tt>
 */
public class PageRecycler extends TwoWayScrollLatch {

    private static final String TAG = "PageRecycler";

    /**
     * Links one fixed page position and its bounds to whichever view is currently bound, with the
     * adapter position of that view and whether it has been laid out since it was last bound or
     * shifted.
     */
    public static class PageViewHolder {
        private final int pagePosition;
        private View view;
        /**
         * Starts at 0 before any bind, so isBoundTo also checks view and laidOut; without that, a
         * fresh holder would look bound to position 0.
         */
        private int boundPosition;
        /**
         * Cleared by bind and by shiftPageViews, so isBoundTo stays false until layout places the
         * view at this holder's bounds again.
         */
        private boolean laidOut;
        private Rect bounds;

        public PageViewHolder(PageLayoutManager manager, int pagePosition) {
            Preconditions.checkNotNull(manager);
            this.pagePosition = pagePosition;
            // The bounds use the manager's size at creation time; later size changes reach the
            // holder only through PageRecycler.updateBounds.
            updateBounds(manager.getWidth(), manager.getHeight());
            LogUtils.debug(TAG, "Created ViewHolder pagePosition=%d left=%d top=%d right=%d bottom=%d",
                    pagePosition, bounds.left, bounds.top, bounds.right, bounds.bottom);
        }

        public void bindAndLayout(PageLayoutManager manager, RecyclerView.Recycler recycler, int bindPosition) {
            Preconditions.checkNotNull(manager);
            Preconditions.checkNotNull(recycler);
            bind(manager, recycler, bindPosition);
            layout(manager);
        }

        public void bind(PageLayoutManager manager, RecyclerView.Recycler recycler, int bindPosition) {
            Preconditions.checkNotNull(manager);
            Preconditions.checkNotNull(recycler);
            LogUtils.debug(TAG, "ViewHolder.bind pagePosition=%d bindPosition=%d", pagePosition, bindPosition);
            // Returning early keeps the attached view and its laidOut flag, so a repeated bind to
            // the same position costs no recycling.
            if (view != null && this.boundPosition == bindPosition) {
                LogUtils.debug(TAG, "already bound to the correct position");
                return;
            }
            if (view != null) {
                // unbind the view that already exists at this position
                LogUtils.debug(TAG, "recycle the view currently bound to %d", this.boundPosition);
                // The old view goes back to the recycler before a new one is requested, so two
                // views are not left attached for one holder.
                manager.removeAndRecycleView(view, recycler);
            }
            // get a view for the position from the recycler and add it to the layout
            final View v = recycler.getViewForPosition(bindPosition);
            if (v == null) {
                LogUtils.error(TAG, "recycler didn't return view for position %d", bindPosition);
            } else {
                manager.addView(v);
            }
            this.view = v;
            this.boundPosition = bindPosition;
            // The new view has not been measured or placed yet, so isBoundTo reports false until
            // layout runs.
            this.laidOut = false;
        }

        public void layout(PageLayoutManager manager) {
            Preconditions.checkNotNull(manager);
            Preconditions.checkNotNull(view);
            LogUtils.debug(TAG, "ViewHolder.layout pagePosition=%d boundPosition=%d", pagePosition, boundPosition);
            // With no used space passed, the child is measured against the parent's full size;
            // layoutDecorated then puts it at the holder's bounds, which lie off screen for every
            // page position except 0.
            manager.measureChild(view, 0, 0);
            manager.layoutDecorated(view, bounds.left, bounds.top, bounds.right, bounds.bottom);
            this.laidOut = true;
        }
        
        public View getView() {
            return view;
        }

        public int getBoundPosition() {
            return boundPosition;
        }

        public boolean isBoundTo(int position) {
            // A view bound to the right position but not yet laid out still returns false, which
            // covers the state just after a shift.
            return this.boundPosition == position && view != null && laidOut;
        }

        private void updateBounds(int width, int height) {
            this.bounds = createBounds(pagePosition, width, height);
        }
    }

    private final PageLayoutManager layoutManager;

    /**
     * Set by layoutChildren and cleared by resetChildren; shiftChildren leaves it unchanged.
     */
    private boolean laidOut;

    /**
     * Keys are page positions 0 to 4, so there are at most five holders.
     */
    private final SparseArray<PageViewHolder> viewHolders = new SparseArray<PageViewHolder>(5);

    /**
     * Each rect is one page-sized cell next to the visible area; for example, with width 1080 and
     * height 1920, position 1 gives (1080,0,2160,1920) and position 4 gives (0,-1920,1080,0).
     * Position 0 and any other value give the visible area itself.
     */
    public static Rect createBounds(int pagePosition, int width, int height) {
        Rect bounds = new Rect();
        switch (pagePosition) {
            default:
                bounds.left = 0;
                bounds.top = 0;
                bounds.right = width;
                bounds.bottom = height;
                break;
            case 1:
                bounds.left = width;
                bounds.top = 0;
                bounds.right = width * 2;
                bounds.bottom = height;
                break;
            case 2:
                bounds.left = 0;
                bounds.top = height;
                bounds.right = width;
                bounds.bottom = height * 2;
                break;
            case 3:
                bounds.left = -width;
                bounds.top = 0;
                bounds.right = 0;
                bounds.bottom = height;
                break;
            case 4:
                bounds.left = 0;
                bounds.top = -height;
                bounds.right = width;
                bounds.bottom = 0;
                break;
        }
        return bounds;
    }

    /**
     * The stored manager is used by the center lookup in shiftChildren and by the scroll and edge
     * hooks; the other methods use the manager passed in.
     */
    public PageRecycler(PageLayoutManager layoutManager) {
        super();
        this.layoutManager = layoutManager;
    }

    /**
     * Recycles all bound page views and forgets the holders.
     */
    public void resetChildren(PageLayoutManager manager, RecyclerView.Recycler recycler) {
        Preconditions.checkNotNull(manager);
        Preconditions.checkNotNull(recycler);
        // Once the holders are cleared, the next getHolder call makes new ones whose bounds match
        // the manager's current size.
        int holders = viewHolders.size();
        LogUtils.debug(TAG, "resetChildren views=%d viewHolders=%d", manager.getChildCount(), holders);
        for (int i=0; i < holders; i++) {
            PageViewHolder vh = viewHolders.valueAt(i);
            final View v = vh.getView();
            if (v != null) {
                LogUtils.debug(TAG, "recycle page position %d bound to %d", viewHolders.keyAt(i), vh.boundPosition);
                manager.removeAndRecycleView(v, recycler);
            }
        }
        viewHolders.clear();
        laidOut = false;
    }

    /**
     * Binds the current page and lays out all pages that have a view.
     */
    public void layoutChildren(PageLayoutManager manager, RecyclerView.Recycler recycler) {
        Preconditions.checkNotNull(manager);
        Preconditions.checkNotNull(recycler);

        int holders = viewHolders.size();
        LogUtils.debug(TAG, "layoutChildren views=%d viewHolders=%d", manager.getChildCount(), holders);

        // the current page is always at page position 0
        // note that the pagePosition of a view changes on shift, and the central view is always position 0.
        PageViewHolder vh = getHolder(manager, 0);
        // bind does nothing when the center is already bound to the current position, so here
        // usually only layout runs.
        vh.bindAndLayout(manager, recycler, manager.getCurrentBoundPosition());

        // re-layout others
        for (int i=0; i < holders; i++) {
            vh = viewHolders.valueAt(i);
            if (vh.view != null) {
                // Because shiftPageViews moved views between holders and cleared laidOut, this
                // pass is what moves each shifted view to its new holder's bounds.
                vh.layout(manager);
            }
        }

        laidOut = true;
    }

    /**
     * Moves the page views between the holders after the pages moved one step in the given direction.
     */
    public void shiftChildren(PageLayoutManager manager, RecyclerView.Recycler recycler, int direction) {
        Preconditions.checkNotNull(manager);
        Preconditions.checkNotNull(recycler);
        // Direction 0 passes this check but reaches the default branch, where it is only logged.
        com.google.common.base.Preconditions.checkArgument(direction == 0 || direction == 1 || direction == 2 || direction == 3
                || direction == 4);

        LogUtils.debug(TAG, "shiftChildren direction=%d", direction);

        // The views are handed on between the holders, which keep their page positions.
        PageViewHolder centerVh = getHolder(layoutManager, 0);
        int centerPosition = centerVh.boundPosition;
        View centerView = centerVh.getView();

        // The center must still be bound to the manager's current position, so the shift has to
        // happen before the manager moves its current position to the new page.
        com.google.common.base.Preconditions.checkArgument(centerPosition == manager.getCurrentBoundPosition());
        Preconditions.checkNotNull(centerView);

        switch(direction) {
            case 1:
                PageViewHolder backwardsVh = getHolder(manager, 3);
                PageViewHolder rightVh = getHolder(manager, 1);
                // Example: with left bound to 4, center to 5 and right to 6, after this call left
                // holds 5, center holds 6, the old left view is recycled, and the right holder is
                // empty until it is bound again.
                shiftPageViews(manager, recycler, centerVh, centerView, rightVh, backwardsVh);
                LogUtils.debug(TAG, "shift forward backwardBoundPosition=%d currentBoundPosition=%d",
                        backwardsVh.boundPosition, centerVh.boundPosition);
                break;
            case 2:
                PageViewHolder upward = getHolder(manager, 4);
                PageViewHolder down = getHolder(manager, 2);
                shiftPageViews(manager, recycler, centerVh, centerView, down, upward);
                LogUtils.debug(TAG, "shift downward upwardBoundPosition=%d currentBoundPosition=%d",
                        upward.boundPosition, centerVh.boundPosition);
                break;
            case 3:
                PageViewHolder forward = getHolder(manager, 1);
                PageViewHolder backward = getHolder(manager, 3);
                shiftPageViews(manager, recycler, centerVh, centerView, backward, forward);
                LogUtils.debug(TAG, "shift backward forwardBoundPosition=%d currentBoundPosition=%d",
                        forward.boundPosition, centerVh.boundPosition);
                break;
            case 4:
                PageViewHolder downward = getHolder(manager, 2);
                PageViewHolder up = getHolder(manager, 4);
                shiftPageViews(manager, recycler, centerVh, centerView, up, downward);
                LogUtils.debug(TAG, "shift upward downwardBoundPosition=%d currentBoundPosition=%d",
                        downward.boundPosition, centerVh.boundPosition);
                break;
            default:
                LogUtils.error(TAG, "shiftChildren got bad direction argument %d", direction);
                break;
        }

    }

    /**
     * Only existing holders get the new rects; their views keep their old placement until layout
     * runs again.
     */
    public void updateBounds(int width, int height) {
        int holders = viewHolders.size();
        for (int i=0; i < holders; i++) {
            PageViewHolder vh = viewHolders.valueAt(i);
            vh.updateBounds(width, height);
        }
    }

    /**
     * Retrieve a PageViewHolder at this position.  A holder
     * may still be empty.
     * @param position the position of the desired PageViewHolder
     * @return the memoized PageViewHolder for this position
     */
    public PageViewHolder getHolder(PageLayoutManager manager, int position) {
        Preconditions.checkNotNull(manager);
        com.google.common.base.Preconditions.checkArgument(position == 0 || position == 1 || position == 2 || position == 3 || position == 4);
        PageViewHolder holder = viewHolders.get(position);
        if (holder == null) {
            holder = new PageViewHolder(manager, position);
            viewHolders.put(position, holder);
        }
        return holder;
    }

    /**
     * De-selects all 4 peripheral pages.
     */
    public void clearSelection() {
        // The center holder and holders without a view are skipped, so only attached peripheral
        // views are deselected.
        final int viewCount = viewHolders.size();
        for (int i=0; i < viewCount; i++) {
            PageViewHolder vh = viewHolders.valueAt(i);
            if (vh.pagePosition != 0 && vh.view != null) {
                vh.view.setSelected(false);
            }
        }
    }

    /**
     * @return true when the pages have been fully laid out
     */
    public boolean isLaidOut() {
        return laidOut;
    }

    /**
     * No state is restored.
     */
    public void onRestoreInstanceState(Parcelable state) {}

    /**
     * @return null, no state is saved
     */
    public Parcelable onSaveInstanceState() {
        return null;
    }

    @Override
    protected boolean isAtStartX() {
        // The backward edge counts as reached only when the current page is not offset left of the
        // origin and the manager has no earlier page; with no current view it never counts.
        final View currentPageView = layoutManager.getCurrentPageView();
        return currentPageView != null && currentPageView.getLeft() >= 0 &&
                !layoutManager.canMoveBackwardPosition();
    }

    @Override
    protected boolean isAtEndY() {
        // The downward edge needs the page top at or above 0 and no further page downward.
        final View currentPageView = layoutManager.getCurrentPageView();
        return currentPageView != null && currentPageView.getTop() <= 0 &&
                !layoutManager.canMoveDownwardPosition();
    }

    @Override
    protected boolean isAtEndX() {
        // The forward edge is the mirror image of isAtStartX: left edge at or before 0 and no
        // later page.
        final View currentPageView = layoutManager.getCurrentPageView();
        return currentPageView != null && currentPageView.getLeft() <= 0 &&
                !layoutManager.canMoveForwardPosition();
    }

    @Override
    protected boolean isAtStartY() {
        final View currentPageView = layoutManager.getCurrentPageView();
        return currentPageView != null && currentPageView.getTop() >= 0 &&
                !layoutManager.canMoveUpwardPosition();
    }

    @Override
    protected void scrollRightBy(RecyclerView.Recycler recycler, RecyclerView.State state, int dx) {
        // dx arrives already made positive by the latch; getHolder creates the center holder if it
        // is missing, and with no view yet the scroll is dropped.
        final View centerView = getHolder(layoutManager, 0).getView();
        if (centerView != null) {
            layoutManager.performForwardScroll(recycler, state, centerView, dx);
        }
    }

    @Override
    protected void scrollDownBy(RecyclerView.Recycler recycler, RecyclerView.State state, int dy) {
        final View centerView = getHolder(layoutManager, 0).getView();
        if (centerView != null) {
            layoutManager.performDownwardScroll(recycler, state, centerView, dy);
        }
    }

    @Override
    protected void scrollLeftBy(RecyclerView.Recycler recycler, RecyclerView.State state, int dx) {
        final View centerView = getHolder(layoutManager, 0).getView();
        if (centerView != null) {
            layoutManager.performBackwardScroll(recycler, state, centerView, dx);
        }
    }

    @Override
    protected void scrollUpBy(RecyclerView.Recycler recycler, RecyclerView.State state, int dy) {
        final View centerView = getHolder(layoutManager, 0).getView();
        if (centerView != null) {
            layoutManager.performUpwardScroll(recycler, state, centerView, dy);
        }
    }

    private void shiftPageViews(PageLayoutManager manager, RecyclerView.Recycler recycler,
                                PageViewHolder centerVh, View centerView, PageViewHolder positiveVh, PageViewHolder reverseVh) {
        // shift the PageViews into new PageViewHolders
        final View directionView = positiveVh.getView();
        // Shifting toward a neighbour requires that neighbour to hold a view already, since it
        // becomes the new center.
        Preconditions.checkNotNull(directionView);

        final View reverseView = reverseVh.getView();
        if (reverseView != null) {
            manager.removeAndRecycleView(reverseView, recycler);
        }

        // The holder on the side being left gets the old center's position and view; clearing
        // laidOut makes the next layout move that view to this holder's bounds.
        reverseVh.boundPosition = manager.getCurrentBoundPosition();
        reverseVh.view = centerView;
        reverseVh.laidOut = false;

        centerVh.boundPosition = positiveVh.boundPosition;
        centerVh.view = directionView;
        centerVh.laidOut = false;

        // The boundPosition is left as it was, but with no view bind will fetch a fresh one
        // instead of returning early, and isBoundTo stays false.
        positiveVh.view = null;
    }
}
