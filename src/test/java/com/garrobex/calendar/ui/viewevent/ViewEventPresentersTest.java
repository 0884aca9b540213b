package com.garrobex.calendar.ui.viewevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.AttributeSet;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garrobex.calendar.R;
import com.garrobex.calendar.dataloader.DataLoaderService;
import com.garrobex.calendar.entity.Attendee;
import com.garrobex.calendar.entity.Contact2;
import com.garrobex.calendar.entity.Reminder;
import com.garrobex.calendar.ui.settings.QuickResponseActivity;
import com.garrobex.calendar.ui.viewevent.datasource.ViewEventDataSource;
import com.garrobex.calendar.ui.viewevent.presenter.ContactAttendeesPresenter;
import com.garrobex.calendar.ui.viewevent.presenter.ContactOrganiserPresenter;
import com.garrobex.calendar.ui.viewevent.presenter.DeleteEventActionPresenter;
import com.garrobex.calendar.ui.viewevent.presenter.LocationPresenter;
import com.garrobex.calendar.ui.viewevent.presenter.MarkUnreadPresenter;
import com.garrobex.calendar.ui.viewevent.presenter.ParticipantsPresenter;
import com.garrobex.calendar.ui.viewevent.presenter.PrivacyPresenter;
import com.garrobex.calendar.ui.viewevent.presenter.RecurrencePresenter;
import com.garrobex.calendar.ui.viewevent.presenter.ReminderPresenter;
import com.garrobex.provider.MessageContract;
import com.garrobex.stubs.Hosts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The event details screen's sections over an event of the calendar store, fed by the data source
 * the way ViewEventFragmentView passes its values on, and the actions they start.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewEventPresentersTest {

    static final String OWNER = "me@example.com";
    static final long HOUR = 60L * 60 * 1000;
    static final long START = 1767261600000L; // 2026-01-01 10:00 UTC

    ContentResolver resolver;
    long calendarId;
    long eventId;
    Activity activity;
    View root;

    @Before
    public void setUp() {
        Hosts.register();
        Hosts.grantPermissions();
        Hosts.bindable(DataLoaderService.class);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();

        final ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, OWNER);
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.example");
        calendar.put(CalendarContract.Calendars.OWNER_ACCOUNT, OWNER);
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        calendar.put(CalendarContract.Calendars.VISIBLE, 1);
        calendar.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        calendarId = ContentUris.parseId(resolver.insert(CalendarContract.Calendars.CONTENT_URI, calendar));

        final ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, "Design review");
        event.put(CalendarContract.Events.EVENT_LOCATION, "Room 5");
        event.put(CalendarContract.Events.DTSTART, START);
        event.put(CalendarContract.Events.DURATION, "PT1H");
        event.put(CalendarContract.Events.RRULE, "FREQ=WEEKLY;BYDAY=TH");
        event.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        event.put(CalendarContract.Events.ORGANIZER, "boss@example.com");
        event.put(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_PRIVATE);
        event.put(CalendarContract.Events.HAS_ATTENDEE_DATA, 1);
        eventId = ContentUris.parseId(resolver.insert(CalendarContract.Events.CONTENT_URI, event));

        attendee("Boss", "boss@example.com", CalendarContract.Attendees.RELATIONSHIP_ORGANIZER,
                CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
        attendee("Ann", "ann@example.com", CalendarContract.Attendees.RELATIONSHIP_ATTENDEE,
                CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED);
        attendee("Bob", "bob@example.com", CalendarContract.Attendees.RELATIONSHIP_ATTENDEE,
                CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE);

        final ContentValues reminder = new ContentValues();
        reminder.put(CalendarContract.Reminders.EVENT_ID, eventId);
        reminder.put(CalendarContract.Reminders.MINUTES, 15);
        reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        resolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder);

        final Intent intent = new Intent(Intent.ACTION_VIEW,
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId))
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, START)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, START + HOUR);
        activity = Robolectric.buildActivity(AppCompatActivity.class, intent).get();
        activity.setTheme(R.style.ViewEventActivity);
        // The warning banner's day schedule is not drawn by any section tested here: a plain view
        // stands in for it, so the layout inflates whether or not the schedule view is built.
        final LayoutInflater inflater = LayoutInflater.from(activity).cloneInContext(activity);
        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                return name.endsWith(".ScheduleView") ? new View(context, attrs) : null;
            }

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                return onCreateView(null, name, context, attrs);
            }
        });
        root = inflater.inflate(R.layout.view_event_fragment, null);
    }

    private void attendee(String name, String email, int relationship, int status) {
        final ContentValues values = new ContentValues();
        values.put(CalendarContract.Attendees.EVENT_ID, eventId);
        values.put(CalendarContract.Attendees.ATTENDEE_NAME, name);
        values.put(CalendarContract.Attendees.ATTENDEE_EMAIL, email);
        values.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, relationship);
        values.put(CalendarContract.Attendees.ATTENDEE_STATUS, status);
        resolver.insert(CalendarContract.Attendees.CONTENT_URI, values);
    }

    static void await(Callable<Boolean> condition) throws Exception {
        final long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Hosts.runServices();
            Thread.sleep(10);
        }
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sectionsShowTheStoredEvent() throws Exception {
        final RecurrencePresenter recurrence = new RecurrencePresenter(root);
        final ReminderPresenter reminders = new ReminderPresenter(root);
        final ParticipantsPresenter participants = new ParticipantsPresenter(root);
        final PrivacyPresenter privacy = new PrivacyPresenter(root);
        final LocationPresenter location = new LocationPresenter(root);
        final ViewEventDataSource.ViewEventCallbacks view = (ViewEventDataSource.ViewEventCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {ViewEventDataSource.ViewEventCallbacks.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "onRecurrenceReady": recurrence.setRecurring((Boolean) args[0]); break;
                        case "onExceptionReady": recurrence.setException((Boolean) args[0]); break;
                        case "onRecurrenceRuleReady": recurrence.setRule((String) args[0]); break;
                        case "onRemindersReady": reminders.setReminders((List<Reminder>) args[0]); break;
                        case "onParticipantsReady": participants.setParticipants((List<Attendee>) args[0]); break;
                        case "onContactsReady": participants.setContacts((Map<String, Contact2>) args[0]); break;
                        case "onEventMissingReady": participants.setEditable((Boolean) args[0]); break;
                        case "onEventColourReady": participants.setColor((Integer) args[0]); break;
                        case "onIsPrivateReady": privacy.setPrivate((Boolean) args[0]); break;
                        case "onLocationReady": location.setLocationText(args[0] == null ? "" : (String) args[0]); break;
                        default: break;
                    }
                    return null;
                });
        ViewEventDataSource.create(activity, null, view).startLoading();

        await(() -> shown(R.id.view_event_fragment_participants_container) && shown(R.id.view_event_fragment_recurrence_container)
                && shown(R.id.view_event_fragment_reminders_container) && shown(R.id.view_event_fragment_privacy_container));

        assertTrue(text(R.id.view_event_fragment_recurrence_label), text(R.id.view_event_fragment_recurrence_label).startsWith("Weekly"));
        assertEquals("Room 5", text(R.id.view_event_fragment_location_description));
        final ViewGroup reminderRows = (ViewGroup) root.findViewById(R.id.view_event_fragment_reminders_list);
        assertEquals(1, reminderRows.getChildCount());

        assertEquals("3 participants", text(R.id.view_event_fragment_participants_label));
        final ViewGroup rows = (ViewGroup) root.findViewById(R.id.view_event_fragment_participants_body);
        assertEquals(3, rows.getChildCount());
        assertEquals("Organiser", response(rows, "Boss"));
        assertEquals("Declined", response(rows, "Ann"));
        assertEquals("Tentative", response(rows, "Bob"));
    }

    private static String response(ViewGroup rows, String name) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            final View row = rows.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.view_event_participant_item_name)).getText().toString())) {
                return ((TextView) row.findViewById(R.id.view_event_participant_item_response)).getText().toString();
            }
        }
        throw new AssertionError("no row for " + name);
    }

    @Test
    public void openingTheLocationAsksMapsForItsText() {
        final LocationPresenter location = new LocationPresenter(root);
        location.setLocationText("Room 5 & B");

        root.findViewById(R.id.view_event_fragment_location_container).performClick();

        final Intent maps = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals(Uri.parse("geo:0,0?q=Room%205%20%26%20B"), maps.getData());
    }

    @Test
    public void emailingTheOrganiserOrEveryoneOpensQuickResponse() {
        final ContactOrganiserPresenter organiser = new ContactOrganiserPresenter(root);
        final ContactAttendeesPresenter attendees = new ContactAttendeesPresenter(root);
        organiser.bindActivity(activity);
        attendees.bindActivity(activity);
        organiser.setEventId(eventId);
        attendees.setEventId(eventId);
        organiser.setOrganiser("boss@example.com");
        organiser.setAccountName(OWNER);
        attendees.setAccountName(OWNER);

        assertTrue(shown(R.id.view_event_fragment_contact_organiser_container));
        root.findViewById(R.id.view_event_fragment_contact_organiser_container).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuickResponseActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(eventId, intent.getLongExtra("eventId", -1));
        assertTrue(intent.getBooleanExtra("emailOrganizerOnly", false));

        root.findViewById(R.id.view_event_fragment_contact_attendees_container).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuickResponseActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(false, intent.getBooleanExtra("emailOrganizerOnly", true));
    }

    @Test
    public void deletingTheSeriesRemovesItFromTheStore() throws Exception {
        final DeleteEventActionPresenter delete = new DeleteEventActionPresenter();
        delete.attachActivity(activity);
        final java.util.Set<String> told = new java.util.HashSet<>();
        final ViewEventDataSource.ViewEventCallbacks view = (ViewEventDataSource.ViewEventCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {ViewEventDataSource.ViewEventCallbacks.class},
                (proxy, method, args) -> {
                    told.add(method.getName());
                    switch (method.getName()) {
                        case "onEventIdReady": delete.setRowId((Long) args[0]); break;
                        case "onProfileIdReady": delete.setCalendarId((Long) args[0]); break;
                        case "onStartUtcMillisReady": delete.setStartTime((Long) args[0]); break;
                        case "onEndUtcMillisReady": delete.setLastUpdated((Long) args[0]); break;
                        case "onTitleReady": delete.setLocation((String) args[0]); break;
                        case "onAllDayReady": delete.setAllDay((Boolean) args[0]); break;
                        case "onRecurrenceRuleReady": delete.setRecurrenceRule((String) args[0]); break;
                        case "onCalendarOwnerReady": delete.setCalendarOwner((String) args[0]); break;
                        case "onAccountTypeReady": delete.setAccountType((String) args[0]); break;
                        case "onCalendarIdReady": delete.setEventId((Long) args[0]); break;
                        case "onEventTimezoneReady": delete.setTimezone((String) args[0]); break;
                        default: break;
                    }
                    return null;
                });
        ViewEventDataSource.create(activity, null, view).startLoading();
        await(() -> told.contains("onRecurrenceRuleReady") && told.contains("onCalendarOwnerReady")
                && told.contains("onCalendarIdReady"));

        assertTrue(delete.deleteEvent(activity));

        // A repeating event asks which occurrences go; the last choice is the whole series.
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(2);
        await(() -> count(CalendarContract.Events.CONTENT_URI) == 0);
        assertTrue(activity.isFinishing());
    }

    private int count(Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    @Test
    public void meetingMessageCanBeMarkedUnreadAndReadAgain() {
        final ContentValues message = new ContentValues();
        message.put("account_id", 3L);
        message.put("subject", "Invitation: Design review");
        message.put("state", 0x40L);
        final Uri uri = resolver.insert(MessageContract.Messages.CONTENT_URI, message);

        final MarkUnreadPresenter markUnread = new MarkUnreadPresenter();
        markUnread.setActivity(activity);
        final Menu menu = new PopupMenu(activity, root).getMenu();
        activity.getMenuInflater().inflate(R.menu.view_event, menu);
        markUnread.bindMenu(menu);
        markUnread.setEventId(3L);
        markUnread.setMessageId(uri.toString());
        assertTrue(menu.findItem(R.id.view_event_menu_mark_unread_action).isVisible());

        assertTrue(markUnread.markUnread());
        assertEquals(0x80L, state(uri));
        assertTrue(menu.findItem(R.id.view_event_menu_mark_read_action).isVisible());

        assertTrue(markUnread.markRead());
        assertEquals(0x40L, state(uri));
        assertTrue(menu.findItem(R.id.view_event_menu_mark_unread_action).isVisible());
    }

    private long state(Uri message) {
        try (Cursor cursor = resolver.query(message, new String[] {"state"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getLong(0);
        }
    }
}
