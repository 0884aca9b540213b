package com.garrobex.calendar.ics2;

import a.a.a.b.a.h;
import a.a.a.b.ab;
import a.a.a.b.af;
import a.a.a.b.ag;
import a.a.a.b.ak;
import a.a.a.b.al;
import a.a.a.b.b.m;
import a.a.a.b.b.q;
import a.a.a.b.b.r;
import a.a.a.b.b.s;
import a.a.a.b.c.aa;
import a.a.a.b.c.ac;
import a.a.a.b.c.ae;
import a.a.a.b.c.as;
import a.a.a.b.c.au;
import a.a.a.b.c.bd;
import a.a.a.b.c.k;
import a.a.a.b.c.o;
import a.a.a.b.c.p;
import a.a.a.b.c_2;
import a.a.a.b.g;
import a.a.a.b.n;
import a.a.a.b.y;

import android.content.ContentValues;
import android.provider.CalendarContract.Events;
import android.util.Pair;

import com.garrobex.common.utils.Logger;
import com.garrobex.common.utils.StringMap;
import com.garrobex.ical.ICalendar;
import com.garrobex.ics.CalendarFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.c.e;
import org.apache.commons.c.f;

public class ICSUtils
{
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    /**
     * Build a forwarded meeting, adding a SENT-BY to the ORGANIZER and adding the forwarded ATTENDEES.
     * @param icsToBeForward - the meeting to be forwarded
     * @param forwardedAttendees - a list of Pairs [displayName, email] of attendee information
     * @param userEmail - the user's email address, aka who is forwarding the meeting.
     * @return a forward meeting
     */
    public static c_2 buildForwardedMeeting(c_2 icsToBeForward, ArrayList<Pair<String, String>> forwardedAttendees, String userEmail)
    {
        if (icsToBeForward == null)
        {
            throw new IllegalArgumentException("param icsToBeForward must not be null");
        }
        if (forwardedAttendees == null)
        {
            throw new IllegalArgumentException("param forwardContacts must not be null");
        }
        if (forwardedAttendees.size() <= 0)
        {
            throw new IllegalArgumentException("param forwardContacts must contain some items");
        }
        if (f.jW(userEmail))
        {
            throw new IllegalArgumentException("param userEmail must not be null or empty");
        }
        c_2 forwardedInfo = CalendarFactory.create();
        forwardedInfo.aoC().b(ac.dZe);
        for(g component : (Iterable<g>) icsToBeForward.aoB())
        {
            if (component.getName() == "VEVENT")
            {
                af existingAttendees = new af();
                p dtStamp = null;
                af properties = component.aoC();
                // This loop only edits properties in place and records DTSTAMP and attendees. The
                // list itself is only touched after the loop ends.
                for(ab property : (Iterable<ab>) properties)
                {
                    String name = property.getName();
                    if (name == "ATTENDEE")
                    {
                        // Save aside all the existing attendees
                        existingAttendees.b(property);
                    }
                    else if (name == "ORGANIZER")
                    {
                        // update the SENTBY to be our user
                        try
                        {
                            y sentByParams = property.aoW();
                            // If the SENT-BY URI cannot be built, the error is only logged. The
                            // organizer is kept without it.
                            sentByParams.a(new s("mailto:" + userEmail));
                        }
                        catch(URISyntaxException use)
                        {
                            Logger.error("ICSUtils", use, "URISyntaxException trying to add new SentBy");
                        }
                    }
                    else if (name == "SUMMARY")
                    {
                        // Adds "Fw:" to the beginning of the summary
                        try
                        {
                            // Any failure is logged and the summary keeps its original value.
                            property.setValue("Fw: " + property.getValue());
                        }
                        catch(IOException ioe)
                        {
                            Logger.error("ICSUtils",ioe,"IOException trying to update summary.");
                        }
                        catch(ParseException pe)
                        {
                            Logger.error("ICSUtils",pe,"ParseException trying to update summary.");
                        }
                        catch( URISyntaxException use)
                        {
                            Logger.error("ICSUtils",use,"URISyntaxException trying to update summary.");
                        }
                    }
                    else if (name == "DTSTAMP")
                    {
                        // Save DTSTAMP so we can update the Created property
                        dtStamp = (p)property;
                    }
                }
                properties.b(as.dZv);

                // Set CREATED from the DtStamp if there is one
                if (dtStamp != null)
                {
                    try
                    {
                        // CREATED takes the DTSTAMP value. If that fails to parse, the event is
                        // left without CREATED.
                        properties.b(new k(dtStamp.getValue()));
                    }
                    catch(ParseException pe)
                    {
                        Logger.error("ICSUtils",pe,"ParseException attempting to set Created");
                    }
                }
                else
                {
                    properties.b(new k());
                }

                // RULE: If there are any existing attendees, put them back in the event.
                if (existingAttendees.size() > 0)
                {
                    for(ab attendee : (Iterable<ab>) existingAttendees)
                    {
                        properties.c(attendee);
                    }
                }
                // RULE: A forwarded meeting shall forward meeting to ALL people in the list
                if (forwardedAttendees.size() > 0)
                {
                    for(Pair<String, String> forwardContact : forwardedAttendees)
                    {
                        try
                        {
                            String displayName = forwardContact.first;
                            String email = forwardContact.second;
                            // Entries with a blank email are skipped without notice. A display
                            // name equal to the email, ignoring case, is not added.
                            if (!f.jW(email))
                            {
                                a.a.a.b.c.c attendee = new a.a.a.b.c.c("mailto:" + email);
                                y attendeeParams = attendee.aoW();
                                attendeeParams.a(q.dYq);
                                attendeeParams.a(m.dYb);
                                attendeeParams.a(r.dYt);
                                if (!f.jW(displayName))
                                {
                                    // Ignore the display name if it is exactly the same as email address
                                    // If not, then add to attendees and move on
                                    if (!email.equalsIgnoreCase(displayName)) {
                                        attendeeParams.a(new a.a.a.b.b.c(displayName));
                                    }
                                }
                                properties.b(attendee);
                            }
                        }
                        catch(URISyntaxException use)
                        {
                            Logger.error("ICSUtils", use, "URISyntaxException trying to add new Attendee");
                        }
                    }
                }
            }
            // Add the component to the forwarded calendar.
            forwardedInfo.aoB().c(component);
        }
        return forwardedInfo;
    }

