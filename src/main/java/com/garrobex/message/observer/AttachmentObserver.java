package com.garrobex.message.observer;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.provider.MessageContract.AttachmentContract;

/** A ContentObserver that observes changes to a specific message
 * attachment at the content provider.
 *
 * Provides callback methods when the attachment's state changes
 * or it is removed from the content provider.
 */
public abstract class AttachmentObserver extends ContentObserver {
    // Fields from message attachments table used for observers of download state.
    private static final String[] PROJECTION = { "state", "size",
            "flags", "downloaded_size", "uri", };

    public final Context mContext;
    public final MessageAttachmentValue attachment;
    public final Handler mHandler;
    public final ProfileValue profile;

    public AttachmentObserver(Context context, MessageAttachmentValue attachment, Handler handler,
            ProfileValue profile) {
        // Passing the handler to ContentObserver makes provider notifications arrive on that
        // handler's thread; with a null handler they arrive on a binder thread.
        super(handler);
        mContext = context;
        this.attachment = attachment;
        mHandler = handler;
        this.profile = profile;
    }

    /** Registers the attachment observer in the content provider.
     *
     * It is important to unregister the observer when it is no longer needed.
     *
     * @return true if registered; false if not (as when the attachment's
     * row id is -1)
     */
    public boolean registerObserver() {
        // A row id of -1 has no provider row to watch, so nothing is registered and false is
        // returned.
        if (attachment.rowId != -1) {
            Uri uri = ContentUris.withAppendedId(AttachmentContract.NOTIFY_URI, attachment.rowId);
            // Without a profile, the observer registers with the app's own ContentResolver.
            // Unregistering takes the same branch, which stays consistent because profile is
            // final.
            if (profile != null) {
                ProfileManager.registerObserver(mContext, profile.serialNumber, uri, false, this);
            } else {
                mContext.getContentResolver().registerContentObserver(uri, false, this);
            }

            // In state 2, reload once more after a short delay.
            if (attachment.state == 2) {
                // Without a handler, the delayed reload is posted to the main thread.
                Handler handler = mHandler != null ? mHandler
                        : new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // This goes through the one-argument onChange, which rebuilds the content
                        // URI and starts a reload. The reload does not use selfChange.
                        onChange(true);
                    }
                }, 1000);
            }

            return true;
        } else {
            return false;
        }
    }

    /** Unregisters the attachment observer in the content provider. */
    public void unregisterObserver() {
        if (profile != null) {
            ProfileManager.unregisterObserver(mContext, profile.serialNumber, this);
        } else {
            mContext.getContentResolver().unregisterContentObserver(this);
        }
    }

    /** Returns the content provider URI for the attachment.
     *
     * @return null if the attachment's row id is -1
     */
    private Uri getContentUri() {
        if (attachment.rowId == -1) {
            return null;
        } else {
            return ContentUris.withAppendedId(AttachmentContract.CONTENT_URI, attachment.rowId);
        }
    }

    /** Callback when the download state attribute changes. */
    public void onStateChanged(int oldState, int newState) {
        // Default no-op
    }

    /** Callback when the flags attribute changes. */
    public void onFlagsChanged(int oldFlags, int newFlags) {
        // Default no-op
    }

    /** Callback when the size attribute changes. */
    public void onSizeChanged(long oldDownloadedSize, long newDownloadedSize, long size) {
        // Default no-op
    }

    /** Callback when the attachment is removed from the content provider.
     *
     * Default implementation calls unregister observer. Override and
     * call super.onRemoved to perform this cleanup.
     */
    public void onRemoved() {
        // A missing row is reported again on every later reload. Unregistering stops further
        // notifications for it.
        unregisterObserver();
    }

    @Override
    public void onChange(boolean selfChange) {
        // Nothing is reloaded while the row id is -1.
        Uri uri = getContentUri();
        if (uri != null) {
            onChange(selfChange, uri);
        }
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // Each notification queues a new reload. execute() runs tasks one after another on
        // AsyncTask's serial executor, so reloads never overlap.
        new AttachmentReloadTask().execute(uri);
    }

    /** Reloads the attachment properties from a content provider cursor.
     *
     * @param uri The attachment content provider URI.
     */
    private void reloadFromCursor(Uri uri) {
        Cursor cursor;
        // The query uses the same profile branch as registration. It is built from the row id, not
        // from the notified URI.
        if (profile != null) {
            cursor = ProfileManager.queryForProfile(mContext, profile.serialNumber,
                    getContentUri(), PROJECTION, null, null, null);
        } else {
            cursor = mContext.getContentResolver().query(getContentUri(), PROJECTION, null, null,
                    null);
        }
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    MessageAttachmentValue newAttachment = new MessageAttachmentValue(cursor);
                    // The total size is refreshed only together with the downloaded size. A change
                    // to size alone raises no callback.
                    if (newAttachment.downloadedSize != attachment.downloadedSize) {
                        long oldDownloadedSize = attachment.downloadedSize;
                        // The shared fields are updated before the callback is queued, so a
                        // callback that reads them sees the new values. Callbacks are queued in
                        // the order size, state, flags.
                        attachment.downloadedSize = newAttachment.downloadedSize;
                        attachment.size = newAttachment.size;
                        notifySizeChanged(oldDownloadedSize, attachment.downloadedSize,
                                attachment.size);
                    }
                    if (newAttachment.state != attachment.state) {
                        int oldState = attachment.state;
                        attachment.state = newAttachment.state;
                        // The uri is refreshed only when the state changes.
                        attachment.uri = newAttachment.uri;
                        notifyStateChanged(oldState, attachment.state);
                    }
                    if (newAttachment.flags != attachment.flags) {
                        int oldFlags = attachment.flags;
                        attachment.flags = newAttachment.flags;
                        notifyFlagsChanged(oldFlags, attachment.flags);
                    }
                } else {
                    // A query that returns no row is reported as removal, as is a null cursor
                    // below.
                    notifyEmpty();
                }
            } finally {
                cursor.close();
            }
        } else {
            notifyEmpty();
        }
    }

    /** Posts size changed notification to the handler thread or
     * calls directly if no handler is set.
     */
    private void notifySizeChanged(final long oldDownloadedSize, final long newDownloadedSize,
            final long size) {
        // With no handler, the callback runs on the reload task's background thread.
        if (mHandler == null) {
            onSizeChanged(oldDownloadedSize, newDownloadedSize, size);
        } else {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    onSizeChanged(oldDownloadedSize, newDownloadedSize, size);
                }
            });
        }
    }

    /** Posts state changed notification to the handler thread or
     * calls directly if no handler is set.
     */
    private void notifyStateChanged(final int oldState, final int newState) {
        if (mHandler == null) {
            onStateChanged(oldState, newState);
        } else {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    onStateChanged(oldState, newState);
                }
            });
        }
    }

    /** Posts flags changed notification to the handler thread or
     * calls directly if no handler is set.
     */
    private void notifyFlagsChanged(final int oldFlags, final int newFlags) {
        if (mHandler == null) {
            onFlagsChanged(oldFlags, newFlags);
        } else {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    onFlagsChanged(oldFlags, newFlags);
                }
            });
        }
    }

    /** Posts removed notification to the handler thread or
     * calls directly if no handler is set.
     */
    private void notifyEmpty() {
        if (mHandler == null) {
            onRemoved();
        } else {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    onRemoved();
                }
            });
        }
    }

    /** Async task that reloads attachment state in a background thread */
    private class AttachmentReloadTask extends AsyncTask<Uri, Void, Void> {
        @Override
        protected Void doInBackground(Uri... params) {
            // Only a single URI is handled. Any other argument count does nothing.
            if (params.length == 1) {
                reloadFromCursor(params[0]);
            }
            return null;
        }

    }

}
