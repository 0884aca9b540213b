/*
 * Gathers two independent results, the parsed invitation and the account's calendar, and queries
 * the Calendar provider for stored events once both are in. loadIcs or loadWbxml starts the
 * invitation task and then the calendar task. Each task reports back through writeLoadedData or
 * onCalendarsLoaded, in either order when they run in the background. Both callbacks call
 * findStoredEvents, which does nothing until the invitation's UID and the calendar id are both
 * known, so the query runs when the later of the two arrives.
 */
package com.garrobex.calendar.ics;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.garrobex.calendar.MeetingProjections;
import com.garrobex.common.log.Logger;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Date;

import java.util.ArrayList;

/**
 * Loads a meeting invitation, from an ICS file or from the meeting info of a message, together
 * with the calendar of the account it was sent to, and finds the event of that calendar that the
 * invitation is about. The loading tasks write their results here.
 */
public class CalendarLoadCallback {
    private static final String LOG_TAG = "CalendarLoadCallback";

    private final Context context;
    private final String account;
    private final String accountType;
    private final boolean loadInBackground;
    private MeetingHistoryData history;
    private String uid;

    /** The events of the chosen calendar with the invitation's UID (MeetingProjections columns). */
    public Cursor eventsCursor;
    /** The invitation's attendees, the organizer first. */
    public Cursor attendeesCursor;
    public Cursor participantsCursor;
    public Cursor historyCursor;
    /** The calendar of the account the invitation was sent to; null while unknown. */
    public Long calendarId;
    /**
     * Holds the syncValue passed to onCalendarsLoaded.
     */
    public long accountId;
    public String method;
    /** Set once the invitation was found answerable and the answers were offered for it. */
    public boolean accepted;

    /**
     * @param loadInBackground true to load on background threads, false to load during the
     *                         load call itself
     */
    public CalendarLoadCallback(Context context, String account, String accountType, boolean loadInBackground) {
        this.context = context;
        this.account = account;
        this.accountType = accountType;
        this.loadInBackground = loadInBackground;
    }

    public void loadIcs(Uri uri) {
        IcsLoadDataTask task = new IcsLoadDataTask(this, context, account, uri.toString());
        // In the background the result arrives later; otherwise the task runs and delivers its
        // result on this thread before the calendar load starts.
        if (loadInBackground) {
            task.execute(uri);
        } else {
            task.onPostExecute(task.doInBackground(uri));
        }
        // Started after the invitation task, so in the synchronous case the invitation's result
        // has already been delivered when the calendar result comes in.
        loadCalendar();
    }

    /**
     * @param flags the message's meeting flags, which tell the method and the reply status
     */
    public void loadWbxml(String meetingInfo, ArrayList<String> toList, ArrayList<String> ccList,
                          String sender, String body, long flags) {
        // No URI string is given here, unlike loadIcs; the meeting info and body go to the task
        // through execute or doInBackground instead.
        MeetingInfoLoadDataTask task = new MeetingInfoLoadDataTask(this, context, account, null);
        task.setMethodFlags(flags);
        task.setAttendees(toList, ccList, sender);
        if (loadInBackground) {
            task.execute(meetingInfo, body);
        } else {
            task.onPostExecute(task.doInBackground(meetingInfo, body));
        }
        loadCalendar();
    }

    private void loadCalendar() {
        LoadCalendarDataTask task = new LoadCalendarDataTask(this, context);
        if (loadInBackground) {
            task.execute(account, accountType);
        } else {
            task.notifyResult(task.doInBackground(account, accountType));
        }
    }

    public void writeLoadedData(Cursor events, Cursor attendees, Cursor reminders, String method, Date stamp,
                                long sequence, Calendar calendar, MeetingHistoryData history) {
        this.method = method;
        this.history = history;
        this.attendeesCursor = attendees;
        // Only the first event's UID is taken. This cursor and the reminders are closed right
        // away, while the attendees cursor stays open in attendeesCursor.
        if (events != null) {
            if (events.moveToFirst()) {
                uid = events.getString(events.getColumnIndexOrThrow(CalendarContract.Events.UID_2445));
            }
            events.close();
        }
        if (reminders != null) {
            reminders.close();
        }
        // Runs the stored-event query if the calendar id is already known; otherwise
        // onCalendarsLoaded will run it.
        findStoredEvents();
    }

    public void onCalendarsLoaded(Long calendarId, long syncValue, String accountType) {
        // A null id keeps findStoredEvents from querying.
        this.calendarId = calendarId;
        this.accountId = syncValue;
        findStoredEvents();
    }

    public void markAccepted() {
        accepted = true;
    }

    public MeetingHistoryData getMeetingHistory() {
        return history;
    }

    private void findStoredEvents() {
        if (uid == null || calendarId == null) {
            return;
        }
        // A later call with both values known replaces the earlier result, so the old cursor is
        // closed first rather than dropped open.
        if (eventsCursor != null) {
            eventsCursor.close();
        }
        // Matches the invitation's UID within the chosen calendar only, so copies of the event in
        // other calendars are not returned. The query may return null, which the log line allows
        // for.
        eventsCursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                MeetingProjections.AttendeeProjection.EVENT_PROJECTION,
                CalendarContract.Events.UID_2445 + "=? AND " + CalendarContract.Events.CALENDAR_ID + "=?",
                new String[]{uid, String.valueOf(calendarId)}, null);
        Logger.debug(LOG_TAG, "events with the invitation's UID: %d", eventsCursor == null ? 0 : eventsCursor.getCount());
    }
}
