/*
 * Arranges one root FloatingActionButton and the other FloatingActionButton children into a fan.
 * The fan is a centered arc above the root, or a quarter circle at a bottom corner, with start and
 * end resolved against the layout direction. The children are only fanned out when there are two
 * to five of them. Touches on the root circle open or close the fan, and a press that opens it can
 * be released over a child to click that child. ChildLayouter turns the view size into arc centers
 * stored in the shared childInfos array and places the views from them. FanAnimator drives a
 * progress value from 0 (closed) to 1 (open) that sets child alpha, scale and elevation, the
 * gradient's alpha and the root's close state. The root must be resolved on attach before
 * childInfos are built, and onLayout computes positions before updateLayout places views.
 */
package com.garrobex.widget.fab;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import java.util.ArrayList;
import java.util.List;

public class FanLayout extends ViewGroup implements FloatingActionButton.ClickHandler, FloatingActionButton.CloseHandler {
    private static final String TAG = FanLayout.class.getSimpleName();
    /**
     * Gets onOpened or onClosed when an animation starts, not when it ends, and onProgress on
     * every animation frame.
     */
    private OpenStateListener openStateListener;
    private boolean backgroundEnabled;
    /**
     * Reused on every layout pass to hold the root's last placed bounds, written only in
     * layoutRootButton.
     */
    private final Rect rootButtonBounds;
    /**
     * The bottom margin lifts the root and every child up by this many pixels, and both hit tests
     * shift their circles by the same amount.
     */
    private int rootButtonBottomMargin;
    private int rootButtonLeftMargin;
    private int rootButtonRightMargin;
    /**
     * Start and end margins use -1 to mean unset; updateLayout then falls back to the left or
     * right margin of the same physical side.
     */
    private int rootButtonStartMargin;
    private int rootButtonEndMargin;
    /**
     * Chosen by the ordinal of the fanPosition attribute; the default 0 gives BOTTOM.
     */
    private FanPosition fanPosition;

    /**
     * Half the large button diameter, whatever size the buttons actually have; used as the hit
     * radius for the root and children and as the spacing unit of corner arcs.
     */
    private float buttonRadius;
    /**
     * Only remembers the last color passed to setBackgroundColor for the getter; drawing uses
     * backgroundGradient.
     */
    private int backgroundColor;
    private FloatingActionButton rootButton;
    private ChildLayouter layouter;
    private FanAnimator animator;
    // Backing array of the child views (not including root button)
    private ChildInfo[] childInfos;
    /**
     * True from an ACTION_DOWN that opened the fan from the root until the next ACTION_UP, so that
     * lifting the finger over a child clicks it.
     */
    private boolean childPressed;
    private final GradientDrawable backgroundGradient;
    /**
     * XML resource IDs naming an existing child or a layout to inflate as the root; both stay 0 in
     * edit mode, and applyRootButtonSource reads them on attach.
     */
    private int rootButtonViewId;
    private int rootButtonLayoutId;
    // Spacing of child FABs on corner arcs, scaled relative to the button radius.
    private static double fanSpacingScale = 1.25;
    /**
     * Styling for the default root, read from the FloatingActionButton attributes in the
     * constructor.
     */
    private final ButtonStyle buttonStyle;

    /**
     * Physical side once BOTTOM_START and BOTTOM_END are resolved against RTL; it picks the sign
     * and the margin source of horizontalOffset in updateLayout.
     */
    private enum AbsolutePosition {
        ABS_BOTTOM,
        ABS_BOTTOM_LEFT,
        ABS_BOTTOM_RIGHT
    }

    /**
     * The constructor maps the XML integer to these constants by ordinal, so their order decides
     * how a layout's fanPosition value is read.
     */
    public enum FanPosition {
        BOTTOM,
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
        BOTTOM_START,
        BOTTOM_END
    }

    /**
     * Per-child slot: x and y are the button's target center before horizontalOffset and the
     * bottom margin are applied, and order is its stagger step in FanAnimator, with -1 marking the
     * clicked button during a single collapse.
     */
    private static class ChildInfo {
        double x;
        double y;
        int order;
        View view;
    }

    /**
     Observer for open state changes
     */
    public interface OpenStateListener {
        /**
         * Called by FanAnimator.animate at the start of a show or hide.
         */
        void onOpened();
        void onClosed();
        void onProgress(float progress);
    }

    /*
     * Button styling used for the root button (if using the default root button)
     */
    private static final class ButtonStyle {
        final int color;
        final int icon;
        final int highlightColor;
        final int iconColor;
        final BaseFloatingButton.Size size;

        /**
         * Starts from the library's default resources and overrides each value from attrs when
         * attrs is non-null; a fabSize of 1 gives SMALL, while 0 or any other value gives LARGE.
         */
        ButtonStyle(Resources res, TypedArray attrs) {
            int color = res.getColor(FabResources.ColorIds.fab_default_color);
            int icon = FabResources.DrawableIds.ic_add_grey600_24dp;
            int highlight = res.getColor(FabResources.ColorIds.fab_default_highlight);
            int iconColor = res.getColor(FabResources.ColorIds.fab_default_icon_color);
            int size = 0;

            if(attrs != null) {
                color = attrs.getColor(FabResources.StyleableAttrs.FloatingActionButton_fabColor, color);
                icon = attrs.getResourceId(FabResources.StyleableAttrs.FloatingActionButton_fabIcon, icon);
                highlight = attrs.getColor(FabResources.StyleableAttrs.FloatingActionButton_fabHighlightColor, highlight);
                iconColor = attrs.getColor(FabResources.StyleableAttrs.FloatingActionButton_fabIconColor, iconColor);
                size = attrs.getInt(FabResources.StyleableAttrs.FloatingActionButton_bbFabSize, size);
            }

            this.color = color;
            this.icon = icon;
            this.highlightColor = highlight;
            this.iconColor = iconColor;

            switch (size) {
                case 1: this.size = BaseFloatingButton.Size.SMALL; break;
                case 0: default: this.size = BaseFloatingButton.Size.LARGE; break;
            }
        }
    }

