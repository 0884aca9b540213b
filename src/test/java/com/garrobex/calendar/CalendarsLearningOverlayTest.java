/*
 * Builds a minimal home screen by hand: a toolbar, plus an action bar holding the views and today
 * buttons and a nested views bar. It then adds a CalendarsLearningOverlay and drives its coach
 * mark through three steps by clicking buttons by their text. The helpers share the root and views
 * fields that screen sets, so screen must run first. The test checks each step's text and how the
 * views bar's visibility follows the current step.
 */
package com.garrobex.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.ui.actionbarlayout.ActionBarLayout;
import com.garrobex.ui.appbar.AppToolbar;

import coachmark.CoachMarkLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarsLearningOverlayTest {

    /**
     * Set by screen; coachMark searches only its direct children.
     */
    private FrameLayout root;
    /**
     * The nested views bar whose visibility the overlay switches from step to step.
     */
    private ActionBarLayout views;

    private void screen(Activity activity) {
        root = new FrameLayout(activity);
        final LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        final AppToolbar toolbar = new AppToolbar(activity);
        toolbar.setId(R.id.home_activity_toolbar);
        toolbar.setNavigationIcon(new ColorDrawable(0xFF000000));
        column.addView(toolbar);
        final ActionBarLayout bar = new ActionBarLayout(activity, null);
        bar.setId(R.id.home_activity_action_bar_layout);
        final LinearLayout buttons = new LinearLayout(activity);
        for (int id : new int[] {R.id.home_activity_action_button_views, R.id.home_activity_action_button_today}) {
            final Button button = new Button(activity);
            button.setId(id);
            buttons.addView(button);
        }
        bar.addView(buttons);
        views = new ActionBarLayout(activity, null);
        views.setId(R.id.home_activity_action_bar_layout_views);
        bar.addView(views);
        column.addView(bar);
        root.addView(column);
        root.addView(new CalendarsLearningOverlay(activity, null));
        activity.setContentView(root);
        // Without measure and layout, every view keeps a zero size and position.
        layout();
    }

    private void layout() {
        // Exact specs of 480 by 800 px make the layout independent of the configured screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /**
     * Returns the first direct CoachMarkLayout child of root, or null once the coach mark has
     * removed itself.
     */
    private CoachMarkLayout coachMark() {
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof CoachMarkLayout) {
                return (CoachMarkLayout) root.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Depth-first search for a TextView whose text equals the string exactly. Button extends
     * TextView, so buttons match by their label.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void click(String text) {
        // There is no null check: a missing label or a removed coach mark makes the test fail with
        // an exception.
        find(coachMark(), text).performClick();
    }

    @Test
    public void theOverlayStepsThroughMenuViewsAndTodayAndGoesAwayAfterTheLast() {
        screen(Robolectric.buildActivity(Activity.class).setup().get());
        assertNotNull(find(coachMark(), "Open the menu to pick calendars, settings and help."));
        assertNotNull(find(coachMark(), "1 of 3"));

        click("Got it");
        // Step two shows the views bar it points at.
        assertEquals(View.VISIBLE, views.getVisibility());
        assertNotNull(find(coachMark(), "Switch between day, week, month and agenda."));

        click("Back");
        // Going back to step one hides the bar again.
        assertEquals(View.GONE, views.getVisibility());
        assertNotNull(find(coachMark(), "1 of 3"));

        click("Got it");
        // The second click moves from step two to three, which hides the views bar again.
        click("Got it");
        assertEquals(View.GONE, views.getVisibility());
        assertNotNull(find(coachMark(), "Go back to today."));

        click("Got it");
        // After the last step, the coach mark leaves root entirely.
        assertNull(coachMark());
    }
}
