package com.garrobex.calendar.ics;

import android.content.Context;
import android.net.Uri;

import com.garrobex.common.util.Logger;
import com.garrobex.message.service.MessageValue;

public class MessageReadHelper {

    static final String LOGTAG = "ICSMessageReadHelper";

    /**
     * Is the message marked as read?
     * @param context required context
     * @param accountId required accountId
     * @param hubUri required uri
     * @return true if the message is read
     */
    public static boolean isMessageRead(Context context, long accountId, String hubUri) {
        // An accountId of -1 or a null hubUri counts as not read, and no query is made.
        boolean isRead = false;
        if (accountId == -1 || hubUri == null) {
            return isRead;
        }
        MessageValue messageValue = MessageValue.loadMessageByUri(context, Uri.parse(hubUri), false);
        if (messageValue != null) {
            // The read state is the value of isSomeStateFlagUnset(). markMessageRead compares
            // against the same flag, so both methods must change together.
            isRead = messageValue.isSomeStateFlagUnset();
        }
        return isRead;
    }

    /**
     * Mark the message as read/unread
     * @param context required context
     * @param accountId required accountId
     * @param hubUri required uri
     * @param markAsRead true to mark as read, false to mark as unread
     * @return true if successful, false otherwise
     */
    public static boolean markMessageRead(Context context, long accountId, String hubUri, boolean markAsRead) {
        // Returns false when the inputs are missing, the message cannot be loaded, or setRead
        // changes no rows.
        boolean ret = true;
        if (accountId == -1 || hubUri == null) {
            Logger.error(LOGTAG, "Do not have enough info to mark message as read/unread");
            return false;
        }
        Uri uri = Uri.parse(hubUri);
        MessageValue messageValue = MessageValue.loadMessageByUri(context, uri, false);
        if (messageValue != null) {
            Logger.verbose(LOGTAG, "Found a MessageValue for: %s value: %s", hubUri, messageValue);
            // The write is skipped when the flag already matches the request, and the result is
            // still true.
            if (messageValue.isSomeStateFlagUnset() == markAsRead) {
                if (markAsRead) {
                    Logger.verbose(LOGTAG, "Message is already marked as read");
                } else {
                    Logger.verbose(LOGTAG, "Message is already marked as unread");
                }
            } else {
                // setRead returns a row count; anything below 1 is treated as failure.
                if (MessageValue.setRead(context, uri, markAsRead) < 1) {
                    Logger.error(LOGTAG, "Failed to mark message as read!");
                    ret = false;
                } else if (markAsRead) {
                    Logger.verbose(LOGTAG, "Set hub message as read");
                } else {
                    Logger.verbose(LOGTAG, "Set hub message as unread");
                }
            }
        } else  {
            Logger.error(LOGTAG, "Could not find MessageValue for %s", hubUri);
            ret = false;
        }
        return ret;
    }
}
