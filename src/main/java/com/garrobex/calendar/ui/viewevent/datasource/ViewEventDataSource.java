package com.garrobex.calendar.ui.viewevent.datasource;

import net.fortuna.ical4j.model.Calendar;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrobex.calendar.AfwUtils;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.R;
import com.garrobex.calendar.dataloader.DataLoaderConnection;
import com.garrobex.calendar.entity.Attendee;
import com.garrobex.calendar.entity.Contact2;
import com.garrobex.calendar.entity.Reminder;
import com.garrobex.calendar.entity.instance.AbstractInstance;
import com.garrobex.calendar.ics.MeetingHistoryData;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.common.ui.participanttags.TagEntity;
import com.garrobex.message.service.EventAttachment;
import com.garrobex.theme.ThemeManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.garrobex.common.ui.util.Preconditions.checkNotNull;

/**
 * Base class representing a data source for View Event.
 */
public class ViewEventDataSource
{
    /**
     * Used as the log tag, as the name passed when binding the DataLoader connection, and as the
     * prefix of the range request name built in performDataLoaderRequest.
     */
    private static final String TAG = "ViewEventDataSource";
    /**
     * Bound once in the constructor; the only use in this class is the watchRange call in
     * performDataLoaderRequest.
     */
    private final DataLoaderConnection dataLoader;

    /**
     * Callbacks representing the data that View Event needs.
     */
    public interface ViewEventCallbacks
    {
        /**
         * Each method is called from the outer class's method of the same name. Most are called
         * only when the delivered value differs from the one already held, so an implementation
         * can treat a call as a change. onTargetInstanceReady and onNeighbouringInstancesReady are
         * forwarded on every delivery.
         */
        void onEventIdReady(long eventId);
        void onProfileIdReady(long profileId);
        void onStartUtcMillisReady(long startUtcMillis);
        void onEndUtcMillisReady(long endUtcMillis);
        void onTitleReady(String title);
        void onEventColourReady(int eventColour);
        void onAllDayReady(boolean allDay);
        void onLocationReady(String location);
        void onAvailabilityReady(int availability);
        void onRecurrenceReady(boolean recur);
        void onExceptionReady(boolean exception);
        void onRecurrenceRuleReady(String recurrenceRule);
        void onOriginalIdReady(long originalId);
        void onRemindersReady(List<Reminder> reminders);
        void onOrganiserReady(String organiser);
        void onParticipantsReady(List<Attendee> participants);
        void onDescriptionReady(String description);
        void onFileDescriptionReady(String fileDescription);
        void onCalendarOwnerReady(String calendarOwner);
        void onCalendarColourReady(int calendarColour);
        void onCalendarNameReady(String calendarName);
        void onCalendarEditableReady(boolean canEditCalendar);
        void onCalendarReadOnlyReady(boolean calendarReadOnly);
        void onEventUidReady(String eventUid);
        void onEventSyncIdReady(String syncId);
        void onEventOriginalSyncIdReady(String originalSyncId);
        void onCalendarIdReady(long calendarId);
        void onAccountNameReady(String accountName);
        void onAccountTypeReady(String accountType);
        void onAccountSubTypeReady(String accountSubType);
        void onAccountCapabilitiesReady (long capabilities);
        void onAccountIdReady(long accountId);
        void onTargetInstanceReady(AbstractInstance instance);
        void onOriginalInstanceTimeReady(long originalInstanceTime);
        void onRecurrenceStartTimeReady(long recurrenceStartTime);
        void onUserParticipantReady(Attendee userParticipant);
        void onContactsReady(Map<String, Contact2> contacts);
        void onMeetingHistoryReady(MeetingHistoryData meetingHistory);
        void onAttachmentsReady(ArrayList<EventAttachment> attachments);
        void onNeighbouringInstancesReady(List<AbstractInstance> instances);
        void onMethodReady(String meetingMethod);
        void onMessageIdReady(String messageId);
        void onRespondedParticipantReady(TagEntity respondedParticipant);
        void onEventMissingReady(boolean eventMissing);
        void onFileEventContentReady(ContentValues fileEventContent);
        void onFileAttendeesContentReady(List<ContentValues> fileAttendeesContent);
        void onFileReminderContentReady(ContentValues fileReminderContent);
        void onFileNameReady(String fileName);
        void onOpenedLocalReady(boolean openedLocal);
        void onEventStatusReady(int eventStatus);
        void onFileIcsCalendarContentReady(Calendar fileIcsCalendarContent);
        void onCalendarMissingReady(boolean calendarMissing);
        void onIsOrganiserReady(boolean isOrganiser);
        void onEventTimezoneReady(String timezone);
        void onCalendarSyncEnabled(boolean calendarSyncEnabled);
        void onIsPrivateReady(boolean eventVisibility);
    }

    /**
     * Callbacks that receive each field as it becomes ready.
     */
    protected final ViewEventCallbacks callbacks;

    /**
     * The timezone to use for interpreting event dates and times
     */
    protected final UserTimezone userTimezone;

    /**
     * The application's primary colour. Used to replace event colours
     * that are zero.
     */
    private final int primaryColour;

    /**
     * The task ID of the activity that hosts this data source.
     * Used to name the DataLoader request.
     */
    private final int taskId;

    /**
     * Data required to get the full list of attendees for the current event.
     */
    private final FullAttendeesData fullAttendeesData = new FullAttendeesData();
    /**
     * Last account name delivered; compared in onAccountNameReady to decide whether to call back
     * and whether to pass the name on to fullAttendeesData.
     */
    protected String accountName;

    /**
     * Data required to get the list of participants for the current event.
     */
    private final ParticipantsData participantsData = new ParticipantsData();
    /**
     * organiser holds the last organiser delivered; participants holds the list after
     * onParticipantsReady has sorted it in place, and equality with it suppresses repeat
     * callbacks.
     */
    protected String organiser;
    protected List<Attendee> participants;

    /**
     * Data required to get the event details for the current event.
     */
    private final EventDetailsData eventDetailsData = new EventDetailsData();
    /**
     * Cached values used to detect changes in the onXxxReady methods; each stays null until its
     * first delivery, so the first delivery always reaches the callbacks.
     */
    protected String calendarOwner;
    protected String timezone;
    protected String location;
    protected String description;
    protected String recurrenceRule;
    protected String messageId;
    protected TagEntity respondedParticipant;

    /**
     * Data required to get further details about the account behind the current event.
     */
    private final AccountSubTypeData accountSubTypeData = new AccountSubTypeData();
    /**
     * Last account type delivered; only a changed value is passed on to accountSubTypeData.
     */
    protected String accountType;

    /**
     * Data required to find out if the current event has attachments or not.
     */
    private final AttachmentLookupData attachmentLookupData = new AttachmentLookupData();
    /**
     * Primitive flag, so it reads false until onHasAttachmentsReady runs;
     * isReady(FIELD_HAS_ATTACHMENTS) tells a real false apart from an undelivered value.
     */
    protected boolean hasAttachments;

    /**
     * The set of field IDs whose data has been provided.
     */
    private final Set<Integer> readyFields = new HashSet<>();
    /**
     * Boxed types are used so that null means never delivered; the onXxxReady methods test for
     * null first and only then compare, so the first delivery always calls back.
     */
    protected Long eventId;
    protected Long profileId;
    protected Long startUtcMillis;
    protected Long endUtcMillis;
    protected Boolean allDay;
    protected String title;
    protected String calendarName;
    protected Integer calendarColour;
    protected Integer eventColour;
    protected Integer availability;
    protected Boolean recurrence;
    protected Boolean exception;
    protected Long originalId;
    protected List<Reminder> reminders;
    protected Boolean calendarEditable;
    protected Boolean calendarReadOnly;
    protected String eventUid;
    protected String eventSyncId;
    protected String eventOriginalSyncId;
    protected String accountSubType;
    protected Map<String, Contact2> contacts;
    protected MeetingHistoryData meetingHistory;
    protected String meetingMethod;
    protected Attendee userParticipant;
    protected Boolean eventMissing;
    protected ContentValues fileEventContent;
    protected ArrayList<ContentValues> fileAttendeesContent;
    protected ContentValues fileReminderContent;
    protected String fileDescription;
    protected String fileName;
    protected Boolean openedLocal;
    protected Integer eventStatus;
    protected Calendar fileIcsCalendarContent;
    protected Boolean calendarMissing;
    protected Boolean isOrganiser;
    protected Long recurrenceStartTime;
    protected Boolean calendarSyncEnabled;
    protected ArrayList<EventAttachment> attachments;
    protected Boolean isPrivate;
    /**
     * Stays null until onCalendarIdReady runs, so the first calendar ID always reaches the
     * callbacks.
     */
    protected Long calendarId;

