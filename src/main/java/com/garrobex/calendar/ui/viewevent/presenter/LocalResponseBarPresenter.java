/*
 * Drives the response bar for an event stored in the calendar, where the user's own attendee
 * entity and row id are known. The setters feed a LocalResponseState, whose onComplete hides the
 * bar for non-request, cancelled, access-level-2 or out-of-date events and otherwise calls
 * refreshBar. refreshBar can still hide the bar or show a response-unavailable message before
 * handing over to the base class. dispatchResponse sends the chosen status through the static
 * submitLocalResponse, which other code can also call with its own values. getInitialStatus reads
 * the attendee entity's status, and the recurrence checks depend on ownership, cancellation and
 * account type.
 */
package com.garrobex.calendar.ui.viewevent.presenter;

import android.app.FragmentManager;
import android.content.Context;
import android.view.View;

import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.EventRemover;
import com.garrobex.calendar.R;
import com.garrobex.calendar.UpdateEventResponseTask;
import com.garrobex.calendar.entity.Attendee;
import com.garrobex.calendar.ics.MeetingHistoryData;
import com.garrobex.calendar.ui.dialogs.EditScopes;
import com.garrobex.calendar.ui.viewevent.ViewEventFragmentView;
import com.garrobex.calendar.ui.viewevent.datasource.PendingIdTracker;
import com.garrobex.common.ui.util.Preconditions;

import java.util.Arrays;
import java.util.List;

public class LocalResponseBarPresenter extends AbstractResponseBarPresenter {

    private final LocalResponseState state = new LocalResponseState();

    public static void submitLocalResponse(final Context context, final long currentCalendarId, final String eventAccountType,
            final String eventAccountSubType, final String ownerAccount, final long eventRowId, final long attendeeRowId,
            final int responseStatus, final Attendee calendarEntity, final boolean recurring, final boolean notifyOrganizer,
            final CharSequence notifyMessage, final EditScopes.Scope editScope, final EventRemover.RefreshTask refreshTask) {
        // Builds and runs one UpdateEventResponseTask; the attendee's email and id come from
        // calendarEntity, so it has to be non-null. The arguments reach the task in a different
        // order than this method declares them, so any new argument must be placed by the task
        // constructor's order.
        new UpdateEventResponseTask(context, currentCalendarId, eventRowId, attendeeRowId, responseStatus, calendarEntity.email,
                eventAccountType, eventAccountSubType, ownerAccount, calendarEntity.id, notifyOrganizer, notifyMessage,
                recurring, editScope, refreshTask).execute();
    }

    public LocalResponseBarPresenter(final FragmentManager fragmentManager, final View rootView, final ViewEventFragmentView fragmentView) {
        super(fragmentManager, rootView, fragmentView);
    }

    public void setEventRowId(final long eventRowId) {
        state.setEventRowId(eventRowId);
    }

    public void setAccountId(final long accountId) {
        state.setAccountId(accountId);
    }

    public void setCalendarId(final long calendarId) {
        state.setCalendarId(calendarId);
    }

    public void setAttendeeRowId(final long attendeeRowId) {
        state.setAttendeeRowId(attendeeRowId);
    }

    public void setResponseStatus(final int responseStatus) {
        state.setResponseStatus(responseStatus);
    }

    public void setLocalOwned(final boolean localOwned) {
        state.setLocalOwned(localOwned);
    }

    /**
     * @param calendarOwner cannot be null
     */
    public void setCalendarOwner(final String calendarOwner) {
        Preconditions.checkNotNull(calendarOwner, "LocalResponseBarPresenter: calendarOwner is null");
        state.setCalendarOwner(calendarOwner);
    }

    public void setResponseAllowed(final boolean responseAllowed) {
        state.setResponseAllowed(responseAllowed);
    }

    public void setAccountType(final String accountType) {
        Preconditions.checkNotNull(accountType, "LocalResponseBarPresenter: accountType is null");

        state.setAccountType(accountType);
    }

    public void setAccountSubType(final String accountSubType) {
        Preconditions.checkNotNull(accountSubType, "LocalResponseBarPresenter: accountSubType is null");

        state.setAccountSubType(accountSubType);
    }

    public void setCalendarEntity(final Attendee calendarEntity) {
        state.setCalendarEntity(calendarEntity);
    }

