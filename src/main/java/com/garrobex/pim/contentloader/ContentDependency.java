/*
 * Links a base ContentQuery to a dependent ContentQuery together with two arrays of field names,
 * and carries that pairing across a Parcel. Equality and hashing compare the field arrays by
 * content. The Parcel constructor reads the four values in the same order writeToParcel writes
 * them, and it throws on any null.
 */
package com.garrobex.pim.contentloader;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Objects;

/**
 * Represents a relationship between two different {@link ContentQuery} objects and the fields that matter for that
 * relationship.
 */
public class ContentDependency implements Parcelable {
    protected final ContentQuery baseQuery;
    protected final ContentQuery dependentQuery;
    /**
     * The arrays are stored and returned as given, so a caller that edits an array it passed in or
     * got back also changes this dependency and its hash.
     */
    protected final String[] requiredFields;
    protected final String[] dependentFields;

    protected ContentDependency(ContentQuery baseQuery, ContentQuery dependentQuery, String[] requiredFields, String[] dependentFields) {
        this.baseQuery = baseQuery;
        this.dependentQuery = dependentQuery;
        this.requiredFields = requiredFields;
        this.dependentFields = dependentFields;
    }

    public String[] getDependentFields() {
        return dependentFields;
    }

    public ContentQuery getDependentQuery() {
        return dependentQuery;
    }

    public String[] getRequiredFields() {
        return requiredFields;
    }

    public ContentQuery getBaseQuery() {
        return baseQuery;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (!(o instanceof ContentDependency)) {
            result = false;
        } else if (o == this) {
            result = true;
        } else {
            ContentDependency other = (ContentDependency) o;
            // Arrays.equals compares element by element, whereas an array's own equals would only
            // match the same instance.
            result = baseQuery.equals(other.baseQuery) && dependentQuery.equals(other.dependentQuery) &&
                Arrays.equals(requiredFields, other.requiredFields) && Arrays.equals(dependentFields, other.dependentFields);
        }

        return result;
    }

    @Override
    public int hashCode() {
        // The array hashes are taken by content first, so that hashCode agrees with the
        // content-based equals above.
        return Objects.hash(baseQuery, dependentQuery, Arrays.hashCode(requiredFields), Arrays.hashCode(dependentFields));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format: base query, dependent query, required fields, then
        // dependent fields. The Parcel constructor must read them in exactly this order.
        dest.writeParcelable(baseQuery, 0);
        dest.writeParcelable(dependentQuery, 0);
        dest.writeStringArray(requiredFields);
        dest.writeStringArray(dependentFields);
    }

    protected ContentDependency(Parcel in) {
        // The ContentQuery class loader lets readParcelable locate ContentQuery's CREATOR for both
        // queries.
        final ClassLoader loader = ContentQuery.class.getClassLoader();
        final ContentQuery baseQuery = in.readParcelable(loader);

        if (baseQuery == null) {
            throw new IllegalArgumentException("ContentDependency: ctor: got a null depended ContentQuery from the Parcel");
        }

        this.baseQuery = baseQuery;

        final ContentQuery dependentQuery = in.readParcelable(loader);

        if (dependentQuery == null) {
            throw new IllegalArgumentException("ContentDependency: ctor: got a null depended ContentQuery from the Parcel");
        }

        this.dependentQuery = dependentQuery;

        // createStringArray returns null when a null array was written, which is why each array is
        // checked before it is assigned.
        final String[] requiredFields = in.createStringArray();

        if (requiredFields == null) {
            throw new IllegalArgumentException("ContentDependency: ctor: got null required fields from the Parcel");
        }

        this.requiredFields = requiredFields;

        final String[] dependentFields = in.createStringArray();

        if (dependentFields == null) {
            throw new IllegalArgumentException("ContentDependency: ctor: got null dependent fields from the Parcel");
        }

        this.dependentFields = dependentFields;
    }

    public static final Parcelable.Creator<ContentDependency> CREATOR = new Parcelable.Creator<ContentDependency>() {
        @Override
        public ContentDependency createFromParcel(Parcel in) {
            return new ContentDependency(in);
        }

        @Override
        public ContentDependency[] newArray(int size) {
            return new ContentDependency[size];
        }
    };
}
