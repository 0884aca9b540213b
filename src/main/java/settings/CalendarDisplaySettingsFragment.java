/*
 * Builds the display settings page, wiring the theme list to ThemeManager and the time-zone
 * entries to CalendarUtils2. The zone list is filled at run time from every zone id the JVM knows,
 * and the two zone preferences each push the effective zone when they change.
 */
package settings;

import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;
import com.garrobex.theme.ThemeManager;

import java.util.Arrays;
import java.util.TimeZone;

/**
 * The calendar display settings: first day of the week, theme flavour, busy indicator, declined
 * events and the time zone. The theme is kept by {@link ThemeManager}, not in the app's file.
 */
public class CalendarDisplaySettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Set before inflating, so the preferences are loaded from and saved to the app's shared
        // file.
        getPreferenceManager().setSharedPreferencesName(Preferences.SHARED_PREFS_NAME);
        setPreferencesFromResource(R.xml.calendar_display_settings, rootKey);

        final ThemeManager themeManager = ThemeManager.getInstance(getContext());
        final ListPreference theme = (ListPreference) findPreference("theme.flavour");
        // The list is seeded from ThemeManager because its value there, not the stored one, is the
        // flavour in use.
        theme.setValue(themeManager.getCurrentFlavour());
        theme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                themeManager.setFlavour((String) newValue);
                // Returning true also lets the list store the new value under its own key.
                return true;
            }
        });

        final String[] zones = TimeZone.getAvailableIDs();
        // TimeZone does not promise any order, so the ids are sorted to give an alphabetical list.
        Arrays.sort(zones);
        final ListPreference customZone = (ListPreference) findPreference("preferences_custom_tz");
        // The same array is used for entries and values, so the raw id is both shown and stored.
        customZone.setEntries(zones);
        customZone.setEntryValues(zones);
        // On first run nothing is stored, so the device's zone becomes the selection.
        if (customZone.getValue() == null) {
            customZone.setValue(TimeZone.getDefault().getID());
        }
        // The app's zone is changed through CalendarUtils2, which also tells the calendar store.
        findPreference("preferences_device_tz_enabled").setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Turning device time on passes "auto". Turning it off falls back to
                        // whatever the custom list holds.
                        CalendarUtils2.setTimeZone(getContext(),
                                (Boolean) newValue ? "auto" : customZone.getValue());
                        return true;
                    }
                });
        customZone.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The change listener runs before the list stores the pick, so newValue is used
                // rather than customZone.getValue().
                CalendarUtils2.setTimeZone(getContext(), (String) newValue);
                return true;
            }
        });
    }
}
