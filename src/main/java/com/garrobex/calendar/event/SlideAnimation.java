/*
 * Moves a view vertically while the animation runs by setting a pure translation on the
 * transformation matrix each frame. It goes from fromOffset to toOffset over the platform's short
 * animation time and slows down near the end.
 */
package com.garrobex.calendar.event;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

/**
 * Slides a view vertically from one offset to another, in pixels.
 */
class SlideAnimation extends Animation {
    private final int fromOffset;
    private final int toOffset;

    SlideAnimation(View view, int fromOffset, int toOffset) {
        this.fromOffset = fromOffset;
        this.toOffset = toOffset;
        setDuration(view.getResources().getInteger(android.R.integer.config_shortAnimTime));
        setInterpolator(new DecelerateInterpolator());
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Blends the two offsets linearly at the eased time: going from 0 to 200, an interpolated
        // time of 0.5 gives a drop of 100 pixels.
        t.getMatrix().setTranslate(0, fromOffset + (toOffset - fromOffset) * interpolatedTime);
    }
}
