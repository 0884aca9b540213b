/*
 * Creates fresh ical4j Calendar objects that already carry the product id, version 2.0 and the
 * Gregorian scale, ready for components to be added.
 */
package com.garrobex.ics;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Version;

/**
 * Makes empty iCalendar objects with the properties every calendar this app writes carries.
 */
public class CalendarFactory {

    /**
     * Each call returns a new instance, so callers may add components and properties without
     * affecting any other calendar.
     */
    public static Calendar create() {
        Calendar calendar = new Calendar();
        calendar.getProperties().add(new ProdId("-//Garrobex//Calendar//EN"));
        calendar.getProperties().add(Version.VERSION_2_0);
        calendar.getProperties().add(CalScale.GREGORIAN);
        return calendar;
    }
}