    /**
     * Data required to perform queries of various kinds.
     */
    protected final ViewEventQueryService eventDataLoader;

    /**
     * Boxed for the same reason as the fields above: null means the value has not been delivered
     * yet.
     */
    protected Long originalInstanceTime;
    protected Long accountCapabilities;
    protected Long accountId;


    /**
     * Identifies which field ready callback has been invoked. These values are just
     * arbitrary constants, as long as they are unique.
     */
    private final static int FIELD_EVENT_ID = 0;
    /**
     * These IDs serve both as members of readyFields and as the keys that trackers wait on, so one
     * numbering is shared. Values are not in declaration order and skip 36, 42 and 43; a new field
     * needs a number not already listed here.
     */
    private final static int FIELD_PROFILE_ID = 1;
    private final static int FIELD_START_UTC_MILLIS = 2;
    private final static int FIELD_END_UTC_MILLIS = 3;
    private final static int FIELD_TITLE = 4;
    private final static int FIELD_EVENT_COLOUR = 5;
    private final static int FIELD_ALL_DAY = 6;
    private final static int FIELD_LOCATION = 7;
    private final static int FIELD_AVAILABILITY = 8;
    private final static int FIELD_RECURRENCE = 9;
    private final static int FIELD_EXCEPTION = 10;
    private final static int FIELD_RECURRENCE_RULE = 11;
    private final static int FIELD_ORIGINAL_ID = 12;
    private final static int FIELD_ORGANISER = 13;
    private final static int FIELD_REMINDERS = 14;
    private final static int FIELD_CAN_ACCESS_ATTENDEES = 15;
    /**
     * FIELD_CAN_ACCESS_ATTENDEES, FIELD_RAW_ATTENDEES and FIELD_PARTICIPANTS are used here only as
     * tracker keys; the finished, sorted participant list is recorded in readyFields under
     * FIELD_SORTED_PARTICIPANTS.
     */
    private final static int FIELD_RAW_ATTENDEES = 16;
    private final static int FIELD_PARTICIPANTS = 17;
    private final static int FIELD_SORTED_PARTICIPANTS = 18;
    private final static int FIELD_USER_PARTICIPANT = 19;
    private final static int FIELD_DESCRIPTION = 20;
    private final static int FIELD_FILE_DESCRIPTION = 21;
    private final static int FIELD_CALENDAR_OWNER = 22;
    private final static int FIELD_CALENDAR_COLOUR = 23;
    private final static int FIELD_CALENDAR_NAME = 24;
    private final static int FIELD_CALEDAR_EDITABLE = 25;
    private final static int FIELD_CALEDAR_READ_ONLY = 26;
    private final static int FIELD_EVENT_UID = 27;
    private final static int FIELD_EVENT_SYNC_ID = 28;
    private final static int FIELD_CALENDAR_ID = 29;
    private final static int FIELD_ACCOUNT_ID = 30;
    private final static int FIELD_ACCOUNT_NAME = 31;
    private final static int FIELD_ACCOUNT_TYPE = 32;
    private final static int FIELD_ACCOUNT_SUB_TYPE = 33;
    private final static int FIELD_TARGET_INSTANCE = 34;
    private final static int FIELD_NEIGHBOURING_INSTANCES = 35;
    private final static int FIELD_CONTACTS = 37;
    private final static int FIELD_MEETING_METHOD = 38;
    private final static int FIELD_MEETING_HISTORY = 39;
    private final static int FIELD_MESSAGE_ID = 40;
    private final static int FIELD_EVENT_MISSING = 41;
    private final static int FIELD_EVENT_SYNC_ORIGIONAL_ID = 48;
    private final static int FIELD_RESPONDED_PARTICIPANT = 49;
    private final static int FIELD_FILE_NAME = 50;
    private final static int FIELD_OPENED_LOCAL = 51;
    private final static int FIELD_EVENT_STATUS = 52;
    private final static int FIELD_ACCOUNT_CAPABILITIES = 62;
    private final static int FIELD_ORIGINAL_INSTANCE_TIME = 44;
    private final static int FIELD_FILE_EVENT_CONTENT = 45;
    private final static int FIELD_FILE_ATTENDEES_CONTENT = 46;
    private final static int FIELD_FILE_REMINDER_CONTENT = 47;
    private final static int FIELD_FILE_ICS_CALENDAR_CONTENT = 53;
    private final static int FIELD_CALENDAR_MISSING = 54;
    private final static int FIELD_IS_ORGANISER = 55;
    private final static int FIELD_EVENT_TIMEZONE = 56;
    private final static int FIELD_RECURRENCE_START_TIME = 57;
    private final static int FIELD_CALENDAR_SYNC_ENABLED = 58;
    private final static int FIELD_HAS_ATTACHMENTS = 59;
    private final static int FIELD_ATTACHMENTS = 60;
    private final static int FIELD_IS_PRIVATE = 61;

    /**
     * This private inner class tracks data required to look up FULL
     * attendee data for this event.
     */
    private final class FullAttendeesData extends PendingIdTracker
    {
        /**
         * Private copies of values the outer class also keeps, held here so onComplete can use
         * them without reading outer fields that may change.
         */
        public long eventId;
        public long profileId;
        public String accountName;
        public List<Attendee> rawAttendees;

        /**
         * Called from the outer onEventIdReady only when the ID changes, so repeating the same ID
         * does not mark this key again.
         */
        public void setEventId(long eventId)
        {
            LogUtils.verbose(TAG, "FullAttendeesData: eventId delivered");
            this.eventId = eventId;
            markDone(FIELD_EVENT_ID);
        }

        public void setProfileId(long profileId)
        {
            LogUtils.verbose(TAG, "FullAttendeesData: profileId delivered");
            this.profileId = profileId;
            markDone(FIELD_PROFILE_ID);
        }

        /**
         * The list is stored by reference; onComplete may remove an entry from it, and that change
         * is seen by whoever still holds the list.
         */
        public void setRawAttendees(List<Attendee> rawAttendees)
        {
            LogUtils.verbose(TAG, "FullAttendeesData: rawAttendees delivered");
            this.rawAttendees = rawAttendees;
            markDone(FIELD_RAW_ATTENDEES);
        }

        public void setAccountName(String accountName)
        {
            LogUtils.verbose(TAG, "FullAttendeesData: accountName delivered");
            this.accountName = accountName;
            markDone(FIELD_ACCOUNT_NAME);
        }

        @Override
        protected List<Integer> createPendingIds()
        {
            // onComplete needs all four values: the IDs and account name for the resolving query,
            // and the raw list to search.
            return Arrays.asList(FIELD_EVENT_ID, FIELD_PROFILE_ID, FIELD_RAW_ATTENDEES, FIELD_ACCOUNT_NAME);
        }

        @Override
        protected void onComplete()
        {
            LogUtils.verbose(TAG, "FullAttendeesData: data ready");

            // 1) Look for this user's attendee data (matched by account name)
            // 2) If the attendee was found and its ID != -1, use the attendee
            // 3) Otherwise, remove the attendee from the list
            // 4) If no usable attendee data was found, do the resolving query.

            Attendee userAttendee = null;
            // The first attendee whose email equals the account name, ignoring case, wins;
            // attendees with a null email are skipped. For example, account "Ann@host" matches an
            // attendee with email "ann@host".
            for (Attendee attendee : rawAttendees)
            {
                if (attendee.email != null && attendee.email.equalsIgnoreCase(accountName))
                {
                    userAttendee = attendee;
                    break;
                }
            }

            // An entry with ID -1 is dropped from the shared list before the query starts, so the
            // resolving query receives the list without it.
            if (userAttendee != null && userAttendee.id == -1)
            {
                rawAttendees.remove(userAttendee);
                userAttendee = null;
            }

            // The list reaches participantsData only through onFullAttendeesReady; in the other
            // branch, that step depends on the query started below.
            if (userAttendee != null)
            {
                onFullAttendeesReady(rawAttendees, userAttendee);
            }
            else
            {
                // Uses this tracker's own eventId, profileId and accountName, not the outer
                // fields, which can shadow them by name.
                eventDataLoader.startUserAttendeeQuery(eventId, profileId, accountName, rawAttendees);
            }
        }
    };

