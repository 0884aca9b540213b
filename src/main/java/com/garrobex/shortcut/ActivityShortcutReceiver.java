package com.garrobex.shortcut;

import android.app.Activity;
import android.view.Window;

/**
 * Wrapper for shortcut listeners added to {@link Activity} instances.<br>
 * The window of the target activity is used as the shortcut window.
 *
 * @param <T> the Activity class
 */
public abstract class ActivityShortcutReceiver<T extends Activity, M> extends BaseShortcutReceiver<T, M> {
    /**
     * Instantiates a new ShortcutReceiver to listen on the specified activity.
     *
     * @param target the activity to target
     */
    public ActivityShortcutReceiver(T target) {
        super(target);
    }

    @Override
    public Window getWindow() {
        // addShortcutEntry throws when this returns null, so shortcuts can only be added once the
        // activity has a window.
        return getTarget().getWindow();
    }
}
