/*
 * Paints the background of a day-column schedule grid. It shades non-working days whole and, on
 * working days, the hours outside the available window. It tints the column marked as today, then
 * lets the base drawable draw and adds a line at the top of every hour. Each setter stores a value
 * and calls invalidateSelf, so setters can be called in any order before the next draw. Columns
 * are cellWidth pixels wide and map to consecutive days, starting from the date given to
 * setDateTarget. Vertical position is hours times cellHeight.
 */
package com.garrobex.calendar.ui.schedule;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.garrobex.calendar.Preferences;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class BackgroundGridDrawable extends GridLinesDrawable {
    private final Context mContext;
    private GregorianCalendar calendar;
    private int offColor;
    private Paint fillPaint;
    private int todayColor;
    /**
     * Column index to tint as today. The constructor sets it to -1, and -1 or any other value
     * outside 0..cols-1 draws no tint.
     */
    private int todayColumn;
    /**
     * Pixels per hour of the day, so a full day is 24 times this value.
     */
    private int cellHeight;
    /**
     * Start and end of the available window in hours, possibly fractional such as 8.5, converted
     * to pixels by multiplying by cellHeight. An end at or before the start shades every column
     * fully.
     */
    private float unavailableStart;
    private float unavailableEnd;

    public BackgroundGridDrawable(Context context) {
        this(context, null);
    }

    public BackgroundGridDrawable(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BackgroundGridDrawable(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public BackgroundGridDrawable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        todayColumn = -1;

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(false);

        calendar = new GregorianCalendar();

        // Starts at 1 pixel per hour until the owner sets the real height.
        setCellHeight(1);
    }

    public void setDateTarget(long targetMillis) {
        calendar.setTimeInMillis(targetMillis);
        invalidateSelf();
    }
    public void setOffARGB(int argb) {
        offColor = argb;
        invalidateSelf();
    }

    public void setTodayColumn(int columnIndex) {
        todayColumn = columnIndex;
        invalidateSelf();
    }

    public void setTodayARGB(int argb) {
        todayColor = argb;
        invalidateSelf();
    }

    public void setCellHeight(int pixels) {
        cellHeight = pixels;
        invalidateSelf();
    }

    public void setUnavailableStart(float hours) {
        unavailableStart = hours;
        invalidateSelf();
    }

    public void setUnavailableEnd(float hours) {
        unavailableEnd = hours;
        invalidateSelf();
    }

    private void drawUnavailable(Canvas canvas) {
        int cols = getNumCols();
        int cellWidth = getCellWidth();
        Rect bounds = getBounds();

        List<Integer> workingDays = Preferences.getWorkingDays(mContext);

        // A fully transparent off colour skips all shading.
        if (Color.alpha(offColor) != 0) {
            fillPaint.setColor(offColor);

            // TODO: need to exclude the rectangle that has the current date?
            GregorianCalendar aCalendar = (GregorianCalendar) calendar.clone();
            // Iterates a clone, so stepping one day per column leaves the target date unchanged
            // for the next draw.
            for (int col = 0; col < cols; col++) {
                int dayOfWeek = aCalendar.get(Calendar.DAY_OF_WEEK);      // This gets DOW like is expected by Preferences.getWorkingDays()
                final int x = col * cellWidth;
                if (!workingDays.contains(dayOfWeek) || unavailableEnd <= unavailableStart)
                {
                    // Whole day is unavailable
                    canvas.drawRect(x, 0, x + cellWidth, bounds.bottom, fillPaint);
                }
                else
                {
                    // Need to draw part of the day
                    int unavailableStartPixel = (int)(unavailableStart * cellHeight);
                    // Example: cellHeight 60 with a window of 9 to 17.5 gives pixels 540 and 1050,
                    // so rows 0..540 and 1050..bottom are shaded. The int cast truncates
                    // fractional pixels.
                    int unavailableEndPixel = (int)(unavailableEnd * cellHeight);
                    canvas.drawRect(x, 0, x + cellWidth, unavailableStartPixel, fillPaint);
                    canvas.drawRect(x, unavailableEndPixel, x + cellWidth, bounds.bottom, fillPaint);
                }
                aCalendar.add(Calendar.DAY_OF_YEAR, 1);
            }
        }
    }

    private void drawToday(Canvas canvas) {
        int cols = getNumCols();
        int cellWidth = getCellWidth();

        // Tints only when the colour is visible and the column lies within the grid. The rectangle
        // always covers 24 hours, whatever the bounds.
        if (Color.alpha(todayColor) != 0 && todayColumn >= 0 && todayColumn < cols) {
            fillPaint.setColor(todayColor);
            canvas.drawRect(
                    cellWidth * todayColumn,
                    0,
                    cellWidth * (todayColumn + 1),
                    cellHeight * 24,
                    fillPaint);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        final Paint paint = getPaint();
        final Rect bounds = getDirtyBounds();

        canvas.save();

        // Fills go first, with shading and then the today tint on top of it, so the base drawing
        // and the hour lines stay visible above both.
        drawUnavailable(canvas);
        drawToday(canvas);

        super.draw(canvas);

        // Horizontal line at the top of each hour
        for (int hour = 0; hour < 24; hour++) {
            int y = hour * cellHeight;
            // Only lines inside the dirty bounds are drawn. y grows with hour, so the loop stops
            // at the first line past the bottom.
            if (bounds.top <= y) {
                if (y > bounds.bottom) {
                    break;
                }
                canvas.drawLine(bounds.left, y, bounds.right, y, paint);
            }
        }

        canvas.restore();
    }
}