    /**
     * This private inner class tracks data required to sort participant data for this event.
     */
    private final class ParticipantsData extends PendingIdTracker
    {
        /**
         * Filled by the outer onCanAccessAttendeesReady, onFullAttendeesReady and
         * onOrganiserReady; onComplete needs all three before building the participant list.
         */
        public boolean canAccessAttendees;
        public List<Attendee> attendees;
        public String organiser;

        /**
         * Called from onFullAttendeesReady, either directly from FullAttendeesData.onComplete or
         * from wherever that method is otherwise called.
         */
        public void setAttendees(List<Attendee> attendees)
        {
            LogUtils.verbose(TAG, "ParticipantsData: attendees delivered");
            this.attendees = attendees;
            markDone(FIELD_PARTICIPANTS);
        }

        public void setCanAccessAttendees(boolean canAccessAttendees)
        {
            LogUtils.verbose(TAG, "ParticipantsData: canAccessAttendees delivered");
            this.canAccessAttendees = canAccessAttendees;
            markDone(FIELD_CAN_ACCESS_ATTENDEES);
        }

        /**
         * Called only when the organiser changes, because the outer onOrganiserReady checks for a
         * change before passing it on.
         */
        public void setOrganiser(String organiser)
        {
            LogUtils.verbose(TAG, "ParticipantsData: organiser delivered");
            this.organiser = organiser;
            markDone(FIELD_ORGANISER);
        }

        @Override
        protected List<Integer> createPendingIds()
        {
            return Arrays.asList(FIELD_PARTICIPANTS, FIELD_CAN_ACCESS_ATTENDEES, FIELD_ORGANISER);
        }

        @Override
        protected void onComplete()
        {
            LogUtils.verbose(TAG, "ParticipantsData: data ready");

            // Ends up pointing at the same list object received in setAttendees; no copy is made.
            List<Attendee> participants;
            // Clearing empties the shared list in place, so the organiser check below is skipped
            // and an empty list is reported.
            if (!canAccessAttendees)
            {
                // The attendees may not be shown, so clear the list of participants.
                attendees.clear();
            }

            // If we found some attendees, add the organiser if not
            // already present
            final String organiserEmail = organiser;
            // Matching ignores case, so organiser "Bob@host" counts as present when an attendee
            // has email "bob@host".
            boolean foundOrganiser = false;
            for (Attendee attendee : attendees)
            {
                if (attendee.email != null && attendee.email.equalsIgnoreCase(organiserEmail))
                {
                    foundOrganiser = true;
                    break;
                }
            }
            // For example, attendees [a@host, b@host] with organiser c@host become three entries,
            // the last built from the organiser by Attendee.ofName. An empty list stays empty.
            if (!attendees.isEmpty() && !foundOrganiser)
            {
                attendees.add(Attendee.ofName(organiser));
            }

            participants = attendees;
            // onParticipantsReady sorts this list in place, so the organiser appended above may
            // move from the end.
            onParticipantsReady(participants);
        }
    };

    /**
     * This private inner class tracks data required to look up the event details for an event.
     */
    private final class EventDetailsData extends PendingIdTracker
    {
        /**
         * Copies of the two IDs the event details query needs; both are set only when the outer
         * methods see a change.
         */
        public long eventId;
        public long profileId;

        public void setEventId(long eventId)
        {
            LogUtils.verbose(TAG, "EventDetailsData: eventId delivered");
            this.eventId = eventId;
            markDone(FIELD_EVENT_ID);
        }

        public void setProfileId(long profileId)
        {
            LogUtils.verbose(TAG, "EventDetailsData: profileId delivered");
            this.profileId = profileId;
            markDone(FIELD_PROFILE_ID);
        }

        @Override
        protected List<Integer> createPendingIds()
        {
            return Arrays.asList(FIELD_EVENT_ID, FIELD_PROFILE_ID);
        }

        @Override
        protected void onComplete()
        {
            LogUtils.verbose(TAG, "EventDetailsData: data ready");
            // Runs once both IDs have been marked; the query receives whatever IDs were last
            // delivered here.
            eventDataLoader.startEventDetailsQuery(eventId, profileId);
        }
    };

    /**
     * This private inner class tracks data required to look up the account sub-type for this event.
     */
    private final class AccountSubTypeData extends PendingIdTracker
    {
        /**
         * Set from the outer onProfileIdReady, onAccountIdReady and onAccountTypeReady, each only
         * on a change.
         */
        public long profileId;
        public long accountId;
        public String accountType;

        public void setProfileId(long profileId)
        {
            LogUtils.verbose(TAG, "AccountSubTypeData: profileId delivered");
            this.profileId = profileId;
            markDone(FIELD_PROFILE_ID);
        }

        public void setAccountId(long accountId)
        {
            LogUtils.verbose(TAG, "AccountSubTypeData: accountId delivered");
            this.accountId = accountId;
            markDone(FIELD_ACCOUNT_ID);
        }

        public void setAccountType(String accountType)
        {
            LogUtils.verbose(TAG, "AccountSubTypeData: accountType delivered");
            this.accountType = accountType;
            markDone(FIELD_ACCOUNT_TYPE);
        }

        @Override
        protected List<Integer> createPendingIds()
        {
            return Arrays.asList(FIELD_PROFILE_ID, FIELD_ACCOUNT_ID, FIELD_ACCOUNT_TYPE);
        }

        @Override
        protected void onComplete()
        {
            LogUtils.verbose(TAG, "AccountSubTypeData: data ready");
            // accountType cannot be null here, because onAccountTypeReady checks it before passing
            // it on. For example, type "com.garrobex.email.unified" with account 7 starts the
            // query; the same type with account -1, or any other type, reports the type itself as
            // the sub-type.
            if (accountType.equalsIgnoreCase("com.garrobex.email.unified") && accountId != -1L)
            {
                eventDataLoader.startAccountSubTypeQuery(profileId, accountId);
            }
            else
            {
                // Not a unified account, so the account type serves as the sub-type
                onAccountSubTypeReady(accountType);
            }
        }
    };

    /**
     * This private inner class handles the event attachment lookup for this event.
     */
    private final class AttachmentLookupData extends PendingIdTracker
    {
        public long profileId;
        /**
         * Account ID passed to the attachment query together with profileId.
         */
        protected long accountId;
        public boolean hasAttachments;

        public void setProfileId(long profileId)
        {
            LogUtils.verbose(TAG, "AttachmentLookupData: profileId delivered");
            this.profileId = profileId;
            markDone(FIELD_PROFILE_ID);
        }

        public void setAccountId(long accountId)
        {
            LogUtils.verbose(TAG, "AttachmentLookupData: accountId delivered");
            this.accountId = accountId;
            markDone(FIELD_ACCOUNT_ID);
        }

        public void setHasAttachments(boolean hasAttachments)
        {
            LogUtils.verbose(TAG, "AttachmentLookupData: hasAttachments delivered");
            this.hasAttachments = hasAttachments;
            // The key is marked whether the flag is true or false, so onComplete also runs for
            // events without attachments.
            markDone(FIELD_HAS_ATTACHMENTS);
        }

        @Override
        protected List<Integer> createPendingIds()
        {
            return Arrays.asList(FIELD_PROFILE_ID, FIELD_ACCOUNT_ID, FIELD_HAS_ATTACHMENTS);
        }

        @Override
        protected void onComplete()
        {
            LogUtils.verbose(TAG, "AttachmentLookupData: data ready");
            // When the flag is false no query is started, so this tracker never leads to
            // onAttachmentsReady.
            if (hasAttachments)
            {
                eventDataLoader.startAttachmentQuery(profileId, accountId);
            }
        }
    };

