/*
 * Scrolls a BBListView in which every twentieth row is a section header and checks what its
 * StickyHeaderDecoration shows. The decoration is found among the inner RecyclerView's item
 * decorations. Item decorations run when the recycler draws, so each scrollBy is followed by
 * draw() before any state is read. Rows are 40 px and the list is 400 px tall, so ten rows are on
 * screen at once, and scroll offsets convert to a top row by dividing by 40.
 */
package com.garrobex.widget.listview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StickyHeaderDecorationTest {

    static class Holder extends BBListView.ItemViewHolder {
        Holder(View view) { super(view); }
    }

    /** 40 rows of 40 px; rows 0 and 20 are section headers. */
    static class Adapter extends BBListView.ListAdapter2<Holder> {
        @Override public int getItemCount() { return 40; }
        /**
         * Rows 0 and 20 get view type 1, which isHeaderViewType treats as a header.
         */
        @Override public int getItemViewType(int position) { return position % 20 == 0 ? 1 : 0; }
        @Override public boolean isHeaderViewType(int viewType) { return viewType == 1; }
        @Override public long getItemId(int position) { return position; }
        @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(-1, 40));
            return new Holder(view);
        }
        /**
         * Header rows read "Section n" and the others "Row n"; the assertions compare against this
         * text.
         */
        @Override public void onBindViewHolder(Holder holder, int position) {
            ((TextView) holder.itemView).setText((position % 20 == 0 ? "Section " : "Row ") + position);
        }
    }

    @Test
    public void theSectionOfTheTopRowIsDrawnAsHeaderAndTheScrolledHeaderIsPinned() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BBListView list = new BBListView(activity);
        activity.setContentView(list, new ViewGroup.LayoutParams(-1, 400));
        list.setAdapter(new Adapter());
        shadowOf(Looper.getMainLooper()).idle();
        // The RecyclerView is taken to be BBListView's first child.
        RecyclerView recycler = (RecyclerView) list.getChildAt(0);
        StickyHeaderDecoration sticky = null;
        // If no StickyHeaderDecoration is registered, sticky stays null and the first
        // getCurrentHeaderView call fails the test with a NullPointerException.
        for (int i = 0; i < recycler.getItemDecorationCount(); i++) {
            if (recycler.getItemDecorationAt(i) instanceof StickyHeaderDecoration) {
                sticky = (StickyHeaderDecoration) recycler.getItemDecorationAt(i);
            }
        }

        // 100 px down puts row 2 at the top (100 / 40 = 2.5), still inside section 0.
        recycler.scrollBy(0, 100);
        draw(recycler);
        assertEquals("Section 0", ((TextView) sticky.getCurrentHeaderView()).getText().toString());

        // Section 20's own header starts to scroll off: it is pinned (the real row hidden).
        recycler.scrollBy(0, 20 * 40 - 100 + 10);
        // The total scroll is now 20 * 40 + 10 = 810 px. Header row 20 starts at 800, so it is 10
        // px past the top.
        draw(recycler);
        View header20 = recycler.findViewHolderForLayoutPosition(20).itemView;
        // While its pinned copy is drawn, the real row 20 is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, header20.getVisibility());

        // The total is now 1010 px, which puts row 25 at the top (1010 / 40 = 25.25), inside
        // section 20.
        recycler.scrollBy(0, 200);
        draw(recycler);
        assertEquals("Section 20", ((TextView) sticky.getCurrentHeaderView()).getText().toString());

        // Back at 800 px, row 20 sits exactly at the top and fully in view, and the real row is
        // shown again.
        recycler.scrollBy(0, -210);
        draw(recycler);
        assertEquals(View.VISIBLE, header20.getVisibility());
    }

    /**
     * The bitmap is sized to the recycler's laid-out bounds. A zero width or height makes
     * createBitmap throw, so layout must already have happened.
     */
    private static void draw(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
