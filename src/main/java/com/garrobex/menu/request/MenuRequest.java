package com.garrobex.menu.request;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;

import java.util.ArrayList;

/**
 * {@link MenuRequest} holds information needed to complete a call to
 * {@link MenuProvider#loadMenuItems}
 *
 */
public class MenuRequest {
    /**
     * The set of items selected
     */
    private ArrayList<RequestedItem> mRequestedItems;
    /**
     * The number of previous menu items
     */
    private int mPreviousItemsCount;
    /**
     * The type of menu to display
     */
    private int mType;

    /**
     * The guest providers that were passed in by the caller.
     */
    private GuestMenuProvider mGuests;

    /**
     * The list of existing menu item details retrieved by the caller
     */
    private ArrayList<MenuItemDetails> mExistingMenuItemDetails;

    /**
     * A request built here has null lists and guests, a previous-items count of 0 and a type of 0
     * until the setters run. MenuProvider.buildRequest calls them only when a Context is
     * available.
     */
    public MenuRequest() {

    }

    /**
     * Set the messages selected at the time the menu was requested
     *
     * @param messages selected items
     */
    public void setRequestedItems(ArrayList<RequestedItem> messages) {
        // The list is kept as passed, not copied, so later changes by the caller show through
        // getRequestedItems.
        mRequestedItems = messages;
    }

    /**
     * Set the number of previous menu items.
     *
     * @param items
     */
    public void setPreviousItemsCount(int items) {
        mPreviousItemsCount = items;
    }

    /**
     * Set the type of menu desired.
     *
     * @param type
     */
    public void setType(int type) {
        mType = type;
    }

    /**
     * Set the guest providers for the requested items.
     *
     * @param guests
     */
    public void setGuests(GuestMenuProvider guests) {
        mGuests = guests;
    }

    public void setExistingMenuItemDetails(
            ArrayList<MenuItemDetails> existingMenuItemDetails) {
        // Kept as passed. It stays null if this setter is never called.
        mExistingMenuItemDetails = existingMenuItemDetails;
    }

    public ArrayList<RequestedItem> getRequestedItems() {
        return mRequestedItems;
    }

    /**
     * Get the number of previous menu items.
     */
    public int getPreviousItemsCount() {
        return mPreviousItemsCount;
    }

    /**
     * Get the type of menu to be displayed.
     */
    public int getType() {
        return mType;
    }

    /**
     * Get the guest providers for the selected items.
     */
    public GuestMenuProvider getGuests() {
        return mGuests;
    }

    /**
     * Returns null when setExistingMenuItemDetails was never called.
     */
    public ArrayList<MenuItemDetails> getExistingMenuItemDetails() {
        return mExistingMenuItemDetails;
    }
}
