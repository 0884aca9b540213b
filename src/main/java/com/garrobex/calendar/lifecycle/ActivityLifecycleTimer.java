/*
 * Times activity start-up by storing uptime stamps as intent extras at pre-create and at onCreate.
 * logElapsed later computes the time from each stamp to now and logs it. It then removes the
 * extras, so a later resume with the same intent logs nothing.
 */
package com.garrobex.calendar.lifecycle;

import android.content.Intent;
import android.os.SystemClock;

import com.garrobex.common.logging.Logger;

public final class ActivityLifecycleTimer {

    private static final String TAG = "ActivityLifecycleLogger";

    private static final String METADATA_PRE_CREATE = "preCreateMillis";

    private static final String METADATA_ON_CREATE = "onCreateMillis";

    public static void markPreCreate(String activityTag, Intent intent) {
        // Record activity lifecycle timing metadata on intent
        intent.putExtra(METADATA_PRE_CREATE, SystemClock.uptimeMillis());
        Logger.log(TAG, "PreCreate for activity: %s", activityTag);
    }

    public static void markOnCreate(String activityTag, Intent intent) {
        // Record activity lifecycle timing metadata on intent
        intent.putExtra(METADATA_ON_CREATE, SystemClock.uptimeMillis());
        Logger.log(TAG, "OnCreate for activity: %s", activityTag);
    }

    public static void logElapsed(String p, Intent intent) {
        // -1 marks a missing extra, and the > 0 checks below skip it. For example, a pre-create
        // stamp of 1000 and a resume at 1450 logs 450ms.
        final long preCreateMillis = intent.getLongExtra(METADATA_PRE_CREATE, -1);
        final long onCreateMillis = intent.getLongExtra(METADATA_ON_CREATE, -1);
        final long onResumeMillis = SystemClock.uptimeMillis();

        // measure time elapsed since pre-create
        if (preCreateMillis > 0) {
            Logger.log(TAG, "Outer lifecycle elapsed: %dms", (onResumeMillis - preCreateMillis));
            // Removed so that later resumes of the same intent do not log this again.
            intent.removeExtra(METADATA_PRE_CREATE);
        }

        // measure time consumed by activity lifecycle
        if (onCreateMillis > 0) {
            Logger.log(TAG, "Inner lifecycle elapsed: %dms", (onResumeMillis - onCreateMillis));
            // The resume line is logged only when an onCreate stamp was present.
            Logger.log(TAG, "OnResume for activity: %s", p);
            intent.removeExtra(METADATA_ON_CREATE);
        }
    }
}
