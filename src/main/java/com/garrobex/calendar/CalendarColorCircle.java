/*
 * Draws a single circle centred in the padded area, in the colour stored by setBackgroundColor;
 * each setter calls invalidate so the change is redrawn.
 */
package com.garrobex.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A calendar's colour as a dot: filled when the calendar is shown, a ring when it is hidden. The
 * background colour set on the view is the dot's colour; the view itself stays transparent.
 */
public class CalendarColorCircle extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean circleFull = true;
    private int colour;

    public CalendarColorCircle(Context context) {
        this(context, null);
    }

    public CalendarColorCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Two density-independent pixels, e.g. 6 px at density 3.
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    @Override
    public void setBackgroundColor(int color) {
        colour = color;
        invalidate();
    }

    public int getColor() {
        return colour;
    }

    public void setCircleFull(boolean full) {
        circleFull = full;
        invalidate();
    }

    public boolean isCircleFull() {
        return circleFull;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(colour);
        paint.setStyle(circleFull ? Paint.Style.FILL : Paint.Style.STROKE);
        // The stroke is centred on the path, so the ring shrinks by half its width to stay inside;
        // e.g. a 48 px square with a 6 px stroke gives radius 24 - 3 = 21.
        float inset = circleFull ? 0 : paint.getStrokeWidth() / 2;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The smaller side bounds the circle, so a wide view still draws a round dot.
        float radius = Math.min(width, height) / 2 - inset;
        canvas.drawCircle(getPaddingLeft() + width / 2, getPaddingTop() + height / 2, radius, paint);
    }
}
