/*
 * Places a pin and a text label at a height proportional to a time of day, over a grid of 24 hour
 * rows. Each setter stores one value of geometry or time and requests a new layout. onMeasure
 * sizes the overlay and measures both children, and onLayout then places them using those measured
 * sizes.
 */
package com.garrobex.calendar.ui.schedule;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.calendar.R;

/**
 * Displays the current time with a pin and a label.
 */
public class TimePinOverlay extends ViewGroup {
    private TextView label;
    private View pinView;
    /**
     * Milliseconds into the day; onLayout turns it into a y offset of timeOfDay * cellHeight / one
     * hour.
     */
    private long timeOfDay;
    private int leftMargin;
    private int cellWidth;
    private int cellHeight;
    private int numCols;
    private int currentCol;

    public TimePinOverlay(Context context) {
        this(context, null);
    }

    public TimePinOverlay(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimePinOverlay(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public TimePinOverlay(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        final LayoutInflater lf = LayoutInflater.from(context);
        // Both views are inflated without a parent and only attached by the addView calls below.
        label = (TextView) lf.inflate(R.layout.schedule_view_now_time_label, null);
        pinView = lf.inflate(R.layout.time_pin, null);

        // Until callers supply the real grid, the overlay uses one-pixel cells and a single
        // column.
        setCellWidth(1);
        setCellHeight(1);
        setNumCols(1);

        addView(label);
        addView(pinView);
    }

    public void setText(CharSequence text) {
        label.setText(text);
    }

    public void setCellHeight(int cellHeight) {
        this.cellHeight = cellHeight;
        requestLayout();
    }

    public int getCellHeight() {
        return cellHeight;
    }

    public void setNumCols(int numCols) {
        this.numCols = numCols;
        requestLayout();
    }

    public int getNumCols() {
        return numCols;
    }

    public void setCellWidth(int cellWidth) {
        this.cellWidth = cellWidth;
        requestLayout();
    }

    public int getCellWidth() {
        return cellWidth;
    }

    public void setCurrentCol(int currentCol) {
        this.currentCol = currentCol;
        requestLayout();
    }

    public int getCurrentCol() {
        return currentCol;
    }

    public void setLeftMargin(int leftMargin) {
        this.leftMargin = leftMargin;
        requestLayout();
    }

    public int getLeftMargin() {
        return leftMargin;
    }

    public TextView getLabel() {
        return label;
    }

    public void setTimeOfDay(long time) {
        timeOfDay = time;
        requestLayout();
    }

    public long getTimeOfDay() {
        return timeOfDay;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // For example, 90 minutes (5,400,000 ms) with a cellHeight of 60 gives y = 90.
        final int y = (int) (timeOfDay * cellHeight / DateUtils.HOUR_IN_MILLIS);

        final View p = pinView;
        int pinWidth = p.getMeasuredWidth();
        int pinHeight = p.getMeasuredHeight();
        int startCol = leftMargin;
        // Centres the pin on y, so near midnight part of it can sit above the top edge.
        int pinTop = y - pinHeight / 2;
        p.layout(startCol, pinTop,
                startCol + pinWidth, pinTop + pinHeight);

        // The label sits to the left of the pin, vertically centred on the time.
        label.layout(this.leftMargin - label.getMeasuredWidth(), y - label.getMeasuredHeight() / 2,
                this.leftMargin, y - label.getMeasuredHeight() / 2 + label.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        // The measure specs are ignored: width is the grid plus the margin, and height is always
        // 24 rows.
        setMeasuredDimension(numCols * cellWidth + leftMargin, cellHeight * 24);
        // The label is limited to the margin width so it fits in the space left of the pin.
        label.measure(MeasureSpec.makeMeasureSpec(Math.min(getMeasuredWidth(), leftMargin),
                MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The pin may reach the right edge of currentCol; with currentCol 2 and cellWidth 100 that
        // is 300 px, capped by the width past the margin and never negative.
        final int pinWidth = Math.max(0, Math.min((currentCol + 1) * cellWidth,
                getMeasuredWidth() - leftMargin));
        pinView.measure(MeasureSpec.makeMeasureSpec(pinWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }
}
