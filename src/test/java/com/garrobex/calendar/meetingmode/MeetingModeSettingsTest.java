/*
 * Drives the meeting-mode preference screen through Robolectric: toggling its switch sends a
 * broadcast to MeetingModeReceiver, and its calendars entry opens an accounts list where tapping a
 * calendar excludes it. The excluded calendar is saved as a string-array preference when the
 * accounts screen pauses, and another broadcast follows so the receiver can look again. The setup
 * mirrors MeetingModeTest: granted permissions, an installed package and one inserted calendar.
 */
package com.garrobex.calendar.meetingmode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.R;
import com.garrobex.stubs.Hosts;
import com.garrobex.stubs.InfrastructureAppStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The meeting-mode settings: the switch, and the calendars that take part. */
@RunWith(RobolectricTestRunner.class)
public class MeetingModeSettingsTest {

    /**
     * Returns the newest of all broadcasts sent so far; the list is kept across calls, so each
     * check must follow the action that sends it, and an empty list throws.
     */
    private static Intent lastBroadcast(Application app) {
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void switchTellsTheReceiverAndCalendarsCanBeLeftOut() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        Hosts.register();
        Hosts.grantPermissions();
        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE, android.Manifest.permission.GET_ACCOUNTS);
        shadowOf(app.getPackageManager()).installPackage(InfrastructureAppStandIn.packageInfo(true));
        final ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.com");
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.example");
        calendar.put(CalendarContract.Calendars.OWNER_ACCOUNT, "me@example.com");
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
        // The row id of the inserted calendar feeds the exclusion entry checked at the end.
        final long calendarId = ContentUris.parseId(app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar));

        final MeetingModePreferencesActivity settings = Robolectric.setupActivity(MeetingModePreferencesActivity.class);
        final MeetingModePreferencesFragment fragment = (MeetingModePreferencesFragment)
                settings.getFragmentManager().findFragmentByTag("MeetingModePreferencesFragment");
        final SwitchPreference enabled = (SwitchPreference) fragment.findPreference("preferences_meeting_mode_enabled");
        enabled.setChecked(true);
        Intent sent = lastBroadcast(app);
        assertEquals(MeetingModeReceiver.class.getName(), sent.getComponent().getClassName());
        // Turning the switch on sends action 64 and turning it off sends action 32; the receiver
        // is addressed by explicit component.
        assertEquals(64, sent.getIntExtra("ACTION", -1));
        enabled.setChecked(false);
        assertEquals(32, lastBroadcast(app).getIntExtra("ACTION", -1));

        // The calendars entry opens the accounts screen.
        final Intent accounts = ((PreferenceScreen) fragment.findPreference("preferences_meeting_mode_accounts")).getIntent();
        assertEquals(MeetingModeAccountsPreferencesActivity.class.getName(), accounts.getComponent().getClassName());
        final ActivityController<MeetingModeAccountsPreferencesActivity> controller =
                Robolectric.buildActivity(MeetingModeAccountsPreferencesActivity.class, accounts).setup();
        final ExpandableListView list = (ExpandableListView) controller.get().findViewById(R.id.list);
        // The adapter fills its groups after an asynchronous query, so the main looper is drained
        // and the thread sleeps in 10 ms steps until a group shows up or ten seconds pass.
        final long deadline = System.currentTimeMillis() + 10000;
        while (list.getExpandableListAdapter().getGroupCount() == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        final ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // The one calendar inserted above is the only child of the first account group.
        assertEquals(1, adapter.getChildrenCount(0));
        final View row = adapter.getChildView(0, 0, false, null, list);
        // Clicking the row's inner layout toggles the exclusion and shows the overlay; the row
        // view is built directly by the adapter, not taken from the list.
        row.findViewById(R.id.meeting_mode_account_preferences_child_layout).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.excluded_overlay).getVisibility());
        // The choice is written only when the screen pauses, as the entry "0-" followed by the
        // calendar id, and action 0 is broadcast afterwards.
        controller.pause();
        assertArrayEquals(new String[] {"0-" + calendarId},
                CalendarUtils2.getStringArrayPreference(app, "preferences_meeting_mode_omitted_v4", new String[0]));
        assertEquals(0, lastBroadcast(app).getIntExtra("ACTION", -1));
    }
}
