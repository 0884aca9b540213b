/*
 * Holds the contact events that fall on one month and day as an insertion-ordered list, and serves
 * as the value type of a transactional cache through Copyable. Events are appended with add,
 * duplicated for a new cache version with copy, and read back with getEventsFrom, which filters
 * them by start year.
 */
package com.garrobex.calendar.dataloader.cache.contact;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.dataloader.cache.AbstractTransactionalCache;
import com.garrobex.calendar.entity.contact.ContactEvent;

import static com.garrobex.common.ui.util.Preconditions.checkNotNull;

import java.util.ArrayList;
import java.util.List;

public class DailyContactEvents implements AbstractTransactionalCache.Copyable {
    /**
     * Duplicates are kept, since add appends without checking what is already present.
     */
    private final List<ContactEvent> instances;

    public DailyContactEvents() {
        instances = new ArrayList<>();
    }

    @Override
    public AbstractTransactionalCache.Copyable copy() {
        final DailyContactEvents copy = new DailyContactEvents();

        // Each event is rebuilt with ContactEvent's copy constructor, so the copy's list holds new
        // objects rather than the originals.
        for (final ContactEvent current : instances) {
            copy.instances.add(new ContactEvent(current));
        }

        return copy;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder("DailyContactEvents(");

        builder.append("size=");
        builder.append(instances.size());
        builder.append(") with these ContactEvents:\n");

        for (final ContactEvent current : instances) {
            builder.append(" - ");
            builder.append(current);
            builder.append('\n');
        }

        return builder.toString();
    }

    public void add(final ContactEvent event) {
        checkNotNull(event);
        instances.add(event);
    }

    public List<ContactEvent> getEventsFrom(final DateKey dateKey) {
        checkNotNull(dateKey);

        // ContactEventCache.getEvents passes the caller's key here with its real year. Example:
        // year 2020 keeps events with startYear 1990 or 2020 and drops one with startYear 2021.
        final int year = dateKey.getYear();
        final List<ContactEvent> newList = new ArrayList<>();
        for (final ContactEvent event : instances) {
            // Only use event if starting before or
            // during the associated date.
            if (year >= event.startYear) {
                newList.add(event);
            }
        }
        // Always a new list, empty rather than null when no event matches.
        return newList;
    }
}
