/*
 * Checks that DeviceReset.Receiver, given the device-reset launch intent, wipes the app's default
 * shared preferences only when Build.BRAND holds the brand the first test uses and the package
 * manager also reports the device-reset system feature. setUp seeds a "seen" flag and turns the
 * feature on. The broadcast helper swaps Build.BRAND by reflection before each call, and tearDown
 * restores the saved value so later tests in the same JVM see the real brand.
 */
package com.garrobex.device.reset;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceResetTest {

    /**
     * Captured once at class load, before any test rewrites the static field, so tearDown can put
     * the real brand back.
     */
    private static final String BRAND = Build.BRAND;

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit() writes synchronously, so the flag is stored before any receiver call reads the
        // preferences.
        prefs.edit().putBoolean("seen", true).commit();
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature("tcl.software.device_reset", true);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.class, "BRAND", BRAND);
    }

    private void broadcast(String brand) {
        ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
        // The receiver is called directly with the application context, so no broadcast passes
        // through the system and no receiver registration is involved.
        new DeviceReset.Receiver().onReceive(app, new Intent("tcl.intent.action.LAUNCH_DEVICE_RESET"));
    }

    @Test
    public void theResetBroadcastClearsThePreferencesAsTheConfigurationSays() {
        broadcast("blackberry");
        assertFalse(prefs.contains("seen"));
    }

    @Test
    public void onAnotherBrandOrWithoutTheFeatureNothingIsCleared() {
        broadcast("generic");
        assertTrue(prefs.contains("seen"));
        // With the feature off, the matching brand alone must not trigger the wipe.
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature("tcl.software.device_reset", false);
        broadcast("blackberry");
        assertTrue(prefs.contains("seen"));
    }
}
