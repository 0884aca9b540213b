/*
 * Sends an intent either to the infrastructure package or straight to a service, optionally on
 * behalf of a profile. route chooses the path from the intent's explicit component. A component in
 * com.garrobex.infrastructure is wrapped by wrapForInfrastructure into a broadcast aimed at that
 * package's StartServiceReceiver and limited by the internal permission. Anything else goes to
 * startService. On both paths a non-null profile switches the call to the matching ProfileManager
 * method.
 */
package com.garrobex.intentrouter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.google.common.base.Preconditions;

/**
 * A helper class that will route an intent to the infrastructure (or for that matter wherever)
 * appropriately.
 *
 */
public final class IntentRouter {

    /**
     * Routes an intent.  Intents targeting the infrastructure package are wrapped and broadcast to
     * its start service receiver, all others are started directly as a service.  When a profile is
     * given the intent is sent through that profile.
     * @param context The context.
     * @param profile The profile to which to route the intent.
     * @param intent The intent to route.
     */
    public static void route(Context context, ProfileValue profile, Intent intent) {

        // Validate inputs...
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(intent);

        // Implicit intents have no component, so they never take the broadcast path and are
        // started as services instead.
        final ComponentName component = intent.getComponent();
        if (component != null && "com.garrobex.infrastructure".equals(component.getPackageName())) {

            // If the target is the infrastructure
            final Intent wrappedFinal = wrapForInfrastructure(intent);

            if(profile != null){
                // Only receivers holding the internal permission receive this broadcast, as with
                // sendBroadcast given a receiver permission.
                ProfileManager.sendBroadcast(context, profile, wrappedFinal, "com.garrobex.pim.permission.INTERNAL");
            } else {
                context.sendBroadcast(wrappedFinal, "com.garrobex.pim.permission.INTERNAL");
            }

        } else {
            // Assume direct service execution...
            if(profile != null){
                ProfileManager.startService(context, profile, intent);
            } else {
                context.startService(intent);
            }
        }
    }

    /**
     * Wraps the given intent for the infrastructure.
     * @param intent The pre-wrapped intent.
     * @return The wrapped intent.
     */
    private static Intent wrapForInfrastructure(Intent intent) {

        // Create the wrapper...
        final Intent wrapper = new Intent();

        // Target the specific broadcast receiver within the infrastructure...
        wrapper.setComponent(new ComponentName("com.garrobex.infrastructure", "com.garrobex.infrastructure.receiver.StartServiceReceiver"));

        // Set the requested intent as the value of a standard Android intent extra..
        wrapper.putExtra(Intent.EXTRA_INTENT, intent);

        // The caller's intent travels unchanged inside EXTRA_INTENT, and the wrapper itself
        // carries no action or data, only the explicit receiver component.
        return wrapper;
    }
}
