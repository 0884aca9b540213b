/*
 * Lays out RecyclerView items top to bottom in rows. Each row holds either one item measured
 * across the full inner width or two items measured at half that width, side by side. A single
 * LayoutState keeps the rows now on screen as a deque of ViewPair records, along with a fill
 * direction, a running pixel offset and the next adapter position. onLayoutChildren resets that
 * state around an anchor, and scrollVerticallyBy shifts the children and then retargets the state
 * at the bottom or top edge. Both then call fillLayout, which recycles at most one off-screen row
 * and adds rows until the offset leaves the visible area or the items run out.
 */
package com.garrobex.common.ui.recycler;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.LinkedList;

/**
 * A layout manager that flows tiles in rows holding either one
 * full-width view or two half-width views.
 */

public class FlowLayoutManager extends RecyclerView.LayoutManager {
    /**
     * Reused across every layout pass and scroll; its row list must stay in step with the attached
     * children, because recycling and scroll targeting read its two ends.
     */
    private final LayoutState layoutState;

    /**
     * Set only while attached; the id helpers below return -1 whenever it is null.
     */
    private RecyclerView recyclerView;
    /**
     * Cached by updateMeasureSpecs, which only onLayoutChildren calls, so scroll-time measuring
     * reuses the widths from the last layout pass.
     */
    private int fullWidthMeasureSpec;
    private int halfWidthMeasureSpec;
    /**
     * Also used as the x offset of a row's second tile. Example: width 1000 with 20 padding on
     * each side gives inner width 960 and halfWidth 480.
     */
    private int halfWidth;
    /**
     * Set by onRestoreInstanceState and consumed and cleared by the next onLayoutChildren.
     */
    private SavedState pendingSavedState;

