/*
 * Loads calendars from the calendar provider on the IntentService worker thread. submitRequest()
 * queues a Request in a static thread-safe queue and starts the service. Each onHandleIntent takes
 * one request, empties and refills its cache inside a transaction, then posts the request back to
 * the handler it carries.
 */
package com.garrobex.calendar.dataloader.engine.calendars;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.provider.CalendarContract;

import com.garrobex.calendar.CalendarProjections;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.dataloader.cache.calendar.AbstractCalendarCache;
import com.garrobex.common.ui.util.Preconditions;
import com.garrobex.intentrouter.IntentRouter;
import com.garrobex.profile.ProfileManager;
import com.garrobex.provider.CalendarUris;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;

public class CalendarRequestService extends IntentService {

    public static class Request {

        public final CalendarManager.RequestHandler handler;

        public final AbstractCalendarCache cache;

        public final CalendarManager.RefreshCallback callback;

        public Request(final CalendarManager.RequestHandler handler,
                       final AbstractCalendarCache cache,
                       final CalendarManager.RefreshCallback callback) {
            Preconditions.checkNotNull(handler);
            Preconditions.checkNotNull(cache);
            this.handler = handler;
            this.cache = cache;
            this.callback = callback;
        }
    }

    /**
     * Static so it outlives service instances; one entry is added per intent started, and each
     * handled intent polls one.
     */
    private static final Queue<Request> pendingRequests = new ConcurrentLinkedDeque<>();

    public static void submitRequest(final Context context, final Request request) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(request);
        LogUtils.verbose("CalendarRequestService", "submitRequest");
        pendingRequests.add(request);
        IntentRouter.route(context, null, new Intent(context, CalendarRequestService.class));
    }

    public CalendarRequestService() {
        this("CalendarRequestService");
    }

    public CalendarRequestService(final String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        LogUtils.verbose("CalendarRequestService", "onHandleIntent");
        // An intent that finds nothing queued does no work and sends no message back.
        if (pendingRequests.isEmpty()) {
            LogUtils.warn("CalendarRequestService", "Started when the request queue was empty");
            return;
        }

        final Request request = pendingRequests.poll();

        final AbstractCalendarCache calendarCache = request.cache;
        // Clear and refill sit between the start and end of one transaction; the end is still
        // reached when the query is denied, leaving the cache cleared.
        calendarCache.synchronousStartTransaction();
        calendarCache.clear();
        // One ContentValues is reused for every row and cleared first, so no column from an
        // earlier row carries over.
        final ContentValues values = new ContentValues();
        final Uri calendarsUri = CalendarUris.toCalendarUri(CalendarContract.Calendars.CONTENT_URI);
        try (final Cursor calendarsCursor = getContentResolver().query(
            calendarsUri,
            CalendarProjections.CalendarProjection.PROJECTION, null, null, null)) {
            if (calendarsCursor == null) {
                LogUtils.warn("CalendarRequestService", "cursor null");
            } else {
                while (calendarsCursor.moveToNext()) {
                    values.clear();
                    // Each row is tagged with the serial number of the profile its cursor row
                    // belongs to, before the projected columns are copied in.
                    values.put("com.garrobex.extras.profile.id",
                        ProfileManager.getProfileFromCursor(this, calendarsCursor).serialNumber);
                    CalendarProjections.CalendarProjection.cursorRowToContentValues(calendarsCursor, values);
                    calendarCache.putCalendar(this, values);
                }
            }
        } catch (SecurityException e) {
            LogUtils.warn("CalendarRequestService", "Couldn't query, no calendar permission");
        }
        calendarCache.synchronousEndTransaction();
        LogUtils.verbose("CalendarRequestService", "onHandleIntent completed");
        // The request itself is the payload, so the handler gets back the same cache and the
        // caller's callback.
        final Message msg = request.handler.obtainMessage();
        msg.obj = request;
        msg.sendToTarget();
    }

}
