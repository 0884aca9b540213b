/*
 * Saves an event view data source's loaded values into a Bundle and restores them into a new data
 * source on recreation. saveState checks each field's readiness index and writes only the fields
 * that are ready, so the bundle holds just what had loaded. The constructor reads each key that is
 * present and passes it to the matching on...Ready callback inherited from ViewEventDataSource, in
 * a fixed order. Lists of entities are flattened to strings or Parcelables when saved and rebuilt
 * when restored. After all values are applied, a data load is requested if event id, profile id,
 * start and end are all known.
 */
package com.garrobex.calendar.ui.viewevent.datasource;

import net.fortuna.ical4j.model.Calendar;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garrobex.calendar.entity.Attendee;
import com.garrobex.calendar.entity.Contact2;
import com.garrobex.calendar.entity.Reminder;
import com.garrobex.calendar.ics.MeetingHistoryData;
import com.garrobex.common.ui.participanttags.TagEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Event view data source whose values are restored from a saved instance state bundle.
 */
public class RestorableEventViewState extends ViewEventDataSource {
    /*
     * Bundle keys used to persist the EventSource state on restart.
     */
    private static final String STATE_KEY_EVENT_ID = "state_key_event_id";
    /**
     * Each value is written by saveState and read by the constructor under the same constant, so a
     * key must stay identical on both sides. The bundle stores the string, not the constant's
     * name: STATE_KEY_RECURRENCE is stored as "state_key_is_recurring".
     */
    private static final String STATE_KEY_PROFILE_ID = "state_key_profile_id";
    private static final String STATE_KEY_START_UTC_MILLIS = "state_key_start_utc_millis";
    private static final String STATE_KEY_END_UTC_MILLIS = "state_key_end_utc_millis";
    private static final String STATE_KEY_TITLE = "state_key_title";
    private static final String STATE_KEY_EVENT_COLOUR = "state_key_event_colour";
    private static final String STATE_KEY_ALL_DAY = "state_key_all_day";
    private static final String STATE_KEY_LOCATION = "state_key_location";
    private static final String STATE_KEY_AVAILABILITY = "state_key_availability";
    private static final String STATE_KEY_RECURRENCE = "state_key_is_recurring";
    private static final String STATE_KEY_EXCEPTION = "state_key_is_exception";
    private static final String STATE_KEY_RECURRENCE_RULE = "state_key_rrule";
    private static final String STATE_KEY_ORIGINAL_ID = "state_key_original_id";
    private static final String STATE_KEY_ORGANISER = "state_key_organiser";
    private static final String STATE_KEY_REMINDERS = "state_key_reminders";
    private static final String STATE_KEY_PARTICIPANTS = "state_key_participants";
    private static final String STATE_KEY_DESCRIPTION = "state_key_description";
    private static final String STATE_KEY_FILE_DESCRIPTION = "state_key_file_description";
    private static final String STATE_KEY_CALENDAR_OWNER = "state_key_calendar_owner";
    private static final String STATE_KEY_CALENDAR_COLOUR = "state_key_calendar_colour";
    private static final String STATE_KEY_CALENDAR_NAME = "state_key_calendar_name";
    private static final String STATE_KEY_CALENDAR_EDITABLE = "state_key_calendar_editable";
    private static final String STATE_KEY_CALENDAR_READ_ONLY = "state_key_calendar_read_only";
    private static final String STATE_KEY_EVENT_UID = "state_key_event_uid";
    private static final String STATE_KEY_EVENT_ORIGINAL_SYNC_ID = "state_key_event_original_sync_id";
    private static final String STATE_KEY_CALENDAR_ID = "state_key_calendar_id";
    private static final String STATE_KEY_ACCOUNT_ID = "state_key_account_id";
    private static final String STATE_KEY_ACCOUNT_NAME = "state_key_account_name";
    private static final String STATE_KEY_ACCOUNT_TYPE = "state_key_account_type";
    private static final String STATE_KEY_ACCOUNT_SUB_TYPE = "state_key_account_sub_type";
    private static final String STATE_KEY_CONTACTS = "state_key_contacts";
    private static final String STATE_KEY_METHOD = "state_key_method";
    private static final String STATE_KEY_MEETING_HISTORY = "state_key_meeting_history";
    private static final String STATE_KEY_USER_PARTICIPANT = "state_key_user_participant";
    private static final String STATE_KEY_MESSAGE_ID = "state_key_message_id";
    private static final String STATE_KEY_EVENT_MISSING = "state_key_event_missing";
    private static final String STATE_KEY_RESPONDED_PARTICIPANT = "state_key_responded_participant";
    private static final String STATE_KEY_ORIGINAL_INSTANCE_TIME = "state_key_original_instance_time";
    private static final String STATE_KEY_FILE_EVENT_VALUES = "state_key_file_event_values";
    private static final String STATE_KEY_FILE_ATTENDEES_VALUES = "state_key_file_attendees_values";
    private static final String STATE_KEY_FILE_REMINDER_VALUES = "state_key_file_reminder_values";
    private static final String STATE_KEY_FILE_NAME = "state_key_file_name";
    private static final String STATE_KEY_IS_OPENED_LOCAL = "state_key_is_opened_local";
    private static final String STATE_KEY_EVENT_STATUS = "state_key_event_status";
    private static final String STATE_KEY_FILE_ICS_CALENDAR_CONTENT = "state_key_file_ics_calendar_content";
    private static final String STATE_KEY_CALENDAR_MISSING = "state_key_calendar_missing";
    private static final String STATE_KEY_IS_ORGANISER = "state_key_is_organiser";
    private static final String STATE_KEY_EVENT_TIMEZONE = "state_key_event_timezone";
    private static final String STATE_KEY_RECURRENCE_START_TIME = "state_key_recurrence_start_time";
    private static final String STATE_KEY_IS_CALENDAR_SYNC_ENABLED = "state_key_is_calendar_sync_enabled";
    private static final String STATE_KEY_EVENT_SYNC_ID = "state_key_event_sync_id";
    private static final String STATE_KEY_ATTACHMENTS = "state_key_attachments";
    private static final String STATE_KEY_HAS_ATTACHMENTS = "state_key_has_attachments";
    private static final String STATE_KEY_CAPABILITIES = "state_key_capabilities";

