package com.garrobex.calendar.ui.month.decoration.busyness;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.NonNull;

import com.garrobex.calendar.ui.month.decoration.indicator.IndicatorDecoration;

/**
 * A blank Indicator decoration, to use when nothing is needed to be drawn to act as an indicator.
 */

public class EmptyIndicatorDecoration extends IndicatorDecoration {

    public EmptyIndicatorDecoration(@NonNull final Context context) {
        super(context);
    }

    /**
     * Intentionally empty, leaving the canvas untouched for dates that need an indicator but no
     * mark.
     */
    @Override
    protected void draw(@NonNull Canvas canvas, int width, int height) {

    }
}
