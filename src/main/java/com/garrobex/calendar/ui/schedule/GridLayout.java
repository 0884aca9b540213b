/*
 * Places each child in one fixed-size cell of a grid whose column count comes from ScheduleLayout
 * and whose row count is kept here, starting at 1. A child's CellParams give its column and row.
 * onMeasure sizes every child to exactly one cell and sizes the grid from its columns and rows.
 * onLayout positions children straight from their params, so layoutCells has nothing to compute.
 */
package com.garrobex.calendar.ui.schedule;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.garrobex.calendar.Styleables;
import com.garrobex.common.logging.Logger;

public class GridLayout extends ScheduleLayout
{
    /**
     * Zero-based cell coordinates of a child; checkLayoutParams requires them to lie inside the
     * grid.
     */
    public static class CellParams extends LayoutParams
    {
        public CellParams(Context context, AttributeSet attributeSet)
        {
            super(context, attributeSet);

            if (attributeSet != null)
            {
                TypedArray a = context.obtainStyledAttributes(attributeSet, Styleables.Styleable.ScheduleLayout);
                // The column comes from attribute index 18 and the row from 17, both defaulting to
                // 0.
                column = a.getInt(18, 0);
                row = a.getInt(17, 0);
                a.recycle();
            }
        }

        public CellParams(CellParams source)
        {
            super(source);
            column = source.column;
            row = source.row;
        }

        /**
         * Size-only params default to cell 0, 0.
         */
        public CellParams(int width, int height)
        {
            super(width, height);
        }

        public int column;
        public int row;
    }

    private int numRows;

    @Override
    protected LayoutParams generateDefaultLayoutParams()
    {
        return createDefaultLayoutParams();
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs)
    {
        return createLayoutParams(attrs);
    }

    public GridLayout(Context context)
    {
        this(context, null);
    }

    public GridLayout(Context context, AttributeSet attributeSet)
    {
        this(context, attributeSet, 0);
    }

    public GridLayout(Context context, AttributeSet attrs, int defStyle)
    {
        this(context, attrs, defStyle, 0);
    }

    public GridLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
        Logger.debug("GridLayout", "creating GridLayout");

        // Starts with one row; no attribute sets the row count, so only setNumRows changes it.
        setNumRows(1);

        if (attrs != null)
        {
            TypedArray a = context.obtainStyledAttributes(attrs, Styleables.Styleable.ScheduleLayout);
            setNumCols(a.getInt(0, 1));
            // Attribute index 0 sets the column count, 3 the cell width and 4 the cell height,
            // each defaulting to 1.
            setCellWidth(a.getDimensionPixelSize(3, 1));
            setCellHeight(a.getDimensionPixelSize(4, 1));
            a.recycle();
        }
    }

    /**
     * The row count feeds both the measured height and the rows that checkLayoutParams accepts.
     */
    public void setNumRows(int n)
    {
        numRows = n;
        invalidateLayout();
    }

    public int getNumRows()
    {
        return numRows;
    }

    /**
     * Empty because each child's cell is read directly from its params in onMeasure and onLayout.
     */
    @Override
    protected void layoutCells()
    {
    }

    public CellParams createLayoutParams(AttributeSet attrs)
    {
        return new CellParams(getContext(), attrs);
    }

    protected CellParams createDefaultLayoutParams()
    {
        return new CellParams(CellParams.WRAP_CONTENT, CellParams.WRAP_CONTENT);
    }

    /**
     * Params of another type keep only their width and height. Column and row are copied unchanged.
     */
    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p)
    {
        return p instanceof CellParams
                ? new CellParams((CellParams) p)
                : new CellParams(p.width, p.height);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p)
    {
        if (p instanceof CellParams)
        {
            CellParams params = (CellParams) p;
            int col = params.column;
            int row = params.row;

            // A child is valid only inside the grid: with 3 columns and 1 row, cell (2, 0) passes
            // while (3, 0) or (0, 1) fails.
            return (col >= 0) && (col < getNumCols())
                    && (row >= 0) && (row < numRows);
        }

        return false;
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int cellWidth = getCellWidth();
        int cellHeight = getCellHeight();
        int numChildren = getChildCount();

        for (int i = 0; i < numChildren; ++i)
        {
            View child = getChildAt(i);
            CellParams params = (CellParams) child.getLayoutParams();

            // Cells start one pixel right of their column boundary, so with cell width 50, column
            // 2 spans 101 to 151.
            int left = params.column * cellWidth + 1;
            int top = params.row * cellHeight;

            // Every child gets exactly one cell, whatever size it requested.
            child.layout(left, top, left + cellWidth, top + cellHeight);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int cellWidth = getCellWidth();
        int cellHeight = getCellHeight();

        int width = cellWidth * getNumCols();
        // Content size is cell size times columns and rows, used below when the parent does not
        // fix the size.
        int height = cellHeight * numRows;

        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

        layoutIfNeeded();

        int childCount = getChildCount();

        for (int i = 0; i < childCount; ++i)
        {
            View child = getChildAt(i);

            // Children are forced to the cell size, ignoring their own width and height params.
            child.measure(
                    MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
        }

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        // EXACTLY keeps the parent's spec, AT_MOST caps the content size at the limit, and any
        // other mode uses the content size.
        switch(widthMode)
        {
            case MeasureSpec.EXACTLY:
                break;
            case MeasureSpec.AT_MOST:
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(width, maxWidth), MeasureSpec.EXACTLY);
                break;
            default:
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                break;
        }

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        switch(heightMode)
        {
            case MeasureSpec.EXACTLY:
                break;
            case MeasureSpec.AT_MOST:
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(height, maxHeight), MeasureSpec.EXACTLY);
                break;
            default:
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                break;
        }


        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }
}
