/*
 * Arranges a peek content view at the top, the main content below it and an optional overlay
 * toolbar over both, where the visible height of the peek content follows an offset kept by a
 * PeekAnimator controller. Every touch is intercepted and passed through onTouchEvent, which picks
 * a target by vertical position at the down event, turns drags into offset changes through
 * scrollPeekBy, and forwards shifted events to the target. On release, finishTouch settles or
 * flings the offset. Nested scrolls from the main content also feed scrollPeekBy, and scroll the
 * offset cannot absorb pulls edge effects drawn in dispatchDraw. Touchpad generic motion events
 * reuse the touch path with their own slop, and the controller is created lazily by
 * ensureController.
 */
package com.garrobex.widget.peeklayout;

import com.garrobex.calendar.R;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.support.v4.view.NestedScrollingParent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EdgeEffect;
import android.widget.ScrollView;

import java.lang.reflect.Field;

import junit.framework.Assert;

/**
 * Layout that places an optional overlay toolbar above a peek content view
 * and the main content. Scroll left over by the main content moves the peek
 * content in or out of view.
 */
public class PeekLayout extends ViewGroup implements NestedScrollingParent {

    /**
     * Listener for receiving notification of events in PeekLayout.
     */
    public interface PeekListener {
        public void onPeekOpened();

        public void onPeekClosed();

        public void onPeekScrolled(int offset, float ratio, float fraction);
    }

    /** Primary content view */
    private View mainContent;

    /** Secondary content that can be revealed above the main content */
    private View peekContent;

    /** Optional overlay toolbar view which appears above peek and main views */
    private PeekOverlayToolbar overlayToolbar;

    /** Peek offset below which a released touch snaps the peek closed */
    private int snapThreshold;

    /**
     * Holds the peek offset and runs its animations; it is created by ensureController on first
     * need, so until then getPeekOffset reports 0 and canPeek reports false.
     */
    private PeekAnimator peekController;

    /**
     * Set once a cancel has been sent to the peek content for the current peek drag, so it
     * receives only one; cleared whenever an event goes to the peek content without dragging.
     */
    private boolean peekCancelSent;

    /**
     * Set when the peek content asks ancestors not to intercept during a gesture; finishTouch then
     * leaves the offset where it is instead of settling or flinging it. Reset by startTouch.
     */
    private boolean interceptDisallowed;

    /**
     * Child ids read from the layout attributes and resolved lazily by ensureViews; a missing
     * attribute yields -1, which ensureViews skips.
     */
    private int peekContentId;
    private int mainContentId;
    private int overlayToolbarId;

    /** Whether peek is enabled */
    private boolean peekEnabled = true;

    /** Stores the measurement specs provided by the container */
    private int widthMeasureSpec, heightMeasureSpec;

    /** Prevent accidental drags unless beyond a nominal threshold */
    private int touchSlop;

    /** The drag threshold used for touchpad events */
    private int wheelScrollSlop;

    /** Minimum velocity required to fling the peek */
    private int minFlingVelocity;

    /** Maximum velocity supported for a fling */
    private int maxFlingVelocity;

    /** Multiplier applied to touchpad scroll deltas while dragging the peek */
    private static int dragMultiplier = 3;

    /**
     * Obtained on the first onTouchEvent and cleared by endTouch; finishTouch and endTouch expect
     * it to exist.
     */
    private VelocityTracker velocityTracker;

    /**
     * Pointer whose Y drives the drag deltas; it is replaced on pointer down and when the tracked
     * pointer lifts.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    /**
     * lastTouchY is the previous Y used to compute dy, and touchDownY is where the slop check
     * measures from; both become -1 after resetPointer, so the next move re-seeds them.
     */
    private int lastTouchY;
    private int touchDownY;

    /**
     * Peek offset at the down event, reduced by whatever the peek consumes while the main content
     * is dragged, so it stays the amount by which main-content coordinates must be shifted.
     */
    private int peekOffsetAtDown;

    /**
     * True between startTouch and endTouch; children receive events only while it is set, and
     * onLayout leaves the controller's offset alone while it is set.
     */
    private boolean touchActive;

    /** Whether a non-touchpad touch sequence is in progress */
    private boolean touchStartedOutside;

    /** The view initially targeted by the active touch, if any */
    private View touchTarget;

    /** Records whether a touch or drag has passed the minimum slop threshold */
    private boolean dragging;

    /** The wheel/touch device motion range along the X axis */
    private InputDevice.MotionRange xMotionRange;

    /** The wheel/touch device motion range along the Y axis */
    private InputDevice.MotionRange yMotionRange;

    /** EdgeEffect to draw when overscrolling. */
    private EdgeEffect topEdgeEffect;

    /** EdgeEffect to draw when overscrolling. */
    private EdgeEffect bottomEdgeEffect;

    /** Accumulative scroll offset */
    private int scrollOffsetAccum;

    /** Marks a touch event as having been overscrolled */
    private boolean overscrolled;

    /** Reference to the OverScroller used by the main content, if any */
    private FlingScroller overScroller;

    /**
     * Each constructor hands its arguments to the ViewGroup constructor and then reads the layout
     * attributes and the scaled touch and fling values.
     */
    public PeekLayout(Context context) {
        super(context);
        readAttributes(context, null, 0, 0);
    }

