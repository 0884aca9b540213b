/*
 * Switches one container view between visible and gone. The view is looked up once and checked in
 * the constructor, so setPrivate only has to set its visibility.
 */
package com.garrobex.calendar.ui.viewevent.presenter;

import android.view.View;

import com.garrobex.calendar.R;
import com.garrobex.common.ui.util.Preconditions;

/**
 * Shows the private marker when the event is private to its calendar's owner.
 */
public class PrivacyPresenter {

    private final View container;

    public PrivacyPresenter(final View rootView) {
        Preconditions.checkNotNull(rootView, "PrivacyPresenter: root view is null");

        container = rootView.findViewById(R.id.view_event_fragment_privacy_container);

        Preconditions.checkNotNull(container, "PrivacyPresenter: container view is null");
    }

    public void setPrivate(final boolean isPrivate) {
        // GONE rather than INVISIBLE also gives up the space the marker takes.
        container.setVisibility(isPrivate ? View.VISIBLE : View.GONE);
    }
}
