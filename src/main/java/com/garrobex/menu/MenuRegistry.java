/*
 * Registers a consumer with the menu service by inserting one row into the provider table named in
 * MenuContract. The row holds the MIME type, the consumer's URI and whether the type is owned.
 * Both public methods go through registerMimeType and differ only in isowner: 1 for owned, 0 for
 * shared.
 */
package com.garrobex.menu;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.garrobex.common.log.Logger;
import com.garrobex.menu.contract.MenuContract;

/**
 * <p>MenuRegistry.
 * <p>Handles registration of owned or shared mime types with the menu service.
 * @see MenuContract
 */
public final class MenuRegistry {
    private static boolean registerMimeType(Context context, String mimeType, Uri consumerURI, int owned) {
        boolean registered = false;
        // A null context or URI, or an empty MIME type or URI string, returns false without
        // touching the provider.
        if (context != null && consumerURI != null && !TextUtils.isEmpty(mimeType) && !TextUtils.isEmpty(consumerURI.toString())) {
            ContentResolver cr = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("mimetype", mimeType);
            values.put("isowner", owned);
            values.put("provideruri", consumerURI.toString());
            try {
                Uri uri = cr.insert(MenuContract.ProvidersContract.CONTENT_URI, values);
                // Success means the provider returned a row URI; a null result counts as failure.
                registered = (uri != null);
            } catch (Exception e) {
                // Any exception from the insert, such as an unreachable provider, is logged and
                // reported as false instead of being thrown on.
                Logger.error("Menu Service", "Menu Service in Blackberry Services is unreachable.");
            }
        }
        return registered;
    }

    /**
     * Registers the consumer's URI for the supplied mime type.  For consumers that have an <b>OWNED</b>
     * mime type.
     *
     * @param context       The context of the consumer.
     * @param mimeType      The mime type being consumed.
     * @param consumerURI   The URI to which the service should direct the data.
     * @return              True if the operation succeeded, false otherwise.
     */
    public static boolean registerOwnedMimeType(Context context, String mimeType, Uri consumerURI) {
        return registerMimeType(context, mimeType, consumerURI, 1);
    }

    /**
     * Registers the consumer's URI for the supplied mime type.  For consumers that have <b>SHARED</b>
     * mime type.
     *
     * @param context       The context of the consumer.
     * @param mimeType      The mime type being consumed.
     * @param consumerURI   The URI to which the service should direct the data.
     * @return              True if the operation succeeded, false otherwise.
     */
    public static boolean registerSharedMimeType(Context context, String mimeType, Uri consumerURI) {
        return registerMimeType(context, mimeType, consumerURI, 0);
    }
}
