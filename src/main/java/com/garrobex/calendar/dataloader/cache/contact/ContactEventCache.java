package com.garrobex.calendar.dataloader.cache.contact;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.dataloader.cache.AbstractTransactionalCache;
import com.garrobex.calendar.entity.contact.ContactEvent;

import static com.garrobex.common.ui.util.Preconditions.checkNotNull;

import java.util.List;

/**
 * Caches contact events such as birthdays by month and day only, so one entry serves every year.
 * Writes go to the pending data of an open transaction, and reads come from the committed data.
 */
public class ContactEventCache extends AbstractTransactionalCache<DateKey, DailyContactEvents> {

    public void putEvent(final ContactEvent event) {
        checkNotNull(event);

        if (!isTransactionPending()) {
            throw new IllegalStateException("Can't put event without starting a transaction");
        }

        if (pendingData == null) {
            throw new IllegalStateException("Can't put event with null pending data");
        }

        // Contact events recur every year on the same day, so the year is ignored in the key.
        // The internal month is 0-indexed so subtract 1 from the stored event
        final DateKey key = new DateKey(0, event.month - 1, event.day);

        LogUtils.debug("ContactEventCache", "put ContactEvent %s to date %s", event.title, key);

        // The date is marked as a hit even before the event list for that day exists.
        super.setHitEntry(key);

        final DailyContactEvents events;
        if (pendingData.containsKey(key)) {
            events = pendingData.get(key);
        } else {
            events = new DailyContactEvents();
            pendingData.put(key, events);
        }

        events.add(event);
    }

    public void clear() {
        LogUtils.debug("ContactEventCache", "clear");

        if (!isTransactionPending()) {
            throw new IllegalStateException("Can't clear events without starting a transaction");
        }

        if (pendingData == null) {
            throw new IllegalStateException("Can't clear events with null pending data");
        }

        // Need to reset all the hits that will be cleared
        clearPendingHitEntries();
        pendingData.clear();
    }

    public List<ContactEvent> getEvents(DateKey key) {
        checkNotNull(key);

        // year is ignored, so create an ignorable key
        final DateKey testKey = new DateKey(0, key.getMonth(), key.getDay());

        final DailyContactEvents events;
        if ((data != null) && data.containsKey(testKey)) {
            events = data.get(testKey);
        } else {
            LogUtils.warn("ContactEventCache", "data is null or didn't contain day: %s", testKey);
            events = null;
        }

        // The year of the original key filters events by their start year
        return events != null ? events.getEventsFrom(key) : null;
    }
}
