/*
 * Records a set of field edits to a ContentEntity, each keyed by a ContentValuesKey and field name
 * pair and holding an old and new value pair. It flattens them into a Parcel and reads them back.
 * UpdateBuilder fills a Changes map through addChange, and build wraps that map. writeToParcel
 * writes a count, then for each change the key, the field name, a type tag from detectValueType
 * and the two values. The Parcel constructor reads the same sequence back.
 */
package com.garrobex.pim.contentloader;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * An edit operation on a {@link ContentEntity}.
 */
public class ContentEntityUpdate implements Parcelable {
    protected final Changes changes;

    protected ContentEntityUpdate(Changes changes) {
        this.changes = changes;
    }

    /**
     * Returns 0 for String, 1 for Long and 2 for Integer, checked in that order. One side may be
     * null, but a non-null side must match the other's type. Two nulls, or any other type, throw
     * IllegalArgumentException. For example, (null, "x") gives 0, (3L, null) gives 1 and (3L, 4)
     * throws.
     */
    protected int detectValueType(Object oldValue, Object newValue) {
        final int result;

        if (oldValue instanceof String) {
            // make sure the newValue is also a String but allow it to be null (in the case of setting to null or no value)
            if (newValue != null && !(newValue instanceof String)) {
                throw new IllegalArgumentException("ContentEntityUpdate.detectValueType: old and new values aren't the same type");
            }
            result = 0;
        } else if (newValue instanceof String) {
            // if the newValue is a String then the oldValue has to be null
            if (oldValue != null) {
                throw new IllegalArgumentException("ContentEntityUpdate.detectValueType: old and new values aren't the same type");
            }
            result = 0;
        } else if (oldValue instanceof Long) {
            if (newValue != null && !(newValue instanceof Long)) {
                throw new IllegalArgumentException("ContentEntityUpdate.detectValueType: old and new values aren't the same type");
            }
            result = 1;
        } else if (newValue instanceof Long) {
            // if the newValue is a Long then the oldValue has to be null
            if (oldValue != null) {
                throw new IllegalArgumentException("ContentEntityUpdate.detectValueType: old and new values aren't the same type");
            }
            result = 1;
        } else if (oldValue instanceof Integer) {
            if (newValue != null && !(newValue instanceof Integer)) {
                throw new IllegalArgumentException("ContentEntityUpdate.detectValueType: old and new values aren't the same type");
            }
            result = 2;
        } else if (newValue instanceof Integer) {
            // if the newValue is an Integer then the oldValue has to be null
            if (oldValue != null) {
                throw new IllegalArgumentException("ContentEntityUpdate.detectValueType: old and new values aren't the same type");
            }
            result = 2;
        } else {
            throw new IllegalArgumentException("ContentEntityUpdate.detectValueType: got an unknown type");
        }

        return result;
    }

    public Changes getChanges() {
        return changes;
    }

    @Override
    public boolean equals(Object e) {
        boolean result = false;

        if (!(e instanceof ContentEntityUpdate)) {
            result = false;
        } else if (e == this) {
            result = true;
        } else {
            // Equality rests on the Changes map alone, which compares the Pair keys and values
            // with equals.
            result = changes.equals(((ContentEntityUpdate) e).changes);
        }

        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hash(changes);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        // Each change prints as "[uri,field] old -> new", with no separator between changes, in
        // HashMap order.
        for (Map.Entry<Pair<ContentValuesKey, String>, Pair<Object, Object>> e : changes.entrySet()) {
            Pair<ContentValuesKey, String> keyFieldPair = e.getKey();
            Pair<Object, Object> valuePair = e.getValue();

            result.append('[').append(keyFieldPair.first.getKey().getUri()).append(',')
                    .append(keyFieldPair.second).append("] ").append(valuePair.first).append(" -> ").append(valuePair.second);
        }

        return result.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(changes.size());
        for (Map.Entry<Pair<ContentValuesKey, String>, Pair<Object, Object>> e : changes.entrySet()) {
            Pair<ContentValuesKey, String> keyFieldPair = e.getKey();

            dest.writeParcelable(keyFieldPair.first, 0);
            dest.writeString(keyFieldPair.second);

            Pair<Object, Object> valuePair = e.getValue();
            Object oldValue = valuePair.first;
            Object newValue = valuePair.second;
            // The tag chooses how the two values are written, and the Parcel constructor must read
            // them back under the same case.
            int changeType = detectValueType(oldValue, newValue);

            // A Long or Integer change with a null side keeps its null under tag 3.
            if (changeType != 0 && (oldValue == null || newValue == null)) {
                changeType = 3;
            }

            switch (changeType) {
                case 0:
                    dest.writeInt(0);
                    // writeString accepts null, so String changes with a null side can stay under
                    // tag 0.
                    dest.writeString((String)oldValue);
                    // we checked earlier that the newValue is either a String (or null)
                    dest.writeString((String)newValue);
                    break;
                case 1:
                    dest.writeInt(1);
                    dest.writeLong((Long)oldValue);
                    dest.writeLong((Long)newValue);
                    break;
                case 2:
                    dest.writeInt(2);
                    dest.writeInt((Integer)oldValue);
                    dest.writeInt((Integer)newValue);
                    break;
                case 3:
                    dest.writeInt(3);
                    dest.writeValue(oldValue);
                    dest.writeValue(newValue);
                    break;
                default:
                    throw new IllegalArgumentException("ContentEntityUpdate.writeToParcel: Got an unrecognized change");
            }
        }
    }

