/*
 * Checks FanLayout's open and close cycle. Three FloatingActionButtons are added as items, and a
 * single events list records the open and close callbacks together with the item clicks, so the
 * test can assert their order. The root button is pressed through Enter key events rather than
 * performClick. idle() advances the main looper by a second after each step so that animations
 * finish before visibility and bounds are read.
 */
package com.garrobex.widget.fab;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FanLayoutTest {

    @Test
    public void rootButtonOpensTheFanAndAChildClickClosesItThenClicksTheChild() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FanLayout fan = new FanLayout(activity);
        List<String> events = new ArrayList<>();
        FloatingActionButton[] items = new FloatingActionButton[3];
        for (int i = 0; i < items.length; i++) {
            // Each lambda captures its own copy n, because it cannot read the loop variable i,
            // which keeps changing.
            final int n = i;
            items[i] = new FloatingActionButton(activity);
            items[i].setOnClickListener(v -> events.add("click " + n));
            fan.addView(items[i]);
        }
        fan.setOnOpenStateChangeListener(new FanLayout.OpenStateListener() {
            @Override public void onOpened() { events.add("opened"); }
            @Override public void onClosed() { events.add("closed"); }
            @Override public void onProgress(float progress) { }
        });
        activity.setContentView(fan, new ViewGroup.LayoutParams(-1, -1));
        idle();
        // Before any interaction the items are hidden as INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, items[1].getVisibility());

        FloatingActionButton root = fan.getRootButton();
        // Both events are needed: a view acts on the Enter key's up only after it has seen the
        // matching down.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
        assertEquals(View.VISIBLE, items[1].getVisibility());
        // The items fan out above the root button.
        assertEquals(true, items[1].getBottom() <= root.getTop());

        // A single item click both closes the fan and runs that item's own listener.
        items[1].performClick();
        idle();
        // The list shows that onClosed runs before the item's click listener. onProgress calls are
        // not recorded.
        assertEquals(List.of("opened", "closed", "click 1"), events);
        assertEquals(View.INVISIBLE, items[1].getVisibility());
    }

    /**
     * Moves the paused main looper's clock forward by one second, running every task and animation
     * frame due within that time.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
