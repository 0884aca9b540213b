/*
 * A headless fragment that measures how long its host shows a given view: onCreate starts a
 * content session and onDestroy sends it labelled with the view stored in the arguments.
 */
package com.garrobex.calendar.telemetry;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.telemetry.event.StructuredEventBuilder;

/**
 * Reports Telemetry about the time spent in a view.
 */
public class TelemetryViewFragment extends Fragment {
    private StructuredEventBuilder viewSession;

    public TelemetryViewFragment() {
        super();
        // Because the instance is retained, onCreate and onDestroy are not repeated on
        // configuration changes, so one session spans rotations.
        setRetainInstance(true);
    }

    /**
     * Create the fragment through this method, because onDestroy reads the view from the "source"
     * argument.
     */
    public static TelemetryViewFragment newInstance(final TelemetryUtils.TelemetryView view) {
        final TelemetryViewFragment fragment = new TelemetryViewFragment();
        final Bundle bundle = new Bundle();
        bundle.putSerializable("source", view);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewSession = TelemetryUtils.startContentSession();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // we don't return anything
        return null;
    }

    @Override
    public void onDestroy() {
        TelemetryUtils.sendViewSession(viewSession, (TelemetryUtils.TelemetryView) getArguments().getSerializable("source"));
        super.onDestroy();
    }
}
