/*
 * Starts attachment downloads through a MessagingService, watches their progress, and opens
 * downloaded attachments in a viewer app. A download first goes through observeDownloadChanges,
 * which lazily creates one main-looper Handler and a map holding one AttachmentTransferBridge per
 * attachment row id. It then goes through requestDownload, which sends the attachment's content
 * URI with flag bit 2 set. setService must supply the service before any download or cancel call.
 * Viewing passes through a 500 ms tap guard in viewAttachment and then the static openAttachment,
 * which retries with a type guessed from the file extension when no activity handles the declared
 * one, and reports failures with toasts.
 */
package com.garrobex.attachmentviews.ui.attachment;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.attachmentviews.R;
import com.garrobex.common.log.Logger;
import com.garrobex.common.ui.util.DeviceChecks;
import com.garrobex.intentrouter.IntentRouter;
import com.garrobex.message.service.BaseAttachment;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessagingService;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.provider.MessageContract;

import java.util.LinkedHashMap;

public class AttachmentManager {

    private static final String LOG_TAG = "AttachmentViewer";
    TransferCallback downloadCallback;
    /**
     * Bridges keyed by attachment row id. Null until the first observeDownloadChanges call for an
     * attachment whose state is not 3, and created together with mHandler.
     */
    LinkedHashMap<Long,AttachmentTransferBridge> observers;
    /**
     * Bound to the main looper and handed to every bridge this manager creates.
     */
    private Handler mHandler;
    Context mContext;
    int accountId;
    private MessagingService messageService;
    /**
     * Time in milliseconds of the last viewer launch. It is 0 until the first launch, which lets
     * the first tap through.
     */
    private long lastViewTime;
    private ProfileValue profile;

    /**
     * Package-private. messageService stays null until setService is called, so downloadAttachment
     * does nothing before then.
     */
    AttachmentManager(Context context, TransferCallback downloadCallback, ProfileValue profile) {
        mContext = context;
        this.downloadCallback = downloadCallback;
        this.profile = profile;
    }

    public void setService(MessagingService service) {
        messageService = service;
    }


    /**
     * Acts only on an attachment this manager is observing whose flags have bit 2 set, as
     * requestDownload leaves them. The bridge itself stays registered until stopObserving.
     */
    public void cancelDownload(MessageAttachmentValue attachment) {
        Logger.debug(LOG_TAG, "%d cancelDownloadAttachment  attId: %d", accountId, attachment.rowId);
        if (observers != null && observers.containsKey(attachment.rowId)) {
            final int serviceFlags = attachment.flags;
            if ((serviceFlags & 2) != 0) {
                final Uri attachmentUri = ContentUris.withAppendedId(MessageContract.AttachmentContract.CONTENT_URI, attachment.rowId);
                // Sends the flags with bit 2 cleared, e.g. flags 6 becomes 4, on the same content
                // URI form used when the download was requested.
                messageService.cancelAttachmentDownload(attachment.accountId, attachmentUri.toString(), serviceFlags & ~2);
            }
        }
    }

    public void downloadAttachment(MessageAttachmentValue attachment) {
        if (messageService != null) {
            try {
                Logger.debug(LOG_TAG, "%d downloadAttachment  attId: %d prof: %d", accountId, attachment.rowId, profile.serialNumber);
                // Observes first, so the bridge is registered before the service is asked to
                // download.
                observeDownloadChanges(attachment);
                // Only states 0 and 1 start a request. Any other state just gets an observer,
                // except state 3, which gets none.
                if (attachment.state == 0
                        || attachment.state == 1) {
                    requestDownload(attachment);
                    Logger.info(LOG_TAG, "%d downloadAttachment  msgId: %d  attId: %d", accountId, attachment.messageId, attachment.rowId);
                }
            } catch (final IllegalStateException ex) {
                Logger.warn(LOG_TAG, "Unable to download attachment: %s", ex);
            }
        }
    }

    /**
     * Requires setService to have been called, since messageService is used here without a null
     * check. It re-requests only when the state is 2.
     */
    public void updateAttachmentDownload(MessageAttachmentValue attachment) {
        observeDownloadChanges(attachment);
        if (attachment.state == 2) {
            requestDownload(attachment);
            Logger.info(LOG_TAG, "%d updateAttachmentDownload  msgId: %d  attId: %d", accountId, attachment.messageId, attachment.rowId);
        }
    }

