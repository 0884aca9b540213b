package com.garrobex.calendar.dataloader.observers;

import static com.garrobex.common.ui.util.Preconditions.checkNotNull;

import android.os.Handler;

import com.garrobex.calendar.LogUtils;

/**
 * Runs a callback after a delay, dropping any run that is still pending,
 * so that a burst of changes leads to a single run.
 */
public class DampeningHandler extends Handler {
    /**
     * The same Runnable instance is both posted and removed, because removeCallbacks matches by
     * identity.
     */
    private final Runnable callback;

    public DampeningHandler(final Runnable callback) {
        checkNotNull(callback);
        this.callback = callback;
        LogUtils.debug("DampeningHandler", "Created");
    }

    /**
     * Each call cancels the pending run and restarts the delay, so the callback runs once, millis
     * after the last call.
     */
    public void postRefresh(final long millis) {
        LogUtils.debug("DampeningHandler", "postDelayed %d", millis);
        clear();
        postDelayed(callback, millis);
    }

    public void clear() {
        LogUtils.debug("DampeningHandler", "clear");
        removeCallbacks(callback);
    }
}
