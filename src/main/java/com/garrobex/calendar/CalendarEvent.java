/*
 * Holds one editable event in public fields and in lists of nested Serializable types. A new event
 * takes its default reminder from the settings and its other starting values from the launching
 * intent. copyFrom and isSameAs then copy and compare only the fields the user edits, which lets
 * callers keep a snapshot and detect changes. Before writing, prepareForSave must run to sort the
 * reminders and derive the has-flags and duration. resetForMove clears the identity fields so the
 * same object is inserted as a new row, and getValidationMessage gates saving.
 */
package com.garrobex.calendar;

import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TimeZone;

/**
 * The event being created or edited: the fields of one Events row plus its attendees, reminders,
 * exceptions and attachments.
 */
public class CalendarEvent implements Serializable {
    /**
     * Java serialization checks this id when reading back; change it only when the stored form can
     * no longer be read.
     */
    private static final long serialVersionUID = 1L;

    public static class Attendee implements Serializable {
        private static final long serialVersionUID = 1L;
        public String name;
        public String email;
        public int status = CalendarContract.Attendees.ATTENDEE_STATUS_NONE;
        public int relationship = CalendarContract.Attendees.RELATIONSHIP_ATTENDEE;
        public int type = CalendarContract.Attendees.TYPE_REQUIRED;

        public Attendee(String name, String email) {
            this.name = name;
            this.email = email;
        }

        @Override
        public boolean equals(Object o) {
            // Identity is the email alone: the same address with another name or status is a
            // duplicate, and two null emails are equal.
            return o instanceof Attendee && TextUtils.equals(email, ((Attendee) o).email);
        }

        @Override
        public int hashCode() {
            // Matches equals: equal emails give equal hashes, and a null email hashes to 0.
            return email == null ? 0 : email.hashCode();
        }
    }

    public static class Reminder implements Serializable, Comparable<Reminder> {
        private static final long serialVersionUID = 1L;
        public final int minutes;
        public final int method;

        /**
         * Instances come only from create and never change, so lists may share them.
         */
        private Reminder(int minutes, int method) {
            this.minutes = minutes;
            this.method = method;
        }

        public static Reminder create(int minutes, int method) {
            return new Reminder(minutes, method);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Reminder && ((Reminder) o).minutes == minutes && ((Reminder) o).method == method;
        }

        @Override
        public int hashCode() {
            // E.g. 15 minutes with method 1 gives 151; distinct pairs can collide, such as (0, 10)
            // and (1, 0), and equals then tells them apart.
            return minutes * 10 + method;
        }

        /** Sorted by minutes, the earliest alert last; then by method. */
        @Override
        public int compareTo(Reminder other) {
            if (other.minutes != minutes) {
                // Descending minutes: comparing 30 with 10 gives 10 - 30 = -20, so the 30-minute
                // reminder sorts first.
                return other.minutes - minutes;
            }
            // Equal minutes fall back to ascending method.
            return method - other.method;
        }
    }

    public static class RecurrenceException implements Serializable {
        private static final long serialVersionUID = 1L;
        public final long id;
        public final String syncId;
        public final long originalInstanceTime;

        private RecurrenceException(long id, String syncId, long originalInstanceTime) {
            this.id = id;
            this.syncId = syncId;
            this.originalInstanceTime = originalInstanceTime;
        }

        public static RecurrenceException create(long id, String syncId, long originalInstanceTime) {
            return new RecurrenceException(id, syncId, originalInstanceTime);
        }
    }

    public static class Attachment implements Serializable {
        private static final long serialVersionUID = 1L;
        public String mName;
        public String uri;
        /**
         * Both flags are public and mutable; nothing in this class reads them.
         */
        public boolean pendingUpload;
        public boolean pendingRemoval;

        public Attachment(String name, String uri, boolean pendingUpload, boolean pendingRemoval) {
            this.mName = name;
            this.uri = uri;
            this.pendingUpload = pendingUpload;
            this.pendingRemoval = pendingRemoval;
        }
    }

    /**
     * -1 marks an event not yet stored; resetForMove sets it back to -1.
     */
    public long id = -1;
    public long originalId;
    /**
     * -1 means no calendar is chosen, which getValidationMessage rejects.
     */
    public long calendarId = -1;
    public long profileId = -1;
    public long originProfileId = -1;
    public String syncId;
    public String originalSyncId;
    public String storedUri;

    public String title;
    public String location;
    public String notes;
    public long startMillis;
    public long endMillis;
    public long originalStartMillis;
    public long originalEndMillis;
    public boolean allDay;
    public String timezone;
    public String duration;
    public String rrule;
    public String originalRrule;
    public String seriesRrule;

