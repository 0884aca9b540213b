package com.garrobex.calendar.telemetry;

import static com.garrobex.calendar.telemetry.TelemetryUtils.sendTelemetry;

import android.content.Context;
import android.provider.CalendarContract.Attendees;

import com.garrobex.calendar.telemetry.TelemetryUtils.TelemetryAction;
import com.garrobex.calendar.telemetry.TelemetryUtils.TelemetryCategory;
import com.garrobex.calendar.telemetry.TelemetryUtils.TelemetryView;
import com.garrobex.common.log.Logger;

/**
 * Handles telemetry events for the view event screen.
 */
public final class ViewEventTelemetry {

    private static final String TAG = "ViewEventTelemetry";

    /**
     * Reporting for Back button.
     */
    public static void reportBackPressed(final Context c) {
        // This check must run before createEvent below, because createEvent marks the instance as
        // acted on. If nothing has been done yet, only "noActionClosed" is sent and "backPressed"
        // is skipped. That send itself marks an action, so a second back press on the same
        // instance reports "backPressed".
        if (closeIfNoAction(c)) {
            Logger.info(TAG, "skipping backPressed because no action");
            return;
        }

        final TelemetryEvent ev = createEvent(c, TelemetryCategory.BUTTON, TelemetryAction.CLICKED);
        ev.setLabel("backPressed");
        sendTelemetry(ev);
    }

    /**
     * Report delete event button press.
     */
    public static void reportDeleteEvent(final Context c) {
        final TelemetryEvent ev = createEvent(c, TelemetryCategory.BUTTON, TelemetryAction.CLICKED);
        ev.setLabel("deleteEvent");
        sendTelemetry(ev);
    }

    /**
     * Report delete message button press.
     */
    public static void reportDeleteMessage(final Context c) {
        final TelemetryEvent ev = createEvent(c, TelemetryCategory.BUTTON, TelemetryAction.CLICKED);
        ev.setLabel("deleteMessage");
        sendTelemetry(ev);
    }

    /**
     * Report forward button press.
     */
    public static void reportForwarded(final Context c) {
        final TelemetryEvent ev = createEvent(c, TelemetryCategory.BUTTON, TelemetryAction.CLICKED);
        ev.setLabel("forwarded");
        sendTelemetry(ev);
    }

    /**
     * Report mark message as unread button press.
     */
    public static void reportMarkMessageUnread(final Context c) {
        final TelemetryEvent ev = createEvent(c, TelemetryCategory.BUTTON, TelemetryAction.CLICKED);
        ev.setLabel("markMessageUnread");
        sendTelemetry(ev);
    }

    /**
     * Report mark message as read button press.
     */
    public static void reportMarkMessageRead(final Context c) {
        final TelemetryEvent ev = createEvent(c, TelemetryCategory.BUTTON, TelemetryAction.CLICKED);
        ev.setLabel("markMessageRead");
        sendTelemetry(ev);
    }

    /**
     * Report expand title view press.
     */
    public static void reportExpandTitle(final Context c) {
        final TelemetryEvent ev = createEvent(c, TelemetryCategory.BUTTON, TelemetryAction.CLICKED);
        ev.setLabel("expandTitle");
        sendTelemetry(ev);
    }

    /**
     * Report edit event button press.
     */
    public static void reportEditPressed(final Context c) {
        final TelemetryEvent ev = createEvent(c, TelemetryCategory.BUTTON, TelemetryAction.CLICKED);
        ev.setLabel("editPressed");
        sendTelemetry(ev);
    }

    /**
     * Report reply message button press.
     */
    public static void reportReplyMessage(final Context c) {
        final TelemetryEvent ev = createEvent(c, TelemetryCategory.BUTTON, TelemetryAction.CLICKED);
        ev.setLabel("replyMessage");
        sendTelemetry(ev);
    }

    /**
     * Reports open latest invite button press.
     */
    public static void reportOpenLatestInvite(final Context c) {
        final TelemetryEvent ev = createEvent(c, TelemetryCategory.BUTTON, TelemetryAction.CLICKED);
        ev.setLabel("openLatestInvite");
        sendTelemetry(ev);
    }

    /**
     * Reports join now button press.
     */
    public static void reportJoinNowPressed(final Context c) {
        final TelemetryEvent ev = createEvent(c, TelemetryCategory.BUTTON, TelemetryAction.CLICKED);
        ev.setLabel("joinNowPressed");
        sendTelemetry(ev);
    }

    /**
     * Report conflict banner opened/closed
     */
    public static void reportConflictBanner(final Context c, final boolean opened) {
        final TelemetryEvent ev;

        // When opened is true the action is VIEWED, otherwise CLOSED. The label is the same for
        // both, so the two states share one label.
        if (opened) {
            ev = createEvent(c, TelemetryCategory.CONTENT, TelemetryAction.VIEWED);
        } else {
            ev = createEvent(c, TelemetryCategory.CONTENT, TelemetryAction.CLOSED);
        }

        ev.setLabel("conflictBanner");
        sendTelemetry(ev);
    }

