/*
 * Requests expedited manual calendar syncs for a list of accounts and tells the listener once all
 * of them have been seen finishing. dispatchSync records the accounts, clears their states,
 * registers for pending and active sync status changes, and requests one sync per account.
 * onStatusChanged updates a state for each account. When every account has a state and all of them
 * are FINISHED, it unregisters, then either dispatches the next queued list or calls
 * onSyncComplete. syncAccounts queues a list while another is in progress, and reset drops both
 * the current list and the queue.
 */
package com.garrobex.calendar.dataloader.observers;

import static com.garrobex.common.ui.util.Preconditions.checkNotNull;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import android.os.Bundle;
import android.provider.CalendarContract;

import com.garrobex.calendar.LogUtils;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class CalendarSyncObserver implements SyncStatusObserver {

    /**
     * Authority of the calendar provider. It is used both to request syncs and to query whether a
     * sync is pending or active.
     */
    private static final String authority = CalendarContract.Calendars.CONTENT_URI.getAuthority();

    public interface SyncCompleteListener {
        /**
         * Called when a sync is determined to be complete.
         */
        void onSyncComplete();
    }

    /**
     * State for each account of the current list, cleared on every dispatch. Completion needs one
     * entry per account, so an account that has never reported holds completion back.
     */
    private final Map<Account, Integer> accountStates = new HashMap<Account, Integer>();
    private final Queue<List<Account>> pendingAccountSets = new LinkedList<List<Account>>();
    private final SyncCompleteListener listener;

    /**
     * Non-null exactly while a list is being synced. syncAccounts queues new lists while it is
     * set.
     */
    private List<Account> accounts;
    private Object statusHandle;

    public CalendarSyncObserver(final SyncCompleteListener listener) {
        checkNotNull(listener);
        this.listener = listener;
    }

    @Override
    public void onStatusChanged(final int which) {

        // Status callbacks that arrive when no list is in progress, after completion or after
        // reset, are ignored.
        if (accounts == null) {
            LogUtils.error("CalendarSyncObserver",
                    "onStatusChanged with null mAccounts");
            return;
        }

        LogUtils.debug("CalendarSyncObserver", "onStatusChanged: %d", which);

        for (final Account account : accounts) {
            switch (which) {
                case ContentResolver.SYNC_OBSERVER_TYPE_PENDING:
                    // A pending-type change always gives each account a state, either PENDING or
                    // NOT_PENDING.
                    if (ContentResolver.isSyncPending(account, authority)) {
                        accountStates.put(account, AccountState.STATE_PENDING);
                        LogUtils.debug("CalendarSyncObserver",
                                "account %s enters STATE_PENDING",
                                LogUtils.sha1Base64(account.name));
                    } else { // no longer pending
                        accountStates.put(account, AccountState.STATE_NOT_PENDING);
                        LogUtils.debug("CalendarSyncObserver",
                                "account %s enters STATE_ACTIVE",
                                LogUtils.sha1Base64(account.name));
                    }
                    break;

                case ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE:
                    // An account counts as FINISHED only when it is neither active nor pending. If
                    // it is not active but still pending, its state is left unchanged.
                    if (ContentResolver.isSyncActive(account, authority)) {
                        accountStates.put(account, AccountState.STATE_ACTIVE);
                        LogUtils.debug("CalendarSyncObserver",
                                "account %s enters STATE_ACTIVE",
                                LogUtils.sha1Base64(account.name));
                    } else if (!ContentResolver.isSyncPending(account, authority)) {
                        // not active and not pending means finished
                        accountStates.put(account, AccountState.STATE_FINISHED);
                        LogUtils.debug("CalendarSyncObserver",
                                "account %s enters STATE_FINISHED",
                                LogUtils.sha1Base64(account.name));

                    }
                    break;
            }
        }
        final int numStates = accountStates.size();
        final int numAccounts = accounts.size();
        // With two accounts where only one has reported, there is 1 state against 2 accounts, so
        // the observer keeps waiting. If both have reported but one is still ACTIVE, the loop
        // returns at that entry.
        if (numStates == numAccounts) {
            for (final Map.Entry<Account, Integer> entry : accountStates.entrySet()) {
                final int state = entry.getValue();
                if (state != AccountState.STATE_FINISHED) {
                    LogUtils.debug("CalendarSyncObserver",
                            "sync not done yet because %s not finished", entry.getKey());
                    return;
                }
            }
            LogUtils.debug("CalendarSyncObserver", "sync complete!");
            // The current listener is removed before the next list is dispatched, because
            // dispatchSync registers a new one.
            unregister();
            // Cleared so the next dispatch, or a later syncAccounts call, sees no sync in
            // progress.
            accounts = null;
            // See if another sync was queued and if so, dispatch it
            // otherwise signal the completion.
            if (!pendingAccountSets.isEmpty()) {
                LogUtils.debug("CalendarSyncObserver", "dequeue");
                dispatchSync(pendingAccountSets.remove());
            } else {
                LogUtils.debug("CalendarSyncObserver", "callback");
                listener.onSyncComplete();
            }
        } else {
            LogUtils.debug("CalendarSyncObserver",
                    "sync not done yet because only have %d states, need %d",
                    numStates, numAccounts);
        }
    }

    public void syncAccounts(final List<Account> accounts) {
        checkNotNull(accounts);
        // Rejects an empty list because it could never complete. With zero accounts no account
        // would ever report a state.
        Preconditions.checkArgument(!accounts.isEmpty());
        LogUtils.debug("CalendarSyncObserver", "sync %d accounts", accounts.size());
        if (this.accounts == null) {
            dispatchSync(accounts);
        } else {
            LogUtils.debug("CalendarSyncObserver", "queue");
            pendingAccountSets.add(accounts);
        }
    }

    /**
     * Drops everything without calling the listener.
     */
    public void reset() {
        unregister();
        accounts = null;
        pendingAccountSets.clear();
    }

    private void addStatusListener() {
        // Both types are registered together, which matches the two cases that onStatusChanged
        // switches on.
        statusHandle = ContentResolver.addStatusChangeListener(
                ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE | ContentResolver.SYNC_OBSERVER_TYPE_PENDING, this);
    }

    private void unregister() {
        // Does nothing before the first registration.
        if (statusHandle != null) {
            ContentResolver.removeStatusChangeListener(statusHandle);
        }
    }

    private void dispatchSync(final List<Account> accounts) {
        checkNotNull(accounts);
        Preconditions.checkArgument(!accounts.isEmpty());

        LogUtils.debug("CalendarSyncObserver", "dispatch");
        // The list is stored before the listener is registered, so early status callbacks find it
        // set and are not ignored.
        this.accounts = accounts;
        accountStates.clear();
        addStatusListener();

        for (final Account account : accounts) {
            final Bundle allCalendars = new Bundle();
            // Manual and expedited flags ask the sync framework to run this sync right away, not
            // in a later batch.
            allCalendars.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            allCalendars.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(account, authority, allCalendars);
        }
    }

    /**
     * Only STATE_FINISHED counts toward completion. The other states just record that an account
     * has reported.
     */
    static class AccountState {
        static final int STATE_PENDING = 0;
        static final int STATE_NOT_PENDING = 1;
        static final int STATE_ACTIVE = 2;
        static final int STATE_FINISHED = 3;

    }

}
