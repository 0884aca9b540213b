/*
 * Caps the title image at maxSize outside landscape, and grows it back to that size when the
 * parent has room. In that mode, onMeasure shrinks the layout params to a maxSize square if the
 * previous pass was larger, measures, and then posts sizeAdjuster to check the new sizes after the
 * pass.
 */
package com.garrobex.pim.slideshow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.n_2;

import slideshow.SlideDimens;
import slideshow.SlideUtils;

/**
 * The image that appears on the title slide.
 */
public class TitleImageView extends n_2 {

    protected final int maxSize;

    protected final Runnable sizeAdjuster = new Runnable() {

        @Override
        public void run() {
            final View parent = (View) TitleImageView.this.getParent();
            final int parentMeasuredSmallDimension = Math.min(parent.getMeasuredWidth(), parent.getMeasuredHeight());
            final int localMeasuredSmallDimension = Math.min(getMeasuredWidth(), getMeasuredHeight());
            // Growth stops by itself. For example, with maxSize 300, a 1080x600 parent and a
            // 200x250 image, the params become 300x300; on the next run the smaller dimension is
            // 300, which is not below 300, so no further layout is requested.
            if ((parentMeasuredSmallDimension > TitleImageView.this.maxSize) && (localMeasuredSmallDimension < TitleImageView.this.maxSize)) {
                // the parent has room for the maximum size, so grow to it
                final ViewGroup.LayoutParams layoutParams = getLayoutParams();
                layoutParams.width = layoutParams.height = TitleImageView.this.maxSize;
                requestLayout();
            }
        }
    };

    public TitleImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.maxSize = (int) context.getResources().getDimension(SlideDimens.titleImageMaxSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (SlideUtils.isLandscape(getContext())) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Before super.onMeasure, these hold the previous pass's result, which is 0 on the
            // first pass.
            final int width = getMeasuredWidth();
            final int height = getMeasuredHeight();
            final ViewGroup.LayoutParams layoutParams = getLayoutParams();
            if ((width > this.maxSize) || (height > this.maxSize)) {
                layoutParams.width = layoutParams.height = this.maxSize;
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            post(this.sizeAdjuster);
        }
    }
}
