/*
 * Inflates the top-level settings list from XML and adds no behaviour of its own. Clicks go to the
 * library's default handling.
 */
package settings;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.garrobex.calendar.R;

/**
 * The settings screen: one entry for each settings page, each opening that page's activity.
 */
public class MainSettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.main_settings, rootKey);
    }
}
