package com.garrobex.calendar.load;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;

import com.garrobex.calendar.ics2.IcsParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Meeting info of a message read for the details screen (LoadWbxmlTask). */
@RunWith(RobolectricTestRunner.class)
public class LoadWbxmlTaskTest {
    private static final String INFO = "UID\u0001m-9\u0002TITLE\u0001Budget\u0002TIMEZONE\u0001UTC\u0002"
            + "DTSTART\u00012025-02-03T09:00:00.000Z\u0002DTEND\u00012025-02-03T10:00:00.000Z\u0002REMINDER\u0001900\u0002"
            + "ORGMAIL\u0001Olga &lt;olga@example.com&gt;\u0002";

    private static LoadWbxmlTask task(long flags) {
        return new LoadWbxmlTask(RuntimeEnvironment.getApplication(), INFO, "Budget", flags, "carl@example.com",
                Arrays.asList("bob@example.com"), Arrays.asList("dan@example.com"), "ann@example.com", null);
    }

    @Test
    public void requestListsTheOrganiserThenTheInvitedPeople() {
        LoadWbxmlTask request = task(0x1000);
        assertEquals(IcsParser.ParseResult.SUCCESS, request.parseWbxml());
        assertEquals("REQUEST", request.method);
        assertEquals(1738573200000L, (long) request.event.eventValues.getAsLong(Events.DTSTART));
        assertEquals(15, (int) request.event.alarmValues.getAsInteger("minutes"));
        List<ContentValues> attendees = request.event.attendeeValues;
        assertEquals(3, attendees.size());
        assertEquals("olga@example.com", attendees.get(0).getAsString(Attendees.ATTENDEE_EMAIL));
        assertEquals(Attendees.TYPE_OPTIONAL, (int) attendees.get(2).getAsInteger(Attendees.ATTENDEE_TYPE));
    }

    @Test
    public void replyCarriesOnlyTheAnswerOfItsSender() {
        LoadWbxmlTask reply = task(0x100000000000L);
        reply.parseWbxml();
        assertEquals("REPLY", reply.method);
        List<ContentValues> attendees = reply.event.attendeeValues;
        assertEquals(2, attendees.size());
        assertEquals("carl@example.com", attendees.get(1).getAsString(Attendees.ATTENDEE_EMAIL));
        assertEquals(Attendees.ATTENDEE_STATUS_DECLINED, (int) attendees.get(1).getAsInteger(Attendees.ATTENDEE_STATUS));

        assertEquals(IcsParser.ParseResult.PARSE_EXCEPTION,
                new LoadWbxmlTask(RuntimeEnvironment.getApplication(), "TITLE\u0001No start\u0002", null, 0x1000, null,
                        null, null, null, null).parseWbxml());
    }
}