    /**
     * Create a new ViewEventDataSource.
     */
    public static ViewEventDataSource create(Activity activity, Bundle savedInstanceState, ViewEventCallbacks callbacks)
    {
        // The launching intent is handed to whichever subclass is built, so each subclass reads
        // its own extras.
        Intent intent = activity.getIntent();
        ViewEventDataSource viewEventSource;

        // Saved state takes priority over everything in the intent, including a requested class
        // name.
        if (savedInstanceState != null)
        {
            // If we're restoring saved state, create a source to handle it.
            viewEventSource = new RestorableEventViewState(activity, intent, savedInstanceState, callbacks);
        }
        else
        {
            // Fully qualified class name of a ViewEventDataSource subclass to build instead of the
            // built-in choices.
            String requestedWrapperClass = intent.getStringExtra("com.garrobex.calendar.ui.viewevent.DATA_SOURCE_CLASS");

            // If the surrounding activity supplied a custom data source via the intent, use that.
            if (requestedWrapperClass != null)
            {
                try
                {
                    // Loaded without running static initialisers, through the class loader that
                    // loaded this class.
                    Class<?> wrapperClass = Class.forName(requestedWrapperClass, false, ViewEventDataSource.class.getClassLoader());
                    // Checked before looking up the constructor so that the cast below cannot
                    // fail.
                    if (ViewEventDataSource.class.isAssignableFrom(wrapperClass))
                    {
                        // getConstructor finds only a public constructor with exactly these three
                        // parameter types.
                        Constructor<?> constructor = wrapperClass.getConstructor(Activity.class, Intent.class, ViewEventCallbacks.class);
                        Object handler = constructor.newInstance(activity, intent, callbacks);
                        // Returns straight away; any failure in this try block is logged and the
                        // MIME type check below runs instead.
                        return (ViewEventDataSource) handler;
                    }
                    else
                    {
                        LogUtils.error(TAG, "The specified data source is not a subclass of ViewEventDataSource");
                    }
                }
                catch (ClassNotFoundException e)
                {
                    LogUtils.errorWithThrowable(TAG, e, "Can't find specified data source class: " + requestedWrapperClass);
                }
                catch (NoSuchMethodException e)
                {
                    LogUtils.errorWithThrowable(TAG, e, "The specified data source class does not have the expected constructor");
                }
                catch (InvocationTargetException | InstantiationException | IllegalAccessException e)
                {
                    LogUtils.errorWithThrowable(TAG, e, "The specified data source class could not be instantiated");
                }
            }

            // Deduce source by inspecting intent.
            final String type = intent.getType();
            // The MIME type is compared ignoring case against four calendar-file and
            // meeting-message types; a null type goes straight to the content provider source.
            if (type != null && (type.equalsIgnoreCase("text/calendar") || type.equalsIgnoreCase("application/ics")
                    || type.equalsIgnoreCase("text/x-vcalendar")
                    || type.equalsIgnoreCase("vnd.android.cursor.item/vnd.bb.meeting-message")))
            {
                // A meeting-info string selects the intent handler instead of the ics source
                String meetingInfoArg = intent.getStringExtra("meeting_info");
                // TextUtils.isEmpty treats a missing extra and an empty string alike, so both
                // choose IcsDataSource.
                if (!TextUtils.isEmpty(meetingInfoArg))
                {
                    viewEventSource = new ViewEventIntentHandler(activity, intent, callbacks);
                }
                else
                {
                    viewEventSource = new IcsDataSource(activity, intent, callbacks);
                }
            }
            else
            {
                // Anything else is assumed to be a content provider type of thing.
                viewEventSource = new ContentProviderEventSource(activity, intent, callbacks);
            }
        }

        // Always non-null; a subclass is built on every path.
        return viewEventSource;
    }

    /**
     * Get the ID of the profile that the data will be coming from
     */
    public static long getProfileId(Context context, Intent startIntent)
    {
        // When the intent has no profile ID extra, the current profile reported by AfwUtils is
        // used instead.
        return startIntent.getLongExtra("com.garrobex.extras.profile.id", AfwUtils.getCurrentProfileId(context));
    }

    /**
     * Field initialisers run before this body, so the trackers exist when onProfileIdReady is
     * called at the end.
     */
    protected ViewEventDataSource(Activity activity, Intent intent, ViewEventCallbacks callbacks)
    {
        LogUtils.verbose(TAG, "ViewEventDataSource (Constructor): Enter");

        // The connection is bound here but only used by performDataLoaderRequest.
        dataLoader = DataLoaderConnection.bind(activity, TAG);
        // The query service gets this data source so it can report results back through the
        // onXxxReady methods.
        eventDataLoader = new ViewEventQueryService(activity, this);
        this.callbacks = callbacks;
        // Reuses the current user timezone if one exists, otherwise creates it;
        // performDataLoaderRequest converts times with it.
        this.userTimezone = UserTimezone.getCurrentOrCreate(activity);
        // Falls back to light_colourPrimary when the theme does not supply colorPrimary.
        primaryColour = ThemeManager.getInstance(activity).
                getThemeColor(activity, R.attr.colorPrimary, R.color.light_colourPrimary);
        // Keeps the range request name unique per task, for example task 12 gives
        // "ViewEventDataSource12".
        taskId = activity.getTaskId();
        // Must come after callbacks is assigned, since it calls back at once; the callback runs
        // during construction, before any subclass constructor body has run.
        onProfileIdReady(getProfileId(activity, intent));

        LogUtils.verbose(TAG, "ViewEventDataSource (Constructor): Exit");
    }

    /**
     * Notification that it's time to start loading.
     */
    public void startLoading()
    {
        // Pairs with stopLoading; the host should call them in matching order so observers are not
        // left registered.
        if (eventDataLoader != null)
        {
            eventDataLoader.registerObservers();
        }
    }

    /**
     * Notification that it's time to stop loading.
     */
    public void stopLoading()
    {
        if (eventDataLoader != null)
        {
            eventDataLoader.unregisterObservers();
        }
    }

    /**
     * Feeds only the attendee tracker; raw attendees are not recorded in readyFields and are not
     * passed to the callbacks.
     */
    void onRawAttendeesReady(List<Attendee> attendees)
    {
        checkNotNull(attendees);
        LogUtils.verbose(TAG, "onRawAttendeesReady with %d raw attendees", attendees.size());
        fullAttendeesData.setRawAttendees(attendees);
    }

    /**
     * The attendees go to participantsData before the user participant is reported, so the
     * participant tracker can finish before the callback for the user attendee runs.
     */
    void onFullAttendeesReady(List<Attendee> attendees, Attendee userParticipant)
    {
        checkNotNull(attendees);
        LogUtils.verbose(TAG, "onFullAttendeesReady with %d full attendees", attendees.size());
        this.participantsData.setAttendees(attendees);
        onUserParticipantReady(userParticipant);
    }

    /**
     * Only feeds participantsData; not recorded in readyFields and not passed to the callbacks.
     */
    void onCanAccessAttendeesReady(boolean canAccessAttendees)
    {
        LogUtils.verbose(TAG, "onCanAccessAttendeesReady with %b", canAccessAttendees);
        this.participantsData.setCanAccessAttendees(canAccessAttendees);
    }

    /**
     * The tracker is told first, so the attachment query may start before this flag and
     * readyFields are updated.
     */
    void onHasAttachmentsReady(boolean hasAttachments)
    {
        LogUtils.verbose(TAG, "onHasAttachmentsReady with %s", hasAttachments);
        this.attachmentLookupData.setHasAttachments(hasAttachments);
        this.hasAttachments = hasAttachments;
        readyFields.add(FIELD_HAS_ATTACHMENTS);
    }

    /**
     * Pattern shared by the onXxxReady methods below: call back only when nothing is stored or the
     * value differs, then store the value and mark the field ready on every call. Trackers are
     * told only on a change, so a repeated ID does not re-mark their keys.
     */
    void onEventIdReady(long eventId)
    {
        LogUtils.verbose(TAG, "onEventIdReady with %d", eventId);
        if (this.eventId == null || eventId != this.eventId)
        {
            LogUtils.verbose(TAG, "onEventIdReady calling back");
            callbacks.onEventIdReady(eventId);
            fullAttendeesData.setEventId(eventId);
            eventDetailsData.setEventId(eventId);
        }
        this.eventId = eventId;
        readyFields.add(FIELD_EVENT_ID);
    }

