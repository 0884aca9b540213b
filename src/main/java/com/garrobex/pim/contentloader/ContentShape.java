/*
 * Describes a set of content queries, the dependencies that link fields of one query to fields of
 * another, and a timestamp, and carries all three across a Parcel. The nested Builder starts from
 * a main query and adds dependent queries one at a time. Each query's URI is registered in a
 * UriMatcher under a code equal to its final position in the queries list, so a dependency can
 * only name a query added earlier. build() puts the main query first and hands off to the
 * subclass's buildShape(). The protected hooks return default answers unless a subclass overrides
 * them.
 */
package com.garrobex.pim.contentloader;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ContentShape implements Parcelable {
    /**
     * When built through Builder, position 0 holds the main query and position n holds the n-th
     * dependent query added.
     */
    protected final List<ContentQuery> queries;
    protected final List<ContentDependency> dependencies;
    protected final long timestamp;

    protected ContentShape(final List<ContentQuery> queries, final List<ContentDependency> dependencies, final long timestamp) {
        this.queries = queries;
        this.dependencies = dependencies;
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public List<ContentDependency> getDependencies() {
        return this.dependencies;
    }

    public List<ContentQuery> getQueries() {
        return this.queries;
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof ContentShape)) {
            return false;
        } else if (other == this) {
            return true;
        } else {
            final ContentShape otherShape = (ContentShape) other;
            // List equality is order-sensitive, so shapes with the same queries in a different
            // order are unequal; hashCode hashes the same three fields to stay consistent with
            // this.
            return (this.queries.equals(otherShape.queries))
                    && (this.dependencies.equals(otherShape.dependencies))
                    && (this.timestamp == otherShape.timestamp);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.queries, this.dependencies, this.timestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes happen in the same order the Parcel constructor reads them (queries,
        // dependencies, timestamp); changing one side alone misreads the stream. An empty list
        // writes a zero-length array.
        final ContentQuery[] queryArray = new ContentQuery[this.queries.size()];
        parcel.writeTypedArray(this.queries.toArray(queryArray), 0);

        final ContentDependency[] dependencyArray = new ContentDependency[this.dependencies.size()];
        parcel.writeTypedArray(this.dependencies.toArray(dependencyArray), 0);

        parcel.writeLong(this.timestamp);
    }

    public static final Creator<ContentShape> CREATOR = new Creator<ContentShape>() {
        @Override
        public ContentShape createFromParcel(Parcel parcel) {
            return new ContentShape(parcel);
        }

        @Override
        public ContentShape[] newArray(int size) {
            return new ContentShape[size];
        }
    };

    protected ContentShape(Parcel parcel) {
        // Arrays.asList wraps the array in a fixed-size list, so add or remove on a shape read
        // from a Parcel throws UnsupportedOperationException.
        this.queries = Arrays.asList(parcel.createTypedArray(ContentQuery.CREATOR));
        this.dependencies = Arrays.asList(parcel.createTypedArray(ContentDependency.CREATOR));
        this.timestamp = parcel.readLong();
    }

    /**
     * Subclasses may override this to decide whether a change requires a refresh.
     *
     * @param query     a {@link ContentKey} identifying the row queried
     * @param oldValues the ContentValues before the change
     * @param newValues the ContentValues after the change
     * @return true if the content needs to be refreshed
     */
    protected boolean shouldRefresh(final ContentKey query, final ContentValues oldValues, final ContentValues newValues) {
        // The default never asks for a refresh, whatever the old and new values are.
        return false;
    }

    /**
     * @param dependency a dependency object identifying a pair of queries
     * @return true if the dependent row needs to be updated
     */
    protected boolean shouldUpdateDependency(final ContentDependency dependency, final ContentValues dependencyValues, final Map<ContentValuesKey, ContentValues> values) {
        return false;
    }

    /**
     * @param dependency a dependency object identifying a pair of queries
     * @return true if the row required by this dependency is missing
     */
    protected boolean isDependencyMissing(final ContentDependency dependency, final String missingField, final String requiredField) {
        // By default only a null required field counts as missing; missingField is not consulted.
        return requiredField == null;
    }

    public abstract static class Builder<B extends Builder> {
        protected final List<ContentQuery> queries = new ArrayList<>();
        protected final List<ContentDependency> dependencies = new ArrayList<>();
        protected final ContentQuery.QueryBuilder queryBuilder;
        protected final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        /**
         * Next code to hand out. The main query takes 0 in the constructor, so before build() a
         * dependent query with code c sits at index c - 1 of queries.
         */
        protected int nextCode;
        protected long timestamp = -1L;

        public Builder(final ContentKey queryKey, final String[] projection) {
            this.queryBuilder = new ContentQuery.QueryBuilder(queryKey, projection);
            final Uri queryKeyUri = queryKey.getUri();
            // Only queryKey's URI is registered for the main query, so a URI set later through
            // withUri does not match it and dependencies on the main query must name queryKey.
            this.uriMatcher.addURI(queryKeyUri.getAuthority(), queryKeyUri.getPath(), nextCode++);
        }

        public ContentShape build() {
            // Inserting at index 0 shifts each dependent query up by one, so its index now equals
            // its matcher code: two dependents with codes 1 and 2 move from indices 0 and 1 to
            // indices 1 and 2.
            this.queries.add(0, queryBuilder.build());
            return buildShape();
        }

        protected abstract B self();

        protected abstract ContentShape buildShape();

        /**
         * Finds the query already added for the given key and checks that its projection contains the required fields.
         */
        protected ContentQuery resolveDependentQuery(final ContentQuery mainQuery, final ContentKey dependentQueryKey, final String[] requiredFields, final int dependencyIndex) {
            // NO_MATCH means the query has not been added yet. The query being added is registered
            // only after its dependencies resolve, so it cannot depend on itself.
            final int dependentQueryCode = this.uriMatcher.match(dependentQueryKey.getUri());
            if (dependentQueryCode == UriMatcher.NO_MATCH) {
                throw new IllegalArgumentException("ContentShape.Builder.withDependentQuery: required query #" + dependencyIndex + " has not yet been added to the Builder");
            }

            // Code 0 maps to the main query passed in, because that query is not in queries until
            // build(); for example, code 2 is the second dependent query, at queries.get(1).
            final ContentQuery requiredQuery = (dependentQueryCode == 0)? mainQuery : this.queries.get(dependentQueryCode - 1);
            // Every required field must appear in the required query's projection; extra
            // projection columns are allowed.
            if (!Arrays.asList(requiredQuery.getProjection()).containsAll(Arrays.asList(requiredFields))) {
                throw new IllegalArgumentException("ContentShape.Builder.withDependentQuery: required query #" + dependencyIndex + "'s projection doesn't contain the required fields");
            }

            return requiredQuery;
        }

        public B withDependentQuery(final ContentKey queryKey, final String[] projection, final String selection, final String[] selectionArgs, final List<ContentKey> requiredQueryKeys, final List<String[]> requiredFields, final List<String[]> dependentFields) {
            // Each dependent-field group must be a subset of the new projection, and the three
            // per-dependency lists must be the same length; both checks throw before the Builder
            // is changed.
            final List<String> projectionList = Arrays.asList(projection);
            for (final String[] fields : dependentFields) {
                if (!projectionList.containsAll(Arrays.asList(fields))) {
                    throw new IllegalArgumentException("ContentShape.Builder.withDependentQuery: the new query projection doesn't contain all dependent fields");
                }
            }

            final int dependencyLength = requiredQueryKeys.size();
            if ((dependencyLength != requiredFields.size()) || (dependencyLength != dependentFields.size())) {
                throw new IllegalArgumentException("ContentShape.Builder.withDependentQuery: the required ContentKeys list, required fields list and dependent fields lists must share the same size");
            }

            // create the new query
            final ContentQuery.QueryBuilder queryBuilder = new ContentQuery.QueryBuilder(queryKey, projection);
            // A selection is applied only when both it and its arguments are non-null; either one
            // alone is ignored.
            if ((selection != null) && (selectionArgs != null)) {
                queryBuilder.withSelection(selection, selectionArgs);
            }

            // Built here because the main query is not in queries yet and resolveDependentQuery
            // needs it for code 0.
            final ContentQuery mainQuery = this.queryBuilder.build();
            final ContentQuery dependentQuery = queryBuilder.build();

            // Adds one dependency per required key, with i used in the error messages. If key i
            // fails to resolve, the dependencies for indices before i stay in place and the new
            // query is never added.
            for (int i = 0; i < dependencyLength; i++) {
                final ContentQuery requiredQuery = resolveDependentQuery(mainQuery, requiredQueryKeys.get(i), requiredFields.get(i), i);
                this.dependencies.add(new ContentDependency(requiredQuery, dependentQuery, requiredFields.get(i), dependentFields.get(i)));
            }

            // add the query to the list
            final Uri dependentQueryUri = dependentQuery.getUri();
            this.queries.add(dependentQuery);
            // Registering after the append gives this query the code equal to its index in queries
            // plus one.
            this.uriMatcher.addURI(dependentQueryUri.getAuthority(), dependentQueryUri.getPath(), nextCode++);

            return self();
        }

        public B withDependentQueryOnly(final ContentKey queryKey, final String[] projection, final List<ContentKey> requiredQueryKeys, final List<String[]> requiredFields, final List<String[]> dependentFields) {
            return withDependentQuery(queryKey, projection, null, null, requiredQueryKeys, requiredFields, dependentFields);
        }

        public B withUri(final Uri value) {
            // These setters change only the main query's builder; dependent queries keep the
            // values they were given.
            this.queryBuilder.withUri(value);
            return self();
        }

        public B withSelection(final String selection, final String[] selectionArgs) {
            this.queryBuilder.withSelection(selection, selectionArgs);
            return self();
        }

        public B withSortOrder(final String value) {
            this.queryBuilder.withSortOrder(value);
            return self();
        }
    }
}
