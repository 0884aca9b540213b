/*
 * Stores one calendar and one event, opens ViewEventActivity as an outside caller would, then
 * presses E on a physical keyboard and follows the result. The key makes the screen start itself
 * again with ACTION_EDIT; delivering that intent to the live screen through newIntent makes it
 * start EditEventActivity for a result with the event's content URI. Every step waits on the one
 * before it: the event must be loaded before keys are sent, and the relaunch intent must be
 * captured before it can be replayed.
 */
package com.garrobex.calendar.shortcuts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.KeyEvent;
import android.view.View;

import com.garrobex.calendar.dataloader.DataLoaderService;
import com.garrobex.calendar.event.EditEventActivity;
import com.garrobex.calendar.ui.viewevent.ViewEventActivity;
import com.garrobex.profile.ProfileManager;
import com.garrobex.stubs.Hosts;
import com.garrobex.stubs.InfrastructureAppStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The keys of a physical keyboard on the event screen. */
@RunWith(RobolectricTestRunner.class)
public class EventShortcutControllerTest {

    @Test
    @Config(qualifiers = "keysexposed-qwerty")
    public void theEditKeyOpensTheEditorForTheEvent() {
        Hosts.register();
        Hosts.grantPermissions();
        Hosts.bindable(DataLoaderService.class);
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(InfrastructureAppStandIn.packageInfo(true));
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.GET_ACCOUNTS);
        final ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.com");
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.example");
        calendar.put(CalendarContract.Calendars.OWNER_ACCOUNT, "me@example.com");
        // Owner access, with OWNER_ACCOUNT equal to ORGANIZER, makes the test account the owner of
        // the event.
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        final long calendarId = ContentUris.parseId(app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar));
        final ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, "Review");
        event.put(CalendarContract.Events.ORGANIZER, "me@example.com");
        // The event runs from 1,700,000,000,000 ms to 1,700,003,600,000 ms, exactly one hour
        // (3,600,000 ms), in UTC.
        event.put(CalendarContract.Events.DTSTART, 1_700_000_000_000L);
        event.put(CalendarContract.Events.DTEND, 1_700_003_600_000L);
        event.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        final long eventId = ContentUris.parseId(app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event));

        // A plain activity serves as the caller so the intent that start sends can be taken from
        // its shadow and fed to buildActivity.
        final Activity caller = Robolectric.setupActivity(Activity.class);
        final ViewEventActivity.EventParams params = new ViewEventActivity.EventParams();
        params.setEventId(eventId);
        params.setProfileId(ProfileManager.getCurrentProfile(caller).serialNumber);
        params.setBeginTime(1_700_000_000_000L);
        params.setEndTime(1_700_003_600_000L);
        params.setTitle("Review");
        ViewEventActivity.start(caller, params);
        final ActivityController<ViewEventActivity> controller =
                Robolectric.buildActivity(ViewEventActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
        final ViewEventActivity screen = controller.get();
        // The loader services run and the main looper is idled for 500 ms so the event has reached
        // the screen before any key is handled.
        Hosts.runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // Together with the keysexposed-qwerty qualifier, this marks the hardware keyboard as not
        // hidden on the screen's own configuration.
        screen.getResources().getConfiguration().hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        final View content = screen.findViewById(android.R.id.content);
        // The content view takes focus so the dispatched key events go through the screen's normal
        // key handling.
        content.requestFocus();
        // Both a down and an up event are sent, making a complete key press.
        content.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_E));
        content.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_E));

        // The key relaunches the screen (already on top) with the edit action, which it hands to the editor.
        final Intent relaunch = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, relaunch.getAction());
        assertEquals(ViewEventActivity.class.getName(), relaunch.getComponent().getClassName());
        // newIntent hands the relaunch to the existing screen, as Android does for an activity
        // that is already on top.
        controller.newIntent(relaunch);
        final Intent edit = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(EditEventActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), edit.getData());
    }
}