    /**
     * On a change, the new profile ID goes to four trackers: attendees, event details, account
     * sub-type and attachments.
     */
    void onProfileIdReady(long profileId)
    {
        LogUtils.verbose(TAG, "onProfileIdReady with %d", profileId);
        if (this.profileId == null || profileId  != this.profileId)
        {
            LogUtils.verbose(TAG, "onProfileIdReady calling back");
            callbacks.onProfileIdReady(profileId);
            fullAttendeesData.setProfileId(profileId);
            eventDetailsData.setProfileId(profileId);
            accountSubTypeData.setProfileId(profileId);
            attachmentLookupData.setProfileId(profileId);
        }
        this.profileId = profileId;
        readyFields.add(FIELD_PROFILE_ID);
    }

    void onStartUtcMillisReady(long startUtcMillis)
    {
        LogUtils.verbose(TAG, "onStartUTCMillisReady with %d", startUtcMillis);
        if (this.startUtcMillis == null || startUtcMillis != this.startUtcMillis)
        {
            LogUtils.verbose(TAG, "onStartUTCMillis calling back");
            callbacks.onStartUtcMillisReady(startUtcMillis);
        }
        this.startUtcMillis = startUtcMillis;
        readyFields.add(FIELD_START_UTC_MILLIS);
    }

    void onEndUtcMillisReady(long endUtcMillis)
    {
        LogUtils.verbose(TAG, "onEndUTCMillisReady with %d", endUtcMillis);
        if (this.endUtcMillis == null || endUtcMillis != this.endUtcMillis)
        {
            LogUtils.verbose(TAG, "onEndUTCMillis calling back");
            callbacks.onEndUtcMillisReady(endUtcMillis);
        }
        this.endUtcMillis = endUtcMillis;
        readyFields.add(FIELD_END_UTC_MILLIS);
    }

    void onTitleReady(String title)
    {
        checkNotNull(title);
        LogUtils.verbose(TAG, "onTitleReady with %s", title);
        if (this.title == null || !this.title.equals(title))
        {
            LogUtils.verbose(TAG, "onTitleReady calling back");
            callbacks.onTitleReady(title);
        }
        this.title = title;
        readyFields.add(FIELD_TITLE);
    }

    /**
     * The substitution happens before the comparison, so delivering 0 twice calls back once with
     * primaryColour and then suppresses the repeat.
     */
    void onEventColourReady(int eventColour)
    {
        LogUtils.verbose(TAG, "onEventColourReady with %d", eventColour);

        // If the colour happens to be 0, use the primary colour instead.
        if (eventColour == 0)
        {
            LogUtils.warn(TAG, "Got a null event colour, changing it to default");
            eventColour = primaryColour;
        }

        // The Integer field is unboxed for the comparison, so values are compared by number, not
        // by object identity.
        if (this.eventColour == null || this.eventColour != eventColour)
        {
            LogUtils.verbose(TAG, "onEventColourReady calling back");
            callbacks.onEventColourReady(eventColour);
        }
        this.eventColour = eventColour;
        readyFields.add(FIELD_EVENT_COLOUR);
    }

    void onAllDayReady(boolean allDay)
    {
        LogUtils.verbose(TAG, "onAllDayReady with %b", allDay);
        if (this.allDay == null || this.allDay != allDay)
        {
            LogUtils.verbose(TAG, "onAllDayReady calling back");
            callbacks.onAllDayReady(allDay);
        }
        this.allDay = allDay;
        readyFields.add(FIELD_ALL_DAY);
    }

    /**
     * Null is accepted; while the stored value is null every delivery calls back, so null followed
     * by null calls back twice.
     */
    void onLocationReady(String location)
    {
        LogUtils.verbose(TAG, "onLocationReady with %s", location);
        if (this.location == null || !this.location.equals(location))
        {
            LogUtils.verbose(TAG, "onLocationReady calling back");
            callbacks.onLocationReady(location);
        }
        this.location = location;
        readyFields.add(FIELD_LOCATION);
    }

    void onAvailabilityReady(int availability)
    {
        LogUtils.verbose(TAG, "onAvailabilityReady with %d", availability);
        if (this.availability == null || this.availability != availability)
        {
            LogUtils.verbose(TAG, "onAvailabilityReady calling back");
            callbacks.onAvailabilityReady(availability);
        }
        this.availability = availability;
        readyFields.add(FIELD_AVAILABILITY);
    }

    void onRecurrenceReady(boolean recurrence)
    {
        LogUtils.verbose(TAG, "onRecurrenceReady with %b", recurrence);
        if (this.recurrence == null || this.recurrence != recurrence)
        {
            LogUtils.verbose(TAG, "onRecurrenceReady calling back");
            callbacks.onRecurrenceReady(recurrence);
        }
        this.recurrence = recurrence;
        readyFields.add(FIELD_RECURRENCE);
    }
    void onExceptionReady(boolean exception)
    {
        LogUtils.verbose(TAG, "onExceptionReady with %b", exception);
        if (this.exception == null || this.exception != exception)
        {
            LogUtils.verbose(TAG, "onExceptionReady calling back");
            callbacks.onExceptionReady(exception);
        }
        this.exception = exception;
        readyFields.add(FIELD_EXCEPTION);
    }

    /**
     * Null is accepted and behaves as in onLocationReady: each delivery while the stored rule is
     * null calls back.
     */
    void onRecurrenceRuleReady(String recurrenceRule)
    {
        LogUtils.verbose(TAG, "onRecurrenceRuleReady with %s", recurrenceRule);
        if (this.recurrenceRule == null || !this.recurrenceRule.equals(recurrenceRule))
        {
            LogUtils.verbose(TAG, "onRecurrenceRuleReady calling back");
            callbacks.onRecurrenceRuleReady(recurrenceRule);
        }
        this.recurrenceRule = recurrenceRule;
        readyFields.add(FIELD_RECURRENCE_RULE);
    }

    void onOriginalIdReady(long originalId)
    {
        LogUtils.verbose(TAG, "onOriginalIdReady with %d", originalId);
        if (this.originalId == null || this.originalId != originalId)
        {
            LogUtils.verbose(TAG, "onOriginalIdReady calling back");
            callbacks.onOriginalIdReady(originalId);
        }
        this.originalId = originalId;
        readyFields.add(FIELD_ORIGINAL_ID);
    }

    /**
     * Only a changed organiser is passed to participantsData, so a repeated organiser cannot mark
     * its key again.
     */
    void onOrganiserReady(String organiser)
    {
        checkNotNull(organiser);
        LogUtils.verbose(TAG, "onOrganiserReady with %s", organiser);
        if (this.organiser == null || !this.organiser.equals(organiser))
        {
            LogUtils.verbose(TAG, "onOrganiserReady calling back");
            callbacks.onOrganiserReady(organiser);
            participantsData.setOrganiser(organiser);
        }
        this.organiser = organiser;
        readyFields.add(FIELD_ORGANISER);
    }

    /**
     * The caller's list is sorted in place before the comparison, so lists holding equal reminders
     * in a different order compare equal and do not call back twice.
     */
    void onRemindersReady(List<Reminder> reminders)
    {
        // Sort reminders into their natural order
        checkNotNull(reminders);
        LogUtils.verbose(TAG, "onRemindersReady with %d reminders", reminders.size());
        Collections.sort(reminders);
        if (this.reminders == null || !this.reminders.equals(reminders))
        {
            LogUtils.verbose(TAG, "onRemindersReady calling back");
            callbacks.onRemindersReady(reminders);
        }
        this.reminders = reminders;
        readyFields.add(FIELD_REMINDERS);
    }

    /**
     * Sorting happens in place on the list handed over by ParticipantsData. On a change the
     * contact queries start for the sorted list using the profile ID set in the constructor.
     */
    void onParticipantsReady(List<Attendee> participants)
    {
        checkNotNull(participants);

        // sorted list of participants
        LogUtils.verbose(TAG, "onParticipantsReady with %d participants", participants.size());
        Collections.sort(participants);
        if (this.participants == null || !this.participants.equals(participants))
        {
            LogUtils.verbose(TAG, "onParticipantsReady calling back");
            callbacks.onParticipantsReady(participants);
            eventDataLoader.startContactsQueries(profileId, participants);
        }
        this.participants = participants;
        // Recorded as FIELD_SORTED_PARTICIPANTS, not FIELD_PARTICIPANTS, which is only the tracker
        // key for the unsorted list.
        readyFields.add(FIELD_SORTED_PARTICIPANTS);
    }

