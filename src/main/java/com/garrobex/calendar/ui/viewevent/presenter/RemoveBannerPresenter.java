/*
 * Gathers the event's values in a RemoveBannerState, decides the banner's visibility once its six
 * listed ids are done, and deletes the event on a tap using the values held at that moment. Each
 * public setter's argument goes to the state field its body names; for example setEventStart's
 * goes to eventId, setReadOnly's to allDay and setAllDay's to organiser. setActivity must be
 * called before a tap can remove anything. After every banner decision the controller re-pads the
 * body.
 */
package com.garrobex.calendar.ui.viewevent.presenter;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.garrobex.calendar.EventRemover;
import com.garrobex.calendar.R;
import com.garrobex.calendar.ics.MeetingHistoryData;
import com.garrobex.calendar.telemetry.ViewEventTelemetry;
import com.garrobex.calendar.ui.viewevent.ViewEventFragmentView;
import com.garrobex.calendar.ui.viewevent.datasource.PendingIdTracker;
import com.garrobex.common.ui.util.Preconditions;

import java.util.Arrays;
import java.util.List;

/**
 * Shows a "remove from calendar" banner when a meeting message cancels an event that is still in
 * the user's calendar. Tapping it deletes the stored event, asking first like the delete action.
 * The setters take the values the view hands them; the ones the removal does not need (profile,
 * sync ids, status, recurrence start) are accepted and not kept.
 */
public class RemoveBannerPresenter {
    private final ViewEventFragmentView controller;
    private final View bannerContainer;

    private final RemoveBannerState state = new RemoveBannerState();
    /**
     * Null until setActivity runs; a tap before then does nothing.
     */
    private EventRemover remover;

