/*
 * Connects the editor's CalendarEvent model to the calendar provider's tables. Loading goes one
 * way: an EVENT_PROJECTION cursor fills the event fields through loadEventFields, then a
 * CALENDAR_PROJECTION cursor adds account and access data through loadCalendarFields, and
 * isSaveable later depends on that data. Saving goes the other way: save checks permission and
 * change, turns the model into ContentValues, picks insert, update, exception or split, and queues
 * event, attendee and reminder operations in one list. Rows inserted in the same list reach the
 * new event by back-reference to its operation index, and the whole list goes to
 * ActivityDataManager as one batch.
 */
package com.garrobex.calendar.event;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;
import android.text.format.Time;

import com.android.calendarcommon2.Duration;
import com.android.calendarcommon2.EventRecurrence;
import com.garrobex.calendar.ActivityDataManager;
import com.garrobex.calendar.CalendarEvent;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Reads events from the calendar store into a {@link CalendarEvent}, gives the defaults of a new
 * event, and writes an edited event back: a new row, an update, an exception for one occurrence,
 * or a split of the series for "this and following".
 */
public class EventDefaults {

    /** What the editor calls to save, delete or exit; the flags are the fragment's SAVE_* bits. */
    public interface Saver {
        void setPendingFlags(int flags);

        void run();
    }

    /**
     * Values for save's modifyWhich, which only matter when the original or the edited event has a
     * rule. MODIFY_ALL takes the same plain-update path as any value the branches do not match.
     */
    static final int MODIFY_SELECTED = 0;
    static final int MODIFY_ALL_FOLLOWING = 1;
    static final int MODIFY_ALL = 2;

    /**
     * 3,600,000 ms, which is one hour. It is the length of a new event and the assumed length of a
     * recurring row that has neither DURATION nor DTEND.
     */
    private static final long DEFAULT_DURATION_MILLIS = 60 * 60 * 1000L;

    /**
     * loadEventFields reads these columns by position, for example 7 as DTSTART and 11 as RRULE.
     * Inserting or reordering entries shifts every later index there.
     */
    public static final String[] EVENT_PROJECTION = new String[] {
            Events._ID,                    // 0
            Events.TITLE,                  // 1
            Events.DESCRIPTION,            // 2
            Events.EVENT_LOCATION,         // 3
            Events.ALL_DAY,                // 4
            Events.HAS_ALARM,              // 5
            Events.CALENDAR_ID,            // 6
            Events.DTSTART,                // 7
            Events.DTEND,                  // 8
            Events.DURATION,               // 9
            Events.EVENT_TIMEZONE,         // 10
            Events.RRULE,                  // 11
            Events._SYNC_ID,               // 12
            Events.AVAILABILITY,           // 13
            Events.ACCESS_LEVEL,           // 14
            Events.OWNER_ACCOUNT,          // 15
            Events.HAS_ATTENDEE_DATA,      // 16
            Events.ORIGINAL_SYNC_ID,       // 17
            Events.ORGANIZER,              // 18
            Events.GUESTS_CAN_MODIFY,      // 19
            Events.ORIGINAL_ID,            // 20
            Events.ACCOUNT_NAME,           // 21
            Events.ACCOUNT_TYPE,           // 22
    };

    public static final String[] ATTENDEE_PROJECTION = new String[] {
            Attendees._ID,                      // 0
            Attendees.ATTENDEE_NAME,            // 1
            Attendees.ATTENDEE_EMAIL,           // 2
            Attendees.ATTENDEE_RELATIONSHIP,    // 3
            Attendees.ATTENDEE_STATUS,          // 4
            Attendees.ATTENDEE_TYPE,            // 5
    };

    public static final String[] REMINDER_PROJECTION = new String[] {
            Reminders._ID,      // 0
            Reminders.MINUTES,  // 1
            Reminders.METHOD,   // 2
    };

