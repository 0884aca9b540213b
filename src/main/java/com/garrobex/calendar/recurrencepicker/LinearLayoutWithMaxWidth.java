/*
 * Measures like a LinearLayout, but first hands WeekButton one seventh of the width it is offered.
 */
package com.garrobex.calendar.recurrencepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LinearLayoutWithMaxWidth extends LinearLayout {

    public LinearLayoutWithMaxWidth(Context context) {
        super(context);
    }

    public LinearLayoutWithMaxWidth(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutWithMaxWidth(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs before super.onMeasure, so the value is set before any child is measured in this
        // pass; a 703 px spec gives 100, and the remainder is dropped.
        WeekButton.setSuggestedWidth(MeasureSpec.getSize(widthMeasureSpec)/7);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
