/*
 * Lets the user pick a folder through the Storage Access Framework, remembers it as the attachment
 * save location, and copies event attachments into it. saveAttachmentCopy reads an attachment from
 * a content URI or a URL and writes it as a new document in the saved folder tree. When that tree
 * cannot be used and a SecurityException or IllegalArgumentException results, it starts this
 * activity with the attachment attached. The activity opens the system folder picker at once,
 * takes persistable read/write access to the chosen tree, stores its URI in preferences, and
 * retries the save if an attachment came with it. getSaveLocationSummary turns the stored tree URI
 * into a short label for the preferences screen.
 */
package com.garrobex.calendar.ui.attachments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.NetworkOnMainThreadException;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;
import com.garrobex.common.ui.util.Preconditions;
import com.garrobex.message.service.EventAttachment;
import com.garrobex.profile.ProfileManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * An Activity to facilitate saving attachment file to device's external storage
 */
public class AttachmentLocationActivity extends AppCompatActivity {

    private static final String TAG = "AttachmentLocationActivity";

    /**
     * Request code for the folder picker; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int OPEN_DOCUMENT_TREE_ACTIVITY = 1;

    /**
     * Resolved once, when the class loads; these are used only at the end of
     * getSaveLocationSummary to shorten a full public-folder path to its folder name.
     */
    private static final File alarmsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);
    private static final File dcimDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    private static final File documentsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    private static final File downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    private static final File moviesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    private static final File musicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    private static final File notificationsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
    private static final File picturesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    private static final File podcastsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);
    private static final File ringtonesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);

    /**
     * Builds a readable description of the save location uri to display in preferences.
     *
     * @return readable file path string
     */
    public static String getSaveLocationSummary(final Context context, final String uri) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(uri);

        LogUtils.debug(TAG, "getSaveLocationSummary uri=%s", uri);

        // An empty stored value means no folder has been chosen yet, so the default label is shown
        // instead of a path.
        if (TextUtils.isEmpty(uri)) {
            return context.getString(R.string.preferences_attachment_save_location_default_label);
        }

        String summary;
        String documentId;
        try {
            // getTreeDocumentId throws IllegalArgumentException for a URI that is not a document
            // tree URI; the stored value is then reset to empty and an empty summary is returned,
            // so the next call shows the default label.
            documentId = DocumentsContract.getTreeDocumentId(Uri.parse(uri));
        } catch (final IllegalArgumentException e) {
            LogUtils.warnWithThrowable(TAG, e, "Caught bad save location, fixing");
            Preferences.getSharedPreferences(context).edit().putString("preferences_attachment_save_location", "").apply();
            return "";
        }

        final String externalStoragePath = String.valueOf(Environment.getExternalStorageDirectory());
        // For example "primary:Documents/Work" splits into ["primary", "Documents/Work"]; an id
        // with no colon gives a one-element array.
        final String[] document = documentId.split(":");
        if (documentId.equalsIgnoreCase("downloads")) {
            summary = context.getString(R.string.preferences_attachment_save_location_downloads_label);
        } else if (documentId.startsWith("home")) {
            summary = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
        } else if (documentId.startsWith("primary") && document.length > 1) {
            summary = externalStoragePath + File.separator + document[1];
        } else {
            // Ids on any other volume start from an environment variable;
            // isExternalStorageRemovable decides which variable is read, and either may be unset.
            summary = System.getenv(Environment.isExternalStorageRemovable() ? "EXTERNAL_STORAGE" : "SECONDARY_STORAGE");

            // Without the variable, the label is cut out of the URI itself: the document path is
            // removed, the final three characters are dropped, and the text from the last
            // separator onward is kept.
            if (TextUtils.isEmpty(summary)) {
                String path;
                if (document.length > 1) {
                    path = uri.replace(document[1], "");
                    path = path.substring(0, path.length() - 3);
                } else {
                    path = uri.substring(0, uri.length() - 3);
                }
                summary = path.substring(path.lastIndexOf(File.separator, path.length() - 1));
            }

            // The path inside the volume is appended whichever way the volume part was found.
            if (document.length > 1) {
                summary += File.separator + document[1];
            }
        }

        // Only a whole-path, case-insensitive match is replaced by the folder's name; any other
        // path, including a subfolder of one of these, is returned in full.
        if (summary.equalsIgnoreCase(alarmsDirectory.getAbsolutePath())) {
            summary = alarmsDirectory.getName();
        } else if (summary.equalsIgnoreCase(dcimDirectory.getAbsolutePath())) {
            summary = dcimDirectory.getName();
        } else if (summary.equalsIgnoreCase(documentsDirectory.getAbsolutePath())) {
            summary = documentsDirectory.getName();
        } else if (summary.equalsIgnoreCase(downloadsDirectory.getAbsolutePath())) {
            summary = downloadsDirectory.getName();
        } else if (summary.equalsIgnoreCase(moviesDirectory.getAbsolutePath())) {
            summary = moviesDirectory.getName();
        } else if (summary.equalsIgnoreCase(musicDirectory.getAbsolutePath())) {
            summary = musicDirectory.getName();
        } else if (summary.equalsIgnoreCase(notificationsDirectory.getAbsolutePath())) {
            summary = notificationsDirectory.getName();
        } else if (summary.equalsIgnoreCase(picturesDirectory.getAbsolutePath())) {
            summary = picturesDirectory.getName();
        } else if (summary.equalsIgnoreCase(podcastsDirectory.getAbsolutePath())) {
            summary = podcastsDirectory.getName();
        } else if (summary.equalsIgnoreCase(ringtonesDirectory.getAbsolutePath())) {
            summary = ringtonesDirectory.getName();
        }

        return summary;
    }

    /**
     * The Intent extra under which the attachment is passed to this Activity
     */
    static final String EXTRA_ATTACHMENT = "extra_attachment";

    /**
     * Helper method to save a copy of an EventAttachment to local storage using the Storage Access Framework
     */
    public static void saveAttachmentCopy(final Context context, final EventAttachment attachment, final String saveLocationUri) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(attachment);
        // An empty location cannot name a tree, so callers must supply the stored URI, not the
        // empty default.
        Preconditions.checkNotEmptyString(saveLocationUri);

        final String contentUri = attachment.uri;
        final String name = attachment.name;

        LogUtils.debug(TAG, "save copy of %s to %s", contentUri, saveLocationUri + File.separator + name);

        final ContentResolver contentResolver = context.getContentResolver();

        // Content URIs are opened through the ContentResolver and any other scheme is fetched
        // through java.net.URL; either stream is closed when the try block ends, on success or
        // failure.
        try (final InputStream attachmentInputStream = contentUri.startsWith("content://") ? contentResolver.openInputStream(Uri.parse(contentUri)) : (InputStream) new URL(contentUri).getContent()) {
            DocumentFile fromUri = DocumentFile.fromTreeUri(context, Uri.parse(saveLocationUri));
            if (attachmentInputStream != null) {
                // createFile returns null when the document cannot be made in the chosen tree, and
                // that case is handled below.
                DocumentFile outFile = fromUri.createFile(attachment.mimeType, name);
                if (outFile != null) {
                    try (final OutputStream outputStream = contentResolver.openOutputStream(outFile.getUri())) {
                        org.apache.commons.io.IOUtils.copy(attachmentInputStream, outputStream);
                    }
                    // The output stream has already been closed by its own try block when the
                    // success message appears.
                    Toast.makeText(context, R.string.attachment_view_save_icon_success_toast, Toast.LENGTH_LONG).show();
                } else {
                    LogUtils.error(TAG, "Problem saving attachment, outFile is null");

                    // A non-zero serial number for the current profile selects a different
                    // folder-error message from the one shown for a zero serial number.
                    if (ProfileManager.getCurrentProfile(context).serialNumber != 0L) {
                        Toast.makeText(context, R.string.attachment_view_save_icon_folder_work_error_toast, Toast.LENGTH_LONG).show();
                    } else {

                        Toast.makeText(context, R.string.attachment_view_save_icon_folder_error_toast, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                LogUtils.error(TAG, "Problem saving attachment, inputstream is null");
                Toast.makeText(context, R.string.attachment_view_save_icon_file_error_toast, Toast.LENGTH_LONG).show();
            }
        } catch (final SecurityException | IllegalArgumentException e) {
            LogUtils.warn(TAG, "SecurityException or IllegalArgumentException while saving");
            final Intent activityLaunchIntent = new Intent(context, AttachmentLocationActivity.class);
            activityLaunchIntent.putExtra(EXTRA_ATTACHMENT, (Parcelable) attachment);
            context.startActivity(activityLaunchIntent);
        } catch (final IOException | NetworkOnMainThreadException e) {
            // This covers failures while opening or reading the source, and while opening or
            // writing the target. A remote (non-content) source is read through the network,
            // which Android refuses on the main thread that both the save icon and the folder
            // pick call this from.
            LogUtils.errorWithThrowable(TAG, e, "Problem saving attachment, IOException");
            Toast.makeText(context, R.string.attachment_view_save_icon_file_error_toast, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The activity has no layout of its own; it exists only to host the folder picker and
        // handle its result.
        super.onCreate(savedInstanceState);

        final Intent activityLaunchIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        try {
            startActivityForResult(activityLaunchIntent, OPEN_DOCUMENT_TREE_ACTIVITY);
        } catch (final ActivityNotFoundException e) {
            // Without a folder picker on the device, the activity closes at once and nothing is
            // saved.
            Toast.makeText(this, R.string.preferences_attachment_save_location_error_no_activity, Toast.LENGTH_SHORT).show();
            LogUtils.error(TAG, "no app to handle folder picker intent");
            finish();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent resultData) {
        // A cancelled pick, a foreign request code or a missing result all fall through to finish,
        // leaving the stored location unchanged.
        if (requestCode == OPEN_DOCUMENT_TREE_ACTIVITY && resultCode == Activity.RESULT_OK && resultData != null) {
            final String uri = resultData.getDataString();

            if (!TextUtils.isEmpty(uri)) {
                final Uri docUri = Uri.parse(uri);
                grantUriPermission(getPackageName(),
                                   docUri,
                                   Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Taking a persistable grant keeps access to the tree after this activity ends,
                // which later calls to saveAttachmentCopy depend on.
                getContentResolver().takePersistableUriPermission(docUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // Uses the same preference key that getSaveLocationSummary clears when it finds a
                // bad URI.
                Preferences.getSharedPreferences(AttachmentLocationActivity.this).edit().putString("preferences_attachment_save_location", uri).apply();

                // The extra is present only when saveAttachmentCopy launched this activity; opened
                // any other way, the activity just records the chosen folder.
                EventAttachment attachment = getIntent().getParcelableExtra(EXTRA_ATTACHMENT);
                if (attachment != null) {
                    saveAttachmentCopy(this, attachment, uri);
                }
            }
        }

        // Runs on every path, so the activity never stays on screen after the picker returns.
        finish();
    }
}
