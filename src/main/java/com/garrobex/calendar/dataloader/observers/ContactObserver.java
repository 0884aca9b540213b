package com.garrobex.calendar.dataloader.observers;

import android.Manifest;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.dataloader.DataLoaderBinder;
import com.garrobex.calendar.dataloader.cache.contact.ContactEventCache;
import com.garrobex.calendar.dataloader.engine.contacts.ContactEventManager;

/**
 * Registers to watch changes to the {@link android.provider.ContactsContract.Contacts#CONTENT_URI}
 * for changes so that the {@link DataLoaderBinder}'s {@link ContactEventCache} may be updated.
 */
public class ContactObserver extends AbstractDataObserver {
    private final DampeningHandler dampeningHandler = new DampeningHandler(new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    });

    public ContactObserver(final DataLoaderBinder dataLoader) {
        super(dataLoader);
    }

    @Override
    public Uri getUri() {
        return ContactsContract.Contacts.CONTENT_URI;
    }

    @Override
    protected String getPermission() {
        return Manifest.permission.READ_CONTACTS;
    }

    @Override
    public void onChange(final boolean selfChange, final Uri uri) {
        LogUtils.debug("ContactContentObserver", "Observer onChange self=%b, uri=%s",
                selfChange, uri);

        if (selfChange) {
            refresh();
        } else {
            // Wait 5 seconds before refreshing. If onChange is called again
            // in the meantime, wait again.
            dampeningHandler.postRefresh(5000);

            // The contacts need to be refreshed at some point after this,
            // so we mark it as dirty.
            dirty = true;
        }
    }

    @Override
    public void unregister(Context context) {
        dampeningHandler.clear();
        super.unregister(context);
    }

    private void refresh() {

        clearDirty();
        dataLoader.getContactsCache().refresh(dataLoader.getContext(),
                new ContactEventCacheRefreshCallback());
    }

    private class ContactEventCacheRefreshCallback implements ContactEventManager.RefreshCallback {

        @Override
        public void onRefreshed(ContactEventCache cache) {
            refreshOnChange();
        }
    }

}
