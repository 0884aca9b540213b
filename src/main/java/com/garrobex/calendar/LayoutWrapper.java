/*
 * Frame layout that reports a left-to-right swipe over its content to a SwipeListener while still
 * passing every touch to its children. Positions from the down and up events go through
 * DisplayUtils.pxToDp and are compared against a threshold derived from the screen width.
 */
package com.garrobex.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class LayoutWrapper extends FrameLayout {

    private SwipeListener swipeListener;
    /**
     * Screen width converted the same way as the touch points. A swipe must move right by more
     * than a third of it, e.g. more than 120 on a width of 360.
     */
    private float swipeThreshold = DisplayUtils.pxToDp(getResources(), (float) getResources().getDisplayMetrics().widthPixels);

    private float downX;
    private float downY;

    public interface SwipeListener {
        void onSwipe();
    }

    public LayoutWrapper(Context context) {
        this(context, null);
    }

    public LayoutWrapper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LayoutWrapper(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public LayoutWrapper(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public void setEventListener(SwipeListener listener) {
        swipeListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = DisplayUtils.pxToDp(getResources(), ev.getX());
                downY = DisplayUtils.pxToDp(getResources(), ev.getY());
                // Claiming the down event keeps the rest of the gesture, including ACTION_UP,
                // coming to this view even when no child consumed it.
                handled = true;
                break;
            case MotionEvent.ACTION_UP:
                float adjustX = DisplayUtils.pxToDp(getResources(), ev.getX()) - downX;
                float adjustY = DisplayUtils.pxToDp(getResources(), ev.getY()) - downY;

                // Work out if the movement amounts to a swipe.
                if (adjustX > (swipeThreshold / 3) && Math.abs(adjustY) < 30) {
                    if (swipeListener != null) {
                        swipeListener.onSwipe();
                    }
                }
                break;
        }

        return handled;
    }
}
