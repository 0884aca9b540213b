package com.garrobex.calendar.ui.schedule;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.calendar.Styleables;
import com.garrobex.calendar.ui.schedule.tiles.EventColumnLayouter;
import com.garrobex.common.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * A layout which positions child views according to their time of day. Data to be displayed must
 * be given as a set of Views with LayoutParams that define the time of the events.
 *
 * Internally this view breaks up the screen into columns. Events fall into particular columns,
 * and if two or more events overlap in time in the same column, they are displayed side by side
 * in sub columns.
 */
public class TimeOfDayLayout extends ScheduleLayout {

    /**
     * col is a column index and time is an hour row from 0 to 23. Both come from integer division
     * of the tap position by the cell size.
     */
    public static interface OnEmptyCellClickListener {
        /** Called when an empty cell is tapped by the user. */
        public void onCellClick(int col, int time);
    }

    /** The rectangle which holds the computed layout of a particular view */
    private Rect cellRect;

    /**
     * Calculates the position of individual views by assigning sub columns based on how many
     * events overlap in a column. See {@link EventColumnLayouter}.
     */
    private PositionCalculator positionCalculator;

    /**
     * The current list of cell items with layout parameters. This is recalculated before the
     * child views are measured and laid out.
     */
    List<EventColumnLayouter.EventItem<View>> cells = new ArrayList<EventColumnLayouter
            .EventItem<View>>();

    /** minimum cell dimensions */
    private int minChildWidth;
    private int minChildHeight;

