/*
 * Builds a calendar event, its attendee list, an alarm and, for invites, meeting history data from
 * a WBXML meeting's ICS-style property text, on a background thread. The constructor stores the
 * meeting fields, replacing null attendee lists with empty ones. doInBackground runs parseWbxml,
 * whose result LoadFileTask.onPostExecute passes to deliverResult. parseWbxml derives the method
 * from bit flags, and the method decides whether attendees come from the required and optional
 * lists or from the single replying attendee. It fills the inherited event, method and icsEvent
 * fields that deliverResult reads, while parseInfo is set to null and not filled by this task.
 */
package com.garrobex.calendar.load;

import android.content.ContentValues;
import android.content.Context;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Reminders;

import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.ics.MeetingHistoryData;
import com.garrobex.common.util.IcsPropertyMap;
import com.garrobex.common.util.Logger;
import com.garrobex.calendar.ics2.EventData;
import com.garrobex.calendar.ics2.ICSUtils;
import com.garrobex.calendar.ics2.IcsParser;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Async loader for a WBXML related files
 */
public class LoadWbxmlTask extends LoadFileTask {

    /**
     * The icsData to do the parsing on
     */
    private final String icsData;

    /**
     * The time zone id used when building the event
     */
    private final String timeZoneId;

    /**
     * Flags that show which method
     */
    private final long methodFlags;

    /**
     * For Reply type invites, this field defines the attendee of the meeting who is sending the reply
     */
    private final String attendeeEmail;

    /**
     * Required Attendees
     */
    private final List<String> requiredAttendees;

    /**
     * Optional Attendees
     */
    private final List<String> optionalAttendees;


    /**
     * The pattern requires millisecond digits and a literal trailing Z. A stamp in any other shape
     * throws ParseException in parseWbxml, leaving the alarm time at 0.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    static {
        // the trailing 'Z' marks the datestamp as UTC
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private final String ownerEmail;

    @Override
    protected Object doInBackground(Object[] params) {
        // The Void[] cast matches the array that start hands to execute.
        return parseWbxml((Void[]) params);
    }

    public static void start(Context context,
                             String icsData, String timeZoneId, long methodFlags, String attendeeEmail,
                             List<String> requiredAttendees, List<String> optionalAttendees,
                             String ownerEmail,
                             ParseListener listener) {
        new LoadWbxmlTask(context, icsData,
                timeZoneId, methodFlags, attendeeEmail,
                requiredAttendees, optionalAttendees,
                ownerEmail,
                listener
        ).execute(new Void[0]);
    }

    /**
     * Create a new loader for the given WBXML meeting data.
     */
    public LoadWbxmlTask(Context context,
                         String icsData, String timeZoneId, long methodFlags, String attendeeEmail,
                         List<String> requiredAttendees, List<String> optionalAttendees,
                         String ownerEmail,
                         ParseListener listener) {
        super(context, listener);
        this.icsData = icsData;
        this.timeZoneId = timeZoneId;
        this.methodFlags = methodFlags;
        this.attendeeEmail = attendeeEmail;
        // Null attendee lists become empty lists so the loops in parseWbxml can iterate without
        // checks.
        this.requiredAttendees = requiredAttendees != null ? requiredAttendees : new ArrayList<>();
        this.optionalAttendees = optionalAttendees != null ? optionalAttendees : new ArrayList<>();
        this.parseInfo = null;
        this.ownerEmail = ownerEmail;
    }

    protected IcsParser.ParseResult parseWbxml(Void... voids) {
        String timeZone = CalendarUtils2.getTimeZoneId(timeZoneId);
        IcsPropertyMap map = new IcsPropertyMap(icsData);

        ContentValues event;
        try {
            // Any exception while building the event values ends the task with PARSE_EXCEPTION,
            // and a null result ends it with EMPTY_ERROR, before any attendee or alarm is built.
            event = ICSUtils.getEventContentValues(map, timeZone);
        } catch (Exception pe) {
            Logger.logException("LoadWBXMLTask", pe, "Exception caught while building the Forward ICS");
            return IcsParser.ParseResult.PARSE_EXCEPTION;
        }

        if (event == null) {
            return IcsParser.ParseResult.EMPTY_ERROR;
        }

        List<ContentValues> attendees = new ArrayList<>();

        if (map.get("ORGMAIL") != null) {
            // ORGMAIL is HTML-unescaped first, so a value like Name &lt;addr&gt; becomes Name
            // <addr>.
            String organizerAddress = StringEscapeUtils.unescapeHtml4(map.get("ORGMAIL"));

            int i = organizerAddress.lastIndexOf('<');
            if (i != -1) {
                // Takes the text after the last '<' and drops the final character, so "Name
                // <addr>" yields "addr". A value with no '<' is used whole.
                organizerAddress = organizerAddress.substring(i + 1, organizerAddress.length() - 1);
            }

            ContentValues organizer = new ContentValues();
            organizer.put(CalendarContract.Attendees.ATTENDEE_EMAIL, organizerAddress);
            Logger.verbose("LoadWBXMLTask", "Adding organizer %s", organizerAddress);
            organizer.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ORGANIZER);
            organizer.put(Attendees.ATTENDEE_TYPE, Attendees.TYPE_REQUIRED);
            organizer.put(Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_STATUS_ACCEPTED);
            attendees.add(organizer);
        }

