/*
 * Gathers fixed column arrays for calendar, contacts and account queries, plus one copier shared
 * by the two cache entities. For the arrays that readers use by index, the position of each name
 * is part of the contract: inserting a column shifts every later index and breaks any reader not
 * changed with it. The cache projections differ, because copyRow keys values by column name, so
 * their order does not matter.
 */
package com.garrobex.calendar;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

/**
 * Column lists of the calendar and contacts provider queries, with the copiers that turn one
 * cursor row into the ContentValues the entities read. A row's _id goes under the entity's own
 * id key; every other column keeps its column name.
 */
public final class CalendarProjections {

    private CalendarProjections() {
    }

    /** Copies the current row, column by column with its stored type, putting _id under idKey. */
    static void copyRow(final Cursor cursor, final ContentValues values, final String idKey) {
        // Walks the cursor's own columns, not a projection, so it copies whatever the query
        // returned; the cursor must already sit on a row.
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String name = cursor.getColumnName(i);
            if ("_id".equals(name)) {
                // E.g. a calendar row with _id 7 is stored as idKey = 7, and no _id key is
                // written.
                name = idKey;
            }
            // The type is read per cell, so one column can come through as a Long on one row and a
            // String on another.
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_NULL:
                    // A null cell still writes the key, so containsKey is true and the value is
                    // null.
                    values.putNull(name);
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    // Integers arrive as Long, flag columns included, so readers use getAsLong or
                    // getAsInteger.
                    values.put(name, cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    values.put(name, cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    values.put(name, cursor.getBlob(i));
                    break;
                default:
                    // Strings and any other type are read as text.
                    values.put(name, cursor.getString(i));
                    break;
            }
        }
    }

    /** The calendars loaded into the calendar cache. */
    public static final class CalendarProjection {
        /**
         * Order is free here: cursorRowToContentValues keys the values by column name.
         */
        public static final String[] PROJECTION = {
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.ACCOUNT_TYPE,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.CALENDAR_COLOR,
            CalendarContract.Calendars.OWNER_ACCOUNT,
            CalendarContract.Calendars.SYNC_EVENTS,
            CalendarContract.Calendars.VISIBLE,
            CalendarContract.Calendars.IS_PRIMARY,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
        };

        public static void cursorRowToContentValues(final Cursor cursor, final ContentValues values) {
            // The calendar's _id goes under this key.
            copyRow(cursor, values, "com.garrobex.calendar.entity.calendar.ID");
        }
    }

    /** The instances loaded into the instance cache: 1 event id, 2 begin, 6 end. */
    public static final class InstanceProjection {
        /**
         * These values are keyed by name once copied, so the index note above matters only to
         * readers of the raw cursor.
         */
        public static final String[] projection = {
            CalendarContract.Instances._ID,
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.START_DAY,
            CalendarContract.Instances.START_MINUTE,
            CalendarContract.Instances.END_DAY,
            CalendarContract.Instances.END,
            CalendarContract.Instances.END_MINUTE,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.HAS_ALARM,
            CalendarContract.Instances.EVENT_COLOR,
            CalendarContract.Instances.CALENDAR_ID,
            CalendarContract.Instances.STATUS,
            CalendarContract.Instances.SELF_ATTENDEE_STATUS,
            CalendarContract.Instances.ORGANIZER,
            CalendarContract.Instances.RRULE,
            CalendarContract.Instances.ORIGINAL_ID,
            CalendarContract.Instances.ACCESS_LEVEL,
            CalendarContract.Instances.AVAILABILITY,
            CalendarContract.Instances.HAS_EXTENDED_PROPERTIES,
        };

        public static void cursorRowToContentValues(final Cursor cursor, final ContentValues values) {
            copyRow(cursor, values, "com.garrobex.calendar.entity.instance.ID");
        }
    }

    /** Extended properties of an event: 2 name, 3 value. */
    public static final class EventPropertyColumns {
        /**
         * Index 0 is the property's row id and 1 its event.
         */
        public static final String[] projection = {
            CalendarContract.ExtendedProperties._ID,
            CalendarContract.ExtendedProperties.EVENT_ID,
            CalendarContract.ExtendedProperties.NAME,
            CalendarContract.ExtendedProperties.VALUE,
        };
    }

    /** Contact events (birthdays, anniversaries): 0 id, 1 start date, 2 type, 3 name, 4 account name, 5 account type. */
    public static final class ContactEventProjection {
        /**
         * START_DATE is the contact's date as text, not milliseconds.
         */
        public static final String[] PROJECTION = {
            ContactsContract.Data._ID,
            ContactsContract.CommonDataKinds.Event.START_DATE,
            ContactsContract.CommonDataKinds.Event.TYPE,
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.RawContacts.ACCOUNT_NAME,
            ContactsContract.RawContacts.ACCOUNT_TYPE,
        };
    }

    /** A contact found by email: 0 display name, 1 address, 2 photo thumbnail, 3 lookup key. */
    public static final class ContactProjection {
        public static final String[] PROJECTION = {
            ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Email.ADDRESS,
            ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI,
            ContactsContract.CommonDataKinds.Email.LOOKUP_KEY,
        };
    }

