/*
 * Builds ActionBarLayouts by hand, with child layouts serving as drawers inside a parent bar, and
 * checks the parent's drawer handling. A handle view linked by id toggles its drawer, only one
 * drawer is open at a time, and listeners hear each open and close. Queued work runs once the
 * animation has had looper time. The second test saves a bar holding two drawers and restores that
 * state into a bar holding one.
 */
package com.garrobex.ui.actionbarlayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ActionBarLayoutTest {

    @Test
    public void aDrawersHandleOpensAndClosesItAndOpeningAnotherClosesTheFirst() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ActionBarLayout bar = new ActionBarLayout(activity, null);
        final Button handle = new Button(activity);
        handle.setId(View.generateViewId());
        bar.addView(handle);
        final ActionBarLayout views = new ActionBarLayout(activity, null);
        final ActionBarLayout menu = new ActionBarLayout(activity, null);
        views.setId(View.generateViewId());
        menu.setId(View.generateViewId());
        // Links the views drawer to the handle by id; menu has no handle and is opened only
        // through openDrawerById.
        views.setDrawerHandleId(handle.getId());
        bar.addView(views);
        bar.addView(menu);
        final List<String> told = new ArrayList<>();
        bar.addListener(new ActionBarLayout.DrawerListener() {
            @Override
            public void onDrawerClosed(ActionBarLayout parent, ActionBarLayout source) {
                told.add("closed " + (source == views ? "views" : "menu"));
            }

            @Override
            public void onDrawerOpened(ActionBarLayout parent, ActionBarLayout source) {
                told.add("opened " + (source == views ? "views" : "menu"));
            }
        });
        activity.setContentView(bar);
        // Once the bar is in the content view, the drawer is expected to start hidden.
        assertEquals(View.GONE, views.getVisibility());

        // The click is checked with no looper time passed, so opening through the handle takes
        // effect immediately.
        handle.performClick();
        assertEquals(View.VISIBLE, views.getVisibility());
        assertTrue(bar.isDrawerOpen());

        final List<String> ran = new ArrayList<>();
        // Opening menu while views is open closes views first, which is why the listener hears
        // "closed views" before "opened menu".
        bar.openDrawerById(menu.getId());
        // The runnable is queued behind the running drawer animation, so it has not run yet;
        // idling a second of looper time lets the animation end and the runnable fire.
        bar.getAnimator().postAnimation(() -> ran.add("after"));
        assertTrue(ran.isEmpty());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(List.of("after"), ran);
        assertEquals(View.GONE, views.getVisibility());
        assertEquals(View.VISIBLE, menu.getVisibility());

        // With false, the close is checked with no looper time passed, so it has to take effect at
        // once.
        bar.closeCurrentDrawer(false);
        assertFalse(bar.isDrawerOpen());
        assertEquals(View.GONE, menu.getVisibility());
        // The whole callback order across the test: each open is reported, and so is the close
        // caused by opening another drawer.
        assertEquals(List.of("opened views", "closed views", "opened menu", "closed menu"), told);
    }

    @Test
    public void stateSavedWithTwoDrawersRestoresIntoABarWithOne() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ActionBarLayout saved = new ActionBarLayout(activity, null);
        final ActionBarLayout first = new ActionBarLayout(activity, null);
        final ActionBarLayout second = new ActionBarLayout(activity, null);
        first.setId(View.generateViewId());
        second.setId(View.generateViewId());
        saved.addView(first);
        saved.addView(second);
        // Saved directly from the view, outside any window, so only the bar's own state is
        // captured.
        final android.os.Parcelable state = saved.onSaveInstanceState();

        final ActionBarLayout restored = new ActionBarLayout(activity, null);
        final ActionBarLayout only = new ActionBarLayout(activity, null);
        only.setId(View.generateViewId());
        restored.addView(only);
        // The check below shows that restoring gives the only child the first saved drawer's id,
        // so calls by that id reach it.
        restored.onRestoreInstanceState(state);

        assertEquals(first.getId(), only.getId());
        // Opening by the restored id with false is checked without idling, so the drawer must be
        // open at once.
        restored.openDrawerById(first.getId(), false);
        assertTrue(restored.isDrawerOpen());
    }
}
