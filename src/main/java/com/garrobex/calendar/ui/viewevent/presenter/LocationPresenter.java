/*
 * Shows an event's location text and lets the user open it in a maps app with a tap or copy it
 * with a long press. The constructor wires both listeners onto the container, and setLocationText
 * fills the text and reveals the container. The tap handler reads whatever text the view shows at
 * the time of the tap.
 */
package com.garrobex.calendar.ui.viewevent.presenter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.calendar.AfwUtils;
import com.garrobex.calendar.R;
import com.garrobex.calendar.telemetry.ViewEventTelemetry;
import com.garrobex.calendar.ui.TextCopyListener;
import com.garrobex.common.logging.Logger;
import com.garrobex.common.ui.util.Preconditions;

public class LocationPresenter {
    private static final String TAG = "LocationPresenter";

    private final View rootView;

    //UI
    private final View container;
    private final TextView description;

    public LocationPresenter(final View rootView) {
        Preconditions.checkNotNull(rootView, "LocationPresenter: root view is null");
        this.rootView = rootView;

        this.container = rootView.findViewById(R.id.view_event_fragment_location_container);
        this.description = (TextView) rootView.findViewById(R.id.view_event_fragment_location_description);

        Preconditions.checkNotNull(this.container, "LocationPresenter: container view is null");
        Preconditions.checkNotNull(this.description, "LocationPresenter: description view is null");

        this.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Context context = LocationPresenter.this.rootView.getContext();
                // "geo:0,0" with a q parameter asks the maps app to search for the text instead of
                // opening fixed coordinates. Uri.encode encodes the text, so "Room 5 & B" becomes
                // q=Room%205%20%26%20B. (Appending a query to the opaque "geo:0,0" through a
                // builder would drop the "0,0".)
                final Uri location = Uri.parse("geo:0,0?q=" + Uri.encode(LocationPresenter.this.description.getText().toString()));
                Intent intent = new Intent(Intent.ACTION_VIEW, location);
                try {
                    context.startActivity(intent);
                } catch (final ActivityNotFoundException ex) {
                    // In a managed profile with a non-empty profile name the toast names that
                    // profile; otherwise the generic maps failure string is used, and the
                    // exception is logged afterwards.
                    String message;
                    if (AfwUtils.isCurrentProfileManaged(context)) {
                        final String profileName = AfwUtils.getCurrentProfileName(context);
                        message = !TextUtils.isEmpty(profileName)
                                ? context.getResources().getString(R.string.calendar_launch_work_maps_failure, profileName)
                                : context.getResources().getString(R.string.calendar_launch_maps_failure);
                    } else {
                        message = context.getResources().getString(R.string.calendar_launch_maps_failure);
                    }
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    Logger.logException(TAG, ex, "ActivityNotFoundException: unable to launch maps");
                }

                // Telemetry is reported on every tap, including when no maps app was found.
                ViewEventTelemetry.reportLocationOpened(context);
            }
        });

        // A long press hands the description view to TextCopyListener.
        this.container.setOnLongClickListener(new TextCopyListener(this.description));
    }

    public void setLocationText(final String text) {
        this.description.setText(text);

        // Empty or null text leaves the visibility unchanged; the container is only ever shown
        // here, never hidden.
        if (!TextUtils.isEmpty(text)) {
            this.container.setVisibility(View.VISIBLE);
        }
    }
}
