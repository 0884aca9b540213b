/*
 * Checks the iCalendar answer built from the calendar store for a stored invitation.
 * storeInvitation writes a calendar owned by a given account, a one-hour meeting, and three
 * attendees. loadEventsFromDb then fills an EventResponse, whose method depends on whether the
 * calendar owner is the organiser or an attendee. build turns that response into a calendar whose
 * METHOD, attendees and zones are checked. A separate test covers merging the owner into an
 * attendee list.
 */
package com.garrobex.calendar2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import com.garrobex.invite.EventResponse;
import com.garrobex.stubs.Hosts;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.component.VEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Building the iCalendar answer to an invitation from the calendar store (SyncAdapterUtils, EventResponse). */
@RunWith(RobolectricTestRunner.class)
public class SyncAdapterUtilsTest {
    /**
     * The app's content resolver, taken fresh in setUp before each test.
     */
    private ContentResolver resolver;

    @Before
    public void setUp() {
        Hosts.register();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** A meeting olga organises in ann's calendar; ann has answered with the given status. */
    public static long storeInvitation(ContentResolver resolver, String calendarOwner, int annStatus) {
        ContentValues calendar = new ContentValues();
        calendar.put(Calendars.ACCOUNT_NAME, calendarOwner);
        calendar.put(Calendars.ACCOUNT_TYPE, "com.garrobex.test");
        // The owner account is what decides whether the answer is a reply or a request.
        calendar.put(Calendars.OWNER_ACCOUNT, calendarOwner);
        calendar.put(Calendars.CALENDAR_DISPLAY_NAME, "Work");
        long calendarId = ContentUris.parseId(resolver.insert(Calendars.CONTENT_URI, calendar));

        ContentValues event = new ContentValues();
        event.put(Events.CALENDAR_ID, calendarId);
        event.put(Events.TITLE, "Planning");
        // 15:00 UTC on Monday 6 January 2025, which is 10:00 in New York (UTC-5); the end is one
        // hour later.
        event.put(Events.DTSTART, 1736175600000L);
        event.put(Events.DTEND, 1736179200000L);
        event.put(Events.EVENT_TIMEZONE, "America/New_York");
        event.put(Events.ORGANIZER, "olga@example.com");
        // The UID that loadEventsFromDb is asked for and that the answer must carry.
        event.put(Events.UID_2445, "abc-123");
        long eventId = ContentUris.parseId(resolver.insert(Events.CONTENT_URI, event));

        insertAttendee(resolver, eventId, "olga@example.com", Attendees.RELATIONSHIP_ORGANIZER, Attendees.ATTENDEE_STATUS_ACCEPTED);
        insertAttendee(resolver, eventId, "ann@example.com", Attendees.RELATIONSHIP_ATTENDEE, annStatus);
        insertAttendee(resolver, eventId, "bob@example.com", Attendees.RELATIONSHIP_ATTENDEE, Attendees.ATTENDEE_STATUS_INVITED);
        return eventId;
    }

    private static void insertAttendee(ContentResolver resolver, long eventId, String email, int relationship, int status) {
        ContentValues values = new ContentValues();
        values.put(Attendees.EVENT_ID, eventId);
        values.put(Attendees.ATTENDEE_EMAIL, email);
        values.put(Attendees.ATTENDEE_RELATIONSHIP, relationship);
        values.put(Attendees.ATTENDEE_TYPE, Attendees.TYPE_REQUIRED);
        values.put(Attendees.ATTENDEE_STATUS, status);
        resolver.insert(Attendees.CONTENT_URI, values);
    }

    /**
     * Fails unless the calendar holds exactly one event, then returns it.
     */
    private static VEvent onlyEvent(Calendar calendar) {
        assertEquals(1, calendar.getComponents(VEvent.VEVENT).size());
        return (VEvent) calendar.getComponents(VEvent.VEVENT).get(0);
    }

    @Test
    public void attendeeAnswerIsAReplyCarryingOnlyTheOwnersStatus() {
        long eventId = storeInvitation(resolver, "ann@example.com", Attendees.ATTENDEE_STATUS_ACCEPTED);
        EventResponse response = new EventResponse();
        // ann owns the calendar and is only an attendee, so the response method must be REPLY.
        SyncAdapterUtils.loadEventsFromDb(resolver, "abc-123", eventId, new ArrayList<Long>(), response, false, false, false);
        assertEquals(EventResponse.ResponseMethod.REPLY, response.responseMethod);

        Calendar reply = response.build(false, true, true, false);
        assertEquals("REPLY", reply.getProperty(Property.METHOD).getValue());
        VEvent event = onlyEvent(reply);
        assertEquals("abc-123", event.getUid().getValue());
        assertEquals("mailto:olga@example.com", event.getOrganizer().getValue());
        PropertyList attendees = event.getProperties(Property.ATTENDEE);
        // A reply carries only the owner's attendee line, not olga's or bob's.
        assertEquals(1, attendees.size());
        Property ann = (Property) attendees.get(0);
        assertEquals("mailto:ann@example.com", ann.getValue());
        assertEquals("ACCEPTED", ann.getParameter("PARTSTAT").getValue());
        // The start is written in the event's zone, whose definition travels with the answer.
        assertEquals("America/New_York", event.getStartDate().getParameter("TZID").getValue());
        // The zone named in TZID comes with exactly one definition.
        assertEquals(1, reply.getComponents("VTIMEZONE").size());
    }

    @Test
    public void organiserSendsARequestToEveryAttendeeAndNothingWithoutEvents() {
        // olga owns the calendar and organises the meeting, so a request goes to ann and bob, two
        // attendees.
        long eventId = storeInvitation(resolver, "olga@example.com", Attendees.ATTENDEE_STATUS_INVITED);
        EventResponse response = new EventResponse();
        SyncAdapterUtils.loadEventsFromDb(resolver, "abc-123", eventId, new ArrayList<Long>(), response, false, false, false);
        assertEquals(EventResponse.ResponseMethod.REQUEST, response.responseMethod);
        VEvent event = onlyEvent(response.build(false, true, true, false));
        assertEquals(2, event.getProperties(Property.ATTENDEE).size());

        EventResponse missing = new EventResponse();
        // Neither this UID nor this id is stored, so there is nothing to answer: the method is
        // NONE and the built calendar has no METHOD.
        SyncAdapterUtils.loadEventsFromDb(resolver, "none", eventId + 100, new ArrayList<Long>(), missing, false, false, false);
        assertEquals(EventResponse.ResponseMethod.NONE, missing.responseMethod);
        assertNull(missing.build(false, true, true, false).getProperty(Property.METHOD));
    }

    @Test
    public void aMovedOccurrenceInTheSeriesZoneKeepsItsTimeInThatZone() {
        final java.util.TimeZone device = java.util.TimeZone.getDefault();
        // The default zone is moved to Tokyo so that any use of it would shift the written time.
        // The finally block restores it for the other tests.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            long eventId = storeInvitation(resolver, "olga@example.com", Attendees.ATTENDEE_STATUS_INVITED);
            ContentValues weekly = new ContentValues();
            // Makes the stored meeting a weekly series of three.
            weekly.put(Events.RRULE, "FREQ=WEEKLY;COUNT=3");
            resolver.update(ContentUris.withAppendedId(Events.CONTENT_URI, eventId), weekly, null, null);
            // The second Monday's 10:00 (New York) occurrence moved to 11:00.
            ContentValues moved = new ContentValues();
            // One week after the first start (1736175600000 + 604800000), that is 10:00 New York
            // on 13 January; it moves to 16:00 UTC, which is 11:00 there.
            moved.put(Events.ORIGINAL_INSTANCE_TIME, 1736780400000L);
            moved.put(Events.DTSTART, 1736784000000L);
            moved.put(Events.DTEND, 1736787600000L);
            resolver.insert(ContentUris.withAppendedId(Events.CONTENT_EXCEPTION_URI, eventId), moved);

            EventResponse response = new EventResponse();
            SyncAdapterUtils.loadEventsFromDb(resolver, "abc-123", eventId, new ArrayList<Long>(), response, false, false, false);
            // The second loaded event is the moved occurrence.
            VEvent override = response.events.get(1).second;
            assertEquals("America/New_York", override.getStartDate().getParameter("TZID").getValue());
            // Still 11:00 in New York, not the Tokyo time of that instant.
            assertEquals("20250113T110000", override.getStartDate().getValue());
        } finally {
            java.util.TimeZone.setDefault(device);
        }
    }

