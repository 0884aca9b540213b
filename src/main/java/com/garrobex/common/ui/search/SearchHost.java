package com.garrobex.common.ui.search;

import com.garrobex.common.ui.delegate.Delegate;

/**
 * Delegate interface to be implemented by the Host that uses SearchFragment. It will get called when
 * the query of the Search Box has changed.
 */
public interface SearchHost extends Delegate {

    /**
     * Called by SearchFragment when the query of the Search Box has been set. The host should
     * requery its data using the provided query.
     *
     * @param query The query input text.
     */
    void setQuery(final String query);

    /**
     * Returns the currently set mode, the Host should implement getMode() to return the mode set it uses
     * for the SearchFragment
     *
     * @return The SearchMode that describes the ACTION_BAR or the STAND_ALONE mode.
     */
    SearchFragment.SearchMode getMode();

    /**
     * The time in millisecond, after which the filter is sent to the host's {@linkplain SearchHost} after
     * a key is pressed.
     *
     * @return The number of milliseconds as a long integer.
     */
    long getFilterDelayMillis();
}
