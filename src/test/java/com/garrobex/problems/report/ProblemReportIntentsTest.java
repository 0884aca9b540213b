/*
 * Checks that createProblemReportIntent builds an intent for the infrastructure app's report
 * action, carrying this app's label and package name as extras. Its flags must be exactly these:
 * start in a new, cleared task, stay out of recents and keep no history.
 */
package com.garrobex.problems.report;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProblemReportIntentsTest {

    @Test
    public void theReportIntentNamesThisAppForTheInfrastructureAppsReportScreen() {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent intent = ProblemReportIntents.createProblemReportIntent(app);
        assertEquals("com.garrobex.infrastructure.problems.action.REPORT_PROBLEM", intent.getAction());
        // The expected name is read through the application's label resource, so the check holds
        // for whatever label the app declares.
        assertEquals(app.getString(app.getApplicationInfo().labelRes),
            intent.getStringExtra("com.garrobex.infrastructure.problems.extra.APP_NAME"));
        assertEquals("com.garrobex.calendar", intent.getStringExtra("com.garrobex.infrastructure.problems.extra.PACKAGE_NAME"));
        // The flags are compared whole, so any extra or missing flag fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            | Intent.FLAG_ACTIVITY_NO_HISTORY, intent.getFlags());
    }
}
