/*
 * Lets an activity's content view, plus the framework action bar container when one is found, be
 * dragged sideways by touch and then either flung off to the right to dismiss or animated back to
 * x 0. The host passes touch events to onTouchEvent, which feeds a gesture detector whose listener
 * moves both views on scroll and decides the outcome on fling. A global layout listener keeps the
 * cached width and half-width current. The state field tracks whether a drag is under way, and
 * setState reports entry into dragging through the callback.
 */
package com.garrobex.calendar.ui;

import android.app.Activity;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;

public class SwipeDismissHelper {

    private static final int STATE_IDLE = 0;
    private static final int STATE_DRAGGING = 1;
    /**
     * Minimum horizontal movement in pixels for one scroll step; the step must also be larger than
     * the vertical movement.
     */
    private static final int MOVE_THRESHOLD = 5;
    /**
     * Fling speed in pixels per second that a horizontal fling must reach to finish the gesture
     * instead of snapping back.
     */
    private static final int DISMISS_DRAG_SPEED = 2500;
    private static final int CANCELLED_DURATION = 500;
    private static final int DRAG_DURATION = 0;
    private static final int DISMISS_DURATION = 100;

    public interface SwipeCallback {
        void onSwipeStarted();

        void onDismissed();
    }

    private final View contentView;
    private final ViewPropertyAnimator contentAnimator;
    private final ViewPropertyAnimator actionBarAnimator;
    private final GestureDetectorCompat gestureDetector;
    private final SwipeCallback callback;

    private int currentState;
    /**
     * Both widths stay 0 until the first layout pass, so before then a new drag can't start and a
     * dismiss fling would slide to x 0.
     */
    private int halfViewWidth;
    private int viewWidth;

    public SwipeDismissHelper(Activity activity, SwipeCallback callback) {
        contentView = activity.findViewById(android.R.id.content);
        contentAnimator = contentView.animate();

        // If there is no action bar, or its container can't be found by its framework id name, the
        // animator stays null and only the content view moves.
        if (activity.getActionBar() != null) {
            View container = activity.getWindow().getDecorView().findViewById(
                    activity.getResources().getIdentifier(
                            "action_bar_container", "id", "android"));

            if (container != null) {
                actionBarAnimator = container.animate();
            } else {
                actionBarAnimator = null;
            }
        } else {
            actionBarAnimator = null;
        }

        gestureDetector = new GestureDetectorCompat(activity, new SwipeListener());
        this.callback = callback;
        // The listener is never removed, so every layout pass, such as after a rotation, refreshes
        // the widths.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        viewWidth = contentView.getWidth();
                        halfViewWidth = viewWidth / 2;
                    }
                });
        currentState = STATE_IDLE;
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = gestureDetector.onTouchEvent(event);
        // The detector reports true here only when onFling handled a fast horizontal fling, so
        // releasing a drag without one snaps the views back.
        if (!ret && event.getAction() == MotionEvent.ACTION_UP) {
            animateBack();
        }
        return ret;
    }

    public void animateBack() {
        contentAnimator.x(0).setDuration(CANCELLED_DURATION).
                start();
        if (actionBarAnimator != null) {
            actionBarAnimator.x(0).setDuration(CANCELLED_DURATION).start();
        }
        setState(STATE_IDLE);
    }

    private class SwipeListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            int x = (int) Math.abs(distanceX);
            int y = (int) Math.abs(distanceY);
            float eventX = event2.getX();
                // distanceX is the previous x minus the current x, so negative means rightward. A
                // new drag must start in the left half, e.g. width 1080 gives a limit of 540; a
                // touch at 300 moving 8 right and 2 down passes, since 8 > 5 and 8 > 2.
                if (distanceX != 0 && x > y && x > MOVE_THRESHOLD && (eventX < halfViewWidth || (currentState == STATE_DRAGGING))) {
                    // A leftward step while the view already rests at x 0 is ignored.
                    if (!(distanceX > 0 && contentView.getX() == 0)) {
                        // Duration 0 makes the left edge jump straight to the finger's x.
                        contentAnimator.x(eventX).setDuration(DRAG_DURATION).
                                start();
                        setState(STATE_DRAGGING);
                        if (actionBarAnimator != null) {
                            actionBarAnimator.x(eventX).setDuration(DRAG_DURATION).start();
                        }
                        // Dragging back to the left edge ends the drag.
                        if (eventX == 0) {
                            setState(STATE_IDLE);
                        }
                    }
                }

            return false;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            int x = (int) Math.abs(velocityX);
            int y = (int) Math.abs(velocityY);
            // Horizontal-dominant flings only; anything slower than the dismiss speed snaps back.
            if (velocityX != 0 && x > y) {
                if ((int) Math.abs(velocityX) < DISMISS_DRAG_SPEED) {
                    animateBack();
                } else {
                    // Positive velocity is rightward: the views slide off by the full width in 100
                    // ms, then the callback dismisses, or without a callback the views return.
                    if (velocityX > 0) {
                        contentAnimator.x(viewWidth).setDuration(DISMISS_DURATION).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onDismissed();
                                } else {
                                    animateBack();
                                }
                            }
                        }).start();
                        if (actionBarAnimator != null) {
                            actionBarAnimator.x(viewWidth).setDuration(DISMISS_DURATION).start();
                        }
                    } else {
                        contentAnimator.x(0).setDuration(DISMISS_DURATION).start();
                        if (actionBarAnimator != null) {
                            actionBarAnimator.x(0).setDuration(DISMISS_DURATION).start();
                        }
                        setState(STATE_IDLE);
                    }
                    // Returning true stops onTouchEvent from also calling animateBack on this
                    // ACTION_UP.
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Reports onSwipeStarted only on a change into dragging, so the many scroll steps of one drag
     * fire it once.
     */
    private void setState(int state) {
        if (currentState != state) {
            if (state == STATE_DRAGGING && callback != null) {
                callback.onSwipeStarted();
            }
            currentState = state;
        }
    }
}
