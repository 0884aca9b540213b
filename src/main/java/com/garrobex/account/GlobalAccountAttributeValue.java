/*
 * Holds a named byte-array attribute with a row id. It crosses process boundaries by packing all
 * three into a ContentValues, which is then parceled. writeToParcel builds that map with
 * toContentValues(false) and the Parcel constructor unpacks it with readValues, so both sides
 * share the keys _id, name and value.
 */
package com.garrobex.account;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

public class GlobalAccountAttributeValue implements Parcelable {
    /**
     * Stays -1 until a map with an _id key is read; readValues leaves it untouched when that key
     * is absent.
     */
    private long rowId = -1;

    private String mName = null;

    private byte[] value = null;

    public GlobalAccountAttributeValue() {
    }

    public GlobalAccountAttributeValue(final Parcel in) {
        readValues((ContentValues) ContentValues.CREATOR.createFromParcel(in));
    }

    public static final Creator<GlobalAccountAttributeValue> CREATOR = new Creator<GlobalAccountAttributeValue>() {
        @Override
        public GlobalAccountAttributeValue createFromParcel(final Parcel in) {
            return new GlobalAccountAttributeValue(in);
        }

        @Override
        public GlobalAccountAttributeValue[] newArray(final int size) {
            return new GlobalAccountAttributeValue[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        ContentValues cv = toContentValues(false);

        cv.writeToParcel(out, flags);
    }

    /**
     * With omitRowId true the map has no _id entry. Name and value are always put, even when null.
     */
    public ContentValues toContentValues(final boolean omitRowId) {
        final ContentValues cv = new ContentValues();

        if (false == omitRowId) {
            cv.put("_id", rowId);
        }
        cv.put("name", mName);
        cv.put("value", value);

        return cv;
    }

    /**
     * name is overwritten on every call and becomes null when its key is missing. rowId and value
     * keep their earlier contents unless their keys are present.
     */
    public void readValues(final ContentValues cv) {
        if (true == cv.containsKey("_id")) {
            rowId = cv.getAsLong("_id");
        }
        mName = cv.getAsString("name");
        if (true == cv.containsKey("value")) {
            value = cv.getAsByteArray("value");
        }
    }
}
