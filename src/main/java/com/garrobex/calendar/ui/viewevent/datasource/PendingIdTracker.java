package com.garrobex.calendar.ui.viewevent.datasource;

import java.util.LinkedList;
import java.util.List;

/**
 * Setup a list of IDs that are used to track data requests
 */
public abstract class PendingIdTracker {

    // Noting the pending IDs
    private final List<Integer> pendingIds;

    /** Init the tracker with the IDs that are still pending */
    public PendingIdTracker() {
        // createPendingIds runs during construction, before subclass fields are set, so it must
        // not depend on them. The copy also lets fixed-size lists such as Arrays.asList have
        // entries removed.
        pendingIds = new LinkedList<>(createPendingIds());
    }

    /**
     * Abstract method: Returns a list of IDs to track
     * @return List of integer IDs
     */
    protected abstract List<Integer> createPendingIds();

    /**
     * Abstract method: Callback when data requests complete
     */
    protected abstract void onComplete();

    /**
     * Marks that the data is ready
     * @param id integer ID
     */
    public void markDone(int id) {
        // The cast removes by value; a plain int would remove by index. Unknown or repeated IDs
        // leave the list unchanged.
        pendingIds.remove((Integer) id);
        // Once the list is empty, every further markDone call fires onComplete again.
        if (pendingIds.isEmpty()) {
            onComplete();
        }
    }

    /**
     * Returns whether the data has been received
     * @return TRUE if all data received, FALSE otherwise
     */
    public boolean isComplete() {
        return pendingIds.isEmpty();
    }

}
