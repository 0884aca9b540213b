/*
 * Builds a single calendar event from a meeting-info property string and an email body, for
 * invites that carry no ICS file. Callers construct the task, call setMethodFlags and
 * setAttendees, then execute it with the two strings. The background step validates them and maps
 * the properties to event values. It then adds the organizer and attendees, derives a reminder and
 * builds the three cursors. It publishes the event to the shared IcsParser instance and, for
 * REQUEST invites, loads meeting history using the DTSTAMP.
 */
package com.garrobex.calendar.ics;

import android.content.ContentValues;
import android.content.Context;

import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.common.util.IcsPropertyMap;
import com.garrobex.common.util.Logger;
import com.garrobex.calendar.ics2.EventData;
import com.garrobex.calendar.ics2.ICSUtils;
import com.garrobex.calendar.ics2.IcsParser;

import org.apache.commons.lang3.StringEscapeUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class MeetingInfoLoadDataTask extends LoadDataTaskBase<String, Void> {
    /**
     * One formatter shared by every instance. The 'Z' is matched as a literal character, so the
     * GMT zone set in the constructor is what makes parsed stamps UTC.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    String replyAttendee;
    ArrayList<String> requiredAttendees;
    ArrayList<String> optionalAttendees;
    long methodFlags;

    public MeetingInfoLoadDataTask(CalendarLoadCallback writer, Context context, String acctName, String id) {
        eventWriter = writer;
        mContext = context;
        accountName = acctName;
        meetingId = id;

        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Bits are tested in order and the first match wins. Flags with both 0x1000 and 0x10000000 set
     * give REQUEST. Any one of the three bits in 0x380000000000 gives REPLY. No match falls back
     * to REQUEST.
     */
    public void setMethodFlags(long flags) {
        methodFlags = flags;
        if ((methodFlags & 0x1000L) > 0) {
            method = "REQUEST";
        } else if ((methodFlags & 0x10000000L) > 0) {
            method = "CANCEL";
        } else if ((methodFlags & 0x380000000000L) > 0) {
            method = "REPLY";
        } else {
            Logger.info("MeetingInfoLoadDataTask", "No method found for wbxml invite, defaulting to request");
            method = "REQUEST";
        }
    }

    public void setAttendees(ArrayList<String> requiredAttendees, ArrayList<String> optionalAttendees, String replyAttendee) {
        // A null list becomes empty, so the attendee loops add nothing. For any method other than
        // REPLY this method must run before execution, because the loops read these fields
        // directly.
        this.requiredAttendees = (requiredAttendees == null) ? new ArrayList<String>() : requiredAttendees;
        this.optionalAttendees = (optionalAttendees == null) ? new ArrayList<String>() : optionalAttendees;
        this.replyAttendee = replyAttendee;
    }

    @Override
    protected IcsParser.ParseResult doInBackground(String... params) {
        return parseInvite(params);
    }

    /**
     * params[0] is the meeting-info text and params[1] the email body. A null array or a count
     * other than two gives PARSE_EXCEPTION. A null or empty meeting info gives EMPTY_ERROR, while
     * a null body is only logged and passed on to convertEmailBody.
     */
    protected IcsParser.ParseResult parseInvite(String... params) {
        if (params == null) {
            Logger.error("MeetingInfoLoadDataTask", "No parameters passed");
            return IcsParser.ParseResult.PARSE_EXCEPTION;
        } else if (params.length != 2) {
            Logger.error("MeetingInfoLoadDataTask", "Incorrect number or parameters passed, expected 2 got %d", params.length);
            return IcsParser.ParseResult.PARSE_EXCEPTION;
        }

        String fullMeetingInfo = params[0];
        if (fullMeetingInfo == null || fullMeetingInfo.isEmpty()) {
            Logger.error("MeetingInfoLoadDataTask", "Meeting Info is null or empty");
            return IcsParser.ParseResult.EMPTY_ERROR;
        }

        String emailBody = params[1];
        if (emailBody == null) {
            Logger.warn("MeetingInfoLoadDataTask", "Null parameter (email body)");
        }

        emailBody = CalendarUtils2.convertEmailBody(emailBody);
        // Send meetingInfo and data to the parser
        return buildEventData(fullMeetingInfo, emailBody);
    }

    protected IcsParser.ParseResult buildEventData(String fullMessage, String emailBody) {
        IcsPropertyMap properties = new IcsPropertyMap(fullMessage);

        // Parse properties thru the ICSUtils.
        ContentValues eventCV;
        try {
            // Any exception while mapping properties becomes PARSE_EXCEPTION, and a null result
            // becomes EMPTY_ERROR.
            eventCV = ICSUtils.getEventContentValues(properties, emailBody);

            if (eventCV == null) {
                return IcsParser.ParseResult.EMPTY_ERROR;
            }
        } catch (Exception ex) {
            Logger.errorWithException("MeetingInfoLoadDataTask", ex, "Exception caught while building the Forward ICS");
            return IcsParser.ParseResult.PARSE_EXCEPTION;
        }
        final String organizerName;
        String org = null;
        if (properties.get("ORGMAIL") != null) {
            // HTML entities are decoded first, so "Name &lt;addr&gt;" becomes "Name <addr>". The
            // substring then starts after the last '<' and drops the final character, giving
            // "addr". Text without '<' is used whole.
            org = StringEscapeUtils.unescapeHtml4(properties.get("ORGMAIL"));
            final int loc = org.lastIndexOf('<');
            if (loc != -1) {
                // keep only the address between the angle brackets
                org = org.substring(loc + 1, org.length() - 1);
            }
            organizerName = org;
        } else {
            organizerName = null;
        }

        ArrayList<ContentValues> attendees = new ArrayList<>();

        // Add the Organizer
        if (organizerName != null) {
            ContentValues organizer = new ContentValues();
            organizer.put("attendeeEmail", organizerName);
            Logger.verbose("MeetingInfoLoadDataTask", "Adding organizer %s", organizerName);
            // The organizer row gets relationship 2, type 1 and status 1, unlike the other
            // attendee rows built below.
            organizer.put("attendeeRelationship", 2);
            organizer.put("attendeeType", 1);
            organizer.put("attendeeStatus", 1);
            attendees.add(organizer);
        }


        // For non-REPLY methods, required attendees get type 1 and optional ones type 2, all with
        // status 3. For REPLY, only replyAttendee is added, with the status taken from the flags.
        if (method != "REPLY") {
            // Add the attendees to the ContentValues list
            for (String attendeeName : requiredAttendees) {
                ContentValues attendee = new ContentValues();
                attendee.put("attendeeEmail", attendeeName);
                Logger.verbose("MeetingInfoLoadDataTask", "Adding %s as a required attendee to the meeting", attendeeName);
                attendee.put("attendeeRelationship", 1);
                attendee.put("attendeeType", 1);
                attendee.put("attendeeStatus", 3);
                attendees.add(attendee);
            }

            for (String attendeeName : optionalAttendees) {
                ContentValues attendee = new ContentValues();
                attendee.put("attendeeEmail", attendeeName);
                Logger.verbose("MeetingInfoLoadDataTask", "Adding %s as an optional attendee to the meeting", attendeeName);
                attendee.put("attendeeRelationship", 1);
                attendee.put("attendeeType", 2);
                attendee.put("attendeeStatus", 3);
                attendees.add(attendee);
            }
        } else {
            ContentValues attendee = new ContentValues();
            attendee.put("attendeeEmail", replyAttendee);
            attendee.put("attendeeRelationship", 1);
            attendee.put("attendeeType", 1);
            attendee.put("attendeeStatus", getAttendeeStatus());
            Logger.verbose("MeetingInfoLoadDataTask", "Adding attendee %s to the meeting with response %s", replyAttendee, getAttendeeStatus());
            attendees.add(attendee);
        }

        // Get the reminder from the meeting info
        ContentValues reminders = new ContentValues();

        if (properties.get("REMINDER") != null) {
            // The property is divided by 60, so "900" yields 15 minutes; when the property is
            // absent the value is -1.
            reminders.put("minutes", Integer.parseInt(properties.get("REMINDER")) / 60);
        } else {
            reminders.put("minutes", -1);
        }

        // Get the DateStamp
        String dateStamp = null;

        if (properties.get("DTSTAMP") != null) {
            dateStamp = properties.get("DTSTAMP");
        }


        // The sequence is always 0 here, so in queryHistory any stored sequence of 0 or more fails
        // the newer-sequence test and the timestamps decide.
        sequenceNumber = 0;

        // Reset and create a new EventData Object containing everything we've parsed
        List<EventData> events = new ArrayList<>();
        EventData thisEvent = new EventData(eventCV, attendees, reminders);
        events.add(thisEvent);
        // Replaces any earlier events with this single-element list.
        parsedEvents = events;

        // Publishes the event and method on the shared parser instance; UpdateEventTask reads its
        // event list from that same instance.
        IcsParser instance = IcsParser.getInstance();
        instance.events = parsedEvents;
        instance.method = method;

        this.eventCursor = buildEventCursor(thisEvent);
        this.attendeeCursor = buildAttendeeCursor(thisEvent);
        this.reminderCursor = buildReminderCursor(thisEvent);


        // populate meeting history data
        if (method != null && method.equalsIgnoreCase("REQUEST")) {
            long timestamp = 0L;

            // check the timestamp
            if (dateStamp != null && !dateStamp.isEmpty()) {
                // A missing or unparseable DTSTAMP leaves the timestamp at 0.
                timestamp = parseDateStamp(dateStamp);
            } else {
                Logger.debug("MeetingInfoLoadDataTask", "meeting info does not contain a datestamp");
            }

            loadHistory(thisEvent, sequenceNumber, timestamp);
        }

        if (this.eventCursor == null || this.attendeeCursor == null || this.reminderCursor == null) {
            return IcsParser.ParseResult.PARSE_EXCEPTION;
        } else {
            return IcsParser.ParseResult.SUCCESS;
        }
    }

    /**
     * Returns milliseconds since the epoch, or 0 when the string is empty or fails to parse; parse
     * errors are logged, not thrown.
     */
    private long parseDateStamp(final String dateStampStr) {
        long timestamp = 0;

        if (dateStampStr != null && !dateStampStr.isEmpty()) {
            try {
                Date dateObj = dateFormat.parse(dateStampStr);
                timestamp = dateObj.getTime();
            } catch (ParseException pe) {
                Logger.errorWithException("MeetingInfoLoadDataTask", pe, "DTSTMP can't be parsed. Check format: %s", dateStampStr);
            }
        } else {
            Logger.error("MeetingInfoLoadDataTask", "null or empty datestamp string");
        }

        return timestamp;
    }


    /**
     * The two tested bits, 0x80000000000 and 0x100000000000, lie inside the REPLY mask
     * 0x380000000000. Only the mask's remaining bit, 0x200000000000, reaches the fallback status
     * 4. The first set bit wins.
     */
    private int getAttendeeStatus() {
        if ((methodFlags & 0x80000000000L) > 0) {
            return 1;
        } else if ((methodFlags & 0x100000000000L) > 0) {
            return 2;
        } else {
            return 4;
        }
    }
}
