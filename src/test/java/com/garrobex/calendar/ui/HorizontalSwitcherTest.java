/*
 * Tests HorizontalSwitcher paging inside a 1000 by 600 activity layout, driven by animateForward
 * and by synthetic horizontal drags. The factory makes plain views and logs next or previous when
 * a switch begins, and the finish listener logs whether the switch animated; tests read that log
 * in order together with which child getCurrentView and getNextView return. ViewSwitcherShadow is
 * needed so getNextView returns the child that is not displayed.
 */
package com.garrobex.calendar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The page switcher of the day and week panes, under the names its callers use. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ViewSwitcherShadow.class)
public class HorizontalSwitcherTest {

    private HorizontalSwitcher switcher;
    /**
     * Entries are next, previous or "finished true/false", in the order the switcher called them.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        switcher = new HorizontalSwitcher(activity);
        final Activity context = activity;
        switcher.setFactory(new HorizontalSwitcher.ViewSwitchListener() {
            @Override
            public View makeView() {
                return new View(context);
            }

            @Override
            public void onSwitchNext(HorizontalSwitcher s, View from, View to) {
                calls.add("next");
            }

            @Override
            public void onSwitchPrevious(HorizontalSwitcher s, View from, View to) {
                calls.add("previous");
            }
        });
        switcher.setOnSwitchFinishListener(new HorizontalSwitcher.OnSwitchFinishListener() {
            @Override
            public void onSwitchFinished(HorizontalSwitcher s, View from, View to, boolean animated) {
                calls.add("finished " + animated);
            }
        });
        activity.setContentView(switcher, new FrameLayout.LayoutParams(1000, 600));
        // The explicit measure and layout fix the width at 1000 px, which sets how far drags move
        // the pages and where an off-screen page rests.
        switcher.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        switcher.layout(0, 0, 1000, 600);
    }

    @Test
    public void animateForwardShowsTheOtherPage() {
        View first = switcher.getCurrentView();
        // Only the finish callback fires here, with animated false, and afterwards the first page
        // has become the next view.
        switcher.animateForward(true);
        ShadowLooper.idleMainLooper();

        assertSame(first, switcher.getNextView());
        assertEquals(1, calls.size());
        assertEquals("finished false", calls.get(0));
    }

    @Test
    public void aDragToTheLeftPreparesTheNextPageAndSwitches() {
        View first = switcher.getCurrentView();
        long t = SystemClock.uptimeMillis();
        // The drag goes from x 900 to 300 in ten moves of 60 px, one every 20 ms: 600 px to the
        // left.
        send(MotionEvent.ACTION_DOWN, t, 900);
        for (int i = 1; i <= 10; i++) {
            send(MotionEvent.ACTION_MOVE, t + i * 20, 900 - i * 60);
        }
        ShadowLooper.idleMainLooper();
        // The release comes 200 ms after the last move, at the same x of 300.
        send(MotionEvent.ACTION_UP, t + 400, 300);
        ShadowLooper.idleMainLooper();

        // The next page is prepared first and the animated finish is the last call.
        assertEquals("next", calls.get(0));
        assertEquals("finished true", calls.get(calls.size() - 1));
        assertSame(first, switcher.getNextView());
    }

    @Test
    public void aDragToTheRightPreparesThePreviousPageAndATapSwitchesNothing() {
        View first = switcher.getCurrentView();
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same x 50 ms apart are a tap: no callback fires and the current
        // page stays.
        send(MotionEvent.ACTION_DOWN, t, 500);
        send(MotionEvent.ACTION_UP, t + 50, 500);
        ShadowLooper.idleMainLooper();
        assertEquals(0, calls.size());
        assertSame(first, switcher.getCurrentView());

        // The second gesture moves right from 100 to 300 over 800 ms, 200 px in all, and turns to
        // the previous page.
        send(MotionEvent.ACTION_DOWN, t + 100, 100);
        send(MotionEvent.ACTION_MOVE, t + 500, 250);
        send(MotionEvent.ACTION_MOVE, t + 900, 300);
        ShadowLooper.idleMainLooper();
        send(MotionEvent.ACTION_UP, t + 1300, 300);
        ShadowLooper.idleMainLooper();

        assertEquals("previous", calls.get(0));
        assertEquals("finished true", calls.get(calls.size() - 1));
        assertSame(first, switcher.getNextView());
    }

    @Test
    public void aDragThatComesBackBeforeReleaseSendsTheNextPageBackOffTheRightEdge() {
        View first = switcher.getCurrentView();
        long t = SystemClock.uptimeMillis();
        // The finger moves 60 px left and then back to 890, only 10 px from where it started,
        // before release.
        send(MotionEvent.ACTION_DOWN, t, 900);
        send(MotionEvent.ACTION_MOVE, t + 200, 840);
        send(MotionEvent.ACTION_MOVE, t + 400, 890);
        send(MotionEvent.ACTION_MOVE, t + 600, 890);
        send(MotionEvent.ACTION_UP, t + 800, 890);
        ShadowLooper.idleMainLooper();

        assertSame(first, switcher.getCurrentView());
        assertEquals(0f, first.getTranslationX(), 0f);
        // The current page is back at 0 and the next page waits at 1000, one full width off the
        // right edge.
        assertEquals(1000f, switcher.getNextView().getTranslationX(), 0f);
    }

    private void send(int action, long time, float x) {
        // Down time and event time are both set to time, y is fixed at 300 and meta state is 0;
        // the event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, 300, 0);
        switcher.dispatchTouchEvent(event);
        event.recycle();
    }
}
