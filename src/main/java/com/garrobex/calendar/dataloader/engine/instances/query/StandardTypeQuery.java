/*
 * Reads calendar-provider instances for one millisecond range and turns each valid row into a
 * ContentValues record that is stored under every day it covers. Each row is built in one reused
 * ContentValues: the cursor columns come first, then extended properties (looked up once per
 * profile and event, then kept in extendedCache until reset()), then the owning calendar's display
 * fields. Yearly birthday titles are also collected into the caller's BirthdayIndex. Timed
 * instances are split into days in the zone given by setTimeZone, so that call must come before
 * query(); all-day instances are split in UTC. The day keys go to TypeQuery.placeInCache, which
 * stamps getType() on the row.
 */
package com.garrobex.calendar.dataloader.engine.instances.query;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.text.TextUtils;

import com.garrobex.calendar.CalendarFlags.AvailabilityFlags;
import com.garrobex.calendar.CalendarProjections;
import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.R;
import com.garrobex.calendar.dataloader.cache.instances.AbstractInstanceCache;
import com.garrobex.calendar.dataloader.engine.calendars.CalendarManager;
import com.garrobex.calendar.entity.calendar.AbstractCalendar;
import com.garrobex.calendar.entity.instance.AbstractInstance;
import com.garrobex.common.ui.util.Preconditions;
import com.garrobex.profile.ProfileManager;
import com.garrobex.provider.CalendarUris;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Implements a TypeQuery for standard instances provided by the CalendarProvider.
 */
public class StandardTypeQuery extends TypeQuery {

    /**
     * Key for extendedCache; every instance of a recurring event shares its event id, so the
     * extended properties of that event are fetched only once per profile.
     */
    private static class InstanceKey {

        public final long profileId;
        public final long eventId;

        public InstanceKey(final long profileId, final long eventId) {
            this.profileId = profileId;
            this.eventId = eventId;
        }

        @Override
        public int hashCode() {
            // Mixes both ids into one long and takes its hash; for example, profileId 2 and
            // eventId 5 give 67. Colliding keys stay apart because equals compares both fields.
            return Long.valueOf(31 * profileId + eventId).hashCode();
        }

        @Override
        public boolean equals(final Object o) {
            // Same reference or equal profileId and eventId is a match; null and other types fail
            // the instanceof check.
            boolean equals = true;
            if (!(o instanceof InstanceKey)) {
                equals = false;
            } else if (o != this) {
                final InstanceKey other = (InstanceKey) o;
                if (profileId != other.profileId || eventId != other.eventId) {
                    equals = false;
                }
            }
            return equals;
        }
    }

    /**
     * Holds only the handled properties (busyness, meeting status, attachments) per event, across
     * query() calls and ranges, until reset() clears it.
     */
    private final Map<InstanceKey, ContentValues> extendedCache = new HashMap<>();
    /**
     * Reused for every row and cleared before it is refilled.
     */
    private final List<DateKey> dayKeys = new ArrayList<>();
    private final String birthdayLabel;
    /**
     * One record reused for every row; it is cleared at the start of each row, and placeInCache
     * receives this same object each time.
     */
    private final ContentValues values = new ContentValues();
    private final Uri extendedUri = CalendarUris.toCalendarUri(CalendarContract.ExtendedProperties.CONTENT_URI);
    private final CalendarManager calendars;

    public StandardTypeQuery(final Context context, final AbstractInstanceCache cache, long profileId, TimeZone zone, CalendarManager calendars) {
        super(context, cache, profileId, zone);
        this.calendars = calendars;
        // Localized label searched for inside instance titles to spot contact birthdays.
        birthdayLabel = context.getString(R.string.birthday);
    }

    @Override
    public int getType() {
        // Stamped into each row by placeInCache as the instance type.
        return 0;
    }

