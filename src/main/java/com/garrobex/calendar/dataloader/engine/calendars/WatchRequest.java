/*
 * Pairs a tag with a calendars callback and hands a cache to it. Equality and hash use the tag
 * alone, so two requests with the same tag count as one entry whatever their callbacks.
 */
package com.garrobex.calendar.dataloader.engine.calendars;

import android.text.TextUtils;

import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.dataloader.DataLoaderConnection;
import com.garrobex.calendar.dataloader.cache.calendar.AbstractCalendarCache;
import com.garrobex.common.ui.util.Preconditions;

public class WatchRequest {

    private final String tag;

    private final DataLoaderConnection.CalendarsCallback watcher;

    public WatchRequest(final String tag, final DataLoaderConnection.CalendarsCallback watcher) {
        Preconditions.checkNotEmptyString(tag);
        Preconditions.checkNotNull(watcher);
        this.tag = tag;
        this.watcher = watcher;
        LogUtils.debug("WatchRequest", "Create for watcher %s", tag);
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }

    @Override
    public boolean equals(final Object o) {
        boolean result;
        if (!(o instanceof WatchRequest)) {
            result = false;
        } else if (o == this) {
            result = true;
        } else {
            final WatchRequest other = (WatchRequest) o;
            // Compared by content; the callback plays no part, matching hashCode.
            result = TextUtils.equals(this.tag, other.tag);
        }
        return result;
    }

    public String getTag() {
        return tag;
    }


    /**
     * The tag goes back with the cache so a callback registered under several tags can tell which
     * one is being answered.
     */
    public void deliver(final AbstractCalendarCache cache) {
        Preconditions.checkNotNull(cache);
        watcher.onCalendars(tag, cache);
    }

}
