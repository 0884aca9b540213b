package com.garrobex.menu.request;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import com.garrobex.common.logging.Logger;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;

import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * The MenuProvider is a content provider that supplies menu items through
 * {@link #call}. Subclasses provide the items by implementing
 * {@link #loadMenuItems}.
 */

public abstract class MenuProvider extends ContentProvider {
    /**
     * The existing set of menu item details associated with the selected items at
     * the time the Menu was last requested
     */
    private ArrayList<MenuItemDetails> existingMenuItemDetails = new ArrayList<MenuItemDetails>();

    /**
     * The set of items selected at the time the menu was last requested
     */
    private ArrayList<RequestedItem> requestedItems = new ArrayList<RequestedItem>();

    /**
     * The set of MenuItemDetails that needs to be sent back to displaying app
     * one at a time
     */
    private ArrayList<MenuItemDetails> resultMenuItemDetails = new ArrayList<MenuItemDetails>();

    /**
     * Provides a mechanism for passing data back and forth between two
     * processes without exposing the underlying database. The getMenuItems
     * call returns a collection of menu details ({@link MenuItemDetails})
     * which is loaded from the menu item implementation
     * {@link MenuProvider#loadMenuItems}.
     *
     * @param method the name of the method to be called
     * @param arg    this value will not be used in the bundles being sent in.
     * @param extras the input/output data map.
     * @return a bundle of output data.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // An unrecognised method name returns null. The method name must not be null, since equals
        // is called on it.
        Bundle bundle = null;

        if (method.equals("getMenuItems")) {
            bundle = getMenuItems(arg, extras);
        } else if (method.equals("getResultMenuItemDetails")) {
            bundle = getResultMenuItemDetails(arg, extras);
        } else if (method.equals("putExistingMenuItemDetails")) {
            bundle = putExistingMenuItemDetails(arg, extras);
        } else if (method.equals("putRequestedItems")) {
            bundle = putRequestedItems(arg, extras);
        }

        return bundle;
    }

    /**
     * Pages results one item per call. The caller sends an offset and gets back that item, plus
     * newoffset while more remain. Example with 3 items: offset 1 returns item 1 and newoffset 2;
     * offset 2 returns item 2 and no newoffset, which marks the last item.
     */
    private Bundle getResultMenuItemDetails(String arg, Bundle extras) {
        Bundle bundle;

        bundle = new Bundle();

        // A missing offset key reads as 0.
        int offset = extras.getInt("com.garrobex.menu.service.offset");
        if (resultMenuItemDetails.isEmpty()) {
            return bundle;
        }

        // An offset outside the list returns an empty bundle instead of throwing.
        if (offset < 0 || offset >= resultMenuItemDetails.size()) {

            Logger.warn("MenuProvider", ":getResultMenuItemDetails offset out of bounds");
            return bundle;
        }

        bundle.putParcelable("com.garrobex.menu.service.items", resultMenuItemDetails.get(offset));
        if((offset+1) < resultMenuItemDetails.size()){
            offset += 1;
            bundle.putInt("com.garrobex.menu.service.newoffset", offset);
        }

        return bundle;
    }

    /**
     * Existing details arrive one per call. The presence of the newcall key, whatever its value,
     * starts a new sequence by dropping the details collected earlier.
     */
    private Bundle putExistingMenuItemDetails(String arg, Bundle extras) {
        Bundle bundle;

        bundle = new Bundle();

        // Without a Context the call is ignored and nothing is stored.
        if (getContext() != null) {

            // The provider's class loader is needed to unparcel MenuItemDetails sent by another
            // process.
            extras.setClassLoader(getContext().getClassLoader());

            boolean isNewCall = extras.containsKey("com.garrobex.menu.service.newcall");
            if (isNewCall) {
                existingMenuItemDetails.clear();
            }

            MenuItemDetails item = extras
                    .getParcelable("com.garrobex.menu.service.existingMenuItemDetails");
            // If the key is missing, null is added to the list.
            existingMenuItemDetails.add(item);
        }

        return bundle;
    }

    /**
     * Requested items accumulate across calls until newcall or a served getMenuItems clears them.
     * A missing or empty list adds nothing.
     */
    private Bundle putRequestedItems(String arg, Bundle extras) {
        Bundle bundle;

        bundle = new Bundle();

        if (getContext() != null) {

            extras.setClassLoader(getContext().getClassLoader());

            boolean isNewCall = extras.containsKey("com.garrobex.menu.service.newcall");
            if (isNewCall) {
                requestedItems.clear();
            }

            ArrayList<RequestedItem> parcelableArrayList =
                    extras.getParcelableArrayList("com.garrobex.menu.service.items");
            if ((parcelableArrayList != null) && (!parcelableArrayList.isEmpty())) {
                requestedItems.addAll(parcelableArrayList);
            }
        }

        return bundle;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Sole method to implement by subclasses to provide menu items.
     *
     * @param request {@link MenuRequest} containing current set of requested items
     * @return Items that will be listed in the menu. Returned menu items
     * should be suitable to the context. Cannot be null, may be empty.
     */
    protected abstract ArrayList<MenuItemDetails> loadMenuItems(
            MenuRequest request);

    /**
     * Private implementation
     *
     * @param arg    unused
     * @param extras the input/output data map
     * @return a bundle of output data.
     */
    private Bundle getMenuItems(String arg, Bundle extras) {

        // Stays null when extras is null or no requested items are found, so the caller then
        // receives a null bundle.
        Bundle bundle = null;

        if (extras == null) {
            Logger.error("MenuProvider", "extras is null.");
        } else {
            MenuRequest menuActionsRequest = buildRequest(extras);
            // If the list of selected ids is null or empty then exit.
            if (menuActionsRequest.getRequestedItems() == null
                    || menuActionsRequest.getRequestedItems().size() <= 0) {
                Logger.error("MenuProvider", "Selected Items is null or empty.");
            } else {
                // Fetch menu items from inheriting class
                ArrayList<MenuItemDetails> actionsToReturn = loadMenuItems(menuActionsRequest);

                // From 50 items on, the results are kept here and fetched one at a time
                bundle = new Bundle();
                // With no previous count, the size of the items pushed through putRequestedItems
                // decides, not the request's own list. Example: 49 pushed items are returned
                // inline; 50 switch to per-action fetching through getResultMenuItemDetails.
                // Otherwise a count of 49 is returned inline and 50 is paged.
                if (menuActionsRequest.getPreviousItemsCount() == 0) {
                    if(requestedItems.size() < 50) {
                        bundle.putParcelableArrayList("com.garrobex.menu.service.items", actionsToReturn);
                    }else{
                        // Earlier results are replaced, so paging only ever covers the latest
                        // request.
                        resultMenuItemDetails.clear();
                        resultMenuItemDetails.addAll(actionsToReturn);
                        bundle.putBoolean("com.garrobex.menu.service.requiresPerActionFetch" ,
                                true);
                    }
                } else if (menuActionsRequest.getPreviousItemsCount() < 50) {
                    bundle.putParcelableArrayList("com.garrobex.menu.service.items", actionsToReturn);
                } else {
                    resultMenuItemDetails.clear();
                    resultMenuItemDetails.addAll(actionsToReturn);
                    bundle.putBoolean("com.garrobex.menu.service.requiresPerActionFetch" , true);
                }

                // Pushed items are dropped once served, so the next request starts empty.
                // existingMenuItemDetails is not cleared here and is kept until the next newcall.
                requestedItems.clear();
            }
        }

        return bundle;
    }

    /**
     * Without a Context the request comes back with null items, which makes getMenuItems log an
     * error and return null.
     */
    private MenuRequest buildRequest(Bundle extras) {
        MenuRequest menuActionsRequest = new MenuRequest();

        Context context = getContext();
        if (context != null) {
            // Use this provider's class loader to read the parcelables in the bundle.
            extras.setClassLoader(context.getClassLoader());

            int type;
            try {
                type = extras.getInt("com.garrobex.menu.service.type");
            } catch (Exception e) {
                e.printStackTrace();
                // An unreadable type falls back to 7, which then passes the check below.
                type = 7;
            }

            // Zero and any bit above the low eight are not valid types
            if (type == 0
                    || (type | 0xff)
                    != 255) {
                Logger.error("MenuProvider", "Bad type specified. " +
                        "Defaulting to Normal");
                type = 1;
            }
            menuActionsRequest.setType(type);

            readRequestedItems(extras, menuActionsRequest);
            readPreviousItemsCount(extras, menuActionsRequest);

            // A missing guests list gives a GuestMenuProvider with no uris.
            ArrayList<Uri> guests =
                    extras.getParcelableArrayList("com.garrobex.menu.service.guests");
            menuActionsRequest.setGuests(
                    new GuestMenuProvider(guests));

            readExistingItems(extras, menuActionsRequest);
        }
        return menuActionsRequest;
    }

    /**
     * A list sent in the bundle wins. Otherwise the request gets a copy of the details pushed
     * through putExistingMenuItemDetails.
     */
    private void readExistingItems(Bundle extras, MenuRequest menuActionsRequest) {
        ArrayList<MenuItemDetails> sentDetails = extras
                .getParcelableArrayList("com.garrobex.menu.service.existingMenuItemDetails");
        if (sentDetails == null) {
            menuActionsRequest.setExistingMenuItemDetails(
                    new ArrayList<MenuItemDetails>(existingMenuItemDetails));
        } else {
            menuActionsRequest.setExistingMenuItemDetails(sentDetails);
        }
    }

    /**
     * A list sent in the bundle wins. Otherwise the request gets a copy of the pushed items, so
     * clearing requestedItems after loading leaves the request's list intact.
     */
    private void readRequestedItems(Bundle extras, MenuRequest menuActionsRequest) {
        ArrayList<RequestedItem> sentItems = extras
                .getParcelableArrayList("com.garrobex.menu.service.items");
        if (sentItems == null) {
            menuActionsRequest.setRequestedItems(
                    new ArrayList<RequestedItem>(requestedItems));
        } else {
            menuActionsRequest.setRequestedItems(sentItems);
        }
    }

    /**
     * Older callers send the whole previous list, and only its size is used. The newer count key
     * defaults to 0 when absent.
     */
    private void readPreviousItemsCount(Bundle extras, MenuRequest menuActionsRequest) {
        if (extras.containsKey("com.garrobex.menu.service.previousItems")) {
            Logger.warn("MenuProvider", "Received a bundle from an " +
                    "outdated MenuProvider");
            ArrayList<MenuItemDetails> previousItems =
                    extras.getParcelableArrayList("com.garrobex.menu.service.previousItems");
            if(previousItems!= null){
                menuActionsRequest.setPreviousItemsCount(previousItems.size());
            }else{
                menuActionsRequest.setPreviousItemsCount(0);
            }
        } else {
            menuActionsRequest.setPreviousItemsCount(extras.getInt("com.garrobex.menu.service.previousItemsCount", 0));
        }
    }

    /**
     * These data operations are final and inert, so subclasses can only supply content through
     * loadMenuItems.
     */
    @Override
    public final Cursor query(Uri uri, String[] projection, String selection,
                              String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection,
                              String[] selectionArgs, String sortOrder, CancellationSignal cancellationSignal) {
        // Delegates to the five-argument query and so also returns null.
        return this.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public final String getType(Uri uri) {
        return null;
    }

    @Override
    public final Uri canonicalize(Uri uri) {
        return super.canonicalize(uri);
    }

    @Override
    public final Uri uncanonicalize(Uri uri) {
        return super.uncanonicalize(uri);
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final int bulkInsert(Uri uri, ContentValues[] values) {
        return super.bulkInsert(uri, values);
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection,
                            String[] selectionArgs) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return super.openFile(uri, mode);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode, CancellationSignal signal) throws
            FileNotFoundException {
        return super.openFile(uri, mode, signal);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        return super.openAssetFile(uri, mode);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return super.openAssetFile(uri, mode, signal);
    }

    @Override
    public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
        return super.getStreamTypes(uri, mimeTypeFilter);
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
            throws FileNotFoundException {
        return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
    }

    @Override
    public <T> ParcelFileDescriptor openPipeHelper(Uri uri, String mimeType, Bundle opts, T args,
                                                   PipeDataWriter<T> func) throws FileNotFoundException {
        return super.openPipeHelper(uri, mimeType, opts, args, func);
    }

    @Override
    protected final boolean isTemporary() {
        return super.isTemporary();
    }

    @Override
    public final void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
    }

    @Override
    public final ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        return super.applyBatch(operations);
    }

    @Override
    public final void shutdown() {
        super.shutdown();
    }
}
