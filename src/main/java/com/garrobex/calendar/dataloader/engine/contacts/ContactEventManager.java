/*
 * Keeps a contact-event cache, refreshes it through ContactEventRequestService and answers date
 * lookups from it. refresh() sends a Request carrying the cache, a callback and this manager's
 * handler. The service refills the cache and posts the request back, and the handler clears the
 * refreshing flag and runs the callbacks. At most one request is in flight, and there are no
 * watchers, so only refresh callbacks hear of new data.
 */
package com.garrobex.calendar.dataloader.engine.contacts;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.dataloader.cache.contact.ContactEventCache;
import com.garrobex.calendar.entity.contact.ContactEvent;
import com.garrobex.common.ui.util.Preconditions;

import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ContactEventManager {

    public interface RefreshCallback {
        void onRefreshed(ContactEventCache cache);
    }

    /**
     * Gets the finished request back on the Looper thread it was bound to when the manager was
     * built. The weak reference stops pending messages from holding the manager; a lost manager
     * only logs.
     */
    public static class RequestHandler extends Handler {

        private final WeakReference<ContactEventManager> managerRef;

        private RequestHandler(final ContactEventManager manager) {
            Preconditions.checkNotNull(manager);
            managerRef = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(final Message msg) {
            LogUtils.verbose("ContactEventManager", "handleMessage");
            if (!(msg.obj instanceof ContactEventRequestService.Request)) {
                LogUtils.warn("ContactEventManager", "RequestHandler got a message with unknown data");
                return;
            }

            final ContactEventManager manager = managerRef.get();
            if (manager == null) {
                LogUtils.error("ContactEventManager", "RequestHandler lost its reference to the ContactEventManager");
                return;
            }
            // Reset first so a callback may start a new refresh. The pending list is copied and
            // cleared, so callers added meanwhile wait for that next run. The request's own
            // callback goes first.
            manager.refreshing = false;
            final ContactEventRequestService.Request request = (ContactEventRequestService.Request) msg.obj;
            final ContactEventCache cache = request.cache;
            final List<RefreshCallback> callbacks = new ArrayList<>(manager.pendingListeners);
            manager.pendingListeners.clear();
            if (request.callback != null) {
                request.callback.onRefreshed(cache);
            }
            for (final RefreshCallback callback : callbacks) {
                callback.onRefreshed(cache);
            }
            callbacks.clear();
        }
    }

    private final ContactEventCache contactEventCache = new ContactEventCache();

    private final List<RefreshCallback> pendingListeners = new ArrayList<>();

    private final RequestHandler requestHandler = new RequestHandler(this);
    private boolean refreshing;


    public void refresh(final Context context, final RefreshCallback callback) {
        Preconditions.checkNotNull(context);
        LogUtils.verbose("ContactEventManager", "refresh");

        // A second caller during a refresh is parked rather than starting another query; a null
        // callback is dropped.
        if (refreshing) {
            LogUtils.verbose("ContactEventManager", "refresh suppressed");
            if (callback != null) {
                pendingListeners.add(callback);
            }
        } else {
            ContactEventRequestService.submitRequest(context,
                new ContactEventRequestService.Request(requestHandler, contactEventCache, callback));
            refreshing = true;
        }
    }


    public List<ContactEvent> getContactEvents(final DateKey key) {
        Preconditions.checkNotNull(key);
        // Version 0 only triggers a warning; the lookup still goes to the cache, which may not
        // have been filled yet.
        if (contactEventCache.getVersion() == 0) {
            LogUtils.warn("ContactEventManager",
                "getContactEvents() called before the cache has any completed transactions");
        }
        return contactEventCache.getEvents(key);
    }

    public boolean isEmpty() {
        return contactEventCache.getHitEntries().isEmpty();
    }


    public void dump(final PrintWriter writer) {
        LogUtils.printFormatted(writer, "::::%s dump:", "ContactEventManager");

        LogUtils.printFormatted(writer, "mIsRefreshing=%b", refreshing);

        LogUtils.printFormatted(writer, "mContactEventCache contents start next line:");
        contactEventCache.dump(writer);
    }
}
