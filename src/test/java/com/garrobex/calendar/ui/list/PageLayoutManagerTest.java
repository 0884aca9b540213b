/*
 * Tests the paged layout manager on a RecyclerView of 48 text items shown at 400 by 600 pixels,
 * starting at position 20. A step forward or backward moves one position, and a step downward or
 * upward moves twelve: 20 forward gives 21, and 21 downward gives 33. The can-move checks refuse
 * steps past either end. Drags at the first and last positions let the page move only in the
 * direction the list allows and can be taken back.
 */
package com.garrobex.calendar.ui.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The month pager of the quick picker: one step is a month sideways, a year up or down. */
@RunWith(RobolectricTestRunner.class)
public class PageLayoutManagerTest {

    private RecyclerView recyclerView;
    private PageLayoutManager pager;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        recyclerView = new RecyclerView(activity);
        // The tests bear out 1 as the sideways step and 12 as the vertical one.
        pager = new PageLayoutManager(recyclerView, 1, 12);
        recyclerView.setLayoutManager(pager);
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("month " + position);
            }

            @Override
            public int getItemCount() {
                return 48;
            }
        });
        activity.setContentView(recyclerView, new FrameLayout.LayoutParams(400, 600));
        pager.scrollToPosition(20);
        // scrollToPosition takes effect only at the next layout pass, so the test lays out before
        // reading the page.
        layout();
    }

    /**
     * Measures and lays out at an exact 400 by 600 and idles the main looper before and after, so
     * posted scrolls and layout requests have run.
     */
    private void layout() {
        ShadowLooper.idleMainLooper();
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 400, 600);
        ShadowLooper.idleMainLooper();
    }

    private String shown() {
        return ((TextView) pager.getCurrentPageView()).getText().toString();
    }

    @Test
    public void stepsAMonthSidewaysAndAYearUpOrDown() {
        assertEquals("month 20", shown());
        assertEquals(0, pager.getCurrentPageView().getLeft());

        pager.scrollForward();
        layout();
        assertEquals(21, pager.getCurrentBoundPosition());
        assertEquals("month 21", shown());

        pager.scrollDownward();
        layout();
        assertEquals("month 33", shown());

        pager.scrollUpward();
        // Both steps are queued before a single layout: 33 upward is 21, and 21 backward is 20.
        pager.scrollBackward();
        layout();
        assertEquals("month 20", shown());
    }

    @Test
    public void stopsAtTheEnds() {
        // From 3, a step upward would reach -9, so it is refused and the position stays 3, while a
        // step backward to 2 is allowed.
        pager.scrollToPosition(3);
        layout();
        assertFalse(pager.canMoveUpwardPosition());
        assertTrue(pager.canMoveBackwardPosition());
        pager.scrollUpward();
        assertEquals(3, pager.getCurrentBoundPosition());

        // 47 is the last of 48 items: 48 forward and 59 downward are out of range, but 35 upward
        // is allowed.
        pager.scrollToPosition(47);
        layout();
        assertFalse(pager.canMoveForwardPosition());
        assertFalse(pager.canMoveDownwardPosition());
        assertTrue(pager.canMoveUpwardPosition());
        assertEquals("month 47", shown());
    }

    /** Drags sideways; the first five steps only pick the axis, then each step moves the page. */
    private void drag(int... steps) {
        for (int dx : steps) {
            recyclerView.scrollBy(dx, 0);
        }
    }

    @Test
    public void aDragAtTheFirstOrLastMonthStopsAtTheEdgeAndCanBeTakenBack() {
        pager.scrollToPosition(0);
        layout();
        // At position 0, a first drag toward earlier months leaves the page where it was.
        drag(-30);
        assertEquals(0, pager.getCurrentPageView().getLeft());
        drag(10, 10, 10, 10, 10, 30);
        assertEquals(-30, pager.getCurrentPageView().getLeft());
        // scrollBy with -20 moves the content 20 pixels right, so the left edge goes from -30 to
        // -10.
        drag(-20);
        assertEquals(-10, pager.getCurrentPageView().getLeft());

        pager.scrollToPosition(47);
        layout();
        // At the last position the drag mirrors the first case: 30 toward later months is held at
        // 0, and then 30 taken back by 20 leaves 10.
        drag(30);
        assertEquals(0, pager.getCurrentPageView().getLeft());
        drag(-10, -10, -10, -10, -10, -30);
        assertEquals(30, pager.getCurrentPageView().getLeft());
        drag(20);
        assertEquals(10, pager.getCurrentPageView().getLeft());
    }
}
