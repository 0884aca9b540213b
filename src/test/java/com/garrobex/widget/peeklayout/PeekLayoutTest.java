/*
 * Builds a PeekLayout from a 300 px peek view, a nested-scrolling ScrollView as content and a
 * toolbar subclass that records the peek's open and close callbacks. The test pulls the content
 * down by touch, then collapses the peek in code. It asserts the layout in both states. When open,
 * the content starts at the peek's 300 px and the toolbar is moved up by 300. When closed, the
 * peek is GONE and the content's top equals the toolbar's height. idle() advances two seconds so
 * any settle animation finishes.
 */
package com.garrobex.widget.peeklayout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PeekLayoutTest {

    /**
     * The overrides do not call super, so the base class's callback bodies never run here; only
     * the order of the callbacks is recorded.
     */
    static class RecordingToolbar extends PeekOverlayToolbar {
        final List<String> events = new ArrayList<>();
        RecordingToolbar(Context context) { super(context); }
        @Override public void onPeekOpened() { events.add("opened"); }
        @Override public void onPeekClosed() { events.add("closed"); }
    }

    @Test
    public void pullingTheContentDownRevealsThePeekAndCollapseHidesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PeekLayout layout = new PeekLayout(activity);
        View peek = new View(activity);
        ScrollView main = new ScrollView(activity);
        main.addView(new View(activity), new ViewGroup.LayoutParams(-1, 2000));
        // With nested scrolling on, the ScrollView can pass a pull it does not consume to a
        // nested-scrolling parent.
        main.setNestedScrollingEnabled(true);
        layout.addView(peek, new ViewGroup.LayoutParams(-1, 300));
        layout.addView(main, new ViewGroup.LayoutParams(-1, -1));
        layout.setPeekContentView(peek);
        layout.setContentView(main);
        RecordingToolbar toolbar = new RecordingToolbar(activity);
        layout.setPeekOverlayToolbar(toolbar);
        activity.setContentView(layout, new ViewGroup.LayoutParams(-1, -1));
        idle();
        assertEquals(View.GONE, peek.getVisibility());

        // The touch starts 50 px past the toolbar's height, below a toolbar that sits at the top.
        int y = toolbar.getHeight() + 50;
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int i = 1; i <= 5; i++) {
            // Five moves of 40 px, 50 ms apart, pull the finger 200 px down. The up event at y +
            // 200 ends on the last move's point.
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, 100, y + 40 * i, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, y + 200, 0));
        idle();
        assertEquals(List.of("opened"), toolbar.events);
        assertEquals(View.VISIBLE, peek.getVisibility());
        // The content's top now equals the peek's 300 px height, and the toolbar has moved up by
        // that same 300.
        assertEquals(300, main.getTop());
        assertEquals(-300f, toolbar.getY(), 0f);

        layout.collapsePeek();
        idle();
        assertEquals(List.of("opened", "closed"), toolbar.events);
        assertEquals(View.GONE, peek.getVisibility());
        // Once collapsed, the content sits directly under the toolbar again.
        assertEquals(toolbar.getHeight(), main.getTop());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
