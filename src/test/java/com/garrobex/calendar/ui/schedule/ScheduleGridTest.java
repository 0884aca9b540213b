/*
 * Robolectric tests for the timed grid, the all-day strip, their tile pools and the week page that
 * combines them. Helpers build a `TimeOfDayLayout` or `AllDayLayout` with 100 px columns and 60 px
 * hour rows or 40 px layers. They take tiles from a pool, fill in the tiles' own layout params and
 * add them. The layout helper then measures without limits and lays out at the measured size, and
 * the tests assert pixel edges. At 60 px per hour a minute is one pixel, so 09:00 lands at 540 and
 * a full day is 1440 px.
 */
package com.garrobex.calendar.ui.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.garrobex.calendar.ui.ExpandableScrollView;
import com.garrobex.calendar.ui.schedule.tiles.AllDayTileCreator;
import com.garrobex.calendar.ui.schedule.tiles.ScheduleUtils;
import com.garrobex.calendar.ui.schedule.tiles.TimeOfDayTileCreator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The hours grid and the all-day strip of the day, week and work-week panes. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleGridTest {

    /**
     * Tile start and end times are milliseconds from the start of the day, for example 9 * `HOUR`
     * for 09:00.
     */
    private static final long HOUR = 3600000L;

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private TimeOfDayLayout grid(int cols) {
        // With 100 px cells, each column starts at `col` × 100; with 60 px hours, each hour starts
        // at `hour` × 60.
        TimeOfDayLayout grid = new TimeOfDayLayout(activity);
        grid.setNumCols(cols);
        grid.setCellWidth(100);
        grid.setCellHeight(60);
        return grid;
    }

    private EventTileView timedTile(TimeOfDayTileCreator pool, TimeOfDayLayout grid, int col, long start, long end) {
        EventTileView tile = pool.acquire();
        // The pool hands out tiles whose params are already `ScheduleLayoutParams`; the cast and
        // field writes depend on that.
        TimeOfDayLayout.ScheduleLayoutParams lp = (TimeOfDayLayout.ScheduleLayoutParams) tile.getLayoutParams();
        lp.column = col;
        lp.startTime = start;
        lp.endTime = end;
        grid.addView(tile, lp);
        return tile;
    }

    private static void layout(View view) {
        // Measuring `UNSPECIFIED` lets the layout size itself from its column count and cell
        // sizes.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    @Test
    public void instancesSitAtTheirTimesAndOverlapsShareTheColumn() {
        TimeOfDayTileCreator pool = new TimeOfDayTileCreator(activity, 8);
        TimeOfDayLayout grid = grid(2);
        EventTileView nine = timedTile(pool, grid, 0, 9 * HOUR, 10 * HOUR);
        EventTileView halfPastNine = timedTile(pool, grid, 0, 9 * HOUR + HOUR / 2, 11 * HOUR);
        EventTileView afternoon = timedTile(pool, grid, 1, 14 * HOUR, 15 * HOUR);
        layout(grid);

        // Two columns of 100 px, and 24 hours of 60 px.
        assertEquals(200, grid.getMeasuredWidth());
        assertEquals(24 * 60, grid.getMeasuredHeight());
        // 09:00 at 540 px; the overlapping 09:30 event takes the right half of the same day and
        // ends a pixel above 11:00.
        assertEquals(540, nine.getTop());
        // Two overlapping tiles split the 100 px column in halves: the left tile ends at 49 and
        // the right one starts at 50.
        assertEquals(0, nine.getLeft());
        assertEquals(49, nine.getRight());
        assertEquals(570, halfPastNine.getTop());
        assertEquals(50, halfPastNine.getLeft());
        assertEquals(658, halfPastNine.getBottom());
        // Alone in its day, the 14:00 event has the whole column.
        assertEquals(840, afternoon.getTop());
        assertEquals(100, afternoon.getLeft());
        assertEquals(99, afternoon.getWidth());
    }

    @Test
    public void eventsThatTouchCountAsOverlappingAndLaterOnesReuseColumns() {
        TimeOfDayTileCreator pool = new TimeOfDayTileCreator(activity, 8);
        TimeOfDayLayout grid = grid(1);
        // 09-10 and 10-11 touch only through the exclusive end, so they do not overlap.
        EventTileView a = timedTile(pool, grid, 0, 9 * HOUR, 10 * HOUR);
        EventTileView b = timedTile(pool, grid, 0, 10 * HOUR, 11 * HOUR);
        // Two events starting together: the longer one comes first.
        EventTileView shortOne = timedTile(pool, grid, 0, 13 * HOUR, 13 * HOUR + HOUR / 2);
        EventTileView longOne = timedTile(pool, grid, 0, 13 * HOUR, 15 * HOUR);
        layout(grid);

        // A width of 99 is a full column, so neither of the back-to-back events was narrowed by
        // the other.
        assertEquals(99, a.getWidth());
        assertEquals(99, b.getWidth());
        // Both start at 13:00; the two-hour event takes the left half and the half-hour one the
        // right half.
        assertEquals(0, longOne.getLeft());
        assertEquals(50, shortOne.getLeft());
    }

    @Test
    public void allDayEventsStackInLayersAcrossTheirDays() {
        AllDayTileCreator pool = new AllDayTileCreator(activity, 8);
        AllDayLayout strip = weekStrip();
        EventTileView trip = allDay(pool, strip, 1, 3);
        EventTileView holiday = allDay(pool, strip, 2, 2);
        EventTileView later = allDay(pool, strip, 5, 6);
        layout(strip);

        // The trip (columns 1 to 3) and the holiday (column 2) overlap, so the strip needs two
        // layers and 2 × 40 = 80 px. The later event (columns 5 to 6) fits back into layer 0.
        assertEquals(2, strip.getNumLayersNeeded());
        assertEquals(80, strip.getMeasuredHeight());
        assertEquals(100, trip.getLeft());
        // `endColumn` is inclusive: columns 1 to 3 span 100 to 399, one pixel short of column 4 at
        // 400.
        assertEquals(399, trip.getRight());
        assertEquals(0, trip.getTop());
        assertEquals(40, holiday.getTop());
        assertEquals(0, later.getTop());
        // Per-column counts for layer 1: only column 2, the holiday's, is in use there.
        List<Integer> secondLayer = strip.getColumnUsage(1);
        assertEquals(Integer.valueOf(1), secondLayer.get(2));
        assertEquals(Integer.valueOf(0), secondLayer.get(3));
    }

    @Test
    public void theAllDayScrollerKeepsToItsMaxHeightAndToTheHeightItIsGiven() {
        AllDayTileCreator pool = new AllDayTileCreator(activity, 8);
        AllDayLayout strip = weekStrip();
        allDay(pool, strip, 1, 3);
        allDay(pool, strip, 2, 2);
        ExpandableScrollView scroller = new ExpandableScrollView(activity);
        scroller.addView(strip);
        // Two layers need 80 px, but the scroller is capped at 60.
        scroller.setMaxHeight(60);

        scroller.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
        // It takes the smaller of its cap and the height it is given: 60 against a 500 bound, then
        // 50 against a 50 bound.
        assertEquals(60, scroller.getMeasuredHeight());
        scroller.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.AT_MOST));
        assertEquals(50, scroller.getMeasuredHeight());
    }

    /** An all-day strip of seven 100 px columns with 40 px layers. */
    private AllDayLayout weekStrip() {
        AllDayLayout strip = new AllDayLayout(activity);
        strip.setNumCols(7);
        strip.setCellWidth(100);
        strip.setCellHeight(40);
        return strip;
    }

    private EventTileView allDay(AllDayTileCreator pool, AllDayLayout strip, int startCol, int endCol) {
        // The all-day pool hands out tiles with `ColumnParams`, which carry a start and an end
        // column.
        EventTileView tile = pool.acquire();
        AllDayLayout.ColumnParams lp = (AllDayLayout.ColumnParams) tile.getLayoutParams();
        lp.startColumn = startCol;
        lp.endColumn = endCol;
        strip.addView(tile, lp);
        return tile;
    }

    @Test
    public void tappingATileReachesItsListenerAndAnEmptyCellReportsDayAndHour() {
        TimeOfDayTileCreator pool = new TimeOfDayTileCreator(activity, 8);
        TimeOfDayLayout grid = grid(3);
        EventTileView tile = timedTile(pool, grid, 0, 9 * HOUR, 10 * HOUR);
        final List<Object> opened = new ArrayList<>();
        // Whatever is stored with `setToken` is what the click listener reads back from the tile.
        tile.setToken("event 7");
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                opened.add(((EventTileView) v).getToken());
            }
        });
        final List<int[]> cells = new ArrayList<>();
        grid.setOnClickEmptyCellListener(new TimeOfDayLayout.OnEmptyCellClickListener() {
            @Override
            public void onCellClick(int col, int hour) {
                cells.add(new int[] {col, hour});
            }
        });
        layout(grid);

        // The tile's touch sink forwards the tap to the tile.
        tile.findViewById(com.garrobex.calendar.R.id.touchEventSink).performClick();
        assertEquals(1, opened.size());
        assertEquals("event 7", opened.get(0));

        // A release on day 2 at 15:30 reports column 2, hour 15; one outside the grid nothing.
        touch(grid, 250, 15 * 60 + 30);
        touch(grid, 250, 24 * 60 + 10);
        // x 250 is column 250 / 100 = 2 and y 930 is hour 930 / 60 = 15. The second touch at y
        // 1450 is below the 1440 px day, so only one cell is reported.
        assertEquals(1, cells.size());
        assertEquals(2, cells.get(0)[0]);
        assertEquals(15, cells.get(0)[1]);
    }

    private static void touch(View view, float x, float y) {
        // Down and up are fed straight to `onTouchEvent` 50 ms apart, skipping dispatch, and are
        // recycled afterwards.
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.onTouchEvent(down);
        view.onTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    @Test
    public void aWeekPagePutsEachEventInItsDayColumnAndTheStripAndRejectsOtherWeeks() {
        FullWeekLayout page = new FullWeekLayout(activity);
        ScheduleView week = page.getSchedule();
        assertEquals(7, week.getNumCols());
        // Targeting now makes the page show the current week; `first` is the Julian day of its
        // first column.
        week.setDateTarget(System.currentTimeMillis());
        int first = week.getFirstJulianDay();
        week.setCellHeight(60);

        // Wednesday 10:00-11:30, as AbstractScheduleFragment.addEvent places a timed instance.
        TimeOfDayTileCreator timed = new TimeOfDayTileCreator(activity, 8);
        EventTileView meeting = timed.acquire();
        TimeOfDayLayout.ScheduleLayoutParams lp = (TimeOfDayLayout.ScheduleLayoutParams) meeting.getLayoutParams();
        // Start and end day are both `first` + 2, so the tile goes in column 2; 600 and 690 match
        // 10:00 and 11:30 and place the top at 600 px.
        ScheduleUtils.initTimeOfDayLayout(week, lp, 0, 1L, first + 2, first + 2, 600, 690);
        assertTrue(week.isValidTimeOfDayParams(lp));
        week.addTimeOfDayView(meeting, lp);
        // An all-day event from the day before the page to its second day is clipped to 0-1.
        AllDayTileCreator allDay = new AllDayTileCreator(activity, 8);
        EventTileView trip = allDay.acquire();
        AllDayLayout.ColumnParams cp = (AllDayLayout.ColumnParams) trip.getLayoutParams();
        // The range starts a day before the page (`first` − 1) and ends at `first` + 1, so it is
        // clipped to columns 0 and 1.
        ScheduleUtils.initAllDayLayout(week, cp, 2L, first - 1, first + 1);
        assertTrue(week.isValidAllDayParams(cp));
        week.addAllDayView(trip, cp);
        // An event of the next week is rejected.
        EventTileView later = timed.acquire();
        TimeOfDayLayout.ScheduleLayoutParams out = (TimeOfDayLayout.ScheduleLayoutParams) later.getLayoutParams();
        // `first` + 9 falls in the following week, so the params are invalid and the tile is never
        // added.
        ScheduleUtils.initTimeOfDayLayout(week, out, 0, 3L, first + 9, first + 9, 600, 660);
        assertFalse(week.isValidTimeOfDayParams(out));

        // Adding the left margin to 7 × 100 leaves each day column exactly 100 px wide, so the
        // asserted left of 200 is column 2 × 100.
        week.measure(View.MeasureSpec.makeMeasureSpec(7 * 100 + activity.getResources()
                        .getDimensionPixelSize(com.garrobex.calendar.R.dimen.schedule_left_margin), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        week.layout(0, 0, week.getMeasuredWidth(), 1200);

        assertEquals(2 * 100, meeting.getLeft());
        assertEquals(600, meeting.getTop());
        assertEquals(688, meeting.getBottom());
        assertEquals(0, trip.getLeft());
        // Clipped to columns 0 and 1, the strip tile spans 0 to 199.
        assertEquals(199, trip.getRight());
    }

    @Test
    public void tilesReturnToTheirPoolAndAreReused() {
        TimeOfDayTileCreator pool = new TimeOfDayTileCreator(activity, 2);
        // The same instance comes back after release, already detached from any parent.
        EventTileView first = pool.acquire();
        assertTrue(pool.release(first));
        EventTileView again = pool.acquire();
        assertEquals(first, again);
        assertNull(again.getParent());
    }
}
