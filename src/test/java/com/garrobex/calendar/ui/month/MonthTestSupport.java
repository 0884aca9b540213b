/*
 * Shared helpers for the month tests. They set up the calendar provider with one calendar, insert
 * events through the content resolver, bind the data loader, pump pending work until a condition
 * holds, and lay views out at a fixed size. setUpStore registers the hosts and the bindable data
 * loader, so it runs before any activity that loads data is built; the calendar id it returns is
 * what addEvent takes. idle runs pending service work and drains the main looper, and waitFor
 * repeats that, so asynchronous loading completes on the test thread.
 */
package com.garrobex.calendar.ui.month;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.View;

import com.garrobex.calendar.dataloader.DataLoaderConnection;
import com.garrobex.calendar.dataloader.DataLoaderService;
import com.garrobex.calendar.settings.usertimezone.UserTimezoneService;
import com.garrobex.calendar.ui.palette.ViewPaletteService;
import com.garrobex.stubs.Hosts;
import com.garrobex.stubs.InfrastructureAppStandIn;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Fills the stand-in calendar store and connects the app's data loader to it. */
public final class MonthTestSupport {

    private MonthTestSupport() {
    }

    /** Registers the stand-in hosts and the data loader, grants calendar access and adds one calendar. */
    public static long setUpStore() {
        Hosts.register();
        Hosts.grantPermissions();
        Hosts.bindable(DataLoaderService.class);
        final ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, "user@example.com");
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.example");
        values.put(CalendarContract.Calendars.NAME, "Work");
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF3F51B5);
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, "user@example.com");
        // The calendar provider accepts new calendars only from a sync adapter. So the URI carries
        // CALLER_IS_SYNCADAPTER plus an account name and type that must match the values above.
        final Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "user@example.com")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "com.example")
                .build();
        // The new calendar's id is the last path segment of the URI the insert returns.
        return Long.parseLong(resolver().insert(uri, values).getLastPathSegment());
    }

    /**
     * The store, and what the home screen asks of its host: the phone and accounts permissions, the
     * infrastructure app and the app's bound services. Time.setToNow reads Robolectric's clock, which
     * starts in 1970, and java.util.Calendar the wall clock: they are made one.
     */
    public static long setUpHomeStore() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        final long calendarId = setUpStore();
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.GET_ACCOUNTS);
        shadowOf(app.getPackageManager()).installPackage(InfrastructureAppStandIn.packageInfo(true));
        Hosts.bindable(UserTimezoneService.class);
        Hosts.bindable(ViewPaletteService.class);
        return calendarId;
    }

    public static long addEvent(final long calendarId, final String title, final long start,
                                final long end, final boolean allDay) {
        final ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.DTEND, end);
        values.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        // The calendar provider expects all-day events in UTC. Timed events use the JVM default
        // zone, so their millisecond times keep their local hours.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, allDay ? "UTC" : java.util.TimeZone.getDefault().getID());
        return Long.parseLong(resolver().insert(CalendarContract.Events.CONTENT_URI, values)
                .getLastPathSegment());
    }

    /** Connects to the app's data loader the way the panes do. */
    public static DataLoaderConnection connectDataLoader(final Context context, final String tag) {
        final DataLoaderConnection connection = DataLoaderConnection.bind(context, tag);
        // Binding completes asynchronously, so one idle pass delivers the service connection
        // before the connection is returned.
        idle();
        return connection;
    }

    /** Runs main-looper tasks and background work until the condition holds (or gives up). */
    public static boolean waitFor(final Callable<Boolean> condition) throws Exception {
        // 200 rounds with a 10 ms sleep give up after about two seconds plus idle time. The
        // condition is checked after each idle, so work posted by the previous pass is seen.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    public static void idle() {
        // Service work runs first, so any main-looper tasks it posts are drained in the same pass.
        Hosts.runServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Measures and lays out a view at the given size. */
    public static void layout(final View view, final int width, final int height) {
        // EXACTLY specs force the given size whatever the view asks for. Laying out at (0, 0)
        // makes child positions relative to the view's own left edge, which GridMonthTest's page
        // offsets rely on.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }
}
