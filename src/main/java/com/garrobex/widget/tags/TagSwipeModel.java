/*
 * Keeps the horizontal offset of a TagView's children, draws the coloured strip, icon and overlay
 * that the offset reveals, and animates it. While dragging, the detector calls updateColors and
 * then setXOffset; on release, settle animates back to 0 or animateActivate animates to plus or
 * minus the full width. After an activation, a grow animation enlarges and fades a copy of the
 * icon, then a TagNotifier is posted and the view resets, settling the offset to 0. The one
 * animator field holds the current animation, and listeners compare against it to ignore one that
 * has been replaced.
 */
package com.garrobex.widget.tags;

import com.garrobex.calendar.R;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.animation.DecelerateInterpolator;

/**
 * Handles drawing and animating swiped Tags.
 */
public class TagSwipeModel {

    /**
     * A null image on one side blocks swiping toward it in the detector and skips drawing in draw.
     */
    private Bitmap leftImage, rightImage;
    private Resources resources;

    private TagView view;

    /**
     * growFraction is the grow animation's value, 0.25 to 1 while it runs; 0 means no enlarged
     * copy is drawn.
     */
    private float density, growFraction;
    /**
     * offset is the children's x shift in pixels: positive reveals the left strip, negative the
     * right one.
     */
    private int offset, inactiveColor, leftActiveColor, rightActiveColor, overlayInactiveColor,
            overlayActiveColor;
    private ColorAnimator leftBackground, rightBackground, overlayBackground;
    /**
     * Current offset or grow animation, or null when idle; the detector starts or follows no swipe
     * while it is set.
     */
    private ValueAnimator animator;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the model; posting defers listener calls until the current animator callback returns.
     */
    private Handler mHandler;

    public TagSwipeModel(TagView view) {
        resources = view.getResources();

        this.view = view;

        density = resources.getDisplayMetrics().density;

        inactiveColor = resources.getColor(R.color.tags_inactive_color);
        // Both active colours start as the inactive colour until setLeftActiveColor or
        // setRightActiveColor changes them.
        leftActiveColor = resources.getColor(R.color.tags_inactive_color);
        rightActiveColor = resources.getColor(R.color.tags_inactive_color);
        overlayInactiveColor = resources.getColor(R.color.tags_overlay_inactive_color);
        overlayActiveColor = resources.getColor(R.color.tags_overlay_color);

        leftBackground = new ColorAnimator(inactiveColor, view);
        rightBackground = new ColorAnimator(inactiveColor, view);
        overlayBackground = new ColorAnimator(overlayInactiveColor, view);
        mHandler = new Handler();
    }

    public Bitmap getLeftImage() {
        return leftImage;
    }

    public void setLeftImage(Bitmap leftImage) {
        this.leftImage = leftImage;
    }

    public Bitmap getRightImage() {
        return rightImage;
    }

    public void setRightImage(Bitmap rightImage) {
        this.rightImage = rightImage;
    }

    public void setLeftActiveColor(int leftActiveColor) {
        this.leftActiveColor = leftActiveColor;
    }

    public void setRightActiveColor(int rightActiveColor) {
        this.rightActiveColor = rightActiveColor;
    }

    public ValueAnimator getAnimator() {
        return animator;
    }

    public int getXOffset() {
        return offset;
    }

    public void setXOffset(int offset) {
        this.offset = offset;
    }

    public void animateActivate(float velocity, boolean activating) {
        int destination;
        if (activating) {
            destination = getMeasuredWidth();
        } else {
            destination = -getMeasuredWidth();
        }
        animateOffset(destination, velocity, resources.getInteger(R.integer
                .tags_activate_time));
    }

    /**
     * Cancelling runs the old animator's onAnimationCancel, which posts a TagNotifier, so an
     * interrupted swipe still notifies.
     */
    public void settle(boolean animate, float velocity) {
        if (animator != null) {
            if (animator.isStarted()) {
                animator.cancel();
            }
            animator = null;
        }

        // Already at 0 or not animating: snap, and reset all three colours at once instead of
        // fading them.
        if (animate && getXOffset() != 0) {
            animateOffset(0, velocity, resources.getInteger(R.integer.tags_cancel_time));
        } else {
            offset = 0;

            setColorNow(leftBackground, inactiveColor);
            setColorNow(rightBackground, inactiveColor);
            setColorNow(overlayBackground, overlayInactiveColor);
        }
    }

