package com.garrobex.calendar.dataloader.cache;

import com.garrobex.calendar.LogUtils;
import com.garrobex.common.ui.util.Preconditions;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Generic base class for caches which require transactional get/set capability.
 * Keys may be of any type, so long as the key implements "Comparable".
 * When changing a cache, clients must follow the following steps:
 *
 * 1. Call startTransaction
 * 2. Make any number of changes via setHitEntry and the subclass's put methods
 * 3. Clients can still query the cache with isCacheHit, but these
 *    calls will return the data from before the transaction began; in
 *    other words, querying the cache during a transaction is not supported!
 * 4. Call endTransaction
 *
 * Clients MUST follow the above steps precisely or IllegalStateExceptions
 * will be thrown to indicate improper cache usage.
 *
 * @param <K> cache key type, must implement Comparable
 * @param <V> cache data type
 */
public abstract class AbstractTransactionalCache<K extends Comparable<K>, V extends AbstractTransactionalCache.Copyable> {
    private static final String TAG = "AbstractTransactionalCache";

    /**
     * Thrown when a start or end fails for a reason other than improper usage. The cache is rolled
     * back first, so the same call can be retried.
     */
    public static class TransactionException extends Exception {
    }

    /**
     * Values are deep-copied through this at the start of each transaction. Pending edits
     * therefore never reach the committed objects. The cast back to V is unchecked, so copy() must
     * return the same concrete type.
     */
    public interface Copyable {
        Copyable copy();
    }

    // Keys that are hits in the current data
    private Set<K> hitEntries = new HashSet<K>();

    // Keys that have been marked as hits during the pending transaction
    private Set<K> pendingHitEntries;

    // Current data
    protected Map<K, V> data;

    // Pending data updated in between a startTransaction and
    // endTransaction call
    protected Map<K, V> pendingData;

    // True if and only if a transaction is pending
    private boolean transactionPending;

    // Version of cache, persists across transactions
    private long version;

    // Retries startTransaction until it succeeds
    public void synchronousStartTransaction () {
        // Retries only on TransactionException, with no limit or delay. An IllegalStateException
        // from improper usage is not caught and leaves this method at once.
        boolean completed = false;
        while (!completed) {
            try {
                startTransaction ();
                completed = true;
            } catch (TransactionException e) {
                LogUtils.info (TAG, "(%s) synchronousStartTransaction interrupted, will try again", getClass ().getSimpleName ());
            }
        }
    }

    // Retries endTransaction until it succeeds
    public void synchronousEndTransaction () {
        // Same retry rule as synchronousStartTransaction. After a failed end the transaction is
        // still pending, so calling again is valid.
        boolean completed = false;
        while (!completed) {
            try {
                endTransaction ();
                completed = true;
            } catch (TransactionException e) {
                LogUtils.info (TAG, "(%s) synchronousEndTransaction interrupted, will try again", getClass ().getSimpleName ());
            }
        }
    }

    /**
     * Start a transaction where new data is put into the cache as pending.
     * Call setHitEntry and the subclass's put methods to update the cache with
     * the hit entries and data you need, then when you're ready to reveal the new
     * data, call endTransaction to have the cache reflect the data in "pending data".
     *
     * @throws IllegalStateException if a transaction is currently pending.
     */
    public void startTransaction () throws TransactionException {
        doStartTransaction (false);
    }

    /**
     * End a transaction where new data was put into the cache as pending.
     *
     * @throws IllegalStateException if a transaction is not currently pending.
     */
    public void endTransaction () throws TransactionException {
        doEndTransaction (false);
    }

    /**
     * Sets the entry for the given key, only valid during a transaction.
     *
     * @param key cache key to mark entry as hit
     * @throws  IllegalStateException if a transaction is not currently pending.
     */
    public void setHitEntry (K key) {
        Preconditions.checkNotNull (key);

        // The open transaction will commit as version + 1, and the log reports it that way.
        long currentVersion = getVersion ();
        LogUtils.verbose (TAG, "(%s) setHitEntry: %s in pending version %d",
                getClass ().getSimpleName (), key, (currentVersion + 1));
        if (!transactionPending) {
            LogUtils.warn (TAG, "no transaction pending, currently on version %d", currentVersion);
            throw new IllegalStateException ("Can't set hit entry without starting a transaction");
        }
        // This is non-null whenever transactionPending is true, because doStartTransaction creates
        // it before setting the flag.
        pendingHitEntries.add (key);
    }