    @Override
    public void query(final Context context, final long startMs, final long endMs, final AllInstancesQuery.BirthdayIndex index) {
        Preconditions.checkNotNull(context);
        LogUtils.verbose("StandardTypeQuery", "getInstancesForRange");

        final ContentResolver resolver = context.getContentResolver();

        /* Build the URI for the query */
        final Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes the begin and then the end time as path segments, in that order.
        ContentUris.appendId(builder, startMs);
        ContentUris.appendId(builder, endMs);

        final Uri query = CalendarUris.toCalendarUri(builder.build());

        /* Process all instances in range */
        try (final Cursor instancesCursor = resolver.query(query, CalendarProjections.InstanceProjection.projection, null, null, null)) {
            // With no cursor nothing is placed; AllInstancesQuery has already marked the range's
            // days as checked.
            if (instancesCursor == null) {
                LogUtils.warn("StandardTypeQuery", "cursor null");
                return;
            }
            LogUtils.verbose("StandardTypeQuery", "got %d rows", instancesCursor.getCount());

            while (instancesCursor.moveToNext()) {
                // Rows with no event id in column 1 are skipped, since the id keys the
                // extended-property cache.
                if (instancesCursor.isNull(1)) {
                    LogUtils.error("StandardTypeQuery", "event id column is null, skipping row");
                } else {
                    final long instanceStart = instancesCursor.getLong(2);
                    if (instanceStart < 0) {
                        LogUtils.error("StandardTypeQuery", "event start is invalid (<0), skipping row");
                    } else {
                        // End time is read only after the start check passes; rows with a negative
                        // start never reach the cache.
                        final long instanceEnd = instancesCursor.getLong(6);

                        // Without this clear, keys from the previous row, such as calendar fields,
                        // availability or a canceled STATUS, would carry into this one.
                        values.clear();
                        // The profile comes from the row itself, so rows from several profiles can
                        // arrive in one cursor.
                        final long profileId = ProfileManager.getProfileFromCursor(context, instancesCursor).serialNumber;

                        values.put("com.garrobex.extras.profile.id", profileId);

                        // Runs before the extended properties are merged, so values from those
                        // properties override the matching cursor values such as AVAILABILITY.
                        CalendarProjections.InstanceProjection.cursorRowToContentValues(instancesCursor, values);

                        final long eventId = AbstractInstance.readEventId(values);
                        final String title = AbstractInstance.readTitle(context, values);
                        LogUtils.verbose("StandardTypeQuery", "got instance profileId=%d eventId=%d title=%s start=%d end=%d", profileId, eventId, title, instanceStart, instanceEnd);

                        /* Add extended properties if available */
                        if (values.getAsBoolean(Instances.HAS_EXTENDED_PROPERTIES)) {
                            LogUtils.verbose("StandardTypeQuery", "has extended properties");
                            addExtendedProperties(context, profileId, eventId, values);
                        }

                        // A null calendar skips both the display fields and the birthday check;
                        // the row is still placed in the cache.
                        final AbstractCalendar calendar = calendars.getCalendar(profileId, values.getAsLong(Instances.CALENDAR_ID));

                        /* Add display metrics for calendar if available */
                        if (calendar != null) {
                            final String accountName = calendar.getAccountName();
                            values.put("com.garrobex.calendar.entity.calendar.ID", calendar.getId());
                            values.put(Calendars.CALENDAR_COLOR, calendar.getColor());
                            values.put(Calendars.CALENDAR_DISPLAY_NAME, calendar.getDisplayName());
                            values.put(Calendars.OWNER_ACCOUNT, calendar.getOwnerAccount());
                            values.put(Calendars.ACCOUNT_NAME, accountName);
                            values.put(Calendars.ACCOUNT_TYPE, calendar.getAccountType());
                            values.put(Calendars.SYNC_EVENTS, calendar.isSyncing());
                            values.put(Calendars.VISIBLE, calendar.isVisible());
                            values.put(Calendars.IS_PRIMARY, calendar.isPrimary());
                            values.put(Calendars.CALENDAR_ACCESS_LEVEL, calendar.getAccessLevel());

                            /* Check if this is a contact birthday */
                            final String rrule = values.getAsString(Events.RRULE);
                            // Only rows with a non-empty rrule that recurs yearly, and
                            // whose title contains the localized birthday label, are grouped by
                            // account name.
                            if (!TextUtils.isEmpty(rrule) && AbstractInstance.isYearlyRecurrence(rrule) && title.contains(birthdayLabel)) {
                                // Titles are appended per matching row, so a birthday returned
                                // more than once, for example by two overlapping ranges in one
                                // execute(), is listed more than once.
                                List<String> groupTitles;
                                if (index.birthdaysByCalendar.containsKey(accountName)) {
                                    groupTitles = index.birthdaysByCalendar.get(accountName);
                                } else {
                                    groupTitles = new ArrayList<>();
                                    index.birthdaysByCalendar.put(accountName, groupTitles);
                                }
                                groupTitles.add(title);
                            }
                        }

                        /* Copy into day keys */
                        final GregorianCalendar startDate;
                        final GregorianCalendar endDate;
                        // All-day instances are split on UTC day boundaries and timed ones in the
                        // user's zone. For example, an all-day day from 00:00 to 24:00 UTC would
                        // straddle two days in a zone west of UTC.
                        if (values.getAsBoolean(CalendarContract.Instances.ALL_DAY)) {
                            startDate = new GregorianCalendar(utcZone);
                            endDate = new GregorianCalendar(utcZone);
                        } else {
                            startDate = new GregorianCalendar(timeZone);
                            endDate = new GregorianCalendar(timeZone);
                        }
                        startDate.setTimeInMillis(instanceStart);
                        endDate.setTimeInMillis(instanceEnd);

                        /* Skip the last day of multi-day events if their endtime is midnight
                         * e.g. an event with start Tue 14 and end Thu 16 midnight has instances
                         * on Tue 14 and Wed 15, but NOT Thu 16. */
                        if (endDate.get(Calendar.HOUR_OF_DAY) == 0
                            && endDate.get(Calendar.MINUTE) == 0
                            && endDate.get(Calendar.SECOND) == 0
                            && endDate.get(Calendar.MILLISECOND) == 0
                            && instanceStart != instanceEnd) {
                            // With start Tue 14 10:00 and end Thu 16 00:00, the end becomes Wed
                            // 15, so the keys are Tue and Wed. A zero-length instance at midnight
                            // keeps its one day because start equals end.
                            endDate.add(Calendar.DAY_OF_YEAR, -1);
                        }

                        // Moves the end to the last millisecond of its day so the loop includes
                        // the end day whatever the start's time of day. For example, with start
                        // Mon 23:00 and end Tue 01:00, the end becomes Tue 23:59:59.999; Mon 23:00
                        // and Tue 23:00 pass and Wed 23:00 stops, giving two keys. Without it, Tue
                        // 23:00 would exceed Tue 01:00 and Tue would be lost.
                        endDate.set(Calendar.HOUR_OF_DAY, endDate.getActualMaximum(Calendar.HOUR_OF_DAY));
                        endDate.set(Calendar.MINUTE, endDate.getActualMaximum(Calendar.MINUTE));
                        endDate.set(Calendar.SECOND, endDate.getActualMaximum(Calendar.SECOND));
                        endDate.set(Calendar.MILLISECOND, endDate.getActualMaximum(Calendar.MILLISECOND));

                        dayKeys.clear();
                        // The start keeps its time of day while it steps forward one calendar day
                        // at a time.
                        while (startDate.compareTo(endDate) <= 0) {
                            dayKeys.add(new DateKey(startDate));
                            startDate.add(Calendar.DAY_OF_YEAR, 1);
                        }

                        placeInCache(context, values, dayKeys);
                    }
                }
            }
        }
    }

