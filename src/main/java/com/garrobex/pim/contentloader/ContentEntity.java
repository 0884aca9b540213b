/*
 * Holds one item's field values as several ContentValues maps keyed by ContentValuesKey, one of
 * which is the base, and turns local edits into provider writes. Setters change the in-memory
 * values at once and push a single-change ContentEntityUpdate onto pendingUpdates. save then walks
 * that stack and builds update operations. When the entity's profile is the current one, it
 * applies them as one ContentResolver batch per Uri; otherwise it sends each one through
 * ProfileManager. AbstractEntityBuilder subclasses assemble the values map before construction,
 * and the Parcel form carries the values but not the pending edits.
 */
package com.garrobex.pim.contentloader;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Pair;

import com.garrobex.profile.ProfileManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;

/**
 * A ContentEntity is made up of a set of {@link ContentValues}, one of which is the 'base' ContentValues. The others are
 * extended values, which may come from other ContentProviders. Edits are kept as pending updates until the entity is saved.
 */
public class ContentEntity implements Parcelable {
    /**
     * getProfileId requires this key's row id to equal the profile id stored in the base values.
     */
    protected final ContentValuesKey baseKey;
    /**
     * All of the entity's ContentValues, the base included; getContentValues throws for any key
     * that is not in this map.
     */
    protected final Map<ContentValuesKey, ContentValues> valuesByKey;
    /**
     * Each setter call pushes one update. save applies the stack oldest first and clears it once written.
     */
    protected final Stack<ContentEntityUpdate> pendingUpdates = new Stack<>();

    /**
     * Copy constructor
     * @param clone the {@link ContentEntity} to clone
     */
    public ContentEntity(ContentEntity clone) {
        // Each ContentValues is copied so that edits on the clone don't reach the original, while
        // the key objects are shared. pendingUpdates is not copied, so the clone starts with no
        // unsaved edits.
        baseKey = clone.baseKey;
        valuesByKey = new HashMap<>();
        for (Map.Entry<ContentValuesKey, ContentValues> e : clone.valuesByKey.entrySet()) {
            valuesByKey.put(e.getKey(), new ContentValues(e.getValue()));
        }
    }

    public boolean isTrue(ContentValuesKey valuesKey, String fieldName) {
        Integer value = getInteger(valuesKey, fieldName);

        // A missing field or a null value reads as false, and any non-zero integer reads as true,
        // so both 1 and -1 give true.
        return (value != null && value.intValue() != 0);
    }

    public Integer getInteger(ContentValuesKey valuesKey, String fieldName) {
        // An unknown valuesKey throws IllegalArgumentException through getContentValues, while a
        // missing field in known values gives null.
        return getContentValues(valuesKey).getAsInteger(fieldName);
    }

    public Long getLong(ContentValuesKey valuesKey, String fieldName) {
        return getContentValues(valuesKey).getAsLong(fieldName);
    }

    public String getString(ContentValuesKey valuesKey, String fieldName) {
        return getContentValues(valuesKey).getAsString(fieldName);
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (!(o instanceof ContentEntity)) {
            result = false;
        } else if (o == this) {
            result = true;
        } else {
            ContentEntity other = (ContentEntity) o;

            // Pending updates take part in equality, so two entities with the same values but
            // different unsaved edits are not equal; hashCode uses the same three fields.
            result = pendingUpdates.equals(other.pendingUpdates) && baseKey.equals(other.baseKey) && valuesByKey.equals(other.valuesByKey);
        }

        return result;
    }

    protected ContentValues getContentValues(ContentValuesKey valuesKey) {
        ContentValues result = valuesByKey.get(valuesKey);

        if (result == null) {
            throw new IllegalArgumentException("ContentEntity.getContentValues: the requested ContentValues were not found");
        }

        return result;
    }

    protected List<ContentValues> getValuesByContentKey(ContentKey targetKey) {
        List<ContentValues> result = new ArrayList<>();

        // Keeps every values map whose ContentValuesKey refers to targetKey, so several rows from
        // one provider can match; an empty list means none did.
        for (Map.Entry<ContentValuesKey, ContentValues> e : valuesByKey.entrySet()) {
            if (e.getKey().getKey().equals(targetKey)) {
                result.add(e.getValue());
            }
        }

        return result;
    }

    public ContentValuesKey getBaseKey() {
        return baseKey;
    }

    @Override
    public int hashCode() {
        return Objects.hash(pendingUpdates, baseKey, valuesByKey);
    }

    public long getProfileId() {
        Long profileIdLong = getContentValues(baseKey).getAsLong("com.garrobex.extras.profile.id");

        // The profile id in the base values must equal the base key's row id. Otherwise this
        // throws IllegalStateException, which also stops save, because save calls this first.
        if (profileIdLong != baseKey.getRowId()) {
            throw new IllegalStateException("ContentEntity.getProfileId: the profileId in the base ContentValues and ContentValuesKey don't match");
        }

        return profileIdLong.longValue();
    }

