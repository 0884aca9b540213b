/*
 * Picks the calendar that an invitation should be written to. doInBackground scans every row of
 * the Calendars provider and keeps the rows whose owner equals the given account name and whose
 * account type equals the given type or com.google. Among those it prefers a primary calendar with
 * access of 500 or more. The results are held in fields, and onPostExecute hands the chosen id,
 * its parsed sync value and the account type to the callback on the main thread. The callback is
 * not called when the task returns false.
 */
package com.garrobex.calendar.ics;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.CalendarContract;

import com.garrobex.calendar.MeetingProjections;
import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.common.util.Logger;

public class LoadCalendarDataTask extends AsyncTask<String, Void, Boolean> {
    // set in the constructor
    private CalendarLoadCallback callback;
    private Context mContext;

    // used to return the data
    private String accountType;
    /**
     * The chosen writable calendar. It stays null when no matching row has enough access, and in
     * that case the callback receives null.
     */
    private Long primaryCalendarId;
    private long primaryCalendarSyncValue;
    /**
     * A matching calendar without enough access. A primary row replaces it; otherwise the first
     * such row is kept.
     */
    private Long fallbackCalendarId;
    private Cursor calendars;
    /**
     * Set when any row has access of 500 or more, whether or not it matches.
     */
    private boolean hasHighPriorityCalendar;

    @Override
    protected Boolean doInBackground(String... strings) {
        Logger.info(LOGTAG, "doInBackground");

        // Reset before the scan so that these defaults hold when no row matches.
        primaryCalendarId = null;
        primaryCalendarSyncValue = 0;
        fallbackCalendarId = null;
        hasHighPriorityCalendar = false;

        boolean ret = false;

        if (strings != null) {
            // Expects the meeting's account name and then the owner account type. A null or empty
            // value stays as the empty string, which matches only rows whose owner or type is also
            // empty. com.google rows still match an empty type.
            if (strings.length == 2) {
                String meetingAccountName = "";
                String ownerAccountType = "";

                if (strings[0] != null && strings[0].length() != 0) {
                    meetingAccountName = strings[0];
                } else {
                    Logger.info(LOGTAG, "no e-mail passed in");
                }

                if (strings[1] != null && strings[1].length() != 0) {
                    ownerAccountType = strings[1];
                } else {
                    Logger.info(LOGTAG, "no account type passed in");
                }

                ContentResolver contentResolver = mContext.getContentResolver();

                Cursor allCalendars = contentResolver.query(
                    CalendarContract.Calendars.CONTENT_URI, MeetingProjections.AttendeeProjection.CALENDAR_PROJECTION, null, null, null);
                boolean done = false;

                if (allCalendars != null) {
                    try {
                        // The done check comes first so the cursor stays on the chosen row
                        while (!done && allCalendars.moveToNext()) {
                            // Columns are read by position, so these indices must follow the
                            // column order of CALENDAR_PROJECTION.
                            String ownerCheck = allCalendars.getString(4);
                            String at = allCalendars.getString(5);
                            int accessLevel = allCalendars.getInt(6);
                            int primary = allCalendars.getInt(7);

                            boolean hasCalendarOwnerAccess = hasOwnerAccess(accessLevel);
                            if (hasCalendarOwnerAccess) {
                                hasHighPriorityCalendar = true;
                            }
                            if (ownerCheck != null
                                    && ownerCheck.equals(meetingAccountName) && at != null && (at.equals(ownerAccountType) || at.equals
                                    ("com.google"))) {
                                // Every matching row overwrites accountType, so it ends as the
                                // type of the last matching row read before the scan stopped.
                                accountType = at;
                                final long calendarId = allCalendars.getLong(0);
                                long syncValue = CalendarUtils2.parseTimestamp(
                                    allCalendars.getString(8));
                                // Example: take row A (matching, access 700, not primary), row B
                                // (matching, access 200, primary) and row C (matching, access 700,
                                // primary). A sets primaryCalendarId, B then sets
                                // fallbackCalendarId, C replaces primaryCalendarId, and the scan
                                // stops at C.
                                if (!hasCalendarOwnerAccess) {
                                    // Don't write to this calendar.
                                    if (primary == 1) {
                                        fallbackCalendarId = calendarId;
                                    } else if (fallbackCalendarId == null) {
                                        fallbackCalendarId = calendarId;
                                    }
                                } else {
                                    // Write to this calendar.
                                    if (primary == 1) {
                                        primaryCalendarId = calendarId;
                                        primaryCalendarSyncValue = syncValue;
                                        done = true;
                                    } else if (primaryCalendarId == null) {
                                        primaryCalendarId = calendarId;
                                        primaryCalendarSyncValue = syncValue;
                                    }
                                }
                            }
                        } // while
                        // Built before the finally block closes allCalendars, while the cursor is
                        // still open.
                        calendars = CalendarUtils2.buildCalendarCursor(null, allCalendars);
                    } finally {
                        allCalendars.close();
                    }
                    // True whenever the query returned a cursor, even if no row matched.
                    ret = true;
                } else {
                    Logger.error(LOGTAG, "couldn't find writable calendar that matches the e-mail");
                }
            } else {
                Logger.error(LOGTAG, "wrong number of strings received: %d, expected 2", strings.length);
            }
        } else {
            Logger.error(LOGTAG, "did not receive any strings");
        }

        return ret;
    }

    /**
     * True for any level of 500 or more, which in CalendarContract covers contributor, editor,
     * owner and root access.
     */
    protected boolean hasOwnerAccess(int access) {
        return access >= 500;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        notifyResult(aBoolean);
    }

    protected void notifyResult(Boolean aBoolean) {
        Logger.info(LOGTAG, "onPostExecute: %b", aBoolean);
        if (aBoolean) {
            callback.onCalendarsLoaded(primaryCalendarId, primaryCalendarSyncValue, accountType);
        }
    }

    public LoadCalendarDataTask(CalendarLoadCallback eventWriter, Context context) {
        callback = eventWriter;
        mContext = context;
    }

    private static final String LOGTAG = "LoadCalendarDataTask";
}
