package com.garrobex.calendar.ui.viewevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import com.garrobex.calendar.dataloader.DataLoaderService;
import com.garrobex.calendar.entity.Attendee;
import com.garrobex.calendar.entity.Reminder;
import com.garrobex.calendar.ui.viewevent.datasource.ContentProviderEventSource;
import com.garrobex.calendar.ui.viewevent.datasource.IcsDataSource;
import com.garrobex.calendar.ui.viewevent.datasource.ViewEventDataSource;
import com.garrobex.stubs.Hosts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * What the event details screen is told about an event: from the calendar store and from an .ics
 * file, through the data source the screen's intent selects.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewEventDataSourceTest {

    static final String OWNER = "me@example.com";
    static final long HOUR = 60L * 60 * 1000;
    static final long START = 1767261600000L; // 2026-01-01 10:00 UTC

    ContentResolver resolver;
    long eventId;
    /** The last value each callback was given. */
    final Map<String, Object> told = new HashMap<>();
    final ViewEventDataSource.ViewEventCallbacks callbacks = (ViewEventDataSource.ViewEventCallbacks) Proxy.newProxyInstance(
            ViewEventDataSource.ViewEventCallbacks.class.getClassLoader(),
            new Class<?>[] {ViewEventDataSource.ViewEventCallbacks.class},
            (proxy, method, args) -> {
                told.put(method.getName(), args == null ? null : args[0]);
                return null;
            });

    @Before
    public void setUp() {
        Hosts.register();
        Hosts.grantPermissions();
        Hosts.bindable(DataLoaderService.class);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();

        final ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, OWNER);
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.example");
        calendar.put(CalendarContract.Calendars.OWNER_ACCOUNT, OWNER);
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
        calendar.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF1E88E5);
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        calendar.put(CalendarContract.Calendars.VISIBLE, 1);
        calendar.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        final long calendarId = ContentUris.parseId(resolver.insert(CalendarContract.Calendars.CONTENT_URI, calendar));

        final ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, "Design review");
        event.put(CalendarContract.Events.EVENT_LOCATION, "Room 5");
        event.put(CalendarContract.Events.DESCRIPTION, "Agenda at https://example.com/agenda");
        event.put(CalendarContract.Events.DTSTART, START);
        event.put(CalendarContract.Events.DURATION, "PT1H");
        event.put(CalendarContract.Events.RRULE, "FREQ=WEEKLY;BYDAY=TH");
        event.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        event.put(CalendarContract.Events.ORGANIZER, "boss@example.com");
        event.put(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_PRIVATE);
        event.put(CalendarContract.Events.HAS_ATTENDEE_DATA, 1);
        eventId = ContentUris.parseId(resolver.insert(CalendarContract.Events.CONTENT_URI, event));

        attendee("Boss", "boss@example.com", CalendarContract.Attendees.RELATIONSHIP_ORGANIZER,
                CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
        attendee("Ann", "ann@example.com", CalendarContract.Attendees.RELATIONSHIP_ATTENDEE,
                CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED);

        final ContentValues reminder = new ContentValues();
        reminder.put(CalendarContract.Reminders.EVENT_ID, eventId);
        reminder.put(CalendarContract.Reminders.MINUTES, 15);
        reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        resolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder);
    }

    private void attendee(String name, String email, int relationship, int status) {
        final ContentValues values = new ContentValues();
        values.put(CalendarContract.Attendees.EVENT_ID, eventId);
        values.put(CalendarContract.Attendees.ATTENDEE_NAME, name);
        values.put(CalendarContract.Attendees.ATTENDEE_EMAIL, email);
        values.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, relationship);
        values.put(CalendarContract.Attendees.ATTENDEE_STATUS, status);
        resolver.insert(CalendarContract.Attendees.CONTENT_URI, values);
    }

    /** The screen's intent for a stored event, as ViewEventActivity.start builds it. */
    private Intent storedEventIntent() {
        return new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId))
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, START)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, START + HOUR);
    }

    private ViewEventDataSource load(Intent intent) {
        final Activity activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
        final ViewEventDataSource source = ViewEventDataSource.create(activity, null, callbacks);
        source.startLoading();
        return source;
    }

    /**
     * Runs the main looper and the app's started services (the data loader's) until the condition
     * holds; the queries answer from a worker thread.
     */
    void await(Callable<Boolean> condition) throws Exception {
        final long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            Hosts.runServices();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out; told " + told.keySet());
            }
            Thread.sleep(10);
        }
    }

    @Test
    public void storedEventIsToldInFull() throws Exception {
        final ViewEventDataSource source = load(storedEventIntent());
        assertTrue(source instanceof ContentProviderEventSource);

        await(() -> told.containsKey("onTargetInstanceReady") && told.containsKey("onRemindersReady")
                && told.containsKey("onParticipantsReady") && told.containsKey("onDescriptionReady"));

        assertEquals(eventId, told.get("onEventIdReady"));
        assertEquals(START, told.get("onStartUtcMillisReady"));
        assertEquals(START + HOUR, told.get("onEndUtcMillisReady"));
        assertEquals("Design review", told.get("onTitleReady"));
        assertEquals("Room 5", told.get("onLocationReady"));
        assertEquals("FREQ=WEEKLY;BYDAY=TH", told.get("onRecurrenceRuleReady"));
        assertEquals(true, told.get("onRecurrenceReady"));
        assertEquals("boss@example.com", told.get("onOrganiserReady"));
        assertEquals("Agenda at https://example.com/agenda", told.get("onDescriptionReady"));
        assertEquals(0xFF1E88E5, told.get("onCalendarColourReady"));
        assertEquals("Work", told.get("onCalendarNameReady"));
        assertEquals(true, told.get("onIsPrivateReady"));
        assertEquals("REQUEST", told.get("onMethodReady"));

        @SuppressWarnings("unchecked")
        final List<Attendee> participants = (List<Attendee>) told.get("onParticipantsReady");
        assertEquals(2, participants.size());
        @SuppressWarnings("unchecked")
        final List<Reminder> reminders = (List<Reminder>) told.get("onRemindersReady");
        assertEquals(1, reminders.size());
        assertEquals(15, reminders.get(0).minutes);
    }

    @Test
    public void icsFileIsToldAsAnEventNotInTheCalendar() throws Exception {
        final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "invite.ics");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Test//EN\r\nMETHOD:REQUEST\r\n"
                    + "BEGIN:VEVENT\r\nUID:plan-1@example.com\r\nDTSTAMP:20260101T090000Z\r\n"
                    + "DTSTART:20260108T100000Z\r\nDTEND:20260108T110000Z\r\nSUMMARY:Planning\r\nLOCATION:Room 7\r\n"
                    + "ORGANIZER;CN=Boss:mailto:boss@example.com\r\n"
                    + "ATTENDEE;CN=Ann;PARTSTAT=ACCEPTED:mailto:ann@example.com\r\n"
                    + "END:VEVENT\r\nEND:VCALENDAR\r\n").getBytes(StandardCharsets.UTF_8));
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/calendar")
                .putExtra(android.provider.OpenableColumns.DISPLAY_NAME, "invite.ics");

        final ViewEventDataSource source = load(intent);
        assertTrue(source instanceof IcsDataSource);

        await(() -> told.containsKey("onTitleReady") && told.containsKey("onFileAttendeesContentReady"));

        assertEquals("Planning", told.get("onTitleReady"));
        assertEquals("Room 7", told.get("onLocationReady"));
        assertEquals("REQUEST", told.get("onMethodReady"));
        assertEquals("invite.ics", told.get("onFileNameReady"));
        assertEquals(true, told.get("onEventMissingReady"));
        assertNotNull(told.get("onFileIcsCalendarContentReady"));
        assertFalse(((List<?>) told.get("onFileAttendeesContentReady")).isEmpty());
    }
}
