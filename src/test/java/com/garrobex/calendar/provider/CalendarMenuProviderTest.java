/*
 * Drives CalendarMenuProvider the way another app does, with ContentResolver.call on its
 * authority. A request Bundle carries a menu kind and a RequestedItem list, and the replies are
 * read back as MenuItemDetails. setUp files an owned calendar and a Review event organised by its
 * owner. The tests vary the item (event, time, meeting message, email) and the call sequence (a
 * push before getMenuItems, or paging with getResultMenuItemDetails). Each test checks every
 * intent's action and extras, and the activity the manifest resolves it to.
 */
package com.garrobex.calendar.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;

import com.garrobex.calendar.EventQuickResponseActivity;
import com.garrobex.calendar.dataloader.DataLoaderService;
import com.garrobex.calendar.event.EditEventActivity;
import com.garrobex.calendar.ics2.IcsParserTest;
import com.garrobex.calendar.ui.viewevent.ViewEventActivity;
import com.garrobex.common.util.ShowSplatCodec;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.MultiIntentActivity;
import com.garrobex.menu.RequestedItem;
import com.garrobex.menu.contract.MenuContract;
import com.garrobex.menu.request.MenuServiceClient;
import com.garrobex.message.service.AccountValue;
import com.garrobex.profile.ProfileManager;
import com.garrobex.provider.MessageContract;
import com.garrobex.stubs.Hosts;
import com.garrobex.stubs.InfrastructureAppStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The menu the calendar offers other apps through the menu service, and the screens its items open. */
@RunWith(RobolectricTestRunner.class)
public class CalendarMenuProviderTest {

    /**
     * Authority URI the provider is called on; the registration test expects the menu service to
     * record this same string.
     */
    private static final Uri PROVIDER = Uri.parse("content://com.garrobex.calendar.menu.provider");
    /**
     * MIME type that every event and time item is requested under, and that registration is
     * checked for.
     */
    private static final String EVENT = "vnd.android.cursor.dir/event";
    /**
     * Account, owner and organiser of the setUp calendar and event; an event organised by this
     * address is the user's own.
     */
    private static final String ME = "me@example.com";

