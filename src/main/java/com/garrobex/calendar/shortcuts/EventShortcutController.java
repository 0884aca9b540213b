/*
 * Binds edit, delete and share keys on an event screen. Each key relaunches the same activity
 * class with ACTION_EDIT, ACTION_DELETE or ACTION_SEND respectively.
 */
package com.garrobex.calendar.shortcuts;

import android.app.Activity;
import android.content.Intent;

import com.garrobex.calendar.R;
import com.garrobex.shortcut.ShortcutKey;
import com.garrobex.shortcut.ShortcutManager;

public class EventShortcutController extends BaseEventShortcutController {

    private final String TAG = "ViewEventShortcutController";
    private final ActivityLaunchShortcut editHandler = new ActivityLaunchShortcut(this,
            Intent.ACTION_EDIT);
    private final ActivityLaunchShortcut deleteHandler = new ActivityLaunchShortcut(this,
            Intent.ACTION_DELETE);
    private final ActivityLaunchShortcut shareHandler = new ActivityLaunchShortcut(this,
            Intent.ACTION_SEND);

    public EventShortcutController(Activity parent) {
        super(parent);
    }

    @Override
    public void addShortcuts(ShortcutManager manager) {
        manager.addShortcut(this, R.string.shortcut_edit_event, editHandler);
        // Delete uses the backspace key constant rather than a string-resource key like the other
        // two.
        manager.addShortcut(this, ShortcutKey.BACKSPACE, deleteHandler);
        manager.addShortcut(this, R.string.shortcut_reply_invite, shareHandler);
    }
}