    /**
     * loadCalendarFields reads this by position: it matches 0 against the model's calendarId, and
     * 1, 3, 4, 5 and 6 fill its display name, account, owner, type and access level.
     */
    public static final String[] CALENDAR_PROJECTION = new String[] {
            Calendars._ID,                     // 0
            Calendars.CALENDAR_DISPLAY_NAME,   // 1
            Calendars.CALENDAR_COLOR,          // 2
            Calendars.ACCOUNT_NAME,            // 3
            Calendars.OWNER_ACCOUNT,           // 4
            Calendars.ACCOUNT_TYPE,            // 5
            Calendars.CALENDAR_ACCESS_LEVEL,   // 6
    };

    public static final String[] ORIGINAL_PROJECTION = new String[] {
            Events._ID,                     // 0
            Events._SYNC_ID,                // 1
            Events.ORIGINAL_INSTANCE_TIME,  // 2
    };

    private final Context context;
    private final ActivityDataManager service;

    public EventDefaults(Context context) {
        this.context = context;
        // Each instance owns its own ActivityDataManager, and save submits its batch through it.
        this.service = new ActivityDataManager(context);
    }

    /**
     * Writes the model. With no original it is inserted; otherwise modifyWhich (selected, all
     * following, all) says which rows of a recurring event change.
     *
     * @return false when there was nothing to write
     */
    public boolean save(CalendarEvent model, CalendarEvent originalModel, int modifyWhich) {
        // Nothing is written for a model the user may not edit. isSaveable depends on the access
        // level and organizer fields loaded earlier.
        if (model == null || !isSaveable(model)) {
            return false;
        }
        // An unchanged edit writes nothing unless forceUpdate is set. With no original there is
        // nothing to compare, and the event is always inserted.
        if (originalModel != null && model.isSameAs(originalModel) && !model.forceUpdate) {
            return false;
        }
        model.prepareForSave();
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        final ContentValues values = getContentValuesFromModel(model);
        // Stays -1 when the event row is updated in place. Otherwise it holds the position of the
        // insert in ops, which is used below as the back-reference for the new event's id.
        int eventIdIndex = -1;
        // Adding a rule to a plain event, or removing one from a series, still counts as
        // recurring, so modifyWhich decides how the change is written.
        final boolean recurring = originalModel != null
                && (!TextUtils.isEmpty(originalModel.rrule) || !TextUtils.isEmpty(model.rrule));

        // A model without a stored id is inserted even when an original is given.
        if (model.id == -1 || originalModel == null) {
            eventIdIndex = insertEvent(ops, values, model);
        } else if (!recurring) {
            ops.add(ContentProviderOperation.newUpdate(eventUri(model.id)).withValues(values).build());
        } else if (modifyWhich == MODIFY_SELECTED) {
            // An exception row replaces this one occurrence of the series.
            values.put(Events.ORIGINAL_ID, originalModel.id);
            values.put(Events.ORIGINAL_SYNC_ID, originalModel.syncId);
            // The exception records which occurrence it replaces by that occurrence's original
            // start, not by its possibly edited new start.
            values.put(Events.ORIGINAL_INSTANCE_TIME, model.originalStartMillis);
            values.put(Events.ORIGINAL_ALL_DAY, originalModel.allDay ? 1 : 0);
            // The values taken from the model may carry the series' RRULE and DURATION. An
            // exception is a single occurrence, so both are cleared and DTEND is set instead.
            values.putNull(Events.RRULE);
            values.putNull(Events.DURATION);
            values.put(Events.DTEND, model.endMillis);
            eventIdIndex = insertEvent(ops, values, model);
        } else if (modifyWhich == MODIFY_ALL_FOLLOWING && !model.isFirstInstance) {
            // The series ends before this occurrence and a new one starts from it.
            endSeriesBefore(ops, originalModel, model.originalStartMillis);
            // The update that cuts the old series is queued first, so the insert below lands at
            // index 1 and that becomes its back-reference. If the rule has a COUNT, the new series
            // keeps only what remains. An edited event with no rule is inserted as a single event.
            if (!TextUtils.isEmpty(model.rrule)) {
                values.put(Events.RRULE, ruleForFollowing(model.rrule, originalModel.startMillis,
                        model.originalStartMillis));
            }
            eventIdIndex = insertEvent(ops, values, model);
        } else {
            ops.add(ContentProviderOperation.newUpdate(eventUri(model.id)).withValues(values).build());
        }

        // A new row gets its guests and reminders by back-reference. An updated row instead gets
        // diffs against the original, which is non-null on this path because a null original
        // always takes the insert branch.
        if (eventIdIndex != -1) {
            addAttendeeInserts(ops, eventIdIndex, model);
            for (CalendarEvent.Reminder reminder : model.reminders) {
                ops.add(ContentProviderOperation.newInsert(Reminders.CONTENT_URI)
                        .withValues(reminderValues(reminder))
                        .withValueBackReference(Reminders.EVENT_ID, eventIdIndex).build());
            }
        } else {
            buildReminderOps(ops, model.id, model.reminders, originalModel.reminders, false);
            updateAttendees(ops, model, originalModel);
        }
        // Everything queued above goes as one batch to the calendar authority, under a new token
        // from the service.
        service.startBatch(service.nextToken(), null, CalendarContract.AUTHORITY, ops, 0);
        return true;
    }

