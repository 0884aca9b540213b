/*
 * Hosts an AgendaListView in search mode and keeps the current query and anchor time across
 * recreation. The time comes from the constructor, the saved bundle or the controller's search
 * event, and whenever a query is present the list's window adapter is refreshed around that time.
 * Lifecycle calls are forwarded to the adapter (onResume, and close when the view is destroyed).
 * The fragment can also report the selected instance, or push the first visible row's start time
 * to the controller.
 */
package com.garrobex.calendar.agenda;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.calendar.CalendarController;
import com.garrobex.calendar.R;

/**
 * Shows the search results of the home screen: the controller's search event (256) carries the
 * query and the time around which the matching instances are listed.
 */
public class AgendaFragmentDeprecated extends Fragment implements CalendarController.EventHandler {

    /**
     * Bundle keys for the anchor time and the query, written in onSaveInstanceState and read back
     * in onCreateView.
     */
    private static final String KEY_TIME = "AgendaFragmentDeprecated.time";
    private static final String KEY_QUERY = "AgendaFragmentDeprecated.query";

    private final Time time = new Time();
    private String query;
    private AgendaListView agendaListView;

    public AgendaFragmentDeprecated() {
        this(0);
    }

    /** timeMillis 0 starts at now. */
    public AgendaFragmentDeprecated(long timeMillis) {
        if (timeMillis == 0) {
            time.setToNow();
        } else {
            time.set(timeMillis);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // If the key is missing, the default is the current value, so the time is left
            // unchanged.
            time.set(savedInstanceState.getLong(KEY_TIME, time.toMillis(true)));
            query = savedInstanceState.getString(KEY_QUERY);
        }
        agendaListView = (AgendaListView) inflater.inflate(R.layout.agenda_fragment_deprecated, container, false);
        // Marks the adapter as serving search results before anything is loaded into it.
        agendaListView.getWindowAdapter().setUsedForSearch(true);
        agendaListView.setListTime(time);
        // Only a known query triggers a load here; a fragment that has no query yet waits for the
        // search event.
        if (query != null) {
            agendaListView.getWindowAdapter().refresh(time, -1, query, true, false);
        }
        return agendaListView;
    }

    @Override
    public void onResume() {
        super.onResume();
        agendaListView.getWindowAdapter().onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(KEY_TIME, time.toMillis(true));
        outState.putString(KEY_QUERY, query);
    }

    @Override
    public void onDestroyView() {
        // The adapter is closed while the view is torn down; a recreated view inflates a new list
        // and a new adapter.
        agendaListView.getWindowAdapter().close();
        super.onDestroyView();
    }

    /** The instance selected in the list, or -1. */
    public long getSelectedEventId() {
        // -1 before the view has been created.
        return agendaListView == null ? -1 : agendaListView.getWindowAdapter().getSelectedInstanceId();
    }

    /** Hands the time of the first row on screen to the controller, so the next view opens there. */
    public void saveState(FragmentManager fragmentManager) {
        if (agendaListView == null || !isAdded()) {
            return;
        }
        AgendaWindowAdapter.EventInfo first = agendaListView.getWindowAdapter()
                .getEventByPosition(agendaListView.getFirstVisiblePosition(), true);
        // With no row on screen the controller's time is left as it was.
        if (first != null) {
            CalendarController.getInstance(getActivity()).setTime(first.startMillis);
        }
    }

    @Override
    public long getEventMask() {
        // 256 = search
        return 256L;
    }

    @Override
    public void handleEvent(Context context, CalendarController.EventInfo eventInfo) {
        // Ignores every event type except search.
        if (eventInfo.eventType != 256L) {
            return;
        }
        // Stored even when there is no view yet, so that onCreateView runs the query once the list
        // is built.
        query = eventInfo.extraData;
        // Without a start time the search stays around the previous time.
        if (eventInfo.startTime != null) {
            time.set(eventInfo.startTime.getTimeInMillis());
        }
        if (agendaListView != null) {
            agendaListView.setListTime(time);
            agendaListView.getWindowAdapter().refresh(time, -1, query, true, false);
        }
    }

    @Override
    public void onDeregistered() {
    }
}