    /**
     * A named HashMap type for the change map, with no behavior beyond the two HashMap
     * constructors.
     */
    public static class Changes extends HashMap<Pair<ContentValuesKey, String>, Pair<Object, Object>> {
        public Changes() {
            super();
        }

        public Changes(int size) {
            super(size);
        }
    }

    public static class UpdateBuilder extends AbstractUpdateBuilder<UpdateBuilder, ContentEntityUpdate> {
        @Override
        protected UpdateBuilder self() {
            return this;
        }

        public ContentEntityUpdate build() {
            return new ContentEntityUpdate(changes);
        }
    }

    public abstract static class AbstractUpdateBuilder<B extends AbstractUpdateBuilder, U extends ContentEntityUpdate> {
        /**
         * build passes this same map without copying it, so further addChange calls on the builder
         * also change an update that was already built.
         */
        protected final Changes changes = new Changes();

        public B addChange(ContentValuesKey key, String fieldName, Object oldValue, Object newValue) {
            // A repeated key and field pair replaces the earlier entry, keeping only the last old
            // and new values.
            changes.put(Pair.create(key, fieldName), Pair.create(oldValue, newValue));

            return self();
        }

        protected abstract B self();
    }

    protected ContentEntityUpdate(Parcel in) {
        final int numChanges = in.readInt();

        changes = new Changes(numChanges);

        final ClassLoader keyLoader = ContentValuesKey.class.getClassLoader();

        for (int i = 0; i < numChanges; i++) {
            ContentValuesKey contentValuesKey = in.readParcelable(keyLoader);
            String fieldName = in.readString();
            Object oldValue;
            Object newValue;

            // Tags 1 and 2 read primitives that are autoboxed and never come back null, so nulls
            // return only through tags 0 and 3.
            int changeType = in.readInt();
            switch (changeType) {
                case 0:
                    oldValue = in.readString();
                    newValue = in.readString();
                    break;
                case 1:
                    oldValue = in.readLong();
                    newValue = in.readLong();
                    break;
                case 2:
                    oldValue = in.readInt();
                    newValue = in.readInt();
                    break;
                case 3:
                    oldValue = in.readValue(null);
                    newValue = in.readValue(null);
                    break;
                default:
                    throw new IllegalArgumentException("ContentEntityUpdate.ctor: Got an unrecognized change");
            }

            // Entries are rebuilt as the same key pairs and value pairs that writeToParcel
            // flattened.
            changes.put(Pair.create(contentValuesKey, fieldName), Pair.create(oldValue, newValue));
        }
    }

    public static final Parcelable.Creator<ContentEntityUpdate> CREATOR = new Parcelable.Creator<ContentEntityUpdate>() {
        @Override
        public ContentEntityUpdate createFromParcel(Parcel in) {
            return new ContentEntityUpdate(in);
        }

        @Override
        public ContentEntityUpdate[] newArray(int size) {
            return new ContentEntityUpdate[size];
        }
    };
}