    public void setCancelled(final boolean cancelled) {
        state.setCancelled(cancelled);
    }

    public void setMethod(final String method) {
        Preconditions.checkNotNull(method, "LocalResponseBarPresenter: method is null");

        state.setMethod(method);
    }

    public void setAccessLevel(final int accessLevel) {
        state.setAccessLevel(accessLevel);
    }

    public void setFileEvent(MeetingHistoryData fileEvent) {
        state.setFileEvent(fileEvent);
    }

    public void setRecurrenceId(String recurrenceId) {
        Preconditions.checkNotNull(recurrenceId);

        state.setRecurrenceId(recurrenceId);
    }

    public void setReadOnly(final boolean readOnly) {
        state.setReadOnly(readOnly);
    }

    @Override
    protected int getInitialStatus() {
        // Dereferences calendarEntity, which setCalendarEntity accepts as null; refreshBar returns
        // before the base class runs when it is null.
        return state.calendarEntity.status;
    }

    @Override
    protected boolean isRecurring() {
        // True only when the event is both locally owned and cancelled; dispatchResponse passes
        // this same value to the task as its recurring flag.
        return state.localOwned && state.cancelled;
    }

    @Override
    protected boolean isSeriesInstance() {
        // Both this and isDetachedException return the sync-account check in CalendarUtils2 for
        // the stored type and sub-type, so the two always agree.
        return CalendarUtils2.isMicrosoftSyncAccount(state.accountType, state.accountSubType);
    }

    @Override
    protected boolean isDetachedException() {
        return CalendarUtils2.isMicrosoftSyncAccount(state.accountType, state.accountSubType);
    }

    @Override
    protected int getHighlightColour() {
        // Returns the stored response status unchanged as the highlight value.
        return state.responseStatus;
    }

    @Override
    protected void refreshBar() {
        // The hide conditions come first, so a read-only event with no attendee entry is hidden
        // instead of showing the unavailable message.
        if (state.readOnly || !state.responseAllowed || (state.accessLevel == 2)) {
            hide();
            return;
        }

        if (state.calendarEntity == null) {
            // No attendee entry for the user, so no response can be shown.
            showMessage(R.string.view_event_response_bar_response_unavailable_title);
            return;
        }

        super.refreshBar();
    }

    @Override
    protected void dispatchResponse(final Context context, final boolean sendResponse, final CharSequence message,
            final EditScopes.Scope scope) {
        // The unqualified responseStatus is the field inherited from the base presenter, not
        // state.responseStatus. sendResponse becomes the notify-organizer flag with message as its
        // text, and null is passed as the refresh task.
        submitLocalResponse(
                context,
                state.calendarId,
                state.accountType,
                state.accountSubType,
                state.calendarOwner,
                state.eventRowId,
                state.attendeeRowId,
                responseStatus,
                state.calendarEntity,
                isRecurring(),
                sendResponse,
                message,
                scope,
                null);
    }

    /**
     * Collects the stored event's values; each setter stores a field and hands its id to markDone,
     * and createPendingIds lists the ids of all seventeen setters.
     */
    private class LocalResponseState extends PendingIdTracker {
        // pending id constants
        private static final int EVENT_ROW_ID = 0;
        private static final int ACCOUNT_ID = 12;
        private static final int CALENDAR_ID = 1;
        private static final int ATTENDEE_ROW_ID = 2;
        private static final int RESPONSE_STATUS = 5;
        private static final int LOCAL_OWNED = 9;
        private static final int CALENDAR_OWNER = 22;
        private static final int RESPONSE_ALLOWED = 25;
        private static final int ACCOUNT_TYPE = 32;
        private static final int ACCOUNT_SUB_TYPE = 33;
        private static final int CALENDAR_ENTITY = 19;
        private static final int CANCELLED = 51;
        private static final int METHOD = 38;
        private static final int FILE_EVENT = 39;
        private static final int RECURRENCE_ID = 40;
        private static final int ACCESS_LEVEL = 52;
        private static final int READ_ONLY = 55;

        public long eventRowId;
        public long accountId;
        public long calendarId;
        public long attendeeRowId;
        public int responseStatus;
        public boolean localOwned;
        public String calendarOwner;
        public boolean responseAllowed;
        public String accountType;
        public String accountSubType;
        public Attendee calendarEntity;
        public boolean cancelled;
        public String method;
        public MeetingHistoryData fileEvent;
        public String recurrenceId;
        public int accessLevel;
        public boolean readOnly;

