/*
 * Resets the record of the seen build and relaunches the introduction, closing the settings screen
 * behind it.
 */
package settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;

/**
 * Replays the introduction: forgetting the recorded build makes IntroductoryActivity show
 * its slides of what is new again, as after an update.
 */
public class ReplayFeatureFragment extends PreferenceFragmentCompat {

    /**
     * The activity is started by class name through setClassName, resolved in this app's package.
     */
    private static final String INTRODUCTORY_ACTIVITY = "com.garrobex.calendar.ui.launch.IntroductoryActivity";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        getPreferenceManager().setSharedPreferencesName(Preferences.SHARED_PREFS_NAME);
        setPreferencesFromResource(R.xml.replay_feature_settings, rootKey);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        if ("settings_replay_feature".equals(preference.getKey())) {
            // apply changes the in-memory copy at once, so the introduction sees the key gone even
            // before the disk write finishes.
            Preferences.getSharedPreferences(getContext()).edit().remove("build_number").apply();
            startActivity(new Intent().setClassName(getContext(), INTRODUCTORY_ACTIVITY));
            // Finishing here means Back from the introduction does not return to this page.
            getActivity().finish();
            return true;
        }
        return super.onPreferenceTreeClick(preference);
    }
}
