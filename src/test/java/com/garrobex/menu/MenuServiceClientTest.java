/*
 * Drives MenuServiceClient against the hosts that Hosts.register() installs. Calendar permissions
 * are granted, the calendar's menu provider is registered, and a message item of the email type is
 * written. The client is then asked for that item's menu. The single item expected is the
 * calendar's invite: an ACTION_INSERT aimed at EditEventActivity, carrying the message subject as
 * the event title and a recipient address as EXTRA_EMAIL.
 */
package com.garrobex.menu;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import com.garrobex.calendar.event.EditEventActivity;
import com.garrobex.calendar.provider.CalendarMenuProviderTest;
import com.garrobex.menu.request.MenuServiceClient;
import com.garrobex.profile.ProfileManager;
import com.garrobex.stubs.Hosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

/** The client other screens use to build a menu from what the menu service lists for an item's type. */
@RunWith(RobolectricTestRunner.class)
public class MenuServiceClientTest {

    /**
     * Nobody owns the email type here, only the calendar shares it: the service's fallback provider answers,
     * with what the calendar (its guest) offers, on the first request and again from the client's cache.
     */
    @Test
    public void aSharedTypesMenuComesFromTheProvidersTheServiceLists() {
        final Application app = RuntimeEnvironment.getApplication();
        Hosts.register();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        CalendarMenuProviderTest.registerAndWait();
        final String email = "vnd.android.cursor.item/vnd.bb.email-message";
        // Each recipient row pairs an address with a flag; the assertion below expects the address
        // of the first row, flagged "1", to be the one put in EXTRA_EMAIL.
        final Uri message = CalendarMenuProviderTest.message(app.getContentResolver(), email, "Budget",
                new String[][]{{"olga@example.com", "1"}, {"ann@example.com", "0"}}, null);

        // A new client is built on each of the two passes, so the second pass checks that a
        // repeated request for the same item still yields the same single invite.
        for (int request = 0; request < 2; request++) {
            final MenuServiceClient client = new MenuServiceClient();
            client.queueItem(new RequestedItem(message, email, 0, ProfileManager.getCurrentProfile(app)));
            final List<MenuItemDetails> items = client.getMenuItems(app, 7);

            // Exactly one item is expected, so nothing besides the calendar's invite may be
            // offered for this type.
            assertEquals(1, items.size());
            final Intent invite = items.get(0).getIntent();
            assertEquals(Intent.ACTION_INSERT, invite.getAction());
            assertEquals(EditEventActivity.class.getName(), invite.getComponent().getClassName());
            assertEquals("Budget", invite.getStringExtra(CalendarContract.Events.TITLE));
            assertEquals("olga@example.com", invite.getStringExtra(Intent.EXTRA_EMAIL));
        }
    }
}