    private Application app;
    private ContentResolver resolver;
    private long calendarId;
    /**
     * Id of the Review event from setUp, which ME organises.
     */
    private long eventId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        Hosts.register();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        final ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, ME);
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.example");
        calendar.put(CalendarContract.Calendars.OWNER_ACCOUNT, ME);
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        calendarId = ContentUris.parseId(resolver.insert(CalendarContract.Calendars.CONTENT_URI, calendar));
        eventId = event("Review", ME);
    }

    /**
     * Inserts a one-hour UTC event, from 1_700_000_000_000 to 1_700_003_600_000 ms (3,600,000 ms
     * apart), with the given organiser. An organiser other than ME makes it an event the user was
     * invited to.
     */
    private long event(String title, String organizer) {
        final ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.ORGANIZER, organizer);
        event.put(CalendarContract.Events.DTSTART, 1_700_000_000_000L);
        event.put(CalendarContract.Events.DTEND, 1_700_003_600_000L);
        event.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        return ContentUris.parseId(resolver.insert(CalendarContract.Events.CONTENT_URI, event));
    }

    /**
     * Request item for one URI and MIME type under the current profile.
     */
    private RequestedItem item(Uri uri, String mimeType) {
        return new RequestedItem(uri, mimeType, 0, ProfileManager.getCurrentProfile(app));
    }

    private RequestedItem eventItem(long id) {
        return item(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), EVENT);
    }

    /** Calls the provider as another app does, through the content resolver. */
    private Bundle call(String method, Bundle extras) {
        final Bundle reply = resolver.call(PROVIDER, method, null, extras);
        // The reply is given the class loader of MenuItemDetails so the parcelables in it can be
        // read; a null reply is passed on unchanged, which the served-once check relies on.
        if (reply != null) {
            reply.setClassLoader(MenuItemDetails.class.getClassLoader());
        }
        return reply;
    }

    /**
     * The item list key is left out when no items are passed, as for a request answered from items
     * pushed ahead with putRequestedItems.
     */
    private static Bundle request(int type, RequestedItem... items) {
        final Bundle extras = new Bundle();
        extras.putInt("com.garrobex.menu.service.type", type);
        if (items.length > 0) {
            extras.putParcelableArrayList("com.garrobex.menu.service.items", new ArrayList<>(Arrays.asList(items)));
        }
        return extras;
    }

    private List<MenuItemDetails> menu(Bundle extras) {
        // Items of a getMenuItems reply; the reply must be non-null here.
        return call("getMenuItems", extras).getParcelableArrayList("com.garrobex.menu.service.items");
    }

    private static List<String> actions(List<MenuItemDetails> items) {
        final List<String> actions = new ArrayList<>();
        for (MenuItemDetails item : items) {
            actions.add(item.getIntent().getAction());
        }
        return actions;
    }

    /**
     * The activity of this app the intent opens, as the package manager resolves it from the manifest (the
     * type of a content URI asked of its store first, as Android does).
     */
    private String screen(Intent intent) {
        // A copy, so typing it does not change the intent the test still checks.
        final Intent typed = new Intent(intent);
        if (typed.getType() == null && typed.getData() != null) {
            // resolveType asks the URI's content provider for its type, which is what intent
            // filters are matched against.
            typed.setDataAndType(typed.getData(), typed.resolveType(resolver));
        }
        final ResolveInfo info = app.getPackageManager().resolveActivity(typed, 0);
        // Null when no activity resolves the intent.
        return info == null ? null : info.activityInfo.name;
    }

    public static void registerAndWait() {
        // AsyncTasks run inline on the calling thread, and idling the main looper then runs what
        // they posted, so registration has finished when this returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        CalendarMenuProvider.registerWithMenuService(RuntimeEnvironment.getApplication());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registeringTellsTheMenuServiceWhichTypesTheCalendarServes() {
        registerAndWait();
        // The event MIME type is the only selection argument; the first matching row must mark the
        // calendar as owner of that type and name its provider URI.
        try (Cursor owners = resolver.query(MenuContract.ProvidersContract.CONTENT_URI, null, null,
                new String[]{EVENT}, null)) {
            assertTrue(owners.moveToFirst());
            assertEquals(1, owners.getInt(owners.getColumnIndex("isowner")));
            assertEquals("content://com.garrobex.calendar.menu.provider", owners.getString(owners.getColumnIndex("provideruri")));
        }
    }

    /**
     * Through the menu service client, view and edit (both menu action 50) come back merged into one
     * multi-select item that runs both; delete stays an item of its own.
     */
    @Test
    public void anotherAppGetsTheEventsMenuWithItsIntents() {
        registerAndWait();
        final MenuServiceClient client = new MenuServiceClient();
        // The client queues one event item and asks for menu kind 7, the kind that offers view,
        // edit and delete when the provider is called directly.
        client.queueItem(eventItem(eventId));
        final List<MenuItemDetails> items = client.getMenuItems(app, 7);

        assertEquals(Arrays.asList("com.garrobex.menu.MultiIntent", Intent.ACTION_DELETE), actions(items));
        final Intent multi = items.get(0).getIntent();
        // The merged items are parcelables nested in the intent's extras, so the extras need a
        // class loader that knows MenuItemDetails before they are read.
        multi.setExtrasClassLoader(MenuItemDetails.class.getClassLoader());
        final List<MenuItemDetails> merged = multi.getParcelableArrayListExtra("com.garrobex.menu.service.multiselect");
        assertEquals(Arrays.asList(Intent.ACTION_VIEW, Intent.ACTION_EDIT), actions(merged));
        assertEquals(MultiIntentActivity.class.getName(), multi.getComponent().getClassName());
        // The separate delete item carries the setUp event's URI.
        assertEquals(eventId, ContentUris.parseId(items.get(1).getIntent().getData()));
    }

    @Test
    public void onlyTheOrganiserOfAnEventIsOfferedToEditIt() {
        final List<MenuItemDetails> own = menu(request(7, eventItem(eventId)));
        // ME organises Review, so the direct call lists view, edit and delete in that order,
        // without the merging the client did.
        assertEquals(Arrays.asList(Intent.ACTION_VIEW, Intent.ACTION_EDIT, Intent.ACTION_DELETE), actions(own));
        assertEquals(ViewEventActivity.class.getName(), screen(own.get(0).getIntent()));
        assertEquals(EditEventActivity.class.getName(), screen(own.get(1).getIntent()));
        // Edit is marked with the editMode extra set to true.
        assertTrue(own.get(1).getIntent().getBooleanExtra("editMode", false));
        assertEquals(eventId, ContentUris.parseId(own.get(2).getIntent().getData()));

        // Invited by someone else: no edit, but the guests (here the organiser alone) and the organiser can be mailed.
        final List<MenuItemDetails> invited = menu(request(7, eventItem(event("Lunch", "olga@example.com"))));
        assertEquals(Arrays.asList(Intent.ACTION_VIEW, Intent.ACTION_SENDTO, Intent.ACTION_SENDTO, Intent.ACTION_DELETE),
                actions(invited));
        // The third item mails the organiser, from ME, the account of the calendar the event
        // belongs to.
        assertEquals("mailto:olga@example.com", invited.get(2).getIntent().getDataString());
        assertEquals(ME, invited.get(2).getIntent().getStringExtra("from"));

        // A menu of another kind than 7 offers only the view.
        assertEquals(Arrays.asList(Intent.ACTION_VIEW), actions(menu(request(1, eventItem(eventId)))));
    }

    @Test
    public void theInfoItemOfATimeOpensTheCalendarAtThatTime() {
        // The last path segment is epoch millis, the same start time the setUp event uses.
        final Uri time = Uri.parse("content://com.android.calendar/time/1700000000000");
        final List<MenuItemDetails> items = menu(request(7, item(time, EVENT)));
        assertEquals(Arrays.asList(Intent.ACTION_VIEW), actions(items));
        assertEquals(time, items.get(0).getIntent().getData());
        assertEquals(com.garrobex.calendar.HomeActivityDeprecated.class.getName(), screen(items.get(0).getIntent()));
    }

    /**
     * Another app's event with its instance's times, as it sends it (parcelled); run from the menu
     * service, the Delete item asks for confirmation and then removes the event.
     */
    @Test
    public void runningTheMenusDeleteAsksAndRemovesTheEvent() throws Exception {
        // What the event's screen needs, as in ViewEventActivityTest.
        Hosts.grantPermissions();
        Hosts.bindable(DataLoaderService.class);
        Shadows.shadowOf(app.getPackageManager()).installPackage(InfrastructureAppStandIn.packageInfo(true));
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.GET_ACCOUNTS);
        final Bundle times = new Bundle();
        times.putLong(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 1_700_000_000_000L);
        times.putLong(CalendarContract.EXTRA_EVENT_END_TIME, 1_700_003_600_000L);
        final Bundle sent = new Bundle();
        sent.putString("ITEM", ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId).toString());
        sent.putString("MIME", EVENT);
        sent.putBundle("EXTRA", times);
        // Writing a Bundle with ITEM, MIME and EXTRA keys and reading it back through
        // RequestedItem.CREATOR gives the item as another app's parcel delivers it, begin and end
        // times included.
        final Parcel parcel = Parcel.obtain();
        parcel.writeBundle(sent);
        // The parcel is rewound so the read starts at the Bundle just written.
        parcel.setDataPosition(0);
        // Index 2 is delete, after view and edit, since ME organises the event.
        final MenuItemDetails delete = menu(request(7, RequestedItem.CREATOR.createFromParcel(parcel))).get(2);

        // The menu runs its items from the screen that shows it.
        final Activity menuScreen = Robolectric.setupActivity(Activity.class);
        // Executing the item starts an activity from the menu screen; the test resolves the
        // started intent and launches it by hand.
        delete.execute(menuScreen);
        final Intent started = Shadows.shadowOf(menuScreen).getNextStartedActivity();
        assertEquals(ViewEventActivity.class.getName(), screen(started));
        Robolectric.buildActivity(ViewEventActivity.class, started).setup();
        // The confirmation dialog need not be shown by the time setup returns, so it is polled
        // every 10 ms, running the services each time, for up to 10 seconds of real time.
        for (long end = System.currentTimeMillis() + 10000; ShadowAlertDialog.getLatestAlertDialog() == null
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            Hosts.runServices();
        }
        // The positive button confirms the deletion; runServices lets the delete reach the
        // calendar store.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Hosts.runServices();
        // Half a second after it resumes, the event's screen may be started again (by later tests).
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        try (Cursor events = resolver.query(CalendarContract.Events.CONTENT_URI, null, null, null, null)) {
            // Review was the only event, so an empty table means it was removed.
            assertEquals(0, events.getCount());
        }
    }

    /** A message of ann's account in the message store, with its contacts (address, field type) and ICS attachment. */
    public static Uri message(ContentResolver resolver, String mimeType, String subject, String[][] contacts, String icsUri) {
        // Each call inserts a new account row for ann, so each message gets its own account id.
        final ContentValues account = new ContentValues();
        account.put("name", "ann@example.com");
        account.put("type", "com.garrobex.test");
        final long accountId = ContentUris.parseId(resolver.insert(MessageContract.AttachmentContract.AccountsContract.CONTENT_URI, account));
        final ContentValues message = new ContentValues();
        message.put("account_id", accountId);
        message.put("mime_type", mimeType);
        message.put("subject", subject);
        message.put("state", 0L);
        final Uri uri = resolver.insert(MessageContract.Messages.CONTENT_URI, message);
        final ContentValues entity = new ContentValues();
        entity.put("entity_uri", uri.toString());
        // entity_uri holds the message's own URI, which is known only once the insert has returned
        // it; hence the separate update.
        resolver.update(uri, entity, null, null);
        for (String[] contact : contacts) {
            final ContentValues values = new ContentValues();
            values.put("message_id", ContentUris.parseId(uri));
            values.put("account_id", accountId);
            values.put("address", contact[0]);
            // contact[1] is the field type as a decimal string and is parsed to an int; a
            // non-number throws NumberFormatException.
            values.put("field_type", Integer.parseInt(contact[1]));
            resolver.insert(MessageContract.MessageContacts.CONTENT_URI, values);
        }
        // A null icsUri leaves the message without an attachment, as in the plain email test.
        if (icsUri != null) {
            final ContentValues attachment = new ContentValues();
            attachment.put("message_id", ContentUris.parseId(uri));
            attachment.put("account_id", accountId);
            attachment.put("name", "invite.ics");
            attachment.put("mime_type", "text/calendar");
            attachment.put("uri", icsUri);
            resolver.insert(MessageContract.AttachmentContract.CONTENT_URI, attachment);
        }
        return uri;
    }

    @Test
    public void aMeetingInvitationIsOfferedTheThreeAnswersAndItsView() throws Exception {
        final ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "ann@example.com");
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.garrobex.test");
        calendar.put(CalendarContract.Calendars.OWNER_ACCOUNT, "ann@example.com");
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        // The calendar is owned by ann, the same address as the message's account.
        resolver.insert(CalendarContract.Calendars.CONTENT_URI, calendar);
        final File ics = new File(app.getCacheDir(), "menu-invite.ics");
        try (FileOutputStream out = new FileOutputStream(ics)) {
            // The invitation shared with IcsParserTest is written to the cache directory so its
            // file URI can serve as the attachment's uri.
            out.write(IcsParserTest.INVITE.getBytes(StandardCharsets.UTF_8));
        }
        final String meeting = "vnd.android.cursor.item/vnd.bb.meeting-message";
        final Uri message = message(resolver, meeting, "Planning",
                new String[][]{{"olga@example.com", "1"}, {"ann@example.com", "0"}}, Uri.fromFile(ics).toString());

        final List<MenuItemDetails> items = menu(request(7, item(message, meeting)));

        assertEquals(Arrays.asList(Intent.ACTION_ANSWER, Intent.ACTION_ANSWER, Intent.ACTION_ANSWER), actions(items));
        // The three answers come in the order accepted, declined, tentative; each carries its
        // status, the attachment's ICS URI and ann as account.
        final int[] answers = {Attendees.ATTENDEE_STATUS_ACCEPTED, Attendees.ATTENDEE_STATUS_DECLINED,
                Attendees.ATTENDEE_STATUS_TENTATIVE};
        for (int i = 0; i < answers.length; i++) {
            final Intent answer = items.get(i).getIntent();
            assertEquals(EventQuickResponseActivity.class.getName(), screen(answer));
            assertEquals(answers[i], answer.getIntExtra(Attendees.ATTENDEE_STATUS, -1));
            assertEquals(Uri.fromFile(ics).toString(), answer.getStringExtra("ics_uri"));
            assertEquals("ann@example.com", answer.getStringExtra("account"));
        }

        // Menu kind 8 offers the invitation's view instead.
        final List<MenuItemDetails> view = menu(request(8, item(message, meeting)));
        assertEquals(Arrays.asList(Intent.ACTION_VIEW), actions(view));
        assertEquals(ViewEventActivity.class.getName(), screen(view.get(0).getIntent()));
        // sender is olga, the contact with field type 1.
        assertEquals("olga@example.com", view.get(0).getIntent().getStringExtra("sender"));

        // The user's own meeting message cannot be answered.
        final Uri own = message(resolver, meeting, "Planning", new String[][]{{"ann@example.com", "1"}}, Uri.fromFile(ics).toString());
        assertTrue(menu(request(7, item(own, meeting))).isEmpty());
    }

    /** putRequestedItems: the items pushed ahead are the ones getMenuItems then answers for, once. */
    @Test
    public void anEmailPushedAheadIsOfferedANewEventInvitingItsPeople() {
        final String email = "vnd.android.cursor.item/vnd.bb.email-message";
        final Uri message = message(resolver, email, "Budget",
                new String[][]{{"olga@example.com", "1"}, {"ann@example.com", "0"}, {"bob@example.com", "2"}}, null);
        // The push carries the email item and the following request(7) carries none, so what the
        // reply answers for can only be the pushed item.
        final Bundle push = request(7, item(message, email));
        push.putBoolean("com.garrobex.menu.service.newcall", true);
        call("putRequestedItems", push);

        final List<MenuItemDetails> items = menu(request(7));

        assertEquals(1, items.size());
        final Intent invite = items.get(0).getIntent();
        assertEquals(Intent.ACTION_INSERT, invite.getAction());
        assertEquals(EditEventActivity.class.getName(), screen(invite));
        assertEquals("Budget", invite.getStringExtra(CalendarContract.Events.TITLE));
        // Of olga (1), ann (0) and bob (2), ann, which is also the account name, is left out; the
        // others are joined with a comma and a space in the order given.
        assertEquals("olga@example.com, bob@example.com", invite.getStringExtra(Intent.EXTRA_EMAIL));
        assertEquals("ann@example.com", invite.getStringExtra("account"));
        // Served once: a second call has nothing to answer for.
        assertNull(call("getMenuItems", request(7)));
    }

    /** getResultMenuItemDetails: past 50 earlier items, the menu is fetched one item per call. */
    @Test
    public void aLongSelectionsMenuIsFetchedOneItemAtATime() {
        final Bundle extras = request(7, eventItem(eventId));
        // With 50 earlier items, the reply carries only the per-action flag and no item list.
        extras.putInt("com.garrobex.menu.service.previousItemsCount", 50);
        final Bundle reply = call("getMenuItems", extras);
        assertTrue(reply.getBoolean("com.garrobex.menu.service.requiresPerActionFetch"));
        assertFalse(reply.containsKey("com.garrobex.menu.service.items"));

        final List<String> screens = new ArrayList<>();
        final Bundle page = new Bundle();
        // Each call returns one item and, while more remain, the offset of the next; a missing
        // newoffset reads as -1 and ends the loop.
        for (int offset = 0; offset >= 0; ) {
            page.putInt("com.garrobex.menu.service.offset", offset);
            final Bundle next = call("getResultMenuItemDetails", page);
            final MenuItemDetails item = next.getParcelable("com.garrobex.menu.service.items");
            screens.add(item.getIntent().getAction() + " " + screen(item.getIntent()));
            offset = next.getInt("com.garrobex.menu.service.newoffset", -1);
        }
        // The three pages match the view, edit and delete a direct kind-7 request gives for the
        // same event.
        assertEquals(Arrays.asList(Intent.ACTION_VIEW + " " + ViewEventActivity.class.getName(),
                Intent.ACTION_EDIT + " " + EditEventActivity.class.getName(),
                Intent.ACTION_DELETE + " " + ViewEventActivity.class.getName()), screens);
    }

    /** putExistingMenuItemDetails: only delete is merged with what other apps offered before; the rest is dropped. */
    @Test
    public void anotherAppsDeleteIsMergedWithTheEventsDelete() {
        // Another app's delete of a notes URI, stored as existing details before the event's menu
        // is asked for.
        final Intent otherDelete = new Intent(Intent.ACTION_DELETE, Uri.parse("content://com.example.notes/notes/4"));
        final Bundle existing = new Bundle();
        existing.putBoolean("com.garrobex.menu.service.newcall", true);
        existing.putParcelable("com.garrobex.menu.service.existingMenuItemDetails", new MenuItemDetails(otherDelete, 1));
        call("putExistingMenuItemDetails", existing);

        final List<MenuItemDetails> items = menu(request(7, eventItem(eventId)));

        assertEquals(1, items.size());
        final Intent multi = items.get(0).getIntent();
        assertEquals(MultiIntentActivity.class.getName(), screen(multi));
        multi.setExtrasClassLoader(MenuItemDetails.class.getClassLoader());
        final List<MenuItemDetails> merged = multi.getParcelableArrayListExtra("com.garrobex.menu.service.multiselect");
        // In the merged list, the other app's delete comes first and the event's delete second.
        assertEquals(otherDelete.getData(), merged.get(0).getIntent().getData());
        assertEquals(eventId, ContentUris.parseId(merged.get(1).getIntent().getData()));
    }

    /** An account the menu loads from the message store writes its show_splat back as the pair that restores it. */
    @Test
    public void anAccountLoadedFromTheMessageStoreWritesBackItsShowSplat() {
        final ContentValues account = new ContentValues();
        account.put("name", "ann@example.com");
        // show_splat is stored as the plain number 5 in the account row.
        account.put("show_splat", 5L);
        final long accountId = ContentUris.parseId(resolver.insert(MessageContract.AttachmentContract.AccountsContract.CONTENT_URI, account));

        final ContentValues written = AccountValue.loadAccount(app, accountId).toContentValues(true);

        // The written column is the codec's encoding of 5 together with its bitwise complement
        // ~5L, which is -6.
        assertEquals(ShowSplatCodec.encode("show_splat", 5L, ~5L), written.getAsString("show_splat"));
    }
}
