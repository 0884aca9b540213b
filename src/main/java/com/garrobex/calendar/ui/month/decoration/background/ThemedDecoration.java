package com.garrobex.calendar.ui.month.decoration.background;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

import com.garrobex.calendar.ui.month.decoration.DateDecorator;

/**
 * A thin class to add theming support to all of the concrete Decoration classes.
 */
public abstract class ThemedDecoration extends DateDecorator {

    public ThemedDecoration(@NonNull final Context context) {
        super(context);
    }

    @ColorInt
    protected int getSelectedColour() {
        // Read from the shared date view data on each call, so it follows any change there without
        // a new decoration.
        return getDateView().getCommonData().getSelectedBackgroundColour();
    }

}
