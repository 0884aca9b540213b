/*
 * Checks the calendar app widget in two ways. The first goes through the widget service's view
 * factory over an event stored in the calendar provider, and checks the rendered header and row.
 * The second feeds a hand-built cursor straight into the widget model in a zone where it is about
 * noon. It then checks which group each event lands in and the order of the group headers.
 */
package com.garrobex.calendar.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.text.format.Time;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.garrobex.calendar.R;
import com.garrobex.stubs.Hosts;
import com.garrobex.stubs.InfrastructureAppStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/** The app widget: its service lists the store's coming events, grouped by CalendarAppWidgetModel. */
@RunWith(RobolectricTestRunner.class)
public class CalendarAppWidgetTest {

    /**
     * One minute in milliseconds; every time offset below is counted in these.
     */
    private static final long MINUTE = 60000L;

    private Application app;

    @Before
    public void setUp() {
        // The application is used both as the content resolver for inserts and as the context for
        // inflating the widget's views.
        app = RuntimeEnvironment.getApplication();
        Hosts.register();
        Shadows.shadowOf(app.getPackageManager()).installPackage(InfrastructureAppStandIn.packageInfo(true));
        // The widget reads, and the test writes, the calendar provider, so both calendar
        // permissions are granted.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // The framework's clock (Time.setToNow) under Robolectric starts near 1970; the app's own reads are real.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    @Test
    public void theServiceListsTodaysEventUnderADayHeader() {
        // A visible calendar, so its events are not filtered out of the widget's list.
        final ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.com");
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.example");
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
        calendar.put(CalendarContract.Calendars.VISIBLE, 1);
        final long calendarId = ContentUris.parseId(app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar));
        final ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, "Review");
        // The event starts now and lasts an hour, so it is still running when the widget loads.
        event.put(CalendarContract.Events.DTSTART, System.currentTimeMillis());
        event.put(CalendarContract.Events.DTEND, System.currentTimeMillis() + 60 * MINUTE);
        event.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);

        // The factory comes from a real service instance, as the widget host would get it.
        final RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(CalendarAppWidgetService.class)
                .create().get().onGetViewFactory(new Intent(app, CalendarAppWidgetService.class));
        // onDataSetChanged is what loads the events, so the count and views are read only after
        // it.
        factory.onCreate();
        factory.onDataSetChanged();

        // A header and the event's row (late in the evening the event also runs into tomorrow's group).
        assertTrue(factory.getCount() >= 2);
        final FrameLayout parent = new FrameLayout(app);
        // apply inflates the remote views under a real parent; the first item must be a non-empty
        // day header.
        final TextView header = (TextView) factory.getViewAt(0).apply(app, parent);
        assertFalse(header.getText().toString().isEmpty());
        final View row = factory.getViewAt(1).apply(app, parent);
        // The second item is the event's row, found by its title view.
        assertEquals("Review", ((TextView) row.findViewById(R.id.appwidget_title)).getText().toString());
    }

    @Test
    public void theModelDropsEndedEventsAndGroupsTheRestByWhenTheyRun() {
        // A zone where it is now about noon, so every case below falls on today or tomorrow.
        final int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // For example, at 15:00 UTC the offset is -3 and the zone is Etc/GMT+3. The signs in Etc
        // names are reversed, so that zone is UTC-3 and it is noon there. The offset always stays
        // between -11 and +12.
        final int offset = 12 - hour;
        final String zone = offset == 0 ? "UTC" : offset > 0 ? "Etc/GMT-" + offset : "Etc/GMT+" + (-offset);
        final long now = System.currentTimeMillis();
        // Time.getJulianDay takes its offset in seconds, hence the division.
        final long gmtoff = TimeZone.getTimeZone(zone).getOffset(now) / 1000;

        // Copies the service's projection, extended to INDEX_PROFILE_ID + 1 columns, and names the
        // last column, so the cursor has every column the model reads by index.
        final String[] columns = Arrays.copyOf(CalendarAppWidgetService.EVENT_PROJECTION,
                CalendarAppWidgetService.INDEX_PROFILE_ID + 1);
        columns[CalendarAppWidgetService.INDEX_PROFILE_ID] = "profile_id";
        final MatrixCursor cursor = new MatrixCursor(columns);
        // Ended half an hour ago, so the model must drop it.
        addRow(cursor, 1, "Ended", false, now - 60 * MINUTE, now - 30 * MINUTE, gmtoff);
        // Starts in three hours, so it is neither running nor about to start.
        addRow(cursor, 2, "Later", false, now + 180 * MINUTE, now + 240 * MINUTE, gmtoff);
        // Started ten minutes ago and still running.
        addRow(cursor, 3, "Running", false, now - 10 * MINUTE, now + 50 * MINUTE, gmtoff);
        // Starts in ten minutes, inside the next-fifteen-minutes group.
        addRow(cursor, 4, "Soon", false, now + 10 * MINUTE, now + 40 * MINUTE, gmtoff);
        // All-day, and today's Julian day in the chosen zone.
        addRow(cursor, 5, "Holiday", true, now - 60 * MINUTE, now + 60 * MINUTE, gmtoff);
        // At noon plus 24 hours, it falls on tomorrow's Julian day.
        addRow(cursor, 6, "Tomorrow", false, now + 24 * 60 * MINUTE, now + 25 * 60 * MINUTE, gmtoff);

        // The model is built and loaded with the same zone used to compute the rows' Julian days,
        // so "today" agrees with the cursor.
        final CalendarAppWidgetModel model = new CalendarAppWidgetModel(app, zone);
        model.load(cursor, zone);

        assertEquals("[Holiday]", titles(model.todayAllDayEvents));
        assertEquals("[Running]", titles(model.nowEvents));
        assertEquals("[Soon]", titles(model.in15MinEvents));
        assertEquals("[Later]", titles(model.upcomingEvents));
        assertEquals("[Tomorrow]", titles(model.tomorrowEvents));
        // Collects each header's type in order, to compare with the expected group order.
        final int[] types = new int[model.dayHeaders.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = model.dayHeaders.get(i).type;
        }
        assertEquals(Arrays.toString(new int[] {CalendarAppWidgetModel.EVENTTYPE_TODAY_ALLDAY,
                CalendarAppWidgetModel.EVENTTYPE_NOW, CalendarAppWidgetModel.EVENTTYPE_IN15M,
                CalendarAppWidgetModel.EVENTTYPE_UPCOMING, CalendarAppWidgetModel.EVENTTYPE_TOMORROW}),
                Arrays.toString(types));
        // The fifth header is tomorrow's: its label and its Julian day, one after today.
        assertTrue(model.dayHeaders.get(4).label.startsWith("Tomorrow"));
        assertEquals(model.todayJulianDay + 1, model.dayHeaders.get(4).julianDay);
    }

    private static void addRow(MatrixCursor cursor, long id, String title, boolean allDay, long begin, long end,
            long gmtoff) {
        // Values follow the projection's column order, with the Julian days computed at the given
        // offset. The final 0L fills the added profile_id column.
        cursor.addRow(new Object[] {allDay ? 1 : 0, begin, end, title, null, id, Time.getJulianDay(begin, gmtoff),
                Time.getJulianDay(end, gmtoff), 0xFF00FF00, 0, 0, 0L});
    }

    /**
     * Builds the same "[a, b]" form as a list's toString, adding a separator only after the
     * opening bracket.
     */
    private static String titles(java.util.List<CalendarAppWidgetModel.EventInfo> events) {
        final StringBuilder sb = new StringBuilder("[");
        for (CalendarAppWidgetModel.EventInfo event : events) {
            sb.append(sb.length() > 1 ? ", " : "").append(event.title);
        }
        return sb.append(']').toString();
    }
}
