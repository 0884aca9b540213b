/*
 * Exercises PermissionManager.requestPermission from a plain host activity and records each
 * listener callback as a string in events, so every test compares the exact sequence of outcomes.
 * When every asked permission is already held, the manager completes without starting a screen.
 * Otherwise it starts PermissionRequestActivity, which the request helper builds so the test can
 * feed onRequestPermissionsResult by hand. A grant ends in onComplete plus a broadcast naming the
 * package, a refused required permission ends in onDenied, and a refused optional one ends in
 * onGranted.
 */
package com.garrobex.runtimepermissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.garrobex.common.ui.util.PermissionHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The runtime-permission flow: PermissionManager, PermissionRequestActivity and the grant broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionFlowTest {

    private Application app;
    private Activity host;
    /**
     * JUnit creates a new test instance per method, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * onGranted records how many permissions were asked, and onDenied records the first one's name
     * and state. A refused required CALL_PHONE therefore reads as "denied " plus its name plus "
     * Denied".
     */
    private final PermissionRequestListener listener = new PermissionRequestListener() {
        @Override
        public void onComplete(PermissionRequest request) {
            events.add("complete");
        }

        @Override
        public void onGranted(PermissionRequest request, RuntimePermission[] permissionsWeAsked) {
            events.add("granted " + permissionsWeAsked.length);
        }

        @Override
        public void onDenied(PermissionRequest request, RuntimePermission[] permissionWeAsked) {
            events.add("denied " + permissionWeAsked[0].getName() + " " + permissionWeAsked[0].getState());
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setup() takes the host through create, start and resume, so it can start the request
        // screen like a visible activity.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Builds one RuntimePermission per name, all with the same required flag; that flag decides
     * whether a refusal reaches onDenied or, as the optional case shows, onGranted.
     */
    private static ArrayList<RuntimePermission> permissions(boolean required, String... names) {
        ArrayList<RuntimePermission> list = new ArrayList<>();
        for (String name : names) {
            list.add(new RuntimePermission.RuntimePermissionBuilder(name).setRequired(required).build());
        }
        return list;
    }

    /** Requests, returns the request screen that the manager started, built. */
    private PermissionRequestActivity request(List<RuntimePermission> list) {
        PermissionManager.requestPermission(
                new PermissionRequest.PermissionRequestBuilder(host, list, listener).setShowRationale(true).build());
        // The manager starts the screen from the host, so the host's shadow holds the intent;
        // building the screen from it hands the screen the same extras the manager set.
        Intent next = Shadows.shadowOf(host).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(PermissionRequestActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(PermissionRequestActivity.class, next).setup().get();
    }

    @Test
    public void grantedPermissionsCompleteAtOnceWithoutAScreen() {
        // Granted before the request, so the manager finds READ_CALENDAR held and calls onComplete
        // synchronously, before requestPermission returns.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        PermissionManager.requestPermission(new PermissionRequest.PermissionRequestBuilder(host,
                permissions(true, Manifest.permission.READ_CALENDAR), listener).build());
        assertEquals(Arrays.asList("complete"), events);
        assertNull(Shadows.shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void aRuntimePermissionCannotBeRequestedTwice() {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        ArrayList<RuntimePermission> list = permissions(true, Manifest.permission.READ_CALENDAR);
        PermissionManager.requestPermission(new PermissionRequest.PermissionRequestBuilder(host, list, listener).build());
        try {
            // The second request passes the very same RuntimePermission objects as the first, and
            // the test expects the manager to reject that with IllegalArgumentException.
            PermissionManager.requestPermission(new PermissionRequest.PermissionRequestBuilder(host, list, listener).build());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void grantingOnTheScreenCompletesAndBroadcasts() {
        PermissionRequestActivity screen = request(permissions(true, Manifest.permission.READ_CONTACTS));
        // The screen asks the platform for exactly the missing permission; the shadow records that
        // call, so its request code and names can be replayed below.
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS), Arrays.asList(asked.requestedPermissions));

        // The shadow grant is set before the result is replayed, so the package manager agrees
        // with the GRANTED result passed in.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(Arrays.asList("complete"), events);
        assertTrue(screen.isFinishing());
        List<Intent> broadcasts = Shadows.shadowOf(app).getBroadcastIntents();
        // The grant broadcast is expected to be the last one sent, and its data is the package
        // scheme followed by this app's package name.
        Intent granted = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.garrobex.runtimepermissions.RUNTIME_PERMISSIONS_GRANTED", granted.getAction());
        assertEquals("package://" + app.getPackageName(), granted.getDataString());
    }

    @Test
    public void aRefusedRequiredPermissionIsDeniedAndAnOptionalOneIsNot() {
        PermissionRequestActivity screen = request(permissions(true, Manifest.permission.CALL_PHONE));
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList("denied " + Manifest.permission.CALL_PHONE + " Denied"), events);
        assertTrue(screen.isFinishing());

        // Cleared so the second request's callbacks are checked on their own.
        events.clear();
        // Same refusal with required set to false: the listener hears onGranted with the one asked
        // permission, and onDenied is not called.
        screen = request(permissions(false, Manifest.permission.GET_ACCOUNTS));
        asked = Shadows.shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList("granted 1"), events);
    }

    /**
     * INTERNET is granted at install, but the user's consent to it is asked for and kept by the app;
     * refusing it closes the asking screen's task.
     */
    @Test
    public void refusingTheInternetConsentEndsTheTask() {
        // Also held at the shadow level, so only the consent kept by the app decides the outcome.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        PermissionHelper.showPermissionRequest(host);
        Intent next = Shadows.shadowOf(host).getNextStartedActivity();
        PermissionRequestActivity screen = Robolectric.buildActivity(PermissionRequestActivity.class, next).setup().get();
        // Idling the main looper lets the screen post and show its consent dialog.
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Not cancelable, so back or an outside touch cannot dismiss it; the user has to press a
        // button.
        assertFalse(Shadows.shadowOf(dialog).isCancelable());
        // No platform permission request has been made; consent is asked only through the dialog.
        assertNull(Shadows.shadowOf(screen).getLastRequestedPermission());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idle again so the work posted by the click runs before the finishing checks.
        ShadowLooper.idleMainLooper();

        assertTrue(screen.isFinishing());
        assertTrue(host.isFinishing());
        // The permission is marked critical here, and isGranted must report false even though the
        // platform grant is present, because the refused consent is what counts.
        assertFalse(PermissionManager.isGranted(app, new RuntimePermission.RuntimePermissionBuilder(
                Manifest.permission.INTERNET).setCritical(true).build()));
    }
}
