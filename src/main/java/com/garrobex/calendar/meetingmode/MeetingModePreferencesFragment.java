/*
 * Builds the meeting mode settings screen from an XML resource and tells other parts of the app
 * when those settings change. It uses two listeners. The preference-change listener sends
 * telemetry for the switch, the duration and the event type. The shared-preferences listener
 * broadcasts to MeetingModeReceiver once values are stored. Both listeners are attached in onStart
 * and removed in onStop, and rely on onCreate having already looked up the three preferences.
 */
package com.garrobex.calendar.meetingmode;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;
import com.garrobex.calendar.telemetry.TelemetryUtils;

public class MeetingModePreferencesFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {
    private SwitchPreference meetingModeSwitch;
    private ListPreference durationPref;
    private ListPreference eventTypePref;

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means broadcasts are only sent while the
        // fragment is started.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        setChangeListener(this);
    }

    @Override
    public void onStop() {
        // Listeners are detached before super.onStop(), so nothing is reported once the fragment
        // is no longer started.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        setChangeListener(null);
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.meeting_mode_preferences);

        final PreferenceScreen preferenceScreen = getPreferenceScreen();
        // Preferences.setupScreen runs on the freshly inflated screen before any of its items are
        // looked up.
        Preferences.setupScreen(preferenceScreen);

        // Keep a reference to the meeting mode preference.
        meetingModeSwitch =
                (SwitchPreference) preferenceScreen.findPreference("preferences_meeting_mode_enabled");

        // Keep a reference to the duration preference.
        durationPref = (ListPreference)preferenceScreen.findPreference("preferences_meeting_mode_duration");

        // Keep a reference to the event type preference.
        eventTypePref = (ListPreference)preferenceScreen.findPreference("preferences_meeting_mode_type");

        // Set the intent for the meeting mode accounts preferences item.
        PreferenceScreen accountsPreference =
                (PreferenceScreen)preferenceScreen.findPreference("preferences_meeting_mode_accounts");

        Intent i = new Intent(getActivity(), MeetingModeAccountsPreferencesActivity.class);
        // Tapping the accounts item opens MeetingModeAccountsPreferencesActivity instead of a
        // nested screen in this fragment.
        accountsPreference.setIntent(i);
    }

    /**
     * Needs onCreate to have set all three fields, which the onStart/onStop lifecycle order
     * ensures.
     */
    private void setChangeListener(Preference.OnPreferenceChangeListener changeListener) {
        // Register (or clear) the listener that reports changes of the meeting mode preferences.
        meetingModeSwitch.setOnPreferenceChangeListener(changeListener);
        durationPref.setOnPreferenceChangeListener(changeListener);
        eventTypePref.setOnPreferenceChangeListener(changeListener);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Report changes to Meeting Mode master setting.
        if (preference == meetingModeSwitch) {
            // The switch state is sent as the text "true" or "false".
            TelemetryUtils.reportKeyValueEvent(
                    TelemetryUtils.TelemetryCategory.SETTING,
                    TelemetryUtils.TelemetryAction.MODIFIED,
                    "meetingMode",
                    "enabled",
                    String.valueOf(meetingModeSwitch.isChecked()));
            return true;
        }

        // Report changes to certain Meeting Mode settings.
        if (preference == durationPref) {
            TelemetryUtils.reportKeyValueEvent(
                    TelemetryUtils.TelemetryCategory.SETTING,
                    TelemetryUtils.TelemetryAction.MODIFIED,
                    "meetingMode",
                    "duration",
                    newValue.toString());
            return true;
        }
        // The stored value is reported as its visible label rather than its raw value.
        if (preference == eventTypePref) {
            ListPreference listPreference = (ListPreference)preference;
            int index = listPreference.findIndexOfValue((String)newValue);
            CharSequence[] entries = listPreference.getEntries();
            // If the new value is at index 2, the label sent is entries[2].
            String value = (String)entries[index];
            TelemetryUtils.reportKeyValueEvent(
                    TelemetryUtils.TelemetryCategory.SETTING,
                    TelemetryUtils.TelemetryAction.MODIFIED,
                    "meetingMode",
                    "eventType",
                    value);
            return true;
        }
        // Returning false rejects the change, so any other preference given this listener would
        // not be saved.
        return false;
    }

    // When the meeting mode preferences change, broadcast to the MeetingModeReceiver.
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Activity a = getActivity();
        // When the fragment is detached there is no context for the broadcast, so the change is
        // ignored.
        if (a == null) {
            return;
        }
        // Keys other than the four checked here trigger no broadcast.
        if (key.equals("preferences_meeting_mode_enabled")) {
            // Tell MeetingModeReceiver to enable or disable Meeting Mode.
            Intent updateIntent = new Intent();
            updateIntent.setClass(a, com.garrobex.calendar.meetingmode.MeetingModeReceiver.class);
            // The saved switch state chooses which of two ACTION values is sent.
            int action = meetingModeSwitch.isChecked() ? 64 : 32;
            updateIntent.putExtra("ACTION", action);
            a.sendBroadcast(updateIntent);
        } else if (key.equals("preferences_meeting_mode_duration") ||
                key.equals("preferences_meeting_mode_type") ||
                key.equals("preferences_meeting_mode_omitted_v4")) {
            // Tell MeetingModeReceiver that the settings changed.
            Intent updateIntent = new Intent();
            updateIntent.setClass(a, com.garrobex.calendar.meetingmode.MeetingModeReceiver.class);
            // Duration, type or the omitted_v4 key all send the same ACTION value, 0.
            updateIntent.putExtra("ACTION", 0);
            a.sendBroadcast(updateIntent);
        }
    }
}
