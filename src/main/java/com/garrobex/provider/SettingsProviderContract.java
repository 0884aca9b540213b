package com.garrobex.provider;

import android.content.ContentValues;
import android.net.Uri;

/**
 * Definitions for Settings Provider
 */
public final class SettingsProviderContract {

    /**
     * Content URI for settings provider.
     */
    public final static Uri CONTENT_URI = Uri.parse("content://com.garrobex.settings.provider");

    /**
     * Default values, holding an empty "StringSet" entry
     */
    public final static ContentValues DEFAULT_VALUES = new ContentValues();

    static {
        // This static map is shared and mutable, so anything put into it changes it for every
        // user.
        DEFAULT_VALUES.put("StringSet", "");
    }
}
