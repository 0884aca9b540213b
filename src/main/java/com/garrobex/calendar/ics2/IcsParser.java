/*
 * Parses iCalendar text with ical4j into a Calendar and extracts what a calendar sync needs,
 * keeping the results in one shared parser instance. parse() first resets every field, then builds
 * the Calendar and runs three population steps: the calendar METHOD, the events, and a log of the
 * VTIMEZONE components. The event step treats the first VEVENT as the main event. It copies that
 * event's fields into private state and adds one EventData per VEVENT to events, with the main
 * event first. Results stay valid only until the next parse() call, which clears them.
 */
package com.garrobex.calendar.ics2;

import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.property.Method;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Sequence;
import net.fortuna.ical4j.model.property.Status;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Parameter;

import android.content.ContentValues;
import android.util.Log;

import com.garrobex.calendar2.DateParser;
import com.garrobex.calendar2.SyncAdapterUtils;
import com.garrobex.calendar2.TimeZoneUtils;
import com.garrobex.common.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * Singleton class to parse an input stream and populate a list of EventData.
 * Do the following to use this class:
 *
 * <ol>
 * <li> First, call IcsParser.getInstance() to get the single instance of this class to use.
 * <li> Next, pass the ICS text to parse() in an input stream.
 * <li> Next, if parse() returns ParseResult.SUCCESS, call methods (getters) to extract the parsed
 * data from the following members
 * <ul>
 * <li> method
 * <li> alarmTrigger
 * <li> sequenceNumber
 * <li> events
 * <li> calendar
 * </ul>
 * </ol>
 */
public final class IcsParser {
    /**
     * Created on the first getInstance call and reused, so every caller shares the fields that
     * each parse overwrites.
     */
    private static IcsParser instance;

    /**
     * Events this parser found.
     *
     * @see EventData
     */
    public List<EventData> events;
    /**
     * METHOD value of the last parsed calendar, or an empty string when the calendar has none.
     */
    public String method;

    /**
     * Calendar built by the last parse. It is set before population runs, so it is available even
     * when population reports an error. It is null after an I/O or parse failure.
     */
    private Calendar calendar;
    /**
     * Filled from the main event's DTSTAMP date; null when that property is absent.
     */
    private net.fortuna.ical4j.model.Date alarmTrigger;
    /**
     * SEQUENCE of the main event; -1 means the property was absent.
     */
    private long sequenceNumber;
    private String title;
    private String description;
    private String location;
    private String organizerName;
    private String organizer;
    private String reminderMinutes;
    /**
     * Filled from the main event's STATUS value.
     */
    private String url;
    private String eventKind;
    private String eventState;
    private String availability;
    private String timezone;
    private Date startDate;
    private TimeZone startTimeZone;
    private Date endDate;
    private TimeZone endTimeZone;
    /**
     * Length of the main event's DURATION in seconds; -1 means none was given.
     */
    private long duration;
    private String uid;
    private List<Attendee> attendees;

    private String recurrenceRule;
    private String exceptionRule;
    private List<Date> exceptionDates;
    private Date dateStamp;
    private String errorMessage;
    /**
     * Time zone matches from TimeZoneUtils.findOlsonMatches, handed to every
     * icsEventToContentValues call. The empty map from resetState is replaced in populateAll.
     */
    private HashMap<String, String> properties;
    /**
     * Content values of the main event; populateEventValues writes the organizer back into this
     * map.
     */
    private ContentValues eventValues;

    private boolean stateFlag;
    private boolean statusFlag;
    private boolean markerFlag;

    /**
     * Runs DateParser setup and then resetState, so the lists and the map exist before the first
     * parse.
     */
    private IcsParser() {
        initialize();
        resetState();
    }

    public static IcsParser getInstance() {
        if (instance == null) {
            instance = new IcsParser();
        }

        return instance;
    }

    /**
     * One-time initialization code.
     */
    public void initialize() {
        DateParser.initialize();
    }

