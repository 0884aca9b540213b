package com.garrobex.menu.contract;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import com.garrobex.common.logging.Logger;

/**
 * Caches menu action resources.
 */
public final class MenuServiceResourceCache {
    /**
     * Singleton instance.
     */
    private static final class InstanceHolder {
        /**
         * Singleton instance.
         */
        private static final MenuServiceResourceCache INSTANCE = new MenuServiceResourceCache();

        /**
         * Object to listen for packages being installed and removed.
         */
        private static final PackageChangeReceiver packageChangeReceiver =
                new PackageChangeReceiver();

        /**
         * Flags if the package change receiver has been registered yet.
         */
        private static boolean registered = false;
    }

    /**
     * Initialization lock for singleton instance.
     */
    private static final Object instanceLock = new Object();

    /**
     * Entry for a single resource.
     */
    private class ResourceEntry {
        /**
         * Resource id of the icon for the action.
         */
        int icon;

        /**
         * Resource id of the label for the action.
         */
        int label;

        /**
         * Resource id of the shortcut for the action.
         */
        int shortcut;

        /**
         * Resource id of the secondary label for the action.
         */
        int secondaryLabel;

        /**
         * Create a new resource entry.
         *
         * @param icon           Action icon.
         * @param label          Action label.
         * @param shortcut       Action shortcut.
         * @param secondaryLabel Action secondary label.
         */
        ResourceEntry(int icon, int label, int shortcut, int secondaryLabel) {
            this.icon = icon;
            this.label = label;
            this.shortcut = shortcut;
            this.secondaryLabel = secondaryLabel;
        }
    }

    /**
     * Resource cache.
     */
    private SparseArray<ResourceEntry> resourceEntries = null;

    /**
     * Lock for accessing resources.
     */
    private final Object cacheLock = new Object();

    /**
     * Broadcast receiver that invalidates the MenuServiceResourceCache when the BBCI package
     * is added, replaced or fully removed.
     */
    private static class PackageChangeReceiver extends BroadcastReceiver {
        /**
         * For package broadcasts the scheme-specific part is the package name. Only changes to
         * that one package invalidate the cache.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Uri packageData = intent.getData();
            if (packageData != null) {
                if (TextUtils.equals(packageData.getEncodedSchemeSpecificPart(),
                        "com.garrobex.infrastructure")) {
                    Logger.info("MenuServiceResCache",
                            "BBCI Updated, invalidating MenuServiceResourceCache");
                    // Goes through the shared instance. The next getter call reloads the resources
                    // from the content provider.
                    MenuServiceResourceCache.getSharedInstance().invalidate();
                }
            }
        }
    }

    /**
     * Create a new <code>MenuServiceResourceCache</code>.
     */
    private MenuServiceResourceCache() {

    }

    /**
     * Get the instance of the <code>MenuServiceResourceCache</code>.
     *
     * @param context Context of the caller.
     * @return The instance of the <code>MenuServiceResourceCache</code>.
     */
    public static MenuServiceResourceCache getInstance(Context context) {
        // The receiver is registered once per process, by the first call whose application context
        // is non-null. If that context is null, registration is tried again on later calls. The
        // application context is used so the receiver does not depend on the caller's lifetime.
        MenuServiceResourceCache instance;

        synchronized (instanceLock) {
            if (!InstanceHolder.registered) {
                Context appContext = context.getApplicationContext();
                if (appContext != null) {
                    InstanceHolder.registered = true;
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(Intent.ACTION_PACKAGE_ADDED);
                    filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
                    filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
                    filter.addDataScheme("package");
                    appContext.registerReceiver(InstanceHolder.packageChangeReceiver, filter);
                }
            }
        }

        instance = getSharedInstance();

        return instance;
    }

    /**
     * Get the shared instance of the <code>MenuServiceResourceCache</code>.
     * Note that if this is called without first calling <code>getInstance</code>
     * the cache will not be invalidated when BBCI updates.
     *
     * @return The shared instance of the <code>MenuServiceResourceCache</code>.
     */
    public static MenuServiceResourceCache getSharedInstance() {
        // The holder class is initialised on first access, which creates INSTANCE once without
        // explicit locking.
        return InstanceHolder.INSTANCE;
    }

    /**
     * Load all resources from the <code>MenuService</code> and populate the <code>resourceEntries</code>.
     *
     * @param context Context of the caller.
     * @return True if successful, false otherwise.
     */
    private boolean loadResources(Context context) {
        // Callers hold cacheLock. A loaded array is reused until invalidate sets it back to null.
        boolean result;

        if (resourceEntries != null) {
            result = true;
        } else {
            Cursor cursor = context.getContentResolver().query(MenuContract.ResourcesContract.CONTENT_URI,
                    null, null, null, null);
            if (cursor != null) {
                try {
                    try {
                        // Create the resource array of the correct size.
                        int count = cursor.getCount();
                        resourceEntries = new SparseArray<ResourceEntry>(count);

                        if (count > 0) {
                            // Determine the column index for the various fields.
                            int actionIdIndex = cursor.getColumnIndex("action");
                            int iconIndex = cursor.getColumnIndex("icon");
                            int labelIndex = cursor.getColumnIndex("label");
                            int shortcutIndex = cursor.getColumnIndex("shortcut");
                            int secondaryLabelIndex = cursor.getColumnIndex("secondary_label");

                            while (cursor.moveToNext()) {
                                addEntry(cursor, actionIdIndex, iconIndex, labelIndex, shortcutIndex,
                                        secondaryLabelIndex);
                            }

                            result = true;
                        } else {
                            // The resource array could not be created.
                            result = false;
                        }
                    } finally {
                        // The cursor is closed even when reading a row throws, and the outer catch
                        // then reports the load as failed.
                        cursor.close();
                    }
                } catch (Exception e) {
                    // A failed load is reported as unsuccessful.
                    result = false;
                }
            } else {
                // The cursor is null.
                result = false;
            }
        }

        return result;
    }

