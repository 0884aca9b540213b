/*
 * Builds the system add-account intent and declares the callback for a profile choice.
 */
package com.garrobex.calendar;

import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.Settings;

import com.garrobex.profile.ProfileValue;

/**
 * Intents the calendar starts to get the user an account with a calendar.
 */
public class CalendarIntents {

    /** Told which profile the user picked to add an account in. */
    public interface ProfileSelectedListener {
        void onProfileSelected(ProfileValue profile);
    }

    /** The system screen that adds an account, offering the kinds of account that sync calendars. */
    public static Intent getIntent() {
        Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
        // Limits the offered account types to those that sync the calendar provider's authority;
        // the extra takes an array of authorities.
        intent.putExtra(Settings.EXTRA_AUTHORITIES, new String[]{CalendarContract.AUTHORITY});
        return intent;
    }
}
