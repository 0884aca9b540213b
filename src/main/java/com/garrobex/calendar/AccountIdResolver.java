package com.garrobex.calendar;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Calendars;

import java.util.HashMap;

/**
 * Resolves the owner id for the rows of a cursor.
 * When the cursor has an owner account column, the id is cached per owner account.
 */
public class AccountIdResolver {
    // Column containing the owner account.
    private int ownerColumnIndex = -1;
    // Map between owner account and owner id
    private HashMap<String, Long> ownerIdCache;
    // Used if only one profile is present, save the current ID
    private long cachedOwnerId = -1;

    /**
     * Single-profile devices resolve one profile id up front. Otherwise, if the cursor has an
     * owner account column, ids are cached per owner account; without that column every row is
     * resolved from the cursor.
     */
    public AccountIdResolver(Cursor cursor, Context mContext) {
        if (mContext != null && cursor != null) {
            if (!AfwUtils.hasSingleProfile(mContext)) {
                String[] cols = cursor.getColumnNames();
                for (int idx = 0; idx < cols.length; ++idx) {
                    if (cols[idx].equals(Calendars.OWNER_ACCOUNT)) {
                        ownerColumnIndex = idx;
                        break;
                    }
                }
                if (ownerColumnIndex != -1) {
                    ownerIdCache = new HashMap<String, Long>();
                }
            } else {
                cachedOwnerId = AfwUtils.getCurrentProfileId(mContext);
            }
        }
    }

    /**
     * Returns the owner ID, will handle supporting single and multi-profile devices.
     */
    public long getOwnerId(Context mContext, Cursor cursor) {
        // Returns 0 when context or cursor is null. The cursor must already be on the row to
        // resolve.
        long ownerId = 0;
        if (mContext != null && cursor != null) {
            if (cachedOwnerId != -1) {
                ownerId = cachedOwnerId;
            } else if (ownerColumnIndex != -1) {
                String ownerAccount = cursor.getString(ownerColumnIndex);
                // The first row for each owner account pays for the lookup, and later rows with
                // the same account reuse it.
                Long cachedId = ownerIdCache.get(ownerAccount);
                if (cachedId == null) {
                    cachedId = AfwUtils.getProfileIdFromCursor(mContext, cursor);
                    ownerIdCache.put(ownerAccount, cachedId);
                }
                ownerId = cachedId;
            } else {
                ownerId = AfwUtils.getProfileIdFromCursor(mContext, cursor);
            }
        }
        return ownerId;
    }
}
