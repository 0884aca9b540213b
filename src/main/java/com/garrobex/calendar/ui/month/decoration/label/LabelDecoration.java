package com.garrobex.calendar.ui.month.decoration.label;

import android.content.Context;

import com.garrobex.calendar.ui.month.decoration.indicator.IndicatorDecoration;

/**
 * Base class for decorations which draw a text label (the date, lunar date, etc.)
 */
public abstract class LabelDecoration extends IndicatorDecoration {
    public LabelDecoration(Context context) {
        super(context);
    }

    /**
     * @return the label position from the most recent draw performed by this decoration.
     */
    public abstract int[] getBounds();

    /**
     * Defaults come from the date view's shared data. Subclasses override these to change the
     * label's colour, size or position.
     */
    protected int getTextColour() {
        return getDateView().getCommonData().getSelectedTextColour();
    }

    protected float getTextSize() {
        return getDateView().getCommonData().getDateLabelTextSize();
    }

    protected int getGravity() {
        return getDateView().getCommonData().getDateLabelTextGravity();
    }
}