    public void draw(Canvas canvas) {
        // Nothing to draw at rest or when the revealed side has no image.
        if (offset == 0 || (offset > 0 && leftImage == null) || (offset < 0 && rightImage == null)) {
            return;
        }

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // The strip spans from the view's left edge to offset; the overlay covers the rest of the
        // row only while its colour differs from the inactive one.
        if (offset > 0) {
            // swiped to the right.
            canvas.drawRect(0, 0, offset, height, leftBackground.getPaint());
            drawClippedBitmap(canvas, leftImage, 0, 0, offset, height);
            if (overlayBackground.getColor() != overlayInactiveColor) {
                canvas.drawRect(offset, 0, width, height, overlayBackground.getPaint());
            }
        } else {
            // swiped to the left.
            canvas.drawRect(width + offset, 0, width, height, rightBackground.getPaint());
            drawClippedBitmap(canvas, rightImage, width + offset, 0, width, height);
            if (overlayBackground.getColor() != overlayInactiveColor) {
                canvas.drawRect(0, 0, width + offset, height, overlayBackground.getPaint());
            }
        }
    }

    /**
     * Fades colours only when the offset crosses the activation threshold of plus or minus a
     * quarter of the width. E.g. width 400 gives 100: moving from 90 to 110 turns the left
     * background and overlay active, while 110 to 120 changes nothing. Only the first matching
     * branch runs, so one call starts at most one transition.
     */
    public void updateColors(int nextOffset) {
        int activationOffset = getMinimumActivationDistance();
        int colorChangeTime = resources.getInteger(R.integer.tags_color_time);

        if (this.offset >= -activationOffset && nextOffset < -activationOffset) {
            // need to transition to right active.
            animateColor(rightBackground, rightActiveColor, colorChangeTime);
            animateColor(overlayBackground, overlayActiveColor, colorChangeTime);
        } else if (this.offset <= -activationOffset && nextOffset > -activationOffset) {
            // need to transition to right inactive.
            animateColor(rightBackground, inactiveColor, colorChangeTime);
            animateColor(overlayBackground, overlayInactiveColor, colorChangeTime);
        } else if (this.offset <= activationOffset && nextOffset > activationOffset) {
            // need to transition to left active.
            animateColor(leftBackground, leftActiveColor, colorChangeTime);
            animateColor(overlayBackground, overlayActiveColor, colorChangeTime);
        } else if (this.offset >= activationOffset && nextOffset < activationOffset) {
            // need to transition to left inactive.
            animateColor(leftBackground, inactiveColor, colorChangeTime);
            animateColor(overlayBackground, overlayInactiveColor, colorChangeTime);
        }
    }

    public int getMinimumActivationDistance() {
        return getMeasuredWidth() / 4;
    }

    private int getMeasuredHeight() {
        return view.getMeasuredHeight();
    }

    private int getMeasuredWidth() {
        return view.getMeasuredWidth();
    }

    private TagSizeListener getListener() {
        return view.getListener();
    }

    private int getPosition() {
        return view.getPosition();
    }

    /**
     * Cancels a running animation, reports the direction to the listener when heading to a
     * full-width offset (positive gives onWidthChanged, negative onSpacingChanged), then fades
     * colours and animates from the current offset.
     */
    private void animateOffset(int destination, float velocity, int defaultTime) {
        if (animator != null && animator.isStarted()) {
            animator.cancel();
        }

        if (destination != 0 && getListener() != null) {
            // notify the listener of the swipe direction.
            if (destination > 0) {
                getListener().onWidthChanged(getPosition());
            } else {
                getListener().onSpacingChanged(getPosition());
            }
        }

        // Runs while offset still holds the start value, so the threshold crossing toward the
        // destination is detected.
        updateColors(destination);

        animator = ValueAnimator.ofInt(offset, destination);

        // Duration is twice the time to cover the remaining distance at the fling speed: 250px
        // left at 5000 px/s gives 2 * 250 / 5000 * 1000 = 100 ms.
        if (Math.abs(velocity) > 0) {
            // set the time based on the remaining distance.
            float pixelsRemaining = Math.abs(destination - offset);
            animator.setDuration((int) (2 * (pixelsRemaining) / Math.abs(velocity) * 1000));
            animator.setInterpolator(new DecelerateInterpolator());
        } else {
            // use the given time.
            animator.setDuration(defaultTime);
        }

        animator.addUpdateListener(new OffsetUpdateListener());
        animator.addListener(new OffsetListener());

        animator.start();
    }

