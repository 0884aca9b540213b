/*
 * Base for the values stored in the calendar caches. Each value is a list of calendars that can be
 * copied when a transaction starts, read as a list or as a map indexed by id, and asked for its
 * primary calendar.
 */
package com.garrobex.calendar.dataloader.cache.calendar;

import android.util.LongSparseArray;

import com.garrobex.calendar.dataloader.cache.AbstractTransactionalCache;
import com.garrobex.calendar.entity.calendar.AbstractCalendar;

import java.util.List;

public abstract class CalendarList implements AbstractTransactionalCache.Copyable {
    @Override
    public AbstractTransactionalCache.Copyable copy() {
        // Routes the cache's copy step to copyList, so a transaction gets a CalendarList of the
        // subclass's own type.
        return copyList();
    }

    @Override
    public String toString() {
        // Builds "CalendarList(size=N, primary=ID) with these calendars:" followed by one " - "
        // line per calendar. The primary prints as null when getPrimary returns null.
        List<AbstractCalendar> calendars = getCalendars ();
        AbstractCalendar primary = getPrimary();
        StringBuilder sb = new StringBuilder ("CalendarList(");
        sb.append ("size=");
        sb.append (calendars.size ());
        sb.append (", primary=");
        if (primary == null) {
            sb.append ("null");
        } else {
            sb.append (primary.getId ());
        }
        sb.append (") with these calendars:\n");
        for (AbstractCalendar calendar : calendars) {
            sb.append (" - ");
            sb.append (calendar);
            sb.append ('\n');
        }
        return sb.toString ();
    }

    /**
     * @return a copy of the list.
     */
    public abstract CalendarList copyList ();

    /**
     * @return the calendars in the list
     */
    public abstract List<AbstractCalendar> getCalendars ();

    /**
     * @return the primary calendar from the list
     */
    public abstract AbstractCalendar getPrimary ();

    /**
     * @return  map according to the calendar id
     */
    public abstract LongSparseArray<AbstractCalendar> getCalendarMap ();
}