    public RemoveBannerPresenter(final View root, final ViewEventFragmentView controller) {
        Preconditions.checkNotNull(root, "RemoveBannerPresenter: root view is null");
        Preconditions.checkNotNull(controller, "RemoveBannerPresenter: presenter controller is null");

        this.controller = controller;

        bannerContainer = root.findViewById(R.id.view_event_fragment_remove_banner_container);
        final View bannerButton = root.findViewById(R.id.view_event_fragment_remove_banner_button);

        Preconditions.checkNotNull(bannerContainer, "RemoveBannerPresenter: banner container is null");
        Preconditions.checkNotNull(bannerButton, "RemoveBannerPresenter: banner button is null");

        // The listener passes the tapped button's context, which the removal later hands to
        // telemetry.
        bannerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                removeEvent(v.getContext());
            }
        });
    }

    public void setActivity(final Activity activity) {
        // Builds a new remover on each call, replacing any earlier one.
        remover = new EventRemover(activity, activity, true);
    }

    /**
     * Stored as eventId under id 0. That id is not among the pending ids, so it never holds back
     * the banner, but removeEvent refuses to run while it is not positive.
     */
    public void setEventStart(final long eventId) {
        state.setEventId(eventId);
    }

    public void setEventEnd(final long profileId) {
    }

    /**
     * Stored as startMillis, which removeEvent passes to deleteEvent in two places.
     */
    public void setRecurrenceId(final long startMillis) {
        state.setStartMillis(startMillis);
    }

    public void setEventTitle(final String title) {
        state.setTitle(title);
    }

    /**
     * Colour is a pending id (5), so the banner waits for it.
     */
    public void setColor(final int colour) {
        state.setColour(colour);
    }

    public void setReadOnly(final boolean allDay) {
        state.setAllDay(allDay);
    }

    public void setRule(final String rule) {
        state.setRule(rule);
    }

    /**
     * Kept as the organiser flag (id 55). A true value hides the banner, and removeEvent passes
     * its negation to deleteEvent.
     */
    public void setAllDay(final boolean isOrganiser) {
        state.setOrganiser(isOrganiser);
    }

    public void setCalendarOwner(final String calendarOwner) {
        state.setCalendarOwner(calendarOwner);
    }

    public void setLocation(final String syncId) {
    }

    public void setUrl(final String originalSyncId) {
    }

    /**
     * Kept as calendarId (id 29) and read only when removing.
     */
    public void setTimeZoneOffset(final long calendarId) {
        state.setCalendarId(calendarId);
    }

    public void setAccountType(final String accountType) {
        state.setAccountType(accountType);
    }

    public void setMethod(final String method) {
        state.setMethod(method);
    }

    public void setTimezone(final String timezone) {
        state.setTimezone(timezone);
    }

    public void setEvent(final MeetingHistoryData history) {
        state.setHistory(history);
    }

    /**
     * Kept as eventMissing (id 41); true hides the banner.
     */
    public void setEditable(final boolean eventMissing) {
        state.setEventMissing(eventMissing);
    }

    public void setRemoved(final boolean openedLocal) {
        state.setOpenedLocal(openedLocal);
    }

    public void setVisibilityState(final int status) {
    }

    /**
     * Kept as originalId (id 13) for deleteEvent.
     */
    public void setAlarmTime(final long originalId) {
        state.setOriginalId(originalId);
    }

    public void setCalendarId(final long recurrenceStartTime) {
    }

    private void removeEvent(final Context context) {
        // Zero is the field's default, so a tap that comes before setEventStart, or one that
        // carries a non-positive id, is ignored.
        if (remover == null || state.eventId <= 0) {
            return;
        }
        // The state's fields are read at tap time, so setter calls made after the banner appeared
        // still change what is passed. Telemetry is reported from the Runnable handed over last,
        // so the report depends on the remover running it.
        remover.deleteEvent(state.calendarOwner, state.accountType, null, state.eventId, state.eventId,
                state.calendarId, state.title, null, state.startMillis, null, 0, state.startMillis, 0,
                state.originalId, state.allDay, state.timezone, !state.organiser, state.rule, -1, null,
                new Runnable() {
                    @Override
                    public void run() {
                        ViewEventTelemetry.reportRemoveFromCalendar(context);
                    }
                });
    }

    private void updateBanner() {
        // The colour is applied before the visibility choice, so the container carries it whether
        // shown or hidden.
        bannerContainer.setBackgroundColor(state.colour);

        // Only a cancellation from the organiser of an event still stored, seen in its message or
        // file, offers the removal.
        final boolean cancelled = ErrorBannerPresenter.isCancelled(state.method, state.history);
        // Example: method and history judged cancelled, with eventMissing, openedLocal and
        // organiser all false, shows the banner. If any one of those three flags is true, the
        // banner is gone.
        if (cancelled && !state.eventMissing && !state.openedLocal && !state.organiser) {
            bannerContainer.setVisibility(View.VISIBLE);
        } else {
            bannerContainer.setVisibility(View.GONE);
        }

        // Runs after visibility is set on every decision, so the controller sees the banner's new
        // state when it re-pads the body.
        controller.updateBodyBottomPadding();
    }

    private class RemoveBannerState extends PendingIdTracker {
        public long eventId;
        public long startMillis;
        public String title;
        public int colour;
        public boolean allDay;
        public String rule;
        public boolean organiser;
        public String calendarOwner;
        public long calendarId;
        public String accountType;
        public String method;
        public String timezone;
        public MeetingHistoryData history;
        public boolean eventMissing;
        public boolean openedLocal;
        public long originalId;

        /**
         * Each setter marks its own id. Ids outside createPendingIds mark values that removeEvent
         * reads, not ones the banner waits on.
         */
        public void setEventId(final long eventId) {
            this.eventId = eventId;
            markDone(0);
        }

        public void setStartMillis(final long startMillis) {
            this.startMillis = startMillis;
            markDone(2);
        }

        public void setTitle(final String title) {
            this.title = title;
            markDone(4);
        }

        public void setColour(final int colour) {
            this.colour = colour;
            markDone(5);
        }

        public void setAllDay(final boolean allDay) {
            this.allDay = allDay;
            markDone(6);
        }

        public void setRule(final String rule) {
            this.rule = rule;
            markDone(11);
        }

        public void setOrganiser(final boolean organiser) {
            this.organiser = organiser;
            markDone(55);
        }

        public void setCalendarOwner(final String calendarOwner) {
            this.calendarOwner = calendarOwner;
            markDone(22);
        }

        public void setCalendarId(final long calendarId) {
            this.calendarId = calendarId;
            markDone(29);
        }

        public void setAccountType(final String accountType) {
            this.accountType = accountType;
            markDone(32);
        }

        public void setMethod(final String method) {
            this.method = method;
            markDone(38);
        }

        public void setTimezone(final String timezone) {
            this.timezone = timezone;
            markDone(56);
        }

        public void setHistory(final MeetingHistoryData history) {
            this.history = history;
            markDone(39);
        }

        public void setEventMissing(final boolean eventMissing) {
            this.eventMissing = eventMissing;
            markDone(41);
        }

        public void setOpenedLocal(final boolean openedLocal) {
            this.openedLocal = openedLocal;
            markDone(52);
        }

        public void setOriginalId(final long originalId) {
            this.originalId = originalId;
            markDone(13);
        }

        /**
         * The banner is decided on the colour, method, history, missing, local and organiser
         * values; the event's id arrives later for a file and is checked before removing.
         */
        @Override
        protected List<Integer> createPendingIds() {
            // Title, rule, calendar, account, time zone and start are not listed, so the banner
            // can appear before they arrive. removeEvent then passes whatever they hold, null or
            // zero by default.
            return Arrays.asList(5, 38, 39, 41, 52, 55);
        }

        @Override
        protected void onComplete() {
            // Decides and styles the banner from the values collected so far.
            updateBanner();
        }
    }
}
