package com.garrobex.calendar.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.os.Looper;
import android.provider.Settings;

import com.garrobex.calendar.CalendarApplication;
import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.Preferences;
import com.garrobex.stubs.DiagnosticsServiceStandIn;
import com.garrobex.stubs.Hosts;
import com.garrobex.stubs.InfrastructureAppStandIn;
import com.garrobex.stubs.TelemetryServiceStandIn;
import com.garrobex.telemetry.DdtManager;
import com.garrobex.telemetry.EventFactory;
import com.garrobex.telemetry.ResultCode;
import com.garrobex.telemetry.TelemetryEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Telemetry from the screens to the infrastructure app's telemetry and diagnostics services.
 */
@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {

    private Application app;
    private TelemetryServiceStandIn telemetry;
    private DiagnosticsServiceStandIn diagnostics;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        telemetry = new TelemetryServiceStandIn();
        diagnostics = new DiagnosticsServiceStandIn();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(TelemetryServiceStandIn.COMPONENT), TelemetryServiceStandIn.COMPONENT, telemetry);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(DiagnosticsServiceStandIn.COMPONENT), DiagnosticsServiceStandIn.COMPONENT, diagnostics);
    }

    /**
     * The consent value is written before initialize, and the looper is idled so work that
     * initialize posted, such as the service binds, has run before a test sends anything.
     */
    private void start(boolean consent) {
        Settings.Secure.putInt(app.getContentResolver(), "bbry_telemetry_consent", consent ? 1 : 0);
        TelemetryUtils.initialize(app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenEventReachesTelemetryServiceWithConsent() {
        start(true);

        // The report arrives as one bundle with the category, action and label of a button click
        // and the app name in its underscore form.
        ViewEventTelemetry.reportLocationOpened(app);

        assertEquals(1, telemetry.received.size());
        final Bundle event = telemetry.received.get(0);
        assertEquals("button", event.getString("category"));
        assertEquals("clicked", event.getString("action"));
        assertEquals("locationOpened", event.getString("label"));
        assertEquals("com_garrobex_calendar", event.getString("appname"));
    }

    @Test
    public void nothingIsSentWithoutConsent() {
        start(false);

        ViewEventTelemetry.reportLocationOpened(app);

        // Without consent neither service receives anything, not even a diagnostics session.
        assertTrue(telemetry.received.isEmpty());
        assertTrue(diagnostics.sessions.isEmpty());
    }

    @Test
    public void diagnosticsEventOpensASessionThenAppendsToIt() throws Exception {
        start(true);

        final TelemetryEvent first = EventFactory.createEvent(5, "[\"dump\"]", new ArrayList<>(Arrays.asList(1, 2, 3, 4)));
        assertEquals(ResultCode.NO_ERROR, DdtManager.sendEvent(first));
        assertEquals(1, diagnostics.sessions.size());
        final long id = diagnostics.sessions.keySet().iterator().next();
        final DiagnosticsServiceStandIn.Session session = diagnostics.sessions.get(id);
        assertEquals(5, session.type);
        assertEquals(app.getPackageName(), session.creator);
        // details[3] being 4 shows that the four details arrive in the order they were given.
        assertEquals(4, session.details[3]);

        final TelemetryEvent more = EventFactory.createEvent(5, "[\"logs\"]", null);
        // Setting euid to the session id sends the second command into that session, whose
        // commands list gains it after the first.
        more.setAttribute("euid", id);
        assertEquals(ResultCode.NO_ERROR, DdtManager.sendEvent(more));
        assertEquals(Arrays.asList("[\"dump\"]", "[\"logs\"]"), session.commands);
        // Diagnostics events never go to the telemetry service.
        assertTrue(telemetry.received.isEmpty());
    }

    @Test
    public void diagnosticsEventWithTooFewDetailsIsRefused() throws Exception {
        start(true);

        // Only two details are given where the first event had four, so sendEvent returns
        // SEND_EVENT_ERROR and no session is opened.
        final TelemetryEvent event = EventFactory.createEvent(5, "[\"dump\"]", new ArrayList<>(Arrays.asList(1, 2)));

        assertEquals(ResultCode.SEND_EVENT_ERROR, DdtManager.sendEvent(event));
        assertTrue(diagnostics.sessions.isEmpty());
    }

    @Test
    public void dailyAlarmReportsEachFinishedDayOnce() {
        Hosts.register();
        Hosts.grantPermissions();
        start(true);
        final GregorianCalendar day = new GregorianCalendar();
        CalendarUtils2.truncateToDay(day);
        day.add(GregorianCalendar.DATE, -4);
        // The last reported day is set to midnight four days ago, so the alarm has finished days
        // after it to report.
        Preferences.getSharedPreferences(app).edit().putLong("telemetryLastDayReported", day.getTimeInMillis()).commit();

        // One event on the first day to report (three days ago), none on the second.
        final ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.com");
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.example");
        calendar.put(CalendarContract.Calendars.VISIBLE, 1);
        final long calendarId = ContentUris.parseId(app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar));
        final ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, "Lunch");
        // 36 hours after midnight four days ago is noon three days ago; the event ends an hour
        // later at 13:00.
        event.put(CalendarContract.Events.DTSTART, day.getTimeInMillis() + 36L * 60 * 60 * 1000);
        event.put(CalendarContract.Events.DTEND, day.getTimeInMillis() + 37L * 60 * 60 * 1000);
        event.put(CalendarContract.Events.EVENT_TIMEZONE, java.util.TimeZone.getDefault().getID());
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);

        // onReceive is called directly, so no alarm has to be scheduled or fired.
        new TelemetryAlarm().onReceive(app, new Intent(app, TelemetryAlarm.class));

        final List<String> days = new ArrayList<>();
        for (final Bundle sent : telemetry.received) {
            final String property = sent.getString("property");
            // Only the weekDay and weekendDay entries carry one value per day; every other
            // property is skipped.
            if ("weekDay".equals(property) || "weekendDay".equals(property)) {
                days.add(sent.getString("value"));
            }
        }
        // Two days are reported in order: 1 for the day with the lunch and 0 for the day after it.
        assertEquals(Arrays.asList("1", "0"), days);

        // The days are remembered: a second alarm the same day sends none again.
        telemetry.received.clear();
        // The first alarm moved the last reported day forward, so this one sends no weekDay entry
        // again.
        new TelemetryAlarm().onReceive(app, new Intent(app, TelemetryAlarm.class));
        for (final Bundle sent : telemetry.received) {
            assertFalse(sent.getString("property"), "weekDay".equals(sent.getString("property")));
        }
    }

    @Test
    public void screenOffAfterStartUpSendsThePendingCounts() throws Exception {
        Hosts.register();
        Hosts.grantPermissions();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.GET_ACCOUNTS);
        shadowOf(app.getPackageManager()).installPackage(InfrastructureAppStandIn.packageInfo(true));
        start(true);
        final Field initialized = CalendarApplication.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false); // other tests in this JVM may have started the app already
        // With initialized reset, onPermissionsGranted performs the app's start-up again, and the
        // screen-off handling tested here depends on it.
        CalendarApplication.onPermissionsGranted(app);
        final GregorianCalendar day = new GregorianCalendar();
        CalendarUtils2.truncateToDay(day);
        day.add(GregorianCalendar.DATE, -4);
        Preferences.getSharedPreferences(app).edit().putLong("telemetryLastDayReported", day.getTimeInMillis()).commit();

        shadowOf(app).clearStartedServices(); // the telemetry host's bind
        // The screen-off broadcast only records a start of TelemetryService, so the test takes
        // that intent and runs the service itself with startCommand.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        final Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TelemetryService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(TelemetryService.class, started).create().startCommand(0, 1);

        int days = 0;
        for (final Bundle sent : telemetry.received) {
            days += Arrays.asList("weekDay", "weekendDay").contains(sent.getString("property")) ? 1 : 0;
        }
        // Counted through the service, the same two finished days are reported as in the alarm
        // test.
        assertEquals(2, days);
    }
}
