/*
 * Opens AvailabilityActivity for an hour-long meeting and checks the free/busy sync it requests.
 * It then feeds answers through AvailabilityService.onHandleIntent or AvailabilityProxyReceiver
 * and inspects the suggested times. freeBusy builds answers with one character per half hour, and
 * answer wraps such a string with its status. monday gives a fixed day start from which every
 * expected time is an offset. Two tests first set the working hours on the settings page; the last
 * checks only that the receiver rebroadcasts what it gets.
 */
package com.garrobex.calendar.availability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SeekBarPreference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.calendar.R;
import com.garrobex.calendar.ui.settings.WorkingHoursActivity;
import com.garrobex.stubs.Hosts;
import com.garrobex.stubs.InfrastructureAppStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

/** Suggesting meeting times from the guests' free/busy, as the sync answers through AvailabilityService. */
@RunWith(RobolectricTestRunner.class)
public class AvailabilityTest {
    private static final String ORGANIZER = "me@example.com";
    private static final String TYPE = "com.example";

    /** 8 days of 48 half hours, all free but the given slots of the first day. */
    private static String freeBusy(int... busySlots) {
        // 8 days times 48 half hours gives 384 characters. Index n is the half hour starting n
        // times 30 minutes into the first day, so slots 18 and 19 cover 9:00 to 10:00.
        final char[] slots = new char[8 * 48];
        Arrays.fill(slots, '0');
        // Marks each given slot busy with '2'; an index of 384 or more throws.
        for (int slot : busySlots) {
            slots[slot] = '2';
        }
        return new String(slots);
    }

    private static ContentValues answer(String email, String availability) {
        final ContentValues values = new ContentValues();
        values.put("email", email);
        // A null string gives status -1 with no availability value; otherwise status 1 carries the
        // string.
        if (availability == null) {
            values.put("AvailabilityStatus", -1);
        } else {
            values.put("AvailabilityStatus", 1);
            values.put("Availability", availability);
        }
        return values;
    }