    public String accountName;
    public String accountType;
    public String ownerEmail;
    public String calendarDisplayName;
    public String calendarType;
    public String calendarAccount;
    public int calendarAccessLevel = CalendarContract.Calendars.CAL_ACCESS_OWNER;

    public String organizerEmail;
    public String organizerName;
    public boolean isOrganizer = true;
    public boolean guestsCanModify;
    public boolean isFirstInstance = true;
    public boolean forceUpdate;

    public boolean hasAttendees;
    public boolean hasReminders;
    public boolean hasAvailability;
    public boolean hasExtendedProperties;
    /** The busyness extended property, -1 when the event has none. */
    public int availability = -1;
    /** Events.AVAILABILITY: busy, free or tentative. */
    public int busyStatus = CalendarContract.Events.AVAILABILITY_BUSY;
    /** Events.ACCESS_LEVEL: default, confidential, private or public. */
    public int privacy = CalendarContract.Events.ACCESS_DEFAULT;
    public long selfAttendeeId = -1;
    public int queryType;
    public int eventKind;

    /**
     * The lists start empty, never null; copyFrom swaps in copies of another event's lists.
     */
    public ArrayList<Attendee> attendees = new ArrayList<Attendee>();
    public ArrayList<Reminder> reminders = new ArrayList<Reminder>();
    public ArrayList<Reminder> defaultReminders = new ArrayList<Reminder>();
    public ArrayList<RecurrenceException> exceptions = new ArrayList<RecurrenceException>();
    public ArrayList<Attachment> attachments = new ArrayList<Attachment>();

    public CalendarEvent() {
        // Starts in the device's zone; the intent may replace it.
        timezone = TimeZone.getDefault().getID();
    }

    /**
     * A new event with the defaults of the settings and the fields the launching intent carries
     * (title, location, description, availability, access level, rrule, calendar, guests).
     */
    public CalendarEvent(Activity activity, Intent intent) {
        this();
        if (activity != null) {
            final String reminder = Preferences.getSharedPreferences(activity)
                    .getString("preferences_default_reminder", "15");
            // The setting is a string; a value that is not an integer makes parseInt throw
            // NumberFormatException.
            final int minutes = Integer.parseInt(reminder);
            // A negative setting means no default reminder: "-1" leaves both lists empty, while
            // "15" adds one 15-minute alert.
            if (minutes >= 0) {
                defaultReminders.add(Reminder.create(minutes, CalendarContract.Reminders.METHOD_ALERT));
                reminders.addAll(defaultReminders);
                hasReminders = true;
            }
        }
        if (intent == null) {
            return;
        }
        // Only the title is guarded; the other string extras return null when absent, which
        // matches their starting value on a new object, and the int and long reads keep the
        // defaults as fallbacks.
        if (intent.hasExtra(CalendarContract.Events.TITLE)) {
            title = intent.getStringExtra(CalendarContract.Events.TITLE);
        }
        location = intent.getStringExtra(CalendarContract.Events.EVENT_LOCATION);
        notes = intent.getStringExtra(CalendarContract.Events.DESCRIPTION);
        busyStatus = intent.getIntExtra(CalendarContract.Events.AVAILABILITY, busyStatus);
        privacy = intent.getIntExtra(CalendarContract.Events.ACCESS_LEVEL, privacy);
        rrule = intent.getStringExtra(CalendarContract.Events.RRULE);
        calendarId = intent.getLongExtra(CalendarContract.Events.CALENDAR_ID, calendarId);
        if (intent.hasExtra(CalendarContract.Events.EVENT_TIMEZONE)) {
            timezone = intent.getStringExtra(CalendarContract.Events.EVENT_TIMEZONE);
        }
        final String emails = intent.getStringExtra(Intent.EXTRA_EMAIL);
        if (!TextUtils.isEmpty(emails)) {
            // Any run of commas, semicolons or white space separates: " a;b, c" gives an empty
            // first piece, which is skipped below, then a, b and c.
            for (String email : emails.split("[,;\\s]+")) {
                if (!TextUtils.isEmpty(email)) {
                    // addAttendee drops repeats, so an address listed twice is added once.
                    addAttendee(new Attendee(null, email.trim()));
                }
            }
        }
    }

    public void addAttendee(Attendee attendee) {
        // contains uses Attendee.equals, so the first attendee with a given email wins and later
        // ones are ignored.
        if (!attendees.contains(attendee)) {
            attendees.add(attendee);
        }
    }

    public void addAttachment(Attachment attachment) {
        // No duplicate check, unlike addAttendee.
        attachments.add(attachment);
    }