    /**
     * Returns every field to its nothing-parsed value: empty strings, null dates, and -1 for
     * duration and sequence. Existing collections are cleared and kept rather than replaced.
     * events and calendar become null, so the getters return null until a later parse sets them.
     */
    private void resetState() {
        eventKind = "";
        availability = "";
        title = "";
        startDate = null;
        startTimeZone = null;
        endDate = null;
        endTimeZone = null;
        duration = -1;
        eventState = "";
        description = "";
        markerFlag = false;
        stateFlag = false;
        statusFlag = false;
        dateStamp = null;
        organizerName = "";
        organizer = "";
        url = "";
        alarmTrigger = null;
        sequenceNumber = -1;
        method = "";
        location = "";
        reminderMinutes = "";
        uid = "";
        timezone = "";

        if (attendees == null) {
            attendees = new ArrayList<>();
        } else {
            attendees.clear();
        }
        recurrenceRule = "";
        exceptionRule = "";

        if (exceptionDates == null) {
            exceptionDates = new ArrayList<>();
        } else {
            exceptionDates.clear();
        }

        errorMessage = "";

        if (properties == null) {
            properties = new HashMap<>();
        } else {
            properties.clear();
        }

        eventValues = null;
        events = null;
        calendar = null;
    }

    /**
     * Resets state, builds the Calendar from the stream and populates the fields. An I/O or ical4j
     * parser failure is logged, stored in errorMessage and mapped to IO_EXCEPTION or
     * PARSE_EXCEPTION. Any other exception from population is not caught here.
     */
    public ParseResult parse(InputStream in) {
        resetState();
        net.fortuna.ical4j.data.CalendarBuilder parser = new net.fortuna.ical4j.data.CalendarBuilder();
        ParseResult res;

        try {
            calendar = parser.build(in);
            res = populateAll(calendar);
        } catch (IOException e) {
            errorMessage = String.format("parse of InputStream: %s failed: %s", in, e.getMessage());
            Logger.exception("ICSParser", e, errorMessage);
            res = ParseResult.IO_EXCEPTION;
        } catch (net.fortuna.ical4j.data.ParserException e) {
            errorMessage = String.format("parse of InputStream: %s failed: %s", in, e.getMessage());
            Logger.exception("ICSParser", e, errorMessage);
            res = ParseResult.PARSE_EXCEPTION;
        }

        return res;
    }

    /**
     * Replaces properties first, because the event step passes it into each content-values
     * conversion. All three steps run regardless of earlier failures, and the returned code is the
     * last non-SUCCESS one in calendar, event, timezone order. The calendar and timezone steps
     * here only return SUCCESS, so the result equals the event step's result.
     */
    private ParseResult populateAll(Calendar calObj) {
        ParseResult ret = ParseResult.SUCCESS;
        properties = TimeZoneUtils.findOlsonMatches(calObj);
        ParseResult resCD = populateCalendarDetails(calObj);
        ParseResult resED = populateEventDetails(calObj);
        ParseResult resTD = populateTimezoneDetails(calObj);

        if (resCD != ParseResult.SUCCESS) {
            Logger.failure("ICSParser", "populateCalendarDetails failed: " + resCD);
            ret = resCD;
        }

        if (resED != ParseResult.SUCCESS) {
            Logger.failure("ICSParser", "populateEventDetails failed: " + resED);
            ret = resED;
        }

        if (resTD != ParseResult.SUCCESS) {
            Logger.failure("ICSParser", "populateTimezoneDetails failed: " + resTD);
            ret = resTD;
        }

        return ret;
    }

    private ParseResult populateCalendarDetails(Calendar calObj) {
        // METHOD
        Property prop = calObj.getProperties().getProperty("METHOD");

        // When METHOD is missing or is not a Method, method keeps the empty string from
        // resetState.
        if (prop instanceof Method) {
            method = ((Method) prop).getValue();
            Logger.debug("ICSParser", "method is: %s", method);
        } else {
            Logger.warn("ICSParser", "No method received");
        }

        return ParseResult.SUCCESS;
    }

