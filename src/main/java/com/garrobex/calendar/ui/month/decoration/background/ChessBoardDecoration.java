/*
 * Paints a date cell's whole rectangle in one colour, using a checkerboard of work-hours and
 * off-hours colours for ordinary days. Five theme colours are resolved once in the constructor,
 * and the single shared paint is recoloured on every draw call before the rectangle is filled.
 * Today and selected cells override the checkerboard. Outer-month cells also override it when the
 * common data hides outer days.
 */
package com.garrobex.calendar.ui.month.decoration.background;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.R;
import com.garrobex.calendar.ui.month.AbstractDateView;
import com.garrobex.theme.ThemeManager;

/**
 * Draws a simple block of colour to define various settings for day blocks.
 */
public class ChessBoardDecoration extends ThemedDecoration {

    /**
     * Reused across draws; every branch of draw sets its colour, so no earlier colour carries into
     * a later cell.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @ColorInt
    private final int todayColour;
    @ColorInt
    private final int workHoursColour;
    @ColorInt
    private final int offHoursColour;
    @ColorInt
    private final int primaryBrightColour;
    @ColorInt
    private final int primaryBackgroundColour;

    /**
     * Each colour is read once from the theme, using a theme attribute paired with a light colour
     * resource, so later theme changes are not seen by this instance.
     */
    public ChessBoardDecoration(@NonNull final Context context) {
        super(context);
        final ThemeManager themeManager = ThemeManager.getInstance(context);
        todayColour = themeManager.getThemeColor(context, R.attr.backgroundColourToday, R.color.light_backgroundColourToday);
        workHoursColour = themeManager.getThemeColor(context, R.attr.backgroundColourWorkHours, R.color
                .light_backgroundColourWorkHours);
        offHoursColour = themeManager.getThemeColor(context, R.attr.backgroundColourOffHours, R.color.light_backgroundColourOffHours);
        primaryBrightColour = themeManager.getThemeColor(context, R.attr.commonui_colourPrimaryBright, R.color.light_colourPrimaryBright);
        primaryBackgroundColour = themeManager.getThemeColor(context, R.attr.commonui_backgroundColourPrimary, R.color
                .commonui_light_backgroundColourPrimary);
    }

    @Override
    protected void draw(@NonNull Canvas canvas, int width, int height) {
        LogUtils.debug("ChessBoardBackground", "draw date=%s", getDate());
        // Today takes priority over every other case: selected gives the bright primary colour,
        // otherwise the today colour.
        if (isToday()) {
            if (isSelected()) {
                paint.setColor(primaryBrightColour);
            } else {
                paint.setColor(todayColour);
            }
        } else {
            final AbstractDateView dateView = getDateView();
            if (isSelected()) {
                // The selected colour comes from the date view's common data through
                // ThemedDecoration, not from this class's fields.
                paint.setColor(getSelectedColour());
            } else {
                // Days from another month are blanked to the primary background only when outer
                // days are hidden; otherwise they join the checkerboard below.
                if (dateView.isDifferentMonth() && !dateView.getCommonData().getShowOuterDays()) {
                    paint.setColor(primaryBackgroundColour);
                } else {
                    final int linearIndex = getLinearIndex();

                    // With an even visible-day count, odd rows swap the parity-to-colour mapping.
                    // Example: row 0, index 4 gives work hours; row 1, index 4 gives off hours;
                    // row 1, index 7 gives work hours.
                    if (getDateView().getCommonData().getVisibleDaysOfWeek().size() % 2 == 0) {
                        // if there are an even number of days, alternate on each row
                        if (getRowIndex() % 2 == 0) {
                            if (linearIndex % 2 == 0) {
                                paint.setColor(workHoursColour);
                            } else {
                                paint.setColor(offHoursColour);
                            }
                        } else {
                            if (linearIndex % 2 == 0) {
                                paint.setColor(offHoursColour);
                            } else {
                                paint.setColor(workHoursColour);
                            }
                        }
                    } else {
                        // otherwise, alternate on each day
                        if (linearIndex % 2 == 0) {
                            paint.setColor(workHoursColour);
                        } else {
                            paint.setColor(offHoursColour);
                        }
                    }
                }
            }
        }


        // The colour fills the full cell from (0, 0) to (width, height), ignoring padding.
        canvas.drawRect(0, 0, width, height, paint);
    }
}
