/*
 * Builds the calendar view settings page after making sure the lunar preferences have stored
 * values.
 */
package settings;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;
import com.garrobex.calendar.settings.holiday.LunarCalendar;

/**
 * The calendar view settings: the home screen's controls and the lunar calendar.
 */
public class CalendarViewSettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Set first, so both the lunar defaults and the inflated preferences use the app's file.
        getPreferenceManager().setSharedPreferencesName(Preferences.SHARED_PREFS_NAME);
        // Stores the lunar defaults the app falls back on, so the page shows what is in use.
        LunarCalendar.initPreferences(getContext());
        // Inflating after initPreferences lets each preference load the stored value in place of
        // its XML default.
        setPreferencesFromResource(R.xml.calendar_view_settings, rootKey);
    }
}