    private class OffsetUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            offset = (Integer) valueAnimator.getAnimatedValue();
            // children are positioned by the offset in onLayout, so a layout pass is needed.
            view.requestLayout();
        }

    }

    private class OffsetListener extends AnimatorListenerAdapter {

        @Override
        public void onAnimationEnd(Animator animator) {
            // ensure this is the correct animator and not one that was cancelled.
            if (TagSwipeModel.this.animator == animator) {
                // An end value of 0 marks a settle; any other value is an activation.
                if (offset == 0) {
                    // if it was a cancel animation, we're done.
                    TagSwipeModel.this.animator = null;
                } else {
                    // if it was an activate animation, we continue to draw until our grow animator
                    // finishes.
                    startGrowAnimation();
                }
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            // The direction flag is taken from the offset where the cancel stopped it. Clearing
            // the field also makes the onAnimationEnd that follows a cancel fail its identity
            // check.
            mHandler.post(new TagNotifier(getListener(), getPosition(), offset > 0));
            TagSwipeModel.this.animator = null;
        }

    }

    private void setColorNow(ColorAnimator colorAnimator, int color) {
        if (colorAnimator.isStarted()) {
            colorAnimator.cancel();
        }
        colorAnimator.setColor(color);
    }

    private void animateColor(ColorAnimator colorAnimator, int end, int time) {
        if (colorAnimator.isStarted()) {
            colorAnimator.cancel();
        }
        // Starts from the current colour, so reversing mid-fade continues from the partial colour
        // rather than jumping.
        colorAnimator.setIntValues(colorAnimator.getColor(), end);

        colorAnimator.setDuration(time);
        colorAnimator.start();
    }

    private Paint createFadePaint(float growFraction) {
        Paint paint = new Paint();
        // Alpha falls as the copy grows: 0.25 gives 191, 1 gives 0.
        paint.setAlpha((int) (255 * (1 - growFraction)));
        return paint;
    }

    private void drawClippedBitmap(Canvas canvas, Bitmap bitmap, int left, int top, int right,
            int bottom) {
        // 16dp margin on either side of the icon.
        float iconSpace = 16 * density;

        // ensure it can only draw visible pixels of the bitmap.
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        int width = right - left, height = bottom - top;
        // Top padding that centres the icon vertically, e.g. height 96 and a 48px bitmap give 24.
        int iconHeight = (height - bitmap.getHeight()) / 2;

        // Centring needs the bitmap plus 16dp on each side; at density 2 a 48px bitmap needs a
        // strip at least 112px wide.
        if (width < bitmap.getWidth() + 2 * iconSpace) {
            // not enough room to center it: keep the bitmap at the margin beside the swipe edge.
            canvas.drawBitmap(bitmap, offset > 0 ? left + iconSpace : right - iconSpace - bitmap
                    .getWidth(), top + iconHeight, null);
        } else {
            canvas.drawBitmap(bitmap, (width - bitmap.getWidth()) / 2 + left, iconHeight
                    + top, null);

            // The copy is 4 * bitmap * growFraction and is centred on half of width and height
            // without adding left; after an activation the strip spans the whole view, so that is
            // the view's centre. E.g. a 48px bitmap grows from 48px to 192px.
            if (growFraction > 0) {
                int biggerWidth = (int) (4.0f * bitmap.getWidth() * growFraction);
                int biggerHeight = (int) (4.0f * bitmap.getHeight() * growFraction);
                int canvasWidth = width / 2, canvasHeight = height / 2;
                left = canvasWidth - biggerWidth / 2;
                top = canvasHeight - biggerHeight / 2;
                right = canvasWidth + biggerWidth / 2;
                bottom = canvasHeight + biggerHeight / 2;

                Rect r = new Rect(left, top, right, bottom);
                canvas.drawBitmap(bitmap, null, r, createFadePaint(growFraction));
            }
        }
        canvas.restore();
    }

    private void startGrowAnimation() {
        // Replacing the animator keeps the detector rejecting swipes until finishGrow clears it.
        animator = ValueAnimator.ofFloat(.25f, 1f);
        animator.setStartDelay(resources.getInteger(R.integer.tags_grow_delay_time));
        animator.setDuration(resources.getInteger(R.integer.tags_grow_time));
        animator.addUpdateListener(new GrowUpdateListener());
        animator.addListener(new GrowListener());
        animator.start();
    }

    private class GrowUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            growFraction = (Float) valueAnimator.getAnimatedValue();
            // Only drawing changes, so invalidate is enough and no layout pass is needed.
            view.invalidate();
        }

    }

    private class GrowListener extends AnimatorListenerAdapter {

        @Override
        public void onAnimationEnd(Animator animator) {
            // ensure this is the correct animator and not one that was cancelled.
            if (TagSwipeModel.this.animator == animator) {
                // A normal end delays the notifier by the post-grow time, while finishGrow starts
                // settling back at once.
                mHandler.postDelayed(new TagNotifier(getListener(), getPosition(), offset > 0),
                        resources.getInteger(R.integer.tags_post_grow_delay_time));
                finishGrow();
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            mHandler.post(new TagNotifier(getListener(), getPosition(), offset > 0));
            finishGrow();
        }

    }

    private void finishGrow() {
        // Clears growFraction so the copy stops drawing, and nulls animator first so that settle,
        // reached through animateReset when a listener is bound, starts a fresh animation back to
        // 0.
        growFraction = 0;
        animator = null;
        view.animateReset(true);
    }
}
