package com.garrobex.calendar.ics2;

import android.content.ContentValues;

import java.util.List;

/**
 * Simple class to hold everything we need for a single event.
 */
public class EventData {
    /* Content values of the event. */
    public final ContentValues eventValues;
    /* Content values of the event's attendees. */
    public final List<ContentValues> attendeeValues;
    /* Content values of the event's alarm. */
    public final ContentValues alarmValues;

    /**
     * Constructor.
     *
     * @param eventValues    See: eventValues
     * @param attendeeValues See: attendeeValues
     * @param alarmValues    See: alarmValues
     */
    public EventData(ContentValues eventValues, List<ContentValues> attendeeValues,
                     ContentValues alarmValues) {
        // References are stored as given, with no copy and no null check. IcsParser may pass a
        // null alarm map when an event has no alarm.
        this.eventValues = eventValues;
        this.attendeeValues = attendeeValues;
        this.alarmValues = alarmValues;
    }
}
