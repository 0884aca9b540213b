package com.garrobex.calendar.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garrobex.calendar.R;

/**
 * A FrameLayout that limits how large it may be measured. When a maxWidth and/or maxHeight is
 * defined, the matching measure spec is replaced by an AT_MOST spec of that size.
 */
public class BoundedFrameLayout extends FrameLayout {
    private final int maxWidth;
    private final int maxHeight;

    public BoundedFrameLayout(final Context context) {
        this(context, null);
    }

    public BoundedFrameLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BoundedFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public BoundedFrameLayout(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Attributes are null when the view is built from code, so no bound applies.
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BoundedFrameLayout);

            // getDimension returns pixels, which the cast truncates, and 0 means no bound.
            maxWidth = (int) a.getDimension(R.styleable.BoundedFrameLayout_boundedMaxWidth, 0);
            maxHeight = (int) a.getDimension(R.styleable.BoundedFrameLayout_boundedMaxHeight, 0);

            a.recycle();
        } else {
            maxWidth = 0;
            maxHeight = 0;
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // A positive bound replaces the incoming spec when the parent offers more room. For
        // example, a maxWidth of 400 gives AT_MOST 400 when the parent passed more than 400, even
        // in an EXACTLY spec. A smaller parent limit, or a zero bound, keeps the parent's spec.
        super.onMeasure(bound(widthMeasureSpec, maxWidth), bound(heightMeasureSpec, maxHeight));
    }

    private static int bound(final int measureSpec, final int max) {
        if (max <= 0 || (MeasureSpec.getMode(measureSpec) != MeasureSpec.UNSPECIFIED
                && MeasureSpec.getSize(measureSpec) <= max)) {
            return measureSpec;
        }
        return MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST);
    }
}
