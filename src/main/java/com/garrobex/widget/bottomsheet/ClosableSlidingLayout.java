package com.garrobex.widget.bottomsheet;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;

/**
 * A layout whose first child can be dragged down or flung down to close it.
 */
@SuppressLint("instantiatable")
class ClosableSlidingLayout extends FrameLayout {

    interface SheetCallback {
        void onSheetClosed();

        void onSheetDismissed();
    }

    /**
     * True if the user can dismiss the sheet. False if not.
     */
    private boolean dismissEnabled = false;

    /**
     * initialMotionY, dragOffset, childHeight and childTop are captured per gesture on
     * ACTION_DOWN. dragOffset is positive when the pointer has moved down.
     */
    private float initialMotionY;
    private float dragOffset;
    /**
     * -1 means no gesture is in progress. ACTION_MOVE bails out while it is -1.
     */
    private int activePointerId;
    private boolean isDragging;
    private int childHeight;
    private int childTop;
    private boolean pendingClose;

    View dragView;
    SheetCallback sheetCallback;

    private ViewDragHelper dragHelper;
    private final float minFlingVelocity;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ClosableSlidingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.dragHelper = ViewDragHelper.create(this, 0.8f, new DragCallback());
        // Fling threshold scales with screen density. For example, density 2.0 gives 800, compared
        // against the release velocity in pixels per second.
        this.minFlingVelocity = getResources().getDisplayMetrics().density * 400;
    }

    public ClosableSlidingLayout(Context context) {
        this(context, null);
    }

    public ClosableSlidingLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = MotionEventCompat.getActionMasked(ev);

        // While the child can still scroll up, the gesture belongs to the child, so the sheet
        // never intercepts it.
        if (!this.isEnabled() || canChildScrollUp()) {
            return false;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Requires at least one child. Its size and top at touch-down become the clamp and
                // close targets for the whole gesture.
                this.childHeight = this.getChildAt(0).getHeight();
                this.childTop = this.getChildAt(0).getTop();
                this.activePointerId = MotionEventCompat.getPointerId(ev, 0);
                this.isDragging = false;

                final float initialMotionY = this.findPointerY(ev, this.activePointerId);
                if (initialMotionY == -1) {
                    return false;
                } else {
                    this.initialMotionY = initialMotionY;
                    this.dragOffset = 0;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.activePointerId == -1) {
                    return false;
                }

                final float y = this.findPointerY(ev, this.activePointerId);
                if (y == -1) {
                    return false;
                }

                // Only downward movement past the touch slop starts a drag. Upward movement never
                // does.
                this.dragOffset = y - this.initialMotionY;
                if (this.dragOffset > this.dragHelper.getTouchSlop() && !this.isDragging) {
                    this.isDragging = true;
                    this.dragHelper.captureChildView(this.getChildAt(0), 0);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // The gesture is over, so clear the pointer ID and drag state
                this.activePointerId = -1;
                this.isDragging = false;

                // If the user has the ability to dismiss then dismiss when they dragged up far enough
                if (this.dismissEnabled && -this.dragOffset > this.dragHelper.getTouchSlop()) {
                    this.dismissSheet(this.dragHelper.getCapturedView(), 0);
                }

                this.dragHelper.cancel();
                return false;
        }

        // Returns true only once a drag has started, so taps and small moves still reach the
        // children.
        this.dragHelper.shouldInterceptTouchEvent(ev);
        return this.isDragging;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Do nothing. We don't want our children interrupting our gestures
    }

    /**
     * Requires dragView to be set, since it is dereferenced on every path. Below Ice Cream
     * Sandwich, a list counts as scrolled when its first visible item is past position 0 or sits
     * above the top padding.
     */
    private boolean canChildScrollUp() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (this.dragView instanceof AbsListView) {
                final AbsListView absListView = (AbsListView) this.dragView;
                return absListView.getChildCount() > 0
                        && (absListView.getFirstVisiblePosition() > 0 || absListView.getChildAt(0)
                        .getTop() < absListView.getPaddingTop());
            } else {
                return this.dragView.getScrollY() > 0;
            }
        } else {
            return ViewCompat.canScrollVertically(this.dragView, -1);
        }
    }


    /**
     * Get the y position of the given pointer id.
     *
     * @param ev        The motion event
     * @param pointerId The pointer id
     * @return The y position of the given pointer id, or -1 if the pointer didn't exist
     */
    private float findPointerY(MotionEvent ev, int pointerId) {
        final int pointerIndex = MotionEventCompat.findPointerIndex(ev, pointerId);
        if (pointerIndex < 0) {
            return -1;
        }
        return MotionEventCompat.getY(ev, pointerIndex);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!this.isEnabled() || canChildScrollUp()) {
            // Let children scroll up before we start dragging
            return super.onTouchEvent(ev);
        }

        try {
            this.dragHelper.processTouchEvent(ev);
        } catch (Exception e) {
            // Do nothing
        }
        // Always consumes the event so this layout keeps receiving the rest of the gesture.
        return true;
    }

    @Override
    public void computeScroll() {
        // continueSettling returns true while a settle is still moving the child, so another frame
        // is scheduled.
        if (this.dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Both arguments are ignored. This only notifies the callback, and only when one is set.
     */
    private void dismissSheet(View releasedChild, float velocity) {
        if (sheetCallback != null) {
            sheetCallback.onSheetDismissed();
        }
    }

    private void settleClosed(View releasedChild) {
        // Target top is the child's old bottom edge. For example, top 100 and height 600 settle at
        // 700, fully below its start.
        this.dragHelper.smoothSlideViewTo(releasedChild, 0, this.childTop + this.childHeight);
        this.dragHelper.cancel();
        // Marks the settle as a close, so the idle state change reports onSheetClosed.
        this.pendingClose = true;
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * A callback to take care of the moving of the child view when it's being dragged.
     */
    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Any child may be captured.
            return true;
        }

        @Override
        public void onViewDragStateChanged(int state) {
            // Reports a close only once all motion has stopped, not when the close starts.
            if (dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {
                if (pendingClose && sheetCallback != null) {
                    sheetCallback.onSheetClosed();
                }
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // Flung down fast enough: settle the sheet closed
            if (yvel > minFlingVelocity) {
                // Half uses integer division. For example, top 100 and height 600 close when
                // released at top 400 or lower.
                settleClosed(releasedChild);
            } else if (releasedChild.getTop() >= childTop + childHeight / 2) {
                // Dragged down past half of its height: settle the sheet closed
                settleClosed(releasedChild);
            } else {
                // Settle the view back on screen because they don't want to dismiss it.
                dragHelper.smoothSlideViewTo(releasedChild, 0, childTop);
            }
            // Keep the settling animation running.
            ViewCompat.postInvalidateOnAnimation(ClosableSlidingLayout.this);
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                // Only API levels below Honeycomb redraw here on every position change.
                invalidate();
            }
        }

        /**
         * Keeps the child from being moved above its initial top position.
         *
         * @param child The child view being dragged
         * @param top   The suggested top position of the child
         * @param dy    The change in y
         * @return The new clamped y position
         */
        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Only an upper bound. The child can never rise above its touch-down top but may move
            // down without limit.
            return Math.max(top, childTop);
        }
    }
}
