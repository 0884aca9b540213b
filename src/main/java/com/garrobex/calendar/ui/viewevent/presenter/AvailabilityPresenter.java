/*
 * Shows an event's availability as a label picked from a string array resource, then makes its row
 * visible; the constructor requires the array to be non-empty.
 */
package com.garrobex.calendar.ui.viewevent.presenter;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.garrobex.calendar.R;

import static com.garrobex.common.ui.util.Preconditions.checkNotNull;
import static com.garrobex.common.ui.util.Preconditions.checkNotNull;

public class AvailabilityPresenter
{
    private final View container;
    private final TextView label;
    private final String[] availabilityNames;

    public AvailabilityPresenter(@NonNull View view)
    {
        checkNotNull(view, "AvailabilityPresenter: root view is null");
        container = view.findViewById(R.id.view_event_fragment_availability_container);
        label = (TextView)view.findViewById(R.id.view_event_fragment_availability_label);

        checkNotNull(container, "AvailabilityPresenter: container view is null");
        checkNotNull(label, "AvailabilityPresenter: label view is null");

        availabilityNames = view.getContext().getResources().getStringArray(R.array.availability);

        checkNotNull(availabilityNames);
        com.google.common.base.Preconditions.checkState(availabilityNames.length > 0);
    }

    /**
     * availability is used directly as an array index, so it must be between 0 and length minus 1.
     * E.g. 1 shows the second entry, and an out-of-range value throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setAvailability(int availability)
    {
        final String availabilityString = availabilityNames[availability];
        label.setText(availabilityString);
        container.setVisibility(View.VISIBLE);
    }
}
