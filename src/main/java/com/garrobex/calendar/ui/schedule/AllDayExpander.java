/*
 * Shows one row of per-column count labels over a GridLayout inflated from a layout resource, plus
 * a separate sink view whose clicks are forwarded to this view's own click handling. The label
 * list is kept at the grid's column count: the constructor and setNumCols call updateMoreLabels,
 * which trims or inflates labels so that label i sits in column i, row 0. setMoreCount then writes
 * "+N" into one column's label, so it relies on that column already having a label.
 */
package com.garrobex.calendar.ui.schedule;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garrobex.calendar.R;
import com.garrobex.calendar.Styleables;

import java.util.ArrayList;
import java.util.List;

public class AllDayExpander extends FrameLayout
{
    /**
     * One label per grid column, with list index equal to column; rebuilt by updateMoreLabels
     * whenever the column count changes.
     */
    private List<TextView> moreLabels;
    private View           touchEventSink;

    private GridLayout contentGrid;

    /**
     * Forwards clicks from the touch sink to this view, so a listener set on the expander itself
     * fires.
     */
    private class ClickRelay implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            performClick();
        }
    }

    public AllDayExpander(Context context)
    {
        this(context, null);
    }

    public AllDayExpander(Context context, AttributeSet attributeSet)
    {
        this(context, attributeSet, 0);
    }

    public AllDayExpander(Context context, AttributeSet attributeSet, int defStyle)
    {
        this(context, attributeSet, defStyle, 0);
    }

    public AllDayExpander(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
        ClickRelay r = new ClickRelay();

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.all_day_expander, this);
        contentGrid = (GridLayout) findViewById(R.id.content);
        touchEventSink = findViewById(R.id.touchEventSink);
        touchEventSink.setOnClickListener(r);

        // Must exist before updateMoreLabels runs, because it reads the list size; setNumCols in
        // the attribute block below already calls it.
        moreLabels = new ArrayList<TextView>();

        if (attrs != null)
        {
            TypedArray a = context.obtainStyledAttributes(attrs, Styleables.Styleable.ScheduleLayout);
            setNumCols(a.getInt(0, 1));
            setCellWidth(a.getDimensionPixelSize(3, 0));
            a.recycle();
        }

        // Also covers construction without attributes, creating labels for whatever column count
        // the grid starts with.
        updateMoreLabels();
    }

    public void setNumCols(int cols)
    {
        contentGrid.setNumCols(cols);
        updateMoreLabels();
    }

    /**
     * column must be below the current label count, else List.get throws; a count of 3 shows "+3",
     * while zero or a negative count clears the label.
     */
    public void setMoreCount(int column, int count)
    {
        TextView label = moreLabels.get(column);

        if (count > 0)
        {
            label.setText(String.format("+%d", count));
        }
        else
        {
            label.setText("");
        }
    }

    public void setCellWidth(int width)
    {
        contentGrid.setCellWidth(width);
    }


    private void updateMoreLabels()
    {
        int cols = contentGrid.getNumCols();
        int count = moreLabels.size();


        // Shrinking: all grid children are removed and the first cols labels re-added, each
        // reusing its existing params reset to row 0 and its own column.
        if (count > cols)
        {
            contentGrid.removeAllViews();
            moreLabels = moreLabels.subList(0, cols);

            for (int i = 0; i < cols; ++i)
            {
                TextView textView = moreLabels.get(i);
                GridLayout.CellParams params = (GridLayout.CellParams) textView.getLayoutParams();
                params.column = i;
                params.row = 0;

                contentGrid.addView(textView);
            }
        }
        else if (cols > count)
        {
            // Growing: labels are inflated only for the missing columns count to cols - 1, so 2
            // existing labels and 5 columns add labels for columns 2, 3 and 4.
            LayoutInflater inflater = LayoutInflater.from(getContext());

            for (int i = count; i < cols; ++i)
            {
                TextView textView = (TextView) inflater.inflate(R.layout.schedule_view_all_day_more_label, null);
                GridLayout.CellParams params = new GridLayout.CellParams(GridLayout.CellParams.WRAP_CONTENT, GridLayout.CellParams.WRAP_CONTENT);

                params.column = i;
                params.row = 0;

                moreLabels.add(textView);
                contentGrid.addView(textView, params);
            }
        }
    }
}
