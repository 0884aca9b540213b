/*
 * Robolectric tests of AttachmentLocationActivity, which starts a document-tree picker as soon as
 * it is set up and finishes once the picker answers. A picked folder's URI is stored under KEY in
 * the app's shared preferences, while a cancelled pick leaves the stored value alone.
 * getSaveLocationSummary turns a stored value into display text: an empty value reads "Ask every
 * time", and a URI nothing can resolve gives an empty summary and clears the preference.
 */
package com.garrobex.calendar.ui.attachments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.garrobex.calendar.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Choosing the folder attachment copies are saved into.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentLocationActivityTest {

    /**
     * The preference key the activity writes; the tests read and seed it directly rather than
     * going through the activity.
     */
    private static final String KEY = "preferences_attachment_save_location";
    private static final String MUSIC = "content://com.android.externalstorage.documents/tree/primary%3AMusic";

    @Test
    public void chosenFolderIsStoredAndSummarised() {
        final ActivityController<AttachmentLocationActivity> controller =
                Robolectric.buildActivity(AttachmentLocationActivity.class).setup();
        final AttachmentLocationActivity activity = controller.get();

        // setup() has already launched the picker, and its intent is needed to route the fake
        // result back with receiveResult.
        final ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());

        // RESULT_OK with the folder URI as the result's data stands in for the user choosing that
        // folder.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(MUSIC)));

        assertTrue(activity.isFinishing());
        final Application app = RuntimeEnvironment.getApplication();
        assertEquals(MUSIC, Preferences.getSharedPreferences(app).getString(KEY, null));
        // The public Music folder, by name where the paths line up (they are fixed once per run).
        final String summary = AttachmentLocationActivity.getSaveLocationSummary(app, MUSIC);
        // Passing summary as the message shows the actual text if neither accepted form matches.
        assertTrue(summary, summary.equals("Music") || summary.endsWith("/Music"));
    }

    @Test
    public void cancelledPickKeepsTheFolder() {
        final Application app = RuntimeEnvironment.getApplication();
        // commit rather than apply, so the seeded value is written before the activity starts.
        Preferences.getSharedPreferences(app).edit().putString(KEY, MUSIC).commit();
        final AttachmentLocationActivity activity = Robolectric.buildActivity(AttachmentLocationActivity.class).setup().get();

        final ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled picker returns no data, so null is passed as the result intent.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);

        assertTrue(activity.isFinishing());
        assertEquals(MUSIC, Preferences.getSharedPreferences(app).getString(KEY, null));
    }

    @Test
    public void summaryOfNoFolderOrABrokenOne() {
        final Application app = RuntimeEnvironment.getApplication();
        // An empty string is the no-folder case, summarised as asking each time.
        assertEquals("Ask every time", AttachmentLocationActivity.getSaveLocationSummary(app, ""));

        // A URI that no provider answers, seeded so the summary call can be seen clearing it.
        Preferences.getSharedPreferences(app).edit().putString(KEY, "content://nowhere/x").commit();
        assertEquals("", AttachmentLocationActivity.getSaveLocationSummary(app, "content://nowhere/x"));
        // The summary call reset the stored value to empty, so the broken folder is not kept.
        assertEquals("", Preferences.getSharedPreferences(app).getString(KEY, null));
    }
}