    /** Instances read by Event.fromCursor, in its column order (2 colour, 7 begin, 8 end, 21 self status). */
    public static final class Instances {
        /**
         * EVENT_LOCATION appears at both 5 and 14, and both carry the same value; the indices in
         * the note count each copy.
         */
        public static final String[] PROJECTION = {
            CalendarContract.Instances._ID,
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.DISPLAY_COLOR,
            CalendarContract.Instances.CALENDAR_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.START_DAY,
            CalendarContract.Instances.END_DAY,
            CalendarContract.Instances.START_MINUTE,
            CalendarContract.Instances.END_MINUTE,
            CalendarContract.Instances.DESCRIPTION,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.ORIGINAL_INSTANCE_TIME,
            CalendarContract.Instances.CALENDAR_DISPLAY_NAME,
            CalendarContract.Instances.STATUS,
            CalendarContract.Instances.HAS_ALARM,
            CalendarContract.Instances.HAS_ATTENDEE_DATA,
            CalendarContract.Instances.ORGANIZER,
            CalendarContract.Instances.SELF_ATTENDEE_STATUS,
        };
    }

    /** The event details the view-event screen reads, by index: see ViewEventQueryService. */
    public static final class EventQueryProjection {
        /**
         * Read by index: 0 id, 1 DTSTART, 2 DTEND, 3 description, 4 sync id, 5 UID, 6 SYNC_DATA1,
         * 7 original instance time, 8 original sync id, 9 self status, 10 is organizer, 11 time
         * zone; add new columns only at the end.
         */
        public static final String[] PROJECTION = {
            CalendarContract.Events._ID,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events._SYNC_ID,
            CalendarContract.Events.UID_2445,
            CalendarContract.Events.SYNC_DATA1,
            CalendarContract.Events.ORIGINAL_INSTANCE_TIME,
            CalendarContract.Events.ORIGINAL_SYNC_ID,
            CalendarContract.Events.SELF_ATTENDEE_STATUS,
            CalendarContract.Events.IS_ORGANIZER,
            CalendarContract.Events.EVENT_TIMEZONE,
        };
    }

    /** An event's attendees in the order Attendee(Cursor) reads them. */
    public static final class AttendeesColumnsProjection {
        /**
         * Indices are 0 id, 1 name, 2 email, 3 relationship, 4 status; AttendeeProjection has
         * status and relationship the other way round, so a cursor from one must not be read with
         * the other's indices.
         */
        public static final String[] PROJECTION = {
            CalendarContract.Attendees._ID,
            CalendarContract.Attendees.ATTENDEE_NAME,
            CalendarContract.Attendees.ATTENDEE_EMAIL,
            CalendarContract.Attendees.ATTENDEE_RELATIONSHIP,
            CalendarContract.Attendees.ATTENDEE_STATUS,
        };
    }

    /** An event's reminders in the order Reminder(Context, Cursor) reads them. */
    public static final class ReminderQueryProjection {
        /**
         * Index 0 is minutes, 1 is method.
         */
        public static final String[] PROJECTION = {
            CalendarContract.Reminders.MINUTES,
            CalendarContract.Reminders.METHOD,
        };
    }

    /** Recent email contacts (analytics provider) in the order Contact2 reads them. */
    public static final class RecentContactsProjection {
        /**
         * The names are given as plain strings; the order matches FullContactProjection (0 name, 1
         * address, 2 thumbnail, 3 lookup key), so one reader serves both cursors.
         */
        public static final String[] PROJECTION = {
            "display_name",
            "address",
            "photo_thumb_uri",
            "lookup_key",
        };
    }

    /** Email contacts of the contacts store in the order Contact2 reads them. */
    public static final class FullContactProjection {
        /**
         * Same columns and order as ContactProjection.
         */
        public static final String[] PROJECTION = {
            android.provider.ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
            android.provider.ContactsContract.CommonDataKinds.Email.ADDRESS,
            android.provider.ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI,
            android.provider.ContactsContract.CommonDataKinds.Email.LOOKUP_KEY,
        };
    }

    /** The id of a message-service account. */
    public static final class AccountIdProjection {
        /**
         * Only the row id, read at index 0.
         */
        public static final String[] PROJECTION = {
            "_id",
        };
    }

    /** Attribute rows of message-service accounts (name/value under an account key). */
    public static final class AccountColumns {
        /**
         * Rows found by their own id: 0 id, 1 value.
         */
        public static final String[] PROJECTION = {
            "_id",
            "value",
        };

        /**
         * Rows found by account: 0 account key, 1 value, so value sits at index 1 in both arrays.
         */
        public static final String[] ACCOUNT_SUBTYPE_PROJECTION = {
            "account_key",
            "value",
        };
    }

    /** Attendees of an event: 2 email, 4 relationship. */
    public static final class AttendeeProjection {
        /**
         * Indices are 0 id, 1 name, 2 email, 3 status, 4 relationship, 5 type.
         */
        public static final String[] PROJECTION = {
            CalendarContract.Attendees._ID,
            CalendarContract.Attendees.ATTENDEE_NAME,
            CalendarContract.Attendees.ATTENDEE_EMAIL,
            CalendarContract.Attendees.ATTENDEE_STATUS,
            CalendarContract.Attendees.ATTENDEE_RELATIONSHIP,
            CalendarContract.Attendees.ATTENDEE_TYPE,
        };
    }
}
