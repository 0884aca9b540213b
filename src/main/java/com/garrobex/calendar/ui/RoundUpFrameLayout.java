package com.garrobex.calendar.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garrobex.calendar.R;
import com.garrobex.calendar.Styleables;

/**
 * A FrameLayout that rounds its measured width and height up to multiples of configurable factors.
 * A factor of 0 leaves that dimension as FrameLayout measured it.
 */
public class RoundUpFrameLayout extends FrameLayout {
    private int widthRoundUpFactor;
    private int heightRoundUpFactor;

    public RoundUpFrameLayout(Context context) {
        this(context, null);
    }

    public RoundUpFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundUpFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public RoundUpFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        if (attrs != null) {
            TypedArray styledAttrs = context.obtainStyledAttributes(attrs, Styleables.Styleable.RoundUpFrameLayout);
            // The current field value, 0 unless already set, is the fallback.
            if (styledAttrs.hasValue(R.styleable.RoundUpFrameLayout_widthRoundUpFactor)) {
                setWidthRoundUpFactor(styledAttrs.getInteger(R.styleable.RoundUpFrameLayout_widthRoundUpFactor, widthRoundUpFactor));
            }
            if (styledAttrs.hasValue(R.styleable.RoundUpFrameLayout_heightRoundUpFactor))
            {

            }
            // The TypedArray must be recycled once read and not used afterwards.
            styledAttrs.recycle();
        }
    }

    public void setWidthRoundUpFactor(int widthRoundUpFactor) {

        this.widthRoundUpFactor = widthRoundUpFactor;
        // Before attachment no layout is requested. The first measure pass picks up the new factor
        // anyway.
        if (isAttachedToWindow()) {
            requestLayout();
        }
    }

    public void setHeightRoundUpFactor(int heightRoundUpFactor) {

        this.heightRoundUpFactor = heightRoundUpFactor;
        if (isAttachedToWindow()) {
            requestLayout();
        }
    }

    public int getWidthRoundUpFactor() {
        return widthRoundUpFactor;
    }

    public int getHeightRoundUpFactor() {
        return heightRoundUpFactor;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured first, so the rounding below starts from the size FrameLayout
        // chose.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Need to observe the requested measure mode. If we were to just override both values from the round factor
        // then an exact size from the parent would be broken, for example.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // A dimension is rounded up to a multiple of its factor only if it has a factor and
        // its size isn't given exactly by the parent.
        boolean roundedUp = false;
        boolean widthRoundUp = ((widthRoundUpFactor != 0) && (widthMode != MeasureSpec.EXACTLY));
        boolean heightRoundUp = ((heightRoundUpFactor != 0) && (heightMode != MeasureSpec.EXACTLY));
        roundedUp = (widthRoundUp || heightRoundUp);

        if (roundedUp) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();

            if (widthRoundUp) {

                // Integer ceiling to the next multiple. For example, width 101 with factor 50
                // gives (101 + 49) / 50 = 3, so 150, while 100 stays 100.
                width = ((width + widthRoundUpFactor - 1) / widthRoundUpFactor) * widthRoundUpFactor;
                // AT MOST means we can never exceed the measure spec size. For the children to be happy
                // it's better if we fall short of our round up factor than to go beyond the available size.
                if (widthMode == MeasureSpec.AT_MOST) {
                    int specWidth = MeasureSpec.getSize(widthMeasureSpec);
                    if (width > specWidth) {
                        width = specWidth;
                    }
                }
            }
            if (heightRoundUp) {

                height = ((height + heightRoundUpFactor - 1) / heightRoundUpFactor) * heightRoundUpFactor;

                // Same AT_MOST clamp as for the width.
                if (heightMode == MeasureSpec.AT_MOST) {
                    int specHeight = MeasureSpec.getSize(heightMeasureSpec);
                    if (height > specHeight) {
                        height = specHeight;
                    }
                }
            }
            // Only reached when at least one dimension was rounded. The other dimension keeps its
            // measured value.
            setMeasuredDimension(width, height);
        }
    }
}
