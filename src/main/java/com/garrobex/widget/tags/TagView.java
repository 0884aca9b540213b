package com.garrobex.widget.tags;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Layout for Tags that is capable of responding to swipes.
 */
public class TagView extends LinearLayout {

    private TagSwipeModel swipeModel;
    private TagSwipeDetector gestureListener;
    private GestureDetector gestureDetector;

    private int position;
    private TagSizeListener listener;

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);

        swipeModel = new TagSwipeModel(this);
        gestureListener = new TagSwipeDetector(swipeModel, this);
        gestureDetector = new GestureDetector(context, gestureListener);
    }

    public TagSizeListener getListener() {
        return listener;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Associate this TagView with a given TagSizeListener and position.
     *
     * @param listener the listener to notify.
     * @param position the position of the tag.
     */
    public void bindTag(TagSizeListener listener, int position) {
        // animateReset reads the old listener, so it has to run before the fields are overwritten.
        // A running swipe is dropped without a slide when the view is rebound.
        if (listener != this.listener || position != this.position) {
            if (swipeModel.getAnimator() != null) {
                animateReset(false);
            }
            this.listener = listener;
            this.position = position;
        }
    }

    public void setImages(Bitmap left, Bitmap right) {
        swipeModel.setLeftImage(left);
        swipeModel.setRightImage(right);
    }

    public void setImagesAndColors(Bitmap left, Bitmap right, int leftColor, int rightColor) {
        setImages(left, right);
        swipeModel.setLeftActiveColor(leftColor);
        swipeModel.setRightActiveColor(rightColor);
    }

    /**
     * Animate the TagView settling into its desired position.
     *
     * @param animate whether it should be animated.
     */
    public void animateReset(boolean animate) {
        // Without a listener the view is never swiped, so there is nothing to reset.
        if (listener != null) {
            swipeModel.settle(animate, 0);
            requestLayout();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        if (listener == null) {
            return super.onInterceptTouchEvent(motionEvent);
        } else {
            // Once the detector accepts a scroll, fling or tap, the events are taken away from the
            // children.
            return gestureDetector.onTouchEvent(motionEvent);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (listener == null) {
            return super.onTouchEvent(motionEvent);
        } else {
            gestureDetector.onTouchEvent(motionEvent);
            // GestureDetector calls onFling on ACTION_UP, so by this point a fling on the same
            // event has already recorded its velocity.
            gestureListener.handleTouchUp(motionEvent);
            // Consuming every event keeps the rest of the gesture arriving here.
            return true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (listener == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Children are stacked rather than laid out in a line, and the view is sized to the
        // largest visible child.
        int maxWidth = 0;
        int maxHeight = 0;

        measureChildren(widthMeasureSpec, heightMeasureSpec);

        // Find largest height and width of children
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
                maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
            }
        }

        // Check against our minimum size
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());

        setMeasuredDimension(resolveDimension(maxWidth, widthMeasureSpec),
                resolveDimension(maxHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (listener == null) {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }

        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Position all children according to the swipe offset.
                int offset = swipeModel.getXOffset();
                // Every child shares the same top-left corner shifted by the offset; at offset =
                // width the children sit fully off the right side.
                child.layout(offset, 0, offset + child.getMeasuredWidth(),
                        child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The swipe model draws after the children so the overlay covers them.
        super.dispatchDraw(canvas);
        if (listener != null) {
            // allow the swipe model to draw the left and right swipe icons.
            swipeModel.draw(canvas);
        }
    }

    /**
     * Helper method to resolve a view's size and state.
     * 
     * @param size the desired size.
     * @param measureSpec the measure spec of the dimension, provided in onMeasure.
     * @return an integer representing the measured width/height of the view.
     */
    public int resolveDimension(int size, int measureSpec) {
        // A child measured state of 0 means no MEASURED_STATE_TOO_SMALL bits are merged.
        return resolveSizeAndState(size, measureSpec, 0);
    }

}
