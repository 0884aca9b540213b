/*
 * Covers both ways QuickResponseActivity is opened. With an empty intent it lists the saved
 * responses. A tap opens an AlertDialog holding an EditText, and the positive button writes the
 * new text to the list adapter, to getResponses and to the shared preferences under
 * KEY_RESPONSE_PREFIX plus the index. With an eventId extra, a tap instead starts a SENDTO mail
 * and finishes the activity. The mail goes to the organiser or to all attendees depending on
 * emailOrganizerOnly, carries the response as its body and begins its subject with the event
 * title.
 */
package com.garrobex.calendar.ui.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;
import android.widget.EditText;
import android.widget.ListView;

import com.garrobex.calendar.Preferences;
import com.garrobex.stubs.Hosts;
import com.garrobex.stubs.InfrastructureAppStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Quick responses: edited from the settings, mailed to the guests when opened for an event. */
@RunWith(RobolectricTestRunner.class)
public class QuickResponseTest {

    @Before
    public void setUp() {
        Hosts.register();
        Hosts.grantPermissions();
        // Grants the phone and account permissions on top of those from Hosts, and installs a
        // package into the shadow package manager before any activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE,
                Manifest.permission.GET_ACCOUNTS);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .installPackage(InfrastructureAppStandIn.packageInfo(true));
    }

    private static QuickResponseFragment show(Intent intent) {
        final QuickResponseActivity activity = Robolectric.buildActivity(QuickResponseActivity.class, intent).setup().get();
        return (QuickResponseFragment) activity.getFragmentManager().findFragmentByTag("QuickResponseFragment");
    }

    private static void tap(QuickResponseFragment fragment, int position) {
        final ListView list = fragment.getListView();
        // performItemClick with a null view still fires the list's item click listener for that
        // position. Idling then lets the dialog or intent it posts run.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsEditAResponse() {
        final QuickResponseFragment fragment = show(new Intent());
        tap(fragment, 1);
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's custom view is the text field that holds the response.
        final EditText text = (EditText) shadowOf(dialog).getView();
        text.setText("On my way");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("On my way", fragment.getListAdapter().getItem(1));
        // The response at index 1 is stored under the prefix followed by 1.
        assertEquals("On my way", QuickResponseFragment.getResponses(RuntimeEnvironment.getApplication()).get(1));
        assertEquals("On my way", Preferences.getSharedPreferences(RuntimeEnvironment.getApplication())
                .getString(QuickResponseFragment.KEY_RESPONSE_PREFIX + 1, null));
    }

    @Test
    public void eventResponseMailsTheOrganiserOrAllGuests() {
        // Builds a calendar with owner access and one event with an organiser and two attendees,
        // one of whom is the organiser.
        final ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.com");
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.example");
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        final long calendarId = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(CalendarContract.Calendars.CONTENT_URI, calendar));
        final ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, "Review");
        event.put(CalendarContract.Events.DTSTART, 1735732800000L);
        event.put(CalendarContract.Events.DTEND, 1735736400000L);
        event.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        event.put(CalendarContract.Events.ORGANIZER, "boss@example.com");
        final long eventId = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(CalendarContract.Events.CONTENT_URI, event));
        // Attendees are inserted in this order, and the all-guests mail lists them in the same
        // order.
        for (String email : new String[] { "boss@example.com", "ann@example.com" }) {
            final ContentValues attendee = new ContentValues();
            attendee.put(CalendarContract.Attendees.EVENT_ID, eventId);
            attendee.put(CalendarContract.Attendees.ATTENDEE_EMAIL, email);
            RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Attendees.CONTENT_URI, attendee);
        }

        final QuickResponseFragment organiser = show(new Intent().putExtra("eventId", eventId)
                .putExtra("emailOrganizerOnly", true));
        tap(organiser, 0);
        Intent mail = shadowOf(organiser.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // emailOrganizerOnly limits the recipients to the organiser, even though both addresses
        // are attendees.
        assertArrayEquals(new String[] { "boss@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(organiser.getListAdapter().getItem(0), mail.getStringExtra(Intent.EXTRA_TEXT));
        // The subject starts with the event title followed by " - ".
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Review - "));
        assertTrue(organiser.getActivity().isFinishing());

        final QuickResponseFragment everyone = show(new Intent().putExtra("eventId", eventId)
                .putExtra("emailOrganizerOnly", false));
        // Position 2 picks another response; only the recipient list is checked here.
        tap(everyone, 2);
        mail = shadowOf(everyone.getActivity()).getNextStartedActivity();
        assertArrayEquals(new String[] { "boss@example.com", "ann@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
