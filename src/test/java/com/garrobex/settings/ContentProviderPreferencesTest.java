/*
 * Reads and writes the general preferences that AfwUtils returns, which are served by the settings
 * provider that Hosts.register() installs. It checks that booleans, ints, strings and string sets
 * round-trip, and that remove reports whether anything was removed.
 */
package com.garrobex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrobex.calendar.AfwUtils;
import com.garrobex.stubs.Hosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/** The app's general settings kept by the infrastructure app's settings provider. */
@RunWith(RobolectricTestRunner.class)
public class ContentProviderPreferencesTest {

    @Test
    public void valuesWrittenAreReadBackUntilRemoved() {
        Hosts.register();
        final ContentProviderPreferences preferences = AfwUtils.getGeneralPreferences(RuntimeEnvironment.getApplication());
        final String key = "preferences_calendar_folders_display_preference_first_time";
        // Nothing has been written for this key yet, so the default true comes back.
        assertTrue(preferences.getBoolean(key, true));

        assertTrue(preferences.edit().putBoolean(key, false).commit());
        assertFalse(preferences.getBoolean(key, true));

        // No commit follows these puts, yet the reads below see the values, so each editor put is
        // expected to take effect by itself.
        preferences.edit().putInt("count", 7).putString("name", "work");
        assertEquals(7, preferences.getInt("count", 0));
        assertEquals("work", preferences.getString("name", null));

        preferences.edit().putStringSet("set", new HashSet<>(Arrays.asList("a", "b")));
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), preferences.getStringSet("set", null));
        // A key never written reads as an empty set, not the default.
        assertEquals(Collections.<String>emptySet(), preferences.getStringSet("none", null));

        // Removing an existing key commits true and makes reads fall back to the default; removing
        // it a second time, with nothing left to remove, returns false.
        assertTrue(preferences.edit().remove(key).commit());
        assertTrue(preferences.getBoolean(key, true));
        assertFalse(preferences.edit().remove(key).commit());
    }
}
