/*
 * Lays out all-day event views in stacked layers across day columns. Each child's params give an
 * inclusive column range, and layoutCells hands the non-GONE children to an EventColumnLayouter,
 * whose items supply a layer index (item.column) and a group size. onMeasure turns each item into
 * a pixel rectangle stored in the child's params and measures the child to it. onLayout then
 * places children from those stored rectangles, so measurement must precede layout. The layer
 * count sets the height, and getColumnUsage reports how many items at or beyond a given layer
 * cover each column.
 */
package com.garrobex.calendar.ui.schedule;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.garrobex.calendar.Styleables;
import com.garrobex.calendar.ui.schedule.tiles.EventColumnLayouter;
import com.garrobex.calendar.ui.schedule.tiles.EventColumnLayouter.EventItem;
import com.garrobex.common.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class AllDayLayout extends ScheduleLayout
{
    /**
     * Child params: startColumn and endColumn form an inclusive day range, and left, top, right
     * and bottom hold the pixel rectangle written by onMeasure and read by onLayout.
     */
    public static class ColumnParams extends LayoutParams
    {
        public ColumnParams(Context context, AttributeSet attributeSet)
        {
            super(context, attributeSet);

            if (attributeSet != null)
            {
                TypedArray a = context.obtainStyledAttributes(attributeSet, Styleables.Styleable.ScheduleLayout);
                // The column range comes from attribute indices 15 and 16, defaulting to 0-0.
                startColumn = a.getInt(15, 0);
                endColumn = a.getInt(16, 0);
                a.recycle();
            }
        }

        public ColumnParams(ColumnParams source)
        {
            super(source);
            startColumn = source.startColumn;
            endColumn = source.endColumn;
        }

        /**
         * Size-only params start at column range 0-0 with an empty rectangle.
         */
        public ColumnParams(int width, int height)
        {
            super(width, height);
        }

        public int startColumn;
        public int endColumn;

        int left;
        int top;
        int right;
        int bottom;

    }

    /**
     * Adapts children to the event layouter by describing each view through its column range
     * instead of times.
     */
    private class SpanHelper extends EventColumnLayouter<View>
    {
        @Override
        public TimeSpan getSpan(View object)
        {
            return getViewSpan(object);
        }

        public TimeSpan getViewSpan(View child)
        {
            final ColumnParams params = (ColumnParams) child.getLayoutParams();
            // Built from startColumn, endColumn and endColumn again, so the layouter sees only
            // column numbers.
            return new TimeSpan(params.startColumn, params.endColumn, params.endColumn);
        }


    }


    private SpanHelper spanHelper;
    /**
     * Largest group size from the last layoutCells run, exposed by getNumLayersNeeded.
     */
    private int        numLayers;
    /**
     * Scratch rectangle that onMeasure reuses for every item instead of allocating one per child.
     */
    private Rect cellRect;

    /**
     * Layouter output for the current children, refilled by layoutCells; onMeasure, onLayout and
     * getColumnUsage iterate it.
     */
    List<EventItem<View>> entries = new ArrayList<EventItem<View>>();

    public int getNumLayersNeeded()
    {
        return numLayers;
    }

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

    /**
     * Returns one count per column of the entries whose layer index is at or above firstVisible
     * and whose range covers that column. With 3 columns and firstVisible 1, one entry in layer 2
     * spanning 0-1 and one in layer 0 spanning 2-2 give [1, 1, 0], because the layer 0 entry is
     * skipped.
     */
    public List<Integer> getColumnUsage(int firstVisible)
    {
        int cols = getNumCols();
        List<Integer> columnCounts = new ArrayList<Integer>(cols);
        for (int i = 0; i < cols; ++i)
        {
            columnCounts.add(0);
        }

        for(EventItem<View> eventItem : entries)
        {
            if (eventItem.column >= firstVisible)
            {
                ColumnParams params = (ColumnParams) eventItem.value.getLayoutParams();
                for (int i = params.startColumn; i <= params.endColumn; ++i)
                {
                    // A range running past the last column is logged, and counting for that entry
                    // stops there; columns before the overflow stay counted.
                    if (i < cols)
                    {
                        columnCounts.set(i, columnCounts.get(i) + 1);
                    }
                    else
                    {
                        Logger.warn("AllDayLayout", "Layout has %d columns, child has invalid column range (%d-%d)", cols, params.startColumn, params.endColumn);
                        break;
                    }
                }
            }
        }

        return columnCounts;
    }

    @Override
    protected void layoutCells()
    {
        int numChildren = getChildCount();
        // Cleared first so that removed or hidden children never remain in the layout.
        entries.clear();
        int maxLayer = 0;

        if (numChildren > 0)
        {
            // This local list shadows the field and holds only children that are not GONE, so GONE
            // children get no item and are neither measured nor laid out here.
            List<View> entries = new ArrayList<View>();

            for (int i = 0; i < numChildren; ++i)
            {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE)
                {
                    entries.add(child);
                }
            }

            this.entries.addAll(spanHelper.layoutEvents(entries));

            for (EventItem<View> entry : this.entries)
            {
                // Each item's group size feeds numLayers; with no children it stays 0.
                maxLayer = Math.max(maxLayer, entry.groupSize.value);
            }
        }

        numLayers = maxLayer;
    }

    public AllDayLayout(Context context)
    {
        this(context, null);
    }

    public AllDayLayout(Context context, AttributeSet attributeSet)
    {
        this(context, attributeSet, 0);
    }

    public AllDayLayout(Context context, AttributeSet attrs, int defStyle)
    {
        this(context, attrs, defStyle, 0);
    }

    public AllDayLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
        Logger.debug("AllDayLayout", "creating AllDayLayout");

        cellRect = new Rect();

        spanHelper = new SpanHelper();
        if (attrs != null)
        {
            TypedArray a = context.obtainStyledAttributes(attrs, Styleables.Styleable.ScheduleLayout);
            // Attribute index 0 sets the column count, 4 the cell height and 3 the cell width,
            // each defaulting to 1.
            setNumCols(a.getInt(0, 1));
            setCellHeight(a.getDimensionPixelSize(4, 1));
            setCellWidth(a.getDimensionPixelSize(3, 1));
            a.recycle();
        }
    }

    public ColumnParams createLayoutParams(AttributeSet attrs)
    {
        return new ColumnParams(getContext(), attrs);
    }

    protected ColumnParams createDefaultLayoutParams()
    {
        return new ColumnParams(ColumnParams.WRAP_CONTENT, ColumnParams.WRAP_CONTENT);
    }

    /**
     * Params of another type keep only their width and height. The copy always starts at column 0-0.
     */
    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p)
    {
        ColumnParams cellParams = p instanceof ColumnParams
                ? new ColumnParams((ColumnParams) p)
                : new ColumnParams(p.width, p.height);
        cellParams.startColumn = 0;
        cellParams.endColumn = 0;
        return cellParams;
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p)
    {
        // Only ColumnParams pass; anything else, null included, is logged and rejected.
        if (!(p instanceof ColumnParams))
        {
            Logger.warn("AllDayLayout", "checkLayoutParams - LayoutParam is not a proper instance (null? %b)", p == null);
            return false;
        }

        ColumnParams params = (ColumnParams) p;

        int start = params.startColumn;
        int end = params.endColumn;
        int max = getNumCols();

        // Accepts 0 <= start <= end < numCols; with 7 columns, 2-6 passes while 5-7 or 3-2 fails.
        if ((start < 0) || (start > end) || (end >= max))
        {
            Logger.warn("AllDayLayout", "checkLayoutParams - bad column: is %d-%d, max=%d", start, end, max);
            return false;
        }

        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Uses the rectangle stored by the last onMeasure; the l, t, r and b bounds are not used.
        for (EventItem<View> item : entries)
        {
            View child = item.value;
            ColumnParams params = (ColumnParams) child.getLayoutParams();

            // The coordinates in params are relative to the entire grid.
            child.layout(params.left, params.top, params.right, params.bottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

        // entries is read right after this call, and only layoutCells fills it.
        layoutIfNeeded();

        // Recomputed here from the items, shadowing the field, so the height always matches the
        // entries being measured.
        int numLayers = 0;

        for (EventItem<View> item : entries)
        {
            View child = item.value;
            ColumnParams params = (ColumnParams) child.getLayoutParams();

            computeCellRect(item, cellRect);

            params.left = cellRect.left;
            params.top = cellRect.top;
            params.right = cellRect.right;
            params.bottom = cellRect.bottom;

            numLayers = Math.max(numLayers, item.groupSize.value);

            // Each child is measured exactly to right minus left and bottom minus top, which is
            // one pixel short of its span because computeCellRect subtracts 1 from right and
            // bottom.
            child.measure(
                    MeasureSpec.makeMeasureSpec(params.right - params.left, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(params.bottom - params.top, MeasureSpec.EXACTLY)
            );
        }

        // Content size: every column at cell width, and one cell height per layer.
        int width = getCellWidth() * getNumCols();
        int height = getCellHeight() * numLayers;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        // EXACTLY keeps the parent's spec, AT_MOST takes the smaller of content and limit, and any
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

    /**
     * Maps an item to pixels: the columns give the horizontal span and the item's layer gives the
     * row. With 100x20 cells, columns 1-2 and layer 3 give left 100, top 60, right 299 and bottom
     * 79.
     */
    private void computeCellRect(EventItem<View> item, Rect result)
    {
        View child = item.value;
        ColumnParams params = (ColumnParams) child.getLayoutParams();
        int startLayer = item.column;
        int startCol = params.startColumn;
        int cols = params.endColumn - startCol + 1;

        int cellWidth = getCellWidth();
        int cellHeight = getCellHeight();

        result.left = startCol * cellWidth;
        result.top = startLayer * cellHeight;
        result.right = (result.left + cols * cellWidth) - 1;
        result.bottom = (startLayer + 1) * cellHeight - 1;
    }
}