    @Override
    public void reset() {
        // Clearing here makes the next pass re-read extended properties from the provider.
        extendedCache.clear();
    }

    /**
     * On the first sight of an event, its properties are queried and applied directly to the row
     * while the handled ones are recorded. Later instances merge from the cache without a query. A
     * null cursor still stores an empty entry, so the event is not queried again until reset().
     */
    private void addExtendedProperties(final Context context, final long profileId, final long eventId, final ContentValues values) {
        final InstanceKey key = new InstanceKey(profileId, eventId);
        if (!extendedCache.containsKey(key)) {
            final ContentValues extendedValues = new ContentValues();

            LogUtils.verbose("StandardTypeQuery", "first extended property query");

            try (final Cursor extendedCursor = ProfileManager.queryForProfile(context, profileId, extendedUri,
                CalendarProjections.EventPropertyColumns.projection, "event_id=?", new String[]{String.valueOf(eventId)}, null)) {

                if (extendedCursor == null) {
                    LogUtils.warn("StandardTypeQuery", "extendedCursor null");
                } else {
                    LogUtils.verbose("StandardTypeQuery", "got %d extended properties", extendedCursor.getCount());

                    while (extendedCursor.moveToNext()) {
                        applyExtendedProperty(values, extendedCursor, extendedValues);
                    }
                }
            }

            extendedCache.put(key, extendedValues);
        } else {
            LogUtils.verbose("StandardTypeQuery", "cached extended properties");

            /* If cached we just need to merge relevant properties into the instance */
            final ContentValues extendedValues = extendedCache.get(key);
            // Each key is checked on its own because only properties the event actually had were
            // recorded.
            if (extendedValues.containsKey("COM_BLACKBERRY_CALENDAR_BUSYNESS_STATUS")) {
                setAvailability(values, extendedValues.getAsInteger("COM_BLACKBERRY_CALENDAR_BUSYNESS_STATUS"));
            }
            if (extendedValues.containsKey("MEETING_STATUS")) {
                markCancellation(values, extendedValues.getAsInteger("MEETING_STATUS"));
            }
            if (extendedValues.containsKey("com.garrobex.calendar.HAS_ATTACHMENTS")) {
                setHasAttachments(values, extendedValues.getAsBoolean("com.garrobex.calendar.HAS_ATTACHMENTS"));
            }
        }
    }

