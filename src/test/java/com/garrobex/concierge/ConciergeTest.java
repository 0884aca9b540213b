/*
 * Covers three parts of the concierge: ConciergeManager's check of the infrastructure app, the
 * BbciSkullAndCrossbonesActivity dialog reached when that check fails, and the licence state read
 * from the store provider. Tests install a package described by InfrastructureAppStandIn into
 * Robolectric's package manager, or register ConciergeStoreStandIn as a content provider, then
 * read the results through the real classes. Robolectric resets the environment for each test, so
 * every test starts with nothing installed and no provider registered.
 */
package com.garrobex.concierge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.provider.Settings;
import android.widget.TextView;

import com.garrobex.common.ui.concierge.ConciergeUtils;
import com.garrobex.runtimepermissions.BbciSkullAndCrossbonesActivity;
import com.garrobex.stubs.ConciergeStoreStandIn;
import com.garrobex.stubs.InfrastructureAppStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The concierge: the check of the infrastructure app, the screen shown when it fails, and the
 * licence state behind the purchase nag.
 */
@RunWith(RobolectricTestRunner.class)
public class ConciergeTest {

    /**
     * Taken before each test from Robolectric's application, which is fresh for every test.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * granted is passed to InfrastructureAppStandIn.packageInfo, which builds the package
     * description installed into the shadow package manager.
     */
    private void install(boolean granted) {
        Shadows.shadowOf(app.getPackageManager()).installPackage(InfrastructureAppStandIn.packageInfo(granted));
    }

    @Test
    public void theInfrastructureAppPassesOnlyInstalledEnabledAndGranted() {
        ConciergeManager manager = ConciergeManager.getInstance();
        // With nothing installed the check fails; installing without the grant still fails, and
        // only the granted package passes.
        assertFalse(manager.checkPermissions(app).isGranted());

        install(false);
        assertFalse(manager.checkPermissions(app).isGranted());

        install(true);
        assertTrue(manager.checkPermissions(app).isGranted());

        // Disabling the installed application in place makes the check fail again, even though the
        // package stays installed and granted.
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(InfrastructureAppStandIn.PACKAGE)
                .applicationInfo.enabled = false;
        assertFalse(manager.checkPermissions(app).isGranted());
    }

    @Test
    public void aMissingInfrastructureAppLeadsToTheSkullScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // hasPermissions returns false and also starts the skull activity from the calling
        // activity, which getNextStartedActivity records.
        assertFalse(ConciergePermissionUtil.hasPermissions(activity));
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(BbciSkullAndCrossbonesActivity.class.getName(), next.getComponent().getClassName());

        // The skull activity is built with the intent it was started with, so it runs as it would
        // after that launch.
        BbciSkullAndCrossbonesActivity skull = Robolectric.buildActivity(BbciSkullAndCrossbonesActivity.class, next)
                .setup().get();
        // Idling runs the work the activity posted, so the dialog exists before the latest dialog
        // is read.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // With no infrastructure package installed, the message uses the default service name;
        // passing message as the assert text shows it on failure.
        assertTrue(message, message.contains("BlackBerry Services"));

        // The other way out opens the infrastructure app's settings.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The negative button starts the application details screen for the infrastructure package
        // and finishes the skull activity.
        Intent settings = Shadows.shadowOf(skull).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.garrobex.infrastructure", settings.getDataString());
        assertTrue(skull.isFinishing());
    }

    @Test
    public void theSkullScreenNamesTheInstalledApp() {
        // The package is installed but not granted, so the message uses the name the installed
        // package gives rather than the default text.
        install(false);
        BbciSkullAndCrossbonesActivity skull = Robolectric.buildActivity(BbciSkullAndCrossbonesActivity.class)
                .setup().get();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("Infrastructure services"));
        // The positive button only finishes the activity; no activity is started.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(skull.isFinishing());
        assertNull(Shadows.shadowOf(skull).getNextStartedActivity());
    }

    @Test
    public void theStoreAnswersUnpaidAndNoNagScreenMeansNoIntent() {
        ConciergeManager manager = ConciergeManager.getInstance();
        // With no provider registered for the store's authority, getState reports NOT_PAID.
        assertEquals(NagState.NOT_PAID, manager.getState(app, app.getPackageName()));

        ProviderInfo info = new ProviderInfo();
        info.authority = ConciergeStoreStandIn.AUTHORITY;
        Robolectric.buildContentProvider(ConciergeStoreStandIn.class).create(info);
        assertEquals(NagState.NOT_PAID, manager.getState(app, app.getPackageName()));

        // All three options answer true, so none of them asks to skip the nag; createNagIntent
        // still returns null.
        ConciergeUtils.NagOptions options = new ConciergeUtils.NagOptions() {
            @Override
            public boolean shouldShowNag() {
                return true;
            }

            @Override
            public boolean isCancelable() {
                return true;
            }

            @Override
            public boolean isInForeground() {
                return true;
            }
        };
        assertNull(ConciergeUtils.createNagIntent(app, options));
    }
}
