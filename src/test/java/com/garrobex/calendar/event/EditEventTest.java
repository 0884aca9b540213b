/*
 * Drives the event editor activity under Robolectric against an EventStore, whose resolver the
 * tests also use to seed rows and read back what the editor wrote. Each test opens
 * EditEventActivity with an insert or edit intent and waits until the fragment has selected the
 * store's calendar. It then changes views of editorView and triggers done, delete or cancel.
 * Writes land asynchronously, so every check first polls the store with EventStore.await and only
 * then asserts on the stored columns. Recurring events go through the scope dialog, after which
 * the fragment reloads and is usable only once outstandingQueries drops to zero. Most tests set
 * the "don't show" preference first, so saving skips the default-calendar prompt.
 */
package com.garrobex.calendar.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.provider.OpenableColumns;
import android.widget.TextView;

import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.R;
import com.garrobex.calendar.permissions.PermissionRequest;
import com.garrobex.calendar.ui.dialog.AlertDialogFragment;
import com.garrobex.common.ui.discard.DiscardChangesDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;

/** The event editor: create, validate, edit (with the scopes of a series), delete and discard. */
@RunWith(RobolectricTestRunner.class)
public class EditEventTest {
    /** Monday 14 Dec 2026, 09:00 UTC. */
    private static final long MONDAY = 1797238800000L;
    /**
     * One hour in milliseconds, 3,600,000; start and end times are built from MONDAY in these
     * steps.
     */
    private static final long HOUR = 3600000L;
    /**
     * 604,800,000 ms. Adding k weeks to MONDAY gives the start of the (k+1)-th occurrence of a
     * weekly Monday series that begins at MONDAY.
     */
    private static final long WEEK = 7 * 24 * HOUR;

    /**
     * Rebuilt before every test. Its calendarId is what the editor must select, and its resolver
     * is where rows are seeded and read.
     */
    private EventStore store;

    @Before
    public void setUp() {
        store = new EventStore();
    }

    /**
     * Builds the activity through setup so the fragment is created and resumed, then finds the
     * fragment by its tag. It returns only after the calendar list has loaded and the store's
     * calendar is selected; saving earlier could find no calendar chosen.
     */
    private EditEventFragment open(Intent intent) throws Exception {
        final EditEventActivity activity = Robolectric.buildActivity(EditEventActivity.class, intent).setup().get();
        final EditEventFragment fragment =
                (EditEventFragment) activity.getFragmentManager().findFragmentByTag("edit_event_fragment");
        EventStore.await(() -> fragment.editorView.getSelectedCalendarId() == store.calendarId);
        return fragment;
    }

    /**
     * A plain insert intent with no prefilled fields, only the time slot.
     */
    private EditEventFragment openNew(long start, long end) throws Exception {
        return openNew(new Intent(Intent.ACTION_INSERT, Events.CONTENT_URI), start, end);
    }

    /**
     * Takes an intent that may already carry other extras, such as a title or location, and adds
     * the slot as beginTime/endTime in milliseconds.
     */
    private EditEventFragment openNew(Intent intent, long start, long end) throws Exception {
        intent.putExtra("beginTime", start);
        intent.putExtra("endTime", end);
        return open(intent);
    }