        // Flags are tested in this order and the first match wins, so a value with both the 0x1000
        // bit and a reply bit is a REQUEST. The reply mask is the union of 0x80000000000,
        // 0x100000000000 and 0x200000000000. With no matching bit, the method falls back to
        // REQUEST.
        if ((methodFlags & 0x1000) > 0) {
            method = "REQUEST";
        } else if ((methodFlags & 0x10000000) > 0) {
            method = "CANCEL";
        } else if ((methodFlags & 0x380000000000L) > 0) {
            method = "REPLY";
        } else {
            Logger.info("LoadWBXMLTask", "No method found for wbxml invite, defaulting to request");
            method = "REQUEST";
        }

        // Non-reply methods list every required attendee and then every optional one as invited. A
        // reply lists only the sender in attendeeEmail, with a status taken from the flags.
        if (!method.equalsIgnoreCase("REPLY")) {
            for (String requiredAttendee : requiredAttendees) {
                ContentValues required = new ContentValues();
                required.put(Attendees.ATTENDEE_EMAIL, requiredAttendee);
                Logger.verbose("LoadWBXMLTask", "Adding %s as a required attendee to the meeting", requiredAttendee);
                required.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ATTENDEE);
                required.put(Attendees.ATTENDEE_TYPE, Attendees.TYPE_REQUIRED);
                required.put(Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_STATUS_INVITED);
                attendees.add(required);
            }
            for (String optionalAttendee : optionalAttendees) {
                ContentValues optional = new ContentValues();
                optional.put(Attendees.ATTENDEE_EMAIL, optionalAttendee);
                Logger.verbose("LoadWBXMLTask", "Adding %s as an optional attendee to the meeting", optionalAttendee);
                optional.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ATTENDEE);
                optional.put(Attendees.ATTENDEE_TYPE, Attendees.TYPE_OPTIONAL);
                optional.put(Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_STATUS_INVITED);
                attendees.add(optional);
            }
        } else {
            ContentValues response = new ContentValues();
            response.put(Attendees.ATTENDEE_EMAIL, attendeeEmail);
            response.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ATTENDEE);
            response.put(Attendees.ATTENDEE_TYPE, Attendees.TYPE_REQUIRED);

            int responseStatus;
            // The accept bit is checked before the decline bit. A reply with neither, such as one
            // carrying only 0x200000000000, is stored as tentative.
            if ((methodFlags & 0x80000000000L) > 0) {
                responseStatus = Attendees.ATTENDEE_STATUS_ACCEPTED;
            } else if ((methodFlags & 0x100000000000L) > 0) {
                responseStatus = Attendees.ATTENDEE_STATUS_DECLINED;
            } else {
                responseStatus = Attendees.ATTENDEE_STATUS_TENTATIVE;
            }

            response.put(Attendees.ATTENDEE_STATUS, responseStatus);
            Logger.verbose("LoadWBXMLTask", "Adding attendee %s to the meeting with response %s", attendeeEmail, responseStatus);
            attendees.add(response);
        }

        //Create an alarm
        ContentValues alarm = new ContentValues();

        if (map.get("REMINDER") != null) {
            // REMINDER is divided by 60 with integer division before being stored as minutes, so
            // 900 gives 15 and 90 gives 1. With no reminder, -1 is stored.
            alarm.put(Reminders.MINUTES, (Integer.parseInt(map.get("REMINDER"))) / 60);
        } else {
            alarm.put(Reminders.MINUTES, -1);
        }

        // EventData wraps the three ContentValues; deliverResult later copies its attendee list
        // before handing it to the listener.
        this.event = new EventData(event, attendees, alarm);

        //The datestamp of the meeting info
        String dateStamp = map.get("DTSTAMP");

        if (method.equals("REQUEST") && this.event != null) {
            long alarmTime = 0;
            // A null or empty DTSTAMP, or one that fails to parse, leaves the alarm time at 0.
            if ((dateStamp != null) && (!dateStamp.isEmpty())) {
                try {
                    alarmTime = DATE_FORMAT.parse(dateStamp).getTime();
                } catch (ParseException e) {
                    Logger.logException("LoadWBXMLTask", e, "DTSTMP can't be parsed. Check format: %s", alarmTime);
                }
            } else {
                Logger.debug("LoadWBXMLTask", "meeting info does not contain a datestamp");
            }

            // The sequence number is passed as 0, and the parsed stamp is passed as the alert
            // time.
            icsEvent = MeetingHistoryData.fromInvite(mContext, this.event.eventValues, 0, alarmTime, ownerEmail);
        }
        // Every path that gets this far reports SUCCESS, including CANCEL and REPLY, for which
        // this method does not set icsEvent.
        return IcsParser.ParseResult.SUCCESS;
    }

}