    public FanLayout(Context context) {
        this(context, null, 0, 0);
    }

    public FanLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public FanLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public FanLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        int backgroundColor = Color.WHITE;
        rootButtonBounds = new Rect();
        int defaultMargin = getContext().getResources().getDimensionPixelOffset(
                FabResources.DimenIds.fan_root_default_margin);
        rootButtonBottomMargin = defaultMargin;
        rootButtonLeftMargin = defaultMargin;
        rootButtonRightMargin = defaultMargin;
        // -1 marks the start and end margins as unset until an attribute or setter provides one.
        rootButtonStartMargin = -1;
        rootButtonEndMargin = -1;
        backgroundEnabled = true;

        TypedArray attrArray = null;
        if(attrs != null) {
            attrArray = context.obtainStyledAttributes(attrs,FabResources.StyleableAttrs.FanLayout, defStyleAttr, defStyleRes);
        }
        int fanPositionVal = 0;
        if(attrArray != null) {
            backgroundColor = attrArray.getColor(FabResources.StyleableAttrs.FanLayout_fabBackgroundColor, backgroundColor);
            backgroundEnabled = attrArray.getBoolean(FabResources.StyleableAttrs.FanLayout_fabBackgroundEnabled, backgroundEnabled);
            fanPositionVal = attrArray.getInt(FabResources.StyleableAttrs.FanLayout_fanPosition, 0);
            rootButtonBottomMargin = attrArray.getDimensionPixelOffset(FabResources.StyleableAttrs.FanLayout_fabRootButtonBottomMargin, defaultMargin);
            rootButtonLeftMargin = attrArray.getDimensionPixelOffset(FabResources.StyleableAttrs.FanLayout_fabRootButtonLeftMargin, defaultMargin);
            rootButtonRightMargin = attrArray.getDimensionPixelOffset(FabResources.StyleableAttrs.FanLayout_fabRootButtonRightMargin, defaultMargin);
            rootButtonStartMargin = attrArray.getDimensionPixelOffset(FabResources.StyleableAttrs.FanLayout_fabRootButtonStartMargin, -1);
            rootButtonEndMargin = attrArray.getDimensionPixelOffset(FabResources.StyleableAttrs.FanLayout_fabRootButtonEndMargin, -1);
            // References to the root button are not resolved in edit mode.
            if(!isInEditMode()) {
                rootButtonViewId = attrArray.getResourceId(FabResources.StyleableAttrs.FanLayout_fabRootButtonViewId, 0);
                rootButtonLayoutId = attrArray.getResourceId(FabResources.StyleableAttrs.FanLayout_fabRootButtonLayoutId, 0);
            }
            attrArray.recycle();
        }

        // An attribute value outside the enum's range leaves fanPosition unassigned rather than
        // throwing.
        if(fanPositionVal >= 0 && fanPositionVal < FanPosition.values().length){
            fanPosition = FanPosition.values()[fanPositionVal];
        }

        // Required to have gradient drawn properly.
        setWillNotDraw(false);

