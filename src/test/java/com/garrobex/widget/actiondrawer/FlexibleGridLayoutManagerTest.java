/*
 * Lays out a RecyclerView of three ButtonView cells with FlexibleGridLayoutManager in an exactly
 * 1000 by 200 px frame under Robolectric, then reads back where each cell sits and how far its
 * button layout is shifted sideways. The recycler is measured and then laid out before any child
 * is read. Until layout runs, the recycler has no child views and getChildAt gives null.
 */
package com.garrobex.widget.actiondrawer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import k5.ButtonView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlexibleGridLayoutManagerTest {

    @Test
    public void aRowOfThreeTakesEqualThirdsWithTheOuterButtonsPushedOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        // The manager is given 5 spans but the adapter has only three items, so this covers a row
        // that is not full. The asserted lefts show the three cells sharing the width equally
        // rather than each taking a fifth.
        recycler.setLayoutManager(new FlexibleGridLayoutManager(activity, 5));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public int getItemCount() { return 3; }
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Each cell is a match-parent ButtonView, 60 px tall, holding a single 40 by 40
                // child view.
                ButtonView cell = new ButtonView(parent.getContext(), null);
                cell.addView(new View(parent.getContext()), new ViewGroup.LayoutParams(40, 40));
                cell.setLayoutParams(new RecyclerView.LayoutParams(-1, 60));
                return new RecyclerView.ViewHolder(cell) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
        });
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1000, 200);

        // Values are stored by adapter position, not by child index, so the arrays come out in
        // item order whatever order the recycler attaches its children in.
        int[] lefts = new int[3];
        float[] shifts = new float[3];
        for (int i = 0; i < 3; i++) {
            ButtonView cell = (ButtonView) recycler.getChildAt(i);
            lefts[recycler.getChildAdapterPosition(cell)] = cell.getLeft();
            shifts[recycler.getChildAdapterPosition(cell)] = cell.getButtonLayout().getTranslationX();
        }
        // 1000 / 3 truncates to 333, so the cells start at 0, 333 and 666.
        assertEquals("[0, 333, 666]", java.util.Arrays.toString(lefts));
        // A positive translation moves a view right. The first cell's button layout moves right by
        // 67 px and the last one's moves left by 67 px, both toward the middle, while the middle
        // cell's stays put.
        assertEquals("[67.0, 0.0, -67.0]", java.util.Arrays.toString(shifts));
    }
}
