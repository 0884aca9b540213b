/*
 * Collects an event's start, title, all-day flag, organiser, participants, account name and where
 * it was opened from, and onStop turns them into a mailto intent addressed to the organiser. The
 * setters forward to HeaderState, whose markDone calls record which values have arrived. onStop
 * does nothing until isComplete reports every pending id done and an organiser is known. The copy
 * list comes either from the attendees read from a file or from the stored participants, leaving
 * out the organiser and the user's account. Subject and body are built from string resources with
 * the title and the formatted start.
 */
package com.garrobex.calendar.ui.viewevent.presenter;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;

import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.R;
import com.garrobex.calendar.entity.Attendee;
import com.garrobex.calendar.ics.MeetingHistoryData;
import com.garrobex.calendar.telemetry.ViewEventTelemetry;
import com.garrobex.calendar.ui.viewevent.datasource.PendingIdTracker;
import com.garrobex.common.ui.util.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Replies to the invitation shown: an email to the organiser, copied to the other participants,
 * with the event's title and start. Reached through the reply request (ACTION_SEND) of the screen.
 * An event opened from a message or file takes its participants from the file.
 */
public class HeaderPresenter {
    private static final String TAG = "HeaderPresenter";

    /**
     * Used to format the start time, read the strings and start the mail activity.
     */
    private final Context context;
    private final HeaderState state = new HeaderState();

    public HeaderPresenter(final Context context, final View rootView) {
        Preconditions.checkNotNull(context, "HeaderPresenter: context is null");
        Preconditions.checkNotNull(rootView, "HeaderPresenter: root view is null");
        this.context = context;
    }

    public void setStartTime(final long startTime) {
        state.setStartTime(startTime);
    }

    public void setTitle(final String title) {
        state.setTitle(title);
    }

    public void setAllDay(final boolean allDay) {
        state.setAllDay(allDay);
    }

    public void setOrganiser(final String organiser) {
        state.setOrganiser(organiser);
    }

    public void setParticipants(final List<Attendee> participants) {
        state.setParticipants(participants);
    }

    public void setAccountName(final String accountName) {
        state.setAccountName(accountName);
    }

    public void setMethod(final String method) {
    }

    public void setFileEvent(final MeetingHistoryData fileEvent) {
    }

    public void setFileAttendees(final List<ContentValues> fileAttendees) {
        // Stored directly without markDone, so the file attendees never count toward completion
        // and may still be null when onStop runs.
        state.fileAttendees = fileAttendees;
    }

    public void setOpenedLocal(final boolean openedLocal) {
        state.setOpenedLocal(openedLocal);
    }

    /**
     * Writes the reply. Nothing happens until the event's details have all arrived.
     */
    public void onStop() {
        // createPendingIds lists 2, 4, 6, 16, 31 and 52. Participants (18) are not among them, so
        // a reply can go out before the participants arrive, and then nobody is copied from them.
        if (!state.isComplete() || TextUtils.isEmpty(state.organiser)) {
            LogUtils.warn(TAG, "reply requested before the organiser is known");
            return;
        }

        final List<String> copied = new ArrayList<>();
        // File attendees are used only when the event was not opened locally and the list is set;
        // otherwise the stored participants are used. When neither exists, nobody is copied.
        if (!state.openedLocal && state.fileAttendees != null) {
            for (ContentValues values : state.fileAttendees) {
                addCopied(copied, values.getAsString(CalendarContract.Attendees.ATTENDEE_EMAIL));
            }
        } else if (state.participants != null) {
            for (Attendee attendee : state.participants) {
                addCopied(copied, attendee.email);
            }
        }

        // An all-day start is formatted in UTC without a time, so the date does not shift by the
        // local offset. A timed start shows date, weekday and time in the local zone.
        final int flags = state.allDay
                ? DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_UTC
                : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME;
        final String when = DateUtils.formatDateTime(context, state.startTime, flags);

        // Uri.fromParts encodes the organiser address as the mailto recipient.
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", state.organiser, null));
        // The CC extra is left out entirely when nobody remains after filtering.
        if (!copied.isEmpty()) {
            intent.putExtra(Intent.EXTRA_CC, copied.toArray(new String[copied.size()]));
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.view_event_reply_subject, state.title));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.view_event_reply_body, state.title, when));
        // Needed because the context may not be an activity, and starting an activity from a
        // context that is not an activity requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            // Telemetry counts only replies that an app accepted, since a missing app throws
            // before this line.
            ViewEventTelemetry.reportReplyMessage(context);
        } catch (ActivityNotFoundException e) {
            LogUtils.warnWithThrowable(TAG, e, "no email app to reply with");
        }
    }

    /**
     * Copies everyone but the organiser and the user, once each.
     */
    private void addCopied(final List<String> copied, final String email) {
        // Example: with organiser a@x, account b@x and attendees A@x, b@x, c@x and c@x, only c@x
        // is copied. The organiser and the account are matched ignoring case, but the repeat check
        // is exact.
        if (!TextUtils.isEmpty(email) && !email.equalsIgnoreCase(state.organiser)
                && !email.equalsIgnoreCase(state.accountName) && !copied.contains(email)) {
            copied.add(email);
        }
    }

    /**
     * Each setter stores its value and marks its id done. Participants use id 18, the same id that
     * ParticipantsState uses for them.
     */
    private class HeaderState extends PendingIdTracker {
        public long startTime;
        public String title;
        public boolean allDay;
        public String organiser;
        public List<Attendee> participants;
        public String accountName;
        public boolean openedLocal;
        public List<ContentValues> fileAttendees;

        public void setStartTime(final long startTime) {
            this.startTime = startTime;
            markDone(2);
        }

        public void setTitle(final String title) {
            this.title = title;
            markDone(4);
        }

        public void setAllDay(final boolean allDay) {
            this.allDay = allDay;
            markDone(6);
        }

        public void setOrganiser(final String organiser) {
            this.organiser = organiser;
            markDone(16);
        }

        public void setParticipants(final List<Attendee> participants) {
            this.participants = participants;
            markDone(18);
        }

        public void setAccountName(final String accountName) {
            this.accountName = accountName;
            markDone(31);
        }

        public void setOpenedLocal(final boolean openedLocal) {
            this.openedLocal = openedLocal;
            markDone(52);
        }

        @Override
        protected List<Integer> createPendingIds() {
            return Arrays.asList(2, 4, 6, 16, 31, 52);
        }

        /**
         * Nothing runs on completion; onStop checks isComplete itself each time it is called.
         */
        @Override
        protected void onComplete() {
        }
    }
}
