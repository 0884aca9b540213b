/*
 * Writes a user's response to a parsed invite into the device calendar. It takes four string
 * parameters: calendar id, event id, attendee status and attendee email. It validates them, then
 * takes the first event held by the shared IcsParser instance. It records the owner's status on
 * that event and points it at the calendar. It applies the event update, plus an optional
 * response-text extended property, as one content-provider batch. The task needs a prior invite
 * parse to have populated IcsParser, and it only logs the outcome.
 */
package com.garrobex.calendar.ics;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.common.util.Logger;
import com.garrobex.calendar.ics2.EventData;
import com.garrobex.calendar.ics2.IcsParser;
import com.garrobex.calendar2.SyncAdapterUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Task to handle insert/update of events when responding to an Invite
 */
public class UpdateEventTask extends AsyncTask<String, Void, Boolean> {
    private Context mContext;
    private final Uri eventUri;
    private final String responseText;

    public UpdateEventTask(Context context) {
        // With responseText null, this form never adds the response-text insert.
        this(context, null, null, null);
    }

    public UpdateEventTask(Context context, String accountId, String accountUri, String responseText) {
        this.mContext = context;
        this.eventUri = CalendarUtils2.buildExtendedPropertiesUri(accountId, accountUri);
        this.responseText = responseText;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return updateEvent(params);
    }

    /**
     * Each of the four parameters must be non-empty, and the first three must parse as long. Any
     * failure logs and returns false before the calendar is touched.
     */
    protected Boolean updateEvent(String... params) {
        Logger.info("UpdateEventTask", "doInBackground");

        Long calendarId;
        Long eventId;
        Long attendeeStatus;
        String attendeeEmail;

        if (params == null) {
            Logger.error("UpdateEventTask", "did not receive params");
            return false;
        } else if (params.length != 4) {
            Logger.error("UpdateEventTask", "wrong number of params received: %d, expected 4", params.length);
            return false;
        } else if (params[0] == null || params[0].length() == 0) {
            Logger.error("UpdateEventTask", "received null or empty calendarId");
            return false;
        }

        try {
            calendarId = Long.parseLong(params[0]);
        } catch (NumberFormatException nfe) {
            Logger.errorWithException("UpdateEventTask", nfe, "Did not receive a valid calendar Id: %s", params[0]);
            return false;
        }

        if (params[1] == null || params[1].length() == 0) {
            Logger.error("UpdateEventTask", "received null or empty eventId");
            return false;
        }

        try {
            eventId = Long.parseLong(params[1]);
        } catch (NumberFormatException nfe) {
            Logger.errorWithException("UpdateEventTask", nfe, "Did not receive a valid Event Id: %s", params[1]);
            return false;
        }

        if (params[2] == null || params[2].length() == 0) {
            Logger.error("UpdateEventTask", "received null or empty attendeeStatus");
            return false;
        }

        try {
            attendeeStatus = Long.parseLong(params[2]);
        } catch (NumberFormatException nfe) {
            Logger.errorWithException("UpdateEventTask", nfe, "Did not receive a valid attendeeStatus: %s", params[2]);
            return false;
        }

        if (params[3] == null || params[3].length() == 0) {
            Logger.error("UpdateEventTask", "received null or empty attendee email");
            return false;
        }

        attendeeEmail = params[3];

        // Only 1, 2 and 4 pass, the same values getAttendeeStatus in MeetingInfoLoadDataTask can
        // produce.
        if (attendeeStatus != 1L
                && attendeeStatus != 2L
                && attendeeStatus != 4L) {
            Logger.error("UpdateEventTask", "invalid atttendee status received: %d", attendeeStatus);
            return false;
        }

        // Only the first parsed event is used; any others in the list are ignored.
        List<EventData> eventDataList = IcsParser.getInstance().getEvents();
        if (eventDataList == null || eventDataList.isEmpty()) {
            Logger.error("UpdateEventTask", "We don't have any parsed events to work with");
            return false;
        }
        EventData eventData = eventDataList.get(0);
        if (eventData == null) {
            Logger.error("UpdateEventTask", "Event is not ready");
            return false;
        }

        if (eventData.attendeeValues == null) {
            Logger.error("UpdateEventTask", "Event has no attendees list");
            return false;
        }

        // Runs before the update operations are built, which read the same attendeeValues list.
        SyncAdapterUtils.addCalendarOwnerToAttendees(eventData.attendeeValues, attendeeStatus, attendeeEmail);

        // Set the calendar Id
        eventData.eventValues.put("calendar_id", calendarId);

        // Nulling either duration or dtend
        if (eventData.eventValues.containsKey("dtend")) {
            // Whichever of dtend and duration is not already a key is written as null, so the row
            // never carries both an end time and a duration. These edits change the shared
            // EventData's values.
            Logger.debug("UpdateEventTask", "inserting null duration to prevent conflict with DTEND");
            eventData.eventValues.put("duration", (String) null);
        } else {
            Logger.debug("UpdateEventTask", "inserting null DTEND to prevent conflict with DURATION");
            eventData.eventValues.put("dtend", (Long) null);
        }

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // ops is still empty here, so the size passed in is 0.
        ops.addAll(SyncAdapterUtils.buildEventUpdateOperations(mContext.getContentResolver(), eventData.eventValues, eventData.attendeeValues, eventData.alarmValues, eventId, null, ops.size()));

        // add response text
        if (eventUri != null && responseText != null) {
            // Added only when both the URI and the text exist, as an extended property tied to
            // eventId.
            ContentValues extVal = new ContentValues();
            extVal.put("event_id", eventId);
            extVal.put("name", "com.garrobex.calendar.RESPONSE_TEXT");
            extVal.put("value", responseText);

            ops.add(ContentProviderOperation
                    .newInsert(eventUri)
                    .withValues(extVal)
                    .build());
        }

        try {
            // All operations go in one batch; a result count different from the operation count is
            // treated as failure.
            ContentProviderResult[] results = mContext.getContentResolver().applyBatch("com.android.calendar", ops);

            // check that all the operations were applied
            if (results.length != ops.size()) {
                // Not all our ops were successful
                Logger.error("UpdateEventTask", "Not all of our operations were successfull");
                return false;
            }
        } catch (RemoteException | OperationApplicationException | SQLiteException e) {
            // Provider, batch and SQLite errors become false, with a description of the attempted
            // operations logged when one is available.
            Logger.errorWithException("UpdateEventTask", e, "Error while applying batch");

            String failedOps = CalendarUtils2.describeOperations(ops);
            if (failedOps != null) {
                Logger.warn("UpdateEventTask", "Failed ops: %s", failedOps);
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onUpdateResult(result);
    }

    protected void onUpdateResult(Boolean result) {
        // The result is only logged; nothing else is notified of success or failure.
        Logger.info("UpdateEventTask", "onPostExecute: %b", result);
        if (!result) {
            Logger.error("UpdateEventTask", "update event failed");
        }
    }
}