    private void applyExtendedProperty(final ContentValues instanceValues, final Cursor extendedCursor, final ContentValues extendedValues) {

        // The property name is in column 2 and its value in column 3, and each handled name is
        // read with its own type.
        final String name = extendedCursor.getString(2);
        switch (name) {
            case "COM_BLACKBERRY_CALENDAR_BUSYNESS_STATUS": {
                final int status = extendedCursor.getInt(3);
                setAvailability(instanceValues, status);
                extendedValues.put("COM_BLACKBERRY_CALENDAR_BUSYNESS_STATUS", status);
            }
            break;
            case "MEETING_STATUS": {
                final int status = extendedCursor.getInt(3);
                markCancellation(instanceValues, status);
                extendedValues.put("MEETING_STATUS", status);
            }
            break;
            case "com.garrobex.calendar.HAS_ATTACHMENTS": {
                // Only the exact string "1" counts as true; any other value is stored as false.
                final boolean hasAttachments = extendedCursor.getString(3).equals("1");
                setHasAttachments(instanceValues, hasAttachments);
                extendedValues.put("com.garrobex.calendar.HAS_ATTACHMENTS", hasAttachments);
            }
            break;
            default:
                final String value = extendedCursor.getString(3);
                // Unhandled properties are only logged; a non-empty attendees value is logged as
                // its SHA-1 Base64 digest instead of the raw text.
                LogUtils.warn("StandardTypeQuery", "unhandled property %s -> %s", name, (name.equalsIgnoreCase("attendees") && !TextUtils.isEmpty(value)) ? LogUtils.sha1Base64(value) : value);
                break;
        }
    }

    private void setAvailability(final ContentValues instanceValues, final int status) {
        // Overwrites the availability that came from the instance row.
        instanceValues.put(Instances.AVAILABILITY, status);
        LogUtils.verbose("StandardTypeQuery", "extended availability property %d", status);
    }

    private void markCancellation(final ContentValues instanceValues, final int status) {
        final String rrule = instanceValues.getAsString(Instances.RRULE);
        // Cancels only recurring master rows, meaning a non-empty rrule and ORIGINAL_ID null or 0,
        // whose status has the availability flag set.
        final Long originalId = instanceValues.getAsLong(Instances.ORIGINAL_ID);
        // Reads RRULE and ORIGINAL_ID from the row, so this must run after the cursor columns are
        // copied. For example, with rrule FREQ=WEEKLY, a null ORIGINAL_ID and a status with the
        // flag set, the row becomes canceled; an exception row with ORIGINAL_ID 42 is left
        // unchanged.
        if (!TextUtils.isEmpty(rrule) && (originalId == null || originalId == 0) && AvailabilityFlags.isAvailabilityFlagSet(status)) {
            instanceValues.put(Instances.STATUS, Instances.STATUS_CANCELED);
            LogUtils.verbose("StandardTypeQuery", "extended property cancellation");
        }
    }

    private void setHasAttachments(final ContentValues instanceValues, final boolean hasAttachment) {
        // Stored under the instance-entity key rather than a provider column name.
        instanceValues.put("com.garrobex.calendar.entity.instance.HAS_ATTACHMENTS", hasAttachment);
        LogUtils.verbose("StandardTypeQuery", "extended property has attachments %s", String.valueOf(hasAttachment));
    }
}
