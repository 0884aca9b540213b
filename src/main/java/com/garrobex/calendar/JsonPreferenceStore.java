/*
 * Stores objects in SharedPreferences as JSON strings under caller-chosen keys and reads them back
 * into a requested type, using one Gson instance shared by all stores. Each write goes through the
 * single editor taken at construction and is committed at once.
 */
package com.garrobex.calendar;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

public class JsonPreferenceStore {
    private static Gson gson = new GsonBuilder()
            .setVersion(1.0)
            .create();
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public JsonPreferenceStore(final SharedPreferences preferences) {
        this.preferences = preferences;
        // The editor is taken once and reused by every putObject call for the life of this store.
        this.editor = this.preferences.edit();
    }

    public void putObject(final String key, final Object object) {
        com.google.common.base.Preconditions.checkArgument(object != null, "object must not be null");
        com.google.common.base.Preconditions.checkArgument(key != null, "key must not be null");
        com.google.common.base.Preconditions.checkArgument(!key.isEmpty(), "key must not be empty");

        editor.putString(key, gson.toJson(object));
        // commit() writes synchronously, so a later getObject on the same preferences sees the new
        // JSON.
        editor.commit();
    }

    public <T> T getObject(final String key, final Type typeOfT) {
        com.google.common.base.Preconditions.checkArgument(typeOfT != null, "typeOfT must not be null");
        com.google.common.base.Preconditions.checkArgument(key != null, "key must not be null");
        com.google.common.base.Preconditions.checkArgument(!key.isEmpty(), "key must not be empty");

        T value = null;
        // A missing key gives null, which is returned unchanged without calling Gson.
        String json = preferences.getString(key, null);

        if (json != null) {
            try {
               value = gson.fromJson(json, typeOfT);
            }
            catch (Exception ex) {
                // Any parse failure, including JSON that does not fit typeOfT, is reported as
                // IllegalArgumentException.
                throw new IllegalArgumentException("Object storaged with key "+key+ " is instanceof other class" );
            }
        }
        return value;
    }
}
