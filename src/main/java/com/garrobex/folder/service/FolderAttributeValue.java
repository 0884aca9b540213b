package com.garrobex.folder.service;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents a single row from the Folder Attributes database table.
 * Used as a convenience class for reading/writing to/from the table.
 */
public class FolderAttributeValue implements Parcelable {

    /**
     * Stays -1 until a map containing "_id" is read, so -1 means no row id has been set.
     */
    public Long rowId = -1L;
    public long accountId;
    private Long folderId;
    public String mName;
    public String mValue;

    public static final Creator<FolderAttributeValue> CREATOR = new Parcelable.Creator<FolderAttributeValue> () {
        @Override
        public FolderAttributeValue createFromParcel(Parcel in) {
            return new FolderAttributeValue(in);
        }

        @Override
        public FolderAttributeValue[] newArray(int size) {
            return new FolderAttributeValue[size];
        }
    };

    public FolderAttributeValue() {

    }

    private FolderAttributeValue(Parcel in) {
        // The parcel holds the same ContentValues map that writeToParcel writes, so the two key
        // sets must stay in step.
        fromContentValues(ContentValues.CREATOR.createFromParcel(in));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The _id is always kept so rowId survives the parcel round trip.
        toContentValues(false).writeToParcel(dest, flags);
    }

    /**
     * Convert this FolderAttributeValue to a ContentValues map
     * @param omitRowId If <code>true</code> the _id field will not be added to the result
     * @return The ContentValues map
     */
    public ContentValues toContentValues(boolean omitRowId) {

        ContentValues cv = new ContentValues();
        if (!omitRowId) {
            cv.put("_id", rowId);
        }
        cv.put("account_id", accountId);
        cv.put("folder_id", folderId);
        cv.put("name", mName);
        cv.put("value", mValue);
        return cv;
    }

    /**
     * Fill this FolderAttributeValue from a ContentValues map
     * @param cv The ContentValues map to convert
     */
    public void fromContentValues(ContentValues cv) {
        // Only keys present in the map overwrite fields. Absent keys leave the current values
        // untouched.
        if (cv.containsKey("_id")) {
            this.rowId = cv.getAsLong("_id");
        }
        if (cv.containsKey("account_id")) {
            this.accountId = cv.getAsLong("account_id");
        }
        if (cv.containsKey("folder_id")) {
            this.folderId=cv.getAsLong("folder_id");
        }
        if (cv.containsKey("name")) {
            this.mName = cv.getAsString("name");
        }
        if (cv.containsKey("value")) {
            this.mValue = cv.getAsString("value");
        }
    }
}
