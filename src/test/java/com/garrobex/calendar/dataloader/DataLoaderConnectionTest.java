/*
 * Exercises DataLoaderConnection end to end against the platform calendar and contacts stores as
 * Robolectric provides them. Each test inserts rows into one calendar made in setUp, binds a
 * connection and watches a March 2024 range. It then calls Hosts.runServices so the service's work
 * and callbacks finish before the assertions read the delivered AbstractInstanceCache day by day.
 * The default time zone is switched to Europe/Berlin for every test and put back afterwards, so
 * day boundaries are Berlin midnights. Further tests cover the calendar list, contact birthdays,
 * store observers, stopping watches, a replaced service, extended properties and foreground
 * refresh.
 */
package com.garrobex.calendar.dataloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.dataloader.cache.instances.AbstractInstanceCache;
import com.garrobex.calendar.dataloader.cache.instances.DailyInstances;
import com.garrobex.calendar.dataloader.cache.calendar.AbstractCalendarCache;
import com.garrobex.calendar.dataloader.engine.calendars.CalendarManager;
import com.garrobex.calendar.entity.calendar.AbstractCalendar;
import com.garrobex.calendar.entity.contact.ContactEvent;
import com.garrobex.calendar.entity.instance.AbstractInstance;
import com.garrobex.calendar.settings.usertimezone.UserTimezoneService;
import com.garrobex.profile.ProfileManager;
import com.garrobex.stubs.Hosts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DataLoaderConnectionTest {

    /**
     * Zone of the default TimeZone during each test, of every non-all-day event and of every day
     * the helpers look up.
     */
    private static final String ZONE = "Europe/Berlin";
    /**
     * Default zone found before setUp; tearDown puts it back so later test classes do not inherit
     * Berlin.
     */
    private TimeZone saved;
    private ContentResolver resolver;
    /**
     * Id of the calendar inserted in setUp; every event row is filed under it.
     */
    private long calendarId;

    @Before
    public void setUp() {
        saved = TimeZone.getDefault();
        // The zone is set before any service is bound, so anything the loader derives from the
        // default zone sees Berlin.
        TimeZone.setDefault(TimeZone.getTimeZone(ZONE));
        Hosts.register();
        Hosts.grantPermissions();
        Hosts.bindable(DataLoaderService.class);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        final ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.com");
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.example");
        calendar.put(CalendarContract.Calendars.OWNER_ACCOUNT, "me@example.com");
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
        calendar.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF3366CC);
        // insert returns the new row's URI; parseId takes its trailing number as the calendar's
        // id.
        calendarId = ContentUris.parseId(resolver.insert(CalendarContract.Calendars.CONTENT_URI, calendar));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(saved);
    }

    /**
     * Epoch millis of a whole hour of wall-clock time in the given zone. clear() zeroes every
     * field first, so seconds and milliseconds are 0, and month is the zero-based Calendar
     * constant. For example, millis(ZONE, 2024, MARCH, 4, 10) is 09:00 UTC, since Berlin is one
     * hour ahead of UTC in winter.
     */
    static long millis(final String zone, final int year, final int month, final int day, final int hour) {
        final GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone(zone));
        c.clear();
        c.set(year, month, day, hour, 0);
        return c.getTimeInMillis();
    }

    /**
     * end is a boxed Long so recurring events can pass null and give a DURATION instead;
     * ContentValues stores the null. All-day events are stored in UTC, others in Berlin.
     */
    private void insertEvent(final String title, final long start, final Long end, final String duration,
                             final String rrule, final boolean allDay) {
        final ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.DTSTART, start);
        event.put(CalendarContract.Events.DTEND, end);
        event.put(CalendarContract.Events.DURATION, duration);
        event.put(CalendarContract.Events.RRULE, rrule);
        event.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        event.put(CalendarContract.Events.EVENT_TIMEZONE, allDay ? "UTC" : ZONE);
        resolver.insert(CalendarContract.Events.CONTENT_URI, event);
    }

    /** Watches March 2024 through a DataLoaderConnection and returns the cache the callback got. */
    private AbstractInstanceCache watchMarch() {
        // A one-element array lets the callback lambda hand the cache out; it stays null if
        // nothing is delivered, which the assertion reports.
        final AbstractInstanceCache[] loaded = new AbstractInstanceCache[1];
        watch(loaded);
        assertNotNull("no instances delivered", loaded[0]);
        return loaded[0];
    }

    /**
     * The callback keeps only the latest cache in loaded[0]; callers that need only the connection
     * pass no array. runServices is called before returning, so the first delivery, if any, has
     * happened by then.
     */
    private DataLoaderConnection watch(final AbstractInstanceCache... loaded) {
        final DataLoaderConnection connection = DataLoaderConnection.bind(RuntimeEnvironment.getApplication(), "test");
        connection.watchRange("test", march(1), march(31), (key, cache) -> {
            if (loaded.length > 0) {
                loaded[0] = cache;
            }
        });
        Hosts.runServices();
        return connection;
    }

    /**
     * Berlin midnight starting the given March 2024 day; the watched ranges run from march(1) to
     * march(31).
     */
    private static Calendar march(final int day) {
        final Calendar c = new GregorianCalendar(TimeZone.getTimeZone(ZONE));
        c.clear();
        c.set(2024, Calendar.MARCH, day);
        return c;
    }

    /**
     * Looks up a day by the DateKey of its Berlin midnight, built the same way as in march(); a
     * day with no DailyInstances counts as empty.
     */
    private static List<AbstractInstance> on(final AbstractInstanceCache cache, final int day) {
        final GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone(ZONE));
        c.clear();
        c.set(2024, Calendar.MARCH, day);
        final DailyInstances daily = cache.getDailyInstances(new DateKey(c));
        return daily == null ? Collections.<AbstractInstance>emptyList() : daily.getInstances(false);
    }

    @Test
    public void weeklyEventComesBackAsOneInstancePerWeek() {
        // COUNT=4 from Monday 4 March gives 4, 11, 18 and 25 March; P3600S makes each one an hour
        // long with no DTEND.
        insertEvent("Standup", millis(ZONE, 2024, Calendar.MARCH, 4, 10), null, "P3600S",
            "FREQ=WEEKLY;COUNT=4", false);

        final AbstractInstanceCache cache = watchMarch();

        for (final int day : new int[]{4, 11, 18, 25}) {
            final List<AbstractInstance> instances = on(cache, day);
            assertEquals("day " + day, 1, instances.size());
            assertEquals("Standup", instances.get(0).getTitle());
            // 10:00 local on both sides of the switch to summer time on 31 March
            assertEquals(millis(ZONE, 2024, Calendar.MARCH, day, 10), instances.get(0).getStartMillis());
        }
        // 5 March is the day after an occurrence and 31 March lies past the fourth one, so neither
        // has an instance.
        assertTrue(on(cache, 5).isEmpty());
        assertTrue(on(cache, 31).isEmpty());
    }

    @Test
    public void allDayAndMultiDayEventsFallOnTheirDays() {
        // all-day 12 March: stored as UTC midnights, must not spill into 11 or 13 March in Berlin
        insertEvent("Holiday", millis("UTC", 2024, Calendar.MARCH, 12, 0),
            millis("UTC", 2024, Calendar.MARCH, 13, 0), null, null, true);
        // Tue 19 15:00 to Thu 21 00:00: Tuesday and Wednesday only
        insertEvent("Offsite", millis(ZONE, 2024, Calendar.MARCH, 19, 15),
            millis(ZONE, 2024, Calendar.MARCH, 21, 0), null, null, false);

        final AbstractInstanceCache cache = watchMarch();

        // Read as Berlin times, the holiday's UTC midnights are 01:00 on 12 and 13 March, so
        // treating them as local times would also put it on 13 March.
        assertTrue(on(cache, 11).isEmpty());
        assertEquals("Holiday", on(cache, 12).get(0).getTitle());
        assertTrue(on(cache, 13).isEmpty());
        assertEquals("Offsite", on(cache, 19).get(0).getTitle());
        assertEquals("Offsite", on(cache, 20).get(0).getTitle());
        assertTrue(on(cache, 21).isEmpty());
    }
    @Test
    public void calendarListIsLoadedIntoTheCalendarCache() {
        final AbstractCalendarCache[] loaded = new AbstractCalendarCache[1];
        final CalendarManager calendars = new CalendarManager();
        // The callback receives the calendar cache; runServices lets the refresh finish before the
        // checks.
        calendars.refresh(RuntimeEnvironment.getApplication(), cache -> loaded[0] = cache);
        Hosts.runServices();

        assertNotNull(loaded[0]);
        // Calendars are looked up by the current profile's serial number together with the id from
        // setUp.
        final long profile = ProfileManager.getCurrentProfile(RuntimeEnvironment.getApplication()).serialNumber;
        final AbstractCalendar calendar = calendars.getCalendar(profile, calendarId);
        assertEquals("Work", calendar.getDisplayName());
        assertEquals(0xFF3366CC, calendar.getColor());
        assertEquals("me@example.com", calendar.getAccountName());
        // The row inserted in setUp sets no visibility column, so this checks the value a calendar
        // gets without one.
        assertTrue(calendar.isVisible());
    }

    /**
     * Each call makes its own raw contact, then an optional name data row and the event data row,
     * both tied to it by RAW_CONTACT_ID. A null name leaves the contact with no display name. row
     * is cleared between inserts so the columns of one row do not carry into the next.
     */
    private void insertContactEvent(final String name, final String date, final int type) {
        final ContentValues row = new ContentValues();
        row.put(ContactsContract.RawContacts.ACCOUNT_NAME, "me@example.com");
        row.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.example");
        final long rawId = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, row));
        row.clear();
        row.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        if (name != null) {
            row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            row.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
            resolver.insert(ContactsContract.Data.CONTENT_URI, row);
        }
        row.clear();
        row.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
        row.put(ContactsContract.CommonDataKinds.Event.START_DATE, date);
        row.put(ContactsContract.CommonDataKinds.Event.TYPE, type);
        resolver.insert(ContactsContract.Data.CONTENT_URI, row);
    }

    @Test
    public void birthdaysAndAnniversariesComeFromContacts() {
        // The dates that must match 12 March cover an ISO date with year, one with no year, a
        // compact yyyyMMdd date and a UTC timestamp; each title is the display name plus the event
        // type.
        final int birthday = ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
        insertContactEvent("Ann Lee", "1990-03-12", birthday);
        insertContactEvent("Bob Roe", "--03-12", birthday);      // no year
        insertContactEvent("Cy Doe", "20100312", ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY);
        insertContactEvent("Di Poe", "2016-03-12T05:00:00Z", birthday);
        insertContactEvent("Ed Moe", "0312", birthday);          // too short: skipped
        insertContactEvent("Fay Loe", "1990-xx-12", birthday);   // not a number: skipped
        insertContactEvent(null, "1990-03-12", birthday);        // no name: skipped

        // Only the connection is needed here, so watch() is given no array; March is watched
        // before getContactEvents is asked for a day in it.
        final DataLoaderConnection connection = watch();
        final GregorianCalendar day = new GregorianCalendar(TimeZone.getTimeZone(ZONE));
        day.clear();
        day.set(2024, Calendar.MARCH, 12);
        final List<String> titles = new ArrayList<>();
        connection.getContactEvents(new DateKey(day), (date, events) -> {
            for (final ContactEvent e : events) {
                titles.add(e.title);
            }
        });

        // Sorting makes the check independent of the order in which the events are delivered.
        Collections.sort(titles);
        assertEquals(Arrays.asList("Ann Lee's Birthday", "Bob Roe's Birthday", "Cy Doe's Anniversary",
            "Di Poe's Birthday"), titles);
    }

    @Test
    public void observersRefreshTheWatchedRangeWhenTheStoreChanges() {
        final List<AbstractInstanceCache> deliveries = new ArrayList<>();
        final DataLoaderConnection connection = DataLoaderConnection.bind(RuntimeEnvironment.getApplication(), "test");
        connection.watchRange("test", march(1), march(31), (key, cache) -> deliveries.add(cache));
        Hosts.runServices();
        // The first delivery must not yet show anything on 6 March, so a later one showing Review
        // proves a refresh.
        assertTrue(on(deliveries.get(deliveries.size() - 1), 6).isEmpty());
        final int before = deliveries.size();

        insertEvent("Review", millis(ZONE, 2024, Calendar.MARCH, 6, 9), millis(ZONE, 2024, Calendar.MARCH, 6, 10),
            null, null, false);
        // idleFor moves the main looper's clock ten seconds ahead, running anything the change
        // posted with a delay; runServices then lets the refresh finish.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Hosts.runServices();

        assertTrue(deliveries.size() > before);
        assertEquals("Review", on(deliveries.get(deliveries.size() - 1), 6).get(0).getTitle());
    }

    @Test
    public void stoppingOneWatchKeepsTheOtherWatchesOfTheConnection() {
        final List<AbstractInstanceCache> deliveries = new ArrayList<>();
        final DataLoaderConnection connection = DataLoaderConnection.bind(RuntimeEnvironment.getApplication(), "test");
        connection.watchRange("month", march(1), march(31), (key, cache) -> { });
        connection.watchRange("week", march(3), march(9), (key, cache) -> deliveries.add(cache));
        Hosts.runServices();
        // Only the month watch's key is in the set, so the week watch must go on getting
        // deliveries.
        connection.stopWatchingAll(Collections.singleton("month"));
        final int before = deliveries.size();

        insertEvent("Review", millis(ZONE, 2024, Calendar.MARCH, 6, 9), millis(ZONE, 2024, Calendar.MARCH, 6, 10),
            null, null, false);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Hosts.runServices();

        assertTrue("the week watch was stopped with the month's", deliveries.size() > before);
        assertEquals("Review", on(deliveries.get(deliveries.size() - 1), 6).get(0).getTitle());
    }

    @Test
    public void aNewDataLoaderServiceInTheSameProcessStillGetsItsInstances() {
        // With no COUNT the weekly rule never ends, so 11 March has an occurrence for the second
        // watch too.
        insertEvent("Standup", millis(ZONE, 2024, Calendar.MARCH, 4, 10), null, "P3600S", "FREQ=WEEKLY", false);
        watchMarch();
        // the service goes away and a new one is created, as when every client has unbound
        Hosts.bindable(DataLoaderService.class);

        // watchMarch binds a new connection, so this checks that the service created after the
        // first one still delivers instances.
        assertEquals("Standup", on(watchMarch(), 11).get(0).getTitle());
    }
    /**
     * Id of the event row with this title, found by a query on the title column; titles are
     * distinct within each test.
     */
    private long eventId(final String title) {
        try (Cursor c = resolver.query(CalendarContract.Events.CONTENT_URI, new String[]{"_id"}, "title=?",
            new String[]{title}, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /**
     * Stores one extended property name and value on the event with the given title.
     */
    private void property(final String title, final String name, final String value) {
        final ContentValues row = new ContentValues();
        row.put(CalendarContract.ExtendedProperties.EVENT_ID, eventId(title));
        row.put(CalendarContract.ExtendedProperties.NAME, name);
        row.put(CalendarContract.ExtendedProperties.VALUE, value);
        resolver.insert(CalendarContract.ExtendedProperties.CONTENT_URI, row);
    }

    @Test
    public void extendedPropertiesCancelRecurringMeetingsAndSetAvailabilityAndAttachments() {
        // DAILY with COUNT=2 from 4 March gives occurrences on 4 and 5 March only.
        insertEvent("Series", millis(ZONE, 2024, Calendar.MARCH, 4, 9), null, "P1800S", "FREQ=DAILY;COUNT=2", false);
        insertEvent("Single", millis(ZONE, 2024, Calendar.MARCH, 7, 9), millis(ZONE, 2024, Calendar.MARCH, 7, 10),
            null, null, false);
        property("Series", "MEETING_STATUS", "5");   // cancelled bit set
        property("Single", "MEETING_STATUS", "5");   // only recurring masters are cancelled
        property("Single", "COM_BLACKBERRY_CALENDAR_BUSYNESS_STATUS", "2");
        property("Single", "com.garrobex.calendar.HAS_ATTACHMENTS", "1");

        final AbstractInstanceCache cache = watchMarch();

        // both days of the series, the second served from the per-event property cache
        for (final int day : new int[]{4, 5}) {
            assertEquals(CalendarContract.Events.STATUS_CANCELED, on(cache, day).get(0).getEventStatus());
        }
        final AbstractInstance single = on(cache, 7).get(0);
        assertTrue(single.getEventStatus() != CalendarContract.Events.STATUS_CANCELED);
        // The busyness property's value 2 comes back as the instance's availability.
        assertEquals(2, single.getAvailability());
        assertTrue(single.hasAttachments());
    }
    @Test
    public void comingToTheForegroundRefreshesTheWatchedInstances() {
        final UserTimezoneService timezones = Hosts.bindable(UserTimezoneService.class);
        final List<AbstractInstanceCache> deliveries = new ArrayList<>();
        final DataLoaderConnection connection = DataLoaderConnection.bind(RuntimeEnvironment.getApplication(), "test");
        connection.watchRange("test", march(1), march(31), (key, cache) -> deliveries.add(cache));
        // The app is in the foreground for the first load, then sent to the background before the
        // new event is written.
        connection.setApplicationInForeground(true);
        Hosts.runServices();
        connection.setApplicationInForeground(false);
        // in the background the observers are off: this change is only seen on coming back
        insertEvent("Late", millis(ZONE, 2024, Calendar.MARCH, 8, 9), millis(ZONE, 2024, Calendar.MARCH, 8, 10),
            null, null, false);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Hosts.runServices();
        // The last delivery so far must not show Late on 8 March, even after the looper and
        // services have run since the insert.
        final int before = deliveries.size();
        assertTrue(on(deliveries.get(before - 1), 8).isEmpty());

        // Coming back to the foreground is the only step between the two counts, so a new delivery
        // showing Late comes from it.
        connection.setApplicationInForeground(true);
        Hosts.runServices();

        assertTrue(deliveries.size() > before);
        assertEquals("Late", on(deliveries.get(deliveries.size() - 1), 8).get(0).getTitle());
        connection.setApplicationInForeground(false);
        timezones.onDestroy(); // drops the process-wide user time zone this test's zone made
    }
}
