/*
 * Robolectric tests drive the event details screen end to end. setUp fills the calendar content
 * provider with one owned calendar, a weekly event, three attendees and a reminder. Each test
 * opens the screen through ViewEventActivity.start, the way another screen would, then clicks
 * views or menu items and checks the shown text or the intent, dialog, toast or provider row that
 * the action produced. launch resumes the activity, polls with await until the participants
 * section has filled in, and idles the main looper half a second. The fields calendarId and
 * eventId are shared by setUp, the helpers and the tests, so a test that replaces the event must
 * reassign eventId before it calls attendee or startIntent.
 */
package com.garrobex.calendar.ui.viewevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.CalendarContract;
import android.support.design.widget.CollapsingToolbarLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.Launch;
import com.garrobex.calendar.R;
import com.garrobex.calendar.dataloader.DataLoaderService;
import com.garrobex.calendar.ui.settings.QuickResponseActivity;
import com.garrobex.profile.ProfileManager;
import com.garrobex.provider.MessageContract;
import com.garrobex.stubs.ConciergeStoreStandIn;
import com.garrobex.stubs.Hosts;
import com.garrobex.stubs.InfrastructureAppStandIn;
import com.garrobex.widget.tags.contact.email.EmailTags;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowParcel;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The event details screen over an event of the calendar store: what it shows and what its actions
 * start.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewEventActivityTest {

    /**
     * Account name, owner account and the "Me" attendee's email all take this value, so the screen
     * sees the user as both calendar owner and invitee; myStatus and the attendee delete match
     * rows by it.
     */
    static final String OWNER = "me@example.com";
    /**
     * One hour in milliseconds, 3,600,000; startIntent adds it to the begin time to get the end
     * time.
     */
    static final long HOUR = 60L * 60 * 1000;
    static final long START = 1767261600000L; // 2026-01-01 10:00 UTC

    /**
     * Content resolver of the Robolectric application; setUp writes the fixture through it and
     * tests read results back from it.
     */
    ContentResolver resolver;
    long calendarId;
    /**
     * Id of the event under test, set in setUp and replaced in respondingStoresTheChosenAnswer;
     * attendee, startIntent and myStatus read it, so it must hold the current event before they
     * run.
     */
    long eventId;

    @Before
    public void setUp() {
        // Registrations and permission grants come before any insert or launch, so the screen
        // finds them already in place when it starts.
        Hosts.register();
        Hosts.grantPermissions();
        Hosts.bindable(DataLoaderService.class);
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(InfrastructureAppStandIn.packageInfo(true));
        // The screen also asks for the phone (join a call) and accounts permissions.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.GET_ACCOUNTS);
        resolver = app.getContentResolver();

        final ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, OWNER);
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.example");
        calendar.put(CalendarContract.Calendars.OWNER_ACCOUNT, OWNER);
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
        calendar.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF1E88E5);
        // Owner access on a visible, synced calendar whose OWNER_ACCOUNT matches an attendee makes
        // the user both owner and invitee of the event.
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        calendar.put(CalendarContract.Calendars.VISIBLE, 1);
        calendar.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        // parseId takes the trailing id segment of the returned row Uri; the event below needs
        // this id, so the calendar row must be inserted first.
        calendarId = ContentUris.parseId(resolver.insert(CalendarContract.Calendars.CONTENT_URI, calendar));

        final ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, "Design review");
        event.put(CalendarContract.Events.EVENT_LOCATION, "Room 5");
        // Besides a link, the description holds a JSON block whose PN and AC values the join test
        // expects to see dialled as "+1 555 0100,1234#".
        event.put(CalendarContract.Events.DESCRIPTION, "Agenda at https://example.com/agenda\n"
                + "{\"PD\":{\"PN\":\"+1 555 0100\",\"AC\":\"1234\"},\"ED\":{},\"NL\":[\"+1 555 0100\"],\"LL\":[\"0\"]}");
        event.put(CalendarContract.Events.DTSTART, START);
        // The repeating event uses a one-hour DURATION instead of DTEND, as the calendar contract
        // requires for recurring rows; the RRULE gives weekly Thursday occurrences, which
        // showsStoredEvent checks through a label starting with "Weekly".
        event.put(CalendarContract.Events.DURATION, "PT1H");
        event.put(CalendarContract.Events.RRULE, "FREQ=WEEKLY;BYDAY=TH");
        event.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        event.put(CalendarContract.Events.ORGANIZER, "boss@example.com");
        // Private access is what showsStoredEvent relies on to see the privacy row.
        event.put(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_PRIVATE);
        event.put(CalendarContract.Events.HAS_ATTENDEE_DATA, 1);
        eventId = ContentUris.parseId(resolver.insert(CalendarContract.Events.CONTENT_URI, event));

        // Three attendees: the organiser, the user still at INVITED (so the response bar can
        // answer), and one who declined; showsStoredEvent expects exactly these three rows.
        attendee("Boss", "boss@example.com", CalendarContract.Attendees.RELATIONSHIP_ORGANIZER,
                CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
        attendee("Me", OWNER, CalendarContract.Attendees.RELATIONSHIP_ATTENDEE,
                CalendarContract.Attendees.ATTENDEE_STATUS_INVITED);
        attendee("Ann", "ann@example.com", CalendarContract.Attendees.RELATIONSHIP_ATTENDEE,
                CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED);

        // A single 15-minute alert, the one row the reminders list must show.
        final ContentValues reminder = new ContentValues();
        reminder.put(CalendarContract.Reminders.EVENT_ID, eventId);
        reminder.put(CalendarContract.Reminders.MINUTES, 15);
        reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        resolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder);
    }

    /**
     * Adds an attendee row to whichever event eventId names at call time.
     */
    private void attendee(String name, String email, int relationship, int status) {
        final ContentValues values = new ContentValues();
        values.put(CalendarContract.Attendees.EVENT_ID, eventId);
        values.put(CalendarContract.Attendees.ATTENDEE_NAME, name);
        values.put(CalendarContract.Attendees.ATTENDEE_EMAIL, email);
        values.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, relationship);
        values.put(CalendarContract.Attendees.ATTENDEE_STATUS, status);
        resolver.insert(CalendarContract.Attendees.CONTENT_URI, values);
    }

    /** What ViewEventActivity.start asks for, from another screen. */
    private Intent startIntent() {
        return startIntent(eventId, "Design review", START);
    }

    /**
     * A throwaway Activity calls ViewEventActivity.start, so the intent comes from the same code
     * path other screens use. The end is one hour after the begin: begin START gives end START +
     * 3,600,000. The shadow records the started intent instead of launching it, and the assertion
     * fails the test if start dropped the request.
     */
    private Intent startIntent(long eventId, String title, long begin) {
        final Activity caller = Robolectric.setupActivity(Activity.class);
        final ViewEventActivity.EventParams params = new ViewEventActivity.EventParams();
        params.setEventId(eventId);
        // Profile serial number of the caller's current profile, so the screen opens under the
        // same profile.
        params.setProfileId(ProfileManager.getCurrentProfile(caller).serialNumber);
        params.setBeginTime(begin);
        params.setEndTime(begin + HOUR);
        params.setTitle(title);
        params.setEventLocation("Room 5");
        ViewEventActivity.start(caller, params);
        final Intent intent = shadowOf(caller).getNextStartedActivity();
        assertNotNull("start() launched nothing", intent);
        return intent;
    }

    private ViewEventActivity open() throws Exception {
        return open(startIntent());
    }

    private ViewEventActivity open(Intent intent) throws Exception {
        return launch(intent).get();
    }

    /**
     * setup() takes the activity through create, start and resume; the controller is returned so
     * tests such as the rotation one can call recreate on it.
     */
    private ActivityController<ViewEventActivity> launch(Intent intent) throws Exception {
        final ActivityController<ViewEventActivity> controller = Robolectric.buildActivity(ViewEventActivity.class, intent).setup();
        // The participants container turns visible only after the screen's queries have answered;
        // returning earlier would leave tests reading empty views.
        await(() -> visible(controller.get(), R.id.view_event_fragment_participants_container));
        // Half a second after it resumes the screen may be started again (start() drops requests
        // until then).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return controller;
    }

    /**
     * A missing view counts as not visible, and only VISIBLE passes, so INVISIBLE and GONE both
     * give false; the visibility of ancestors is not checked.
     */
    static boolean visible(Activity activity, int id) {
        final View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * The id must name a TextView in the current layout: a missing view throws
     * NullPointerException, and another view type throws ClassCastException.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds; the queries answer from a worker thread. */
    static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is 10 seconds of wall-clock time because workers run in real time. Each
        // round calls Hosts.runServices and then checks the condition before it looks at the
        // deadline, so a condition that has just come true still passes. Exceptions thrown by the
        // condition propagate unchanged.
        final long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            Hosts.runServices();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // A 10 ms pause between rounds gives worker threads time to answer.
            Thread.sleep(10);
        }
    }

    @Test
    public void showsStoredEvent() throws Exception {
        final ViewEventActivity activity = open();
        // Reminders fill in separately from participants, so this second wait must come before the
        // reminder rows are counted.
        await(() -> visible(activity, R.id.view_event_fragment_reminders_container));

        final CollapsingToolbarLayout header = (CollapsingToolbarLayout) activity.findViewById(R.id.view_event_fragment_collapsing_toolbar);
        assertEquals("Design review", header.getTitle().toString());
        assertTrue(text(activity, R.id.view_event_fragment_start_date).length() > 0);
        assertEquals("Work", text(activity, R.id.view_event_fragment_calendar_name));
        assertEquals("Room 5", text(activity, R.id.view_event_fragment_location_description));
        // Passing the label as the message shows its actual text when the prefix check fails.
        assertTrue(text(activity, R.id.view_event_fragment_recurrence_label), 
                text(activity, R.id.view_event_fragment_recurrence_label).startsWith("Weekly"));
        assertTrue(visible(activity, R.id.view_event_fragment_privacy_container));

        final ViewGroup participants = (ViewGroup) activity.findViewById(R.id.view_event_fragment_participants_body);
        // One row per attendee inserted in setUp.
        assertEquals(3, participants.getChildCount());
        assertEquals("3 participants", text(activity, R.id.view_event_fragment_participants_label));
        // The organiser's row shows the role instead of its accepted status, and the user's
        // INVITED status reads as no response.
        assertEquals("Organiser", response(participants, "Boss"));
        assertEquals("No response", response(participants, "Me"));
        assertEquals("Declined", response(participants, "Ann"));

        final ViewGroup reminders = (ViewGroup) activity.findViewById(R.id.view_event_fragment_reminders_list);
        assertEquals(1, reminders.getChildCount());
    }

    /** A recent-contacts store that is there but answers no cursor, as a missing provider does. */
    public static class NoCursorProvider extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    @Test
    public void participantsShowWhenTheRecentContactsLookupGetsNoCursor() throws Exception {
        // Registers the provider under this authority for this test only.
        Robolectric.setupContentProvider(NoCursorProvider.class, "com.garrobex.analytics");
        final ViewEventActivity activity = open();

        final ViewGroup participants = (ViewGroup) activity.findViewById(R.id.view_event_fragment_participants_body);
        // Participants still fill in with their statuses although the lookup got no cursor.
        assertEquals(3, participants.getChildCount());
        assertEquals("Declined", response(participants, "Ann"));
    }

    /**
     * Parcels as on a device, where marshalled parcels joined end to end unmarshall into one that
     * holds them all; Robolectric's keeps only the first, and the data loader's day cache
     * (ImmutableDailyInstances) joins one marshalled parcel per instance.
     */
    @Implements(Parcel.class)
    public static class JoinableParcel extends ShadowParcel {
        /**
         * Prefixes Robolectric's bytes with their length as a big-endian int, ByteBuffer's default
         * order: 100 bytes come out as 104, with the first four holding 100. Two such outputs
         * joined end to end stay two self-delimiting parts that nativeUnmarshall can split again.
         */
        @Implementation
        protected static byte[] nativeMarshall(long ptr) {
            final byte[] bytes = ShadowParcel.nativeMarshall(ptr);
            return ByteBuffer.allocate(4 + bytes.length).putInt(bytes.length).put(bytes).array();
        }

        @Implementation
        protected static void nativeUnmarshall(long ptr, byte[] data, int offset, int length) {
            final ByteBuffer in = ByteBuffer.wrap(data, offset, length);
            for (boolean first = true; in.hasRemaining(); first = false) {
                // Each part on its own: Robolectric reads a part at an offset past its length as zeroes.
                final byte[] bytes = new byte[in.getInt()];
                in.get(bytes);
                final Parcel part = Parcel.obtain();
                // mNativePtr is the scratch parcel's handle, which the shadow's static native
                // methods take in place of the object.
                final long partPtr = ReflectionHelpers.getField(part, "mNativePtr");
                ShadowParcel.nativeUnmarshall(first ? ptr : partPtr, bytes, 0, bytes.length);
                if (!first) {
                    ShadowParcel.nativeAppendFrom(ptr, partPtr, 0, part.dataSize());
                }
                // The scratch parcel goes back to the pool once its bytes have been appended to
                // the target.
                part.recycle();
            }
        }
    }

    @Test
    @Config(shadows = JoinableParcel.class)
    public void anotherStoredEventThatOverlapsShowsTheConflictBanner() throws Exception {
        // Ended meetings never conflict, so this is a Thursday of the series years ahead.
        final long begin = START + 520 * 7 * 24 * HOUR;
        // 520 weeks after START is 520 × 604,800,000 = 314,496,000,000 ms later, the same weekday
        // and time. The clash below runs from half an hour into that occurrence to half an hour
        // after it ends, so the two overlap by 30 minutes.
        final ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, "Clash");
        event.put(CalendarContract.Events.DTSTART, begin + HOUR / 2);
        event.put(CalendarContract.Events.DTEND, begin + 3 * HOUR / 2);
        event.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        resolver.insert(CalendarContract.Events.CONTENT_URI, event);

        // Passing the far begin time makes the screen show that occurrence rather than the first
        // one.
        final ViewEventActivity activity = open(startIntent(eventId, "Design review", begin));

        await(() -> visible(activity, R.id.view_event_fragment_warning_container));
        assertEquals("Conflicts with other meetings", text(activity, R.id.view_event_fragment_warning_label));
    }

    /** A title too long for the banner's line shows in full after a tap on the banner, and one line after a tap in the body. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void tapOnTheBannerShowsALongTitleInFull() throws Exception {
        // Native graphics on a fixed 360×640 dp screen give real text measurement, so the line
        // counts below depend on actual glyph widths. The title is changed in the store and also
        // passed in the intent, so both sources agree.
        final String title = "Quarterly planning review with the whole design team";
        final ContentValues renamed = new ContentValues();
        renamed.put(CalendarContract.Events.TITLE, title);
        resolver.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), renamed, null, null);
        final ViewEventActivity activity = open(startIntent(eventId, title, START));
        final CollapsingToolbarLayout header = (CollapsingToolbarLayout) activity.findViewById(R.id.view_event_fragment_collapsing_toolbar);
        final TextView expanded = (TextView) activity.findViewById(R.id.view_event_fragment_collapsing_toolbar_extra_expanded_text);
        Launch.save(activity, "ViewEventActivity-title");
        // A header taller than the toolbar means it is expanded, so the banner tap below lands
        // inside it.
        assertTrue(header.getHeight() > activity.findViewById(R.id.view_event_fragment_toolbar).getHeight());

        // y = header height − 1 is the last pixel row still inside the header.
        tap(activity.findViewById(R.id.view_event_fragment_banner), header.getHeight() - 1);
        assertTrue(expanded.isShown());
        assertEquals(title, expanded.getText().toString());
        // More than one line, with the last line ending at the title's length, means the text
        // wraps and nothing is cut off.
        assertTrue(expanded.getLineCount() > 1 && expanded.getLayout().getLineEnd(expanded.getLineCount() - 1) == title.length());
        Launch.save(activity, "ViewEventActivity-title-expanded");

        // Tapping the body at y = 1 collapses the text back to one line and gives the title back
        // to the collapsing toolbar.
        tap(activity.findViewById(R.id.view_event_fragment_scroll_view), 1);
        assertEquals(1, expanded.getLineCount());
        assertTrue(header.isTitleEnabled());
    }

    /** A down/up pair at y in the view, then the animators run. */
    private static void tap(View view, int y) {
        // The down and up events go at x = 1 and the given y, with the up 50 ms after the down so
        // that together they read as one tap. Both go straight to the view's dispatchTouchEvent,
        // bypassing its parents. Idling the main looper for one second lets the expand or collapse
        // animators finish before the assertions run.
        final long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * The data loader was last used before the app's own zone was set; an event on another date in
     * that zone than in the device's still shows.
     */
    @Test
    public void eventOnAnotherDateInTheAppsOwnZoneShows() throws Exception {
        // The default TimeZone is JVM-wide, so it is saved here and restored in finally; otherwise
        // it would carry over into later tests.
        final TimeZone device = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // 20:00 in New York on Thursday 1 January is 10:00 on Friday 2 January in Tokyo.
            final long begin = START + 15 * HOUR;
            // begin is START + 15 × 3,600,000 = START + 54,000,000 ms, stored with the New York
            // zone.
            final ContentValues moved = new ContentValues();
            moved.put(CalendarContract.Events.DTSTART, begin);
            moved.put(CalendarContract.Events.EVENT_TIMEZONE, "America/New_York");
            resolver.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), moved, null, null);
            // The first opening, before the app's zone is set, uses the data loader under the
            // device zone; finish then closes that screen.
            open(startIntent(eventId, "Design review", begin)).finish();

            // The app's zone is then set to one in which the event falls on the following date.
            CalendarUtils2.setTimeZone(RuntimeEnvironment.getApplication(), "Asia/Tokyo");
            final ViewEventActivity activity = open(startIntent(eventId, "Design review", begin));

            // A filled calendar name shows the event was found despite the date differing between
            // the zones.
            assertEquals("Work", text(activity, R.id.view_event_fragment_calendar_name));
        } finally {
            // Resets the app zone to "auto" before restoring the device zone, and does both even
            // when an assertion fails.
            CalendarUtils2.setTimeZone(RuntimeEnvironment.getApplication(), "auto");
            TimeZone.setDefault(device);
        }
    }

    @Test
    public void unpaidAppAsksAdUtilsForAnAdAndTheEmptyAdSpaceStaysHidden() throws Exception {
        // The store's licence check answers unpaid, so the screen wants an ad.
        final android.content.pm.ProviderInfo store = new android.content.pm.ProviderInfo();
        store.authority = ConciergeStoreStandIn.AUTHORITY;
        Robolectric.buildContentProvider(ConciergeStoreStandIn.class).create(store);

        final ViewEventActivity activity = open();

        // An ad is enabled and a log under tag "AdUtils" shows one was requested; with nothing
        // delivered, the container must stay GONE and empty while the title still shows.
        assertTrue(activity.isAdEnabled());
        assertFalse("no ad asked of AdUtils", ShadowLog.getLogsForTag("AdUtils").isEmpty());
        final ViewGroup ad = (ViewGroup) activity.findViewById(R.id.view_event_fragment_ad_container);
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(0, ad.getChildCount());
        assertEquals("Design review",
                ((CollapsingToolbarLayout) activity.findViewById(R.id.view_event_fragment_collapsing_toolbar)).getTitle().toString());
    }

    @Test
    public void editRequestStartsTheEditorForTheEvent() throws Exception {
        final ViewEventActivity activity = open();

        // An ACTION_EDIT intent delivered to the open screen must start the editor for a result.
        // The defaults -1 and false make a missing extra fail, and beginTime must equal the begin
        // from the start intent.
        activity.onNewIntent(new Intent(Intent.ACTION_EDIT));

        final Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), edit.getData());
        assertEquals(START, edit.getLongExtra("beginTime", -1));
        assertTrue(edit.getBooleanExtra("editMode", false));
    }

    @Test
    public void joiningTheCallDialsTheConferenceNumberWithItsCode() throws Exception {
        final ViewEventActivity activity = open();
        // The join container appears only after the event has loaded, so the click waits for it.
        await(() -> visible(activity, R.id.view_event_fragment_join_now_container));

        activity.findViewById(R.id.view_event_fragment_join_now_button).performClick();

        final Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The expected dial string is the number, a comma, the code and a hash, escaped by
        // Uri.encode.
        assertEquals("tel:" + Uri.encode("+1 555 0100,1234#"), call.getDataString());
    }

    /**
     * Scans the rows in order and returns the response text of the first row whose name matches
     * exactly; throws AssertionError when no row has that name.
     */
    private static String response(ViewGroup rows, String name) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            final View row = rows.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.view_event_participant_item_name)).getText().toString())) {
                return ((TextView) row.findViewById(R.id.view_event_participant_item_response)).getText().toString();
            }
        }
        throw new AssertionError("no row for " + name);
    }

    @Test
    public void openingTheLocationAsksMapsForItsText() throws Exception {
        final ViewEventActivity activity = open();

        activity.findViewById(R.id.view_event_fragment_location_container).performClick();

        // The maps intent is recorded on the application's shadow, not the activity's, so the
        // location click starts it through the application context.
        final Intent maps = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // "Room 5" becomes the q parameter, with its space escaped as %20 and coordinates 0,0.
        assertEquals(Uri.parse("geo:0,0?q=Room%205"), maps.getData());
    }

    @Test
    public void emailingTheOrganiserOrEveryoneOpensQuickResponse() throws Exception {
        final ViewEventActivity activity = open();
        await(() -> visible(activity, R.id.view_event_fragment_contact_organiser_container));

        activity.findViewById(R.id.view_event_fragment_contact_organiser_container).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuickResponseActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(eventId, intent.getLongExtra("eventId", -1));
        // The default of false makes a missing organiser-only flag fail.
        assertTrue(intent.getBooleanExtra("emailOrganizerOnly", false));

        activity.findViewById(R.id.view_event_fragment_contact_attendees_container).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuickResponseActivity.class.getName(), intent.getComponent().getClassName());
        // The default of true means the attendees button must set the flag to false explicitly.
        assertFalse(intent.getBooleanExtra("emailOrganizerOnly", true));
    }

    @Test
    public void sharingOpensTheForwardDialogForTheEvent() throws Exception {
        final ViewEventActivity activity = open();

        // clickMenuItem reports whether the screen handled the item; idling then runs the posted
        // fragment transaction so the dialog can be found by its tag.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.view_event_menu_share_action));
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(activity.getFragmentManager().findFragmentByTag("ForwardEventDialogFragment"));
    }

    @Test
    public void forwardingToTwoInviteesSendsTheEventThroughTheMessageService() throws Exception {
        // Message account with OWNER's name and type; the sent row must carry its id.
        final ContentValues account = new ContentValues();
        account.put("name", OWNER);
        account.put("type", "com.example");
        final long accountId = ContentUris.parseId(resolver.insert(MessageContract.AttachmentContract.AccountsContract.CONTENT_URI, account));
        final ViewEventActivity activity = open();

        assertTrue(shadowOf(activity).clickMenuItem(R.id.view_event_menu_share_action));
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        final EmailTags tags = (EmailTags) dialog.findViewById(R.id.invitees_tag);
        for (final String invitee : new String[] {"carl@example.com", "dora@example.com"}) {
            // count is taken before each invitee, so each wait needs a new tag from that invitee;
            // IME_ACTION_DONE is what turns the typed text into a tag.
            final int count = tags.getTagValues().size();
            tags.getTextView().append(invitee);
            tags.getTextView().onEditorAction(tags.getTextView(), EditorInfo.IME_ACTION_DONE, null);
            await(() -> tags.getTagValues().size() > count);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.invitation_forwarded), ShadowToast.getTextOfLatestToast());
        // Reads back the message stored under folder_id 4; its subject is the event title prefixed
        // with "Fw: ".
        try (Cursor sent = resolver.query(MessageContract.Messages.CONTENT_URI, new String[] {"subject", "account_id"},
                "folder_id=4", null, null)) {
            assertTrue(sent.moveToFirst());
            assertEquals("Fw: Design review", sent.getString(0));
            assertEquals(accountId, sent.getLong(1));
        }
    }

    /**
     * A calendar owner's forward goes through the calendar's folder (its _sync_id), so after a
     * rotation with the dialog open the restored dialog must still know the event's calendar.
     */
    @Test
    public void forwardFromTheDialogRestoredAfterRotationStillSendsForACalendarOwner() throws Exception {
        // The calendar gets the unified account type and a _SYNC_ID, which makes the forward
        // depend on the calendar's folder.
        final ContentValues owner = new ContentValues();
        owner.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.garrobex.email.unified");
        owner.put(CalendarContract.Calendars._SYNC_ID, "calendar-folder");
        resolver.update(ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, calendarId), owner, null, null);
        // Another account first, so that the owner's account id is no calendar's id.
        final ContentValues account = new ContentValues();
        account.put("name", "other@example.com");
        account.put("type", "com.garrobex.email.unified");
        resolver.insert(MessageContract.AttachmentContract.AccountsContract.CONTENT_URI, account);
        // The same ContentValues is reused with only the name changed, so the owner's account
        // keeps the unified type.
        account.put("name", OWNER);
        final long accountId = ContentUris.parseId(resolver.insert(MessageContract.AttachmentContract.AccountsContract.CONTENT_URI, account));
        // The AccountSubType row links the owner's account id to OWNER.
        final ContentValues subType = new ContentValues();
        subType.put("account_key", accountId);
        subType.put("name", "AccountSubType");
        subType.put("value", OWNER);
        resolver.insert(MessageContract.AttachmentContract.AccountSubTypeColumns.CONTENT_URI, subType);
        final ActivityController<ViewEventActivity> controller = launch(startIntent());
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.view_event_menu_share_action));
        shadowOf(Looper.getMainLooper()).idle();

        // recreate destroys and rebuilds the activity as a rotation does, so the open forward
        // dialog must come back from saved state.
        controller.recreate();
        // As in open(): the recreated screen drops start() for half a second after it resumes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title check shows that the latest dialog is the restored forward dialog and not some
        // other one.
        assertEquals(controller.get().getString(R.string.ics_forward_invitation), shadowOf(dialog).getTitle());
        final EmailTags tags = (EmailTags) dialog.findViewById(R.id.invitees_tag);
        tags.getTextView().append("carl@example.com");
        tags.getTextView().onEditorAction(tags.getTextView(), EditorInfo.IME_ACTION_DONE, null);
        await(() -> tags.getTagValues().size() == 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(controller.get().getString(R.string.invitation_forwarded), ShadowToast.getTextOfLatestToast());
        // The forward must be credited to the owner's account, the second one inserted, and not to
        // the first.
        try (Cursor sent = resolver.query(MessageContract.Messages.CONTENT_URI, new String[] {"account_id"}, "folder_id=4", null, null)) {
            assertTrue(sent.moveToFirst());
            assertEquals(accountId, sent.getLong(0));
        }
    }

    @Test
    public void respondingStoresTheChosenAnswer() throws Exception {
        // A store holding just a single meeting the user is invited to, so each answer goes
        // straight to the store.
        resolver.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), null, null);
        // The replacement is a one-off event with DTEND and two attendees, with the user at
        // INVITED.
        final ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, "Budget");
        event.put(CalendarContract.Events.DTSTART, START);
        event.put(CalendarContract.Events.DTEND, START + HOUR);
        event.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        event.put(CalendarContract.Events.ORGANIZER, "boss@example.com");
        event.put(CalendarContract.Events.HAS_ATTENDEE_DATA, 1);
        eventId = ContentUris.parseId(resolver.insert(CalendarContract.Events.CONTENT_URI, event));
        attendee("Boss", "boss@example.com", CalendarContract.Attendees.RELATIONSHIP_ORGANIZER,
                CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
        attendee("Me", OWNER, CalendarContract.Attendees.RELATIONSHIP_ATTENDEE,
                CalendarContract.Attendees.ATTENDEE_STATUS_INVITED);

        // Each row pairs a response button with the status it must store. The order accepted,
        // tentative, declined makes every expected status differ from the one before it, starting
        // from invited, so each await waits for a fresh write instead of passing on a stale value.
        final int[][] answers = {
            {R.id.view_event_fragment_response_bar_accept_button, CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED},
            {R.id.view_event_fragment_response_bar_tentative_button, CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE},
            {R.id.view_event_fragment_response_bar_decline_button, CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED},
        };
        for (final int[] answer : answers) {
            // A fresh screen is opened each round because answering finishes the screen.
            final ViewEventActivity activity = open(startIntent(eventId, "Budget", START));
            await(() -> visible(activity, R.id.view_event_fragment_response_bar_container));

            activity.findViewById(answer[0]).performClick();

            await(() -> myStatus() == answer[1]);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void userTakenOffTheInviteeListSeesWhyTheBarCannotRespond() throws Exception {
        final ViewEventActivity activity = open();
        await(() -> visible(activity, R.id.view_event_fragment_response_bar_container));

        // The user's attendee row is deleted while the screen is open, so the bar must react to a
        // change in the store.
        resolver.delete(CalendarContract.Attendees.CONTENT_URI, CalendarContract.Attendees.ATTENDEE_EMAIL + "=?", new String[] {OWNER});

        await(() -> activity.getString(R.string.view_event_response_bar_response_unavailable_title)
                .equals(text(activity, R.id.view_event_fragment_response_bar_title)));
        // The bar stays visible and shows why it cannot answer.
        assertTrue(visible(activity, R.id.view_event_fragment_response_bar_container));
    }

    /**
     * Reads the user's stored status for the current eventId; returns -1 when no row matches, a
     * value that none of CalendarContract's attendee status constants uses.
     */
    private int myStatus() {
        try (Cursor cursor = resolver.query(CalendarContract.Attendees.CONTENT_URI,
                new String[] {CalendarContract.Attendees.ATTENDEE_STATUS},
                CalendarContract.Attendees.EVENT_ID + "=? AND " + CalendarContract.Attendees.ATTENDEE_EMAIL + "=?",
                new String[] {String.valueOf(eventId), OWNER}, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }

    @Test
    public void deletingTheSeriesRemovesItFromTheStore() throws Exception {
        final ViewEventActivity activity = open();
        await(() -> visible(activity, R.id.view_event_fragment_calendar_container));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.view_event_menu_delete_event_action));

        // A repeating event asks which occurrences go; the last choice is the whole series.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // setUp stored only one event, so an empty events table means the whole series was
        // deleted.
        await(() -> {
            try (Cursor cursor = resolver.query(CalendarContract.Events.CONTENT_URI, null, null, null, null)) {
                return cursor.getCount() == 0;
            }
        });
        assertTrue(activity.isFinishing());
    }

    @Test
    public void remoteAttachmentIsFetchedThroughTheMessageService() throws Exception {
        // The event's attachment is held by the message service's account of the calendar owner.
        final ContentValues flag = new ContentValues();
        // An extended property named HAS_ATTACHMENTS with value "1" flags the event as having
        // attachments.
        flag.put(CalendarContract.ExtendedProperties.EVENT_ID, eventId);
        flag.put(CalendarContract.ExtendedProperties.NAME, "com.garrobex.calendar.HAS_ATTACHMENTS");
        flag.put(CalendarContract.ExtendedProperties.VALUE, "1");
        resolver.insert(CalendarContract.ExtendedProperties.CONTENT_URI, flag);
        final ContentValues has = new ContentValues();
        // The event is also marked as having extended properties, alongside the flag row above.
        has.put(CalendarContract.Events.HAS_EXTENDED_PROPERTIES, 1);
        resolver.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), has, null, null);

        final ContentValues account = new ContentValues();
        account.put("name", OWNER);
        account.put("type", "com.example");
        final long accountId = ContentUris.parseId(resolver.insert(MessageContract.AttachmentContract.AccountsContract.CONTENT_URI, account));
        final ContentValues subType = new ContentValues();
        subType.put("account_key", accountId);
        subType.put("name", "AccountSubType");
        // The owner's message account gets the subtype value "eas".
        subType.put("value", "eas");
        resolver.insert(MessageContract.AttachmentContract.AccountSubTypeColumns.CONTENT_URI, subType);

        // The source file holds 2048 zero bytes in the cache dir, and its file Uri goes into the
        // attachment row.
        final File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "agenda-source.pdf");
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write(new byte[2048]);
        }
        final ContentValues attachment = new ContentValues();
        attachment.put("account_id", accountId);
        attachment.put("event_id", String.valueOf(eventId));
        attachment.put("name", "agenda.pdf");
        attachment.put("mime_type", "application/pdf");
        attachment.put("uri", Uri.fromFile(source).toString());
        attachment.put("size", 2048L);
        // The row starts at state 0, with a size of 2048 that matches the file.
        attachment.put("state", 0);
        final Uri row = resolver.insert(MessageContract.AttachmentRowColumns.CONTENT_URI, attachment);

        final ViewEventActivity activity = open();
        await(() -> visible(activity, R.id.view_event_fragment_attachments_container));
        // The label uses the singular form for a single attachment.
        assertEquals("1 attachment", text(activity, R.id.view_event_fragment_attachments_label));

        activity.findViewById(R.id.attachment_view_file_container).performClick();

        // The ready icon appears only once the fetch has completed.
        await(() -> visible(activity, R.id.attachment_view_ready_icon));
        try (Cursor cursor = resolver.query(row, new String[] {"state", "cached_file"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // After the fetch, the state is 3 and cached_file points to a 2048-byte file, the same
            // length as the source, so the whole content was copied.
            assertEquals(3, cursor.getInt(0));
            assertEquals(2048, new File(Uri.parse(cursor.getString(1)).getPath()).length());
        }
    }
}
