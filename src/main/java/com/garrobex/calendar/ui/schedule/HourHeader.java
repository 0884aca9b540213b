/*
 * Shows a column of hour labels beside a day grid. 23 labels are created once, one per hour from 1
 * to 23, each formatted by DateUtils as a time of day. Labels are measured no taller than a cell,
 * and the view is as wide as the widest label and 24 cells tall. Each label is right-aligned and
 * vertically centered on the line between two hour cells, so the top and bottom edges get no
 * label.
 */
package com.garrobex.calendar.ui.schedule;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.calendar.R;
import com.garrobex.calendar.Styleables;

import java.util.Calendar;

public class HourHeader extends ViewGroup
{
    private Rect scratchRect;
    private TextView[] labels;
    private int cellHeight;

    public HourHeader(Context context)
    {
        this(context, null);
    }

    public HourHeader(Context context, AttributeSet attributeSet)
    {
        this(context, attributeSet, 0);
    }

    public HourHeader(Context context, AttributeSet attributeSet, int defStyle)
    {
        this(context, attributeSet, defStyle, 0);
    }

    public HourHeader(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);

        // Label i shows hour i + 1, so hours 1 to 23 need 23 slots.
        labels = new TextView[23];

        LayoutInflater inflater = LayoutInflater.from(context);

        int year = Calendar.getInstance().get(Calendar.YEAR);
        Time temp = new Time();

        scratchRect = new Rect();

        for (int i = 0; i < 23; ++i)
        {
            TextView label = (TextView) inflater.inflate(R.layout.schedule_view_time_label, null);
            labels[i] = label;
            // android.text.format.Time.set takes second, minute, hour, day, month and year; only
            // the hour changes between labels.
            temp.set(0, 0, i + 1, 0, 0, year);
            label.setText(DateUtils.formatDateTime(context, temp.toMillis(false), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME));

            addView(label);
        }

        if (attrs != null)
        {
            TypedArray a = context.obtainStyledAttributes(attrs, Styleables.Styleable.ScheduleLayout);
            // Attribute index 4 gives the cell height with a default of 1 pixel; without
            // attributes the height is also 1.
            int h = a.getDimensionPixelSize(4, 1);
            setCellHeight(h);
            a.recycle();
        }
        else
        {
            setCellHeight(1);
        }


    }

    /**
     * Each cell is one hour tall, so a new height moves every label and changes the total height,
     * hence requestLayout.
     */
    public void setCellHeight(int h)
    {
        cellHeight = h;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int width = getMeasuredWidth();

        for (int i = 0; i < 23; ++i)
        {
            TextView label = labels[i];
            // Width and height are clipped to the view width and the cell height, and the label
            // sits flush with the right edge.
            int measuredW = Math.min(width, label.getMeasuredWidth());
            int measuredH = Math.min(cellHeight, label.getMeasuredHeight());
            // Centers the label on the boundary below cell i: a cell height of 60 and a label
            // height of 20 give top 50 for i = 0, straddling the 60-pixel line.
            int top = (i + 1) * cellHeight - (measuredH / 2);
            label.layout(width - measuredW, top, width, top + measuredH);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = 0;
        // Mode 0 is UNSPECIFIED, so labels take their natural width, while their height is capped
        // at one cell.
        int wSpec = MeasureSpec.makeMeasureSpec(0, 0);
        int hSpec = MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.AT_MOST);

        for(TextView label : labels)
        {
            label.measure(wSpec, hSpec);
            width = Math.max(width, label.getMeasuredWidth());
        }

        int childMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        setMeasuredDimension(childMeasureSpec, MeasureSpec.makeMeasureSpec(cellHeight * 24, MeasureSpec.EXACTLY));
    }
}