    void onDescriptionReady(String description)
    {
        LogUtils.verbose(TAG, "onDescriptionReady with %s", description);
        if (this.description == null || !this.description.equals(description))
        {
            LogUtils.verbose(TAG, "onDescriptionReady calling back");
            callbacks.onDescriptionReady(description);
        }
        this.description = description;
        readyFields.add(FIELD_DESCRIPTION);
    }

    /**
     * Null is accepted; a null stored value means each delivery calls back.
     */
    void onFileDescriptionReady(String fileDescription)
    {
        LogUtils.verbose(TAG, "onFileDescriptionReady with %s", fileDescription);
        if (this.fileDescription == null || !this.fileDescription.equals(fileDescription))
        {
            LogUtils.verbose(TAG, "onFileDescriptionReady calling back");
            callbacks.onFileDescriptionReady(fileDescription);
        }
        this.fileDescription = fileDescription;
        readyFields.add(FIELD_FILE_DESCRIPTION);
    }

    void onCalendarOwnerReady(String calendarOwner)
    {
        checkNotNull(calendarOwner);
        LogUtils.verbose(TAG, "onCalendarOwnerReady with %s", calendarOwner);
        if (this.calendarOwner == null || !this.calendarOwner.equals(calendarOwner))
        {
            LogUtils.verbose(TAG, "onCalendarOwnerReady calling back");
            callbacks.onCalendarOwnerReady(calendarOwner);
        }
        this.calendarOwner = calendarOwner;
        readyFields.add(FIELD_CALENDAR_OWNER);
    }

    void onCalendarColourReady(int calendarColour)
    {
        LogUtils.verbose(TAG, "onCalendarColourReady with %d", calendarColour);
        if (this.calendarColour == null || this.calendarColour != calendarColour)
        {
            LogUtils.verbose(TAG, "onCalendarColourReady calling back");
            callbacks.onCalendarColourReady(calendarColour);
        }
        this.calendarColour = calendarColour;
        readyFields.add(FIELD_CALENDAR_COLOUR);
    }

    void onCalendarNameReady(String calendarName)
    {
        checkNotNull(calendarName);
        LogUtils.verbose(TAG, "onCalendarNameReady with %s", calendarName);
        if (this.calendarName == null || !this.calendarName.equals(calendarName))
        {
            LogUtils.verbose(TAG, "onCalendarNameReady calling back");
            callbacks.onCalendarNameReady(calendarName);
        }
        this.calendarName = calendarName;
        readyFields.add(FIELD_CALENDAR_NAME);
    }

    void onCalendarEditableReady(boolean canEditCalendar)
    {
        LogUtils.verbose(TAG, "onCalendarEditableReady with %b", canEditCalendar);
        if (this.calendarEditable == null || this.calendarEditable != canEditCalendar)
        {
            LogUtils.verbose(TAG, "onCalendarEditableReady calling back");
            callbacks.onCalendarEditableReady(canEditCalendar);
        }
        this.calendarEditable = canEditCalendar;
        readyFields.add(FIELD_CALEDAR_EDITABLE);
    }

    void onCalendarReadOnlyReady(boolean calendarReadOnly)
    {
        LogUtils.verbose(TAG, "onCalendarReadOnlyReady with %b", calendarReadOnly);
        if (this.calendarReadOnly == null || this.calendarReadOnly != calendarReadOnly)
        {
            LogUtils.verbose(TAG, "onCalendarReadOnlyReady calling back");
            callbacks.onCalendarReadOnlyReady(calendarReadOnly);
        }
        this.calendarReadOnly = calendarReadOnly;
        readyFields.add(FIELD_CALEDAR_READ_ONLY);
    }

    /**
     * Null is accepted; a null stored value means each delivery calls back.
     */
    void onEventUidReady(String eventUid)
    {
        LogUtils.verbose(TAG, "onEventUidReady with %s", eventUid);
        if (this.eventUid == null || !this.eventUid.equals(eventUid))
        {
            LogUtils.verbose(TAG, "onEventUidReady calling back");
            callbacks.onEventUidReady(eventUid);
        }
        this.eventUid = eventUid;
        readyFields.add(FIELD_EVENT_UID);
    }

    void onEventSyncIdReady(String eventSyncId)
    {
        LogUtils.verbose(TAG, "onEventSyncIdReady with %s", eventSyncId);
        if (this.eventSyncId == null || !this.eventSyncId.equals(eventSyncId))
        {
            LogUtils.verbose(TAG, "onEventSyncIdReady calling back");
            callbacks.onEventSyncIdReady(eventSyncId);
        }
        this.eventSyncId = eventSyncId;
        readyFields.add(FIELD_EVENT_SYNC_ID);
    }

    void onEventOriginalSyncIdReady(String originalSyncId)
    {
        LogUtils.verbose(TAG, "onEventOriginalSyncIdReady with %s", originalSyncId);
        if (this.eventOriginalSyncId == null || !this.eventOriginalSyncId.equals(originalSyncId))
        {
            LogUtils.verbose(TAG, "onEventOriginalSyncIdReady calling back");
            callbacks.onEventOriginalSyncIdReady(originalSyncId);
        }
        this.eventOriginalSyncId = originalSyncId;
        readyFields.add(FIELD_EVENT_SYNC_ORIGIONAL_ID);
    }

    void onCalendarIdReady(long calendarId)
    {
        LogUtils.verbose(TAG, "onCalendarIdReady with %d", calendarId);
        if (this.calendarId == null || this.calendarId != calendarId)
        {
            LogUtils.verbose(TAG, "onCalendarIdReady calling back");
            callbacks.onCalendarIdReady(calendarId);
        }
        this.calendarId = calendarId;
        readyFields.add(FIELD_CALENDAR_ID);
    }

    /**
     * The primitive is boxed for equals, so a Long compared with a Long gives a numeric
     * comparison.
     */
    void onAccountCapabilitiesReady (long capabilities)
    {
        LogUtils.verbose(TAG, "onAccountCapabilitiesReady with %d", capabilities);
        if (this.accountCapabilities == null || !this.accountCapabilities.equals(capabilities))
        {
            LogUtils.verbose(TAG, "onAccountCapabilitiesReady calling back");
            callbacks.onAccountCapabilitiesReady(capabilities);
        }
        this.accountCapabilities = capabilities;
        readyFields.add(FIELD_ACCOUNT_CAPABILITIES);
    }

    /**
     * On a change the ID goes to the sub-type and attachment trackers and a capabilities query
     * starts for the current profile, so repeating the same account ID starts no second query.
     */
    void onAccountIdReady(long accountId)
    {
        LogUtils.verbose(TAG, "onAccountIdReady with %d", accountId);
        if (this.accountId == null || !this.accountId.equals(accountId))
        {
            LogUtils.verbose(TAG, "onAccountIdReady calling back");
            callbacks.onAccountIdReady(accountId);
            accountSubTypeData.setAccountId(accountId);
            attachmentLookupData.setAccountId(accountId);
            eventDataLoader.startAccountCapabilitiesQuery(profileId, accountId);
        }
        this.accountId = accountId;
        readyFields.add(FIELD_ACCOUNT_ID);
    }

    /**
     * Only a changed name reaches fullAttendeesData, which matches it against attendee emails.
     */
    void onAccountNameReady(String accountName)
    {
        checkNotNull(accountName);
        LogUtils.verbose(TAG, "onAccountNameReady with %s", accountName);
        if (this.accountName == null || !this.accountName.equals(accountName))
        {
            LogUtils.verbose(TAG, "onAccountNameReady calling back");
            callbacks.onAccountNameReady(accountName);
            fullAttendeesData.setAccountName(accountName);
        }
        this.accountName = accountName;
        readyFields.add(FIELD_ACCOUNT_NAME);
    }

