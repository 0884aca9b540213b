package com.garrobex.shortcut;

import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * The enumerated keys for non-character shortcuts
 *
 * @see ShortcutManager
 */
public enum ShortcutKey {
    /**
     * The enter key as shortcut
     */
    ENTER(KeyEvent.KEYCODE_ENTER),
    /**
     * The back space key as shortcut
     */
    BACKSPACE(KeyEvent.KEYCODE_DEL),
    /**
     * The space key as shortcut
     */
    SPACE(KeyEvent.KEYCODE_SPACE),
    /**
     * Undefined shortcut, doesn't do anything
     */
    UNDEFINED(-1);

    /**
     * Maps key codes to their keys.
     */
    private static final Map<Integer, ShortcutKey> byId = new HashMap<>();

    static {
        // Each constant is indexed by its key code, including UNDEFINED under -1. If two constants
        // shared a code, only the later one would be kept.
        for (ShortcutKey one : values()) {
            byId.put(one.getId(), one);
        }
    }

    private int id;

    ShortcutKey(int id) {
        this.id = id;
    }

    /**
     * Returns the key code associated with this key.
     */
    int getId() {
        return id;
    }
}
