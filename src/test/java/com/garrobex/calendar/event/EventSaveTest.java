package com.garrobex.calendar.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.view.View;

import com.garrobex.calendar.CalendarEvent;
import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.EventRemover;
import com.garrobex.calendar.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The editor's form and the writes behind Save and Delete, against the calendar store. */
@RunWith(RobolectricTestRunner.class)
public class EventSaveTest {
    /** Monday 14 Dec 2026, 09:00 UTC. */
    private static final long MONDAY = 1797238800000L;
    private static final long HOUR = 3600000L;
    private static final long WEEK = 7 * 24 * HOUR;

    private EventStore store;
    private Activity activity;
    private EditEventView form;

    @Before
    public void setUp() {
        store = new EventStore();
        activity = Robolectric.setupActivity(Activity.class);
        final View view = View.inflate(activity, R.layout.edit_event, null);
        form = new EditEventView(activity, view, null, null, null);
        try (Cursor calendars = store.resolver.query(Calendars.CONTENT_URI, EventDefaults.CALENDAR_PROJECTION,
                null, null, null)) {
            final MatrixCursor copy = CalendarUtils2.copyToMatrixCursor(activity, calendars);
            form.setCalendarsCursor(copy, true, -1, -1, false, null, null);
            copy.close();
        }
    }

    /** The event as the editor loads it from the store, shown in the form. */
    private CalendarEvent load(long id, long instanceStart) {
        final CalendarEvent model = new CalendarEvent();
        try (Cursor c = store.resolver.query(ContentUris.withAppendedId(Events.CONTENT_URI, id),
                EventDefaults.EVENT_PROJECTION, null, null, null)) {
            EventDefaults.loadEventFields(activity, model, c, -1);
        }
        model.originalStartMillis = instanceStart;
        model.isFirstInstance = instanceStart == model.startMillis;
        if (instanceStart != model.startMillis) {
            model.endMillis = instanceStart + (model.endMillis - model.startMillis);
            model.startMillis = instanceStart;
        }
        try (Cursor c = store.resolver.query(Calendars.CONTENT_URI, EventDefaults.CALENDAR_PROJECTION, null, null, null)) {
            EventDefaults.loadCalendarFields(model, c, activity);
        }
        form.setModel(model);
        return model;
    }

    /** The stored event, untouched, as the editor keeps it to compare and to split the series. */
    private CalendarEvent original(long id) {
        final CalendarEvent model = new CalendarEvent();
        try (Cursor c = store.resolver.query(ContentUris.withAppendedId(Events.CONTENT_URI, id),
                EventDefaults.EVENT_PROJECTION, null, null, null)) {
            EventDefaults.loadEventFields(activity, model, c, -1);
        }
        return model;
    }

    @Test
    public void newEventIsWrittenWithEverythingTheFormHolds() throws Exception {
        final Intent intent = new Intent(Intent.ACTION_INSERT).putExtra(Events.TITLE, "Planning");
        final CalendarEvent model = new CalendarEvent(activity, intent);
        model.startMillis = MONDAY;
        model.endMillis = MONDAY + HOUR;
        form.setModel(model);
        assertEquals("Planning", form.titleView.getText().toString());
        form.locationView.setText("Room 4");
        form.attendeesView.setText("ann@example.com, bob@example.com");
        form.availabilitySpinner.setSelection(1);
        form.privacySpinner.setSelection(2);
        form.repeatSpinner.setSelection(EditEventView.REPEAT_WEEKLY);
        assertTrue(form.trySave());
        assertEquals(store.calendarId, model.calendarId);
        assertTrue(new EventDefaults(activity).save(model, null, EventDefaults.MODIFY_ALL));

        EventStore.await(() -> store.count(Events.CONTENT_URI, "title=?", "Planning") == 1);
        final String id = store.string(Events.CONTENT_URI, Events._ID, "title=?", "Planning");
        assertEquals("Room 4", store.string(Events.CONTENT_URI, Events.EVENT_LOCATION, "_id=?", id));
        assertEquals(String.valueOf(MONDAY), store.string(Events.CONTENT_URI, Events.DTSTART, "_id=?", id));
        assertEquals("FREQ=WEEKLY;BYDAY=MO", store.string(Events.CONTENT_URI, Events.RRULE, "_id=?", id));
        assertEquals("P3600S", store.string(Events.CONTENT_URI, Events.DURATION, "_id=?", id));
        assertEquals("1", store.string(Events.CONTENT_URI, Events.AVAILABILITY, "_id=?", id));
        assertEquals("2", store.string(Events.CONTENT_URI, Events.ACCESS_LEVEL, "_id=?", id));
        // Two guests and the organizer; the default 15-minute reminder.
        EventStore.await(() -> store.count(Reminders.CONTENT_URI, "event_id=?", id) == 1);
        assertEquals(3, store.count(Attendees.CONTENT_URI, "event_id=?", id));
        assertEquals("15", store.string(Reminders.CONTENT_URI, Reminders.MINUTES, "event_id=?", id));
    }

