package settings;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;

/**
 * The working hours settings: the hours of the working day (stored as HHMM ints, 900 for 09:00) and the work week.
 */
public class WorkingHoursFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        getPreferenceManager().setSharedPreferencesName(Preferences.SHARED_PREFS_NAME);
        setPreferencesFromResource(R.xml.working_hours_settings, rootKey);
    }
}