    /**
     * Only a changed type reaches accountSubTypeData, which decides from it whether a sub-type
     * query is needed.
     */
    void onAccountTypeReady(String accountType)
    {
        checkNotNull(accountType);
        LogUtils.verbose(TAG, "onAccountTypeReady with %s", accountType);
        if (this.accountType == null || !this.accountType.equals(accountType))
        {
            LogUtils.verbose(TAG, "onAccountTypeReady calling back");
            callbacks.onAccountTypeReady(accountType);
            accountSubTypeData.setAccountType(accountType);
        }
        this.accountType = accountType;
        readyFields.add(FIELD_ACCOUNT_TYPE);
    }

    void onAccountSubTypeReady(String accountSubType)
    {
        checkNotNull(accountSubType);
        LogUtils.verbose(TAG, "onAccountSubTypeReady with %s", accountSubType);
        if (this.accountSubType == null || !this.accountSubType.equals(accountSubType))
        {
            LogUtils.verbose(TAG, "onAccountSubTypeReady calling back");
            callbacks.onAccountSubTypeReady(accountSubType);
        }
        this.accountSubType = accountSubType;
        readyFields.add(FIELD_ACCOUNT_SUB_TYPE);
    }

    /**
     * No value is cached, so every delivery calls back, even the same instance twice.
     */
    void onTargetInstanceReady(AbstractInstance targetInstance)
    {
        LogUtils.verbose(TAG, "onTargetInstanceReady and calling back");
        callbacks.onTargetInstanceReady(targetInstance);
        readyFields.add(FIELD_TARGET_INSTANCE);
    }

    /**
     * Like onTargetInstanceReady, every delivery is forwarded; no change check is made.
     */
    void onNeighbouringInstancesReady(List<AbstractInstance> neighbouringInstances)
    {
        checkNotNull(neighbouringInstances);
        LogUtils.verbose(TAG, "onNeighbouringInstancesReady and calling back");
        callbacks.onNeighbouringInstancesReady(neighbouringInstances);
        readyFields.add(FIELD_NEIGHBOURING_INSTANCES);
    }

    /**
     * Map equality compares keys and values, so a rebuilt map with the same entries does not call
     * back again.
     */
    void onContactsReady(Map<String, Contact2> contacts)
    {
        checkNotNull(contacts);
        LogUtils.verbose(TAG, "onContactsReady with %d contacts", contacts.size());
        if (this.contacts == null || !this.contacts.equals(contacts))
        {
            LogUtils.verbose(TAG, "onContactsReady calling back");
            callbacks.onContactsReady(contacts);
        }
        this.contacts = contacts;
        readyFields.add(FIELD_CONTACTS);
    }

    void onMethodReady(String method)
    {
        checkNotNull(method);
        LogUtils.verbose(TAG, "onMethodReady with %s", method);
        if (this.meetingMethod == null || !this.meetingMethod.equals(method))
        {
            LogUtils.verbose(TAG, "onMethodReady calling back");
            callbacks.onMethodReady(method);
        }
        this.meetingMethod = method;
        readyFields.add(FIELD_MEETING_METHOD);
    }

    /**
     * Null is accepted; while the stored value is null every delivery calls back, including null
     * after null.
     */
    void onMeetingHistoryReady(MeetingHistoryData meetingHistory)
    {
        if (meetingHistory == null)
        {
            LogUtils.verbose(TAG, "onMeetingHistoryReady with null meetingHistory");
        }
        else
        {
            LogUtils.verbose(TAG, "onMeetingHistoryReady with non-null meetingHistory");
        }

        if (this.meetingHistory == null || !this.meetingHistory.equals(meetingHistory))
        {
            LogUtils.verbose(TAG, "onMeetingHistoryReady calling back");
            callbacks.onMeetingHistoryReady(meetingHistory);
        }
        this.meetingHistory = meetingHistory;
        readyFields.add(FIELD_MEETING_HISTORY);
    }

    /**
     * Null is accepted and handled as in onMeetingHistoryReady; a non-null stored value compared
     * with null differs, so a later null still calls back.
     */
    void onUserParticipantReady(Attendee userParticipant)
    {
        if (userParticipant == null)
        {
            LogUtils.verbose(TAG, "onUserParticipantReady with null userParticipant");
        }
        else
        {
            LogUtils.verbose(TAG, "onUserParticipantReady with non-null userParticipant");
        }

        if (this.userParticipant == null || !this.userParticipant.equals(userParticipant))
        {
            LogUtils.verbose(TAG, "onUserParticipantReady calling back");
            callbacks.onUserParticipantReady(userParticipant);
        }
        this.userParticipant = userParticipant;
        readyFields.add(FIELD_USER_PARTICIPANT);
    }

    void onMessageIdReady(String messageId)
    {
        checkNotNull(messageId);
        LogUtils.verbose(TAG, "onMessageIdReady with %s", messageId);
        if (this.messageId == null || !this.messageId.equals(messageId))
        {
            LogUtils.verbose(TAG, "onMessageIdReady calling back");
            callbacks.onMessageIdReady(messageId);
        }
        this.messageId = messageId;
        readyFields.add(FIELD_MESSAGE_ID);
    }

    void onEventMissingReady(boolean eventMissing)
    {
        LogUtils.verbose(TAG, "onEventMissingReady with %b", eventMissing);
        if (this.eventMissing == null || this.eventMissing != eventMissing)
        {
            LogUtils.verbose(TAG, "onEventMissingReady calling back");
            callbacks.onEventMissingReady(eventMissing);
        }
        this.eventMissing = eventMissing;
        readyFields.add(FIELD_EVENT_MISSING);
    }

    void onRespondedParticipantReady(TagEntity respondedParticipant)
    {
        checkNotNull(respondedParticipant);
        // The log line needs respondedParticipant to be non-null, which the check above enforces.
        LogUtils.verbose(TAG, "onRespondedParticipantReady with %s", respondedParticipant.getDisplayEmail(true));
        if (this.respondedParticipant == null || !this.respondedParticipant.equals(respondedParticipant))
        {
            LogUtils.verbose(TAG, "onRespondedParticipantReady calling back");
            callbacks.onRespondedParticipantReady(respondedParticipant);
        }
        this.respondedParticipant = respondedParticipant;
        readyFields.add(FIELD_RESPONDED_PARTICIPANT);
    }

    void onOriginalInstanceTimeReady(long originalInstanceTime)
    {
        LogUtils.verbose(TAG, "onOriginalInstanceTimeReady with %d", originalInstanceTime);
        if (this.originalInstanceTime == null || this.originalInstanceTime != originalInstanceTime)
        {
            LogUtils.verbose(TAG, "onOriginalInstanceTimeReady calling back");
            callbacks.onOriginalInstanceTimeReady(originalInstanceTime);
        }
        this.originalInstanceTime = originalInstanceTime;
        readyFields.add(FIELD_ORIGINAL_INSTANCE_TIME);
    }

    void onFileEventContentReady(ContentValues fileEventContent)
    {
        checkNotNull(fileEventContent);
        LogUtils.verbose(TAG, "onFileEventContentReady");
        if (this.fileEventContent == null || !this.fileEventContent.equals(fileEventContent))
        {
            LogUtils.verbose(TAG, "onFileEventContentReady calling back");
            callbacks.onFileEventContentReady(fileEventContent);
        }
        this.fileEventContent = fileEventContent;
        readyFields.add(FIELD_FILE_EVENT_CONTENT);
    }

    void onFileAttendeesContentReady(ArrayList<ContentValues> fileAttendeesContent)
    {
        checkNotNull(fileAttendeesContent);
        LogUtils.verbose(TAG, "onFileAttendeesContentReady");
        if (this.fileAttendeesContent == null || !this.fileAttendeesContent.equals(fileAttendeesContent))
        {
            LogUtils.verbose(TAG, "onFileAttendeesContentReady calling back");
            callbacks.onFileAttendeesContentReady(fileAttendeesContent);
        }
        this.fileAttendeesContent = fileAttendeesContent;
        readyFields.add(FIELD_FILE_ATTENDEES_CONTENT);
    }

