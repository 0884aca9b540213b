/*
 * Serves as the base for activity shortcut receivers on event screens. registerShortcuts first
 * lets the subclass add its own keys through addShortcuts. It then binds the two override keys to
 * a handler with a null action, which does nothing when triggered.
 */
package com.garrobex.calendar.shortcuts;

import android.app.Activity;

import com.garrobex.calendar.R;
import com.garrobex.shortcut.ActivityShortcutReceiver;
import com.garrobex.shortcut.ShortcutManager;

public abstract class BaseEventShortcutController extends ActivityShortcutReceiver<Activity, Object> {

    /**
     * A null action makes this handler ignore its trigger while still holding the override keys.
     */
    private final ActivityLaunchShortcut overrideHandler = new ActivityLaunchShortcut(this, null);

    public BaseEventShortcutController(Activity p) {
        super(p);
    }

    public void registerShortcuts() {

        ShortcutManager s = ShortcutManager.getInstance();

        addShortcuts(s);

        // The override keys are added after the subclass's shortcuts.
        s.addShortcut(this, R.string.shortcut_override_b, overrideHandler);
        s.addShortcut(this, R.string.shortcut_override_t, overrideHandler);

    }

    public void unregisterShortcuts() {
        // Removes every shortcut registered under this receiver, including the override keys.
        ShortcutManager.getInstance().removeShortcuts(this);
    }

    public abstract void addShortcuts(ShortcutManager manager);
}
