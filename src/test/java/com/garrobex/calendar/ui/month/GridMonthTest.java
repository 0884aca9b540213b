/*
 * Drives the month grid as the home screen hosts it: a RecyclerView with the grid week layout
 * manager and week adapter, laid out at 1080 by 1800. showMonthOf centres a date's month and lays
 * the grid out again. page collects the week rows whose left edge equals a given offset, so
 * page(0) is the month shown and page(WIDTH) and page(-WIDTH) are its neighbours. The tests check
 * the pivot month, the six-row page, that rows follow each other week by week, repivoting when
 * another month is centred, and that taps move the selection within a row.
 */
package com.garrobex.calendar.ui.month;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.HomeActivityDeprecated;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.ui.month.grid.GridMonthWeekView;
import com.garrobex.calendar.ui.month.grid.GridWeekAdapter;
import com.garrobex.calendar.ui.month.grid.GridWeekLayoutManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The month grid's pages of week rows in the home screen: the month shown and its neighbours. */
@RunWith(RobolectricTestRunner.class)
public class GridMonthTest {

    /**
     * WIDTH is both the layout width and the horizontal step between pages, so the next month's
     * rows start at x = 1080 and the previous month's at -1080.
     */
    private static final int WIDTH = 1080;
    private static final int HEIGHT = 1800;

    private HomeActivityDeprecated home;
    private RecyclerView grid;
    private GridWeekLayoutManager pages;
    private GridWeekAdapter weeks;
    private DateKey today;

    @Before
    public void setUp() {
        // The store and data loader are set up first, before the home activity that uses them is
        // built.
        MonthTestSupport.setUpStore();
        home = Robolectric.buildActivity(HomeActivityDeprecated.class).create().get();
        // Today is taken in the user's time zone, the same source the tests use below to turn row
        // dates back into calendars.
        today = new DateKey(UserTimezone.newCalendar(home));
        grid = new RecyclerView(home);
        pages = new GridWeekLayoutManager(grid);
        grid.setLayoutManager(pages);
        weeks = new GridWeekAdapter(grid, null);
        grid.setAdapter(weeks);
        home.setContentView(grid);
    }

    /** Centres the month of date, as the grid does for a new position, and lays the pages out. */
    private void showMonthOf(DateKey date) {
        weeks.setDateCentered(date, true);
        MonthTestSupport.layout(grid, WIDTH, HEIGHT);
    }

    /** The week rows of the page at the given horizontal offset, top to bottom. */
    private List<GridMonthWeekView> page(int left) {
        final List<GridMonthWeekView> rows = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            final GridMonthWeekView row = (GridMonthWeekView) grid.getChildAt(i);
            // Only rows that start at the given x and whose top lies inside the visible height are
            // counted. Rows laid out above or below the page are left out.
            if (row.getLeft() == left && row.getTop() >= 0 && row.getTop() < HEIGHT) {
                rows.add(row);
            }
        }
        // Child order need not match screen order, so the rows are sorted by top edge to give them
        // top to bottom.
        rows.sort((a, b) -> Integer.compare(a.getTop(), b.getTop()));
        return rows;
    }

    private static boolean contains(GridMonthWeekView row, DateKey date) {
        // Both ends are inclusive: a row holding dates 3 to 9 contains both 3 and 9.
        return row.getFirstLogicalDate().compareDate(date) <= 0 && row.getLastLogicalDate().compareDate(date) >= 0;
    }

    /**
     * clear() drops the time fields, so the key is the 1st at midnight. Calendar month arithmetic
     * rolls the year: +1 from December gives January of the next year, and -1 from January gives
     * December of the year before.
     */
    private static DateKey firstOfMonth(DateKey date, int months) {
        final Calendar c = Calendar.getInstance();
        c.clear();
        c.set(date.getYear(), date.getMonth(), 1);
        c.add(Calendar.MONTH, months);
        return new DateKey(c);
    }

    @Test
    public void showsTodaysMonthAsWeekRowsWithTheNeighbouringMonthsBesideIt() {
        showMonthOf(today);
        assertEquals(today.getMonth(), pages.getPivotMonth());

        final List<GridMonthWeekView> current = page(0);
        // Six rows are expected, since a 31-day month starting in the last column spills into a
        // sixth week.
        assertEquals(6, current.size());
        assertTrue(contains(current.get(0), firstOfMonth(today, 0)));
        boolean todayShown = false;
        for (GridMonthWeekView row : current) {
            todayShown |= row.getDayView(today) != null;
        }
        assertTrue(todayShown);
        // Consecutive rows follow each other week by week.
        for (int i = 1; i < current.size(); i++) {
            // Each row must start the day after the previous row's last date; for example, a row
            // ending on the 13th is followed by one starting on the 14th.
            final Calendar next = UserTimezone.calendarForDateKey(home, current.get(i - 1).getLastLogicalDate(), true);
            next.add(Calendar.DATE, 1);
            assertEquals(new DateKey(next), current.get(i).getFirstLogicalDate());
        }
        // The next month waits one page to the right, the previous one a page to the left.
        assertTrue(contains(page(WIDTH).get(0), firstOfMonth(today, 1)));
        assertTrue(contains(page(-WIDTH).get(0), firstOfMonth(today, -1)));
    }

    @Test
    public void movingToTheNextAndPreviousMonthRepivotsTheGrid() {
        showMonthOf(today);
        final DateKey next = firstOfMonth(today, 1);
        showMonthOf(next);
        assertEquals(next.getMonth(), pages.getPivotMonth());
        assertTrue(contains(page(0).get(0), next));

        final DateKey previous = firstOfMonth(today, -1);
        showMonthOf(previous);
        assertEquals(previous.getMonth(), pages.getPivotMonth());
        assertTrue(contains(page(0).get(0), previous));
        final AbstractDateView first = page(0).get(0).getDayView(previous);
        assertNotNull(first);
        // The first day of the previous month is not flagged as a different month, which shows the
        // pivot really moved.
        assertTrue(!first.isDifferentMonth());
    }

    @Test
    public void aTappedDayIsPickedAndATapOnAnotherDayOfTheWeekMovesThePick() {
        showMonthOf(today);
        final List<GridMonthWeekView> current = page(0);
        // The third row always lies wholly inside the month. The first row ends by the 7th, so
        // this row starts between the 8th and the 15th and ends by the 21st. Its first two days
        // are therefore real days of the month.
        final GridMonthWeekView row = current.get(2);
        final Calendar day = UserTimezone.calendarForDateKey(home, row.getFirstLogicalDate(), true);
        final AbstractDateView second = row.getDayView(new DateKey(day));
        day.add(Calendar.DATE, 1);
        final AbstractDateView third = row.getDayView(new DateKey(day));

        // The first tap selects a day. The second tap, on the next day of the same row, selects
        // that day and must clear the first.
        second.performClick();
        assertTrue(second.isSelected());
        third.performClick();
        assertTrue(third.isSelected());
        assertTrue(!second.isSelected());
    }
}
