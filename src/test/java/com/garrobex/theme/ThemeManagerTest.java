/*
 * Checks ThemeManager as one shared instance: getInstance gives the same object from an unattached
 * activity or from the application, and it starts with the light and dark flavour names. The
 * second test registers flavour themes for an activity and resolves their style ids, and expects
 * an unknown name to throw NotFoundException. It then switches the current flavour and back,
 * watching a listener hear each change.
 */
package com.garrobex.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.res.Resources;

import com.garrobex.calendar.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeManagerTest {

    @Test
    public void managerExistsBeforeAnActivityIsAttached() {
        // SplashActivity asks for it in its constructor, before it has a base context.
        ThemeManager manager = ThemeManager.getInstance(new Activity());
        assertNotNull(manager);
        // assertSame shows that one instance is shared, whichever context asks for it.
        assertSame(manager, ThemeManager.getInstance(RuntimeEnvironment.getApplication()));
        assertEquals("light", manager.getLightFlavour());
        assertEquals("dark", manager.getDarkFlavour());
    }

    @Test
    public void flavourIdsFollowTheActionBarAndTheChosenFlavour() {
        ThemeManager manager = ThemeManager.getInstance(RuntimeEnvironment.getApplication());
        // Built but never created, so the activity has no window and no action bar.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        manager.addFlavour(activity, new ThemeFlavour.ThemeFlavourBuilder("light", R.style.Theme_AppCompat_Light)
                .setNoActionBarResId(R.style.Theme_AppCompat_Light_NoActionBar).build());
        manager.addFlavour(activity, new ThemeFlavour.ThemeFlavourBuilder("dark", R.style.Theme_AppCompat).build());
        // No action bar is showing, so the no-action-bar theme is taken where there is one.
        assertEquals(R.style.Theme_AppCompat_Light_NoActionBar, manager.getFlavourResId(activity, "light"));
        // The dark flavour has no no-action-bar style, so its main style comes back.
        assertEquals(R.style.Theme_AppCompat, manager.getFlavourResId(activity, "dark"));
        try {
            manager.getFlavourResId(activity, "summer");
            throw new AssertionError("unknown flavour accepted");
        } catch (Resources.NotFoundException expected) {
            // a flavour must be registered first
        }

        final List<String> heard = new ArrayList<>();
        ThemeManager.FlavourListener listener = heard::add;
        manager.addListener(listener);
        // No starting flavour is assumed: the test switches to whichever of light and dark is not
        // current and then back, leaving the shared manager as it found it for other tests.
        String before = manager.getCurrentFlavour();
        String other = "dark".equals(before) ? "light" : "dark";
        manager.setFlavour(other);
        assertEquals(other, manager.getCurrentFlavour());
        manager.setFlavour(before);
        manager.removeListener(listener);
        assertEquals(before, manager.getCurrentFlavour());
        // One notification per setFlavour call, the first naming the flavour switched to; removing
        // the listener keeps it from hearing changes made by later tests.
        assertEquals(2, heard.size());
        assertEquals(other, heard.get(0));
    }
}
