/*
 * Exercises the older month list: a RecyclerView fed by MonthAdapter with a linear layout manager
 * attached through the adapter. showMonth scrolls to a month, lays out a 1080 by 1920 screen and
 * takes the first child as that month's grid. The tests check that today is marked in the current
 * month, that tapping a day toggles its agenda, and that the agenda's event tile starts the event
 * screen with its id, title and start time. They also reach months far from today, including 1969,
 * and check that picking another day leaves only that day selected.
 */
package com.garrobex.calendar.ui.month;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.calendar.ui.agenda.AgendaEventTile;
import com.garrobex.calendar.ui.viewevent.ViewEventActivity;

import com.garrobex.calendar.ui.oldmonth.MonthAdapter;
import com.garrobex.calendar.ui.oldmonth.MonthGridLayout;
import com.garrobex.calendar.ui.oldmonth.dayofmonth.DayOfMonthView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** The older month list (view 9): one grid per month, today marked, a tapped day opens its agenda. */
@RunWith(RobolectricTestRunner.class)
public class OldMonthTest {

    private Activity activity;
    private RecyclerView list;
    private MonthAdapter adapter;

    private long calendarId;

    @Before
    public void setUp() {
        calendarId = MonthTestSupport.setUpStore();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new RecyclerView(activity);
        adapter = new MonthAdapter(activity, null);
        list.setAdapter(adapter);
        adapter.attachLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
    }

    /**
     * clear() resets every field, so the result is midnight on the 1st of the given month in the
     * default zone.
     */
    private static GregorianCalendar month(int year, int month) {
        final GregorianCalendar c = new GregorianCalendar();
        c.clear();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        return c;
    }

    /** Scrolls the list to the month and lays it out: the month's grid is the first row. */
    private MonthGridLayout showMonth(int year, int monthOfYear) {
        adapter.scrollToDate(list, month(year, monthOfYear));
        MonthTestSupport.layout(list, 1080, 1920);
        // Relies on the scrolled-to month being laid out as the list's first child.
        return (MonthGridLayout) list.getChildAt(0);
    }

    /**
     * Searches the view tree depth first and returns the first AgendaEventTile found, or null if
     * there is none.
     */
    private static AgendaEventTile findTile(View view) {
        if (view instanceof AgendaEventTile) {
            return (AgendaEventTile) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final AgendaEventTile tile = findTile(((ViewGroup) view).getChildAt(i));
                if (tile != null) {
                    return tile;
                }
            }
        }
        return null;
    }

    @Test
    public void todaysMonthShowsTodayAndATappedDayOpensItsAgendaWhoseEventOpensOnTap() throws Exception {
        final GregorianCalendar now = new GregorianCalendar();
        // 09:00 today in the default zone, one hour long, so the event falls on today's agenda.
        final GregorianCalendar nine = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                now.get(Calendar.DATE), 9, 0);
        final long eventId = MonthTestSupport.addEvent(calendarId, "Standup", nine.getTimeInMillis(),
                nine.getTimeInMillis() + 3600000L, false);
        final MonthGridLayout grid = showMonth(now.get(Calendar.YEAR), now.get(Calendar.MONTH));
        assertEquals(now.get(Calendar.YEAR), grid.getYear());
        assertEquals(now.get(Calendar.MONTH), grid.getMonth());
        final DayOfMonthView today = (DayOfMonthView) grid.getTodayView();
        assertNotNull(today);
        assertEquals(now.get(Calendar.DATE), today.getDayNumber());

        assertFalse(grid.isAgendaShown());
        // Pending service and looper work is run before the tap, so the data loader is bound when
        // the agenda opens.
        MonthTestSupport.idle();
        adapter.onClick(today);
        assertTrue(today.isSelected());
        assertTrue(grid.isAgendaShown());

        // The day's event, loaded through the data loader, opens the event screen when tapped.
        final AgendaEventTile tile = findTile(grid);
        assertNotNull(tile);
        tile.performClick();
        // The tile's tap is checked through the next started activity: its component, the event
        // URI built from the inserted id, the title extra and the begin time.
        final Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewEventActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), opened.getData());
        assertEquals("Standup", opened.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(nine.getTimeInMillis(), opened.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

        // A second tap on the same day closes the agenda again.
        adapter.onClick(today);
        assertFalse(grid.isAgendaShown());
    }

    @Test
    public void aMonthOutsideTheWindowIsReachedAndEveryOtherMonthIsPastOrFuture() {
        final MonthGridLayout grid = showMonth(2001, Calendar.FEBRUARY);
        assertEquals(2001, grid.getYear());
        assertEquals(Calendar.FEBRUARY, grid.getMonth());
        // February 2001 is not the current month, so it has no today view.
        assertEquals(null, grid.getTodayView());
        assertNotNull(grid.selectDay(28));
        // 2001 is not a leap year, so February stops at 28 and selectDay(29) returns null.
        assertEquals(null, grid.selectDay(29));
    }

    @Test
    public void aMonthBeforeTheListsFirstYearIsAddedAndShown() {
        // Scrolling to a month before the list's first year still produces that month's grid.
        final MonthGridLayout grid = showMonth(1969, Calendar.JUNE);
        assertEquals(1969, grid.getYear());
        assertEquals(Calendar.JUNE, grid.getMonth());
    }

    @Test
    public void pickingADayInAnotherRowMovesTheAgendaAndLeavesOnlyThatDaySelected() {
        final MonthGridLayout grid = showMonth(2001, Calendar.FEBRUARY);
        final DayOfMonthView first = grid.selectDay(1);
        assertTrue(first.isSelected());
        assertTrue(grid.isAgendaShown());

        final DayOfMonthView last = grid.selectDay(28);
        assertTrue(last.isSelected());
        assertTrue(grid.isAgendaShown());
        // The 1st and the 28th are 27 days apart, so they always sit in different rows. Selecting
        // the 28th keeps the agenda shown and clears the 1st.
        assertFalse(first.isSelected());
    }
}