        public void setEventRowId(final long eventRowId) {
            this.eventRowId = eventRowId;
            markDone(EVENT_ROW_ID);
        }

        public void setAccountId(final long accountId) {
            this.accountId = accountId;
            markDone(ACCOUNT_ID);
        }

        public void setCalendarId(final long calendarId) {
            this.calendarId = calendarId;
            markDone(CALENDAR_ID);
        }

        public void setAttendeeRowId(final long attendeeRowId) {
            this.attendeeRowId = attendeeRowId;
            markDone(ATTENDEE_ROW_ID);
        }

        public void setResponseStatus(final int responseStatus) {
            this.responseStatus = responseStatus;
            markDone(RESPONSE_STATUS);
        }

        public void setLocalOwned(final boolean localOwned) {
            this.localOwned = localOwned;
            markDone(LOCAL_OWNED);
        }

        public void setCalendarOwner(final String calendarOwner) {
            this.calendarOwner = calendarOwner;
            markDone(CALENDAR_OWNER);
        }

        public void setResponseAllowed(final boolean responseAllowed) {
            this.responseAllowed = responseAllowed;
            markDone(RESPONSE_ALLOWED);
        }

        public void setAccountType(final String accountType) {
            this.accountType = accountType;
            markDone(ACCOUNT_TYPE);
        }

        public void setAccountSubType(final String accountSubType) {
            this.accountSubType = accountSubType;
            markDone(ACCOUNT_SUB_TYPE);
        }

        public void setCalendarEntity(final Attendee calendarEntity) {
            this.calendarEntity = calendarEntity;
            markDone(CALENDAR_ENTITY);
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
            markDone(CANCELLED);

            // Cancelling also clears method, file event and recurrence id and marks their ids,
            // bypassing the outer presenter's null checks on method and recurrence id. A later
            // call to one of those setters overwrites the null again.
            if (cancelled) {
                setMethod(null);
                setFileEvent(null);
                setRecurrenceId(null);
            }
        }

        public void setMethod(final String method) {
            this.method = method;
            markDone(METHOD);
        }

        public void setAccessLevel(final int accessLevel) {
            this.accessLevel = accessLevel;
            markDone(ACCESS_LEVEL);
        }

        public void setFileEvent(MeetingHistoryData fileEvent) {
            this.fileEvent = fileEvent;
            markDone(FILE_EVENT);
        }

        public void setRecurrenceId(String recurrenceId) {
            this.recurrenceId = recurrenceId;
            markDone(RECURRENCE_ID);
        }

        public void setReadOnly(final boolean readOnly) {
            this.readOnly = readOnly;
            markDone(READ_ONLY);
        }

        @Override
        protected List<Integer> createPendingIds() {
            return Arrays.asList(
                    EVENT_ROW_ID,
                    ACCOUNT_ID,
                    CALENDAR_ID,
                    ATTENDEE_ROW_ID,
                    RESPONSE_STATUS,
                    LOCAL_OWNED,
                    CALENDAR_OWNER,
                    RESPONSE_ALLOWED,
                    ACCOUNT_TYPE,
                    ACCOUNT_SUB_TYPE,
                    CALENDAR_ENTITY,
                    CANCELLED,
                    METHOD,
                    ACCESS_LEVEL,
                    FILE_EVENT,
                    RECURRENCE_ID,
                    READ_ONLY);
        }

        @Override
        protected void onComplete() {
            // The out-of-date check is skipped for cancelled events, whose file event and
            // recurrence id setCancelled has cleared. For an event that is not cancelled, both
            // values come from the setters.
            final boolean outOfDate = !this.cancelled && ErrorBannerPresenter.isOutOfDate(this.fileEvent, this.recurrenceId);
            // isNonRequest is given false as its sync flag here, where the file presenter passes
            // its stored syncAllowed. Any one of the four conditions hides the bar; otherwise
            // refreshBar applies its own read-only, permission and attendee checks.
            if (ErrorBannerPresenter.isNonRequest(false, this.method) || ErrorBannerPresenter.isCancelled(this.method, this.fileEvent)
                    || this.accessLevel == 2 || outOfDate) {
                hide();
            } else {
                refreshBar();
            }
        }
    }
}
