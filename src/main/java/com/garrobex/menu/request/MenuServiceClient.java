package com.garrobex.menu.request;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.RemoteException;

import com.garrobex.common.logging.Logger;
import com.garrobex.menu.MenuItemClickDispatcher;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.MenuItemHelper;
import com.garrobex.menu.MultiIntentActivity;
import com.garrobex.menu.RequestedItem;
import com.garrobex.menu.contract.MenuContract;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client for the Menu Service. Wraps up some logic to communicate with services.
 */
public class MenuServiceClient {
    private static final String LOG_TAG = "MenuService";

    private static final String METHOD_GET_MENU_ITEMS = "getMenuItems";
    private static final String METHOD_PUT_EXISTING_ITEMS = "putExistingMenuItemDetails";
    private static final String METHOD_PUT_REQUESTED_ITEMS = "putRequestedItems";
    private static final String METHOD_GET_RESULT_MENU_ITEMS = "getResultMenuItemDetails";

    private static final String EXTRA_TYPE = "com.garrobex.menu.service.type";
    private static final String EXTRA_ITEMS = "com.garrobex.menu.service.items";
    private static final String EXTRA_GUESTS = "com.garrobex.menu.service.guests";
    private static final String EXTRA_PREV_ITEMS_COUNT = "com.garrobex.menu.service.previousItemsCount";
    private static final String EXTRA_EXISTING_MENU_ITEMS_DETAILS = "com.garrobex.menu.service.existingMenuItemDetails";
    private static final String EXTRA_REQUIRES_PER_ACTION_FETCH = "com.garrobex.menu.service.requiresPerActionFetch";
    private static final String EXTRA_NEW_CALL = "com.garrobex.menu.service.newcall";
    private static final String EXTRA_HAS_MORE = "com.garrobex.menu.service.hasmore";
    private static final String EXTRA_OFFSET = "com.garrobex.menu.service.offset";
    private static final String EXTRA_NEW_OFFSET = "com.garrobex.menu.service.newoffset";

    // Number of requested items sent per call when they are sent in chunks
    private static final int MAX_ARRAY_PARCEL = 24;

    // Cache of cursors from the Menu Service
    private static ConcurrentHashMap<String, MatrixCursor> cursorCache = new ConcurrentHashMap<String, MatrixCursor>();
    /**
     * Set once, under the lock in registerObserver.
     */
    private static CacheObserver cacheObserver = null;

    private MenuItemClickDispatcher sorter;
    /**
     * Items already sent to the service. Their merged results are kept in menuItems.
     */
    private ArrayList<RequestedItem> requestedItems;
    /**
     * Items queued by queueItem but not yet fetched.
     */
    private ArrayList<RequestedItem> pendingItems;
    private ArrayList<MenuItemDetails> menuItems;

    /**
     * Creates an empty Menu Service client.
     */
    public MenuServiceClient() {
        sorter = new MenuItemClickDispatcher();
        requestedItems = new ArrayList<RequestedItem>();
        pendingItems = new ArrayList<RequestedItem>();
        menuItems = new ArrayList<MenuItemDetails>();
    }

    /**
     * Add the requested item to a list.
     *
     * @param requestedItem the requested item to add to the menu service request list.
     */
    public void queueItem(RequestedItem requestedItem) {
        // Null is ignored. Queued items are fetched on the next getMenuItems call.
        if (requestedItem != null) {
            pendingItems.add(requestedItem);
        }
    }

    /**
     * Fetches the MenuItemDetails from a call to the menu service at menuServiceUri, a bundle with the data from
     * requestedItems is sent to the menu service. The bundle includes existingMenuItemDetails, they are the
     * menu items returned from any previous call.
     *
     * @param context                 application context.
     * @param menuServiceUri          The menu service uri.
     * @param requestedItems          the requested menu items.
     * @param previousItemsCount      the number of previously requested items.
     * @param existingMenuItemDetails the existing (previously fetched) menu items.
     * @param guestUris               the guest provider uris.
     * @param type                    the type of menu.
     * @param currentProfile          the profile to call, or null for no profile.
     * @return list of fetched menu items
     */
    static List<MenuItemDetails> fetchMenuItems(Context context,
                                                Uri menuServiceUri,
                                                ArrayList<RequestedItem> requestedItems,
                                                int previousItemsCount,
                                                ArrayList<MenuItemDetails> existingMenuItemDetails,
                                                ArrayList<Uri> guestUris,
                                                int type,
                                                ProfileValue currentProfile) {

        ArrayList<MenuItemDetails> menuItemDetails = null;

        ArrayList<MenuItemDetails> resultMenuItems = new ArrayList<MenuItemDetails>();

        // Building the bundle may already call the service several times, for chunked requested
        // items or existing items, before the main call below.
        Bundle bundle = buildServiceBundle(context, menuServiceUri, requestedItems, previousItemsCount, existingMenuItemDetails, guestUris, type, currentProfile);

        final String method = METHOD_GET_MENU_ITEMS;
        Bundle result = callService(context, menuServiceUri, method, currentProfile, bundle);

        if (result != null) {
            result.setClassLoader(context.getClassLoader());
            menuItemDetails = result.getParcelableArrayList(EXTRA_ITEMS);

            // the service may ask for the menu items to be fetched one at a time.
            boolean requiresPerActionFetch = result.getBoolean(
                    EXTRA_REQUIRES_PER_ACTION_FETCH, false);
            // The paged results replace the inline list entirely.
            if (requiresPerActionFetch) {
                menuItemDetails = fetchAllItems(context, menuServiceUri, currentProfile);
            }
        }

        // Callers never get null from here, only an empty list.
        if (menuItemDetails == null) {
            return new ArrayList<MenuItemDetails>(0);
        } else {
            for (MenuItemDetails details : menuItemDetails) {
                if (details != null) {
                    // multi-intent items get this apk's class loader for their extras and are
                    // directed to MultiIntentActivity.
                    if (details.isMultiIntent()) {
                        details.setExtrasClassLoader(context.getClass().getClassLoader());
                        details.setClass(context, MultiIntentActivity.class);
                    }

                    resultMenuItems.add(details);
                }
            }
        }

        return resultMenuItems;
    }

    private static Bundle buildServiceBundle(Context context,
                                             Uri menuServiceUri,
                                             ArrayList<RequestedItem> requestedItems,
                                             int previousItemsCount,
                                             ArrayList<MenuItemDetails> existingMenuItemDetails,
                                             ArrayList<Uri> guestUris,
                                             int type,
                                             ProfileValue currentProfile) {

        // Make bundle to send to service
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_TYPE, type);

