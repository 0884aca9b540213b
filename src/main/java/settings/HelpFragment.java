/*
 * Builds the help page from XML and launches each entry's intent itself, so a missing browser
 * shows a toast instead of failing.
 */
package settings;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.Toast;

import com.garrobex.calendar.R;

/**
 * Help: opens the help pages in the browser.
 */
public class HelpFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.help_settings, rootKey);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Only entries that carry an intent are handled here. The rest go to the library's default
        // handling.
        if (preference.getIntent() != null) {
            try {
                startActivity(preference.getIntent());
            } catch (ActivityNotFoundException e) {
                // Thrown when no installed app can open the intent, for example when there is no
                // browser.
                Toast.makeText(getContext(), R.string.calendar_launch_browser_failure, Toast.LENGTH_SHORT).show();
            }
            // True is returned even after a failure, marking the click as handled.
            return true;
        }
        return super.onPreferenceTreeClick(preference);
    }
}
