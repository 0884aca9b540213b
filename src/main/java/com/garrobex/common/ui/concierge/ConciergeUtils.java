package com.garrobex.common.ui.concierge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.garrobex.common.log.LogUtils;
import com.garrobex.concierge.ConciergeManager;
import com.garrobex.concierge.ConciergeStateListener;
import com.garrobex.concierge.NagState;

/**
 * Utility functions for dealing with the Concierge state and
 * allowing a user to display the Concierge.
 */
public final class ConciergeUtils {

    private static final String TAG = "LUtils";

    /** The default request code for LUtils. */
    public static final int REQUEST_CODE = 1024;

    /**
     * An interface for notifying activities of state changes.
     */
    public interface StateListener {
        /**
         * Invoked when the state of the app is detected or changed.
         *
         * @param state The current state.
         */
        void onStateChanged(NagState state);
    }

    /**
     * Options for controlling the behavior of the LUtils class.
     */
    public interface NagOptions {
        /**
         * Whether the nag should be displayed or not.
         *
         * @return  Return true if the nag should be displayed, false
         *          if it should not.
         */
        boolean shouldShowNag();

        /**
         * Whether the nag should be cancelable or not.
         *
         * @return  Return true if the nag should be cancelable, false
         *          if it should not.
         */
        boolean isCancelable();

        /**
         * Whether the nag can be shown or not (based on the activity being
         * in the foreground or not).
         *
         * @return Return true if the nag can be shown, false if it should not.
         */
        boolean isInForeground();
    }

    /**
     * Checks the state and updates the UI as necessary.
     *
     * @param activity  The Activity to be used to display any dialogs/nags.
     * @param options   The options that control the behavior of the LUtils class.
     *                  See {@link NagOptions}
     */
    public static void checkState(final Activity activity, final NagOptions options) {
        // Null arguments are logged and ignored, so nothing is shown and no listener is
        // registered.
        if (activity == null || options == null) {
            LogUtils.error(TAG, "null activity or null application");
            return;
        }

        LogUtils.debug(TAG, "checkState: %s", activity.getComponentName().toString());
        final ConciergeManager conciergeManager = ConciergeManager.getInstance();
        final String packageName = activity.getPackageName();
        // The state is looked up for this activity's own package, and the listener below matches
        // on that same name.
        final NagState state = conciergeManager.getState(activity, packageName);
        LogUtils.debug(TAG, "state: %d", state.ordinal());
        // While the state is still INIT, the check is deferred until the manager reports a change
        // for this package. Each call made during INIT registers one more one-shot listener.
        if (state == NagState.INIT) {
            // Listen for state change
            conciergeManager.registerStateListener(new ConciergeStateListener() {
                @Override
                public void onStateChanged(String pkgName) {
                    // Changes reported for other packages are ignored and leave this listener
                    // registered.
                    if (pkgName.equals(packageName)) {
                        LogUtils.debug(TAG, "onStateChanged");
                        // Check again now that the state has changed
                        checkState(activity, options);
                        conciergeManager.unregisterStateListener(this);
                    }
                }
            });
        } else {
            notifyStateChanged(activity, conciergeManager, options, state);
        }
    }

    /**
     * Only called with a state other than INIT from checkState. Nothing happens while the activity
     * reports it is not in the foreground, and that state change is not replayed later.
     */
    private static void notifyStateChanged(Activity activity,
                                           ConciergeManager conciergeManager,
                                           NagOptions options,
                                           NagState state) {
        if (activity == null || options == null || conciergeManager == null) {
            LogUtils.error(TAG, "null activity or null application or null concierge");
            return;
        }

        LogUtils.debug(TAG, "onStateChanged:%s :%d", activity.getComponentName().toShortString(), state.ordinal());
        if (state == NagState.INIT) {
            // checkState never routes INIT here, so reaching this branch is logged as an error and
            // neither the nag nor the listener runs.
            LogUtils.error(TAG, "Error code: %d", 4);
        } else if (!options.isInForeground()) {
            LogUtils.debug(TAG, "Ignoring state change while in background");
        } else {
            // NOT_PAID and TRIAL both prompt for payment. The activity's StateListener below is
            // still notified after the nag is started.
            if (state == NagState.NOT_PAID
                    || state == NagState.TRIAL) {
                // Prompt user to pay
                showNagIntent(activity, conciergeManager, options);
            }

            if (activity instanceof StateListener) {
                ((StateListener) activity).onStateChanged(state);
            }
        }
    }

    /**
     * The nag starts only when the options allow it and the manager returns an intent. The result
     * comes back to the activity's onActivityResult with REQUEST_CODE.
     */
    private static void showNagIntent(Activity activity, ConciergeManager conciergeManager, NagOptions options) {
        if (activity == null || options == null || conciergeManager == null) {
            LogUtils.error(TAG, "null activity or null application or null concierge");
            return;
        }

        if (options.shouldShowNag()) {
            // Prompt user to pay
            final Intent nagIntent = conciergeManager.getNagIntent(
                    activity,
                    activity.getPackageName(),
                    options.isCancelable());
            if (nagIntent != null) {
                // If activity is finishing, do nothing
                if (!activity.isFinishing()
                        && !activity.isDestroyed()) {
                    activity.startActivityForResult(nagIntent, ConciergeUtils.REQUEST_CODE);
                }
            } else {
                LogUtils.debug(TAG, "nagIntent is NULL");
            }
        }
    }

    /**
     * Creates an intent to show the available apps that can be used with your UX intent.
     *
     * @param packageName An optional package name to show as selected.
     *
     * @return An intent that can be used to show the available apps to complete an intent/action.
     */
    public static Intent createAvailableAppsIntent(String packageName) {
        // The extra is added only for a non-null name. Otherwise the intent carries the action
        // alone, with nothing selected.
        final Intent intent = new Intent("com.garrobex.intent.action.SHOW_AVAILABLE_APPS");
        if (packageName != null) {
            intent.putExtra("com.garrobex.extra.PACKAGE_NAME", packageName);
        }
        return intent;
    }

    /**
     * Creates a nag intent for an activity to start with {@link Activity#startActivityForResult}.
     *
     * @param context The Context to be used to create the nag intent.
     * @param options The options to create the nag intent.
     *
     * @return The nag intent.
     */
    public static Intent createNagIntent(Context context, NagOptions options) {
        // Returns null when either argument is null. This uses getNagActivityIntent, unlike
        // showNagIntent, which uses getNagIntent.
        Intent nagIntent = null;
        if (context == null || options == null) {
            LogUtils.warn(TAG, "null context or null application");
        } else {
            final ConciergeManager conciergeManager = ConciergeManager.getInstance();
            nagIntent = conciergeManager.getNagActivityIntent(
                    context,
                    context.getPackageName(),
                    options.isCancelable());
        }
        return nagIntent;
    }

    /**
     * Private contructor for preventing instantiation.
     */
    private ConciergeUtils() {
    }
}
