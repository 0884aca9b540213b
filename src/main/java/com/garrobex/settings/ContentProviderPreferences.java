/*
 * Serves SharedPreferences reads and writes for one application and preference ID from the
 * settings content provider. Each key travels as the fragment of a base URI, and each typed getter
 * asks for a column named after its type, so a key must be written and read with the same type.
 * Typed reads go through queryValue with a small CursorReader that pulls the column in the right
 * type, while string sets gather every returned row. Edits reach the provider at once inside each
 * put or remove call.
 */
package com.garrobex.settings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.garrobex.common.logging.Logger;
import com.garrobex.provider.SettingsProviderContract;
import com.garrobex.provider.SettingsUris;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of the SharedPreferences interface utilizing the SettingsProvider as the data store
 */
public class ContentProviderPreferences implements SharedPreferences {

    private ContentResolver resolver;
    private Uri baseUri;
    /**
     * Only read, never assigned here; when true, reads also compare the values of two profile
     * rows.
     */
    private boolean multiProfile = false;
    /**
     * Reset to null at the start of each read and filled only when two profiles hold different
     * values for the key, mapping each profile ID to its value.
     */
    private Map<Long,Object> profileValues = null;

    /**
     * Constructor
     * @param contentResolver Content resolver
     * @param applicationId Application ID
     * @param preferenceId Preference ID
     * @param multiProfile TRUE if support for multi-profile
     */
    public ContentProviderPreferences(ContentResolver contentResolver, String applicationId,
                                      String preferenceId, boolean multiProfile) {
        resolver = contentResolver;
        // The base URI is the provider's content URI plus the application and preference IDs as
        // path segments; every key later becomes its fragment, so key k gives .../appId/prefId#k.
        baseUri = SettingsProviderContract.CONTENT_URI.buildUpon()
                .appendPath(applicationId).appendPath(preferenceId).build();
        // For multi-profile settings the URI is rewritten by SettingsUris before any query or edit
        // uses it, and edit() passes on this rewritten URI.
        if (multiProfile) {
            baseUri = SettingsUris.toSettingsUri(baseUri);
        }
    }

    @Override
    public Map<String, ?> getAll() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getString(String key, String defValue) {
        // A null from the provider, meaning no row or no cursor, falls back to the default.
        String val = getString(key);
        return val != null ? val : defValue;
    }

    public String getString(String key) {
        return queryValue(key, "String", new CursorReader<String>() {
            @Override
            public String getValue(Cursor c, int columnIndex) {
                return c.getString(columnIndex);
            }
        });
    }

    @Override
    public Set<String> getStringSet(final String key, Set<String> defValues) {
        // Null comes back when the cursor is null or when more than two profiles appear; a read
        // with no rows still yields an empty set rather than the defaults.
        Set<String> value = readStringSet(key);
        return value != null ? value : defValues;
    }

    public Set<String> readStringSet(final String key) {
        profileValues = null;
        Set<String> value = null;
        Uri uri = baseUri.buildUpon().fragment(key).build();
        String[] columns = new String[]{"StringSet"};
        try (Cursor cursor = resolver.query(uri, columns, null, null, null)) {
            if (cursor != null) {
                int index = cursor.getColumnIndex("StringSet");
                java.util.Map<Long, Set<String>> profileSets = new HashMap<>();
                // The extreme starting values let the first row set both bounds; the set of the
                // lowest profile ID is the one returned.
                long minProfileId = Long.MAX_VALUE;
                long maxProfileId = Long.MIN_VALUE;
                while (cursor.moveToNext()) {
                    long profileId = readProfileId(cursor);
                    minProfileId = Math.min(minProfileId, profileId);
                    maxProfileId = Math.max(maxProfileId, profileId);
                    if (!profileSets.containsKey(profileId)) {
                        // A third distinct profile ID aborts the whole read with null.
                        if (profileSets.size() == 2) {
                            // at most two profiles are supported
                            Logger.warning("SettingsProvider", "unsupported");
                            return null;
                        }
                        profileSets.put(profileId, new LinkedHashSet<String>());
                    }
                    // Each row holds one set element, grouped by profile in row order, so rows
                    // (1,a), (2,b), (1,c) give {1:[a,c], 2:[b]} and the result [a,c].
                    profileSets.get(profileId).add(cursor.getString(index));
                }
                // Since the loop allows at most two profiles, this records differing sets only
                // when exactly two profiles are present in multi-profile mode; equal sets leave
                // profileValues null.
                if (multiProfile && profileSets.size() > 1 && !profileSets.get(minProfileId).equals(profileSets.get(maxProfileId))) {
                    profileValues = new HashMap<Long, Object>();
                    profileValues.put(minProfileId, profileSets.get(minProfileId));
                    profileValues.put(maxProfileId, profileSets.get(maxProfileId));
                }
                // With no rows minProfileId stays at Long.MAX_VALUE and has no entry, so the empty
                // case is decided by size and yields an empty set.
                value = profileSets.size() > 0 ? profileSets.get(minProfileId) : Collections.<String>emptySet();
            }
        }

        return value;
    }

    @Override
    public int getInt(String key, int defValue) {
        Integer val = readInteger(key);
        return val != null ? val : defValue;
    }

    public Integer readInteger(String key) {
        return queryValue(key, "Integer", new CursorReader<Integer>() {
            @Override
            public Integer getValue(Cursor c, int columnIndex) {
                return c.getInt(columnIndex);
            }
        });
    }

    @Override
    public long getLong(String key, long defValue) {
        Long val = getLong(key);
        return val != null ? val : defValue;
    }

