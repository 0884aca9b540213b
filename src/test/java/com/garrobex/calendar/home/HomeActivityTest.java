/*
 * Drives HomeActivityDeprecated under Robolectric. Each test starts it from an intent and calls
 * Hosts.runServices after each step, then checks the fragment in a pane, the controller's current
 * time, or the next intent the screen started. setUp grants permissions, marks three services
 * bindable, and inserts one calendar holding one event an hour long starting now; the view-intent
 * tests expect that event's id to be opened. The helpers start, nextStarted and await wrap the
 * shared steps: building the activity, finding a started intent on the activity or the
 * application, and polling while services run.
 */
package com.garrobex.calendar.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.widget.ListView;
import android.widget.SearchView;

import com.garrobex.calendar.AfwUtils;
import com.garrobex.calendar.CalendarController;
import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.HomeActivityDeprecated;
import com.garrobex.calendar.NavigationDrawerAdapter;
import com.garrobex.calendar.R;
import com.garrobex.calendar.agenda.AgendaFragmentDeprecated;
import com.garrobex.calendar.dataloader.DataLoaderService;
import com.garrobex.calendar.event.EditEventActivity;
import com.garrobex.calendar.settings.usertimezone.UserTimezoneService;
import com.garrobex.calendar.ui.palette.ViewPaletteService;
import com.garrobex.calendar.ui.schedule.DayScheduleFragment;
import com.garrobex.calendar.ui.attachments.AttachmentsActivity;
import com.garrobex.calendar.ui.base.UserNavigator;
import com.garrobex.calendar.ui.settings.MainSettingsActivity;
import com.garrobex.calendar.ui.viewevent.ViewEventActivity;
import com.garrobex.common.ui.datepicker.DatePickerFragment;
import com.garrobex.concierge.ConciergeManager;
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

    /**
     * Assigned in setUp before each test; the helpers use it for permissions, the content resolver
     * and started intents.
     */
    private Application app;
    /**
     * Row id of the event setUp inserts; tests compare it with the id at the end of the data Uri
     * an opened screen receives.
     */
    private long eventId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Done before any test builds the activity, which may bind these services while it is set
        // up.
        Hosts.register();
        Shadows.shadowOf(app.getPackageManager()).installPackage(InfrastructureAppStandIn.packageInfo(true));
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR, Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);
        Hosts.bindable(DataLoaderService.class);
        Hosts.bindable(UserTimezoneService.class);
        Hosts.bindable(ViewPaletteService.class);
        // Unlike EventStore's calendar this one sets no SYNC_EVENTS. It is owner-access and
        // visible, and as the only calendar row it is the one visible() reads.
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
        // DTSTART and DTEND read the clock separately, so the event lasts one hour plus the few
        // milliseconds between the two calls.
        event.put(CalendarContract.Events.DTSTART, System.currentTimeMillis());
        event.put(CalendarContract.Events.DTEND, System.currentTimeMillis() + 3600000L);
        event.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        eventId = ContentUris.parseId(app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event));
    }

    /**
     * setup() runs create, start and resume; Hosts.runServices is then called once before the
     * activity is handed back.
     */
    private HomeActivityDeprecated start(Intent intent) {
        final ActivityController<HomeActivityDeprecated> controller =
                Robolectric.buildActivity(HomeActivityDeprecated.class, intent).setup();
        Hosts.runServices();
        return controller.get();
    }

    /**
     * Looks on the activity's shadow first, then on the application's, since a screen may be
     * started through either context. Each call consumes the intent it returns, so repeated calls
     * walk through the starts in order. It returns null when neither shadow has one.
     */
    private Intent nextStarted(HomeActivityDeprecated home) {
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        return next != null ? next : Shadows.shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aViewIntentForAnEventOpensThatEvent() {
        // A view intent for an event Uri, carrying a title extra, must end in ViewEventActivity
        // receiving the same event id.
        final Intent intent = new Intent(Intent.ACTION_VIEW,
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId))
                .putExtra(CalendarContract.Events.TITLE, "Review");
        // setClass targets the home activity directly, so no intent resolution is involved.
        final HomeActivityDeprecated home = start(intent.setClass(app, HomeActivityDeprecated.class));
        final Intent opened = nextStarted(home);
        assertNotNull(opened);
        assertEquals(ViewEventActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(eventId, ContentUris.parseId(opened.getData()));
    }

    @Test
    public void aViewIntentForATimeGoesToThatDay() {
        final long day = 1_577_880_000_000L; // 1 January 2020, 12:00 UTC
        // The time path segment carries milliseconds since the epoch. Only year and month are
        // asserted, and both hold in any default time zone for this instant.
        final HomeActivityDeprecated home = start(new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("content://com.android.calendar/time/" + day)).setClass(app, HomeActivityDeprecated.class));
        final java.util.Calendar selected = CalendarController.getInstance(home).getCurrentTime();
        assertEquals(2020, selected.get(java.util.Calendar.YEAR));
        assertEquals(java.util.Calendar.JANUARY, selected.get(java.util.Calendar.MONTH));
    }

    @Test
    public void aTimeLinkSentToTheOpenHomeScreenStaysAfterResume() {
        final ActivityController<HomeActivityDeprecated> controller =
                Robolectric.buildActivity(HomeActivityDeprecated.class, new Intent(app, HomeActivityDeprecated.class)).setup();
        Hosts.runServices();
        // As Android delivers it to an open screen: paused, the new intent, resumed.
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("content://com.android.calendar/time/1577880000000"))).resume();
        // The quick picker must still show the linked month after resume, so a resume that put
        // back the earlier position would fail here.
        Hosts.runServices();
        final java.util.Calendar shown = controller.get().getQuickPicker().getPrimaryPosition().first;
        assertEquals(2020, shown.get(java.util.Calendar.YEAR));
        assertEquals(java.util.Calendar.JANUARY, shown.get(java.util.Calendar.MONTH));
    }

    @Test
    public void theChosenPaneShowsAndIsKeptAsTheStartView() {
        final ActivityController<HomeActivityDeprecated> controller =
                Robolectric.buildActivity(HomeActivityDeprecated.class, new Intent(app, HomeActivityDeprecated.class)).setup();
        Hosts.runServices();
        // The start view is checked only after pause, so the choice may be saved as late as
        // onPause; the stored value for the day pane is 2.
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
        // The keyboard qualifier and hardKeyboardHidden together present a physical keyboard. Both
        // the down and the up event of D are sent to the focused content view, and the body must
        // switch to DayScheduleFragment.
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
        // searchFragment and SearchFragment's searchView are private fields read by reflection, so
        // renaming either breaks this test only when it runs, not when it compiles.
        final java.lang.reflect.Field fragmentField = HomeActivityDeprecated.class.getDeclaredField("searchFragment");
        fragmentField.setAccessible(true);
        final SearchFragment search = (SearchFragment) fragmentField.get(home);
        final java.lang.reflect.Field viewField = SearchFragment.class.getDeclaredField("searchView");
        viewField.setAccessible(true);
        // The search UI is shown before the query is set; setQuery without submitting must still
        // end with the agenda results fragment in the search pane.
        home.onSearchShown();
        ((SearchView) viewField.get(search)).setQuery("Review", false);
        // A second of looper time lets delayed posts from the query run before the results pane is
        // checked.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Hosts.runServices();
        assertTrue(home.getFragmentManager().findFragmentById(R.id.home_activity_search_result_content)
                instanceof AgendaFragmentDeprecated);
    }

    @Test
    public void theNewEventButtonAndTheSettingsItemOpenTheirScreens() {
        final HomeActivityDeprecated home = start(new Intent(app, HomeActivityDeprecated.class));
        // Each click's started intent is taken right after the click, so the editor and the
        // settings checks each see their own intent.
        home.findViewById(R.id.new_event_button).performClick();
        Hosts.runServices();
        assertEquals(EditEventActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Hosts.runServices();
        assertEquals(MainSettingsActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    @Test
    public void anEventLaunchedThroughTheControllerOpensWithoutATitle() {
        final ActivityController<HomeActivityDeprecated> controller =
                Robolectric.buildActivity(HomeActivityDeprecated.class, new Intent(app, HomeActivityDeprecated.class)).setup();
        Hosts.runServices();
        final HomeActivityDeprecated home = controller.get();
        final long now = System.currentTimeMillis();
        // As the editor does after saving in peek mode: the home screen is asked to open the event.
        CalendarController.getInstance(home).launchViewEvent(AfwUtils.getCurrentProfileId(home), eventId, now, now + 3600000L, 0);
        // launchViewEvent does not open the event screen itself: it starts the home activity. Only
        // the home activity, given that intent back, opens ViewEventActivity.
        final Intent toHome = nextStarted(home);
        assertEquals(HomeActivityDeprecated.class.getName(), toHome.getComponent().getClassName());
        // Redelivered to the same running instance, not to a newly built one.
        controller.pause().newIntent(toHome).resume();
        Hosts.runServices();
        final Intent opened = nextStarted(home);
        assertEquals(ViewEventActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(eventId, ContentUris.parseId(opened.getData()));
        // The event screen is built from the opened intent and must not finish after a second of
        // looper time, even though this intent carries no title.
        final ViewEventActivity screen = Robolectric.buildActivity(ViewEventActivity.class, opened).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Hosts.runServices();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aNewEventPostedWithATitleAndTimesOpensTheEditorFilledIn() {
        final HomeActivityDeprecated home = start(new Intent(app, HomeActivityDeprecated.class));
        final long begin = 1_577_880_000_000L;
        // Only the begin, the end and the title matter here; the remaining ids and flags are
        // passed as -1 or 0.
        CalendarController.getInstance(home).buildAndPostEvent(home, 1L, -1, -1, begin, begin + 3600000L,
                0, 0, 0, -1, "Planning", -1);
        final Intent edit = nextStarted(home);
        assertEquals(EditEventActivity.class.getName(), edit.getComponent().getClassName());
        final EditEventActivity editor = Robolectric.buildActivity(EditEventActivity.class, edit).setup().get();
        Hosts.runServices();
        assertEquals("Planning", ((android.widget.TextView) editor.findViewById(R.id.title)).getText().toString());
        // The begin time must reach the editor unchanged as EXTRA_EVENT_BEGIN_TIME, while the
        // title shows in the R.id.title view.
        assertEquals(begin, edit.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    }

    @Test
    public void todayAndAPickedDateMoveThePanes() {
        final ActivityController<HomeActivityDeprecated> controller = Robolectric.buildActivity(HomeActivityDeprecated.class,
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("content://com.android.calendar/time/1577880000000"))
                        .setClass(app, HomeActivityDeprecated.class)).setup();
        Hosts.runServices();
        HomeActivityDeprecated home = controller.get();
        // action_today moves the controller away from the linked day; only the year and the day of
        // year are compared with the clock, not the time.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_today));
        Hosts.runServices();
        final java.util.Calendar today = java.util.Calendar.getInstance();
        assertEquals(today.get(java.util.Calendar.YEAR), CalendarController.getInstance(home).getCurrentTime().get(java.util.Calendar.YEAR));
        assertEquals(today.get(java.util.Calendar.DAY_OF_YEAR),
                CalendarController.getInstance(home).getCurrentTime().get(java.util.Calendar.DAY_OF_YEAR));

        // A date picker left open across a rotation picks for the new screen.
        new DatePickerFragment().show(home.getFragmentManager(), "DatePickerFragment");
        Hosts.runServices();
        // home is reassigned because the earlier instance is destroyed. The picker is looked up
        // again in the new fragment manager, and its month 5 is zero-based, hence the JUNE
        // assertion.
        home = controller.recreate().get();
        Hosts.runServices();
        ((DatePickerFragment) home.getFragmentManager().findFragmentByTag("DatePickerFragment")).onDateSet(null, 2021, 5, 15);
        Hosts.runServices();
        final java.util.Calendar picked = CalendarController.getInstance(home).getCurrentTime();
        assertEquals(2021, picked.get(java.util.Calendar.YEAR));
        assertEquals(java.util.Calendar.JUNE, picked.get(java.util.Calendar.MONTH));
        assertEquals(15, picked.get(java.util.Calendar.DAY_OF_MONTH));
    }

    @Test
    public void theAttachmentsItemOpensTheAttachments() {
        final HomeActivityDeprecated home = start(new Intent(app, HomeActivityDeprecated.class));
        // The menu item must start AttachmentsActivity, and that screen, once built from the same
        // intent, must place a fragment in its content container.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.home_menu_action_attachments));
        final Intent opened = nextStarted(home);
        assertEquals(AttachmentsActivity.class.getName(), opened.getComponent().getClassName());
        final AttachmentsActivity attachments = Robolectric.buildActivity(AttachmentsActivity.class, opened).setup().get();
        Hosts.runServices();
        assertNotNull(attachments.getFragmentManager().findFragmentById(R.id.attachments_activity_content));
    }

    /**
     * Unlike EventStore.await, this runs Hosts.runServices between tries instead of idling the
     * looper, and fails through assertTrue after ten seconds. A condition that is already true
     * returns at once without running any services.
     */
    private static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        final long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            Hosts.runServices();
        }
    }

    /** The drawer's list takes the width updateDrawerWidth gives it, and the panel holds it whole. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theDrawerPanelHoldsTheWholeListWidth() {
        final HomeActivityDeprecated home = start(new Intent(app, HomeActivityDeprecated.class));
        final View list = home.findViewById(R.id.home_activity_drawer_list);
        assertEquals(list.getWidth(), home.findViewById(R.id.home_activity_drawer_content).getWidth());
        // At xhdpi one dp is two pixels, so the list is (360 - 64) dp = 296 dp = 592 px wide, and
        // the content panel around it must be exactly as wide.
        assertEquals((360 - 64) * 2, list.getWidth());
    }

    @Test
    public void tappingACalendarInTheDrawerWritesItsVisibilityToTheStore() throws Exception {
        final HomeActivityDeprecated home = start(new Intent(app, HomeActivityDeprecated.class));
        final ListView list = (ListView) home.findViewById(R.id.home_activity_drawer_list);
        final NavigationDrawerAdapter drawer = (NavigationDrawerAdapter) list.getAdapter();
        // The drawer rows are filled asynchronously, so the test waits until the adapter holds
        // exactly two rows.
        await(() -> drawer.visibleRows.size() == 2);
        // The account's header, then its calendar.
        assertTrue(drawer.visibleRows.get(0).isGroupHeader);
        // Each click on this row flips the calendar's VISIBLE column, first to 0 and then back to
        // 1. The write lands asynchronously, hence the awaits.
        final int position = drawer.getFirstCalendarPosition() + 1;
        list.performItemClick(drawer.getView(position, null, list), position, position);
        await(() -> visible() == 0);
        list.performItemClick(drawer.getView(position, null, list), position, position);
        await(() -> visible() == 1);
    }

    /**
     * Reads VISIBLE from the first calendar row, which is the single calendar setUp inserted; an
     * empty result would fail on getInt.
     */
    private int visible() {
        try (android.database.Cursor c = app.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars.VISIBLE}, null, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** Android's sync status listeners, which Robolectric leaves out. */
    @org.robolectric.annotation.Implements(android.content.ContentResolver.class)
    public static class SyncStatusShadow extends org.robolectric.shadows.ShadowContentResolver {
        /**
         * Returns the callback itself as the handle, so registration succeeds, but no status
         * change is ever reported to it.
         */
        @org.robolectric.annotation.Implementation
        protected static Object addStatusChangeListener(int mask, android.content.SyncStatusObserver callback) {
            return callback;
        }

        /**
         * Removal does nothing, matching an add that kept nothing.
         */
        @org.robolectric.annotation.Implementation
        protected static void removeStatusChangeListener(Object handle) {
        }
    }

    /**
     * The shadow config applies only to this test.
     */
    @Test
    @Config(shadows = SyncStatusShadow.class)
    public void theDrawersActionsStartTheirScreens() throws Exception {
        // The account matches the calendar's name and type; the sync assertion below reads the
        // sync status for this account.
        final android.accounts.Account account = new android.accounts.Account("me@example.com", "com.example");
        Shadows.shadowOf(android.accounts.AccountManager.get(app)).addAccount(account);
        // The store's purchase screen; the store answers unpaid.
        final android.content.ComponentName store = new android.content.ComponentName(InfrastructureAppStandIn.PACKAGE, "Nag");
        // The activity plus an ACTION_SHOW_NAG filter with the default category make that action
        // resolvable. The home screen starts it right away, as the first assertion after start
        // checks.
        Shadows.shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        final android.content.IntentFilter nag = new android.content.IntentFilter(ConciergeManager.ACTION_SHOW_NAG);
        nag.addCategory(Intent.CATEGORY_DEFAULT);
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, nag);
        final HomeActivityDeprecated home = start(new Intent(app, HomeActivityDeprecated.class));
        assertEquals(ConciergeManager.ACTION_SHOW_NAG, nextStarted(home).getAction());
        final ListView list = (ListView) home.findViewById(R.id.home_activity_drawer_list);
        final NavigationDrawerAdapter drawer = (NavigationDrawerAdapter) list.getAdapter();
        await(() -> drawer.visibleRows.size() == 2);
        // The action rows are addressed from the end of the list, end - 6 through end - 1, so
        // adding or removing a row at the bottom shifts every check below.
        final int end = drawer.getCount();

        // The row just above the first calendar holds the account_add view, which must start
        // ACTION_ADD_ACCOUNT.
        drawer.getView(drawer.getFirstCalendarPosition() - 1, null, list).findViewById(R.id.account_add).performClick();
        assertEquals(android.provider.Settings.ACTION_ADD_ACCOUNT, nextStarted(home).getAction());

        // Clicking this row must show the progress bar and record at least one sync request for
        // the account on the calendar authority.
        drawer.getView(end - 6, null, list).performClick();
        Hosts.runServices();
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_activity_progress_bar).getVisibility());
        assertTrue(org.robolectric.shadows.ShadowContentResolver.getStatus(account, CalendarContract.AUTHORITY).syncRequests > 0);

        drawer.getView(end - 5, null, list).performClick();
        Hosts.runServices();
        assertEquals(MainSettingsActivity.class.getName(), nextStarted(home).getComponent().getClassName());

        drawer.getView(end - 4, null, list).performClick();
        // Only the scheme of the started link is checked.
        assertEquals("http", nextStarted(home).getData().getScheme());

        drawer.getView(end - 3, null, list).performClick();
        // The started link carries the app's own package name.
        assertEquals("market://details?id=" + app.getPackageName(), nextStarted(home).getDataString());

        final View purchase = drawer.getView(end - 2, null, list);
        // The purchase row must be visible, and clicking it starts ACTION_SHOW_NAG again.
        assertEquals(View.VISIBLE, purchase.getVisibility());
        purchase.performClick();
        assertEquals(ConciergeManager.ACTION_SHOW_NAG, nextStarted(home).getAction());

        drawer.getView(end - 1, null, list).performClick();
        assertEquals("com.garrobex.intent.action.SHOW_AVAILABLE_APPS", nextStarted(home).getAction());
    }

    @Test
    public void aDayTappedInTheQuickPickerMovesThePanesAndTheBottomSheetClosesOnBack() throws Exception {
        final HomeActivityDeprecated home = start(new Intent(app, HomeActivityDeprecated.class));
        home.onGotoDatePressed();
        // Two seconds of looper time let the navigator's posted work finish before isNavigatorOpen
        // and the lower date container are checked.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        Hosts.runServices();
        assertTrue(home.isNavigatorOpen());
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_activity_lower_date_container).getVisibility());
        // quickPicker is read by reflection, so renaming the field breaks this test only when it
        // runs.
        final java.lang.reflect.Field field = HomeActivityDeprecated.class.getDeclaredField("quickPicker");
        field.setAccessible(true);
        final UserNavigator picker = (UserNavigator) field.get(home);
        final DateKey shown = picker.getSelectedPage().getData().getPivotDate();
        // Picks day 10 of the shown month, or 11 when the pivot is already day 10, so the tap
        // always changes the date: a pivot of 10 gives 11 and a pivot of 23 gives 10.
        final DateKey day = new DateKey(shown.getYear(), shown.getMonth(), shown.getDay() == 10 ? 11 : 10);
        picker.getSelectedPage().findDateView(day).performClick();
        Hosts.runServices();
        assertEquals(day, new DateKey(CalendarController.getInstance(home).getCurrentTime()));

        // Any view serves as the sheet's content. Back must close the sheet and leave the activity
        // running instead of finishing it.
        home.openBottomSheet(new View(home));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(home.isBottomSheetShown());
        home.onBackPressed();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse(home.isBottomSheetShown());
        assertFalse(home.isFinishing());
    }
}
