/*
 * Holds one folder suggestion row and converts it to and from a ContentValues map keyed by column
 * name. Parcelling goes through the same map: writeToParcel flattens toContentValues into the
 * parcel, and the Parcel constructor reads a ContentValues back and hands it to fromContentValues,
 * so the column keys are the only wire format and both methods must use the same names.
 */
package com.garrobex.folder.service;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents a single row from the Folder Suggestions database table.
 * Used as a convenience class for reading/writing to/from the table.
 */
public class FolderSuggestionValue implements Parcelable{
    /**
     * Both ids start at -1 and stay there when fromContentValues sees no matching key.
     */
    public Long accountId = -1L;
    public Long folderId = -1L;
    public String folderName;
    public int folderType;
    public int suggestionStrategy;

    public static final Creator<FolderSuggestionValue> CREATOR = new Parcelable.Creator<FolderSuggestionValue> () {
        @Override
        public FolderSuggestionValue createFromParcel(Parcel in) {
            return new FolderSuggestionValue(in);
        }

        @Override
        public FolderSuggestionValue[] newArray(int size) {
            return new FolderSuggestionValue[size];
        }
    };

    public FolderSuggestionValue() {
    
    }

    protected FolderSuggestionValue(Parcel in) {
        fromContentValues(ContentValues.CREATOR.createFromParcel(in));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        toContentValues().writeToParcel(dest, flags);
    }

    /**
     * Only keys present in the map overwrite fields; absent keys leave earlier values, so a
     * partial map updates just those columns.
     */
    public void fromContentValues(ContentValues cv) {
        if (cv.containsKey("account_id")) {
            this.accountId = cv.getAsLong("account_id");
        }
        if (cv.containsKey("folder_id")) {
            this.folderId=cv.getAsLong("folder_id");
        }
        if (cv.containsKey("folder_name")) {
        	this.folderName = cv.getAsString("folder_name");
        }
        if (cv.containsKey("folder_type")) {
        	this.folderType = cv.getAsInteger("folder_type");
        }
        if (cv.containsKey("suggestion_strategy")) {
        	this.suggestionStrategy = cv.getAsInteger("suggestion_strategy");
        }
    }

    /**
     * All five keys are always written, including a null name or -1 ids, so a round trip through a
     * parcel restores every field.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("account_id", accountId);
        cv.put("folder_id", folderId);
        cv.put("folder_name", folderName);
        cv.put("folder_type", folderType);
        cv.put("suggestion_strategy", suggestionStrategy);
        return cv;
    }
}