    /**  查询 缓存是否命中
     * @param key cache key to check
     * @return true if we have the data for this key.
     */
    public boolean isCacheHit (K key) {
        Preconditions.checkNotNull (key);

        // Always get from hit entries
        boolean isHit = hitEntries.contains (key);
        // Reads only the committed set. Keys marked during an open transaction are not hits until
        // endTransaction.
        LogUtils.verbose (TAG, "(%s) key %s cache hit in version %d? %b",
                getClass ().getSimpleName (), key, getVersion (), isHit);
        return isHit;
    }

    /**
     * @return current hit entries set
     */
    public Set<K> getHitEntries () {
        // Returns the live committed set, not a copy. Each commit swaps in a new set, so a held
        // reference keeps showing the version it was taken from.
        return hitEntries;
    }

    /**
     * @return current map version
     */
    public long getVersion () {
        return version;
    }

    /**
     * Dump the contents of the cache to the given PrintWriter.
     *
     * @param writer the PrintWriter to dump cache contents to
     */
    public void dump (PrintWriter writer) {
        // Pending fields are null outside a transaction, and data is null before the first commit,
        // so every section checks for null.
        LogUtils.printFormatted (writer, "::::%s (%s) dump:", TAG, getClass ().getSimpleName ());
        LogUtils.printFormatted (writer, "my current version is %d", getVersion ());
        LogUtils.printFormatted (writer, "mTransactionPending=%b", transactionPending);

        if (hitEntries == null) {
            LogUtils.printFormatted (writer, "mHitEntries is null");
        } else {
            LogUtils.printFormatted (writer, "I have %d current hit entries, here they are:",
                    hitEntries.size ());
            for (K entry : hitEntries) {
                LogUtils.printFormatted (writer, "%s", entry);
            }
        }

        if (data == null) {
            LogUtils.printFormatted (writer, "mData is null");
        } else {
            Set<Map.Entry<K, V>> entries = data.entrySet ();
            LogUtils.printFormatted (writer, "I have %d current data entries, here they are:",
                    entries.size ());
            for (Map.Entry<K, V> entry : entries) {
                LogUtils.printFormatted (writer, "%s -> %s", entry.getKey (), entry.getValue ());
            }
        }

        if (pendingHitEntries == null) {
            LogUtils.printFormatted (writer, "mPendingHitEntries is null");
        } else {
            LogUtils.printFormatted (writer,
                    "I have %d pending hit entries, here they are:",
                    pendingHitEntries.size ());
            for (K entry : pendingHitEntries) {
                LogUtils.printFormatted (writer, "%s", entry);
            }
        }

        if (pendingData == null) {
            LogUtils.printFormatted (writer, "mPendingData is null");
        } else {
            Set<Map.Entry<K, V>> entries = pendingData.entrySet ();
            LogUtils.printFormatted (writer, "I have %d pending data entries, here they are:",
                    entries.size ());
            for (Map.Entry<K, V> entry : entries) {
                LogUtils.printFormatted (writer, "%s -> %s", entry.getKey (), entry.getValue ());
            }
        }
    }

    /**
     * @return true if and only if a transaction is pending
     */
    protected boolean isTransactionPending () {
        return transactionPending;
    }

    /**
     * Clear pending hit entries
     */
    protected void clearPendingHitEntries () {
        // pendingHitEntries is null outside a transaction. Callers must check isTransactionPending
        // first, as clear() does.
        pendingHitEntries.clear ();
    }

