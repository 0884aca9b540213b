/*
 * Checks permissions, then shows MeetingModePreferencesFragment below an action bar with an up
 * button and a title. The up button finishes the activity. Theme flavours are registered in the
 * constructor, and setTheme always applies the current flavour.
 */
package com.garrobex.calendar.meetingmode;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.MenuItem;

import com.garrobex.calendar.PermissionUtils;
import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;
import com.garrobex.common.logging.Logger;
import com.garrobex.theme.ThemeFlavour;
import com.garrobex.theme.ThemeManager;

/**
 * This activity hosts the meeting mode preferences
 * It consists of MeetingModePreferencesFragment as well as its own actionBar
 */
public class MeetingModePreferencesActivity extends Activity {
    private static final String TAG = "MeetingModePrefActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If we don't have the permissions needed for this screen then finish the activity.
        if (!PermissionUtils.checkPermissionsForActivity(this)) {
            finish();
        } else {
            Logger.debug(TAG, "activity created");
            getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE,
                    ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

            MeetingModePreferencesFragment meetingModePrefFragment;
            FragmentManager fragmentManager = getFragmentManager();
            final String tag = "MeetingModePreferencesFragment";

            // After a recreation the fragment manager has already restored the tagged fragment, so
            // looking it up first prevents adding a second copy.
            meetingModePrefFragment = (MeetingModePreferencesFragment) fragmentManager.findFragmentByTag(tag);
            if (meetingModePrefFragment == null) {
                meetingModePrefFragment = new MeetingModePreferencesFragment();
                fragmentManager.beginTransaction().replace(android.R.id.content, meetingModePrefFragment, tag).commit();
            }
        }
    }

    /**
     * Finishes the activity when the home button is pressed.
     *
     * @param item - item selected
     * @return - processed or not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Registers the light, dark and summer theme flavours for this activity.
     */
    public MeetingModePreferencesActivity() {
        ThemeManager themeManager = ThemeManager.getInstance(this);
        themeManager.addFlavour(this, new ThemeFlavour.ThemeFlavourBuilder(themeManager.getLightFlavour(), R.style.CalendarPreferencesActivity_Light).build());
        themeManager.addFlavour(this, new ThemeFlavour.ThemeFlavourBuilder(themeManager.getDarkFlavour(), R.style.CalendarPreferencesActivity_Dark).build());
        themeManager.addFlavour(this, new ThemeFlavour.ThemeFlavourBuilder(Preferences.getSummerFlavour(this), R.style.CalendarPreferencesActivity_Summer).build());
        themeManager.requestRecreate(this);
    }

    @Override
    public void setTheme(int resid) {
        // The resid argument is ignored; the resource comes from the current flavour.
        ThemeManager themeManager = ThemeManager.getInstance(this);
        int theme = themeManager.getFlavourResId(this, themeManager.getCurrentFlavour());
        super.setTheme(theme);
    }
}
