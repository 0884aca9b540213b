/*
 * Turns attachment observer callbacks for one attachment into TransferCallback calls: state
 * changes report a start, flag changes report a finish, and size changes report progress, each
 * passing the inherited attachment.
 */
package com.garrobex.attachmentviews.ui.attachment;

import android.content.Context;
import android.os.Handler;

import com.garrobex.message.observer.AttachmentObserver;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.profile.ProfileValue;

/**
 * Simple bridge to translate AttachmentObserver callbacks to TransferCallback callbacks.
 */
public class AttachmentTransferBridge extends AttachmentObserver {

    private TransferCallback transferCallback;

    AttachmentTransferBridge(TransferCallback callback, Context context, MessageAttachmentValue attachment,
                             Handler handler, ProfileValue account) {
        super(context, attachment, handler, account);
        transferCallback = callback;
    }


    @Override
    public void onStateChanged(int state, int retryCount) {
        // The retry count fills the callback's state parameter; the new state is not forwarded.
        transferCallback.onTransferStarted(attachment, retryCount);
    }


    @Override
    public void onFlagsChanged(int flags, int state) {
        // Only the state is forwarded; the flags are dropped.
        transferCallback.onTransferFinished(attachment, state);
    }


    @Override
    public void onSizeChanged(long id, long downloaded, long totalSize) {
        // The id is dropped; byte counts pass through as given.
        transferCallback.onTransferProgress(attachment, downloaded, totalSize);
    }
}
