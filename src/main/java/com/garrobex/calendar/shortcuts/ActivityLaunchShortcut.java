/*
 * Lets a keyboard shortcut reopen the owning activity's own class with a given intent action. The
 * intent is flagged single-top, so an instance already at the top receives it. It acts only when a
 * hardware QWERTY keyboard is present and not hidden.
 */
package com.garrobex.calendar.shortcuts;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.garrobex.shortcut.ShortcutManager;

public class ActivityLaunchShortcut implements ShortcutManager.ShortcutObserver {

    private final BaseEventShortcutController owner;
    private final String action;

    public ActivityLaunchShortcut(BaseEventShortcutController owner, String action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public void onShortcutTriggered(int id, char chCode) {

        // A null or empty action makes the trigger do nothing, which lets an instance simply claim
        // a key.
        if (!TextUtils.isEmpty(action)) {

            Activity activity = owner.getTarget();

            Intent intent = new Intent(action);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The target is the owner's concrete activity class, so the action is delivered to
            // that same screen type.
            intent.setClass(activity, activity.getClass());

            activity.startActivity(intent);

        }
    }

    @Override
    public boolean shouldHandle(int scope) {

        Configuration config = owner.getTarget().getResources().getConfiguration();

        // All three conditions must hold: a QWERTY keyboard, keyboard not hidden, and hardware
        // keyboard not hidden. Any other configuration declines the shortcut.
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
}
