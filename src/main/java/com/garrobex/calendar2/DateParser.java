/*
 * Converts between iCalendar text and CalendarContract values through static helpers with no
 * shared state. Date-time text goes through parseDate, which picks the date or date-time pattern
 * by the presence of a 'T', and the zone from a trailing Z or else the tz argument; parseToMillis
 * and convertTimezone build on it. getAttendeeValues turns ORGANIZER and ATTENDEE properties into
 * Attendees rows using the private role, status and mailto helpers, and getAlarmValues turns the
 * first duration alarm into a Reminders row. toRole and toParticipationStatus map the other way,
 * from CalendarContract codes to ical4j parameters.
 */
package com.garrobex.calendar2;

import android.content.ContentValues;
import android.provider.CalendarContract;

import com.garrobex.common.log.Logger;

import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.PartStat;
import net.fortuna.ical4j.model.parameter.Role;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.Status;
import net.fortuna.ical4j.model.property.Trigger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads iCalendar date-time values ("yyyyMMdd", "yyyyMMdd'T'HHmmss", with a trailing "Z" for UTC)
 * and maps iCalendar attendee, organizer, status and alarm values onto CalendarContract values.
 */
public class DateParser {
    private static final String LOG_TAG = "DateParser";
    private static final String DATE = "yyyyMMdd";
    private static final String DATE_TIME = "yyyyMMdd'T'HHmmss";

    public static void initialize() {
        // The formats are built per call, so there is no shared state to prepare.
    }

    /** Millis of the value, read in the given zone (UTC when it ends in "Z"); 0 if it can't be read. */
    public static long parseToMillis(String value, String tz) {
        // A null or unreadable value is logged and yields 0.
        try {
            return parseDate(value, tz);
        } catch (ParseException e) {
            Logger.warn(LOG_TAG, e, "Could not parse date: %s", value);
            return 0;
        }
    }

    public static long parseDate(String value, String tz) throws ParseException {
        if (value == null) {
            throw new ParseException("null date", 0);
        }
        String text = value.trim();
        // A null tz means the device's default zone; TimeZone.getTimeZone turns an unknown id into
        // GMT.
        TimeZone zone = tz == null ? TimeZone.getDefault() : TimeZone.getTimeZone(tz);
        // The check is case-sensitive and, when it matches, overrides tz.
        if (text.endsWith("Z")) {
            text = text.substring(0, text.length() - 1);
            zone = TimeZone.getTimeZone("UTC");
        }
        // A 'T' after the first character selects the date-time pattern; otherwise the date
        // pattern reads the value as midnight in the chosen zone. A fresh instance per call means
        // no SimpleDateFormat is shared between threads.
        SimpleDateFormat format = new SimpleDateFormat(text.indexOf('T') > 0 ? DATE_TIME : DATE, Locale.US);
        // Non-lenient parsing makes out-of-range fields, such as hour 25, throw instead of rolling
        // over.
        format.setLenient(false);
        format.setTimeZone(zone);
        return format.parse(text).getTime();
    }

