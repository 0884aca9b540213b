package com.garrobex.calendar.dataloader.observers;

import android.Manifest;
import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract;

import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.dataloader.DataLoaderBinder;
import com.garrobex.calendar.dataloader.cache.calendar.AbstractCalendarCache;
import com.garrobex.calendar.dataloader.engine.calendars.CalendarManager;

/**
 * Registers to watch changes to the {@link android.provider.CalendarContract.Calendars#CONTENT_URI}
 * for changes so that the {@link DataLoaderBinder}'s {@link AbstractCalendarCache} may be updated.
 */
public class CalendarObserver extends AbstractDataObserver {
    /**
     * Collapses a burst of external changes into a single refresh, run 5 seconds after the last
     * change.
     */
    private final DampeningHandler dampeningHandler = new DampeningHandler(new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    });

    public CalendarObserver(final DataLoaderBinder dataLoader) {
        super(dataLoader);
    }

    @Override
    public Uri getUri() {
        return CalendarContract.Calendars.CONTENT_URI;
    }

    @Override
    protected String getPermission() {
        return Manifest.permission.READ_CALENDAR;
    }

    @Override
    public void onChange(final boolean selfChange, final Uri uri) {
        LogUtils.debug("CalendarContentObserver", "Observer onChange self=%b, uri=%s",
                selfChange, uri);

        // Self changes refresh at once and skip the delay.
        if (selfChange) {
            refresh();
        } else {
            // Wait 5 seconds before refreshing. If onChange is called again
            // in the meantime, wait again.
            dampeningHandler.postRefresh(5000);

            // The calendars need to be refreshed at some point after this,
            // so we mark it as dirty.
            dirty = true;
        }
    }

    @Override
    public void unregister(Context context) {
        // Drops a pending delayed refresh so that it cannot run after unregistering.
        dampeningHandler.clear();
        super.unregister(context);
    }

    private void refresh() {
        // The flag is cleared before the refresh starts, so a change arriving during the refresh
        // sets it again.
        clearDirty();
        dataLoader.getCalendarsCache().refresh(dataLoader.getContext(),
            new CalendarsRefreshCallback());
    }

    private class CalendarsRefreshCallback implements CalendarManager.RefreshCallback {

        @Override
        public void onRefreshed(AbstractCalendarCache cache) {
            refreshOnChange();
        }
    }

}
