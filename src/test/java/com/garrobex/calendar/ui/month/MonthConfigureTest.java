/*
 * Covers the month configuration screen. It is opened with an intent carrying the month type and
 * the month's initial data, shows preferences that match that data, and leaves a pending
 * configuration that the caller takes once and applies to its MonthViewData. The first test uses
 * the sandbox fragment's quick picker, changes two options through their change listeners and
 * checks the data after applying the result. The second test opens the screen for the grid, then
 * again without initial data. takePendingConfig empties a static slot, so each test takes what it
 * expects and a second take gives null.
 */
package com.garrobex.calendar.ui.month;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.garrobex.calendar.HomeActivityDeprecated;
import com.garrobex.calendar.R;
import com.garrobex.calendar.ui.month.compact.CompactMonthView;
import com.garrobex.calendar.ui.month.sandbox.MonthSandboxFragment;
import com.garrobex.calendar.ui.month.grid.GridCommonData;
import com.garrobex.calendar.ui.month.quickpicker.QuickPickerView;
import com.garrobex.calendar.ui.month.sandbox.GridConfig;
import com.garrobex.calendar.ui.month.sandbox.MonthConfiguration;
import com.garrobex.calendar.ui.month.sandbox.MonthConfigureActivity;
import com.garrobex.calendar.ui.month.sandbox.QuickPickerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** The sandbox month (view 8), its configuration screen and the way the result comes back. */
@RunWith(RobolectricTestRunner.class)
public class MonthConfigureTest {

    /**
     * Builds the screen with the two extras it reads: MONTH_TYPE selects the kind of
     * configuration, and INITIAL_DATA carries data.getData(). setup() runs the activity through to
     * resumed, so its preference fragment exists.
     */
    private static MonthConfigureActivity open(String type, MonthViewData data) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), MonthConfigureActivity.class)
                .putExtra("MONTH_TYPE", type)
                .putExtra("INITIAL_DATA", data.getData());
        return Robolectric.buildActivity(MonthConfigureActivity.class, intent).setup().get();
    }

    @Test
    public void sandboxMonthTakesTheOptionsChangedOnTheConfigurationScreen() {
        // The sandbox pane (view 8) in the home screen, whose quick picker the result applies to.
        final HomeActivityDeprecated home = Robolectric.buildActivity(HomeActivityDeprecated.class).create().get();
        final MonthSandboxFragment sandbox = new MonthSandboxFragment();
        // commitNow adds the fragment synchronously, so its view can be searched right away.
        home.getFragmentManager().beginTransaction().add(android.R.id.content, sandbox, "MonthSandboxFragment").commitNow();
        final QuickPickerView month = (QuickPickerView) sandbox.getView()
                .findViewById(R.id.month_sandbox_fragment_quick_picker_view);
        final CompactMonthView compact = (CompactMonthView) sandbox.getView().findViewById(R.id.month_sandbox_fragment_view);
        // Its click test toggles the compact month's selection.
        sandbox.getView().findViewById(R.id.month_sandbox_fragment_click_test).performClick();
        assertTrue(compact.isSelected());
        final MonthViewData data = month.getCommonData();
        // Sunday starts out shown, which is why the switch below must open checked.
        assertTrue(data.getShowSunday());

        final MonthConfigureActivity screen = open("MonthSandboxFragment", data);
        final PreferenceFragment options = (PreferenceFragment) screen.getFragmentManager()
                .findFragmentById(R.id.month_configure_activity_fragment);
        final SwitchPreference sunday = (SwitchPreference) options.findPreference("MonthCommonData_show_sunday");
        assertTrue(sunday.isChecked());
        final ListPreference firstDay =
                (ListPreference) options.findPreference("MonthCommonData_logical_first_day_of_week");

        // The screen stores the change itself and keeps the preference from persisting it.
        assertFalse(sunday.getOnPreferenceChangeListener().onPreferenceChange(sunday, false));
        assertFalse(sunday.isChecked());
        // The list's listener updates the summary to the day's name: Calendar.MONDAY gives
        // "Monday".
        firstDay.getOnPreferenceChangeListener().onPreferenceChange(firstDay, String.valueOf(Calendar.MONDAY));
        assertEquals("Monday", firstDay.getSummary());
        // The pending config is read only after the screen finishes, as a caller receiving its
        // result would.
        screen.finish();

        final MonthConfiguration config = MonthConfigureActivity.takePendingConfig();
        assertTrue(config instanceof QuickPickerConfig);
        // Taking the config clears it, so an immediate second take returns null.
        assertNull(MonthConfigureActivity.takePendingConfig());

        config.applyTo(data);
        data.refresh();
        assertFalse(data.getShowSunday());
        assertEquals(Calendar.MONDAY, data.getLogicalFirstDayOfWeek());
        // With Sunday hidden, six of the seven weekdays stay visible.
        assertEquals(6, data.getVisibleDaysOfWeek().size());
        // Monday now leads the week, so it takes the first column.
        assertEquals(0, data.getVisibleColumnForDayOfWeek(Calendar.MONDAY));
    }

    @Test
    public void theGridGetsItsOwnOptionsAndMissingExtrasCloseTheScreen() {
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final MonthConfigureActivity screen = open("GridFragment", new GridCommonData(host, (android.os.Bundle) null));
        assertTrue(MonthConfigureActivity.takePendingConfig() instanceof GridConfig);
        // Opened with both extras, the screen stays open and leaves a GridConfig rather than a
        // quick picker config.
        assertFalse(screen.isFinishing());

        final MonthConfigureActivity empty = Robolectric.buildActivity(MonthConfigureActivity.class,
                new Intent(host, MonthConfigureActivity.class).putExtra("MONTH_TYPE", "GridFragment"))
                .setup().get();
        // Without INITIAL_DATA the screen finishes at once and leaves no pending config behind.
        assertTrue(empty.isFinishing());
        assertNull(MonthConfigureActivity.takePendingConfig());
    }
}
