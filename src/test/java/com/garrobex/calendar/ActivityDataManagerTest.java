/*
 * Tests ActivityDataManager against the calendar provider under Robolectric. setUp inserts one
 * visible calendar. Each test starts an asynchronous query, update or batch, then polls waitFor
 * until the result reaches a Recorder override or a callback lambda, and finally checks the rows.
 */
package com.garrobex.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract.Calendars;

import com.garrobex.profile.ProfileManager;
import com.garrobex.stubs.Hosts;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ActivityDataManagerTest {

    private Context context;
    private long calendarId;

    /** Records the last query result it is handed. */
    private static class Recorder extends ActivityDataManager {
        /**
         * Holds the cursor delivered to onQueryComplete, which may be null, for the test to read
         * after waiting.
         */
        final AtomicReference<Cursor> cursor = new AtomicReference<>();
        /**
         * Counts deliveries, so a null cursor can be told apart from no delivery yet.
         */
        int calls;

        Recorder(Context context) {
            super(context);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor result) {
            calls++;
            cursor.set(result);
        }
    }

    @Before
    public void setUp() {
        Hosts.register();
        context = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put(Calendars.ACCOUNT_NAME, "me@example.com");
        values.put(Calendars.ACCOUNT_TYPE, "com.garrobex.email.unified");
        values.put(Calendars.CALENDAR_DISPLAY_NAME, "Work");
        values.put(Calendars.VISIBLE, 1);
        // The inserted row's id is kept so tests can compare it with query results and target it
        // in updates.
        Uri uri = context.getContentResolver().insert(
                CalendarUtils2.getCalendarUri("me@example.com", "com.garrobex.email.unified"), values);
        calendarId = ContentUris.parseId(uri);
    }

    /** Results come back on the main thread once the worker has run. */
    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Polls at most 500 times, 10 ms apart, for about 5 s in total, running main-looper tasks
        // each round. On timeout it just returns, and the asserts that follow fail.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void queryOfTheCurrentProfileReadsTheGivenUri() throws Exception {
        final Recorder manager = new Recorder(context);
        // The projection puts _ID at column 0 and the display name at column 1, as the asserts
        // read them.
        manager.startQuery(manager.nextToken(), null, Calendars.CONTENT_URI,
                new String[] {Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME}, null, null, null);
        waitFor(() -> manager.calls > 0);
        Cursor cursor = manager.cursor.get();
        assertNotNull(cursor);
        assertTrue(cursor.moveToFirst());
        assertEquals(calendarId, cursor.getLong(0));
        assertEquals("Work", cursor.getString(1));
        cursor.close();
    }

    @Test
    public void queryOfAllProfilesTagsRowsWithTheirProfile() throws Exception {
        final Recorder manager = new Recorder(context);
        // Rows from all profiles come back with an added "_PID_" column holding the profile's
        // serial number.
        manager.startQueryAllProfiles(manager.nextToken(), null, Calendars.CONTENT_URI,
                new String[] {Calendars._ID}, null, null, null);
        waitFor(() -> manager.calls > 0);
        Cursor cursor = manager.cursor.get();
        assertTrue(cursor.moveToFirst());
        assertEquals(ProfileManager.getCurrentProfile(context).serialNumber,
                cursor.getLong(cursor.getColumnIndexOrThrow("_PID_")));
        assertEquals(calendarId, cursor.getLong(0));
    }

    @Test
    public void queryOfAnUnreachableProfileGivesNoCursor() throws Exception {
        final Recorder manager = new Recorder(context);
        // Adding 10 to the current serial gives a profile that does not exist, and this overload
        // takes the profile as its first argument.
        long other = ProfileManager.getCurrentProfile(context).serialNumber + 10;
        manager.startQuery(other, manager.nextToken(), null, Calendars.CONTENT_URI, null, null, null, null);
        waitFor(() -> manager.calls > 0);
        // The callback still fires exactly once, with a null cursor rather than no delivery.
        assertEquals(1, manager.calls);
        assertNull(manager.cursor.get());
    }

    @Test
    public void updatesAndBatchesReportThroughTheirCallback() throws Exception {
        final ActivityDataManager manager = new ActivityDataManager(context);
        final AtomicReference<Object> result = new AtomicReference<>();
        ContentValues values = new ContentValues();
        values.put(Calendars.VISIBLE, 0);
        manager.startUpdate(-1L, manager.nextToken(), null, ContentUris.withAppendedId(Calendars.CONTENT_URI, calendarId),
                values, null, null, 0L, (cookie, results) -> result.set(results));
        waitFor(() -> result.get() != null);
        // The update reports the number of rows changed, here 1.
        assertEquals(1, result.get());

        // Cleared so that the next wait stops only on the batch result.
        result.set(null);
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(Calendars.CONTENT_URI, calendarId))
                .withValue(Calendars.CALENDAR_DISPLAY_NAME, "Home").build());
        // "com.android.calendar" is the CalendarContract authority that the batch is applied to.
        manager.startBatchWithCallback(manager.nextToken(), "cookie", "com.android.calendar", ops, 0L,
                (cookie, results) -> result.set(results));
        waitFor(() -> result.get() != null);
        assertEquals(1, (int) ((ContentProviderResult[]) result.get())[0].count);
        Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(Calendars.CONTENT_URI, calendarId),
                new String[] {Calendars.CALENDAR_DISPLAY_NAME, Calendars.VISIBLE}, null, null, null);
        // Both writes must be visible: the name from the batch and VISIBLE = 0 from the earlier
        // update.
        assertTrue(cursor.moveToFirst());
        assertEquals("Home", cursor.getString(0));
        assertEquals(0, cursor.getInt(1));
        cursor.close();
    }

    @Test
    public void cancelledQueryIsNotDelivered() throws Exception {
        final Recorder manager = new Recorder(context);
        int token = manager.nextToken();
        manager.startQuery(token, null, Calendars.CONTENT_URI, null, null, null, null);
        // Cancelled straight after starting, before the worker can deliver.
        manager.cancelQuery(token);
        // A second query on the same worker ends after the first one.
        final Recorder second = new Recorder(context);
        second.startQuery(second.nextToken(), null, Calendars.CONTENT_URI, null, null, null, null);
        waitFor(() -> second.calls > 0);
        // Once the second query has been delivered, the cancelled first one must never have
        // reached its callback.
        assertFalse(manager.calls > 0);
    }
}
