/*
 * Starts UpdateAccountCalendarSyncService with sync_enabled false for one account and 951 calendar
 * rows, then checks both effects. Automatic sync for the calendar authority must be off for the
 * account, and the two real calendars must end up not counted as visible and syncing. Only the
 * first and last rows exist in the provider. The 949 ids from 10000 pad the list so that the last
 * real id lands past the 950-id batch boundary. The calendar updates finish asynchronously, so the
 * test polls the main looper for up to about five seconds.
 */
package com.garrobex.calendar.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;

import com.garrobex.calendar.CalendarRow;
import com.garrobex.profile.ProfileManager;
import com.garrobex.stubs.Hosts;
import com.garrobex.stubs.InfrastructureAppStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Hiding an account turns off its sync and hides its calendars, in batches of 950 ids. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAccountCalendarSyncServiceTest {

    /**
     * Both inserted calendars start visible and syncing, so visibleCount begins at 2.
     */
    private static long insertCalendar(Application app) {
        final ContentValues values = new ContentValues();
        values.put(Calendars.ACCOUNT_NAME, "me@example.com");
        values.put(Calendars.ACCOUNT_TYPE, "com.example");
        values.put(Calendars.VISIBLE, 1);
        values.put(Calendars.SYNC_EVENTS, 1);
        return ContentUris.parseId(app.getContentResolver().insert(Calendars.CONTENT_URI, values));
    }

    /**
     * Only id is set on each row handed to the service.
     */
    private static CalendarRow row(long id) {
        final CalendarRow row = new CalendarRow();
        row.id = id;
        return row;
    }

    /**
     * Counts calendars that are both visible and syncing. A calendar with either flag cleared is
     * not counted.
     */
    private static int visibleCount(Application app) {
        try (Cursor c = app.getContentResolver().query(Calendars.CONTENT_URI, null,
                Calendars.VISIBLE + "=1 AND " + Calendars.SYNC_EVENTS + "=1", null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void hidingAnAccountUpdatesEveryBatch() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        Hosts.register();
        Hosts.grantPermissions();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.GET_ACCOUNTS);
        shadowOf(app.getPackageManager()).installPackage(InfrastructureAppStandIn.packageInfo(true));
        final Account account = new Account("me@example.com", "com.example");
        shadowOf(AccountManager.get(app)).addAccount(account);
        // Sync starts on, so the assertion after the service run shows that the service turned it
        // off.
        ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, true);

        final long first = insertCalendar(app);
        final long last = insertCalendar(app);
        final ArrayList<CalendarRow> rows = new ArrayList<>();
        rows.add(row(first));
        // 949 ids from 10000 up that match no calendar. Together with first they fill the first
        // batch of 950 exactly.
        for (int i = 0; i < 949; i++) {
            rows.add(row(10000 + i));
        }
        // The 951st row falls in the second batch.
        rows.add(row(last));

        // The profile is passed by its serial number, together with the account's name and type.
        final Intent intent = new Intent(app, UpdateAccountCalendarSyncService.class)
                .putExtra("profile_id", ProfileManager.getCurrentProfile(app).serialNumber)
                .putExtra("account_name", "me@example.com")
                .putExtra("account_type", "com.example")
                .putExtra("sync_enabled", false)
                .putParcelableArrayListExtra("calendar_rows", rows);
        app.startService(intent);
        // runServices drives the started service so that its work begins.
        Hosts.runServices();

        assertFalse(ContentResolver.getSyncAutomatically(account, CalendarContract.AUTHORITY));
        // Polls every 10 ms, at most 500 times, until no calendar counts as visible and syncing.
        for (int i = 0; i < 500 && visibleCount(app) > 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, visibleCount(app));
        // Confirms that the list really spans more than one batch: 1 + 949 + 1 = 951 rows.
        assertTrue(rows.size() > 950);
    }
}
