/*
 * Mutes the notification, ring and system streams while a qualifying calendar instance runs, then
 * restores them, handling each request as an intent on the IntentService worker thread.
 * onHandleIntent sends each intent through a runtime-permission request, and onComplete hands it
 * to processIntent. processIntent reloads the settings fields and ringer mode, then dispatchAction
 * picks a handler from the integer action extra. Meeting lookup goes through resolveNextMeeting
 * and queryEvents, which read the Instances table over a three-day window and set wakeup alarms
 * that broadcast back to MeetingModeReceiver with the next action. Shared preferences hold the
 * state that must outlive one intent: the deferral time, last ringer mode, saved volumes and their
 * restore timestamp.
 */
package com.garrobex.calendar.meetingmode;

import static android.text.format.DateUtils.DAY_IN_MILLIS;
import static android.text.format.DateUtils.HOUR_IN_MILLIS;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Instances;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.garrobex.calendar.AfwUtils;
import com.garrobex.calendar.CalendarApplication;
import com.garrobex.calendar.ui.settings.MainSettingsActivity;
import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.HomeActivityDeprecated;
import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.PermissionUtils;
import com.garrobex.calendar.R;
import com.garrobex.calendar.alerts.AlarmScheduler;
import com.garrobex.calendar.alerts.AlarmSchedulerFactory;
import com.garrobex.common.logging.Logger;
import com.garrobex.runtimepermissions.PermissionRequest;
import com.garrobex.runtimepermissions.PermissionRequestListener;
import com.garrobex.runtimepermissions.RuntimePermission;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

/**
 * Background service for the Meeting Mode feature.
 * This handles all interaction with the back end (database, notifications, audio patterns)
 */
