/*
 * Loads a calendar file from a content URI on a background thread and parses it with the IcsParser
 * from getInstance. start builds the task and executes it, and doInBackground runs parseIcs.
 * LoadFileTask.onPostExecute then passes the returned ParseResult to deliverResult on the main
 * thread. On success parseIcs fills the inherited parseInfo, method and event fields, plus
 * icsEvent for REQUEST invites, and deliverResult hands all of them to the listener.
 */
package com.garrobex.calendar.load;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import com.garrobex.calendar.ics.MeetingHistoryData;
import com.garrobex.common.util.Logger;
import com.garrobex.calendar.ics2.EventData;
import com.garrobex.calendar.ics2.IcsParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

/**
 * Async loader for a ICS related files
 */
public class LoadIcsTask extends LoadFileTask {


    /**
     * The file
     */
    private final Uri uri;

    private final String ownerEmail;

    /**
     * The cast holds because start passes a Void[] as the argument array to execute.
     */
    protected Object doInBackground(Object[] params) {
        return parseIcs((Void[]) params);
    }

    public static void start(Context context,
                             Uri uri, String attendeeEmail,
                             LoadFileTask.ParseListener listener) {
        new LoadIcsTask(context, uri, attendeeEmail, listener).execute(new Void[0]);
    }

    /**
     * Create a new loader for the given ICS file.
     */
    public LoadIcsTask(Context context,
                       Uri uri, String attendeeEmail,
                       ParseListener listener) {
        super(context, listener);
        this.uri = uri;
        this.ownerEmail = attendeeEmail;
    }

    /**
     * Every failure path returns a non-SUCCESS result, which makes deliverResult show a toast and,
     * for an Activity context, go back.
     */
    protected IcsParser.ParseResult parseIcs(Void... voids) {
        IcsParser.ParseResult result;

        final String logTag = "LoadICSTask";

        if (uri == null) {
            Logger.error(logTag, "null uri received");
            result = IcsParser.ParseResult.IO_EXCEPTION;
        } else {
            IcsParser parser = IcsParser.getInstance();
            parser.initialize();

            ContentResolver resolver = mContext.getContentResolver();

            // Try-with-resources closes the stream on every path. A missing or unreadable file
            // returns IO_EXCEPTION at once without touching the result fields.
            try (InputStream stream = resolver.openInputStream(uri)) {

                long parseStart = SystemClock.uptimeMillis();
                result = parser.parse(stream);
                long parseEnd = SystemClock.uptimeMillis();
                Logger.verbose(logTag, "parse time was: %d", parseEnd - parseStart);
            } catch (FileNotFoundException e) {
                Logger.logException(logTag, e, "Could not find the data file: %s", uri);
                return IcsParser.ParseResult.IO_EXCEPTION;
            } catch (IOException e) {
                Logger.logException(logTag, e, "Could not open the data file: %s", uri);
                return IcsParser.ParseResult.IO_EXCEPTION;
            }

            if (result != IcsParser.ParseResult.SUCCESS) {
                Logger.error(logTag, "parse failed with %s", result);
            } else {
                parseInfo = parser.getCalendar();
                method = parser.getMethod();

                List<EventData> eventData = parser.getEvents();

                // Only the first parsed event is kept. A null or empty event list turns a
                // successful parse into NO_EVENTS_ERROR, so deliverResult never reads an unset
                // event.
                if (eventData != null && !eventData.isEmpty()) {
                    event = parser.getEvents().get(0);
                    // If necessary build ICS specific/only metadata
                    if (method.equalsIgnoreCase("REQUEST")) {
                        if (event != null) {
                            Date dateTime = parser.getAlarmTrigger();
                            // With no alarm trigger, the alert time passed on is 0.
                            long alertTime = dateTime != null ? dateTime.getTime() : 0;
                            long seqNum = parser.getSequenceNumber();
                            // icsEvent is built only when the method is REQUEST, compared
                            // case-insensitively; for other methods this method leaves it as it
                            // was.
                            icsEvent = MeetingHistoryData.fromInvite(mContext, event.eventValues, seqNum, alertTime, ownerEmail);
                        }
                    }
                    result = IcsParser.ParseResult.SUCCESS;
                } else {
                    Logger.error(logTag, "Could not get any AndroidEvents from the parser");
                    result = IcsParser.ParseResult.NO_EVENTS_ERROR;
                }
            }
        }

        return result;
    }

}
