/*
 * Silences the notification, ring and system audio streams during calendar events that match the
 * user's meeting filters, and restores them afterwards. The static entry points build a unique
 * WorkManager chain named by TAG: a ConciergeWorker runs first, then this worker with an action
 * code. doWork loads preferences and the ringer mode into fields, then dispatches through
 * handleAction. processNextEvent either enters meeting mode at once or sets one alarm, which
 * MeetingModeReceiver turns back into a later action. State that must survive between runs is kept
 * in shared preferences: saved volumes, the restore timestamp, the disable-until deadline, the
 * last ringer state and the opt-in flag.
 */
package com.garrobex.calendar.meetingmode;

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
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Instances;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.garrobex.calendar.HomeActivityDeprecated;
import com.garrobex.calendar.R;
import com.garrobex.calendar.Utils;
import com.garrobex.calendar.alerts.AlarmScheduler;
import com.garrobex.calendar.alerts.CalendarNotification;
import com.garrobex.calendar.ui.settings.MainSettingsActivity;
import com.garrobex.calendar.ui.settings.MeetingModePreferencesActivity;
import com.garrobex.concierge.ConciergeWorker;

import util.IntentFlags;
import util.Logger;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import base.AppLog;
import base.ProviderUtils;

import cursors.FilteredCalendarCursor;

import settings.SharedPrefs;

/**
 * Handles Meeting Mode operations: finds upcoming meetings, sets and cancels
 * the meeting alarms, reacts to ringer mode changes, mutes and restores the
 * stream volumes, shows the meeting mode notifications and resets the
 * preferences.
 *
 * Alarms are delivered to {@link MeetingModeReceiver}, which enqueues the
 * requested action for this worker.
 */
public class MeetingModeWorker extends Worker {

    /**
     * Streams muted by muteForMeeting and restored by restoreVolumes. Each stream's saved volume
     * is stored under a key ending in its stream constant, so changing this list changes which
     * keys get written and removed.
     */
    public static final int[] STREAM_TYPES = {
            AudioManager.STREAM_NOTIFICATION,
            AudioManager.STREAM_RING,
            AudioManager.STREAM_SYSTEM
    };

    /**
     * The meeting notification and the opt-in notification both use this id. Showing one replaces
     * the other, and cancelNotification removes whichever is showing.
     */
    private static final int MEETING_NOTIFICATION_ID = -213725306;

    /**
     * A separate id, so cancelNotification never removes the Do Not Disturb access prompt.
     */
    private static final int DND_NOTIFICATION_ID = -1881654734;

    /**
     * cursorToEvent reads BEGIN, END and TITLE by position (3, 4 and 5). Reordering these columns
     * means updating those indices as well.
     */
    private static final String[] EVENT_PROJECTION = new String[]{
            Instances._ID,         // 0
            Instances.EVENT_ID,    // 1
            Instances.CALENDAR_ID, // 2
            Instances.BEGIN,       // 3 long (ms)
            Instances.END,         // 4 long (ms)
            Instances.TITLE,       // 5 String
    };

    // Attendee projection
    private static final String[] ATTENDEE_PROJECTION = new String[]{
            Attendees._ID,                      // 0 long
            Attendees.EVENT_ID,                 // 1 long
            Attendees.ATTENDEE_NAME,            // 2 String
            Attendees.ATTENDEE_EMAIL,           // 3 String
            Attendees.ATTENDEE_STATUS,          // 4 int
            Attendees.ATTENDEE_RELATIONSHIP,    // 5 int
            Attendees.ATTENDEE_IDENTITY,        // 6 String
            Attendees.ATTENDEE_ID_NAMESPACE     // 7 String
    };

    /**
     * filterOmittedCalendars reads only _ID by name. The cursor is also passed to
     * ProviderUtils.getCalendarType, which may read the other columns.
     */
    private static final String[] CALENDAR_PROJECTION = new String[]{
            Calendars._ID,                           // 0 long
            Calendars.ACCOUNT_TYPE,                  // 1 String
            Calendars.ACCOUNT_NAME,                  // 2 String
            Calendars.CALENDAR_DISPLAY_NAME,         // 3 String
    };

    /**
     * Bound to SYNC_EVENTS=? in pruneOmittedCalendars. Only calendars with event sync turned on
     * count as still existing.
     */
    private static final String[] SYNC_ENABLED_ARGS = { "1" };

    /**
     * Set from preferences by loadPreferences at the start of each doWork. Every handler reads
     * these fields, so none of them may run before it.
     */
    private boolean enabled;
    /**
     * Set to true by loadPreferences as soon as the feature is enabled or the opt-in is declined.
     * While false, doWork still lets check, start, dismiss and decline actions through so that the
     * opt-in notification can be shown.
     */
    private boolean optInNotified;
    /**
     * Preference value compared as a string. "1" and "2" add a busy-availability clause in
     * buildSelection. "2" also requires attendees in readEventData and stops queryEvents from
     * adding LIMIT 1.
     */
    private String meetingType;
    /**
     * Upper limit on event length, equal to the duration preference in hours times 3,600,000. For
     * example, "2" gives 7,200,000 ms.
     */
    private long durationMillis;
    /**
     * Calendar keys that FilteredCalendarCursor excludes. An empty array also lets queryEvents add
     * LIMIT 1.
     */
    private String[] omittedCalendars;
    /**
     * -1 until readRingerMode sets it from the input data or from AudioManager.
     */
    private int ringerMode = -1;

    public MeetingModeWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Runs for ACTION_DISABLED, which doWork lets through even when the enabled preference is
     * false. endMeeting may schedule a new alarm through processNextEvent, so cancelAlarm must
     * come after it to drop that alarm. Clearing the deferral and the ringer state then leaves no
     * stale values for a later enable.
     */
    private void disableMeetingMode() {
        if (enabled) {
            Logger.debug("MeetingModeWorker", "unexpected condition!");
        } else {
            endMeeting();
            cancelAlarm();
            clearDisableUntil();
            clearRingerState();
        }
    }

    /**
     * Runs when the end alarm fires. It looks 20 seconds ahead for a matching instance. If none
     * overlaps that window, the meeting ends; otherwise the end alarm is moved to that instance's
     * end. Example: a meeting ends at 10:00 and the next starts at 10:00. The query at 10:00:00
     * finds the second one, so the volumes stay muted until it ends.
     */
    private void checkEndingMeeting() {
        EventData currentEvent;
        long now = Calendar.getInstance().getTimeInMillis();
        long later = now + 20000L;

        currentEvent = queryEvents(now, later, false);
        if (currentEvent == null || currentEvent.getStartTime() >= later) {
            endMeeting();
        } else {
            // Still in a meeting, so wake up again when it ends
            scheduleEndAlarm(currentEvent);
        }
    }

