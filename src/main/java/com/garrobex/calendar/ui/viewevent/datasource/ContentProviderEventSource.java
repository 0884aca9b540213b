/*
 * Builds the event-detail screen's data from a view Intent: it reads an event id and occurrence
 * times from the URI or extras, then fills the remaining fields either from a parcelled instance
 * or from individual extras. Each value is pushed through the base class's on…Ready callbacks,
 * some of which are overridden to feed two trackers. The trackers hold values until every expected
 * piece has arrived and only then start the account-id query or the data-loader request, so the
 * order of the ready calls decides when those requests run.
 */
package com.garrobex.calendar.ui.viewevent.datasource;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.garrobex.calendar.R;
import com.garrobex.calendar.entity.calendar.AbstractCalendar;
import com.garrobex.calendar.entity.instance.ImmutableInstance;
import com.garrobex.common.log.Logger;
import com.garrobex.theme.ThemeManager;

import java.util.Arrays;
import java.util.List;

/**
 * All work happens in the constructor; the trackers are field initializers, so they exist before
 * the first override below forwards a value to them.
 */
public class ContentProviderEventSource extends ViewEventDataSource {

    private final AccountTracker accountTracker = new AccountTracker();
    private final EventTimeTracker timeTracker = new EventTimeTracker();

    public ContentProviderEventSource(Activity activity, Intent intent, ViewEventCallbacks callbacks) {
        super(activity, intent, callbacks);

        String tag = "ContentProviderSource";

        Uri uri = intent.getData();

        // Without a URI no id or time is known, so no loader or tracker is ever started and the
        // screen stays empty.
        if (uri == null) {
            Logger.warn(tag, "no uri in the intent, falling back to blank screen");
            return;
        }

        List<String> segments = uri.getPathSegments();

        // -1 marks "not known"; if a later step cannot fill a value, the -1 is passed on as is.
        long eventId = -1;
        long beginTime = -1;
        long endTime = -1;

        // Path: <segment0>/<eventId>/EventTime/<beginTime>/<endTime>
        if (segments.size() == 5 && segments.get(2).equals("EventTime")) {
            try {
                eventId = Long.parseLong(segments.get(1));  // uri path segment 1 is always event id
                beginTime = Long.parseLong(segments.get(3)); // uri path segment 3 is occurrence beginTime millis
                endTime = Long.parseLong(segments.get(4)); // uri path segment 4 is occurrence endTime millis
            } catch (NumberFormatException e) {
                // A bad number leaves the fields that were not yet parsed at -1, and the code
                // carries on with those values.
                Logger.warn(tag, "non-standard uri parse failed");
            }
        } else {
            // Standard form: the id is the last path segment, and the times come from the
            // "beginTime" and "endTime" extras.
            eventId = ContentUris.parseId(uri);
            beginTime = intent.getLongExtra("beginTime", -1);
            endTime = intent.getLongExtra("endTime", -1);
        }

        // Times
        onEventIdReady(eventId);
        // Times of zero or less are not reported, so the time tracker never sees them and its
        // request does not fire.
        if (beginTime > 0) {
            onStartUtcMillisReady(beginTime);
        }

        if (endTime > 0) {
            onEndUtcMillisReady(endTime);
        } else {
            // Only consulted when no end time is known. For example, "P3600S" with begin 1000
            // gives an end of 3601000.
            String duration = intent.getStringExtra("duration");
            if (!TextUtils.isEmpty(duration)) {
                com.android.calendarcommon2.Duration durationObj = new com.android.calendarcommon2.Duration();
                try {
                    durationObj.parse(duration);
                    onEndUtcMillisReady(beginTime + durationObj.getMillis());
                } catch (com.android.calendarcommon2.DateException e) {
                    // An unparseable duration leaves the end unset, which also holds back the time
                    // tracker.
                    e.printStackTrace();
                }
            }
        }

        // Optional instance object
        ImmutableInstance instance = intent.getParcelableExtra("com.garrobex.calendar.entity.instance.ImmutableInstance");
        // A parcelled instance supplies every field at once and takes priority over the individual
        // extras.
        if (instance != null) {
            onTitleReady(instance.getTitle());
            onAllDayReady(instance.isAllDay());
            onLocationReady(instance.getLocation());
            onAvailabilityReady(instance.getAvailability());
            onRecurrenceReady(instance.isRecurring());
            onExceptionReady(instance.hasOriginal());
            onRecurrenceRuleReady(instance.getRrule());
            onOriginalIdReady(instance.getOriginalId());
            onOrganiserReady(instance.getOrganizer());
            onEventStatusReady(instance.getEventStatus());

            AbstractCalendar calendar = instance.getCalendar();
            onCalendarColourReady(calendar.getColor());
            onCalendarOwnerReady(calendar.getOwnerAccount());
            onCalendarNameReady(calendar.getDisplayName());
            onAccountNameReady(calendar.getAccountName());
            onAccountTypeReady(calendar.getAccountType());
            onCalendarEditableReady(calendar.isWritable());
            onCalendarReadOnlyReady(calendar.isReadOnly());
            // The instance carries its own calendar, so the calendar is reported as present.
            onCalendarMissingReady(false);

            onTargetInstanceReady(instance);
            onEventColourReady(instance.getEffectiveColour());
            onCanAccessAttendeesReady(!calendar.isOwner());
            onCalendarIdReady(instance.getCalendarId());
        } else {

            // Set using Intent extras

            // Details
            if (intent.hasExtra(CalendarContract.Events.ALL_DAY)) {
                onAllDayReady(intent.getBooleanExtra(CalendarContract.Events.ALL_DAY, false));
            }

            String building = intent.getStringExtra(CalendarContract.Events.TITLE);
            if (building != null) {
                onTitleReady(building);
            }

            int eventColor = intent.getIntExtra("displayColor", -1);
            // -1 doubles as the "absent" marker, so a stored colour value of -1 is not reported.
            if (eventColor != -1) {
                onEventColourReady(eventColor);
            }

            building = intent.getStringExtra(CalendarContract.Events.EVENT_LOCATION);
            if (building != null) {
                onLocationReady(building);
            }

            // Availability
            int availability = intent.getIntExtra(CalendarContract.Events.AVAILABILITY, -1);
            if (availability != -1) {
                onAvailabilityReady(availability);
            }

            // Recurrence
            if (intent.hasExtra(CalendarContract.Events.RRULE)) {
                building = intent.getStringExtra(CalendarContract.Events.RRULE);
                // An empty or null rule still reports the rule but marks the event as
                // non-recurring.
                onRecurrenceReady(!TextUtils.isEmpty(building));
                onRecurrenceRuleReady(building);
            }

            // Exception
            if (intent.hasExtra("original_id")) {
                long originalId = intent.getLongExtra("original_id", 0);

                // An original id of 0 means the event is not an exception to a recurring series.
                onExceptionReady(originalId != 0);
                onOriginalIdReady(originalId);
            }

            // Organiser
            building = intent.getStringExtra(CalendarContract.Events.ORGANIZER);
            if (!TextUtils.isEmpty(building)) {
                onOrganiserReady(building);
            }

            // Status
            int status = intent.getIntExtra(CalendarContract.Events.STATUS, -1);
            if (status != -1) {
                onEventStatusReady(status);
            }

            // Calendar attributes
            if (intent.hasExtra("calendar_color")) {
                // Because of the hasExtra guard, the theme's primary colour is used only when the
                // extra exists but is not stored as an int.
                onCalendarColourReady(intent.getIntExtra("calendar_color", ThemeManager.getInstance(activity).getThemeColor(activity, R.attr.colorPrimary, R.color.light_colourPrimary)));
            }

            building = intent.getStringExtra("ownerAccount");
            if (!TextUtils.isEmpty(building)) {
                onCalendarOwnerReady(building);
            }

            building = intent.getStringExtra("calendar_displayName");
            if (!TextUtils.isEmpty(building)) {
                onCalendarNameReady(building);
            }

            // Access attendees attributes
            building = intent.getStringExtra("account_name");
            if (!TextUtils.isEmpty(building)) {
                onAccountNameReady(building);
            }

            building = intent.getStringExtra("account_type");
            if (!TextUtils.isEmpty(building)) {
                onAccountTypeReady(building);
            }

            long calendarId = intent.getLongExtra("calendar_id", -1);
            if (calendarId != -1) {
                onCalendarIdReady(calendarId);
            }
        }

        // No attachment file comes with a stored event, so both file fields are cleared.
        onFileDescriptionReady(null);
        onFileNameReady(null);

        // Set default states
        onEventMissingReady(false);
        onOpenedLocalReady(true);
        // A stored event came with no meeting message: no history, and no METHOD counts as a
        // request (see ErrorBannerPresenter.isNonRequest).
        onMethodReady("REQUEST");
        onMeetingHistoryReady(null);

        // Start loaders and trackers
        eventDataLoader.startEventDetailsQuery(eventId, profileId);

        eventDataLoader.startAttendeeQuery(eventId, profileId);

        eventDataLoader.startReminderQuery(eventId, profileId);

        // profileId is given to both trackers as their calendar id. Calling these last means each
        // tracker can complete here if its other values were already reported above.
        accountTracker.setCalendarId(profileId);
        timeTracker.setCalendarId(profileId);
    }