    private ParseResult populateEventDetails(Calendar calObj) {
        ArrayList<String> failedFields = new ArrayList<>();
        // Index 0 of the returned array is treated as the main event. failedFields collects the
        // fields the main conversion could not read.
        VEvent[] vevents = SyncAdapterUtils.getVEvents(calObj, failedFields);
        ParseResult res = ParseResult.SUCCESS;

        // An empty array or a single null entry gives NO_EVENTS_ERROR. A null first entry followed
        // by more entries gives MULTIPLE_EVENTS_ERROR. Otherwise the events are processed; in both
        // error cases events stays null.
        if (vevents.length == 0) {
            Logger.error("ICSParser", "We could not find any events");
            res = ParseResult.NO_EVENTS_ERROR;
        } else if (vevents[0] == null) {
            if (vevents.length > 1) {
                Logger.error("ICSParser", "We could not find the parent event, multiple events detected");
                res = ParseResult.MULTIPLE_EVENTS_ERROR;
            } else {
                Logger.error("ICSParser", "We could not find any events");
                res = ParseResult.NO_EVENTS_ERROR;
            }
        } else {
            try {
                events = new ArrayList<>();
                eventValues = SyncAdapterUtils
                        .icsEventToContentValues(vevents[0], null, null, 0L, failedFields, 0L, properties, false, null);
                // The main event's all-day flag (allDay equal to 1) is passed to each later
                // conversion, so the other VEVENTs are read with the same setting.
                boolean allDay = false;
                DtStart zEntryFactory = null;

                if (eventValues.containsKey("allDay") && eventValues.getAsInteger("allDay") != null) {
                    allDay = eventValues.getAsInteger("allDay") == 1;
                }

                // For a recurring main event (RRULE or RDATE together with DTSTART), its DTSTART
                // is passed to each later conversion; otherwise null is passed.
                if ((eventValues.containsKey("rrule") || eventValues.containsKey("rdate")) && eventValues.containsKey("dtstart")) {
                    zEntryFactory = vevents[0].getStartDate();
                }

                // handle the main event first
                populateEventValues(vevents[0], eventValues);

                /* Iterate over the list of VEvents and parse out the data */
                for (int idx = 1; idx < vevents.length; idx++) {
                    // A null later entry empties events and returns PARSE_EXCEPTION right away,
                    // skipping the recurrence and exclusion steps. Fields already copied from the
                    // main event stay set.
                    if (vevents[idx] == null) {
                        // a missing event aborts the parse
                        events.clear();
                        return ParseResult.PARSE_EXCEPTION;
                    }

                    // A fresh list is passed for failed fields, so failures in later events are
                    // not recorded in failedFields.
                    ContentValues eventContent = SyncAdapterUtils
                            .icsEventToContentValues(vevents[idx], null, null, 0L, new ArrayList<>(), 0L, properties, allDay, zEntryFactory);
                    List<ContentValues> attVals = DateParser.getAttendeeValues(vevents[idx]);
                    ContentValues alarmContent = DateParser.getAlarmValues(vevents[idx]);
                    events.add(new EventData(eventContent, attVals, alarmContent));
                }

                // The rule text comes from the RRULE property's Recur, not from the content-value
                // string; the content value only decides whether to read it.
                if (eventValues.containsKey("rrule") && eventValues.getAsString("rrule") != null && eventValues.getAsString("rrule")
                        .length() > 0) {
                    recurrenceRule = extractRecurrenceRule(vevents[0]);
                }

                if (eventValues.containsKey("exdate") && eventValues.getAsString("exdate") != null && eventValues.getAsString("exdate")
                        .length() > 0) {
                    // The exdate value is split on commas and each entry is parsed as UTC into
                    // epoch milliseconds. A value with two comma-separated entries therefore adds
                    // two Dates, in the same order.
                    String excludedDates = eventValues.getAsString("exdate");
                    String[] parts = excludedDates.split(",");

                    for (String date : parts) {
                        long dateAsLong = DateParser.parseDate(date, "UTC");
                        Date dateAsDate = new Date(dateAsLong);
                        exceptionDates.add(dateAsDate);
                    }
                }

                if (eventValues.containsKey("exrule") && eventValues.getAsString("exrule") != null && eventValues.getAsString("exrule")
                        .length() > 0) {
                    exceptionRule = eventValues.getAsString("exrule");
                }
            } catch (ParseException exception) {
                // Any ParseException from the block lands here. The full VEVENT is logged only
                // when debug logging is enabled; otherwise only its hash code is logged.
                if (Logger.isLoggable("ICSParser", Log.DEBUG)) {
                    Logger.exception("ICSParser", exception, "Could not parse VEVENT: %s", vevents[0]);
                } else {
                    Logger.exception("ICSParser", exception, "Could not parse VEVENT: %d", vevents[0].hashCode());
                }

                // events may already hold entries added before the exception.
                res = ParseResult.PARSE_EXCEPTION;
            }
        }

        return res;
    }

    /**
     * Returns the RRULE as text from ical4j's Recur, or an empty string when the property is
     * missing or has no Recur.
     */
    private String extractRecurrenceRule(VEvent event) {
        Property prop = event.getProperties().getProperty("RRULE");

        if (prop instanceof RRule) {
            Recur rr = ((RRule) prop).getRecur();

            if (rr != null) {
                return rr.toString();
            }
        }

        return "";
    }

