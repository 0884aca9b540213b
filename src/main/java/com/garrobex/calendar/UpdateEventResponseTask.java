/*
 * Records the user's RSVP to a calendar event in the calendar provider on a background thread, and
 * stores the organiser-notification settings as extended properties. runUpdate picks one of three
 * paths. A new event (event id -1) is inserted along with its attendee and pending rows. A single
 * occurrence of a recurring event first gets an exception row, and the new row's id, returned
 * through InsertCallback, is used to write the response properties. Any other event has its
 * attendee status and availability updated in the same batch as those properties. Batches run
 * asynchronously through ActivityDataManager, with a TaskHolder cookie carrying the task back to
 * the static callbacks; the response batch ends in CompletionCallback, which runs the refresh
 * callback if one was given.
 */
package com.garrobex.calendar;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.ExtendedProperties;
import android.text.TextUtils;

import com.garrobex.calendar2.SyncAdapterUtils;
import com.garrobex.calendar.ui.dialogs.EditScopes;
import com.garrobex.calendar.ui.viewevent.presenter.AbstractResponseBarPresenter;
import com.garrobex.common.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class UpdateEventResponseTask extends AsyncTask<Void, Void, Void> {
    /**
     * Passed to buildEventInsertOperations on the create path; the response constructor sets it to
     * -1.
     */
    private long mSyncVersion;
    /**
     * Sent as a string with every requestSync call.
     */
    private long mSyncId;
    private String mOwnerEmail;
    private String mAccountName;
    private String mAccountType;
    // Used for sending response
    private String mOrganizerAddress;
    /**
     * Attendee row whose status is updated; a negative value skips that update, and the create
     * constructor passes -1.
     */
    private long mUserAttendeeId;
    /**
     * Written to the attendee or event row and also used by computeAvailability to derive the
     * event's availability.
     */
    private int mAttendeeStatus;
    private boolean mNotifyOrganiser;
    private CharSequence mResponseText;
    // Used for updating or creating the event
    private long mEventId;
    private long mCalendarId;
    private boolean mIsRecurring;
    /**
     * Start time of the occurrence being answered; written as ORIGINAL_INSTANCE_TIME of the
     * exception row.
     */
    private long mOriginalInstanceTime;
    /**
     * Only matters when mIsRecurring is true: THIS_OCCURRENCE selects the exception path, and any
     * other scope updates the whole event.
     */
    private EditScopes.Scope mRecurrenceScope;
    /**
     * May be null; it receives the id of a created exception and is executed once the response
     * batch completes.
     */
    private EventRemover.RefreshTask mCallback;
    private ActivityDataManager mResolver;
    private ContentValues mEventValues;
    private ContentValues mAttendeeValues;
    /**
     * Extra rows handed to buildEventInsertOperations when a new event is created; the
     * self-attendee entry is taken out first.
     */
    private List<ContentValues> mPendingValues;
    private ContentValues mSelfAttendeeValues;

    // The ID of the created event, if any.
    private Long mCreatedEventId = null;

    private UpdateEventResponseTask(
            Context context,
            long syncId,
            long calendarId,
            long eventId,
            long syncVersion,
            long originalTime,
            int attendeeStatus,
            String accountName,
            String accountType,
            String ownerEmail,
            String organizerAddress,
            long userAttendeeId,
            boolean notifyOrganiser,
            CharSequence responseText,
            boolean isRecurring,
            EditScopes.Scope recurrenceScope,
            EventRemover.RefreshTask callback,
            ContentValues eventValues,
            ContentValues attendeeValues,
            ContentValues selfRsvp,
            List<ContentValues> pendingValues) {
        // The data manager is built from the application context, not from the context the caller
        // passed in.
        mResolver = new ActivityDataManager(context.getApplicationContext());
        mSyncId = syncId;
        mCalendarId = calendarId;
        mEventId = eventId;
        mSyncVersion = syncVersion;
        mOriginalInstanceTime = originalTime;
        mAttendeeStatus = attendeeStatus;
        mAccountName = accountName;
        mAccountType = accountType;
        mOwnerEmail = ownerEmail;
        mOrganizerAddress = organizerAddress;
        mUserAttendeeId = userAttendeeId;
        mNotifyOrganiser = notifyOrganiser;
        mResponseText = responseText;
        mIsRecurring = isRecurring;
        mRecurrenceScope = recurrenceScope;
        mCallback = callback;
        mEventValues = eventValues;
        mAttendeeValues = attendeeValues;
        mSelfAttendeeValues = selfRsvp;
        mPendingValues = pendingValues;
    }

    /**
     * Responds to an existing event; calendar id and sync version become -1, and no event,
     * attendee or pending values are kept.
     */
    public UpdateEventResponseTask(
            Context context,
            long syncId,
            long eventId,
            long originalTime,
            int attendeeStatus,
            String accountName,
            String accountType,
            String ownerEmail,
            String organizerAddress,
            long userAttendeeId,
            boolean notifyOrganiser,
            CharSequence responseText,
            boolean isRecurring,
            EditScopes.Scope recurrenceScope,
            EventRemover.RefreshTask callback) {
        this(
                context,
                syncId,
                -1,
                eventId,
                -1,
                originalTime,
                attendeeStatus,
                accountName,
                accountType,
                ownerEmail,
                organizerAddress,
                userAttendeeId,
                notifyOrganiser,
                responseText,
                isRecurring,
                recurrenceScope,
                callback,
                null,
                null,
                null,
                null);
    }

    // Used when creating a new event while responding to it; no callback is passed.
    public UpdateEventResponseTask(
            Context context,
            String accountName,
            String accountType,
            String ownerEmail,
            long syncId,
            long calendarId,
            long syncVersion,
            int attendeeStatus,
            ContentValues eventValues,
            ContentValues attendeeValues,
            ContentValues selfAttendeeValues,
            List<ContentValues> pendingValues) {
        // Event id -1 routes runUpdate to createNewEvent, so the recurrence flag and scope given
        // here are never consulted; the organiser is not notified and there is no response text.
        this(
                context,
                syncId,
                calendarId,
                -1,
                syncVersion,
                -1,
                attendeeStatus,
                accountName,
                accountType,
                ownerEmail,
                null,
                -1,
                false,
                null,
                false,
                EditScopes.Scope.THIS_OCCURRENCE,
                null,
                eventValues,
                attendeeValues,
                selfAttendeeValues,
                pendingValues);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Runs on the AsyncTask worker thread, but the batches it starts are themselves
        // asynchronous, so this can return before any provider write finishes.
        return runUpdate(params);
    }

    protected Void runUpdate(Void... params) {
        // The new-event check comes first, so a created event never takes the exception path even
        // though its scope is THIS_OCCURRENCE.
        if (mEventId == -1) {
            // This event is brand new and needs to be created. Even though we are responding to it
            // here it can't be treated as any kind of update
            createNewEvent();
        } else if (mIsRecurring && mRecurrenceScope == EditScopes.Scope.THIS_OCCURRENCE) {
            // Editing a single instance, so create a recurrence exception
            insertException();
        } else {
            // Editing the event so update the event
            updateExistingEvent();
        }
        return null;
    }

    private void insertException() {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Inserting through the exception URI of the parent event makes the provider add a
        // separate row for this one occurrence.
        Uri uri = Uri.withAppendedPath(Events.CONTENT_EXCEPTION_URI, String.valueOf(mEventId));
        ContentValues values = new ContentValues();
        values.put(Events.ORIGINAL_INSTANCE_TIME, mOriginalInstanceTime);
        values.put(Events.SELF_ATTENDEE_STATUS, mAttendeeStatus);
        values.put(Events.AVAILABILITY, computeAvailability());
        values.put(Events.STATUS, Events.STATUS_CONFIRMED);
        // Only the exception insert is in this batch, because the response properties need the
        // exception's own id, which is known only when InsertCallback runs.
        ops.add(ContentProviderOperation.newInsert(uri).withValues(values).build());
        TaskHolder th = new TaskHolder(this);
        // The TaskHolder cookie is how the static InsertCallback gets back to this task.
        mResolver.startBatchWithCallback(mResolver.nextToken(), th, CalendarContract.AUTHORITY, ops, 0,
                new InsertCallback());
    }

    private void updateExistingEvent() {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // With a negative attendee id the attendee update is logged and skipped, but availability
        // and the response properties are still written.
        if (mUserAttendeeId >= 0) {
            Uri uri = ContentUris.withAppendedId(Attendees.CONTENT_URI, mUserAttendeeId);
            ContentValues values = new ContentValues();
            values.put(Attendees.EVENT_ID, mEventId);
            values.put(Attendees.ATTENDEE_STATUS, mAttendeeStatus);
            ops.add(ContentProviderOperation.newUpdate(uri).withValues(values).build());
        } else {
            Logger.logValues("UpdateEventResponseTask", "mUserAttendeeId == ", mUserAttendeeId);
        }
        Uri eventUri = ContentUris.withAppendedId(Events.CONTENT_URI, mEventId);
        ContentValues eventValues = new ContentValues();
        eventValues.put(Events.AVAILABILITY, computeAvailability());
        ops.add(ContentProviderOperation.newUpdate(eventUri).withValues(eventValues).build());
        // sendResponse appends its property inserts to these ops, so the attendee, event and
        // property writes go out as one batch.
        sendResponse(mEventId, ops);
    }

    /**
     * Builds the event row from the given values, then overrides calendar, self status, confirmed
     * status, availability and the dirty flag. It queues the insert together with the attendee and
     * pending rows and requests a sync. No response properties are written and no completion
     * callback is attached.
     */
    public void createNewEvent() {
        ContentValues values = new ContentValues();
        // Start from the given event values
        if (mEventValues != null) {
            values.putAll(mEventValues);
        }
        values.put(Events.CALENDAR_ID, mCalendarId);
        values.put(Events.SELF_ATTENDEE_STATUS, mAttendeeStatus);
        values.put(Events.STATUS, Events.STATUS_CONFIRMED);
        values.put(Events.AVAILABILITY, computeAvailability());
        // DIRTY = 1 marks the row as changed locally, so the sync adapter picks it up.
        values.put(Events.DIRTY, 1);

        List<ContentValues> attendees = new ArrayList<>();
        if (mAttendeeValues != null) {
            attendees.add(mAttendeeValues);
        }
        Account account = new Account(mAccountName, mAccountType);
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Drop the owner's own attendee values from the pending list if present.
        if (mPendingValues.contains(mSelfAttendeeValues)) {
            mPendingValues.remove(mSelfAttendeeValues);
        }

        ops.addAll(SyncAdapterUtils.buildEventInsertOperations(
                mResolver.getContentResolver(),
                values,
                mPendingValues,
                attendees,
                account,
                0,
                mSyncVersion));
        // Null cookie and no callback: mCallback is not run and no event id is recorded on this
        // path.
        mResolver.startBatch(mResolver.nextToken(), null, CalendarContract.AUTHORITY, ops, 0);
        // The sync is requested as soon as the batch is queued, not after it completes.
        requestSync();
    }

    /**
     * Send response to organiser
     */
    private void sendResponse(long eventId, List<ContentProviderOperation> ops) {
        // InsertCallback passes null, so the exception path starts a fresh list holding only the
        // property rows.
        if (null == ops) {
            ops = new ArrayList<>();
        }

        // Extended properties URI for the organiser and account type
        Uri emailUri = CalendarUtils2.buildExtendedPropertiesUri(mOrganizerAddress, mAccountType);
        ContentValues values = new ContentValues();
        values.put(ExtendedProperties.EVENT_ID, eventId);
        values.put(
                ExtendedProperties.NAME,
                "com.garrobex.calendar.NOTIFY_ORGANISER");
        // The notify flag is stored as a boolean value under the NOTIFY_ORGANISER name.
        values.put(ExtendedProperties.VALUE, mNotifyOrganiser);
        ops.add(ContentProviderOperation.newInsert(emailUri).withValues(values).build());
        // Null or "" response text adds no second row; any other text is stored through toString.
        if (!TextUtils.isEmpty(mResponseText)) {
            values = new ContentValues();
            values.put(ExtendedProperties.EVENT_ID, eventId);
            values.put(
                    ExtendedProperties.NAME,
                    "com.garrobex.calendar.RESPONSE_TEXT");
            values.put(ExtendedProperties.VALUE, mResponseText.toString());
            ops.add(ContentProviderOperation.newInsert(emailUri).withValues(values).build());
        }

        TaskHolder th = new TaskHolder(this);
        // The raw ArrayList cast holds for both callers shown: updateExistingEvent passes an
        // ArrayList and the null case creates one.
        mResolver.startBatchWithCallback(mResolver.nextToken(), th, CalendarContract.AUTHORITY, (ArrayList) ops, 0,
                new CompletionCallback());
        requestSync();
    }

    /**
     * Availability depends only on the response status and the account name and type, resolved by
     * the response bar presenter.
     */
    private int computeAvailability() {
        int availability = AbstractResponseBarPresenter.resolveResponseType(
                mAttendeeStatus,
                mAccountName,
                mAccountType);
        return availability;
    }

    private void requestSync() {
        mResolver.requestSync(mAccountName, mAccountType, String.valueOf(mSyncId));
    }

    /**
     * Hands the exception's id to the refresh callback, so its later refresh targets the new row
     * rather than the parent.
     */
    private void onEventCreated(long eventId) {
        mCreatedEventId = eventId;
        if (mCallback != null) {
            mCallback.setEventId(mCreatedEventId);
        }
    }

    /**
     * Cookie passed through ActivityDataManager so the static callbacks can reach the task that
     * started the batch.
     */
    private static class TaskHolder {
        UpdateEventResponseTask task;

        TaskHolder(UpdateEventResponseTask t) {
            task = t;
        }
    }

    private static class InsertCallback implements ActivityDataManager.OperationCallback {
        /**
         * Called when the batch of operations has completed.
         *
         * @param cookie  A holder for data passed along with the request and
         * returned to the caller
         * @param results The results returned by the operations
         */
        @Override
        public void onOperationsComplete(Object cookie, Object results) {
            // Cookies of any other type are ignored.
            if ((cookie == null) || !(cookie instanceof TaskHolder)) {
                return;
            }
            ContentProviderResult[] cpResults = (ContentProviderResult[]) results;
            // With no result URI there is no id, so the response is not sent and the refresh
            // callback never runs.
            if (cpResults == null || cpResults.length <= 0 || cpResults[0].uri == null) {
                return;
            }
            // The id is the last segment of the inserted row's URI, e.g. ".../events/57" gives 57;
            // a non-numeric segment would throw NumberFormatException.
            long eventId = Long.parseLong(cpResults[0].uri.getLastPathSegment());
            TaskHolder th = (TaskHolder) cookie;
            UpdateEventResponseTask task = th.task;
            if (task != null) {
                task.onEventCreated(eventId);
                // Starts a second batch with the response properties against the exception id;
                // that batch ends in CompletionCallback.
                task.sendResponse(eventId, null);
            }
        }
    }

    private static class CompletionCallback implements ActivityDataManager.OperationCallback {
        /**
         * Called when the batch of operations has completed.
         *
         * @param cookie  A holder for data passed along with the request and
         * returned to the caller
         * @param results The results returned by the operations
         */
        @Override
        public void onOperationsComplete(Object cookie, Object results) {
            if ((cookie == null) || !(cookie instanceof TaskHolder)) {
                return;
            }
            TaskHolder th = (TaskHolder) cookie;
            UpdateEventResponseTask task = th.task;
            // The refresh runs only after the response batch, so it sees the written status.
            if (task.mCallback != null) {
                task.mCallback.execute(new Void[]{});
            }
        }
    }
}
