package com.garrobex.concierge;

import static com.google.common.base.Preconditions.checkArgument;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A BroadcastReceiver specific to package changes.
 */
public class PackageChangeReceiver extends BroadcastReceiver {

    /**
     * The interface to implement for call back information.
     */
    public interface PackageListener {

        /**
         * Called when a particular package is changed, based on the expected package.
         * @param packageName a String representing the package name.
         */
        void onPackageChanged(String packageName);
    }

    /**
     * Matched against the package named in each received broadcast.
     */
    private final String packageName;
    private List<PackageListener> listeners;

    /**
     * A default constructor that will specify only broadcasting interest in the passed in package.
     * @param packageName the non-empty package name to listen to.
     */
    public PackageChangeReceiver(String packageName) {
        // Guava's checkArgument throws IllegalArgumentException for a null or empty name.
        checkArgument(!TextUtils.isEmpty(packageName));
        listeners = new ArrayList<PackageListener>();
        this.packageName = packageName;
    }

    /**
     * Adds the listener as a receiver for a call back when changes are seen to the expected
     * package.
     * @param listener a PackageListener instance.
     */
    public void addListener(PackageListener listener) {
        // Duplicates, by equals, are dropped, so each listener is called once per broadcast.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without a data URI are ignored.
        Uri data = intent.getData();
        if (data != null) {
            // For a "package:" URI the scheme-specific part is the package name, e.g.
            // "package:com.example" gives "com.example".
            String receivedPackage = data.getEncodedSchemeSpecificPart();
            // TextUtils.equals tolerates a null on either side.
            if (TextUtils.equals(packageName, receivedPackage)) {
                for (PackageListener pl : listeners) {
                    pl.onPackageChanged(receivedPackage);
                }
            }
        } // else do nothing
    }
}