    @Test
    public void invalidFormsAreRefused() {
        final CalendarEvent model = new CalendarEvent(activity, null);
        model.startMillis = MONDAY;
        model.endMillis = MONDAY + HOUR;
        form.setModel(model);
        form.updateStartEndTime(MONDAY, MONDAY - HOUR);
        assertTrue(form.trySave());
        assertEquals(R.string.event_end_before_start, model.getValidationMessage());
        assertFalse(form.saveIfValid(false));

        form.updateStartEndTime(MONDAY, MONDAY + HOUR);
        form.attendeesView.setText("ann at example");
        assertTrue(form.checkRestrictedAttendees(false));
        assertFalse(form.saveIfValid(false));

        // Nothing typed: an empty event.
        form.attendeesView.setText("");
        form.trySave();
        assertTrue(model.isEmpty());
        assertEquals(R.string.ok, model.getValidationMessage());
    }

    @Test
    public void storedEventFillsTheFormAndSavesItsChanges() throws Exception {
        final long id = store.insertEvent("Standup", MONDAY, MONDAY + HOUR, null);
        final CalendarEvent model = load(id, MONDAY);
        final CalendarEvent original = original(id);
        assertEquals("Standup", form.titleView.getText().toString());

        form.titleView.setText("Standup, later");
        form.updateStartEndTime(MONDAY + HOUR, MONDAY + 2 * HOUR);
        form.trySave();
        assertTrue(new EventDefaults(activity).save(model, original, EventDefaults.MODIFY_ALL));
        final String row = String.valueOf(id);
        EventStore.await(() -> "Standup, later".equals(store.string(Events.CONTENT_URI, Events.TITLE, "_id=?", row)));
        assertEquals(String.valueOf(MONDAY + HOUR), store.string(Events.CONTENT_URI, Events.DTSTART, "_id=?", row));
        assertEquals(1, store.count(Events.CONTENT_URI, null));
        // Saved again unchanged: nothing to write.
        assertFalse(new EventDefaults(activity).save(load(id, MONDAY + HOUR), original(id), EventDefaults.MODIFY_ALL));
    }

