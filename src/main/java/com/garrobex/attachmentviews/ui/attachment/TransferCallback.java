package com.garrobex.attachmentviews.ui.attachment;

import com.garrobex.message.service.MessageAttachmentValue;

/**
 * Transfer events for one attachment, delivered through AttachmentTransferBridge as its observer
 * callbacks arrive.
 */
public interface TransferCallback {

    /**
     * Fires when a transfer is started
     **/
    void onTransferStarted(MessageAttachmentValue attachment, int state);

    /**
     * Fires to provide a progress update
     **/
    void onTransferProgress(MessageAttachmentValue attachment, long downloadedKb, long totalSizeKb);

    /**
     * Fires when a transfer is finished
     **/
    void onTransferFinished(MessageAttachmentValue attachment, int state);


}
