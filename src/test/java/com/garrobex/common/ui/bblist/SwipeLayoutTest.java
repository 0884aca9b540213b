/*
 * Drives a SwipeLayout row with synthetic touch streams under Robolectric and records what its
 * SwipeListener reports in a shared event list, so each test compares the exact sequence of
 * callbacks. row builds, attaches and lays out a 400 x 100 px row. release feeds a down, the moves
 * and an up. drag does the same and then runs the main looper for two seconds so the slide after
 * the lift can finish. The tests expect a long right swipe to report only the right action, a
 * short one only a finish, and a reset during the snap back to add nothing.
 */
package com.garrobex.common.ui.bblist;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garrobex.calendar.R;
import com.garrobex.common.ui.list.swipe.SwipeableItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SwipeLayoutTest {

    /**
     * Filled by the listener set up in row. JUnit builds a fresh test instance for each test, so
     * the list starts empty every time.
     */
    private final List<String> events = new ArrayList<>();

    private SwipeLayout row() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Gives the layout its left and right swipe icons through attributes, with the same
        // drawable for both.
        final SwipeLayout row = new SwipeLayout(activity, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.commonui_bblSwipeLeftIcon, "@drawable/tags_ic_delete_white_24dp")
            .addAttribute(R.attr.commonui_bblSwipeRightIcon, "@drawable/tags_ic_delete_white_24dp").build());
        row.addView(new TextView(activity));
        row.item = "row 1";
        row.listener = new SwipeLayout.SwipeListener() {
            @Override
            public void onRightActivated(SwipeableItem swipeLayout, Object item) {
                events.add("right activated " + item);
            }

            @Override
            public void onSwipeFinished(Object item) {
                events.add("finished " + item);
            }
        };
        // The row is attached, then measured and laid out by hand at 400 x 100 px, so the x values
        // in the drags fall on a known width: the long drag ends at x 330, the short one at x 45.
        activity.setContentView(row);
        row.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        row.layout(0, 0, 400, 100);
        return row;
    }

    private void drag(SwipeLayout row, float... xs) {
        release(row, xs);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Drags and lifts the finger, leaving the slide that follows it running. */
    private void release(SwipeLayout row, float... xs) {
        // Every event shares this down time and each step comes 300 ms after the last. With five
        // xs, the moves fall at 300 to 1200 ms and the up at start + 1500 ms.
        final long start = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, xs[0], 50, 0));
        for (int i = 1; i < xs.length; i++) {
            row.dispatchTouchEvent(MotionEvent.obtain(start, start + 300L * i, MotionEvent.ACTION_MOVE, xs[i], 50, 0));
        }
        // The up repeats the last x, so the lift adds no travel of its own.
        final float last = xs[xs.length - 1];
        row.dispatchTouchEvent(MotionEvent.obtain(start, start + 300L * xs.length, MotionEvent.ACTION_UP, last, 50, 0));
    }

    @Test
    public void aLongSwipeToTheRightActivatesTheRightAction() {
        drag(row(), 10, 60, 150, 250, 330);
        assertEquals(List.of("right activated row 1"), events);
    }

    @Test
    public void aShortSwipeSnapsBackWithoutAnAction() {
        drag(row(), 10, 30, 45);
        assertEquals(List.of("finished row 1"), events);
    }

    @Test
    public void aSnapBackCutShortByAResetActivatesNothing() {
        final SwipeLayout row = row();
        release(row, 10, 30, 45);
        // Called before any looper time passes, so the snap back begun by release is still running
        // when the reset cuts in.
        row.animateReset(false);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("finished row 1"), events);
    }
}