    /**
     * Builds a forwarded calendar from exploded meeting keys rather than from an existing
     * calendar. The organizer's SENT-BY is set to userEmail. Throws IllegalArgumentException on
     * bad arguments and ParseException on unparseable dates or rules.
     */
    public static c_2 buildForwardedMeetingFromInfo(StringMap explodedMeetingInfo, String rawICS, ArrayList<Pair<String, String>> forwardedAttendees, String userEmail)
            throws ParseException {
        c_2 result = null;

        if (explodedMeetingInfo == null) {
            throw new IllegalArgumentException("param explodedMeetingInfo must not be null");
        }

        if (forwardedAttendees == null) {
            throw new IllegalArgumentException("param forwardedAttendees must not be null");
        }
        if (forwardedAttendees.size() == 0) {
            throw new IllegalArgumentException("param forwardedAttendees must contain at least 1 item");
        }
        if (f.jW(userEmail)) {
            throw new IllegalArgumentException("param userEmail must not be null or empty");
        }

        h vevent = createVEvent(explodedMeetingInfo, rawICS, forwardedAttendees, userEmail, true);
        if (vevent != null) {
            ICalendar iCalendar = new ICalendar();
            iCalendar.events.add(new Pair<Boolean, h>(false, vevent));
            if (!vevent.pe()) {
                ak tzProvider = al.aqq().aoL();
                // The timezone component is only added when both TIMEZONE and DTSTART are present.
                // DTSTART already parsed in createVEvent, so a failure here is rethrown like
                // there.
                if (explodedMeetingInfo.get("TIMEZONE") != null && explodedMeetingInfo.get("DTSTART") != null) {
                    long startTimeInUtc = 0l;
                    String timezone = explodedMeetingInfo.get("TIMEZONE");
                    try {
                        startTimeInUtc = dateFormat.parse(explodedMeetingInfo.get("DTSTART")).getTime();
                        // The zone definition is looked up for the event's start instant.
                        a.a.a.b.a.k vTimeZone = tzProvider.i(timezone, startTimeInUtc).aqp();
                        iCalendar.timezones.add(vTimeZone);
                    } catch (ParseException e) {
                        Logger.error("ICSUtils", e, "DtStart can't be parsed, check format");
                        throw e;
                    }
                }
            }
            result = iCalendar.build(false, false, true, false);
            result.aoC().b(ac.dZe);
        }
        return result;

    }

    private static h createVEvent(StringMap explodedMeetingInfo, String body, ArrayList<Pair<String, String>> forwardedAttendees, String userEmail, boolean setOrgSentBy) throws ParseException {
        h vevent = new h();
        getEventContentValuesAndBuildVEvent(explodedMeetingInfo, body, vevent, forwardedAttendees, userEmail, setOrgSentBy);
        return vevent;
    }