    public Long getLong(String key) {
        return queryValue(key, "Long", new CursorReader<Long>() {
            @Override
            public Long getValue(Cursor c, int columnIndex) {
                return c.getLong(columnIndex);
            }
        });
    }

    @Override
    public float getFloat(final String key, float defValue) {
        Float val = readFloat(key);
        return val != null ? val : defValue;
    }

    public Float readFloat(final String key) {
        return queryValue(key, "Float", new CursorReader<Float>() {
            @Override
            public Float getValue(Cursor c, int columnIndex) {
                return c.getFloat(columnIndex);
            }
        });
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        Boolean val = readBoolean(key);
        return val != null ? val : defValue;
    }

    public Boolean readBoolean(String key) {
        return queryValue(key, "Boolean", new CursorReader<Boolean>() {
            @Override
            public Boolean getValue(Cursor c, int columnIndex) {
                // Booleans are stored as integers; any positive value reads as true, zero or below
                // as false.
                return c.getInt(columnIndex) > 0 ? true : false;
            }
        });
    }

    /**
     * Query the value from the setting provider
     *
     * @param key            key to check for
     * @param baseColumnName the base column to select
     * @param reader         the callback used to read column based on the type
     */
    private <T> T queryValue(String key, String baseColumnName, CursorReader<T> reader) {
        // Cleared first so a comparison left from an earlier key never outlives this read.
        profileValues = null;
        T value = null;
        Uri uri = baseUri.buildUpon().fragment(key).build();
        String[] columns = new String[]{baseColumnName};
        try (Cursor cursor = resolver.query(uri, columns, null, null, null)) {
            if (cursor != null) {
                // Only the first row supplies the value; with no row the result stays null and the
                // typed getters use their defaults.
                if (cursor.moveToNext()) {
                    int columnIndex = cursor.getColumnIndex(baseColumnName);
                    value = reader.getValue(cursor, columnIndex);
                    // In multi-profile mode a second row, if any, is taken as the other profile,
                    // and both values are kept only when they differ.
                    if (multiProfile) {
                        long profileId = readProfileId(cursor);
                        if (cursor.moveToNext()) {
                            T nextValue = reader.getValue(cursor, columnIndex);
                            if (!value.equals(nextValue)) {
                                profileValues = new HashMap<Long, Object>();
                                profileValues.put(profileId, value);
                                profileValues.put(readProfileId(cursor), nextValue);
                            }
                        }
                    }
                }
            }
        }

        return value;
    }

    /**
     * Keeps queryValue generic: each getter supplies how to read the column as its own type.
     */
    private interface CursorReader<T> {
        T getValue(Cursor c, int columnIndex);
    }

    private long readProfileId(Cursor cursor) {
        // Rows must carry a profile column next to the requested value column, since both read
        // paths call this.
        return cursor.getLong(cursor.getColumnIndex("profile"));
    }

    @Override
    public boolean contains(String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Editor edit() {
        // Each call returns a new editor sharing the resolver and the base URI, including any
        // multi-profile rewrite.
        return new ContentPrefsEditor(resolver, baseUri);
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException();
    }

    /**
     * Implementation of the editor interface backed by the setting provider as the data store
     */
    public class ContentPrefsEditor implements Editor {

        private ContentResolver resolver;
        private Uri baseUri;
        /**
         * Holds the outcome of the most recent put or remove only, not of every call on this
         * editor.
         */
        private boolean changed = false;

        /**
         * Constructor used to initializing member variables
         *
         * @param contentResolver Content resolver used for making content provider calls
         * @param baseUrl The base URL used for the Uri
         */
        ContentPrefsEditor(ContentResolver contentResolver, Uri baseUrl) {
            resolver = contentResolver;
            baseUri = baseUrl;
        }

        @Override
        public Editor putString(String key, String value) {
            ContentValues values = new ContentValues();
            values.put("String", value);
            return writeValue(values, key);
        }

        @Override
        public Editor putInt(String key, int value) {
            ContentValues values = new ContentValues();
            values.put("Integer", value);
            return writeValue(values, key);
        }

        @Override
        public Editor putLong(String key, long value) {
            ContentValues values = new ContentValues();
            values.put("Long", value);
            return writeValue(values, key);
        }

        @Override
        public Editor putFloat(String key, float value) {
            ContentValues values = new ContentValues();
            values.put("Float", value);
            return writeValue(values, key);
        }

        @Override
        public Editor putBoolean(String key, boolean value) {
            ContentValues values = new ContentValues();
            values.put("Boolean", value);
            return writeValue(values, key);
        }

        private Editor writeValue(ContentValues values, String key) {
            Uri uri = baseUri.buildUpon().fragment(key).build();
            // The provider is updated right away; changed is true when at least one row was
            // affected.
            changed = resolver.update(uri, values, null, null) > 0;
            return this;
        }

        @Override
        public Editor putStringSet(final String key, Set<String> set) {
            Uri uri = baseUri.buildUpon().fragment(key).build();
            // The set's elements go as selection arguments together with the provider's default
            // values, so the whole set is sent in one update call.
            changed = resolver.update(uri, SettingsProviderContract.DEFAULT_VALUES, null, set.toArray(new String[set.size()])) > 0;
            return this;
        }

        @Override
        public Editor remove(String key) {
            Uri uri = baseUri.buildUpon().fragment(key).build();
            // Deleting the key's URI removes its stored value; changed reports whether any row was
            // deleted.
            changed = resolver.delete(uri, null, null) > 0;
            return this;
        }

        @Override
        public Editor clear() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean commit() {
            // Nothing is written here, as each put already reached the provider; the result only
            // says whether the last call changed a row.
            return changed;
        }

        @Override
        public void apply() {
        }
    }
}
