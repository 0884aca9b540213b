/*
 * Checks that an event details data source, chosen from the screen's intent, reports an .ics
 * file's contents to its callbacks. Each test writes a calendar file, builds a view intent for it,
 * hands it to a real activity, and starts loading. The data source answers asynchronously, so each
 * test polls until the callbacks it needs have arrived. Every callback's last argument is recorded
 * in a shared map, and the assertions read that map.
 */
package com.garrobex.calendar.ui.viewevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.garrobex.calendar.dataloader.DataLoaderService;
import com.garrobex.calendar.ui.viewevent.datasource.IcsDataSource;
import com.garrobex.calendar.ui.viewevent.datasource.ViewEventDataSource;
import com.garrobex.stubs.Hosts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * What the event details screen is told about an event from an .ics file, through the data source
 * the screen's intent selects. (A stored event is covered through the screen: ViewEventActivityTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class ViewEventDataSourceTest {

    /** The last value each callback was given. */
    final Map<String, Object> told = new HashMap<>();
    /**
     * A dynamic proxy implements every callback of the interface at once, so the test need not
     * know their full list; each call is recorded under its method name.
     */
    final ViewEventDataSource.ViewEventCallbacks callbacks = (ViewEventDataSource.ViewEventCallbacks) Proxy.newProxyInstance(
            ViewEventDataSource.ViewEventCallbacks.class.getClassLoader(),
            new Class<?>[] {ViewEventDataSource.ViewEventCallbacks.class},
            (proxy, method, args) -> {
                // Only the first argument is kept, and a repeated call overwrites the earlier
                // value. A callback with no arguments is recorded as present with a null value, so
                // containsKey, not get, shows that it fired.
                told.put(method.getName(), args == null ? null : args[0]);
                // Returning null is enough for callbacks that return nothing.
                return null;
            });

    /**
     * Runs before every test, so each load starts from the same registered hosts, granted
     * permissions and bindable data loader service.
     */
    @Before
    public void setUp() {
        Hosts.register();
        Hosts.grantPermissions();
        Hosts.bindable(DataLoaderService.class);
    }

    /**
     * The activity is built through setup so it is fully created with the intent before create
     * reads it. create picks the data source type from that intent. Loading only begins with
     * startLoading, and results arrive later through the callbacks.
     */
    private ViewEventDataSource load(Intent intent) {
        final Activity activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
        final ViewEventDataSource source = ViewEventDataSource.create(activity, null, callbacks);
        source.startLoading();
        return source;
    }

    /**
     * Runs the main looper and the app's started services (the data loader's) until the condition
     * holds; the queries answer from a worker thread.
     */
    void await(Callable<Boolean> condition) throws Exception {
        // Gives up after ten seconds. The error lists the callback names told so far, which shows
        // how far loading got.
        final long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Services are run on every pass before the condition is checked, so work queued by
            // the loader gets to run between checks.
            Hosts.runServices();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out; told " + told.keySet());
            }
            // A short pause lets the worker thread make progress without a tight spin.
            Thread.sleep(10);
        }
    }

    @Test
    public void icsFileIsToldAsAnEventNotInTheCalendar() throws Exception {
        // The file is written to the app's cache directory so the activity can open it through a
        // file URI.
        final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "invite.ics");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Test//EN\r\nMETHOD:REQUEST\r\n"
                    + "BEGIN:VEVENT\r\nUID:plan-1@example.com\r\nDTSTAMP:20260101T090000Z\r\n"
                    + "DTSTART:20260108T100000Z\r\nDTEND:20260108T110000Z\r\nSUMMARY:Planning\r\nLOCATION:Room 7\r\n"
                    + "ORGANIZER;CN=Boss:mailto:boss@example.com\r\n"
                    + "ATTENDEE;CN=Ann;PARTSTAT=ACCEPTED:mailto:ann@example.com\r\n"
                    + "END:VEVENT\r\nEND:VCALENDAR\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // The display name extra is the value expected back from onFileNameReady.
        final Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/calendar")
                .putExtra(android.provider.OpenableColumns.DISPLAY_NAME, "invite.ics");

        final ViewEventDataSource source = load(intent);
        // A text/calendar view intent must select the .ics data source rather than the
        // stored-event one.
        assertTrue(source instanceof IcsDataSource);

        // Only these two callbacks are awaited; the other values are read straight after, so the
        // test relies on them having been told by then.
        await(() -> told.containsKey("onTitleReady") && told.containsKey("onFileAttendeesContentReady"));

        assertEquals("Planning", told.get("onTitleReady"));
        assertEquals("Room 7", told.get("onLocationReady"));
        assertEquals("REQUEST", told.get("onMethodReady"));
        assertEquals("invite.ics", told.get("onFileNameReady"));
        // true because the file's UID matches no event stored in the calendar.
        assertEquals(true, told.get("onEventMissingReady"));
        assertNotNull(told.get("onFileIcsCalendarContentReady"));
        // The file has one attendee line, so the list handed over must not be empty.
        assertFalse(((List<?>) told.get("onFileAttendeesContentReady")).isEmpty());
    }

    @Test
    public void icsFileOpenedWithAnAccountNameIsToldThatAccountsId() throws Exception {
        // Stores an account whose name matches the intent's account extra. Its id is read from the
        // URI the insert returns.
        final android.content.ContentValues account = new android.content.ContentValues();
        account.put("name", "me@example.com");
        account.put("type", "com.example");
        final long accountId = android.content.ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(com.garrobex.provider.MessageContract.AttachmentContract.AccountsContract.CONTENT_URI, account));
        final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "invite.ics");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Test//EN\r\nMETHOD:REQUEST\r\n"
                    + "BEGIN:VEVENT\r\nUID:plan-2@example.com\r\nDTSTAMP:20260101T090000Z\r\n"
                    + "DTSTART:20260108T100000Z\r\nDTEND:20260108T110000Z\r\nSUMMARY:Planning\r\n"
                    + "END:VEVENT\r\nEND:VCALENDAR\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // The account is given by name; the data source must turn it into the stored row's id.
        final Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/calendar")
                .putExtra("account", "me@example.com");

        load(intent);

        await(() -> told.containsKey("onAccountIdReady"));
        // accountId is boxed to a Long here, so the callback must pass the id as a long for the
        // values to be equal.
        assertEquals(accountId, told.get("onAccountIdReady"));
    }
}
