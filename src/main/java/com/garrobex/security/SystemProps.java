package com.garrobex.security;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/** Class providing access to BlackBerry specific system properties */
public final class SystemProps {

    private static final String TAG = SystemProps.class.getName();

    private SystemProps() {
        // Prevent instantiation
    }

    /** Get system property using given key
     * Exceptions raised by SystemProperties.get are caught and logged, an empty string is returned instead.
     * @param propName String key representing specific system property key
     * @return String value representing corresponding value for a key, empty string if error.
     */
    public static String get(final String propName) {
        String propValue = null;
        try {
            propValue = getprop(propName);
        } catch (java.lang.Exception e) {
            Log.e(TAG, "catched exception: ", e);
        }
        // Callers never receive null: an exception or a null value yields "".
        return (null == propValue) ? "" : propValue;
    }

    /** Get system property using given key
     * Exceptions raised by SystemProperties.getBoolean are caught and logged, the default value is returned instead.
     * @param propName String key representing specific system property key
     * @param defaultVal boolean value representing default property value, it is used
     *                   in case of an exception or missing property key
     * @return boolean value representing corresponding value for a key,
     *         defaultVal if error or key doesn't exist. */
    public static boolean getBoolean(final String propName, final boolean defaultVal) {
        boolean result = defaultVal;
        try {
            // defaultVal is both the initial value and the call's default, so a failure and a
            // missing key give the same result.
            final String value = getprop(propName);
            if (value.matches("1|y|yes|true|on")) {
                result = true;
            } else if (value.matches("0|n|no|false|off")) {
                result = false;
            }
        } catch (java.lang.Exception e) {
            Log.e(TAG, "catched exception: ", e);
        }
        return result;
    }

    /** Get diagnostics system property value
     * @return true if diag.enabled is unset, empty or "1"
     */
    public static boolean isDiagnosticsEnabled() {
        String propValue = get("diag.enabled");
        // An unset property or "1" enables diagnostics. Any other value, for example "0" or
        // "true", disables them.
        boolean result = ((null == propValue) || propValue.isEmpty() || "1".equals(propValue));

        // Only an explicit "0" is logged.
        if ("0".equals(propValue)) {
            final String info = "diag.enabled prop: " + ((result) ? "enabled" : "disabled");
            Log.v(TAG, info);
        }

        return result;
    }

    /** Check if BBSS device has secure state
     * @return true if BBSS devices have secure state or the state is not available,
     *         false if the property holds any other value than "true" or "false"
     */
    public static boolean isDeviceSecure() {
        boolean result = true;
        // The property states insecurity, so its value is inverted, ignoring case: "true" gives
        // false and "false" gives true.
        final String propValue = get("ro.boot.binfo.bbss_insecure");
        // An unset property is treated as secure.
        if ((null == propValue) || propValue.isEmpty()) {
            Log.e(TAG, "device isSecure info is not available");
        } else if (propValue.equalsIgnoreCase("true") || propValue.equalsIgnoreCase("false")) {
            result = !Boolean.parseBoolean(propValue);
        } else {
            // Any unrecognised value is treated as insecure.
            result = false;
        }
        return result;
    }

    /** Reads a system property through the platform's getprop tool (the same store SystemProperties reads). */
    private static String getprop(final String propName) throws IOException {
        final Process process = new ProcessBuilder("getprop", propName).redirectErrorStream(true).start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            final String line = reader.readLine();
            return line == null ? "" : line.trim();
        }
    }
}
