/*
 * Stores two calendars under one account, parses the sample invitation, then opens the calendar
 * picker, waits for its list to load and taps the second calendar. It checks that the event with
 * the invitation's UID lands in that calendar with an attendee row for ann, that the success toast
 * appears and that the event view is started next.
 */
package com.garrobex.calendar.ics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.widget.ListView;

import com.garrobex.calendar.R;
import com.garrobex.calendar.ics2.IcsParser;
import com.garrobex.calendar.ics2.IcsParserTest;
import com.garrobex.calendar.ui.viewevent.ViewEventActivity;
import com.garrobex.stubs.Hosts;
import com.garrobex.stubs.InfrastructureAppStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Adding an opened .ics invitation to a calendar the user picks (CalendarSelectionActivity). */
@RunWith(RobolectricTestRunner.class)
public class CalendarSelectionActivityTest {
    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Registers the host services and grants their permissions before any activity is built.
        Hosts.register();
        Hosts.grantPermissions();
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        // CALL_PHONE and GET_ACCOUNTS are granted on the application shadow as well.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE,
                Manifest.permission.GET_ACCOUNTS);
        shadowOf(context.getPackageManager()).installPackage(InfrastructureAppStandIn.packageInfo(true));
    }

    /**
     * Every calendar goes under the same account, so the list shows them below one header; returns
     * the new row id.
     */
    private long calendar(String name) {
        ContentValues calendar = new ContentValues();
        calendar.put(Calendars.ACCOUNT_NAME, "ann@example.com");
        calendar.put(Calendars.ACCOUNT_TYPE, "com.garrobex.test");
        calendar.put(Calendars.OWNER_ACCOUNT, "ann@example.com");
        calendar.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        return ContentUris.parseId(resolver.insert(Calendars.CONTENT_URI, calendar));
    }

    @Test
    public void pickedCalendarReceivesTheInvitationAndItIsShown() throws Exception {
        calendar("Work");
        long home = calendar("Home");
        // The invitation must parse before the activity opens; the query below finds its event by
        // the UID abc-123.
        assertEquals(IcsParser.ParseResult.SUCCESS, IcsParserTest.parse(IcsParserTest.INVITE));

        CalendarSelectionActivity activity = Robolectric.buildActivity(CalendarSelectionActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.calList);
        // The list fills asynchronously, so this polls up to 500 times at 20 ms each (about 10 s),
        // idling the main looper so posted results are delivered.
        for (int i = 0; i < 500 && list.getCount() < 3; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One header for the account, then its two calendars.
        assertEquals(3, list.getCount());
        // Position 2 is checked by name, so a change in order fails here rather than in the event
        // query.
        CalendarListAdapter.CalendarEntry picked = (CalendarListAdapter.CalendarEntry) list.getItemAtPosition(2);
        assertEquals("Home", picked.displayName);
        // Clicks with no view, passing the entry's position and id.
        list.performItemClick(null, 2, picked.id);

        try (Cursor event = resolver.query(Events.CONTENT_URI, new String[]{Events._ID, Events.CALENDAR_ID},
                Events.UID_2445 + "=?", new String[]{"abc-123"}, null)) {
            // Exactly one event carries the UID, so the pick added it only once.
            assertEquals(1, event.getCount());
            event.moveToFirst();
            // Column 1 is CALENDAR_ID, which must be the Home calendar's id.
            assertEquals(home, event.getLong(1));
            try (Cursor ann = resolver.query(Attendees.CONTENT_URI, new String[]{Attendees.ATTENDEE_STATUS},
                    Attendees.EVENT_ID + "=? AND " + Attendees.ATTENDEE_EMAIL + "=?",
                    new String[]{String.valueOf(event.getLong(0)), "ann@example.com"}, null)) {
                // Only that ann's attendee row exists is checked, not its status.
                assertTrue(ann.moveToFirst());
            }
        }
        assertEquals(context.getString(R.string.add_event_success_toast), ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(activity).getNextStartedActivity();
        // After adding, the activity starts the event view.
        assertEquals(ViewEventActivity.class.getName(), next.getComponent().getClassName());
    }
}
