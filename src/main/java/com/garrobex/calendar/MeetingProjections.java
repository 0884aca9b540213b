/*
 * Holds fixed column lists for querying the Android calendar provider about a meeting: its event
 * row, its attendees together with their event's fields, its reminders and the calendars it may be
 * placed in. Readers of a cursor queried with one of these arrays fetch values by position, so
 * each array's order is a contract with every index used against it, and the inline numbers record
 * those positions. The same event columns sit at different positions in the event and attendee
 * lists, for example TITLE is 2 in one and 3 in the other, so an index meant for one list gives a
 * wrong column on the other. Nothing here keeps state; every member is a static array or type.
 */
package com.garrobex.calendar;

import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

/**
 * Column lists of a meeting invitation: its event, attendees and reminders, whether read from an
 * invitation (ICS file or meeting info) or from the calendar store, and the calendars it can go
 * into.
 */
public final class MeetingProjections {

    /**
     * Nests the invitation source type and the four column lists, and declares no instance
     * members, so callers reach everything through MeetingProjections.AttendeeProjection. The
     * attendee list leaves out ORIGINAL_SYNC_ID, ORIGINAL_ALL_DAY, HAS_ATTENDEE_DATA, the three
     * guest permission columns, _SYNC_ID and EVENT_COLOR, all of which the event list carries, so
     * a cursor from an attendee query can't supply those fields. Adding a column in the middle of
     * any list moves every later index, which every reader of that list would have to follow.
     */
    public static final class AttendeeProjection {
        /** Where an invitation comes from. */
        public enum MeetingSourceType {WBXML, ICS, CALENDAR_PROVIDER}

        /** Event columns. 0 is the event id, 26 the organizer's address, 31 the event status. */
        public static final String[] EVENT_PROJECTION = {
                Events._ID,                     // 0
                Events.CALENDAR_ID,             // 1
                Events.TITLE,                   // 2
                Events.DESCRIPTION,             // 3
                Events.EVENT_LOCATION,          // 4
                Events.DTSTART,                 // 5
                Events.DTEND,                   // 6
                Events.DURATION,                // 7
                Events.EVENT_TIMEZONE,          // 8
                Events.EVENT_END_TIMEZONE,      // 9
                Events.ALL_DAY,                 // 10
                Events.RRULE,                   // 11
                Events.RDATE,                   // 12
                Events.EXRULE,                  // 13
                Events.EXDATE,                  // 14
                Events.ORIGINAL_ID,             // 15
                Events.ORIGINAL_SYNC_ID,        // 16
                Events.ORIGINAL_INSTANCE_TIME,  // 17
                Events.ORIGINAL_ALL_DAY,        // 18
                Events.AVAILABILITY,            // 19
                Events.ACCESS_LEVEL,            // 20
                Events.HAS_ALARM,               // 21
                Events.HAS_ATTENDEE_DATA,       // 22
                Events.GUESTS_CAN_MODIFY,       // 23
                Events.GUESTS_CAN_INVITE_OTHERS, // 24
                Events.GUESTS_CAN_SEE_GUESTS,   // 25
                Events.ORGANIZER,               // 26
                Events.UID_2445,                // 27
                Events._SYNC_ID,                // 28
                Events.SELF_ATTENDEE_STATUS,    // 29
                Events.EVENT_COLOR,             // 30
                Events.STATUS                   // 31
        };

        /** Attendee columns. 0 is the event id, 26 the attendee's address, 31 the attendee status. */
        public static final String[] ATTENDEE_PROJECTION = {
                Attendees.EVENT_ID,             // 0
                Attendees._ID,                  // 1
                Events.CALENDAR_ID,             // 2
                Events.TITLE,                   // 3
                Events.DESCRIPTION,             // 4
                Events.EVENT_LOCATION,          // 5
                Events.DTSTART,                 // 6
                Events.DTEND,                   // 7
                Events.DURATION,                // 8
                Events.EVENT_TIMEZONE,          // 9
                Events.EVENT_END_TIMEZONE,      // 10
                Events.ALL_DAY,                 // 11
                Events.RRULE,                   // 12
                Events.RDATE,                   // 13
                Events.EXRULE,                  // 14
                Events.EXDATE,                  // 15
                Events.ORIGINAL_ID,             // 16
                Events.ORIGINAL_INSTANCE_TIME,  // 17
                Events.AVAILABILITY,            // 18
                Events.ACCESS_LEVEL,            // 19
                Events.HAS_ALARM,               // 20
                Events.ORGANIZER,               // 21
                Events.UID_2445,                // 22
                Events.STATUS,                  // 23
                Attendees.ATTENDEE_NAME,        // 24
                Attendees.ATTENDEE_RELATIONSHIP, // 25
                Attendees.ATTENDEE_EMAIL,       // 26
                Attendees.ATTENDEE_TYPE,        // 27
                Attendees.ATTENDEE_IDENTITY,    // 28
                Attendees.ATTENDEE_ID_NAMESPACE, // 29
                Events.SELF_ATTENDEE_STATUS,    // 30
                Attendees.ATTENDEE_STATUS       // 31
        };

        /**
         * Unlike the attendee list this one carries no event fields; a reminder belongs to the
         * event whose id, index 0 of an event row, equals its index 1, so showing reminders with
         * their meeting needs a separate event lookup.
         */
        public static final String[] REMINDER_PROJECTION = {
                Reminders._ID,                  // 0
                Reminders.EVENT_ID,             // 1
                Reminders.MINUTES,              // 2
                Reminders.METHOD                // 3
        };

        /** 0 id, 4 owner, 5 account type, 6 access level, 7 primary flag, 8 sync value. */
        public static final String[] CALENDAR_PROJECTION = {
                Calendars._ID,                  // 0
                Calendars.ACCOUNT_NAME,         // 1
                Calendars.CALENDAR_DISPLAY_NAME, // 2
                Calendars.CALENDAR_COLOR,       // 3
                Calendars.OWNER_ACCOUNT,        // 4
                Calendars.ACCOUNT_TYPE,         // 5
                Calendars.CALENDAR_ACCESS_LEVEL, // 6
                Calendars.IS_PRIMARY,           // 7
                Calendars.CAL_SYNC1             // 8
        };
    }
}
