package com.garrobex.shortcut;

import com.garrobex.shortcut.ShortcutManager.ShortcutReceiver;

/**
 * The base ShortcutManager recipient implementation.<br>
 * Provides a no-op implementation of {@link #onCharChanged(int, char)}.
 *
 * @param <T> the recipient target class
 */
public abstract class BaseShortcutReceiver<T, M> implements ShortcutReceiver {
    private final T target;

    BaseShortcutReceiver(T target) {
        this.target = target;
    }

    /**
     * Gets the target associated to this receiver.
     *
     * @return the target associated to this receiver
     */
    public T getTarget() {
        return target;
    }

    /**
     * Left empty so subclasses only need getWindow. CharShortcut calls this whenever the resolved
     * char of one of its shortcuts changes, which usually includes creation.
     */
    @Override
    public void onCharChanged(int shortcutKeyId, char newChar) {
    }
}