    public void removeAttachment(String name) {
        // Walks backwards so that removing an entry does not shift the next one to be checked;
        // every entry with that name is removed.
        for (int i = attachments.size() - 1; i >= 0; i--) {
            if (TextUtils.equals(attachments.get(i).mName, name)) {
                attachments.remove(i);
            }
        }
    }

    /** Copies the fields the user edits. */
    @SuppressWarnings("unchecked")
    public void copyFrom(CalendarEvent other) {
        title = other.title;
        location = other.location;
        notes = other.notes;
        startMillis = other.startMillis;
        endMillis = other.endMillis;
        allDay = other.allDay;
        timezone = other.timezone;
        duration = other.duration;
        rrule = other.rrule;
        calendarId = other.calendarId;
        profileId = other.profileId;
        accountName = other.accountName;
        accountType = other.accountType;
        ownerEmail = other.ownerEmail;
        busyStatus = other.busyStatus;
        privacy = other.privacy;
        availability = other.availability;
        attendees = (ArrayList<Attendee>) other.attendees.clone();
        reminders = (ArrayList<Reminder>) other.reminders.clone();
        attachments = (ArrayList<Attachment>) other.attachments.clone();
    }

    /** True when none of the fields the user edits differ. */
    public boolean isSameAs(CalendarEvent other) {
        if (other == null) {
            return false;
        }
        // Attachments, duration and account fields are not compared, so a change only to them
        // leaves the two events the same.
        return equalsOrEmpty(title, other.title)
                && equalsOrEmpty(location, other.location)
                && equalsOrEmpty(notes, other.notes)
                && equalsOrEmpty(rrule, other.rrule)
                && startMillis == other.startMillis
                && endMillis == other.endMillis
                && allDay == other.allDay
                && calendarId == other.calendarId
                && busyStatus == other.busyStatus
                && privacy == other.privacy
                && availability == other.availability
                && TextUtils.equals(timezone, other.timezone)
                && attendees.equals(other.attendees)
                && reminders.equals(other.reminders);
    }

    private static boolean equalsOrEmpty(String a, String b) {
        // Treats null and "" as equal; white space counts, so " " and "" differ.
        return TextUtils.equals(a, b) || (TextUtils.isEmpty(a) && TextUtils.isEmpty(b));
    }

    /** An event with no title, location or notes. */
    public boolean isEmpty() {
        // Unlike isSameAs, trims first, so a title of only spaces counts as empty.
        return TextUtils.isEmpty(title == null ? null : title.trim())
                && TextUtils.isEmpty(location == null ? null : location.trim())
                && TextUtils.isEmpty(notes == null ? null : notes.trim());
    }

    /** Brings the derived fields in line with the edited ones before they are written. */
    public void prepareForSave() {
        // Sorted with Reminder.compareTo, so the longest lead time comes first.
        Collections.sort(reminders);
        hasReminders = !reminders.isEmpty();
        hasAttendees = !attendees.isEmpty();
        if (!TextUtils.isEmpty(rrule)) {
            if (allDay) {
                // Rounds up to whole days, at least one: 0 to 86400000 gives P1D, 0 to 90000000
                // gives P2D, and equal start and end still gives P1D.
                long days = Math.max(1, (endMillis - startMillis + 86399999L) / 86400000L);
                duration = "P" + days + "D";
            } else {
                // Whole seconds, truncated and never negative: 90 minutes is 5400000 ms, giving
                // P5400S.
                duration = "P" + Math.max(0, (endMillis - startMillis) / 1000L) + "S";
            }
        } else {
            // Only recurring events get a duration.
            duration = null;
        }
    }

    /** Turns the model into a new event, to be inserted into the calendar it moves to. */
    public void resetForMove() {
        id = -1;
        // originalId returns to 0, its default, while id returns to -1; the calendar, times and
        // content are kept.
        originalId = 0;
        syncId = null;
        originalSyncId = null;
        storedUri = null;
        selfAttendeeId = -1;
        // The moved event starts with no exceptions.
        exceptions.clear();
    }

    /**
     * @return R.string.ok when the event can be saved, else the id of the message saying why not
     */
    public int getValidationMessage() {
        // Checked in order, so a missing calendar is reported before bad times; an end equal to
        // the start passes.
        if (calendarId == -1) {
            return R.string.calendar_not_selected;
        }
        if (endMillis < startMillis) {
            return R.string.event_end_before_start;
        }
        return R.string.ok;
    }

    /** The calendar's display name, or the given name when it has none. */
    public String getDisplayName(String fallback) {
        // An empty name counts as none, like null.
        return TextUtils.isEmpty(calendarDisplayName) ? fallback : calendarDisplayName;
    }
}