    /**
     * The edit URI names the stored row. beginTime/endTime give the occurrence being edited, which
     * for a series decides which instance a scope acts on.
     */
    private EditEventFragment openStored(long id, long instanceStart, long instanceEnd) throws Exception {
        final Intent intent = new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(Events.CONTENT_URI, id));
        intent.putExtra("beginTime", instanceStart);
        intent.putExtra("endTime", instanceEnd);
        intent.putExtra("editMode", true);
        return open(intent);
    }

    /** Picks an item of the scope dialog (this one / all / this and following). */
    private static void chooseScope(EditEventFragment fragment, String label) throws Exception {
        // The dialog is shown only after the event has loaded, so it may not exist yet when this
        // is called.
        EventStore.await(() -> fragment.getFragmentManager().findFragmentByTag("AlertDialogFragment") != null);
        final AlertDialogFragment scopes =
                (AlertDialogFragment) fragment.getFragmentManager().findFragmentByTag("AlertDialogFragment");
        assertNotNull("no scope dialog", scopes);
        final ShadowAlertDialog dialog = shadowOf((AlertDialog) scopes.getDialog());
        final CharSequence[] items = dialog.getItems();
        for (int i = 0; i < items.length; i++) {
            // contentEquals compares characters, so it still matches items that are CharSequences
            // other than String.
            if (label.contentEquals(items[i])) {
                dialog.clickOnItem(i);
                // "This one" and "all" load the event again; the form is ready once no query is left.
                final java.lang.reflect.Field pending = EditEventFragment.class.getDeclaredField("outstandingQueries");
                pending.setAccessible(true);
                EventStore.await(() -> pending.getInt(fragment) == 0);
                return;
            }
        }
        throw new AssertionError(label + " not offered");
    }

    /**
     * Inserts a notification reminder straight into the store, bypassing the editor, so that the
     * form must load it.
     */
    private void addAlert(long eventId, int minutes) {
        final ContentValues reminder = new ContentValues();
        reminder.put(Reminders.EVENT_ID, eventId);
        reminder.put(Reminders.MINUTES, minutes);
        reminder.put(Reminders.METHOD, Reminders.METHOD_ALERT);
        store.resolver.insert(Reminders.CONTENT_URI, reminder);
    }

    /**
     * Expected texts come from the app's own resources, so the assertions follow whatever the
     * strings say.
     */
    private static String text(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void newEventIsWrittenWithEverythingTheFormHolds() throws Exception {
        // Another app's insert intent may bring the title and the place along.
        final Intent insert = new Intent(Intent.ACTION_INSERT, Events.CONTENT_URI)
                .putExtra(Events.TITLE, "Planning").putExtra(Events.EVENT_LOCATION, "Room 4");
        // The insert intent's title and location extras are expected to prefill the form.
        final EditEventFragment fragment = openNew(insert, MONDAY, MONDAY + HOUR);
        final EditEventView form = fragment.editorView;
        assertEquals("Planning", form.titleView.getText().toString());
        assertEquals("Room 4", form.locationView.getText().toString());
        form.descriptionView.setText("Next quarter");
        form.attendeesView.setText("ann@example.com, bob@example.com");
        // The chosen spinner positions are stored as they are: availability 1 and access level 2
        // (see the asserts below).
        form.availabilitySpinner.setSelection(1);
        form.privacySpinner.setSelection(2);
        // With a start on a Monday, weekly repeat produces BYDAY=MO.
        form.repeatSpinner.setSelection(EditEventView.REPEAT_WEEKLY);

        // The default calendar has not been set, so done first shows a prompt instead of saving.
        fragment.handleMenuAction(R.id.action_done);
        // Without a default calendar the editor offers this one; yes stores it.
        final AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        EventStore.await(() -> store.count(Events.CONTENT_URI, "title=?", "Planning") == 1);
        final String id = store.string(Events.CONTENT_URI, Events._ID, "title=?", "Planning");
        assertEquals("Room 4", store.string(Events.CONTENT_URI, Events.EVENT_LOCATION, "_id=?", id));
        assertEquals("Next quarter", store.string(Events.CONTENT_URI, Events.DESCRIPTION, "_id=?", id));
        // A repeating event is stored with DTSTART and a DURATION instead of an end time. An
        // hour-long slot gives P3600S, that is 3600 seconds.
        assertEquals(String.valueOf(MONDAY), store.string(Events.CONTENT_URI, Events.DTSTART, "_id=?", id));
        assertEquals("FREQ=WEEKLY;BYDAY=MO", store.string(Events.CONTENT_URI, Events.RRULE, "_id=?", id));
        assertEquals("P3600S", store.string(Events.CONTENT_URI, Events.DURATION, "_id=?", id));
        assertEquals(String.valueOf(store.calendarId), store.string(Events.CONTENT_URI, Events.CALENDAR_ID, "_id=?", id));
        assertEquals("1", store.string(Events.CONTENT_URI, Events.AVAILABILITY, "_id=?", id));
        assertEquals("2", store.string(Events.CONTENT_URI, Events.ACCESS_LEVEL, "_id=?", id));
        // Two guests and the organizer; the default 15-minute reminder.
        EventStore.await(() -> store.count(Reminders.CONTENT_URI, "event_id=?", id) == 1);
        // Two guests typed, plus the organizer's own attendee row, make three.
        assertEquals(3, store.count(Attendees.CONTENT_URI, "event_id=?", id));
        assertEquals("15", store.string(Reminders.CONTENT_URI, Reminders.MINUTES, "event_id=?", id));
        // Having guests picks the "creating with guest" toast rather than the plain saving text.
        assertEquals(text(R.string.creating_event_with_guest), ShadowToast.getTextOfLatestToast());
        assertTrue(fragment.getActivity().isFinishing());
        // Confirming the prompt records a default calendar, so later saves can skip it.
        assertFalse(CalendarUtils2.getStringPreference(fragment.getActivity(),
                "preferences_default_calendar_string", "").isEmpty());
    }

    @Test
    public void invalidFormsAreRefused() throws Exception {
        // Suppresses the default-calendar prompt, so done goes straight to validation.
        CalendarUtils2.setBooleanPreference(org.robolectric.RuntimeEnvironment.getApplication(),
                "preferences_default_calendar_dont_show", true);
        final EditEventFragment fragment = openNew(MONDAY, MONDAY + HOUR);
        final EditEventView form = fragment.editorView;
        form.titleView.setText("Backwards");

        // Ends before it starts: a message, nothing written, the editor stays.
        form.updateStartEndTime(MONDAY, MONDAY - HOUR);
        fragment.handleMenuAction(R.id.action_done);
        assertEquals(text(R.string.event_end_before_start),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Closed so the next validation failure opens its own dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // A guest that is not an email address.
        form.updateStartEndTime(MONDAY, MONDAY + HOUR);
        form.attendeesView.setText("ann at example");
        fragment.handleMenuAction(R.id.action_done);
        // The message quotes the bad entry, so it must contain the typed text.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("ann"));
        assertFalse(fragment.getActivity().isFinishing());

        // Empty: leaves without writing.
        form.attendeesView.setText("");
        form.titleView.setText("  ");
        fragment.handleMenuAction(R.id.action_done);
        assertEquals(text(R.string.empty_event), ShadowToast.getTextOfLatestToast());
        assertTrue(fragment.getActivity().isFinishing());
        assertEquals(0, store.count(Events.CONTENT_URI, null));
    }

    @Test
    public void storedEventFillsTheFormAndSavesItsChanges() throws Exception {
        CalendarUtils2.setBooleanPreference(org.robolectric.RuntimeEnvironment.getApplication(),
                "preferences_default_calendar_dont_show", true);
        final long id = store.insertEvent("Standup", MONDAY, MONDAY + HOUR, null);
        final EditEventFragment fragment = openStored(id, MONDAY, MONDAY + HOUR);
        // The form fills only after the stored row loads, so the title is awaited before it is
        // changed.
        EventStore.await(() -> "Standup".equals(fragment.editorView.titleView.getText().toString()));

        fragment.editorView.titleView.setText("Standup, later");
        // Moves the event one hour later; it keeps the same length.
        fragment.editorView.updateStartEndTime(MONDAY + HOUR, MONDAY + 2 * HOUR);
        fragment.handleMenuAction(R.id.action_done);

        final String row = String.valueOf(id);
        EventStore.await(() -> "Standup, later".equals(store.string(Events.CONTENT_URI, Events.TITLE, "_id=?", row)));
        assertEquals(String.valueOf(MONDAY + HOUR), store.string(Events.CONTENT_URI, Events.DTSTART, "_id=?", row));
        // Still one row: saving a stored event updates it in place rather than inserting a copy.
        assertEquals(1, store.count(Events.CONTENT_URI, null));
        assertEquals(text(R.string.saving_event), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scopesOfASeriesWriteTheirOwnRows() throws Exception {
        CalendarUtils2.setBooleanPreference(org.robolectric.RuntimeEnvironment.getApplication(),
                "preferences_default_calendar_dont_show", true);
        // Five Monday occurrences: MONDAY plus 0 through 4 weeks.
        final long series = store.insertEvent("Weekly", MONDAY, MONDAY + HOUR, "FREQ=WEEKLY;BYDAY=MO;COUNT=5");
        final String master = String.valueOf(series);
        // MONDAY + 2 weeks is the third occurrence, since the first is at MONDAY itself.
        final long third = MONDAY + 2 * WEEK;

        // This one only: an exception for the third Monday.
        EditEventFragment fragment = openStored(series, third, third + HOUR);
        // "This one" writes an exception row. It points back through original_id and carries the
        // instance's original start. It has no RRULE, and the master keeps its title.
        chooseScope(fragment, text(R.string.modify_event));
        fragment.editorView.titleView.setText("Weekly, once moved");
        fragment.handleMenuAction(R.id.action_done);
        EventStore.await(() -> store.count(Events.CONTENT_URI, "original_id=?", master) == 1);
        assertEquals(String.valueOf(third), store.string(Events.CONTENT_URI, Events.ORIGINAL_INSTANCE_TIME,
                "original_id=?", master));
        assertEquals("Weekly, once moved", store.string(Events.CONTENT_URI, Events.TITLE, "original_id=?", master));
        assertNull(store.string(Events.CONTENT_URI, Events.RRULE, "original_id=?", master));
        assertEquals("Weekly", store.string(Events.CONTENT_URI, Events.TITLE, "_id=?", master));

        // This and following: the series ends before the fourth Monday, a new one starts there.
        final long fourth = MONDAY + 3 * WEEK;
        fragment = openStored(series, fourth, fourth + HOUR);
        chooseScope(fragment, text(R.string.modify_all_following));
        fragment.editorView.titleView.setText("Weekly, new room");
        fragment.handleMenuAction(R.id.action_done);
        EventStore.await(() -> store.count(Events.CONTENT_URI, "title=?", "Weekly, new room") == 1);
        // The master trades COUNT for an UNTIL one second before the fourth occurrence's start.
        // The new series begins at the fourth occurrence and gets COUNT=2, because three of the
        // five (the first three, including the moved third) fall before it.
        assertEquals("FREQ=WEEKLY;UNTIL=20270104T085959Z;BYDAY=MO",
                store.string(Events.CONTENT_URI, Events.RRULE, "_id=?", master));
        assertEquals(String.valueOf(fourth),
                store.string(Events.CONTENT_URI, Events.DTSTART, "title=?", "Weekly, new room"));
        // Two of the five occurrences are left for the new series.
        assertEquals("FREQ=WEEKLY;COUNT=2;BYDAY=MO",
                store.string(Events.CONTENT_URI, Events.RRULE, "title=?", "Weekly, new room"));

        // All: the master itself changes.
        fragment = openStored(series, MONDAY + WEEK, MONDAY + WEEK + HOUR);
        chooseScope(fragment, text(R.string.modify_all));
        fragment.editorView.titleView.setText("Weekly, renamed");
        fragment.handleMenuAction(R.id.action_done);
        EventStore.await(() -> "Weekly, renamed".equals(store.string(Events.CONTENT_URI, Events.TITLE, "_id=?", master)));
        assertEquals(String.valueOf(MONDAY), store.string(Events.CONTENT_URI, Events.DTSTART, "_id=?", master));
    }

    @Test
    public void deleteRemovesTheChosenScope() throws Exception {
        // A one-off and a five-week series, so both delete paths can be tried.
        final long single = store.insertEvent("Once", MONDAY, MONDAY + HOUR, null);
        final long series = store.insertEvent("Weekly", MONDAY, MONDAY + HOUR, "FREQ=WEEKLY;BYDAY=MO;COUNT=5");
        final String master = String.valueOf(series);

        // The editor's delete button, for a single event.
        final EditEventFragment first = openStored(single, MONDAY, MONDAY + HOUR);
        EventStore.await(() -> "Once".equals(first.editorView.titleView.getText().toString()));
        EditEventFragment fragment = first;
        // A non-repeating event shows no scope dialog; the button deletes its row and finishes the
        // activity.
        fragment.getView().findViewById(R.id.delete_event_button).performClick();
        EventStore.await(() -> store.count(ContentUris.withAppendedId(Events.CONTENT_URI, single), null) == 0);
        assertTrue(fragment.getActivity().isFinishing());

        // This occurrence of the series: a cancelled exception.
        final long second = MONDAY + WEEK;
        fragment = openStored(series, second, second + HOUR);
        // Deleting one occurrence keeps the master and adds an exception with STATUS_CANCELED at
        // that occurrence's original time.
        chooseScope(fragment, text(R.string.modify_event));
        fragment.getView().findViewById(R.id.delete_event_button).performClick();
        EventStore.await(() -> store.count(Events.CONTENT_URI, "original_id=?", master) == 1);
        assertEquals(String.valueOf(Events.STATUS_CANCELED),
                store.string(Events.CONTENT_URI, Events.STATUS, "original_id=?", master));
        assertEquals(String.valueOf(second),
                store.string(Events.CONTENT_URI, Events.ORIGINAL_INSTANCE_TIME, "original_id=?", master));

        // From the details screen's path: this and following, then all.
        final com.garrobex.calendar.EventRemover remover = new com.garrobex.calendar.EventRemover(
                org.robolectric.RuntimeEnvironment.getApplication(), null, false);
        // Deleting from the fourth occurrence onward ends the master with the same UNTIL that the
        // editor's "this and following" produced.
        remover.delete(-1, series, MONDAY + 3 * WEEK, MONDAY + 3 * WEEK + HOUR,
                com.garrobex.calendar.EventRemover.DELETE_ALL_FOLLOWING);
        // Waits for the rule to gain UNTIL, because the delete runs asynchronously.
        EventStore.await(() -> store.string(Events.CONTENT_URI, Events.RRULE, "_id=?", master).contains("UNTIL="));
        assertEquals("FREQ=WEEKLY;UNTIL=20270104T085959Z;BYDAY=MO",
                store.string(Events.CONTENT_URI, Events.RRULE, "_id=?", master));
        // Deleting all must leave no rows at all, so the cancelled exception goes along with the
        // master.
        remover.delete(-1, series, MONDAY, MONDAY + HOUR, com.garrobex.calendar.EventRemover.DELETE_ALL);
        EventStore.await(() -> store.count(Events.CONTENT_URI, null) == 0);
    }

    @Test
    public void detailsScreenDeleteOfALaterOccurrenceAndTheFollowingKeepsTheEarlierOnes() throws Exception {
        final String rule = "FREQ=WEEKLY;BYDAY=MO;COUNT=5";
        final long series = store.insertEvent("Weekly", MONDAY, MONDAY + HOUR, rule);
        final String master = String.valueOf(series);
        final long fourth = MONDAY + 3 * WEEK;
        final com.garrobex.calendar.EventRemover remover = new com.garrobex.calendar.EventRemover(
                RuntimeEnvironment.getApplication(), null, false);
        // The details screen passes the times of the occurrence it shows.
        remover.deleteEvent(EventStore.OWNER, "com.example", null, series, series, store.calendarId, "Weekly",
                null, fourth + HOUR, null, 15, fourth, 0, 0, false, "UTC", false, rule,
                com.garrobex.calendar.EventRemover.DELETE_ALL_FOLLOWING, null, null);
        // Waits for any change to the rule, then checks that it became the truncated form.
        EventStore.await(() -> !rule.equals(store.string(Events.CONTENT_URI, Events.RRULE, "_id=?", master)));
        assertEquals("FREQ=WEEKLY;UNTIL=20270104T085959Z;BYDAY=MO",
                store.string(Events.CONTENT_URI, Events.RRULE, "_id=?", master));
    }

    @Test
    public void reminderOutsideTheFixedChoicesIsKeptOnSave() throws Exception {
        CalendarUtils2.setBooleanPreference(org.robolectric.RuntimeEnvironment.getApplication(),
                "preferences_default_calendar_dont_show", true);
        final long id = store.insertEvent("Standup", MONDAY, MONDAY + HOUR, null);
        // 20 minutes is a reminder value the form did not offer itself.
        addAlert(id, 20);
        final EditEventFragment fragment = openStored(id, MONDAY, MONDAY + HOUR);
        // One reminder row in the form means the stored reminder has loaded, even though its value
        // is not a preset one.
        EventStore.await(() -> fragment.editorView.remindersContainer.getChildCount() == 1);
        fragment.editorView.titleView.setText("Standup, renamed");
        fragment.handleMenuAction(R.id.action_done);
        final String row = String.valueOf(id);
        EventStore.await(() -> "Standup, renamed".equals(store.string(Events.CONTENT_URI, Events.TITLE, "_id=?", row)));
        // After saving, the event still has exactly one reminder, and it is still 20: the off-list
        // value is neither dropped nor doubled.
        assertEquals(1, store.count(Reminders.CONTENT_URI, "event_id=?", row));
        assertEquals("20", store.string(Reminders.CONTENT_URI, Reminders.MINUTES, "event_id=?", row));
    }

    @Test
    public void allDayEventMadeTimedIsStoredAtTheTimesChosenInTheLocalZone() throws Exception {
        CalendarUtils2.setBooleanPreference(org.robolectric.RuntimeEnvironment.getApplication(),
                "preferences_default_calendar_dont_show", true);
        // The default zone is process-wide, so it is saved here and put back in finally; otherwise
        // later tests would run in New York time.
        final java.util.TimeZone device = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/New_York"));
        try {
            // MONDAY is 09:00 UTC, so subtracting 9 hours gives 00:00 UTC that day. That is where
            // an all-day event stored in UTC starts.
            final long midnight = MONDAY - 9 * HOUR;
            final ContentValues values = new ContentValues();
            values.put(Events.CALENDAR_ID, store.calendarId);
            values.put(Events.TITLE, "Offsite");
            values.put(Events.DTSTART, midnight);
            values.put(Events.DTEND, midnight + 24 * HOUR);
            values.put(Events.ALL_DAY, 1);
            values.put(Events.EVENT_TIMEZONE, "UTC");
            values.put(Events.ORGANIZER, EventStore.OWNER);
            final long id = ContentUris.parseId(store.resolver.insert(Events.CONTENT_URI, values));
            final EditEventFragment fragment = openStored(id, midnight, midnight + 24 * HOUR);
            EventStore.await(() -> "Offsite".equals(fragment.editorView.titleView.getText().toString()));

            // Unticking all day and picking 10:00 to 11:00 must read those times in the device
            // zone, not in the event's stored UTC.
            fragment.editorView.allDayCheck.setChecked(false);
            fragment.editorView.setTime(true, 10, 0);
            fragment.editorView.setTime(false, 11, 0);
            fragment.handleMenuAction(R.id.action_done);

            final String row = String.valueOf(id);
            EventStore.await(() -> "0".equals(store.string(Events.CONTENT_URI, Events.ALL_DAY, "_id=?", row)));
            // 10:00 in New York on Monday 14 Dec 2026 is 15:00 UTC.
            assertEquals(String.valueOf(MONDAY + 6 * HOUR), store.string(Events.CONTENT_URI, Events.DTSTART, "_id=?", row));
            // A timed event takes the device zone in place of the UTC that all-day rows carry.
            assertEquals("America/New_York", store.string(Events.CONTENT_URI, Events.EVENT_TIMEZONE, "_id=?", row));
        } finally {
            java.util.TimeZone.setDefault(device);
        }
    }

    @Test
    public void allDayEventIsStoredAsWholeUtcDays() throws Exception {
        CalendarUtils2.setBooleanPreference(org.robolectric.RuntimeEnvironment.getApplication(),
                "preferences_default_calendar_dont_show", true);
        // Starts from a timed 09:00 to 10:00 slot, then switches to all day.
        final EditEventFragment fragment = openNew(MONDAY, MONDAY + HOUR);
        fragment.editorView.titleView.setText("Holiday");
        fragment.editorView.allDayCheck.setChecked(true);
        fragment.handleMenuAction(R.id.action_done);
        EventStore.await(() -> store.count(Events.CONTENT_URI, "title=?", "Holiday") == 1);
        // All day turns the slot into its whole UTC day: from MONDAY minus 9 hours (00:00 UTC) to
        // 24 hours later. The hour of the original slot is dropped.
        final long midnight = MONDAY - 9 * HOUR;
        assertEquals("1", store.string(Events.CONTENT_URI, Events.ALL_DAY, "title=?", "Holiday"));
        assertEquals(String.valueOf(midnight), store.string(Events.CONTENT_URI, Events.DTSTART, "title=?", "Holiday"));
        assertEquals(String.valueOf(midnight + 24 * HOUR),
                store.string(Events.CONTENT_URI, Events.DTEND, "title=?", "Holiday"));
        assertEquals("UTC", store.string(Events.CONTENT_URI, Events.EVENT_TIMEZONE, "title=?", "Holiday"));
    }

    @Test
    public void guestChangesOnlyItsReminders() throws Exception {
        // The last argument gives the event another organizer, so the current account is only a
        // guest.
        final long id = store.insertEvent("Their meeting", MONDAY, MONDAY + HOUR, null, "boss@example.com");
        addAlert(id, 10);
        final EditEventFragment fragment = openStored(id, MONDAY, MONDAY + HOUR);
        EventStore.await(() -> fragment.editorView.remindersContainer.getChildCount() == 1);
        // As a guest, the event's own fields are disabled while its reminders stay editable.
        assertFalse(fragment.editorView.titleView.isEnabled());
        final android.widget.Spinner minutes = (android.widget.Spinner) fragment.editorView.remindersContainer.getChildAt(0);
        assertTrue(minutes.isEnabled());
        minutes.setSelection(5);   // 30 minutes before
        fragment.handleMenuAction(R.id.action_done);
        final String row = String.valueOf(id);
        // The changed reminder replaces the old one, keeping a single row, and the event's title
        // is untouched.
        EventStore.await(() -> "30".equals(store.string(Reminders.CONTENT_URI, Reminders.MINUTES, "event_id=?", row)));
        assertEquals(1, store.count(Reminders.CONTENT_URI, "event_id=?", row));
        assertEquals("Their meeting", store.string(Events.CONTENT_URI, Events.TITLE, "_id=?", row));
    }

    @Test
    public void movingToAnotherCalendarReplacesTheEvent() throws Exception {
        CalendarUtils2.setBooleanPreference(org.robolectric.RuntimeEnvironment.getApplication(),
                "preferences_default_calendar_dont_show", true);
        // Adds a second calendar; it is expected at spinner position 1.
        final long home = store.addCalendar("Home");
        final long id = store.insertEvent("Dentist", MONDAY, MONDAY + HOUR, null);
        final EditEventFragment fragment = openStored(id, MONDAY, MONDAY + HOUR);
        EventStore.await(() -> "Dentist".equals(fragment.editorView.titleView.getText().toString()));
        // Picking another calendar cannot be saved as an update. The editor writes the event into
        // the new calendar and deletes the old row.
        fragment.editorView.calendarsSpinner.setSelection(1);
        fragment.handleMenuAction(R.id.action_done);
        EventStore.await(() -> store.count(Events.CONTENT_URI, "calendar_id=?", String.valueOf(home)) == 1);
        EventStore.await(() -> store.count(ContentUris.withAppendedId(Events.CONTENT_URI, id), null) == 0);
        assertEquals("Dentist", store.string(Events.CONTENT_URI, Events.TITLE, "calendar_id=?", String.valueOf(home)));
        // The move is announced with its own toast, not the saving one.
        assertEquals(text(R.string.moving_event), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void findATimeAsksTheAvailabilityScreenAndTakesItsPick() throws Exception {
        final EditEventFragment fragment = openNew(MONDAY, MONDAY + HOUR);
        fragment.editorView.attendeesView.setText("ann@example.com");
        // With a guest typed, "suggest times" starts the availability screen for a result with
        // request code 1000. It passes the guest list and the organizer's address.
        fragment.getView().findViewById(R.id.suggest_times).performClick();
        final org.robolectric.shadows.ShadowActivity.IntentForResult asked =
                shadowOf(fragment.getActivity()).getNextStartedActivityForResult();
        assertEquals(1000, asked.requestCode);
        assertEquals(com.garrobex.calendar.availability.AvailabilityActivity.class.getName(),
                asked.intent.getComponent().getClassName());
        assertEquals("ann@example.com", asked.intent.getStringArrayListExtra("email_list").get(0));
        assertEquals(EventStore.OWNER, asked.intent.getStringExtra("organizer_email"));

        final Intent picked = new Intent().putExtra("new_start_time", MONDAY + 2 * HOUR)
                .putExtra("new_end_time", MONDAY + 3 * HOUR);
        // The returned intent carries new_start_time and new_end_time, two and three hours after
        // MONDAY.
        shadowOf(fragment.getActivity()).receiveResult(asked.intent, 300, picked);
        // trySave copies the form into model, so the picked times show in startMillis and
        // endMillis.
        fragment.editorView.trySave();
        assertEquals(MONDAY + 2 * HOUR, fragment.model.startMillis);
        assertEquals(MONDAY + 3 * HOUR, fragment.model.endMillis);
    }

    /** Shared storage as the picker hands it back: it refuses reads until READ_EXTERNAL_STORAGE is granted. */
    public static class SharedStorage extends ContentProvider {
        boolean granted;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (!granted) {
                throw new SecurityException("reading " + uri + " requires " + Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            // Answers a display-name query with the URI's last path segment, so the attachment's
            // name is the file part of the picked URI.
            final MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void attachmentWhoseReadNeedsStoragePermissionIsAddedOnceItIsGranted() throws Exception {
        // Registers the provider under the authority used by the picked URI below.
        final SharedStorage storage = Robolectric.buildContentProvider(SharedStorage.class).create("com.example.storage").get();
        // The app already holds the permission, but the provider still refuses, so the editor's
        // first read fails and it must ask again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final EditEventFragment fragment = openNew(MONDAY, MONDAY + HOUR);
        fragment.getView().findViewById(R.id.attachment_add).performClick();
        final Intent pick = shadowOf(fragment.getActivity()).getNextStartedActivityForResult().intent;
        shadowOf(fragment.getActivity()).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.example.storage/agenda.pdf")));

        // The failed read must start PermissionRequest instead of adding the attachment.
        final Intent ask = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(PermissionRequest.class.getName(), ask.getComponent().getClassName());
        final PermissionRequest request = Robolectric.buildActivity(PermissionRequest.class, ask).setup().get();
        // The user takes a while to answer: a collection runs meanwhile.
        final WeakReference<Object> collected = new WeakReference<>(new Object());
        for (int i = 0; i < 100 && collected.get() != null; i++) {
            System.gc();
        }
        // Reads succeed from here on, so the editor's retry after the grant can get the name.
        storage.granted = true;
        request.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});

        // Exactly one attachment row, named after the URI's last segment.
        assertEquals(1, fragment.editorView.attachmentsContainer.getChildCount());
        assertEquals("agenda.pdf", ((TextView) fragment.editorView.attachmentsContainer.getChildAt(0)).getText().toString());
    }

    @Test
    public void discardAsksOnlyWhenTheFormChanged() throws Exception {
        // Untouched: cancel leaves at once.
        EditEventFragment fragment = openNew(MONDAY, MONDAY + HOUR);
        // Nothing was typed, so cancel finishes without asking.
        fragment.cancelEdit();
        assertTrue(fragment.getActivity().isFinishing());

        // Typed into: cancel asks; keep editing stays, discard leaves without writing.
        fragment = openNew(MONDAY, MONDAY + HOUR);
        fragment.editorView.titleView.setText("Draft");
        fragment.cancelEdit();
        // The dialog fragment is added through a posted transaction, so the main looper is drained
        // before looking it up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final DiscardChangesDialogFragment ask = (DiscardChangesDialogFragment)
                fragment.getFragmentManager().findFragmentByTag("DiscardChangesDialogFragment");
        assertNotNull(ask);
        Dialog dialog = ask.getDialog();
        // "Keep" only closes the dialog; the editor stays open.
        dialog.findViewById(R.id.discard_changes_keep).performClick();
        assertFalse(fragment.getActivity().isFinishing());

        fragment.cancelEdit();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final DiscardChangesDialogFragment again = (DiscardChangesDialogFragment)
                fragment.getFragmentManager().findFragmentByTag("DiscardChangesDialogFragment");
        // "Discard" finishes the activity, and no event row is written.
        again.getDialog().findViewById(R.id.discard_changes_discard).performClick();
        assertTrue(fragment.getActivity().isFinishing());
        assertEquals(0, store.count(Events.CONTENT_URI, null));
    }
}