    /**
     * Separator for the reminder encoding: each Reminder is saved as "minutes,method" and split on
     * this same string when restored.
     */
    private static final String COMMA = ",";

    /**
     * Save the state of the values that have been set in the ViewEventDataSource.
     */
    public static void saveState(ViewEventDataSource viewEventSource, Bundle toBundle) {
        // The numbers passed to isReady are the field indices tracked by the data source.
        if (viewEventSource.isReady(0)) {
            // A field whose index is not ready writes no key at all. On restore the constructor's
            // containsKey check then skips that field's callback, rather than applying a default.
            toBundle.putLong(STATE_KEY_EVENT_ID, viewEventSource.eventId);
        }
        if (viewEventSource.isReady(1)) {
            toBundle.putLong(STATE_KEY_PROFILE_ID, viewEventSource.profileId);
        }
        if (viewEventSource.isReady(2)) {
            toBundle.putLong(STATE_KEY_START_UTC_MILLIS, viewEventSource.startUtcMillis);
        }
        if (viewEventSource.isReady(3)) {
            toBundle.putLong(STATE_KEY_END_UTC_MILLIS, viewEventSource.endUtcMillis);
        }
        if (viewEventSource.isReady(4)) {
            // A null string is still stored under its key. On restore the key is present, and
            // whether null is forwarded depends on the per-field check in the constructor.
            toBundle.putString(STATE_KEY_TITLE, viewEventSource.title);
        }
        if (viewEventSource.isReady(5)) {
            // Ints and longs are written as they are. On restore, several of them treat -1 as "not
            // set" and skip the callback, so a stored -1 is not passed on for those fields.
            toBundle.putInt(STATE_KEY_EVENT_COLOUR, viewEventSource.eventColour);
        }
        if (viewEventSource.isReady(6)) {
            toBundle.putBoolean(STATE_KEY_ALL_DAY, viewEventSource.allDay);
        }
        if (viewEventSource.isReady(7)) {
            toBundle.putString(STATE_KEY_LOCATION, viewEventSource.location);
        }
        if (viewEventSource.isReady(8)) {
            toBundle.putInt(STATE_KEY_AVAILABILITY, viewEventSource.availability);
        }
        if (viewEventSource.isReady(9)) {
            toBundle.putBoolean(STATE_KEY_RECURRENCE, viewEventSource.recurrence);
        }
        if (viewEventSource.isReady(10)) {
            toBundle.putBoolean(STATE_KEY_EXCEPTION, viewEventSource.exception);
        }
        if (viewEventSource.isReady(11)) {
            toBundle.putString(STATE_KEY_RECURRENCE_RULE, viewEventSource.recurrenceRule);
        }
        if (viewEventSource.isReady(12)) {
            toBundle.putLong(STATE_KEY_ORIGINAL_ID, viewEventSource.originalId);
        }
        if (viewEventSource.isReady(13)) {
            toBundle.putString(STATE_KEY_ORGANISER, viewEventSource.organiser);
        }
        if (viewEventSource.isReady(14)) {
            // Reminders are flattened to strings rather than parcelled. For example, minutes 15
            // and method 1 become "15,1", and the constructor parses the two halves back with
            // Integer.parseInt.
            List<Reminder> reminders = viewEventSource.reminders;
            if (reminders != null) {
                ArrayList<String> convertedList = new ArrayList<String>();
                for (Reminder r : reminders) {
                    convertedList.add(TextUtils.join(COMMA, new String[]{String.valueOf(r.minutes), String.valueOf(r.method)}));
                }
                toBundle.putStringArrayList(STATE_KEY_REMINDERS, convertedList);
            } else {
                // A null reminder list is stored explicitly. The key exists but its value is null,
                // so on restore containsKey passes and the null check then skips onRemindersReady.
                toBundle.putStringArrayList(STATE_KEY_REMINDERS, null);
            }
        }
        if (viewEventSource.isReady(18)) {
            List<Attendee> participants = viewEventSource.participants;
            if (participants != null) {
                // Each Attendee supplies its own Parcelable through onSaveInstanceState. The
                // constructor rebuilds it with the Attendee(Parcelable) constructor, so those two
                // members must stay in step.
                ArrayList<Parcelable> convertedList = new ArrayList<Parcelable>();
                for (Attendee a : participants) {
                    convertedList.add(a.onSaveInstanceState());
                }
                toBundle.putParcelableArrayList(STATE_KEY_PARTICIPANTS, convertedList);
            } else {
                toBundle.putParcelableArrayList(STATE_KEY_PARTICIPANTS, null);
            }
        }
        if (viewEventSource.isReady(20)) {
            toBundle.putString(STATE_KEY_DESCRIPTION, viewEventSource.description);
        }
        if (viewEventSource.isReady(21)) {
            toBundle.putString(STATE_KEY_FILE_DESCRIPTION, viewEventSource.fileDescription);
        }
        if (viewEventSource.isReady(22)) {
            toBundle.putString(STATE_KEY_CALENDAR_OWNER, viewEventSource.calendarOwner);
        }
        if (viewEventSource.isReady(23)) {
            toBundle.putInt(STATE_KEY_CALENDAR_COLOUR, viewEventSource.calendarColour);
        }
        if (viewEventSource.isReady(24)) {
            toBundle.putString(STATE_KEY_CALENDAR_NAME, viewEventSource.calendarName);
        }
        if (viewEventSource.isReady(25)) {
            toBundle.putBoolean(STATE_KEY_CALENDAR_EDITABLE, viewEventSource.calendarEditable);
        }
        if (viewEventSource.isReady(26)) {
            toBundle.putBoolean(STATE_KEY_CALENDAR_READ_ONLY, viewEventSource.calendarReadOnly);
        }
        if (viewEventSource.isReady(27)) {
            toBundle.putString(STATE_KEY_EVENT_UID, viewEventSource.eventUid);
        }
        if (viewEventSource.isReady(28)) {
            toBundle.putString(STATE_KEY_EVENT_SYNC_ID, viewEventSource.eventSyncId);
        }
        // Readiness indices are not checked in numeric order here, for example 48 comes before 29.
        // Bundle entries are keyed, so the order of puts has no effect on restore.
        if (viewEventSource.isReady(48)) {
            toBundle.putString(STATE_KEY_EVENT_ORIGINAL_SYNC_ID, viewEventSource.eventOriginalSyncId);
        }
        if (viewEventSource.isReady(29)) {
            toBundle.putLong(STATE_KEY_CALENDAR_ID, viewEventSource.calendarId);
        }
        if (viewEventSource.isReady(30)) {
            toBundle.putLong(STATE_KEY_ACCOUNT_ID, viewEventSource.accountId);
        }
        if (viewEventSource.isReady(31)) {
            toBundle.putString(STATE_KEY_ACCOUNT_NAME, viewEventSource.accountName);
        }
        if (viewEventSource.isReady(32)) {
            toBundle.putString(STATE_KEY_ACCOUNT_TYPE, viewEventSource.accountType);
        }
        if (viewEventSource.isReady(33)) {
            toBundle.putString(STATE_KEY_ACCOUNT_SUB_TYPE, viewEventSource.accountSubType);
        }
        if (viewEventSource.isReady(37)) {
            // Only the map's values are saved, and the keys are dropped. The constructor rebuilds
            // the map keyed by each contact's address field.
            Map<String, Contact2> contacts = viewEventSource.contacts;
            if (contacts != null) {
                ArrayList<Parcelable> convertedList = new ArrayList<Parcelable>();
                for (Contact2 a : contacts.values()) {
                    convertedList.add(a.onSaveInstanceState());
                }
                toBundle.putParcelableArrayList(STATE_KEY_CONTACTS, convertedList);
            } else {
                toBundle.putParcelableArrayList(STATE_KEY_CONTACTS, null);
            }
        }
        if (viewEventSource.isReady(38)) {
            toBundle.putString(STATE_KEY_METHOD, viewEventSource.meetingMethod);
        }
        if (viewEventSource.isReady(39)) {
            MeetingHistoryData meetingHistory = viewEventSource.meetingHistory;
            // Null is stored when there is no history. The constructor reads this key without a
            // containsKey check, so on restore the stored null and a missing key lead to the same
            // result.
            toBundle.putParcelable(STATE_KEY_MEETING_HISTORY, meetingHistory != null ? meetingHistory.onSaveInstanceState() : null);
        }
        if (viewEventSource.isReady(19)) {
            Attendee userParticipant = viewEventSource.userParticipant;
            toBundle.putParcelable(STATE_KEY_USER_PARTICIPANT, userParticipant != null ? userParticipant.onSaveInstanceState() : null);
        }
        if (viewEventSource.isReady(40)) {
            toBundle.putString(STATE_KEY_MESSAGE_ID, viewEventSource.messageId);
        }
        if (viewEventSource.isReady(41)) {
            toBundle.putBoolean(STATE_KEY_EVENT_MISSING, viewEventSource.eventMissing);
        }
        if (viewEventSource.isReady(49)) {
            TagEntity respondedParticipant = viewEventSource.respondedParticipant;
            if (respondedParticipant != null) {
                // The responded participant is saved through TagEntity's own onSaveInstanceState.
                // It is rebuilt with new TagEntity(parcelable) only when non-null.
                toBundle.putParcelable(STATE_KEY_RESPONDED_PARTICIPANT, respondedParticipant.onSaveInstanceState());
            } else {
                toBundle.putParcelable(STATE_KEY_RESPONDED_PARTICIPANT, null);
            }
        }
        if (viewEventSource.isReady(44)) {
            toBundle.putLong(STATE_KEY_ORIGINAL_INSTANCE_TIME, viewEventSource.originalInstanceTime);
        }
        if (viewEventSource.isReady(45)) {
            // ContentValues implements Parcelable, so the file content rows are stored directly
            // without conversion.
            toBundle.putParcelable(STATE_KEY_FILE_EVENT_VALUES, viewEventSource.fileEventContent);
        }
        if (viewEventSource.isReady(46)) {
            toBundle.putParcelableArrayList(STATE_KEY_FILE_ATTENDEES_VALUES, viewEventSource.fileAttendeesContent);
        }
        if (viewEventSource.isReady(47)) {
            toBundle.putParcelable(STATE_KEY_FILE_REMINDER_VALUES, viewEventSource.fileReminderContent);
        }
        if (viewEventSource.isReady(50)) {
            toBundle.putString(STATE_KEY_FILE_NAME, viewEventSource.fileName);
        }
        if (viewEventSource.isReady(51)) {
            toBundle.putBoolean(STATE_KEY_IS_OPENED_LOCAL, viewEventSource.openedLocal);
        }
        if (viewEventSource.isReady(52)) {
            toBundle.putInt(STATE_KEY_EVENT_STATUS, viewEventSource.eventStatus);
        }
        if (viewEventSource.isReady(53)) {
            // The ical4j Calendar goes in with putSerializable. The constructor casts
            // getSerializable back to Calendar, so this key must only ever hold that type.
            toBundle.putSerializable(STATE_KEY_FILE_ICS_CALENDAR_CONTENT, viewEventSource.fileIcsCalendarContent);
        }
        if (viewEventSource.isReady(54)) {
            toBundle.putBoolean(STATE_KEY_CALENDAR_MISSING, viewEventSource.calendarMissing);
        }
        if (viewEventSource.isReady(55)) {
            toBundle.putBoolean(STATE_KEY_IS_ORGANISER, viewEventSource.isOrganiser);
        }
        if (viewEventSource.isReady(56)) {
            toBundle.putString(STATE_KEY_EVENT_TIMEZONE, viewEventSource.timezone);
        }
        if (viewEventSource.isReady(57)) {
            toBundle.putLong(STATE_KEY_RECURRENCE_START_TIME, viewEventSource.recurrenceStartTime);
        }
        if (viewEventSource.isReady(58)) {
            toBundle.putBoolean(STATE_KEY_IS_CALENDAR_SYNC_ENABLED, viewEventSource.calendarSyncEnabled);
        }
        if (viewEventSource.isReady(59)) {
            toBundle.putBoolean(STATE_KEY_HAS_ATTACHMENTS, viewEventSource.hasAttachments);
        }
        if (viewEventSource.isReady(60)) {
            toBundle.putParcelableArrayList(STATE_KEY_ATTACHMENTS, viewEventSource.attachments);
        }
        if (viewEventSource.isReady(62)) {
            // Index 62 is checked here for capabilities. A mismatch between an index and the field
            // it guards would save a stale or unloaded value.
            toBundle.putLong(STATE_KEY_CAPABILITIES, viewEventSource.accountCapabilities);
        }
    }

