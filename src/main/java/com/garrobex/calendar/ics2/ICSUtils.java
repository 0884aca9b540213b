/*
 * Turns meeting data into iCalendar forwards and Android calendar rows, using ical4j. One path
 * edits an existing Calendar: each VEVENT gets SENT-BY on its organizer, an "Fw: " summary,
 * CONFIRMED status, a CREATED stamp, and the forwarded attendees in place of the old ones. The
 * other path starts from a StringMap of meeting fields: getEventContentValuesAndBuildVEvent fills
 * a ContentValues for the Events table and, when given a VEvent, the matching properties on it.
 * buildForwardedMeetingFromInfo wraps that VEvent in a REQUEST calendar, while
 * getEventContentValues asks for the row values alone.
 */
package com.garrobex.calendar.ics2;

import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.parameter.PartStat;
import net.fortuna.ical4j.model.parameter.Role;
import net.fortuna.ical4j.model.parameter.Rsvp;
import net.fortuna.ical4j.model.parameter.SentBy;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Method;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.Status;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Created;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStamp;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.ParameterList;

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

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class ICSUtils
{
    /**
     * Shared by every method here. The pattern quotes the Z, so a parsed string's zone comes from
     * the formatter's own time zone. getEventContentValuesAndBuildVEvent sets that zone to UTC
     * before parsing, and until it has run once, parsing uses the device default zone.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    /**
     * Build a forwarded meeting, adding a SENT-BY to the ORGANIZER and adding the forwarded ATTENDEES.
     * @param icsToBeForward - the meeting to be forwarded
     * @param forwardedAttendees - a list of Pairs [displayName, email] of attendee information
     * @param userEmail - the user's email address, aka who is forwarding the meeting.
     * @return a forward meeting
     */
    public static Calendar buildForwardedMeeting(Calendar icsToBeForward, ArrayList<Pair<String, String>> forwardedAttendees, String userEmail)
    {
        // These checks reject a null calendar, a null or empty attendee list, and a null or empty
        // user email with IllegalArgumentException before anything is built.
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
        if (StringUtils.isEmpty(userEmail))
        {
            throw new IllegalArgumentException("param userEmail must not be null or empty");
        }
        // A fresh calendar with METHOD:REQUEST receives every component of the input. The
        // components are the same objects, edited in place rather than copied.
        Calendar forwardedInfo = CalendarFactory.create();
        forwardedInfo.getProperties().add(Method.REQUEST);
        for(Component component : (Iterable<Component>) icsToBeForward.getComponents())
        {
            if (component.getName() == "VEVENT")
            {
                // Attendees are only collected during the scan and removed after it, so the
                // property list is not changed while it is being iterated.
                PropertyList existingAttendees = new PropertyList();
                // Stays null when the event has no DTSTAMP, which sends CREATED to the no-argument
                // constructor below.
                DtStamp dtStamp = null;
                PropertyList properties = component.getProperties();
                for(Property property : (Iterable<Property>) properties)
                {
                    String name = property.getName();
                    if (name == "ATTENDEE")
                    {
                        // Save aside all the existing attendees
                        existingAttendees.add(property);
                    }
                    else if (name == "ORGANIZER")
                    {
                        // update the SENTBY to be our user
                        try
                        {
                            ParameterList sentByParams = property.getParameters();
                            // The SENT-BY is appended to the organizer's existing parameters. A
                            // URISyntaxException is logged and the forward goes on without it.
                            sentByParams.add(new SentBy("mailto:" + userEmail));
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
                            // The prefix is added on each call, so forwarding an already forwarded
                            // event gives "Fw: Fw: ...". Any failure here is logged and the
                            // forward continues.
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
                        dtStamp = (DtStamp)property;
                    }
                }
                // Every STATUS is dropped and a single CONFIRMED is added. This runs after the
                // loop for the same reason as the attendee removal.
                properties.removeAll(properties.getProperties(Property.STATUS));
                properties.add(Status.VEVENT_CONFIRMED);

                // Set CREATED from the DtStamp if there is one
                if (dtStamp != null)
                {
                    try
                    {
                        // CREATED copies the DTSTAMP's string value. A ParseException is logged
                        // and leaves the event without CREATED.
                        properties.add(new Created(dtStamp.getValue()));
                    }
                    catch(ParseException pe)
                    {
                        Logger.error("ICSUtils",pe,"ParseException attempting to set Created");
                    }
                }
                else
                {
                    properties.add(new Created());
                }

                // RULE: If there are any existing attendees, take them out of the event.
                if (existingAttendees.size() > 0)
                {
                    for(Property attendee : (Iterable<Property>) existingAttendees)
                    {
                        // Every original attendee is removed, so the forwarded invite lists only
                        // the new recipients.
                        properties.remove(attendee);
                    }
                }
                // RULE: A forwarded meeting shall forward meeting to ALL people in the list
                if (forwardedAttendees.size() > 0)
                {
                    // Each pair holds the display name first and the email second. A pair with an
                    // empty email is skipped silently.
                    for(Pair<String, String> forwardContact : forwardedAttendees)
                    {
                        try
                        {
                            String displayName = forwardContact.first;
                            String email = forwardContact.second;
                            if (!StringUtils.isEmpty(email))
                            {
                                // Each new attendee is a required participant, awaiting a reply,
                                // with RSVP requested. A malformed address is logged and only that
                                // contact is skipped.
                                net.fortuna.ical4j.model.property.Attendee attendee = new net.fortuna.ical4j.model.property.Attendee("mailto:" + email);
                                ParameterList attendeeParams = attendee.getParameters();
                                attendeeParams.add(Role.REQ_PARTICIPANT);
                                attendeeParams.add(PartStat.NEEDS_ACTION);
                                attendeeParams.add(Rsvp.TRUE);
                                // The display name becomes CN only when present and different from
                                // the email, compared ignoring case.
                                if (!StringUtils.isEmpty(displayName))
                                {
                                    // Ignore the display name if it is exactly the same as email address
                                    // If not, then add to attendees and move on
                                    if (!email.equalsIgnoreCase(displayName)) {
                                        attendeeParams.add(new net.fortuna.ical4j.model.parameter.Cn(displayName));
                                    }
                                }
                                properties.add(attendee);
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
            forwardedInfo.getComponents().add(component);
        }
        return forwardedInfo;
    }

    /**
     * Builds a fresh forward from the exploded meeting fields instead of editing a parsed
     * calendar. createVEvent fills a VEvent with SENT-BY requested, and rawICS becomes its
     * DESCRIPTION. The VEvent is then wrapped in an ICalendar and built, with METHOD:REQUEST
     * added. Throws ParseException when a date or the recurrence rule cannot be parsed.
     */
    public static Calendar buildForwardedMeetingFromInfo(StringMap explodedMeetingInfo, String rawICS, ArrayList<Pair<String, String>> forwardedAttendees, String userEmail)
            throws ParseException {
        Calendar result = null;

        if (explodedMeetingInfo == null) {
            throw new IllegalArgumentException("param explodedMeetingInfo must not be null");
        }

        if (forwardedAttendees == null) {
            throw new IllegalArgumentException("param forwardedAttendees must not be null");
        }
        if (forwardedAttendees.size() == 0) {
            throw new IllegalArgumentException("param forwardedAttendees must contain at least 1 item");
        }
        if (StringUtils.isEmpty(userEmail)) {
            throw new IllegalArgumentException("param userEmail must not be null or empty");
        }

        // Passing true asks the builder to put SENT-BY on the organizer. The builder also sets the
        // shared formatter to UTC, which the parse below relies on.
        VEvent vevent = createVEvent(explodedMeetingInfo, rawICS, forwardedAttendees, userEmail, true);
        if (vevent != null) {
            ICalendar iCalendar = new ICalendar();
            iCalendar.events.add(new Pair<Boolean, VEvent>(false, vevent));
            // Only timed starts are DateTime; an all-day start is a plain ical4j Date, so all-day
            // forwards get no VTIMEZONE.
            if (vevent.getStartDate().getDate() instanceof DateTime) {
                TimeZoneRegistry tzProvider = TimeZoneRegistryFactory.getInstance().createRegistry();
                if (explodedMeetingInfo.get("TIMEZONE") != null && explodedMeetingInfo.get("DTSTART") != null) {
                    long startTimeInUtc = 0l;
                    String timezone = explodedMeetingInfo.get("TIMEZONE");
                    try {
                        // A failure here is logged and rethrown, so no calendar is returned.
                        startTimeInUtc = dateFormat.parse(explodedMeetingInfo.get("DTSTART")).getTime();
                        // The VTIMEZONE comes from ical4j's registry by the same id the builder
                        // used for the start and end TZIDs, so those references resolve inside the
                        // calendar.
                        net.fortuna.ical4j.model.component.VTimeZone vTimeZone = tzProvider.getTimeZone(timezone).getVTimeZone();
                        iCalendar.timezones.add(vTimeZone);
                    } catch (ParseException e) {
                        Logger.error("ICSUtils", e, "DtStart can't be parsed, check format");
                        throw e;
                    }
                }
            }
            result = iCalendar.build(false, false, true, false);
            // METHOD:REQUEST is added to the built calendar itself, after ICalendar has produced
            // it.
            result.getProperties().add(Method.REQUEST);
        }
        return result;

    }

    /**
     * Creates an empty VEvent and lets the shared builder fill it. The ContentValues it also
     * produces are discarded.
     */
    private static VEvent createVEvent(StringMap explodedMeetingInfo, String body, ArrayList<Pair<String, String>> forwardedAttendees, String userEmail, boolean setOrgSentBy) throws ParseException {
        VEvent vevent = new VEvent();
        getEventContentValuesAndBuildVEvent(explodedMeetingInfo, body, vevent, forwardedAttendees, userEmail, setOrgSentBy);
        return vevent;
    }

    /**
     * Row-only path. It passes no VEvent, attendees or user email, so none of the VEvent branches
     * run and SENT-BY is never requested.
     */
    public static ContentValues getEventContentValues(StringMap explodedMeetingInfo, String body) throws ParseException {
        return getEventContentValuesAndBuildVEvent(explodedMeetingInfo, body, null, null, null, false);
    }

    /**
     * Reads each known key once and writes it to the returned ContentValues and, when vevent is
     * not null, as the matching ical4j property. Dates become epoch milliseconds parsed in UTC. A
     * missing DTSTART throws RuntimeException. An unparsable DTSTART or DTEND, or a RECURRENCE
     * that fails while building a VEvent, rethrows ParseException. forwardedAttendees must be null
     * whenever vevent is null.
     */
    private static ContentValues getEventContentValuesAndBuildVEvent(StringMap explodedMeetingInfo, String body, VEvent vevent, ArrayList<Pair<String, String>> forwardedAttendees, String userEmail, boolean setOrgSentBy) throws ParseException {
        if (explodedMeetingInfo == null) {
            throw new IllegalArgumentException("param explodedMeetingInfo must not be null");
        }

        // Dates are parsed as UTC
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        ContentValues values = new ContentValues();
        // Extract start and end times and set appropriate values
        long dtStart = -1l, dtEnd = 0l;
        TimeZoneRegistry tzProvider = TimeZoneRegistryFactory.getInstance().createRegistry();
        String tzStr = explodedMeetingInfo.get("TIMEZONE");
        // tzStr falls back to the device's zone id. This id is used for every offset and TZID
        // below.
        if (explodedMeetingInfo.get("TIMEZONE") == null) {
            Logger.warn("ICSUtils", "No timezone found in wbxml, this should not happen. Using default");
            tzStr = TimeZone.getDefault().getID();
        }
        values.put(Events.EVENT_TIMEZONE, tzStr);
        String startDateTime = explodedMeetingInfo.get("DTSTART");
        String endDateTime = explodedMeetingInfo.get("DTEND");
        // Only the exact string "1" marks all-day. Any other value, or no value, starts as timed
        // and may still be promoted below.
        boolean allday = "1".equals(explodedMeetingInfo.get("ALLDAY"));
        Logger.info("ICSUtils", "getEventContentValuesAndBuildVEvent: startDateTime: %s, endDateTime: %s, allday: %b"
                , (startDateTime == null ? "NULL" : startDateTime),
                (endDateTime == null ? "NULL" : endDateTime),
                allday);
        try {
            if (startDateTime != null) {
                dtStart = dateFormat.parse(startDateTime).getTime();
            } else {
                // This exception is unchecked, so it passes the ParseException catch and reaches
                // the caller without being logged here.
                throw new RuntimeException("DtStart missing");
            }
            if (endDateTime != null) {
                dtEnd = dateFormat.parse(endDateTime).getTime();
            }

            // If it's 24 hours long and starts at midnight then it is an all day event
            if (!allday && dtEnd - dtStart == 86400000L) {
                // Example: dtStart 1,728,000,000 is 20 × 86,400,000, a UTC midnight, so the event
                // becomes all-day without looking at the zone.
                if (dtStart % 86400000L == 0) {
                    // Midnight determined WITHOUT timezone offset
                    Logger.debug("ICSUtils", "getEventContentValuesAndBuildVEvent: 24h event with 12:00AM determined without TZ offset - Assuming AllDay");
                    allday = true;
                } else {
                    long startUtcTimeMillis = dtStart;

                    TimeZone eventTimeZone = TimeZone.getTimeZone(tzStr);
                    // getOffset includes any daylight saving in effect at that instant. Example:
                    // offset −18,000,000 and dtStart 1,746,000,000 give 1,728,000,000, a local
                    // midnight, so allday is set.
                    long localTimeOffset = eventTimeZone.getOffset(startUtcTimeMillis);
                    long localStartTimeInMillis = startUtcTimeMillis + localTimeOffset;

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

        // All-day starts not already on a UTC midnight are moved by the zone offset, so local
        // midnight is stored as UTC-midnight millis. Example: offset +7,200,000 and dtStart
        // 1,720,800,000 give 1,728,000,000.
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
            net.fortuna.ical4j.model.property.DtStart vEventDtStart;
            if (allday) {
                // All-day VEvent starts use a date-only value marked UTC and carry no TZID. Timed
                // starts use a DateTime tied to the event zone from ical4j's registry.
                vEventDtStart = new net.fortuna.ical4j.model.property.DtStart(new net.fortuna.ical4j.model.Date(dtStart));
                vEventDtStart.setUtc(true);
            } else {
                vEventDtStart = new net.fortuna.ical4j.model.property.DtStart(new DateTime(dtStart));
                vEventDtStart.setTimeZone(tzProvider.getTimeZone(tzStr));
            }
            vevent.getProperties().add(vEventDtStart);
        }

        // Check to see if this is a recurring meeting
        if (explodedMeetingInfo.get("RECURRENCE") != null) {
            String rrule = explodedMeetingInfo.get("RECURRENCE");
            // The raw rule text is stored as received. For the VEvent it must parse as a Recur;
            // otherwise the ParseException is logged and rethrown.
            values.put(Events.RRULE, rrule);
            if (vevent != null) {
                try {
                    vevent.getProperties().add(new net.fortuna.ical4j.model.property.RRule(new Recur(rrule)));
                } catch (ParseException e) {
                    Logger.error("ICSUtils", e, "Caught exception trying to set VEvent.RRule");
                    throw e;
                }
            }
        }

        if (endDateTime != null) {
            // The end gets the same local-midnight shift as the start, using the offset at the end
            // instant, which can differ across a daylight saving change.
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
            // With no DTEND, the event lasts 3,600,000 ms from the possibly shifted start.
            dtEnd = dtStart + 3600000L;
        }
        Logger.info("ICSUtils", "getEventContentValuesAndBuildVEvent: final dtstart: %d, dtend: %d, allday: %b", dtStart, dtEnd, allday);

        // Recurring events get DURATION in place of DTEND, both in ContentValues and on the
        // VEvent. Non-recurring events get DTEND only.
        if (values.get(Events.RRULE) != null) {
            net.fortuna.ical4j.model.Dur dur = new net.fortuna.ical4j.model.Dur(new Date(dtStart), new Date(dtEnd));
            // A zero-length all-day span is forced to one day. Example: dtStart and dtEnd both
            // 1,728,000,000 give P1D.
            if (allday && (dtStart == dtEnd)) {
                Logger.info("ICSUtils", "Adjusting all day duration to one day");
                dur = new net.fortuna.ical4j.model.Dur("P1D");
            }
            // Stored as the Dur's iCalendar text form.
            values.put(Events.DURATION, dur.toString());
            if (vevent != null) {
                vevent.getProperties().add(new net.fortuna.ical4j.model.property.Duration(dur));
            }
        } else {
            values.put(Events.DTEND, dtEnd);
            if (vevent != null) {
                DtEnd vEventDtEnd;
                if (allday) {
                    // The end mirrors the start: date-only marked UTC when all-day, otherwise a
                    // DateTime in the event zone.
                    vEventDtEnd = new DtEnd(new net.fortuna.ical4j.model.Date(dtEnd));
                    vEventDtEnd.setUtc(true);
                } else {
                    vEventDtEnd = new DtEnd(new DateTime(dtEnd));
                    vEventDtEnd.setTimeZone(tzProvider.getTimeZone(tzStr));
                }
                vevent.getProperties().add(vEventDtEnd);
            }
        }

        if (explodedMeetingInfo.get("TITLE") != null) {
            String title = explodedMeetingInfo.get("TITLE");
            values.put(Events.TITLE, title);
            if (vevent != null) {
                vevent.getProperties().add(new Summary(title));
            }
        }

        // Check to see if there's a location field
        if (explodedMeetingInfo.get("LOC") != null) {
            String location = explodedMeetingInfo.get("LOC");
            values.put(Events.EVENT_LOCATION, location);
            if (vevent != null) {
                vevent.getProperties().add(new Location(location));
            }
        }

        if (body != null) {
            values.put(Events.DESCRIPTION, body);
            if (vevent != null) {
                vevent.getProperties().add(new  net.fortuna.ical4j.model.property.Description(body));
            }
        }

        // Extract the busy status and set the event's availability
        if (explodedMeetingInfo.get("BUSYSTATUS") != null) {
            // Must be numeric; otherwise Integer.parseInt throws NumberFormatException, which is
            // not caught here. The value is stored as availability as is and has no VEvent
            // counterpart.
            int busyStatus = Integer.parseInt(explodedMeetingInfo.get("BUSYSTATUS"));
            values.put(Events.AVAILABILITY, busyStatus);
        }

        if (explodedMeetingInfo.get("UID") != null) {
            String uid = explodedMeetingInfo.get("UID");
            values.put(Events.UID_2445, uid);
            if (vevent != null) {
                vevent.getProperties().add(new Uid(uid));
            }
            Logger.info("ICSUtils", "UID is specified as %s", explodedMeetingInfo.get("UID"));
        }
        if (explodedMeetingInfo.get("RECURRENCE_ID") != null) {
            try {
                // Parsed with the same UTC formatter as DTSTART but not shifted for all-day
                // events. A parse failure is only logged, and the event is kept without an
                // original instance time.
                long originalInstanceTime = dateFormat.parse(explodedMeetingInfo.get("RECURRENCE_ID")).getTime();
                values.put(Events.ORIGINAL_INSTANCE_TIME, originalInstanceTime);
                if (vevent != null) {
                    // Matches the start's form: date-only for all-day, a zone-bound DateTime
                    // otherwise.
                    if (allday) {
                        vevent.getProperties().add(new net.fortuna.ical4j.model.property.RecurrenceId(new net.fortuna.ical4j.model.Date(originalInstanceTime)));
                    } else {
                        net.fortuna.ical4j.model.property.RecurrenceId recurrenceId = new net.fortuna.ical4j.model.property.RecurrenceId(new DateTime(originalInstanceTime));
                        recurrenceId.setTimeZone(tzProvider.getTimeZone(tzStr));
                        vevent.getProperties().add(recurrenceId);
                    }
                }
                Logger.info("ICSUtils", "MEETING_RECURRENCE_ID == %s and is stored as ORIGINAL_INSTANCE_TIME=%d", explodedMeetingInfo.get("RECURRENCE_ID"), originalInstanceTime);
            } catch (ParseException e) {
                Logger.warn("ICSUtils", e, "Failed to parse recurrence id, skipping");
            }
        }

        if (explodedMeetingInfo.get("ORGMAIL") != null) {
            // HTML entities are decoded first, so an escaped angle bracket becomes usable for the
            // split below.
            String organizerEmail = StringEscapeUtils.unescapeHtml4(explodedMeetingInfo.get("ORGMAIL"));
            String orgNameFromEmail = null;

            int begin, end;
            // For a value shaped as name, space, "<", address, ">", the text between the last "<"
            // and the final character becomes the address. The text before the character preceding
            // "<" becomes the name. Example: "<" at index 6 of a 20-character string gives an
            // address of indices 7 to 18 and a name of 0 to 4. Without "<", the whole value is the
            // address.
            begin = organizerEmail.lastIndexOf("<");
            if (begin != -1) {
                end = organizerEmail.length();
                String emailOnly = organizerEmail.substring(begin + 1, end - 1);
                // A "<" at index 0 leaves no name.
                orgNameFromEmail = begin > 0 ? organizerEmail.substring(0, begin - 1) : null;
                organizerEmail = emailOnly;
            }

            values.put(Events.ORGANIZER, organizerEmail);
            if (vevent != null) {
                // The scheme is written as upper-case "MAILTO:". URI.create throws an unchecked
                // IllegalArgumentException on an invalid address.
                Organizer organizer = new Organizer(URI.create("mailto:".toUpperCase(Locale.ROOT) + organizerEmail));
                // CN and SENT-BY are added only when a display name was found. An organizer given
                // as a bare address never gets SENT-BY, even when setOrgSentBy is true.
                if (!StringUtils.isEmpty(orgNameFromEmail)) {
                    organizer.getParameters().add(new net.fortuna.ical4j.model.parameter.Cn(orgNameFromEmail));
                    if (setOrgSentBy) {
                        if (!StringUtils.isEmpty(userEmail)) {
                            organizer.getParameters().add(new SentBy(URI.create("mailto:".toUpperCase(Locale.ROOT) + userEmail)));
                        } else {
                            Logger.warn("ICSUtils", "userEmail is empty: Unable to set SentBy correctly for the vevent Organizer");
                        }
                    }
                }

                vevent.getProperties().add(organizer);
            }
        }

        // RULE: A forwarded meeting shall forward meeting to ALL people in the list
        if (forwardedAttendees != null) {
            for (Pair<String, String> forwardContact : forwardedAttendees) {
                String displayName = forwardContact.first;
                String email = forwardContact.second;
                if (!StringUtils.isEmpty(email)) {
                    net.fortuna.ical4j.model.property.Attendee attendee = new net.fortuna.ical4j.model.property.Attendee(URI.create("mailto:".toUpperCase(Locale.ROOT) + email));
                    attendee.getParameters().add(Role.REQ_PARTICIPANT);
                    attendee.getParameters().add(PartStat.NEEDS_ACTION);
                    attendee.getParameters().add(Rsvp.TRUE);
                    if (!StringUtils.isEmpty(displayName)) {
                        // Ignore the display name if it is exactly the same as email address
                        // If not, then add to attendees and move on
                        if (!email.equalsIgnoreCase(displayName)) {
                            attendee.getParameters().add(new net.fortuna.ical4j.model.parameter.Cn(displayName));
                        }
                    }
                    vevent.getProperties().add(attendee);
                }
            }
        }

        return values;
    }
}
