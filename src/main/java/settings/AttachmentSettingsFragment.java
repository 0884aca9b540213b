/*
 * Shows the attachment settings page and refreshes the save-location summary each time the page
 * becomes visible.
 */
package settings;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;
import com.garrobex.calendar.ui.attachments.AttachmentLocationActivity;

/**
 * The attachment settings: where attachments are saved, chosen in
 * {@link AttachmentLocationActivity}.
 */
public class AttachmentSettingsFragment extends PreferenceFragmentCompat {

    private static final String KEY_SAVE_LOCATION = "preferences_attachment_save_location";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The file name must be set before inflating, or the preferences would read and write the
        // default shared file instead of the app's.
        getPreferenceManager().setSharedPreferencesName(Preferences.SHARED_PREFS_NAME);
        setPreferencesFromResource(R.xml.attachment_settings, rootKey);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The location is chosen in another activity, so the summary is read again on return.
        final String uri = getPreferenceManager().getSharedPreferences().getString(KEY_SAVE_LOCATION, "");
        findPreference(KEY_SAVE_LOCATION).setSummary(
                AttachmentLocationActivity.getSaveLocationSummary(getContext(), uri));
    }
}
