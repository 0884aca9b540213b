/*
 * Activity without a layout of its own that answers a meeting invite passed in an ACTION_ANSWER
 * intent. It picks the invite source from the MIME type and extras and loads the invite into a
 * CalendarLoadCallback. isInviteActionable then finds matching calendar events, after which
 * UpdateEventTask updates an existing event or AddToCalendarTask adds a new one. The cursors the
 * callback opens stay in the invite field until onDestroy closes them.
 */
package com.garrobex.calendar;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Attendees;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.garrobex.calendar.ics.AddToCalendarTask;
import com.garrobex.calendar.ics.CalendarLoadCallback;
import com.garrobex.calendar.ics.MeetingHistoryData;
import com.garrobex.calendar.ics.UpdateEventTask;
import com.garrobex.common.logging.Logger;

import java.util.ArrayList;

public class EventQuickResponseActivity extends Activity {
    private static final String LOG_TAG = "EventQuickResponse";

    // cursor column holding the e-mail address
    private static final int EMAIL_COLUMN = 26;
    // cursor column holding the status
    private static final int STATUS_COLUMN = 31;
    // cursor column holding the event id
    private static final int ID_COLUMN = 0;
    // status value of a cancelled meeting
    private static final int STATUS_CANCELLED = 2;

    private CalendarLoadCallback invite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!PermissionUtils.checkPermissionsForActivity(this)) {
            finish();
            return;
        }

        Intent intent = getIntent();
        // Only ACTION_ANSWER intents are handled. Others are logged and ignored.
        if (intent == null || !Intent.ACTION_ANSWER.equals(intent.getAction())) {
            Logger.warn(LOG_TAG, "invalid intent to respond to invite");
            return;
        }

        if (!PermissionUtils.checkPermissionsForActivity(this)) {
            finish();
            return;
        }

        final String account = intent.getStringExtra("account");
        final String accountType = intent.getStringExtra("account_type");
        final String uri = intent.getStringExtra("ics_uri");
        final String meetingData = intent.getStringExtra("meeting_info");
        final String toEmail = intent.getStringExtra("sender");
        final String body = intent.getStringExtra("body");
        final long internalDate = intent.getLongExtra("flags", 0);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        MeetingProjections.AttendeeProjection.MeetingSourceType mType;
        String mimeType = intent.getType();
        // Calendar or meeting-message MIME types mean the invite data came with the intent. Any
        // other type, including none, is treated as a calendar-provider event, which loads nothing
        // here, so the activity just finishes.
        if (mimeType != null && (mimeType.equalsIgnoreCase("text/calendar")
                || mimeType.equalsIgnoreCase("application/ics")
                || mimeType.equalsIgnoreCase("vnd.android.cursor.item/vnd.bb.meeting-message")
                )) {
            //check if meeting data is available
            if (meetingData != null && !meetingData.isEmpty()) {
                //this is WBXML data
                //for WBXML, the "to" and "CC" attendees and the email body are also available
                mType = MeetingProjections.AttendeeProjection.MeetingSourceType.WBXML;
            } else {
                mType = MeetingProjections.AttendeeProjection.MeetingSourceType.ICS;
            }
        } else {
            mType = MeetingProjections.AttendeeProjection.MeetingSourceType.CALENDAR_PROVIDER;
        }

        int attendeeStatus = intent.getIntExtra("attendeeStatus", Attendees.ATTENDEE_STATUS_NONE);
        invite = new CalendarLoadCallback(this, account, accountType, false);
        boolean loadAttempted = false;
        if (mType == MeetingProjections.AttendeeProjection.MeetingSourceType.ICS) {
            // Only load when a Uri was passed
            loadAttempted = uri != null && !uri.isEmpty();
            if (loadAttempted) {
                Uri fileUri = Uri.parse(uri);
                invite.loadIcs(fileUri);
            }
        } else if (mType == MeetingProjections.AttendeeProjection.MeetingSourceType.WBXML) {
            ArrayList<String> toList = intent.getStringArrayListExtra("attendees_to");
            ArrayList<String> ccList = intent.getStringArrayListExtra("attendees_cc");

            invite.loadWbxml(meetingData, toList, ccList, toEmail, body, internalDate);
            loadAttempted = true;
        }

        if (loadAttempted) {
            // The attendee cursor is moved to its first row because isInviteActionable reads it
            // without moving it.
            if ((invite.attendeesCursor != null) && (invite.attendeesCursor.getCount() > 0)) {
                invite.attendeesCursor.moveToFirst();
            }

            ArrayList<Long> eventIds = new ArrayList<Long>();

            // Called to fill eventIds with matching calendar events. The update-or-add choice
            // below depends on that list and on the events cursor.
            isInviteActionable(invite, eventIds);

            // Save event in calendar
            if ((invite.eventsCursor != null) && (invite.eventsCursor.getCount() > 0) && !eventIds.isEmpty()) {
                // An existing matching event has its attendee status updated. Otherwise the invite
                // is added as a new event with that status.
                UpdateEventTask updateEventTask = new UpdateEventTask(this);
                updateEventTask.execute(
                        invite.calendarId + "",
                        eventIds.get(0) + "",
                        attendeeStatus + "",
                        account);

            } else {
                AddToCalendarTask task = new AddToCalendarTask(this, account, invite);
                task.execute(invite.calendarId,
                        invite.accountId,
                        (long) attendeeStatus);
            }

            // The toast appears as soon as the task starts, before its result is known.
            Toast.makeText(this, R.string.saving_event, Toast.LENGTH_SHORT).show();
        }

        finish();
    }

    /**
     * Find out if an invite can still be answered: it must be a request with a calendar,
     * neither out of date nor cancelled.
     * The ids of matching events in the calendar are added to outputEventIds.
     */
    public static boolean isInviteActionable(
            CalendarLoadCallback invite,
            ArrayList<Long> outputEventIds) {
        // A null method also fails this check, because equalsIgnoreCase returns false for null.
        if (!"REQUEST".equalsIgnoreCase(invite.method)) {
            return false;
        } else if (invite.calendarId == null) {
            Logger.warn(LOG_TAG, "No e-mail, or no calendar associated with the e-mail");

            return false;
        }

        // status in the meeting calendar
        int meetingCalStatus = -1;

        if ((invite.eventsCursor != null) && (invite.eventsCursor.getCount() > 0)) {
            String propertyValue = null;

            invite.eventsCursor.moveToFirst();

            // attendees data is used to extract the email
            String fromEmail = null;
            if (invite.attendeesCursor.isNull(EMAIL_COLUMN)) {
                // empty value from database
                fromEmail = "";
            } else {
                fromEmail = invite.attendeesCursor.getString(EMAIL_COLUMN);
            }

            if (!TextUtils.isEmpty(fromEmail)) {//only match to calendars for which this is the organizer
                // Scans from the first event row for one whose email column equals the attendee
                // email, and records only the first match. If none matches, the status stays -1
                // and no id is added.
                do {
                    propertyValue = invite.eventsCursor.getString(EMAIL_COLUMN);
                    if (propertyValue != null && propertyValue.equals(fromEmail)) {
                        meetingCalStatus = invite.eventsCursor.getInt(STATUS_COLUMN);
                        if (outputEventIds != null) {
                            long eventId = invite.eventsCursor.getLong(ID_COLUMN);
                            outputEventIds.add(eventId);
                        }
                        break;
                    }
                } while (invite.eventsCursor.moveToNext());
            } else {
                // With no attendee email, the first event row is taken as the match.
                meetingCalStatus = invite.eventsCursor.getInt(STATUS_COLUMN);
                if (outputEventIds != null) {
                    long eventId = invite.eventsCursor.getLong(ID_COLUMN);
                    outputEventIds.add(eventId);
                }
            }
        }

        //check if this is an invite update or cancelation.
        MeetingHistoryData mhData = invite.getMeetingHistory();
        // History showing a newer invite or a cancellation rules the invite out, even when the
        // calendar still holds the event.
        if ((mhData != null) && mhData.historyFound && (mhData.inviteOutOfDate || mhData.eventCancelled)) {
            //out of date invite....don't show
            Logger.debug(LOG_TAG, "This invite is either out of date or for a canceled event");
            return false;
        }

        // status in the attendees data
        int normCalStatus = !invite.attendeesCursor.isNull(EMAIL_COLUMN)
                ? invite.attendeesCursor.getInt(STATUS_COLUMN) : -1;

        // Either status equal to STATUS_CANCELLED makes the invite not actionable. A -1 from a
        // missing value counts as not cancelled.
        if (normCalStatus != STATUS_CANCELLED && meetingCalStatus != STATUS_CANCELLED) {
            return true;
        }

        Logger.info(LOG_TAG, "invite is not actionable because the meeting has been cancelled");
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only replaces the stored intent. Nothing here reads it again.
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Each cursor is checked on its own, since loading may leave any of them null.
        if (invite != null) {
            if (invite.historyCursor != null) {
                invite.historyCursor.close();
            }

            if (invite.eventsCursor != null) {
                invite.eventsCursor.close();
            }

            if (invite.participantsCursor != null) {
                invite.participantsCursor.close();
            }

            if (invite.attendeesCursor != null) {
                invite.attendeesCursor.close();
            }
        }

        super.onDestroy();
    }
}