    /**
     * request attachment download from service.
     *
     * @param attachment Attachment value to be retrieved from the service.
     */
    private void requestDownload(final MessageAttachmentValue attachment) {
        // Sets bit 2 and keeps the other bits: flags 4 gives 6, and flags 6 stays 6. The row id is
        // appended to the attachment content URI as its last path segment.
        final int serviceFlags = attachment.flags | 2;
        final Uri attachmentUri = ContentUris.withAppendedId(MessageContract.AttachmentContract.CONTENT_URI, attachment.rowId);
        messageService.requestAttachmentDownload(attachment.accountId, attachmentUri.toString(), serviceFlags);
    }

    /**
     * Register an Attachment observer to provide attachment download status updates and handles the status update.
     *
     * @param attachmentValue Attachment to be downloaded.
     */
    public void observeDownloadChanges(MessageAttachmentValue attachmentValue) {
        // State 3 attachments get no observer and leave the map untouched.
        if (attachmentValue.state != 3) {
            // The first use creates both the handler and the map, so observers stays null until an
            // attachment with a state other than 3 has been seen.
            if (mHandler == null) {
                mHandler = new Handler(mContext.getMainLooper());
                observers = new LinkedHashMap<Long,AttachmentTransferBridge>(10);
            }
            // A second call for the same row id is a no-op, so each attachment has at most one
            // registered bridge.
            if (!observers.containsKey(attachmentValue.rowId)) {
                // An Observer needs to be created and associated with the rowId
                AttachmentTransferBridge attachmentObserver = new AttachmentTransferBridge(downloadCallback, mContext, attachmentValue, mHandler, profile);
                observers.put(attachmentValue.rowId, attachmentObserver);
                // then registered as an observer for attachment updates.
                attachmentObserver.registerObserver();
                Logger.debug(LOG_TAG, "%d observeDownloadChanges  attId: %d", accountId, attachmentValue.rowId);
            }
        }
    }

    /**
     * Expects observeDownloadChanges to have created the map first. An unknown row id is ignored.
     * Removing the entry lets a later observeDownloadChanges for the same row register a fresh
     * bridge.
     */
    public void stopObserving(long attachmentRowId) {
        AttachmentTransferBridge attachmentObserver = observers.get(attachmentRowId);
        if (attachmentObserver != null) {
            attachmentObserver.unregisterObserver();
            observers.remove(attachmentRowId);
            Logger.info(LOG_TAG, "%d stopped observing  attId: %d", accountId, attachmentRowId);
        }
    }