    /**
     * Add the menu action resources to the cache. Based on the data columns present in the intent filter, we use the
     * index of the appropriate column to extract the data.
     *
     * @param cursor              Cursor containing the data.
     * @param actionIdIndex       Index for the action id (resource key).
     * @param iconIndex           Index for the icon.
     * @param labelIndex          Index for the label.
     * @param shortcutIndex       Index for the shortcut.
     * @param secondaryLabelIndex Index for the secondary label.
     */
    private void addEntry(Cursor cursor, int actionIdIndex, int iconIndex, int labelIndex,
                          int shortcutIndex, int secondaryLabelIndex) {
        int shortcut;
        int secondary;

        // A missing shortcut or secondary_label column (index -1) stores 0. The action, icon and
        // label columns are read without that check.
        shortcut = shortcutIndex == -1 ? 0 : cursor.getInt(shortcutIndex);
        secondary = secondaryLabelIndex == -1 ? 0 : cursor.getInt(secondaryLabelIndex);

        // Rows are expected in ascending action order for append to stay cheap. A repeated action
        // id replaces the earlier entry, so the last row wins.
        resourceEntries.append(cursor.getInt(actionIdIndex), new ResourceEntry(
                        cursor.getInt(iconIndex), cursor.getInt(labelIndex), shortcut, secondary))
        ;
    }

    /**
     * Get the icon associated with the message action. If an icon is found for the specified action, that icon
     * is returned. If an icon is not found for the specified action, but is found for the undefined action
     * (action 0), that icon is returned. If an icon is not found for either the
     * specified action or for the undefined action, -1 is returned.
     *
     * @param context     Context of the caller.
     * @param actionId Message action to get the icon for.
     * @return The icon for the message action if found. If the icon is not found for the message action, the icon
     * for the undefined action is returned. If neither icons are found, -1 is returned.
     */
    public int getIcon(Context context, int actionId) {
        int result;

        result = -1;
        // Loading and lookup share the lock, so invalidate cannot null the array between the load
        // and the lookup.
        synchronized (cacheLock) {
            if (loadResources(context)) {
                int index = resourceEntries.indexOfKey(actionId);
                if (index >= 0) {
                    ResourceEntry entry = resourceEntries.valueAt(index);
                    result = entry.icon;
                } else {
                    index = resourceEntries.indexOfKey(0);
                    if (index >= 0) {
                        ResourceEntry entry = resourceEntries.valueAt(index);
                        result = entry.icon;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Get the label associated with the message action.
     *
     * @param context     Context of the caller.
     * @param actionId Message action to get the label for.
     * @return The label associated with the message action.
     */
    public int getLabel(Context context, int actionId) {
        // Like getIcon, this falls back to action 0 and returns -1 when neither entry exists or
        // loading fails.
        int result;

        result = -1;
        synchronized (cacheLock) {
            if (loadResources(context)) {
                int index = resourceEntries.indexOfKey(actionId);
                if (index >= 0) {
                    ResourceEntry entry = resourceEntries.valueAt(index);
                    result = entry.label;
                } else {
                    index = resourceEntries.indexOfKey(0);
                    if (index >= 0) {
                        ResourceEntry entry = resourceEntries.valueAt(index);
                        result = entry.label;
                    }
                }
            }
        }

        return result;
    }

    /**
    * Get the secondary label associated with the message action.
    *
    * @param context     Context of the caller.
    * @param actionId Message action to get the label for.
    * @return The label associated with the message action.
    */
    public int getSecondaryLabel(Context context, int actionId) {
        // Falls back to action 0, and returns -1 when neither entry exists or loading fails.
        int result;

        result = -1;
        synchronized (cacheLock) {
            if (loadResources(context)) {
                int index = resourceEntries.indexOfKey(actionId);
                if (index >= 0) {
                    ResourceEntry entry = resourceEntries.valueAt(index);
                    result = entry.secondaryLabel;
                } else {
                    index = resourceEntries.indexOfKey(0);
                    if (index >= 0) {
                        ResourceEntry entry = resourceEntries.valueAt(index);
                        result = entry.secondaryLabel;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Get the shortcut for the message action.
     *
     * @param context     Context of the caller.
     * @param actionId Message action to get the label for.
     * @return The shortcut for the message action.
     */
    public int getShortcut(Context context, int actionId) {
        // Falls back to action 0, and returns -1 when neither entry exists or loading fails.
        int result;

        result = -1;
        synchronized (cacheLock) {
            if (loadResources(context)) {
                int index = resourceEntries.indexOfKey(actionId);
                if (index >= 0) {
                    ResourceEntry entry = resourceEntries.valueAt(index);
                    result = entry.shortcut;
                } else {
                    index = resourceEntries.indexOfKey(0);
                    if (index >= 0) {
                        ResourceEntry entry = resourceEntries.valueAt(index);
                        result = entry.shortcut;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Invalidates the cached resources forcing the resources to be re-loaded. This should be called if the menu
     * service has been updated or the resources have been updated.
     */
    void invalidate() {
        synchronized (cacheLock) {
            // A null array makes the next getter query the content provider again.
            resourceEntries = null;
        }
    }
}
