/*
 * Drives the response bar for a meeting that comes from a file rather than from a stored calendar
 * row. The public setters forward each value into one FileResponseState, which stores it and
 * passes a matching id to markDone. Its onComplete then picks one of three outcomes: a
 * sync-disabled message, hide(), or refreshBar. refreshBar finds the user's attendee entry, or
 * builds one, and keeps it in userAttendee, which getInitialStatus reads and dispatchResponse
 * sends. dispatchResponse hands the collected values and the status chosen in the bar to an
 * UpdateEventResponseTask.
 */
package com.garrobex.calendar.ui.viewevent.presenter;

import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.view.View;

import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.R;
import com.garrobex.calendar.UpdateEventResponseTask;
import com.garrobex.calendar.ics.MeetingHistoryData;
import com.garrobex.calendar.ui.dialogs.EditScopes;
import com.garrobex.calendar.ui.viewevent.ViewEventFragmentView;
import com.garrobex.calendar.ui.viewevent.datasource.PendingIdTracker;
import com.garrobex.common.logging.Logger;
import com.garrobex.common.ui.util.Preconditions;

import java.util.Arrays;
import java.util.List;

public class FileResponseBarPresenter extends AbstractResponseBarPresenter {
    private static final String TAG = "FileResponseBarPresenter";

    /**
     * Holds every value the bar needs; it is created once with the presenter, so all setters write
     * into the same instance that onComplete later reads.
     */
    private final FileResponseState state = new FileResponseState();

    //State
    private ContentValues userAttendee;

    public FileResponseBarPresenter(final FragmentManager fragmentManager, final View rootView, final ViewEventFragmentView fragmentView) {
        super(fragmentManager, rootView, fragmentView);
    }

    public void setCalendarId(final long calendarId) {
        state.setCalendarId(calendarId);
    }

    public void setResponseStatus(final int responseStatus) {
        state.setResponseStatus(responseStatus);
    }

    public void setEventId(final long eventId) {
        state.setEventId(eventId);
    }

    /**
     * The account name is compared with each attendee email in refreshBar and copied into a
     * generated attendee entry, so a null is rejected here before it reaches the state.
     */
    public void setAccountName(final String accountName) {
        Preconditions.checkNotNull(accountName, "FileResponseBarPresenter: accountName is null");

        state.setAccountName(accountName);
    }

    public void setAccountType(final String accountType) {
        Preconditions.checkNotNull(accountType, "FileResponseBarPresenter: accountType is null");

        state.setAccountType(accountType);
    }

    public void setAccountSubType(final String accountSubType) {
        Preconditions.checkNotNull(accountSubType, "FileResponseBarPresenter: accountSubType is null");

        state.setAccountSubType(accountSubType);
    }

    public void setCalendarFlags(final long calendarFlags) {
        state.setCalendarFlags(calendarFlags);
    }

    public void setAccountId(final long accountId) {
        state.setAccountId(accountId);
    }

    public void setSyncAllowed(final boolean syncAllowed) {
        state.setSyncAllowed(syncAllowed);
    }

    public void setFileEventValues(final ContentValues fileEventValues) {
        Preconditions.checkNotNull(fileEventValues, "FileResponseBarPresenter: fileEventValues is null");
        state.setFileEventValues(fileEventValues);
    }

    /**
     * refreshBar iterates this list, so a null list is rejected up front; an empty list is allowed
     * and leads to the generated default attendee.
     */
    public void setFileAttendeesValues(final List<ContentValues> fileAttendeesValues) {
        Preconditions.checkNotNull(fileAttendeesValues, "FileResponseBarPresenter: fileAttendeesValues is null");
        state.setFileAttendeesValues(fileAttendeesValues);
    }

    /**
     * Unlike most setters here, organizer values are not null-checked and are passed to the update
     * task as given.
     */
    public void setOrganizerValues(final ContentValues organizerValues) {
        state.setOrganizerValues(organizerValues);
    }

    public void setMethod(final String method) {
        Preconditions.checkNotNull(method, "FileResponseBarPresenter: method is null");

        state.setMethod(method);
    }

    public void setFileEvent(MeetingHistoryData fileEvent) {
        state.setFileEvent(fileEvent);
    }

    public void setRecurrenceId(String recurrenceId) {
        Preconditions.checkNotNull(recurrenceId);

        state.setRecurrenceId(recurrenceId);
    }