    /**
     * Report location opened.
     */
    public static void reportLocationOpened(final Context c) {
        final TelemetryEvent ev = createEvent(c, TelemetryCategory.BUTTON, TelemetryAction.CLICKED);
        ev.setLabel("locationOpened");
        sendTelemetry(ev);
    }

    /**
     * Report attempted long press on a description.
     */
    public static void reportDescription(final Context c) {
        final TelemetryEvent ev = createEvent(c, TelemetryCategory.CONTENT, TelemetryAction.LONG_CLICKED);
        ev.setLabel("description");
        sendTelemetry(ev);
    }

    /**
     * Report email to organizer.
     */
    public static void reportEmailOrganizer(final Context c) {
        final TelemetryEvent ev = createEvent(c, TelemetryCategory.BUTTON, TelemetryAction.CLICKED);
        ev.setLabel("emailOrganizer");
        sendTelemetry(ev);
    }

    /**
     * Report email to participant
     */
    public static void reportEmailParticipant(final Context c) {
        final TelemetryEvent ev = createEvent(c, TelemetryCategory.BUTTON, TelemetryAction.CLICKED);
        ev.setLabel("emailParticipant");
        sendTelemetry(ev);
    }

    /**
     * Report participant banner opened/closed
     */
    public static void reportParticipantsBanner(final Context c, final boolean opened) {
        final TelemetryEvent ev;

        if (opened) {
            ev = createEvent(c, TelemetryCategory.CONTENT, TelemetryAction.VIEWED);
        } else {
            ev = createEvent(c, TelemetryCategory.CONTENT, TelemetryAction.CLOSED);
        }

        ev.setLabel("participantsBanner");
        sendTelemetry(ev);
    }

    /**
     * Report attachment banner opened/closed
     */
    public static void reportAttachmentsBanner(final Context c, final boolean opened) {
        final TelemetryEvent ev;

        if (opened) {
            ev = createEvent(c, TelemetryCategory.CONTENT, TelemetryAction.VIEWED);
        } else {
            ev = createEvent(c, TelemetryCategory.CONTENT, TelemetryAction.CLOSED);
        }

        ev.setLabel("attachmentsBanner");
        sendTelemetry(ev);
    }

    /**
     * Report that some response was given
     *
     * @param originalStatus
     *            the attendee status before the response
     * @param newStatus
     *            the attendee status after the response
     */
    public static void reportResponse(final Context c, final int originalStatus, final int newStatus) {

        final TelemetryEvent ev = createEvent(c, TelemetryCategory.BUTTON, TelemetryAction.CLICKED);
        // A prior status of NONE or INVITED means the attendee had not answered before, so this
        // counts as a first response. Any other prior status counts as a change.
        if (originalStatus == Attendees.ATTENDEE_STATUS_NONE || originalStatus == Attendees.ATTENDEE_STATUS_INVITED) {
            ev.setLabel("responded");
        } else {
            ev.setLabel("responseModified");
        }
        // The new status is sent as the raw Attendees status integer, not as a name.
        ev.withAttribute("newStatus", newStatus);
        sendTelemetry(ev);
    }

    /**
     * Report add to calendar button press.
     */
    public static void reportAddToCalendar(final Context c) {
        final TelemetryEvent ev = createEvent(c, TelemetryCategory.BUTTON, TelemetryAction.CLICKED);
        ev.setLabel("addToCalendar");
        sendTelemetry(ev);
    }

    /**
     * Report remove from calendar button press.
     */
    public static void reportRemoveFromCalendar(final Context c) {
        final TelemetryEvent ev = createEvent(c, TelemetryCategory.BUTTON, TelemetryAction.CLICKED);
        ev.setLabel("removeFromCalendar");
        sendTelemetry(ev);
    }

    /**
     * Report the activity was opened based on a peek gesture.
     */
    public static void reportActivityPeekLeft(final Context c) {
        final TelemetryEvent ev = createEvent(c, TelemetryCategory.CONTENT, TelemetryAction.PEEKED);
        ev.setLabel("activityPeek");
        // This method only ever reports a left peek.
        ev.withAttribute("direction", "left");
        sendTelemetry(ev);
    }

    /**
     * Report the peeked activity was closed.
     */
    public static void reportActivityPeekClosed(final Context c) {
        // This uses the same "activityPeek" label as the peek report, so the two differ only by
        // the CLOSED action.
        final TelemetryEvent ev = createEvent(c, TelemetryCategory.CONTENT, TelemetryAction.CLOSED);
        ev.setLabel("activityPeek");
        sendTelemetry(ev);
    }

