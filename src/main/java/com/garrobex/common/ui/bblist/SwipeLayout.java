/*
 * Implements a list row that the user drags sideways: its children slide by a shared offset, and
 * the strip they uncover is painted with a side color, an optional icon and an action label.
 * Touches go through a GestureDetector: its scroll handler sets the offset and its fling handler
 * records a velocity. On release, onTouchEvent either snaps the row back or slides it off screen.
 * A completed slide chains a grow-and-fade icon animation in the same swipeAnimator field, then
 * posts an activation callback to the SwipeListener through the Handler. The listener must be set
 * before touches or resolveSwipeAction, and after an activation onScroll and onFling ignore input
 * until a reset path clears the animating flag.
 */
package com.garrobex.common.ui.bblist;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;

import com.garrobex.common.log.Logger;
import com.garrobex.common.ui.UiResources;
import com.garrobex.common.ui.list.swipe.SwipeableItem;

import java.lang.ref.WeakReference;

/**
 * Children are stacked at the same origin and shifted together by offset, and the exposed strip is
 * painted over after the children draw. With a SwipeAction set and offset at 0, the whole row is
 * instead covered by that action's color, icon and label.
 */
public class SwipeLayout extends ViewGroup implements SwipeableItem {

    static final String TAG = "SwipeLayout";
    /**
     * Minimum horizontal fling speed, in pixels per second as GestureDetector reports it, for
     * onFling to record a fling. Slower flings fall back to the distance test on release.
     */
    private static final int SWIPE_VELOCITY_THRESHOLD = 4000;
    /**
     * The activation distance is the measured width divided by this. On a 1080 px row, a drag must
     * pass 270 px to light up the action colors and to activate on a plain release.
     */
    private static final int SWIPE_ACTIVATION_THRESHOLD_DIVISOR = 4;

    /**
     * Largest size multiple of the icon during the grow phase. With growFactor running from 0.25
     * to 1, the scaled copy grows from 1x to 4x the icon, for example from 48 px to 192 px.
     */
    protected static final float IMAGE_SCALE_AMOUNT = 4;

    Context mContext;
    private GestureDetector gestureDetector;

    /**
     * leftSwipeEnabled gates drags that start toward negative offsets (leftward), and
     * rightSwipeEnabled gates those toward positive offsets. A disabled direction keeps offset
     * pinned at 0 while the finger moves.
     */
    boolean leftSwipeEnabled = true;
    boolean rightSwipeEnabled = true;

    /**
     * Action colors after RTL swapping in initialize. leftColor paints the strip exposed at
     * positive offsets and rightColor the one at negative offsets, and each fills the whole row
     * when an action is shown at rest.
     */
    private int leftColor;
    private int rightColor;
    private int inactiveColor;
    /**
     * Overlay tint drawn over the shifted content once a drag passes the activation distance. It
     * is not drawn while the paint holds overlayInactiveColor.
     */
    private int overlayColor;
    private int overlayInactiveColor;

    /**
     * Either icon may be null, and a null icon also blocks the drag direction that would expose
     * it, because onScroll zeroes the offset when the needed icon is missing.
     */
    private Bitmap leftIcon;
    private Bitmap rightIcon;

    /**
     * Each paint is recolored by its paired animator's update listener, which also invalidates, so
     * drawing reads the in-flight color.
     */
    private Paint rightPaint;
    private ValueAnimator rightColorAnimator;

    private Paint leftPaint;
    private ValueAnimator leftColorAnimator;

    private Paint overlayPaint;
    private ValueAnimator overlayAnimator;

    /**
     * Horizontal shift of the children in pixels: positive exposes the left strip and negative the
     * right one. onLayout and dispatchDraw both read it, and it is written by onScroll or by
     * swipeAnimator.
     */
    private int offset;
    /**
     * swiping is true from the first scroll past touch slop until release. animating is set by
     * activateSwipe and stays true after the activation finishes, so onScroll and onFling ignore
     * input until a reset clears it.
     */
    private boolean swiping;
    private boolean animating;
    /**
     * Holds the slide animator and then, once an activation slide ends, the grow animator that
     * replaces it. Listeners compare against this field to ignore callbacks from an animator that
     * was cancelled or replaced.
     */
    private ValueAnimator swipeAnimator;
    /**
     * Cached on the first swipe so the parent can be told to stop intercepting and later to
     * resume.
     */
    private WeakReference<ViewParent> parentRef; // Prevent any ref. cycles with the parent
    /**
     * Raw X distance when the swipe started. Its sign fixes the swipe direction for the rest of
     * the gesture and picks the side activateSwipe slides toward.
     */
    private float dragDistance;
    /**
     * Set by onFling and read on ACTION_UP; zero means the release was not a qualifying fling.
     */
    private float flingVelocity;
    /**
     * 0 outside the grow phase, otherwise between 0.25 and 1. drawIcon draws the enlarged fading
     * copy only while it is above 0.
     */
    private float growFactor;
    private boolean performActionOnCancel;
    /**
     * Action shown while the row rests at offset 0. Its groupKey is released through the listener
     * when it is replaced by null or by an action of another group.
     */
    private SwipeAction currentAction;

