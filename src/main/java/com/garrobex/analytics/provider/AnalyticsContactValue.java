/*
 * Holds one contact suggestion (display name, address, address category and uri) as public string
 * fields. These are copied to and from a ContentValues keyed by the Suggest column names.
 * Parceling goes through that same map: writeToParcel calls toContentValues and the Parcel
 * constructor reads it back with readValues, so both sides must use the same keys. Equality and
 * hashing cover all four fields, treating two nulls as equal.
 */
package com.garrobex.analytics.provider;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garrobex.common.LogTags;
import com.garrobex.common.util.Logger;

/*
 * Represents a single contact row
 */
public class AnalyticsContactValue implements Parcelable {
    final private static String TAG = LogTags.getTag();
    public String displayName;
    public String address;
    public String addressCategory;
    public String uri;

    public AnalyticsContactValue() {}

    public AnalyticsContactValue(final Parcel in) {
        readValues((ContentValues) ContentValues.CREATOR.createFromParcel(in));
    }

    /**
     * Every field is replaced; a column missing from the map leaves its field null.
     */
    private void readValues(final ContentValues cv) {
        address = cv.getAsString(AnalyticsContract.Suggest.COLUMN_ADDRESS);
        addressCategory = cv.getAsString(AnalyticsContract.Suggest.COLUMN_ADDRESS_CATEGORY);
        displayName = cv.getAsString(AnalyticsContract.Suggest.COLUMN_DISPLAY_NAME);
        uri = cv.getAsString(AnalyticsContract.Suggest.COLUMN_URI);
    }

    public ContentValues toContentValues() {
        final ContentValues cv = new ContentValues();
        cv.put(AnalyticsContract.Suggest.COLUMN_ADDRESS, this.address);
        cv.put(AnalyticsContract.Suggest.COLUMN_ADDRESS_CATEGORY, this.addressCategory);
        cv.put(AnalyticsContract.Suggest.COLUMN_DISPLAY_NAME, this.displayName);
        cv.put(AnalyticsContract.Suggest.COLUMN_URI, this.uri);
        return cv;
    }

    @Override
    public String toString() {
        // Name and address pass through Logger.formatName and Logger.formatAddress with this
        // class's tag before being appended. Category and uri are appended as they are, so null
        // fields print as "null".
        return new StringBuilder().append("(").append(Logger.formatName(TAG, this.displayName)).append(", ").append(Logger.formatAddress(TAG, this.address)).append(", ")
               .append(this.addressCategory).append(", ").append(this.uri).append(")").toString();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof AnalyticsContactValue == false) {
            return false;
        }
        final AnalyticsContactValue another = (AnalyticsContactValue) o;
        // TextUtils.equals counts two nulls as equal, but null and the empty string as different.
        return (TextUtils.equals(this.address, another.address)
                && TextUtils.equals(this.addressCategory, another.addressCategory)
                && TextUtils.equals(this.displayName, another.displayName)
                && TextUtils.equals(this.uri, another.uri));
    }

    @Override
    public int hashCode() {
        // Sum of the field hashes, so the same strings in different fields give the same hash, and
        // int overflow simply wraps.
        int hash = 0;

        // Example: address "a" (hash 97) and uri "b" (hash 98), with the other fields null, give
        // 195. Swapping the two strings between those fields also gives 195. Null fields add
        // nothing, which matches equals treating nulls alike.
        if (null != this.address) {
            hash += this.address.hashCode();
        }

        if (null != this.addressCategory) {
            hash += this.addressCategory.hashCode();
        }

        if (null != this.displayName) {
            hash += this.displayName.hashCode();
        }

        if (null != this.uri) {
            hash += this.uri.hashCode();
        }
        return hash;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        final ContentValues cv = toContentValues();

        cv.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<AnalyticsContactValue> CREATOR = new Parcelable.Creator<AnalyticsContactValue>() {
        @Override
        public AnalyticsContactValue createFromParcel(final Parcel in) {
            return new AnalyticsContactValue(in);
        }

        @Override
        public AnalyticsContactValue[] newArray(final int size) {
            return new AnalyticsContactValue[size];
        }
    };
}