    /**
     * No null check, unlike the other file content methods; a null stored value means each
     * delivery calls back.
     */
    void onFileReminderContentReady(ContentValues fileReminderContent)
    {
        LogUtils.verbose(TAG, "onFileReminderContentReady");
        if (this.fileReminderContent == null || !this.fileReminderContent.equals(fileReminderContent))
        {
            LogUtils.verbose(TAG, "onFileReminderContentReady calling back");
            callbacks.onFileReminderContentReady(fileReminderContent);
        }
        this.fileReminderContent = fileReminderContent;
        readyFields.add(FIELD_FILE_REMINDER_CONTENT);
    }

    void onFileNameReady(String fileName)
    {
        LogUtils.verbose(TAG, "onFileNameReady with %s", fileName);
        if (this.fileName == null || !this.fileName.equals(fileName))
        {
            LogUtils.verbose(TAG, "onFileNameReady calling back");
            callbacks.onFileNameReady(fileName);
        }
        this.fileName = fileName;
        readyFields.add(FIELD_FILE_NAME);
    }

    void onOpenedLocalReady(boolean openedLocal)
    {
        LogUtils.verbose(TAG, "onOpenedLocalReady with %b", openedLocal);
        // The primitive is boxed for equals, which compares Boolean values, not identity.
        if (this.openedLocal == null || !this.openedLocal.equals(openedLocal))
        {
            LogUtils.verbose(TAG, "onOpenedLocalReady calling back");
            callbacks.onOpenedLocalReady(openedLocal);
        }
        this.openedLocal = openedLocal;
        readyFields.add(FIELD_OPENED_LOCAL);
    }

    void onEventStatusReady(int eventStatus)
    {
        LogUtils.verbose(TAG, "onEventStatusReady with %d", eventStatus);
        // The primitive is boxed for equals, which compares Integer values, not identity.
        if (this.eventStatus == null || !this.eventStatus.equals(eventStatus))
        {
            LogUtils.verbose(TAG, "onEventStatusReady calling back");
            callbacks.onEventStatusReady(eventStatus);
        }
        this.eventStatus = eventStatus;
        readyFields.add(FIELD_EVENT_STATUS);
    }

    /**
     * Change detection relies on the equals method of the ical4j Calendar.
     */
    void onFileIcsCalendarContentReady(Calendar fileIcsCalendarContent)
    {
        LogUtils.verbose(TAG, "onFileIcsCalendarContentReady");
        if (this.fileIcsCalendarContent == null || !this.fileIcsCalendarContent.equals(fileIcsCalendarContent))
        {
            LogUtils.verbose(TAG, "onFileIcsCalendarContentReady calling back");
            callbacks.onFileIcsCalendarContentReady(fileIcsCalendarContent);
        }
        this.fileIcsCalendarContent = fileIcsCalendarContent;
        readyFields.add(FIELD_FILE_ICS_CALENDAR_CONTENT);
    }

    void onCalendarMissingReady(boolean calendarMissing)
    {
        LogUtils.verbose(TAG, "onCalendarMissingReady with %b", calendarMissing);
        if (this.calendarMissing == null || this.calendarMissing != calendarMissing)
        {
            LogUtils.verbose(TAG, "onCalendarMissingReady calling back");
            callbacks.onCalendarMissingReady(calendarMissing);
        }
        this.calendarMissing = calendarMissing;
        readyFields.add(FIELD_CALENDAR_MISSING);
    }

    void onIsOrganiserReady(boolean isOrganiser)
    {
        LogUtils.verbose(TAG, "onIsOrganiserReady with %b", isOrganiser);
        if (this.isOrganiser == null || this.isOrganiser != isOrganiser)
        {
            LogUtils.verbose(TAG, "onIsOrganiserReady calling back");
            callbacks.onIsOrganiserReady(isOrganiser);
        }
        this.isOrganiser = isOrganiser;
        readyFields.add(FIELD_IS_ORGANISER);
    }

    /**
     * Null is accepted; a null stored value means each delivery calls back.
     */
    void onEventTimezoneReady(String timezone)
    {
        LogUtils.verbose(TAG, "onEventTimezoneReady with %s", timezone);
        if (this.timezone == null || !this.timezone.equals(timezone))
        {
            LogUtils.verbose(TAG, "onEventTimezoneReady calling back");
            callbacks.onEventTimezoneReady(timezone);
        }
        this.timezone = timezone;
        readyFields.add(FIELD_EVENT_TIMEZONE);
    }

    void onRecurrenceStartTimeReady(long recurrenceStartTime)
    {
        LogUtils.verbose(TAG, "onRecurrenceStartTimeReady with %d", recurrenceStartTime);
        if (this.recurrenceStartTime == null || this.recurrenceStartTime != recurrenceStartTime)
        {
            LogUtils.verbose(TAG, "onRecurrenceStartTimeReady calling back");
            callbacks.onRecurrenceStartTimeReady(recurrenceStartTime);
        }
        this.recurrenceStartTime = recurrenceStartTime;
        readyFields.add(FIELD_RECURRENCE_START_TIME);
    }

    void onCalendarSyncEnabled(boolean calendarSyncEnabled)
    {
        LogUtils.verbose(TAG, "onCalendarSyncEnabled with %b", calendarSyncEnabled);
        if (this.calendarSyncEnabled == null || this.calendarSyncEnabled != calendarSyncEnabled)
        {
            LogUtils.verbose(TAG, "onCalendarSyncEnabled calling back");
            callbacks.onCalendarSyncEnabled(calendarSyncEnabled);
        }
        this.calendarSyncEnabled = calendarSyncEnabled;
        readyFields.add(FIELD_CALENDAR_SYNC_ENABLED);
    }

    /**
     * List equality compares element by element, so a rebuilt list with equal attachments in the
     * same order does not call back again.
     */
    void onAttachmentsReady(ArrayList<EventAttachment> attachments)
    {
        checkNotNull(attachments);

        LogUtils.verbose(TAG, "onAttachmentsReady with %d attachments", attachments.size());
        if (this.attachments == null || !this.attachments.equals(attachments))
        {
            LogUtils.verbose(TAG, "onAttachmentsReady calling back");
            callbacks.onAttachmentsReady(attachments);
        }
        this.attachments = attachments;
        readyFields.add(FIELD_ATTACHMENTS);
    }

    void onIsPrivateReady(boolean isPrivate)
    {
        LogUtils.verbose(TAG, "onIsPrivateReady with %b", isPrivate);
        if (this.isPrivate == null || this.isPrivate != isPrivate)
        {
            LogUtils.verbose(TAG, "onIsPrivateReady calling back");
            callbacks.onIsPrivateReady(isPrivate);
        }
        this.isPrivate = isPrivate;
        readyFields.add(FIELD_IS_PRIVATE);
    }

    /**
     * Ask the DataLoader to watch the instances between the given start and end times.
     */
    protected void performDataLoaderRequest(long targetInstanceStartUtcMillis, long eventId, long startUtcMillis, long endUtcMillis)
    {
        // Converts the two UTC bounds into calendars in the user's timezone, so the watched range
        // follows that zone's day boundaries.
        LogUtils.verbose(TAG, "performDataLoaderRequest");

        // The broad range to observe.
        GregorianCalendar fromLocalTime = new GregorianCalendar(userTimezone.getTimeZone());
        fromLocalTime.setTimeInMillis(startUtcMillis);
        GregorianCalendar toLocalTime = new GregorianCalendar(userTimezone.getTimeZone());
        toLocalTime.setTimeInMillis(endUtcMillis);

        // The watcher receives this data source along with the range, event, profile and target
        // start, so it can report instances back through onTargetInstanceReady and
        // onNeighbouringInstancesReady.
        final ViewEventInstanceWatcher watcher = new ViewEventInstanceWatcher(
                this,
                fromLocalTime,
                toLocalTime,
                eventId,
                profileId,
                targetInstanceStartUtcMillis);

        // The request is named per task, for example "ViewEventDataSource12" for task 12, so
        // sources in different tasks use different names.
        dataLoader.watchRange(TAG + taskId, fromLocalTime, toLocalTime, watcher);
    }

    /**
     * Return true if a data value has been successfully retrieved for a
     * specified field.
     */
    protected boolean isReady(int fieldId)
    {
        // Nothing removes entries from readyFields, so once a field has been delivered this stays
        // true even if later deliveries are suppressed as unchanged.
        return readyFields.contains(fieldId);
    }
}