    /**
     * savedInstanceState is dereferenced with no null check, so callers must only use this
     * constructor when a saved bundle exists. The superclass is set up from the activity, intent
     * and callbacks before any restored value is applied.
     */
    protected RestorableEventViewState(Activity activity, Intent intent, Bundle savedInstanceState, ViewEventCallbacks callbacks) {
        super(activity, intent, callbacks);

        //Retrieve relevant arguments to supply to the ViewEventDataSource
        if (savedInstanceState.containsKey(STATE_KEY_EVENT_ID)) {
            // The -1 default and the -1 check together skip the callback in two cases: the value
            // is missing, or it was saved as -1. The same pattern is used for profile id, times,
            // colours, availability, original id, calendar and account ids, and original instance
            // time.
            long value = savedInstanceState.getLong(STATE_KEY_EVENT_ID, -1);
            if (value != -1) {
                onEventIdReady(value);
            }
        }
        if (savedInstanceState.containsKey(STATE_KEY_PROFILE_ID)) {
            long value = savedInstanceState.getLong(STATE_KEY_PROFILE_ID, -1);
            if (value != -1) {
                onProfileIdReady(value);
            }
        }
        if (savedInstanceState.containsKey(STATE_KEY_START_UTC_MILLIS)) {
            long value = savedInstanceState.getLong(STATE_KEY_START_UTC_MILLIS, -1);
            if (value != -1) {
                onStartUtcMillisReady(value);
            }
        }
        if (savedInstanceState.containsKey(STATE_KEY_END_UTC_MILLIS)) {
            long value = savedInstanceState.getLong(STATE_KEY_END_UTC_MILLIS, -1);
            if (value != -1) {
                onEndUtcMillisReady(value);
            }
        }
        if (savedInstanceState.containsKey(STATE_KEY_TITLE)) {
            // Title skips a stored null, as do organiser, calendar owner and name, account name,
            // type and subtype, and message id. The data source is then left as the superclass
            // constructed it.
            String value = savedInstanceState.getString(STATE_KEY_TITLE);
            if (value != null) {
                onTitleReady(value);
            }
        }
        if (savedInstanceState.containsKey(STATE_KEY_EVENT_COLOUR)) {
            int value = savedInstanceState.getInt(STATE_KEY_EVENT_COLOUR, -1);
            if (value != -1) {
                onEventColourReady(value);
            }
        }
        if (savedInstanceState.containsKey(STATE_KEY_ALL_DAY)) {
            // Booleans have no sentinel. Whatever was saved, true or false, is applied whenever
            // the key is present.
            onAllDayReady(savedInstanceState.getBoolean(STATE_KEY_ALL_DAY));
        }
        if (savedInstanceState.containsKey(STATE_KEY_LOCATION)) {
            // Location is forwarded even when null, unlike title. A null saved location reaches
            // onLocationReady as null.
            onLocationReady(savedInstanceState.getString(STATE_KEY_LOCATION));
        }
        if (savedInstanceState.containsKey(STATE_KEY_AVAILABILITY)) {
            int value = savedInstanceState.getInt(STATE_KEY_AVAILABILITY, -1);
            if (value != -1) {
                onAvailabilityReady(value);
            }
        }
        if (savedInstanceState.containsKey(STATE_KEY_RECURRENCE)) {
            onRecurrenceReady(savedInstanceState.getBoolean(STATE_KEY_RECURRENCE));
        }
        if (savedInstanceState.containsKey(STATE_KEY_EXCEPTION)) {
            onExceptionReady(savedInstanceState.getBoolean(STATE_KEY_EXCEPTION));
        }
        if (savedInstanceState.containsKey(STATE_KEY_RECURRENCE_RULE)) {
            onRecurrenceRuleReady(savedInstanceState.getString(STATE_KEY_RECURRENCE_RULE));
        }
        if (savedInstanceState.containsKey(STATE_KEY_ORIGINAL_ID)) {
            long value = savedInstanceState.getLong(STATE_KEY_ORIGINAL_ID, -1);
            if (value != -1) {
                onOriginalIdReady(value);
            }
        }
        if (savedInstanceState.containsKey(STATE_KEY_ORGANISER)) {
            String value = savedInstanceState.getString(STATE_KEY_ORGANISER);
            if (value != null) {
                onOrganiserReady(value);
            }
        }
        // Decodes the "minutes,method" strings back into Reminder objects built with the activity.
        // For example, "15,1" splits into ["15","1"] and becomes new Reminder(activity, 15, 1).
        if (savedInstanceState.containsKey(STATE_KEY_REMINDERS)) {
            List<String> reminders = savedInstanceState.getStringArrayList(STATE_KEY_REMINDERS);
            if (reminders != null) {
                List<Reminder> convertedList = new ArrayList<Reminder>();
                for (String s : reminders) {
                    String[] split = s.split(COMMA);
                    convertedList.add(new Reminder(activity, Integer.parseInt(split[0]), Integer.parseInt(split[1])));
                }
                onRemindersReady(convertedList);
            }
        }
        if (savedInstanceState.containsKey(STATE_KEY_PARTICIPANTS)) {
            List<? extends Parcelable> participants = savedInstanceState.getParcelableArrayList(STATE_KEY_PARTICIPANTS);
            if (participants != null) {
                List<Attendee> convertedList = new ArrayList<Attendee>();
                for (Parcelable parcelable : participants) {
                    // The order of the saved list is kept, because attendees are rebuilt one by
                    // one and appended in sequence.
                    convertedList.add(new Attendee(parcelable));
                }
                onParticipantsReady(convertedList);
            }
        }
        if (savedInstanceState.containsKey(STATE_KEY_DESCRIPTION)) {
            String value = savedInstanceState.getString(STATE_KEY_DESCRIPTION);
            // Description, file description, event uid, sync ids, method, file name and timezone
            // are forwarded with no null check, so a saved null reaches the callback.
            onDescriptionReady(value);
        }
        if (savedInstanceState.containsKey(STATE_KEY_FILE_DESCRIPTION)) {
            String value = savedInstanceState.getString(STATE_KEY_FILE_DESCRIPTION);
            onFileDescriptionReady(value);
        }
        if (savedInstanceState.containsKey(STATE_KEY_CALENDAR_OWNER)) {
            String value = savedInstanceState.getString(STATE_KEY_CALENDAR_OWNER);
            if (value != null) {
                onCalendarOwnerReady(value);
            }
        }
        if (savedInstanceState.containsKey(STATE_KEY_CALENDAR_COLOUR)) {
            int value = savedInstanceState.getInt(STATE_KEY_CALENDAR_COLOUR, -1);
            if (value != -1) {
                onCalendarColourReady(value);
            }
        }
        if (savedInstanceState.containsKey(STATE_KEY_CALENDAR_NAME)) {
            String value = savedInstanceState.getString(STATE_KEY_CALENDAR_NAME);
            if (value != null) {
                onCalendarNameReady(value);
            }
        }
        if (savedInstanceState.containsKey(STATE_KEY_CALENDAR_EDITABLE)) {
            onCalendarEditableReady(savedInstanceState.getBoolean(STATE_KEY_CALENDAR_EDITABLE));
        }
        if (savedInstanceState.containsKey(STATE_KEY_CALENDAR_READ_ONLY)) {
            onCalendarReadOnlyReady(savedInstanceState.getBoolean(STATE_KEY_CALENDAR_READ_ONLY));
        }
        if (savedInstanceState.containsKey(STATE_KEY_EVENT_UID)) {
            String value = savedInstanceState.getString(STATE_KEY_EVENT_UID);
            onEventUidReady(value);
        }
        if (savedInstanceState.containsKey(STATE_KEY_EVENT_SYNC_ID)) {
            String value = savedInstanceState.getString(STATE_KEY_EVENT_SYNC_ID);
            onEventSyncIdReady(value);
        }
        if (savedInstanceState.containsKey(STATE_KEY_EVENT_ORIGINAL_SYNC_ID)) {
            String value = savedInstanceState.getString(STATE_KEY_EVENT_ORIGINAL_SYNC_ID);
            onEventOriginalSyncIdReady(value);
        }
        if (savedInstanceState.containsKey(STATE_KEY_CALENDAR_ID)) {
            long value = savedInstanceState.getLong(STATE_KEY_CALENDAR_ID, -1);
            if (value != -1) {
                onCalendarIdReady(value);
            }
        }
        if (savedInstanceState.containsKey(STATE_KEY_ACCOUNT_ID)) {
            long value = savedInstanceState.getLong(STATE_KEY_ACCOUNT_ID, -1);
            if (value != -1) {
                onAccountIdReady(value);
            }
        }
        if (savedInstanceState.containsKey(STATE_KEY_ACCOUNT_NAME)) {
            String value = savedInstanceState.getString(STATE_KEY_ACCOUNT_NAME);
            if (value != null) {
                onAccountNameReady(value);
            }
        }
        if (savedInstanceState.containsKey(STATE_KEY_ACCOUNT_TYPE)) {
            String value = savedInstanceState.getString(STATE_KEY_ACCOUNT_TYPE);
            if (value != null) {
                onAccountTypeReady(value);
            }
        }
        if (savedInstanceState.containsKey(STATE_KEY_ACCOUNT_SUB_TYPE)) {
            String value = savedInstanceState.getString(STATE_KEY_ACCOUNT_SUB_TYPE);
            if (value != null) {
                onAccountSubTypeReady(value);
            }
        }
        if (savedInstanceState.containsKey(STATE_KEY_CONTACTS)) {
            List<? extends Parcelable> parcelables = savedInstanceState.getParcelableArrayList(STATE_KEY_CONTACTS);
            if (parcelables != null) {
                // Contacts are keyed by address. If two saved contacts share an address, the later
                // one in the list replaces the earlier one, and the map ends up with fewer entries
                // than the list.
                Map<String, Contact2> convertedMap = new HashMap<String, Contact2>();
                for (Parcelable parcelable : parcelables) {
                    Contact2 c = new Contact2(parcelable);
                    convertedMap.put(c.address, c);
                }
                onContactsReady(convertedMap);
            }
        }
        if (savedInstanceState.containsKey(STATE_KEY_METHOD)) {
            String value = savedInstanceState.getString(STATE_KEY_METHOD);
            onMethodReady(value);
        }
        // This key is read without containsKey. onMeetingHistoryReady is therefore called on every
        // restore, with null when nothing was saved or the saved value was null.
        Parcelable meetingHistoryParcelable = savedInstanceState.getParcelable(STATE_KEY_MEETING_HISTORY);
        if (meetingHistoryParcelable != null) {
            onMeetingHistoryReady(new MeetingHistoryData(meetingHistoryParcelable));
        } else {
            onMeetingHistoryReady(null);
        }
        // Like meeting history, the user participant is always delivered.
        // onUserParticipantReady(null) runs when the key is missing or holds null.
        Parcelable userParticipantParcelable = savedInstanceState.getParcelable(STATE_KEY_USER_PARTICIPANT);
        if (userParticipantParcelable != null) {
            onUserParticipantReady(new Attendee(userParticipantParcelable));
        } else {
            onUserParticipantReady(null);
        }
        if (savedInstanceState.containsKey(STATE_KEY_MESSAGE_ID)) {
            String value = savedInstanceState.getString(STATE_KEY_MESSAGE_ID);
            if (value != null) {
                onMessageIdReady(value);
            }
        }
        if (savedInstanceState.containsKey(STATE_KEY_EVENT_MISSING)) {
            onEventMissingReady(savedInstanceState.getBoolean(STATE_KEY_EVENT_MISSING));
        }
        // A saved null is not forwarded here, so onRespondedParticipantReady is only called with a
        // rebuilt TagEntity.
        if (savedInstanceState.containsKey(STATE_KEY_RESPONDED_PARTICIPANT)) {
            Parcelable participantParcelable = savedInstanceState.getParcelable(STATE_KEY_RESPONDED_PARTICIPANT);
            if (participantParcelable != null) {
                onRespondedParticipantReady(new TagEntity(participantParcelable));
            }
        }
        if (savedInstanceState.containsKey(STATE_KEY_ORIGINAL_INSTANCE_TIME)) {
            long value = savedInstanceState.getLong(STATE_KEY_ORIGINAL_INSTANCE_TIME, -1);
            if (value != -1) {
                onOriginalInstanceTimeReady(value);
            }
        }
        if (savedInstanceState.containsKey(STATE_KEY_FILE_EVENT_VALUES)) {
            ContentValues value = savedInstanceState.getParcelable(STATE_KEY_FILE_EVENT_VALUES);
            if (value != null) {
                onFileEventContentReady(value);
            }
        }
        if (savedInstanceState.containsKey(STATE_KEY_FILE_ATTENDEES_VALUES)) {
            ArrayList<ContentValues> attendeesValues = savedInstanceState.getParcelableArrayList(STATE_KEY_FILE_ATTENDEES_VALUES);
            if (attendeesValues != null) {
                onFileAttendeesContentReady(attendeesValues);
            }
        }
        if (savedInstanceState.containsKey(STATE_KEY_FILE_REMINDER_VALUES)) {
            ContentValues value = savedInstanceState.getParcelable(STATE_KEY_FILE_REMINDER_VALUES);
            if (value != null) {
                onFileReminderContentReady(value);
            }
        }
        if (savedInstanceState.containsKey(STATE_KEY_FILE_NAME)) {
            String value = savedInstanceState.getString(STATE_KEY_FILE_NAME);
            onFileNameReady(value);
        }
        if (savedInstanceState.containsKey(STATE_KEY_IS_OPENED_LOCAL)) {
            onOpenedLocalReady(savedInstanceState.getBoolean(STATE_KEY_IS_OPENED_LOCAL));
        }
        if (savedInstanceState.containsKey(STATE_KEY_EVENT_STATUS)) {
            // Event status has no -1 sentinel. The stored int is applied as it is.
            onEventStatusReady(savedInstanceState.getInt(STATE_KEY_EVENT_STATUS));
        }
        if (savedInstanceState.containsKey(STATE_KEY_FILE_ICS_CALENDAR_CONTENT)) {
            // The cast relies on saveState having stored an ical4j Calendar under this key. A
            // saved null casts to null and is passed on.
            onFileIcsCalendarContentReady((Calendar) savedInstanceState.getSerializable(STATE_KEY_FILE_ICS_CALENDAR_CONTENT));
        }
        if (savedInstanceState.containsKey(STATE_KEY_CALENDAR_MISSING)) {
            onCalendarMissingReady(savedInstanceState.getBoolean(STATE_KEY_CALENDAR_MISSING));
        }
        if (savedInstanceState.containsKey(STATE_KEY_IS_ORGANISER)) {
            onIsOrganiserReady(savedInstanceState.getBoolean(STATE_KEY_IS_ORGANISER));
        }
        if (savedInstanceState.containsKey(STATE_KEY_EVENT_TIMEZONE)) {
            String value = savedInstanceState.getString(STATE_KEY_EVENT_TIMEZONE);
            onEventTimezoneReady(value);
        }
        if (savedInstanceState.containsKey(STATE_KEY_RECURRENCE_START_TIME)) {
            // Recurrence start time is passed on without the -1 filter that the other long fields
            // use.
            onRecurrenceStartTimeReady(savedInstanceState.getLong(STATE_KEY_RECURRENCE_START_TIME));
        }
        if (savedInstanceState.containsKey(STATE_KEY_IS_CALENDAR_SYNC_ENABLED)) {
            // The sync-enabled flag is applied through onCalendarSyncEnabled, which, unlike its
            // neighbours, has no Ready suffix.
            onCalendarSyncEnabled(savedInstanceState.getBoolean(STATE_KEY_IS_CALENDAR_SYNC_ENABLED));
        }
        if (savedInstanceState.containsKey(STATE_KEY_HAS_ATTACHMENTS)) {
            onHasAttachmentsReady(savedInstanceState.getBoolean(STATE_KEY_HAS_ATTACHMENTS));
        }
        if (savedInstanceState.containsKey(STATE_KEY_ATTACHMENTS)) {
            // A raw ArrayList is read back and handed to onAttachmentsReady. A saved null list is
            // skipped.
            ArrayList attachments = savedInstanceState.getParcelableArrayList(STATE_KEY_ATTACHMENTS);
            if (attachments != null) {
                onAttachmentsReady(attachments);
            }
        }
        if (savedInstanceState.containsKey(STATE_KEY_CAPABILITIES)) {
            onAccountCapabilitiesReady(savedInstanceState.getLong(STATE_KEY_CAPABILITIES));
        }

        // Request the event data once all identifying values are known
        if (eventId != null && profileId != null && startUtcMillis != null && endUtcMillis != null) {
            // The load is requested only when all four identifying values are non-null after the
            // restore. Otherwise this constructor starts no load, and the data source keeps only
            // the restored values.
            performDataLoaderRequest(startUtcMillis.longValue(), eventId.longValue(), startUtcMillis.longValue(), endUtcMillis.longValue());
        }
    }
}