    @Test
    public void ownerIsAddedOnceToTheAttendeesWithTheGivenStatus() {
        ArrayList<ContentValues> attendees = new ArrayList<>();
        ContentValues ann = new ContentValues();
        // The stored address differs from the owner's only in case, yet it must be matched rather
        // than added again.
        ann.put(Attendees.ATTENDEE_EMAIL, "Ann@Example.com");
        ann.put(Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_STATUS_INVITED);
        attendees.add(ann);

        // The matching entry keeps its place and takes the given status.
        assertTrue(SyncAdapterUtils.addCalendarOwnerToAttendees(attendees, Attendees.ATTENDEE_STATUS_DECLINED, "ann@example.com"));
        assertEquals(1, attendees.size());
        assertEquals(Attendees.ATTENDEE_STATUS_DECLINED, (long) attendees.get(0).getAsLong(Attendees.ATTENDEE_STATUS));

        // An owner not in the list is appended as an ordinary attendee.
        assertTrue(SyncAdapterUtils.addCalendarOwnerToAttendees(attendees, Attendees.ATTENDEE_STATUS_ACCEPTED, "carl@example.com"));
        assertEquals(2, attendees.size());
        assertEquals(Attendees.RELATIONSHIP_ATTENDEE, (int) attendees.get(1).getAsInteger(Attendees.ATTENDEE_RELATIONSHIP));
        // An empty owner address adds nothing and returns false.
        assertEquals(false, SyncAdapterUtils.addCalendarOwnerToAttendees(attendees, 1, ""));
    }
}