public class MeetingModeService extends IntentService
                                implements PermissionRequestListener {

    /**
     * Serves as the log tag and, through the constructor, as the name given to the IntentService
     * worker thread.
     */
    private static final String TAG = "MeetingModeService";

    private static final String EXTRA_ACTION = "ACTION";
    private static final String EXTRA_TRIGGERED_FROM_RECEIVER = "TRIGGERED_FROM_RECEIVER";
    private static final String EXTRA_ACCOUNTS_CHANGED = "ACCOUNTS_CHANGED";
    /**
     * Key of the Bundle that wraps the parcelled EventData; the event itself sits inside that
     * bundle under EXTRA_EVENT, as written by putEventExtra and read by getEventFromIntent.
     */
    private static final String EXTRA_EVENT_BUNDLE = "_EVENT";
    private static final String EXTRA_EVENT = "EVENT";

    /**
     * Action codes carried in EXTRA_ACTION and compared one at a time in dispatchAction, with -1
     * meaning no action. The opt-in and cancel values also serve as PendingIntent request codes,
     * which keeps those pending intents apart from the request-code-0 alarm intent.
     */
    private static final int ACTION_RUNNING = 0;
    private static final int ACTION_START_MEETING = 1;
    private static final int ACTION_END_MEETING = 2;
    private static final int ACTION_CANCELED = 4;
    private static final int ACTION_OPT_IN_ACCEPTED = 8;
    private static final int ACTION_OPT_IN_DELETED = 16;
    private static final int ACTION_DISABLED = 32;
    private static final int ACTION_RUNNING_BOOT = 64;
    private static final int ACTION_RINGER_CHANGED = 128;

    /**
     * Holds the omitted calendars as a string array of range strings, each built by
     * AfwUtils.toRangeString from a profile id and a calendar id, so entries are compared as whole
     * strings.
     */
    private static final String PREFERENCE_OMITTED_CALENDARS = "preferences_meeting_mode_omitted_v4";
    private static final String PREFERENCE_MEETING_MODE_ENABLED = "preferences_meeting_mode_enabled";
    private static final String PREFERENCE_MEETING_MODE_OPT_IN_NOTIFIED = "meeting_mode_opt_in_notified";
    private static final String PREFERENCE_MEETING_MODE_TYPE = "preferences_meeting_mode_type";
    private static final String PREFERENCE_MEETING_MODE_DURATION = "preferences_meeting_mode_duration";
    /**
     * Epoch milliseconds up to which an instance that is already running is treated as deferred
     * and not muted; -1 or no value means no deferral.
     */
    private static final String PREFERENCE_MEETING_MODE_DISABLE_UNTIL = "preferences_meeting_mode_disable_until";
    /**
     * Ringer mode stored after each ringer change; handleRingerRestored reads it to tell whether
     * the ringer came back from silent. -1 when absent.
     */
    private static final String PREFERENCE_MEETING_MODE_LAST_RINGER_STATE =
            "preferences_meeting_mode_last_ringer_state";
    /**
     * End time of the meeting whose volumes were last muted. A value of 0 means no volumes are
     * saved, which muteStreams and handleRunning both rely on.
     */
    private static final String PREFERENCE_MEETING_MODE_RESTORE_TIMESTAMP =
            "preferences_meeting_mode_restore_timestamp";
    /**
     * Prefix joined with a stream type constant to form one key per stream for the volume saved
     * before muting.
     */
    private static final String PREFERENCE_MEETING_MODE_RESTORE_VOLUME = "preferences_meeting_mode_restore_volume_";
    /**
     * Types "1" and "2" both limit matches to busy instances, and "2" also makes
     * readEventFromCursor check attendees; the default "0" adds neither filter.
     */
    private static final String PREFERENCE_MEETING_MODE_TYPE_OOO = "1";
    private static final String PREFERENCE_MEETING_MODE_TYPE_INVITES = "2";

    public static final long[] vibratePattern = new long[] { 500, 1000, 500 };
    /**
     * One id is shared by the opt-in and meeting notifications, so showing one replaces the other
     * and cancelNotification removes whichever is up.
     */
    public static final int notificationId = "NotificationId".hashCode();
    /**
     * Column order matters because buildEventData reads columns by position: index 3 is BEGIN, 4
     * is END and 5 is TITLE.
     */
    private static final String[] instanceProjection =
            new String[] { CalendarContract.Instances._ID,
                           CalendarContract.Instances.EVENT_ID,
                           CalendarContract.Instances.CALENDAR_ID,
                           CalendarContract.Instances.BEGIN,
                           CalendarContract.Instances.END,
                           CalendarContract.Instances.TITLE, };
    public static final String[] attendeeProjection =
            {
                    Attendees._ID,
                    Attendees.EVENT_ID,
                    Attendees.ATTENDEE_NAME,
                    Attendees.ATTENDEE_EMAIL,
                    Attendees.ATTENDEE_STATUS,
                    Attendees.ATTENDEE_RELATIONSHIP,
                    Attendees.ATTENDEE_IDENTITY,
                    Attendees.ATTENDEE_ID_NAMESPACE };
    public static final String[] calendarProjection =
            { CalendarContract.Calendars._ID,
              CalendarContract.Calendars.ACCOUNT_TYPE,
              CalendarContract.Calendars.ACCOUNT_NAME,
              CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, };
    /**
     * Argument for the SYNC_EVENTS=? filter, so the accounts-changed check lists only calendars
     * whose events are synced.
     */
    public static final String[] syncEventsArgs =
            new String[] { "1" };

    /**
     * the streams that we will try to mute when in meeting mode
     */
    public static final int[] streamTypes =
            new int[] { AudioManager.STREAM_NOTIFICATION,
                        AudioManager.STREAM_RING,
                        AudioManager.STREAM_SYSTEM,
                        };

    /**
     * These fields are refilled from preferences and the intent at the start of every
     * processIntent call; the handlers read them and assume that has already run.
     */
    private boolean meetingModeEnabled;
    private boolean optInNotified;
    private String meetingType;
    private long durationMillis;
    /**
     * Ringer mode taken from the intent's EXTRA_RINGER_MODE when present, otherwise the
     * AudioManager's current mode.
     */
    private int ringerMode;
    private String[] omittedCalendarIds;
    /**
     * Created in onCreate, which runs before any intent is handled, so every scheduling method can
     * use it.
     */
    private AlarmScheduler alarmScheduler;


    /**
     * Reached once the permission request completes; the original intent is read back from the
     * request and processed only here.
     */
    @Override
    public void onComplete(PermissionRequest request) {
        Logger.info(TAG, "Permission granted");
        CalendarApplication.initialize(this);
        processIntent(request.getIntent());
    }

    /**
     * Ends the service without processing the intent.
     */
    @Override
    public void onGranted( final PermissionRequest request,
                                  final RuntimePermission[] permissions ) {
        Logger.info(TAG, "Optional permission denied");
        stopSelf();
    }

    @Override
    public void onDenied( final PermissionRequest request,
                          final RuntimePermission[] permissions ) {
        Logger.info(TAG, "Essential Permission Denied");
        stopSelf();
    }

    /**
     * The name passed to IntentService becomes the name of its worker thread.
     */
    public MeetingModeService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        alarmScheduler = AlarmSchedulerFactory.create(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            Logger.warn(TAG, "onHandleIntent: null");
            return;
        }
        // Returns early without touching the intent when the calendar backend check fails.
        if (!CalendarUtils2.isBbciAvailable(this)) {
            Logger.error(TAG, "bbci missing or wrong version");
            return;
        }

        // Passes the intent, with this service as listener, to the permission helper; processing
        // resumes in onComplete, onGranted or onDenied.
        PermissionUtils.requestImplicitPermissionsWithIntent(getBaseContext(), this, intent, 0, false);
    }

    private void processIntent(Intent intent) {
        // An intent without the receiver marker is replaced by a broadcast to MeetingModeReceiver
        // with action -1, and nothing else happens on this pass.
        if (!intent.hasExtra(EXTRA_TRIGGERED_FROM_RECEIVER)) {
            // not started by the receiver; send the request through it
            Intent launch = new Intent(this, MeetingModeReceiver.class);
            launch.putExtra(EXTRA_ACTION, -1);
            sendBroadcast(launch);
            return;
        }
        // After an account change, drops saved omitted-calendar entries that no longer match any
        // synced calendar; the query runs only when there are entries to check.
        if (intent.hasExtra(EXTRA_ACCOUNTS_CHANGED)) {
            String[] omittedCalendars =
                    CalendarUtils2.getStringArrayPreference(this, PREFERENCE_OMITTED_CALENDARS, new String[0]);
            if (omittedCalendars.length > 0) {
                String sortOrder = AfwUtils.appendCollate(CalendarContract.Calendars.ACCOUNT_NAME);
                try (Cursor cursor =
                             getContentResolver()
                                     .query(
                                             AfwUtils.buildCalendarUri(
                                                     this,
                                                     CalendarContract.Calendars.CONTENT_URI),
                                             calendarProjection,
                                             CalendarContract.Calendars.SYNC_EVENTS + "=?",
                                             syncEventsArgs,
                                             sortOrder)) {
                    // removeOmittedCalendars returns at once on a null cursor, and the
                    // try-with-resources closes a non-null one afterwards.
                    removeOmittedCalendars(cursor, omittedCalendars, this);
                }
            }
        }
        // This copy of the action is used only in the opt-in check below; dispatch uses action2,
        // read from the extras bundle.
        final int action = intent.getIntExtra(EXTRA_ACTION, -1);
        final SharedPreferences settings = Preferences.getSharedPreferences(this);
        meetingModeEnabled = settings.getBoolean(PREFERENCE_MEETING_MODE_ENABLED, false);
        optInNotified = settings.getBoolean(PREFERENCE_MEETING_MODE_OPT_IN_NOTIFIED, false);
        // Since && binds tighter than ||, this reads (enabled and not yet notified) or opt-in
        // deleted. For example, enabled=true and notified=false marks the opt-in done without
        // showing the opt-in notification.
        if (meetingModeEnabled && !optInNotified || action == ACTION_OPT_IN_DELETED) {
            // already enabled & not opted in?  Just mark the opt-in completion.
            final SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(PREFERENCE_MEETING_MODE_OPT_IN_NOTIFIED, true);
            editor.apply();
            optInNotified = true;
        }
        meetingType = settings.getString(PREFERENCE_MEETING_MODE_TYPE, "0");
        // The duration is stored in hours as a string, and a non-numeric value falls back to 2.
        // For example, "3" gives 3 × 3,600,000 = 10,800,000 ms, the longest instance
        // buildSelection will match.
        String durationPreference = settings.getString(PREFERENCE_MEETING_MODE_DURATION, "2");
        long hours;
        try {
            hours = Integer.parseInt(durationPreference);
        } catch (final NumberFormatException e) {
            hours = 2;
        }
        durationMillis = hours * HOUR_IN_MILLIS;
        omittedCalendarIds =
                CalendarUtils2.getStringArrayPreference(this, PREFERENCE_OMITTED_CALENDARS, new String[0]);
        // The extras are non-null here because the intent passed the EXTRA_TRIGGERED_FROM_RECEIVER
        // check above.
        Bundle extras = intent.getExtras();
        ringerMode = extras.getInt(AudioManager.EXTRA_RINGER_MODE, -1);
        if (ringerMode == -1) {
            // no ringer mode in the intent; read the current one
            final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            ringerMode = audioManager.getRingerMode();
            // A saved ringer state that differs from the current mode is cleared. For example,
            // saved SILENT with the ringer now NORMAL is removed, so a later handleRingerRestored
            // does not treat the ringer as just leaving silent.
            final int lastRingerState = getLastRingerState();
            if (lastRingerState != -1 && lastRingerState != ringerMode) {
                clearLastRingerState();
            }
        }
        final int action2 = extras.getInt(EXTRA_ACTION, -1);
        if (meetingModeEnabled || action2 == ACTION_DISABLED
                || !optInNotified && (action2 == ACTION_RUNNING
                                      || action2 == ACTION_START_MEETING
                                      || action2 == ACTION_OPT_IN_ACCEPTED
                                      || action2 == ACTION_OPT_IN_DELETED)) {
            // A SecurityException from a handler turns the feature off in preferences and is
            // rethrown only when the feature was on; otherwise it is logged and swallowed.
            try {
                dispatchAction(intent, action2);
            } catch (SecurityException e) {
                Logger.error(TAG, "interrupted by security exception");
                if (meetingModeEnabled) {
                    disableMeetingMode();
                    throw e;
                }
            }
        }
        // Completes the wakeful intent started by MeetingModeReceiver once processing finishes,
        // including when the gate above skipped dispatch.
        MeetingModeReceiver.completeWakefulIntent(intent);
    }

    /**
     * Builds a set of range strings for the calendars now present, then keeps only the saved
     * entries found in that set. For example, saved [a, b, c] with calendars {a, c} writes back
     * [a, c]; if nothing was dropped, no write happens.
     */
    private void removeOmittedCalendars(
            final Cursor cursor, final String[] omittedCalendars, final Context context) {

        if (cursor == null) {
            return;
        }

        final int calendarIdIndex = cursor.getColumnIndexOrThrow(CalendarContract.Calendars._ID);
        final HashSet<String> calendarIds = new HashSet<>();
        if (cursor.moveToFirst()) {
            do {
                final long profile = AfwUtils.getProfileIdFromCursor(this, cursor);
                final long calendarId = cursor.getLong(calendarIdIndex);
                calendarIds.add(AfwUtils.toRangeString(profile, calendarId));
            } while (cursor.moveToNext());
        }

        final ArrayList<String> rangeStrings = new ArrayList<>();
        for (final String rangeString : omittedCalendars) {
            if (calendarIds.contains(rangeString)) {
                rangeStrings.add(rangeString);
            }
        }
        if (rangeStrings.size() < omittedCalendars.length) {
            final String[] newOmittedCalendars = new String[rangeStrings.size()];
            rangeStrings.toArray(newOmittedCalendars);
            CalendarUtils2.setStringArrayPreference(context, PREFERENCE_OMITTED_CALENDARS, newOmittedCalendars);
        }

    }

    /**
     * Maps each action code to one handler. RUNNING and RUNNING_BOOT share handleRunning, while -1
     * and unknown codes are only logged.
     */
    private void dispatchAction(final Intent intent, final int action) {
        switch (action) {
            case ACTION_RUNNING:
            case ACTION_RUNNING_BOOT:
                Logger.debug(TAG, "Running...");
                handleRunning(action);
                break;
            case ACTION_START_MEETING:
                Logger.debug(TAG, "Start meeting action");
                startMeeting(getEventFromIntent(intent));
                break;
            case ACTION_END_MEETING:
                Logger.debug(TAG, "End meeting action");
                handleEndMeeting();
                break;
            case ACTION_CANCELED:
                cancelMeeting(intent);
                Logger.debug(TAG, "Canceled!");
                break;
            // Tapping the opt-in notification records the opt-in, dismisses the notification and
            // opens the meeting-mode settings screen.
            case ACTION_OPT_IN_ACCEPTED:
                Logger.debug(TAG, "Option accepted");
                markOptInNotified();
                cancelNotification();
                openSettings();
                break;
            case ACTION_OPT_IN_DELETED:
                markOptInNotified();
                Logger.debug(TAG, "Option deleted");
                break;
            case ACTION_DISABLED:
                Logger.debug(TAG, "Meeting mode disabled!");
                handleDisabled();
                break;
            case ACTION_RINGER_CHANGED:
                Logger.debug(TAG, "Ringer mode changed");
                handleRingerChanged();
                break;
            case -1:
            default:
                if (action != -1) {
                    Logger.warn(TAG, "Invalid action: %d", action);
                } else {
                    Logger.debug(TAG, "Invalid action");
                }
                break;
        }
    }

    /**
     * The boot variant first clears any notification still shown. A silent ringer stops everything
     * here, so no search runs and no alarm is set.
     */
    private void handleRunning(final int action) {
        if (action == ACTION_RUNNING_BOOT) {
            cancelNotification();
        }
        if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
            Logger.debug(TAG, "ringer is off");
            return;
        }
        // This search may start muting at once. Any state other than MEETING_IN_PROGRESS goes on
        // to restore saved volumes without a second search, because one was just done.
        final MeetingState state = resolveNextMeeting(false);
        if (state != MeetingState.MEETING_IN_PROGRESS) {
            // Got here?  then no meeting is in progress.  See if we need to
            // unmute, first.
            if (CalendarUtils2.getLongPreference(this, PREFERENCE_MEETING_MODE_RESTORE_TIMESTAMP, 0L) > 0L) {
                // volumes were saved; restore them
                restoreAfterMeeting(true);
            }
            // For a deferred meeting, the search is repeated for instances that begin at or after
            // now, so the shared alarm ends up at that instance's start, or three days ahead when
            // none is found.
            if (state == MeetingState.SCHEDULE_MEETING_DEFERRED) {
                // search again, only for meetings starting from now
                resolveNextMeeting(true);
            }
        }
    }

    /**
     * Invalid events are ignored. With the feature off and the opt-in not yet shown, the opt-in
     * notification appears and only future starts are scheduled. That deferred-only search cannot
     * call back into startMeeting, because its results never begin before now.
     */
    private void startMeeting(final EventData event) {
        if (!isValidEvent(event)) {
            return;
        }
        if (meetingModeEnabled) {
            if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
                Logger.debug(TAG, "Enabled (entering meeting mode)");
                enterMeetingMode(event);
            } else {
                Logger.debug(TAG, "ringer is off");
            }
        } else {
            Logger.debug(TAG, "Start meeting ignored (disabled)");
            if (!optInNotified) {
                showAvailableNotification();
                resolveNextMeeting(true);
            }
        }
    }

    /**
     * Looks for an instance that overlaps the next 20 seconds and begins before now + 20,000 ms,
     * which includes one already running. For example, a meeting starting 10 s after this one ends
     * moves the end alarm to its end and keeps the streams muted; otherwise volumes are restored.
     */
    private void handleEndMeeting() {
        final long now = Calendar.getInstance().getTimeInMillis();
        final EventData nextMeetingEvent = queryEvents(now, now + 20 * 1000, false);
        if (nextMeetingEvent != null
                && nextMeetingEvent.getBegin() < now + 20 * 1000) {
            scheduleMeetingEnd(nextMeetingEvent);
        } else {
            stopMeeting();
        }
    }

    /**
     * Runs only when the preference is already off. stopMeeting's search may set an alarm, so
     * cancelAlarm must follow it to leave nothing scheduled; the deferral and saved ringer state
     * are then cleared.
     */
    private void handleDisabled() {
        if (meetingModeEnabled) {
            Logger.debug(TAG, "unexpected condition!");
        } else {
            stopMeeting();
            cancelAlarm();
            clearDisableUntil();
            // user has turned off the feature. Clear
            // any saved ringer state.
            clearLastRingerState();
        }
    }

    /**
     * Used after a SecurityException: removes the deferral, saved ringer state and restore
     * timestamp and turns the preference off, with apply writing in the background.
     */
    private void disableMeetingMode() {
        final SharedPreferences.Editor settings = Preferences.getSharedPreferences(this).edit();
        settings.remove(PREFERENCE_MEETING_MODE_DISABLE_UNTIL);
        settings.remove(PREFERENCE_MEETING_MODE_LAST_RINGER_STATE);
        settings.remove(PREFERENCE_MEETING_MODE_RESTORE_TIMESTAMP);
        settings.putBoolean(PREFERENCE_MEETING_MODE_ENABLED, false);
        settings.apply();
    }

    /**
     * scheduleAlarm, scheduleMeetingAt and scheduleMeetingEnd all build a request-code-0 broadcast
     * to MeetingModeReceiver. PendingIntent matching ignores extras, so they share one
     * PendingIntent, and this cancels that shared one.
     */
    private void cancelAlarm() {
        final Intent intent = new Intent(this, MeetingModeReceiver.class);
        PendingIntent pIntent =
                PendingIntent.getBroadcast(
                        this,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        alarmScheduler.cancel(pIntent);
    }

    /**
     * <li>ringer is silenced: remove notification, alarm and DISABLE UNTIL time
     * <li>ringer or vibrate RESTORED after silence: disable UNTIL set to now + 1 minute
     */
    private void handleRingerChanged() {
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
                handleRingerSilenced();
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
            case AudioManager.RINGER_MODE_NORMAL:
                handleRingerRestored();
                break;
            default:
                Logger.debug(TAG, "invalid ringer mode!");
                break;
        }
        // The new mode is saved only after handling, because handleRingerRestored must compare
        // against the previous mode.
        saveRingerState(ringerMode);
    }

    /**
     * Going silent drops the notification, the shared alarm and any deferral, so nothing further
     * is scheduled until the ringer changes again.
     */
    private void handleRingerSilenced() {
        Logger.debug(TAG, "ringer silenced");
        cancelNotification();
        cancelAlarm();
        clearDisableUntil();
    }

    private void handleRingerRestored() {
        Logger.debug(TAG, "ringer/vibrate restored");
        // Only a return from silent counts. For example, at 10:00:00 with a meeting that began at
        // 9:30, the deferral becomes 10:01:00, and resolveNextMeeting sets the alarm for then.
        // When it fires, the deferral has passed and the meeting is muted.
        if (getLastRingerState() == AudioManager.RINGER_MODE_SILENT) {
            // restored after being silenced: skip meetings for the next minute
            final Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MINUTE, 1);
            setDisableUntil(calendar.getTimeInMillis());
            // and reset the alarms, as we will now ignore the current event
            resolveNextMeeting(false);
        }
    }

    /**
     * Uses commit, not apply, so the value is written before the next intent is handled.
     */
    private void saveRingerState(int lastRingerState) {
        final SharedPreferences.Editor settings = Preferences.getSharedPreferences(this).edit();
        settings.putInt(PREFERENCE_MEETING_MODE_LAST_RINGER_STATE, lastRingerState);
        settings.commit();
    }

    /**
     * Returns -1 when no ringer state is stored.
     */
    private int getLastRingerState() {
        return CalendarUtils2.getIntPreference(this, PREFERENCE_MEETING_MODE_LAST_RINGER_STATE, -1);
    }

    private void clearLastRingerState() {
        final SharedPreferences.Editor settings = Preferences.getSharedPreferences(this).edit();
        settings.remove(PREFERENCE_MEETING_MODE_LAST_RINGER_STATE);
        settings.commit();
    }

    /**
     * The end alarm is set first, replacing any pending alarm on the shared PendingIntent; then
     * the notification is shown and the streams are muted.
     */
    private void enterMeetingMode(final EventData event) {
        scheduleMeetingEnd(event);
        showMeetingNotification(event);
        muteStreams(event);
    }

    private void stopMeeting() {
        restoreAfterMeeting(false);
    }

    /**
     * skipSearch is true when the caller has just searched; otherwise the next meeting is found
     * before volumes are restored.
     */
    private void restoreAfterMeeting(final boolean skipSearch) {
        cancelNotification();
        if (!skipSearch) {
            resolveNextMeeting(false);
        }
        restoreVolumes();
    }

    /**
     * The deferral is written first; the search that follows only looks at instances beginning
     * from now, so it cannot restart the meeting that was just cancelled.
     */
    private void cancelMeeting(final Intent intent) {
        deferMeeting(intent);
        cancelNotification();
        resolveNextMeeting(true);
        restoreVolumes();
    }

    /**
     * Sets the next disable until time.
     */
    private void deferMeeting(final Intent intent) {
        // The event comes from the cancel action's extras, which showMeetingNotification attached.
        // For example, for a meeting from 10:00 to 11:00, a next instance starting at 10:30 sets
        // the deferral to 10:30; with none, it becomes the end plus 1 ms.
        final EventData meetingEvent = getEventFromIntent(intent);
        if (!isValidEvent(meetingEvent)) {
            Logger.debug(TAG, "invalid event data");
            return;
        }
        final EventData nextMeetingEvent = findUpcomingEvent(true);
        final long disableUntil;
        if (nextMeetingEvent != null && nextMeetingEvent.getBegin() < meetingEvent.getEnd()) {
            disableUntil = nextMeetingEvent.getBegin();
        } else {
            disableUntil = meetingEvent.getEnd() + 1;
        }
        setDisableUntil(disableUntil);
    }

    private void setDisableUntil(final long disableUntil) {
        final SharedPreferences.Editor settings = Preferences.getSharedPreferences(this).edit();
        settings.putLong(PREFERENCE_MEETING_MODE_DISABLE_UNTIL, disableUntil);
        settings.commit();
    }

    private long getDisableUntil() {
        // Returns -1 when absent; resolveNextMeeting treats any value ≤ 0 as no deferral.
        return CalendarUtils2.getLongPreference(this, PREFERENCE_MEETING_MODE_DISABLE_UNTIL, -1L);
    }

    private void clearDisableUntil() {
        final SharedPreferences.Editor settings = Preferences.getSharedPreferences(this).edit();
        settings.remove(PREFERENCE_MEETING_MODE_DISABLE_UNTIL);
        settings.commit();
    }

    private void muteStreams(final EventData event) {
        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // save volumes when nothing is saved yet, or when the saved restore time
        // has passed and is not after this meeting's end
        final long now = Calendar.getInstance().getTimeInMillis();
        // With no saved timestamp, every stream's volume is saved, even 0. Otherwise a stream is
        // saved only if the old restore time has passed, is not after this event's end, and the
        // stream is not already 0. For example, entering an overlapping meeting before the saved
        // end keeps the original volumes rather than the zeros.
        final long restoreTimestamp =
                CalendarUtils2.getLongPreference(this, PREFERENCE_MEETING_MODE_RESTORE_TIMESTAMP, 0L);
        final boolean startup = restoreTimestamp == 0;
        final boolean previousRestoreTime = now > restoreTimestamp;
        final boolean eventEnded = restoreTimestamp <= event.getEnd();
        for (final int stream : streamTypes) {
            final int streamValue = audioManager.getStreamVolume(stream);
            if (startup || previousRestoreTime && eventEnded && streamValue != 0) {
                CalendarUtils2.setIntPreference(this, PREFERENCE_MEETING_MODE_RESTORE_VOLUME + stream, streamValue);
            }
            audioManager.setStreamVolume(stream, 0, AudioManager.FLAG_VIBRATE);
        }
        // The event's end becomes the new restore timestamp, which marks volumes as saved for
        // restoreVolumes and handleRunning.
        CalendarUtils2.setLongPreference(this, PREFERENCE_MEETING_MODE_RESTORE_TIMESTAMP, event.getEnd());
    }

    /**
     * A saved volume above 0 is applied only when the stream is still at 0. For example, saved
     * ring 5 and current 0 gives 5, while a user-raised 3 stays at 3. Every saved key is removed
     * and the timestamp reset to 0.
     */
    private void restoreVolumes() {
        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        for (final int stream : streamTypes) {
            final int streamVolume =
                    CalendarUtils2.getIntPreference(this, PREFERENCE_MEETING_MODE_RESTORE_VOLUME + stream, -1);
            if (streamVolume > 0&& audioManager.getStreamVolume(stream) < 1) {
                audioManager.setStreamVolume(stream, streamVolume, AudioManager.FLAG_VIBRATE);
            }
            CalendarUtils2.removePreference(this, PREFERENCE_MEETING_MODE_RESTORE_VOLUME + stream);
        }
        CalendarUtils2.setLongPreference(this, PREFERENCE_MEETING_MODE_RESTORE_TIMESTAMP, 0L);
    }

    /**
     * Builds a back stack of home, main settings and meeting-mode preferences, then sends it at
     * once so the preferences screen opens on top.
     */
    private void openSettings() {
        final Intent intentHomeActivity = new Intent(this, HomeActivityDeprecated.class);
        final Intent intentPreferencesActivity =
                                new Intent(this, MainSettingsActivity.class);
        final Intent intentMeetingModeActivity =
                                new Intent(this, MeetingModePreferencesActivity.class);
        //Building an intent chain to start the preferences page
        final PendingIntent pendingIntent =
                                TaskStackBuilder.create(this)
                                      .addNextIntent(intentHomeActivity)
                                      .addNextIntent(intentPreferencesActivity)
                                      .addNextIntent(intentMeetingModeActivity)
                                      .getPendingIntent(
                                              0,
                                              PendingIntent.FLAG_UPDATE_CURRENT);

        // Call the created pending intent to open the preferences
        final Intent pIntent = new Intent();
        try {
            pendingIntent.send(this, 0, pIntent);
        } catch (final PendingIntent.CanceledException e) {
            Logger.errorWithException(TAG, e, "Sending pIntent failed");
        }
    }

    /**
     * Opt-in notification: tapping broadcasts OPT_IN_ACCEPTED and dismissing broadcasts
     * OPT_IN_DELETED. The two intents differ only in extras, so the distinct request codes are
     * what keep their pending intents apart.
     */
    protected void showAvailableNotification() {
        final Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notification =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(
                                R.drawable.stat_notify_calendar)
                        .setContentTitle(getString(R.string.meeting_mode_available_notification_title))
                        .setStyle(
                                new NotificationCompat.BigTextStyle()
                                        .bigText(
                                                getString(R.string.meeting_mode_available_notification_big_text)))
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setDefaults(
                                Notification.DEFAULT_VIBRATE)
                        .setColor(getResources().getColor(R.color.join_now_button_color))
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setSound(alarmSound);
        Intent intent = new Intent(this, MeetingModeReceiver.class);
        intent.putExtra(EXTRA_ACTION, ACTION_OPT_IN_ACCEPTED);
        PendingIntent broadcast =
                PendingIntent.getBroadcast(
                        this, ACTION_OPT_IN_ACCEPTED, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setContentIntent(broadcast);
        intent = new Intent(this, MeetingModeReceiver.class);
        intent.putExtra(EXTRA_ACTION, ACTION_OPT_IN_DELETED);
        broadcast =
                PendingIntent.getBroadcast(
                        this, ACTION_OPT_IN_DELETED, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setDeleteIntent(broadcast);
        final NotificationManager notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification.build());
    }

    /**
     * Shown while muted; tapping opens the preferences stack. setOnlyAlertOnce stops a repost
     * under the same id from alerting again.
     */
    private void showMeetingNotification(final EventData event) {
        NotificationCompat.Builder notification =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(
                                R.drawable.ic_notifications_off_black_24dp)
                        .setContentTitle(getString(R.string.meeting_mode_notification_title))
                        .setContentText(getString(R.string.meeting_mode_notification_message))
                        .setStyle(
                                new NotificationCompat.BigTextStyle()
                                        .bigText(getString(R.string.meeting_mode_notification_message)))
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setColor(getResources().getColor(R.color.join_now_button_color))
                        .setDefaults(
                                Notification.DEFAULT_VIBRATE)
                        .setVibrate(vibratePattern)
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setOnlyAlertOnce(true);

        final Intent intentHomeActivity = new Intent(this, HomeActivityDeprecated.class);
        final Intent intentPreferencesActivity =
                new Intent(this, MainSettingsActivity.class);
        final Intent intentMeetingModeActivity =
                new Intent(this, MeetingModePreferencesActivity.class);

        //Building an intent chain to start the preferences page
        final PendingIntent content =
                TaskStackBuilder.create(this)
                        .addNextIntent(intentHomeActivity)
                        .addNextIntent(intentPreferencesActivity)
                        .addNextIntent(intentMeetingModeActivity)
                        .getPendingIntent(
                                0,
                                PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setContentIntent(content);
        // The cancel action carries the event so deferMeeting can work out the deferral. Request
        // code ACTION_CANCELED keeps this pending intent apart from the request-code-0 alarm
        // intent aimed at the same receiver.
        final Intent intent = new Intent(this, MeetingModeReceiver.class);
        intent.putExtra(EXTRA_ACTION, ACTION_CANCELED);
        putEventExtra(intent, event);
        final PendingIntent broadcast =
                PendingIntent.getBroadcast(
                        this, ACTION_CANCELED, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.addAction(
                R.drawable.ic_menu_cancel_holo_light,
                getString(R.string.preferences_meeting_mode_cancel),
                broadcast);
        final NotificationManager notificationManager =
                                    (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification.build());
    }

    private void cancelNotification() {
        final NotificationManager notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * search for the next start - restart - resume meeting event.
     * If an event is found, set the appropriate alarm
     */
    private MeetingState resolveNextMeeting(final boolean deferredOnly) {
        // The deferred case needs a deferral still in the future and an instance that has already
        // begun. Four outcomes follow: nothing found sets a RUNNING alarm three days ahead,
        // deferred sets one at the deferral time, a begun instance starts muting, and a future one
        // schedules its start.
        final Intent intent = new Intent(this, MeetingModeReceiver.class);
        final long now = Calendar.getInstance().getTimeInMillis();
        final long lookAhead = now + DAY_IN_MILLIS * 3;
        final EventData nextMeetingEvent = queryEvents(now, lookAhead, deferredOnly);
        final long disableUntil = getDisableUntil();
        final boolean deferredMeeting =
                disableUntil > 0
                && now < disableUntil
                && nextMeetingEvent != null
                && now > nextMeetingEvent.getBegin();
        final long meetingTime;
        final long searchEnd;
        if (deferredMeeting) {
            searchEnd = meetingTime = disableUntil;
        } else {
            meetingTime = now;
            searchEnd = lookAhead;
        }
        final MeetingState result;
        if (nextMeetingEvent == null) {
            scheduleAlarm(intent, searchEnd);
            result = MeetingState.NO_MEETINGS_FOUND;
        } else if (deferredMeeting) {
            scheduleAlarm(intent, disableUntil);
            result = MeetingState.SCHEDULE_MEETING_DEFERRED;
        } else if (nextMeetingEvent.getBegin() < meetingTime) {
            startMeeting(nextMeetingEvent);
            result = MeetingState.MEETING_IN_PROGRESS;
        } else {
            scheduleMeeting(intent, nextMeetingEvent);
            result = MeetingState.START_MEETING_SCHEDULED;
        }
        return result;
    }

    /**
     * Outcome of resolveNextMeeting; handleRunning uses it to decide whether to restore volumes
     * and whether to search again.
     */
    private static enum MeetingState {
        NO_MEETINGS_FOUND,
        MEETING_IN_PROGRESS,
        START_MEETING_SCHEDULED,
        SCHEDULE_MEETING_DEFERRED;
    }

    /**
     * Writes ACTION_RUNNING into the caller's intent, then sets an RTC_WAKEUP alarm at wall-clock
     * time through the shared request-code-0 PendingIntent, whose extras FLAG_UPDATE_CURRENT
     * replaces.
     */
    private void scheduleAlarm(final Intent intent, final long time) {
        intent.putExtra(EXTRA_ACTION, ACTION_RUNNING);
        PendingIntent pIntent =
                PendingIntent.getBroadcast(
                        this,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        alarmScheduler.set(
                AlarmManager.RTC_WAKEUP,
                time,
                pIntent);
    }

    private void scheduleMeeting(final Intent intent, final EventData event) {
        scheduleMeetingAt(intent, event, event.getBegin());
    }

    /**
     * Attaches ACTION_START_MEETING and the event, so that when the alarm fires startMeeting reads
     * the event back through getEventFromIntent.
     */
    private void scheduleMeetingAt(final Intent intent, final EventData event, final long time) {
        intent.putExtra(EXTRA_ACTION, ACTION_START_MEETING);
        putEventExtra(intent, event);
        final PendingIntent pIntent =
                PendingIntent.getBroadcast(
                        this,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        alarmScheduler.set(
                AlarmManager.RTC_WAKEUP,
                time,
                pIntent);
    }

    /**
     * Carries no event; handleEndMeeting queries again when the alarm fires, to check for an
     * adjoining meeting.
     */
    private void scheduleMeetingEnd(EventData event) {
        final long endTime = event.getEnd();
        final Intent receiverIntent = new Intent(this, MeetingModeReceiver.class);
        receiverIntent.putExtra(EXTRA_ACTION,
                                ACTION_END_MEETING);
        final PendingIntent receiverPIntent =
                PendingIntent.getBroadcast(
                        this,
                        0,
                        receiverIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        alarmScheduler.set(
                AlarmManager.RTC_WAKEUP,
                endTime,
                receiverPIntent);
    }

    /**
     * Written with commit so the flag is on disk before processIntent reads it for the next
     * intent.
     */
    private void markOptInNotified() {
        final SharedPreferences.Editor settings = Preferences.getSharedPreferences(this).edit();
        settings.putBoolean(PREFERENCE_MEETING_MODE_OPT_IN_NOTIFIED, true);
        settings.commit();
    }

    /**
     * Searches the same three-day window as resolveNextMeeting without setting any alarm.
     */
    private EventData findUpcomingEvent(final boolean deferredOnly) {
        final long now = Calendar.getInstance().getTimeInMillis();
        final long lookAhead = now + DAY_IN_MILLIS * 3;
        return queryEvents(now, lookAhead, deferredOnly);
    }

    /**
     * Handle the query and loop through results examining them if necessary for the validity of an
     * invite
     */
    private EventData queryEvents(final long now, final long lookAhead, final boolean deferredOnly) {
        // The begin and end appended to the Instances URI select instances that overlap that
        // range; deferredOnly also requires begin ≥ now.
        String selection = buildSelection(deferredOnly, deferredOnly ? now : 0);
        Uri.Builder meetingUriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(meetingUriBuilder, now);
        ContentUris.appendId(meetingUriBuilder, lookAhead);
        final String sortOrder;
        // Rows come earliest first, with longer instances first among equal starts. LIMIT 1 is
        // appended only when no attendee check and no omitted calendars can skip rows, since then
        // the first row is the answer.
        if (meetingType.equals(PREFERENCE_MEETING_MODE_TYPE_INVITES)
            || omittedCalendarIds != null && omittedCalendarIds.length > 0) {
            //we need to check attendee status to find first valid invite
            sortOrder = "begin ASC, end DESC";
        } else {
            sortOrder = "begin ASC, end DESC LIMIT 1";
        }
        EventData result = null;

        try (Cursor cursor =
                     getContentResolver()
                             .query(
                                     AfwUtils.buildCalendarUri(
                                             this,
                                             meetingUriBuilder.build()),
                                     instanceProjection,
                                     selection,
                                     null /* selection args */,
                                     sortOrder)) {
            if (null != cursor) {
                // Rows are read through FilteredCalendarCursor, built with the omitted calendar
                // ids; moveToNext steps to its first row.
                final Cursor filteredCursor = new FilteredCalendarCursor(this, omittedCalendarIds, cursor);
                if (filteredCursor.moveToNext()) {
                    result = readEventFromCursor(filteredCursor);
                }
            }
        }

        return result;
    }

    /**
     * In invites mode, walks the rows from the current one and queries attendees for each. Rows
     * with no attendees are skipped, a single non-organizer attendee counts, and any larger list
     * counts. For example, an event whose only attendee is the organizer is skipped. Returns null
     * once rows run out.
     */
    private EventData readEventFromCursor(final Cursor cursor) {
        final EventData nextEvent;
        if (meetingType.equals(PREFERENCE_MEETING_MODE_TYPE_INVITES)) {
            Cursor attendees = null;
            do {
                try {
                    final int eventId = cursor.getInt(cursor.getColumnIndex(Instances.EVENT_ID));
                    attendees = queryAttendees(eventId);

                    if ((null == attendees) || !attendees.moveToNext()) {
                        // In a do-while, continue jumps to the moveToNext condition; the finally
                        // block still closes this row's attendee cursor first.
                        continue;
                    }

                    if (attendees.getCount() == 1) {
                        if (attendees.getInt(attendees.getColumnIndex(Attendees.ATTENDEE_RELATIONSHIP))
                                != Attendees.RELATIONSHIP_ORGANIZER) {
                            return buildEventData(cursor);
                        }
                    } else if (attendees.getCount() > 1) {
                        return buildEventData(cursor);
                    }
                } finally {
                    if (attendees != null) {
                        attendees.close();
                    }
                }
            } while (cursor.moveToNext());
            nextEvent = null;
        } else {
            nextEvent = buildEventData(cursor);
        }
        return nextEvent;
    }

    /**
     * Reads columns by their position in instanceProjection; the title at index 5 is only logged,
     * and only begin and end are kept.
     */
    private EventData buildEventData(Cursor cursor) {
        Logger.debug(TAG, "got record: %s", cursor.getString(5));
        EventData nextEvent = new EventData();
        nextEvent.setBegin(cursor.getLong(3));
        nextEvent.setEnd(cursor.getLong(4));
        return nextEvent;
    }

    /**
     * For example, with type "1", deferredOnly and a 2-hour duration, this adds begin>=now,
     * availability equal to AVAILABILITY_BUSY, and end - begin <= 7200000 to the fixed base
     * clause.
     */
    private String buildSelection(boolean deferredOnly, long now) {
        // Selection statement to query database for instances that are in range:
        final StringBuilder selection = new StringBuilder();
        selection.append("allDay=0 AND eventStatus!=2 AND selfAttendeeStatus!=2");
        if (deferredOnly) {
            selection.append(" AND ");
            selection.append(Instances.BEGIN);
            selection.append(">=");
            selection.append(now);
        }
        if (meetingType.equals(PREFERENCE_MEETING_MODE_TYPE_OOO)
                || meetingType.equals(PREFERENCE_MEETING_MODE_TYPE_INVITES)) {
            selection.append(" AND ");
            selection.append(Instances.AVAILABILITY);
            selection.append('=');
            selection.append(Instances.AVAILABILITY_BUSY);
        }
        selection.append(" AND ");
        selection.append(Instances.END);
        selection.append(" - ");
        selection.append(Instances.BEGIN);
        selection.append(" <= ");
        selection.append(durationMillis);
        return selection.toString();
    }

    /**
     * Returns every attendee row for one event, unsorted; readEventFromCursor uses only the count
     * and the first row's relationship.
     */
    private Cursor queryAttendees(final int eventId) {
        return getContentResolver()
                .query(
                        AfwUtils.buildCalendarUri(this, Attendees.CONTENT_URI),
                        attendeeProjection,
                        Attendees.EVENT_ID + "=?",
                        new String[] { String.valueOf(eventId) },
                        null /* sortOrder */);
    }

    /**
     * Rejects null, a zero begin, or an end not after the begin; for example, begin equal to end
     * fails.
     */
    private boolean isValidEvent(final EventData event) {
        return event != null
                && event.getBegin() != 0
                && event.getEnd() > event.getBegin();
    }

    /**
     * Holder for event data.
     */
    public static class EventData implements Parcelable {

        /**
         * Begin and end of the instance in epoch milliseconds, copied from the Instances columns.
         */
        private long begin;
        private long end;

        public EventData() {}

        public long getBegin() {
            return begin;
        }

        public void setBegin(final long begin) {
            this.begin = begin;
        }

        public long getEnd() {
            return end;
        }

        public void setEnd(final long end) {
            this.end = end;
        }

        public int describeContents() {
            return 0;
        }

        /**
         * Writes begin and then end, the same order the Parcel constructor reads them in; changing
         * one order without the other swaps the values.
         */
        public void writeToParcel(final Parcel parcel, final int flags) {
            parcel.writeLong(begin);
            parcel.writeLong(end);
        }

        private EventData(final Parcel parcel) {
            begin = parcel.readLong();
            end = parcel.readLong();
        }

        /**
         * Required for bundle.getParcelable in getEventFromIntent to rebuild an EventData.
         */
        public static final Parcelable.Creator<EventData> CREATOR =
                new Parcelable.Creator<EventData>() {
                    public EventData createFromParcel(final Parcel parcel) {
                        return new EventData(parcel);
                    }

                    public EventData[] newArray(final int size) {
                        return new EventData[size];
                    }
                };
    }

    /**
     * Returns null when the bundle is missing, for example on intents built without putEventExtra.
     */
    public static EventData getEventFromIntent(final Intent intent) {
        EventData result = null;
        final Bundle bundle = intent.getBundleExtra(EXTRA_EVENT_BUNDLE);
        if (bundle != null) {
            result = bundle.getParcelable(EXTRA_EVENT);
        }
        return result;
    }

    /**
     * Wraps the event in its own Bundle under EXTRA_EVENT_BUNDLE, the layout getEventFromIntent
     * expects.
     */
    public static void putEventExtra(final Intent intent, final EventData event) {
        final Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_EVENT, event);
        intent.putExtra(EXTRA_EVENT_BUNDLE, bundle);
    }

    /**
     * Rewrites only the value "-1", to DAY_IN_MILLIS / HOUR_IN_MILLIS = 24 hours; any other value,
     * or a missing one, is left unchanged.
     */
    public static void migrateDurationPreference(final Context context) {
        final SharedPreferences settings = Preferences.getSharedPreferences(context);
        final String value = settings.getString(PREFERENCE_MEETING_MODE_DURATION, null);
        if ("-1".equals(value)) {
            // Replace the old "-1" duration value with 24 hours
            final SharedPreferences.Editor editor = settings.edit();
            editor.putString(
                    PREFERENCE_MEETING_MODE_DURATION, String.valueOf(DAY_IN_MILLIS / HOUR_IN_MILLIS));
            editor.apply();
        }
    }
}
