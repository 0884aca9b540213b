/*
 * A FrameLayout slide whose constructors all chain to the four-argument one; it reports itself to
 * SlideUtils.onSlideMeasured at the end of every measure pass.
 */
package com.garrobex.pim.slideshow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import slideshow.SlideUtils;

public class FrameLayoutSlide extends FrameLayout {
    public FrameLayoutSlide(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FrameLayoutSlide(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public FrameLayoutSlide(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Runs after super.onMeasure, so this view's measured size is already set for the current
        // pass.
        SlideUtils.onSlideMeasured(this);
    }
}