    /**
     * Dereferenced without null checks in onScroll, in the animation listeners and in
     * setSwipeActionInProgress; only onTouchEvent returns early when it is null.
     */
    SwipeListener listener;
    /**
     * Opaque value handed back to the listener callbacks to identify this row.
     */
    Object item;

    // Animation timings loaded from resources
    private int activateAnimationTime;
    /**
     * cancelAnimationTime times the slide back to 0 and activateAnimationTime the slide off
     * screen, each only when no fling velocity is given.
     */
    private int cancelAnimationTime;
    private int resetAnimationTime;
    private int colorAnimationTime;
    /**
     * Start delay and duration of the icon grow phase that follows an activation slide.
     */
    private int growAnimationDelay;
    private int growAnimationTime;
    private int postGrowAnimationDelay;

    private float density;
    /**
     * Scaled touch slop in pixels; a drag must move this far horizontally before a swipe begins.
     */
    private int touchSlop;

    /**
     * Activation callbacks are posted here so they run after the current animator callback has
     * returned.
     */
    Handler mHandler;

    /**
     * Every constructor funnels into initialize, and the shorter ones pass 0 for the style
     * attribute and the style resource.
     */
    public SwipeLayout(Context context) {
        super(context);
        initialize(context, null, 0, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs, 0, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs, defStyleAttr, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // We must reset any swipe at the point of action since the action setup may have changed
        if (resolveSwipeAction() == null) {
            // resolveSwipeAction has already snapped the offset back through
            // setSwipeActionInProgress. This call also clears the swipe flags and reports
            // onSwipeFinished when no action applies.
            finishSwipe(false, 0);
        }
    }

    /**
     * Asks the listener which action applies to the item and installs it, which also cancels any
     * swipe without animation. Returns that action, which may be null.
     */
    public SwipeAction resolveSwipeAction() {
        SwipeAction action = listener.getActionFor(item);
        setSwipeActionInProgress(action);
        return action;
    }

    /**
     * Returns offset to 0. With animate true it slides there over cancelAnimationTime; otherwise
     * it jumps there and sets all three paints at once.
     */
    public void animateReset(boolean animate) {
        cancelSwipe(animate, 0);
    }

    /**
     * The previous group key is captured before currentAction is replaced, so the old group can
     * still be released afterwards.
     */
    public void setSwipeActionInProgress(SwipeAction swipeAction) {
        String groupKey = null;
        if (currentAction != null) {
            groupKey = currentAction.groupKey;
        }

        // Example: moving from an action in group a to one in group b calls releaseGroup(a, true).
        // Staying in group a, or having no previous group, releases nothing.
        currentAction = swipeAction;

        // release group if leaving group
        if (groupKey != null && (currentAction == null || !groupKey.equals(currentAction.groupKey)))
            listener.releaseGroup(groupKey, true);

        // engage new group
        if (currentAction != null) {
            // A left-side action reports onRightSwipeStart and any other action reports
            // onLeftSwipeStart. The reset below then clears any offset so the full-row action view
            // is drawn.
            if (currentAction.leftSide) {
                listener.onRightSwipeStart(this, item);
            } else {
                listener.onLeftSwipeStart(this, item);
            }
        }

        // cancel any animation
        animateReset(false);
        invalidate();
    }

    private boolean hasSwipeAction() {
        return currentAction != null;
    }

    /**
     * True only when an action is set and asks for its label; drawLabel still skips empty label
     * text.
     */
    public boolean hasLabel() {
        return hasSwipeAction() && currentAction.showLabel;
    }

    /**
     * Returns what the detector reports, so it becomes true once onScroll or onFling handles a
     * move, and the rest of the gesture then goes to onTouchEvent instead of the children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // events coming from a touch pad are not handled here
        if (ev.getSource() == InputDevice.SOURCE_TOUCHPAD) return false;
        return gestureDetector.onTouchEvent(ev);
    }

    /**
     * A running swipe animator is cancelled first. Its cancel listener nulls the field, so the
     * grow phase does not start, and the callbacks fire only when performActionOnCancel is set.
     */
    private void cancelSwipe(boolean animate, float velocity) {
        if (swipeAnimator != null && swipeAnimator.isStarted()) {
            swipeAnimator.cancel();
        }
        if (animate) {
            // The animated path leaves the paints to updateColors, which fades them back only if
            // offset was past the activation distance. animating is cleared when the slide ends at
            // 0.
            animateOffset(offset, 0, velocity, cancelAnimationTime);
        } else {
            animating = false;
            offset = 0;
            // animate is false in this branch, so these calls set the colors immediately.
            animatePaintColor(leftColorAnimator, leftPaint, inactiveColor, animate);
            animatePaintColor(rightColorAnimator, rightPaint, inactiveColor, animate);
            animatePaintColor(overlayAnimator, overlayPaint, overlayInactiveColor, animate);
        }
        requestLayout();
    }

    /**
     * Clears the drag state before cancelling so a later ACTION_UP does not treat the gesture as a
     * swipe, then notifies the listener. velocity matters only when animate is true.
     */
    private void finishSwipe(boolean animate, float velocity) {
        flingVelocity = 0;
        swiping = false;
        cancelSwipe(animate, velocity);
        listener.onSwipeFinished(item);
    }

    /**
     * Slides the row fully off screen. When that slide ends, the animator listener sends the
     * reveal callback, runs the grow phase and posts the activation.
     */
    public void activateSwipe(float velocity) {
        animating = true;
        swiping = false;
        flingVelocity = 0;

        // If the view has no offset (already been swiped) there is nothing to do.
        if (offset == 0) {
            // Example: a fling in a disabled direction keeps offset at 0, ends here with no
            // callbacks, and re-enables gestures.
            animating = false;
            swipeAnimator = null;
        } else {
            // Move the view fully off screen in the direction it was dragged.
            if (dragDistance < 0) {
                // dragDistance, not the current offset, picks the side. The two share a sign
                // whenever offset is non-zero, because onScroll zeroes any offset that runs
                // against the drag direction.
                animateOffset(offset, -getMeasuredWidth(), velocity, activateAnimationTime);
            } else {
                animateOffset(offset, getMeasuredWidth(), velocity, activateAnimationTime);
            }
            requestLayout();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // events coming from a touch pad are not handled here
        if (event.getSource() == InputDevice.SOURCE_TOUCHPAD) return false;
        // If there is no listener return.
        if (listener == null)
            return false;

        // Feeding the detector first lets onScroll and onFling update offset and flingVelocity
        // before the release logic below reads them.
        gestureDetector.onTouchEvent(event);

        // Based on what type of action this is handle it
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (swiping) {
                // Example with offset 300: a flingVelocity of -5000 runs against the swipe and
                // snaps back at that speed, while +5000 activates. Without a fling, a 1080 px row
                // activates only when |offset| reaches 270.
                if (flingVelocity != 0) {
                    // if we are flinging in the opposite direction of swipe, abort
                    if ((flingVelocity < 0 && offset > 0) || (flingVelocity > 0 && offset < 0))
                        finishSwipe(true, flingVelocity);
                    else
                        activateSwipe(flingVelocity);
                    // if swipe distance is too small, abort
                } else if (Math.abs(offset) < getMinimumActivationDistance()) {
                    finishSwipe(true, 0);
                } else {
                    activateSwipe(0);
                }
            }
            // Let the parent intercept touch events again, such as up/down scrolling
            if (parentRef != null) {
                // Undoes the disallow requested when the swipe started so the parent can intercept
                // again. The weak reference may already be cleared.
                ViewParent parent = parentRef.get();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
            }
        }
        else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // if swiping already, abort the swipe.
            // also let the parent intercept touch events again
            if (swiping) {
                // reset without animation
                if (flingVelocity != 0)
                    finishSwipe(false, flingVelocity);
                else
                    finishSwipe(false, 0);
            }
            // Both finishSwipe calls above pass animate false, so the velocity they carry has no
            // effect. The parent is released the same way as on ACTION_UP.
            if (parentRef != null) {
                ViewParent parent = parentRef.get();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
            }
        }
        // Returning true after the guards keeps this view receiving the rest of the gesture.
        return true;
    }