    /**
     * Overriding this separately from isReadOnlyField lets a subclass skip more fields at save
     * time without making the setters reject them.
     */
    protected boolean isSkippedField(ContentKey key, String fieldName) {
        return isReadOnlyField(key, fieldName);
    }

    protected boolean isReadOnlyField(ContentKey key, String fieldName) {
        // The key's id field is used by buildOperations to select the row, and the profile id
        // field is checked by getProfileId.
        return (fieldName.equals(key.getIdField()) || fieldName.equals("com.garrobex.extras.profile.id"));
    }

    public void save(Context context) {
        // This flag decides, in buildOperations, whether writes are collected into batches or sent
        // one by one through ProfileManager.
        final boolean isCurrentProfile = getProfileId() == ProfileManager.getCurrentProfile(context).serialNumber;
        // for the current profile, collect ops so they can be applied in a batch
        final Map<Uri, ArrayList<ContentProviderOperation>> ops = new HashMap<>();

        // walk the edit buckets oldest first and build the ops for their changed values
        for (ContentEntityUpdate nextUpdate : pendingUpdates) {
            // Updates stay on the stack until every batch is applied, so if applying fails below,
            // they remain for a retry.
            buildOperations(context, nextUpdate, ops, isCurrentProfile);
        }

        // apply the ops if we got them
        final ContentResolver resolver = context.getContentResolver();

        // One batch is applied per Uri. The order of batches across Uris follows HashMap iteration
        // and isn't fixed. If an earlier batch succeeded and a later one throws, the earlier
        // writes stay applied.
        for (Map.Entry<Uri, ArrayList<ContentProviderOperation>> opsByUri : ops.entrySet()) {
            final ArrayList<ContentProviderOperation> eOps = opsByUri.getValue();
            // A Uri without an authority part yields null here, and applyBatch needs an authority
            // to reach the provider.
            final String authority = Uri.parse(opsByUri.getKey().toString()).getAuthority();

            if (authority == null) {
                throw new IllegalStateException("ContentEntity.save: Can't get the authority for a write to this ContentEntity");
            }

            try {
                resolver.applyBatch(authority, eOps);
            } catch (OperationApplicationException | RemoteException e) {
                throw new IllegalArgumentException("ContentEntity.save: Problem applying batch write", e);
            }
        }

        // Reached only when every batch was applied without an exception.
        pendingUpdates.clear();
    }

    protected void buildOperations(Context context, ContentEntityUpdate update,
            Map<Uri, ArrayList<ContentProviderOperation>> ops, boolean isCurrentProfile) {
        // get the collection of individual field changes
        ContentEntityUpdate.Changes editChanges = update.getChanges();

        // for each change build a selection style update operation for the provider
        for (Map.Entry<Pair<ContentValuesKey, String>, Pair<Object, Object>> change : editChanges.entrySet()) {
            Pair<ContentValuesKey, String> valuesKeyByFieldName = change.getKey();
            ContentValuesKey valuesKey = valuesKeyByFieldName.first;
            ContentKey key = valuesKey.getKey();
            Uri uri = key.getUri();
            String fieldName = valuesKeyByFieldName.second;
            Pair<Object, Object> oldValueNewValue = change.getValue();

            if (!isSkippedField(key, fieldName)) {
                // The row is selected by the key's id field equal to the ContentValuesKey's value;
                // for example, id field "_id" and value 42 give "_id=?" with the argument "42".
                String selection = key.getIdField() + "=?";
                String[] selectionArgs = new String[] { String.valueOf(valuesKey.getValue()) };
                Object newValue = oldValueNewValue.second;

                if (isCurrentProfile) {
                    // Operations are grouped per target Uri. Edits to the same field stay in push
                    // order, so the latest value is written last within the batch.
                    ArrayList<ContentProviderOperation> eOps = ops.get(uri);
                    if (eOps == null) {
                        eOps = new ArrayList<>();
                        ops.put(uri, eOps);
                    }
                    eOps.add(ContentProviderOperation.newUpdate(uri)
                            .withSelection(selection, selectionArgs)
                            .withValue(fieldName, newValue)
                            .build());
                } else {
                    // we have to update using the service api for profiles we're not currently in
                    ContentValues values = new ContentValues(1);

                    // The value is sent in its String form, so an Integer 1 goes over as "1". This
                    // call runs immediately, before save applies any batch.
                    values.put(fieldName, String.valueOf(newValue));
                    ProfileManager.update(context, getProfileId(), uri, values, selection, selectionArgs);
                }
            }
        }
    }

    public void setBooleanValue(ContentValuesKey dataKey, String fieldName, boolean newValue) {
        // true is stored as 1 and false as 0, which is how isTrue reads it back.
        setIntegerValue(dataKey, fieldName, newValue ? 1 : 0);
    }

