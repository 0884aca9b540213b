package com.garrobex.calendar.dataloader.observers;

import static com.garrobex.common.ui.util.Preconditions.checkNotNull;

import android.Manifest;
import android.accounts.Account;
import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Pair;

import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.dataloader.DataLoaderBinder;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Watches {@link android.provider.CalendarContract.Events} for changes. Notifications from
 * other processes are throttled, and held back while a blocking sync is in progress.
 */
public class EventObserver extends AbstractDataObserver {
    /**
     * Uri passed with the self changes this observer triggers.
     */
    public static final Uri eventsUri = Uri.parse("content://com.android.calendar");

    /**
     * Releases a stashed notification after it has been throttled.
     */
    private final DampeningHandler releaseHandler = new DampeningHandler(new Runnable() {
        @Override
        public void run() {
            releaseStashedNotification();
        }
    });
    /**
     * Reports that the requested syncs completed. Only a blocking sync ends with a self change,
     * which also lifts the block.
     */
    private final CalendarSyncObserver syncObserver = new CalendarSyncObserver(
            new CalendarSyncObserver.SyncCompleteListener() {
                @Override
                public void onSyncComplete() {
                    if (syncBlocking) {
                        LogUtils.debug("EventContentObserver",
                                "blocking sync complete, triggering self change");
                        syncBlocking = false;
                        onChange(true, eventsUri);
                    }
                }
            });
    /**
     * Set by each fresh dispatch. While it is true, external changes are stashed until
     * releaseHandler fires.
     */
    private boolean throttled;
    /**
     * Holds only the latest throttled change; an earlier stashed one is replaced.
     */
    private Pair<Boolean, Uri> stashedChange;
    /**
     * While true, external changes are dropped rather than stashed, until the blocking sync
     * completes.
     */
    private boolean syncBlocking;

    public EventObserver(final DataLoaderBinder dataLoader) {
        super(dataLoader);
    }

    @Override
    public void onChange(final boolean selfChange, final Uri uri) {
        // Every change goes through dispatchChange, marked as a fresh notification rather than a
        // released one.
        dispatchChange(selfChange, false, uri);
    }

    @Override
    public Uri getUri() {
        return CalendarContract.Events.CONTENT_URI;
    }

    @Override
    protected String getPermission() {
        return Manifest.permission.READ_CALENDAR;
    }

    @Override
    public void unregister(final Context context) {
        // Resets all throttling and sync state, so a later register starts from a clean state.
        releaseHandler.clear();
        throttled = false;
        stashedChange = null;
        syncBlocking = false;
        syncObserver.reset();
        super.unregister(context);
    }

    public void onSyncRequested(final List<Account> accounts, final boolean nonBlocking) {
        checkNotNull(accounts);
        Preconditions.checkArgument(!accounts.isEmpty());
        // A blocking sync holds back external changes until it completes. A non-blocking sync
        // dispatches a self change at once instead.
        if (!nonBlocking) {
            syncBlocking = true;
        } else {
            LogUtils.debug("EventContentObserver",
                    "triggering self change for non-blocking sync");
            onChange(true, eventsUri);
        }
        syncObserver.syncAccounts(accounts);
    }

    /**
     * Dispatches the stashed notification, if there is one, and lifts the throttling.
     */
    public void releaseStashedNotification() {
        LogUtils.debug("EventContentObserver", "releaseStashedNotification");
        // Throttling is lifted first, and a stashed dispatch does not set it again.
        throttled = false;
        if (stashedChange != null) {
            dispatchChange(stashedChange.first, true, stashedChange.second);
            stashedChange = null;
        } else {
            LogUtils.warn("EventContentObserver", "nothing to release");
        }
    }

    /**
     * Dispatches a change to the data loader, unless it is throttled or blocked by a sync.
     *
     * @param selfChange
     *            see {@link android.database.ContentObserver#onChange(boolean)}
     * @param stashed
     *            true if releasing a previously held notification
     * @param uri
     *            the resource which has changed
     */
    private void dispatchChange(final boolean selfChange, final boolean stashed, final Uri uri) {
        LogUtils.debug("EventContentObserver",
                "Observer onChange self=%b, stashed=%b, uri=%s",
                selfChange, stashed, uri);

        // Self changes bypass both throttling and sync blocking.
        if (!selfChange) {
            if (throttled || syncBlocking) {
                if (!syncBlocking) {
                    // Throttled: stash the notification and release it later.
                    LogUtils.debug("EventContentObserver", "throttled");
                    stashedChange = new Pair<Boolean, Uri>(false, uri);
                    // Each throttled change restarts the 20 second wait. Changes at 0 s and 15 s
                    // are released once, at 35 s.
                    releaseHandler.postRefresh(20000);
                } else {
                    LogUtils.debug("EventContentObserver", "blocked because sync in progress");
                }
                return;
            }
        }
        // If not a stashed notification, throttle further notifications from
        // other processes until a stashed one is released.
        if (!stashed) {
            throttled = true;
        }
        // Dispatch and drop any pending release.
        LogUtils.debug("EventContentObserver", "dispatching");
        releaseHandler.clear();
        refreshOnChange();
    }
}
