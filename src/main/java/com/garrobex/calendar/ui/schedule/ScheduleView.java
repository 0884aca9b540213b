/*
 * Builds a multi-column schedule from an all-day strip with an expander, an hourly grid with an
 * overlay grid, an hour header and a current-time pin. The setters keep the shared geometry of
 * these parts in step, pushing column count, cell size, grid paint and left margin to every part.
 * dateTarget fixes which Julian day is column 0, and currentCalendar places the pin and the today
 * column within that range. Changes to the all-day content only mark it dirty and request layout;
 * onMeasure then recomputes layers and the expander before measuring. Pinching on the hourly
 * scroller rescales the cell height within set bounds while keeping the focus point in place.
 */
package com.garrobex.calendar.ui.schedule;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.garrobex.calendar.CalendarController;
import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.R;
import com.garrobex.calendar.Styleables;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.telemetry.TelemetryUtils;
import com.garrobex.calendar.ui.ExpandableScrollView;
import com.garrobex.calendar.ui.schedule.tiles.ScheduleUtils;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ScheduleView extends LinearLayout {
    /**
     * Width in pixels of the left header column. onMeasure subtracts it before splitting the width
     * among the columns.
     */
    private int leftMargin;
    private AllDayLayout allDayLayout;
    private TimeOfDayLayout timeOfDayLayout;
    private GridLayout schedOverlayLayout;
    private NestedScrollView timeOfDayScroller;
    private HourHeader hourHeader;
    private TimePinOverlay timePinOverlay;
    private View allDayContent;
    private ExpandableScrollView allDayScrollView;
    private View allDayLeftHeaderRegion;
    private View hourHeaderRegion;
    private AllDayExpander allDayExpander;

    private GridLinesDrawable allDayBackground;
    private BackgroundGridDrawable timeOfDayBackground;

    private boolean timePinVisible;

    /**
     * Its day becomes the first visible column. firstJulianDay is derived from it in
     * setDateTarget.
     */
    private GregorianCalendar dateTarget;
    /**
     * The "now" shown by the time pin. updateDateDisplay reapplies the user's timezone to it.
     */
    private GregorianCalendar currentCalendar;
    /**
     * Julian day of column 0. A day's column index is its Julian day minus this.
     */
    private int firstJulianDay;

    ScaleGestureDetector scaleDetector;
    /**
     * Inclusive bounds in pixels for the cell height while pinching, applied in onScale.
     */
    private int maxPinchHeight;
    private int minPinchHeight;

    /**
     * Height caps for the all-day scroll area when collapsed and when expanded. The collapsed cap
     * also sets how many layers are shown.
     */
    private int maxUnexpandedAllDayHeight;
    private int maxExpandedAllDayHeight;
    private boolean allDayExpanded;
    /**
     * Set whenever the all-day children or caps change. onMeasure consumes and clears it, so the
     * recompute runs at most once per measure pass.
     */
    private boolean allDayLayoutDirty;
    private CellHeightListener scaleListener;

    public ScheduleView(Context context) {
        this(context, null);
    }

    public ScheduleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScheduleView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public ScheduleView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        Resources r = context.getResources();
        // The time is read once, so the pin and the date target start on the same instant.
        long currentTimeMillis = System.currentTimeMillis();

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.schedule_view, this);

        allDayLeftHeaderRegion = findViewById(R.id.allDayLeftHeaderRegion);
        hourHeaderRegion = findViewById(R.id.hourHeaderRegion);
        hourHeader = (HourHeader) findViewById(R.id.hourHeader);
        allDayContent = findViewById(R.id.allDayContent);
        allDayScrollView = (ExpandableScrollView) findViewById(R.id.allDayScrollView);
        allDayLayout = (AllDayLayout) findViewById(R.id.allDayLayout);
        allDayExpander = (AllDayExpander) findViewById(R.id.allDayExpander);
        timeOfDayLayout = (TimeOfDayLayout) findViewById(R.id.schedLayout);
        schedOverlayLayout = (GridLayout) findViewById(R.id.schedLayoutOverlay);
        timePinOverlay = (TimePinOverlay) findViewById(R.id.timePin);
        timeOfDayScroller = (NestedScrollView) findViewById(R.id.timeOfDayScroller);

        PinchZoomListener pinchListener = new PinchZoomListener();

        allDayBackground = new GridLinesDrawable(context);
        timeOfDayBackground = new BackgroundGridDrawable(context);

        View allDayView = findViewById(R.id.allDayMain);
        // Both calendars use the user's chosen timezone, not the device default.
        dateTarget = new GregorianCalendar(
            UserTimezone.getCurrentOrCreate(context).getTimeZone());
        currentCalendar = new GregorianCalendar(
            UserTimezone.getCurrentOrCreate(context).getTimeZone());
        timePinVisible = true;

        allDayView.setBackground(allDayBackground);
        timeOfDayLayout.setBackground(timeOfDayBackground);
        // One overlay row per hour.
        schedOverlayLayout.setNumRows(24);

        scaleDetector = new ScaleGestureDetector(context, pinchListener);

        // The resource margin is set first, so the styled attribute at index 10 below can fall
        // back to it.
        setLeftMargin(r.getDimensionPixelSize(R.dimen.schedule_left_margin));

        // Indices are positions in the ScheduleLayout styleable array. The cell width set here is
        // replaced in onMeasure by one derived from the measured width.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, Styleables.Styleable.ScheduleLayout);
            setNumCols(a.getInt(0, 1));
            setCellWidth(a.getDimensionPixelSize(3, 1));
            setAllDayCellHeight(a.getDimensionPixelSize(5, 1));
            setCellHeight(a.getDimensionPixelSize(4, 1));
            setMinPinchHeight(a.getDimensionPixelSize(8, 1));
            setMaxPinchHeight(a.getDimensionPixelSize(9, 1));
            timeOfDayLayout.setMinChildWidth(a.getDimensionPixelSize(13, 0));
            timeOfDayLayout.setMinChildHeight(a.getDimensionPixelSize(14, 0));
            maxUnexpandedAllDayHeight = a.getDimensionPixelSize(6, 0);
            maxExpandedAllDayHeight = a.getDimensionPixelSize(7, 0);
            setLeftMargin(a.getDimensionPixelSize(10, leftMargin));
            setGridLineColor(a.getColor(1, 0xff000000));
            setGridWidth(a.getDimensionPixelSize(2, 1));
            a.recycle();
        }

        // Column 0 is set before the first update. setDateTarget then places the pin by comparing
        // now with the first visible day, and updateAllDayVisibility sizes the strip.
        timePinOverlay.setCurrentCol(0);
        setCurrentTimeMillis(currentTimeMillis);
        setDateTarget(currentTimeMillis);
        updateAllDayVisibility();

        AllDayToggleClickListener toggleListener = new AllDayToggleClickListener();
        // All-day changes go through the forwarder, which marks the strip dirty and then calls the
        // listener stored by setAllDayOnHierarchyChangeListener. That is why the setter stores the
        // listener instead of installing it.
        allDayLayout.setOnHierarchyChangeListener(new HierarchyChangeForwarder());
        allDayLeftHeaderRegion.setOnClickListener(toggleListener);
        allDayExpander.setOnClickListener(toggleListener);

        // Touch and touchpad motion on the scroller also feed the pinch detector, and the listener
        // returns false so the scroller still scrolls.
        timeOfDayScroller.setOnTouchListener(pinchListener);
        timeOfDayScroller.setOnGenericMotionListener(pinchListener);
    }
    public void setWorkStartMillis(long millis) {
        // Converts a millisecond offset into fractional hours: 34,200,000 ms gives 9.5, which the
        // background takes as the unavailable start.
        float hour = (float) millis / (float) DateUtils.HOUR_IN_MILLIS;
        timeOfDayBackground.setUnavailableStart(hour);
    }

    public void setWorkEndMillis(long millis) {
        // Same conversion for the end: 64,800,000 ms gives 18.0.
        float hour = (float) millis / (float) DateUtils.HOUR_IN_MILLIS;
        timeOfDayBackground.setUnavailableEnd(hour);
    }

    /**
     * Outside listener for all-day child changes. It may be null, and HierarchyChangeForwarder
     * calls it after marking the strip dirty.
     */
    private ViewGroup.OnHierarchyChangeListener allDayHierarchyListener;
    public void setAllDayOnHierarchyChangeListener(ViewGroup.OnHierarchyChangeListener listener) {
        allDayHierarchyListener = listener;
    }

    /**
     * Unlike the all-day listener, this one is installed directly on the hourly layout, with no
     * dirty marking.
     */
    public void setTimeOfDayOnHierarchyChangeListener(ViewGroup.OnHierarchyChangeListener listener) {
        timeOfDayLayout.setOnHierarchyChangeListener(listener);
    }

    public void setOnClickEmptyCellListener(TimeOfDayLayout.OnEmptyCellClickListener listener) {
        timeOfDayLayout.setOnClickEmptyCellListener(listener);
    }

    /**
     * Receives each new cell height during a pinch, after the view has applied it.
     */
    public interface CellHeightListener {
        void onCellHeightChanged(int cellHeight);
    }

    public void setOnScaleListener(CellHeightListener listener) {
        scaleListener = listener;
    }

    // Checks that the params fall within the visible columns
    public boolean isValidTimeOfDayParams(TimeOfDayLayout.ScheduleLayoutParams params) {
        return params.column >= 0 && params.column < getNumCols();
    }

    // Checks that the column range is ordered and within the visible columns
    public boolean isValidAllDayParams(AllDayLayout.ColumnParams params) {
        final int numCols = getNumCols();
        // With 7 columns, 2..2 is valid for a one-day event, while 5..3 and 6..7 are not.
        return params.startColumn >= 0 && params.startColumn < numCols &&
            params.endColumn >= 0 && params.endColumn < numCols &&
            params.startColumn <= params.endColumn;
    }

    public void addGridView(View child, GridLayout.CellParams params) {
        schedOverlayLayout.addView(child, params);
    }

    public void addTimeOfDayView(View child, TimeOfDayLayout.ScheduleLayoutParams params) {
        timeOfDayLayout.addView(child, params);
    }

    // Note that this marks the all-day layout dirty, and a new layout pass is requested
    public void addAllDayView(View child, AllDayLayout.ColumnParams params) {
        allDayLayout.addView(child, params);
        allDayLayoutDirty = true;
        requestLayout();
    }

    /**
     * Derives the pin text, the pin's time of day and the today column from the current calendar.
     * col only counts when the day is visible: with first day 2,460,000 and today 2,460,002, the
     * pin goes to column 2.
     */
    private void updateDateDisplay() {
        Context context = getContext();
        TimeZone timezone = UserTimezone.getCurrentOrCreate(context).getTimeZone();
        // The timezone is read again on every update, so a changed user timezone applies on the
        // next tick.
        currentCalendar.setTimeZone(timezone);
        final long currentTimeMillis = currentCalendar.getTimeInMillis();
        final int currentJulianDay = getCurrentJulianDay();
        final int col = currentJulianDay - firstJulianDay;
        timePinOverlay.setText(CalendarUtils2.formatDateRange(context,
            currentTimeMillis, currentTimeMillis, 1));
        timePinOverlay.setTimeOfDay(ScheduleUtils.toMillisOfDay(currentCalendar));
        // When today is outside the range, the pin is hidden and the today column is set to -1.
        if (isJulianDayVisible(currentJulianDay)) {
            timePinOverlay.setCurrentCol(col);
            timeOfDayBackground.setTodayColumn(col);
            // Inside the range, the pin still honours setTimePinVisible.
            timePinOverlay
                .setVisibility(timePinVisible ? View.VISIBLE : View.GONE);
        } else {
            timePinOverlay.setVisibility(View.GONE);
            timeOfDayBackground.setTodayColumn(-1);
        }
        // Redraws the background, since the today column may have moved.
        timeOfDayBackground.invalidateSelf();
    }

    public int getCurrentJulianDay() {
        return ScheduleUtils.toJulianDay(currentCalendar);
    }

    /**
     * Returns the pin's instant, not the date target.
     */
    public long getTimeInMillis() { return currentCalendar.getTimeInMillis(); }

    /**
     * CurrentTimeUpdater calls this every minute. Crossing midnight moves the today column,
     * because the Julian day is recomputed.
     */
    public void setCurrentTimeMillis(long currentTime) {
        currentCalendar.setTimeInMillis(currentTime);
        updateDateDisplay();
    }

    public long getDateTargetInMillis() {
        return dateTarget.getTimeInMillis();
    }

    public void setDateTarget(long dateTargetMillis) {
        // Any instant within a day selects that whole day as column 0. The Julian day is taken in
        // dateTarget's timezone, which is fixed at construction.
        dateTarget.setTimeInMillis(dateTargetMillis);

        // Move the background by columns
        timeOfDayBackground.setDateTarget(dateTargetMillis);

        firstJulianDay = ScheduleUtils.toJulianDay(dateTarget);
        // The pin is placed again, since its column is relative to the new first day.
        updateDateDisplay();
    }

    public int getFirstJulianDay() {
        return firstJulianDay;
    }

    public boolean isJulianDayVisible(int julianDay) {
        // The range is half-open: with firstJulianDay 100 and 3 columns, days 100 to 102 are
        // visible and 103 is not.
        return firstJulianDay <= julianDay && julianDay < firstJulianDay + getNumCols();
    }

    // Updates the all day layout and the expander.
    // Returns 0 if there are no all-day events, 1 if all of them fit and 2 if some are hidden.
    private int computeAllDayLayout() {
        AllDayLayout allDayLayout = this.allDayLayout;
        // Children are laid out first, so the layer count and column usage are current.
        allDayLayout.layoutIfNeeded();
        int numLayers = allDayLayout.getNumLayersNeeded();

        Context context = getContext();
        final Resources res = context.getResources();
        // The height of a single layer
        final int layerHeight = res.getDimensionPixelSize(R.dimen.all_day_cell_default_height);

        // Layers that fit under the collapsed cap, rounded to the nearest: a 100 px cap with 32 px
        // layers gives round(3.125) = 3.
        final int maxLayers = (int)Math.round((float)maxUnexpandedAllDayHeight / (float)layerHeight);
        numLayers = Math.min(numLayers, maxLayers);

        final int numCols = getNumCols();
        // Per-column counts handed to the expander as its more-count. The list is read at indices
        // 0 to numCols - 1, so it must hold that many entries.
        List<Integer> columnUsage = allDayLayout.getColumnUsage(maxLayers);
        AllDayExpander allDayExpander = this.allDayExpander;
        // Status starts at 1 when at least one layer shows. Any positive column count raises it to
        // 2, even when numLayers is 0.
        int status = numLayers > 0 ? 1 : 0;
        for (int col = 0; col < numCols; col++) {
            int count = columnUsage.get(col);
            if (count > 0) {
                allDayExpander.setMoreCount(col, count);
                status = 2;
            } else {
                allDayExpander.setMoreCount(col, 0);
            }
        }
        return status;
    }

    // This both updates and lays out the all day layout as needed
    private void updateAllDayVisibility() {
        final int status = computeAllDayLayout();
        // Only the multi-layer case keeps allDayExpanded as it was; the other cases collapse it.
        switch (status) {
        case 2: // multi-layer
            allDayContent.setVisibility(VISIBLE);
            allDayContent.requestLayout();
            break;
        case 1: // single-layer
            allDayContent.setVisibility(VISIBLE);
            allDayContent.requestLayout();
            allDayExpanded = false;
            break;
        // Default falls into case 0, so an unexpected status hides the strip.
        default:
        case 0: // no events
            allDayContent.setVisibility(GONE);
            allDayExpanded = false;
            break;
        }

        // Expanded: the expander is hidden, the larger cap applies and the strip scrolls
        // internally.
        if (allDayExpanded) {
            allDayExpander.setVisibility(GONE);

            allDayScrollView.setMaxHeight(maxExpandedAllDayHeight);
            allDayScrollView.setVerticalScrollBarEnabled(true);
            allDayScrollView.setTouchScrollingEnabled(true);
        } else {
            // Collapsed: the expander shows only when some events are hidden, and scrolling is
            // turned off and reset to the top.
            if (status == 2) {
                allDayExpander.setVisibility(VISIBLE);
            } else {
                allDayExpander.setVisibility(GONE);
            }
            allDayScrollView.setMaxHeight(maxUnexpandedAllDayHeight);
            allDayScrollView.setVerticalScrollBarEnabled(false);
            allDayScrollView.setTouchScrollingEnabled(false);
            allDayScrollView.scrollTo(0, 0);
        }
    }

    public void addOnScrollChangedListener(ViewTreeObserver.OnScrollChangedListener l) {
        // The listener is added to the scroller's ViewTreeObserver, which fires on scroll changes
        // anywhere in that view tree.
        timeOfDayScroller.getViewTreeObserver().addOnScrollChangedListener(l);
    }

    public void setMaxUnexpandedAllDayHeight(int maxUnexpandedAllDayHeight) {
        // Nothing is recomputed here. The dirty flag defers the work to the next onMeasure.
        this.maxUnexpandedAllDayHeight = maxUnexpandedAllDayHeight;
        allDayLayoutDirty = true;
        requestLayout();
    }

    public int getMaxUnexpandedAllDayHeight() {
        return maxUnexpandedAllDayHeight;
    }

    public void setMaxExpandedAllDayHeight(int maxExpandedAllDayHeight) {
        this.maxExpandedAllDayHeight = maxExpandedAllDayHeight;
        allDayLayoutDirty = true;
        requestLayout();
    }

    public int getMaxExpandedAllDayHeight() {
        return maxExpandedAllDayHeight;
    }

    public void setAllDayExpanded(boolean expanded) {
        // This is only a request: the next measure resets it to false unless some events are
        // hidden.
        allDayExpanded = expanded;
        allDayLayoutDirty = true;
        requestLayout();
    }

    public boolean getAllDayExpanded() {
        return allDayExpanded;
    }

    /**
     * Moves the time pin to now and posts itself again on the given handler each run. It keeps
     * running until it is removed from that handler.
     */
    public static class CurrentTimeUpdater implements Runnable {
        private ScheduleView scheduleView;
        private GregorianCalendar currentCalendar;
        private Handler mHandler;

        public CurrentTimeUpdater(ScheduleView scheduleView, Handler handler) {
            this.scheduleView = scheduleView;
            // Uses the default timezone; only the seconds field is read from it.
            this.currentCalendar = new GregorianCalendar();
            this.mHandler = handler;
        }

        public void run() {
            long currentTimeMillis = System.currentTimeMillis();
            scheduleView.setCurrentTimeMillis(currentTimeMillis);

            // Reschedule at the start of the next minute
            currentCalendar.setTimeInMillis(currentTimeMillis);
            int second = currentCalendar.get(java.util.Calendar.SECOND);
            // Waits until the next whole minute. At second 45 the delay is (60 - 45) * 1000 =
            // 15,000 ms, and at second 0 it is a full 60,000 ms.
            mHandler.postDelayed(this, (60 - second) * 1000);
        }
    }

    public void setTimePinVisible(boolean timePinVisible) {
        this.timePinVisible = timePinVisible;
        // Updating the visibility implicitly
        timePinOverlay.setVisibility(this.timePinVisible && isJulianDayVisible(getCurrentJulianDay())
            ? View.VISIBLE : View.GONE);
    }

    /**
     * Fires on removal as well as addition, so removeAllAllDayViews and removeViewFromAll also
     * trigger a recompute of the strip.
     */
    private class HierarchyChangeForwarder implements ViewGroup.OnHierarchyChangeListener {
        @Override
        public void onChildViewAdded(View parent, View child) {
            allDayLayoutDirty = true;
            requestLayout();
            if (allDayHierarchyListener != null) {
                allDayHierarchyListener.onChildViewAdded(parent, child);
            }
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
            allDayLayoutDirty = true;
            requestLayout();
            if (allDayHierarchyListener != null) {
                allDayHierarchyListener.onChildViewRemoved(parent, child);
            }
        }
    }
    /**
     * Shared by the left header region and the expander, so tapping either one toggles expansion.
     */
    private class AllDayToggleClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            setAllDayExpanded(!getAllDayExpanded());
        }
    }

    /**
     * Sets both left header widths and the pin's margin together. Being private, it is only called
     * during construction.
     */
    private void setLeftMargin(int leftMargin) {
        final int size = leftMargin;
        this.leftMargin = leftMargin;
        timePinOverlay.setLeftMargin(leftMargin);
        allDayLeftHeaderRegion.getLayoutParams().width = size;
        hourHeaderRegion.getLayoutParams().width = size;
        allDayLeftHeaderRegion.requestLayout();
        hourHeaderRegion.requestLayout();
    }

    public void setGridWidth(int gridWidth) {
        allDayBackground.getPaint().setStrokeWidth(gridWidth);
        timeOfDayBackground.getPaint().setStrokeWidth(gridWidth);
    }

    public void setGridLineColor(int color) {
        allDayBackground.getPaint().setColor(color);
        timeOfDayBackground.getPaint().setColor(color);
    }

    /**
     * Every part that divides the width into columns gets the count. getNumCols reads it back from
     * the hourly layout alone, so all parts must stay in step.
     */
    public void setNumCols(int numCols) {
        allDayLayout.setNumCols(numCols);
        schedOverlayLayout.setNumCols(numCols);
        allDayExpander.setNumCols(numCols);
        timeOfDayLayout.setNumCols(numCols);
        allDayBackground.setNumCols(numCols);
        timeOfDayBackground.setNumCols(numCols);
        timePinOverlay.setNumCols(numCols);
    }

    public void setOffARGB(int offArgb) {
        timeOfDayBackground.setOffARGB(offArgb);
    }

    public void setTodayARGB(int todayArgb) {
        timeOfDayBackground.setTodayARGB(todayArgb);
    }

    /**
     * onMeasure divides by this value, so it must be positive by the first measure.
     */
    public int getNumCols() {
        return timeOfDayLayout.getNumCols();
    }

    public void setAllDayCellHeight(int height) {
        allDayLayout.setCellHeight(height);
    }

    public void setMinPinchHeight(int minPinchHeight) {
        this.minPinchHeight = minPinchHeight;
    }

    public void setMaxPinchHeight(int maxPinchHeight) {
        this.maxPinchHeight = maxPinchHeight;
    }

    /**
     * Height of one hour row. The grid, overlay, hour header, background and pin share it, so
     * their rows line up.
     */
    public void setCellHeight(int height) {
        timeOfDayLayout.setCellHeight(height);
        schedOverlayLayout.setCellHeight(height);
        hourHeader.setCellHeight(height);
        timeOfDayBackground.setCellHeight(height);
        timePinOverlay.setCellHeight(height);
    }

    public int getCellHeight() { return timeOfDayLayout.getCellHeight(); }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - leftMargin; // subtract left margin from measured width

        // Just-in-time updating of the all-day layout and the expander
        if (allDayLayoutDirty) {
            updateAllDayVisibility();
            allDayLayoutDirty = false;
        }

        // Integer division: 1000 px over 7 columns gives 142 px each and leaves 6 px. The floor of
        // 1 keeps widths positive when the space is narrower than the column count.
        setCellWidth(Math.max(1, width / getNumCols())); // set all cell widths - might not be exact since can't divide evenly

        // Cell widths are set before the children are measured.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * onMeasure calls this on every pass, so a width set from outside lasts only until the next
     * measure.
     */
    public void setCellWidth(int cellWidth) {
        allDayLayout.setCellWidth(cellWidth);
        allDayExpander.setCellWidth(cellWidth);
        timeOfDayLayout.setCellWidth(cellWidth);
        schedOverlayLayout.setCellWidth(cellWidth);
        allDayBackground.setCellWidth(cellWidth);
        timeOfDayBackground.setCellWidth(cellWidth);
        timePinOverlay.setCellWidth(cellWidth);
    }

    public void removeAllTimeOfDayViews() {
        timeOfDayLayout.removeAllViews();
    }

    public void removeAllAllDayViews() {
        allDayLayout.removeAllViews();
    }

    public void removeAllGridViews() {
        schedOverlayLayout.removeAllViews();
    }

    /** Removes the event tiles of the all-day strip and of the hours grid. */
    public void clearEventTiles() {
        removeAllTimeOfDayViews();
        removeAllAllDayViews();
    }

    /**
     * Unlike clearEventTiles, this also clears the overlay grid.
     */
    public void removeAllScheduleViews() {
        removeAllTimeOfDayViews();
        removeAllAllDayViews();
        removeAllGridViews();
    }

    public void removeViewFromAll(View view) {
        // Removing a view from a parent that does not hold it does nothing, so callers need not
        // know which layout holds the view.
        timeOfDayLayout.removeView(view);
        allDayLayout.removeView(view);
        schedOverlayLayout.removeView(view);
    }

    public void scrollTimeOfDayTo(int y, boolean immediate) {
        if (immediate) {
            timeOfDayScroller.scrollTo(0, y);
        } else {
            timeOfDayScroller.smoothScrollTo(0, y);
        }
    }

    public int getTimeOfDayScrollY() {
        return timeOfDayScroller.getScrollY();
    }

    public long getScrolledTimeMillis() {
        // Converts the scroll offset into a time of day. With 60 px cells, a scroll of 450 px
        // gives 450 * 3,600,000 / 60 = 27,000,000 ms, which is 7:30. HOUR_IN_MILLIS is a long, so
        // the product is computed in long arithmetic.
        return (getTimeOfDayScrollY() * DateUtils.HOUR_IN_MILLIS) / getCellHeight();
    }


    /**
     * Scales the hour height by the ratio of the current vertical finger span to the span at the
     * start. It then adjusts the scroll so the content point under the focus stays in place.
     */
    private class PinchZoomListener
        implements ScaleGestureDetector.OnScaleGestureListener, View.OnGenericMotionListener, View.OnTouchListener {
        /**
         * Captured in onScaleBegin. startFocusY is in content coordinates: scroll offset plus
         * focus.
         */
        private float startSpanY;
        private float startCellHeight;
        private float startFocusY;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float topSpan = Math.abs(detector.getCurrentSpanY());
            // Clamp the span
            float span = Math.max(1, startSpanY);
            // Example: starting at 60 px with a 200 px span, a 300 px span gives 60 * 300 / 200 =
            // 90 px before the clamp to the pinch bounds.
            int newCellHeight = (int)(startCellHeight * topSpan / span);
            newCellHeight = Math.min(maxPinchHeight, Math.max(minPinchHeight, newCellHeight));

            // Keeps the focused content point under the fingers. With startFocusY 600 at 60 px,
            // zooming to 90 px places it at 900, so the scroll becomes 900 minus the current focus
            // Y.
            float newFocusY = ((startFocusY * newCellHeight) / startCellHeight) - detector.getFocusY();
            timeOfDayScroller.setScrollY((int) newFocusY);
            setCellHeight(newCellHeight);
            if (scaleListener != null) {
                scaleListener.onCellHeightChanged(newCellHeight);
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            startSpanY = Math.abs(detector.getCurrentSpanY());
            // At least 1, so onScale never divides by zero.
            startCellHeight = Math.max(1, getCellHeight());

            startFocusY = timeOfDayScroller.getScrollY() + detector.getFocusY();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            CalendarController controller
                = CalendarController.getInstance(ScheduleView.this.getContext());
            Map<String, Object> reportFields;
            boolean zoomedOut;
            float currentSpanY;

            reportFields = new HashMap<String, Object>();
            currentSpanY = Math.abs(detector.getCurrentSpanY());
            reportFields.put("previousSpanY", this.startSpanY);
            reportFields.put("currentSpanY", currentSpanY);
            zoomedOut = (currentSpanY < this.startSpanY);
            reportFields.put("zoomed", zoomedOut ? "out" : "in");
            TelemetryUtils.reportEventWithFields(
                TelemetryUtils.TelemetryCategory.SETTING,
                TelemetryUtils.TelemetryAction.ZOOMED,
                reportFields,
                TelemetryUtils.TelemetryView.fromCode(controller.getViewType()));
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            scaleDetector.onTouchEvent(event);
            // Returns false so the scroller still handles the event itself.
            return false;
        }
        @Override
        public boolean onGenericMotion(View v, MotionEvent event) {
            // Only touchpad generic motion reaches the detector; other generic motion is left
            // unhandled.
            if (event.isFromSource(InputDevice.SOURCE_TOUCHPAD)) {
                return onTouch(v, event);
            }
            return false;
        }
    }
}
