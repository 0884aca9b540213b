/*
 * Records which way the last fling went, for the caller to read through getDirection.
 */
package com.garrobex.widget.viewCarousel;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Tells the direction of the last fling: 1 up, 2 down, 3 left, 4 right, 0 none.
 */
class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    private int direction;

    int getDirection() {
        return direction;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true claims the gesture; otherwise GestureDetector stops feeding it and
        // onFling never fires.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The faster axis wins and equal speeds count as horizontal; a negative X velocity is
        // leftward and a negative Y velocity is upward.
        if (Math.abs(velocityX) >= Math.abs(velocityY)) {
            direction = velocityX < 0 ? 3 : 4;
        } else {
            direction = velocityY < 0 ? 1 : 2;
        }
        return true;
    }
}