        // The gradient has to exist before setBackgroundColor below, which dereferences it and
        // replaces these two colors with the faded pair.
        int[] gradientColors = new int[2];
        gradientColors[0] = backgroundColor;
        gradientColors[1] = backgroundColor;
        backgroundGradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, gradientColors);

        setBackgroundColor(backgroundColor);

        // angleSteps stays null in edit mode, which makes placeBottomCenter use a spread of 0 and
        // put every child straight above the arc origin.
        int[] angleSteps = null;
        // In preview mode the resources are not available
        if(!this.isInEditMode()) {
            angleSteps = getResources().getIntArray(FabResources.IntegerIds.fan_ang_steps);
        }

        // The RTL flag is captured once here from the configuration and is not updated later.
        layouter = new ChildLayouter(
                getResources().getDimensionPixelSize(FabResources.DimenIds.fan_radius),
                getResources().getDimensionPixelSize(FabResources.DimenIds.fan_offset),
                angleSteps,
                getResources().getDimensionPixelSize(FabResources.DimenIds.fab_large_button_diameter),
                getResources().getDimensionPixelSize(FabResources.DimenIds.fan_root_bottom_offset),
                getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
        animator = new FanAnimator();
        buttonRadius = getResources().getDimensionPixelSize(FabResources.DimenIds.fab_large_button_diameter) * 0.5f;

        // Reads the root button's styling from the same AttributeSet through the
        // FloatingActionButton styleable.
        attrArray = context.obtainStyledAttributes(attrs,FabResources.StyleableAttrs.FloatingActionButton);
        buttonStyle = new ButtonStyle(getResources(), attrArray);

        // Every instance starts with a default root; a root named in XML replaces it when the view
        // is attached.
        createDefaultRootButton();
    }

    public void setRootButtonToView(FloatingActionButton button) {
        // Rejects null, then detaches the old root by clearing its handler and key and removing it
        // without a layout request. The new button goes in at index 0 through addViewUnchecked, so
        // prepareChildView's five-button count and click-handler wiring never apply to the root.
        if(button == null) {
            throw new IllegalArgumentException("button cannot be null. To restore default button, use setRootButtonToDefault()");
        }
        if(rootButton != null) {
            rootButton.setInternalClickHandler(null);
            rootButton.setInternalKey(null);
            removeViewInLayout(rootButton);
        }
        rootButton = button;
        rootButton.setInternalKey(this);
        addViewUnchecked(rootButton, 0, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void createDefaultRootButton() {
        FloatingActionButton fanButton = new FloatingActionButton(getContext());
        fanButton.setColor(buttonStyle.color);
        fanButton.setIcon(buttonStyle.icon);
        fanButton.setHighlightColor(buttonStyle.highlightColor);
        fanButton.setIconColor(buttonStyle.iconColor);
        fanButton.setSize(buttonStyle.size);
        setRootButtonToView(fanButton);
    }

    public void setRootButtonToInflatedResource(int layout) {
        // Inflates with this layout as parent only to obtain fitting layout params, since
        // attachToRoot is false. It throws IllegalStateException when the result is null or is not
        // a FloatingActionButton.
        Log.i(TAG, "setRootButton:: Inflating " + getResourceLabel(layout));
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(layout, this, false);
        if(v == null) {
            throw new IllegalStateException("Attempted to inflate the root button from " + getResourceLabel(layout) + " but failed to do so. Please verify the resource id");
        }
        if(!(v instanceof FloatingActionButton)) {
            throw new IllegalStateException("Attempted to inflate the root button from " + getResourceLabel(layout) + " but the content is not an instance of the FloatingActionButton class");
        }
        setRootButtonToView((FloatingActionButton)v);
    }

    public void setRootButtonToChild(int id) {
        // Finds a child already added to this layout. removeView first detaches it, clearing its
        // click handler and invalidating the layouter, and then it is re-added at index 0 as the
        // root.
        View v = findViewById(id);
        if(v == null) {
            throw new IllegalStateException("The root button has been specified as " + getResourceLabel(id) + " but no view with this ID could be found in the FanLayout. Please make sure it is added as a child.");
        }
        if (!(v instanceof FloatingActionButton)) {
            throw new IllegalStateException("The root button has been set as " + getResourceLabel(id) + " but this is not an instance of the FloatingActionButton class");
        }
        removeView(v);
        setRootButtonToView((FloatingActionButton)v);
        Log.d(TAG, getResourceLabel(id) + " set as root button");
    }

    public FloatingActionButton getRootButton() {
        return rootButton;
    }

    private String getResourceLabel(int resId) {
        // Falls back to the numeric ID for log and error text when the resource has no name.
        String resourceName;
        try {
            resourceName = getResources().getResourceName(resId);
        } catch (Resources.NotFoundException exc) {
            resourceName = Integer.toString(resId);
        }
        return resourceName;
    }

    public FanPosition getFanPosition() {
        return fanPosition;
    }

    public void setFanPosition(FanPosition pos) {
        // Only a real change calls requestLayout, which also invalidates the layouter so that the
        // next onLayout recomputes the arc.
        if(fanPosition != pos) {
            fanPosition = pos;
            requestLayout();
        }
    }

    // Attempts to inflate or find the root button if specified in XML. Should only be used for initial inflation,
    // will reapply resources overriding any previous settings done via the java interface
    private void applyRootButtonSource() {
        // A layout resource wins over a view ID. The view ID branch is skipped when the current
        // root already carries that ID, so a repeated attach does not look the view up and move it
        // again.
        if(rootButtonLayoutId > 0) {
            setRootButtonToInflatedResource(rootButtonLayoutId);
        } else if(rootButtonViewId > 0 && (rootButton == null || rootButton.getId() != rootButtonViewId)) {
            setRootButtonToChild(rootButtonViewId);
        }
    }

    public void setOnOpenStateChangeListener(OpenStateListener listener) {
        openStateListener = listener;
    }

    /**
     * The null check covers calls that arrive before this constructor assigns layouter.
     * Invalidating makes the next onLayout recompute the fan even when the size has not changed.
     */
    @Override
    public void requestLayout() {
        if(layouter != null) {
            layouter.invalidate();
        }
        super.requestLayout();
    }

    /**
     * Does not call super, so the view gets no background of its own and the color only feeds the
     * gradient. BOTTOM_TOP puts the first color at the bottom with alpha Math.round(178.5f) = 179,
     * about 70 percent, fading to alpha 0 at the top with the same RGB.
     */
    @Override
    public void setBackgroundColor(int color) {
        int rootColor = Color.argb(Math.round(178.5f), Color.red(color), Color.green(color), Color.blue(color));

        int[] gradientColors = new int[2];
        gradientColors[0] = rootColor;
        gradientColors[1] = Color.argb(0, Color.red(color), Color.green(color), Color.blue(color));
        backgroundGradient.setColors(gradientColors);
        backgroundColor = color;
        invalidate();
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundEnabled(boolean enabled) {
        backgroundEnabled = enabled;
        invalidate();
    }

    /**
     * These root styling accessors dereference rootButton, which the constructor always sets and
     * setRootButtonToView never lets become null.
     */
    public void setOpenCloseButtonColor(int color) {
        rootButton.setColor(color);
    }

    public int getOpenCloseButtonColor() {
        return rootButton.getColor();
    }

    public void setOpenCloseButtonHighlightColor(int color) {
        rootButton.setHighlightColor(color);
    }

    public int getOpenCloseButtonHighlightColor() {
        return rootButton.getHighlightColor();
    }

    public void setOpenCloseButtonIconColor(int color) {
        rootButton.setIconColor(color);
    }

    public int getOpenCloseButtonIconColor() {
        return rootButton.getIconColor();
    }


    public void setOpenCloseButtonIcon(int resId) {
        // A resource ID of 0 restores the library's default add icon instead of clearing the icon.
        if (resId != 0) {
            rootButton.setIcon(resId);
        } else {
            rootButton.setIcon(FabResources.DrawableIds.ic_add_grey600_24dp);
        }
    }

    public int getOpenCloseButtonIcon() {
        return rootButton.getIcon();
    }

    @Override
    public void onCloseRequested(View view) {
        // Called through FloatingActionButton.CloseHandler. Only the root toggles the fan, and
        // only when the fan is fully open or fully closed, so a request while an animation runs is
        // ignored.
        if (view == rootButton) {
            if (animator.isOpen()) {
                animator.hide();
            } else if (animator.isClosed()) {
                animator.show();
            }
        }
    }

    @Override
    public void addView(View child, int index, LayoutParams params) {
        // Each added child passes prepareChildView before it joins the layout, and the cached arc
        // is invalidated because the child count changed.
        prepareChildView(child);
        super.addView(child, index, params);
        layouter.invalidate();
    }

    @Override
    public void addView(View child) {
        prepareChildView(child);
        super.addView(child);
        layouter.invalidate();
    }

    // Used by the root button setter to bypass the child checks
    private void addViewUnchecked(View child, int index, LayoutParams params) {
        // Skips prepareChildView, so the root is never checked against the five-button limit and
        // never gets this layout as its click handler.
        super.addView(child, index, params);
    }

    private void prepareChildView(View child) {
        // Throws for anything that is not a FloatingActionButton and for a sixth fanned button.
        // Every button except the root routes its clicks to onButtonClick.
        if(!(child instanceof FloatingActionButton)) {
            throw new IllegalArgumentException("Only instances of FloatingActionButton can be added to the FanLayout");
        }
        if(getNumberOfChildFABs() >= 5) {
            throw new IllegalArgumentException("The FanLayout supports a maximum of 5 FloatingActionButtons");
        }
        FloatingActionButton button = (FloatingActionButton)child;
        if(!button.equals(rootButton)) {
            button.setInternalClickHandler(this);
        }
    }

    int getNumberOfChildFABs() {
        // Skips the root and any view carrying the XML root ID, so a child declared as root in XML
        // is not counted before applyRootButtonSource promotes it.
        int fabs = 0;
        int nbrChildren = getChildCount();
        for (int i = 0; i < nbrChildren; i++) {
            View v = getChildAt(i);
            if (v != rootButton && v.getId() != rootButtonViewId && v instanceof FloatingActionButton) {
                fabs++;
            }
        }
        return fabs;
    }

    @Override
    public void removeView(View view) {
        // Clearing the handler stops a removed button from calling onButtonClick, which would
        // throw because the button no longer has a slot.
        super.removeView(view);
        if(view instanceof  FloatingActionButton) {
            ((FloatingActionButton)view).setInternalClickHandler(null);
        }
        layouter.invalidate();
    }

    @Override
    public void removeAllViews() {
        // Re-adds the root so the layout always keeps one. The root passes prepareChildView
        // because it is excluded from the count and equals rootButton.
        super.removeAllViews();
        if(rootButton != null) {
            addView(rootButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach. Children declared in XML are already added by then, so a root view
        // ID can be found.
        applyRootButtonSource();
        // Child infos depend on which child is the root button
        refreshChildInfos();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn in onDraw, so the gradient sits under the buttons, which are drawn afterwards. Its
        // alpha follows getAlphaProgress, so a closed fan draws it fully transparent.
        super.onDraw(canvas);
        if(backgroundEnabled) {
            backgroundGradient.setAlpha((int) (animator.getAlphaProgress() * 255f));
            backgroundGradient.setBounds(canvas.getClipBounds());
            backgroundGradient.draw(canvas);
        }
    }

    private void refreshChildInfos() {
        int maxChildCount = 5;
        int minChildCount = 2;

        // Assumes exactly one root among the children, so the count minus one is the number of
        // fanned buttons.
        int childCount = getChildCount()-1;

        // With fewer than 2 or more than 5 slots the array becomes null. This turns off child
        // placement, hit tests and animation, and makes onButtonClick throw.
        if(childCount >= minChildCount && childCount <= maxChildCount) {
            // The array is reused when its length still fits, but every slot gets a new ChildInfo,
            // so positions and order restart at zero and must be filled in afterwards.
            if(childInfos == null || childInfos.length != childCount) {
                childInfos = new ChildInfo[childCount];
            }
            int arrayIndex = 0;
            for(int i=0; i<getChildCount(); ++i) {
                View child = getChildAt(i);
                if(child.equals(rootButton)) {
                    continue;
                }
                childInfos[arrayIndex] = new ChildInfo();
                childInfos[arrayIndex++].view = child;
            }
            // Because this invalidates the layouter, callers in ChildLayouter set valid only after
            // calling it.
            layouter.invalidate();
        } else {
            childInfos = null;
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full spec size whatever the mode, and offers each child at most that size.
        int parentWidth  = View.MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(
                    View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(heightMeasureSpec), View.MeasureSpec.AT_MOST)
            );
        }
        setMeasuredDimension(parentWidth, parentHeight);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Power save state is only queried on API 21 and later; older versions treat it as off.
        boolean powerSaveMode = false;
        if(Build.VERSION.SDK_INT >= 21) {
            PowerManager powerManager = (PowerManager)getContext().getSystemService(Context.POWER_SERVICE);
            powerSaveMode = powerManager.isPowerSaveMode();
        }
        // Always returns false below, so the layout only observes gestures and events still reach
        // the children.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            // A press inside the root circle opens a closed fan and arms childPressed. On an open
            // fan it closes only in power save mode; otherwise closing waits for ACTION_UP.
            if(layouter.isRootButtonHit(event.getX(), event.getY())) {
                if(animator.isClosed()) {
                    animator.show();
                    childPressed = true;
                } else {
                    // In power save mode, this region is used for closing the menu
                    if(powerSaveMode) {
                        animator.hide();
                    }
                }
            }
        } else if(event.getAction() == MotionEvent.ACTION_UP) {
            // A release after an arming press clicks whichever child circle is under the finger.
            // This allows one press-drag-release gesture to open the fan and pick a button.
            View hit = null;
            if(childPressed) {
                hit = layouter.findChildAt(event.getX(), event.getY());
            }
            if(hit != null) {
                hit.setPressed(true);
                hit.performClick();
            } else {
                // The isOpen check keeps the release of the tap that just started opening from
                // closing the fan again, since progress is still below 1.
                if (!powerSaveMode && animator.isOpen() && layouter.isRootButtonHit(event.getX(), event.getY())) {
                    animator.hide();
                }
            }
            childPressed = false;
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reached when no child consumed the event. A DOWN on empty space of a fully open fan
        // closes it and returns true; every other event returns false.
        boolean consumed = super.onTouchEvent(event);
        boolean handled = false;
        if(!consumed) {
            if(animator.isOpen()) {
                if(event.getAction()==MotionEvent.ACTION_DOWN) {
                    animator.hide();
                    handled = true;
                }
            }
        }
        return handled;
    }

    // Collapses the fan around a clicked child button
    @Override
    public void onButtonClick(View view) {
        // Called through the handler set in prepareChildView. It un-presses the button and
        // collapses the fan around that button's slot, throwing if the view has no slot, including
        // when childInfos is null.
        if(!view.equals(rootButton)) {
            view.setPressed(false);
            int index = -1;
            for(int i=0; childInfos != null && i<childInfos.length; ++i) {
                if (childInfos[i].view.equals(view)) {
                    index = i;
                    break;
                }
            }
            if(index < 0) {
                throw new IllegalStateException("FanLayout: Child view not present.");
            }
            animator.collapseChild(index);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Recomputes when the bounds changed or the cached arc no longer matches the size or child
        // count. When layoutFan leaves valid false because the count is outside 2 to 5, this
        // branch runs on every pass.
        if(changed || !layouter.isLayoutCurrent(r-l, b-t)) {
            layouter.layoutFan(r-l, b-t);
            // Ensure child visibility
            animator.updateChildVisibility(true);
            // Visibility is forced to match the current progress and the stagger order is reset
            // before the views are placed from the fresh slot positions.
            animator.resetChildOrder();
            layouter.updateLayout();
        }
    }

    public void setRootButtonBottomMargin(int margin) {
        // The margin setters reposition the views at once through updateLayout, using the existing
        // arc centers, without requesting a new layout.
        rootButtonBottomMargin = margin;
        // If the position changes, we should update layout
        layouter.updateLayout();
    }

    public void setRootButtonLeftMargin(int margin) {
        rootButtonLeftMargin = margin;
        layouter.updateLayout();
    }

    public void setRootButtonRightMargin(int margin) {
        rootButtonRightMargin = margin;
        layouter.updateLayout();
    }

    public void setRootButtonStartMargin(int margin) {
        rootButtonStartMargin = margin;
        layouter.updateLayout();
    }

    public void setRootButtonEndMargin(int margin) {
        rootButtonEndMargin = margin;
        layouter.updateLayout();
    }

    public int getRootButtonBottomMargin() {
        return rootButtonBottomMargin;
    }

    public int getRootButtonLeftMargin() {
        return rootButtonLeftMargin;
    }

    public int getRootButtonRightMargin() {
        return rootButtonRightMargin;
    }

    public int getRootButtonStartMargin() {
        return rootButtonStartMargin;
    }

    public int getRootButtonEndMargin() {
        return rootButtonEndMargin;
    }

    final List<FloatingActionButton> getFannedButtons() {
        // Returns every FloatingActionButton child except the root, in child order, without the
        // five-button cap used for layout.
        List<FloatingActionButton> fannedButtons = new ArrayList<FloatingActionButton>(getChildCount());
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v != rootButton && v instanceof FloatingActionButton) {
                fannedButtons.add((FloatingActionButton)v);
            }
        }
        return fannedButtons;
    }

    final Drawable getBackgroundGradient() {
        return backgroundGradient;
    }

    // Handles layout calculations
    private class ChildLayouter {
        final int[] angleSteps;
        final float rootButtonDiameter;
        final float fanRadius;
        // Distance from the bottom of the view to the center of the root button
        final float rootBottomOffset;
        // Vertical distance of the arc origin below the center of the root button
        final float verticalOffset;
        /**
         * True only after a placement for 2 to 5 children; invalidate and refreshChildInfos clear
         * it.
         */
        boolean valid;
        int childCount;
        /**
         * Width and height of the last placement, compared with rounding in isLayoutCurrent.
         */
        float anchorX;
        float anchorY;
        /**
         * Root center before horizontalOffset and the bottom margin are applied; it is also the
         * center of the corner arcs.
         */
        float centerX;
        float centerY;
        boolean rtl;
        // Horizontal offset taken from the side margins of the root button
        int horizontalOffset = 0;

        ChildLayouter(float fanRadius, float verticalOffset, int[] angleSteps, float rootButtonDiameter, float rootBottomOffset, boolean rtl) {
            this.fanRadius = fanRadius;
            this.verticalOffset = verticalOffset;
            this.angleSteps = angleSteps;
            this.rootButtonDiameter = rootButtonDiameter;
            this.rootBottomOffset = rootBottomOffset;
            this.rtl = rtl;
        }

        void invalidate() {
            valid = false;
        }

        boolean isLayoutCurrent(int width, int height) {
            // After a 1080 by 1920 layout with 3 fanned buttons, the same size and count keep
            // returning true until invalidate clears valid.
            return valid && (Math.round(anchorX) == width) && (Math.round(anchorY) == height) && childCount == getChildCount()-1;
        }

        boolean isValid() {
            return valid;
        }

        void layoutFan(int width, int height) {
            // Size and count are stored before dispatching because the place methods read them.
            // BOTTOM_START resolves to the left corner in LTR and to the right corner in RTL, and
            // BOTTOM_END the other way round.
            if(!isLayoutCurrent(width, height)) {
                childCount = getChildCount()-1;
                anchorX = width;
                anchorY = height;

                switch (fanPosition) {
                    case BOTTOM:
                        placeBottomCenter();
                        break;
                    case BOTTOM_LEFT:
                        placeBottomLeft();
                        break;
                    case BOTTOM_RIGHT:
                        placeBottomRight();
                        break;
                    case BOTTOM_START:
                        if(!rtl) {
                            placeBottomLeft();
                        } else {
                            placeBottomRight();
                        }
                        break;
                    case BOTTOM_END:
                        if(!rtl) {
                            placeBottomRight();
                        } else {
                            placeBottomLeft();
                        }
                        break;
                    default:
                        throw new IllegalStateException("Illegal mFanPosition value: " + fanPosition.toString());
                }
            }
        }

        // Layout at bottom left corner. Arc is fixed at quarter circle
        private void placeBottomLeft() {
            // The root center sits rootBottomOffset in from the left and bottom edges. Starting at
            // 90 degrees and stepping by -90/(n-1), the first child goes straight up and the last
            // straight right: 3 children get 90, 45 and 0 degrees.
            double arc = 0.5*Math.PI;
            double angleDelta = -arc/(childCount-1);
            centerX = rootBottomOffset;
            centerY = anchorY-rootBottomOffset;
            placeOnArc(0.5*Math.PI,angleDelta, fanSpacingScale);
        }

        // Layout at bottom right corner. Arc is fixed at quarter circle
        private void placeBottomRight() {
            // Starting at 180 degrees, the first child lies straight left of the root and the last
            // straight above it: 3 children get 180, 135 and 90 degrees.
            double arc = 0.5*Math.PI;
            double angleDelta = -arc/(childCount-1);
            centerX = anchorX-rootBottomOffset;
            centerY = anchorY-rootBottomOffset;
            placeOnArc(Math.PI,angleDelta, fanSpacingScale);
        }

        // Distribute the child views onto an arc at the given center point. No bounding checks are performed
        private void placeOnArc(double initialAngle, double angleDelta, double fac) {
            // The radius grows with the count: 3 children at a factor of 1.25 sit 3.75 button
            // radii from the center. y subtracts the sine because screen y grows downward. An
            // invalid count leaves valid false and the slots untouched.
            if(isChildCountValid()) {
                double span = childCount * buttonRadius * fac;
                // Must run before positions are written, since it replaces the slots, and before
                // valid is set, since it invalidates the layouter.
                refreshChildInfos();

                for (int i=0; i<childCount; ++i) {
                    childInfos[i].x = centerX + span * Math.cos(i*angleDelta + initialAngle);
                    childInfos[i].y = centerY - span * Math.sin(i*angleDelta + initialAngle);
                }
                valid = true;
            }
        }

        // Default placement for bottom center FAN. The following attributes are considered:
        // - fanRadius
        // - verticalOffset
        // - rootBottomOffset
        // - angleSteps
        private void placeBottomCenter() {
            // The root is centered horizontally, and the children sit fanRadius from an arc origin
            // lying verticalOffset below the root center. angleSteps[childCount-2] is the degree
            // step between neighbours for that count, so covering 2 to 5 children needs four
            // entries.
            centerX = anchorX*0.5f;
            centerY = anchorY-rootBottomOffset;
            float maxAngle;

            if(isChildCountValid()) {
                if(angleSteps == null) {
                    maxAngle = 0;
                } else {
                    maxAngle = angleSteps[childCount-2]*(childCount-1);
                }

                // Delta angle between each button on the arc
                float dAngle = maxAngle/(childCount-1);
                PointF arcOrigin = new PointF(centerX, centerY);
                arcOrigin.offset(0,verticalOffset);

                refreshChildInfos();
                // Children are placed clockwise from upper arc border, so position of first child (index 0) should be mapped
                // to the right-most button
                float currentAngle = 90 + maxAngle/2;
                // Going by the code, index 0 starts at 90 + maxAngle/2 degrees, left of vertical
                // where the cosine is negative, and each later child steps clockwise to the right.
                // With a step of 40 and three children the angles are 130, 90 and 50.
                for (int i=0; i<childCount; ++i, currentAngle-=dAngle) {
                    childInfos[i].x = arcOrigin.x + fanRadius * (float) Math.cos(Math.toRadians(currentAngle));
                    childInfos[i].y = arcOrigin.y - fanRadius * (float) Math.sin(Math.toRadians(currentAngle));
                }

                valid = true;
            }
        }

        private boolean isChildCountValid() {
            final int min = 2;
            final int max = 5;
            boolean success = true;

            // Logs and returns false outside 2 to 5, which leaves the layout invalid.
            if(childCount < min || childCount > max) {
                Log.e(TAG, "doLayout() number of child views should be [" + min + "," + max + "]. Current: " + childCount);
                success = false;
            }
            return success;
        }

        void updateLayout() {
            // A right-side fan uses a negative offset that pulls it left, and a left-side fan a
            // positive one. The start or end margin overrides left and right when not -1, and in
            // RTL the start margin belongs to the right side. In LTR, BOTTOM_RIGHT with end -1 and
            // a right margin of 48 gives -48.
            AbsolutePosition absPos = getAbsolutePosition();

            if (absPos == AbsolutePosition.ABS_BOTTOM) {
                horizontalOffset = 0;
            } else if (absPos == AbsolutePosition.ABS_BOTTOM_RIGHT) {
                if(rtl) {
                    horizontalOffset =-(rootButtonStartMargin!=-1 ? rootButtonStartMargin : rootButtonRightMargin);
                } else {
                    horizontalOffset = -(rootButtonEndMargin!=-1 ? rootButtonEndMargin : rootButtonRightMargin);
                }
            } else {
                if(rtl) {
                    horizontalOffset = rootButtonEndMargin!=-1 ? rootButtonEndMargin : rootButtonLeftMargin;
                } else {
                    horizontalOffset = rootButtonStartMargin!=-1 ? rootButtonStartMargin : rootButtonLeftMargin;
                }
            }

            // Both passes place views from their measured sizes, so this needs a completed measure
            // pass.
            layoutChildren();
            layoutRootButton();
        }

        private AbsolutePosition getAbsolutePosition() {
            // Mirrors the side chosen in layoutFan, so the offset is taken from the side the fan
            // was actually placed on.
            if(fanPosition == FanPosition.BOTTOM) {
                return AbsolutePosition.ABS_BOTTOM;
            } else {
                if (!rtl) {
                    if(fanPosition == FanPosition.BOTTOM_RIGHT || fanPosition == FanPosition.BOTTOM_END) {
                        return AbsolutePosition.ABS_BOTTOM_RIGHT;
                    } else {
                        return AbsolutePosition.ABS_BOTTOM_LEFT;
                    }
                } else {
                    if(fanPosition == FanPosition.BOTTOM_RIGHT || fanPosition == FanPosition.BOTTOM_START) {
                        return AbsolutePosition.ABS_BOTTOM_RIGHT;
                    } else {
                        return AbsolutePosition.ABS_BOTTOM_LEFT;
                    }
                }
            }
        }

        // Note: The fab centers are placed at the child infos x,y rather than topleft like normal layouting.
        private void layoutChildren() {
            // Center based layout. If horizontalOffset is non-zero, then it shifts the left/right alignment
            int fabLeft;
            int fabTop;
            // Does nothing while childInfos is null.
            for(int index=0; childInfos != null && index< childInfos.length; index++) {
                View child = childInfos[index].view;

                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();

                // A slot at (300, 1500) for a 56-pixel button with offset -48 and bottom margin 32
                // gives left round(300 - 28 - 48) = 224 and top round(1500 - 28) - 32 = 1440.
                fabLeft = Math.round((float)(childInfos[index].x - childWidth*0.5) + horizontalOffset);
                fabTop = Math.round((float)(childInfos[index].y - childHeight*0.5) - rootButtonBottomMargin);

                childInfos[index].view.layout(fabLeft, fabTop, fabLeft + childWidth, fabTop + childHeight);
            }
        }

        // Note: The fab center is placed at centerX, centerY rather than topleft like normal layouting.
        private void layoutRootButton() {
            // Uses the same center-based arithmetic as the children, and keeps the result in
            // rootButtonBounds.
            if(rootButton == null) {
                throw new IllegalStateException("No root button");
            }
            int childWidth = rootButton.getMeasuredWidth();
            int childHeight = rootButton.getMeasuredHeight();

            rootButtonBounds.left = Math.round(centerX - childWidth*0.5f) + horizontalOffset;
            rootButtonBounds.right = rootButtonBounds.left + childWidth;
            rootButtonBounds.top = Math.round(centerY - childHeight*0.5f) - rootButtonBottomMargin;
            rootButtonBounds.bottom = rootButtonBounds.top + childHeight;

            rootButton.layoutInRect(rootButtonBounds);
        }

        boolean isRootButtonHit(float px, float py) {
            // Applies the layout's shifts to centerX and centerY, so the hit circle stays on the
            // root as drawn: with a button radius of 28, only touches within 28 pixels of that
            // center count.
            return (float) (Math.pow(px-centerX-horizontalOffset,2) + Math.pow(py-centerY+rootButtonBottomMargin,2)) <= Math.pow(buttonRadius, 2);
        }

        View findChildAt(float px, float py) {
            // Returns null when there are no slots or no circle contains the point.
            View hit = null;
            for(int i=0; childInfos != null && i<childInfos.length; ++i) {
                // Tests against the arc centers shifted by the same offsets used in layoutChildren.
                // The first child within buttonRadius wins.
                if((float) (Math.pow(px-childInfos[i].x-horizontalOffset, 2) + Math.pow(py-childInfos[i].y+rootButtonBottomMargin, 2)) <= Math.pow(buttonRadius, 2)) {
                    hit = childInfos[i].view;
                    break;
                }
            }
            return hit;
        }
    }

    private class FanAnimator implements ValueAnimator.AnimatorUpdateListener {
        /**
         * progress runs from 0 (closed) to 1 (open); isClosed and isOpen test the two ends, so any
         * value in between means an animation is running or was cut off.
         */
        float progress = 0;
        /**
         * Number of stagger steps that onAnimationUpdate iterates over.
         */
        int orderCount;
        /**
         * Starts at -1 so that the first unforced update always applies a visibility.
         */
        int lastChildVisibility = -1;
        ValueAnimator currentAnimator = null;
        // Interpolator of the overall open/close animation
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        // Used for child view scaling
        OvershootInterpolator overshootInterpolator = new OvershootInterpolator(2f);
        /**
         * Extra elevation a child starts with while it scales in, falling toward 0 as it settles.
         */
        float elevationDelta;

        FanAnimator() {
            elevationDelta = getResources().getDimensionPixelSize(FabResources.DimenIds.fab_pressed_elevation) - getResources().getDimensionPixelSize(FabResources.DimenIds.fab_default_elevation);
        }

        void updateChildVisibility(boolean force) {
            // Applies a visibility only when it changes or when forced. Fewer than two fanned
            // buttons hides them all, and every non-root child after the first five stays hidden.
            int visibility = progress <=0 ? View.INVISIBLE : View.VISIBLE;
            if(force || visibility != lastChildVisibility) {
                // Lower than min limit? Hide all
                if(getChildCount()-1 < 2) {
                    visibility = View.INVISIBLE;
                }
                int i = 0;
                for(int c=0; c<getChildCount(); c++) {
                    if(!getChildAt(c).equals(rootButton)) {
                        if(i < 5) {
                            getChildAt(c).setVisibility(visibility);
                        } else {
                            getChildAt(c).setVisibility(View.INVISIBLE);
                        }
                        i++;
                    }
                }
                lastChildVisibility = visibility;
            }
        }

        boolean isClosed() {
            return progress <= 0;
        }

        boolean isOpen() {
            return progress >= 1;
        }

        void show() {
            Log.d("FAN","Starting show");
            animate(true, -1);
        }

        void hide() {
            Log.d("FAN","Starting hide");
            animate(false, -1);
        }

        void collapseChild(int childIndex) {
            // Hides the whole fan, but orders the slots so the clicked button is handled apart
            // from the others.
            animate(false, childIndex);
        }

        // Prepares animation runner for hiding the last clicked button
        private void prepareSingleHide(int index) {
            // Mark the clicked button with order -1
            if(childInfos != null) {
                // Every other button gets order 0, so they all shrink together in one step, while
                // the clicked button's -1 gives it the grow effect in onAnimationUpdate.
                for(int i = 0; i<childInfos.length; ++i) {
                    childInfos[i].order = 0;
                    if (i == index) {
                        childInfos[i].order = -1;
                    }
                }
                orderCount = 1;
            }
        }
        /**
         * Each slot's order equals its index, which staggers the buttons from the first slot to
         * the last.
         */
        private void assignChildOrder() {
            if(childInfos != null) {
                for(int i=0;i<childInfos.length;++i) {
                    childInfos[i].order = i;
                }
                orderCount = childInfos.length;
            }
        }

        // Resets the animation order of child buttons back to the init
        void resetChildOrder() {
            // Called after each layout recompute so that a later animation starts from the default
            // stagger.
            assignChildOrder();
        }

        private void animate(boolean show, int childIndex) {
            int duration;
            float targetProgress;
            if(show) {
                targetProgress = 1;
                // The duration scales with the distance left to cover. If config_longAnimTime were
                // 500, hiding from progress 0.4 would take 200 ms, and showing from 0.4 would take
                // 300 ms.
                duration = Math.round(getResources().getInteger(android.R.integer.config_longAnimTime)*(targetProgress-progress));
            } else {
                duration = Math.round(getResources().getInteger(android.R.integer.config_longAnimTime)*(progress));
                targetProgress = 0;
            }
            int minChildCount = 2;
            int maxChildCount = 5;
            // Without 2 to 5 slots nothing happens at all, not even a listener call.
            if(duration >= 0 && childInfos != null && childInfos.length >= minChildCount && childInfos.length <= maxChildCount) {
                if(show || childIndex < 0) {
                    assignChildOrder();
                } else {
                    prepareSingleHide(childIndex);
                    FloatingActionButton clickedButton = (FloatingActionButton) childInfos[childIndex].view;
                    // Runs the clicked button's internal click 40 percent into the collapse; for a
                    // 500 ms collapse that is 200 ms.
                    clickedButton.postDelayed(new ButtonRunnable(clickedButton), Math.round(0.400f*duration));
                }

                // The animation starts from the current progress, and any running animator is
                // cancelled first, so reversing halfway continues smoothly from where the fan is.
                ValueAnimator animator = ValueAnimator.ofFloat(progress, targetProgress).setDuration(duration);
                animator.addUpdateListener(FanAnimator.this);
                animator.setInterpolator(linearInterpolator);
                if(currentAnimator != null) {
                    currentAnimator.cancel();
                }
                currentAnimator = animator;
                currentAnimator.start();
                if(openStateListener != null) {
                    if (show) {
                        openStateListener.onOpened();
                    } else {
                        openStateListener.onClosed();
                    }
                }
            }
        }

        // The background colour fades twice as fast as other animations
        float getAlphaProgress() {
            // The gradient reaches full alpha at half progress: progress 0.25 gives 0.5, and
            // anything from 0.5 up gives 1.
            return Math.min(progress/0.5f, 1);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Skips the whole frame while the slots are missing or the layout is invalid, leaving
            // progress unchanged.
            if(childInfos != null && layouter.isValid()) {
                progress = (float)animation.getAnimatedValue();
                updateChildVisibility(false);

                float delay = 0.5f;

                // Each step lasts interval and starts half an interval after the previous one.
                // With 3 steps, interval = 1/(1 + 2 × 0.5) = 0.5, so the steps start at 0, 0.25
                // and 0.5 and all end by 1.
                float interval = 1.0f/(1.0f+(orderCount-1)*delay);

                // Staggered animation of child FABs, using a progress normalised to start at the 40% mark of the outer animator
                float translation = 0.4f;
                // Nothing moves below 40 percent progress. Progress 0.7 maps to 0.5 here.
                float normalizedTime = Math.min(Math.max(0.0f, progress - translation)/(1.0f-translation), 1.0f);

                for(int c=0; c<orderCount; ++c) {
                    // At normalized time 0.5 with 3 steps, step 0 gets 1, step 1 gets (0.5 -
                    // 0.25)/0.5 = 0.5 and step 2 gets 0. While closing, the last step reaches 0
                    // first, so later-ordered buttons vanish first.
                    float localProgress = Math.max(0f, normalizedTime-(c*interval*delay));
                    localProgress = Math.min(1.0f, localProgress/interval);
                    float interpolatedVal = overshootInterpolator.getInterpolation(localProgress);
                    // Ensure a minimum size of the buttons
                    float scaling = 0.7f + 0.3f * interpolatedVal;

                    // The overshoot interpolator can briefly exceed 1, making a button scale above
                    // 1 and its extra elevation dip just below 0 before settling.
                    float z = elevationDelta*(1-interpolatedVal);

                    for (ChildInfo child : childInfos) {
                        if (child.order == c) {
                            child.view.setAlpha(localProgress);
                            child.view.setScaleX(scaling);
                            child.view.setScaleY(scaling);
                            child.view.setElevation(z);
                        }
                        else if(child.order < 0) {
                            // The clicked button grows slightly while the fan closes.
                            float fadeLen = 0.3f;
                            // The clicked button reaches 1.05 scale once progress falls to 0.7 and
                            // then stays there.
                            float tempProgress = Math.min((1.0f-progress)/fadeLen, 1.0f);
                            float animScale = 0.05f;
                            float hideScaling = 1.0f + tempProgress*animScale;
                            child.view.setScaleX(hideScaling);
                            child.view.setScaleY(hideScaling);
                        }
                    }
                }

                // The root reaches its full close state at 70 percent progress.
                float rootProgress = Math.min(progress/0.7f, 1.0f);
                rootButton.setCloseState(rootProgress);
                invalidate();

                if(openStateListener != null) {
                    openStateListener.onProgress(progress);
                }
            }
        }
    }

    /*
     * Runnable posted for a clicked child button. It forwards the click to the button while the
     * fan collapse animation runs
     */
    private class ButtonRunnable implements Runnable {
        /**
         * animate posts this on the clicked button with a delay of 40 percent of the collapse
         * duration.
         */
        FloatingActionButton button;
        ButtonRunnable(FloatingActionButton button) {
            this.button = button;
        }
        @Override
        public void run() {
            if(button != null) {
                button.performInternalClick();
            }
        }
    }
}
