/*
 * Stores an accepted invitation for ann, has MessagingServiceWrapper forward it to one contact,
 * then checks the toast and the message rows found by outbox. The wrapper is built before the loop
 * and the forward starts only on iteration 25, about half a second of looper time later; both
 * tests then poll until any toast appears. With account 7 a message named after the event is
 * written with that account id; with account -1 and an owner that has no account the failure toast
 * shows and no row is written.
 */
package com.garrobex.calendar.ics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract.Attendees;

import com.garrobex.calendar.R;
import com.garrobex.calendar2.SyncAdapterUtilsTest;
import com.garrobex.provider.MessageContract;
import com.garrobex.stubs.Hosts;
import com.garrobex.widget.tags.contact.email.EmailContact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** Forwarding an invitation from the calendar through the messaging service (MessagingServiceWrapper). */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceWrapperTest {
    private Context context;

    @Before
    public void setUp() {
        Hosts.register();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Reads subject and account_id of the rows with folder_id 4, where both tests look for the
     * forwarded message.
     */
    private Cursor outbox() {
        return context.getContentResolver().query(MessageContract.Messages.CONTENT_URI, new String[]{"subject", "account_id"},
                "folder_id=4", null, null);
    }

    @Test
    public void storedInvitationIsForwardedAsAMessage() throws Exception {
        long eventId = SyncAdapterUtilsTest.storeInvitation(context.getContentResolver(), "ann@example.com",
                Attendees.ATTENDEE_STATUS_ACCEPTED);
        MessagingServiceWrapper wrapper = new MessagingServiceWrapper(context, 7, "ann@example.com", "com.garrobex.test", "Ann");
        // Polls up to 500 times at 20 ms each, about 10 s, and stops at the first toast of either
        // kind.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            if (i == 25) {
                // Forwards to carl with the note FYI; the other arguments are passed as they
                // stand.
                wrapper.startForwardTask(eventId, "abc-123", "r-1", null, 1, 0, 0, 0, "FYI", "olga@example.com",
                        Collections.singletonList(new EmailContact("carl@example.com")), false, false);
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(context.getString(R.string.invitation_forwarded), ShadowToast.getTextOfLatestToast());
        try (Cursor sent = outbox()) {
            assertEquals(1, sent.getCount());
            sent.moveToFirst();
            // The subject is the stored event's title with Fw: in front.
            assertEquals("Fw: Planning", sent.getString(0));
            // account_id matches the 7 the wrapper was built with.
            assertEquals(7, sent.getLong(1));
        }
        // onDestroy runs after the assertions; the failure test does not call it.
        wrapper.onDestroy();
    }

    @Test
    public void withoutAnAccountForTheOwnerNothingIsSent() throws Exception {
        long eventId = SyncAdapterUtilsTest.storeInvitation(context.getContentResolver(), "ann@example.com",
                Attendees.ATTENDEE_STATUS_ACCEPTED);
        // Account -1 and an owner with no account of its own.
        MessagingServiceWrapper wrapper = new MessagingServiceWrapper(context, -1, "nobody@example.com", "com.garrobex.test", "Nobody");
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            if (i == 25) {
                // Same forward as above, but with a null note.
                wrapper.startForwardTask(eventId, "abc-123", "r-1", null, 1, 0, 0, 0, null, "olga@example.com",
                        Collections.singletonList(new EmailContact("carl@example.com")), false, false);
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(context.getString(R.string.invitation_not_forwarded), ShadowToast.getTextOfLatestToast());
        try (Cursor sent = outbox()) {
            // No row at all is written to that folder.
            assertEquals(0, sent.getCount());
        }
    }
}
