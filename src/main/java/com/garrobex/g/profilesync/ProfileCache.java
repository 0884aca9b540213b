package com.garrobex.g.profilesync;

import android.content.Context;
import android.database.Cursor;

import com.garrobex.common.LogTags;
import com.garrobex.common.logging.Logger;
import com.garrobex.message.service.AccountValue;
import com.garrobex.profile.ProfileValue;
import com.garrobex.provider.AccountUris;
import com.garrobex.provider.MessageContract.AttachmentContract;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Container and utilities for dealing with Profile caching
 */
public final class ProfileCache {

    private final static String[] VALUE_PROJECTION = new String[]{"value"};
    /**
     * Keyed by account id. The concurrent map lets callers on different threads read and fill it
     * without extra locking. Entries are never removed here, so a cached profile stays for the
     * life of the process.
     */
    static ConcurrentHashMap<Long, ProfileValue> profileCache = new ConcurrentHashMap<>();

    /**
     * Retrieves a Profile from the cache, or loads it from the database and caches it for future use
     *
     * @param context  the triggering component's context
     * @param uniqueId the id of the account whose profile is wanted
     * @return ProfileValue
     */
    public static ProfileValue getProfile(Context context, long uniqueId) {
        ProfileValue profileVal = profileCache.get(uniqueId);
        // On a miss, this looks up the account's profile_id by _id. If no row matches, nothing is
        // cached and null is returned, so the next call for that id queries again.
        if (profileVal == null) {
            // not found in the cache, get it from the db and cache it
            Cursor cursor = context.getContentResolver().query(AccountUris.toAccountUri(AttachmentContract.AccountsContract.CONTENT_URI),
                    new String[]{"profile_id"},
                    "_id=?", new String[]{String.valueOf(uniqueId)}, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        AccountValue accountValue = new AccountValue(cursor);
                        profileVal = accountValue.profile;
                        profileCache.put(uniqueId, profileVal);
                    }
                } finally {
                    cursor.close();
                }
            } else {
                Logger.error(LogTags.COMMON, "%s - null database cursor", Logger.currentMethod());
            }
        }
        return profileVal;
    }
}