    /**
     * ringerMode comes from the ringer broadcast copied into the input data, or from the live
     * mode. The state is saved only after the switch, because onRingerRestored compares against
     * the previously saved value.
     */
    private void onRingerModeChanged() {
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
                onRingerSilenced();
                break;
            case AudioManager.RINGER_MODE_NORMAL:
            case AudioManager.RINGER_MODE_VIBRATE:
                onRingerRestored();
                break;
            default:
                Logger.debug("MeetingModeWorker", "invalid ringer mode!");
                break;
        }
        saveRingerState(ringerMode);
    }

    /**
     * Shared by ACTION_CHECK, ACTION_ENABLED and ACTION_PRUNE_OMITTED_CALENDARS. It schedules or
     * starts the next meeting and finishes a meeting whose volumes are still saved.
     */
    private void handleStartOrEnabled(int action) {
        ProcessResult result;

        Logger.debug("MeetingModeWorker", "handleActionStartOrEnabled(%d)", action);

        // On enable, the opt-in notification, which shares the meeting notification id, is no
        // longer needed.
        if (action == ACTION_ENABLED) {
            cancelNotification();
        }

        // The user silenced the ringer, so nothing is scheduled and no saved volumes are restored.
        if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
            Logger.debug("MeetingModeWorker", "ringer is off");
            return;
        }

        // skipCurrent is false, so an instance that has already begun can start meeting mode
        // immediately.
        result = processNextEvent(false);
        //
        // We're not in a meeting, so a restore timestamp means the volumes
        // saved for an earlier meeting still have to be restored.
        //
        if (result != ProcessResult.MEETING_IN_PROGRESS) {
            // muteForMeeting sets this to the event's end, and restoreVolumes resets it to 0. A
            // positive value therefore means volumes are still saved.
            long restoreTimestamp = Utils.getLongPref(
                    getApplicationContext(), "preferences_meeting_mode_restore_timestamp", 0L);

            if (restoreTimestamp > 0) {
                // Passes true because processNextEvent has already run above. Scheduling again
                // would replace the alarm it just set.
                finishMeeting(true);
            }
            // When the running meeting is deferred, this pass skips it (BEGIN >= now) and handles
            // the next instance that starts from now on.
            if (result == ProcessResult.SCHEDULE_MEETING_DEFERRED) {
                processNextEvent(true);
            }
        }
    }

    /**
     * Shown when setting a stream volume throws SecurityException. The action opens the system
     * notification policy access settings, using PendingIntent request code 9.
     */
    private void showDndAccessNotification() {
        NotificationManager notificationManager;

        notificationManager = (NotificationManager)getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            String channelId = CalendarNotification.getChannelId(getApplicationContext());

            CalendarNotification.ensureChannel(getApplicationContext(), notificationManager);

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(getApplicationContext(), channelId)
                            .w(R.drawable.stat_notify_calendar)
                            .n(getApplicationContext().getString(R.string.meeting_mode_dnd_access_title))
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .h(getApplicationContext().getString(R.string.meeting_mode_dnd_access_text)))
                            .B(1)
                            .u(0)
                            .k(getApplicationContext().getColor(com.garrobex.calendar.R.color.Emerald_500));

            Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    getApplicationContext(), 9, intent, IntentFlags.apply(PendingIntent.FLAG_UPDATE_CURRENT));
            builder.addAction(
                    R.drawable.stat_notify_calendar,
                    getApplicationContext().getString(R.string.meeting_mode_dnd_access_button),
                    pendingIntent);
            notificationManager.notify(DND_NOTIFICATION_ID, builder.c());
        }
    }

    /**
     * Called by doWork when a handler throws while the feature is enabled. Setting the enabled
     * flag to false stops later runs from acting, except on disable and opt-in actions. It clears
     * the deferral, ringer state and restore timestamp; the per-stream saved volume keys are not
     * removed here.
     */
    private void resetPreferences() {
        SharedPreferences.Editor editor = SharedPrefs.get(getApplicationContext()).edit();

        editor.remove("preferences_meeting_mode_disable_until");
        editor.remove("preferences_meeting_mode_last_ringer_state");
        editor.remove("preferences_meeting_mode_restore_timestamp");
        editor.putBoolean("preferences_meeting_mode_enabled", false);
        editor.apply();
    }

    /**
     * Skips the calendar query entirely when no calendars are omitted.
     */
    private void pruneOmittedCalendars() {
        String[] omitted;

        omitted = Utils.getStringArrayPref(
                getApplicationContext(), "preferences_meeting_mode_omitted_v4", new String[0]);
        if (omitted.length > 0) {
            String order = ProviderUtils.sortOrder(Calendars.ACCOUNT_NAME);

            // try-with-resources skips close for a null cursor, and filterOmittedCalendars returns
            // early on null. A failed query therefore leaves the stored list unchanged.
            try (Cursor cursor = getApplicationContext().getContentResolver().query(
                ProviderUtils.adjustUri(getApplicationContext(), Calendars.CONTENT_URI),
                CALENDAR_PROJECTION,
                Calendars.SYNC_EVENTS + "=?",
                SYNC_ENABLED_ARGS,
                order)) {
                filterOmittedCalendars(cursor, omitted, getApplicationContext());
            }
        }
    }

    /**
     * Acts only on a change from a saved silent state; with no saved state (-1) or a non-silent
     * one it returns. Example: the user unmutes at 10:15 during a 10:00–11:00 meeting. The
     * deadline becomes 10:16, processNextEvent defers to a check at 10:16, and that check mutes
     * the meeting again, because the deadline is then no longer in the future.
     */
    private void onRingerRestored() {
        Logger.debug("MeetingModeWorker", "ringer/vibrate restored");

        if (readSavedRingerState() != AudioManager.RINGER_MODE_SILENT) {
            return;
        }

        Calendar cal;

        cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, 1);

        saveDisableUntil(cal.getTimeInMillis());
        processNextEvent(false);
    }

    /**
     * The user silenced the device themselves, so the notification, the pending alarm and any
     * deferral are dropped. Volumes are not touched.
     */
    private void onRingerSilenced() {
        Logger.debug("MeetingModeWorker", "ringer silenced");
        cancelNotification();
        cancelAlarm();
        clearDisableUntil();
    }

    /**
     * The event comes either from alarm input data or from processNextEvent for an instance
     * already in progress.
     */
    private void handleStartMeeting(EventData eventData) {
        Logger.debug("MeetingModeWorker", "handleStartMeeting");

        // Input with missing StartTime or EndTime arrives as 0 from eventFromInput and is rejected
        // here.
        if (!isValidEvent(eventData)) {
            return;
        }

        if (enabled) {
            if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
                Logger.debug("MeetingModeWorker", "Enabled (entering meeting mode)");
                enterMeetingMode(eventData);
            } else {
                Logger.debug("MeetingModeWorker", "ringer is off");
            }
        } else {
            Logger.debug("MeetingModeWorker", "Start meeting ignored (disabled)");
            // While the feature is disabled, the first matching meeting shows the opt-in
            // notification. processNextEvent(true) then arms an alarm for the next meeting after
            // this one.
            if (!optInNotified) {
                showAvailableNotification();
                processNextEvent(true);
            }
        }
    }

    /**
     * Rewrites a stored "-1" as "24", so loadPreferences gets 86,400,000 ms instead of a negative
     * limit that END - BEGIN could never meet. An unset value or any other value is left alone.
     */
    public static void fixDurationPreference(Context context) {
        SharedPreferences prefs = SharedPrefs.get(context);
        String duration = prefs.getString("preferences_meeting_mode_duration", null);

        if ("-1".equals(duration)) {
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString("preferences_meeting_mode_duration", "24");
            editor.apply();
        }
    }

    /**
     * Flattens a receiver intent into WorkManager Data. The event Bundle becomes StartTime and
     * EndTime longs, because Data cannot hold a Parcelable. A missing action becomes -1, which
     * handleAction logs as invalid. Other extras, such as AudioManager.EXTRA_RINGER_MODE for
     * readRingerMode, are copied key by key.
     */
    public static Data.Builder toWorkData(Intent intent) {
        Data.Builder builder = new Data.Builder();
        EventData eventData;

        eventData = getEventFromIntent(intent);
        builder.putInt(EXTRA_ACTION, intent.getIntExtra(EXTRA_ACTION, -1));
        if (eventData != null) {
            builder.putLong("StartTime", eventData.getStartTime());
            builder.putLong("EndTime", eventData.getEndTime());
        }

        Bundle extras;

        extras = intent.getExtras();
        if (extras != null) {
            // One reused single-entry map. Clearing it first means each putAll carries one key, so
            // an IllegalArgumentException from an unsupported value type drops only that key.
            Map<String, Object> map = new HashMap<>(1);

            for (String key : extras.keySet()) {
                try {
                    if (!EXTRA_EVENT.equals(key)) {
                        map.clear();
                        map.put(key, extras.get(key));
                        builder.putAll(map);
                    }
                } catch (IllegalArgumentException e) {
                    Logger.warn("MeetingModeWorker",
                            "Ignoring unsupported worker extra: " + e.getMessage());
                }
            }
        }

        return builder;
    }

    /**
     * Posted by enterMeetingMode only after muting succeeds, under the shared meeting notification
     * id.
     */
    private void showMeetingNotification(EventData eventData) {
        NotificationManager nm;

        nm = (NotificationManager)getApplicationContext().getSystemService(
                Context.NOTIFICATION_SERVICE);

        String channelId = CalendarNotification.getChannelId(getApplicationContext());

        CalendarNotification.ensureChannel(getApplicationContext(), nm);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(getApplicationContext(), channelId)
                .w(R.drawable.ic_notifications_off_black_24dp)
                .n(getApplicationContext().getString(R.string.meeting_mode_notification_title))
                .m(getApplicationContext().getString(R.string.meeting_mode_notification_message))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .h(getApplicationContext().getString(R.string.meeting_mode_notification_message)))
                .B(1)
                .k(getApplicationContext().getColor(com.garrobex.calendar.R.color.Emerald_500))
                .u(2)
                .A(CalendarNotification.VIBRATE_PATTERN)
                .t(true)
                .v(false)
                .s(true);

        // Creates an intent that will launch the main settings activity if a user taps
        // on the notification
        Intent notificationIntent = new Intent(getApplicationContext(), HomeActivityDeprecated.class);
        Intent settingsIntent = new Intent(getApplicationContext(), MainSettingsActivity.class);
        Intent prefsIntent = new Intent(getApplicationContext(), MeetingModePreferencesActivity.class);
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(getApplicationContext());
        builder.l(taskStackBuilder.i(notificationIntent).
                i(settingsIntent).
                i(prefsIntent).
                getPendingIntent(0, IntentFlags.apply(PendingIntent.FLAG_UPDATE_CURRENT)));

        //  Creates an intent that will allow the user to end early a meeting from the
        //  notification itself.
        Intent action_intent = createActionIntent(ACTION_CANCEL);
        // The event is attached so that handleCancel can read its times through toWorkData and
        // eventFromInput when the button is pressed.
        putEventExtra(action_intent, eventData);
        // Request code ACTION_CANCEL (3) differs from the alarms' code 0. This keeps the button's
        // PendingIntent separate, so scheduling or cancelling alarms does not touch it.
        PendingIntent cancelIntent = PendingIntent.getBroadcast(getApplicationContext(),
                ACTION_CANCEL,
                action_intent,
                IntentFlags.apply(PendingIntent.FLAG_UPDATE_CURRENT));
        builder.addAction(R.drawable.ic_menu_cancel_holo_light,
                getApplicationContext().getString(R.string.preferences_meeting_mode_cancel),
                cancelIntent);

        Notification notification = builder.c();

        nm.notify(MEETING_NOTIFICATION_ID, notification);
    }

    /**
     * The core scheduler. It queries matching instances from now to three days ahead (259,200,000
     * ms) and takes the earliest. No instance means a recheck at the horizon. A started instance
     * before an active disable-until deadline means a recheck at the deadline. A started instance
     * otherwise enters meeting mode now. A future one gets a start alarm. Example: at 9:00, a
     * 9:30–10:00 meeting returns START_MEETING_SCHEDULED with an alarm at 9:30.
     */
    private ProcessResult processNextEvent(boolean skipCurrent) {
        Logger.debug("MeetingModeWorker", "processNextEvent");

        long now = Calendar.getInstance().getTimeInMillis();
        // Three days ahead
        long scheduleDeadline = now + 259200000L;
        EventData currentEvent;
        boolean wantDeferred;
        long disableDeadline;

        // With skipCurrent, buildSelection adds BEGIN >= now, so instances already under way are
        // ignored.
        currentEvent = queryEvents(now, scheduleDeadline, skipCurrent);
        if (currentEvent != null) {
            LocalDateTime currentStartDate = Instant.ofEpochMilli(currentEvent.getStartTime()).
                    atZone(ZoneId.systemDefault()).toLocalDateTime();
            LocalDateTime currentEndDate = Instant.ofEpochMilli(currentEvent.getEndTime()).
                    atZone(ZoneId.systemDefault()).toLocalDateTime();
            Logger.debug("MeetingModeWorker",
                    "StartTime: " + currentStartDate.toString() + ", EndTime: " + currentEndDate.toString());
        }

        disableDeadline = readDisableUntil();
        // readDisableUntil returns -1 when unset, which the > 0 test excludes. Deferral applies
        // only to an event that has already begun, so an upcoming event is still scheduled
        // normally.
        wantDeferred = (disableDeadline > 0 && now < disableDeadline) && (currentEvent != null && now > currentEvent.getStartTime());
        if (wantDeferred) {
            now = disableDeadline;
        }

        if (currentEvent == null) {
            scheduleNextCheck(scheduleDeadline);
            return ProcessResult.NO_MEETINGS_FOUND;
        }

        if (wantDeferred) {
            scheduleNextCheck(disableDeadline);
            return ProcessResult.SCHEDULE_MEETING_DEFERRED;
        }

        if (currentEvent.getStartTime() < now) {
            handleStartMeeting(currentEvent);
            return ProcessResult.MEETING_IN_PROGRESS;
        }

        scheduleStartAlarm(currentEvent);
        return ProcessResult.START_MEETING_SCHEDULED;
    }

    /**
     * Builds the set of keys for existing sync-enabled calendars using
     * ProviderUtils.calendarKey(type, id). It then keeps, in stored order, only the omitted keys
     * still in that set. The preference is rewritten only when at least one key was dropped.
     * Example: stored {a, b}, with only a existing, is written back as {a}.
     */
    private void filterOmittedCalendars(
            Cursor cursor, String[] previouslyOmitted, Context context) {
        int idx;

        if (cursor == null) {
            return;
        }

        idx = cursor.getColumnIndexOrThrow(Calendars._ID);
        HashSet<String> calendars = new HashSet<>();
        if (cursor.moveToFirst()) {
            Cursor c;

            c = cursor;
            do {
                String type = ProviderUtils.getCalendarType(getApplicationContext(), c);

                calendars.add(ProviderUtils.calendarKey(type, cursor.getLong(idx)));
            } while (cursor.moveToNext());
        }
        ArrayList<String> retained = new ArrayList<>();
        for (String previouslySelected : previouslyOmitted) {
            if (calendars.contains(previouslySelected)) {
                retained.add(previouslySelected);
            }
        }

        if (retained.size() < previouslyOmitted.length) {
            String[] result = new String[retained.size()];

            retained.toArray(result);
            Utils.putStringArrayPref(context, "preferences_meeting_mode_omitted_v4", result);
        }
    }

    /**
     * Reads the per-run settings. forceOptedIn is true for ACTION_DECLINE_OPT_IN, so declining
     * marks the opt-in as notified. An enabled user is marked too, so the opt-in notification is
     * not shown to someone who already turned the feature on.
     */
    private void loadPreferences(boolean forceOptedIn) {
        SharedPreferences prefs = SharedPrefs.get(getApplicationContext());

        enabled = prefs.getBoolean("preferences_meeting_mode_enabled", false);
        optInNotified = prefs.getBoolean("meeting_mode_opt_in_notified", false);
        if ((enabled && !optInNotified) || forceOptedIn) {
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean("meeting_mode_opt_in_notified", true);
            editor.apply();
            optInNotified = true;
        }

        meetingType = prefs.getString("preferences_meeting_mode_type", "0");
        String duration = prefs.getString("preferences_meeting_mode_duration", "2");
        int hours;

        // An unparseable duration falls back to 2 hours. The long constant makes the product long,
        // so large hour counts do not overflow int.
        try {
            hours = Integer.parseInt(duration);
        } catch (NumberFormatException e) {
            hours = 2;
        }
        durationMillis = hours * 3600000L;

        omittedCalendars = Utils.getStringArrayPref(
                getApplicationContext(), "preferences_meeting_mode_omitted_v4", new String[0]);
    }

    /**
     * For each stream, a saved volume (-1 if none) is put back only if it is positive and the
     * stream is still at 0. This keeps a level the user chose mid-meeting. The key is removed
     * either way. Resetting the timestamp to 0 makes the next muteForMeeting save fresh volumes.
     * If a call throws SecurityException, the prompt is shown; keys removed before the throw stay
     * removed, and the timestamp is not reset.
     */
    private void restoreVolumes() {
        AudioManager manager;

        manager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        try {
            for (int streamType : STREAM_TYPES) {
                int volume;
                String saveKey;

                saveKey = "preferences_meeting_mode_restore_volume_" + streamType;
                volume = Utils.getIntPref(getApplicationContext(), saveKey, -1);
                if (volume > 0) {
                    if (manager.getStreamVolume(streamType) < 1) {
                        // Only restore a saved volume while the stream is still muted
                        manager.setStreamVolume(streamType, volume, AudioManager.FLAG_VIBRATE);
                    }
                }
                Utils.removePref(getApplicationContext(), saveKey);
            }
            Utils.putLongPref(getApplicationContext(),
                    "preferences_meeting_mode_restore_timestamp",
                    0L);
        } catch (SecurityException e) {
            showDndAccessNotification();
        }
    }

    /**
     * No event is attached, so checkEndingMeeting queries again when the alarm fires. The intent
     * differs from the other alarms only in its extras. With request code 0 it resolves to the
     * same PendingIntent, whose extras FLAG_UPDATE_CURRENT overwrites, so this alarm takes over
     * the other alarm intents.
     */
    private void scheduleEndAlarm(EventData eventData) {
        long when;

        when = eventData.getEndTime();

        Intent intent = createActionIntent(ACTION_END_MEETING);
        PendingIntent operation = PendingIntent.getBroadcast(getApplicationContext(), 0, intent,
                IntentFlags.apply(PendingIntent.FLAG_UPDATE_CURRENT));
        AlarmScheduler alarmManager = AlarmScheduler
                .getInstance(getApplicationContext());
        alarmManager.setAlarm(0, when, operation);
    }

    private void scheduleStartAlarm(EventData eventData) {
        long when;

        when = eventData.getStartTime();
        scheduleMeetingAlarm(eventData, when);
    }

    /**
     * The event is attached so that toWorkData can turn it into StartTime and EndTime for
     * handleStartMeeting. Request code 0 makes this the same PendingIntent as the check and end
     * alarms.
     */
    private void scheduleMeetingAlarm(EventData eventData, long when) {
        Intent intent;

        intent = createActionIntent(ACTION_START_MEETING);
        intent.setAction(ACTION_MEETING_EVENT);
        putEventExtra(intent, eventData);
        PendingIntent operation = PendingIntent.getBroadcast(
                getApplicationContext(),
                0,
                intent,
                IntentFlags.apply(PendingIntent.FLAG_UPDATE_CURRENT));
        AlarmScheduler alarmManager = AlarmScheduler
                .getInstance(getApplicationContext());
        alarmManager.setAlarm(0, when, operation);
    }

    /**
     * When it fires, ACTION_CHECK leads back through handleStartOrEnabled into processNextEvent.
     */
    private void scheduleNextCheck(long when) {
        Intent intent = createActionIntent(ACTION_CHECK);
        PendingIntent operation = PendingIntent.getBroadcast(getApplicationContext(), 0, intent,
                IntentFlags.apply(PendingIntent.FLAG_UPDATE_CURRENT));
        AlarmScheduler alarmManager = AlarmScheduler
                .getInstance(getApplicationContext());
        alarmManager.setAlarm(0, when, operation);
    }

    /**
     * processNextEvent defers any instance that began before this time until it passes.
     */
    private void saveDisableUntil(long disableUntil) {
        SharedPreferences.Editor editor = SharedPrefs.get(getApplicationContext()).edit();

        editor.putLong("preferences_meeting_mode_disable_until", disableUntil);
        editor.apply();
    }

    /**
     * Used on cancel. Meeting mode is suppressed until the cancelled event ends, or until the next
     * instance starts if that comes earlier. Example: cancelling 10:00–11:00 while a 10:30 meeting
     * exists gives 10:30. With no overlap the deadline is 11:00 plus 1 ms. Invalid input writes
     * nothing.
     */
    private void saveDisableUntilFromInput(Data data) {
        EventData eventData;

        eventData = eventFromInput(data);
        if (!isValidEvent(eventData)) {
            Logger.debug("MeetingModeWorker", "invalid event data");
        } else {
            EventData upcomingData;
            long disableUntil;

            upcomingData = findUpcomingEvent();
            if (upcomingData != null && upcomingData.getStartTime() < eventData.getEndTime()) {
                disableUntil = upcomingData.getStartTime();
            } else {
                disableUntil = eventData.getEndTime() + 1;
            }
            saveDisableUntil(disableUntil);
        }
    }

    /**
     * Nests the Parcelable inside a Bundle under "EVENT", stored as EXTRA_EVENT.
     * getEventFromIntent reads the same two keys, and toWorkData skips EXTRA_EVENT when copying
     * extras.
     */
    public static void putEventExtra(Intent intent, EventData eventData) {
        Bundle eventExtra = new Bundle();

        eventExtra.putParcelable("EVENT", eventData);
        intent.putExtra(EXTRA_EVENT, eventExtra);
    }

    /**
     * Read back by onRingerRestored to detect a change from silent, and by readRingerMode to drop
     * a stale value.
     */
    private void saveRingerState(int ringerMode) {
        SharedPreferences.Editor editor = SharedPrefs.get(getApplicationContext()).edit();
        editor.putInt("preferences_meeting_mode_last_ringer_state", ringerMode);
        editor.apply();
    }

    /**
     * APPEND queues this behind any work already in the chain named TAG, so actions run in order.
     * A ConciergeWorker request comes first each time.
     */
    public static void cancelMeetingMode(Context context) {
        Data inputData;
        OneTimeWorkRequest setup;
        OneTimeWorkRequest work;

        Logger.debug("MeetingModeWorker", "cancel");
        inputData = new Data.Builder()
                .putInt(EXTRA_ACTION, ACTION_CANCEL)
                .build();
        setup = new OneTimeWorkRequest.Builder(ConciergeWorker.class).build();
        work = new OneTimeWorkRequest.Builder(MeetingModeWorker.class)
                .setInputData(inputData)
                .build();
        WorkManager.getInstance(context).
                beginUniqueWork(TAG, ExistingWorkPolicy.APPEND, setup).
                then(work).
                a();
    }

    private void markOptInNotified() {
        SharedPreferences.Editor editor = SharedPrefs.get(getApplicationContext()).edit();
        editor.putBoolean("meeting_mode_opt_in_notified", true);
        editor.apply();
    }

    /**
     * Saves volumes when none are saved (timestamp 0). Once an earlier save's time has passed,
     * only non-zero volumes are saved again, so a stream still muted at 0 keeps its earlier saved
     * value. If the existing timestamp is later than this event's end, nothing is re-saved. Then
     * every stream is set to 0 and the timestamp becomes this event's end. Returns false if
     * SecurityException is thrown, after some volumes may already be saved.
     */
    private boolean muteForMeeting(EventData eventData) {
        AudioManager audioManager;
        long now = Calendar.getInstance().getTimeInMillis();
        long restore;
        boolean changeVolume;
        boolean warnAgain;

        audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        restore = Utils.getLongPref(getApplicationContext(), "preferences_meeting_mode_restore_timestamp", 0L);
        changeVolume = restore == 0;
        warnAgain = now > restore;
        if (restore > eventData.getEndTime()) {
            // Volumes are already saved until after this event ends
            warnAgain = false;
        }
        try {
            for (int streamType : STREAM_TYPES) {
                int volume;

                volume = audioManager.getStreamVolume(streamType);
                if (changeVolume || (warnAgain && volume != 0)) {
                    String saveKey = "preferences_meeting_mode_restore_volume_" + streamType;

                    Utils.putIntPref(getApplicationContext(), saveKey, volume);
                }
            }
            for (int streamType : STREAM_TYPES) {
                audioManager.setStreamVolume(streamType, 0, AudioManager.FLAG_VIBRATE);
            }

            Utils.putLongPref(getApplicationContext(),
                    "preferences_meeting_mode_restore_timestamp",
                    eventData.getEndTime());
            return true;
        } catch (SecurityException e) {
            showDndAccessNotification();
            return false;
        }
    }

    /**
     * The deadline must be written before processNextEvent(true), which schedules the next meeting
     * after the cancelled one. Volumes are restored last, once the notification is gone.
     */
    private void handleCancel(Data data) {
        saveDisableUntilFromInput(data);
        cancelNotification();
        processNextEvent(true);
        restoreVolumes();
    }

    /**
     * Enqueues ACTION_CHECK on the same unique chain as other actions, so it runs after any queued
     * work.
     */
    public static void startMeetingMode(Context context) {
        Logger.debug("MeetingModeWorker", "start");
        OneTimeWorkRequest setup = new OneTimeWorkRequest.Builder(ConciergeWorker.class).build();
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MeetingModeWorker.class)
                .setInputData(new Data.Builder()
                        .putInt(EXTRA_ACTION, ACTION_CHECK)
                        .build())
                .build();
        WorkManager.getInstance(context).
                beginUniqueWork(TAG, ExistingWorkPolicy.APPEND, setup).
                then(work).
                a();
    }

    /**
     * Removes both the meeting and the opt-in notification, because they share one id. The DND
     * prompt is left in place.
     */
    private void cancelNotification() {
        NotificationManager nm = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        nm.cancel(MEETING_NOTIFICATION_ID);
    }

    /**
     * Waits 5 seconds when the first-launch preference is true (the default when unset), otherwise
     * 30 seconds. It primes only when the feature is enabled or the opt-in has not been shown yet.
     * Handler() binds to the calling thread's Looper, so this must be called on a thread that has
     * one, such as the main thread.
     */
    public static void primeMeetingMode(Context context) {
        int delay = Utils.getBooleanPref(context, "is_launch_first_time", true)
                ? 5000
                : 30000;

        SharedPreferences prefs = SharedPrefs.get(context);
        boolean enabled = prefs.getBoolean("preferences_meeting_mode_enabled", false);
        boolean optInNotified = prefs.getBoolean("meeting_mode_opt_in_notified", false);

        if (enabled || !optInNotified) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppLog.info("MeetingModeWorker", "priming MeetingMode");
                    startMeetingMode(context);
                }
            }, delay);
        }
    }

    /**
     * Intent matching for PendingIntent ignores extras. This intent, with request code 0,
     * therefore names the same PendingIntent as the start, end and check alarms, and cancelling it
     * drops whichever of them is pending.
     */
    private void cancelAlarm() {
        Intent intent = createActionIntent(ACTION_CANCEL);
        PendingIntent operation = PendingIntent.getBroadcast(getApplicationContext(), 0, intent,
                IntentFlags.apply(PendingIntent.FLAG_UPDATE_CURRENT));
        AlarmScheduler alarmManager = AlarmScheduler
                .getInstance(getApplicationContext());
        alarmManager.cancel(operation);
    }

    /**
     * Requires a non-zero start and a positive length. For example, start 1,000 with end 1,000 is
     * rejected.
     */
    private boolean isValidEvent(EventData eventData) {
        return eventData != null && eventData.getStartTime() != 0 &&
                (eventData.getEndTime() > eventData.getStartTime());
    }

    /**
     * The mode is taken from the broadcast extra copied in by toWorkData. Without it, the live
     * mode is used and a saved state that disagrees is cleared. Example: saved silent but
     * currently normal clears the saved value, so a later onRingerRestored does not treat this as
     * a change from silent.
     */
    private void readRingerMode(Data data) {
        ringerMode = data.getInt(AudioManager.EXTRA_RINGER_MODE, -1);
        if (ringerMode == -1) {
            AudioManager audioManager =
                    (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

            ringerMode = audioManager.getRingerMode();
            int savedRingerMode = readSavedRingerState();
            if (savedRingerMode != -1 && savedRingerMode != ringerMode) {
                // The saved state no longer matches the current ringer mode
                clearRingerState();
            }
        }
    }

    private void clearDisableUntil() {
        SharedPreferences.Editor editor = SharedPrefs.get(getApplicationContext()).edit();

        editor.remove("preferences_meeting_mode_disable_until");
        editor.apply();
    }

    private void clearRingerState() {
        SharedPreferences.Editor editor = SharedPrefs.get(getApplicationContext()).edit();

        editor.remove("preferences_meeting_mode_last_ringer_state");
        editor.apply();
    }

    /**
     * Converts a receiver intent with toWorkData and queues it on the shared chain, behind a
     * ConciergeWorker request.
     */
    public static void enqueueAction(Context context, Intent intent) {
        Logger.debug("MeetingModeWorker", "doAction");

        Data.Builder actionBuilder = toWorkData(intent);
        OneTimeWorkRequest setup;
        OneTimeWorkRequest work;

        setup = new OneTimeWorkRequest.Builder(ConciergeWorker.class).build();
        work = new OneTimeWorkRequest.Builder(MeetingModeWorker.class)
                .setInputData(actionBuilder.build())
                .build();
        WorkManager.getInstance(context).
                beginUniqueWork(TAG, ExistingWorkPolicy.APPEND, setup).
                then(work).
                a();
    }

    /**
     * The end alarm is set before muting, so checkEndingMeeting still runs even if muting fails.
     * The notification appears only after a successful mute.
     */
    private void enterMeetingMode(EventData eventData) {
        scheduleEndAlarm(eventData);
        if (muteForMeeting(eventData)) {
            showMeetingNotification(eventData);
        }
    }

    private void endMeeting() {
        finishMeeting(false);
    }

    /**
     * Pass skipSchedule when the caller has already run processNextEvent. Otherwise the next
     * meeting is scheduled here, before volumes are restored.
     */
    private void finishMeeting(boolean skipSchedule) {
        cancelNotification();
        if (!skipSchedule) {
            processNextEvent(false);
        }
        restoreVolumes();
    }

    /**
     * For type "2", walks the cursor from its current row. It returns the first instance whose
     * event has two or more attendees, or exactly one attendee who is not the organizer. continue
     * inside the do-while jumps to moveToNext, so rows with no attendees are skipped. It returns
     * null when none qualify. The finally block closes each attendee cursor, even on return.
     */
    private EventData readEventData(Cursor cursor) {
        Cursor attendees;
        boolean ignoreDeclined = meetingType.equals("2");

        if (ignoreDeclined) {
            // Take the first event with several attendees, or with a single
            // attendee who is not the organizer
            do {
                attendees = null;
                try {
                    attendees = queryAttendees(cursor.getInt(cursor.getColumnIndex(Instances.EVENT_ID)));
                    if (attendees == null || !attendees.moveToNext()) {
                        continue;
                    }

                    if (attendees.getCount() == 1) {
                        int relationship = attendees.getInt(attendees.getColumnIndex(Attendees.ATTENDEE_RELATIONSHIP));

                        if (relationship != Attendees.RELATIONSHIP_ORGANIZER) {
                            return cursorToEvent(cursor);
                        }
                    } else if (attendees.getCount() > 1) {
                        return cursorToEvent(cursor);
                    }
                } finally {
                    if (attendees != null) {
                        attendees.close();
                    }
                }
            } while (cursor.moveToNext());
            return null;
        }

        return cursorToEvent(cursor);
    }

    /**
     * The event id is bound as a selection argument, and rows come back in provider order.
     */
    private Cursor queryAttendees(int eventId) {
        String selection = Attendees.EVENT_ID + "=?";
        String[] selectionArgs = { String.valueOf(eventId) };

        return getApplicationContext().getContentResolver().query(
                ProviderUtils.adjustUri(getApplicationContext(), Attendees.CONTENT_URI),
                ATTENDEE_PROJECTION,
                selection,
                selectionArgs,
                null);
    }

    /**
     * -1 means no deferral, which processNextEvent's > 0 test treats as unset.
     */
    private long readDisableUntil() {
        return Utils.getLongPref(getApplicationContext(), "preferences_meeting_mode_disable_until", -1L);
    }

    /**
     * Returns null when the intent carries no EXTRA_EVENT bundle. toWorkData then writes no
     * StartTime or EndTime.
     */
    public static EventData getEventFromIntent(Intent intent) {
        Bundle extras = intent.getBundleExtra(EXTRA_EVENT);

        return extras != null ? (EventData)extras.getParcelable("EVENT") : null;
    }

    /**
     * Missing keys give 0. isValidEvent then rejects the event, because a zero start is not
     * allowed.
     */
    public static EventData eventFromInput(Data data) {
        EventData eventData = new EventData();

        eventData.setStartTime(data.getLong("StartTime", 0L));
        eventData.setEndTime(data.getLong("EndTime", 0L));
        return eventData;
    }

    /**
     * Reads BEGIN and END by position, matching EVENT_PROJECTION; the title is read only for the
     * log. Instance and calendar ids are dropped, so events are identified only by their times.
     */
    private EventData cursorToEvent(Cursor cursor) {
        Logger.debug("MeetingModeWorker", "got record: %s", cursor.getString(5));
        EventData eventData = new EventData();

        eventData.setStartTime(cursor.getLong(3));
        eventData.setEndTime(cursor.getLong(4));
        return eventData;
    }

    /**
     * -1 when no ringer state has been saved.
     */
    private int readSavedRingerState() {
        return Utils.getIntPref(
                getApplicationContext(), "preferences_meeting_mode_last_ringer_state", -1);
    }

    /**
     * An explicit broadcast to MeetingModeReceiver. Every alarm and button intent shares this
     * component and action, so the request code and extras are the only differences between them.
     */
    private Intent createActionIntent(int action) {
        Intent inputData = new Intent(getApplicationContext(), MeetingModeReceiver.class);
        inputData.putExtra(MeetingModeWorker.EXTRA_ACTION, action);
        inputData.setAction(MeetingModeWorker.ACTION_MEETING_EVENT);
        return inputData;
    }

    /**
     * Carries only start and end times in milliseconds, between alarms, intents and worker input.
     * writeToParcel and the Parcel constructor must use the same field order.
     */
    public static class EventData implements Parcelable {

        private long startTime;
        private long endTime;

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public void setStartTime(long ms_start) {
            this.startTime = ms_start;
        }

        public void setEndTime(long ms_end) {
            this.endTime = ms_end;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(startTime);
            dest.writeLong(endTime);
        }

        /**
         * Required by Parcelable so that getEventFromIntent can rebuild the event from the nested
         * Bundle.
         */
        public static final Parcelable.Creator<EventData> CREATOR
                = new Parcelable.Creator<EventData>() {
            public EventData createFromParcel(Parcel in) {
                return new EventData(in);
            }

            public EventData[] newArray(int size) {
                return new EventData[size];
            }
        };

        /**
         * Reads fields in the same order writeToParcel writes them.
         */
        private EventData(Parcel in) {
            startTime = in.readLong();
            endTime = in.readLong();
        }

        public EventData() {
            // default constructor
        }
    }

    /**
     * Builds the opt-in notification's content intent. It uses the same three activities as the
     * meeting notification, but the preferences intent also carries ACTION_UPDATE_DISMISS_INTENT
     * under EXTRA_ACTION.
     */
    private PendingIntent buildContentIntent() {
        // Creates an intent that will launch the main settings activity if a user taps
        // on the notification
        Intent notificationIntent = new Intent(getApplicationContext(), HomeActivityDeprecated.class);
        Intent settingsIntent = new Intent(getApplicationContext(), MainSettingsActivity.class);
        Intent prefsIntent = new Intent(getApplicationContext(), MeetingModePreferencesActivity.class);
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(getApplicationContext());

        prefsIntent.putExtra(MeetingModeWorker.EXTRA_ACTION, MeetingModeWorker.ACTION_UPDATE_DISMISS_INTENT);

        return taskStackBuilder.
                i(notificationIntent).
                i(settingsIntent).
                i(prefsIntent).
                getPendingIntent(0, IntentFlags.apply(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * One key used both in intent extras and in worker Data. toWorkData copies it across.
     */
    public static final String EXTRA_ACTION = "ACTION";

    /**
     * Key of the nested event Bundle. toWorkData leaves it out of the Data copy.
     */
    public static final String EXTRA_EVENT = "_EVENT";

    public static final String ACTION_MEETING_EVENT =
            "com.garrobex.intent.action.MEETING_EVENT";

    /**
     * Also the default when input data has no action.
     */
    public static final int ACTION_CHECK = 0;

    private static final int ACTION_START_MEETING = 1;

    private static final int ACTION_END_MEETING = 2;

    /**
     * Also used as the cancel button's PendingIntent request code.
     */
    private static final int ACTION_CANCEL = 3;

    /**
     * handleAction marks the opt-in as notified and removes the notification for this code.
     */
    public static final int ACTION_UPDATE_DISMISS_INTENT = 4;

    /**
     * Also used as the request code of the opt-in notification's decline PendingIntent.
     */
    public static final int ACTION_DECLINE_OPT_IN = 5;

    public static final int ACTION_DISABLED = 6;

    public static final int ACTION_ENABLED = 7;

    public static final int ACTION_RINGER_MODE_CHANGED = 8;

    private static final int ACTION_IGNORE = 9;

    /**
     * Triggers pruneOmittedCalendars before preferences load, then follows the ACTION_CHECK path
     * if doWork lets it through.
     */
    public static final int ACTION_PRUNE_OMITTED_CALENDARS = 10;

    /**
     * Used both as the log tag and as the unique work name that serializes every queued action.
     */
    private static final String TAG = "MeetingModeWorker";

    @Override
    public @NonNull ListenableWorker.Result doWork() {

        Logger.debug(TAG, "doWork");

        // When Utils.isBbciAvailable reports false, nothing is read or changed.
        if (!Utils.isBbciAvailable(getApplicationContext())) {
            Logger.error(TAG, "bbci missing or wrong version");
            return ListenableWorker.Result.c();
        }

        Data inputData = getInputData();
        // An explicit -1 from toWorkData survives here and reaches the -1 case in handleAction.
        int action = inputData.getInt(EXTRA_ACTION, ACTION_CHECK);

        Logger.debug(TAG, "doWork action = %d", action);
        Logger.debug(TAG, "doWork enabled = %B", enabled);

        // Runs before loadPreferences, so the omittedCalendars field already holds the pruned
        // list.
        if (action == ACTION_PRUNE_OMITTED_CALENDARS) {
            pruneOmittedCalendars();
        }
        // Declining the opt-in also marks it as notified
        loadPreferences(action == ACTION_DECLINE_OPT_IN);
        // Must run before any handler, since they branch on ringerMode. It may also clear a stale
        // saved ringer state.
        readRingerMode(inputData);

        // While disabled, a cancel only removes the notification and
        // restores the saved volumes.
        if (!enabled && action == ACTION_CANCEL) {
            Logger.debug(TAG, "EXTRA_ACTION_CANCEL");

            cancelNotification();
            restoreVolumes();
            return ListenableWorker.Result.c();
        }

        //
        // Process the action if:
        //   * we're enabled, OR
        //   * meeting mode has just been disabled, OR
        //   * the opt-in hasn't been notified yet and the action is ACTION_CHECK,
        //     ACTION_START_MEETING, ACTION_UPDATE_DISMISS_INTENT or ACTION_DECLINE_OPT_IN.
        //
        if (enabled ||
                action == ACTION_DISABLED ||
                (!optInNotified &&
                        ((action == ACTION_CHECK) ||
                                (action == ACTION_START_MEETING) ||
                                (action == ACTION_UPDATE_DISMISS_INTENT) ||
                                (action == ACTION_DECLINE_OPT_IN)))) {
            // Any Throwable from a handler is caught and logged. When the feature is enabled, its
            // preferences are reset so later runs stop acting on a broken state.
            try {
                handleAction(inputData, action);
            } catch (Throwable e) {
                Logger.error(TAG, "Encountered an error:", e);

                if (enabled) {
                    // Reset the meeting mode preferences
                    resetPreferences();
                }
            }
        }

        return ListenableWorker.Result.c();
    }

    /**
     * Returned by processNextEvent. handleStartOrEnabled uses it to decide whether to restore
     * saved volumes and whether to look past a deferred meeting.
     */
    private enum ProcessResult {
        NO_MEETINGS_FOUND,
        MEETING_IN_PROGRESS,
        START_MEETING_SCHEDULED,
        SCHEDULE_MEETING_DEFERRED
    }

    /**
     * skipCurrent is true, so only instances beginning at or after now within three days are
     * considered. saveDisableUntilFromInput uses this to find a meeting that overlaps the
     * cancelled one.
     */
    private EventData findUpcomingEvent() {
        long now = Calendar.getInstance().getTimeInMillis();
        // Three days ahead
        long scheduleDeadline = now + 259200000L;

        return queryEvents(now, scheduleDeadline, true);
    }

    /**
     * The range goes into the Instances URI as begin and end milliseconds. Rows sort by begin
     * time, with longer instances first on ties. LIMIT 1 is appended to the sort only when no row
     * can be skipped later, that is, when the type is not "2" and no calendars are omitted.
     * readEventData consumes the row before the finally block closes the cursor. Returns null when
     * no row qualifies.
     */
    private EventData queryEvents(long now, long deadline, boolean skipCurrent) {
        Cursor cursor = null;
        Uri rangeUri;
        String selection;
        try {
            selection = buildSelection(skipCurrent ? true : false,
                    skipCurrent ? now : 0L);
            Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
            ContentUris.appendId(builder, now);
            ContentUris.appendId(builder, deadline);
            rangeUri = builder.build();
            String sortOrder = "begin ASC, end DESC";

            if (!meetingType.equals("2")) {
                if (omittedCalendars == null || omittedCalendars.length <= 0) {
                    sortOrder += " LIMIT 1";
                }
            }

            cursor = getApplicationContext().getContentResolver()
                    .query(ProviderUtils.adjustUri(getApplicationContext(), rangeUri),
                            EVENT_PROJECTION, selection, null, sortOrder);
            if (cursor != null) {
                Cursor filtered = new FilteredCalendarCursor(getApplicationContext(), omittedCalendars, cursor);
                if (filtered.moveToNext()) {
                    return readEventData(filtered);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Excludes all-day instances, instances whose STATUS is Instances.STATUS_CANCELED, and those
     * whose SELF_ATTENDEE_STATUS equals that same constant. Values are concatenated in, so
     * queryEvents passes no selection arguments. Example: with a 2-hour limit, a 90-minute meeting
     * passes (5,400,000 ≤ 7,200,000) and a 3-hour one does not.
     */
    private String buildSelection(boolean skipCurrent, long now) {
        StringBuilder builder = new StringBuilder(
                Instances.ALL_DAY + "=0 AND " +
                        Instances.STATUS + "!=" + Instances.STATUS_CANCELED + " AND " +
                        Instances.SELF_ATTENDEE_STATUS + "!=" + Instances.STATUS_CANCELED);
        if (skipCurrent) {
            builder.append(" AND ").
                    append(Instances.BEGIN).
                    append(">=").
                    append(now);
        }
        if (meetingType.equals("1") ||
                meetingType.equals("2")) {
            builder.append(" AND ").
                    append(Instances.AVAILABILITY).
                    append('=').
                    append(Instances.AVAILABILITY_BUSY);
        }
        builder.append(" AND ").append(Instances.END).
                append(" - ")
                .append(Instances.BEGIN)
                .append(" <= ").
                append(durationMillis);
        return builder.toString();
    }

    /**
     * Maps each action code to its handler. ACTION_IGNORE does nothing, and unknown codes are only
     * logged.
     */
    private void handleAction(Data inputData, int action) {
        Logger.debug(TAG, "handleAction(%d)", action);
        switch (action) {
            case -1:
                Logger.debug(TAG, "Invalid action");
                break;
            case ACTION_CHECK:
            case ACTION_ENABLED:
            case ACTION_PRUNE_OMITTED_CALENDARS:
                Logger.debug(TAG, "Running...");
                handleStartOrEnabled(action);
                break;
            case ACTION_START_MEETING:
                Logger.debug(TAG, "Start meeting action");
                handleStartMeeting(eventFromInput(inputData));
                break;
            case ACTION_END_MEETING:
                Logger.debug(TAG, "End meeting action");
                checkEndingMeeting();
                break;
            case ACTION_CANCEL:
                handleCancel(inputData);
                Logger.debug(TAG, "Canceled!");
                break;
            case ACTION_UPDATE_DISMISS_INTENT:
                Logger.debug(TAG, "Opt-in accepted");
                markOptInNotified();
                cancelNotification();
                break;
            case ACTION_DECLINE_OPT_IN:
                markOptInNotified();
                Logger.debug(TAG, "Opt-in deleted");
                break;
            case ACTION_DISABLED:
                Logger.debug(TAG, "Meeting mode disabled!");
                disableMeetingMode();
                break;
            case ACTION_RINGER_MODE_CHANGED:
                Logger.debug(TAG, "Ringer mode changed");
                onRingerModeChanged();
                break;
            case ACTION_IGNORE:
                break;
            default:
                Logger.warn(TAG, "Invalid action: %d", action);
                break;
        }
    }

    /**
     * The opt-in prompt. It uses the same id as the meeting notification and the default
     * notification sound. Its content intent comes from buildContentIntent. The decline
     * PendingIntent, with request code ACTION_DECLINE_OPT_IN, broadcasts to MeetingModeReceiver,
     * which leads to ACTION_DECLINE_OPT_IN in this worker.
     */
    protected void showAvailableNotification() {
        // Gets an instance of the NotificationManager service
        NotificationManager notificationManager =
                (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String channelId = CalendarNotification.getChannelId(getApplicationContext());

        CalendarNotification.ensureChannel(getApplicationContext(), notificationManager);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .w(R.drawable.stat_notify_calendar)
                .n(getApplicationContext().getString(
                        R.string.meeting_mode_available_notification_title))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .h(getApplicationContext().getString(
                                R.string.meeting_mode_available_notification_big_text)))
                .B(1)
                .u(2)
                .k(getApplicationContext().getColor(com.garrobex.calendar.R.color.Emerald_500))
                .t(true)
                .v(false)
                .setSound(sound);
        builder.l(buildContentIntent());

        Intent declineIntent = createActionIntent(ACTION_DECLINE_OPT_IN);
        PendingIntent declinePendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                ACTION_DECLINE_OPT_IN,
                declineIntent,
                IntentFlags.apply(PendingIntent.FLAG_UPDATE_CURRENT));
        builder.o(declinePendingIntent);

        NotificationManager nm = (NotificationManager)getApplicationContext().getSystemService(
                Context.NOTIFICATION_SERVICE);

        nm.notify(MEETING_NOTIFICATION_ID, builder.c());
    }

}
