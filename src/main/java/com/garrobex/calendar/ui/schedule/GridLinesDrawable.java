/*
 * Draws vertical lines at evenly spaced column boundaries across the drawable's bounds, using a
 * black paint without antialiasing. setNumCols and setCellWidth set how many lines there are and
 * how far apart, and each invalidates the drawable. Alpha and colour filter go to the paint, which
 * callers can also fetch and change.
 */
package com.garrobex.calendar.ui.schedule;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class GridLinesDrawable extends Drawable {

    /**
     * Count of lines, one at the left edge of each column; col 0 draws at x=0.
     */
    private int numCols;
    private int cellWidth;
    private Paint paint;

    public GridLinesDrawable(Context context) {
        this(context, null);
    }

    public GridLinesDrawable(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridLinesDrawable(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /**
     * Context, attrs and style arguments are not read. The defaults of one column one pixel wide
     * draw a single line at x=0.
     */
    public GridLinesDrawable(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        setNumCols(1);
        setCellWidth(1);

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(false);
    }

    /**
     * Sets the number of columns to be drawn.
     * 
     * @param num
     *            number of cols.
     */
    public void setNumCols(int num) {
        this.numCols = num;
        invalidateSelf();
    }

    public int getNumCols() {
        return this.numCols;
    }

    /**
     * Sets the width of each column.
     * 
     * @param width
     *            in pixels.
     */
    public void setCellWidth(int width) {
        this.cellWidth = width;
        invalidateSelf();
    }

    /**
     * Returns the width of each column.
     * 
     * @return the width of each column
     */
    public int getCellWidth() {
        return this.cellWidth;
    }

    public Paint getPaint() {
        return paint;
    }

    @Override
    public void draw(Canvas canvas) {

        // Lines span the full height of these bounds, which by Drawable's default are the bounds.
        Rect bounds = getDirtyBounds();
        canvas.save();

        // Example: numCols 7, cellWidth 100 and bounds 150 to 450 skip offsets 0 and 100, draw
        // 200, 300 and 400, and stop at 500. With a positive cellWidth the offsets only grow, so
        // none after the break could fall inside.
        for (int col = 0; col < numCols; col++) {

            int offset = col * cellWidth;
            if (bounds.left <= offset) {
                if (offset > bounds.right) {
                    break;
                }

                canvas.drawLine(offset, bounds.top, offset, bounds.bottom, paint);
            }
        }

        canvas.restore();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent since only thin lines are painted.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        // Applies to the paint used for every line.
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

}
