/*
 * Drives AttachmentListAdapter over one attachment row stored through MessageContract. The test
 * writes a real 512-byte file, inserts a row pointing at it and builds a MessageAttachmentValue
 * from the row read back. It then binds the adapter to an AttachmentListView and gives the list a
 * MessagingService for the same account. Finally it checks the row's shown name and that a tap
 * moves the stored state from 0 to 3.
 */
package com.garrobex.attachmentviews.ui.attachment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.garrobex.attachmentviews.R;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessagingService;
import com.garrobex.profile.ProfileManager;
import com.garrobex.provider.MessageContract;
import com.garrobex.stubs.Hosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** A message's attachment list: its rows, and a tap that downloads an attachment. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentListAdapterTest {

    @Test
    public void tappingANotSavedAttachmentDownloadsIt() throws Exception {
        Hosts.register();
        final Context context = RuntimeEnvironment.getApplication();
        final ContentResolver resolver = context.getContentResolver();
        final File source = new File(context.getCacheDir(), "minutes-source.txt");
        // The file's length matches the size column, so the row describes a file that exists under
        // the cache directory.
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write(new byte[512]);
        }
        final ContentValues values = new ContentValues();
        values.put("account_id", 3L);
        values.put("name", "minutes.txt");
        values.put("mime_type", "text/plain");
        values.put("uri", Uri.fromFile(source).toString());
        values.put("size", 512L);
        values.put("state", 0);
        final Uri row = resolver.insert(MessageContract.AttachmentContract.CONTENT_URI, values);
        final List<MessageAttachmentValue> attachments = new ArrayList<>();
        // Building the value from a cursor on the inserted row gives it the columns as the
        // provider stores them, so the adapter works on the same row the final query reads.
        try (Cursor cursor = resolver.query(row, null, null, null, null)) {
            cursor.moveToFirst();
            attachments.add(new MessageAttachmentValue(cursor));
        }

        final AttachmentListView list = new AttachmentListView(context);
        final AttachmentListAdapter adapter =
                new AttachmentListAdapter(context, list, attachments, ProfileManager.getCurrentProfile(context));
        list.setAdapter(adapter);
        // The service is made for account 3, the same account_id the attachment row was inserted
        // with.
        final MessagingService service = new MessagingService(3L, context);
        // Idling the main looper runs whatever constructing the service posted, before the list is
        // given the service.
        shadowOf(Looper.getMainLooper()).idle();
        list.setService(service);

        assertEquals(1, adapter.getCount());
        final View view = adapter.getView(0, null, list);
        assertEquals("minutes.txt",
                ((TextView) view.findViewById(R.id.attachment_name)).getText().toString());

        // Position 0 with id 0 is the only row; the click goes straight to the adapter's handler
        // rather than through a touch.
        adapter.onItemClick(list, view, 0, 0);

        try (Cursor cursor = resolver.query(row, new String[] {"state"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(3, cursor.getInt(0));
        }
        service.close();
    }
}
