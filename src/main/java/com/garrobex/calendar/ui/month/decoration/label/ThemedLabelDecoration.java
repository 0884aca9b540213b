/*
 * Draws the lunar date label like its parent, except that where the parent uses getTextColour
 * (selected days, and today outside the quick picker) it gets the theme's primary text colour,
 * with a light-theme colour as fallback.
 */
package com.garrobex.calendar.ui.month.decoration.label;

import android.content.Context;

import com.garrobex.calendar.R;
import com.garrobex.theme.ThemeManager;

/**
 * Lunar date decoration that uses the theme's primary text colour.
 */
public class ThemedLabelDecoration extends LunarDateDecoration {
    public ThemedLabelDecoration(Context context) {
        super(context);
    }

    @Override
    protected int getTextColour() {
        Context context = getContext();
        int id = ThemeManager.getInstance(context).getThemeColor(context,
                R.attr.commonui_textColourPrimary,
                R.color.commonui_light_textColourPrimary);
        return id;
    }
}
