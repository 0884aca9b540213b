/*
 * Holds one attachment's columns as public fields and converts them to and from ContentValues,
 * which also serve as the parcel format. writeToParcel flattens the fields through toContentValues
 * and then appends an optional file descriptor, so a subclass that reads a parcel must take the
 * values block, then the presence marker, then the descriptor, in that order. Subclasses extend
 * both conversions to add their own columns.
 */
package com.garrobex.message.service;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

public abstract class BaseAttachment implements Parcelable {
    /**
     * Starts at -1 and changes only when populate sees an "_id" key; toContentValues(false) writes
     * it as-is, so an unset row carries -1 under "_id".
     */
    public long rowId = -1L;

    public String name;
    public String mimeType;
    public String uri;
    public String cachedFile;
    /**
     * Not part of the ContentValues; it travels only in a parcel, after a marker int.
     */
    protected ParcelFileDescriptor file;
    public long size;
    public long downloadedSize;
    public long accountId;
    public int state;

    /** Flags defined for this column */
    public int flags;

    public String remoteId;

    public String syncField1;
    public String syncField2;
    public String syncField3;
    public String syncField4;
    public String syncField5;

    public BaseAttachment() {
        // Nothing
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Calls the overridable toContentValues, so subclass columns go into the parcel too, and
        // _id is always included.
        toContentValues(false).writeToParcel(dest, flags);

        // Writes 1 or 0 so the reader knows whether a descriptor follows the marker.
        if (file != null) {
            dest.writeInt(1);
            file.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
    }

    public ContentValues toContentValues(boolean skipRowId) {
        ContentValues cv = new ContentValues();

        // With skipRowId true the "_id" key is absent, so rowId is left out of the values
        // entirely.
        if (!skipRowId) {
            cv.put("_id", rowId);
        }

        cv.put("name", name);
        cv.put("mime_type", mimeType);
        cv.put("size", size);
        cv.put("downloaded_size", downloadedSize);
        cv.put("account_id", accountId);
        cv.put("state", state);
        cv.put("flags", flags);
        cv.put("uri", uri);
        cv.put("cached_file", cachedFile);
        cv.put("remote_id", remoteId);

        cv.put("sync1", syncField1);
        cv.put("sync2", syncField2);
        cv.put("sync3", syncField3);
        cv.put("sync4", syncField4);
        cv.put("sync5", syncField5);

        return cv;
    }

    /**
     * String fields are assigned even when their key is missing, which sets them to null, while
     * the numeric fields below keep their current values unless their key is present; for example,
     * values holding only name and size leave accountId unchanged but clear uri.
     */
    public void populate(ContentValues cv) {
        name = cv.getAsString("name");
        mimeType = cv.getAsString("mime_type");

        uri = cv.getAsString("uri");
        cachedFile = cv.getAsString("cached_file");
        remoteId = cv.getAsString("remote_id");

        syncField1 = cv.getAsString("sync1");
        syncField2 = cv.getAsString("sync2");
        syncField3 = cv.getAsString("sync3");
        syncField4 = cv.getAsString("sync4");
        syncField5 = cv.getAsString("sync5");

        if (cv.containsKey("_id")) {
            rowId = cv.getAsLong("_id");
        }

        if (cv.containsKey("size")) {
            size = cv.getAsLong("size");
        }

        if (cv.containsKey("downloaded_size")) {
            downloadedSize = cv.getAsLong("downloaded_size");
        }

        if (cv.containsKey("account_id")) {
            accountId = cv.getAsLong("account_id");
        }

        if (cv.containsKey("state")) {
            state = cv.getAsInteger("state");
        }

        if (cv.containsKey("flags")) {
            flags = cv.getAsInteger("flags");
        }
    }

    /**
     * True if any bit of the mask is set: with flags 0x1001, hasFlag(0x1000) and hasFlag(0x1003)
     * are true and hasFlag(0x0006) is false.
     */
    public boolean hasFlag(int flagToCheck) {
        return (flags & flagToCheck) != 0;
    }

}