    /**
     * Copies the main event's content values into the parser's fields, leaving a field at its
     * reset value when the key is missing, null or empty. It then appends the main EventData to
     * events. It is called only with this.eventValues, so the parameter and the field refer to the
     * same map.
     */
    private void populateEventValues(VEvent event, ContentValues eventValues) {
        // TIMEZONE
        if (eventValues.containsKey("eventTimezone") && eventValues.getAsString("eventTimezone") != null && eventValues
                .getAsString("eventTimezone").length() > 0) {
            timezone = eventValues.getAsString("eventTimezone");
        }

        // UID
        if (eventValues.containsKey("uid2445") && eventValues.getAsString("uid2445") != null && eventValues.getAsString("uid2445").length() > 0) {
            uid = eventValues.getAsString("uid2445");
        }

        // TITLE
        if (eventValues.containsKey("title") && eventValues.getAsString("title") != null && eventValues.getAsString("title").length() > 0) {
            title = eventValues.getAsString("title");
        }

        // DESCRIPTION
        if (eventValues.containsKey("description") && eventValues.getAsString("description") != null && eventValues.getAsString("description")
                .length() > 0) {
            description = eventValues.getAsString("description");
        }

        // LOCATION
        if (eventValues.containsKey("eventLocation") && eventValues.getAsString("eventLocation") != null && eventValues
                .getAsString("eventLocation").length() > 0) {
            location = eventValues.getAsString("eventLocation");
        }

        // ORGANIZER
        if (eventValues.containsKey("organizer") && eventValues.getAsString("organizer") != null && eventValues.getAsString("organizer")
                .length() > 0) {
            organizer = eventValues.getAsString("organizer");
        }

        // The organizer's display name comes from the CN parameter. The address falls back to
        // DateParser.getOrganizer only when the content values gave none, and a null result
        // becomes an empty string.
        Organizer organizerProp = event.getOrganizer();

        if (organizerProp != null) {
            Parameter org = organizerProp.getParameter("CN");

            if (org != null) {
                organizerName = org.getValue();
            }

            if (organizer == null || organizer.length() == 0) {
                organizer = DateParser.getOrganizer(event);

                if (organizer == null) {
                    organizer = "";
                }
            }
        }

        // Writes the organizer back so the stored EventData carries it; an empty string is stored
        // when no organizer was found.
        if (!this.eventValues.containsKey("organizer") || StringUtils.isEmpty(this.eventValues.getAsString("organizer"))) {
            this.eventValues.put("organizer", organizer);
        }

        // DTSTART
        if (eventValues.containsKey("dtstart") && eventValues.getAsLong("dtstart") != null) {
            long start = eventValues.getAsLong("dtstart");

            startDate = new Date(start);
        }

        // startTimeZone is set only from a non-empty eventTimezone and otherwise stays null.
        if (eventValues.containsKey("eventTimezone") && eventValues.getAsString("eventTimezone") != null && eventValues.getAsString("eventTimezone")
                .length() > 0) {
            startTimeZone = TimeZone.getTimeZone(eventValues.getAsString("eventTimezone"));
        }

        // DTEND
        if (eventValues.containsKey("dtend") && eventValues.getAsLong("dtend") != null) {
            endDate = new Date(eventValues.getAsLong("dtend"));
        }

        // Without eventEndTimezone the end zone copies startTimeZone, which may itself be null.
        if (eventValues.containsKey("eventEndTimezone") && eventValues.getAsString("eventEndTimezone") != null && eventValues
                .getAsString("eventEndTimezone").length() > 0) {
            endTimeZone = TimeZone.getTimeZone(eventValues.getAsString("eventEndTimezone"));
        } else {
            // if no end date timezone found, it should be the same as the start date timezone
            endTimeZone = startTimeZone;
        }

        // DURATION
        if (eventValues.containsKey("duration") && eventValues.getAsString("duration") != null && eventValues.getAsString("duration")
                .length() > 0) {
            // Dur parses the DURATION text; for example, PT1H30M becomes 3600 + 1800 = 5400
            // seconds.
            duration = durationToSeconds(new Dur(eventValues.getAsString("duration")));
        }

        // AVAILABILITY
        if (eventValues.containsKey("availability") && eventValues.getAsInteger("availability") != null) {
            // 0 maps to BUSY and every other integer maps to FREE.
            if (eventValues.getAsInteger("availability") == 0) {
                availability = "BUSY";
            } else {
                availability = "FREE";
            }
        }

        // ATTENDEES
        List<ContentValues> list = DateParser.getAttendeeValues(event);

        // Each non-null attendee map becomes an Attendee, and null entries are skipped. Missing or
        // null fields default to an empty string or 0. The same list is reused in the main
        // EventData.
        if (list != null && !list.isEmpty()) {
            for (int j = 0; j < list.size(); j++) {
                ContentValues tmp = list.get(j);

                if (tmp != null) {
                    String attNm = "";
                    String attEml = "";
                    int attSt = 0;
                    int attTy = 0;

                    if (tmp.containsKey("attendeeName") && tmp.getAsString("attendeeName") != null) {
                        attNm = tmp.getAsString("attendeeName");
                    }

                    if (tmp.containsKey("attendeeEmail") && tmp.getAsString("attendeeEmail") != null) {
                        attEml = tmp.getAsString("attendeeEmail");
                    }

                    if (tmp.containsKey("attendeeStatus") && tmp.getAsInteger("attendeeStatus") != null) {
                        attSt = tmp.getAsInteger("attendeeStatus");
                    }

                    if (tmp.containsKey("attendeeType") && tmp.getAsInteger("attendeeType") != null) {
                        attTy = tmp.getAsInteger("attendeeType");
                    }

                    Attendee tmpA = new Attendee(attNm, attEml, attSt, attTy);
                    attendees.add(tmpA);
                }
            }
        } else {
            Logger.info("ICSParser", "No attendees found");
        }

        Status urlProp = event.getStatus();

        if (urlProp != null) {
            url = urlProp.getValue();
        }

        net.fortuna.ical4j.model.property.DtStamp alarmProp = event.getDateStamp();

        if (alarmProp != null) {
            alarmTrigger = alarmProp.getDate();
        }

        Sequence sequenceProp = event.getSequence();

        if (sequenceProp != null) {
            sequenceNumber = sequenceProp.getSequenceNo();
        }

        ContentValues alarmContent = DateParser.getAlarmValues(event);

        // Only an alarm with a minutes value sets reminderMinutes, as its decimal text; for
        // example, 15 becomes "15". alarmContent itself, even when null, still goes into the
        // EventData.
        if (alarmContent != null && alarmContent.containsKey("minutes") && alarmContent.getAsInteger("minutes") != null) {
            int rem = alarmContent.getAsInteger("minutes");
            reminderMinutes = Integer.toString(rem);
        } else {
            Logger.info("ICSParser", "There are no alarms for this event");
        }

        EventData data = new EventData(eventValues, list, alarmContent);
        events.add(data);
    }

