/*
 * Defines the callbacks through which a host reads and updates an attachment path and receives
 * attachment status changes together with the affected attachment value.
 */
package com.garrobex.attachmentviews.ui.attachment;

import com.garrobex.message.service.MessageAttachmentValue;

public interface AttachmentListener {
    void onAttachmentPathChanged(String attachmentPath);
    String getAttachmentPath();
    boolean onAttachmentStatusChanged(int status, MessageAttachmentValue messageAttachmentValue);
}
