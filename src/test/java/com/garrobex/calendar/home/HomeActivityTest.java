package com.garrobex.calendar.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CalendarContract;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SearchView;

import com.garrobex.calendar.CalendarController;
import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.HomeActivityDeprecated;
import com.garrobex.calendar.R;
import com.garrobex.calendar.agenda.AgendaFragmentDeprecated;
import com.garrobex.calendar.dataloader.DataLoaderService;
import com.garrobex.calendar.event.EditEventActivity;
import com.garrobex.calendar.settings.usertimezone.UserTimezoneService;
import com.garrobex.calendar.ui.palette.ViewPaletteService;
import com.garrobex.calendar.ui.schedule.DayScheduleFragment;
import com.garrobex.calendar.ui.settings.MainSettingsActivity;
import com.garrobex.calendar.ui.viewevent.ViewEventActivity;
import com.garrobex.common.ui.search.SearchFragment;
import com.garrobex.stubs.Hosts;
import com.garrobex.stubs.InfrastructureAppStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/** The home screen: its panes, its intents and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private Application app;
    private long eventId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Hosts.register();
        Shadows.shadowOf(app.getPackageManager()).installPackage(InfrastructureAppStandIn.packageInfo(true));
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR, Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);
        Hosts.bindable(DataLoaderService.class);
        Hosts.bindable(UserTimezoneService.class);
        Hosts.bindable(ViewPaletteService.class);
        final ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.com");
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.example");
        calendar.put(CalendarContract.Calendars.OWNER_ACCOUNT, "me@example.com");
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        calendar.put(CalendarContract.Calendars.VISIBLE, 1);
        final long calendarId = ContentUris.parseId(app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar));
        final ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, "Review");
        event.put(CalendarContract.Events.DTSTART, System.currentTimeMillis());
        event.put(CalendarContract.Events.DTEND, System.currentTimeMillis() + 3600000L);
        event.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        eventId = ContentUris.parseId(app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event));
    }

    private HomeActivityDeprecated start(Intent intent) {
        final ActivityController<HomeActivityDeprecated> controller =
                Robolectric.buildActivity(HomeActivityDeprecated.class, intent).setup();
        Hosts.runServices();
        return controller.get();
    }

    private Intent nextStarted(HomeActivityDeprecated home) {
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        return next != null ? next : Shadows.shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aViewIntentForAnEventOpensThatEvent() {
        final Intent intent = new Intent(Intent.ACTION_VIEW,
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId))
                .putExtra(CalendarContract.Events.TITLE, "Review");
        final HomeActivityDeprecated home = start(intent.setClass(app, HomeActivityDeprecated.class));
        final Intent opened = nextStarted(home);
        assertNotNull(opened);
        assertEquals(ViewEventActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(eventId, ContentUris.parseId(opened.getData()));
    }

    @Test
    public void aViewIntentForATimeGoesToThatDay() {
        final long day = 1_577_880_000_000L; // 1 January 2020, 12:00 UTC
        final HomeActivityDeprecated home = start(new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("content://com.android.calendar/time/" + day)).setClass(app, HomeActivityDeprecated.class));
        final java.util.Calendar selected = CalendarController.getInstance(home).getCurrentTime();
        assertEquals(2020, selected.get(java.util.Calendar.YEAR));
        assertEquals(java.util.Calendar.JANUARY, selected.get(java.util.Calendar.MONTH));
    }

    @Test
    public void theChosenPaneShowsAndIsKeptAsTheStartView() {
        final ActivityController<HomeActivityDeprecated> controller =
                Robolectric.buildActivity(HomeActivityDeprecated.class, new Intent(app, HomeActivityDeprecated.class)).setup();
        Hosts.runServices();
        controller.get().selectDayView();
        Hosts.runServices();
        assertTrue(controller.get().getFragmentManager().findFragmentById(R.id.home_activity_body_content)
                instanceof DayScheduleFragment);
        controller.pause();
        assertEquals(2, CalendarUtils2.getStartView(app));
    }

    @Test
    @Config(qualifiers = "keysexposed-qwerty")
    public void aKeyOfAPhysicalKeyboardSwitchesThePane() {
        final HomeActivityDeprecated home = start(new Intent(app, HomeActivityDeprecated.class));
        final View content = home.findViewById(android.R.id.content);
        home.getResources().getConfiguration().hardKeyboardHidden = android.content.res.Configuration.HARDKEYBOARDHIDDEN_NO;
        content.requestFocus();
        content.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_D));
        content.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_D));
        Hosts.runServices();
        assertTrue(home.getFragmentManager().findFragmentById(R.id.home_activity_body_content) instanceof DayScheduleFragment);
    }

    @Test
    public void theSearchBoxHandsItsQueryToTheHomeScreen() throws Exception {
        final HomeActivityDeprecated home = start(new Intent(app, HomeActivityDeprecated.class));
        final java.lang.reflect.Field fragmentField = HomeActivityDeprecated.class.getDeclaredField("searchFragment");
        fragmentField.setAccessible(true);
        final SearchFragment search = (SearchFragment) fragmentField.get(home);
        final java.lang.reflect.Field viewField = SearchFragment.class.getDeclaredField("searchView");
        viewField.setAccessible(true);
        home.onSearchShown();
        ((SearchView) viewField.get(search)).setQuery("Review", false);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Hosts.runServices();
        assertTrue(home.getFragmentManager().findFragmentById(R.id.home_activity_search_result_content)
                instanceof AgendaFragmentDeprecated);
    }

    @Test
    public void theNewEventButtonAndTheSettingsItemOpenTheirScreens() {
        final HomeActivityDeprecated home = start(new Intent(app, HomeActivityDeprecated.class));
        home.findViewById(R.id.new_event_button).performClick();
        Hosts.runServices();
        assertEquals(EditEventActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Hosts.runServices();
        assertEquals(MainSettingsActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }
}
