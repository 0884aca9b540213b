package com.garrobex.calendar.dataloader.observers;

import static com.garrobex.common.ui.util.Preconditions.checkNotNull;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.Preferences;

/**
 * This observer monitors {@link SharedPreferences} changes for individual user preferences such as
 * whether or not declined events should be hidden.
 */
public class PreferenceObserver implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Called on every change of the hide declined preference.
     */
    private final HideDeclinedListener listener;
    /**
     * Defaults to true when the preference is unset. Meaningful only after register has read it.
     */
    private boolean hideDeclined;

    public interface HideDeclinedListener {
        /**
         * Called when the preference to hide declined events has changed.
         *
         * @param hideDeclined Whether or not to hide declined events.
         */
        void onHideDeclinedChanged(boolean hideDeclined);
    }

    public PreferenceObserver(final HideDeclinedListener listener) {
        checkNotNull(listener);
        this.listener = listener;
    }

    @Override
    public void onSharedPreferenceChanged(
            final SharedPreferences sharedPreferences, final String key) {

        // Every other key is ignored. The default of true matches the one used in register.
        if (key.equals("preferences_hide_declined")) {
            // The hide declined preference has changed.
            this.hideDeclined = sharedPreferences.getBoolean("preferences_hide_declined",
                    true);
            LogUtils.debug("UserPreferenceObserver",
                    "hide declined preference changed to %b", hideDeclined);
            listener.onHideDeclinedChanged(hideDeclined);
        }
    }

    /**
     * Registers this {@link android.content.SharedPreferences.OnSharedPreferenceChangeListener} on
     * the app's {@link android.content.SharedPreferences} through
     * {@link android.content.SharedPreferences#registerOnSharedPreferenceChangeListener(
     * android.content.SharedPreferences.OnSharedPreferenceChangeListener)}.
     *
     * @param context Used to get the {@link android.content.SharedPreferences} of the app.
     */
    public void register(final Context context) {
        checkNotNull(context);
        // SharedPreferences holds its listeners weakly, so the caller must keep a reference to
        // this observer while it is registered.
        final SharedPreferences prefs = Preferences.getSharedPreferences(context);
        // Registering before reading means a change that lands between the two steps is still
        // delivered.
        prefs.registerOnSharedPreferenceChangeListener(this);

        // Read the current value so it is known before any change arrives.
        this.hideDeclined = prefs.getBoolean("preferences_hide_declined", true);
    }

    /**
     * Unregisters this {@link android.content.SharedPreferences.OnSharedPreferenceChangeListener}
     * from the app's {@link android.content.SharedPreferences} through
     * {@link android.content.SharedPreferences#unregisterOnSharedPreferenceChangeListener(
     * android.content.SharedPreferences.OnSharedPreferenceChangeListener)}.
     *
     * @param context Used to get the {@link android.content.SharedPreferences} of the app.
     */
    public void unregister(final Context context) {
        checkNotNull(context);
        // Unregistering keeps hideDeclined, so the last known value stays readable.
        Preferences.getSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Returns the value read at register, or the one from the latest change after that.
     */
    public boolean isHideDeclined() {
        return hideDeclined;
    }
}
