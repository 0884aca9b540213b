package com.garrobex.calendar.dataloader.cache.instances;

import android.content.ContentValues;
import android.content.Context;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.dataloader.cache.AbstractTransactionalCache;
import com.garrobex.calendar.dataloader.observers.PreferenceObserver;

import static com.garrobex.common.ui.util.Preconditions.checkNotNull;

/**
 * Instance cache keyed by date. Writes require an open transaction and go to pending data. Reads
 * use committed data only.
 */
public abstract class AbstractInstanceCache<T extends DailyInstances>
        extends AbstractTransactionalCache<DateKey, T> {
    protected final PreferenceObserver options;

    public AbstractInstanceCache(final PreferenceObserver options) {
        checkNotNull(options);

        this.options = options;
    }

    /**
     * Marks the given date as a hit in the cache.
     *
     * @param key The date to mark
     */
    public void addDate(final DateKey key) {
        // This calls super directly. setHitEntry and isCacheHit are routed through addDate and
        // containsDate, so calling the overrides here would recurse.
        super.setHitEntry(key);
    }

    public boolean containsDate(final DateKey key) {
        return super.isCacheHit(key);
    }

    /**
     * Places a single instance's content values into a parcel for further serialization.
     *
     * @param key     The DateKey to place the instance into.
     * @param content The instance Contentvalues to place into the work parcel.
     */
    public void putInstance(final Context context, final DateKey key, final ContentValues content) {
        checkNotNull(context);
        checkNotNull(key);
        checkNotNull(content);

        // The version shown is one past the committed version, because the write goes into the
        // pending transaction.
        LogUtils.verbose("AbstractInstanceCache", "putInstance to dateKey: %s in pending version %d", key, getVersion() + 1);

        if (!isTransactionPending()) {
            throw new IllegalStateException("Can't put instance without starting a transaction");
        }

        if (pendingData == null) {
            throw new IllegalStateException("Can't put instance with null pending data");
        }

        // Subclasses can rely on a pending transaction and non-null pendingData by the time
        // writeInstance runs.
        writeInstance(context, key, content);
    }

    /**
     * Clears all pending instances and their hit entries.
     */
    public void clearInstances() {
        LogUtils.debug("AbstractInstanceCache", "clearInstances in pending version %d", getVersion() + 1);

        if (!isTransactionPending()) {
            throw new IllegalStateException("Can't clear instances without starting a transaction");
        }

        if (pendingData == null) {
            throw new IllegalStateException("Can't clear instances with null pending data");
        }

        // Need to reset all the hits that will be cleared
        clearPendingHitEntries();
        pendingData.clear();
    }

    @Override
    public void setHitEntry(final DateKey key) {
        addDate(key);
    }

    @Override
    public boolean isCacheHit(final DateKey key) {
        return containsDate(key);
    }

    /**
     * Reads committed data, so instances put in an open transaction are not visible here until it
     * completes.
     */
    public T getDailyInstances(final DateKey key) {
        checkNotNull(key);

        final T dailyInstances;
        if ((data != null) && data.containsKey(key)) {
            dailyInstances = data.get(key);
        } else {
            LogUtils.warn("AbstractInstanceCache", "data is null or didn't contain day: %s in version %d", key, getVersion());
            dailyInstances = null;
        }
        // null if nothing found
        return dailyInstances;
    }

    protected abstract void writeInstance(Context context, final DateKey dateKey, final ContentValues content);
}
