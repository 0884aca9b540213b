/*
 * Checks permissions, then shows MeetingModeAccountsFragment with an up button and a title. While
 * the activity is resumed it watches the events content URI through AfwUtils. Each change posts
 * event 128 through CalendarController, and the fragment registered for that mask starts its query
 * again. Theme flavours are registered in the constructor, and setTheme always applies the current
 * flavour.
 */
package com.garrobex.calendar.meetingmode;

import android.app.ActionBar;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.provider.CalendarContract;
import android.view.MenuItem;

import com.garrobex.calendar.AfwUtils;
import com.garrobex.calendar.CalendarController;
import com.garrobex.calendar.PermissionUtils;
import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;
import com.garrobex.theme.ThemeFlavour;
import com.garrobex.theme.ThemeManager;

/*
Activity which hosts the Meeting Mode account selection preference.
 */
public class MeetingModeAccountsPreferencesActivity extends PreferenceActivity {

    /**
     * Assigned only when the permission check passes.
     */
    private CalendarController calendarManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If we don't have the permissions needed for this screen then finish the activity.
        if (!PermissionUtils.checkPermissionsForActivity(this)) {
            // The fragment is not created when permissions are missing.
            finish();
        } else {
            calendarManager = CalendarController.getInstance(this);

            getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE,
                    ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

            getFragmentManager().beginTransaction().replace(android.R.id.content, new MeetingModeAccountsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    // Notifies the controller whenever calendar events change.
    private final ContentObserver calendarObserver = new ContentObserver(new Handler()) {

        @Override
        public boolean deliverSelfNotifications() {
            // Returning true makes changes caused by this app also trigger a re-query.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            calendarManager.postEventSimple(this, 128L, 0);
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Registration here and removal in onPause keep the observer active only while the
        // activity is in the foreground.
        AfwUtils.registerProfileObserver(getBaseContext(),
                CalendarContract.Events.CONTENT_URI, true, calendarObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        AfwUtils.unregisterProfileObserver(getBaseContext(), calendarObserver);
    }

    /**
     * Registers the light, dark and summer theme flavours for this activity.
     */
    public MeetingModeAccountsPreferencesActivity() {
        ThemeManager themeManager = ThemeManager.getInstance(this);
        themeManager.addFlavour(this, new ThemeFlavour.ThemeFlavourBuilder(themeManager.getLightFlavour(), R.style.CalendarPreferencesActivity_Light).build());
        themeManager.addFlavour(this, new ThemeFlavour.ThemeFlavourBuilder(themeManager.getDarkFlavour(), R.style.CalendarPreferencesActivity_Dark).build());
        themeManager.addFlavour(this, new ThemeFlavour.ThemeFlavourBuilder(Preferences.getSummerFlavour(this), R.style.CalendarPreferencesActivity_Summer).build());
        themeManager.requestRecreate(this);
    }

    @Override
    public void setTheme(int resid) {
        // The resid argument is ignored; the theme resource always comes from the current flavour.
        ThemeManager themeManager = ThemeManager.getInstance(this);
        int theme = themeManager.getFlavourResId(this, themeManager.getCurrentFlavour());
        super.setTheme(theme);
    }
}
