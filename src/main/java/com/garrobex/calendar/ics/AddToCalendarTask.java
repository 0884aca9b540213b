/*
 * Inserts the parsed calendar events on a background thread and reports the outcome on the main
 * thread. doInBackground turns its parameters into a calendar id, an access value and an attendee
 * status, and addEvent passes these, with the email, to
 * CalendarSelectionActivity.addEventsToCalendar. When the callback constructor was used and the
 * insert succeeds, handleResult passes the callback and an empty list to
 * EventQuickResponseActivity.isInviteActionable. If that list then holds entries, it starts an
 * UpdateEventTask with the first one.
 */
package com.garrobex.calendar.ics;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract;

import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.EventQuickResponseActivity;
import com.garrobex.common.log.Logger;

import java.util.ArrayList;

public class AddToCalendarTask extends AsyncTask {
    /**
     * Passed to addEventsToCalendar as the calendar owner email; an empty value there makes the
     * events go in as the owner's own.
     */
    public String email = "";

    private Context mContext;
    private CalendarLoadCallback callback;
    /**
     * Set by addEvent on the background thread and read later by handleResult on the main thread.
     */
    private Long attendeeStatus;
    private final String accountName;
    private final String accountType;
    private final String responseText;

    public AddToCalendarTask(Context context, String email,
                             String accountName, String accountType, String responseText) {
        super();
        mContext = context;
        this.email = email;
        this.accountName = accountName;
        this.accountType = accountType;
        this.responseText = responseText;
    }

    /**
     * Leaves the account and the response text null, so no response uri is looked up and no
     * response text is stored.
     */
    public AddToCalendarTask(Context context, String email, CalendarLoadCallback callback) {
        this(context, email, null, null, null);
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Copies into a Long[]; any parameter that is neither a Long nor null makes the copy throw
        // ArrayStoreException.
        return addEvent(java.util.Arrays.copyOf(objects, objects.length, Long[].class));
    }

    @Override
    protected void onPostExecute(Object o) {
        handleResult((Boolean) o);
    }

    /**
     * Add an event to the target calendar.
     *
     * @param calendarIds The ID of the target calendar, the access level and the attendee
     *                    status.
     * @return true if the add event succeeded, false otherwise.
     */
    protected Boolean addEvent(final Long... calendarIds) {
        Logger.info("AddToCalendarTask", "doInBackground");
        Boolean result = false;

        if (calendarIds == null) {
            Logger.warn("AddToCalendarTask", "did not receive any calendarIds");
            return false;
        }

        // The order is fixed: calendar id, access level, attendee status. For example, (5, 2,
        // ACCEPTED) inserts into calendar 5, with 2 used as the default availability.
        if (calendarIds.length != 3) {
            Logger.warn("AddToCalendarTask", "wrong number of calendarIds received: %d, expected 3",
                    calendarIds.length);
            return false;
        }

        final Long calId = calendarIds[0];
        final Long access = calendarIds[1];
        attendeeStatus = calendarIds[2];

        if (calId == null || calId == -1) {
            Logger.warn("AddToCalendarTask", "invalid calendarId received");
        } else {
            if (attendeeStatus == null) {
                Logger.warn("AddToCalendarTask", "null attendee status received");
            } else if (attendeeStatus == CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED ||
                    attendeeStatus == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED ||
                    attendeeStatus == CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE) {

                Uri calendarUri = null;
                // The response uri is looked up only when there is text to store under it.
                if (responseText != null) {
                    calendarUri = CalendarUtils2.getCalendarUri(accountName, accountType);
                }

                Uri uri = CalendarSelectionActivity.addEventsToCalendar(
                        mContext.getContentResolver(), calId, access,
                        attendeeStatus, email, calendarUri, responseText);

                // A null uri means the batch failed or returned no results.
                if (uri != null) {
                    Logger.info("AddToCalendarTask", "Added event: %s", uri);

                    result = true;
                }
            } else {
                Logger.warn("AddToCalendarTask", "invalid atttendee status received: %d", attendeeStatus);
            }
        }
        return result;
    }

    /**
     * Handle the event added to the target calendar.
     *
     * @param success true if the add event succeeded, false otherwise
     */
    protected void handleResult(final Boolean success) {
        Logger.info("AddToCalendarTask", "onPostExecute: %b", success);

        if (success) {
            Logger.info("AddToCalendarTask", "add event was successful");

            if (callback != null) {
                // isInviteActionable receives the callback and this empty list. The update runs
                // only if the list is non-empty afterwards and the callback's cursor holds rows.
                ArrayList commands = new ArrayList<>();

                EventQuickResponseActivity.isInviteActionable(callback, commands);

                if (callback.eventsCursor != null &&
                        callback.eventsCursor.getCount() > 0 && !commands.isEmpty()) {
                    // All four arguments are passed as strings: the calendar id, the first
                    // command, the attendee status and the email.
                    new UpdateEventTask(mContext, accountName, accountType, responseText).
                            execute("" + callback.calendarId, "" + commands.get(0),
                                    "" + attendeeStatus, email);
                }
            }
        } else {
            Logger.warn("AddToCalendarTask", "add event failed");
        }
    }
}