    /**
     * Report the event was viewed, with its details.
     */
    public static void reportEventViewed(final Context c, final int color, final boolean isAllDay, final boolean isRecurring, final boolean isException, final int numReminders,
            final int numAttendees, final int numContacts, final String accountSuffix, final boolean internal, final String file, final boolean isEventDeleted,
            final boolean isCalendarDeleted) {
        final TelemetryEvent ev = createEvent(c, TelemetryCategory.EVENT, TelemetryAction.VIEWED);

        ev.withAttribute("eventColour", color);
        ev.withAttribute("isAllDay", isAllDay);
        ev.withAttribute("isRecurring", isRecurring);
        ev.withAttribute("isException", isException);
        ev.withAttribute("reminderCount", numReminders);
        ev.withAttribute("participantCount", numAttendees);
        ev.withAttribute("contactCount", numContacts);
        ev.withAttribute("accountSuffix", accountSuffix);
        // even if file is present if was opened in app, not from file
        if (internal) {
            ev.withAttribute("openSource", "withinApp");
        } else if (file != null) {
            ev.withAttribute("openSource", "fromFile");
        } else {
            // This is the default when the event was neither opened internally nor given a file.
            ev.withAttribute("openSource", "fromHub");
        }
        ev.withAttribute("isEventMissing", isEventDeleted);
        ev.withAttribute("isCalendarMissing", isCalendarDeleted);

        sendTelemetry(ev);
    }

    /**
     * Send close event if has been no action.
     *
     * @return true if no action was taken
     */
    private static boolean closeIfNoAction(final Context c) {
        // For a context that is not an ActionInstance this is a new fallback on every call. Its
        // flag is therefore always false here, and a back press from such a context always reports
        // "noActionClosed".
        final ActionInstance i = ViewEventTelemetry.getActionInstance(c);
        final boolean noAction = !i.isActionDone();

        if (noAction) {
            final TelemetryEvent ev = createEvent(c, TelemetryCategory.BUTTON, TelemetryAction.CLICKED);
            ev.setLabel("noActionClosed");
            sendTelemetry(ev);
        }
        return noAction;
    }

    /**
     * Creates a telemetry event with the action instance's label and identity hash already set
     *
     * @param category The telemetry category for this event
     * @param action The action this event should take
     */
    private static TelemetryEvent createEvent(final Context c, final TelemetryCategory category, final TelemetryAction action) {
        // Every event from this screen uses the INFO view. The category and action are sent as
        // their string forms.
        final TelemetryEvent ev = new TelemetryEvent(String.valueOf(TelemetryView.INFO), String.valueOf(category), String.valueOf(action));

        // mark that we've done something for close telemetry
        final ActionInstance info = getActionInstance(c);
        // Every event built here counts as an action, including content reports such as a banner
        // or EVENT VIEWED. Any of them stops a later back press from reporting "noActionClosed".
        info.setActionDone(true);

        // The fallback instance supplies a null label here.
        ev.setEventHash(info.getActionLabel());
        ev.setInstanceHash(info.getIdentityHash());

        return ev;
    }

    /**
     * Converts the context to an ActionInstance where possible; returns a fallback instance
     * otherwise.
     */
    private static ActionInstance getActionInstance(final Context c) {
        ActionInstance ai = null;
        // An ActionInstance context keeps its action flag across calls. A fallback's flag lasts
        // only for the single call that created it.
        if (c instanceof ActionInstance) {
            ai = (ActionInstance) c;
        } else {
            Logger.warn(TAG, "ViewEventActivity isn't an ActionInstance");
            ai = new FallbackActionInstance(c);
        }

        return ai;
    }

    /**
     * An action instance whose state is tracked for telemetry.
     */
    public interface ActionInstance {
        /**
         * @return a string representation of this action instance
         */
        public String getActionLabel();

        /**
         * Returns a number that uniquely identifies this instance of the action.
         */
        int getIdentityHash();

        /**
         * @return true if some action has been taken by this instance.
         */
        boolean isActionDone();

        /**
         * Changes the action done state of this instance.
         */
        void setActionDone(boolean b);
    }

    /**
     * Fallback instance used when the context is not an ActionInstance.
     */
    private static class FallbackActionInstance implements ActionInstance {
        private boolean mIsActionDone;
        private final int mIdentityHash;

        public FallbackActionInstance(final Context c) {
            // The hash comes from the context, so separate fallback objects for the same context
            // report the same instance hash.
            mIdentityHash = System.identityHashCode(c);
        }

        @Override
        public String getActionLabel() {
            return null;
        }

        @Override
        public int getIdentityHash() {
            return mIdentityHash;
        }

        @Override
        public boolean isActionDone() {
            return mIsActionDone;
        }

        @Override
        public void setActionDone(final boolean b) {
            mIsActionDone = b;
        }
    }
}