    public PeekLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0, 0);
    }

    public PeekLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr, 0);
    }

    public PeekLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * While disabled, setPeekOffset ignores offset changes and flingOverscroll sends fling
     * velocity to the edge effect instead of the controller. canPeek is false without a
     * controller, so the collapse runs only when one exists.
     */
    public void setPeekEnabled(boolean enable) {
        peekEnabled = enable;
        if (canPeek()) {
            // collapse peek to ensure disabled state is sane
            collapsePeek();
        }
    }

    /**
     * snapThreshold falls back to a dimension resource when the attribute is missing; when attrs
     * is null, the ids and the threshold keep their field defaults. The slop and fling limits come
     * from ViewConfiguration and are scaled for the screen density.
     */
    private void readAttributes(Context context, AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {
        Resources res = getResources();
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.PeekLayout, defStyleAttr, defStyleRes);
            if (a != null) {
                overlayToolbarId = a.getResourceId(
                        R.styleable.PeekLayout_bbpPeekOverlayToolbar, -1);
                peekContentId = a.getResourceId(
                        R.styleable.PeekLayout_bbpPeekContent, -1);
                mainContentId = a.getResourceId(
                        R.styleable.PeekLayout_bbpMainContent, -1);
                snapThreshold = a.getDimensionPixelSize(
                        R.styleable.PeekLayout_bbpSnapThreshold,
                        res.getDimensionPixelSize(
                                R.dimen.bbp_peeklayout_default_snap_threshold));
                // recycle returns the TypedArray to the shared pool, so it must not be read after
                // this.
                a.recycle();
            }
        }

        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * The toolbar is removed and then added, so it appears once and last among the children and
     * draws over the peek and main content. It is also registered as a listener with the
     * controller.
     */
    public void setPeekOverlayToolbar(PeekOverlayToolbar toolbar) {
        overlayToolbar = toolbar;
        ensureController();
        removeView(overlayToolbar);
        addView(overlayToolbar);
        peekController.addListener(overlayToolbar);
    }

    public void setPeekContentView(View view) {
        peekContent = view;
        // Cleared so that the next onMeasure keeps the new view VISIBLE until it has been measured
        // with a non-zero height.
        peekContentMeasured = false;
    }

    public void setContentView(View view) {
        mainContent = view;
    }

    /**
     * Settles the peek closed.
     */
    public void collapsePeek() {
        settlePeek(0);
    }

    /**
     * Measures all children with the specs this layout received and takes the main content's
     * measured size as its own, so the peek content never adds to this layout's height. Throws
     * IllegalStateException when no main content was set or found.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Stash the provided measure specifications
        this.widthMeasureSpec = widthMeasureSpec;
        this.heightMeasureSpec = heightMeasureSpec;

        ensureViews();

        requireMainContent();
        if (peekContent != null) {
            // If the offset > 0 then the layout is responsible for measurement
            // purposes as the view is laying out. If the offset is 0 and the
            // peek view was pre-measured at least once (non-zero measured
            // height) then treat it as athough it were GONE, so the measure
            // spec doesn't thrash.
            final int peekOffset = getPeekOffset();
            if (peekContentMeasured && peekOffset <= 0) {
                peekContent.setVisibility(View.GONE);
            } else {
                peekContent.setVisibility(View.VISIBLE);
            }
        }
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        if (peekContent != null) {
            // Recorded after measuring, so a peek that measured 0 tall stays VISIBLE on the next
            // pass and is measured again.
            peekContentMeasured = (peekContent.getMeasuredHeight() > 0);
        }

        if (mainContent != null) {
            setMeasuredDimension(mainContent.getMeasuredWidth(),
                    mainContent.getMeasuredHeight());
        } else {
            setMeasuredDimension(0, 0);
        }
    }

    private boolean peekContentMeasured;

    /**
     * Lays out one vertical band: the peek content from t down to h, the main content from h to b,
     * and the toolbar over the top edge. With a 56 px toolbar, t = 0, offset 100 and a 300 px
     * peek, h = max(56, min(156, 300)) = 156; with offset 0, h = 56, so the main content always
     * starts below the toolbar.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        requireMainContent();
        final int peekOffset = getPeekOffset();
        final int h = Math.max(getToolbarMeasuredHeight(), Math.min(
                t + peekOffset + getToolbarMeasuredHeight(),
                peekContent != null ? peekContent.getMeasuredHeight() : 0));

        if (peekContent != null) {
            if (peekOffset > 0) {
                if (!isTouchActive()) {
                    // Outside a touch, the laid-out offset is written back to the controller;
                    // during a touch, the drag code owns the offset.
                    peekController.setOffset(peekOffset);
                }

                peekContent.layout(l, t, r, h);
                peekContent.setVisibility(View.VISIBLE);
            } else {
                peekContent.setVisibility(View.GONE);
            }
        }

        if (mainContent != null) {
            mainContent.layout(l, h, r, b);
        }

        if (overlayToolbar != null) {
            overlayToolbar.layout(l, t, r,
                    t + getToolbarMeasuredHeight());
        }
    }

    /**
     * Resolves children from the id attributes on first need, without replacing views given
     * through the setters. Nested scrolling is enabled on a main content found this way, so that
     * its scrolls reach the nested-scroll callbacks below.
     */
    private void ensureViews() {
        if (peekContent == null && peekContentId != -1) {
            peekContent = findViewById(peekContentId);
        }
        if (mainContent == null && mainContentId != -1) {
            mainContent = findViewById(mainContentId);
            if (mainContent != null) {
                mainContent.setNestedScrollingEnabled(true);
            }
        }
        if (overlayToolbar == null && overlayToolbarId != -1) {
            PeekOverlayToolbar toolbar =
                    (PeekOverlayToolbar) findViewById(overlayToolbarId);
            if (toolbar != null) {
                setPeekOverlayToolbar(toolbar);
            }
        }
    }

    /**
     * Edge effects are drawn after the children so they overlay them, and only when the
     * over-scroll mode is ALWAYS or IF_CONTENT_SCROLLS. While either effect still animates, draw
     * returns true and another frame is requested.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        boolean needsInvalidate = false;

        final boolean hasEdgeEffects = getOverScrollMode()
                == OVER_SCROLL_ALWAYS || getOverScrollMode()
                == OVER_SCROLL_IF_CONTENT_SCROLLS;
        if (hasEdgeEffects) {
            // Draw top edge effects
            if (topEdgeEffect != null && !topEdgeEffect.isFinished()) {
                final int restoreCount = canvas.save();
                if (topEdgeEffect != null) {
                    needsInvalidate |= topEdgeEffect.draw(canvas);
                }
                canvas.restoreToCount(restoreCount);
            }

            // Draw bottom edge effects
            if (bottomEdgeEffect != null && !bottomEdgeEffect.isFinished()) {
                final int restoreCount = canvas.save();
                final int width = getWidth();
                final int height = getHeight();
                // Rotating 180 degrees about the origin and then translating by minus width and
                // height maps each point p to (width, height) - p, so the effect's top edge lands
                // on this view's bottom edge and glows upward.
                canvas.rotate(180);
                canvas.translate(-width, -height);
                if (bottomEdgeEffect != null) {
                    needsInvalidate |= bottomEdgeEffect.draw(canvas);
                }
                canvas.restoreToCount(restoreCount);
            }
        }

        if (needsInvalidate) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * Records only requests made while the peek content is the touch target; all requests still
     * pass on to the parent.
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        if (disallowIntercept && touchTarget != null) {
            View target = touchTarget;
            if (target != null && target == peekContent) {
                interceptDisallowed = true;
            }
        }

        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    /**
     * Returning true for every event means children get touches only through dispatchToTarget,
     * which forwards them with adjusted coordinates. A new DOWN while a gesture is still marked
     * active first ends the stale gesture.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN && touchActive) {
            // Cancel an active touch event if the a new touch is detected and
            // an event didn't get closed properly (e.g. a missing UP is
            // detected).
            endTouch();
        }

        return true;
    }

    /**
     * Rounds half up for non-negative values, so 12.5 becomes 13 and 12.4 becomes 12; for negative
     * values the int cast truncates toward zero, so -0.7 becomes 0.
     */
    private int roundPixels(float f) {
        return (int) (0.5f + f);
    }

    /**
     * @return whether a touch sequence is in progress
     */
    private boolean isTouchActive() {
        return touchActive;
    }

    /**
     * Resets all per-gesture state from the down event, with the first pointer as the tracked one.
     * A down on the toolbar leaves the controller running.
     */
    private void startTouch(View target, MotionEvent event, int y) {
        touchActive = true;
        setTouchDown(event.getPointerId(0), y);
        peekOffsetAtDown = getPeekOffset();
        dragging = false;
        interceptDisallowed = false;
        scrollOffsetAccum = 0;
        overscrolled = false;
        touchTarget = target;

        if (peekController != null && target != overlayToolbar) {
            // Cancel ongoing peek settle animations when a down touch is
            // detected outside the overlay toolbar.
            peekController.reset();
        }
    }

    /**
     * Checks run in order: an upward fling closes through settlePeek, an offset under the
     * threshold closes, and a release over the main content that never dragged or ended above its
     * down position also closes. Anything left flings toward the bottom. Nothing happens when the
     * peek is not revealed or a child disallowed interception.
     */
    private void finishTouch(int y) {
        if (canPeek() && !interceptDisallowed) {
            // Settle or fling the peek unless a child disallowed interception

            velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
            // Units of 1000 give pixels per second, capped at maxFlingVelocity. The sign is
            // flipped so that upward finger motion is positive; for example, 800 px/s upward
            // against a 150 px/s minimum stays 800, while 100 px/s becomes 0.
            float vel = -velocityTracker.getYVelocity(activePointerId);
            if (Math.abs(vel) < minFlingVelocity) {
                vel = 0f;
            } else if (Math.abs(vel) > maxFlingVelocity) {
                vel = (vel < 0 ? -maxFlingVelocity : maxFlingVelocity);
            }

            int offset = getPeekOffset();
            // For example, a snapThreshold of 200 with a 150 px peek gives a threshold of 150, so
            // a fully revealed short peek never counts as below it.
            int threshold = Math.min(snapThreshold, getPeekContentSize());
            if (vel > 0) {
                settlePeek(vel);
            } else if (offset < threshold) {
                // Didn't rise above the threshold, snap closed
                settlePeek(0);
            } else if (touchTarget == mainContent && (!dragging || y < touchDownY)) {
                // Not dragged, or released above the down position in main content
                settlePeek(0);
            } else if (offset >= threshold){
                flingPeek(vel);
            }
        }

        endTouch();
    }

    /**
     * Shared by finishTouch and by onInterceptTouchEvent for a stale gesture. It lets the edge
     * effects fade, forgets the target and clears touchStartedOutside, so touchpad events are
     * accepted again. It needs velocityTracker, which exists once onTouchEvent has run.
     */
    private void endTouch() {
        releaseEdges();
        touchTarget = null;
        velocityTracker.clear();
        touchActive = false;
        touchStartedOutside = false;
    }

    /**
     * A drag starts once the finger is more than touchSlop from its down position: with a slop of
     * 8 and a down at 200, a move to 191 starts it and 192 does not. On start, edge effects are
     * released using the whole distance since down, and later moves use each step's dy. lastTouchY
     * updates on every move.
     */
    private void handleDrag(View target, int y, int dy) {
        if (dragging) {
            // Continue dragging
            releaseEdgeEffects(dy);
        } else if (Math.abs(y - touchDownY) > touchSlop) {
            // Initiate drag
            dragging = true;
            releaseEdgeEffects(touchDownY - y);
            if (target != null && target == peekContent) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }

        lastTouchY = y;
    }

    /**
     * Returns true when the event is consumed, either by the peek taking the movement or by a
     * child reporting it handled. Coordinates are shifted into the target's space before
     * forwarding, except for touchpad events, which pass unchanged. o starts as the visible
     * toolbar height from getToolbarSize.
     */
    private boolean dispatchToTarget(View target, MotionEvent event, int dy) {
        boolean handled = false;

        if (target != null) {
            int o = getToolbarSize();
            final int action = event.getAction();
            if (target == overlayToolbar) {
                if (!isTouchpadEvent(event) && touchActive) {
                    handled = target.dispatchTouchEvent(event);
                }
            } else if (target == peekContent) {
                // Once a drag starts over the peek and no child has disallowed interception, the
                // peek content gets one cancel and the movement drives the offset instead.
                // Touchpad movement with orientation 0 is multiplied by dragMultiplier, so a dy of
                // 5 becomes 15.
                if (dragging && !interceptDisallowed) {
                    if (!peekCancelSent && touchActive) {
                        MotionEvent evtCancel = MotionEvent.obtain(event);
                        evtCancel.setAction(MotionEvent.ACTION_CANCEL);
                        target.dispatchTouchEvent(evtCancel);
                    }
                    peekCancelSent = true;
                    scrollPeekBy(null, isTouchpadEvent(event) &&
                            event.getOrientation() == 0
                            ? dy * dragMultiplier : dy, true);
                    handled = true;
                } else {
                    // Without a drag, the event goes to the peek content shifted up by the visible
                    // toolbar height, and clearing peekCancelSent lets a later drag cancel again.
                    peekCancelSent = false;

                    o = -o;

                    if (!isTouchpadEvent(event)) {
                        event.offsetLocation(0, o);
                    }

                    if (touchActive) {
                        handled = target.dispatchTouchEvent(event);
                    }
                }
            } else if (target == mainContent) {
                // While the peek is revealed, the main content gets a cancel and the movement goes
                // to the offset. The event counts as handled only when the peek used all of dy: a
                // dy of 30 with 30 consumed is handled, but 30 with 12 consumed is not. Lowering
                // peekOffsetAtDown keeps the coordinate shift below in step with the new offset.
                int consumedDy = 0;

                if (canPeek()) {
                    if (!isTouchpadEvent(event)) {
                        // Dispatch cancel; we're processing the gesture as peekContent
                        MotionEvent evtCancel = MotionEvent.obtain(event.getEventTime(),
                                event.getEventTime(), MotionEvent.ACTION_CANCEL,
                                event.getX(), event.getY(), 0);
                        mainContent.dispatchTouchEvent(evtCancel);
                    }

                    consumedDy = scrollPeekBy(null, dy, true);
                    peekOffsetAtDown -= consumedDy;

                    // The peek consumed the whole delta, so the main content
                    // doesn't receive this event
                    if (Math.abs(consumedDy) >= Math.abs(dy)) {
                        handled = true;
                    }
                }

                // The main content sits below the peek and the toolbar, so its coordinates are
                // shifted up by both. With a 56 px toolbar and peekOffsetAtDown of 100, o is -156,
                // and a touch at y 200 reaches the main content at 44.
                if (peekOffsetAtDown > 0) {
                    o = -peekOffsetAtDown - o;
                } else {
                    o = -o;
                }

                // When canPeek turns false after the peek consumed movement in this event, the
                // main content receives a fresh DOWN so it can carry on with the rest of the
                // gesture.
                if (action != MotionEvent.ACTION_UP
                        && event.getActionMasked() != MotionEvent.ACTION_POINTER_UP
                        && consumedDy != 0 && !canPeek()) {
                    if (!isTouchpadEvent(event)) {
                        // Dispatch down; we're now processing the gesture as mainContent
                        touchActive = true;

                        // The synthetic down is placed touchSlop + 1 below the shifted position,
                        // so the next forwarded move, shifted only by o, is already past slop from
                        // it. For a shifted y of 44 and a slop of 8, the down lands at 53.
                        float fakeY = event.getY(0) + o + touchSlop + 1;
                        MotionEvent evt = MotionEvent.obtain(event.getEventTime(),
                                event.getEventTime(), MotionEvent.ACTION_DOWN, event.getX(0),
                                fakeY, 0);
                        target.dispatchTouchEvent(evt);

                        // A tracked pointer whose id is not 0 also gets a POINTER_DOWN that
                        // carries its index in the action, shifted by the same amount as the
                        // synthetic down.
                        int idx = event.findPointerIndex(activePointerId);
                        if (idx != -1 && activePointerId != 0) {
                            // Dispatch pointer down as well
                            evt = MotionEvent.obtainNoHistory(event);
                            evt.setAction((idx << MotionEvent.ACTION_POINTER_INDEX_SHIFT) |
                                    MotionEvent.ACTION_POINTER_DOWN);

                            Matrix matrix = new Matrix();
                            matrix.setTranslate(0, o + touchSlop + 1);
                            evt.transform(matrix);
                            target.dispatchTouchEvent(evt);
                        }
                    }
                }

                if (mainContent instanceof ScrollView && peekOffsetAtDown > 0
                        && !overscrolled) {
                    // Adjust target delta so main content isn't overscrolled by
                    // the same amount consumed to peek. Ignore if the ScrollView
                    // is already overscrolled
                    o += scrollOffsetAccum;
                }

                if (!isTouchpadEvent(event)) {
                    event.offsetLocation(0, o);
                }

                // Events reach the main content only while the peek is not revealed and the peek
                // did not use the whole movement.
                if (touchActive && !handled && !canPeek()) {
                    handled = target.dispatchTouchEvent(event);
                }
            }
        }

        return handled;
    }

    /**
     * The target chosen at down is kept for the whole gesture, and y picks one only when none is
     * set. With a visible toolbar of 56 and an offset of 100, y 30 hits the toolbar, y 120 the
     * peek content and y 200 the main content.
     */
    private View findTouchTarget(int y) {
        View target;
        if (touchTarget != null) {
            target = touchTarget;
        } else {
            final int toolbarSize = getToolbarSize();
            if (y < toolbarSize) {
                target = overlayToolbar;
            } else if (y < toolbarSize + getPeekOffset()) {
                target = peekContent;
            } else {
                target = mainContent;
            }
        }

        return target;
    }

    /**
     * Each event is first added to the velocity tracker. DOWN, MOVE and POINTER_DOWN update
     * tracking before dispatch, while UP, CANCEL and POINTER_UP are handled after dispatch, so the
     * target sees them before the state is cleared. A non-touchpad event sets touchStartedOutside,
     * and dispatchGenericMotionEvent then drops touchpad events until the gesture ends.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;

        if (!isTouchpadEvent(event)) {
            touchStartedOutside = true;
        }
        final int action = event.getActionMasked();
        final int actionIndex = event.getActionIndex();

        ensureViews();

        // Setup tracking
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        // Process touch target to begin with
        final float rawY = event.getY();
        final int y = roundPixels(rawY);
        View target = findTouchTarget(y);

        if (isTouchpadEvent(event) && target == overlayToolbar) {
            target = mainContent;
        }

        int dy = 0;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                startTouch(target, event, y);
                break;
            case MotionEvent.ACTION_MOVE: {
                final int idx = event.findPointerIndex(activePointerId);
                if (idx != -1) {
                    final float rawYMove = event.getY(idx);
                    final int yMove = roundPixels(rawYMove);
                    // After the tracked pointer has lifted, the first move of its replacement
                    // seeds the positions, giving a dy of 0 for that move instead of a jump.
                    if (!isTrackingPointer()) {
                        setTouchDown(activePointerId, yMove);
                    }

                    // dy is positive when the finger moves up, so moving from 300 to 290 gives 10,
                    // which scrollPeekBy turns into a smaller offset.
                    dy = lastTouchY - yMove;
                    handleDrag(target, yMove, dy);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                final float rawYDown = event.getY(actionIndex);
                final int yDown = roundPixels(rawYDown);
                // The new pointer becomes the tracked one and restarts both lastTouchY and
                // touchDownY, so slop is measured from it.
                setTouchDown(event.getPointerId(actionIndex), yDown);
                break;
            }
        }

        // Dispatch to the current touch target, if any
        handled = dispatchToTarget(target, event, dy);

        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                finishTouch(y);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(event, actionIndex);
                break;
        }
        return handled;
    }

    /**
     * When the tracked pointer lifts, tracking moves to whichever of index 0 or 1 is the other
     * one. The positions are cleared, so isTrackingPointer stays false until that pointer moves;
     * other pointers lifting change nothing.
     */
    private void onPointerUp(MotionEvent event, int pointerIndex) {
        // Switch to the other pointer and reset the tracked positions
        if (event.getPointerId(pointerIndex) == activePointerId) {
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            resetPointer(event.getPointerId(newPointerIndex));
        }
    }

    private void setTouchDown(int pointerId, int y) {
        activePointerId = pointerId;
        lastTouchY = y;
        touchDownY = y;
    }

    private void resetPointer(int pointerId) {
        activePointerId = pointerId;
        lastTouchY = -1;
        touchDownY = -1;
    }

    private boolean isTrackingPointer() {
        return touchDownY != -1 || lastTouchY != -1;
    }

    /**
     * Clamps the new offset to 0 through getPeekContentSize() and returns how far the offset
     * actually moved, positive when it shrank. With an offset of 20 and a dy of 50, the target is
     * 0; if the offset reaches 0, consumed is 20 and the remaining 30 pulls the bottom edge
     * effect. While peek is disabled the offset does not change, so the whole delta pulls an edge.
     */
    private int scrollPeekBy(View target, int dy, boolean returnTotal) {
        final int startOffset = getPeekOffset();
        int consumed = 0;

        if (dy != 0) {
            final int endOffset = Math.max(0, Math.min(startOffset - dy,
                    getPeekContentSize()));

            setPeekOffset(startOffset, endOffset);
            consumed = -(getPeekOffset() - startOffset);

            if (dy != 0 && Math.abs(consumed) < Math.abs(dy)) {
                pullEdgeEffect(dy - consumed);
            }

            scrollOffsetAccum += consumed;
        }

        return consumed;
    }

    /**
     * Joins only vertical nested scrolls, and only when there is no gesture target or the gesture
     * started over the main content.
     */
    @Override
    public boolean onStartNestedScroll(View child, View target,
            int axes) {
        if (touchTarget == null || touchTarget == mainContent) {
            return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
        } else {
            return false;
        }
    }

    /**
     * The delta is first offered to this view's own nested-scrolling parent. While the peek is
     * revealed, it takes what is left, and its share is added to consumed[1] so the child scrolls
     * only by the rest.
     */
    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        if (dispatchNestedPreScroll(dx, dy, consumed, null)) {
            // Adjust our current delta to the amount not consumed by any parent
            dy -= consumed[1];
        }

        if (canPeek()) {
            int consumedDy = scrollPeekBy(target, dy, true);

            Log.v("PeekLayout", " -> consumed dy=" + consumedDy);
            consumed[1] += consumedDy;
        }
    }

    /**
     * Acts only during a gesture of this layout. The child's unconsumed scroll moves the peek, and
     * the new split is reported upward: a dyUnconsumed of -40 with the peek taking -25 reports
     * dyConsumed - 25 as consumed and -15 as unconsumed.
     */
    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed,
            int dxUnconsumed, int dyUnconsumed) {
        if (touchTarget != null) {
            // Apply the scroll left over by the target to the peek and pass
            // the rest on to the parent
            int consumedDy = scrollPeekBy(target, dyUnconsumed, false);
            dispatchNestedScroll(0, dyConsumed + consumedDy, 0,
                    dyUnconsumed - consumedDy, null);
        }
    }

    /**
     * Claims the fling, so the child does not fling, when the peek is revealed, the gesture began
     * on the main content and velocityY is positive.
     */
    @Override
    public boolean onNestedPreFling(View target, float velocityX,
            float velocityY) {
        if (canPeek()) {
            if (touchTarget == mainContent && velocityY > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Never claims the fling; when the child has flung, it starts watching the child's scroller to
     * carry the overscroll into the peek or the edge effects.
     */
    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY,
            boolean consumed) {
        if (consumed) {
            startOverScrollAnimation();
        }

        return false;
    }

    /**
     * Touchpad events are treated as touches only when no finger gesture is in progress and the
     * device reports both X and Y ranges. touchSlop is swapped for wheelScrollSlop during the call
     * and restored afterward.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (isTouchpadEvent(event)) {
            if (touchStartedOutside) {
                return false;
            }
            if (initWheelSlop(event)) {
                int slop = touchSlop;
                touchSlop = wheelScrollSlop;
                boolean result = onTouchEvent(event);
                touchSlop = slop;
                return result;
            }
        }

        return super.dispatchGenericMotionEvent(event);
    }

    /**
     * Computed once and then reused; a stored 0 is recomputed on the next event. Without a device
     * resolution it assumes display pixels per millimetre, densityDpi / 25.4, then triples that:
     * at 160 dpi this gives 6.3, times 3 is 18.9, stored as 18.
     */
    private boolean initWheelSlop(MotionEvent event) {
        boolean result = wheelScrollSlop > 0;
        if (!result) {
            final InputDevice device = event.getDevice();
            if (device != null) {
                xMotionRange = device.getMotionRange(MotionEvent.AXIS_X);
                yMotionRange = device.getMotionRange(MotionEvent.AXIS_Y);
                if (xMotionRange != null && yMotionRange != null) {
                    float res = yMotionRange.getResolution();
                    if (res <= 0f) {
                        // Choose a reasonable default based on the display
                        res = getContext().getResources()
                                .getDisplayMetrics().densityDpi
                                / 25.4f;
                    }
                    // Scale res by the factor with which to multiply Y events
                    res *= 3f;
                    wheelScrollSlop = (int) res;
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Matches only when the event source equals the touchpad source exactly.
     */
    private static boolean isTouchpadEvent(MotionEvent event) {
        return event.getSource() == InputDevice.SOURCE_TOUCHPAD;
    }

    private int getPeekOffset() {
        return peekController != null ? peekController.getOffset() : 0;
    }

    /**
     * @return the larger of the measured heights of the peek content and the
     *          overlay toolbar, or 0 if there is no peek content or it has no
     *          measured height
     */
    private int getPeekContentSize() {
        return peekContent != null && peekContent.getMeasuredHeight() > 0 ?
                Math.max(peekContent.getMeasuredHeight(),
                getToolbarMeasuredHeight()) : 0;
    }

    /**
     * False until the controller exists; after that, whatever the controller reports as revealed.
     */
    private boolean canPeek() {
        return peekController != null ? peekController.isRevealed() : false;
    }

    /**
     * The callbacks give the controller live values: the current peek size, snapThreshold as the
     * maximum reveal size, an overscroll limit from resources, and the minimum fling velocity.
     */
    private void ensureController() {
        if (peekController == null) {
            PeekAnimator.PeekCallbacks cb = new PeekAnimator.PeekCallbacks() {
                @Override
                public int getPeekContentSize() {
                    return PeekLayout.this.getPeekContentSize();
                }

                @Override
                public int getMaxRevealSize() {
                    return snapThreshold;
                }

                @Override
                public int getMaxFlingOverscroll() {
                    Resources res = getResources();
                    return res.getDimensionPixelSize(R.dimen.bbp_max_overscroll_distance);
                }

                @Override
                public int getMinFlingVelocity() {
                    return minFlingVelocity;
                }
            };
            peekController = new PeekAnimator(this, cb);
        }
    }

    /**
     * Skips the controller when the offset would not change or when peek is disabled, so a
     * disabled peek keeps its offset and scrollPeekBy reports 0 consumed.
     */
    private void setPeekOffset(int startOffset, int endOffset) {
        if (startOffset != endOffset && peekEnabled) {
            ensureController();
            peekController.settleTo(endOffset);
        }
    }

    /**
     * Flings the peek toward the top with the given velocity.
     * @param velocity to add to the motion
     */
    private void settlePeek(float velocity) {
        Assert.assertNotNull(peekController);
        peekController.flingToTop(velocity);
        // A delta of 1 releases only the top edge effect.
        releaseEdgeEffects(1);
    }

    /**
     * Counterpart of settlePeek that uses flingToBottom and also releases the top edge effect.
     */
    private void flingPeek(float velocity) {
        Assert.assertNotNull(peekController);
        peekController.flingToBottom(velocity);
        releaseEdgeEffects(1);
    }

    /**
     * The visible toolbar height is its measured height plus its Y, which goes negative as the
     * toolbar moves up, floored at 0. A 56 px toolbar at Y -20 gives 36.
     */
    private int getToolbarSize() {
        return overlayToolbar != null ? Math.max(0,
                overlayToolbar.getMeasuredHeight() +
                (int) overlayToolbar.getY()) : 0;
    }

    private int getToolbarMeasuredHeight() {
        return overlayToolbar != null ? overlayToolbar.getMeasuredHeight() : 0;
    }

    /**
     * With peek enabled, the overscroll velocity goes to the controller; otherwise it becomes an
     * edge-effect absorb, rounded half up.
     */
    private void flingOverscroll(float velocity) {
        if (peekEnabled) {
            ensureController();
            peekController.flingWithVelocity(velocity);
        } else {
            absorbEdgeEffect((int) (0.5f + velocity));
        }
    }

    /**
     * A negative delta pulls the top effect and a positive one the bottom, by the delta as a
     * fraction of this view's height, so 30 px on a 600 px view pulls 0.05. Only a top pull marks
     * the gesture overscrolled, which stops dispatchToTarget from adding scrollOffsetAccum.
     */
    private void pullEdgeEffect(int deltaY) {
        if (deltaY < 0) {
            ensureTopEdge();
            topEdgeEffect.onPull(-deltaY / (float) getHeight());
            overscrolled = true;
        } else if (deltaY > 0) {
            ensureBottomEdge();
            bottomEdgeEffect.onPull(deltaY / (float) getHeight());
        }
        if (deltaY != 0) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * Lets both effects fade whatever their state; used when a gesture ends.
     */
    private void releaseEdges() {
        boolean invalidate = false;
        if (topEdgeEffect != null) {
            topEdgeEffect.onRelease();
            invalidate = true;
        }
        if (bottomEdgeEffect != null) {
            bottomEdgeEffect.onRelease();
            invalidate = true;
        }

        if (invalidate) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * Releases only the effect the movement points away from: a positive delta releases the top
     * effect and a negative one the bottom.
     */
    private void releaseEdgeEffects(int deltaY) {
        boolean invalidate = false;
        if (topEdgeEffect != null && !topEdgeEffect.isFinished() && deltaY > 0) {
            topEdgeEffect.onRelease();
            invalidate = true;
        }
        if (bottomEdgeEffect != null && !bottomEdgeEffect.isFinished() &&
                deltaY < 0) {
            bottomEdgeEffect.onRelease();
            invalidate = true;
        }

        if (invalidate) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * The sign picks the edge: a negative velocity feeds its magnitude to the top effect, a
     * positive one to the bottom, and 0 does nothing.
     */
    void absorbEdgeEffect(int velocity) {
        if (velocity < 0) {
            ensureTopEdge();
            topEdgeEffect.onAbsorb(-velocity);
            postInvalidateOnAnimation();
        } else if (velocity > 0) {
            ensureBottomEdge();
            bottomEdgeEffect.onAbsorb(velocity);
            postInvalidateOnAnimation();
        }
    }

    /**
     * Created on first use and sized to this view's measured size at that moment.
     */
    void ensureTopEdge() {
        if (topEdgeEffect == null) {
            topEdgeEffect = new EdgeEffect(getContext());
            topEdgeEffect.setSize(getMeasuredWidth(), getMeasuredHeight());
        }
    }

    void ensureBottomEdge() {
        if (bottomEdgeEffect == null) {
            bottomEdgeEffect = new EdgeEffect(getContext());
            bottomEdgeEffect.setSize(getMeasuredWidth(), getMeasuredHeight());
        }
    }

    private void requireMainContent() {
        if (mainContent == null) {
            throw new IllegalStateException("Missing main content view");
        }
    }

    /**
     * Uses reflection to read ScrollView's private mScroller, or the mScroller of AbsListView's
     * FlingRunnable, and keeps it only when it is a FlingScroller. Lookup failures are logged and
     * give false. A list with no fling runnable at the moment also gives false, so the lookup is
     * tried again on a later fling.
     */
    private boolean findOverScroller() {
        boolean found = false;
        if (mainContent instanceof ScrollView) {
            try {
                Field scroller = ScrollView.class.getDeclaredField("mScroller");
                scroller.setAccessible(true);
                Object result = scroller.get(mainContent);
                if (result instanceof FlingScroller) {
                    overScroller = (FlingScroller) result;
                    found = true;
                }
            } catch (NoSuchFieldException e) {
                Log.e("PeekLayout", "Failed to find the internal OverScroller in ScrollView.");
            } catch (IllegalAccessException e) {
                Log.e("PeekLayout", "Failed to access the internal OverScroller in ScrollView.");
                e.printStackTrace();
            }
        } else if (mainContent instanceof AbsListView) {
            try {
                Class flingRunnable = null;
                Class[] declaredClasses = AbsListView.class.getDeclaredClasses();
                for (int i = 0; i < declaredClasses.length; i++) {
                    if (declaredClasses[i].getName().equals("android.widget.AbsListView$FlingRunnable")) {
                        flingRunnable = declaredClasses[i];
                        break;
                    }
                }
                if (flingRunnable != null) {
                    Field flingRun = AbsListView.class.getDeclaredField("mFlingRunnable");
                    flingRun.setAccessible(true);
                    Field scroller = flingRunnable.getDeclaredField("mScroller");
                    scroller.setAccessible(true);

                    Object flingRunObject = flingRun.get(mainContent);
                    if (flingRunObject != null) {
                        Object result = scroller.get(flingRunObject);
                        if (result instanceof FlingScroller) {
                            overScroller = (FlingScroller) result;
                            found = true;
                        }
                    }
                }
            } catch (NoSuchFieldException e) {
                Log.e("PeekLayout", "Failed to find the internal OverScroller in ListView.");
            } catch (IllegalAccessException e) {
                Log.e("PeekLayout", "Failed to access the internal OverScroller in ListView.");
                e.printStackTrace();
            }
        }

        return found;
    }

    /**
     * Starts only when the scroller is known, over-scroll is not NEVER and the peek is not
     * revealed, then runs once per frame. A scroller above its top passes its negated velocity to
     * flingOverscroll, and a ScrollView past its end, or a list overscrolled at its end faster
     * than minFlingVelocity, feeds the bottom edge effect. These cases act once and stop;
     * otherwise polling continues until the scroller finishes.
     */
    private void startOverScrollAnimation() {
        if (overScroller != null || findOverScroller()) {
            if (getOverScrollMode() != OVER_SCROLL_NEVER && !canPeek()) {
                postOnAnimation(new Runnable() {
                    @Override
                    public void run() {
                        boolean done = true;
                        if (overScroller.getCurrY() < 0) {
                            float velocity = -overScroller.getCurrVelocity();
                            flingOverscroll(velocity);
                        } else if (mainContent instanceof ScrollView && overScroller.getFinalY() > 0
                                && overScroller.getStartY() == overScroller.getFinalY()
                                && overScroller.getCurrY() > overScroller.getFinalY()) {
                            float velocity = overScroller.getCurrVelocity();
                            absorbEdgeEffect((int) (velocity + 0.5f));
                        } else if (mainContent instanceof AbsListView && overScroller.getFinalY() > 0
                                && overScroller.isOverScrolled()) {
                            float velocity = overScroller.getCurrVelocity();
                            if (velocity > minFlingVelocity) {
                                absorbEdgeEffect((int) (velocity + 0.5f));
                            }
                        } else {
                            done = overScroller.isFinished();
                        }

                        if (!done) {
                            postOnAnimation(this);
                        }
                    }
                });
            }
        }
    }
}
