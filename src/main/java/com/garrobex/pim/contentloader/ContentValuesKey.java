package com.garrobex.pim.contentloader;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * Immutable.
 */
public class ContentValuesKey implements Parcelable {
    /**
     * Equality and hash code cover key, rowId and value together.
     */
    protected final ContentKey key;
    protected final long rowId;
    protected final long value;

    /**
     * @param key       a {@link ContentKey} naming the field whose value is extracted
     * @param values    the {@link ContentValues} whose key we want to extract
     * @param rowId     the row ID corresponding to the key
     */
    public ContentValuesKey(final ContentKey key, final ContentValues values, final long rowId) {
        // ContentValues.getAsLong returns null when the field is absent or can't be converted.
        // Unboxing that null into the long parameter throws NullPointerException.
        this(key, rowId, values.getAsLong(key.getIdField()));
    }

    /**
     * @param key   a {@link ContentKey} naming the key field
     * @param rowId the row ID corresponding to the key
     * @param value this key's value
     */
    public ContentValuesKey(final ContentKey key, final long rowId, final long value) {
        this.key = key;
        this.rowId = rowId;
        this.value = value;
    }

    public ContentKey getKey() {
        return this.key;
    }

    public long getValue() {
        return this.value;
    }

    public long getRowId() {
        return this.rowId;
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof ContentValuesKey)) {
            return false;
        } else if (other == this) {
            return true;
        } else {
            final ContentValuesKey otherKey = (ContentValuesKey) other;
            return this.key.equals(otherKey.key)
                    && (this.rowId == otherKey.rowId)
                    && (this.value == otherKey.value);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.key, this.rowId, this.value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Write order is key, rowId, value, which matches the Parcel constructor.
        parcel.writeParcelable(this.key, 0);
        parcel.writeLong(this.rowId);
        parcel.writeLong(this.value);
    }

    public static final Creator<ContentValuesKey> CREATOR = new Creator<ContentValuesKey>() {
        @Override
        public ContentValuesKey createFromParcel(Parcel parcel) {
            return new ContentValuesKey(parcel);
        }

        @Override
        public ContentValuesKey[] newArray(int size) {
            return new ContentValuesKey[size];
        }
    };

    protected ContentValuesKey(Parcel parcel) {
        // ContentKey's own class loader is needed to recreate the parcelable.
        final ContentKey key = parcel.readParcelable(ContentKey.class.getClassLoader());
        // A null key is rejected because equals dereferences it.
        if (key == null) {
            throw new IllegalArgumentException("ContentValuesKey.ctor: couldn't read ContentKey from Parcel");
        } else {
            this.key = key;
        }
        this.rowId = parcel.readLong();
        this.value = parcel.readLong();
    }
}