    /**
     * Starts the color transitions for the move, then animates offset. A target of 0 is a snap
     * back; a non-zero target chains the reveal callback, the grow phase and the posted
     * activation.
     */
    private void animateOffset(int oldOffset, int newOffset, float velocity, int duration) {
        updateColors(oldOffset, newOffset);

        if (swipeAnimator != null && swipeAnimator.isStarted()) {
            // We may need to cancel the animation but we should not get here in the first place
            Logger.warn(TAG, "Another animation Running");
        }

        swipeAnimator = ValueAnimator.ofInt(oldOffset, newOffset);

        // With a fling, the duration is 2 * (width - |offset|) / |velocity| seconds on a
        // decelerating curve. Example: width 1080, offset 400 and velocity 5000 px/s give 2 * 680
        // / 5000 = 0.272 s, so 272 ms. The same formula is used when the target is 0.
        if (Math.abs(velocity) > 0) {
            // get the distance left to cover in pixels from the current position
            float distLeft = (getMeasuredWidth() - Math.abs(offset));
            // calculate a duration based on velocity
            float duration_f = (2 * distLeft / Math.abs(velocity));

            // the total change in milliseconds
            int duration_i = (int) (duration_f * 1000);

            swipeAnimator.setDuration(duration_i);
            swipeAnimator.setInterpolator(new DecelerateInterpolator());
        }
        else {
            swipeAnimator.setDuration(duration);
        }

        swipeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each frame stores the offset and requests layout so the children move with the
                // animation.
                offset = (Integer) valueAnimator.getAnimatedValue();
                requestLayout();
            }
        });

        swipeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // On cancel swipe ends immediately but on activate zoom begins
                if (swipeAnimator == animation) {
                    // The identity check skips the end of a cancelled animator, since its cancel
                    // listener has already nulled the field.
                    if (offset == 0) {
                        animating = false;
                        swipeAnimator = null;
                    } else {
                        if (offset > 0)
                            listener.onRightRevealed(SwipeLayout.this, item);
                        else
                            listener.onLeftRevealed(SwipeLayout.this, item);

                        // Grow phase: growFactor runs from 0.25 to 1 after growAnimationDelay.
                        // Each frame only invalidates, because the offset no longer changes.
                        swipeAnimator = ValueAnimator.ofFloat(0.25f, 1f);
                        swipeAnimator.setStartDelay(growAnimationDelay);
                        swipeAnimator.setDuration(growAnimationTime);
                        swipeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                growFactor = (float) valueAnimator.getAnimatedValue();
                                invalidate();
                            }
                        });
                        swipeAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (swipeAnimator == animation) {
                                    // Posting rather than calling directly lets the listener run
                                    // after this callback returns. The notifier captures the
                                    // current offset to choose between the right and left
                                    // activation callbacks.
                                    mHandler.post(new ActionNotifier(SwipeLayout.this, listener, item, offset));
                                    growFactor = 0;
                                    // Resetting growFactor to 0 stops the enlarged icon. offset
                                    // stays at full width and animating stays true until a reset.
                                    swipeAnimator = null;
                                    invalidate();
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                // A cancelled grow phase still posts the activation. The end
                                // callback that follows a cancel finds the field already null, so
                                // it does not post a second time.
                                mHandler.post(new ActionNotifier(SwipeLayout.this, listener, item, offset));
                                growFactor = 0;
                                swipeAnimator = null;
                            }
                        });
                        swipeAnimator.start();
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // when requested, still report the reveal and the action on a cancelled animation
                if (performActionOnCancel) {
                    // The current offset sign picks the callbacks, so a slide cancelled at offset
                    // 0 reports the left ones.
                    if (offset > 0)
                        listener.onRightRevealed(SwipeLayout.this, item);
                    else
                        listener.onLeftRevealed(SwipeLayout.this, item);
                    mHandler.post(new ActionNotifier(SwipeLayout.this, listener, item, offset));
                }
                // Nulling the field makes the onAnimationEnd that follows for this animator a
                // no-op.
                swipeAnimator = null;
            }
        });

        swipeAnimator.start();
    }

    /**
     * Children are measured with the parent's specs. The row takes the size of its largest visible
     * child, at least the suggested minimum, resolved against the specs.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int maxWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
                maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
            }
        }
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        setMeasuredDimension(
                resolveSizeAndState(Math.max(maxWidth, getSuggestedMinimumWidth()), widthMeasureSpec, 0),
                resolveSizeAndState(maxHeight, heightMeasureSpec, 0));
    }

    /**
     * Every visible child is placed at x = offset and top 0 at its measured size, ignoring the
     * given bounds, so all children overlap and slide together.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.layout(offset, 0, offset + child.getMeasuredWidth(), child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first, and the overlay, strip, icon and label are then painted on top of
        // them.
        super.dispatchDraw(canvas);

        // The overlay covers the part of the row the shifted content still occupies. For example,
        // width 1080 and offset -300 tint x from 0 to 780.
        if (offset != 0 || !hasSwipeAction()) {
            if(overlayPaint.getColor() != overlayInactiveColor) {
                if (offset < 0) {
                    canvas.drawRect(0, 0, getMeasuredWidth() + offset, getMeasuredHeight(), overlayPaint);
                } else {
                    canvas.drawRect(offset, 0, getMeasuredWidth(), getMeasuredHeight(), overlayPaint);
                }
            }
        }

        // A negative offset exposes the right strip, from width + offset to width, with rightPaint
        // and rightIcon; a positive offset exposes 0 to offset with the left pair.
        if (offset < 0) {
            canvas.drawRect(getMeasuredWidth() + offset, 0, getMeasuredWidth(), getMeasuredHeight(), rightPaint);
            if (rightIcon != null) {
                drawIcon(canvas, rightIcon, getMeasuredWidth() + offset, 0, getMeasuredWidth(), getMeasuredHeight(), false);
            }
            if (hasLabel()) {
                drawLabel(canvas, getMeasuredWidth() + offset, 0, getMeasuredWidth(), getMeasuredHeight());
            }
        } else if (offset > 0) {
            canvas.drawRect(0, 0, offset, getMeasuredHeight(), leftPaint);
            if (leftIcon != null) {
                drawIcon(canvas, leftIcon, 0, 0, offset, getMeasuredHeight(), true);
            }
            if (hasLabel()) {
                drawLabel(canvas, 0, 0, offset, getMeasuredHeight());
            }
        } else {
            // At rest with an action set, the action's side color, icon and label cover the whole
            // row, hiding the children; leftSide picks the left color and icon.
            if (offset == 0 && hasSwipeAction()) {
                boolean alignLeft = currentAction.leftSide;
                Bitmap icon = null;
                Paint solid = new Paint();
                solid.setColor(alignLeft ? leftColor : rightColor);
                icon = alignLeft ? leftIcon : rightIcon;
                canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), solid);
                if (icon != null) {
                    drawIcon(canvas, icon, 0, 0, getMeasuredWidth(), getMeasuredHeight(), true);
                }
                if (hasLabel()) {
                    drawLabel(canvas, 0, 0, getMeasuredWidth(), getMeasuredHeight());
                }
            }
        }
    }

    /**
     * Loads timings, colors and icons, then builds the gesture detector, the three color paints
     * with their animators, and the handler.
     */
    private void initialize(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        mContext = context;
        boolean isLTR = context.getResources().getConfiguration().getLayoutDirection() != View.LAYOUT_DIRECTION_RTL;

        density = context.getResources().getDisplayMetrics().density;
        final ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();

        activateAnimationTime = getResources().getInteger(UiResources.IntegerResources.commonui_app_default_activate_animation_time);
        cancelAnimationTime = getResources().getInteger(UiResources.IntegerResources.commonui_app_default_cancel_animation_time);
        resetAnimationTime = getResources().getInteger(UiResources.IntegerResources.commonui_app_default_reset_animation_time);
        colorAnimationTime = getResources().getInteger(UiResources.IntegerResources.commonui_app_default_color_animation_time);
        growAnimationTime = getResources().getInteger(UiResources.IntegerResources.commonui_app_default_grow_animation_time);
        growAnimationDelay = getResources().getInteger(UiResources.IntegerResources.commonui_app_default_grow_animation_delay_time);
        postGrowAnimationDelay = getResources().getInteger(UiResources.IntegerResources.commonui_app_default_post_grow_animation_delay_time);
        inactiveColor = getResources().getColor(UiResources.ColorResources.commonui_app_default_inactive_color);

        // In RTL layouts, the resource left color is used for the right strip and the right color
        // for the left strip.
        if(isLTR){
            leftColor = getResources().getColor(UiResources.ColorResources.commonui_app_default_left_color);
            rightColor = getResources().getColor(UiResources.ColorResources.commonui_app_default_right_color);
        } else {
            leftColor = getResources().getColor(UiResources.ColorResources.commonui_app_default_right_color);
            rightColor = getResources().getColor(UiResources.ColorResources.commonui_app_default_left_color);
        }

        overlayInactiveColor = getResources().getColor(UiResources.ColorResources.commonui_app_default_overlay_inactive_color);
        overlayColor = getResources().getColor(UiResources.ColorResources.commonui_app_default_overlay_color);

        // Styled attributes override the resource defaults. Icons come only from attributes, so
        // without attrs both icons stay null and onScroll rejects drags in both directions.
        if (attrs != null) {
            TypedArray styled = context.obtainStyledAttributes(attrs, UiResources.StyleableResources.commonui_SwipeLayout, defStyleAttr, defStyleRes);
            if (styled != null) {
                int leftSwipeIconId =
                        styled.getResourceId(UiResources.StyleableResources.commonui_SwipeLayout_commonui_bblSwipeLeftIcon, 0);
                int rightSwipeIconId =
                        styled.getResourceId(UiResources.StyleableResources.commonui_SwipeLayout_commonui_bblSwipeRightIcon, 0);
                inactiveColor =
                        styled.getColor(UiResources.StyleableResources.commonui_SwipeLayout_commonui_bblSwipeInactiveColor, inactiveColor);
                if(isLTR){
                    leftColor =
                            styled.getColor(UiResources.StyleableResources.commonui_SwipeLayout_commonui_bblSwipeLeftColor, leftColor);
                    rightColor =
                            styled.getColor(UiResources.StyleableResources.commonui_SwipeLayout_commonui_bblSwipeRightColor, rightColor);
                    leftIcon = BitmapFactory.decodeResource(getResources(), leftSwipeIconId);
                    rightIcon = BitmapFactory.decodeResource(getResources(), rightSwipeIconId);
                } else {
                    leftColor =
                            styled.getColor(UiResources.StyleableResources.commonui_SwipeLayout_commonui_bblSwipeRightColor, leftColor);
                    rightColor =
                            styled.getColor(UiResources.StyleableResources.commonui_SwipeLayout_commonui_bblSwipeLeftColor, rightColor);
                    // RTL swaps the icon sources the same way it swaps the colors.
                    rightIcon = BitmapFactory.decodeResource(getResources(), leftSwipeIconId);
                    leftIcon = BitmapFactory.decodeResource(getResources(), rightSwipeIconId);
                }
            }
        }

        // Will interpret gestures to know when a swipe starts and swipe amount
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            // Records a fling only while a swipe is in progress and no activation runs, when
            // horizontal speed dominates and reaches SWIPE_VELOCITY_THRESHOLD; ACTION_UP acts on
            // the recorded value.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // if animating or not scrolling, return
                if (animating || !swiping)
                    return false;

                // or if the movement is mostly vertical, return
                if (Math.abs(velocityY) > Math.abs(velocityX))
                    return false;

                // or if the velocity is below the threshold, return
                if (Math.abs(velocityX) < SWIPE_VELOCITY_THRESHOLD)
                    return false;

                flingVelocity = velocityX;

                // consume the fling
                return true;
            }

            // Starts a swipe after touch slop, then sets offset to the raw X distance from the
            // down event. The offset is zeroed for a disabled direction, for a reversal past the
            // start point, or when the needed icon is missing.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // if animating, return
                if (animating)
                    return false;

                // or if the movement is within the touch slop, return
                if (!swiping && Math.abs(e2.getRawX() - e1.getRawX()) < touchSlop)
                    return false;

                // start swipe
                if (!swiping) {
                    // The parent reference is cached the first time. The parent is asked to stop
                    // intercepting so it cannot take over the gesture, for example to scroll
                    // vertically, while the row is dragged.
                    if(parentRef == null ){
                        ViewParent parent = getParent();
                        if (parent != null) {
                            parentRef = new WeakReference<ViewParent>(parent);
                            parentRef.get().requestDisallowInterceptTouchEvent(true);
                        }
                    } else
                    {
                        parentRef.get().requestDisallowInterceptTouchEvent(true);
                    }


                    // The sign of the first movement past slop fixes dragDistance for the whole
                    // swipe. A leftward start reports onLeftSwipeStart; any other reports
                    // onRightSwipeStart.
                    dragDistance = e2.getRawX() - e1.getRawX();
                    swiping = true;

                    if (dragDistance < 0) {
                        listener.onLeftSwipeStart(SwipeLayout.this, item);
                    }
                    else {
                        listener.onRightSwipeStart(SwipeLayout.this, item);
                    }
                }

                // track offset of view edge movement
                int eventOffset = (int) (e2.getRawX() - e1.getRawX());
                // Raw coordinates are measured from the down event, so offset tracks total finger
                // travel rather than per-event deltas.
                int lastOffset = offset;
                offset = eventOffset;

                // reject movement unless swiping in direction
                if (dragDistance < 0 && (!leftSwipeEnabled || eventOffset > 0 || rightIcon == null)){
                    // Example: a swipe that started leftward and comes back to +50 px is held at 0
                    // instead of exposing the opposite strip.
                    offset = 0;
                }
                if (dragDistance > 0 && (!rightSwipeEnabled || eventOffset < 0 || leftIcon == null)) {
                    offset = 0;
                }

                // update background color based on where offset was and where it is going
                updateColors(lastOffset, offset);

                // tell view to lay out again
                requestLayout();

                // to get scroll events: return true
                return true;
            }
        });

        // Create target colors and paints defaulting to the inactive colors
        leftPaint = new Paint();
        leftPaint.setColor(inactiveColor);
        // The placeholder values are replaced by runIntAnimator before each start.
        leftColorAnimator = ValueAnimator.ofArgb(0, 0);
        leftColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                leftPaint.setColor((int) valueAnimator.getAnimatedValue());
                invalidate();
            }
        });

        rightPaint = new Paint();
        rightPaint.setColor(inactiveColor);
        rightColorAnimator = ValueAnimator.ofArgb(0, 0);
        rightColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                rightPaint.setColor((int) valueAnimator.getAnimatedValue());
                invalidate();
            }
        });

        overlayPaint = new Paint();
        overlayPaint.setColor(overlayInactiveColor);
        overlayAnimator = ValueAnimator.ofArgb(0, 0);
        overlayAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                overlayPaint.setColor((int) valueAnimator.getAnimatedValue());
                invalidate();
            }
        });

        mHandler = new Handler();
    }

    /**
     * Passing the paint's current color as oldValue lets an interrupted transition continue from
     * where it stopped instead of jumping.
     */
    private void runIntAnimator(ValueAnimator animator, int oldValue, int newValue, int time) {
        // cancel if already started
        if (animator.isStarted()) {
            animator.cancel();
        }

        // set to new values and start
        animator.setIntValues(oldValue, newValue);
        animator.setDuration(time);
        animator.start();
    }

    /**
     * The running animator is cancelled in both branches, so it cannot overwrite a color set
     * directly.
     */
    private void animatePaintColor(ValueAnimator animator, Paint paint, int newColor, boolean withAnimation) {
        if (animator.isStarted()) {
            animator.cancel();
        }
        if (withAnimation) {
            runIntAnimator(animator, paint.getColor(), newColor, resetAnimationTime);
        } else {
            paint.setColor(newColor);
        }
    }

    /**
     * Starts color transitions only when a move crosses ±width/4, and at most one transition per
     * call. On a 1080 px row, moving from -100 to -300 crosses -270 and fades rightPaint and the
     * overlay to their active colors; moving within one band changes nothing.
     */
    private void updateColors(int lastOffset, int eventOffset) {
        // figure out threshold minimum
        final int minimumActivationDistance = getMinimumActivationDistance();

        if (lastOffset >= -minimumActivationDistance && eventOffset < -minimumActivationDistance) {
            // cross into right activation
            runIntAnimator(rightColorAnimator, rightPaint.getColor(), rightColor, colorAnimationTime);
            runIntAnimator(overlayAnimator, overlayPaint.getColor(), overlayColor, colorAnimationTime);
        } else if (lastOffset <= -minimumActivationDistance && eventOffset > -minimumActivationDistance) {
            // cross out of right activation
            runIntAnimator(rightColorAnimator, rightPaint.getColor(), inactiveColor, colorAnimationTime);
            runIntAnimator(overlayAnimator, overlayPaint.getColor(), overlayInactiveColor, colorAnimationTime);
        } else if (lastOffset <= minimumActivationDistance && eventOffset > minimumActivationDistance) {
            // cross into left activation
            runIntAnimator(leftColorAnimator, leftPaint.getColor(), leftColor, colorAnimationTime);
            runIntAnimator(overlayAnimator, overlayPaint.getColor(), overlayColor, colorAnimationTime);
        } else if (lastOffset >= minimumActivationDistance && eventOffset < minimumActivationDistance) {
            // cross out of left activation
            runIntAnimator(leftColorAnimator, leftPaint.getColor(), inactiveColor, colorAnimationTime);
            runIntAnimator(overlayAnimator, overlayPaint.getColor(), overlayInactiveColor, colorAnimationTime);
        }
    }

    private Paint createFadePaint(float alpha) {
        Paint fadePaint = new Paint();
        // Alpha falls as the factor rises: 0.25 gives (int) (255 * 0.75) = 191, and 1 gives 0, so
        // the grown icon fades out.
        fadePaint.setAlpha((int) (255 * (1 - alpha)));
        return fadePaint;
    }

    private void drawIcon(Canvas canvas, Bitmap icon, int offsetStart, int offsetTop, int offsetEnd, int offsetBottom, boolean left) {
        float sixteenDp = density * 16;
        // The clip is not restored, so later drawing in the same dispatchDraw stays inside this
        // region.
        canvas.clipRect(offsetStart, offsetTop, offsetEnd, offsetBottom);

        int width = offsetEnd - offsetStart;
        int height = offsetBottom - offsetTop;
        int topMargin = (height - icon.getHeight()) / 2;

        // Example at density 3: sixteenDp is 48, so a 72 px icon needs at least 168 px of width to
        // be centered. A 100 px strip pins the icon 48 px from its start or end edge instead.
        if (width < icon.getWidth() + sixteenDp * 2) {
            canvas.drawBitmap(icon, left ? offsetStart + sixteenDp : offsetEnd - sixteenDp - icon.getWidth(), offsetTop + topMargin, null);
        } else {
            canvas.drawBitmap(icon, ((width - icon.getWidth()) / 2) + offsetStart, topMargin + offsetTop, null);
            if (growFactor > 0) {
                int animWidth = (int) (icon.getWidth() * IMAGE_SCALE_AMOUNT * growFactor);
                int animHeight = (int) (icon.getHeight() * IMAGE_SCALE_AMOUNT * growFactor);
                // The grown copy is centered on (width / 2, height / 2) from the canvas origin.
                // After an activation the region spans the full row, so this point is the row
                // center.
                int halfWidth = width / 2;
                int halfHeight = height / 2;
                int animLeft = halfWidth - animWidth / 2;
                int animTop = halfHeight - animHeight / 2;
                int right = halfWidth + animWidth / 2;
                int bottom = halfHeight + animHeight / 2;
                Rect pos = new Rect(animLeft, animTop, right, bottom);
                canvas.drawBitmap(icon, null, pos, createFadePaint(growFactor));
            }
        }
    }

    /**
     * Draws the label in bold white 16 dp text, right-aligned 32 dp before the region end and
     * centered vertically from its text bounds.
     */
    private void drawLabel(Canvas canvas, int offsetStart, int offsetTop, int offsetEnd, int offsetBottom) {
        if (currentAction != null && !TextUtils.isEmpty(currentAction.label)) {
            String label = currentAction.label;
            float padding = density * 32;
            canvas.clipRect(offsetStart, offsetTop, offsetEnd, offsetBottom);
            Paint labelPaint = new Paint();
            labelPaint.setColor(Color.WHITE);
            labelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            labelPaint.setTextSize(density * 16);
            Rect bounds = new Rect();
            labelPaint.getTextBounds(label, 0, label.length(), bounds);
            float topMargin = (offsetBottom - offsetTop - bounds.height()) / 2;
            canvas.drawText(label, offsetEnd - (padding + bounds.width()), offsetTop + topMargin + bounds.height(), labelPaint);
        }
    }

    /**
     * A quarter of the measured width. It is 0 before measurement, which makes any non-zero offset
     * count as past the threshold.
     */
    private int getMinimumActivationDistance() {
        return getMeasuredWidth() / SWIPE_ACTIVATION_THRESHOLD_DIVISOR;
    }

    /**
     * Snapshots the listener, item and offset when posted, so later changes to the view's fields
     * do not affect which callback runs.
     */
    private static class ActionNotifier implements Runnable {
        private SwipeableItem swipeLayout;
        private SwipeListener listener;
        private Object item;
        private int offset;

        public ActionNotifier(SwipeableItem swipeLayout, SwipeListener listener, Object item, int offset) {
            this.swipeLayout = swipeLayout;
            this.listener = listener;
            this.item = item;
            this.offset = offset;
        }

        @Override
        public void run() {
            // A positive offset reports onRightActivated; zero or negative reports
            // onLeftActivated.
            if (offset > 0)
                listener.onRightActivated(swipeLayout, item);
            else
                listener.onLeftActivated(swipeLayout, item);
        }
    }

    /**
     * The void callbacks default to no-ops and getActionFor to null, so a subclass overrides only
     * what it needs. A null action means no full-row action view.
     */
    public abstract static class SwipeListener {
        public void onLeftSwipeStart(SwipeableItem swipeLayout, Object item) {}

        public void onRightRevealed(SwipeableItem swipeLayout, Object item) {}

        public void onRightActivated(SwipeableItem swipeLayout, Object item) {}

        public void onRightSwipeStart(SwipeableItem swipeLayout, Object item) {}

        public void onLeftRevealed(SwipeableItem swipeLayout, Object item) {}

        public void onLeftActivated(SwipeableItem swipeLayout, Object item) {}
        
        public void releaseGroup(Object group, boolean showNewGroup) {}

        /**
         * Called by resolveSwipeAction, and the result becomes the row's current action.
         */
        public SwipeAction getActionFor(Object item) {
            return null;
        }
        
        public void onSwipeFinished(Object item) {}
    }

    /**
     * leftSide picks the color, icon and start callback; showLabel and label control the text;
     * groupKey is released through the listener when the row leaves that group.
     */
    public static class SwipeAction {
       public boolean leftSide;
       public boolean showLabel;
       public String label;
       public String groupKey;
    }

    /*
     * When set, the reveal and activation callbacks are still sent if the swipe animation is cancelled.
     * Defaults to false.
     */
    public void setPerformActionOnCancel(boolean performAction) { performActionOnCancel = performAction; }
}
