package com.garrobex.calendar.dataloader.cache.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.dataloader.cache.AbstractTransactionalCache;
import com.garrobex.calendar.entity.calendar.AbstractCalendar;
import com.garrobex.calendar.entity.calendar.BaseCalendarKey;
import com.garrobex.common.ui.util.Preconditions;

import java.util.Locale;

/**
 * Each calendar is stored under two keys, both pointing to the same account list. One key is the
 * profile plus account name; the other is the profile plus calendar id.
 */
public abstract class AbstractCalendarCache<T extends CalendarList> extends AbstractTransactionalCache {
    private static final String TAG = "AbstractCalendarCache";

    @Override
    public boolean isCacheHit (Comparable comparable) {
        // Throws ClassCastException for any key that is not a BaseCalendarKey.
        return isCalendarHit((BaseCalendarKey) comparable);
    }

    @SuppressWarnings("unchecked")
    public boolean isCalendarHit (BaseCalendarKey calendarKey) {
        final long profileId    = calendarKey.getProfileId();
        final String accountName = calendarKey.getAccountName();
        final long id            = calendarKey.getId();
        BaseCalendarKey accountCalendarKey = createKey(profileId, accountName);
        BaseCalendarKey id_CalendarKey     = createIdKey(profileId, id);

        // An empty or "*" account name counts as no account, and an id of 0 or less counts as no
        // id. CalendarCache builds account keys with id 0 and id keys with account "*". When both
        // parts are given, both keys must be hits; when neither is, the result is always false.
        boolean accountValid = (!TextUtils.isEmpty(accountName) && !accountName.equalsIgnoreCase("*"));
        boolean idValid      = id > 0;
        final boolean hit;
        if (accountValid && idValid) {
            hit = super.isCacheHit(accountCalendarKey) && super.isCacheHit(id_CalendarKey);
        } else if (accountValid) {
            hit = super.isCacheHit(accountCalendarKey);
        } else if (idValid) {
            hit = super.isCacheHit(id_CalendarKey);
        } else {
            hit = false;
        }
        return hit;
    }

    @SuppressWarnings("unchecked")
    public void putCalendar (Context context, ContentValues cv) {
        Preconditions.checkNotNull (context);
        Preconditions.checkNotNull (cv);

        // Writes go only to pendingData, so an open transaction is required.
        if (!isTransactionPending ()) {
            throw new IllegalStateException ("Can't putCalendar calendar without starting a transaction");
        }

        if (pendingData == null) {
            throw new IllegalStateException("Can't putCalendar calendar with " +
                "null pending data");
        }

        long profileId = AbstractCalendar.getProfileIdFrom(cv);
        BaseCalendarKey key = createKey(profileId, AbstractCalendar.getAccountNameFrom(context, cv));
        BaseCalendarKey id_Key = createIdKey(profileId, AbstractCalendar.getCalendarIdFrom(cv));
        LogUtils.verbose(TAG, "putCalendar profileId=%d, id=%d, accountName=%s",
                profileId, AbstractCalendar.getCalendarIdFrom(cv), AbstractCalendar.getAccountNameFrom(context, cv));
        // Every put stores both keys together. For example, calendar 7 of profile 2 stored earlier
        // under account "x", then put under account "y" while (2, "y") is absent, fails here.
        if (pendingData.containsKey(id_Key) && !pendingData.containsKey(key)) {
            throw new IllegalStateException(String.format(Locale.ROOT,
                    "Pending data contains (%d, %d) but not (%d, %s)",
                    profileId, id_Key.getId(), profileId, key.getAccountName()));
        }

        // Mark both the account key and the id key as hits
        setHitEntry(key);
        setHitEntry(id_Key);

        // Get the list or create it if missing
        final T calendarList;
        // All calendars of one account accumulate in a single list. That list is mutated in place
        // when it already exists.
        boolean hasKey = pendingData.containsKey(key);
        if (hasKey) {
            calendarList = (T) pendingData.get(key);
        } else {
            calendarList = createEntry();
        }

        // Serialize and store the calendar
        writeCalendar(context, cv, calendarList);

        // Ensure the newly created (or modified) list is stored in the cache
        if (!hasKey) {
            pendingData.put(key, calendarList);
        }
        // The id key always points to the whole account list, not to a list holding only this
        // calendar.
        pendingData.put(id_Key, calendarList);
    }

    /**
     * Wipes pending hit entries and data, so after the commit no key is a hit.
     */
    public void clear () {
        LogUtils.debug (TAG, "clear");

        // Sanity check
        if (!isTransactionPending ()) {
            throw new IllegalStateException ("Can't clear events without starting a transaction");
        }
        if (pendingData == null) {
            throw new IllegalStateException("Can't clear events with null pending data");
        }

        // Clear data
        clearPendingHitEntries ();
        pendingData.clear ();
    }

    public AbstractCalendar getCalendar( long profileId, long calendarId ) {
        com.google.common.base.Preconditions.checkArgument(profileId >= 0L);
        com.google.common.base.Preconditions.checkArgument(calendarId >= 1L);

        // Reads committed data only, so calendars put during an open transaction are not visible.
        // Call isCalendarHit for this key first.
        LogUtils.verbose(TAG, "getCalendar profileId=%d id=%d", profileId, calendarId);
        BaseCalendarKey key = createIdKey(profileId, calendarId);
        @SuppressWarnings("unchecked")
        final T list = (T) data.get(key);

        // Look up the calendar by its id in the list stored under the id key
        return list.getCalendarMap().get(calendarId);
    }

    /**
     * Write a calendar as parcelable bytes
     *
     * @param cv values of a calendar row
     * @param parcelCalendarList existing calendar list to append to
     */
    protected abstract void writeCalendar(Context context, ContentValues cv, T parcelCalendarList );

    /**
     * Create an appropriate key based on the given profile and account name
     *
     * @param profileId profile ID to associate with the given key
     * @param accountName account name to associate with the given key
     * @return the appropriate key based on the given profile and account name
     */
    protected abstract BaseCalendarKey createKey(long profileId, String accountName);


    /**
     * Create an appropriate id key based on the given profile and calendar id
     *
     * @param profileId profile ID to associate with the given key
     * @param calendarId calendar id to associate with the given key
     * @return the appropriate key based on the given profile id and calendar id
     */
    protected abstract BaseCalendarKey createIdKey(long profileId, long calendarId);

    /**
     * Create an empty list entry
     *
     * @return the new empty entry
     */
    protected abstract T createEntry();
}
