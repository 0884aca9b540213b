/*
 * Fills a date cell's rectangle with one theme colour chosen by state. Today takes precedence:
 * bright primary when selected, the today colour otherwise. After that come the selected colour,
 * then off-hours for other-month days and work-hours for the rest. The paint and colours are
 * protected so subclasses such as SelectionBarDecoration can reuse them when they override draw.
 */
package com.garrobex.calendar.ui.month.decoration.background;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

import com.garrobex.calendar.R;
import com.garrobex.calendar.ui.month.AbstractDateView;
import com.garrobex.theme.ThemeManager;

/**
 * Draws a solid block of colour as the background of a date.
 */
public class SolidBackgroundDecoration extends ThemedDecoration {
    /**
     * Shared with subclasses; SelectionBarDecoration also changes its alpha, and this class never
     * resets the alpha.
     */
    protected final Paint   paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    @ColorInt
    protected final int todayColour;
    @ColorInt
    protected final int workHoursColour;
    @ColorInt
    protected final int offHoursColour;
    @ColorInt
    protected final int primaryBrightColour;

    public SolidBackgroundDecoration(@NonNull final Context context) {
        super(context);
        final ThemeManager themeManager = ThemeManager.getInstance(context);
        todayColour = themeManager.getThemeColor(context, R.attr.backgroundColourToday, R.color.light_backgroundColourToday);
        workHoursColour = themeManager.getThemeColor(context, R.attr.backgroundColourWorkHours, R.color
                .light_backgroundColourWorkHours);
        // Used here for other-month days and by SelectionBarDecoration as its neutral base colour.
        offHoursColour = themeManager.getThemeColor(context, R.attr.backgroundColourOffHours, R.color.light_backgroundColourOffHours);
        primaryBrightColour = themeManager.getThemeColor(context, R.attr.commonui_colourPrimaryBright, R.color.light_colourPrimaryBright);
    }

    @Override
    protected void draw(@NonNull final Canvas canvas, final int width, final int height) {
        if (isToday()) {
            if (isSelected()) {
                paint.setColor(primaryBrightColour);
            } else {
                paint.setColor(todayColour);
            }
        } else {
            final AbstractDateView dateView = getDateView();
            if (isSelected()) {
                paint.setColor(getSelectedColour());
            } else {
                // Unlike ChessBoardDecoration, outer-month days are always painted, in the
                // off-hours colour, whatever the show-outer-days setting.
                if (dateView.isDifferentMonth()) {
                    paint.setColor(offHoursColour);
                } else {
                    paint.setColor(workHoursColour);
                }
            }
        }
        canvas.drawRect(0, 0, width, height, paint);

    }
}
