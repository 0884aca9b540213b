/*
 * Checks how FlowLayoutManager places RecyclerView items in a 400 x 800 px list: wrap-content
 * items share a row, full-width ones take a row alone, and rows stack 100 px apart. The helpers
 * build a list on an activity context, make an adapter of equal items whose count sits in a
 * one-element array, and run a layout pass at a fixed size. A test can change that count and call
 * notifyDataSetChanged. Each test lays out, scrolls or changes the data, lays out again, and reads
 * child positions. The scrolling tests cover the ends of the list, padding, adapter swaps and
 * decoration insets.
 */
package com.garrobex.common.ui.recycler;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlowLayoutManagerTest {

    /** Lays the list out at 400 x 800 px. */
    private static void layout(RecyclerView list) {
        // Exact specs pin the size, so the expected offsets in the tests are plain pixels. This
        // measure and layout pass is what makes the manager place its children.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);
    }

    /** A list laid out by a FlowLayoutManager, showing the adapter. */
    private static RecyclerView list(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
        final RecyclerView list = new RecyclerView(Robolectric.buildActivity(Activity.class).setup().get());
        list.setLayoutManager(new FlowLayoutManager());
        list.setAdapter(adapter);
        return list;
    }

    /** count[0] text items, each of the given width and 100 px high. */
    private static RecyclerView.Adapter<RecyclerView.ViewHolder> items(final int width, final int[] count) {
        // getItemCount reads count[0] on every call, so a test can write a new count and notify
        // the adapter instead of building a new one.
        return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                final TextView view = new TextView(parent.getContext());
                // Each item has a fixed 100 px height. Its width is the value passed in: a pixel
                // size, MATCH_PARENT or WRAP_CONTENT.
                view.setLayoutParams(new RecyclerView.LayoutParams(width, 100));
                return new RecyclerView.ViewHolder(view) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("item " + position);
            }

            @Override
            public int getItemCount() {
                return count[0];
            }
        };
    }

    @Test
    public void shortItemsShareARowAndAFullWidthItemTakesOneOfItsOwn() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new FlowLayoutManager());
        // One width per position. getItemViewType returns the position, so onCreateViewHolder can
        // index this array by view type.
        final int[] widths = {RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT,
            RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT};
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                final TextView view = new TextView(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(widths[viewType], 100));
                return new RecyclerView.ViewHolder(view) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("item " + position);
            }

            @Override
            public int getItemViewType(int position) {
                return position;
            }

            @Override
            public int getItemCount() {
                return widths.length;
            }
        });
        layout(list);

        final RecyclerView.LayoutManager manager = list.getLayoutManager();
        // Items 0 and 1 share the first row, at x 0 and x 200. The MATCH_PARENT item 2 fills a 400
        // px row of its own at y 100, and item 3 moves on to the next row at y 200.
        assertEquals(0, manager.findViewByPosition(0).getLeft());
        assertEquals(200, manager.findViewByPosition(1).getLeft());
        assertEquals(0, manager.findViewByPosition(1).getTop());
        assertEquals(100, manager.findViewByPosition(2).getTop());
        assertEquals(400, manager.findViewByPosition(2).getWidth());
        assertEquals(200, manager.findViewByPosition(3).getTop());
    }

    @Test
    public void aListThatShrinksBelowTheFirstShownRowStartsAgainAtTheTop() {
        // Forty full-width rows of 100 px make 4000 px of content against an 800 px viewport.
        final int[] count = {40};
        final RecyclerView list = list(items(RecyclerView.LayoutParams.MATCH_PARENT, count));
        layout(list);
        for (int i = 0; i < 20; i++) {
            list.scrollBy(0, 100);
        }
        assertEquals(19, list.getChildAdapterPosition(list.getChildAt(0)));

        // Shrinks the list to 5 items, below position 19, the first one shown. The test expects
        // the list to start again from position 0: all five rows fit in 800 px, so all five are
        // attached and the first sits at y 0.
        count[0] = 5;
        list.getAdapter().notifyDataSetChanged();
        layout(list);

        assertEquals(5, list.getChildCount());
        assertEquals(0, list.getLayoutManager().findViewByPosition(0).getTop());
    }

    @Test
    public void aShortItemLeftAloneAtTheEndPairsWithAnItemAddedAfterIt() {
        // Three wrap-content items lay out as a pair plus item 2 alone on the second row. After a
        // fourth item is added, item 2 should keep its 200 px half width and item 3 should join
        // its row at y 100.
        final int[] count = {3};
        final RecyclerView list = list(items(RecyclerView.LayoutParams.WRAP_CONTENT, count));
        layout(list);

        count[0] = 4;
        list.getAdapter().notifyDataSetChanged();
        layout(list);

        final RecyclerView.LayoutManager manager = list.getLayoutManager();
        assertEquals(200, manager.findViewByPosition(2).getWidth());
        assertEquals(100, manager.findViewByPosition(3).getTop());
    }

    @Test
    public void scrollingToTheEndStopsTheLastRowAtTheBottomPadding() {
        final RecyclerView list = list(items(RecyclerView.LayoutParams.MATCH_PARENT, new int[] {40}));
        // The 50 px bottom padding leaves 750 px of usable height. Two hundred scrolls of 30 px
        // ask for 6000 px, far past the end, so the list should stop with item 39's bottom at 800
        // - 50 = 750.
        list.setPadding(0, 0, 0, 50);
        layout(list);
        for (int i = 0; i < 200; i++) {
            list.scrollBy(0, 30);
        }

        assertEquals(750, list.getLayoutManager().findViewByPosition(39).getBottom());
    }

    @Test
    public void aFastScrollStopsAtTheLastRowAndBackAtTheFirst() {
        final RecyclerView list = list(items(RecyclerView.LayoutParams.MATCH_PARENT, new int[] {40}));
        layout(list);

        // One 5000 px scroll is more than the 3200 px range (4000 - 800), so the test expects it
        // to clamp with item 39's bottom at 800. The reverse scroll should likewise clamp with
        // item 0's top at 0.
        list.scrollBy(0, 5000);
        assertEquals(800, list.getLayoutManager().findViewByPosition(39).getBottom());

        list.scrollBy(0, -5000);
        assertEquals(0, list.getLayoutManager().findViewByPosition(0).getTop());
    }

    @Test
    public void tilesStartAtTheLeftPaddingAndKeepTheirMeasuredWidth() {
        final RecyclerView list = list(items(RecyclerView.LayoutParams.WRAP_CONTENT, new int[] {2}));
        // With 40 px of left padding, 360 px of width is left. Each wrap-content tile is expected
        // to be 180 px, half of that, so item 0 sits at x 40 and item 1 at 40 + 180 = 220.
        list.setPadding(40, 0, 0, 0);
        layout(list);

        final RecyclerView.LayoutManager manager = list.getLayoutManager();
        assertEquals(40, manager.findViewByPosition(0).getLeft());
        assertEquals(180, manager.findViewByPosition(0).getWidth());
        assertEquals(220, manager.findViewByPosition(1).getLeft());
    }

    @Test
    public void aNewAdapterIsShownFromItsFirstItem() {
        final RecyclerView list = list(items(RecyclerView.LayoutParams.MATCH_PARENT, new int[] {40}));
        layout(list);
        for (int i = 0; i < 20; i++) {
            list.scrollBy(0, 100);
        }

        // A new adapter with the same count should still reset the scroll: the first child is
        // position 0 at y 0, not position 19 as before.
        list.setAdapter(items(RecyclerView.LayoutParams.MATCH_PARENT, new int[] {40}));
        layout(list);

        assertEquals(0, list.getChildAdapterPosition(list.getChildAt(0)));
        assertEquals(0, list.getChildAt(0).getTop());
    }

    @Test
    public void decorationInsetsAreTakenOffATilesWidth() {
        final RecyclerView list = list(items(RecyclerView.LayoutParams.WRAP_CONTENT, new int[] {2}));
        list.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Adds 10 px insets on the left and right of every item.
                outRect.set(10, 0, 10, 0);
            }
        });
        layout(list);

        final RecyclerView.LayoutManager manager = list.getLayoutManager();
        // Each tile gets 200 px of the 400 px row, and its 20 px of insets come off that, leaving
        // 180 px. Item 1 therefore ends at 400 - 10 = 390, inside its right inset.
        assertEquals(180, manager.findViewByPosition(0).getWidth());
        assertEquals(390, manager.findViewByPosition(1).getRight());
    }
}
