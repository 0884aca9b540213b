/*
 * Builds the event-view state for a calendar file attached to a message, using both the intent
 * extras and the parsed file contents. The constructor reads the account, sender and response
 * flags from the intent and starts the account-id and calendar lookups. fileDataListener then
 * pushes the parsed method, history, event values, reminder and attendees through the on…Ready
 * overrides. Each override forwards to super and, when the value changes, feeds one of four
 * trackers: InstanceCallbackData issues the instance data request, EventSearchData searches for
 * the event by uid while no event id is known, ParticipantData reports the responding participant,
 * and ReminderData merges the file's reminder with stored reminders. The response taken from the
 * flags prefixes the title and sets the status of the recipient who is added to the attendee
 * lists.
 */
package com.garrobex.calendar.ui.viewevent.datasource;

import net.fortuna.ical4j.model.Calendar;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.android.calendarcommon2.DateException;
import com.android.calendarcommon2.Duration;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.R;
import com.garrobex.calendar.entity.Attendee;
import com.garrobex.calendar.entity.Contact2;
import com.garrobex.calendar.entity.Reminder;
import com.garrobex.calendar.ics.MeetingHistoryData;
import com.garrobex.calendar.load.LoadFileTask;
import com.garrobex.common.ui.participanttags.TagEntity;
import com.garrobex.common.ui.util.Preconditions;
import com.garrobex.theme.ThemeManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class FileDataSource extends ViewEventDataSource {
    private static final String LOG_TAG = "FileDataSource";

    /**
     * Receives the parsed file. Method and history are set first and event values before
     * attendees, so loadAttendees and the title prefixing run after the constructor has stored the
     * sender and partStat. loadReminder marks the file-reminder id in ReminderData whether or not
     * the file holds a reminder.
     */
    protected final LoadFileTask.ParseListener fileDataListener = new LoadFileTask.ParseListener() {

        @Override
        public void onFileLoaded(final Context context, final String method, final ContentValues event,
                                 final ArrayList<ContentValues> attendees, final ContentValues reminder, final MeetingHistoryData history,
                                 final Calendar parseInfo) {
            LogUtils.verbose(LOG_TAG, "onFileDataReady");
            onMethodReady(method);
            onMeetingHistoryReady(history);
            onFileIcsCalendarContentReady(parseInfo);
            loadEventValues(event);
            reminderData.loadReminder(context, reminder);
            loadAttendees(attendees);
            onFileEventContentReady(event);
            onFileAttendeesContentReady(attendees);
            onFileReminderContentReady(reminder);
        }
    };

    /**
     * Gathers event id, profile id, start and end, then hands them to performDataLoaderRequest.
     */
    private final InstanceCallbackData instanceData = new InstanceCallbackData();

    /**
     * Gathers the fields that locate the file's event in a calendar when no event id is known.
     */
    private final EventSearchData searchData = new EventSearchData();

    /**
     * Localised response labels, used by onTitleReady as title prefixes and to avoid adding a
     * prefix twice.
     */
    private final String acceptedLabel;
    private final String tentativeLabel;
    private final String declinedLabel;
    /**
     * The recipient's response, decoded once from the intent flags; it is used for the title
     * prefix and for the recipient row added to attendee lists.
     */
    private final int partStat;

    private final ParticipantData participantData = new ParticipantData();
    private final ReminderData reminderData = new ReminderData();

    protected FileDataSource(final Activity activity, final Intent intent, final ViewEventCallbacks callbacks) {
        super(activity, intent, callbacks);
        LogUtils.verbose(LOG_TAG, "Begin ctor work");

        // -1 marks the extra as absent; the account id is then looked up from the account name
        // extra.
        long ret = intent.getLongExtra("account_id", -1);
        if (ret != -1) {
            onAccountIdReady(ret);
        } else {
            eventDataLoader.startAccountIdQuery(profileId, intent.getStringExtra("account"));
        }
        String accountName = intent.getStringExtra("account");
        if (accountName != null) {
            onAccountNameReady(accountName);
        }
        final String accountType = intent.getStringExtra("account_type");
        // The unified account type is never forwarded, so only a real account type reaches the
        // search tracker from here.
        if (accountType != null && !accountType.equalsIgnoreCase("com.garrobex.email.unified")) {
            onAccountTypeReady(accountType);
        }

        final String id = intent.getStringExtra("message_id");
        if (id != null) {
            onMessageIdReady(id);
        }

        onCanAccessAttendeesReady(true);

        // Default to the theme's primary colour
        onEventColourReady(ThemeManager.getInstance(activity).getThemeColor(activity, R.attr.colorPrimary,
                R.color.light_colourPrimary));

        onOpenedLocalReady(false);

        final String sender = intent.getStringExtra("sender");
        if (sender != null) {
            // The sender becomes the "self" address matched against attendees; it also marks one
            // of ParticipantData's pending ids.
            participantData.setSelfEmail(sender);
        }

        acceptedLabel = activity.getString(R.string.accepted);
        tentativeLabel = activity.getString(R.string.tentative);
        declinedLabel = activity.getString(R.string.declined);

        // From intent
        final long flags = intent.getLongExtra("flags", 0);
        if ((flags & 0x80000000000L) > 0) {
            partStat = (CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
        } else if ((flags & 0x100000000000L) > 0) {
            partStat = (CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED);
        } else if ((flags & 0x200000000000L) > 0) {
            partStat = (CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE);
        } else {
            partStat = (CalendarContract.Attendees.ATTENDEE_STATUS_NONE);
        }

        // The profile id is known at construction, so both trackers get it at once.
        instanceData.setProfileId(profileId);
        searchData.setProfileId(profileId);

        // Calendar search runs only when the account extra was present; otherwise the calendar is
        // reported as missing.
        if (accountName != null) {
            eventDataLoader.startCalendarSearchQuery(this.accountName, profileId);
        } else {
            onCalendarMissingReady(true);
        }

        LogUtils.verbose(LOG_TAG, "Leaving ctor");
    }

    @Override
    void onFullAttendeesReady(List<Attendee> attendeeList, Attendee attendee) {
        final String selfEmail = participantData.selfEmail;
        boolean selfFound = false;
        for (Attendee entry : attendeeList) {
            final String email = entry.email;
            if (selfEmail != null && email != null && email.equalsIgnoreCase(selfEmail)) {
                selfFound = true;
                break;
            }
        }
        // Make sure the recipient of the file shows up among the attendees
        if (selfEmail != null && !selfFound) {
            attendeeList.add(new Attendee(-1L, selfEmail, selfEmail, -1, partStat));
        }
        super.onFullAttendeesReady(attendeeList, attendee);
    }

    @Override
    void onEventIdReady(long newEventId) {
        // The comparison runs before super is called, so a repeated id neither resets the tracker
        // nor restarts the details query.
        final boolean changed = eventId == null || eventId.longValue() != newEventId;
        super.onEventIdReady(newEventId);
        if (changed) {
            instanceData.setEventId(newEventId);
            eventDataLoader.startEventDetailsQuery(newEventId, profileId);
        }
    }

    @Override
    void onStartUtcMillisReady(long start) {
        // Start goes to both trackers because instance loading and event search both need it.
        final boolean changed = startUtcMillis == null || startUtcMillis.longValue() != start;
        super.onStartUtcMillisReady(start);
        if (changed) {
            instanceData.setStartMillis(start);
            searchData.setStartMillis(start);
        }
    }

    @Override
    void onEndUtcMillisReady(long end) {
        final boolean changed = endUtcMillis == null || endUtcMillis.longValue() != end;
        super.onEndUtcMillisReady(end);
        if (changed) {
            instanceData.setEndMillis(end);
        }
    }

    @Override
    void onTitleReady(String title) {
        // The title must be non-null because it is prefixed and tested with startsWith.
        Preconditions.checkNotNull(title);
        // Prefix the title with the response stored in the intent flags
        if (partStat == CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED && !title.startsWith(acceptedLabel)) {
            title = acceptedLabel + " " + title;
        } else if (partStat == CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE && !title.startsWith(tentativeLabel)) {
            title = tentativeLabel + " " + title;
        } else if (partStat == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED && !title.startsWith(declinedLabel)) {
            title = declinedLabel + " " + title;
        }
        super.onTitleReady(title);
    }

    @Override
    void onRecurrenceReady(boolean recurring) {
        final boolean changed = recurrence == null || recurrence.booleanValue() != recurring;
        super.onRecurrenceReady(recurring);
        if (changed) {
            searchData.setRecurrence(recurring);
        }
    }

    @Override
    void onExceptionReady(boolean exception) {
        final boolean changed = this.exception == null || this.exception.booleanValue() != exception;
        super.onExceptionReady(exception);
        if (changed) {
            searchData.setException(exception);
        }
    }

    @Override
    void onRemindersReady(List<Reminder> reminders) {
        // Does not call super directly: ReminderData merges these with the file reminder and
        // publishes the result through the base implementation.
        reminderData.setReminders(reminders);
    }

    @Override
    void onEventUidReady(String uid) {
        final boolean changed = eventUid == null || !eventUid.equals(uid);
        super.onEventUidReady(uid);
        if (changed) {
            searchData.setEventUid(uid);
        }
    }

    @Override
    void onAccountNameReady(String name) {
        final boolean changed = accountName == null || !accountName.equals(name);
        super.onAccountNameReady(name);
        if (changed) {
            searchData.setAccountName(name);
        }
    }

    @Override
    void onAccountTypeReady(String type) {
        final boolean changed = accountType == null || !accountType.equals(type);
        super.onAccountTypeReady(type);
        if (changed) {
            searchData.setAccountType(type);
        }
    }

    @Override
    void onMethodReady(String newMethod) {
        final boolean changed = meetingMethod == null || !meetingMethod.equals(newMethod);
        super.onMethodReady(newMethod);
        if (changed) {
            participantData.setMethod(newMethod);
        }
    }

    @Override
    void onParticipantsReady(List<Attendee> attendeeList) {
        final boolean changed = participants == null || !participants.equals(attendeeList);
        super.onParticipantsReady(attendeeList);
        if (changed) {
            participantData.setAttendees(attendeeList);
        }
    }

    @Override
    void onContactsReady(Map<String, Contact2> contactMap) {
        final boolean changed = contacts == null || !contacts.equals(contactMap);
        super.onContactsReady(contactMap);
        if (changed) {
            participantData.setContacts(contactMap);
        }
    }

    @Override
    void onEventMissingReady(boolean missing) {
        super.onEventMissingReady(missing);
        if (missing) {
            reminderData.setReminders(null);
        }
    }

    /**
     * Reads the event columns of the parsed file and sends each value present to its callback;
     * absent title, location, all-day, start, end or availability values are skipped.
     */
    protected void loadEventValues(ContentValues values) {
        final String title = values.getAsString("title");
        if (title != null) {
            onTitleReady(title);
        }
        final String location = values.getAsString("eventLocation");
        if (location != null) {
            onLocationReady(location);
        }
        final Integer allDay = values.getAsInteger("allDay");
        if (allDay != null) {
            onAllDayReady(allDay.intValue() != 0);
        }
        final Long start = values.getAsLong("dtstart");
        if (start != null) {
            onStartUtcMillisReady(start);
        }
        Long end = values.getAsLong("dtend");
        // Example: dtstart 1000 with duration "PT1H" and no dtend gives end 1000 + 3600000 =
        // 3601000. A duration that fails to parse is logged and end stays null, so no end is
        // delivered.
        if (end == null && start != null && values.getAsString("duration") != null) {
            // No explicit end, derive it from the duration
            final String durationString = values.getAsString("duration");
            final Duration duration = new Duration();
            try {
                duration.parse(durationString);
                end = start + duration.getMillis();
            } catch (DateException e) {
                LogUtils.errorWithThrowable(LOG_TAG, e, "Problem parsing durationString: " + durationString);
            }
        }
        if (end != null) {
            onEndUtcMillisReady(end);
        }
        final String rrule = values.getAsString("rrule");
        onRecurrenceRuleReady(rrule);
        final String rdate = values.getAsString("rdate");
        // Recurring when either rrule or rdate is non-empty.
        onRecurrenceReady(!TextUtils.isEmpty(rrule) || !TextUtils.isEmpty(rdate));
        // An original instance time marks the event as an exception to a recurring series.
        final boolean exception = values.getAsLong("originalInstanceTime") != null;
        onExceptionReady(exception);
        // A non-exception without original_id gets 0; an exception without one gets no original id
        // call at all.
        final Long originalId = values.getAsLong("original_id");
        if (originalId != null) {
            onOriginalIdReady(originalId);
        } else if (!exception) {
            onOriginalIdReady(0L);
        }
        final String organizer = values.getAsString("organizer");
        if (!TextUtils.isEmpty(organizer)) {
            onOrganiserReady(organizer);
            // Compares with the account name held by the search tracker; with no account name yet,
            // equalsIgnoreCase(null) gives false.
            onIsOrganiserReady(organizer.equalsIgnoreCase(searchData.accountName));
        } else {
            onIsOrganiserReady(false);
        }
        final Integer availability = values.getAsInteger("availability");
        if (availability != null) {
            onAvailabilityReady(availability);
        }
        // Normalise long Exchange global object ids to a prefix search pattern
        final String uid = values.getAsString("uid2445");
        // For a 112-character uid with this prefix (checked in upper case), characters 32 to 39
        // are replaced by "%" and the rest is kept from index 40 in its original case; any other
        // uid, including null, is passed on unchanged.
        if (uid != null && uid.length() == 112
                && uid.toUpperCase().startsWith("040000008200E00074C5B7101A82E008")) {
            onEventUidReady("040000008200E00074C5B7101A82E008%" + uid.substring(40));
        } else {
            onEventUidReady(uid);
        }
        onDescriptionReady(values.getAsString("description"));
        onEventTimezoneReady(values.getAsString("calendar_timezone"));
        // dtstart is read again as the recurrence start time and may be null.
        onRecurrenceStartTimeReady(values.getAsLong("dtstart"));
    }

    /**
     * Builds attendees from the file rows, skipping rows with an empty email. Rows that have an
     * email must carry relationship and status, because the Integer values are unboxed into ints.
     */
    protected void loadAttendees(List<ContentValues> attendeeValues) {
        final String selfEmail = participantData.selfEmail;
        final List<Attendee> attendeeList = new ArrayList<>();
        boolean selfFound = false;
        for (ContentValues values : attendeeValues) {
            final String email = values.getAsString("attendeeEmail");
            if (!TextUtils.isEmpty(email)) {
                if (selfEmail != null && email.equalsIgnoreCase(selfEmail)) {
                    selfFound = true;
                }
                final int relationship = values.getAsInteger("attendeeRelationship");
                final int status = values.getAsInteger("attendeeStatus");
                attendeeList.add(new Attendee(-1L, email, email, relationship, status));
            }
        }
        // Same rule as onFullAttendeesReady: the recipient is appended with the flags' status when
        // no row matched.
        if (selfEmail != null && !selfFound) {
            attendeeList.add(new Attendee(-1L, selfEmail, selfEmail, -1, partStat));
        }
        // Sent as raw attendees, separate from the full list that onFullAttendeesReady completes.
        onRawAttendeesReady(attendeeList);
    }

    /**
     * Merges the single reminder found in the file with the reminders loaded for the event; the
     * ids returned by createPendingIds are the two that the setters mark done.
     */
    private final class ReminderData extends PendingIdTracker {
        public Reminder fileReminder;
        public List<Reminder> reminders;

        public void loadReminder(Context context, ContentValues values) {
            if (values != null) {
                final Integer minutes = values.getAsInteger("minutes");
                final Integer method = values.getAsInteger("method");
                // Negative minutes or a missing method give no file reminder, yet the id is still
                // marked done so the merge is not held back.
                if (minutes != null && minutes.intValue() >= 0 && method != null) {
                    fileReminder = new Reminder(context, minutes.intValue(), method.intValue());
                }
            }
            markDone(47);
        }

        public void setReminders(List<Reminder> reminders) {
            this.reminders = reminders;
            markDone(14);
        }

        @Override
        protected List<Integer> createPendingIds() {
            return Arrays.asList(14, 47);
        }

        @Override
        protected void onComplete() {
            // Merge the reminder from the file into the loaded reminders
            final List<Reminder> combined = new ArrayList<>();
            if (reminders != null) {
                combined.addAll(reminders);
            }
            // Duplicates are found with Reminder.equals, so a file reminder already present among
            // the stored ones is not added twice.
            if (fileReminder != null && !combined.contains(fileReminder)) {
                combined.add(fileReminder);
            }
            // Calls the base method directly because the outer override would route the list back
            // into setReminders.
            FileDataSource.super.onRemindersReady(combined);
        }
    }

    /**
     * Collects attendees, contacts, method and self email so that the recipient's own response can
     * be shown as a tag.
     */
    private final class ParticipantData extends PendingIdTracker {
        public List<Attendee> attendees;
        public Map<String, Contact2> contacts;
        public String selfEmail;
        public String method;

        public void setAttendees(List<Attendee> attendees) {
            this.attendees = attendees;
            markDone(18);
        }

        public void setContacts(Map<String, Contact2> contacts) {
            this.contacts = contacts;
            markDone(37);
        }

        public void setMethod(String method) {
            this.method = method;
            markDone(38);
        }

        public void setSelfEmail(String selfEmail) {
            this.selfEmail = selfEmail;
            markDone(42);
        }

        @Override
        protected List<Integer> createPendingIds() {
            return Arrays.asList(18, 37, 38, 42);
        }

        @Override
        protected void onComplete() {
            // Only a null method or REPLY produces a responded participant; any other method
            // yields nothing.
            if (method == null || method.equalsIgnoreCase("REPLY")) {
                Attendee self = null;
                for (Attendee attendee : attendees) {
                    final String email = attendee.email;
                    // A null selfEmail matches no attendee, so no tag is produced.
                    if (email != null && email.equalsIgnoreCase(selfEmail)) {
                        self = attendee;
                        break;
                    }
                }
                if (self != null) {
                    // A contact keyed by the self email adds its display name, thumbnail and
                    // lookup key; without one the tag carries nulls for these.
                    final Contact2 contact = contacts.get(selfEmail);
                    if (contact != null) {
                        FileDataSource.this.onRespondedParticipantReady(new TagEntity(selfEmail, self.name, self.relationship,
                                self.status, contact.displayName, contact.photoThumbnailUri, contact.contactLookupKey));
                        return;
                    }
                    FileDataSource.this.onRespondedParticipantReady(new TagEntity(selfEmail, self.name, self.relationship,
                            self.status, null, null, null));
                }
            }
        }
    }

    /**
     * Fields keep their defaults (0, false, null) until their setters run; the listed ids match
     * the seven setters.
     */
    private final class EventSearchData extends PendingIdTracker {
        public long startMillis;
        public boolean isException;
        public String accountType;
        public long profileId;
        public String accountName;
        public String eventUid;
        public boolean isRecurrence;

        public void setProfileId(long profileId) {
            LogUtils.verbose(LOG_TAG, "EventSearchData: profileId delivered");
            this.profileId = profileId;
            markDone(1);
        }

        public void setEventUid(String eventUid) {
            LogUtils.verbose(LOG_TAG, "EventSearchData: eventUid delivered");
            this.eventUid = eventUid;
            markDone(27);
        }

        public void setStartMillis(long startMillis) {
            LogUtils.verbose(LOG_TAG, "EventSearchData: startUTCMillis delivered");
            this.startMillis = startMillis;
            markDone(2);
        }

        public void setAccountName(String accountName) {
            LogUtils.verbose(LOG_TAG, "EventSearchData: accountName delivered");
            this.accountName = accountName;
            markDone(31);
        }

        public void setAccountType(String accountType) {
            LogUtils.verbose(LOG_TAG, "EventSearchData: accountType delivered");
            this.accountType = accountType;
            markDone(32);
        }

        public void setRecurrence(boolean isRecurrence) {
            LogUtils.verbose(LOG_TAG, "EventSearchData: isRecurrence delivered");
            this.isRecurrence = isRecurrence;
            markDone(9);
        }

        public void setException(boolean isException) {
            LogUtils.verbose(LOG_TAG, "EventSearchData: isException delivered");
            this.isException = isException;
            markDone(10);
        }

        @Override
        protected List<Integer> createPendingIds() {
            return Arrays.asList(1, 27, 2, 31, 32, 9, 10);
        }

        @Override
        protected void onComplete() {
            LogUtils.verbose(LOG_TAG, "EventSearchData: data ready");
            // The search runs only while the outer event id is still null, so an event already
            // resolved by id is not searched again.
            if (FileDataSource.this.eventId == null) {
                FileDataSource.this.eventDataLoader.startEventSearchQuery(eventUid, profileId, accountName, accountType,
                        startMillis, isRecurrence, isException);
            }
        }
    }

    /**
     * Collects what the instance request needs: event id, profile id and the start and end times.
     */
    private final class InstanceCallbackData extends PendingIdTracker {
        public long endMillis;
        public long startMillis;
        public long profileId;
        public long eventId;

        public void setEventId(long eventId) {
            LogUtils.verbose(LOG_TAG, "InstanceCallbackData: eventId delivered");
            this.eventId = eventId;
            markDone(0);
        }

        public void setProfileId(long profileId) {
            LogUtils.verbose(LOG_TAG, "InstanceCallbackData: profileId delivered");
            this.profileId = profileId;
            markDone(1);
        }

        public void setStartMillis(long startMillis) {
            LogUtils.verbose(LOG_TAG, "InstanceCallbackData: startUTCMillis delivered");
            this.startMillis = startMillis;
            markDone(2);
        }

        public void setEndMillis(long endMillis) {
            LogUtils.verbose(LOG_TAG, "InstanceCallbackData: endUTCMillis delivered");
            this.endMillis = endMillis;
            markDone(3);
        }

        @Override
        protected List<Integer> createPendingIds() {
            return Arrays.asList(0, 1, 2, 3);
        }

        @Override
        protected void onComplete() {
            LogUtils.verbose(LOG_TAG, "InstanceCallbackData: data ready");
            // Start is passed both as the first and the third argument, with the event id and end
            // in between.
            FileDataSource.this.performDataLoaderRequest(startMillis, eventId, startMillis, endMillis);
        }
    }
}
