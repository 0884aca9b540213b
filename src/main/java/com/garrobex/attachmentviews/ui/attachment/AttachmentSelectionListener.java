package com.garrobex.attachmentviews.ui.attachment;

import com.garrobex.message.service.MessageAttachmentValue;

/**
 * Callbacks for selecting an attachment and for requesting a send.
 */
public interface AttachmentSelectionListener {

    /**
     * Fires after an attachment is selected.
     */
    void onAttachmentSelected(MessageAttachmentValue attachment);


    /**
     * Fires if a send was requested.
     */
    void onSendRequested();
}