    /** The same instant written in another zone: with a trailing "Z" for UTC, without it otherwise. */
    public static String convertTimezone(String value, String from, String to) {
        // Date-only values come back trimmed, with no Z added even when the target is UTC.
        if (value.trim().indexOf('T') < 0) {
            // A date has no time of day to move.
            return value.trim();
        }
        long millis = parseToMillis(value, from);
        // A null target counts as UTC. Example: a value with time 120000Z converted to a zone two
        // hours ahead of UTC comes out with 140000 and no Z; from is ignored because the Z forces
        // UTC.
        boolean utc = to == null || "UTC".equals(to);
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME, Locale.US);
        format.setTimeZone(utc ? TimeZone.getTimeZone("UTC") : TimeZone.getTimeZone(to));
        return format.format(millis) + (utc ? "Z" : "");
    }

    public static int toStatusValue(Status status) {
        if (status != null) {
            // The match ignores case. CONFIRMED, any other value, and a null status all map to
            // confirmed.
            if (Status.VEVENT_TENTATIVE.getValue().equalsIgnoreCase(status.getValue())) {
                return CalendarContract.Events.STATUS_TENTATIVE;
            } else if (Status.VEVENT_CANCELLED.getValue().equalsIgnoreCase(status.getValue())) {
                return CalendarContract.Events.STATUS_CANCELED;
            }
        }
        return CalendarContract.Events.STATUS_CONFIRMED;
    }

    /** The organizer's address without its "mailto:", or null when the event has none. */
    public static String getOrganizer(VEvent event) {
        Organizer organizer = event.getOrganizer();
        return organizer == null ? null : stripMailto(organizer.getValue());
    }

    public static Role toRole(int attendeeType) {
        switch (attendeeType) {
            case CalendarContract.Attendees.TYPE_REQUIRED:
                return Role.REQ_PARTICIPANT;
            case CalendarContract.Attendees.TYPE_OPTIONAL:
                return Role.OPT_PARTICIPANT;
            case CalendarContract.Attendees.TYPE_RESOURCE:
                return Role.NON_PARTICIPANT;
            default:
                // TYPE_NONE and any unknown code map to null.
                return null;
        }
    }

    public static PartStat toParticipationStatus(int attendeeStatus) {
        switch (attendeeStatus) {
            case CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED:
                return PartStat.ACCEPTED;
            case CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED:
                return PartStat.DECLINED;
            case CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE:
                return PartStat.TENTATIVE;
            case CalendarContract.Attendees.ATTENDEE_STATUS_INVITED:
                return PartStat.NEEDS_ACTION;
            default:
                // ATTENDEE_STATUS_NONE and any unknown code map to null.
                return null;
        }
    }

    /** CalendarContract.Attendees values: the ORGANIZER first, then each other ATTENDEE of the event. */
    public static List<ContentValues> getAttendeeValues(VEvent event) {
        List<ContentValues> list = new ArrayList<>();
        String organizer = getOrganizer(event);
        // The organizer row is always marked required and accepted, whatever parameters the
        // ORGANIZER property carries.
        if (organizer != null) {
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Attendees.ATTENDEE_EMAIL, organizer);
            // The name is put only when a CN parameter exists.
            putParameter(values, CalendarContract.Attendees.ATTENDEE_NAME, event.getOrganizer().getParameter(Parameter.CN));
            values.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.RELATIONSHIP_ORGANIZER);
            values.put(CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.TYPE_REQUIRED);
            values.put(CalendarContract.Attendees.ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
            list.add(values);
        }
        for (Object o : event.getProperties(Property.ATTENDEE)) {
            Property attendee = (Property) o;
            String email = stripMailto(attendee.getValue());
            // An attendee whose address equals the organizer's, ignoring case, is skipped so the
            // organizer is not listed twice. A null organizer matches no one.
            if (email == null || email.equalsIgnoreCase(organizer)) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Attendees.ATTENDEE_EMAIL, email);
            putParameter(values, CalendarContract.Attendees.ATTENDEE_NAME, attendee.getParameter(Parameter.CN));
            values.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);
            values.put(CalendarContract.Attendees.ATTENDEE_TYPE, toAttendeeType(attendee.getParameter(Parameter.ROLE)));
            values.put(CalendarContract.Attendees.ATTENDEE_STATUS, toAttendeeStatus(attendee.getParameter(Parameter.PARTSTAT)));
            list.add(values);
        }
        return list;
    }

    /** The first alarm of the event as CalendarContract.Reminders values, or null without one. */
    public static ContentValues getAlarmValues(VEvent event) {
        // Alarms whose trigger has no duration, such as an absolute date-time trigger, are
        // skipped. The first one with a duration wins and later alarms are ignored.
        for (Object o : event.getAlarms()) {
            Trigger trigger = (Trigger) ((Component) o).getProperty(Property.TRIGGER);
            if (trigger == null || trigger.getDuration() == null) {
                continue;
            }
            Dur dur = trigger.getDuration();
            // Example: a duration of 1 day 2 hours gives 1440 + 120 = 1560. Seconds are dropped,
            // and Dur's sign is not read here.
            int minutes = dur.getWeeks() * 7 * 24 * 60 + dur.getDays() * 24 * 60 + dur.getHours() * 60 + dur.getMinutes();
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Reminders.MINUTES, minutes);
            Property action = ((VAlarm) o).getAction();
            // An EMAIL action, in any case, gives the email method; every other or missing action
            // gives an alert.
            values.put(CalendarContract.Reminders.METHOD, action != null && "EMAIL".equalsIgnoreCase(action.getValue())
                    ? CalendarContract.Reminders.METHOD_EMAIL : CalendarContract.Reminders.METHOD_ALERT);
            return values;
        }
        return null;
    }

    private static void putParameter(ContentValues values, String key, Parameter parameter) {
        if (parameter != null) {
            // A missing parameter leaves the key out instead of putting a null.
            values.put(key, parameter.getValue());
        }
    }

    private static int toAttendeeType(Parameter role) {
        // A missing ROLE or CHAIR counts as required, OPT-PARTICIPANT as optional, and any other
        // role as a resource.
        if (role == null || Role.REQ_PARTICIPANT.getValue().equalsIgnoreCase(role.getValue())
                || Role.CHAIR.getValue().equalsIgnoreCase(role.getValue())) {
            return CalendarContract.Attendees.TYPE_REQUIRED;
        } else if (Role.OPT_PARTICIPANT.getValue().equalsIgnoreCase(role.getValue())) {
            return CalendarContract.Attendees.TYPE_OPTIONAL;
        }
        return CalendarContract.Attendees.TYPE_RESOURCE;
    }

    private static int toAttendeeStatus(Parameter partStat) {
        // A missing PARTSTAT becomes the empty string, and that, like DELEGATED or any other
        // unmatched value, maps to ATTENDEE_STATUS_NONE.
        String value = partStat == null ? "" : partStat.getValue();
        if (PartStat.ACCEPTED.getValue().equalsIgnoreCase(value)) {
            return CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED;
        } else if (PartStat.DECLINED.getValue().equalsIgnoreCase(value)) {
            return CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED;
        } else if (PartStat.TENTATIVE.getValue().equalsIgnoreCase(value)) {
            return CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE;
        } else if (PartStat.NEEDS_ACTION.getValue().equalsIgnoreCase(value)) {
            return CalendarContract.Attendees.ATTENDEE_STATUS_INVITED;
        }
        return CalendarContract.Attendees.ATTENDEE_STATUS_NONE;
    }

    private static String stripMailto(String address) {
        // The seven-character prefix is matched ignoring case, so MAILTO: is stripped too. Null
        // and addresses without the prefix pass through unchanged.
        if (address != null && address.regionMatches(true, 0, "mailto:", 0, 7)) {
            return address.substring(7);
        }
        return address;
    }
}
