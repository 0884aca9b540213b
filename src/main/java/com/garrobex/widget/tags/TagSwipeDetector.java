/*
 * Turns the gestures of a TagView into swipe state on the shared TagSwipeModel. onScroll begins a
 * swipe once horizontal travel reaches touch slop, fixes its direction and pushes each new offset
 * into the model, while onFling only records a fast horizontal velocity. TagView feeds each event
 * to GestureDetector first and then to handleTouchUp, so a fling's velocity is stored before the
 * release decides between settling back and activating. Every path that ends a swipe clears the
 * gesture state through resetState.
 */
package com.garrobex.widget.tags;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.ViewConfiguration;

/**
 * Handles swipe gestures for Tag swipes.
 */
public class TagSwipeDetector extends GestureDetector.SimpleOnGestureListener {

    private TagSwipeModel offset;
    private TagView view;

    /**
     * Zero means no accepted fling; a nonzero value is read by handleTouchUp on the same release.
     */
    private float flingVelocity;
    /**
     * swipingRight records the direction of the move that started the swipe and holds for the
     * whole gesture.
     */
    private boolean swiping, swipingRight;
    private int touchSlop;

    public TagSwipeDetector(TagSwipeModel offset, TagView view) {
        this.offset = offset;
        this.view = view;

        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();

        resetState();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Flings count only mid-swipe, with a bound listener and no model animation running.
        if (swiping && view.getListener() != null && offset.getAnimator() == null) {
            if (Math.abs(velocityY) > Math.abs(velocityX)) {
                // not a fling in the x-axis.
                return false;
            }

            // E.g. a release at -3500 is ignored here and left to the distance check in
            // handleTouchUp.
            if (Math.abs(velocityX) < 4000) {
                // not a fast enough fling to handle.
                return false;
            }

            boolean fromLeftToRight = velocityX > 0;

            if (fromLeftToRight && offset.getLeftImage() == null) {
                return false;
            }

            if (!fromLeftToRight && offset.getRightImage() == null) {
                return false;
            }

            flingVelocity = velocityX;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Before a swipe starts, the total travel from the down event must reach touch slop, e.g.
        // 30px against a slop of 24 starts one.
        if (swiping || Math.abs(e2.getRawX() - e1.getRawX()) >= touchSlop) {
            if (view.getListener() != null && offset.getAnimator() == null) {
                int deltaX = (int) (e2.getRawX() - e1.getRawX());
                boolean movingRight = deltaX > 0;

                if (!swiping) {
                    swiping = true;
                    // Keeps the parent and its ancestors from intercepting the rest of this
                    // gesture.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    swipingRight = movingRight;
                }

                // E.g. a swipe started to the right and dragged back to -50 pins deltaX at 0
                // instead of revealing the right side.
                if (movingRight) {
                    // only follow the finger if the swipe started to the right.
                    deltaX = (offset.getLeftImage() != null && swipingRight) ? deltaX : 0;
                } else {
                    // only follow the finger if the swipe started to the left.
                    deltaX = (offset.getRightImage() != null && !swipingRight) ? deltaX : 0;
                }

                // updateColors compares against the stored offset, so it must run before
                // setXOffset replaces it.
                offset.updateColors(deltaX);
                offset.setXOffset(deltaX);

                view.requestLayout();

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e1) {
        if (!swiping && view.getListener() != null) {
            view.playSoundEffect(SoundEffectConstants.CLICK);
            view.getListener().onLayoutChanged(view.getPosition());

            return true;
        } else {
            return false;
        }
    }

    public void handleTouchUp(MotionEvent motionEvent) {
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL && swiping) {
            // a cancelled gesture settles the tag back without activating it.
            flingVelocity = 0;
            dismissSwipe();
        } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP && swiping) {
            // A fling against the starting direction settles back; one along it activates whatever
            // the distance.
            if ((int) flingVelocity != 0) {
                // we have a fling motion - make a decision on it.
                boolean fromLeftToRight = flingVelocity > 0;
                if (swipingRight != fromLeftToRight) {
                    dismissSwipe();
                } else {
                    completeSwipe();
                }
            } else if (Math.abs(offset.getXOffset()) < offset.getMinimumActivationDistance()) {
                // not enough swipe distance.
                dismissSwipe();
            } else {
                // activate the swipe with no fling.
                completeSwipe();
            }
        }
    }

    /**
     * A zero velocity here makes the model use its default cancel time.
     */
    private void dismissSwipe() {
        offset.settle(true, flingVelocity);
        view.requestLayout();
        resetState();
    }

    private void completeSwipe() {
        offset.animateActivate(flingVelocity, swipingRight);
        view.requestLayout();
        resetState();
    }

    private void resetState() {
        flingVelocity = 0;
        swiping = false;
    }

}
