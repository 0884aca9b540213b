/*
 * Builds a MultiIntentActivity whose launch intent carries, under the multiselect extra, two
 * MenuItemDetails, each holding a VIEW intent for a different calendar event. It checks that
 * creating the activity is enough to start both intents and to mark the activity finishing.
 */
package com.garrobex.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;

/** A multi-select menu item runs each of its items' intents, then closes. */
@RunWith(RobolectricTestRunner.class)
public class MultiIntentActivityTest {

    @Test
    public void runsEveryIntentOfTheSelectionAndFinishes() {
        final ArrayList<MenuItemDetails> items = new ArrayList<>();
        items.add(new MenuItemDetails(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.calendar/events/1")), 1));
        items.add(new MenuItemDetails(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.calendar/events/2")), 1));
        // The key must match the one MultiIntentActivity reads, and putParcelableArrayListExtra
        // only accepts this list because MenuItemDetails is Parcelable.
        final Intent intent = new Intent().putParcelableArrayListExtra("com.garrobex.menu.service.multiselect", items);

        // Only create() runs, so starting the intents and finishing have to happen in onCreate.
        final MultiIntentActivity activity = Robolectric.buildActivity(MultiIntentActivity.class, intent).create().get();

        // The loop drains the shadow's queue until getNextStartedActivity returns null, and a set
        // is used so the check does not depend on the order in which the intents were started.
        final java.util.Set<String> started = new java.util.HashSet<>();
        for (Intent next; (next = Shadows.shadowOf(activity).getNextStartedActivity()) != null; ) {
            started.add(next.getDataString());
        }
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("content://com.android.calendar/events/1",
                "content://com.android.calendar/events/2")), started);
        assertTrue(activity.isFinishing());
    }
}
