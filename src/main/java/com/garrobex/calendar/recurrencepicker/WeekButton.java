/*
 * Caps each weekday toggle's measured width at one value that all instances share through a static
 * field, set by setSuggestedWidth before layout. Zero means no cap.
 */
package com.garrobex.calendar.recurrencepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * A weekday toggle of the repeat picker. All of them share the width the row suggests, so a
 * week of seven fits the row.
 */
public class WeekButton extends ToggleButton {
    private static int suggestedWidth = 0;

    public WeekButton(Context context) {
        super(context);
    }

    public WeekButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WeekButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static void setSuggestedWidth(int width) {
        suggestedWidth = width;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        // Only shrinks, never widens, and keeps the height no larger than the width: a 60 by 48
        // button with a suggested width of 40 measures 40 by 40.
        if (suggestedWidth > 0 && w > suggestedWidth) {
            w = suggestedWidth;
            h = Math.min(h, w);
        }
        setMeasuredDimension(w, h);
    }
}
