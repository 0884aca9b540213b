/*
 * Base background task for loading a calendar invite: a subclass's background step parses the
 * invite into EventData, fills parsedEvents, the event, attendee and reminder cursors, method,
 * sequenceNumber and optionally historyData, and returns a ParseResult. On the UI thread,
 * onPostExecute passes those fields to eventWriter only when the result is SUCCESS. The cursor
 * builders turn an EventData's ContentValues into in-memory MatrixCursors, and loadHistory looks
 * up earlier invites for the same UID. eventWriter and mContext must be set before the task runs.
 */
package com.garrobex.calendar.ics;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Date;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;

import com.garrobex.calendar.MeetingProjections;
import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.common.util.Logger;
import com.garrobex.calendar.ics2.EventData;
import com.garrobex.calendar.ics2.IcsParser;

import java.util.List;

public abstract class LoadDataTaskBase<Params, Progress> extends AsyncTask<Params, Progress, IcsParser.ParseResult> {
    protected CalendarLoadCallback eventWriter;
    protected MeetingHistoryData historyData;
    protected String meetingId;
    protected String accountName;
    protected String method;
    protected List<EventData> parsedEvents;
    protected Cursor eventCursor;
    protected Cursor attendeeCursor;
    protected Cursor reminderCursor;
    protected Calendar syncState;
    protected Date recordSet;
    protected long sequenceNumber;
    protected Context mContext;

    /**
     * Puts every key of cv into one new row by column name, so columns absent from cv stay null. A
     * null or empty cv adds no row, which leaves the cursor empty rather than holding a blank row.
     */
    protected void addRow(MatrixCursor matrixCursor, ContentValues cv) {
        if (cv != null && cv.size() > 0) {
            MatrixCursor.RowBuilder rb = matrixCursor.newRow();
            for (String key : cv.keySet()) {
                Logger.verbose("LoadDataTaskBase", "adding to event cursor: %s", key);
                rb.add(key, cv.get(key));
            }
        }
    }

    /**
     * The result holds at most one row, built from td.eventValues.
     */
    protected Cursor buildEventCursor(EventData td) {
        final MatrixCursor matrixCursor = new MatrixCursor(MeetingProjections.AttendeeProjection.EVENT_PROJECTION);
        addRow(matrixCursor, td.eventValues);
        return matrixCursor;
    }

    /**
     * The result has one row per non-empty attendee entry, in list order. A null attendee list is
     * logged and yields an empty cursor, never null.
     */
    protected Cursor buildAttendeeCursor(EventData td) {
        final MatrixCursor matrixCursor = new MatrixCursor(MeetingProjections.AttendeeProjection.ATTENDEE_PROJECTION);
        List<ContentValues> attendeeCVs = td.attendeeValues;
        if (attendeeCVs == null) {
            Logger.error("LoadDataTaskBase", "attendeeCVs is null");
        } else {
            for (int i = 0; i < attendeeCVs.size(); i++) {
                ContentValues cv = attendeeCVs.get(i);
                addRow(matrixCursor, cv);
            }
        }
        return matrixCursor;
    }

    /**
     * At most one reminder row, built from the single alarmValues set.
     */
    protected Cursor buildReminderCursor(EventData td) {
        final MatrixCursor matrixCursor = new MatrixCursor(MeetingProjections.AttendeeProjection.REMINDER_PROJECTION);
        addRow(matrixCursor, td.alarmValues);
        return matrixCursor;
    }

    @Override
    protected void onPostExecute(IcsParser.ParseResult parseResult) {
        Logger.info("LoadDataTaskBase", "onPostExecute: %s", parseResult);
        // Any other result, such as EMPTY_ERROR or PARSE_EXCEPTION, delivers nothing to
        // eventWriter.
        if (parseResult == IcsParser.ParseResult.SUCCESS) {
            eventWriter.writeLoadedData(eventCursor, attendeeCursor, reminderCursor, method, recordSet,
                    sequenceNumber, syncState, historyData);
        }
    }

    public List<EventData> getEvents() {
        // Null until a subclass assigns parsedEvents during parsing.
        return parsedEvents;
    }

    protected void loadHistory(EventData eventData, long eventSequence, long rawStamp) {
        // A fresh object each call, so an early return from queryHistory leaves every flag false
        // and both strings empty.
        historyData = new MeetingHistoryData(); // default empty object, filled in by the query below

        String uid = null, recurrenceId = null;
        // uid and recurrenceId stay null when the event or its keys are missing. A null uid makes
        // queryHistory return without querying.
        if (eventData != null) {
            final ContentValues eventValues = eventData.eventValues;
            if (eventValues != null) {
                if (eventValues.containsKey("uid2445"))
                    uid = eventValues.getAsString("uid2445");
                if (eventValues.containsKey("originalInstanceTime"))
                    recurrenceId = eventValues.getAsString("originalInstanceTime");
            }
        }

        // Runs before the lookup and regardless of whether a UID was found.
        CalendarUtils2.prepareMeetingHistory(mContext, accountName, meetingId);
        // The boolean result is ignored; callers see only the fields of historyData.
        historyData.queryHistory(mContext, accountName, uid, recurrenceId, eventSequence, rawStamp);
    }
}
