/*
 * Holds one folder row and moves it between fields and a ContentValues map keyed by column names
 * such as "_id", "entity_uri" and "sync1". Parcelling reuses that map: writeToParcel writes
 * toContentValues(false), so the row id travels along, and the Parcel constructor feeds the read
 * map to fromContentValues. URIs are stored as strings and parsed back, and the five syncData
 * fields map to columns sync1 through sync5.
 */
package com.garrobex.folder.service;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Represents a single row from the Folder database table.
 * Used as a convenience class for reading/writing to/from the table.
 */

public class FolderValue implements Parcelable {
    /**
     * -1 until a row id is read; fromContentValues sets it from "_id" unconditionally, so a map
     * without that key leaves it null.
     */
    public Long rowId = -1L;
    public Uri entityUri;
    public String mimeType;
    public String name;
    public String description;
    public String remoteId;
    public String parentRemoteId;
    public Uri parentEntityUri;
    public String syncData1;
    public String syncData2;
    public String syncData3;
    public String syncData4;
    public String syncData5;
    public long timestamp;
    public long creationTimestamp;

    public long accountId;
    public int type;
    public int capabilities;
    public String state;
    public int dirty;
    public long lastSyncTimestamp;
    public int syncEnabled;
    public long syncOnDemandInvokedTimestamp;

    public static final Creator<FolderValue> CREATOR = new Parcelable.Creator<FolderValue> () {
        @Override
        public FolderValue createFromParcel(Parcel in) {
            return new FolderValue(in);
        }

        @Override
        public FolderValue[] newArray(int size) {
            return new FolderValue[size];
        }
    };

    public FolderValue() {

    }

    public FolderValue(Parcel in) {
        fromContentValues(ContentValues.CREATOR.createFromParcel(in));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        toContentValues(false).writeToParcel(dest, flags);
    }

    /**
     * Convert this FolderValue to a ContentValues map
     * @param omitRowId If <code>true</code> the _id field will not be added to the result
     * @return The ContentValues map
     */
    public ContentValues toContentValues(boolean omitRowId) {
        ContentValues cv = new ContentValues();

        // With omitRowId true the map carries no "_id" key at all; parcelling passes false so the
        // id survives the round trip.
        if (!omitRowId) {
            cv.put("_id", rowId);
        }

        // A null URI adds no key rather than a null value; on reading, a missing or empty string
        // turns back into null, so both cases round-trip to null.
        if (entityUri != null) {
            cv.put("entity_uri", entityUri.toString());
        }
        // Plain string fields are put even when null, so the map always holds these keys.
        cv.put("mime_type", mimeType);
        cv.put("name", name);
        cv.put("description", description);

        cv.put("type", type);
        cv.put("account_id", accountId);
        if (parentEntityUri != null) {
            cv.put("parent_entity_uri", parentEntityUri.toString());
        }
        cv.put("remote_id", remoteId);
        cv.put("parent_remote_id", parentRemoteId);
        cv.put("capabilities", capabilities);
        cv.put("timestamp", timestamp);
        cv.put("creation_timestamp", creationTimestamp);
        cv.put("state", state);
        cv.put("sync1", syncData1);
        cv.put("sync2", syncData2);
        cv.put("sync3", syncData3);
        cv.put("sync4", syncData4);
        cv.put("sync5", syncData5);
        cv.put("dirty", dirty);
        cv.put("last_sync_timestamp", lastSyncTimestamp);
        cv.put("sync_enabled", syncEnabled);
        cv.put("sync_on_demand_invoked_timestamp", syncOnDemandInvokedTimestamp);

        return cv;
    }

    /**
     * Fill this FolderValue from a ContentValues map
     * @param cv The ContentValues map to convert
     */
    public void fromContentValues(ContentValues cv) {
        // Unlike the guarded fields below, the id, URIs, the other strings and the sync columns
        // are assigned without a containsKey check, so a map lacking those keys clears them to
        // null.
        rowId = cv.getAsLong("_id");

        String entityUriStr = cv.getAsString("entity_uri");
        entityUri = TextUtils.isEmpty(entityUriStr) ? null : Uri.parse(entityUriStr);

        mimeType = cv.getAsString("mime_type");
        name = cv.getAsString("name");
        description = cv.getAsString("description");
        remoteId = cv.getAsString("remote_id");
        parentRemoteId = cv.getAsString("parent_remote_id");

        // Primitive fields are set only when their key is present, which keeps their current
        // values for a partial map and avoids unboxing a missing entry.
        if (cv.containsKey("timestamp")) {
            timestamp = cv.getAsLong("timestamp");
        }
        if (cv.containsKey("creation_timestamp")) {
            creationTimestamp = cv.getAsLong("creation_timestamp");
        }

        syncData1 = cv.getAsString("sync1");
        syncData2 = cv.getAsString("sync2");
        syncData3 = cv.getAsString("sync3");
        syncData4 = cv.getAsString("sync4");
        syncData5 = cv.getAsString("sync5");

        // Same empty-to-null rule as entity_uri: an empty string or an absent key both give a null
        // parentEntityUri.
        String folderUriStr = cv.getAsString("parent_entity_uri");
        parentEntityUri = TextUtils.isEmpty(folderUriStr) ? null : Uri.parse(folderUriStr);

        if (cv.containsKey("account_id")) {
            accountId = cv.getAsLong("account_id");
        }

        if (cv.containsKey("type")) {
            type = cv.getAsInteger("type");
        }

        // state is a String yet guarded like the primitives, so unlike name or description it
        // keeps its old value when the key is absent.
        if (cv.containsKey("state")) {
            state = cv.getAsString("state");
        }

        if (cv.containsKey("capabilities")) {
            capabilities = cv.getAsInteger("capabilities");
        }

        if (cv.containsKey("dirty")) {
            dirty = cv.getAsInteger("dirty");
        }

        if (cv.containsKey("last_sync_timestamp")) {
            lastSyncTimestamp = cv.getAsLong("last_sync_timestamp");
        }

        if (cv.containsKey("sync_enabled")) {
            syncEnabled = cv.getAsInteger("sync_enabled");
        }

        if (cv.containsKey("sync_on_demand_invoked_timestamp")) {
            syncOnDemandInvokedTimestamp = cv.getAsLong("sync_on_demand_invoked_timestamp");
        }
    }
}
