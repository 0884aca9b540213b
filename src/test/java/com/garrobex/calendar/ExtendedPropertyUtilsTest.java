package com.garrobex.calendar;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.ExtendedProperties;

import com.garrobex.stubs.Hosts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Availability kept in an event's busyness extended property (ExtendedPropertyUtils). */
@RunWith(RobolectricTestRunner.class)
public class ExtendedPropertyUtilsTest {
    private Context context;

    @Before
    public void setUp() {
        Hosts.register();
        context = RuntimeEnvironment.getApplication();
        // Event 7 gets value 4 and event 8 value 1; both tests see these rows.
        putBusyness(context.getContentResolver(), 7, "4");
        putBusyness(context.getContentResolver(), 8, "1");
    }

    private static void putBusyness(ContentResolver resolver, long eventId, String value) {
        ContentValues values = new ContentValues();
        values.put(ExtendedProperties.EVENT_ID, eventId);
        values.put(ExtendedProperties.NAME, "COM_BLACKBERRY_CALENDAR_BUSYNESS_STATUS");
        values.put(ExtendedProperties.VALUE, value);
        // Writing extended properties needs the sync-adapter flag plus the account name and type
        // on the URI, as the platform calendar contract requires.
        Uri uri = ExtendedProperties.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "ann@example.com")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "com.garrobex.test").build();
        resolver.insert(uri, values);
    }

    @Test
    public void onlyOutOfOfficeAndWorkingElsewhereOverrideTheAvailability() {
        // Value 4 comes back as the availability.
        assertEquals(4, ExtendedPropertyUtils.queryAvailability(context, 7, -1));
        // Value 1 is not used, so the fallback -1 comes back unchanged.
        assertEquals(-1, ExtendedPropertyUtils.queryAvailability(context, 8, -1));
        // No property row at all also gives the fallback.
        assertEquals(-1, ExtendedPropertyUtils.queryAvailability(context, 9, -1));
    }

    @Test
    public void rowsOfBusyCalendarsTakeTheirEventsStatus() {
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "availability", "busy"});
        rows.addRow(new Object[]{7, 0, 1});
        rows.addRow(new Object[]{7, 0, 0});
        rows.addRow(new Object[]{8, 0, 1});
        // Arguments 0, 1 and 2 are the positions of the id, availability and busy columns, and -1
        // is the fallback.
        Cursor merged = ExtendedPropertyUtils.addAvailabilityColumn(context, rows, 0, 1, 2, -1);
        merged.moveToPosition(0);
        // Event 7 on a busy row: its stored 4 replaces the row's 0.
        assertEquals(4, merged.getInt(1));
        merged.moveToPosition(1);
        // Same event, but busy is 0, so the row keeps its own 0.
        assertEquals(0, merged.getInt(1));
        merged.moveToPosition(2);
        // Event 8's row is busy, but value 1 doesn't override, so the 0 stays.
        assertEquals(0, merged.getInt(1));
    }
}
