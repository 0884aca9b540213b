/*
 * Identifies a provider's items by a content Uri plus the name of the column holding each row's
 * id, and carries that pair across a Parcel. Equality and hashing use both values, so the same Uri
 * with a different id column is a different key.
 */
package com.garrobex.pim.contentloader;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * Identifies an external item for loading by a Uri and the name of its id field.
 */
public class ContentKey implements Parcelable {
    protected final Uri uri;
    protected final String idField;

    public ContentKey(Uri uri, String idField) {
        this.uri = uri;
        this.idField = idField;
    }

    public String getIdField() {
        return idField;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (!(o instanceof ContentKey)) {
            result = false;
        } else if (o == this) {
            result = true;
        } else {
            ContentKey other = (ContentKey) o;

            // equals is called on uri and idField directly, so a key used in comparisons needs
            // both to be non-null.
            result = uri.equals(other.uri) && idField.equals(other.idField);
        }

        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, idField);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads the Uri and then the id field in this order, and it throws
        // if either comes back null.
        dest.writeParcelable(uri, 0);
        dest.writeString(idField);
    }

    protected ContentKey(Parcel in) {
        Uri uri = in.readParcelable(Uri.class.getClassLoader());

        if (uri == null) {
            throw new IllegalArgumentException("ContentKey.ctor: couldn't read Uri from Parcel");
        }
        this.uri = uri;
        String idField = in.readString();

        if (idField == null) {
            throw new IllegalArgumentException("ContentKey.ctor: couldn't read id field from Parcel");
        }
        this.idField = idField;
    }

    public static final Parcelable.Creator<ContentKey> CREATOR = new Parcelable.Creator<ContentKey>() {
        @Override
        public ContentKey createFromParcel(Parcel in) {
            return new ContentKey(in);
        }

        @Override
        public ContentKey[] newArray(int size) {
            return new ContentKey[size];
        }
    };
}
