package com.garrobex.calendar.ui.viewevent.datasource;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;

import com.garrobex.analytics.contact.ContactContract;
import com.garrobex.calendar.ActivityDataManager;
import com.garrobex.calendar.CalendarProjections;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.entity.Attendee;
import com.garrobex.calendar.entity.Contact2;
import com.garrobex.calendar.entity.Reminder;
import com.garrobex.calendar.entity.calendar.AbstractCalendar;
import com.garrobex.calendar.entity.calendar.ImmutableCalendar;
import com.garrobex.message.service.EventAttachment;
import com.garrobex.profile.ProfileManager;
import com.garrobex.provider.MessageContract.AttachmentContract;
import com.garrobex.provider.MessageContract;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper Service to run the asynchronous queries required by the ViewEvent datasource.
 */
public class ViewEventQueryService extends ActivityDataManager {

    private static final String TAG_LOG = "ViewEventQueryService";

    private ContactsQueryParams contactsQuery;
    private EventQuery eventQuery;
    private ReminderQuery reminderQuery;
    private AttendeeQuery attendeeQuery;

    /**
     * A weak reference keeps this service from holding the data source alive. Every start and
     * completion checks it and drops the work once it is collected.
     */
    private final WeakReference<ViewEventDataSource> parentRef;

    /**
     * Re-runs the matching query when attendees, events, reminders or contacts change.
     */
    private final ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Each branch re-runs the last query of its kind. Until a matching start method has
            // run, the field is null and the change is ignored.
            if (uri.equals(Attendees.CONTENT_URI)) {
                if (attendeeQuery != null) {
                    runAttendeeQuery(attendeeQuery);
                }
            } else if (uri.equals(Events.CONTENT_URI)) {
                if (eventQuery != null) {
                    runEventQuery(eventQuery);
                }
            } else if (uri.equals(Reminders.CONTENT_URI)) {
                if (reminderQuery != null) {
                    runReminderQuery(reminderQuery);
                }
            } else if (uri.equals(ContactsContract.AUTHORITY_URI)) {
                if (contactsQuery != null) {
                    runContactsQueries(contactsQuery);
                }
            }
        }
    };

    private List<Attendee> userAttendees;

    /**
     * Associate the query type (maintained in the BaseQuery) with each request token
     * to determine how to handle the result
     */
    private final Map<Integer, Integer> tokenTypes = new HashMap<Integer, Integer>();
    /**
     * How many contact results we need to wait for. When we've heard back from all of them,
     * we can actually provide the data to the DataSource
     */
    private int pendingContactCount;
    private Map<String, Contact2> contactsByEmail;

    public ViewEventQueryService(Context context, ViewEventDataSource dataSource) {
        super(context);
        parentRef = new WeakReference<ViewEventDataSource>(dataSource);
    }

    /**
     * Query for the list of attendees for a given event.
     */
    public void startAttendeeQuery(long eventId, long accountId) {

        LogUtils.v(TAG_LOG, "startAttendeeQuery");
        attendeeQuery = new AttendeeQuery(eventId, accountId);
        runAttendeeQuery(attendeeQuery);
    }

    public void startEventDetailsQuery(long eventId, long accountId) {

        LogUtils.v(TAG_LOG, "startEventDetailsQuery");
        eventQuery = new EventQuery(eventId, accountId);
        runEventQuery(eventQuery);
    }

    public void startReminderQuery(long eventId, long accountId) {

        LogUtils.v(TAG_LOG, "startReminderQuery");
        reminderQuery = new ReminderQuery(eventId, accountId);
        runReminderQuery(reminderQuery);
    }

    /**
     * Looks up contact details for each of the given attendees.
     */
    public void startContactsQueries(long accountId, List<Attendee> attendees) {
        LogUtils.v(TAG_LOG, "startContactsQueries");
        contactsQuery = new ContactsQueryParams(accountId, attendees);
        runContactsQueries(contactsQuery);
    }

    /**
     * Query for events with the given UID in the given account.
     * Google accounts are matched on sync_data1, all others on uid2445.
     *
     * @param calendarId      The Calendar the matching event is expected in
     * @param ownedOnly       whether only owned events should match
     * @param excludeUnknowns stored with the search parameters and checked against the
     *                        attendance status of a matching event
     */
    public void startEventSearchQuery(String eventUid, long accountId, String accountName, String accountType,
                                      long calendarId, boolean excludeUnknowns, boolean ownedOnly) {

        LogUtils.v(TAG_LOG, "startEventSearchQuery");
        // Returning before a token is taken leaves no entry in tokenTypes for a query that never
        // ran.
        if (parentRef.get() == null) {
            LogUtils.w(TAG_LOG, "startInstanceQuery called but parent has been garbage collected");
            return;
        }

        // The type is recorded before startQuery so onQueryComplete can dispatch on it; completion
        // removes the entry.
        int token = nextToken();
        tokenTypes.put(token, BaseQuery.EVENT_SEARCH);

        String clause;

        // The UID is bound as a LIKE pattern, so % or _ in it act as wildcards, and SQLite's LIKE
        // ignores ASCII case.
        if (accountType.equalsIgnoreCase("com.google")) {
            clause = Events.SYNC_DATA1 + " like ?";
        } else {
            clause = Events.UID_2445 + " like ?";
        }

        clause += " AND " + Events.ACCOUNT_NAME + "=?";

        String[] args = {eventUid, accountName};

        // EventSearchParams travel as the cookie; onQueryComplete handles EVENT_SEARCH only when
        // the cookie has this type.
        startQuery(accountId, token,
                new EventSearchParams(calendarId, accountName, excludeUnknowns, ownedOnly),
                Events.CONTENT_URI,
                CalendarProjections.EventQueryProjection.PROJECTION,
                clause,
                args, null);
    }

    /**
     * Get all Calendars for a given Account.
     */
    public void startCalendarSearchQuery(String accountName, long accountId) {

        LogUtils.v(TAG_LOG, "startCalendarSearchQuery");
        if (parentRef.get() == null) {
            LogUtils.w(TAG_LOG, "startCalendarSearchQuery called but parent has been garbage collected");
            return;
        }

        int token = nextToken();
        tokenTypes.put(token, BaseQuery.CALENDAR_SEARCH);

        String clause = CalendarContract.Calendars.ACCOUNT_NAME + "=?";
        startQuery(accountId, token,
                null, //no cookie
                CalendarContract.Calendars.CONTENT_URI,
                CalendarProjections.CalendarProjection.PROJECTION,
                clause, new String[]{accountName}, null);

    }

    /**
     * Get the attendee rows of the event with the given eventId that have the user's email address.
     * The result is merged into the given list of event attendees.
     */
    public void startUserAttendeeQuery(long eventId, long accountId, String userEmail, List<Attendee> eventAttendees) {

        LogUtils.v(TAG_LOG, "startUserAttendeeQuery");
        if (parentRef.get() == null) {
            LogUtils.w(TAG_LOG, "startAttendeeSearchQuery called but parent has been garbage collected");
            return;
        }

        int token = nextToken();
        tokenTypes.put(token, BaseQuery.USER_ATTENDEE_SEARCH);

        // The list is held until the result arrives, and the user row is appended to this same
        // list. A later call replaces it.
        this.userAttendees = eventAttendees;
        String clause = Attendees.EVENT_ID + "=? AND " + Attendees.ATTENDEE_EMAIL + "=?";
        startQuery(accountId, token,
                null,
                Attendees.CONTENT_URI,
                CalendarProjections.AttendeesColumnsProjection.PROJECTION,
                clause, new String[]{String.valueOf(eventId), userEmail}, null);

    }

    public void startAccountCapabilitiesQuery(long accountId, long id) {
        LogUtils.v(TAG_LOG, "startAccountCapabilitiesQuery");
        if (parentRef.get() == null) {
            LogUtils.w(TAG_LOG, "startAccountCapabilitiesQuery called but parent has been garbage collected");
            return;
        }

        int token = nextToken();
        tokenTypes.put(token, BaseQuery.ACCOUNT_CAPABILITIES_QUERY);

        // The account id is appended to the URI, so at most one account row comes back.
        Uri uri = ContentUris.withAppendedId(AttachmentContract.AccountsContract.CONTENT_URI, id);

        startQuery(accountId, token,
                null, //cookie
                uri,
                AttachmentContract.AccountsContract.DEFAULT_PROJECTION,
                null,
                null, null);
    }

    /**
     * @param name The name of the account to query for.
     */
    public void startAccountIdQuery(long accountId, String name) {
        LogUtils.v(TAG_LOG, "startAccountIdQuery");
        if (parentRef.get() == null) {
            LogUtils.w(TAG_LOG, "startAccountIdQuery called but parent has been garbage collected");
            return;
        }

        // Start the query for the Account details. When this completes the datasource will be
        // notified of the _ID for the account.
        int token = nextToken();
        tokenTypes.put(token, BaseQuery.ACCOUNT_ID_QUERY);

        Uri uri = AttachmentContract.AccountsContract.CONTENT_URI;

        String clause = "name=?";
        String[] args = new String[]{name};

        startQuery(accountId, token,
                null, //no cookie
                uri,
                CalendarProjections.AccountIdProjection.PROJECTION,
                clause,
                args, null);
    }



    public void startAccountSubTypeQuery(long accountId, long accountKey) {

        LogUtils.v(TAG_LOG, "startAccountSubTypeQuery");
        if (parentRef.get() == null) {
            LogUtils.w(TAG_LOG, "startAccountSubTypeQuery called but parent has been garbage collected");
            return;
        }

        int token = nextToken();
        tokenTypes.put(token, BaseQuery.ACCOUNT_SUBTYPE_QUERY);

        Uri uri = AttachmentContract.AccountSubTypeColumns.CONTENT_URI;
        // The subtype lives in a row named "AccountSubType" under the account key. Its column 1 is
        // reported only when exactly one row matches.
        String clause = "account_key=? AND name=?";
        String[] args = new String[]{String.valueOf(accountKey), "AccountSubType"};

        startQuery(accountId, token,
                null, //no cookie
                uri,
                CalendarProjections.AccountColumns.PROJECTION,
                clause,
                args, null);
    }

    /**
     * @param eventId The Current profileId
     * @param accountId The current accountId
     */
    public void startAttachmentQuery(long eventId, long accountId) {
        LogUtils.v(TAG_LOG, "startAttachmentQuery");

        ViewEventDataSource ds = parentRef.get();
        if (ds == null) {
            LogUtils.w(TAG_LOG, "startAttachmentQuery called but parent has been garbage collected");
            return;
        }

        int token = nextToken();
        tokenTypes.put(token, BaseQuery.ATTACHMENT_QUERY);

        Uri uri = MessageContract.AttachmentRowColumns.CONTENT_URI;
        String clause = "account_id = ? AND event_id = ?";
        //long account_id, long event_id
        String[] args = new String[]{String.valueOf(accountId), String.valueOf(ds.eventId)};

        startQuery(eventId, token,
                null, //no cookie
                uri,
                null, //projection
                clause,
                args, null);
    }

    /**
     * One observer serves all four URIs, with descendants included. Registering also re-runs every
     * query started so far, so changes missed while unregistered are picked up.
     */
    public void registerObservers() {
        ContentResolver cr = getContentResolver();

        cr.registerContentObserver(Attendees.CONTENT_URI, true, contentObserver); //this registers observers for all accounts
        cr.registerContentObserver(Events.CONTENT_URI, true, contentObserver); //this registers observers for all accounts
        cr.registerContentObserver(Reminders.CONTENT_URI, true, contentObserver); //this registers observers for all accounts
        cr.registerContentObserver(Contacts.CONTENT_URI, true, contentObserver); //this registers observers for all contacts

        // With cross-profile enabled, the same observer also watches these URIs in every profile.
        if (ProfileManager.isCrossProfileEnabled(mContext)) {
            ProfileManager.registerObserverForAllProfiles(mContext, Attendees.CONTENT_URI, true, contentObserver);
            ProfileManager.registerObserverForAllProfiles(mContext, Events.CONTENT_URI, true, contentObserver);
            ProfileManager.registerObserverForAllProfiles(mContext, Reminders.CONTENT_URI, true, contentObserver);
            ProfileManager.registerObserverForAllProfiles(mContext, Contacts.CONTENT_URI, true, contentObserver);
        }

        if (attendeeQuery != null) {
            runAttendeeQuery(attendeeQuery);
        }

        if (eventQuery != null) {
            runEventQuery(eventQuery);
        }

        if (reminderQuery != null) {
            runReminderQuery(reminderQuery);
        }

        if (contactsQuery != null) {
            runContactsQueries(contactsQuery);
        }

    }

    public void unregisterObservers() {
        ProfileManager.unregisterObserverForAllProfiles(mContext, contentObserver);
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

        // Results are dropped when the parent is gone or the cursor is null.
        ViewEventDataSource ds = parentRef.get();
        if (ds == null) {
            LogUtils.w(TAG_LOG, "onQueryComplete called but parent has been garbage collected");
            return;
        }

        if (cursor == null) {
            LogUtils.w(TAG_LOG, "onQueryComplete called but cursor is null");
            Integer queryType = tokenTypes.remove(token);
            if (queryType != null && (queryType == BaseQuery.RECENT_CONTACT_QUERY
                    || queryType == BaseQuery.ALL_CONTACT_QUERY)) {
                endContactLookup(ds);
            }
            return;
        }

        // Tokens this service never issued are logged and ignored. A known token is removed even
        // when no branch matched, such as EVENT_SEARCH without its params cookie.
        if (tokenTypes.containsKey(token)) {
            final int queryType = tokenTypes.get(token);
            if (queryType == ViewEventQueryService.BaseQuery.ATTENDEE_QUERY) {
                handleAttendeeResults(ds, cursor);
            } else if (queryType == ViewEventQueryService.BaseQuery.USER_ATTENDEE_SEARCH) {
                handleUserAttendeeResults(ds, cursor);
            } else if (queryType == ViewEventQueryService.BaseQuery.CALENDAR_SEARCH) {
                handleCalendarResults(ds, cursor);
            } else if (queryType == ViewEventQueryService.BaseQuery.EVENT_QUERY) {
                handleEventDetailsResults(ds, cursor);
            } else if ((queryType == ViewEventQueryService.BaseQuery.EVENT_SEARCH) && (cookie instanceof EventSearchParams)) {
                handleEventSearchResults(ds, cursor, (EventSearchParams) cookie);
            } else if (queryType == ViewEventQueryService.BaseQuery.REMINDER_QUERY) {
                handleReminderResults(ds, cursor);
            } else if (queryType == ViewEventQueryService.BaseQuery.RECENT_CONTACT_QUERY && cookie instanceof String) {
                handleRecentContactResults(ds, cursor, (String) cookie);
            } else if (queryType == ViewEventQueryService.BaseQuery.ALL_CONTACT_QUERY) {
                handleContactResults(ds, cursor);
            } else if (queryType == ViewEventQueryService.BaseQuery.ACCOUNT_ID_QUERY) {
                handleAccountIdResults(ds, cursor);
            } else if (queryType == ViewEventQueryService.BaseQuery.ACCOUNT_SUBTYPE_QUERY) {
                handleAccountSubTypeResults(ds, cursor);
            } else if (queryType == ViewEventQueryService.BaseQuery.ATTACHMENT_QUERY) {
                handleAttachmentResults(ds, cursor);
            } else if (queryType == ViewEventQueryService.BaseQuery.ACCOUNT_CAPABILITIES_QUERY) {
                handleAccountCapabilitiesResults(ds, cursor);
            }
            tokenTypes.remove(token);

        } else {
            LogUtils.w(TAG_LOG, "got unrecognized query token");
        }
        // The cursor is closed once the handler returns, so handlers copy rows into entities and
        // must not keep the cursor.
        cursor.close();

    }

    /**
     * Parameters of the query for the attendees of an event.
     */
    private static class AttendeeQuery extends BaseQuery {
        public AttendeeQuery(long _id, long accountId) {
            super(_id, accountId);

        }
    }

    /**
     * Parameters of the query for the details of an event.
     */
    private static class EventQuery extends BaseQuery {

        public EventQuery(long _id, long accountId) {
            super(_id, accountId);

        }
    }

    /**
     * Parameters of the query for the reminders of an event.
     */
    private static class ReminderQuery extends BaseQuery {
        public ReminderQuery(long _id, long accountId) {
            super(_id, accountId);

        }
    }

    private static class ContactsQueryParams {
        public final long accountId;
        public final List<Attendee> attendees;

        public ContactsQueryParams(long accountId, List<Attendee> attendees) {
            this.accountId = accountId;
            this.attendees = attendees;
        }
    }

    /**
     * Base class for a query - keeps track of the itemId (the event whose rows are queried)
     * and the accountId passed along with the request.
     */
    private abstract static class BaseQuery {
        /**
         * These values are stored in tokenTypes and compared in onQueryComplete, so each must stay
         * distinct.
         */
        public static final int ATTENDEE_QUERY = 0;
        public static final int USER_ATTENDEE_SEARCH = 1;
        public static final int CALENDAR_SEARCH = 2;
        public static final int EVENT_QUERY = 3;
        public static final int EVENT_SEARCH = 4;
        public static final int REMINDER_QUERY = 5;
        public static final int RECENT_CONTACT_QUERY = 6;
        public static final int ALL_CONTACT_QUERY = 7;
        public static final int ACCOUNT_ID_QUERY = 8;
        public static final int ACCOUNT_SUBTYPE_QUERY = 9;

        public static final int ATTACHMENT_QUERY = 10;
        public static final int ACCOUNT_CAPABILITIES_QUERY = 11;


        public final long itemId;
        public final long accountId;

        protected BaseQuery(long _id, long accountId) {
            this.itemId = _id;
            this.accountId = accountId;

        }
    }

    /**
     * Container class for the constraints placed on the Event search query.
     */
    private static class EventSearchParams {
        /**
         * The Calendar a matching event is expected in
         */
        public final long calendarId;
        /**
         * The account name, used for the placeholder attendee when the event is missing
         */
        public final String title;
        public final boolean includeUnknown;

        public final boolean ownedOnly;

        public EventSearchParams(long calendarId, String title, boolean includeUnknown,
                                 boolean ownedOnly) {
            this.calendarId = calendarId;
            this.title = title;
            this.includeUnknown = includeUnknown;
            this.ownedOnly = ownedOnly;
        }
    }

    /**
     * Query for a Cursor over the attendees of a given event.
     */
    private void runAttendeeQuery(AttendeeQuery query) {

        ViewEventDataSource ds = parentRef.get();
        if (ds == null) {
            LogUtils.w(TAG_LOG, "startAttendeeQuery called but parent has been garbage collected");
            return;
        }

        int token = nextToken();
        tokenTypes.put(token, BaseQuery.ATTENDEE_QUERY);

        startQuery(query.accountId, token,
                null, //no cookie
                Attendees.CONTENT_URI,
                CalendarProjections.AttendeesColumnsProjection.PROJECTION,
                Attendees.EVENT_ID + "=?",
                new String[]{String.valueOf(query.itemId)}, null);

    }

    /**
     * Query for a Cursor over a given event.
     */
    private void runEventQuery(EventQuery query) {

        ViewEventDataSource ds = parentRef.get();
        if (ds == null) {
            LogUtils.w(TAG_LOG, "startEventQuery called but parent has been garbage collected");
            return;
        }

        int token = nextToken();
        tokenTypes.put(token, BaseQuery.EVENT_QUERY);

        startQuery(query.accountId, token,
                null, //no cookie
                Events.CONTENT_URI,
                CalendarProjections.EventQueryProjection.PROJECTION,
                Events._ID + "=?",
                new String[]{String.valueOf(query.itemId)}, null);

    }

    /**
     * Query for a Cursor over the reminders for a given event.
     */
    private void runReminderQuery(ReminderQuery query) {

        ViewEventDataSource ds = parentRef.get();
        if (ds == null) {
            LogUtils.w(TAG_LOG, "startReminderQuery called but parent has been garbage collected");
            return;
        }

        int token = nextToken();
        tokenTypes.put(token, BaseQuery.REMINDER_QUERY);

        startQuery(query.accountId, token,
                null, //no cookie for reminders
                Reminders.CONTENT_URI,
                CalendarProjections.ReminderQueryProjection.PROJECTION,
                Reminders.EVENT_ID + "=?",
                new String[]{String.valueOf(query.itemId)}, null);

    }


    /**
     * Runs a recent contact query for each attendee with an email address.
     * Once all the contact results have been collated, call back to the dataSource with onContactsReady.
     */
    private void runContactsQueries(ContactsQueryParams query) {

        ViewEventDataSource ds = parentRef.get();
        if (ds == null) {
            LogUtils.w(TAG_LOG, "startRecentContactQuery called but parent has been garbage collected");
            return;
        }

        // Every run starts with an empty map, which is what onContactsReady receives once
        // pendingContactCount reaches zero.
        contactsByEmail = new HashMap<>();

        //Query for the contact of someone with the given email address found in one of our recent emails
        for (Attendee attendee : query.attendees) {
            String email = attendee.email;
            // Attendees without an email are skipped and not counted. If none have one,
            // onContactsReady gets the empty map straight away.
            if (TextUtils.isEmpty(email)) {
                continue;
            }
            int token = nextToken();
            tokenTypes.put(token, BaseQuery.RECENT_CONTACT_QUERY);

            // The counter goes up once per issued lookup. It comes back to zero only after every
            // recent or full lookup for these attendees has reported.
            pendingContactCount++;
            Uri uri = Uri.withAppendedPath(
                    ContactContract.RecentEmailContacts.lookupUri, Uri.encode(attendee.email));
            // The email rides along as the cookie so a miss in recents can retry the same address
            // against the full contacts store.
            startQuery(query.accountId, token,
                    email, //email is the cookie!
                    uri,
                    CalendarProjections.RecentContactsProjection.PROJECTION,
                    null, //no clause
                    null, null);
        }
        // nothing to wait for, so report right away
        if (pendingContactCount == 0) {
            ds.onContactsReady(contactsByEmail);
        }
    }


    private void handleAttendeeResults(ViewEventDataSource ds, Cursor result) {
        final int count = result.getCount();

        LogUtils.v(TAG_LOG, "onAttendeeQueryComplete with %d results", count);
        List<Attendee> rawAttendees = new ArrayList<Attendee>();
        while (result.moveToNext()) {
            Attendee rawAttendee = new Attendee(result);
            rawAttendees.add(rawAttendee);
        }
        ds.onRawAttendeesReady(rawAttendees);
    }

    private void handleUserAttendeeResults(ViewEventDataSource ds, Cursor result) {
        int count = result.getCount();

        LogUtils.v(TAG_LOG, "onUserAttendeeQueryComplete with %d results", count);

        //Account for the fact that somehow an event has more than one user attendee with the same value,
        //keyed on address which is the column we think has the duplicate
        Map<String, Attendee> attendees = new HashMap<>();

        while (result.moveToNext()) {
            Attendee attendee = new Attendee(result);
            // Rows are matched as duplicates by email address.
            Attendee potentialDupe = attendees.get(attendee.email);
            if (potentialDupe != null) {
                //this shouldn't happen - what have we done wrong?
                LogUtils.e(TAG_LOG, "Error: there is a backend issue, I got a duplicate userAttendee");

                // When two rows share an email, the later row replaces the earlier only if it has
                // a response the earlier lacks (accepted, tentative or declined, checked in that
                // order) or a positive id where the earlier has none. Otherwise the first row is
                // kept. For example, a first row with id 0 and an accepted second row with id 7
                // keeps the second.
                if ((attendee.isAccepted() && !potentialDupe.isAccepted()) ||
                        (attendee.isTentative() && !potentialDupe.isTentative()) ||
                        (attendee.isDeclined() && !potentialDupe.isDeclined()) ||
                        ((attendee.id > 0) && (potentialDupe.id <= 0))) {
                    LogUtils.e(TAG_LOG, "The bad attendee has id %d, the good one has id %d", potentialDupe.id, attendee.id);
                    attendees.put(attendee.email, attendee);
                } else {
                    LogUtils.e(TAG_LOG, "The bad attendee has id %d, the good one has id %d", attendee.id, potentialDupe.id);
                }

            } else {
                attendees.put(attendee.email, attendee);
            }

        }
        Set<String> attendeeKeys = attendees.keySet();

        // Without a list from startUserAttendeeQuery, only onUserParticipantReady(null) is sent,
        // whatever rows came back.
        if (userAttendees != null) {

            //merge them with the input list of Attendees
            if (attendeeKeys.size() == 1) {
                Attendee userAttendee = attendees.get(attendeeKeys.iterator().next());
                userAttendees.add(userAttendee);
                ds.onFullAttendeesReady(userAttendees, userAttendee);
            } else {
                //either more than one user attendee or none
                ds.onFullAttendeesReady(userAttendees, null);
            }

        } else {
            ds.onUserParticipantReady(null);
        }
    }

    private void handleCalendarResults(ViewEventDataSource ds, Cursor cursor) {
        LogUtils.v(TAG_LOG, "onCalendarQueryComplete with %d results", cursor.getCount());

        // This is where a Calendar needs to be assigned to this Event
        ImmutableCalendar ownerCalendar = null;

        if (!cursor.moveToFirst()) {
            // Corner case where no records are returned.
            applyFallbackAccount(ds);
        } else if (cursor.getCount() == 1) {
            // Easy corner case where only 1 records are returned.
            ContentValues cv = new ContentValues();
            // The profile id is stored alongside the row's columns before the calendar is built
            // from them.
            cv.put("com.garrobex.extras.profile.id", ProfileManager.getProfileFromCursor(mContext, cursor).serialNumber);
            CalendarProjections.CalendarProjection.cursorRowToContentValues(cursor, cv);
            ImmutableCalendar singleCalendar = new ImmutableCalendar(mContext, cv);
            applyCalendar(ds, singleCalendar);
        } else {
            // The cursor has more than 1 Calendar. A writable primary Calendar wins straight away,
            // otherwise the first writable one is used.
            ContentValues cv = new ContentValues();
            // Pick order: the first writable primary Calendar returns at once, then the first
            // writable one, then the fallback. For example, rows of read-only primary, writable A
            // and writable primary B give B.
            do {
                // The ContentValues are reused for each Cursor entry.
                cv.clear();
                cv.put("com.garrobex.extras.profile.id", ProfileManager.getProfileFromCursor(mContext, cursor).serialNumber);
                CalendarProjections.CalendarProjection.cursorRowToContentValues(cursor, cv);
                ImmutableCalendar calendar = new ImmutableCalendar(mContext, cv);

                if (calendar.isWritable()) {
                    if (calendar.primary) {
                        applyCalendar(ds, calendar);
                        return;
                    } else if (ownerCalendar == null) {
                        // Potentially use this as the second-choice Calendar.
                        ownerCalendar = calendar;
                    }
                }
            } while (cursor.moveToNext()); // The outer check has a moveToFirst() call so we can start looping from there.

            if (ownerCalendar != null) {
                // We've found a sub-optimal Calendar which is writable but not primary. Do the
                // best we can with this.
                applyCalendar(ds, ownerCalendar);
            } else {
                // We've found nothing of relevance - Calendars exist but none is writable.
                applyFallbackAccount(ds);
            }
        }
    }

    private void handleAttachmentResults(ViewEventDataSource ds, Cursor cursor) {
        final int count = cursor.getCount();
        LogUtils.v(TAG_LOG, "onAttachmentQueryComplete with %d results", count);
        ArrayList<EventAttachment> eventAttachments = new ArrayList<>(count);
        while (cursor.moveToNext()) {
            EventAttachment attachment = EventAttachment.CREATOR.fromCursor(mContext, cursor);
            eventAttachments.add(attachment);
        }
        ds.onAttachmentsReady(eventAttachments);
    }

    /**
     * Pass the details of the given Calendar to the parent as attributes of the Event,
     * if the Calendar is valid.
     *
     * @param calendar Calendar attributes which match the preferred Calendar. Should NEVER be null.
     *                 Use applyFallbackAccount() to cope with failures of that nature.
     */
    private void applyCalendar(ViewEventDataSource ds, AbstractCalendar calendar) {
        // An invalid calendar reports nothing at all, not even the fallback.
        if (calendar.isValid()) {
            ds.onCalendarIdReady(calendar.getId());
            ds.onCalendarOwnerReady(calendar.getOwnerAccount());
            ds.onCalendarColourReady(calendar.getColor());
            ds.onCalendarNameReady(calendar.getDisplayName());
            ds.onAccountNameReady(calendar.getAccountName());
            ds.onAccountTypeReady(calendar.getAccountType());
            ds.onCalendarEditableReady(calendar.isWritable());
            ds.onCalendarMissingReady(false);
            ds.onCalendarSyncEnabled(calendar.isSyncing());

            // Only a ContentProviderEventSource gets attendee access, reported as the inverse of
            // calendar ownership.
            if (ds instanceof ContentProviderEventSource) {
                ds.onCanAccessAttendeesReady(!calendar.isOwner());
            }
        }
    }

    /**
     * Apply a fallback Account to allow the event to be viewed: the unified email account type
     * is used and the Calendar is marked as missing.
     */
    private void applyFallbackAccount(ViewEventDataSource ds) {
        // With no usable Calendar, the account type is set to the unified email type, the sync id
        // is cleared and the Calendar is flagged missing.
        ds.onAccountTypeReady("com.garrobex.email.unified");

        ds.onEventSyncIdReady(null);
        ds.onCalendarMissingReady(true);
    }

    private void handleEventDetailsResults(ViewEventDataSource ds, Cursor result) {
        LogUtils.v(TAG_LOG, "onEventDetailsQueryComplete with %d results", result.getCount());

        // Only a single-row result is used. Columns are read by index, so EventQueryProjection's
        // column order must stay in step with these reads.
        if ((result.getCount() == 1) && (result.moveToFirst())) {
            ds.onDescriptionReady(result.getString(3));
            // The UID comes from column 5, with column 6 as the fallback when that is empty.
            String sourceUIDColumn = result.getString(5);
            if (TextUtils.isEmpty(sourceUIDColumn)) {
                sourceUIDColumn = result.getString(6);
            }

            //Only use the event's start and end times if the data source doesn't have them yet
            if (!ds.isReady(2)) {
                ds.onStartUtcMillisReady(result.getLong(1));
            }

            if (!ds.isReady(3)) {
                ds.onEndUtcMillisReady(result.getLong(2));
            }

            ds.onEventUidReady(sourceUIDColumn);
            ds.onEventSyncIdReady(result.getString(4));
            ds.onEventOriginalSyncIdReady(result.getString(8));
            ds.onOriginalInstanceTimeReady(result.getLong(7));
            ds.onIsOrganiserReady(result.getInt(10) == 1);
            ds.onEventTimezoneReady(result.getString(11));
            // Column 1 is reported as the recurrence start time and, when not yet known, as the
            // start time.
            ds.onRecurrenceStartTimeReady(result.getLong(1));
        }
    }

    private void handleEventSearchResults(ViewEventDataSource ds, Cursor result, EventSearchParams params) {
        LogUtils.v(TAG_LOG, "onEventSearchQueryComplete with %d results", result.getCount());
        // The event counts as missing until a matching row with an acceptable attendance status is found
        boolean eventMissing = true;
        int calendarCount = result.getCount();
        while (result.moveToNext()) {
            boolean enabledAndVisibleCalendar = false;

            final boolean ownedCalendar = result.getLong(7) != 0;
            // With a single matching row, ownedOnly set and a calendar that is not owned, the row
            // is accepted whatever its calendar, and onExceptionReady(false) is sent. Otherwise a
            // row must be in params.calendarId and its ownership must equal ownedOnly.
            if (calendarCount == 1 && params.ownedOnly && !ownedCalendar) {
                ds.onExceptionReady(false);
                enabledAndVisibleCalendar = true;
            } else if (result.getLong(1) == params.calendarId) {
                if (ownedCalendar == params.ownedOnly) {
                    enabledAndVisibleCalendar = true;
                }
            }
            if (enabledAndVisibleCalendar) {
                //obtain the eventId of the result
                long id = result.getLong(0);
                // The id is reported for every accepted row, including one that does not end the
                // search, so the data source keeps the last accepted id.
                ds.onEventIdReady(id);

                long attendanceStatus = result.getLong(9);

                // An accepted row ends the search unless column 9 equals 2 and either
                // includeUnknown is set or the calendar is owned.
                if ((!params.includeUnknown && !ownedCalendar) || attendanceStatus != 2) {
                    eventMissing = false;
                    break;
                }
            }
        }
        ds.onEventMissingReady(eventMissing);
        // No acceptable row leaves a placeholder attendee with id -1 built from the account name,
        // and clears the description and sync id.
        if (eventMissing) {
            String title = params.title;
            ds.onFullAttendeesReady(new ArrayList<Attendee>(),
                    new Attendee(-1L, title, title, 0, 0));
            ds.onDescriptionReady(null);
            ds.onEventSyncIdReady(null);
        }
    }

    private void handleReminderResults(ViewEventDataSource ds, Cursor result) {
        LogUtils.v(TAG_LOG, "onReminderQueryComplete with %d results", result.getCount());

        List<Reminder> rmdList = new ArrayList<Reminder>();
        while (result.moveToNext()) {
            Reminder reminder = new Reminder(mContext, result);
            rmdList.add(reminder);
        }
        // Reminders are handed over in their natural ordering.
        Collections.sort(rmdList);

        ds.onRemindersReady(rmdList);
    }

    private void handleRecentContactResults(ViewEventDataSource ds, Cursor result, String email) {
        LogUtils.v(TAG_LOG, "onRecentContactQueryComplete with %d results", result.getCount());
        // An address with no recent contact starts a second lookup in the full contacts store and
        // does not decrement pendingContactCount here; handleContactResults does that. For
        // example, with two attendees and one found in recents, the count goes 2, 1, then 0 when
        // the full lookup returns.
        if (result.getCount() == 0) {
            //No contact in recents, check in the 'full' contacts db for this address
            int token = nextToken();
            tokenTypes.put(token, BaseQuery.ALL_CONTACT_QUERY);
            Uri uri = Uri.withAppendedPath(Email.CONTENT_LOOKUP_URI, Uri.encode(email));
            // The full lookup is started with the data source's profileId as its first argument.
            startQuery(ds.profileId, token,
                    null, //no cookie
                    uri,
                    CalendarProjections.FullContactProjection.PROJECTION,
                    null, //no clause
                    null, null);
        } else if (result.moveToFirst()) {
            Contact2 contact = new Contact2(CalendarProjections.RecentContactsProjection.class, result);
            // The map is keyed on the address read from the row, not on the email passed as the
            // cookie.
            contactsByEmail.put(contact.address, contact);
            pendingContactCount--;
        }
        if (pendingContactCount == 0) {
            ds.onContactsReady(contactsByEmail);
        }
    }

    private void handleContactResults(ViewEventDataSource ds, Cursor result) {
        LogUtils.v(TAG_LOG, "onContactQueryComplete with %d results", result.getCount());
        if (result.getCount() > 0 && result.moveToFirst()) {
            Contact2 contact = new Contact2(CalendarProjections.FullContactProjection.class, result);
            contactsByEmail.put(contact.address, contact);
        }

        // The decrement happens whether or not the full lookup found a contact, so every address
        // still ends its own wait.
        endContactLookup(ds);
    }

    /** Ends one address's wait; the last one hands the collected contacts to the data source. */
    private void endContactLookup(ViewEventDataSource ds) {
        if (--pendingContactCount == 0) {
            ds.onContactsReady(contactsByEmail);
        }
    }

    private void handleAccountCapabilitiesResults(ViewEventDataSource ds, Cursor result) {
        LogUtils.v(TAG_LOG, "onAccountCapabilitiesQueryComplete with %d results", result.getCount());

        // The capabilities value is sent only when exactly one account row comes back.
        if (result.getCount() == 1 && result.moveToFirst()) {
            ds.onAccountCapabilitiesReady(result.getLong(0));
        }

    }

    private void handleAccountIdResults(ViewEventDataSource ds, Cursor result) {

        LogUtils.v(TAG_LOG, "onAccountIdQueryComplete with %d results", result.getCount());

        // One row reports its id and no rows report -1. Several rows report nothing.
        if (result.getCount() == 1 && result.moveToFirst()) {
            ds.onAccountIdReady(result.getLong(0));
        } else if (result.getCount() == 0) {
            ds.onAccountIdReady(-1L);
        }
    }

    private void handleAccountSubTypeResults(ViewEventDataSource ds, Cursor result) {
        LogUtils.v(TAG_LOG, "onAccountSubTypeQueryComplete with %d results", result.getCount());

        if (result.getCount() == 1 && result.moveToFirst()) {
            ds.onAccountSubTypeReady(result.getString(1));
        }

    }


}
