/*
 * Loads a calendar invitation from a single content Uri on a background thread. doInBackground
 * checks the argument and opens the stream through the ContentResolver. parseStream then runs
 * IcsParser over that stream. After a successful parse, the parser's method, alarm trigger,
 * sequence number, calendar and events are stored in fields inherited from LoadDataTaskBase, and
 * cursors are built from the first event. The returned ParseResult reports the outcome, and every
 * failure before parsing is reported as IO_EXCEPTION.
 */
package com.garrobex.calendar.ics;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.garrobex.common.util.Logger;
import com.garrobex.calendar.ics2.IcsParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class IcsLoadDataTask extends LoadDataTaskBase<Uri, Void> {

    private static final String LOGTAG = "ICSLoadDataTask";

    public IcsLoadDataTask(CalendarLoadCallback eventWriter, Context context, String accountName, String meetingId) {
        this.eventWriter = eventWriter;
        mContext = context;
        this.accountName = accountName;
        this.meetingId = meetingId;
    }

    @Override
    protected IcsParser.ParseResult doInBackground(Uri... uri) {
        Logger.info(LOGTAG, "doInBackground");
        // IO_EXCEPTION is the default, so it is also the result when opening the stream throws
        // either exception below.
        IcsParser.ParseResult result = IcsParser.ParseResult.IO_EXCEPTION;
        if (uri != null) {
            if (uri.length == 1) {
                if (uri[0] != null) {
                    ContentResolver res = mContext.getContentResolver();
                    // Try-with-resources closes the stream once parsing ends. If openInputStream
                    // returns null, no close is attempted and parseStream reports IO_EXCEPTION.
                    // FileNotFoundException has to be caught before IOException because it is a
                    // subclass of it.
                    try (InputStream is = res.openInputStream(uri[0])) {
                        result = parseStream(is);
                    } catch (FileNotFoundException fnf) {
                        Logger.exception(LOGTAG, fnf, "Could not find the data file: %s", uri[0]);
                    } catch (IOException ioe) {
                        Logger.exception(LOGTAG, ioe, "Could not open data file: %s", uri[0]);
                    }
                } else {
                    Logger.error(LOGTAG, "null uri received: %d", uri.length);
                    result = IcsParser.ParseResult.IO_EXCEPTION;
                }
            } else {
                Logger.error(LOGTAG, "wrong number of uris received: %d, expected 1", uri.length);
                result = IcsParser.ParseResult.IO_EXCEPTION;
            }
        } else {
            Logger.error(LOGTAG, "did not receive any uris");
            result = IcsParser.ParseResult.IO_EXCEPTION;
        }
        return result;
    }

    protected IcsParser.ParseResult parseStream(InputStream stream) {
        IcsParser.ParseResult result = IcsParser.ParseResult.IO_EXCEPTION;

        if (stream != null) {
            IcsParser parser = IcsParser.getInstance();
            parser.initialize();

            // Elapsed parse time in milliseconds, used only for the log line below.
            long time = System.currentTimeMillis();
            result = parser.parse(stream);
            Logger.info(LOGTAG, "parse time was: %d", System.currentTimeMillis() - time);

            if (result != IcsParser.ParseResult.SUCCESS) {
                Logger.error(LOGTAG, "parse failed");
            } else {
                method = parser.getMethod();
                recordSet = parser.getAlarmTrigger();
                sequenceNumber = parser.getSequenceNumber();
                syncState = parser.getCalendar();
                parsedEvents = parser.getEvents();

                // A parse can succeed yet yield no events, and that case is reported as
                // NO_EVENTS_ERROR instead of SUCCESS.
                if (parsedEvents == null || parsedEvents.size() == 0) {
                    Logger.error(LOGTAG, "Could not get any AndroidEvents from the parser");
                    result = IcsParser.ParseResult.NO_EVENTS_ERROR;
                } else {
                    // Only the first parsed event feeds the three cursors and the history lookup;
                    // any further events stay in parsedEvents.
                    eventCursor = buildEventCursor(parsedEvents.get(0));
                    attendeeCursor = buildAttendeeCursor(parsedEvents.get(0));
                    reminderCursor = buildReminderCursor(parsedEvents.get(0));

                    // History is loaded only when METHOD is REQUEST, compared case-insensitively.
                    // startTime stays 0 when no alarm trigger was parsed.
                    if (method != null && method.equalsIgnoreCase("REQUEST")) {
                        long startTime = 0;

                        if (recordSet != null) {
                            startTime = recordSet.getTime();
                        }

                        loadHistory(parsedEvents.get(0), sequenceNumber, startTime);
                    }

                    // SUCCESS needs all three cursors, so a null from any one builder turns the
                    // result into PARSE_EXCEPTION.
                    if (eventCursor != null && attendeeCursor != null && reminderCursor != null) {
                        result = IcsParser.ParseResult.SUCCESS;
                    } else {
                        result = IcsParser.ParseResult.PARSE_EXCEPTION;
                    }
                }
            }
        } else {
            Logger.debug(LOGTAG, "input stream null");
            result = IcsParser.ParseResult.IO_EXCEPTION;
        }

        return result;
    }
}