    /**
     * Internal helper function for startTransaction,
     * includes parameter to force the transaction failure.
     * @param forceInterrupt if true, aborts with an IllegalStateException
     */
    void doStartTransaction (boolean forceInterrupt) throws TransactionException {
        // illegalState separates usage errors, which are rethrown unchanged, from other failures,
        // which become a retryable TransactionException.
        boolean illegalState = false;
        final long nextVersion = version + 1;
        try {
            if (transactionPending) {
                illegalState = true;
                throw new IllegalStateException ("Transaction already started");
            }

            // Outside a transaction both pending fields must be null. A successful commit always
            // nulls them.
            if (pendingHitEntries != null) {
                illegalState = true;
                throw new IllegalStateException
                        ("Starting transaction with dirty pending hit days");
            }

            if (pendingData != null) {
                illegalState = true;
                throw new IllegalStateException ("Starting transaction with dirty pending data");
            }

            // Create new pending cache with copies of the current data
            LogUtils.verbose (TAG, "(%s) Attempting to start transaction for version %d",
                    getClass ().getSimpleName (), nextVersion);

            // Copy over existing hit entries
            pendingHitEntries = new CopyOnWriteArraySet<K> ();
            if (hitEntries != null) {
                for (K entry : hitEntries) {
                    pendingHitEntries.add (entry);
                }
            }

            // Copy over existing data
            pendingData = new ConcurrentHashMap<K, V> ();
            if (data != null) {
                for (Map.Entry<K, V> entry : data.entrySet ()) {
                    // Values are copied, not shared. A subclass may then mutate pending values in
                    // place.
                    pendingData.put (entry.getKey (), (V) entry.getValue ().copy ());
                }
            }

            // Fires only after both pending copies exist, so the abort path is exercised with
            // non-null pending state.
            if (forceInterrupt) {
                illegalState = true;
                throw new IllegalStateException ("Forced interruption");
            }
        } catch (Throwable t) {
            // Revert to the non-pending cache
            LogUtils.verbose (TAG, "(%s) Aborting starting transaction for version %d",
                    getClass ().getSimpleName (), nextVersion);

            // Both pending fields are reset on every failure path, except when a transaction is
            // already open, whose pending state is kept.
            if (!transactionPending) {
                pendingHitEntries = null;
                pendingData = null;
            }

            // Improper usage is reported as is; any other failure can be retried
            if (!illegalState) {
                throw new TransactionException ();
            }
            // A Throwable can be rethrown here only because the try body throws no checked
            // exception. Adding one there would require changing this.
            throw t;
        }

        // Set only after the try succeeds, so a failed start never leaves a transaction pending.
        transactionPending = true;

        LogUtils.verbose (TAG, "(%s) Successfully started transaction for version %d",
                getClass ().getSimpleName (), nextVersion);
    }

    /**
     * Internal helper function for endTransaction, includes parameter to
     * force the transaction failure.
     * @param forceInterrupt if true, aborts with an IllegalStateException
     */
    void doEndTransaction (boolean forceInterrupt) throws TransactionException {
        boolean illegalState = false;
        final long nextVersion = version + 1;
        Map<K, V> previousData = null;
        Map<K, V> previousPendingData = null;
        Set<K> previousHitEntries = null;
        Set<K> previousPendingHitEntries = null;

        try {
            if (!transactionPending) {
                illegalState = true;
                throw new IllegalStateException ("No transaction to end");
            }

            if (pendingHitEntries == null) {
                illegalState = true;
                throw new IllegalStateException ("Ending transaction with null pending hit days");
            }

            if (pendingData == null) {
                illegalState = true;
                throw new IllegalStateException ("Ending transaction with null pending data");
            }

            LogUtils.verbose (TAG, "(%s) Attempting to commit transaction for version %d",
                    getClass ().getSimpleName (), nextVersion);

            // Each saved reference is assigned only after all checks pass. A failed check
            // therefore leaves them null, and the catch restores nothing.
            previousData = data;
            previousPendingData = pendingData;
            previousHitEntries = hitEntries;
            previousPendingHitEntries = pendingHitEntries;
            // The commit is a reference swap. Pending objects become current without copying, and
            // the old data map is kept only for rollback.
            hitEntries = pendingHitEntries;
            data = pendingData;
            pendingData = null;

            // Fires after the swap but before pendingHitEntries is cleared, so rollback of a
            // half-done commit is exercised.
            if (forceInterrupt) {
                illegalState = true;
                throw new IllegalStateException ("Forced interruption");
            }

            pendingHitEntries = null;
        } catch (Throwable t) {
            // Revert to the previous cache
            LogUtils.verbose (TAG, "(%s) Aborting committing transaction for version %d",
                    getClass ().getSimpleName (), nextVersion);

            // transactionPending is still true here. A rolled-back end leaves the transaction open
            // with its pending state back in place.
            if (previousHitEntries != null) {
                hitEntries = previousHitEntries;
            }
            if (previousPendingHitEntries != null) {
                pendingHitEntries = previousPendingHitEntries;
            }
            if (previousData != null) {
                data = previousData;
            }
            if (previousPendingData != null) {
                pendingData = previousPendingData;
            }

            // Improper usage is reported as is; any other failure can be retried
            if (!illegalState) {
                throw new TransactionException ();
            }
            throw t;
        }

        // Successfully committed!
        transactionPending = false;
        // version advances only on a successful commit, by exactly one per transaction.
        version = nextVersion;
        LogUtils.debug (TAG, "(%s) Successfully committed version %d",
                getClass ().getSimpleName (), nextVersion);
    }
}
