package com.garrobex.calendar;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.garrobex.common.log.Logger;
import com.garrobex.profile.ProfileManager;

public class ExtendedPropertyUtils {

    public static class AvailabilityFlags {
        /**
         * Only this bit is tested, and every other bit is ignored. 0x5 counts as set and 0x3 does
         * not.
         */
        private static final int AVAILABILITY_FLAG_FREE = 0x4;

        /** Returns true if {@link #AVAILABILITY_FLAG_FREE} is set on the given bit field */
        public static boolean isAvailabilityFlagSet(int availabilityFlags) {
            return (availabilityFlags & AVAILABILITY_FLAG_FREE) != 0;
        }
    }
    /**
     * Retrieves the availability of an event
     * @param context the context to use for a ContentResolver
     * @param eventId the event id used for the ExtendedProperty query
     * @param profileId the profile id to use for the ExtendedProperty query
     * @return -1 if the cursor is null or the value found is incorrect, or the correct
     * availability value otherwise
     */
    public static int queryAvailability(final Context context, final long eventId,
            final long profileId) {
        if (context == null) {
            Logger.warn("ExtendedPropertyUtils",
                    "Cannot check for extended property with null context");
            return -1;
        }

        // The event id is bound as a selection argument. The property name is written into the SQL
        // as a literal.
        final String selection = CalendarContract.ExtendedProperties.EVENT_ID + "=?" + " AND "
                + CalendarContract.ExtendedProperties.NAME + "= '"
                + "COM_BLACKBERRY_CALENDAR_BUSYNESS_STATUS" + "'";
        String[] selectionArgs = new String[]{String.valueOf(eventId)};
        // Query the ExtendedProperties content provider for the event's busyness status
        final Uri url = AfwUtils.buildCalendarUri(context,
                CalendarContract.ExtendedProperties.CONTENT_URI);
        Cursor cursor = null;
        try {
            // A negative profileId queries through this context's own resolver. Any other value
            // goes through ProfileManager for that profile.
            if (profileId < 0) {
                cursor = context.getContentResolver().query(url,
                        CalendarProjections.EventPropertyColumns.projection,
                        selection, selectionArgs, null);
            } else {
                cursor = ProfileManager.queryForProfile(context, profileId, url,
                        CalendarProjections.EventPropertyColumns.projection, selection,
                        selectionArgs, null);
            }
            // Only the first matching row is read. The new cursor starts before its first row, so
            // it must be advanced.
            int availability = getAvailabilityFromCursor(cursor, true);
            if (availability == 3 || availability == 4) {
                return availability;
            }
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads column 3 of the current row as a string. Pass doMoveToNext as false only when the
     * caller has already positioned the cursor. Returns -1 for a null cursor, no further row, a
     * null or non-numeric value, or any value other than 3 or 4.
     */
    public static int getAvailabilityFromCursor(final Cursor cursor, boolean doMoveToNext) {
        if (cursor == null) {
            return -1;
        } else if (doMoveToNext) {
            if (!cursor.moveToNext()) {
                Logger.warn("ExtendedPropertyUtils", "Could not move cursor " +
                        "to a valid position");
                return -1;
            }
        }
        if (cursor.isNull(3)) {
            return -1;
        }
        int availability = -1;
        String value = cursor.getString(3);
        try {
            // If parsing fails, availability stays -1, so the check below logs it and returns -1.
            availability = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Logger.error("ExtendedPropertyUtils", "Cannot convert " +
                    "availability value to an int: %d", value);
        }

        if (availability != 3 && availability != 4) {
            Logger.info("ExtendedPropertyUtils", "ignoring extended " +
                    "property availability value: " + availability);
            return -1;
        }
        return availability;
    }

    /**
     * Adds rows from originalCursor to newCursor. Sets the availability column to the given
     * availability.
     *
     * @param originalCursor The original cursor to copy rows from.
     * @param newCursor The cursor to add modified rows to.
     * @param availability The availability value to override with.
     * @param availabilityColumn The column to override with the new availability.
     */
    public static void copyRowWithAvailability(final Cursor originalCursor,
            final MatrixCursor newCursor, final int availability,
            final int availabilityColumn) {

        if (originalCursor == null || newCursor == null) {
            Logger.warn("ExtendedPropertyUtils", "cannot add row with modified " +
                    "availability with null cursors");
            return;
        }

        final int columnCount = originalCursor.getColumnCount();
        final String[] rowValues = new String[columnCount];
        // An availability of -1 matches no column, so the row is copied unchanged. Every value is
        // copied as a string, whatever its original type.
        int overrideColumn = availability == -1 ? -1 : availabilityColumn;

        for (int colIdx = 0; colIdx < columnCount; colIdx++) {
            boolean overrideNow = colIdx == overrideColumn;
            rowValues[colIdx] = overrideNow ? String.valueOf(availability) :
                    originalCursor.getString(colIdx);

        }

        newCursor.addRow(rowValues);
    }

    /**
     * Copies the rows of the cursor, replacing the availability column with the value of the
     * event's busyness status extended property where a valid one is set.
     * @param context The context used for querying a ContentResolver.
     * @param cursor The cursor to use for finding rows.
     * @param idColumn The column in the cursor with the event id.
     * @param availabilityColumn The column that marks the availability that we need to adjust.
     * @param calendarBusy the column that indicates whether we should query the ExtendedProperty
     * for a given row in the cursor.
     * @param profileIdColumn The column with the profile id, or a negative value if there is none.
     * @return the modified cursor, or the given cursor if it could not be checked
     */
    public static Cursor addAvailabilityColumn(final Context context, final Cursor cursor,
            final int idColumn, final int availabilityColumn, final int calendarBusy,
            final int profileIdColumn) {

        // On bad input the same cursor object is returned, not a copy, so callers must handle
        // getting either cursor back. A negative profileIdColumn is allowed.
        if (context == null || cursor == null || cursor.getCount() == 0 || idColumn < 0
                || calendarBusy < 0) {
            Logger.warn("ExtendedPropertyUtils",
                    "Cannot check for extended properties");
            return cursor;
        }

        // Keeping the same column names means callers can use the same column indexes on the
        // result.
        final MatrixCursor modifiedCursor = new MatrixCursor(cursor.getColumnNames());

        if (cursor.moveToFirst()){
            // Add all the rows in the cursor to the modified cursor, replacing the availability
            // value as needed.
            do {
                int availability = -1;
                // Only rows whose calendarBusy column is non-null and nonzero, and whose id is
                // non-null, cost a query. That is one provider query per such row.
                if (!cursor.isNull(calendarBusy) && cursor.getInt(calendarBusy) != 0) {
                    if (!cursor.isNull(idColumn)) {
                        long profileId = -1;
                        if (profileIdColumn >= 0 && !cursor.isNull(profileIdColumn)) {
                            profileId = cursor.getLong(profileIdColumn);
                        }
                        availability = queryAvailability(context, cursor.getLong(idColumn),
                                profileId);
                    }
                }
                copyRowWithAvailability(cursor, modifiedCursor, availability, availabilityColumn);
            } while(cursor.moveToNext());
        } else {
            Logger.warn("ExtendedPropertyUtils", "Could not position cursor at " +
                    "initial row");
        }
        return modifiedCursor;
    }
}
