/*
 * Checks that a row of the attachments list, once bound to a second attachment, shows only that
 * attachment's progress. The test adds an account and two attachment rows through the content
 * resolver and waits until the adapter has loaded both. It then binds one holder to position 1 and
 * then to position 0, changes both rows, and waits for the progress bar to show the second row's
 * half-downloaded size. Queries and reloads post their results to the main looper, so every wait
 * goes through await, which pumps that looper.
 */
package com.garrobex.calendar.ui.attachments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.garrobex.calendar.R;
import com.garrobex.provider.MessageContract;
import com.garrobex.stubs.Hosts;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The attachments list: its rows follow the message store's attachment rows.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsAdapterTest {

    /** Runs the main looper until the condition holds: queries and reloads run on worker threads. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 500 rounds of 10 ms, about five seconds: idle runs the tasks that workers
        // have posted to the main looper, and the sleep gives those workers time to finish.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checks the condition once more after the loop, so a condition that never held fails with
        // "timed out" and no test goes on with partly loaded data.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Inserts one attachment row of 2048 bytes with state 0 and returns its row uri; the 2048 is
     * what makes the later 1024 come out as 50 percent.
     */
    private static Uri attachment(ContentResolver resolver, long accountId, String name) {
        final ContentValues row = new ContentValues();
        row.put("account_id", accountId);
        row.put("name", name);
        row.put("mime_type", "application/pdf");
        row.put("size", 2048L);
        row.put("state", 0);
        return resolver.insert(MessageContract.AttachmentRowColumns.CONTENT_URI, row);
    }

    @Test
    public void aRowReboundToAnotherAttachmentNoLongerFollowsTheFirst() throws Exception {
        Hosts.register();
        final Activity activity = Robolectric.setupActivity(Activity.class);
        final ContentResolver resolver = activity.getContentResolver();
        final ContentValues account = new ContentValues();
        account.put("name", "me@example.com");
        account.put("type", "com.garrobex.email.unified");
        // The account row's id is parsed from the uri that insert returns, and both attachments
        // are then stored under it.
        final long accountId = ContentUris.parseId(resolver.insert(MessageContract.AttachmentContract.AccountsContract.CONTENT_URI, account));
        final Uri first = attachment(resolver, accountId, "first.pdf");
        final Uri second = attachment(resolver, accountId, "second.pdf");

        final RecyclerView list = new RecyclerView(activity);
        final AttachmentsAdapter adapter = new AttachmentsAdapter(list, null);
        // Binding needs both rows loaded, because the test uses positions 0 and 1.
        await(() -> adapter.getItemCount() == 2);
        final AttachmentsAdapter.AttachmentViewHolder holder = adapter.newViewHolder(list, 0);
        activity.setContentView(holder.view);
        // Newest first: position 1 is the first attachment, position 0 the second.
        adapter.bindViewHolder(holder, 1);
        // The same holder now shows the second attachment; the rest of the test checks that the
        // earlier binding no longer reaches it.
        adapter.bindViewHolder(holder, 0);

        final ContentValues local = new ContentValues();
        local.put("state", 3);
        // The first attachment's state changes to 3; only a holder still bound to the first row
        // would react to this.
        resolver.update(first, local, null, null);
        final ContentValues half = new ContentValues();
        half.put("downloaded_size", 1024L);
        resolver.update(second, half, null, null);

        // Reloads run one after another, so the first attachment's is done by the time the second's shows.
        final ProgressBar progress = (ProgressBar) holder.view.findViewById(R.id.attachment_view_progress_bar);
        // 1024 of the second row's 2048 bytes is 50 percent, a value that only the second row can
        // produce.
        await(() -> progress.getProgress() == 50);
        // The ready icon stays hidden, so the change to the first row's state never reached this
        // holder.
        assertEquals(View.INVISIBLE, holder.view.findViewById(R.id.attachment_view_ready_icon).getVisibility());
    }
}
