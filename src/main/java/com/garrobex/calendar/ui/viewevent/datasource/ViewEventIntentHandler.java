/*
 * Builds an event view from intent extras: the sender, the To and Cc lists, flags, the subject and
 * the meeting-info WBXML string are read and handed to a background load, whose results come back
 * through the inherited file data listener.
 */
package com.garrobex.calendar.ui.viewevent.datasource;

import android.app.Activity;
import android.content.Intent;

import com.garrobex.calendar.load.LoadWbxmlTask;
import com.garrobex.common.logging.Logger;

import java.util.ArrayList;

/**
 * Data source for an event described by the meeting info WBXML passed in the intent bundle.
 */
public class ViewEventIntentHandler extends FileDataSource {

    private static final String TAG_LOG_WBXML = "WBXMLSource";

    public ViewEventIntentHandler(Activity activity, Intent intent, ViewEventDataSource.ViewEventCallbacks callbacks) {
        super(activity, intent, callbacks);
        Logger.info(TAG_LOG_WBXML, "WBXMLSource: ctor enter");
        // Flags default to 0 when the extra is absent.
        long flags = intent.getLongExtra("flags", 0L);
        // The subject is read from the "body" extra.
        String subject = intent.getStringExtra("body");
        String organizerEmail = intent.getStringExtra("sender");
        ArrayList<String> toRecipients = intent.getStringArrayListExtra("attendees_to");
        ArrayList<String> ccRecipients = intent.getStringArrayListExtra("attendees_cc");

        String meetingInfo = intent.getStringExtra("meeting_info");

        // Intent data has no file, so a null file name is reported before the load starts.
        onFileNameReady(null);
        // accountName and fileDataListener are inherited, so they are only usable after the super
        // call.
        LoadWbxmlTask.start(activity, meetingInfo, subject, flags, organizerEmail, toRecipients, ccRecipients, accountName, fileDataListener);
        Logger.info(TAG_LOG_WBXML, "WBXMLSource: ctor done");
    }
}
