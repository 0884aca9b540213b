/*
 * Collects events and time zones, then assembles them into a new Calendar from CalendarFactory on
 * each build() call. Callers or subclasses fill the public lists first; build() reads them without
 * changing them. The flags decide which events, time zones and alarms go in.
 */
package com.garrobex.ical;

import android.util.Pair;

import com.garrobex.ics.CalendarFactory;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VTimeZone;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The events and time zones of one iCalendar object, put together into a calendar by build().
 * Each event is paired with whether it has changes that were not yet sent (dirty).
 */
public class ICalendar {
    public List<Pair<Boolean, VEvent>> events = new ArrayList<>();
    public List<VTimeZone> timezones = new ArrayList<>();

    /**
     * @param dirtyOnly      keep only the events marked dirty
     * @param withMethod     add the METHOD property (subclasses that know one)
     * @param withTimezones  add the VTIMEZONE components, each TZID once
     * @param withAlarms     keep the events' VALARMs
     */
    public Calendar build(boolean dirtyOnly, boolean withMethod, boolean withTimezones, boolean withAlarms) {
        Calendar calendar = CalendarFactory.create();
        ComponentList components = calendar.getComponents();
        if (withTimezones) {
            Set<String> ids = new HashSet<>();
            for (VTimeZone timezone : timezones) {
                // A time zone without a TZID yields a null id, and the set holds null as well, so
                // only the first such zone is added.
                String id = timezone.getTimeZoneId() == null ? null : timezone.getTimeZoneId().getValue();
                if (ids.add(id)) {
                    components.add(timezone);
                }
            }
        }
        for (Pair<Boolean, VEvent> event : events) {
            // A null flag counts as not dirty, since only Boolean.TRUE passes.
            if (dirtyOnly && !Boolean.TRUE.equals(event.first)) {
                continue;
            }
            VEvent vevent = event.second;
            if (!withAlarms) {
                // The copy is built from the properties alone, so it carries no VALARM or other
                // subcomponent.
                vevent = new VEvent(vevent.getProperties());
            }
            components.add(vevent);
        }
        return calendar;
    }
}
