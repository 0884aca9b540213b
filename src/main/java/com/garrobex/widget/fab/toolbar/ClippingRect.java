/*
 * A RelativeLayout whose margins and width are exposed as pixel getter and setter pairs, so
 * ObjectAnimator can drive them by property name, and which builds the animation that contracts it
 * around its first child. getHideAnimatorSet plays an inflated contract animator together with a
 * delayed width animation that ends at getHiddenWidth.
 */
package com.garrobex.widget.fab.toolbar;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.garrobex.widget.fab.FabResources;

public class ClippingRect extends RelativeLayout {

    public ClippingRect(Context context) {
        this(context, null);
    }

    public ClippingRect(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClippingRect(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ClippingRect(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Needs RelativeLayout.LayoutParams, so the view must sit in a RelativeLayout parent; any
     * other params type throws ClassCastException. Top and bottom always receive the same value,
     * which is why the getter reads only bottomMargin.
     */
    public void setVerticalMarginInPx(int verticalMargin) {
        LayoutParams params = (LayoutParams) getLayoutParams();
        params.topMargin = verticalMargin;
        params.bottomMargin = verticalMargin;
        setLayoutParams(params);
    }

    public int getVerticalMarginInPx() {
        LayoutParams params = (LayoutParams) getLayoutParams();
        return params.bottomMargin;
    }

    public void setHorizontalMarginInPx(int horizontalMargin) {
        LayoutParams params = (LayoutParams) getLayoutParams();
        params.leftMargin = horizontalMargin;
        params.rightMargin = horizontalMargin;
        setLayoutParams(params);
    }

    public int getHorizontalMarginInPx() {
        LayoutParams params = (LayoutParams) getLayoutParams();
        return params.rightMargin;
    }

    public void setWidthInPx(int width) {
        LayoutParams params = (LayoutParams) getLayoutParams();
        params.width = width;
        setLayoutParams(params);
    }

    /**
     * Returns the measured width, not params.width, so a value set through setWidthInPx shows here
     * only after the next measure pass; an ObjectAnimator given a single end value reads its start
     * value from this getter.
     */
    public int getWidthInPx() {
        return getMeasuredWidth();
    }

    /**
     * Computes the hidden width from this view (hidden because the child
     * view could be larger and the parent, i.e. this view, could hide some parts)
     */
    int getHiddenWidth() {
        // Needs at least one child: with none, getChildAt returns null and the next line throws.
        // Example: a child measured at 240 px with 16 px side margins gives 272.
        View child = getChildAt(0);
        MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
        return child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
    }

    AnimatorSet getHideAnimatorSet() {
        AnimatorSet animSet = new AnimatorSet();
        animSet.setTarget(this);

        AnimatorSet setYHide = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), FabResources.AnimatorIds.clipping_rect_contract);
        setYHide.setTarget(this);

        // the width shrinks to the hidden width
        ObjectAnimator setXHide = ObjectAnimator.ofInt(this, "widthInPx", getHiddenWidth());
        setXHide.setPropertyName("widthInPx");
        // With play().with() both animators start together; the 150 ms delay holds the width while
        // the contract animator begins, then the shrink lasts 200 ms, ending 350 ms after the set
        // starts. The name widthInPx reaches setWidthInPx by reflection, so renaming that method
        // breaks this animation.
        setXHide.setDuration(200);
        setXHide.setStartDelay(150);

        animSet.play(setYHide).with(setXHide);
        return animSet;
    }
}
