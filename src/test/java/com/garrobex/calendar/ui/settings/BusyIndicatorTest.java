/*
 * Opens the busy indicator settings screen, finds the BusyIndicatorFragment whose view is a
 * RecyclerView, lays it out and taps its only entry. The test checks that the stored choice is
 * painted in the pressed colour. It also checks that the tap writes 2 under the busy indicator
 * key, that this matches getStoredChoice, and that the activity finishes.
 */
package com.garrobex.calendar.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;

import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;
import com.garrobex.calendar.ui.palette.ViewPaletteService;
import com.garrobex.stubs.Hosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The busy indicator chooser: its one choice is shown selected, a tap stores it and goes back. */
@RunWith(RobolectricTestRunner.class)
public class BusyIndicatorTest {

    @Test
    public void tappingAChoiceStoresItAndGoesBack() {
        // The palette service is made bindable before the activity starts.
        Hosts.bindable(ViewPaletteService.class);
        final BusyIndicatorActivity activity = Robolectric.setupActivity(BusyIndicatorActivity.class);
        // Idling runs the fragment work queued during setup, so the list view exists.
        ShadowLooper.idleMainLooper();
        RecyclerView list = null;
        for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof BusyIndicatorFragment) {
                list = (RecyclerView) fragment.getView();
            }
        }
        // The RecyclerView creates its child views only after measure and layout.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getChildCount());
        final IndicatorChoiceView choice = (IndicatorChoiceView) list.getChildAt(0);
        // The stored choice is shown in the pressed colour.
        assertEquals(ContextCompat.getColor(activity, R.color.pressed),
                ((ColorDrawable) choice.getBackground()).getColor());

        choice.performClick();
        assertEquals(2, Preferences.getSharedPreferences(activity).getInt("preferences_busy_indicator", 0));
        assertEquals(BusyIndicatorActivity.getStoredChoice(Preferences.getSharedPreferences(activity)), choice.getChoice());
        assertTrue(activity.isFinishing());
    }
}