        // Large lists of requested items are sent separately in chunks
        if (requestedItems.size() < 25) {
            bundle.putParcelableArrayList(EXTRA_ITEMS, requestedItems);
        } else {
            if (currentProfile == null) {
                putRequestedItemsNoProfile(context, menuServiceUri, requestedItems);
            } else {
                putRequestedItems(context, currentProfile, menuServiceUri, requestedItems);
            }
        }

        bundle.putParcelableArrayList(EXTRA_GUESTS, guestUris);

        // Many existing menu items are sent separately, one per call
        bundle.putInt(EXTRA_PREV_ITEMS_COUNT, previousItemsCount);
        // Existing items go inline when fewer than 50 were requested before or when there are
        // none. Otherwise they are pushed one per call before the main call, and only the count
        // travels in this bundle.
        if (previousItemsCount < 50 || existingMenuItemDetails.isEmpty()) {
            bundle.putParcelableArrayList(EXTRA_EXISTING_MENU_ITEMS_DETAILS, existingMenuItemDetails);
        } else {
            if (currentProfile == null) {
                putExistingItemsNoProfile(context, menuServiceUri, existingMenuItemDetails);
            } else {
                putExistingItems(context, currentProfile, menuServiceUri, existingMenuItemDetails);
            }
        }

        return bundle;
    }

    private static Bundle callService(Context context,
                                             Uri menuServiceUri,
                                             String method,
                                             ProfileValue currentProfile,
                                             Bundle bundle) {
        // Fetch items from contract
        Bundle result = null;

        // Any failure, a dead provider included after its one retry, is only logged at verbose
        // level and yields null. fetchMenuItems then returns an empty list.
        if (currentProfile == null) {
            // fetch information from the contentresolver
            ContentProviderClient client = null;
            try {
                client = context.getContentResolver().acquireUnstableContentProviderClient(menuServiceUri);
                if (client != null) {
                    result = callProvider(client, context, menuServiceUri, method, bundle, true);
                }
            } catch (Exception e) {
                logUnavailable(context, menuServiceUri);
            } finally {
                if (client != null) {
                    releaseClient(client);
                }
            }
        } else {
            // fetch information from the specific profile
            try {
                result = callProfile(context, currentProfile.serialNumber, menuServiceUri, method, bundle, true);
            } catch (Exception e) {
                logUnavailable(context, menuServiceUri);
            }
        }

        return result;
    }

    private static void putExistingItemsNoProfile(Context context,
                                                  Uri menuServiceUri,
                                                  ArrayList<MenuItemDetails> existingMenuItemDetails) {
        final String method = METHOD_PUT_EXISTING_ITEMS;
        // Send existingMenuItemDetails one item per call
        ContentProviderClient client = null;
        try {
            client = context.getContentResolver().acquireUnstableContentProviderClient(menuServiceUri);
            if (client != null) {
                // Every call but the last one carries the has-more flag, so the service
                // knows when the last item has arrived.
                Bundle bundle = new Bundle();
                bundle.putBoolean(EXTRA_NEW_CALL, true);
                bundle.putBoolean(EXTRA_HAS_MORE, true);
                // remove(0) takes the first item out of the caller's list, so the indices below
                // refer to the shortened list. With 5 items: this call sends item 0, itemCount
                // becomes 3, the loop sends old items 1 to 3, and the last call sends old item 4.
                bundle.putParcelable(EXTRA_EXISTING_MENU_ITEMS_DETAILS,
                        existingMenuItemDetails.remove(0));
                callProvider(client, context, menuServiceUri, method, bundle, true);

                // Subsequent calls are not a new call
                bundle.remove(EXTRA_NEW_CALL);

                // Send the items in between
                int itemCount = existingMenuItemDetails.size() - 1;
                if (!existingMenuItemDetails.isEmpty() && (itemCount) > 0) {
                    for (int index = 0; index < itemCount; index++) {
                        // Recycle bundle by removing and then wrapping the item again
                        bundle.remove(EXTRA_EXISTING_MENU_ITEMS_DETAILS);
                        bundle.putParcelable(EXTRA_EXISTING_MENU_ITEMS_DETAILS, existingMenuItemDetails.get(index));
                        callProvider(client, context, menuServiceUri, method, bundle, true);
                    }
                }

                // Send last item
                bundle.remove(EXTRA_HAS_MORE);
                bundle.remove(EXTRA_EXISTING_MENU_ITEMS_DETAILS);
                bundle.putParcelable(EXTRA_EXISTING_MENU_ITEMS_DETAILS,
                        existingMenuItemDetails.get(itemCount));
                callProvider(client, context, menuServiceUri, method, bundle, true);
            }
        } catch (Exception e) {
            logUnavailable(context, menuServiceUri);
        } finally {
            if (client != null) {
                releaseClient(client);
            }
        }
    }

    private static void putExistingItems(Context context,
                                         ProfileValue profile,
                                         Uri menuServiceUri,
                                         ArrayList<MenuItemDetails> existingMenuItemDetails) {
        final String method = METHOD_PUT_EXISTING_ITEMS;
        // Send existingMenuItemDetails one item per call
        try {
            // Every call but the last one carries the has-more flag, so the service
            // knows when the last item has arrived.
            Bundle bundle = new Bundle();
            bundle.putBoolean(EXTRA_NEW_CALL, true);
            bundle.putBoolean(EXTRA_HAS_MORE, true);
            // This is the same sequence as putExistingItemsNoProfile, including removing the first
            // item from the caller's list.
            bundle.putParcelable(EXTRA_EXISTING_MENU_ITEMS_DETAILS,
                    existingMenuItemDetails.remove(0));
            callProfile(context, profile.serialNumber, menuServiceUri, method, bundle, true);

            // Subsequent calls are not a new call
            bundle.remove(EXTRA_NEW_CALL);

            // Send the items in between
            int itemCount = existingMenuItemDetails.size() - 1;
            if (!existingMenuItemDetails.isEmpty() && (itemCount) > 0) {
                for (int index = 0; index < itemCount; index++) {
                    // Recycle bundle by removing and then wrapping the item again
                    bundle.remove(EXTRA_EXISTING_MENU_ITEMS_DETAILS);
                    bundle.putParcelable(EXTRA_EXISTING_MENU_ITEMS_DETAILS, existingMenuItemDetails.get(index));
                    callProfile(context, profile.serialNumber, menuServiceUri, method, bundle, true);
                }
            }

            // Send last item
            bundle.remove(EXTRA_HAS_MORE);
            bundle.remove(EXTRA_EXISTING_MENU_ITEMS_DETAILS);
            bundle.putParcelable(EXTRA_EXISTING_MENU_ITEMS_DETAILS,
                    existingMenuItemDetails.get(itemCount));
            callProfile(context, profile.serialNumber, menuServiceUri, method, bundle, true);
        } catch (Exception e) {
            logUnavailable(context, menuServiceUri);
        }
    }

    private static void putRequestedItemsNoProfile(Context context,
                                                   Uri menuServiceUri,
                                                   ArrayList<RequestedItem> requestedItems) {
        Bundle bundle;
        ArrayList<RequestedItem> requestedItemChunk = new ArrayList<RequestedItem>();
        final String method = METHOD_PUT_REQUESTED_ITEMS;
        // Send requestedItems in chunks
        ContentProviderClient client = null;
        try {
            client = context.getContentResolver().acquireUnstableContentProviderClient(menuServiceUri);
            if (client != null) {
                // Send first set
                bundle = new Bundle();

                // Every call but the last one carries the has-more flag, so the service
                // knows when the last chunk has arrived.
                bundle.putBoolean(EXTRA_NEW_CALL, true);
                bundle.putBoolean(EXTRA_HAS_MORE, true);
                addItemsChunk(requestedItems,
                        0,
                        MAX_ARRAY_PARCEL,
                        requestedItemChunk,
                        bundle);
                callProvider(client, context, menuServiceUri, method, bundle, true);

                // Subsequent calls are not a new call
                bundle.remove(EXTRA_NEW_CALL);

                // Send subsequent sets until the last one
                int i;
                // The loop stops while at least one item is left for the last call, which is the
                // only one without the has-more flag. With 60 items: the first call sends 0-23,
                // the loop sends 24-47, and the last call sends 48-59. With 48 items the loop does
                // not run and the last call sends 24-47.
                for (i = MAX_ARRAY_PARCEL;
                     (i + MAX_ARRAY_PARCEL) < requestedItems.size();
                     i += MAX_ARRAY_PARCEL) {
                    setItemsChunk(requestedItems,
                            i,
                            MAX_ARRAY_PARCEL,
                            bundle,
                            requestedItemChunk);
                    callProvider(client, context, menuServiceUri, method, bundle, true);
                }

                // Send last set
                bundle.remove(EXTRA_HAS_MORE);
                setItemsChunk(requestedItems,
                        i,
                        MAX_ARRAY_PARCEL,
                        bundle,
                        requestedItemChunk);

                callProvider(client, context, menuServiceUri, method, bundle, true);
            }
        } catch (Exception e) {
            logUnavailable(context, menuServiceUri);
        } finally {
            if (client != null) {
                releaseClient(client);
            }
        }
    }

    private static void setItemsChunk(ArrayList<RequestedItem> requestedItems,
                                      int start,
                                      int parcelLimit,
                                      Bundle bundle,
                                      ArrayList<RequestedItem> requestedItemChunk) {
        // Recycle bundle by removing chunk and then wrapping index/chunk again
        bundle.remove(EXTRA_ITEMS);
        requestedItemChunk.clear();
        // Math.min caps the final chunk at the end of the list. The same chunk list and bundle are
        // refilled for every call.
        requestedItemChunk.addAll(requestedItems.subList(start, Math.min(start + parcelLimit, requestedItems.size())));
        bundle.putParcelableArrayList(EXTRA_ITEMS, requestedItemChunk);
    }

    private static ArrayList<RequestedItem> addItemsChunk(ArrayList<RequestedItem> requestedItems,
                                                          int start,
                                                          int parcelLimit,
                                                          ArrayList<RequestedItem> requestedItemChunk,
                                                          Bundle bundle) {
        // Wrap index and chunk
        requestedItemChunk.addAll(requestedItems.subList(start, start + parcelLimit));
        bundle.putParcelableArrayList(EXTRA_ITEMS, requestedItemChunk);
        return requestedItemChunk;
    }

    private static void putRequestedItems(Context context,
                                          ProfileValue profile,
                                          Uri menuServiceUri,
                                          ArrayList<RequestedItem> requestedItems) {
        Bundle bundle;
        ArrayList<RequestedItem> requestedItemChunk = new ArrayList<RequestedItem>();
        final String method = METHOD_PUT_REQUESTED_ITEMS;
        // Send requestedItems in chunks
        try {
            // Send first set
            bundle = new Bundle();

            // Every call but the last one carries the has-more flag, so the service
            // knows when the last chunk has arrived.
            bundle.putBoolean(EXTRA_NEW_CALL, true);
            bundle.putBoolean(EXTRA_HAS_MORE, true);
            addItemsChunk(requestedItems, 0, MAX_ARRAY_PARCEL, requestedItemChunk, bundle);
            callProfile(context, profile.serialNumber, menuServiceUri, method, bundle, true);

            // Subsequent calls are not a new call
            bundle.remove(EXTRA_NEW_CALL);

            // Send subsequent sets until the last one
            int i;
            // The chunk bounds are the same as in putRequestedItemsNoProfile. The last call always
            // carries between 1 and 24 items.
            for (i = MAX_ARRAY_PARCEL;
                 (i + MAX_ARRAY_PARCEL) < requestedItems.size();
                 i += MAX_ARRAY_PARCEL) {
                setItemsChunk(requestedItems, i, MAX_ARRAY_PARCEL, bundle, requestedItemChunk);
                callProfile(context, profile.serialNumber, menuServiceUri, method, bundle, true);
            }

            // Send last set
            bundle.remove(EXTRA_HAS_MORE);
            setItemsChunk(requestedItems, i, MAX_ARRAY_PARCEL, bundle, requestedItemChunk);
            callProfile(context, profile.serialNumber, menuServiceUri, method, bundle, true);
        } catch (Exception e) {
            logUnavailable(context, menuServiceUri);
        }
    }

    /*
     * Fetches the resulting menu items one at a time, with or without a profile.
     */
    private static ArrayList<MenuItemDetails> fetchAllItems(
            Context context,
            Uri menuServiceUri,
            ProfileValue currentProfile) {

        ArrayList<MenuItemDetails> menuItems;
        if (currentProfile == null) {
            menuItems = fetchAllItemsNoProfile(context, menuServiceUri);
        } else {
            menuItems = fetchAllItemsForProfile(context, currentProfile, menuServiceUri);
        }
        return menuItems;
    }

    private static ArrayList<MenuItemDetails> fetchAllItemsNoProfile(
            Context context,
            Uri menuServiceUri) {

        boolean hasMore = true;
        ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
        final String method = METHOD_GET_RESULT_MENU_ITEMS;
        int offset = 0;
        ContentProviderClient client = null;
        try {
            client = context.getContentResolver().acquireUnstableContentProviderClient(menuServiceUri);
            if (client != null) {
                // Each call returns at most one item. Paging ends when a call returns null or the
                // result leaves out EXTRA_NEW_OFFSET. The offset the service returns is sent back
                // unchanged on the next call.
                while (hasMore) {
                    Bundle extra = new Bundle();
                    extra.putInt(EXTRA_OFFSET, offset);
                    Bundle result = callProvider(client, context, menuServiceUri, method, extra, true);
                    if (result != null) {
                        result.setClassLoader(context.getClassLoader());
                        MenuItemDetails details = result.getParcelable(EXTRA_ITEMS);
                        if (details != null) {
                            details.setExtrasClassLoader(context.getClassLoader());
                            menuItems.add(details);
                        }
                        if (result.containsKey(EXTRA_NEW_OFFSET)) {
                            offset = result.getInt(EXTRA_NEW_OFFSET);
                        } else {
                            hasMore = false;
                        }
                    } else {
                        hasMore = false;
                    }
                }
            }
        } catch (Exception e) {
            logUnavailable(context, menuServiceUri);
        } finally {
            if (client != null) {
                releaseClient(client);
            }
        }

        return menuItems;
    }

    /**
     * A client released during a retry in callProvider is released again by the caller's finally
     * block, and that second release throws IllegalStateException.
     */
    private static void releaseClient(ContentProviderClient client) {
        try {
            client.release();
        } catch (IllegalStateException ise) {
            Logger.info(LOG_TAG, "Caught IllegalStateException trying to release. Already released.");
        }
    }

    private static ArrayList<MenuItemDetails> fetchAllItemsForProfile(
            Context context,
            ProfileValue currentProfile,
            Uri menuServiceUri) {

        boolean hasMore = true;
        ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
        int offset = 0;
        final String method = METHOD_GET_RESULT_MENU_ITEMS;
        try {
            // The paging rules are the same as in fetchAllItemsNoProfile, with one profile call
            // per page.
            while (hasMore) {
                Bundle extra = new Bundle();
                extra.putInt(EXTRA_OFFSET, offset);
                Bundle result = callProfile(context, currentProfile.serialNumber, menuServiceUri, method, extra, true);
                if (result != null) {
                    result.setClassLoader(context.getClassLoader());
                    MenuItemDetails details = result.getParcelable(EXTRA_ITEMS);
                    if (details != null) {
                        details.setExtrasClassLoader(context.getClassLoader());
                        menuItems.add(details);
                    }
                    if (result.containsKey(EXTRA_NEW_OFFSET)) {
                        offset = result.getInt(EXTRA_NEW_OFFSET);
                    } else {
                        hasMore = false;
                    }
                } else {
                    hasMore = false;
                }
            }
        } catch (Exception e) {
            logUnavailable(context, menuServiceUri);
        }

        return menuItems;
    }

    /**
     * Calls the provider through the given client. The first time a DeadObjectException is received,
     * the client is released and the call is retried once with a newly acquired client.
     */
     private static Bundle callProvider(ContentProviderClient client,
                                        Context context,
                                        Uri menuServiceUri,
                                        String method,
                                        Bundle extra,
                                        boolean isRetryAllowed) throws RemoteException {
        try {
             return client.call(method, null, extra);
        } catch (RemoteException e) {
            if (e instanceof DeadObjectException) {
                if (!isRetryAllowed) {
                    Logger.fatal(LOG_TAG, e, "FATAL " +
                            "DeadObjectException in callNoProfile encountered calling %s.%s",
                            menuServiceUri, method);
                    throw e;
                } else {
                    // The dead client is released and a new one acquired. Passing false allows at
                    // most one retry per call.
                    releaseClient(client);
                    Logger.error(LOG_TAG, e,
                            "DeadObjectException in callNoProfile RETRYING %s.%s",
                            menuServiceUri, method);
                    return callProvider(context.getContentResolver().acquireUnstableContentProviderClient(menuServiceUri),
                            context, menuServiceUri, method, extra, false);
                }
            } else {
                throw e;
            }
        }
    }

    /**
     * Calls the provider in the given profile. The first time a DeadObjectException is received,
     * the call is retried once.
     */
    private static Bundle callProfile(Context context,
                                      long serialNum,
                                      Uri menuServiceUri,
                                      String method,
                                      Bundle extra,
                                      boolean isRetryAllowed) throws RemoteException{
        try {
            return ProfileManager.call(context, serialNum, menuServiceUri, method, null, extra);
        } catch (RemoteException e) {
            if (e instanceof DeadObjectException) {
                if (!isRetryAllowed) {
                    Logger.fatal(LOG_TAG, e, "FATAL " +
                            "DeadObjectException in callProfile encountered calling %s.%s",
                            menuServiceUri, method);
                    throw e;
                } else {
                    Logger.error(LOG_TAG, e,
                            "DeadObjectException in callProfile RETRYING %s.%s",
                            menuServiceUri, method);
                    // The retry uses the same serial number, since no client is held here.
                    return callProfile(context, serialNum, menuServiceUri, method, extra, false);
                }
            } else {
                throw e;
            }
        }
    }

    /**
     * Request to get a menu.
     *
     * @param context application context.
     * @param type    the type of menu to display.
     * @return {@code MenuItemDetails} that will be used to compose a menu; empty if the context is null
     *         or nothing was requested.
     */
    public List<MenuItemDetails> getMenuItems(Context context, int type) {

        List<MenuItemDetails> menuItems;
        if (context == null) {
            menuItems = new ArrayList<MenuItemDetails>(0);
        } else if (requestedItems.isEmpty() && pendingItems.isEmpty()) {
            menuItems = new ArrayList<MenuItemDetails>(0);
        } else {
            // loadItemsForProfile chooses providers by the first item's mime type. Items of
            // different mime types are therefore fetched one at a time in snapshotItems rather
            // than sent together.
            if (!hasSameMimeType()) {
                // snapshot the items
                menuItems = snapshotItems(context, type);
            } else {
                if (!pendingItems.isEmpty()) {
                    // if there are new items fetch the menu items and merge them with what was already fetched.
                    this.menuItems = collectMenuItems(context, pendingItems, requestedItems.size(), this.menuItems, type);
                    // merge into the list of available requests.
                    requestedItems.addAll(pendingItems);
                    pendingItems.clear();
                } else {
                    // if there are no new items fetch the menu items
                    this.menuItems = collectMenuItems(context, requestedItems, -1, this.menuItems, type);
                }

                mergeDuplicates(context, this.menuItems);
                // The caller receives copies carrying the sorter listener. this.menuItems stays as
                // the base for the next merge.
                menuItems = MenuItemHelper.copyWithObserver(this.menuItems, sorter);
            }
        }

        return menuItems;
    }

     /**
      * The list must be mutable. Items marked do-not-merge are never merged, and null entries,
      * including ones already in the input, are removed. Cleared items are set to null rather than
      * removed, so both loop indices stay valid until the final sweep.
      */
     static void mergeDuplicates(Context context, List<MenuItemDetails> menuItems) {
        // filter out duplicate actions: items with the same action are merged into the first one
        // and the later one is cleared.
        for (int outIndex = 0; outIndex < menuItems.size(); outIndex++) {
            MenuItemDetails mid = menuItems.get(outIndex);
            if (mid != null && !mid.isDoNotMerge()) {
                for (int inIndex = outIndex + 1; inIndex < menuItems.size(); inIndex++) {
                    MenuItemDetails innerMid = menuItems.get(inIndex);
                    if (innerMid != null && !innerMid.isDoNotMerge() && mid.getMenuAction() == innerMid.getMenuAction()) {
                        Logger.warn(LOG_TAG, "getMenuItems " +
                                "found a two MenuItemDetails with the same action, %s, working around by merging, " +
                                "but this error should be investigated and resolved.", mid.getMenuAction());
                        // the items are merged and the inner item is cleared.
                        menuItems.set(outIndex, MenuItemDetails.merge(context, mid, innerMid));
                        menuItems.set(inIndex, null);
                    }
                }
            }
        }

        // remove all of the cleared items.
        for (ListIterator<MenuItemDetails> it = menuItems.listIterator(); it.hasNext();) {
            MenuItemDetails mid = it.next();
            if (mid == null) {
                it.remove();
            }
        }
    }

    /**
     * Fetches the menu items for a list of requested items, grouped by profile. fetchMenuItems is
     * called once for each group of items sharing the same profile and the results are merged.
     *
     * @param context                 application context.
     * @param requestedItems          the requested items.
     * @param previousItemsCount      the number of previously requested items.
     * @param existingMenuItemDetails the previously fetched menu items.
     * @param type                    the type of menu.
     * @return list of menu items.
     */
    static ArrayList<MenuItemDetails> collectMenuItems(Context context,
                                                       ArrayList<RequestedItem> requestedItems,
                                                       int previousItemsCount,
                                                       ArrayList<MenuItemDetails> existingMenuItemDetails,
                                                       int type) {

        ArrayList<MenuItemDetails> menuItemDetails = null;

        // Work on a clone so that it.remove below does not empty the caller's list.
        ArrayList<RequestedItem> itemsToPass = (ArrayList<RequestedItem>) requestedItems.clone();
        while (itemsToPass.size() > 0) {
            // this is the "key" for this run through. Everything with this profile is going to be pulled in.
            ProfileValue profile = itemsToPass.get(0).getProfile();

            // build up the list for this run through.
            ArrayList<RequestedItem> requestedItemsWithProfile = new ArrayList<RequestedItem>();

            // loop through the remaining list of items matching up profiles with the "key" profile.
            for (Iterator<RequestedItem> it = itemsToPass.iterator(); it.hasNext();) {
                RequestedItem aRequestedItem = it.next();
                if (matchesProfile(aRequestedItem, profile)) {
                    requestedItemsWithProfile.add(aRequestedItem);
                    it.remove();
                }
            }

            // fetch these items and merge them with the items fetched so far.
            if (menuItemDetails == null) {
                menuItemDetails = (ArrayList<MenuItemDetails>) loadItemsForProfile(context,
                        requestedItemsWithProfile, previousItemsCount, existingMenuItemDetails, type, profile);
            } else {
                // merge changed menu details.
                menuItemDetails = mergeItems(context,
                        menuItemDetails, (ArrayList<MenuItemDetails>) loadItemsForProfile(context,
                                requestedItemsWithProfile, previousItemsCount, menuItemDetails, type, profile));
            }
        }
        return menuItemDetails;
    }

    /**
     * A null profile matches only null. Otherwise equals decides.
     */
    private static boolean matchesProfile(RequestedItem requestedItem, ProfileValue profile) {
        return (requestedItem.getProfile() == null && profile == null) ||
                (requestedItem.getProfile() != null && requestedItem.getProfile().equals(profile));
    }

    /**
     * Looks up the menu providers for the mime type (cached per mime type) and fetches the menu items
     * from them without a profile.
     *
     * @param context                 application context.
     * @param mimeType                the mime type of the requested items.
     * @param requestedItems          list of requested items.
     * @param previousItemsCount      the number of previously requested items.
     * @param existingMenuItemDetails list of existing menu items.
     * @param type                    the type of menu.
     * @return the fetched menu items.
     */
    static List<MenuItemDetails> queryCachedItems(Context context,
                                                  String mimeType,
                                                  ArrayList<RequestedItem> requestedItems,
                                                  int previousItemsCount,
                                                  ArrayList<MenuItemDetails> existingMenuItemDetails, int type) {
        // The cache key is the mime type alone, so entries are shared with queryProfileItems when
        // it runs for the current profile.
        Cursor cursor = cursorCache.get(mimeType);
        if (cursor == null) {
            try {
                cursor = context.getContentResolver().query(MenuContract.ProvidersContract.CONTENT_URI, null, null, new String[]{mimeType}, null);
                if (cursor != null) {
                    // Cache a copy of the cursor; the original is read below.
                    MatrixCursor cursorCopy = copyCursor(cursor);
                    cursorCache.put(mimeType, cursorCopy);
                } else {
                    return uninstalledPlaceholder(context);
                }
            } catch (Exception e) {
                return uninstalledPlaceholder(context);
            }
        }

        Uri providerUri;
        ArrayList<Uri> guestUris;
        // On a cache hit this is the shared cached MatrixCursor.
        MultiUriCursor wrap = new MultiUriCursor(cursor).read();
        providerUri = wrap.getProviderUri();
        guestUris = wrap.getGuestUris();

        // query action items from the Menu Service.
        return fetchMenuItems(context, providerUri, requestedItems, previousItemsCount, existingMenuItemDetails, guestUris, type, null);
    }

    static List<MenuItemDetails> queryProfileItems(Context context,
                                                  String mimeType,
                                                  ArrayList<RequestedItem> requestedItems,
                                                  int previousItemsCount,
                                                  ArrayList<MenuItemDetails> existingMenuItemDetails,
                                                  int type,
                                                  ProfileValue profile,
                                                  boolean isCacheable) {
        Cursor cursor = cursorCache.get(mimeType);
        // For a profile that is not current, the cache is neither read nor written, and the
        // providers are queried on every call.
        if (cursor == null || !isCacheable) {
            try {
                cursor = ProfileManager.query(
                        context,
                        profile,
                        MenuContract.ProvidersContract.CONTENT_URI,
                        null,
                        null,
                        new String[]{mimeType},
                        null);
                if (cursor != null) {
                    if (isCacheable) {
                        // Cache a copy of the cursor; the original is read below.
                        MatrixCursor cursorCopy = copyCursor(cursor);
                        cursorCache.put(mimeType, cursorCopy);
                    }
                } else {
                    return uninstalledPlaceholder(context);
                }
            } catch (Exception e) {
                return uninstalledPlaceholder(context);
            }
        }

        Uri providerUri;
        ArrayList<Uri> guestUris;
        MultiUriCursor wrap = new MultiUriCursor(cursor).read();
        providerUri = wrap.getProviderUri();
        guestUris = wrap.getGuestUris();

        // query action items from the Menu Service.
        return fetchMenuItems(context, providerUri, requestedItems, previousItemsCount, existingMenuItemDetails, guestUris, type, profile);
    }

    /**
     * Registers a content observer once, which clears the cached cursors when the menu providers change.
     *
     * @param context   application context.
     * @param slientNow whether the observer may be registered now.
     */
    private static synchronized void registerObserver(Context context, boolean slientNow) {
        // do we need a new one?
        if (cacheObserver == null && slientNow) {
            // no handler, so onChange is called on an arbitrary thread.
            cacheObserver = new CacheObserver(null);

            context.getContentResolver().registerContentObserver(MenuContract.ProvidersContract.CONTENT_URI, true, cacheObserver);
        }
    }

    /**
     * Reads all rows (integer and string columns) of the input cursor into a new MatrixCursor and
     * moves the input cursor back before its first row.
     *
     * @param cursor the cursor to copy.
     * @return MatrixCursor
     */
    static MatrixCursor copyCursor(Cursor cursor) {
        MatrixCursor cursorCopy = null;
        final String[] columnNames = cursor.getColumnNames();
        cursorCopy = new MatrixCursor(columnNames);
        // loop through each row in the sql result cursor checking
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            MatrixCursor.RowBuilder row = cursorCopy.newRow();
            for (String column : columnNames) {
                int index = cursor.getColumnIndex(column);

                switch (cursor.getType(index)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        row.add(cursor.getInt(index));
                        break;

                    case Cursor.FIELD_TYPE_STRING:
                        row.add(cursor.getString(index));
                        break;
                    default:
                        break;
                }
            }
        }
        // Move the input back before its first row so a later reader starts from the beginning.
        cursor.moveToPosition(-1);
        return cursorCopy;
    }

    /**
     * Get the menu items for requested items that share one profile (or no profile).
     *
     * @param context                 application context
     * @param requestedItems          the requested items.
     * @param previousItemsCount      the number of previously requested items.
     * @param existingMenuItemDetails the previously fetched menu items.
     * @param type                    the type of menu.
     * @param profile                 the profile of the items, or null.
     * @return the fetched menu items.
     */
    static List<MenuItemDetails> loadItemsForProfile(Context context,
                                                     ArrayList<RequestedItem> requestedItems,
                                                     int previousItemsCount,
                                                     ArrayList<MenuItemDetails> existingMenuItemDetails,
                                                     int type,
                                                     ProfileValue profile) {
        List<MenuItemDetails> menuItemDetails = null;

        // The list must not be empty. The first item's mime type selects the providers for every
        // item in it.
        String mimeType = requestedItems.get(0).getMimeType();
        if (profile == null) {
            Logger.debug(LOG_TAG, "No profile. Mime type: %s", mimeType);
            registerObserver(context, true);
            menuItemDetails = queryCachedItems(context, mimeType, requestedItems, previousItemsCount, existingMenuItemDetails, type);
        } else {
            // isCurrentProfile decides both whether the observer may be registered and whether the
            // cursor cache is used for this profile.
            boolean slientNow = ProfileManager.isCurrentProfile(context, profile);
            Logger.debug(LOG_TAG, "profile: %s  Mime type: %s isCurrentProfile: %b", profile, mimeType, slientNow);

            registerObserver(context, slientNow);
            menuItemDetails = queryProfileItems(context, mimeType, requestedItems, previousItemsCount, existingMenuItemDetails, type, profile, slientNow);
        }

        return menuItemDetails;
    }

    // Placeholder item returned when the menu providers can't be queried.
    static List<MenuItemDetails> uninstalledPlaceholder(Context context) {
        // This is returned when the providers query throws or yields null. The caller then gets
        // one item instead of an empty list.
        Intent placeholderIntent = new Intent();
        MenuItemDetails placeholderMid = new MenuItemDetails(
                placeholderIntent, 1,
                context.getPackageName(), "Menu Service is uninstalled or disabled", 0);
        List<MenuItemDetails> itemsList = new ArrayList<MenuItemDetails>(1);
        itemsList.add(placeholderMid);
        return itemsList;
    }

    /*
     *  Log that a menu provider is not available.
     */
    static void logUnavailable(Context context, Uri providerUri) {
        Logger.verbose(LOG_TAG, "Menu Provider %s not available.", providerUri);
    }

    /**
     * Checks whether all requested and pending items have the same mime type.
     *
     * @return true if the mime types are all the same.
     */
    private boolean hasSameMimeType() {
        // With no items at all the answer is true. The reference mime type comes from the already
        // requested items when there are any.
        if (requestedItems.size() != 0 || pendingItems.size() != 0) {
            String mimeType;
            if (requestedItems.size() > 0) {
                mimeType = requestedItems.get(0).getMimeType();
            } else {
                mimeType = pendingItems.get(0).getMimeType();
            }
            for (RequestedItem item : requestedItems) {
                if (!item.getMimeType().equals(mimeType)) {
                    return false;
                }
            }
            for (RequestedItem item : pendingItems) {
                if (!item.getMimeType().equals(mimeType)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * If there are no pending items, a copy of the existing menu items is returned.
     * Otherwise the menu items of each pending item are fetched one at a time and merged into the
     * existing menu items, which are then copied.
     *
     * @param context the application context
     * @param type    the type of menu being displayed
     * @return a copy of the menu items.
     */
    private List<MenuItemDetails> snapshotItems(Context context, int type) {
        List<MenuItemDetails> items;
        // With nothing pending, the stored items are copied without adding the sorter listener.
        if (pendingItems.isEmpty()) {
            items = new ArrayList<MenuItemDetails>(menuItems.size());
            for (MenuItemDetails md : menuItems) {
                items.add(new MenuItemDetails(md));
            }
        } else {
            // run through the pending items
            for (RequestedItem ri : pendingItems) {
                ArrayList<RequestedItem> singleItemList = new ArrayList<RequestedItem>(
                        Collections.singleton(ri));
                ArrayList<MenuItemDetails> moreMenuItems = collectMenuItems(context, singleItemList, 0, null, type);
                addToMenuItems(context, moreMenuItems);
                // This is added only after addToMenuItems has checked requestedItems.isEmpty().
                // The first item's results are stored as they are, and later ones are merged in.
                requestedItems.add(ri);
            }
            pendingItems.clear();


            // run through the current menu items, add the listener and copy them
            items = new ArrayList<MenuItemDetails>(menuItems.size());
            for (MenuItemDetails details : menuItems) {
                if (details != null) {
                    details.addListener(sorter);
                    items.add(new MenuItemDetails(details));
                }
            }
        }
        return items;
    }

    private void addToMenuItems(Context context, ArrayList<MenuItemDetails> moreMenuItems) {
        // With no earlier requests there is nothing to merge with. mergeItems keeps only actions
        // shared by both lists, so merging into an empty list would drop everything.
        if (requestedItems.isEmpty()) {
            menuItems.addAll(moreMenuItems);
        } else {
            mergeMenuItems(context, moreMenuItems);
        }
    }

    void mergeMenuItems(Context context, ArrayList<MenuItemDetails> moreMenuItems) {
        menuItems = mergeItems(context, menuItems, moreMenuItems);
    }

    private static boolean matchesAction(MenuItemDetails msg, int actionOne, int actionTwo) {
        return msg.getMenuAction() == actionOne || msg.getMenuAction() == actionTwo;
    }

    /**
     * Only the last index of each action is used. The two are swapped, not moved, when both are
     * present and nextItem comes first. Example: for (6, 7), [7, 2, 6] becomes [6, 2, 7].
     */
    private static void swapActions(ArrayList<MenuItemDetails> ret, int currentItem, int nextItem) {
        int currentIndex = -1;
        int nextIndex = -1;
        for (int i = 0; i < ret.size(); i++) {
            MenuItemDetails nextDetails = ret.get(i);
            if (nextDetails.getMenuAction() == currentItem) {
                currentIndex = i;
            } else if (nextDetails.getMenuAction() == nextItem) {
                nextIndex = i;
            }
        }
        if (currentIndex > nextIndex && nextIndex >= 0) {
            Collections.swap(ret, currentIndex, nextIndex);
        }
    }

    /**
     * State for a single mergeItems call. The done flags make collectMissing run once per action
     * pair, even when sourceItems holds both actions of a pair.
     */
    private static class ActionMerger {
        Context mContext;
        ArrayList<MenuItemDetails> sourceItems;
        ArrayList<MenuItemDetails> otherItems;
        ArrayList<MenuItemDetails> resultItems;
        MenuItemDetails currentDetails;
        int startAction;
        int endAction;

        boolean readUnreadDone = false;
        boolean flagClearDone = false;
        boolean addStarDone = false;
        boolean importantDone = false;
        Action action;

        ActionMerger(Context context, ArrayList<MenuItemDetails> sourceItems,
                     ArrayList<MenuItemDetails> otherItems, ArrayList<MenuItemDetails> resultItems) {
            mContext = context;
            this.sourceItems = sourceItems;
            this.otherItems = otherItems;
            this.resultItems = resultItems;
        }

        void setCurrent(MenuItemDetails details) {
            currentDetails = details;
        }

        boolean isActionDone() {
            boolean ret;
            switch (action) {
                case READ_UNREAD:
                    ret = readUnreadDone;
                    break;
                case FLAG_CLEAR_FLAG:
                    ret = flagClearDone;
                    break;
                case ADD_STAR_REMOVE_UNSTAR:
                    ret = addStarDone;
                    break;
                case IMPORTANT_NOT_IMPORTANT:
                    ret = importantDone;
                    break;
                default:
                    ret = false;
            }
            return ret;
        }

        /**
         * Each Action covers two action values. The same pairs are tested in mergeItems and
         * ordered in finish, so a new pair has to be added in all three places.
         */
        void setAction(Action action) {
            this.action = action;
            switch (action) {
                case READ_UNREAD:
                    startAction = 2;
                    endAction = 3;
                    break;
                case FLAG_CLEAR_FLAG:
                    startAction = 6;
                    endAction = 7;
                    break;
                case ADD_STAR_REMOVE_UNSTAR:
                    startAction = 16;
                    endAction = 17;
                    break;
                case IMPORTANT_NOT_IMPORTANT:
                    startAction = 35;
                    endAction = 36;
                    break;
                default:
                    break;
            }
        }

        void markActionDone() {
            switch (action) {
                case READ_UNREAD:
                    readUnreadDone = true;
                    break;
                case FLAG_CLEAR_FLAG:
                    flagClearDone = true;
                    break;
                case ADD_STAR_REMOVE_UNSTAR:
                    addStarDone = true;
                    break;
                case IMPORTANT_NOT_IMPORTANT:
                    importantDone = true;
                    break;
                default:
                    break;
            }
        }

        /**
         * This reorders resultItems in place and returns the same list.
         */
        ArrayList<MenuItemDetails> finish() {
            // order each pair of actions consistently in the result.
            swapActions(resultItems, 2, 3);
            swapActions(resultItems, 6, 7);
            swapActions(resultItems, 16, 17);
            swapActions(resultItems, 35, 36);

            return resultItems;
        }

        enum Action {READ_UNREAD, FLAG_CLEAR_FLAG, ADD_STAR_REMOVE_UNSTAR, IMPORTANT_NOT_IMPORTANT}
    }

    /**
     * Apply the current merge action.
     */
    static void applyAction(ActionMerger merger, ActionMerger.Action action) {
        // setCurrent must be called first, since currentDetails is read below.
        merger.setAction(action);

        boolean added = false;
        boolean otherHas = false;
        // Each other item with the same action is merged separately, so duplicates in otherItems
        // give several result entries.
        for (MenuItemDetails otherDetails : merger.otherItems) {
            // items with the same action in both lists are merged.
            if (merger.currentDetails.getMenuAction() == otherDetails.getMenuAction()) {
                merger.resultItems.add(MenuItemDetails.merge(merger.mContext, merger.currentDetails, otherDetails));
                added = true;
            }
            otherHas = otherHas ? true : matchesAction(otherDetails, merger.startAction, merger.endAction);
        }

        // If nothing matched exactly but otherItems holds either action of the pair, the current
        // item is kept unmerged. If otherItems holds neither, the current item is dropped.
        // Example: source [2] and other [3] give 2 here, and collectMissing adds the other 3.
        if (!added && otherHas) {
            // the other list has the paired action, so keep the current item
            merger.resultItems.add(merger.currentDetails);
        }

        if (!merger.isActionDone()) {
            // once per action pair, add the other list's items that the source list is missing.
            collectMissing(merger.sourceItems, merger.otherItems, merger.resultItems, merger.startAction, merger.endAction);
        }
        merger.markActionDone();
    }

    /**
     * An item from otherItems is added only when its action is in the pair, sourceItems lacks that
     * exact action, and sourceItems holds the other action of the pair.
     */
    private static void collectMissing(ArrayList<MenuItemDetails> sourceItems, ArrayList<MenuItemDetails> otherItems, ArrayList<MenuItemDetails> resultItems, int startAction, int endAction) {
        for (MenuItemDetails otherDetails : otherItems) {
            boolean defined = false;
            boolean otherHas = false;
            if (matchesAction(otherDetails, startAction, endAction)) {
                // first need to check if the action is already in outgoing before adding it
                for (MenuItemDetails outgoing : sourceItems) {
                    if (outgoing.getMenuAction() == otherDetails.getMenuAction()) {
                        defined = true;
                        break;
                    }
                    otherHas = matchesAction(outgoing, startAction, endAction) ? true : otherHas;
                }
            }
            if (defined == false && otherHas) {
                resultItems.add(otherDetails);
            }
        }
    }

    /**
     * The listed actions are not simple. Unless they fall in one of the four pairs or are marked
     * do-not-merge, mergeItems leaves them out of the result.
     */
    private static boolean isSimpleAction(MenuItemDetails msg) {
        boolean simpleAction;
        switch (msg.getMenuAction()) {
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 22:
            case 25:
            case 31:
            case 32:
            case 33:
            case 34:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 44:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 66:
            case 67:
                simpleAction = false;
                break;
            default:
                simpleAction = true;
                break;
        }
        return simpleAction;
    }

    private static boolean isHidden(MenuItemDetails msg) {
        return msg.isDoNotMerge();
    }

    /**
     * This acts only when the action occurs in both lists. Every do-not-merge item with that
     * action, from either list, is then added unmerged.
     */
    private static void mergeGroup(Context context, MenuItemDetails current, ArrayList<MenuItemDetails> sourceItems, ArrayList<MenuItemDetails> otherItems, ArrayList<MenuItemDetails> resultItems) {
        boolean sourceHas = false;
        for (MenuItemDetails outgoing : sourceItems) {
            if (outgoing.getMenuAction() == current.getMenuAction()) {
                sourceHas = true;
                break;
            }
        }
        boolean otherHas = false;
        for (MenuItemDetails other : otherItems) {
            if (other.getMenuAction() == current.getMenuAction()) {
                otherHas = true;
                break;
            }
        }

        if (sourceHas && otherHas) {
            for (MenuItemDetails outgoing : sourceItems) {
                if (outgoing.getMenuAction() == current.getMenuAction() && outgoing.isDoNotMerge()) {
                    resultItems.add(outgoing);
                }
            }
            for (MenuItemDetails other : otherItems) {
                if (other.getMenuAction() == current.getMenuAction() && other.isDoNotMerge()) {
                    resultItems.add(other);
                }
            }
        }
    }

    /**
     * The result holds only actions present in both lists, apart from the pair rules in
     * applyAction. Order follows sourceItems, and finish then fixes the order within each pair.
     * Null entries in either list are not tolerated.
     */
    static ArrayList<MenuItemDetails> mergeItems(Context context, ArrayList<MenuItemDetails> sourceItems, ArrayList<MenuItemDetails> otherItems) {
        ArrayList<MenuItemDetails> ret = new ArrayList<MenuItemDetails>();
        HashSet<Integer> hiddenDone = new HashSet<Integer>();

        ActionMerger merger = new ActionMerger(context, sourceItems, otherItems, ret);
        for (MenuItemDetails current : sourceItems) {
            merger.setCurrent(current);
            // Several source items can carry the same do-not-merge action, and hiddenDone makes
            // sure each such action is handled once.
            if (isHidden(current)) {
                // each unmerged action is handled once
                if (!hiddenDone.contains(current.getMenuAction())) {
                    mergeGroup(context, current, sourceItems, otherItems, ret);
                    hiddenDone.add(current.getMenuAction());
                }
            } else if (matchesAction(current, 2, 3)) {
                applyAction(merger, ActionMerger.Action.READ_UNREAD);
            } else if (matchesAction(current, 6, 7)) {
                applyAction(merger, ActionMerger.Action.FLAG_CLEAR_FLAG);
            } else if (matchesAction(current, 16, 17)) {
                applyAction(merger, ActionMerger.Action.ADD_STAR_REMOVE_UNSTAR);
            } else if (matchesAction(current, 35, 36)) {
                applyAction(merger, ActionMerger.Action.IMPORTANT_NOT_IMPORTANT);
            } else if (isSimpleAction(current)) {
                // keep simple actions present in both lists, merged
                for (MenuItemDetails other : otherItems) {
                    if (current.getMenuAction() == other.getMenuAction()) {
                        ret.add(MenuItemDetails.merge(context, current, other));
                    }
                }
            }
        }
        ret = merger.finish();
        return ret;
    }

    /*
     * Reads the provider uri (the row marked as owner) and the guest uris from a menu providers
     * cursor, then closes the cursor.
     */
    static class MultiUriCursor {
        private final Cursor cursor;
        private Uri providerUri;
        private ArrayList<Uri> guestUris;

        /**
         * @param cursor the cursor to wrap.
         */
        MultiUriCursor(Cursor cursor) {
            this.cursor = cursor;
        }

        public Uri getProviderUri() {
            return providerUri;
        }

        public ArrayList<Uri> getGuestUris() {
            return guestUris;
        }

        /**
         * get the values from the cursor and fill in the uris
         */
        public MultiUriCursor read() {
            // Create a blank list of guest Uris
            providerUri = null;
            guestUris = new ArrayList<Uri>();
            // The cached cursor can be read from several threads. Locking on it keeps their
            // position moves from interleaving.
            synchronized (cursor) {
                try {
                    int index = cursor.getColumnIndex("isowner");
                    int uriIndex = cursor.getColumnIndex("provideruri");

                    cursor.moveToPosition(-1);
                    // If several rows are marked as owner, the last one wins. Every other row
                    // becomes a guest URI.
                    while (cursor.moveToNext()) {
                        int isOwner = cursor.getInt(index);
                        Uri uri = Uri.parse(cursor.getString(uriIndex));
                        if (isOwner != 0) {
                            providerUri = uri;
                        } else {
                            guestUris.add(uri);
                        }
                    }

                    // Move the cursor back so the data can be read again.
                    cursor.moveToPosition(-1);
                } catch (Exception e) {
                    // Whatever was read before the exception is kept. The fallback below still
                    // applies.
                    Logger.error(LOG_TAG, e, "Error invoking MultiUriWrapper");
                } finally {
                    cursor.close();
                }
            }
            // With no owner row the fallback provider is used, so fetchMenuItems always gets a
            // non-null provider URI.
            if (providerUri == null) {
                providerUri = MenuContract.ProvidersContract.FallbackContract.CONTENT_URI;
            }
            return this;
        }
    }

    private static class CacheObserver extends ContentObserver {
        CacheObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Delegate so that both onChange overloads clear the cache.
            onChange(selfChange, null);
            Logger.debug(LOG_TAG, "onChange(boolean) is called");
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (cursorCache != null) {
                // Clear the previous cache
                cursorCache.clear();
            }
            Logger.debug(LOG_TAG, "onChange(boolean, Uri) is called");
        }
    }
}