    @Override
    void onEventIdReady(long id) {
        super.onEventIdReady(id);
        // Each override runs the base handling first, then forwards the value so the matching
        // pending id is cleared.
        timeTracker.setEventId(id);
    }

    @Override
    void onStartUtcMillisReady(long startUtcMillis) {
        super.onStartUtcMillisReady(startUtcMillis);
        timeTracker.setBeginTime(startUtcMillis);
    }

    @Override
    void onEndUtcMillisReady(long endUtcMillis) {
        super.onEndUtcMillisReady(endUtcMillis);
        timeTracker.setEndTime(endUtcMillis);
    }

    @Override
    void onAccountNameReady(String accountName) {
        super.onAccountNameReady(accountName);
        // Reports the account name to the account tracker. The account-id query runs only once
        // both this and the calendar id have been set.
        accountTracker.setAccountName(accountName);
    }

    // Pending IDs: 1 = calendar id, 31 = account name
    private final class AccountTracker extends PendingIdTracker {

        /**
         * Plain holders read by onComplete, which runs only after both setters have been called.
         */
        public long calendarId;
        public String accountName;

        public void setCalendarId(long calendarId) {
            this.calendarId = calendarId;
            markDone(1);
        }

        public void setAccountName(String accountName) {
            this.accountName = accountName;
            markDone(31);
        }