    @Test
    public void scopesOfASeriesWriteTheirOwnRows() throws Exception {
        final long series = store.insertEvent("Weekly", MONDAY, MONDAY + HOUR, "FREQ=WEEKLY;BYDAY=MO;COUNT=5");
        final String master = String.valueOf(series);

        // This one only: an exception for the third Monday.
        final long third = MONDAY + 2 * WEEK;
        CalendarEvent model = load(series, third);
        CalendarEvent original = original(series);
        form.titleView.setText("Weekly, once moved");
        form.trySave();
        new EventDefaults(activity).save(model, original, EventDefaults.MODIFY_SELECTED);
        EventStore.await(() -> store.count(Events.CONTENT_URI, "original_id=?", master) == 1);
        assertEquals(String.valueOf(third), store.string(Events.CONTENT_URI, Events.ORIGINAL_INSTANCE_TIME,
                "original_id=?", master));
        assertNull(store.string(Events.CONTENT_URI, Events.RRULE, "original_id=?", master));
        assertEquals("Weekly", store.string(Events.CONTENT_URI, Events.TITLE, "_id=?", master));

        // This and following from the fourth Monday: the series ends before it, two are left.
        final long fourth = MONDAY + 3 * WEEK;
        model = load(series, fourth);
        original = original(series);
        form.titleView.setText("Weekly, new room");
        form.trySave();
        new EventDefaults(activity).save(model, original, EventDefaults.MODIFY_ALL_FOLLOWING);
        EventStore.await(() -> store.count(Events.CONTENT_URI, "title=?", "Weekly, new room") == 1);
        assertEquals("FREQ=WEEKLY;UNTIL=20270104T085959Z;BYDAY=MO",
                store.string(Events.CONTENT_URI, Events.RRULE, "_id=?", master));
        assertEquals("FREQ=WEEKLY;COUNT=2;BYDAY=MO",
                store.string(Events.CONTENT_URI, Events.RRULE, "title=?", "Weekly, new room"));
        assertEquals(String.valueOf(fourth),
                store.string(Events.CONTENT_URI, Events.DTSTART, "title=?", "Weekly, new room"));

        // All: the master itself.
        model = load(series, MONDAY);
        original = original(series);
        form.titleView.setText("Weekly, renamed");
        form.trySave();
        new EventDefaults(activity).save(model, original, EventDefaults.MODIFY_ALL);
        EventStore.await(() -> "Weekly, renamed".equals(store.string(Events.CONTENT_URI, Events.TITLE, "_id=?", master)));
        assertEquals(String.valueOf(MONDAY), store.string(Events.CONTENT_URI, Events.DTSTART, "_id=?", master));
    }

    @Test
    public void deleteRemovesTheChosenScope() throws Exception {
        final long single = store.insertEvent("Once", MONDAY, MONDAY + HOUR, null);
        final long series = store.insertEvent("Weekly", MONDAY, MONDAY + HOUR, "FREQ=WEEKLY;BYDAY=MO;COUNT=5");
        final String master = String.valueOf(series);
        final EventRemover remover = new EventRemover(activity, activity, false);

        remover.remove(load(single, MONDAY), MONDAY, MONDAY, MONDAY + HOUR, EventRemover.DELETE_ALL);
        EventStore.await(() -> store.count(ContentUris.withAppendedId(Events.CONTENT_URI, single), null) == 0);

        // This occurrence: a cancelled exception.
        final long second = MONDAY + WEEK;
        remover.remove(load(series, MONDAY), MONDAY, second, second + HOUR, EventRemover.DELETE_SELECTED);
        EventStore.await(() -> store.count(Events.CONTENT_URI, "original_id=?", master) == 1);
        assertEquals(String.valueOf(Events.STATUS_CANCELED),
                store.string(Events.CONTENT_URI, Events.STATUS, "original_id=?", master));

        // This and following, through the remover's own load; from the first one it is all.
        remover.delete(-1, series, MONDAY + 3 * WEEK, MONDAY + 3 * WEEK + HOUR, EventRemover.DELETE_ALL_FOLLOWING);
        EventStore.await(() -> store.string(Events.CONTENT_URI, Events.RRULE, "_id=?", master).contains("UNTIL="));
        assertEquals("FREQ=WEEKLY;UNTIL=20270104T085959Z;BYDAY=MO",
                store.string(Events.CONTENT_URI, Events.RRULE, "_id=?", master));
        remover.delete(-1, series, MONDAY, MONDAY + HOUR, EventRemover.DELETE_ALL_FOLLOWING);
        EventStore.await(() -> store.count(Events.CONTENT_URI, null) == 0);
    }
}
