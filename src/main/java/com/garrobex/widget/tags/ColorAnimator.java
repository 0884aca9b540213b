/*
 * Animates a paint colour: each animator frame writes the interpolated ARGB value into the paint
 * and invalidates the owning TagView so it redraws with that colour.
 */
package com.garrobex.widget.tags;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Paint;

public class ColorAnimator {
    private ValueAnimator animator;
    private Paint paint;
    private TagView owner;

    public ColorAnimator(int defaultColor, TagView owner) {
        this.owner = owner;
        paint = new Paint();
        paint.setColor(defaultColor);
        // Created with an ArgbEvaluator and placeholder values 0 and 0; callers supply the colours
        // through setIntValues before start.
        animator = ValueAnimator.ofObject(new ArgbEvaluator(), 0, 0);
        animator.addUpdateListener(new ColorUpdateListener());
    }

    public Paint getPaint() {
        return paint;
    }

    public int getColor() {
        return paint.getColor();
    }

    public void setColor(int color) {
        paint.setColor(color);
    }


    public boolean isStarted() {
        return animator.isStarted();
    }

    public void start() {
        animator.start();
    }

    public void cancel() {
        animator.cancel();
    }

    public void setIntValues(int ... values) {
        animator.setIntValues(values);
    }
    private class ColorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            // The animated value arrives boxed as an Integer and overwrites the paint colour,
            // including any value set through setColor.
            paint.setColor((Integer) valueAnimator.getAnimatedValue());
            owner.invalidate();
        }
    }

    public ValueAnimator setDuration(long duration) {
        return animator.setDuration(duration);
    }
}
