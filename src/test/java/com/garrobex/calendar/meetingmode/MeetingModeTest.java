/*
 * Runs MeetingModeService in-process against the Robolectric calendar provider and the audio,
 * notification and alarm shadows. Each test starts from one confirmed event that began ten minutes
 * ago and ends in fifty, with every ringer stream at volume 5. It then sends action codes the way
 * the receiver would and checks volumes, the notification, the next alarm and the stored
 * preferences. Action 0 makes the service look at current meetings; 2, 4, 8 and 128 follow a
 * meeting ending, a cancel from the notification, the opt-in being accepted and a ringer change.
 * The last test checks that MeetingModeReceiver turns broadcasts into these service starts.
 */
package com.garrobex.calendar.meetingmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.provider.CalendarContract;

import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;
import com.garrobex.stubs.Hosts;
import com.garrobex.stubs.InfrastructureAppStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Meeting mode: the ringer streams go quiet while a meeting of the chosen calendars runs, a
 * notification says so, and they come back when it ends, when the user cancels, or when the user
 * takes the ringer over.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingModeTest {
    /**
     * One minute in milliseconds, used to place meetings around now.
     */
    private static final long MINUTE = 60000L;

    private Application app;
    private AudioManager audio;
    private NotificationManager notifications;
    private long calendarId;
    private long eventId;
    private long now;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Hosts.register();
        Hosts.grantPermissions();
        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE, android.Manifest.permission.GET_ACCOUNTS);
        shadowOf(app.getPackageManager()).installPackage(InfrastructureAppStandIn.packageInfo(true));
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every stream the service manages starts at 5, so a 0 shows silencing and a 5 afterwards
        // shows that the saved level was restored.
        for (int stream : MeetingModeService.streamTypes) {
            audio.setStreamVolume(stream, 5, 0);
        }
        final ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.com");
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.example");
        calendar.put(CalendarContract.Calendars.OWNER_ACCOUNT, "me@example.com");
        calendarId = ContentUris.parseId(app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar));
        // Captured once so the meeting times, the expected alarm and the disable-until value can
        // be compared exactly.
        now = System.currentTimeMillis();
        // A sixty-minute meeting, from 10 minutes before now to 50 minutes after.
        eventId = meeting(now - 10 * MINUTE, now + 50 * MINUTE);
    }

    private long meeting(long start, long end) {
        final ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, "Review");
        event.put(CalendarContract.Events.DTSTART, start);
        event.put(CalendarContract.Events.DTEND, end);
        event.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        event.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED);
        return ContentUris.parseId(app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event));
    }

    /**
     * Uses commit, not apply, so the values are written before the service reads them on the same
     * thread.
     */
    private void settings(boolean enabled, boolean optInNotified) {
        final SharedPreferences.Editor prefs = Preferences.getSharedPreferences(app).edit();
        prefs.putBoolean("preferences_meeting_mode_enabled", enabled);
        prefs.putBoolean("meeting_mode_opt_in_notified", optInNotified);
        prefs.commit();
    }

    /** Runs the service as the receiver starts it. */
    private void run(int action, Intent extras) {
        final Intent intent = new Intent(app, MeetingModeService.class);
        if (extras != null) {
            // Extras go in first so that ACTION and TRIGGERED_FROM_RECEIVER, put afterwards,
            // override any same-named keys they carry.
            intent.putExtras(extras);
        }
        intent.putExtra("ACTION", action);
        intent.putExtra("TRIGGERED_FROM_RECEIVER", true);
        // The service is created through Robolectric, but onHandleIntent is called directly, so
        // its work is finished before run returns.
        final MeetingModeService service = Robolectric.buildService(MeetingModeService.class, intent).create().get();
        service.onHandleIntent(intent);
    }

    private Notification shown() {
        // Null once the service has cancelled its notification.
        return shadowOf(notifications).getNotification(MeetingModeService.notificationId);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void meetingSilencesThePhoneUntilItEnds() {
        settings(true, true);
        run(0, null);
        for (int stream : MeetingModeService.streamTypes) {
            assertEquals(0, audio.getStreamVolume(stream));
        }
        assertEquals(app.getString(R.string.meeting_mode_notification_title),
                shadowOf(shown()).getContentTitle().toString());
        // The end of the meeting is the next alarm.
        assertEquals(now + 50 * MINUTE, alarms().getNextScheduledAlarm().triggerAtTime);

        // The meeting is over: the volumes come back and the notification goes.
        final ContentValues over = new ContentValues();
        // Moving the meeting into the past, ending one minute ago, means action 2 finds no running
        // meeting.
        over.put(CalendarContract.Events.DTSTART, now - 70 * MINUTE);
        over.put(CalendarContract.Events.DTEND, now - MINUTE);
        app.getContentResolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
                over, null, null);
        // With no running meeting, the service restores the saved volumes and cancels its
        // notification.
        run(2, null);
        for (int stream : MeetingModeService.streamTypes) {
            assertEquals(5, audio.getStreamVolume(stream));
        }
        assertNull(shown());
    }

    @Test
    public void meetingsOutsideTheSettingsAreIgnored() {
        settings(true, true);
        // Longer than the two hours the setting allows.
        app.getContentResolver().delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), null, null);
        // 190 minutes from start to end, which the default duration setting rejects.
        eventId = meeting(now - 10 * MINUTE, now + 3 * 60 * MINUTE);
        run(0, null);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));

        // Short enough, but its calendar is left out.
        Preferences.getSharedPreferences(app).edit().putString("preferences_meeting_mode_duration", "4").commit();
        // With the duration preference at "4" the meeting would qualify, so only the exclusion
        // entry, "0-" plus the calendar id, keeps the phone ringing.
        com.garrobex.calendar.CalendarUtils2.setStringArrayPreference(app, "preferences_meeting_mode_omitted_v4",
                new String[] {"0-" + calendarId});
        run(0, null);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertNull(shown());

        com.garrobex.calendar.CalendarUtils2.setStringArrayPreference(app, "preferences_meeting_mode_omitted_v4",
                new String[0]);
        // Clearing the exclusion list is the only change since the last run, and now the ringer is
        // silenced.
        run(0, null);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void cancelFromTheNotificationRestoresAndDefers() {
        settings(true, true);
        // The first run silences the phone, so there is a saved state for the cancel to restore.
        run(0, null);
        // The cancel intent carries the meeting's begin and end; the stored disable-until time is
        // taken from the end.
        final MeetingModeService.EventData event = new MeetingModeService.EventData();
        event.setBegin(now - 10 * MINUTE);
        event.setEnd(now + 50 * MINUTE);
        final Intent cancel = new Intent();
        MeetingModeService.putEventExtra(cancel, event);
        run(4, cancel);
        for (int stream : MeetingModeService.streamTypes) {
            assertEquals(5, audio.getStreamVolume(stream));
        }
        assertNull(shown());
        // Meeting mode stays off until one millisecond past the meeting's end, here now plus 50
        // minutes plus 1 ms.
        assertEquals(now + 50 * MINUTE + 1, Preferences.getSharedPreferences(app)
                .getLong("preferences_meeting_mode_disable_until", -1));
        // A later run inside the meeting leaves the phone alone.
        run(0, null);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void theUsersRingerChoiceWins() {
        settings(true, true);
        run(0, null);
        // Action 128 with a silent ringer mode: the user chose silence, so the service drops its
        // notification and leaves no alarm scheduled.
        final Intent silent = new Intent().putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_SILENT);
        run(128, silent);
        assertNull(shown());
        assertNull(alarms().getNextScheduledAlarm());

        // Sound back on during the meeting: it is left alone for now.
        for (int stream : MeetingModeService.streamTypes) {
            audio.setStreamVolume(stream, 3, 0);
        }
        final Intent normal = new Intent().putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL);
        run(128, normal);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
        // Setting the ringer back to normal mid-meeting keeps the user's level of 3 and sets a
        // disable-until time in the future, so later runs during this meeting do not silence
        // again.
        assertTrue(Preferences.getSharedPreferences(app).getLong("preferences_meeting_mode_disable_until", -1) > now);
    }

    @Test
    public void optInIsOfferedOnceAndOpensTheSettings() {
        // Off and never offered: action 0 posts the offer instead of silencing.
        settings(false, false);
        run(0, null);
        assertEquals(app.getString(R.string.meeting_mode_available_notification_title),
                shadowOf(shown()).getContentTitle().toString());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));

        // Action 8 accepts the offer: the offer notification goes, the offered flag is stored, and
        // the preferences activity is started.
        run(8, null);
        assertNull(shown());
        assertTrue(Preferences.getSharedPreferences(app).getBoolean("meeting_mode_opt_in_notified", false));
        // The settings open on the meeting-mode screen, above the home and settings screens.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MeetingModePreferencesActivity.class.getName(), started.getComponent().getClassName());
    }

    /** The next start of the meeting-mode service (the telemetry service starts too). */
    private Intent nextMeetingModeStart() {
        Intent started;
        // getNextStartedService removes each intent it returns, so other services started
        // alongside are skipped and consumed; the error is thrown once none is left.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (MeetingModeService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        throw new AssertionError("the service was not started");
    }

    @Test
    public void receiverHandsTheBroadcastsToTheService() {
        settings(true, true);
        final MeetingModeReceiver receiver = new MeetingModeReceiver();
        // A ringer-mode broadcast becomes action 128, with the ringer mode copied across.
        receiver.onReceive(app, new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION)
                .putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_SILENT));
        Intent service = nextMeetingModeStart();
        assertEquals(128, service.getIntExtra("ACTION", -1));
        assertEquals(AudioManager.RINGER_MODE_SILENT, service.getIntExtra(AudioManager.EXTRA_RINGER_MODE, -1));

        // A provider-change broadcast becomes action 0 with ACCOUNTS_CHANGED set to 1, marked as
        // coming from the receiver.
        receiver.onReceive(app, new Intent(Intent.ACTION_PROVIDER_CHANGED));
        service = nextMeetingModeStart();
        assertEquals(0, service.getIntExtra("ACTION", -1));
        assertEquals(1, service.getIntExtra("ACCOUNTS_CHANGED", 0));
        assertTrue(service.getBooleanExtra("TRIGGERED_FROM_RECEIVER", false));
    }
}
