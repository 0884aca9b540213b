/*
 * Stand-in for the device's calendar store (the host provider behind android.provider.CalendarContract),
 * served under the authorities com.android.calendar and com.garrobex.unified.calendar.provider.
 * Not part of the app and never in its manifest: tests and Launch register it (see the test helper
 * com.garrobex.stubs.Hosts). Keeps Calendars, Events, Attendees, Reminders, ExtendedProperties, Colors
 * and the CalendarCache properties (timezoneType, timezoneInstances...) in SQLite; Instances are
 * expanded on each query from each event's DTSTART, DTEND/DURATION, RRULE/RDATE/EXRULE/EXDATE
 * (recurrence rules through iCal4j) and its exceptions (ORIGINAL_ID).
 * Every change notifies the changed table's URI under both authorities.
 */
package com.garrobex.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.parameter.Value;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarStoreProvider extends ContentProvider {

    /** Both authorities this store answers to, in the form a ProviderInfo takes them. */
    public static final String AUTHORITIES = "com.android.calendar;com.garrobex.unified.calendar.provider";

    private static final String[] CALENDAR_COLUMNS = {
        "account_name TEXT", "account_type TEXT", "_sync_id TEXT", "dirty INTEGER DEFAULT 0", "mutators TEXT",
        "name TEXT", "calendar_displayName TEXT", "calendar_color INTEGER", "calendar_color_index TEXT",
        "calendar_access_level INTEGER DEFAULT 700", "visible INTEGER DEFAULT 1", "sync_events INTEGER DEFAULT 1",
        "calendar_location TEXT", "calendar_timezone TEXT", "ownerAccount TEXT", "isPrimary INTEGER",
        "canOrganizerRespond INTEGER DEFAULT 1", "canModifyTimeZone INTEGER DEFAULT 1",
        "canPartiallyUpdate INTEGER DEFAULT 0", "maxReminders INTEGER DEFAULT 5",
        "allowedReminders TEXT DEFAULT '0,1'", "allowedAvailability TEXT DEFAULT '0,1'",
        "allowedAttendeeTypes TEXT DEFAULT '0,1,2'", "deleted INTEGER DEFAULT 0",
        "cal_sync1 TEXT", "cal_sync2 TEXT", "cal_sync3 TEXT", "cal_sync4 TEXT", "cal_sync5 TEXT",
        "cal_sync6 TEXT", "cal_sync7 TEXT", "cal_sync8 TEXT", "cal_sync9 TEXT", "cal_sync10 TEXT",
    };

    private static final String[] EVENT_COLUMNS = {
        "calendar_id INTEGER", "title TEXT", "eventLocation TEXT", "description TEXT", "eventColor INTEGER",
        "eventColor_index TEXT", "eventStatus INTEGER", "selfAttendeeStatus INTEGER DEFAULT 0",
        "dtstart INTEGER", "dtend INTEGER", "eventTimezone TEXT", "eventEndTimezone TEXT", "duration TEXT",
        "allDay INTEGER DEFAULT 0", "accessLevel INTEGER DEFAULT 0", "availability INTEGER DEFAULT 0",
        "hasAlarm INTEGER DEFAULT 0", "hasExtendedProperties INTEGER DEFAULT 0", "rrule TEXT", "rdate TEXT",
        "exrule TEXT", "exdate TEXT", "original_id INTEGER", "original_sync_id TEXT",
        "originalInstanceTime INTEGER", "originalAllDay INTEGER", "lastDate INTEGER",
        "hasAttendeeData INTEGER DEFAULT 0", "guestsCanModify INTEGER DEFAULT 0",
        "guestsCanInviteOthers INTEGER DEFAULT 1", "guestsCanSeeGuests INTEGER DEFAULT 1", "organizer TEXT",
        "isOrganizer INTEGER", "customAppPackage TEXT", "customAppUri TEXT", "uid2445 TEXT", "_sync_id TEXT",
        "dirty INTEGER DEFAULT 0", "mutators TEXT", "deleted INTEGER DEFAULT 0", "lastSynced INTEGER DEFAULT 0",
        "sync_data1 TEXT", "sync_data2 TEXT", "sync_data3 TEXT", "sync_data4 TEXT", "sync_data5 TEXT",
        "sync_data6 TEXT", "sync_data7 TEXT", "sync_data8 TEXT", "sync_data9 TEXT", "sync_data10 TEXT",
    };

    /** Calendar columns the Events and Instances views carry along with each event. */
    private static final String[] CALENDAR_VIEW_COLUMNS = {
        "account_name", "account_type", "calendar_displayName", "calendar_color", "calendar_color_index",
        "calendar_access_level", "visible", "sync_events", "calendar_timezone", "ownerAccount",
        "canOrganizerRespond", "canModifyTimeZone", "maxReminders", "allowedReminders", "allowedAvailability",
        "allowedAttendeeTypes", "cal_sync1", "cal_sync2", "cal_sync3", "cal_sync4", "cal_sync5", "cal_sync6",
        "cal_sync7", "cal_sync8", "cal_sync9", "cal_sync10",
    };

    private static final int CALENDARS = 1, CALENDARS_ID = 2, EVENTS = 3, EVENTS_ID = 4, EXCEPTION_ID = 5,
        INSTANCES = 6, INSTANCES_BY_DAY = 7, INSTANCES_SEARCH = 8, INSTANCES_SEARCH_BY_DAY = 9,
        ATTENDEES = 10, ATTENDEES_ID = 11, REMINDERS = 12, REMINDERS_ID = 13, EXTENDED = 14, EXTENDED_ID = 15,
        COLORS = 16, PROPERTIES = 17;

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final int EPOCH_JULIAN_DAY = 2440588;

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        for (final String authority : AUTHORITIES.split(";")) {
            matcher.addURI(authority, "calendars", CALENDARS);
            matcher.addURI(authority, "calendars/#", CALENDARS_ID);
            matcher.addURI(authority, "events", EVENTS);
            matcher.addURI(authority, "events/#", EVENTS_ID);
            matcher.addURI(authority, "exception/#", EXCEPTION_ID);
            matcher.addURI(authority, "instances/when/*/*", INSTANCES);
            matcher.addURI(authority, "instances/whenbyday/*/*", INSTANCES_BY_DAY);
            matcher.addURI(authority, "instances/search/*/*/*", INSTANCES_SEARCH);
            matcher.addURI(authority, "instances/searchbyday/*/*/*", INSTANCES_SEARCH_BY_DAY);
            matcher.addURI(authority, "attendees", ATTENDEES);
            matcher.addURI(authority, "attendees/#", ATTENDEES_ID);
            matcher.addURI(authority, "reminders", REMINDERS);
            matcher.addURI(authority, "reminders/#", REMINDERS_ID);
            matcher.addURI(authority, "extendedproperties", EXTENDED);
            matcher.addURI(authority, "extendedproperties/#", EXTENDED_ID);
            matcher.addURI(authority, "colors", COLORS);
            matcher.addURI(authority, "properties", PROPERTIES);
        }
        // A null database name gives an in-memory database, so every calendar, event and setting
        // lasts only as long as this provider instance, while the platform store keeps them in a
        // file across restarts.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(final SQLiteDatabase db) {
                createSchema(db);
            }

            @Override
            public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            }
        };
        return true;
    }

    private static void createSchema(final SQLiteDatabase db) {
        db.execSQL(StandInStore.createTable("Calendars", CALENDAR_COLUMNS));
        // CalendarContract.CalendarCache: the store's own time-zone setting, as key/value rows.
        db.execSQL(StandInStore.createTable("CalendarCache", "key TEXT UNIQUE", "value TEXT"));
        final String zone = java.util.TimeZone.getDefault().getID();
        for (final String[] row : new String[][] {{"timezoneType", "auto"}, {"timezoneInstances", zone},
                {"timezoneInstancesPrevious", zone}}) {
            db.execSQL("INSERT INTO CalendarCache (key, value) VALUES (?, ?)", row);
        }
        db.execSQL(StandInStore.createTable("Events", EVENT_COLUMNS));
        db.execSQL(StandInStore.createTable("Instances", "event_id INTEGER", "begin INTEGER", "end INTEGER",
            "startDay INTEGER", "endDay INTEGER", "startMinute INTEGER", "endMinute INTEGER"));
        db.execSQL(StandInStore.createTable("Attendees", "event_id INTEGER", "attendeeName TEXT",
            "attendeeEmail TEXT", "attendeeStatus INTEGER DEFAULT 0", "attendeeRelationship INTEGER DEFAULT 0",
            "attendeeType INTEGER DEFAULT 0", "attendeeIdentity TEXT", "attendeeIdNamespace TEXT"));
        db.execSQL(StandInStore.createTable("Reminders", "event_id INTEGER", "minutes INTEGER DEFAULT -1",
            "method INTEGER DEFAULT 0"));
        db.execSQL(StandInStore.createTable("ExtendedProperties", "event_id INTEGER", "name TEXT", "value TEXT"));
        db.execSQL(StandInStore.createTable("Colors", "account_name TEXT", "account_type TEXT",
            "color_type INTEGER", "color_index TEXT", "color INTEGER", "data TEXT"));
        db.execSQL("CREATE VIEW view_calendars AS SELECT " + columnNames(CALENDAR_COLUMNS, "Calendars", "isPrimary")
            + ", Calendars._id AS _id, COALESCE(isPrimary, ownerAccount = account_name) AS isPrimary FROM Calendars");
        final StringBuilder calendarColumns = new StringBuilder();
        for (final String c : CALENDAR_VIEW_COLUMNS) {
            calendarColumns.append(", Calendars.").append(c).append(" AS ").append(c);
        }
        db.execSQL("CREATE VIEW view_events AS SELECT " + columnNames(EVENT_COLUMNS, "Events", "isOrganizer")
            + ", Events._id AS _id, Events._id AS event_id" + calendarColumns
            + ", COALESCE(Events.isOrganizer, Events.organizer = Calendars.ownerAccount) AS isOrganizer"
            + ", COALESCE(Events.eventColor, Calendars.calendar_color) AS displayColor"
            + " FROM Events JOIN Calendars ON Events.calendar_id = Calendars._id");
        final StringBuilder eventColumns = new StringBuilder();
        for (final String c : EVENT_COLUMNS) {
            final String name = c.substring(0, c.indexOf(' '));
            eventColumns.append(", view_events.").append(name).append(" AS ").append(name);
        }
        for (final String c : CALENDAR_VIEW_COLUMNS) {
            eventColumns.append(", view_events.").append(c).append(" AS ").append(c);
        }
        db.execSQL("CREATE VIEW view_instances AS SELECT Instances._id AS _id, Instances.event_id AS event_id,"
            + " Instances.begin AS begin, Instances.end AS end, startDay, endDay, startMinute, endMinute,"
            + " view_events.displayColor AS displayColor" + eventColumns
            + " FROM Instances JOIN view_events ON view_events._id = Instances.event_id");
    }

    private static String columnNames(final String[] columns, final String table, final String skip) {
        final StringBuilder sb = new StringBuilder();
        for (final String c : columns) {
            final String name = c.substring(0, c.indexOf(' '));
            if (name.equals(skip)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(table).append('.').append(name).append(" AS ").append(name);
        }
        return sb.toString();
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {
        final SQLiteDatabase db = helper.getWritableDatabase();
        final List<String> segments = uri.getPathSegments();
        final Cursor cursor;
        switch (matcher.match(uri)) {
            case CALENDARS:
                cursor = StandInStore.query(db, "view_calendars", projection, selection, selectionArgs, sortOrder, null);
                break;
            case CALENDARS_ID:
                cursor = byId(db, "view_calendars", uri, projection, selection, selectionArgs, sortOrder);
                break;
            case EVENTS:
                cursor = StandInStore.query(db, "view_events", projection, selection, selectionArgs, sortOrder, null);
                break;
            case EVENTS_ID:
                cursor = byId(db, "view_events", uri, projection, selection, selectionArgs, sortOrder);
                break;
            case EXCEPTION_ID:
                cursor = StandInStore.query(db, "view_events", projection,
                    StandInStore.and(selection, "original_id=?"),
                    StandInStore.args(selectionArgs, segments.get(1)), sortOrder, null);
                break;
            case INSTANCES:
            case INSTANCES_SEARCH:
                return instances(db, Long.parseLong(segments.get(2)), Long.parseLong(segments.get(3)),
                    segments.size() > 4 ? segments.get(4) : null, projection, selection, selectionArgs, sortOrder);
            case INSTANCES_BY_DAY:
            case INSTANCES_SEARCH_BY_DAY: {
                // Unlike the platform store, which turns Julian days into times in the zone
                // CalendarCache sets (the home zone when timezoneType is home), this uses the
                // device zone's offset at the current moment for both ends, so a range that
                // crosses a daylight-saving change is shifted by that change. Example: days
                // 2440588 to 2440588 with offset 0 give begin 0 and end 86399999.
                final long offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
                final long begin = (Long.parseLong(segments.get(2)) - EPOCH_JULIAN_DAY) * DAY - offset;
                final long end = (Long.parseLong(segments.get(3)) + 1 - EPOCH_JULIAN_DAY) * DAY - offset - 1;
                return instances(db, begin, end, segments.size() > 4 ? segments.get(4) : null,
                    projection, selection, selectionArgs, sortOrder);
            }
            case ATTENDEES:
                cursor = StandInStore.query(db, "Attendees", projection, selection, selectionArgs, sortOrder, null);
                break;
            case ATTENDEES_ID:
                cursor = byId(db, "Attendees", uri, projection, selection, selectionArgs, sortOrder);
                break;
            case REMINDERS:
                cursor = StandInStore.query(db, "Reminders", projection, selection, selectionArgs, sortOrder, null);
                break;
            case REMINDERS_ID:
                cursor = byId(db, "Reminders", uri, projection, selection, selectionArgs, sortOrder);
                break;
            case EXTENDED:
                cursor = StandInStore.query(db, "ExtendedProperties", projection, selection, selectionArgs, sortOrder, null);
                break;
            case EXTENDED_ID:
                cursor = byId(db, "ExtendedProperties", uri, projection, selection, selectionArgs, sortOrder);
                break;
            case COLORS:
                cursor = StandInStore.query(db, "Colors", projection, selection, selectionArgs, sortOrder, null);
                break;
            case PROPERTIES:
                cursor = StandInStore.query(db, "CalendarCache", projection, selection, selectionArgs, sortOrder, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    private static Cursor byId(final SQLiteDatabase db, final String table, final Uri uri, final String[] projection,
                               final String selection, final String[] selectionArgs, final String sortOrder) {
        return StandInStore.query(db, table, projection, StandInStore.and(selection, "_id=?"),
            StandInStore.args(selectionArgs, uri.getLastPathSegment()), sortOrder, null);
    }

    @Override
    public String getType(final Uri uri) {
        switch (matcher.match(uri)) {
            case EVENTS:
                return "vnd.android.cursor.dir/event";
            case EVENTS_ID:
                return "vnd.android.cursor.item/event";
            case REMINDERS:
                return "vnd.android.cursor.dir/reminder";
            case REMINDERS_ID:
                return "vnd.android.cursor.item/reminder";
            case INSTANCES:
            case INSTANCES_BY_DAY:
                return "vnd.android.cursor.dir/event-instance";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        final SQLiteDatabase db = helper.getWritableDatabase();
        final int match = matcher.match(uri);
        final String table = tableOf(match);
        if (table == null) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        // No values are checked: the platform store throws when an event lacks dtstart or
        // eventTimezone, and marks rows changed by a caller that is not a sync adapter as dirty;
        // here missing fields stay NULL and dirty keeps its default 0.
        final ContentValues row = StandInStore.known(db, table, values);
        if (match == EXCEPTION_ID) {
            exceptionDefaults(db, Long.parseLong(uri.getPathSegments().get(1)), row);
        }
        final long id = db.insert(table, null, row);
        if (id < 0) {
            return null;
        }
        markEvent(db, table, row);
        notifyChange(table);
        return ContentUris.withAppendedId(match == EXCEPTION_ID ? CalendarContract.Events.CONTENT_URI
            : uri.buildUpon().clearQuery().build(), id);
    }

    /** An exception made through exception/#: the master's fields, changed by the given values. */
    private static void exceptionDefaults(final SQLiteDatabase db, final long masterId, final ContentValues row) {
        try (Cursor c = db.query("Events", null, "_id=?", new String[]{String.valueOf(masterId)}, null, null, null)) {
            if (c.moveToFirst()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    final String name = c.getColumnName(i);
                    if (!row.containsKey(name) && !name.equals("_id") && !name.startsWith("r")
                        && !name.equals("exdate") && !name.equals("exrule") && !name.equals("duration")) {
                        row.put(name, c.getString(i));
                    }
                }
                row.put("original_id", masterId);
                row.put("original_sync_id", c.getString(c.getColumnIndex("_sync_id")));
                if (!row.containsKey("dtstart")) {
                    row.put("dtstart", row.getAsLong("originalInstanceTime"));
                }
                if (row.get("dtend") == null) {
                    final Long start = row.getAsLong("dtstart");
                    final long length = eventLength(c.getLong(c.getColumnIndex("dtstart")),
                        c.isNull(c.getColumnIndex("dtend")) ? null : c.getLong(c.getColumnIndex("dtend")),
                        c.getString(c.getColumnIndex("duration")));
                    if (start != null) {
                        row.put("dtend", start + length);
                    }
                }
            }
        }
    }

    /** Keeps the event's hasAlarm/hasAttendeeData/hasExtendedProperties flags as the real store does. */
    private static void markEvent(final SQLiteDatabase db, final String table, final ContentValues row) {
        final String flag = "Reminders".equals(table) ? "hasAlarm" : "Attendees".equals(table) ? "hasAttendeeData"
            : "ExtendedProperties".equals(table) ? "hasExtendedProperties" : null;
        if (flag != null && row.getAsLong("event_id") != null) {
            db.execSQL("UPDATE Events SET " + flag + "=1 WHERE _id=?", new Object[]{row.getAsLong("event_id")});
        }
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        final SQLiteDatabase db = helper.getWritableDatabase();
        final int match = matcher.match(uri);
        final String table = tableOf(match);
        if (table == null || match == EXCEPTION_ID) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        String where = selection;
        String[] args = selectionArgs;
        if (isIdUri(match)) {
            where = StandInStore.and(selection, "_id=?");
            args = StandInStore.args(selectionArgs, uri.getLastPathSegment());
        }
        final List<Long> ids = new ArrayList<>();
        try (Cursor c = db.query(table, new String[]{"_id"}, where, args, null, null, null)) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        // Rows are always removed at once; for a caller that is not a sync adapter, the platform
        // store only marks an event that has a _sync_id as deleted and dirty. The
        // caller_is_syncadapter query parameter is never read here.
        for (final long id : ids) {
            final String[] idArg = {String.valueOf(id)};
            if ("Events".equals(table)) {
                db.delete("Attendees", "event_id=?", idArg);
                db.delete("Reminders", "event_id=?", idArg);
                db.delete("ExtendedProperties", "event_id=?", idArg);
                db.delete("Events", "original_id=?", idArg);
            } else if ("Calendars".equals(table)) {
                db.delete("Events", "calendar_id=?", idArg);
            }
            db.delete(table, "_id=?", idArg);
        }
        if (!ids.isEmpty()) {
            notifyChange(table);
        }
        return ids.size();
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        final SQLiteDatabase db = helper.getWritableDatabase();
        final int match = matcher.match(uri);
        final String table = tableOf(match);
        if (table == null || match == EXCEPTION_ID) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        String where = selection;
        String[] args = selectionArgs;
        if (isIdUri(match)) {
            where = StandInStore.and(selection, "_id=?");
            args = StandInStore.args(selectionArgs, uri.getLastPathSegment());
        }
        final ContentValues row = StandInStore.known(db, table, values);
        // dirty is never set here, while the platform store sets dirty=1 on an event changed by a
        // caller that is not a sync adapter.
        final int count = row.size() == 0 ? 0 : db.update(table, row, where, args);
        if (match == PROPERTIES && count > 0 && row.containsKey("value")) {
            // Like the platform store, a new home zone is also kept as the previous one.
            db.execSQL("UPDATE CalendarCache SET value = ? WHERE key = 'timezoneInstancesPrevious' AND EXISTS"
                + " (SELECT 1 FROM CalendarCache WHERE key = 'timezoneInstances' AND value = ?)",
                new Object[] {row.getAsString("value"), row.getAsString("value")});
        }
        if (count > 0) {
            notifyChange(table);
        }
        return count;
    }

    private static boolean isIdUri(final int match) {
        return match == CALENDARS_ID || match == EVENTS_ID || match == ATTENDEES_ID || match == REMINDERS_ID
            || match == EXTENDED_ID;
    }

    private static String tableOf(final int match) {
        switch (match) {
            case CALENDARS:
            case CALENDARS_ID:
                return "Calendars";
            case EVENTS:
            case EVENTS_ID:
            case EXCEPTION_ID:
                return "Events";
            case ATTENDEES:
            case ATTENDEES_ID:
                return "Attendees";
            case REMINDERS:
            case REMINDERS_ID:
                return "Reminders";
            case EXTENDED:
            case EXTENDED_ID:
                return "ExtendedProperties";
            case COLORS:
                return "Colors";
            case PROPERTIES:
                return "CalendarCache";
            default:
                return null;
        }
    }

    private void notifyChange(final String table) {
        final String path = "ExtendedProperties".equals(table) ? "extendedproperties"
            : "CalendarCache".equals(table) ? "properties" : table.toLowerCase(Locale.ROOT);
        for (final String authority : AUTHORITIES.split(";")) {
            // syncToNetwork is always false. The platform store notifies its base authority URI
            // for any change and asks for a network sync when the caller is not a sync adapter.
            getContext().getContentResolver().notifyChange(
                Uri.parse("content://" + authority + "/" + path), null, false);
        }
    }

    // ---------------------------------------------------------------- instances

    /**
     * Expands every event into the Instances table for [begin, end] and answers from the instances
     * view. The expansion and the first read of the rows run under one lock, so a query made at the
     * same time from another thread cannot replace the rows in between.
     */
    private synchronized Cursor instances(final SQLiteDatabase db, final long begin, final long end,
                                          final String search, final String[] projection, final String selection,
                                          final String[] selectionArgs, final String sortOrder) {
        db.beginTransaction();
        try {
            // Every instances query empties the whole Instances table and expands all events again
            // for the asked range. The platform store keeps the range it has expanded and only
            // expands again when a query needs more or events change.
            db.delete("Instances", null, null);
            expand(db, begin, end);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        String where = selection;
        String[] args = selectionArgs;
        if (search != null) {
            // The whole search text is one LIKE pattern over title, description and location. The
            // platform store splits the text into words and also matches attendee names and
            // emails.
            final String like = "%" + search + "%";
            where = StandInStore.and(where, "title LIKE ? OR description LIKE ? OR eventLocation LIKE ?");
            args = StandInStore.args(args, like, like, like);
        }
        final Cursor cursor = StandInStore.query(db, "view_instances", projection, where, args, sortOrder,
            "begin ASC");
        cursor.getCount();
        return cursor;
    }

    private static void expand(final SQLiteDatabase db, final long rangeBegin, final long rangeEnd) {
        // Occurrences replaced or cancelled by an exception event, per master event.
        final Map<Long, Set<Long>> replaced = new HashMap<>();
        try (Cursor c = db.rawQuery("SELECT e._id, e.originalInstanceTime, e.original_sync_id FROM Events e"
            + " WHERE e.originalInstanceTime IS NOT NULL AND e.deleted = 0", null)) {
            while (c.moveToNext()) {
                Long masterId = null;
                try (Cursor m = db.rawQuery("SELECT _id FROM Events WHERE _id = (SELECT original_id FROM Events"
                    + " WHERE _id = ?) OR (_sync_id IS NOT NULL AND _sync_id = ?)",
                    new String[]{c.getString(0), String.valueOf(c.getString(2))})) {
                    if (m.moveToFirst()) {
                        masterId = m.getLong(0);
                    }
                }
                if (masterId != null) {
                    Set<Long> times = replaced.get(masterId);
                    if (times == null) {
                        times = new HashSet<>();
                        replaced.put(masterId, times);
                    }
                    times.add(c.getLong(1));
                }
            }
        }
        try (Cursor c = db.rawQuery("SELECT _id, dtstart, dtend, duration, allDay, eventTimezone, rrule, rdate,"
            + " exrule, exdate, originalInstanceTime, eventStatus FROM Events WHERE deleted = 0 AND dtstart IS NOT NULL"
            + " AND calendar_id IN (SELECT _id FROM Calendars WHERE deleted = 0)", null)) {
            while (c.moveToNext()) {
                final long id = c.getLong(0);
                final long dtstart = c.getLong(1);
                final long length = eventLength(dtstart, c.isNull(2) ? null : c.getLong(2), c.getString(3));
                final boolean allDay = c.getInt(4) != 0;
                final String zone = allDay ? "UTC" : c.getString(5);
                final String rrule = c.getString(6);
                final String rdate = c.getString(7);
                final boolean exception = !c.isNull(10);
                if (exception && !c.isNull(11) && c.getInt(11) == CalendarContract.Events.STATUS_CANCELED) {
                    continue;
                }
                final TreeSet<Long> starts = new TreeSet<>();
                if (TextUtils.isEmpty(rrule) && TextUtils.isEmpty(rdate)) {
                    starts.add(dtstart);
                } else {
                    starts.add(dtstart);
                    starts.addAll(ruleDates(rrule, dtstart, zone, rangeBegin - length, rangeEnd));
                    starts.addAll(dateList(rdate, zone));
                    starts.removeAll(ruleDates(c.getString(8), dtstart, zone, rangeBegin - length, rangeEnd));
                    starts.removeAll(dateList(c.getString(9), zone));
                    final Set<Long> gone = replaced.get(id);
                    if (gone != null) {
                        starts.removeAll(gone);
                    }
                }
                for (final long start : starts) {
                    final long stop = start + length;
                    if (start <= rangeEnd && stop >= rangeBegin) {
                        insertInstance(db, id, start, stop, allDay);
                    }
                }
            }
        }
    }

    private static void insertInstance(final SQLiteDatabase db, final long eventId, final long begin, final long end,
                                       final boolean allDay) {
        // Days and minutes use the device zone, never the CalendarCache home zone that the
        // platform store honours when timezoneType is home.
        final TimeZone zone = allDay ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
        final long localBegin = begin + zone.getOffset(begin);
        final long localEnd = end + zone.getOffset(end);
        final ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        values.put("begin", begin);
        values.put("end", end);
        // As on a device, an end at midnight after the start day counts as 24:00 of the day before.
        final boolean midnight = Math.floorMod(localEnd, DAY) < 60000
            && Math.floorDiv(localEnd, DAY) > Math.floorDiv(localBegin, DAY);
        values.put("startDay", Math.floorDiv(localBegin, DAY) + EPOCH_JULIAN_DAY);
        values.put("endDay", Math.floorDiv(localEnd, DAY) + EPOCH_JULIAN_DAY - (midnight ? 1 : 0));
        values.put("startMinute", (int) (Math.floorMod(localBegin, DAY) / 60000));
        values.put("endMinute", midnight ? 24 * 60 : (int) (Math.floorMod(localEnd, DAY) / 60000));
        db.insert("Instances", null, values);
    }

    private static final Pattern DURATION = Pattern.compile(
        "([+-])?P(?:(\\d+)W)?(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?");

    /** The length of one occurrence: DTEND - DTSTART, else the RFC 2445 DURATION ("P3600S", "P1D", "PT1H"). */
    static long eventLength(final long dtstart, final Long dtend, final String duration) {
        if (dtend != null) {
            return Math.max(0, dtend - dtstart);
        }
        if (duration == null) {
            return 0;
        }
        final Matcher m = DURATION.matcher(duration.trim());
        if (!m.matches()) {
            return 0;
        }
        final long seconds = number(m.group(2)) * 7 * 86400 + number(m.group(3)) * 86400
            + number(m.group(4)) * 3600 + number(m.group(5)) * 60 + number(m.group(6));
        return ("-".equals(m.group(1)) ? -1 : 1) * seconds * 1000;
    }

    private static long number(final String s) {
        return s == null ? 0 : Long.parseLong(s);
    }

    /** Occurrence starts of an RRULE/EXRULE (several may be joined by '\n') falling in [from, to]. */
    private static List<Long> ruleDates(final String rules, final long dtstart, final String zone, final long from,
                                        final long to) {
        final List<Long> out = new ArrayList<>();
        if (TextUtils.isEmpty(rules)) {
            return out;
        }
        for (final String rule : rules.split("\n")) {
            try {
                final Recur recur = new Recur(rule.trim());
                final DateTime seed = new DateTime(dtstart);
                net.fortuna.ical4j.model.TimeZone tz = null;
                if (zone != null && !"UTC".equals(zone)) {
                    tz = TimeZoneRegistryFactory.getInstance().createRegistry().getTimeZone(zone);
                }
                if (tz != null) {
                    seed.setTimeZone(tz);
                } else {
                    seed.setUtc(true);
                }
                final DateTime start = new DateTime(Math.max(from, dtstart));
                start.setUtc(true);
                final DateTime end = new DateTime(to);
                end.setUtc(true);
                final DateList dates = recur.getDates(seed, start, end, Value.DATE_TIME);
                for (final Object d : dates) {
                    out.add(((java.util.Date) d).getTime());
                }
            } catch (ParseException | IllegalArgumentException e) {
                // A rule the store cannot read yields no occurrences beyond DTSTART.
            }
        }
        return out;
    }

    /** RDATE/EXDATE text: "[TZID;]v,v,..." with v as yyyyMMdd'T'HHmmss['Z'] or yyyyMMdd. */
    private static List<Long> dateList(final String text, final String zone) {
        final List<Long> out = new ArrayList<>();
        if (TextUtils.isEmpty(text)) {
            return out;
        }
        for (final String line : text.split("\n")) {
            String values = line.trim();
            TimeZone tz = TimeZone.getTimeZone(zone == null ? "UTC" : zone);
            final int semi = values.indexOf(';');
            if (semi >= 0) {
                tz = TimeZone.getTimeZone(values.substring(0, semi));
                values = values.substring(semi + 1);
            }
            for (String v : values.split(",")) {
                v = v.trim();
                if (v.contains("/")) {
                    v = v.substring(0, v.indexOf('/'));
                }
                if (v.isEmpty()) {
                    continue;
                }
                try {
                    final SimpleDateFormat format;
                    if (v.endsWith("Z")) {
                        format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ROOT);
                        format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    } else if (v.contains("T")) {
                        format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.ROOT);
                        format.setTimeZone(tz);
                    } else {
                        format = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
                        format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    }
                    out.add(format.parse(v).getTime());
                } catch (ParseException e) {
                    // skipped, as the real store skips values it cannot read
                }
            }
        }
        return out;
    }
}