    public void setCalendarSyncEnabled(final boolean calendarSyncEnabled) {
        state.setCalendarSyncEnabled(calendarSyncEnabled);
    }

    @Override
    protected int getInitialStatus() {
        // Reads from userAttendee, so refreshBar has to have run first; before that the field is
        // null and this dereference fails.
        return userAttendee.getAsInteger("attendeeStatus");
    }

    @Override
    protected boolean isRecurring() {
        // A file event is treated as a single, non-recurring occurrence, so this and the two
        // checks below always answer false.
        return false;
    }

    @Override
    protected boolean isSeriesInstance() {
        return false;
    }

    @Override
    protected boolean isDetachedException() {
        return false;
    }

    @Override
    protected int getHighlightColour() {
        // Returns the stored response status unchanged as the highlight value.
        return state.responseStatus;
    }

    @Override
    protected void refreshBar() {
        final String accountEmail = state.accountName;
        // Scans attendees in list order and keeps the first whose email equals the account name
        // ignoring letter case; later entries with the same email are not looked at.
        for (ContentValues attendee : state.fileAttendeesValues) {
            if (attendee.getAsString("attendeeEmail").equalsIgnoreCase(accountEmail)) {
                userAttendee = attendee;
                break;
            }
        }

        // Reached when no attendee matched and no entry was kept from an earlier run; the default
        // entry gives getInitialStatus a value to read, 3 in this case.
        if (userAttendee == null) {
            // We were unable to find the user as an attendee, so we manually generate an attendee entry for the user.
            Logger.logMessage(TAG, "user not found in attendees, generating default userAttendee");
            userAttendee = new ContentValues();
            userAttendee.put("attendeeEmail", state.accountName);
            userAttendee.put("attendeeStatus", 3);
            userAttendee.put("attendeeRelationship", 1);
            userAttendee.put("attendeeType", 1);
        }

        // The base class runs only after userAttendee has been set by one of the two paths above.
        super.refreshBar();
    }

    @Override
    protected void dispatchResponse(final Context context, final boolean sendResponse, final CharSequence message,
            final EditScopes.Scope scope) {
        // The unqualified responseStatus is the field inherited from the base presenter, not
        // state.responseStatus, which holds the value passed to setResponseStatus.
        new UpdateEventResponseTask(context, state.accountName, state.accountType, state.accountSubType, state.calendarId, state.eventId,
                state.accountId, responseStatus, state.fileEventValues, state.organizerValues, userAttendee,
                state.fileAttendeesValues).execute();
    }

    /**
     * Collects the file event's values; each setter stores its field and hands its id to markDone,
     * and createPendingIds lists the ids of all sixteen setters.
     */
    private class FileResponseState extends PendingIdTracker {
        // pending id constants
        private static final int CALENDAR_ID = 1;
        private static final int RESPONSE_STATUS = 5;
        private static final int EVENT_ID = 29;
        private static final int ACCOUNT_NAME = 31;
        private static final int ACCOUNT_TYPE = 32;
        private static final int ACCOUNT_SUB_TYPE = 33;
        private static final int ACCOUNT_ID = 12;
        private static final int SYNC_ALLOWED = 41;
        private static final int FILE_EVENT_VALUES = 45;
        private static final int FILE_ATTENDEES_VALUES = 46;
        private static final int ORGANIZER_VALUES = 47;
        private static final int METHOD = 38;
        private static final int FILE_EVENT = 39;
        private static final int RECURRENCE_ID = 40;
        private static final int CALENDAR_SYNC_ENABLED = 58;
        private static final int CALENDAR_FLAGS = 62;

        public long calendarId;
        public int responseStatus;
        public long eventId;
        public long accountId;
        public String accountName;
        public String accountType;
        public String accountSubType;
        public boolean syncAllowed;
        public ContentValues fileEventValues;
        public List<ContentValues> fileAttendeesValues;
        public ContentValues organizerValues;
        public String method;
        public MeetingHistoryData fileEvent;
        public String recurrenceId;
        public boolean calendarSyncEnabled;
        public long calendarFlags;

        public void setCalendarId(final long calendarId) {
            this.calendarId = calendarId;
            markDone(CALENDAR_ID);
        }

        public void setResponseStatus(final int responseStatus) {
            this.responseStatus = responseStatus;
            markDone(RESPONSE_STATUS);
        }

        public void setEventId(final long eventId) {
            this.eventId = eventId;
            markDone(EVENT_ID);
        }

