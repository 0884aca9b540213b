/*
 * Describes one provider query: a ContentKey, an optional Uri that replaces the key's, a
 * projection, a selection with arguments, and a sort order. QueryBuilder gathers the optional
 * parts, and its build calls the constructor, which requires the projection to contain the key's
 * id field. Queries compare by content, including array contents, and travel through a Parcel in
 * the order writeToParcel uses.
 */
package com.garrobex.pim.contentloader;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Objects;

/**
 * Parameterized query used to load a ContentEntity.
 */
public class ContentQuery implements Parcelable {
    protected final ContentKey key;
    /**
     * Optional; when null, getUri returns the key's Uri instead.
     */
    protected final Uri uri;
    protected final String[] projection;
    protected final String selection;
    protected final String[] selectionArgs;
    protected final String sortOrder;

    protected ContentQuery(ContentKey key, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Throws when the key's id field is not among the projected columns; for example, id field
        // "_id" with projection {"title"} is rejected.
        if (!Arrays.asList(projection).contains(key.getIdField())) {
            throw new IllegalArgumentException("ContentQuery.ctor: the projection doesn't contain the id field");
        }
        this.key = key;
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    public ContentKey getKey() {
        return key;
    }

    public String[] getProjection() {
        return projection;
    }

    public String getSelection() {
        return selection;
    }

    public String[] getSelectionArgs() {
        return selectionArgs;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (!(o instanceof ContentQuery)) {
            result = false;
        } else if (o == this) {
            result = true;
        } else {
            ContentQuery other = (ContentQuery) o;
            Uri thisUri = uri;
            Uri thatUri = other.uri;

            // The uri test treats two nulls as equal and null against non-null as unequal, as
            // TextUtils.equals does for the strings. The stored uri is compared, so a null uri and
            // an explicit uri equal to the key's differ even though getUri returns the same value
            // for both.
            result = key.equals(other.key) &&
                    (((thisUri != null) && thisUri.equals(thatUri)) || ((this.uri == null) && (thatUri == null))) &&
                    Arrays.equals(projection, other.projection) &&
                    TextUtils.equals(selection, other.selection) &&
                    Arrays.equals(selectionArgs, other.selectionArgs) &&
                    TextUtils.equals(sortOrder, other.sortOrder);
        }

        return result;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public Uri getUri() {
        return (this.uri == null) ? key.getUri() : uri;
    }

    @Override
    public int hashCode() {
        // Objects.hash tolerates the nullable uri, selection and sort order, and the array hashes
        // follow the content-based Arrays.equals used in equals.
        return Objects.hash(key, uri, Arrays.hashCode(projection), selection, Arrays.hashCode(selectionArgs), sortOrder);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads the key, uri, projection, selection, selection arguments
        // and sort order in this same order.
        dest.writeParcelable(key, 0);
        dest.writeParcelable(uri, 0);
        dest.writeStringArray(projection);
        dest.writeString(selection);
        dest.writeStringArray(selectionArgs);
        dest.writeString(sortOrder);
    }

    protected ContentQuery(Parcel in) {
        ContentKey contentKey = in.readParcelable(ContentKey.class.getClassLoader());

        if (contentKey == null) {
            throw new IllegalArgumentException("ContentQuery: ctor: got a null ContentKey from the Parcel");
        }

        key = contentKey;
        // uri, selection, selectionArgs and sortOrder are accepted even when null; only the key
        // and projection are required here.
        uri = in.readParcelable(Uri.class.getClassLoader());

        final String[] projection = in.createStringArray();

        if (projection == null) {
            throw new IllegalArgumentException("ContentQuery: ctor: got a null projection from the Parcel");
        }

        this.projection = projection;
        selection = in.readString();
        selectionArgs = in.createStringArray();
        sortOrder = in.readString();
    }

    public static final Parcelable.Creator<ContentQuery> CREATOR = new Parcelable.Creator<ContentQuery>() {
        @Override
        public ContentQuery createFromParcel(Parcel in) {
            return new ContentQuery(in);
        }

        @Override
        public ContentQuery[] newArray(int size) {
            return new ContentQuery[size];
        }
    };

    /**
     * The key and projection are fixed at construction, and the with-methods set the optional
     * parts and return this for chaining; a value set twice keeps the last one.
     */
    public static class QueryBuilder {
        protected final ContentKey key;
        protected final String[] projection;
        protected Uri uri;
        protected String selection;
        protected String[] selectionArgs;
        protected String sortOrder;

        public QueryBuilder(ContentKey key, String[] projection) {
            this.key = key;
            this.projection = projection;
        }

        public ContentQuery build() {
            return new ContentQuery(key, uri, projection, selection, selectionArgs, sortOrder);
        }

        /**
         * Passing null leaves the query using the key's Uri.
         */
        public QueryBuilder withUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        /**
         * The selection and its arguments are set together, so a later call replaces both.
         */
        public QueryBuilder withSelection(String selection, String[] selectionArgs) {
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            return this;
        }

        public QueryBuilder withSortOrder(String sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }
    }
}
