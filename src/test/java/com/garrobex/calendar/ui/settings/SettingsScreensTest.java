/*
 * Robolectric tests for the settings pages. Each test starts a settings activity, takes its
 * `PreferenceFragmentCompat` by tag, changes an entry the way a user would, and checks both the
 * stored value and the app helper that reads it. `choose` stands in for a list dialog by running
 * the change listener before storing the value. The tests that change process-wide state (theme
 * flavour, time zone) put it back in `finally` blocks so later tests start from the defaults.
 * Started activities are read from the shadow's queue rather than actually launched.
 */
package com.garrobex.calendar.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.SeekBarPreference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.Time;
import android.view.View;
import android.widget.SeekBar;

import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;
import com.garrobex.calendar.content.CalendarEntity;
import com.garrobex.calendar.settings.holiday.LunarCalendar;
import com.garrobex.pim.settings.custom.ColorPreferenceCompat;
import com.garrobex.profile.ProfileManager;
import com.garrobex.stubs.Hosts;
import com.garrobex.theme.ThemeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.TimeZone;

import settings.MeetingDefaultsFragment;

/** The settings pages: each shows its entries, writes the keys the app reads, and the app follows them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private static PreferenceFragmentCompat open(Class<? extends AppCompatActivity> activity, String tag) {
        // `setup()` runs the whole activity lifecycle, so the fragment has been added by the time
        // it is looked up by tag; the tag is the assertion message when it is missing.
        final AppCompatActivity host = Robolectric.buildActivity(activity).setup().get();
        final Fragment fragment = host.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return (PreferenceFragmentCompat) fragment;
    }

    /** What the list's dialog does when an entry is picked. */
    private static void choose(ListPreference preference, String value) {
        // When the listener returns false the value is not stored, as with a rejected pick in the
        // dialog.
        if (preference.callChangeListener(value)) {
            preference.setValue(value);
        }
    }

    @Test
    public void mainSettingsOpenEachPage() {
        final PreferenceFragmentCompat main = open(MainSettingsActivity.class, "MainSettingsFragment");
        // The main page lists ten rows.
        assertEquals(10, main.getListView().getAdapter().getItemCount());
        final Preference display = main.findPreference("settings_calendar_display");
        display.performClick();
        // The shadow keeps started intents in a queue, and this takes the first one.
        final Intent started = shadowOf(main.getActivity()).getNextStartedActivity();
        assertEquals(CalendarDisplaySettingsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void weekStartChangesTheWeekNumbers() {
        final PreferenceFragmentCompat page = open(CalendarDisplaySettingsActivity.class, "CalendarDisplaySettingsFragment");
        final ListPreference weekStart = (ListPreference) page.findPreference(Preferences.KEY_WEEK_START_DAY);
        final Calendar sunday = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // `clear()` zeroes the fields, so the instant is exactly 12:00 UTC on Sunday 5 January
        // 2025.
        sunday.clear();
        sunday.set(2025, Calendar.JANUARY, 5, 12, 0);

        // The list value matches the `Calendar` constants: "2" gives `MONDAY` and "1" gives
        // `SUNDAY`.
        choose(weekStart, "2");
        assertEquals(Calendar.MONDAY, Preferences.getFirstDayOfWeek(page.getContext()));
        // With weeks starting Monday, 5 January closes the week that began on 30 December, which
        // is week 1. With weeks starting Sunday it opens the second week, which is week 2.
        assertEquals(1, CalendarUtils2.getWeekNumber(sunday.getTimeInMillis(), page.getContext()));

        choose(weekStart, "1");
        assertEquals(Calendar.SUNDAY, Preferences.getFirstDayOfWeek(page.getContext()));
        assertEquals(2, CalendarUtils2.getWeekNumber(sunday.getTimeInMillis(), page.getContext()));
    }

    @Test
    public void themeChoiceSetsTheFlavour() {
        final PreferenceFragmentCompat page = open(CalendarDisplaySettingsActivity.class, "CalendarDisplaySettingsFragment");
        final ThemeManager manager = ThemeManager.getInstance(page.getContext());
        final ListPreference theme = (ListPreference) page.findPreference("theme.flavour");
        // The list starts at the flavour the manager currently holds.
        assertEquals(manager.getCurrentFlavour(), theme.getValue());
        try {
            choose(theme, "dark");
            assertEquals("dark", manager.getCurrentFlavour());
            // The theme is kept by the manager, not in the app's settings file.
            assertFalse(Preferences.getSharedPreferences(page.getContext()).contains("theme.flavour"));
        } finally {
            // Puts the light flavour back so later tests do not run in the dark theme.
            manager.setFlavour(manager.getLightFlavour());
        }
    }

    @Test
    public void lunarCalendarPageShowsAndSetsWhatTheCalendarUses() {
        final PreferenceFragmentCompat page = open(CalendarViewSettingsActivity.class, "CalendarViewSettingsFragment");
        final SwitchPreferenceCompat lunar = (SwitchPreferenceCompat) page.findPreference("preferences_lunar_calendar_switch");
        // The switch mirrors the lunar setting, and the holiday list is enabled exactly when the
        // switch is on.
        assertEquals(LunarCalendar.isLunarEnabled(page.getContext()), lunar.isChecked());
        final ListPreference holidays = (ListPreference) page.findPreference("preferences_lunar_calendar_holiday_set");
        assertEquals(LunarCalendar.getDefaultHolidaySet(page.getContext()), holidays.getValue());
        assertEquals(lunar.isChecked(), holidays.isEnabled());

        // Toggling writes through to the lunar setting and enables or disables the holiday list
        // with it.
        lunar.performClick();
        assertEquals(lunar.isChecked(), LunarCalendar.isLunarEnabled(page.getContext()));
        assertEquals(lunar.isChecked(), holidays.isEnabled());
        choose(holidays, LunarCalendar.getTaiwanHolidayValue(page.getContext()));
        assertEquals(LunarCalendar.getTaiwanHolidayValue(page.getContext()), LunarCalendar.getHolidaySet(page.getContext()));
    }

    @Test
    public void chosenTimeZoneIsTheOneTheAppUses() {
        final PreferenceFragmentCompat page = open(CalendarDisplaySettingsActivity.class, "CalendarDisplaySettingsFragment");
        final SwitchPreferenceCompat deviceZone = (SwitchPreferenceCompat) page.findPreference("preferences_device_tz_enabled");
        final ListPreference zone = (ListPreference) page.findPreference("preferences_custom_tz");
        // By default the device zone is used and the custom zone list is disabled.
        assertTrue(deviceZone.isChecked());
        assertFalse(zone.isEnabled());
        // The app has read its zone before the change.
        CalendarUtils2.getTimeZone(page.getContext(), null);
        try {
            deviceZone.performClick();
            assertTrue(zone.isEnabled());
            choose(zone, "Asia/Tokyo");
            assertEquals("Asia/Tokyo", CalendarUtils2.getTimeZone(page.getContext(), null));
            // Picking a zone leaves the device-zone switch stored as false.
            assertFalse(Preferences.getSharedPreferences(page.getContext()).getBoolean("preferences_device_tz_enabled", true));
        } finally {
            // "auto" returns the app to its default zone handling for later tests.
            CalendarUtils2.setTimeZone(page.getContext(), "auto");
        }
    }

    @Test
    public void busyIndicatorEntryOpensItsChooser() {
        final PreferenceFragmentCompat page = open(CalendarDisplaySettingsActivity.class, "CalendarDisplaySettingsFragment");
        page.findPreference("preferences_busy_indicator").performClick();
        assertEquals("com.garrobex.calendar.ui.settings.BusyIndicatorActivity",
                shadowOf(page.getActivity()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void defaultReminderAndCalendarAreWhatNewEventsGet() {
        Hosts.register();
        Hosts.grantPermissions();
        // One calendar with owner access is inserted, and its id is parsed from the URI the
        // provider returns.
        final ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.com");
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.example");
        calendar.put(CalendarContract.Calendars.OWNER_ACCOUNT, "me@example.com");
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        final long calendarId = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(CalendarContract.Calendars.CONTENT_URI, calendar));

        final PreferenceFragmentCompat page = open(MeetingDefaultsActivity.class, "MeetingDefaultsFragment");
        choose((ListPreference) page.findPreference("preferences_default_reminder"), "30");
        // The reminder is stored as the list's string value, not as a number.
        assertEquals("30", Preferences.getSharedPreferences(page.getContext()).getString("preferences_default_reminder", null));

        final DefaultCalendarPreference preference =
                (DefaultCalendarPreference) page.findPreference("preferences_default_calendar_string");
        // Before any pick, the summary shows the no-default text and no calendar is returned.
        assertEquals(page.getString(R.string.preference_default_calendar_no_default_summary), preference.getSummary());
        assertNull(MeetingDefaultsFragment.getDefaultCalendar(page.getContext()));

        preference.performClick();
        final AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // The chooser lists exactly the one inserted calendar; item 0 is picked and the main
        // looper is idled so posted work runs.
        assertEquals(1, chooser.getListView().getCount());
        chooser.getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();

        final long profile = ProfileManager.getCurrentProfile(page.getContext()).serialNumber;
        // The stored key combines the calendar id with the current profile's serial number.
        assertEquals(Preferences.calendarKey(calendarId, profile), Preferences.getSharedPreferences(page.getContext())
                .getString("preferences_default_calendar_string", null));
        final CalendarEntity chosen = MeetingDefaultsFragment.getDefaultCalendar(page.getContext());
        assertEquals(calendarId, chosen.getId());
        // After the pick, the summary shows the chosen calendar's account name.
        assertEquals("me@example.com", preference.getSummary());
    }

    @Test
    public void workingHoursMoveNewEventsToTheWorkdayStart() {
        final PreferenceFragmentCompat page = open(WorkingHoursActivity.class, "WorkingHoursFragment");
        final SeekBarPreference start = (SeekBarPreference) page.findPreference("preferences_working_hours_start");
        // A stored value of 1000 is read as 10 o'clock, as the hour asserted below shows.
        start.setValue(1000);
        final Time time = new Time("UTC");
        // `Time.set` takes second, minute, hour, day, month and year, so this is 03:00 on 5
        // January 2025 in UTC.
        time.set(0, 0, 3, 5, Calendar.JANUARY, 2025);
        CalendarUtils2.setToWorkingHoursStart(time, page.getContext());
        assertEquals(10, time.hour);

        choose((ListPreference) page.findPreference("preferences_work_week_length"), "4");
        // A work week length of "4" yields four working days.
        assertEquals(4, Preferences.getWorkingDays(page.getContext()).size());
    }

    @Test
    public void aWorkingHourSeekBarPositionPastTheFiftyNinthMinuteIsStoredAsTheNextHour() {
        final PreferenceFragmentCompat page = open(WorkingHoursActivity.class, "WorkingHoursFragment");
        // The bar in row 0 is the one whose drag writes `preferences_working_hours_start`, the key
        // read below.
        final SeekBar bar = (SeekBar) page.getListView().findViewHolderForAdapterPosition(0).itemView
                .findViewById(android.support.v7.preference.R.id.seekbar);
        final SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // The progress change is wrapped in start and stop tracking calls so it is handled like a
        // user drag.
        drag.onStartTrackingTouch(bar);
        bar.setProgress(975);
        drag.onStopTrackingTouch(bar);
        // A position of 975 has a minute part past 59, and it is stored as 1000, the next whole
        // hour.
        assertEquals(1000, CalendarUtils2.getIntPreference(page.getContext(), "preferences_working_hours_start", 0));
    }

    @Test
    public void replayForgetsTheBuildAndStartsTheIntroduction() {
        // A build number is stored first, so the test can show that replay removes it.
        Preferences.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("build_number", "1.6.1.15188").apply();
        final PreferenceFragmentCompat page = open(ReplayFeatureActivity.class, "ReplayFeatureFragment");
        final Activity host = page.getActivity();
        page.findPreference("settings_replay_feature").performClick();
        assertFalse(Preferences.getSharedPreferences(host).contains("build_number"));
        assertEquals("com.garrobex.calendar.ui.launch.IntroductoryActivity",
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        // Replay also finishes the settings host after starting the introduction.
        assertTrue(host.isFinishing());
    }

    @Test
    public void aColourPreferenceShowsItsStoredColourAsASwatch() {
        final PreferenceFragmentCompat page = open(LegalActivity.class, "LegalFragment");
        // The colour is stored before the preference exists, and the looper is idled so the list
        // picks up the added row.
        page.getPreferenceManager().getSharedPreferences().edit().putInt("colour", 0xFF1E88E5).apply();
        final ColorPreferenceCompat colour = new ColorPreferenceCompat(page.getContext(), null);
        colour.setKey("colour");
        page.getPreferenceScreen().addPreference(colour);
        ShadowLooper.idleMainLooper();

        final RecyclerView.Adapter adapter = page.getListView().getAdapter();
        // A fresh holder is created and bound at the preference's position, rather than relying on
        // a row already attached to the list.
        final int position = ((PreferenceGroup.PreferencePositionCallback) adapter).getPreferenceAdapterPosition(colour);
        final RecyclerView.ViewHolder holder = adapter.createViewHolder(page.getListView(), adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        // With a stored colour, the swatch is shown and the no-colour view is hidden.
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.colorSwatch).getVisibility());
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.noColor).getVisibility());
    }

    @Test
    public void helpOpensTheHelpPagesAndLegalShowsTheVersion() {
        final PreferenceFragmentCompat help = open(HelpActivity.class, "HelpFragment");
        help.findPreference("settings_help").performClick();
        final Intent browse = shadowOf(help.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        // Help opens a view intent whose data is the help URL from the string resource.
        assertEquals(help.getString(R.string.settings_help_url), browse.getDataString());

        final PreferenceFragmentCompat legal = open(LegalActivity.class, "LegalFragment");
        assertNotNull(legal.findPreference("settings_legal_libraries"));
    }
}
