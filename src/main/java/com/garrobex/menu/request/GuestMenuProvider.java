package com.garrobex.menu.request;

import android.content.Context;
import android.net.Uri;

import com.garrobex.common.logging.Logger;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * {@link GuestMenuProvider} contains the uris of the guest {@link MenuProvider}
 * instances passed in with a menu request.
 *
 */
public class GuestMenuProvider {
    /**
     * The set of MenuItemProvider uris which are to be queried for menu items for
     * any call of {@link GuestMenuProvider#loadMenuItems}
     */
    private Set<Uri> mGuestUris;

    /**
     * {@link GuestMenuProvider} is constructed from the collection of guest
     * {@link Uri}'s passed in with a menu request.
     *
     * @param guests the Uri's of the {@link MenuProvider} instances to be
     *               queried
     */
    protected GuestMenuProvider(Collection<Uri> guests) {
        // A null collection becomes an empty set, so the lookups in loadMenuItems never meet a
        // null set.
        if (guests == null) {
            mGuestUris = new LinkedHashSet<>(0);
        } else {
            // The LinkedHashSet drops duplicate uris and keeps the order in which they were first
            // seen.
            mGuestUris = new LinkedHashSet<>(guests);
        }
    }

    /**
     * Returns a copy of the contents of the GuestMenuProvider
     *
     * @return set of all contained MenuItemProvider uris
     */
    public Set<Uri> getGuestUris() {
        // Returns a copy, so callers cannot change which uris loadMenuItems will accept.
        return new LinkedHashSet<>(mGuestUris);
    }

    /**
     * Loads the {@link MenuItemDetails} instances from the
     * {@link MenuProvider#loadMenuItems} form the {@link MenuProvider}
     * instance specified
     *
     * @param context    context
     * @param uri        the uri to load from
     * @param menuActionRequest the requested set of actions being requested
     * @return the loaded {@link MenuItemDetails} instances
     */
    public List<MenuItemDetails> loadMenuItems(
            Context context, Uri uri, MenuRequest menuActionRequest) {
        List<MenuItemDetails> menuActions;
        // Only uris passed in with the request are queried. Any other uri gives an empty list
        // without contacting that provider.
        if (mGuestUris == null || mGuestUris.isEmpty() || !mGuestUris
                .contains(uri)) {
            menuActions = new ArrayList<>(0);
        } else {
            try {
                // The profile comes from the first requested item, so the request must hold at
                // least one item. An empty list throws here and ends in the catch below.
                menuActions = MenuServiceClient.fetchMenuItems(context, uri,
                        menuActionRequest.getRequestedItems(),
                        menuActionRequest.getPreviousItemsCount(),
                        menuActionRequest.getExistingMenuItemDetails(), null,
                        menuActionRequest.getType(),
                        menuActionRequest.getRequestedItems().get(0).getProfile());
            } catch (Exception e) {
                // Guest provider exceptions are to be consumed
                Logger.error("MenuService", "GuestMenuProviders: " +
                        "Exception for provider: %s", uri, e);
                // A failing guest yields an empty list, so one bad provider cannot break the
                // host's menu.
                menuActions = new ArrayList<>(0);
            }
        }

        return menuActions;
    }

    /**
     * Hash and equality depend only on the uri set. Set equality ignores order, so providers given
     * {a, b} and {b, a} are equal and hash alike.
     */
    @Override
    public int hashCode() {
        int result = 31;
        result += mGuestUris.hashCode();

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        GuestMenuProvider other = (GuestMenuProvider) obj;
        return mGuestUris.equals(other.mGuestUris);
    }
}
