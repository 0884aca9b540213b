/*
 * Serves as the base for home-screen shortcut handlers. It decides whether a shortcut applies from
 * the host activity's keyboard configuration and hands subclasses the host activity.
 */
package com.garrobex.calendar.shortcuts;

import android.content.res.Configuration;

import com.garrobex.calendar.HomeActivityDeprecated;
import com.garrobex.shortcut.ShortcutManager;

public abstract class BaseShortcutController implements ShortcutManager.ShortcutObserver {

    HomeShortcutController host;

    public BaseShortcutController(HomeShortcutController parent) {
        host = parent;
    }

    @Override
    public boolean shouldHandle(int scope) {

        // The configuration is read on each call, so attaching or hiding a keyboard takes effect
        // at once. The accepted states match ActivityLaunchShortcut.shouldHandle.
        Configuration config = host.getTarget().getResources().getConfiguration();

        if (config.keyboard != Configuration.KEYBOARD_QWERTY) {
            return false;
        }

        if (config.keyboardHidden != Configuration.KEYBOARDHIDDEN_NO) {
            return false;
        }

        if (config.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO) {
            return false;
        }

        return true;
    }

    protected HomeActivityDeprecated getActivity() {
        // Returns the host's target, typed as the home activity.
        return host.getTarget();
    }
}
