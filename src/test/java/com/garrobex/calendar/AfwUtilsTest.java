package com.garrobex.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract;

import com.garrobex.provider.AccountContract;
import com.garrobex.stubs.InfrastructureAppStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AfwUtilsTest {

    @Test
    public void withoutTheInfrastructureAppUrisStayOnThePlatformStore() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric starts each test with an empty package manager, so nothing reports the app
        // as available here.
        assertFalse(CalendarUtils2.isBbciAvailable(context));
        // assertSame rather than assertEquals: without the app, the method hands back the very
        // object it was given.
        assertSame(CalendarContract.Events.CONTENT_URI,
                AfwUtils.buildCalendarUri(context, CalendarContract.Events.CONTENT_URI));
        try {
            AfwUtils.buildAccountUri(context, AccountContract.AccountsContract.CONTENT_URI);
            throw new AssertionError("account URI built without the infrastructure app");
        } catch (IllegalStateException expected) {
            // there is no fallback for accounts
        }
        assertEquals("title COLLATE LOCALIZED", AfwUtils.titleSortOrder);
    }

    @Test
    public void withTheInfrastructureAppUrisGoToTheUnifiedProviders() {
        Context context = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(context.getPackageManager()).installPackage(InfrastructureAppStandIn.packageInfo(true));
        assertTrue(CalendarUtils2.isBbciInstalled(context));
        assertTrue(CalendarUtils2.isBbciAvailable(context));
        // The limit query parameter shows that the rewrite keeps the query string as well as the
        // path.
        Uri events = AfwUtils.buildCalendarUri(context, CalendarContract.Events.CONTENT_URI.buildUpon()
                .appendQueryParameter("limit", "5").build());
        assertEquals("content://com.garrobex.unified.calendar.provider/events?limit=5", events.toString());
        assertEquals("content://com.garrobex.unified.account.provider/accounts",
                AfwUtils.buildAccountUri(context, AccountContract.AccountsContract.CONTENT_URI).toString());
    }
}
