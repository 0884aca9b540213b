package com.garrobex.telemetry.event;

/**
 * Description:
 * An ApplicationInfo object represents the client (publisher) application - the application that
 * is running the Telemetry API. It contains the application name and the application version, which are
 * both used to identify and differentiate the originating source of a Telemetry Event.
 *
 */
public class ApplicationInfo2 {
    private final String appVersion;
    private final String appName;

    /**
     * Either value may be null or empty. EventBuilder.build() then rejects the event with -2 or
     * -3.
     */
    public ApplicationInfo2(String appName, String appVersion) {
        this.appVersion = appVersion;
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }
}
