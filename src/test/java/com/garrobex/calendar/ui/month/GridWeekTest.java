/*
 * Tests one grid week row built around today: which day label is drawn in bold, and how many event
 * instances each day reports once the data loader has delivered them. setUp creates the store with
 * one calendar, pivots the row on today and lays it out at 1050 by 300, which gives 150 px per
 * day. Each test inserts events with MonthTestSupport.addEvent before calling loadWeekInstances.
 * That helper watches the row's whole date range and waits until the callback has handed the cache
 * to the row. The counts are read from the day views' content descriptions, which end in ", N
 * event" or ", N events".
 */
package com.garrobex.calendar.ui.month;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Bundle;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.dataloader.DataLoaderConnection;
import com.garrobex.calendar.dataloader.cache.instances.AbstractInstanceCache;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.ui.month.grid.GridCommonData;
import com.garrobex.calendar.ui.month.grid.GridMonthWeekView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.Calendar;

/** A week row of the month grid (view 5) with its days, today and the instances of each day. */
@RunWith(RobolectricTestRunner.class)
public class GridWeekTest {

    /**
     * One hour in milliseconds. Event times are offsets from a day's calendar time, which the
     * tests treat as the start of that day, so 22 * HOUR to 33 * HOUR runs into the next morning.
     */
    private static final long HOUR = 3600000L;

    private Activity activity;
    private GridMonthWeekView week;
    private DateKey today;
    private long calendarId;

    @Before
    public void setUp() {
        calendarId = MonthTestSupport.setUpStore();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        today = new DateKey(UserTimezone.newCalendar(activity));
        week = new GridMonthWeekView(activity, new GridCommonData(activity, (Bundle) null), null, 0, 0);
        week.getData().setMonthPivotDate(today);
        week.getData().setWeekPivotDate(today);
        activity.setContentView(week);
        MonthTestSupport.layout(week, 1050, 300);
    }

    /**
     * Draws the day's decoration into a bitmap and returns the typeface of the first drawn text
     * equal to the day number, for example "7" on the 7th. If no such text was drawn, the test
     * fails.
     */
    private static Typeface labelTypeface(AbstractDateView day) {
        final Canvas canvas = new Canvas(Bitmap.createBitmap(150, 300, Bitmap.Config.ARGB_8888));
        day.decorationView.draw(canvas);
        final ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            if (String.valueOf(day.getData().getDate().getDay()).equals(drawn.getDrawnTextEvent(i).text)) {
                return drawn.getDrawnTextEvent(i).paint.getTypeface();
            }
        }
        throw new AssertionError("no date label");
    }

    @Test
    public void showsSevenDaysAroundTodayWithTodayInBold() {
        final AbstractDateView todayView = week.getDayView(today);
        assertNotNull(todayView);
        assertTrue(week.getFirstLogicalDate().compareDate(today) <= 0);
        assertTrue(week.getLastLogicalDate().compareDate(today) >= 0);
        // Today's label must be bold, while an adjacent day in the same row must be normal.
        assertEquals(Typeface.BOLD, labelTypeface(todayView).getStyle());

        final Calendar next = UserTimezone.calendarForDateKey(activity, today, true);
        // When today is the row's last day the test steps back one day instead of forward, so the
        // compared day stays inside the row.
        next.add(Calendar.DATE, today.equals(week.getLastLogicalDate()) ? -1 : 1);
        final AbstractDateView otherView = week.getDayView(new DateKey(next));
        assertEquals(Typeface.NORMAL, labelTypeface(otherView).getStyle());
    }

    @Test
    public void eachDayCountsTheInstancesTheDataLoaderFinds() throws Exception {
        final Calendar day = UserTimezone.calendarForDateKey(activity, today, true);
        MonthTestSupport.addEvent(calendarId, "Standup", day.getTimeInMillis() + 9 * HOUR,
                day.getTimeInMillis() + 10 * HOUR, false);
        // A second event on another day of the same week.
        day.add(Calendar.DATE, today.equals(week.getLastLogicalDate()) ? -1 : 1);
        final DateKey otherDay = new DateKey(day);
        MonthTestSupport.addEvent(calendarId, "Lunch", day.getTimeInMillis() + 12 * HOUR,
                day.getTimeInMillis() + 13 * HOUR, false);

        loadWeekInstances();

        assertTrue(String.valueOf(week.getDayView(today).getContentDescription()).endsWith(", 1 event"));
        assertTrue(String.valueOf(week.getDayView(otherDay).getContentDescription()).endsWith(", 1 event"));
        // The free day is the row's first date, unless one of the two adjacent event days is that
        // date. Then it is the last date: if today is first, the event day is second, so the
        // seventh day is empty.
        final DateKey freeDay = today.equals(week.getFirstLogicalDate()) || otherDay.equals(week.getFirstLogicalDate())
                ? week.getLastLogicalDate() : week.getFirstLogicalDate();
        assertTrue(String.valueOf(week.getDayView(freeDay).getContentDescription()).endsWith(", 0 events"));
    }

    @Test
    public void anEventIntoTheNextMorningCountsOnBothDaysAndOneEndingAtMidnightOnlyOnItsOwn() throws Exception {
        final Calendar day = UserTimezone.calendarForDateKey(activity, week.getFirstLogicalDate(), true);
        final DateKey first = new DateKey(day);
        // Runs from 22:00 on the row's first day to 09:00 on the second, so both days count it.
        MonthTestSupport.addEvent(calendarId, "Night shift", day.getTimeInMillis() + 22 * HOUR,
                day.getTimeInMillis() + 33 * HOUR, false);
        day.add(Calendar.DATE, 1);
        final DateKey second = new DateKey(day);
        day.add(Calendar.DATE, 1);
        final DateKey third = new DateKey(day);
        final Calendar fourth = (Calendar) day.clone();
        fourth.add(Calendar.DATE, 1);
        // Runs from 20:00 on the third day to exactly the start of the fourth. The fourth day must
        // report zero, so an end at midnight does not spill over.
        MonthTestSupport.addEvent(calendarId, "Party", day.getTimeInMillis() + 20 * HOUR,
                fourth.getTimeInMillis(), false);

        loadWeekInstances();

        assertTrue(String.valueOf(week.getDayView(first).getContentDescription()).endsWith(", 1 event"));
        assertTrue(String.valueOf(week.getDayView(second).getContentDescription()).endsWith(", 1 event"));
        assertTrue(String.valueOf(week.getDayView(third).getContentDescription()).endsWith(", 1 event"));
        assertTrue(String.valueOf(week.getDayView(new DateKey(fourth)).getContentDescription()).endsWith(", 0 events"));
    }

    /** Hands the week the instances that the data loader finds for its dates, as the grid fragment does. */
    private void loadWeekInstances() throws Exception {
        final DataLoaderConnection connection = MonthTestSupport.connectDataLoader(activity, "GridWeekTest");
        // The watched range spans the row's first to last logical date. Instances reach the row
        // only through the callback below.
        final Calendar start = UserTimezone.calendarForDateKey(activity, week.getFirstLogicalDate(), true);
        final Calendar end = UserTimezone.calendarForDateKey(activity, week.getLastLogicalDate(), true);
        connection.watchRange("GridWeekTest", start, end, new DataLoaderConnection.InstancesCallback() {
            @Override
            public void onInstancesLoaded(String tag, AbstractInstanceCache cache) {
                week.setInstances(cache);
            }
        });
        // waitFor pumps services and the main looper until the row holds instances. The test fails
        // if that never happens within its rounds.
        assertTrue(MonthTestSupport.waitFor(() -> week.hasInstances()));
    }
}
