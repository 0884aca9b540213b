package com.garrobex.calendar.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;

import com.garrobex.calendar.R;
import com.garrobex.calendar.Styleables;

/**
 * <p>
 * A {@link NestedScrollView} whose height is limited by {@link ExpandableScrollView#setMaxHeight(int)}. While touch scrolling is disabled, its
 * content is laid out no taller than that max height.
 * </p>
 **/
public class ExpandableScrollView extends NestedScrollView {
    private boolean touchScrollingEnabled = true;
    /**
     * Stays 0 when no attributes are given or the attribute is missing.
     */
    private int maxHeight;

    public ExpandableScrollView(Context context) {
        this(context, null);
    }

    public ExpandableScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandableScrollView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public ExpandableScrollView(Context context, AttributeSet attrs, int defStyle, int layout) {
        super(context, attrs, defStyle);

        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, Styleables.Styleable.ExpandableScrollView);

            // Falls back to 0 pixels when the attribute has no value.
            setMaxHeight(ta.getDimensionPixelSize(R.styleable.ExpandableScrollView_maxHeight, 0));

            ta.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int finalHeightMeasureSpec;
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        switch (heightMode) {
            case MeasureSpec.AT_MOST:
                // the smaller of the parent's height and the max height is the upper bound
                int availableSpace = Math.min(maxHeight, heightSize);
                finalHeightMeasureSpec = MeasureSpec.makeMeasureSpec(availableSpace, heightMode);
                break;
            case MeasureSpec.UNSPECIFIED:
                // UNSPECIFIED ends as an upper bound of maxHeight, e.g. maxHeight 300 gives
                // AT_MOST 300. EXACTLY is passed through unchanged.
                finalHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
                break;
            case MeasureSpec.EXACTLY:
            default:
                finalHeightMeasureSpec = heightMeasureSpec;
        }

        super.onMeasure(widthMeasureSpec, finalHeightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // while touch scrolling is disabled, the child is limited to the max height of the container
        View child = (getChildCount() > 0) ? getChildAt(0) : null;
        // Runs after super.onLayout has placed the child. Only the bottom is cut back to top +
        // maxHeight, and only when the child is taller.
        if (child != null && !touchScrollingEnabled && child.getHeight() > maxHeight) {
            child.layout(child.getLeft(), child.getTop(), child.getRight(), child.getTop() + maxHeight);
        }
    }

    public void setTouchScrollingEnabled(boolean enabled) {
        touchScrollingEnabled = enabled;
        // The layout pass re-applies or lifts the child height limit in onLayout.
        requestLayout();
        if (enabled) {
            // show the scroll bars again for the new scroll range
            awakenScrollBars(0);
        }
    }

    public boolean getTouchScrollingEnabled() {
        return touchScrollingEnabled;
    }

    public void setMaxHeight(int height) {
        maxHeight = height;
        if (maxHeight < getMaxScrollAmount() && touchScrollingEnabled) {
            // show the scroll bars again for the new scroll range
            awakenScrollBars(0);
        }
        // Needed so that the next measure and layout pass use the new bound.
        requestLayout();
    }

    public int getMaxHeight() {
        return maxHeight;
    }
}
