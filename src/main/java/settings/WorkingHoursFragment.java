/*
 * Builds the working-hours page and attaches one shared listener to the start and end seek bars.
 * The listener snaps values that are not valid HHMM.
 */
package settings;

import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SeekBarPreference;

import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;

/**
 * The working hours settings: the hours of the working day (stored as HHMM ints, 900 for 09:00) and the work week.
 */
public class WorkingHoursFragment extends PreferenceFragmentCompat {

    /** The seek bars step through every int; a position past :59 is not HHMM, so it moves on to the next hour. */
    private static final Preference.OnPreferenceChangeListener HHMM = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // For example, 1275 (12:75) fails the check below and is replaced by 1275 / 100 * 100
            // + 100 = 1300, and 2360 becomes 2400.
            int value = (Integer) newValue;
            if (value % 100 < 60) {
                return true;
            }
            ((SeekBarPreference) preference).setValue(value / 100 * 100 + 100);
            // Returning false drops the raw value, so only the snapped value set above is kept.
            return false;
        }
    };

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        getPreferenceManager().setSharedPreferencesName(Preferences.SHARED_PREFS_NAME);
        setPreferencesFromResource(R.xml.working_hours_settings, rootKey);
        // One static instance serves both bars because the listener keeps no state.
        findPreference("preferences_working_hours_start").setOnPreferenceChangeListener(HHMM);
        findPreference("preferences_working_hours_end").setOnPreferenceChangeListener(HHMM);
    }
}