    /**
     * Marks the row confirmed and holding attendee data, and makes the owner its organizer when an
     * owner is known. It returns the index the insert takes in ops, which must be read before
     * adding: with two operations already queued it returns 2.
     */
    private static int insertEvent(ArrayList<ContentProviderOperation> ops, ContentValues values,
            CalendarEvent model) {
        values.put(Events.STATUS, Events.STATUS_CONFIRMED);
        values.put(Events.HAS_ATTENDEE_DATA, 1);
        if (!TextUtils.isEmpty(model.ownerEmail)) {
            values.put(Events.ORGANIZER, model.ownerEmail);
        }
        final int index = ops.size();
        ops.add(ContentProviderOperation.newInsert(Events.CONTENT_URI).withValues(values).build());
        return index;
    }

    /**
     * Back-references make every attendee row point at the event inserted at eventIdIndex. The
     * owner is added as an accepted, required organizer only when there is at least one other
     * guest and the owner's email is known.
     */
    private static void addAttendeeInserts(ArrayList<ContentProviderOperation> ops, int eventIdIndex,
            CalendarEvent model) {
        if (model.attendees.isEmpty()) {
            return;
        }
        if (!TextUtils.isEmpty(model.ownerEmail)) {
            final ContentValues organizer = new ContentValues();
            organizer.put(Attendees.ATTENDEE_EMAIL, model.ownerEmail);
            organizer.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ORGANIZER);
            organizer.put(Attendees.ATTENDEE_TYPE, Attendees.TYPE_REQUIRED);
            organizer.put(Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_STATUS_ACCEPTED);
            ops.add(ContentProviderOperation.newInsert(Attendees.CONTENT_URI).withValues(organizer)
                    .withValueBackReference(Attendees.EVENT_ID, eventIdIndex).build());
        }
        for (CalendarEvent.Attendee attendee : model.attendees) {
            ops.add(ContentProviderOperation.newInsert(Attendees.CONTENT_URI)
                    .withValues(attendeeValues(attendee))
                    .withValueBackReference(Attendees.EVENT_ID, eventIdIndex).build());
        }
    }

    /**
     * Compares guests with contains, so it relies on Attendee equality. Dropped guests are deleted
     * by event id and email. New guests are inserted with the stored event id set directly,
     * because that row already exists. Guests in both lists get no operation.
     */
    private static void updateAttendees(ArrayList<ContentProviderOperation> ops, CalendarEvent model,
            CalendarEvent originalModel) {
        for (CalendarEvent.Attendee old : originalModel.attendees) {
            if (!model.attendees.contains(old)) {
                ops.add(ContentProviderOperation.newDelete(Attendees.CONTENT_URI)
                        .withSelection(Attendees.EVENT_ID + "=? AND " + Attendees.ATTENDEE_EMAIL + "=?",
                                new String[] {Long.toString(model.id), old.email}).build());
            }
        }
        for (CalendarEvent.Attendee attendee : model.attendees) {
            if (!originalModel.attendees.contains(attendee)) {
                final ContentValues values = attendeeValues(attendee);
                values.put(Attendees.EVENT_ID, model.id);
                ops.add(ContentProviderOperation.newInsert(Attendees.CONTENT_URI).withValues(values).build());
            }
        }
    }

    private static ContentValues attendeeValues(CalendarEvent.Attendee attendee) {
        final ContentValues values = new ContentValues();
        values.put(Attendees.ATTENDEE_NAME, attendee.name);
        values.put(Attendees.ATTENDEE_EMAIL, attendee.email);
        values.put(Attendees.ATTENDEE_RELATIONSHIP, attendee.relationship);
        values.put(Attendees.ATTENDEE_TYPE, attendee.type);
        values.put(Attendees.ATTENDEE_STATUS, attendee.status);
        return values;
    }

    private static ContentValues reminderValues(CalendarEvent.Reminder reminder) {
        final ContentValues values = new ContentValues();
        values.put(Reminders.MINUTES, reminder.minutes);
        values.put(Reminders.METHOD, reminder.method);
        return values;
    }

    /**
     * Ends the original series just before the given occurrence by giving its rule an UNTIL.
     */
    public static void endSeriesBefore(ArrayList<ContentProviderOperation> ops, CalendarEvent originalModel,
            long occurrenceStart) {
        final ContentValues values = new ContentValues();
        values.put(Events.RRULE, ruleEndingBefore(originalModel.rrule, occurrenceStart, originalModel.allDay));
        ops.add(ContentProviderOperation.newUpdate(eventUri(originalModel.id)).withValues(values).build());
    }

    /** The rule with its COUNT dropped and an UNTIL one second before the given time (UTC). */
    static String ruleEndingBefore(String rule, long occurrenceStart, boolean allDay) {
        final EventRecurrence recurrence = new EventRecurrence();
        recurrence.parse(rule);
        final Time until = new Time(Time.TIMEZONE_UTC);
        // Sets the UNTIL one second before the occurrence, in UTC. An occurrence at 10:00:00 UTC
        // gives an UNTIL of 09:59:59 UTC, which leaves that occurrence outside the old series.
        until.set(occurrenceStart - 1000);
        // For all-day events the UNTIL becomes a date. An occurrence at midnight UTC gives
        // 23:59:59 of the day before, which is then truncated to that day's midnight.
        if (allDay) {
            until.hour = 0;
            until.minute = 0;
            until.second = 0;
            until.allDay = true;
            until.normalize(false);
        }
        // The count is zeroed so that UNTIL alone makes the cut.
        recurrence.count = 0;
        recurrence.until = until.format2445();
        return recurrence.toString();
    }

    /**
     * The rule of the series that continues from an occurrence: a COUNT keeps only the occurrences
     * not yet taken by the part of the series before it.
     */
    static String ruleForFollowing(String rule, long seriesStart, long occurrenceStart) {
        final EventRecurrence recurrence = new EventRecurrence();
        recurrence.parse(rule);
        // A rule without a COUNT needs no change and is returned as given.
        if (recurrence.count <= 0) {
            return rule;
        }
        try {
            // Counts the occurrences from the series start up to one second before the chosen
            // occurrence, with both times in UTC.
            final net.fortuna.ical4j.model.DateTime seed = new net.fortuna.ical4j.model.DateTime(seriesStart);
            seed.setUtc(true);
            final net.fortuna.ical4j.model.DateTime until = new net.fortuna.ical4j.model.DateTime(occurrenceStart - 1000);
            until.setUtc(true);
            final int before = new net.fortuna.ical4j.model.Recur(rule)
                    .getDates(seed, seed, until, net.fortuna.ical4j.model.parameter.Value.DATE_TIME).size();
            // With COUNT=10 and 3 occurrences before, the new series gets COUNT=7. The result
            // never drops below 1, so the chosen occurrence itself is always kept.
            recurrence.count = Math.max(1, recurrence.count - before);
        } catch (java.text.ParseException e) {
            // A rule that ical4j cannot parse is returned unchanged.
            return rule;
        }
        return recurrence.toString();
    }

    static Uri eventUri(long id) {
        return ContentUris.withAppendedId(Events.CONTENT_URI, id);
    }

    /**
     * Text fields are trimmed and null stays null. An all-day row is stored in UTC whatever the
     * model's zone. A row with a rule is stored with DURATION and no DTEND, and one without a rule
     * the other way round. HAS_ALARM follows whether any reminders exist.
     */
    private static ContentValues getContentValuesFromModel(CalendarEvent model) {
        final ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, model.calendarId);
        values.put(Events.TITLE, model.title == null ? null : model.title.trim());
        values.put(Events.DESCRIPTION, model.notes == null ? null : model.notes.trim());
        values.put(Events.EVENT_LOCATION, model.location == null ? null : model.location.trim());
        values.put(Events.ALL_DAY, model.allDay ? 1 : 0);
        values.put(Events.EVENT_TIMEZONE, model.allDay ? Time.TIMEZONE_UTC : model.timezone);
        values.put(Events.DTSTART, model.startMillis);
        values.put(Events.AVAILABILITY, model.busyStatus);
        values.put(Events.ACCESS_LEVEL, model.privacy);
        values.put(Events.HAS_ALARM, model.reminders.isEmpty() ? 0 : 1);
        if (TextUtils.isEmpty(model.rrule)) {
            values.putNull(Events.RRULE);
            values.putNull(Events.DURATION);
            values.put(Events.DTEND, model.endMillis);
        } else {
            values.put(Events.RRULE, model.rrule);
            values.put(Events.DURATION, model.duration);
            values.putNull(Events.DTEND);
        }
        return values;
    }

    /**
     * Fills the model from the first row of an EVENT_PROJECTION cursor.
     */
    public static void loadEventFields(Context context, CalendarEvent model, Cursor cursor, long profileId) {
        // An empty or missing cursor leaves the model untouched.
        if (model == null || cursor == null || !cursor.moveToFirst()) {
            return;
        }
        model.id = cursor.getLong(0);
        model.title = cursor.getString(1);
        model.notes = cursor.getString(2);
        model.location = cursor.getString(3);
        model.allDay = cursor.getInt(4) != 0;
        model.hasReminders = cursor.getInt(5) != 0;
        model.calendarId = cursor.getLong(6);
        model.startMillis = cursor.getLong(7);
        model.timezone = cursor.getString(10);
        model.rrule = cursor.getString(11);
        model.originalRrule = model.rrule;
        model.syncId = cursor.getString(12);
        model.busyStatus = cursor.getInt(13);
        model.privacy = cursor.getInt(14);
        model.ownerEmail = cursor.getString(15);
        model.hasAttendees = cursor.getInt(16) != 0;
        model.originalSyncId = cursor.getString(17);
        model.organizerEmail = cursor.getString(18);
        model.guestsCanModify = cursor.getInt(19) != 0;
        // A null ORIGINAL_ID reads as 0, not -1.
        model.originalId = cursor.isNull(20) ? 0 : cursor.getLong(20);
        model.accountName = cursor.getString(21);
        model.accountType = cursor.getString(22);
        model.calendarAccount = model.accountName;
        model.calendarType = model.accountType;
        // The user counts as organizer when either email is missing, or when both match ignoring
        // case.
        model.isOrganizer = model.organizerEmail == null || model.ownerEmail == null
                || model.ownerEmail.equalsIgnoreCase(model.organizerEmail);
        model.hasAvailability = model.id != -1;
        model.profileId = profileId;
        // Its guests, reminders and exceptions are the stored ones, read by their own queries.
        model.attendees.clear();
        model.reminders.clear();
        model.exceptions.clear();

        model.duration = cursor.getString(9);
        if (TextUtils.isEmpty(model.rrule)) {
            // Without DTEND, the end is the start plus DURATION. With neither, durationMillis
            // gives 0 and the end equals the start.
            model.endMillis = cursor.isNull(8) ? model.startMillis + durationMillis(model.duration)
                    : cursor.getLong(8);
        } else {
            if (TextUtils.isEmpty(model.duration)) {
                // A recurring row without DURATION gets one from its DTEND, or one hour if DTEND
                // is missing too. A 90-minute row becomes P5400S.
                final long end = cursor.isNull(8) ? model.startMillis + DEFAULT_DURATION_MILLIS : cursor.getLong(8);
                model.duration = "P" + ((end - model.startMillis) / 1000) + "S";
            }
            model.endMillis = model.startMillis + durationMillis(model.duration);
        }
    }

    /**
     * An empty or unparsable duration counts as 0 ms, so callers never see an exception. P3600S
     * gives 3,600,000.
     */
    private static long durationMillis(String duration) {
        if (TextUtils.isEmpty(duration)) {
            return 0;
        }
        final Duration d = new Duration();
        try {
            d.parse(duration);
            return d.getMillis();
        } catch (com.android.calendarcommon2.DateException e) {
            return 0;
        }
    }

    /**
     * Fills the account fields of the model from its calendar's row of a CALENDAR_PROJECTION
     * cursor.
     */
    public static void loadCalendarFields(CalendarEvent model, Cursor cursor, Context context) {
        if (model == null || cursor == null) {
            return;
        }
        // Rewinds so every row is checked wherever the cursor was left. The first row whose id
        // matches wins, and no match leaves the model unchanged.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            if (cursor.getLong(0) != model.calendarId) {
                continue;
            }
            model.calendarDisplayName = cursor.getString(1);
            model.accountName = cursor.getString(3);
            model.ownerEmail = cursor.getString(4);
            model.accountType = cursor.getString(5);
            model.calendarAccessLevel = cursor.getInt(6);
            model.calendarAccount = model.accountName;
            model.calendarType = model.accountType;
            return;
        }
    }

    /** Whether the user may change the event itself, not just its reminders. */
    public static boolean isSaveable(CalendarEvent model) {
        // A new event needs only contributor access or higher. A stored event also needs the user
        // to be the organizer or guests to be allowed to modify it.
        return model != null
                && model.calendarAccessLevel >= Calendars.CAL_ACCESS_CONTRIBUTOR
                && (model.id == -1 || model.isOrganizer || model.guestsCanModify);
    }

    /** A stored event the user may not change, whose reminders alone can be saved. */
    public static boolean isReminderOnlyChange(CalendarEvent model) {
        // Covers stored events that fail isSaveable. New events, with id -1, never qualify.
        return model != null && model.id != -1 && !isSaveable(model);
    }

    /** Only an event that is stored has rows to delete. */
    public static boolean shouldDeleteOriginal(CalendarEvent originalModel) {
        return originalModel != null && originalModel.id != -1;
    }

    /** The start of the next whole hour. */
    public static long defaultStartFor(long now) {
        // Uses the device's default zone. 14:37:12 gives 15:00:00, and exactly 14:00:00 also moves
        // on to 15:00:00.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        return calendar.getTimeInMillis();
    }

    public static long defaultEndFor(long start) {
        return start + getDefaultDuration();
    }

    /** The length of a new event, in milliseconds. */
    public static long getDefaultDuration() {
        return DEFAULT_DURATION_MILLIS;
    }

    /**
     * Replaces the reminders of the event when they changed (or when forced).
     *
     * @return true when operations were added
     */
    public static boolean buildReminderOps(ArrayList<ContentProviderOperation> ops, long eventId,
            ArrayList<CalendarEvent.Reminder> reminders, ArrayList<CalendarEvent.Reminder> originalReminders,
            boolean forceSave) {
        // A null list is treated as empty, so a forced or changed save removes every stored
        // reminder.
        if (reminders == null) {
            reminders = new ArrayList<CalendarEvent.Reminder>();
        }
        // List equality depends on order and on Reminder equality, so the same reminders in
        // another order count as a change.
        if (!forceSave && reminders.equals(originalReminders)) {
            return false;
        }
        // A change replaces the whole set: one delete of all the event's reminders, then one
        // insert for each reminder. The delete comes first so the new rows survive it.
        ops.add(ContentProviderOperation.newDelete(Reminders.CONTENT_URI)
                .withSelection(Reminders.EVENT_ID + "=?", new String[] {Long.toString(eventId)}).build());
        for (CalendarEvent.Reminder reminder : reminders) {
            final ContentValues values = reminderValues(reminder);
            values.put(Reminders.EVENT_ID, eventId);
            ops.add(ContentProviderOperation.newInsert(Reminders.CONTENT_URI).withValues(values).build());
        }
        return true;
    }
}
