/*
 * Indicator decoration with no drawing of its own: the constructor only passes the context up, and
 * draw leaves the canvas untouched.
 */
package com.garrobex.calendar.ui.month.decoration.busyness;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.NonNull;

import com.garrobex.calendar.ui.month.decoration.indicator.IndicatorDecoration;

/**
 * A blank indicator decoration.
 */

public class PlaceholderDecoration extends IndicatorDecoration {

    /**
     * Holds no state; everything is kept by the DateDecorator superclass.
     */
    public PlaceholderDecoration(@NonNull final Context context) {
        super(context);
    }

    /**
     * Draws nothing.
     */
    @Override
    protected void draw(@NonNull Canvas canvas, int width, int height) {

    }
}