    /**
     * Only logs each VTIMEZONE component and reports any other entry in an error log; it returns
     * SUCCESS in every case.
     */
    private ParseResult populateTimezoneDetails(Calendar calObj) {
        ComponentList list = calObj.getComponents("VTIMEZONE");

        if (list.size() == 0) {
            Logger.info("ICSParser", "No events found");
        } else {
            for (int i = 0; i < list.size(); i++) {
                Object obj = list.get(i);

                if (obj instanceof net.fortuna.ical4j.model.component.VTimeZone) {
                    logTimezone((net.fortuna.ical4j.model.component.VTimeZone) obj);
                } else {
                    Logger.error("ICSParser", "Did not get a VEVENT: %s", obj);
                }
            }
        }

        return ParseResult.SUCCESS;
    }

    private void logTimezone(net.fortuna.ical4j.model.component.VTimeZone tz) {
        Logger.info("ICSParser", "Found timezone: %s : %s toString(): %s", tz.getName(), tz.getTimeZoneId(), tz.toString());
    }

    // Converts a duration to seconds.
    private long durationToSeconds(Dur dur) {
        // Sums each unit in seconds, where a week is 604800 and a day 86400. For example, 1 week
        // and 2 days gives 604800 + 172800 = 777600. The long constants keep the products in long
        // arithmetic.
        long seconds = 0;
        seconds = seconds + dur.getWeeks() * 604800L;
        seconds = seconds + dur.getDays() * 86400L;
        seconds = seconds + dur.getHours() * 3600L;
        seconds = seconds + dur.getMinutes() * 60L;
        seconds = seconds + dur.getSeconds();
        return seconds;
    }

    public String getMethod() {
        return this.method;
    }

    public net.fortuna.ical4j.model.Date getAlarmTrigger() {
        return alarmTrigger;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * null until a parse reaches the event step with a usable first event.
     */
    public List<EventData> getEvents() {
        return events;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    /**
     * Result values for populate.
     */
    public enum ParseResult {SUCCESS, PARSE_EXCEPTION, IO_EXCEPTION, EMPTY_ERROR, NO_EVENTS_ERROR, MULTIPLE_EVENTS_ERROR}
}