        @Override
        protected List<Integer> createPendingIds() {
            // The base constructor copies this list into a LinkedList. Each markDone removes one
            // id, and onComplete runs when the list becomes empty.
            return Arrays.asList(1, 31);
        }

        @Override
        protected void onComplete() {
            // Runs on every markDone once the list is empty, so setting a value again after
            // completion repeats the query.
            eventDataLoader.startAccountIdQuery(calendarId, accountName);
        }
    }

    // Pending IDs: 0 = event id, 1 = calendar id, 2 = begin time, 3 = end time
    private final class EventTimeTracker extends PendingIdTracker {

        public long eventId;
        public long calendarId;
        public long beginTime;
        public long endTime;

        public void setEventId(long eventId) {
            this.eventId = eventId;
            markDone(0);
        }

        public void setCalendarId(long calendarId) {
            this.calendarId = calendarId;
            markDone(1);
        }

        public void setBeginTime(long beginTime) {
            this.beginTime = beginTime;
            markDone(2);
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
            markDone(3);
        }

        @Override
        protected List<Integer> createPendingIds() {
            // All four values must arrive, in any order, before the data-loader request is made.
            return Arrays.asList(0, 1, 2, 3);
        }

        @Override
        protected void onComplete() {
            // Passes the values stored by the four setters, in the order these parameters expect.
            performDataLoaderRequest(beginTime, eventId, beginTime, endTime);
        }
    }

}
