/*
 * A LinearLayout slide that picks horizontal or vertical orientation once, at construction, from
 * SlideUtils.isHorizontalLayout, and reports itself to SlideUtils.onSlideMeasured after every
 * measure pass.
 */
package com.garrobex.pim.slideshow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import slideshow.SlideUtils;

public class LinearLayoutSlide extends LinearLayout {
    public LinearLayoutSlide(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinearLayoutSlide(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public LinearLayoutSlide(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Orientation is set only here, so a later change in isHorizontalLayout's result does not
        // reorient an existing slide.
        setOrientation(SlideUtils.isHorizontalLayout(context)? HORIZONTAL : VERTICAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        SlideUtils.onSlideMeasured(this);
    }
}
