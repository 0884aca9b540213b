/*
 * Fills a full circle behind a date cell. The colour is chosen by selection and today state: the
 * bright primary colour when selected and today, the selected colour when selected, otherwise the
 * primary background. Quick picker date views use a square fitted by fitSquareWithInset, and that
 * square is cached by width, height and inset. Other views inset the circle by the decorator's
 * padding.
 */
package com.garrobex.calendar.ui.month.decoration.background;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.R;
import com.garrobex.calendar.ui.month.AbstractDateView;
import com.garrobex.calendar.ui.month.quickpicker.QuickPickerCommonData;
import com.garrobex.calendar.ui.month.quickpicker.QuickPickerDateView;
import com.garrobex.calendar.ui.month.decoration.ArcDrawer;
import com.garrobex.theme.ThemeManager;

/**
 * Draws a circular 'bubble' of colour to define the current date settings for date blocks.
 */
public class CircleBackgroundDecoration extends ThemedDecoration {

    /**
     * Square bounds from fitSquareWithInset, reused while width, height and inset stay the same.
     */
    private final Rect cachedRect = new Rect();
    private int cachedWidth;
    private int cachedHeight;
    /**
     * The cache keys start at zero. The fitted branch only runs with a nonzero inset, so the first
     * fitted draw always fills cachedRect.
     */
    private int cachedInset;

    @ColorInt
    private final int primaryBackgroundColour;
    @ColorInt
    private final int primaryBrightColour;

    public CircleBackgroundDecoration(@NonNull final Context context) {
        super(context);
        final ThemeManager themeManager = ThemeManager.getInstance(context);
        primaryBackgroundColour = themeManager.getThemeColor(context, R.attr.commonui_backgroundColourPrimary, R.color
                .commonui_light_backgroundColourPrimary);
        primaryBrightColour = themeManager.getThemeColor(context, R.attr.commonui_colourPrimaryBright, R.color.light_colourPrimaryBright);
    }

    @Override
    protected void draw(@NonNull Canvas canvas, int width, int height) {
        LogUtils.debug("SimpleCircleBackground", "onDraw date=%s", getDate());

        final int fillColour;
        if (isSelected()) {
            if (isToday()) {
                fillColour = primaryBrightColour;
            } else {
                fillColour = getSelectedColour();
            }
        } else {
            // An unselected day, including today, gets the primary background colour.
            fillColour = primaryBackgroundColour;
        }
        final AbstractDateView dateView = getDateView();

        final int dateViewSquareDimension;

        // only quick picker date views are drawn into a fitted square
        if (dateView instanceof QuickPickerDateView) {
            dateViewSquareDimension = ((QuickPickerCommonData) dateView.getCommonData()).getDateViewSquareDimension();
        } else {
            // A dimension of zero selects the padding-based path below.
            dateViewSquareDimension = 0;
        }


        if (dateViewSquareDimension != 0) {
            if (width != cachedWidth || height != cachedHeight || dateViewSquareDimension != cachedInset) {
                fitSquareWithInset(cachedRect, width, height, dateViewSquareDimension);
                cachedWidth = width;
                cachedHeight = height;
                cachedInset = dateViewSquareDimension;
            }
            // Passing right-1 and bottom-1 as sizes and left+1 and top+1 as padding gives bounds
            // of (left+1, top+1, right-1, bottom-1), a one-pixel inset inside the fitted square. A
            // sweep of 360 from 0 draws a complete disc.
            ArcDrawer.drawFilledArc(canvas, cachedRect.right - 1, cachedRect.bottom - 1, fillColour, 0, 360,
                    cachedRect.left + 1, cachedRect.top + 1, 0, 0);
        } else {
            // The bounds become (paddingStart, paddingTop, width - paddingEnd, height -
            // paddingBottom).
            ArcDrawer.drawFilledArc(canvas, width, height, fillColour, 0, 360, getPaddingStart(), getPaddingTop(), getPaddingEnd(),
                    getPaddingBottom());
        }
    }
}
