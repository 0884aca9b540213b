package com.garrobex.calendar.dataloader.engine.instances.request;

import android.content.Context;
import android.os.Message;
import android.os.SystemClock;

import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.dataloader.cache.instances.AbstractInstanceCache;
import com.garrobex.calendar.dataloader.engine.calendars.CalendarManager;
import com.garrobex.calendar.dataloader.engine.contacts.ContactEventManager;
import com.garrobex.calendar.dataloader.engine.instances.UserInstanceWindow.RequestHandler;
import com.garrobex.common.ui.util.Preconditions;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Generic superclass for asynchronous instance requests.
 * <p>
 * This class represents an asynchronous operation to fetch instances and
 * store them into a global cache. Once the work is done, the request is sent
 * back to its {@link RequestHandler}.
 */
public abstract class AbstractInstanceRequest {

    /**
     * Shared by every subclass, so IDs are unique across all request kinds; getAndIncrement keeps
     * them distinct even when requests are created on several threads.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);

    protected final long startTimeMillis;
    protected final int requestId;
    protected final RequestHandler handler;
    protected final AbstractInstanceCache cache;
    protected final CalendarManager calendarsEngine;
    protected final ContactEventManager contactsEngine;

    public AbstractInstanceRequest(final RequestHandler handler, final AbstractInstanceCache cache,
            final CalendarManager calendarsEngine, final ContactEventManager contactsEngine) {
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(cache);
        Preconditions.checkNotNull(calendarsEngine);
        Preconditions.checkNotNull(contactsEngine);

        // uptimeMillis counts from boot and ignores wall-clock changes, so elapsed times measured
        // against it later are not thrown off by the user changing the clock.
        this.startTimeMillis = SystemClock.uptimeMillis();
        this.requestId = requestCounter.getAndIncrement();

        this.handler = handler;
        this.cache = cache;
        this.calendarsEngine = calendarsEngine;
        this.contactsEngine = contactsEngine;

        LogUtils.verbose("AbstractInstanceRequest", "#%d (%s) CREATE", requestId, this.getClass()
                .getSimpleName());
    }

    /**
     * Synchronous method to run the async work, then signal the handler with
     * this request.
     *
     * @param context the context
     */
    public void execute(final Context context) {
        Preconditions.checkNotNull(context);

        LogUtils.verbose("AbstractInstanceRequest", "#%d (%s) BEGIN", requestId, this.getClass()
                .getSimpleName());

        // Runs on the calling thread. The handler is signalled only after this returns, and it is
        // signalled even when the subclass chose to do nothing.
        doAsyncWork(context);

        LogUtils.verbose("AbstractInstanceRequest", "#%d (%s) SIGNAL DONE", requestId, this
                .getClass()
                .getSimpleName());

        // The request itself travels as message.obj, so the handler gets the concrete subclass
        // back along with its ID and state.
        final Message message = handler.obtainMessage();
        message.obj = AbstractInstanceRequest.this;
        message.sendToTarget();
    }

    /**
     * Accessor for the {@code requestId} value.
     *
     * @return the request ID
     */
    public int getId() {
        return requestId;
    }

    /**
     * Subclass performs the real work.
     */
    protected abstract void doAsyncWork(Context context);
}
