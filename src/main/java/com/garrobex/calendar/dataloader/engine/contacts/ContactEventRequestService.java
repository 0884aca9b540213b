/*
 * Loads contact events from the contacts provider on the IntentService worker thread into the
 * cache a queued Request carries, then posts the request back to its handler. submitRequest()
 * queues the request in a static thread-safe queue and starts the service, and each onHandleIntent
 * polls one. Rows are limited to the contact event MIME type. Each row's date string is parsed
 * into year, month and day; rows with no date, an unreadable date or no name are skipped, and a
 * date without a year gets year -1.
 */
package com.garrobex.calendar.dataloader.engine.contacts;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.garrobex.calendar.CalendarProjections;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.dataloader.cache.contact.ContactEventCache;
import com.garrobex.calendar.entity.contact.ContactEvent;
import com.garrobex.common.ui.util.Preconditions;
import com.garrobex.intentrouter.IntentRouter;
import com.garrobex.profile.ProfileManager;
import com.garrobex.provider.ContactsUris;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;

public class ContactEventRequestService extends IntentService {

    public static class Request {

        public final ContactEventManager.RequestHandler handler;

        public final ContactEventCache cache;

        public final ContactEventManager.RefreshCallback callback;

        public Request(final ContactEventManager.RequestHandler handler,
                       final ContactEventCache cache,
                       final ContactEventManager.RefreshCallback callback) {
            Preconditions.checkNotNull(handler);
            Preconditions.checkNotNull(cache);
            this.handler = handler;
            this.cache = cache;
            this.callback = callback;
        }
    }

    /**
     * One entry per intent started; each handled intent takes one.
     */
    private static final Queue<Request> pendingRequests = new ConcurrentLinkedDeque<>();

    public static void submitRequest(final Context context, final Request request) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(request);
        LogUtils.verbose("ContactEventRequestService", "submitRequest");
        pendingRequests.add(request);
        IntentRouter.route(context, null, new Intent(context, ContactEventRequestService.class));
    }

    public ContactEventRequestService() {
        this("ContactEventRequestService");
    }

    public ContactEventRequestService(final String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        LogUtils.verbose("ContactEventRequestService", "onHandleIntent");
        // Nothing queued means no work and no message back.
        if (pendingRequests.isEmpty()) {
            LogUtils.warn("ContactEventRequestService", "Started when the request queue was empty");
            return;
        }

        final Request request = pendingRequests.poll();

        final ContactEventCache cache = request.cache;
        // The cache is emptied and refilled inside one transaction whose end is reached after a
        // permission or state error too, keeping whatever rows were added.
        cache.synchronousStartTransaction();
        cache.clear();

        final Uri contactEventsUri =
            ContactsUris.toContactsUri(ContactsContract.Data.CONTENT_URI);
        // Argument for the MIMETYPE=? selection, so only contact event rows are returned.
        final String[] aqMimeType = { ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE };
        try (final Cursor cursor = getContentResolver().query(contactEventsUri,
            CalendarProjections.ContactEventProjection.PROJECTION, ContactsContract.Data.MIMETYPE + "=?",
            aqMimeType, null)) {
            if (cursor == null) {
                LogUtils.warn("ContactEventRequestService", "cursor null");
            } else {
                while (cursor.moveToNext()) {
                    // parse the event date
                    String startDateStr = cursor.getString(1);
                    // Columns are read by index, so indexes 0 to 5 here and below must follow the
                    // order of ContactEventProjection.PROJECTION.
                    LogUtils.verbose("ContactEventRequestService", "got startDateStr: %s", startDateStr);
                    if (TextUtils.isEmpty(startDateStr)) {
                        LogUtils.warn("ContactEventRequestService", "empty start date, skipping");
                        continue;
                    }

                    String year, month, date;
                    // A date without dashes is read as fixed-width digits: 19870215 gives year
                    // 1987, month 02, day 15. Anything shorter than 8 characters is skipped.
                    if (!startDateStr.contains("-")) {
                        if (startDateStr.length() < 8) {
                            LogUtils.warn("ContactEventRequestService", "unknown start date format %s, skipping",
                                startDateStr);
                            continue;
                        }
                        year = startDateStr.substring(0, 4);
                        month = startDateStr.substring(4, 6);
                        date = startDateStr.substring(6, 8);
                    } else {
                        // ex: --02-06 or 2016-03-02 or 2016-03-02T05:00:00Z
                        if (startDateStr.startsWith("-")) {
                            // Only one leading dash is dropped: --02-06 becomes -02-06, which
                            // splits into an empty year, 02 and 06; the empty year later becomes
                            // -1.
                            startDateStr = startDateStr.substring(1, startDateStr.length());
                        }

                        final String[] startDateParts = startDateStr.split("-");
                        // split drops trailing empty pieces, so 2016-03 and 2016-03- both give two
                        // parts and are skipped.
                        if (startDateParts.length < 3) {
                            LogUtils.warn("ContactEventRequestService", "unknown start date format %s, skipping",
                                startDateStr);
                            continue;
                        }
                        year = startDateParts[0];
                        month = startDateParts[1];
                        date = startDateParts[2];
                    }

                    // strip off any time, if it exists
                    if (date.contains("T"))
                        date = date.substring(0, date.indexOf("T"));

                    // and now parse those numbers
                    int yearInt, monthInt, dateInt;
                    try {
                        // Only the year may be empty. An empty or non-numeric month or day throws
                        // NumberFormatException and the row is skipped. For 2016-03-02T05:00:00Z,
                        // the day piece 02T05:00:00Z was cut at T, so this yields 2016, 3 and 2.
                        yearInt = !TextUtils.isEmpty(year) ? Integer.parseInt(year) : -1;
                        monthInt = Integer.parseInt(month);
                        dateInt = Integer.parseInt(date);
                    } catch (final NumberFormatException nfe) {
                        LogUtils.warnWithThrowable("ContactEventRequestService", nfe,
                            "error parsing start date: %s", startDateStr);
                        continue;
                    }
                    final String name = cursor.getString(3);
                    // A row is kept only with a usable date and a non-empty name.
                    if (TextUtils.isEmpty(name)) {
                        LogUtils.warn("ContactEventRequestService", "got empty contact name, skipping");
                        continue;
                    }

                    // The profile serial number comes from the cursor row, as in the calendar
                    // loader.
                    final ContactEvent contactEvent = new ContactEvent(this,
                        ProfileManager.getProfileFromCursor(this, cursor).serialNumber, cursor.getLong(0),
                        yearInt, monthInt, dateInt,
                        cursor.getInt(2), name, cursor.getString(4), cursor.getString(5));
                    cache.putEvent(contactEvent);
                }
            }
        } catch (final SecurityException e) {
            LogUtils.warn("ContactEventRequestService", "Couldn't query, no contacts permission");
        } catch (final IllegalStateException ise) {
            LogUtils.error("ContactEventRequestService", "Error handling intent: %s",
                contactEventsUri.toString());
        }
        cache.synchronousEndTransaction();
        LogUtils.verbose("ContactEventRequestService", "onHandleIntent completed");
        // The request is the payload, so the handler gets back this cache and the caller's
        // callback.
        final Message msg = request.handler.obtainMessage();
        msg.obj = request;
        msg.sendToTarget();
    }

}
