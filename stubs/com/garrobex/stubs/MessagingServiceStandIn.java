/*
 * Stand-in for the infrastructure app's messaging service
 * (com.garrobex.infrastructure/com.garrobex.email.service.EmailMessagingService, bound by
 * com.garrobex.message.service.MessagingService). It works on the message store stand-in
 * (MessageStoreProvider): sending or forwarding writes the message into the store's outbox folder,
 * deleting removes the row, a download request fetches the attachment (its bytes come from the
 * attachment's uri when it can be read) into a cached file and marks it saved (state 3), a cancel
 * marks it not saved (state 0). Not part of the app and never in its manifest: tests and Launch
 * hand its binder to Robolectric for that component (ShadowApplication.setComponentNameAndServiceForBindServiceForIntent
 * with an intent naming COMPONENT).
 */
package com.garrobex.stubs;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.garrobex.message.service.IMessagingService;
import com.garrobex.message.service.MessageValue;
import com.garrobex.provider.MessageContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MessagingServiceStandIn extends IMessagingService.Stub {

    public static final ComponentName COMPONENT = new ComponentName("com.garrobex.infrastructure",
            "com.garrobex.email.service.EmailMessagingService");

    /** The folder id sent and forwarded messages are filed under. */
    public static final long OUTBOX_FOLDER_ID = 4;

    private final Context context;

    public MessagingServiceStandIn(final Context context) {
        this.context = context;
    }

    @Override
    public int deleteMessage(final long accountId, final String messageUri, final int flags) {
        return context.getContentResolver().delete(Uri.parse(messageUri), null, null);
    }

    @Override
    public String uploadAttachment(final long accountId, final String attachmentId, final Uri stream) {
        final ContentValues values = new ContentValues();
        values.put("account_id", accountId);
        values.put("remote_id", attachmentId);
        values.put("uri", stream == null ? null : stream.toString());
        values.put("state", 3);
        return context.getContentResolver().insert(MessageContract.AttachmentContract.CONTENT_URI, values).toString();
    }

    @Override
    public String forwardMessage(final long accountId, final String messageUri, final MessageValue message) {
        return file(accountId, null, message);
    }

    @Override
    public String sendMessage(final long accountId, final MessageValue message) {
        return file(accountId, null, message);
    }

    @Override
    public String sendMessageWithFolder(final long accountId, final String remoteId, final String folderId,
            final long sequence, final MessageValue message) {
        return file(accountId, remoteId, message);
    }

    private String file(final long accountId, final String remoteId, final MessageValue message) {
        if (message == null) {
            return null;
        }
        final ContentValues values = new ContentValues();
        values.put("account_id", accountId);
        values.put("folder_id", OUTBOX_FOLDER_ID);
        values.put("subject", message.subject);
        values.put("mime_type", message.mimeType);
        values.put("remote_id", remoteId);
        values.put("state", message.getState());
        return context.getContentResolver().insert(MessageContract.Messages.CONTENT_URI, values).toString();
    }

    @Override
    public void requestAttachmentDownload(final long accountId, final String attachmentUri, final int flags) {
        final Uri uri = Uri.parse(attachmentUri);
        final ContentValues values = new ContentValues();
        values.put("flags", flags);
        String source = null;
        long size = 0;
        final Cursor cursor = context.getContentResolver().query(uri, new String[] {"uri", "size", "name"}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    source = cursor.getString(0);
                    size = cursor.getLong(1);
                }
            } finally {
                cursor.close();
            }
        }
        final File cached = new File(context.getCacheDir(), "attachment_" + uri.getLastPathSegment());
        long written = fetch(source, cached);
        if (written >= 0) {
            values.put("state", 3);
            values.put("cached_file", Uri.fromFile(cached).toString());
            values.put("downloaded_size", written > 0 ? written : size);
        } else {
            values.put("state", 1);
        }
        context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Copies the attachment's bytes into the cache; -1 when its source cannot be read.
     */
    private long fetch(final String source, final File target) {
        if (source == null) {
            return -1;
        }
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(source));
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                return -1;
            }
            final byte[] buffer = new byte[8192];
            long total = 0;
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                total += read;
            }
            return total;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    @Override
    public void cancelAttachmentDownload(final long accountId, final String attachmentUri, final int flags) {
        final ContentValues values = new ContentValues();
        values.put("state", 0);
        values.put("flags", flags);
        context.getContentResolver().update(Uri.parse(attachmentUri), values, null, null);
    }
}