    public void viewAttachment(MessageAttachmentValue attachmentValue) {
        Logger.debug(LOG_TAG, "%d viewAttachment  attId: %d", accountId, attachmentValue.rowId);
        Logger.info(LOG_TAG, "%d viewAttachment  attId: %d prof: %d", accountId, attachmentValue.rowId, profile.serialNumber);

        // Ignores taps within 500 ms of the last launch. After a launch at 10,000 ms, a tap at
        // 10,300 is dropped and a tap at 10,600 opens.
        if (lastViewTime <= 0
                || System.currentTimeMillis() - lastViewTime >= 500) {
            final String uriToLaunch = attachmentValue.uri;
            if (uriToLaunch != null && !uriToLaunch.isEmpty()) {
                openAttachment(mContext, profile, attachmentValue);
                // Recorded even if the viewer failed, because openAttachment reports failures with
                // a toast and returns normally. A missing URI records nothing, so that toast can
                // repeat on every tap.
                lastViewTime = System.currentTimeMillis();
            } else {
                Toast.makeText(mContext, R.string.commonui_attachment_not_downloaded, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static String getMimeTypeFromExtension(final String extension) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    public static void openAttachment(final Context context, final ProfileValue profile,
                                      final BaseAttachment attachment) {
        // attachment.uri must be non-null here. viewAttachment checks this, and other callers of
        // this public method must do the same.
        final Uri uri = Uri.parse(attachment.uri);
        final String mimeType = attachment.mimeType;
        final String name = attachment.name;

        try {
            launchViewer(context, profile, uri, mimeType, name);
        } catch (final ActivityNotFoundException ex) {
            // Retries only when the extension yields a type that differs from the declared one.
            // guessMimeType returns null otherwise, which avoids a second identical attempt.
            final String guessedMimeType = guessMimeType(attachment);
            if (guessedMimeType == null) {
                showActivityNotFound(context, attachment, ex);
            } else {
                // Try available activities for the file extension the file attached
                Logger.info(LOG_TAG, "Activity not found for mimetype %s, try mimetype %s based " +
                        "on file extension", mimeType, guessedMimeType);
                try {
                    launchViewer(context, profile, uri, guessedMimeType, name);
                } catch (final ActivityNotFoundException e) {
                    showActivityNotFound(context, attachment, e);
                } catch (final SecurityException e) {
                    showViewFailure(context, attachment, e);
                }
            }
        } catch (final SecurityException ex) {
            showViewFailure(context, attachment, ex);
        }
    }

    /**
     * Example: the name "Report.PDF" gives the extension "PDF", which is lowercased to "pdf" and
     * looked up in MimeTypeMap. If the lookup finds nothing, or finds the declared mimeType, the
     * result is null.
     */
    static String guessMimeType(BaseAttachment attachment) {
        String guessedMimeType = null;
        if (attachment != null) {
            String fileExtension = org.apache.commons.io.FilenameUtils.getExtension(attachment.name);
            // Guards toLowerCase, since the extension may be null or empty.
            if (!TextUtils.isEmpty(fileExtension)) {
                fileExtension = fileExtension.toLowerCase();
            }
            guessedMimeType = getMimeTypeFromExtension(fileExtension);
            if (guessedMimeType == null || guessedMimeType.equals(attachment.mimeType)) {
                guessedMimeType = null;
            }
        }
        return guessedMimeType;
    }

    private static void showActivityNotFound(final Context context, final BaseAttachment attachment, final ActivityNotFoundException ex) {
        // Doubles percent signs so Logger logs the exception message literally instead of reading
        // them as format specifiers.
        Logger.error(LOG_TAG, ex.getMessage().replace("%", "%%"));

        // The message resource depends on DeviceChecks.isRuntimePermissionsEnabled. Both resources
        // take the attachment name, with null replaced by an empty string.
        final int stringRes = DeviceChecks.isRuntimePermissionsEnabled() ?
                    R.string.commonui_attachment_view_activity_not_found_china : R.string.commonui_attachment_view_activity_not_found;
        final Toast toast = Toast.makeText(context,
                                context.getString(
                                    stringRes,
                                    attachment.name != null ? attachment.name : ""),
                                Toast.LENGTH_LONG);

        // The message view may be absent, so it is centred only when found.
        final TextView msgTextView = (TextView) toast.getView().findViewById(android.R.id.message);
        if (msgTextView != null) {
            msgTextView.setGravity(Gravity.CENTER);
        }

        toast.show();
    }

    private static void showViewFailure(final Context context, final BaseAttachment attachment, final SecurityException ex) {
        Logger.error(LOG_TAG, ex, "exception when viewing attachment %s", attachment.uri);
        Toast.makeText(context, context.getString(R.string.commonui_attachment_view_failure), Toast.LENGTH_LONG).show();
    }

    /**
     * openAttachment catches the ActivityNotFoundException and SecurityException that escape from
     * here.
     */
    private static void launchViewer(final Context context, final ProfileValue profile, final Uri uri, String mimeType, String name) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.putExtra(OpenableColumns.DISPLAY_NAME, name);
        // Lets the receiving app read the content URI without holding its own permission on it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // EML and MSG types are sent straight to the EmlViewerActivity component when that package
        // can resolve it.
        if(AttachmentUtils.isEmlOrMsgMimeType(intent.getType())) {
            intent.setComponent(new ComponentName("com.garrobex.hub",
                    "com.garrobex.emailviews.activity.EmlViewerActivity"));
            if (intent.resolveActivityInfo(context.getPackageManager(), 0) == null) {
                Logger.info(LOG_TAG, "Hub not installed for EML/MSG attachment viewing");
                // Clearing the component falls back to normal resolution by type, so another app
                // can still handle the file.
                intent.setComponent(null);
            }
        }
        else {
            // Reuse a viewer already on top and clear it from the task when the task is reset
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        }

        // Package archives are not opened directly. The data becomes a fixed message URI, the real
        // attachment URI travels in an extra, and the intent is routed with FLAG_ACTIVITY_NEW_TASK
        // to the named service component.
        if ("application/vnd.android.package-archive".equals(mimeType)) {
            final int nonMarketAppsAllowed = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
            // Only logs. The open request is still sent when the setting is 0.
            if (0 == nonMarketAppsAllowed) {
                Logger.warn(LOG_TAG, "Non market apps can't be installed");
            }
            intent.setDataAndType(Uri.parse("content://" + MessageContract.AUTHORITY + "/message/0"), mimeType);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("com.garrobex.intent.action.PIM_ACTION_OPEN_DM_ATTACHMENT");
            intent.putExtra("com.garrobex.intent.extra.PIM_EXTRA_DM_ATTACHMENT_URI", uri.toString());
            intent.setComponent(new ComponentName("com.garrobex.infrastructure", "com.garrobex.email.service.EmailMessagingServiceInternal"));
            IntentRouter.route(context, profile, intent);
        } else {
            // All other types start through ProfileManager for the given profile.
            ProfileManager.startActivity(context, profile, intent);
        }
    }
}