        public void setCalendarFlags(final long calendarFlags) {
            this.calendarFlags = calendarFlags;
            markDone(CALENDAR_FLAGS);
        }

        public void setAccountName(final String accountName) {
            this.accountName = accountName;
            markDone(ACCOUNT_NAME);
        }

        public void setAccountType(final String accountType) {
            this.accountType = accountType;
            markDone(ACCOUNT_TYPE);
        }

        public void setAccountSubType(final String accountSubType) {
            this.accountSubType = accountSubType;
            markDone(ACCOUNT_SUB_TYPE);
        }

        public void setAccountId(final long accountId) {
            this.accountId = accountId;
            markDone(ACCOUNT_ID);
        }

        public void setSyncAllowed(final boolean syncAllowed) {
            this.syncAllowed = syncAllowed;
            markDone(SYNC_ALLOWED);
        }

        public void setFileEventValues(final ContentValues fileEventValues) {
            this.fileEventValues = fileEventValues;
            markDone(FILE_EVENT_VALUES);
        }

        public void setFileAttendeesValues(final List<ContentValues> fileAttendeesValues) {
            this.fileAttendeesValues = fileAttendeesValues;
            markDone(FILE_ATTENDEES_VALUES);
        }

        public void setOrganizerValues(final ContentValues organizerValues) {
            this.organizerValues = organizerValues;
            markDone(ORGANIZER_VALUES);
        }

        public void setMethod(final String method) {
            this.method = method;
            markDone(METHOD);
        }

        public void setFileEvent(final MeetingHistoryData fileEvent) {
            this.fileEvent = fileEvent;
            markDone(FILE_EVENT);
        }

        public void setRecurrenceId(final String recurrenceId) {
            this.recurrenceId = recurrenceId;
            markDone(RECURRENCE_ID);
        }

        public void setCalendarSyncEnabled(final boolean calendarSyncEnabled) {
            this.calendarSyncEnabled = calendarSyncEnabled;
            markDone(CALENDAR_SYNC_ENABLED);
        }

        @Override
        protected List<Integer> createPendingIds() {
            // The order of this list does not follow the numeric order of the ids; every id
            // defined above appears in it once.
            return Arrays.asList(
                    CALENDAR_ID,
                    RESPONSE_STATUS,
                    EVENT_ID,
                    ACCOUNT_NAME,
                    ACCOUNT_TYPE,
                    ACCOUNT_SUB_TYPE,
                    SYNC_ALLOWED,
                    FILE_EVENT_VALUES,
                    FILE_ATTENDEES_VALUES,
                    ORGANIZER_VALUES,
                    METHOD,
                    ACCOUNT_ID,
                    FILE_EVENT,
                    RECURRENCE_ID,
                    CALENDAR_SYNC_ENABLED,
                    CALENDAR_FLAGS);
        }

        @Override
        protected void onComplete() {
            // All five conditions are computed before branching, from the values the setters
            // stored. unsynced needs both the sync-account check in CalendarUtils2 and bit 0x4000
            // of calendarFlags: flags 0x4001 masked give 0x4000, non-zero, so true; flags 0x0001
            // give 0, so false.
            final boolean syncMicrosoft = CalendarUtils2.isMicrosoftSyncAccount(this.accountType, this.accountSubType);
            final boolean unsynced = (syncMicrosoft && (calendarFlags & 0x4000L) != 0L);
            final boolean syncBanner = ErrorBannerPresenter.needsSyncBanner(this.accountType, this.method, this.syncAllowed, fileEvent, calendarSyncEnabled);
            final boolean nonRequest = ErrorBannerPresenter.isNonRequest(this.syncAllowed, this.method);
            final boolean outOfDate = ErrorBannerPresenter.isOutOfDate(this.fileEvent, this.recurrenceId);
            // Disabled calendar sync is tested first, so its message is shown even when one of the
            // hide conditions below also holds.
            if (!calendarSyncEnabled) {
                showMessage(R.string.view_event_response_bar_calendar_sync_disabled);
            } else if (!this.syncAllowed || syncBanner
                    || nonRequest || outOfDate
                    || unsynced) {
                // Any one of these conditions hides the bar; refreshBar runs only when sync is
                // allowed and none of the banner, non-request, out-of-date or unsynced checks
                // fired.
                hide();
            } else {
                refreshBar();
            }
        }
    }
}
