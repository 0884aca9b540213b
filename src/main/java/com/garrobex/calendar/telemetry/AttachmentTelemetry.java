/*
 * Reports attachment actions to telemetry. Content actions build a TelemetryEvent whose source is
 * the screen derived from the calling context, add a label and any attributes, log the accumulated
 * text and send the event through TelemetryUtils.sendTelemetry. Menu clicks and setting changes
 * instead go through TelemetryUtils report helpers with fixed names. Callers pass the context they
 * run in, and getScreen maps it to a view.
 */
package com.garrobex.calendar.telemetry;

import android.content.Context;

import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.event.EditEventActivity;
import com.garrobex.calendar.ui.attachments.AttachmentsActivity;
import com.garrobex.calendar.ui.viewevent.ViewEventActivity;

public final class AttachmentTelemetry {

    /**
     * The screen here comes from an int code translated by TelemetryView.fromCode, not from a
     * context.
     */
    public static void reportOpenAttachments(int location){
        LogUtils.debug("AttachmentTelemetry", "openAttachmentsScreen %d", location);
        TelemetryUtils.reportEvent(TelemetryUtils.TelemetryCategory.MENUITEM, TelemetryUtils.TelemetryAction.CLICKED, "attachmentsScreen", TelemetryUtils.TelemetryView.fromCode(location));
    }

    public static void reportViewAttachment(Context context, String mimeType){
        // Source, category and action are sent as enum names through String.valueOf, so renaming a
        // constant changes the reported value.
        TelemetryEvent event = new TelemetryEvent(String.valueOf(getScreen(context)),
                String.valueOf(TelemetryUtils.TelemetryCategory.CONTENT),
                String.valueOf(TelemetryUtils.TelemetryAction.VIEWED));
        event.setLabel("attachmentViewed");
        event.withAttribute("mimeType", mimeType);
        // getLog is called only after all fields are set, because it trims the trailing separator
        // from the buffer.
        LogUtils.debug("AttachmentTelemetry", "viewAttachment %s", event.getLog());
        TelemetryUtils.sendTelemetry(event);
    }

    /**
     * Reported as CLICKED rather than VIEWED; the file size is attached as a long, in whatever
     * unit the caller passes.
     */
    public static void reportDownload(Context context, String mimeType, long fileSize){
        TelemetryEvent event = new TelemetryEvent(String.valueOf(getScreen(context)),
                String.valueOf(TelemetryUtils.TelemetryCategory.CONTENT),
                String.valueOf(TelemetryUtils.TelemetryAction.CLICKED));
        event.setLabel("attachmentDownloaded");
        event.withAttribute("mimeType", mimeType);
        event.withAttribute("fileSize", fileSize);
        LogUtils.debug("AttachmentTelemetry", "downloadAttachment %s", event.getLog());
        TelemetryUtils.sendTelemetry(event);
    }

    /**
     * Differs from reportDownload only in its label and log text.
     */
    public static void reportSave(Context context, String mimeType, long fileSize){
        TelemetryEvent event = new TelemetryEvent(String.valueOf(getScreen(context)),
                String.valueOf(TelemetryUtils.TelemetryCategory.CONTENT),
                String.valueOf(TelemetryUtils.TelemetryAction.CLICKED));
        event.setLabel("attachmentSaved");
        event.withAttribute("mimeType", mimeType);
        event.withAttribute("fileSize", fileSize);
        LogUtils.debug("AttachmentTelemetry", "saveAttachment %s", event.getLog());
        TelemetryUtils.sendTelemetry(event);
    }

    public static void reportSaveLocation(String location){
        LogUtils.debug("AttachmentTelemetry", "setSaveLocation %s", location);
        // The fixed attachmentSaveLocation name serves as both label and key, and the chosen
        // location is the value.
        TelemetryUtils.reportKeyValueEvent(TelemetryUtils.TelemetryCategory.SETTING, TelemetryUtils.TelemetryAction.MODIFIED, "attachmentSaveLocation", "attachmentSaveLocation", location);
    }

    /**
     * The caller's preference key is reported as the key, so separate auto-download settings stay
     * distinct; the flag is sent as the text true or false.
     */
    public static void reportDownloadAutomatic(String key, boolean enabled){
        LogUtils.debug("AttachmentTelemetry", "setDownloadAutomatically %s -> %b", key, enabled);
        TelemetryUtils.reportKeyValueEvent(TelemetryUtils.TelemetryCategory.SETTING, TelemetryUtils.TelemetryAction.MODIFIED, "attachmentDownloadAutomatic", key, String.valueOf(enabled));
    }

    /**
     * Activity types are checked in order, and any other context, such as an application context,
     * maps to UNKNOWN.
     */
    private static TelemetryUtils.TelemetryView getScreen(Context context){
        return (context instanceof AttachmentsActivity) ? TelemetryUtils.TelemetryView.ATTACHMENTS :
                (context instanceof ViewEventActivity) ? TelemetryUtils.TelemetryView.INFO :
                        (context instanceof EditEventActivity) ? TelemetryUtils.TelemetryView.EDIT :
                                TelemetryUtils.TelemetryView.UNKNOWN;
    }

    /**
     * Carries no attributes; only its label separates it from a removal event.
     */
    public static void reportAddAttachment(Context context){
        TelemetryEvent event = new TelemetryEvent(String.valueOf(getScreen(context)), String.valueOf(TelemetryUtils.TelemetryCategory.CONTENT), String.valueOf(TelemetryUtils.TelemetryAction.CLICKED));
        event.setLabel("attachmentAdded");
        LogUtils.debug("AttachmentTelemetry", "addAttachment %s", event.getLog());
        TelemetryUtils.sendTelemetry(event);
    }

    public static void reportRemoveAttachment(Context context){
        TelemetryEvent event = new TelemetryEvent(String.valueOf(getScreen(context)), String.valueOf(TelemetryUtils.TelemetryCategory.CONTENT), String.valueOf(TelemetryUtils.TelemetryAction.CLICKED));
        event.setLabel("attachmentRemoved");
        LogUtils.debug("AttachmentTelemetry", "removeAttachment %s", event.getLog());
        TelemetryUtils.sendTelemetry(event);
    }

    /**
     * Sends the number of attachments uploaded in one action as an attribute.
     */
    public static void reportUpload(Context context, int numAttachments){
        TelemetryEvent event = new TelemetryEvent(String.valueOf(getScreen(context)), String.valueOf(TelemetryUtils.TelemetryCategory.CONTENT), String.valueOf(TelemetryUtils.TelemetryAction.CLICKED));
        event.setLabel("attachmentUploaded");
        event.withAttribute("numAttachments", numAttachments);
        LogUtils.debug("AttachmentTelemetry", "uploadAttachments %s", event.getLog());
        TelemetryUtils.sendTelemetry(event);
    }

}
