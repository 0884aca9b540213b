package com.garrobex.common.ui.recycler;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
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
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);
    }

    @Test
    public void shortItemsShareARowAndAFullWidthItemTakesOneOfItsOwn() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new FlowLayoutManager());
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
        assertEquals(0, manager.findViewByPosition(0).getLeft());
        assertEquals(200, manager.findViewByPosition(1).getLeft());
        assertEquals(0, manager.findViewByPosition(1).getTop());
        assertEquals(100, manager.findViewByPosition(2).getTop());
        assertEquals(400, manager.findViewByPosition(2).getWidth());
        assertEquals(200, manager.findViewByPosition(3).getTop());
    }

    @Test
    public void aListThatShrinksBelowTheFirstShownRowStartsAgainAtTheTop() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new FlowLayoutManager());
        final int[] count = {40};
        final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                final TextView view = new TextView(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, 100));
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
        list.setAdapter(adapter);
        layout(list);
        for (int i = 0; i < 20; i++) {
            list.scrollBy(0, 100);
        }
        assertEquals(19, list.getChildAdapterPosition(list.getChildAt(0)));

        count[0] = 5;
        adapter.notifyDataSetChanged();
        layout(list);

        assertEquals(5, list.getChildCount());
        assertEquals(0, list.getLayoutManager().findViewByPosition(0).getTop());
    }
}
