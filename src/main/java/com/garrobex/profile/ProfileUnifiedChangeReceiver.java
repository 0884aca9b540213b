/*
 * Listens for the cross-profile state change broadcast, then resets ProfileManager's cross-profile
 * state and queries isCrossProfileEnabled again, logging any failure instead of letting it escape.
 */
package com.garrobex.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives cross-profile state change broadcasts and refreshes the profile manager's state.
 */
public class ProfileUnifiedChangeReceiver extends BroadcastReceiver {

    public ProfileUnifiedChangeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (intent.getAction().equals("com.garrobex.hybridagent.CROSS_PROFILE_STATE_CHANGED")) {
            Log.i("ProfilePolicy", "Cross-profile state changed");
            try {
                // The reset runs before the query, and the query's return value is discarded.
                ProfileManager.resetCrossProfileState();
                ProfileManager.isCrossProfileEnabled(context);
            } catch (Exception e) {
                // Exceptions from either call are logged as warnings and swallowed.
                Log.w("ProfilePolicy", "onReceive: can't communicate with profile manager, signature mismatch? Caused by " + e.getMessage());
            }
        }
    }
}