    /** Opens "find a time" for a meeting of an hour with Ann and Bob from the given day on. */
    private static AvailabilityActivity suggest(long dayStart) {
        Hosts.register();
        Hosts.grantPermissions();
        // Grants these permissions and installs this package info before the activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.CALL_PHONE, android.Manifest.permission.GET_ACCOUNTS);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .installPackage(InfrastructureAppStandIn.packageInfo(true));
        final HashMap<String, String> names = new HashMap<>();
        names.put("ann@example.com", "Ann");
        names.put("bob@example.com", "Bob");
        // The guest list is taken from the HashMap's keys, so its order is not fixed; the tests
        // only check that a guest is present in what is sent.
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), AvailabilityActivity.class)
                .putExtra("organizer_email", ORGANIZER)
                .putExtra("account_type", TYPE)
                .putStringArrayListExtra("email_list", new ArrayList<>(names.keySet()))
                .putExtra("email_names_map", names)
                .putExtra("meeting_duration", 3600L)
                .putExtra("start_day_milliseconds", dayStart + 12 * 3600000L);
        // The day is passed at noon, yet the first test expects the sync to start at the day's
        // midnight, so the activity is expected to move it back to the start of the day.
        return Robolectric.buildActivity(AvailabilityActivity.class, intent).setup().get();
    }

    private static PreferenceFragmentCompat workingHoursPage() {
        // The working-hours page is looked up by its fragment tag once the activity is set up.
        return (PreferenceFragmentCompat) Robolectric.buildActivity(WorkingHoursActivity.class)
                .setup().get().getSupportFragmentManager().findFragmentByTag("WorkingHoursFragment");
    }

    /** The sync answers that the organiser, Ann and Bob are free all day. */
    private static void answerAllFree() {
        final Intent result = new Intent(RuntimeEnvironment.getApplication(), AvailabilityService.class);
        result.putExtra("Sync", new Parcelable[] {answer(ORGANIZER, freeBusy()),
                answer("ann@example.com", freeBusy()), answer("bob@example.com", freeBusy())});
        // onHandleIntent is called directly on the created service, so the answer is handled on
        // the test thread; idling the main looper then runs what was posted to the UI.
        Robolectric.buildService(AvailabilityService.class, result).create().get().onHandleIntent(result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long monday() {
        final Calendar day = Calendar.getInstance();
        day.clear();
        // clear() drops the current time, so the result is midnight of that day in the default
        // zone.
        day.set(2027, Calendar.JANUARY, 4);   // a Monday
        return day.getTimeInMillis();
    }

    @Test
    public void suggestsTheTimesEveryoneIsFreeAndReturnsThePick() throws Exception {
        final long dayStart = monday();
        final AvailabilityActivity activity = suggest(dayStart);

        // One free/busy sync for the organizer and one for the guests, over the 8 days.
        final ShadowContentResolver.Status status =
                ShadowContentResolver.getStatus(new Account(ORGANIZER, TYPE), "com.android.calendar");
        // Sync requests are counted on the organiser's account under the calendar authority.
        assertEquals(2, status.syncRequests);
        assertEquals(dayStart, status.syncExtras.getLong("__startTime__"));
        // Each guest address in the sync extras is followed by a semicolon.
        assertTrue(status.syncExtras.getString("__contacts__").contains("ann@example.com;"));
        // The loaded layout stays hidden until an answer arrives.
        assertEquals(View.GONE, activity.findViewById(R.id.loadedLayout).getVisibility());

        // The sync answers: Ann is busy from 9:00 to 10:00, Bob has no data.
        final Intent result = new Intent(RuntimeEnvironment.getApplication(), AvailabilityService.class);
        result.putExtra("Sync", new Parcelable[] {
                answer(ORGANIZER, freeBusy()), answer("ann@example.com", freeBusy(18, 19)),
                answer("bob@example.com", null)});
        final AvailabilityService service = Robolectric.buildService(AvailabilityService.class, result).create().get();
        service.onHandleIntent(result);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadedLayout).getVisibility());
        final ListView list = (ListView) activity.findViewById(R.id.suggested_times_list);
        int tenOClock = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            final View row = list.getAdapter().getView(i, null, list);
            // Each row's item id is its start time in milliseconds, which the checks below compare
            // with offsets from the day start.
            final long start = list.getAdapter().getItemId(i);
            final String summary = ((TextView) row.findViewById(R.id.summaryAttendeesString)).getText().toString();
            // Every start before 10:00 is expected to warn that one invitee may be unavailable,
            // and the 10:00 start to show no conflicts; later rows are not checked.
            if (start < dayStart + 10 * 3600000L) {
                assertEquals("1 invitees may be unavailable", summary);
            } else if (start == dayStart + 10 * 3600000L) {
                assertEquals(activity.getString(R.string.no_conflicts), summary);
                tenOClock = i;
            }
        }
        assertTrue(tenOClock >= 0);

        // Picking the 10:00 row is expected to end the activity with result code 300 and the
        // meeting's new start and end, one hour apart.
        list.performItemClick(list.getAdapter().getView(tenOClock, null, list), tenOClock, 0);
        final ShadowActivity shadow = shadowOf(activity);
        assertEquals(300, shadow.getResultCode());
        assertEquals(dayStart + 10 * 3600000L, shadow.getResultIntent().getLongExtra("new_start_time", 0));
        assertEquals(dayStart + 11 * 3600000L, shadow.getResultIntent().getLongExtra("new_end_time", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void suggestionsKeepToTheWorkingHoursSetInSettings() {
        final PreferenceFragmentCompat page = workingHoursPage();
        ((SeekBarPreference) page.findPreference("preferences_working_hours_start")).setValue(1000);
        ((SeekBarPreference) page.findPreference("preferences_working_hours_end")).setValue(1600);
        // With start 1000 and end 1600 set before the activity opens, every suggested start is
        // expected to fall between 10:00 and 16:00 inclusive.
        final long dayStart = monday();
        final AvailabilityActivity activity = suggest(dayStart);

        answerAllFree();

        final ListView list = (ListView) activity.findViewById(R.id.suggested_times_list);
        // Checking that the list is not empty keeps the loop below from passing with no rows at
        // all.
        assertTrue(list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            final long start = list.getAdapter().getItemId(i);
            assertTrue(start >= dayStart + 10 * 3600000L && start <= dayStart + 16 * 3600000L);
        }
    }

    @Test
    public void aWorkingDayEndingAtMidnightStillGetsSuggestions() {
        final PreferenceFragmentCompat page = workingHoursPage();
        ((SeekBarPreference) page.findPreference("preferences_working_hours_end")).setValue(2400);
        // Only the end is moved, to 2400; an answer with everyone free is expected to still show
        // the loaded layout and yield suggestions.
        final long dayStart = monday();
        final AvailabilityActivity activity = suggest(dayStart);

        answerAllFree();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadedLayout).getVisibility());
        assertTrue(((ListView) activity.findViewById(R.id.suggested_times_list)).getAdapter().getCount() > 0);
    }

    @Test
    public void aStartAtTodaysMidnightIsShownAsToday() {
        // Today's date with the time of day zeroed, in the default zone.
        final Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // suggest() opens the day at noon; this opens it at today's midnight.
        final AvailabilityActivity activity = suggest(today.getTimeInMillis() - 12 * 3600000L);

        assertEquals(activity.getString(R.string.today),
                ((TextView) activity.findViewById(R.id.selectedStartDate)).getText().toString());
    }

    @Test
    public void theInviteesBusyHourPassedOnByTheProxyIsLeftOut() {
        final long dayStart = monday();
        final AvailabilityActivity activity = suggest(dayStart);

        // The sync answers through the proxy: Ann is busy from 10:00 to 11:00, Bob has no data.
        final ArrayList<String> answers = new ArrayList<>(Arrays.asList(
                ORGANIZER + ";" + freeBusy(), "ann@example.com;" + freeBusy(20, 21)));
        // The proxy takes each answer as an address and a free/busy string joined by a semicolon;
        // the raw ArrayList cast lets these strings go through putParcelableArrayListExtra.
        final Intent in = new Intent("any").putParcelableArrayListExtra("parceableArrayList", (ArrayList) answers)
                .putStringArrayListExtra("recipients_no_data", new ArrayList<>(Arrays.asList("bob@example.com")));
        // onReceive is called directly, without registering the receiver.
        new AvailabilityProxyReceiver().onReceive(RuntimeEnvironment.getApplication(), in);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadedLayout).getVisibility());
        final ListView list = (ListView) activity.findViewById(R.id.suggested_times_list);
        assertTrue(list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            final long start = list.getAdapter().getItemId(i);
            // Slots 20 and 21 cover 10:00 to 11:00, so an hour-long meeting must start at 9:00 or
            // earlier, ending by 10:00, or at 11:00 or later; a 9:30 start would overlap.
            assertTrue(start <= dayStart + 9 * 3600000L || start >= dayStart + 11 * 3600000L);
        }
    }

    @Test
    public void proxyPassesTheAnswerOn() {
        // An intent carrying only the no-data list is enough for the receiver to send a broadcast.
        final Intent in = new Intent("any").putExtra("recipients_no_data", new ArrayList<>(Arrays.asList("x@y")));
        new AvailabilityProxyReceiver().onReceive(RuntimeEnvironment.getApplication(), in);
        final Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        // The receiver rebroadcasts under this action, carrying the no-data list across unchanged.
        assertEquals("com.garrobex.calendar.suggestTimes", sent.getAction());
        assertEquals("x@y", sent.getStringArrayListExtra("recipients_no_data").get(0));
    }
}
