/*
 * Drags the child of a ClosableSlidingLayout down with synthetic touches and checks where it
 * settles and what its SheetCallback hears. open builds a fresh 480 x 400 px layout whose single
 * child is also its dragView. dragTo feeds ten even move steps and lifts. It then alternates main
 * looper time with computeScroll so the settle can advance. Each call to open replaces the shared
 * fields, which lets one test run two drags.
 */
package com.garrobex.widget.bottomsheet;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ClosableSlidingLayoutTest {

    private ClosableSlidingLayout layout;
    private View sheet;

    private void open() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new ClosableSlidingLayout(activity);
        sheet = new View(activity);
        layout.addView(sheet);
        // Set directly, so the child that gets dragged is this sheet.
        layout.dragView = sheet;
        activity.setContentView(layout);
        layout.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 480, 400);
    }

    /** Drags the sheet down slowly from y 50 to the given y and lets go; then lets it settle. */
    private void dragTo(float y) {
        final long start = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten steps of (y - 50) / 10 each, 100 ms apart. For y 300 that is 25 px per step,
            // ending at 300.
            layout.dispatchTouchEvent(MotionEvent.obtain(start, start + 100L * i, MotionEvent.ACTION_MOVE, 100,
                50 + (y - 50) * i / 10, 0));
        }
        // The up comes 2000 ms after the down, a long second after the last move, which keeps the
        // release slow.
        layout.dispatchTouchEvent(MotionEvent.obtain(start, start + 2000, MotionEvent.ACTION_UP, 100, y, 0));
        // A hundred frames of 16 ms, 1.6 s in all. computeScroll is called by hand after each
        // frame because nothing here draws the view.
        for (int i = 0; i < 100; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            layout.computeScroll();
        }
    }

    @Test
    public void aSheetDraggedPastHalfItsHeightSettlesClosedAndAShortDragSettlesBack() {
        open();
        // A 250 px drag passes half the 400 px height, so the sheet should settle at y 400, fully
        // below the layout. The later 70 px drag does not pass half, so the sheet should go back
        // to y 0.
        dragTo(300);
        assertEquals(400, sheet.getTop());

        open();
        dragTo(120);
        assertEquals(0, sheet.getTop());
    }

    @Test
    public void aSheetDraggedClosedTellsItsCallbackOnce() {
        open();
        final List<String> calls = new ArrayList<>();
        layout.sheetCallback = new ClosableSlidingLayout.SheetCallback() {
            @Override
            public void onSheetClosed() {
                calls.add("closed");
            }

            @Override
            public void onSheetDismissed() {
                calls.add("dismissed");
            }
        };
        dragTo(300);
        // Expects one onSheetClosed and no dismissal.
        assertEquals(List.of("closed"), calls);
    }
}
