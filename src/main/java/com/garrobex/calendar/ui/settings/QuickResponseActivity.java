/*
 * Hosts the quick response fragment in an activity whose theme follows the app's theme flavours.
 * The constructor registers light, dark and summer flavours, each tied to a preference screen
 * style, with the ThemeManager. setTheme then ignores the requested resource and uses the one for
 * the current flavour. onCreate closes the activity when permissions fail. Otherwise it sets up
 * the action bar and places the fragment in the content area.
 */
package com.garrobex.calendar.ui.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;

import com.garrobex.calendar.PermissionUtils;
import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;
import com.garrobex.theme.ThemeManager;
import com.garrobex.theme.ThemeFlavour.ThemeFlavourBuilder;

/**
 * Hosts the quick response fragment.
 */
public class QuickResponseActivity extends Activity {

    /**
     * Registration happens in the constructor, before onCreate, so the flavours exist before the
     * framework calls setTheme.
     */
    public QuickResponseActivity() {
        // Gets instance of ThemeManager.
        final ThemeManager manager = ThemeManager.getInstance(this);

        // Each builder pairs a base flavour from ThemeManager or Preferences with the style
        // resource this screen uses under it.
        manager.addFlavour(this,
                new ThemeFlavourBuilder(manager.getLightFlavour(),
                        R.style.CalendarPreferencesActivity_Light).build());

        manager.addFlavour(this,
                new ThemeFlavourBuilder(manager.getDarkFlavour(),
                        R.style.CalendarPreferencesActivity_Dark).build());

        manager.addFlavour(this,
                new ThemeFlavourBuilder(Preferences.getSummerFlavour(this),
                        R.style.CalendarPreferencesActivity_Summer).build());

        manager.requestRecreate(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the check fails, the activity finishes before any fragment is added.
        if (!PermissionUtils.checkPermissionsForActivity(this)) {
            finish();
        } else {
            // Show the home-as-up affordance and the title in the ActionBar.
            getActionBar().setDisplayOptions(
                    ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE,
                    ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

            // After a recreation the fragment already exists under this tag and is reused, so only
            // one instance ever sits in the content area.
            final FragmentManager fragmentManager = getFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag("QuickResponseFragment");

            if (fragment == null) {
                fragment = new QuickResponseFragment();
            }

            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // replace clears whatever is in android.R.id.content before adding, under the same tag
            // the lookup above uses.
            fragmentTransaction.replace(android.R.id.content, fragment, "QuickResponseFragment");

            fragmentTransaction.commit();
        }
    }

    /**
     * Home closes the activity and reports the item as handled; other items go to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc;

        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            finish();
            rc = true;
        } else {
            rc = super.onOptionsItemSelected(item);
        }

        return rc;
    }

    /**
     * The resid passed in is never used; the theme always comes from the current flavour's
     * registered style.
     */
    @Override
    public void setTheme(int resid) {
        final ThemeManager manager = ThemeManager.getInstance(this);
        final int themeRes = manager.getFlavourResId(this, manager.getCurrentFlavour());

        super.setTheme(themeRes);
    }
}
