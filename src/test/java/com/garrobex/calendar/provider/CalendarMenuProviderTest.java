package com.garrobex.calendar.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;
import com.garrobex.menu.contract.MenuContract;
import com.garrobex.menu.request.MenuServiceClient;
import com.garrobex.profile.ProfileManager;
import com.garrobex.stubs.Hosts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** The menu the calendar offers other apps through the menu service. */
@RunWith(RobolectricTestRunner.class)
public class CalendarMenuProviderTest {

    private Application app;
    private long eventId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Hosts.register();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        final ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.com");
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.example");
        calendar.put(CalendarContract.Calendars.OWNER_ACCOUNT, "me@example.com");
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        final long calendarId = ContentUris.parseId(app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar));
        final ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, "Review");
        event.put(CalendarContract.Events.ORGANIZER, "me@example.com");
        event.put(CalendarContract.Events.DTSTART, 1_700_000_000_000L);
        event.put(CalendarContract.Events.DTEND, 1_700_003_600_000L);
        event.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        eventId = ContentUris.parseId(app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event));
    }

    private static void registerAndWait() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        CalendarMenuProvider.registerWithMenuService(RuntimeEnvironment.getApplication());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registeringTellsTheMenuServiceWhichTypesTheCalendarServes() {
        registerAndWait();
        try (Cursor owners = app.getContentResolver().query(MenuContract.ProvidersContract.CONTENT_URI, null, null,
                new String[]{"vnd.android.cursor.dir/event"}, null)) {
            assertTrue(owners.moveToFirst());
            assertEquals(1, owners.getInt(owners.getColumnIndex("isowner")));
            assertEquals("content://com.garrobex.calendar.menu.provider", owners.getString(owners.getColumnIndex("provideruri")));
        }
    }

    @Test
    public void anotherAppGetsTheEventsMenuWithItsIntents() {
        registerAndWait();
        final MenuServiceClient client = new MenuServiceClient();
        client.queueItem(new RequestedItem(Uri.parse("content://com.android.calendar/events/" + eventId),
                "vnd.android.cursor.dir/event", 0, ProfileManager.getCurrentProfile(app)));
        final List<MenuItemDetails> items = client.getMenuItems(app, 7);

        final List<String> actions = new ArrayList<>();
        for (MenuItemDetails item : items) {
            actions.add(item.getIntent().getAction());
        }
        for (MenuItemDetails item : items) {
            if (Intent.ACTION_DELETE.equals(item.getIntent().getAction())) {
                assertEquals(eventId, ContentUris.parseId(item.getIntent().getData()));
                assertEquals(2, items.size());
                return;
            }
        }
        throw new AssertionError("no delete item in " + actions);
    }
}
