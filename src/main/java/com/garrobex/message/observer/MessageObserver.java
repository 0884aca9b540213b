package com.garrobex.message.observer;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.garrobex.message.service.EventAttachment;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.provider.MessageContract.AttachmentRowColumns;

/** A ContentObserver that observes changes to a specific message
 * attachment at the content provider.
 *
 * Provides callback methods when the attachment's state changes
 * or it is removed from the content provider.
 */
public abstract class MessageObserver extends ContentObserver {
    // Fields from message attachments table used for observers of
    // download state.
    private static final String[] PROJECTION = { "state",
            "size", "flags",
            "downloaded_size", "uri", };

    public final Context mContext;
    public final EventAttachment message;
    public final Handler mHandler;
    public final ProfileValue profile;

    public MessageObserver(Context context, EventAttachment message, Handler handler,
            ProfileValue profile) {
        // Passing the handler to ContentObserver makes provider notifications arrive on that
        // handler's thread; with a null handler they arrive on a binder thread.
        super(handler);
        mContext = context;
        this.message = message;
        mHandler = handler;
        this.profile = profile;
    }

    /** Registers the message observer in the content provider.
     *
     * It is important to unregister the observer when it is no longer
     * needed.
     *
     * @return true if registered; false if not (as when the message's
     * row id is -1).
     */
    public boolean registerObserver() {
        // A row id of -1 has no provider row to watch, so nothing is registered and false is
        // returned.
        if (message.rowId != -1) {
            Uri uri = ContentUris.withAppendedId(
                    AttachmentRowColumns.NOTIFY_URI, message.rowId);
            // With notifyForDescendants false, only notifications for this row's URI or its
            // ancestors reach the observer. The observer listens on NOTIFY_URI but reloads from
            // CONTENT_URI.
            ProfileManager.registerObserver(mContext, profile.serialNumber,
                    uri, false, this);

            // In state 2, reload once more after a short delay.
            if (message.state == 2) {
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

    /** Unregisters the message observer in the content provider. */
    public void unregisterObserver() {
        // This uses the same profile serial number as registration. The profile field is final, so
        // the two always match.
        ProfileManager.unregisterObserver(mContext, profile.serialNumber,
                this);
    }

    /** Returns the content provider URI for the attachment.
     *
     * @return null if the message's row id is -1
     */
    private Uri getContentUri() {
        if (message.rowId == -1) {
            return null;
        } else {
            return ContentUris.withAppendedId(AttachmentRowColumns.CONTENT_URI, message.rowId);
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

    /** Callback when the message attachment is removed from the
     * content provider.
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
        new MessageReloadTask().execute(uri);
    }

    /** Reloads the message properties from a content provider cursor.
     *
     * @param uri The attachment content provider URI.
     */
    private void reloadFromCursor(Uri uri) {
        // The query is built from the current row id, not from the notified URI.
        Uri contentUri = getContentUri();
        Cursor cursor = contentUri == null ? null : ProfileManager.queryForProfile(mContext,
                profile.serialNumber, contentUri, PROJECTION, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    EventAttachment newMessage = EventAttachment.CREATOR.fromCursor(mContext, cursor);
                    // The total size is refreshed only together with the downloaded size. A change
                    // to size alone raises no callback.
                    if (newMessage.downloadedSize != message.downloadedSize) {
                        long oldDownloadedSize = message.downloadedSize;
                        // The shared fields are updated before the callback is queued, so a
                        // callback that reads them sees the new values. Callbacks are queued in
                        // the order size, state, flags.
                        message.downloadedSize = newMessage.downloadedSize;
                        message.size = newMessage.size;
                        notifySizeChanged(oldDownloadedSize, message.downloadedSize, message.size);
                    }
                    if (newMessage.state != message.state) {
                        int oldState = message.state;
                        message.state = newMessage.state;
                        // The uri is refreshed only when the state changes.
                        message.uri = newMessage.uri;
                        notifyStateChanged(oldState, message.state);
                    }
                    if (newMessage.flags != message.flags) {
                        int oldFlags = message.flags;
                        message.flags = newMessage.flags;
                        notifyFlagsChanged(oldFlags, message.flags);
                    }
                } else {
                    // A query that returns no row is reported as removal.
                    notifyEmpty();
                }
            } finally {
                cursor.close();
            }
        } else {
            // A null cursor, including the case of row id -1, is also reported as removal.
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

    /** Async task that reloads message state in a background thread */
    private class MessageReloadTask extends AsyncTask<Uri, Void, Void> {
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
