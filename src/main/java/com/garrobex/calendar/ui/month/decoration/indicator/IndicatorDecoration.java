package com.garrobex.calendar.ui.month.decoration.indicator;

import android.content.Context;
import android.support.annotation.NonNull;

import com.garrobex.calendar.ui.month.decoration.DateDecorator;

/**
 * A thin template-method base class to mark as the parent of all Decorations that are indicators (as-opposed to benign
 * decorations that form different backgrounds for views).
 */
public abstract class IndicatorDecoration extends DateDecorator {
    /**
     * Adds no behaviour. Its type alone separates indicators from background decorations, and
     * subclasses supply draw.
     */
    public IndicatorDecoration(@NonNull final Context context) {
        super(context);
    }
}