    public void setIntegerValue(ContentValuesKey dataKey, String fieldName, int newValue) {
        // The read-only check comes first, so a rejected write neither changes the values nor
        // pushes an update.
        if (isReadOnlyField(dataKey.getKey(), fieldName)) {
            throw new IllegalArgumentException("ContentEntity.setIntegerValue: trying to write to a read-only field");
        }

        ContentValues contentValues = getContentValues(dataKey);
        // The previous value, or null when the field was absent, becomes the change's old value.
        Integer oldValue = contentValues.getAsInteger(fieldName);

        contentValues.put(fieldName, newValue);

        // Each call pushes its own single-change update, so setting one field twice yields two
        // updates and two writes on save.
        pendingUpdates.push(new ContentEntityUpdate.UpdateBuilder()
                .addChange(dataKey, fieldName, oldValue, newValue)
                .build());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: base key, entry count, then key and values
        // pairs. pendingUpdates isn't written, so an unmarshalled entity has no unsaved edits.
        dest.writeParcelable(baseKey, 0);
        dest.writeInt(valuesByKey.size());
        for (Map.Entry<ContentValuesKey, ContentValues> e : valuesByKey.entrySet()) {
            dest.writeParcelable(e.getKey(), 0);
            dest.writeParcelable(e.getValue(), 0);
        }
    }

    protected ContentEntity(ContentValuesKey baseKey, Map<ContentValuesKey, ContentValues> valuesByKey) {
        this.baseKey = baseKey;
        // The map is kept as given, without copying.
        this.valuesByKey = valuesByKey;
    }

    protected ContentEntity(Parcel in) {
        ClassLoader loader = ContentValuesKey.class.getClassLoader();
        ContentValuesKey baseKey = in.readParcelable(loader);

        if (baseKey == null) {
            throw new IllegalArgumentException("ContentEntity.ctor: couldn't read the base ContentValuesKey from the Parcel");
        }

        this.baseKey = baseKey;
        loader = ContentValues.class.getClassLoader();

        int numberOfKeys = in.readInt();

        valuesByKey = new HashMap<>(numberOfKeys);
        for (int i = 0; i < numberOfKeys; i++) {
            // A null key or null values throws, naming the index of the entry that failed.
            ContentValuesKey key = in.readParcelable(ContentValuesKey.class.getClassLoader());

            if (key == null) {
                throw new IllegalArgumentException("ContentEntity.ctor: couldn't read ContentValuesKey " + i + " from the Parcel");
            }

            ContentValues values = in.readParcelable(loader);

            if (values == null) {
                throw new IllegalArgumentException("ContentEntity.ctor: couldn't read ContentValues " + i + " from the Parcel");
            }

            valuesByKey.put(key, values);
        }
    }

    public static final Parcelable.Creator<ContentEntity> CREATOR = new Parcelable.Creator<ContentEntity>() {
        @Override
        public ContentEntity createFromParcel(Parcel in) {
            return new ContentEntity(in);
        }

        @Override
        public ContentEntity[] newArray(int size) {
            return new ContentEntity[size];
        }
    };

    /**
     * Collects the base values and any extended values for a subclass's build to turn into an
     * entity. B is the concrete builder type, returned by self so that chained calls keep that
     * type.
     */
    public abstract static class AbstractEntityBuilder<B extends AbstractEntityBuilder, E extends ContentEntity> {
        protected final Context context;
        protected final ContentValuesKey baseKey;
        protected final Map<ContentValuesKey, ContentValues> values = new HashMap<>();

        public AbstractEntityBuilder(Context context, ContentValuesKey baseKey, ContentValues baseValues) {
            this.context = context;
            this.baseKey = baseKey;
            values.put(baseKey, baseValues);
        }

        public ContentValues getBaseContentValues() {
            ContentValues result = values.get(baseKey);

            if (result == null) {
                throw new IllegalStateException("ContentEntity.Builder.getBaseContentValues: missing base ContentValues");
            }

            return result;
        }

        public ContentValues getContentValues(ContentValuesKey valuesKey) {
            // Unlike the entity's lookup, this returns null for an unknown key instead of
            // throwing.
            return values.get(valuesKey);
        }

        public List<ContentValues> getValuesByContentKey(ContentKey targetKey) {
            List<ContentValues> result = new ArrayList<>();

            for (Map.Entry<ContentValuesKey, ContentValues> e : values.entrySet()) {
                if (e.getKey().getKey().equals(targetKey)) {
                    result.add(e.getValue());
                }
            }

            return result;
        }

        public B withExtendedValues(ContentValuesKey contentValuesKey, ContentValues contentValues) {
            // The base entry is set only in the constructor; refusing its key here keeps it from
            // being replaced.
            if (contentValuesKey.equals(baseKey)) {
                throw new IllegalArgumentException("ContentEntity.Builder.withExtendedValues: Cannot overwrite the base ContentValues");
            }

            // A key that is already present is replaced, so the last values given for it win.
            values.put(contentValuesKey, contentValues);
            return self();
        }

        protected abstract B self();

        public abstract E build();
    }
}