    /** The listener for empty cells */
    private OnEmptyCellClickListener onClickEmptyCellListener;

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return newDefaultLayoutParams();
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return newLayoutParams(attrs);
    }

    public TimeOfDayLayout(Context context) {
        this(context, null);
    }

    public TimeOfDayLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeOfDayLayout(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public TimeOfDayLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        Logger.debug("TimeOfDayLayout", "creating TimeOfDayLayout");
        cellRect = new Rect();
        positionCalculator = new PositionCalculator();

        // Without attributes, the column count and cell size keep whatever ScheduleLayout sets,
        // and the minimum child sizes stay 0.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, Styleables.Styleable
                    .ScheduleLayout);

            // These defaults apply when an attribute is absent: one column, 1 px cells, and no
            // minimum child size.
            setNumCols(a.getInt(0, 1));

            setCellWidth(a.getDimensionPixelSize(3, 1));
            setCellHeight(a.getDimensionPixelSize(4, 1));

            setMinChildWidth(a.getDimensionPixelSize(13, 0));
            setMinChildHeight(a.getDimensionPixelSize(14, 0));

            a.recycle();
        }
    }

    @Override
    public void setCellHeight(int cellHeight) {
        super.setCellHeight(cellHeight);
        // Cell height feeds the pixel-to-time conversion in computeItemRange, so cached spans must
        // be recomputed, not just re-measured.
        invalidateLayout();
    }

    public void setOnClickEmptyCellListener(OnEmptyCellClickListener onClickEmptyCellListener) {
        this.onClickEmptyCellListener = onClickEmptyCellListener;
    }

    public void setMinChildWidth(int minChildWidth) {
        this.minChildWidth = minChildWidth;
        requestLayout();
    }

    public void setMinChildHeight(int minChildHeight) {
        this.minChildHeight = minChildHeight;
        requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only report an empty cell tap when super did not handle the event.
        boolean handled = super.onTouchEvent(event);

        int x = (int) event.getX();
        int y = (int) event.getY();

        // getCellWidth() and getCellHeight() must be non-zero here, or the integer division
        // throws.
        int col = x / getCellWidth();
        int time = y / getCellHeight();

        // Only the lift is reported, so the cell is the one under the finger when it is released.
        if (!handled && event.getAction() == MotionEvent.ACTION_UP) {
            if (onClickEmptyCellListener != null) {
                if (!(col < 0 || col >= getNumCols() || time < 0 || time >= 24)) {
                    onClickEmptyCellListener.onCellClick(col, time);
                }
            }
        }

        // Returning true on every event keeps the gesture's later events, including ACTION_UP,
        // coming to this view.
        return true;
    }

    /**
     * Groups the visible children by column and computes their placement within each column.
     */
    @Override
    protected void layoutCells() {
        int count = getChildCount();
        int numCols = getNumCols();
        cells.clear();

        // With no children, cells stays empty, so measure and layout place nothing.
        if (count > 0) {
            @SuppressWarnings("unchecked")
            ArrayList<View>[] lists = new ArrayList[numCols];

            for (int i = 0; i < numCols; i++) {
                lists[i] = new ArrayList<View>();
            }

            for (int i = 0; i < count; i++) {
                final View child = getChildAt(i);
                TimeOfDayLayout.ScheduleLayoutParams si = (TimeOfDayLayout.ScheduleLayoutParams)
                        child.getLayoutParams();
                final int visibility = child.getVisibility();

                // GONE children take no sub-column. INVISIBLE ones still claim space.
                if (visibility != View.GONE) {
                    // si.column must be in [0, numCols). Adding a child with any other column is
                    // turned back by checkLayoutParams.
                    lists[si.column].add(child);
                }
            }

            // Send out to event column layouter for computation
            for (ArrayList<View> columnList : lists) {
                // Each column is laid out on its own, so overlaps are only resolved among events
                // sharing a column.
                cells.addAll(positionCalculator.layoutEvents(columnList));
            }
        }
    }

    public ScheduleLayoutParams newLayoutParams(AttributeSet attrs) {
        return new ScheduleLayoutParams(getContext(), attrs);
    }

    protected ScheduleLayoutParams newDefaultLayoutParams() {
        return new ScheduleLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // ViewGroup calls this when checkLayoutParams rejects the params. A rejected child lands
        // in column 0 with a zero-length time range.
        ScheduleLayoutParams lp = p instanceof ScheduleLayoutParams
                ? new ScheduleLayoutParams((ScheduleLayoutParams) p)
                : new ScheduleLayoutParams(p.width, p.height);
        lp.column = 0;
        lp.startTime = 0;
        lp.endTime = 0;
        return lp;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof ScheduleLayoutParams) {
            final int col = ((ScheduleLayoutParams) p).column;
            final int len = getNumCols();
            if (col >= 0 && col < len) {
                return true;
            } else {
                Logger.warn("TimeOfDayLayout", "checkLayoutParams - bad column: index=%d, len=%d",
                        col, len);
                return false;
            }
        } else {
            Logger.warn("TimeOfDayLayout", "checkLayoutParams - LayoutParam is not a proper instance " +
                    "(null? %b)", p == null);
            return false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (EventColumnLayouter.EventItem<View> cell : cells) {
            View child = cell.value;

            if (child instanceof EventTileView) {
                EventTileView current = (EventTileView) child;
                long durationInMillis = cell.span.length - cell.span.start;
                // The long product keeps sub-hour precision. For example, cellHeight 60 and 90
                // minutes (5,400,000 ms) give 60 * 5,400,000 / 3,600,000 = 90 px.
                int duration = (int) (getCellHeight() * durationInMillis / DateUtils.HOUR_IN_MILLIS);

                // For example, a 90-minute span subtracts 5,400,000 / 450,000 = 12 px, which is 8
                // px per hour of duration.
                if (duration < current.getHeight()) {
                    // The computed height is below the painted height; shorten the end further.
                    duration -= durationInMillis / 450000L;
                }
                current.setActualEnd(duration);
            }

            // lp.left/top/right/bottom were filled in onMeasure, so this pass depends on measure
            // having run first.
            ScheduleLayoutParams lp = (ScheduleLayoutParams) child.getLayoutParams();

            // Collapsing to empty bounds rather than skipping the child keeps bounds from an
            // earlier pass from being drawn.
            if (isInSpan(lp.left, lp.right, lp.column)) {
                child.layout(lp.left, lp.top, lp.right, lp.bottom);
            } else {
                // out of bounds: give it empty bounds
                child.layout(0, 0, 0, 0);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Cells must be current before bounds are computed from them.
        layoutIfNeeded();

        for (EventColumnLayouter.EventItem<View> cell : cells) {
            View child = cell.value;
            ScheduleLayoutParams lp = (ScheduleLayoutParams) child.getLayoutParams();

            computeCellBounds(cell, cellRect);

            lp.left = cellRect.left;
            lp.top = cellRect.top;
            lp.right = cellRect.right;
            lp.bottom = cellRect.bottom;

            // The bounds are inclusive, so a 100 px sub-column (left 0, right 99) measures 99 px
            // wide, leaving a 1 px gap.
            final int widthSpec = MeasureSpec.makeMeasureSpec(lp.right - lp.left, MeasureSpec.EXACTLY);
            final int heightSpec = MeasureSpec.makeMeasureSpec(lp.bottom - lp.top, MeasureSpec.EXACTLY);
            child.measure(widthSpec, heightSpec);
        }

        // The incoming specs are ignored. The size is always the full grid: numCols cells wide and
        // 24 hour rows tall.
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(getCellWidth() * getNumCols(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getCellHeight() * 24, MeasureSpec.EXACTLY));
    }

    // Maps a cell rectangle (in time and column index) to bounds coordinates (in pixels).
    // Uses the bounds object as an output.
    private void computeCellBounds(EventColumnLayouter.EventItem<View> cell, Rect bounds) {
        final ScheduleLayoutParams lp = (ScheduleLayoutParams) cell.value.getLayoutParams();

        // groupSize must be at least 1, or the width division below throws.
        final int cellGroupSize = cell.groupSize.value;
        final int cellWidth = getCellWidth();
        final int cellHeight = getCellHeight();
        // This uses integer division, then enforces the minimum. For example, 100 / 3 = 33 becomes
        // 40 when minChildWidth is 40, so the group can spill past its column.
        final float s = Math.max(cellWidth / cellGroupSize, minChildWidth);
        // For example, a 9:30 start (34,200,000 ms) with cellHeight 60 maps to 570 px.
        bounds.top = (int) (cellHeight * cell.span.start / DateUtils.HOUR_IN_MILLIS);
        // cell.column is the sub-column index inside the group. lp.column is the grid column.
        bounds.left = (int) (lp.column * cellWidth + cell.column * s);
        bounds.right = bounds.left + ((int) s) - 1;
        bounds.bottom = (int) (cellHeight * cell.span.end / DateUtils.HOUR_IN_MILLIS) - 1;
    }

    private class PositionCalculator extends EventColumnLayouter {
        @Override
        public TimeSpan getSpan(Object val) {
            return computeItemRange((View) val);
        }

        public TimeSpan computeItemRange(View view) {
            ScheduleLayoutParams lp = (ScheduleLayoutParams) view.getLayoutParams();
            long start = lp.startTime;
            // endTime is exclusive. A 9:00–10:00 event gets 35,999,999 as its last millisecond.
            long actualEnd = lp.endTime - 1;
            // minChildHeight is converted from pixels to milliseconds. For example, 30 px at
            // cellHeight 60 gives 1,800,000 ms (30 minutes).
            long minTimespan = minChildHeight * DateUtils.HOUR_IN_MILLIS / getCellHeight();
            // The start is clamped so that start plus the minimum span still ends within the day's
            // last millisecond.
            start = Math.min(Math.max(0, start), 86399999L - minTimespan);
            // The end is at least the minimum span past the start and never past 23:59:59.999. The
            // unclamped actualEnd is passed on separately.
            long end = Math.min(Math.max(start + minTimespan, actualEnd), 86399999L);
            return new TimeSpan(start, end, actualEnd);
        }
    }

    /** LayoutParams class which allows the specification of the column for this view. */
    public static class ScheduleLayoutParams extends ViewGroup.LayoutParams {
        /**
         * The column this View is displayed in. Must be within the range of 0 to the number of
         * columns within the {@link TimeOfDayLayout} view.
         */
        public int column;

        /** The start and end times for the layout params */
        public long startTime;
        /**
         * Times are milliseconds from the start of the day.
         */
        public long endTime;

        /**
         * Computed bounds for the current layout.
         */
        int left;
        /**
         * These are filled by onMeasure. right and bottom are inclusive pixel coordinates.
         */
        int top;
        int right;
        int bottom;

        /**
         * Creates a new set of layout parameters. The values are extracted from the supplied
         * attributes set and context.
         *
         * @param c       the application environment
         * @param attrs   the set of attributes from which to extract the layout parameters' values
         */
        public ScheduleLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);

            if (attrs != null) {
                TypedArray a = c.obtainStyledAttributes(attrs, Styleables.Styleable.ScheduleLayout);
                column = a.getInt(18, 0);
                // These are read as ints, which covers a full day in milliseconds.
                startTime = a.getInt(19, 0);
                endTime = a.getInt(20, 0);
                a.recycle();
            }
        }

        public ScheduleLayoutParams(ScheduleLayoutParams copy) {
            super(copy);
            column = copy.column;
            startTime = copy.startTime;
            endTime = copy.endTime;
        }

        /**
         * column, startTime and endTime stay 0.
         */
        public ScheduleLayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
