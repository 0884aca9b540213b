package com.garrobex.calendar.load;

import net.fortuna.ical4j.model.Calendar;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.garrobex.calendar.R;
import com.garrobex.calendar.ics.MeetingHistoryData;
import com.garrobex.common.util.Logger;
import com.garrobex.calendar.ics2.EventData;
import com.garrobex.calendar.ics2.IcsParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses return an IcsParser.ParseResult from doInBackground, and onPostExecute passes it to
 * deliverResult on the main thread.
 */
public abstract class LoadFileTask extends AsyncTask {

    /**
     * A listener interface for loading calendar file events
     */
    public interface ParseListener {

        void onFileLoaded(final Context context, final String method,
                          final ContentValues event, final ArrayList<ContentValues> attendees,
                          final ContentValues alarm, final MeetingHistoryData icsData, final Calendar parseInfo);

    }

    /**
     * The context that is required to do work
     */
    protected final Context mContext;

    /**
     * The resulting event data
     */
    protected EventData event;

    /**
     * The resulting ICS related event data
     */
    protected MeetingHistoryData icsEvent;

    /**
     * The resulting ICS method
     */
    protected String method;

    /**
     * The parsed calendar info
     */
    protected Calendar parseInfo;

    private final ParseListener listener;

    /**
     * The background result must be an IcsParser.ParseResult, or this cast throws.
     */
    protected void onPostExecute(Object result) {
        deliverResult((IcsParser.ParseResult) result);
    }

    /**
     * Creates a task that reports its result to the given listener.
     */
    public LoadFileTask(Context context, ParseListener listener) {
        mContext = context;
        this.listener = listener;
    }

    /**
     * If success, it delivers the current result to the listener, otherwise, it displays an error message.
     * Subclasses are expected to fill in all the members if success, and return the error type if failure
     */
    protected void deliverResult(final IcsParser.ParseResult result) {
        // A null listener takes the else branch, so the failure toast shows and the activity backs
        // out even after a successful parse.
        if (result == IcsParser.ParseResult.SUCCESS && listener != null) {
            // Deliver the result to the listener.

            List<ContentValues> oldValues = event.attendeeValues;
            // The listener always gets its own attendee list and never null. A null list becomes
            // an empty one.
            final ArrayList<ContentValues> newValues = oldValues == null ? new ArrayList<ContentValues>() : new ArrayList<>(oldValues);
            listener.onFileLoaded(mContext, method,
                    event.eventValues, newValues, event.alarmValues,
                    icsEvent, parseInfo);
        } else {
            Toast.makeText(mContext, R.string.view_event_fragment_file_read_failed, Toast.LENGTH_SHORT).show();
            Logger.error("LoadFileTask", "failure parsing file, the result was: %s", result);
            // Only an Activity context is backed out of the screen. Any other context only sees
            // the toast.
            if (mContext instanceof Activity) {
                ((Activity) mContext).onBackPressed();
            }
        }
    }

}