    public static ContentValues getEventContentValues(StringMap explodedMeetingInfo, String body) throws ParseException {
        return getEventContentValuesAndBuildVEvent(explodedMeetingInfo, body, null, null, null, false);
    }

    /**
     * Fills ContentValues from the exploded keys. When vevent is non-null, it also adds the
     * matching properties to it. Throws IllegalArgumentException on a null map. Throws
     * ParseException on an unparseable DTSTART, DTEND or RECURRENCE.
     */
    private static ContentValues getEventContentValuesAndBuildVEvent(StringMap explodedMeetingInfo, String body, h vevent, ArrayList<Pair<String, String>> forwardedAttendees, String userEmail, boolean setOrgSentBy) throws ParseException {
        if (explodedMeetingInfo == null) {
            throw new IllegalArgumentException("param explodedMeetingInfo must not be null");
        }

        // Dates are parsed as UTC
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        ContentValues values = new ContentValues();
        // Extract start and end times and set appropriate values
        long dtStart = -1l, dtEnd = 0l;
        ak tzProvider = al.aqq().aoL();
        String tzStr = explodedMeetingInfo.get("TIMEZONE");
        // A missing TIMEZONE falls back to the device default zone. That zone is then used for
        // every offset and zone lookup below.
        if (explodedMeetingInfo.get("TIMEZONE") == null) {
            Logger.warn("ICSUtils", "No timezone found in wbxml, this should not happen. Using default");
            tzStr = TimeZone.getDefault().getID();
        }
        values.put(Events.EVENT_TIMEZONE, tzStr);
        String startDateTime = explodedMeetingInfo.get("DTSTART");
        String endDateTime = explodedMeetingInfo.get("DTEND");
        boolean allday = "1".equals(explodedMeetingInfo.get("ALLDAY"));
        Logger.info("ICSUtils", "getEventContentValuesAndBuildVEvent: startDateTime: %s, endDateTime: %s, allday: %b"
                , (startDateTime == null ? "NULL" : startDateTime),
                (endDateTime == null ? "NULL" : endDateTime),
                allday);
        try {
            if (startDateTime != null) {
                dtStart = dateFormat.parse(startDateTime).getTime();
            } else {
                // This is a RuntimeException, so the ParseException handler below does not catch
                // it. It propagates to the caller.
                throw new RuntimeException("DtStart missing");
            }
            if (endDateTime != null) {
                dtEnd = dateFormat.parse(endDateTime).getTime();
            }

            // If it's 24 hours long and starts at midnight then it is an all day event
            if (!allday && dtEnd - dtStart == 86400000L) {
                if (dtStart % 86400000L == 0) {
                    // Midnight determined WITHOUT timezone offset
                    Logger.debug("ICSUtils", "getEventContentValuesAndBuildVEvent: 24h event with 12:00AM determined without TZ offset - Assuming AllDay");
                    allday = true;
                } else {
                    long startUtcTimeMillis = dtStart;

                    TimeZone eventTimeZone = TimeZone.getTimeZone(tzStr);
                    long localTimeOffset = eventTimeZone.getOffset(startUtcTimeMillis);
                    long localStartTimeInMillis = startUtcTimeMillis + localTimeOffset;

                    // Here 24h is 86400000 ms. A start of 18000000 in a zone with an offset of
                    // -18000000 gives a local start of 0, so it counts as all day. getOffset uses
                    // the offset in force at that instant, including DST.
                    if (localStartTimeInMillis % 86400000L == 0) {
                        Logger.debug("ICSUtils", "getEventContentValuesAndBuildVEvent: 24h event with 12:00AM determined WITH TZ offset - Assuming AllDay");
                        allday = true;
                    }
                }
            }
        } catch (ParseException e) {
            Logger.error("ICSUtils", e, "DtStart can't be parsed, check format.");
            throw e;
        }
        values.put(Events.ALL_DAY, allday ? 1 : 0);

        // The stored start becomes UTC millis plus the zone offset, i.e. local midnight written as
        // if it were UTC. For example, 18000000 (05:00 UTC) with an offset of -18000000 gives 0. A
        // start already on a UTC midnight is left unshifted.
        if (allday && (dtStart % 86400000L != 0)) {
            // Shift the start time by the event's timezone offset
            long startUtcTimeMillis = dtStart;

            TimeZone eventTimeZone = TimeZone.getTimeZone(tzStr);
            long localTimeOffset = eventTimeZone.getOffset(startUtcTimeMillis);
            long localStartTimeInMillis = startUtcTimeMillis + localTimeOffset;

            // Set start time
            dtStart = localStartTimeInMillis;
        }
        values.put(Events.DTSTART, dtStart);
        if (vevent != null) {
            a.a.a.b.c.q vEventDtStart;
            if (allday) {
                vEventDtStart = new a.a.a.b.c.q(new a.a.a.b.k(dtStart));
                vEventDtStart.eI(true);
            } else {
                vEventDtStart = new a.a.a.b.c.q(new n(dtStart));
                vEventDtStart.a(tzProvider.i(tzStr, dtStart));
            }
            vevent.aoC().b(vEventDtStart);
        }

        // Check to see if this is a recurring meeting
        if (explodedMeetingInfo.get("RECURRENCE") != null) {
            String rrule = explodedMeetingInfo.get("RECURRENCE");
            values.put(Events.RRULE, rrule);
            if (vevent != null) {
                try {
                    vevent.aoC().b(new a.a.a.b.c.ak(new ag(rrule)));
                } catch (ParseException e) {
                    Logger.error("ICSUtils", e, "Caught exception trying to set VEvent.RRule");
                    throw e;
                }
            }
        }

        if (endDateTime != null) {
            // The end is shifted the same way as the start, but with the offset at the end
            // instant. Across a DST change the two offsets can differ.
            if (allday && (dtEnd % 86400000L != 0)) {
                long endUtcTimeMillis = dtEnd;
                TimeZone eventTimeZone = TimeZone.getTimeZone(tzStr);
                long localTimeOffset = eventTimeZone.getOffset(endUtcTimeMillis);
                long localEndTimeInMillis = endUtcTimeMillis + localTimeOffset;

                // Set end time
                dtEnd = localEndTimeInMillis;
            }
        } else {
            // Default to one hour
            Logger.warn("ICSUtils", "No DtEnd found: defaulting to 1 hour");
            // A missing DTEND defaults to one hour (3600000 ms) after the possibly shifted start.
            // Until this point dtEnd is still 0.
            dtEnd = dtStart + 3600000L;
        }
        Logger.info("ICSUtils", "getEventContentValuesAndBuildVEvent: final dtstart: %d, dtend: %d, allday: %b", dtStart, dtEnd, allday);

        // Recurring events store DURATION instead of DTEND, as CalendarContract expects for events
        // with an RRULE. The duration comes from the final start and end values.
        if (values.get(Events.RRULE) != null) {
            a.a.a.b.p dur = new a.a.a.b.p(new Date(dtStart), new Date(dtEnd));
            // An all-day event whose start equals its end would otherwise get a zero duration.
            if (allday && (dtStart == dtEnd)) {
                Logger.info("ICSUtils", "Adjusting all day duration to one day");
                dur = new a.a.a.b.p("P1D");
            }
            values.put(Events.DURATION, dur.toString());
            if (vevent != null) {
                vevent.aoC().b(new a.a.a.b.c.s(dur));
            }
        } else {
            values.put(Events.DTEND, dtEnd);
            if (vevent != null) {
                o vEventDtEnd;
                if (allday) {
                    vEventDtEnd = new o(new a.a.a.b.k(dtEnd));
                    vEventDtEnd.eI(true);
                } else {
                    vEventDtEnd = new o(new n(dtEnd));
                    vEventDtEnd.a(tzProvider.i(tzStr, dtEnd));
                }
                vevent.aoC().b(vEventDtEnd);
            }
        }

        if (explodedMeetingInfo.get("TITLE") != null) {
            String title = explodedMeetingInfo.get("TITLE");
            values.put(Events.TITLE, title);
            if (vevent != null) {
                vevent.aoC().b(new  au(title));
            }
        }

        // Check to see if there's a location field
        if (explodedMeetingInfo.get("LOC") != null) {
            String location = explodedMeetingInfo.get("LOC");
            values.put(Events.EVENT_LOCATION, location);
            if (vevent != null) {
                vevent.aoC().b(new  aa(location));
            }
        }

        if (body != null) {
            values.put(Events.DESCRIPTION, body);
            if (vevent != null) {
                vevent.aoC().b(new  a.a.a.b.c.n(body));
            }
        }

        // Extract the busy status and set the event's availability
        if (explodedMeetingInfo.get("BUSYSTATUS") != null) {
            // A non-numeric BUSYSTATUS throws NumberFormatException out of this method.
            int busyStatus = Integer.parseInt(explodedMeetingInfo.get("BUSYSTATUS"));
            values.put(Events.AVAILABILITY, busyStatus);
        }

        if (explodedMeetingInfo.get("UID") != null) {
            String uid = explodedMeetingInfo.get("UID");
            values.put(Events.UID_2445, uid);
            if (vevent != null) {
                vevent.aoC().b(new bd(uid));
            }
            Logger.info("ICSUtils", "UID is specified as %s", explodedMeetingInfo.get("UID"));
        }
        if (explodedMeetingInfo.get("RECURRENCE_ID") != null) {
            try {
                // Unlike DTSTART, an unparseable RECURRENCE_ID is only logged. The event is built
                // without the original instance time.
                long originalInstanceTime = dateFormat.parse(explodedMeetingInfo.get("RECURRENCE_ID")).getTime();
                values.put(Events.ORIGINAL_INSTANCE_TIME, originalInstanceTime);
                if (vevent != null) {
                    vevent.aoC().b(new a.a.a.b.c.al(new a.a.a.b.k(originalInstanceTime)));
                }
                Logger.info("ICSUtils", "MEETING_RECURRENCE_ID == %s and is stored as ORIGINAL_INSTANCE_TIME=%d", explodedMeetingInfo.get("RECURRENCE_ID"), originalInstanceTime);
            } catch (ParseException e) {
                Logger.warn("ICSUtils", e, "Failed to parse recurrence id, skipping");
            }
        }

        if (explodedMeetingInfo.get("ORGMAIL") != null) {
            String organizerEmail = e.jV(explodedMeetingInfo.get("ORGMAIL"));
            String orgNameFromEmail = null;

            int begin, end;
            // "Name <addr>" is split at the last '<'. The name drops the one character before '<',
            // normally a space. The address drops the final character, which is taken to be '>'. A
            // value without '<' is used whole as the address, with no name.
            begin = organizerEmail.lastIndexOf("<");
            if (begin != -1) {
                end = organizerEmail.length();
                String emailOnly = organizerEmail.substring(begin + 1, end - 1);
                orgNameFromEmail = organizerEmail.substring(0, begin - 1);
                organizerEmail = emailOnly;
            }

            values.put(Events.ORGANIZER, organizerEmail);
            if (vevent != null) {
                // Locale.ROOT keeps the upper-casing of "mailto:" independent of the device
                // locale. URI.create throws the unchecked IllegalArgumentException on a malformed
                // address, not URISyntaxException.
                ae organizer = new ae(URI.create("mailto:".toUpperCase(Locale.ROOT) + organizerEmail));
                // The display name and SENT-BY are only added when a name was split off ORGMAIL. A
                // bare address gets neither.
                if (!f.jW(orgNameFromEmail)) {
                    organizer.aoW().a(new a.a.a.b.b.c(orgNameFromEmail));
                    if (setOrgSentBy) {
                        if (!f.jW(userEmail)) {
                            organizer.aoW().a(new s(URI.create("mailto:".toUpperCase(Locale.ROOT) + userEmail)));
                        } else {
                            Logger.warn("ICSUtils", "userEmail is empty: Unable to set SentBy correctly for the vevent Organizer");
                        }
                    }
                }

                vevent.aoC().b(organizer);
            }
        }

        // RULE: A forwarded meeting shall forward meeting to ALL people in the list
        if (forwardedAttendees != null) {
            for (Pair<String, String> forwardContact : forwardedAttendees) {
                String displayName = forwardContact.first;
                String email = forwardContact.second;
                if (!f.jW(email)) {
                    a.a.a.b.c.c attendee = new a.a.a.b.c.c(URI.create("mailto:".toUpperCase(Locale.ROOT) + email));
                    attendee.aoW().a(q.dYq);
                    attendee.aoW().a(m.dYb);
                    attendee.aoW().a(r.dYt);
                    if (!f.jW(displayName)) {
                        // Ignore the display name if it is exactly the same as email address
                        // If not, then add to attendees and move on
                        if (!email.equalsIgnoreCase(displayName)) {
                            attendee.aoW().a(new a.a.a.b.b.c(displayName));
                        }
                    }
                    // vevent is dereferenced without a check. Only createVEvent passes
                    // forwardedAttendees, and it always passes a vevent. getEventContentValues
                    // passes null for both.
                    vevent.aoC().b(attendee);
                }
            }
        }

        return values;
    }
}
