/*
 * Gives an IconsBar two menu items, runs its show animator set and checks the result. The icon
 * slots must follow menu order, clicking an icon must report that item's id to the listener, and
 * the hide animator set must leave the bar GONE. The bar starts GONE, so VISIBLE after the show
 * animation can only come from that set.
 */
package com.garrobex.widget.fab.toolbar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.garrobex.widget.fab.FabResources;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IconsBarTest {

    @Test
    public void showsOneIconPerMenuItemInOrderSendsClicksAndHides() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IconsBar bar = new IconsBar(activity);
        // The items are added out of order. Reply has order 2 and Delete has order 1, so slot 0
        // must show Delete and slot 1 Reply, which shows that slots follow menu order rather than
        // insertion order.
        bar.getMenu().add(0, 7, 2, "Reply").setIcon(new ColorDrawable(0xff0000ff));
        bar.getMenu().add(0, 8, 1, "Delete").setIcon(new ColorDrawable(0xffff0000));
        List<Integer> clicked = new ArrayList<>();
        // The listener records item ids. Reply sits in slot 1, so clicking the second icon yields
        // its id 7.
        bar.setOnMenuItemClickListener(item -> clicked.add(item.getItemId()));
        bar.setVisibility(View.GONE);
        activity.setContentView(bar);
        bar.invalidate();

        bar.getShowAnimatorSet().start();
        idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        ImageView first = bar.findViewById(FabResources.ViewIds.fab_toolbar_icon_0);
        ImageView second = bar.findViewById(FabResources.ViewIds.fab_toolbar_icon_1);
        assertEquals("Delete", first.getContentDescription());
        assertEquals("Reply", second.getContentDescription());
        // With only two items, the third slot stays GONE.
        assertEquals(View.GONE, bar.findViewById(FabResources.ViewIds.fab_toolbar_icon_2).getVisibility());

        second.performClick();
        assertEquals(List.of(7), clicked);

        bar.getHideAnimatorSet().start();
        idle();
        assertEquals(View.GONE, bar.getVisibility());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
