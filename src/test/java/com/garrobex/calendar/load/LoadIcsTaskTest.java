/*
 * Checks that LoadIcsTask reads an .ics file through a file Uri and hands the result to its
 * ParseListener, or shows a toast when the file can't be read. The tests call parseIcs and then
 * deliverResult directly on the test thread, in that order, so no loader thread is involved.
 */
package com.garrobex.calendar.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract.Events;

import com.garrobex.calendar.ics2.IcsParser;
import com.garrobex.calendar.ics2.IcsParserTest;

import net.fortuna.ical4j.model.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** Opening an .ics file for the details screen (LoadIcsTask and its ParseListener). */
@RunWith(RobolectricTestRunner.class)
public class LoadIcsTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Slots for the method, the event values and the parsed calendar passed to onFileLoaded; JUnit
     * makes a new instance for each test, so they start null and stay null if the listener is
     * never called.
     */
    private final Object[] delivered = new Object[3];
    private final LoadFileTask.ParseListener listener = new LoadFileTask.ParseListener() {
        @Override
        public void onFileLoaded(Context c, String method, ContentValues event, ArrayList<ContentValues> attendees,
                                 ContentValues alarm, com.garrobex.calendar.ics.MeetingHistoryData icsData, Calendar parseInfo) {
            delivered[0] = method;
            delivered[1] = event;
            delivered[2] = parseInfo;
        }
    };

    private LoadIcsTask taskFor(String ics) throws Exception {
        // Rewrites the same cache-dir file on each call; try-with-resources closes it so the whole
        // text is on disk before the task opens it.
        File file = new File(context.getCacheDir(), "shown.ics");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(ics.getBytes(StandardCharsets.UTF_8));
        }
        return new LoadIcsTask(context, Uri.fromFile(file), "ann@example.com", listener);
    }

    @Test
    public void parsedInvitationReachesTheListener() throws Exception {
        LoadIcsTask task = taskFor(IcsParserTest.INVITE);
        task.deliverResult(task.parseIcs());
        assertEquals("REQUEST", delivered[0]);
        assertEquals("Planning", ((ContentValues) delivered[1]).getAsString(Events.TITLE));
        assertNotNull(delivered[2]);
    }

    @Test
    public void unreadableFileIsReportedInsteadOfShown() throws Exception {
        // Nothing is ever written to this path, so opening it fails.
        LoadIcsTask task = new LoadIcsTask(context, Uri.fromFile(new File(context.getCacheDir(), "missing.ics")),
                "ann@example.com", listener);
        IcsParser.ParseResult result = task.parseIcs();
        assertEquals(IcsParser.ParseResult.IO_EXCEPTION, result);
        task.deliverResult(result);
        // On failure the listener is never called, so its slot keeps its initial null, and the
        // user sees the read-failure string as a toast instead.
        assertEquals(null, delivered[0]);
        assertEquals(context.getString(com.garrobex.calendar.R.string.view_event_fragment_file_read_failed),
                ShadowToast.getTextOfLatestToast());
    }
}
