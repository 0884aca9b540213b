/*
 * Builds the legal page and fills in the version entry from the package manager.
 */
package settings;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.garrobex.calendar.R;

/**
 * Legal: the app's version and the licences of the libraries it holds.
 */
public class LegalFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.legal_settings, rootKey);
        try {
            // versionName comes from this app's own package info, read with no extra flags.
            findPreference("settings_legal_version").setSummary(getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, the summary is cleared so no stale text shows.
            findPreference("settings_legal_version").setSummary(null);
        }
    }
}
