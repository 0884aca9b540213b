/*
 * Extends the calendar build to make invitation messages. After the base build adds time zones and
 * events, the override sets METHOD from responseMethod. It then gives every event without
 * attendees the right attendee list: the owner's ATTENDEE properties for a REPLY, and the list
 * from setAttendees otherwise. Recurring events without an EXDATE also get the collected exception
 * dates, written with tzidParameter when it is set. The fields must be filled before build() is
 * called.
 */
package com.garrobex.invite;

import com.garrobex.common.log.Logger;
import com.garrobex.ical.ICalendar;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ParameterList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.TzId;
import net.fortuna.ical4j.model.property.ExDate;
import net.fortuna.ical4j.model.property.Method;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * An invitation message built from events of the calendar store: a REQUEST or CANCEL from the
 * organizer, or the calendar owner's REPLY.
 */
public class EventResponse extends ICalendar {
    public enum ResponseMethod {NONE, REQUEST, REPLY, CANCEL}

    public ResponseMethod responseMethod = ResponseMethod.NONE;
    public String title;
    public String organizer;
    public TzId tzidParameter;
    public List<String> exdates = new ArrayList<>();
    public List<String> recurrenceIds = new ArrayList<>();
    /** The ATTENDEE properties of the calendar owner: the only attendees a REPLY carries. */
    public List<net.fortuna.ical4j.model.property.Attendee> ownerAttendees = new ArrayList<>();

    private final List<Attendee> attendeeList = new ArrayList<>();
    private ArrayList<net.fortuna.ical4j.model.property.Attendee> attendees = new ArrayList<>();

    /**
     * A response counts as valid once at least one event has been added.
     */
    public boolean isValid() {
        return !events.isEmpty();
    }

    public void addAttendee(Attendee attendee) {
        attendeeList.add(attendee);
    }

    public void setAttendees(ArrayList<net.fortuna.ical4j.model.property.Attendee> attendees) {
        this.attendees = attendees;
    }

    @Override
    public Calendar build(boolean dirtyOnly, boolean withMethod, boolean withTimezones, boolean withAlarms) {
        Calendar calendar = super.build(dirtyOnly, withMethod, withTimezones, withAlarms);
        // NONE writes no METHOD, even when withMethod is true.
        if (withMethod && responseMethod != ResponseMethod.NONE) {
            calendar.getProperties().add(new Method(responseMethod.name()));
        }
        List<net.fortuna.ical4j.model.property.Attendee> sent =
                responseMethod == ResponseMethod.REPLY ? ownerAttendees : attendees;
        for (Object component : calendar.getComponents(VEvent.VEVENT)) {
            VEvent event = (VEvent) component;
            // Events that already list any ATTENDEE keep their own attendees; each other event
            // gets the same property objects added.
            if (event.getProperty(Property.ATTENDEE) == null) {
                event.getProperties().addAll(sent);
            }
            // An empty exdates list, a missing RRULE or an existing EXDATE leaves the event as it
            // was built.
            if (!exdates.isEmpty() && event.getProperty(Property.RRULE) != null
                    && event.getProperty(Property.EXDATE) == null) {
                try {
                    ParameterList parameters = new ParameterList();
                    if (tzidParameter != null) {
                        parameters.add(tzidParameter);
                    }
                    // All dates go into one property as a comma-separated list. If a date cannot
                    // be parsed, a warning is logged and the event is kept without an EXDATE.
                    event.getProperties().add(new ExDate(parameters, String.join(",", exdates)));
                } catch (ParseException e) {
                    Logger.warn("EventResponse", e, "Could not write the exception dates: %s", exdates);
                }
            }
        }
        return calendar;
    }
}
