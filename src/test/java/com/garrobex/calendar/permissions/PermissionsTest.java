/*
 * Drives PermissionRequest and MiitPromptFragment under Robolectric. A host activity calls
 * PermissionRequest.launch, and the test rebuilds the started PermissionRequest from the recorded
 * intent. It then feeds that activity onRequestPermissionsResult and checks what reaches the
 * caller's callback. Queued requests are followed by building each next activity from the one
 * before it. The prompt test changes the default Locale, which the whole JVM shares, so the
 * starting locale is kept per instance and restored after every test.
 */
package com.garrobex.calendar.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.CheckBox;

import com.garrobex.calendar.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;
import java.util.Map;

/** Asking for runtime permissions, and the MIIT contact prompt before sharing. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    /**
     * Read when the test instance is created, before any test changes the default. Without it,
     * Locale.CHINA from the prompt test would stay in force for later tests in the same JVM.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void requestDeliversEachAnswerToTheCaller() {
        final Activity editor = Robolectric.setupActivity(Activity.class);
        // A one-slot array because the anonymous callback can only capture effectively final
        // locals. The slot stays null until deliver runs.
        final Map<String, Boolean>[] delivered = new Map[1];
        final PermissionRequest.PermissionCallback callback = new PermissionRequest.PermissionCallback() {
            @Override
            public void deliver(Map<String, Boolean> results) {
                delivered[0] = results;
            }
        };
        // Two permissions with one rationale entry each. launch only starts an activity, so
        // nothing is asked until that activity is built below.
        PermissionRequest.launch(editor, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_CALENDAR}, new int[] {R.string.read_external_storage_permission_rationale, 0},
                callback);
        // launch records the intent on the caller's shadow instead of running it. The test checks
        // that it targets PermissionRequest and then builds that activity itself from the intent.
        final Intent started = shadowOf(editor).getNextStartedActivity();
        assertEquals(PermissionRequest.class.getName(), started.getComponent().getClassName());

        final PermissionRequest activity = Robolectric.buildActivity(PermissionRequest.class, started).setup().get();
        // Both permissions go to the system in a single request, not one request each.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        // Request code 1 is the code an answer must carry to be delivered, as the stray code 7
        // below shows. The results are mapped back by permission name into the callback's map.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_CALENDAR}, new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED});
        assertTrue(delivered[0].get(Manifest.permission.READ_EXTERNAL_STORAGE));
        assertFalse(delivered[0].get(Manifest.permission.WRITE_CALENDAR));
        // The activity finishes once it has delivered, so it does not stay on top of the caller.
        assertTrue(activity.isFinishing());

        // A stray answer with another request code reaches nobody.
        delivered[0] = null;
        PermissionRequest.launch(editor, new String[] {Manifest.permission.WRITE_CALENDAR}, new int[] {0}, callback);
        final PermissionRequest second = Robolectric.buildActivity(PermissionRequest.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();
        // Code 7 with empty arrays: the callback is not called, yet the activity still finishes,
        // so a mismatched answer does not leave it open.
        second.onRequestPermissionsResult(7, new String[0], new int[0]);
        assertNull(delivered[0]);
        assertTrue(second.isFinishing());
    }

    @Test
    public void aRequestMadeWhileAnotherIsOpenIsAskedNextWithItsOwnCallback() {
        final Activity editor = Robolectric.setupActivity(Activity.class);
        // One slot per callback, so a result delivered to the wrong callback shows up in the other
        // slot.
        final Map<String, Boolean>[] delivered = new Map[2];
        final PermissionRequest.PermissionCallback first = results -> delivered[0] = results;
        final PermissionRequest.PermissionCallback second = results -> delivered[1] = results;
        PermissionRequest.launch(editor, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {0}, first);
        // Launched while the first request is still unanswered. It must not replace the first
        // request or its callback.
        PermissionRequest.launch(editor, new String[] {Manifest.permission.WRITE_CALENDAR}, new int[] {0}, second);

        // The editor's next started intent carries the first request.
        final PermissionRequest shown = Robolectric.buildActivity(PermissionRequest.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();
        shown.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(delivered[0].get(Manifest.permission.READ_EXTERNAL_STORAGE));
        // The second callback stays untouched until its own request has been answered.
        assertNull(delivered[1]);

        // The queued request is started from the finishing PermissionRequest, not from the editor,
        // so its intent is read from the shown activity's shadow.
        final PermissionRequest next = Robolectric.buildActivity(PermissionRequest.class,
                shadowOf(shown).getNextStartedActivity()).setup().get();
        assertEquals(Manifest.permission.WRITE_CALENDAR,
                shadowOf(next).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 1 again: the queued request uses the same code, and its answer goes to the
        // callback launched with it.
        next.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_CALENDAR},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(delivered[1].get(Manifest.permission.WRITE_CALENDAR));
    }

    @Test
    public void miitPromptIsAskedInChinaUntilAcceptedForGood() {
        final Activity activity = Robolectric.setupActivity(Activity.class);
        // With the US locale, shouldShowPrompt is false.
        Locale.setDefault(Locale.US);
        assertFalse(MiitPromptFragment.shouldShowPrompt(activity));

        Locale.setDefault(Locale.CHINA);
        assertTrue(MiitPromptFragment.shouldShowPrompt(activity));
        final boolean[] accepted = new boolean[1];
        // showPrompt adds the fragment through the fragment manager. The looper must be idled
        // before its dialog and views exist.
        MiitPromptFragment prompt = MiitPromptFragment.showPrompt(activity.getFragmentManager());
        prompt.setAcceptListener(v -> accepted[0] = true);
        ShadowLooper.idleMainLooper();
        // Declining closes it; the next share asks again.
        prompt.getDialog().findViewById(R.id.miit_prompt_fragment_decline_button).performClick();
        // Idling lets the dismissal run. The decline does not call the accept listener, and the
        // prompt is still due afterwards.
        ShadowLooper.idleMainLooper();
        assertFalse(accepted[0]);
        assertTrue(MiitPromptFragment.shouldShowPrompt(activity));

        // A new prompt is needed because the declined one was dismissed, so the listener is set
        // again on it.
        prompt = MiitPromptFragment.showPrompt(activity.getFragmentManager());
        prompt.setAcceptListener(v -> accepted[0] = true);
        ShadowLooper.idleMainLooper();
        ((CheckBox) prompt.getDialog().findViewById(R.id.miit_prompt_fragment_checkbox)).setChecked(true);
        // Accepting with the checkbox ticked calls the listener and makes shouldShowPrompt false
        // from then on.
        prompt.getDialog().findViewById(R.id.miit_prompt_fragment_accept_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(accepted[0]);
        assertFalse(MiitPromptFragment.shouldShowPrompt(activity));
        // findPrompt returns null, which shows the accepted dialog was removed from the fragment
        // manager, not just hidden.
        assertNull(MiitPromptFragment.findPrompt(activity.getFragmentManager()));
    }
}