    public FlowLayoutManager() {
        layoutState = new LayoutState();
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerView = view;
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        recyclerView = null;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    /**
     * Scans every adapter position linearly. It returns -1 when detached, when there is no
     * adapter, when ids are not stable or when the id is absent; with duplicate ids the lowest
     * position wins.
     */
    public int findPositionForItemId(long id) {
        int position = -1;

        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                if (adapter.hasStableIds()) {
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        if (adapter.getItemId(i) == id) {
                            position = i;
                            break;
                        }
                    }
                }
            }
        }

        return position;
    }

    public long getViewItemId(View view) {
        long id = -1;

        if (recyclerView != null) {
            id = recyclerView.getChildItemId(view);
        }

        return id;
    }

    @Override
    public View findViewByPosition(int targetPos) {
        View view = null;
        int numChildren = getChildCount();

        if (numChildren != 0) {
            // Children are added in position order (appended going down, inserted at 0 going up),
            // so the child index is targetPos minus the first child's position.
            int offset = targetPos - getPosition(getChildAt(0));

            // A target outside the attached range yields null, not a neighbouring child.
            if (offset >= 0 && offset < numChildren) {
                view = getChildAt(offset);
            }
        }

        return view;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Refreshed before any child is measured, because width or padding may have changed since
        // the previous pass.
        updateMeasureSpecs();

        if (getItemCount() == 0) {
            // With no items everything is scrapped and layoutState is left as it was.
            detachAndScrapAttachedViews(recycler);
        } else {
            //Get the current anchor position and offset
            detachAndScrapAttachedViews(recycler);
            // These must be read before layoutState.reset() clears the rows, since the rows are
            // the only record of the anchor.
            int currentPos = layoutState.getFirstColumnIndex();
            long anchorItemId = getViewItemId(layoutState.getFirstVisibleView());
            int anchorOffset = layoutState.getFirstViewTop();
            // When the first row starts at position 0 with its top at 0, layout simply restarts
            // from the top instead of chasing the anchor's id.
            boolean hasReset = (currentPos == 0 && anchorOffset == 0);

            //Set the base values for the layoutState object
            layoutState.reset();

            //If we need to restore instance state
            if (pendingSavedState != null && pendingSavedState.anchorPosition != -1) {
                layoutState.nextPosition = pendingSavedState.anchorPosition;
                layoutState.offset = pendingSavedState.anchorOffset;
            } else {
                //Otherwise look up the anchor item's new position by its id
                if (!hasReset && anchorItemId != -1) {
                    int newAnchorPosition = findPositionForItemId(anchorItemId);

                    // If the anchor's id no longer exists, layout restarts at position 0 with
                    // offset 0.
                    layoutState.nextPosition = (newAnchorPosition != -1) ? newAnchorPosition : 0;
                    layoutState.offset = (newAnchorPosition != -1) ? anchorOffset : 0;
                } else {
                    // Example: the list shrinks from 10 items to 5 while currentPos is 7, so
                    // filling restarts at 0 with offset 0.
                    layoutState.nextPosition = (currentPos < getItemCount()) ? currentPos : 0;
                    layoutState.offset = (currentPos < getItemCount()) ? anchorOffset : 0;
                }
            }
            // Cleared so a later pass does not apply the saved anchor a second time.
            pendingSavedState = null;

            fillLayout(recycler, layoutState);
        }
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        // The pixel span of the laid-out children, capped at the inner height.
        return getChildCount() == 0 ? 0 :
                Math.min(getInnerHeight(), getBottomEdge(getLastChild()) - getTopEdge(getFirstChild()));
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        // Estimates the offset as the average height per position (the children's span divided by
        // the number of positions shown) times the first position, plus how far the first child
        // sits above the top padding. Example: positions 4 to 7 span 400px, so 100 per position;
        // with the first child at -30 and no padding the result is 4*100+30 = 430.
        return getChildCount() == 0 || state.getItemCount() == 0 ||
                getFirstChild() == null || getLastChild() == null ?
                0 : Math.round(Math.max(0, Math.min(getPosition(getFirstChild()), getPosition(getLastChild()))) *
                ((float) Math.abs(getBottomEdge(getLastChild()) - getTopEdge(getFirstChild())) /
                        (Math.abs(getPosition(getFirstChild()) - getPosition(getLastChild())) + 1)) +
                (getPaddingTop() - getTopEdge(getFirstChild())));
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        // Uses the same average height per position times the item count. Example: 100px per
        // position and 20 items give 2000.
        return getChildCount() == 0 ||
                state.getItemCount() == 0 || getFirstChild() == null || getLastChild() == null ?
                0 : (int) ((float) (getBottomEdge(getLastChild()) - getTopEdge(getFirstChild())) /
                (Math.abs(getPosition(getFirstChild()) - getPosition(getLastChild())) + 1) * state.getItemCount());
    }

    private int getInnerHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private int getBottomEdge(View view) {
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();

        return getDecoratedBottom(view) + layoutParams.bottomMargin;
    }

    private int getTopEdge(View view) {
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();

        return getDecoratedTop(view) - layoutParams.topMargin;
    }

    private View getFirstChild() {
        return getChildAt(0);
    }

    private View getLastChild() {
        return getChildAt(getChildCount() - 1);
    }

    private void updateMeasureSpecs() {
        // Integer division, so an odd inner width loses one pixel: 961 gives a halfWidth of 480.
        halfWidth = getInnerWidth() / 2;
        fullWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(getInnerWidth(), View.MeasureSpec.EXACTLY);
        halfWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(halfWidth, View.MeasureSpec.EXACTLY);
    }

    private int getInnerWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private void fillLayout(RecyclerView.Recycler recycler, LayoutState layoutState) {
        // Recycling runs before filling and removes at most one row, on the side the content is
        // moving away from.
        recycleViews(recycler, layoutState);
        // The offset test uses the parameter and the item test uses the field; every call here
        // passes the field, so both refer to the same object.
        while (layoutState.isOffsetVisible(layoutState.offset) && this.layoutState.hasMoreItems()) {
            ViewPair pair = layoutState.createNextPair(recycler);
            // Going up, a lone half-width item lands in the right slot, so it is moved to the left
            // before layoutViewPair places firstView.
            pair.normalize();
            layoutViewPair(pair, layoutState);
        }
        // Refreshes atStart and atEnd, which scrollVerticallyBy uses to clamp the next scroll.
        layoutState.updateBoundaries();
    }

    private void recycleViews(RecyclerView.Recycler recycler, LayoutState layoutState) {
        if (getChildCount() != 0) {
            // Direction 1 means the content is moving up, so rows leave at the top.
            if (layoutState.direction == 1) {
                recycleTopViews(recycler, layoutState);
            } else {
                recycleBottomViews(recycler, layoutState);
            }
        }
    }

    private void recycleBottomViews(RecyclerView.Recycler recycler, LayoutState layoutState) {
        View lastView = getChildAt(getChildCount() - 1);
        ViewPair viewPair = layoutState.views.getLast();

        // Only the last row is checked, and it is dropped only once its top is below the full
        // height, bottom padding included.
        if (getDecoratedTop(lastView) > getHeight()) {
            if (viewPair.firstView != null) {
                removeView(viewPair.firstView);
                recycler.recycleView(viewPair.firstView);
            }

            if (viewPair.secondView != null) {
                // A full-width row stores the same view in both slots with left equal to right, so
                // the view is removed only once.
                if (viewPair.left != viewPair.right) {
                    removeView(viewPair.secondView);
                    recycler.recycleView(viewPair.secondView);
                }
            }

            layoutState.views.removeLast();
        }
    }

    private void recycleTopViews(RecyclerView.Recycler recycler, LayoutState layoutState) {
        View firstView = getFirstChild();
        ViewPair viewPair = layoutState.views.getFirst();

        // The first row is dropped only once its bottom is above 0, that is, once it is fully off
        // screen.
        if (getDecoratedBottom(firstView) < 0) {
            if (viewPair.firstView != null) {
                removeView(viewPair.firstView);
                recycler.recycleView(viewPair.firstView);
            }

            if (viewPair.secondView != null) {
                if (viewPair.left != viewPair.right) {
                    removeView(viewPair.secondView);
                    recycler.recycleView(viewPair.secondView);
                }
            }

            layoutState.views.removeFirst();
        }
    }

    private void layoutViewPair(ViewPair viewPair, LayoutState layoutState) {
        // Both tiles of a row take this one view's decorated size, so a taller partner is squeezed
        // to the first tile's height.
        View view = viewPair.firstView != null ? viewPair.firstView : viewPair.secondView;
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();

        // Margins are added here and subtracted again by layoutDecoratedWithMargins, so the view's
        // decorated box keeps its measured size.
        int childWidth = getDecoratedMeasuredWidth(view) + layoutParams.leftMargin + layoutParams.rightMargin;
        int childHeight = getDecoratedMeasuredHeight(view) + layoutParams.topMargin + layoutParams.bottomMargin;

        int left = getPaddingLeft();
        // Going down, the row hangs below the offset; going up, it sits above it. Example: offset
        // 300, height 120, direction -1 gives top 180 and bottom 300, and the offset then becomes
        // 180.
        int top = layoutState.offset + (layoutState.direction == 1 ? 0 : -childHeight);
        int right = left + childWidth;
        int bottom = layoutState.offset + (layoutState.direction == 1 ? childHeight : 0);

        layoutDecoratedWithMargins(viewPair.firstView, left, top, right, bottom);

        if (viewPair.hasPair()) {
            // The second tile starts halfWidth past the left padding, where the first one ends.
            layoutDecoratedWithMargins(viewPair.secondView, left + halfWidth, top, left + halfWidth + childWidth, bottom);
        }

        layoutState.offset += childHeight * layoutState.direction;
    }

    @Override
    public void layoutDecoratedWithMargins(View view, int left, int top, int right, int bottom) {
        // Shrinks the given box by the view's margins on each side before placing the decorated
        // view.
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();

        layoutDecorated(view,
                left + layoutParams.leftMargin,
                top + layoutParams.topMargin,
                right - layoutParams.rightMargin,
                bottom - layoutParams.bottomMargin
        );
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int requiredScroll = 0;

        // With no children, no rows or no movement, the method reports 0 pixels scrolled.
        if (getChildCount() != 0 && layoutState.views.size() != 0 && dy != 0) {
            View firstView = getFirstChild();
            View lastView = getLastChild();

            if (dy > 0) {
                // Children move by the negative of dy; at the end the move is limited so the last
                // child's bottom stops at the bottom padding line. Example: height 1000, no
                // padding, last bottom 1040 and dy 100 give max(-100, -40) = -40.
                requiredScroll = layoutState.atEnd ? Math.max(-dy, getHeight() - getBottomBound(lastView) - getPaddingBottom()) : -dy;

                // If the last row already ends above the bottom line, there is nothing more to
                // reveal, so no scroll happens.
                if (layoutState.atEnd && getBottomBound(lastView) < getHeight() - getPaddingBottom()) {
                    requiredScroll = 0;
                }
            } else {
                // At the start the move is limited so the first child's top stops at the top
                // padding. Example: top -30, no padding, dy -100 give min(100, 30) = 30.
                requiredScroll = layoutState.atStart ? Math.min(-dy, -getTopBound(firstView) + getPaddingTop()) : -dy;
            }

            offsetChildrenVertical(requiredScroll);
            // Points the fill at the new leading edge before fillLayout adds rows there.
            layoutState.updateForScroll(dy);
            fillLayout(recycler, layoutState);

            // The shift was made before the rows it brought in were filled; the part of it that
            // went past the last row (or, going up, the first row) is taken back.
            if (dy > 0 && layoutState.atEnd) {
                // Example: after filling, the last bottom is at 960 with the line at 1000 and a
                // shift of -100; gap = min(40, 100) = 40, so the net shift is -60.
                int gap = Math.max(0, Math.min(getHeight() - getPaddingBottom() - getBottomBound(getLastChild()), -requiredScroll));

                offsetChildrenVertical(gap);
                requiredScroll += gap;
            } else if (dy < 0 && layoutState.atStart) {
                int gap = Math.max(0, Math.min(getTopBound(getFirstChild()) - getPaddingTop(), requiredScroll));

                offsetChildrenVertical(-gap);
                requiredScroll -= gap;
            }
            // The children were shifted opposite to dy, but RecyclerView expects the distance
            // consumed in dy's sign.
            requiredScroll *= -1;
        }

        return requiredScroll;
    }

    private int getLastAddedPosition() {
        return layoutState.getLastPosition();
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        // Clearing both the views and the rows means the next layout starts at position 0.
        removeAllViews();
        layoutState.reset();
    }

    /**
     * Does nothing; the next onLayoutChildren relocates the anchor by stable id instead.
     */
    @Override
    public void onItemsChanged(RecyclerView view) {

    }

    @Override
    public android.os.Parcelable onSaveInstanceState() {
        SavedState state;

        if (pendingSavedState != null) {
            // A restored state not yet applied by a layout pass is passed on unchanged.
            state = new SavedState(pendingSavedState);
        } else {
            state = new SavedState();

            if (getChildCount() > 0) {
                // The anchor is the first row's left position, and the offset is that row's top.
                state.anchorPosition = layoutState.getFirstColumnIndex();
                state.anchorOffset = layoutState.getFirstViewTop();
            } else {
                // Position -1 makes onLayoutChildren ignore the saved anchor.
                state.invalidateAnchor();
            }
        }

        return state;
    }

    @Override
    public void onRestoreInstanceState(android.os.Parcelable state) {
        if (state instanceof SavedState) {
            pendingSavedState = (SavedState) state;
            // The layout pass that follows is what applies and clears the pending state.
            requestLayout();
        }
    }

    private void measureChild(View child, RecyclerView.LayoutParams lp) {
        // The height spec subtracts the vertical padding and margins from the RecyclerView's
        // height.
        int heightSpec = getChildMeasureSpec(
                getHeight(),
                getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin,
                lp.height,
                canScrollVertically()
        );

        // Any width other than MATCH_PARENT, including a fixed pixel width, is measured at exactly
        // half the inner width.
        if (lp.width == RecyclerView.LayoutParams.MATCH_PARENT) {
            measureChildWith(child, fullWidthMeasureSpec, heightSpec);
        } else {
            measureChildWith(child, halfWidthMeasureSpec, heightSpec);
        }
    }

    private void measureChildWith(View child, int widthSpec, int heightSpec) {
        Rect insets = new Rect();
        // Decoration insets plus margins are taken off the spec, so the view's content fits its
        // decorated slot.
        calculateItemDecorationsForChild(child, insets);
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();

        child.measure(
                adjustSpecForMargins(widthSpec, insets.left + layoutParams.leftMargin, insets.right + layoutParams.rightMargin),
                adjustSpecForMargins(heightSpec, insets.top + layoutParams.topMargin, insets.bottom + layoutParams.bottomMargin)
        );
    }

    private int adjustSpecForMargins(int measureSpec, int start, int end) {
        if (start != 0 || end != 0) {
            int mode = View.MeasureSpec.getMode(measureSpec);

            // UNSPECIFIED specs have no size to shrink and pass through unchanged. Example:
            // EXACTLY 480 with 12 taken off on each side becomes EXACTLY 456.
            if (mode == View.MeasureSpec.AT_MOST || mode == View.MeasureSpec.EXACTLY) {
                int size = View.MeasureSpec.getSize(measureSpec) - start - end;

                measureSpec = View.MeasureSpec.makeMeasureSpec(size, mode);
            }
        }

        return measureSpec;
    }

    private int getTopBound(View view) {
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();

        return getDecoratedTop(view) - layoutParams.topMargin;
    }

    private int getBottomBound(View view) {
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();

        return getDecoratedBottom(view) + layoutParams.bottomMargin;
    }

    /**
     * Read and write order must match: anchor position first, then offset.
     */
    private static class SavedState implements android.os.Parcelable {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(android.os.Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        /**
         * -1 means there is no anchor to restore.
         */
        private int anchorPosition;
        private int anchorOffset;

        public SavedState() {

        }

        public SavedState(android.os.Parcel parcel) {
            anchorPosition = parcel.readInt();
            anchorOffset = parcel.readInt();
        }

        public SavedState(SavedState other) {
            anchorPosition = other.anchorPosition;
            anchorOffset = other.anchorOffset;
        }

        private void invalidateAnchor() {
            // Only the position is cleared; the offset stays but is ignored while the position is
            // -1.
            anchorPosition = -1;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(android.os.Parcel dest, int flags) {
            dest.writeInt(anchorPosition);
            dest.writeInt(anchorOffset);
        }
    }

    /**
     * A little class to hold a pair of views
     */
    private class ViewPair {
        /**
         * A full-width row holds the same view in both fields.
         */
        public View firstView;
        public View secondView;

        /**
         * Adapter positions of the two tiles; -1 marks an empty slot.
         */
        public int left = -1;
        public int right = -1;

        public ViewPair() {

        }

        public boolean isEmpty() {
            return left == -1 && right == -1;
        }

        /**
         * Going down it fills left then right, and going up right then left, so left keeps the
         * lower position; a third call changes nothing.
         */
        public void addToSlot(int value, View view, int direction) {
            if (direction == 1) {
                if (left == -1) {
                    left = value;
                    firstView = view;
                } else if (right == -1) {
                    right = value;
                    secondView = view;
                }
            } else {
                if (right == -1) {
                    right = value;
                    secondView = view;
                } else if (left == -1) {
                    left = value;
                    firstView = view;
                }
            }
        }

        public void setSingle(int value, View view) {
            left = value;
            right = value;
            firstView = view;
            secondView = view;
        }

        public boolean isSingle() {
            // True only when both slots hold the same position, as setSingle leaves them.
            return left == right && !isEmpty();
        }

        public int getEndPosition() {
            // The highest position in the row, which updateForScroll steps past when filling
            // downward.
            return right != -1 ? right : left;
        }

        public boolean hasPair() {
            // Two distinct filled slots; a normalized lone half-width row has right -1 and returns
            // false.
            return !isSingle() && right != -1;
        }

        public int getStartPosition() {
            // The lowest position in the row, which updateForScroll steps before when filling
            // upward.
            return left != -1 ? left : right;
        }

        public void normalize() {
            if (left == -1) {
                left = right;
                firstView = secondView;
                right = -1;
                secondView = null;
            }
        }
    }

    /**
     * Contains the previous layout state to allow for updating
     * on scroll or other events
     */
    private class LayoutState {
        /**
         * Rows from top to bottom: appended when filling down, pushed to the front when filling
         * up.
         */
        public LinkedList<ViewPair> views;
        public boolean atStart;
        public boolean atEnd;
        /**
         * The y coordinate of the edge where the next row goes.
         */
        public int offset;
        private int nextPosition;
        /**
         * 1 fills downward and -1 upward; 0 holds only until the first reset.
         */
        private int direction;

        public LayoutState() {
            views = new LinkedList<>();
            direction = 0;
        }

        public void updateForScroll(int scroll) {
            // Called after the children have moved, so the boundaries and edges read here are the
            // new ones.
            updateBoundaries();

            if (scroll > 0) {
                direction = 1;
                offset = getBottomBound(getChildAt(getChildCount() - 1));
                // Example: if the last row holds positions 8 and 9, filling resumes at 10 from the
                // last child's bottom.
                nextPosition = views.getLast().getEndPosition() + 1;
            } else {
                direction = -1;
                offset = getTopBound(getChildAt(0));
                nextPosition = views.getFirst().getStartPosition() - 1;
            }
        }

        public void updateBoundaries() {
            // atStart depends on the first row's position, not on pixels; atEnd holds once the
            // last row contains the final item.
            atStart = getFirstColumnIndex() == 0;
            atEnd = getLastAddedPosition() >= getItemCount() - 1;
        }

        public int getLastPosition() {
            return views.isEmpty() ? -1 : views.getLast().getEndPosition();
        }

        public boolean isOffsetVisible(int offset) {
            int height = getHeight();
            int bottomPadding = getPaddingBottom();
            boolean withinBounds = true;

            if (direction == 1) {
                // Going down, filling stops once the offset reaches the bottom padding line; going
                // up, it stops at 0, ignoring the top padding.
                if (offset >= (height - bottomPadding)) {
                    withinBounds = false;
                }
            } else {
                if (offset <= 0) {
                    withinBounds = false;
                }
            }

            return withinBounds;
        }

        public int getFirstViewTop() {
            int offset = 0;

            if (!views.isEmpty()) {
                View view = views.getFirst().firstView;
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();

                offset = view.getTop() - layoutParams.topMargin;
            }

            return offset;
        }

        public int getFirstColumnIndex() {
            // Returns 0 on empty, so an empty layout looks like the start of the list.
            return views.isEmpty() ? 0 : views.getFirst().left;
        }

        public View getFirstVisibleView() {
            return views.isEmpty() ? null : views.getFirst().firstView;
        }

        public void reset() {
            views.clear();
            offset = 0;
            // A reset always restarts filling downward from position 0.
            direction = 1;
            nextPosition = 0;
        }

        public boolean hasMoreItems() {
            if (direction == 1) {
                return !(nextPosition > getItemCount() - 1);
            } else {
                return !(nextPosition < 0);
            }
        }

        public ViewPair createNextPair(RecyclerView.Recycler recycler) {
            ViewPair pair = new ViewPair();

            // The view is attached at the end matching the direction, so the child order stays the
            // same as the position order.
            View view = recycler.getViewForPosition(nextPosition);
            addViewToLayout(view);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
            measureChild(view, layoutParams);

            if (layoutParams.width == RecyclerView.LayoutParams.MATCH_PARENT) {
                pair.setSingle(nextPosition, view);
            } else {
                pair.addToSlot(nextPosition, view, direction);
                // A partner exists only if there is a neighbouring position in the fill direction:
                // below count-1 going down, above 0 going up.
                boolean hasPair = (direction == 1 ? (nextPosition < getItemCount() - 1) : (nextPosition > 0));

                if (hasPair) {
                    hasPair = addSecondView(pair, recycler);
                }

                // With no partner (list edge, or the neighbour is not WRAP_CONTENT) the item is
                // measured again at full width; its own width is put back for its view's next item.
                if (!hasPair) {
                    int width = layoutParams.width;
                    layoutParams.width = RecyclerView.LayoutParams.MATCH_PARENT;
                    measureChild(view, layoutParams);
                    layoutParams.width = width;
                }
            }

            // Steps past the items consumed; addSecondView has already stepped once for a partner,
            // so a pair advances by 2. Example: going down from 4 with a partner ends at 6.
            nextPosition += direction;

            if (direction == 1) {
                views.add(pair);
            } else {
                views.push(pair);
            }

            return pair;
        }

        private void addViewToLayout(View view) {
            if (direction == 1) {
                addView(view);
            } else {
                addView(view, 0);
            }
        }

        private boolean addSecondView(ViewPair pair, RecyclerView.Recycler recycler) {
            boolean hasPaired = false;

            // The neighbour is attached before its width is checked, so a rejected neighbour must
            // be removed again.
            View view = recycler.getViewForPosition(nextPosition + direction);
            if (direction == 1) {
                addView(view);
            } else {
                addView(view, 0);
            }
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();

            // Only a WRAP_CONTENT neighbour can become the second tile; a neighbour with a fixed
            // width starts its own row.
            if (layoutParams.width == RecyclerView.LayoutParams.WRAP_CONTENT) {
                measureChild(view, layoutParams);
                nextPosition += direction;
                pair.addToSlot(nextPosition, view, direction);
                hasPaired = true;
            } else {
                // The neighbour is recycled and nextPosition is left unchanged, so that
                // item is fetched again to start the next pair.
                removeAndRecycleView(view, recycler);
            }

            return hasPaired;
        }
    }
}
