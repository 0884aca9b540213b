/*
 * Inserts one message into the message store, binds MarkUnreadPresenter to a menu inflated from
 * the event screen's menu resource, and flips the message's state with markUnread and markRead.
 * After each flip it reads the stored state column back through state() and checks which of the
 * two menu actions is shown. The presenter is given its activity, its menu, an event id and the
 * message's row URI before any flip, in that order.
 */
package com.garrobex.calendar.ui.viewevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import com.garrobex.calendar.R;
import com.garrobex.calendar.ui.viewevent.presenter.MarkUnreadPresenter;
import com.garrobex.provider.MessageContract;
import com.garrobex.stubs.Hosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The menu actions on the meeting message an event was opened from, through the message store.
 */
@RunWith(RobolectricTestRunner.class)
public class MarkUnreadTest {

    @Test
    public void meetingMessageCanBeMarkedUnreadAndReadAgain() {
        Hosts.register();
        final Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final ContentResolver resolver = activity.getContentResolver();
        final ContentValues message = new ContentValues();
        message.put("account_id", 3L);
        message.put("subject", "Invitation: Design review");
        // The message starts in state 0x40. Marking it unread must store 0x80, and marking it read
        // must store 0x40 again.
        message.put("state", 0x40L);
        // The returned row URI serves both as the presenter's message id, passed as a string, and
        // as the address that state() queries.
        final Uri uri = resolver.insert(MessageContract.Messages.CONTENT_URI, message);

        final MarkUnreadPresenter markUnread = new MarkUnreadPresenter();
        markUnread.setActivity(activity);
        // A PopupMenu supplies a real Menu to inflate into without needing an action bar.
        final Menu menu = new PopupMenu(activity, new View(activity)).getMenu();
        activity.getMenuInflater().inflate(R.menu.view_event, menu);
        markUnread.bindMenu(menu);
        markUnread.setEventId(3L);
        markUnread.setMessageId(uri.toString());
        // In the starting state only the mark-unread action is offered.
        assertTrue(menu.findItem(R.id.view_event_menu_mark_unread_action).isVisible());

        assertTrue(markUnread.markUnread());
        assertEquals(0x80L, state(resolver, uri));
        assertTrue(menu.findItem(R.id.view_event_menu_mark_read_action).isVisible());

        assertTrue(markUnread.markRead());
        assertEquals(0x40L, state(resolver, uri));
        assertTrue(menu.findItem(R.id.view_event_menu_mark_unread_action).isVisible());
    }

    /**
     * Reads only the state column of the given row. moveToFirst is asserted so that a missing row
     * fails instead of being read, and the cursor is closed by try-with-resources.
     */
    private static long state(ContentResolver resolver, Uri message) {
        try (Cursor cursor = resolver.query(message, new String[] {"state"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getLong(0);
        }
    }
}
