/*
 * Hosts the list of calendars grouped by account that meeting mode may leave out. onAttach creates
 * the adapter, an asynchronous query handler whose results go to adapter.setCursor, and a
 * registration with CalendarController. Queries start in onAttach, in onResume and whenever an
 * event matching the mask arrives. onPause calls adapter.detach, which saves the omitted keys and
 * clears the list; the query started again in onResume fills it back in.
 */
package com.garrobex.calendar.meetingmode;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.garrobex.calendar.ActivityDataManager;
import com.garrobex.calendar.AfwUtils;
import com.garrobex.calendar.CalendarController;
import com.garrobex.calendar.NavigationDrawerAdapter;
import com.garrobex.calendar.R;
import com.garrobex.calendar.telemetry.TelemetryUtils;

public class MeetingModeAccountsFragment extends Fragment implements CalendarController.EventHandler {

    private AccountCalendarAdapter adapter;
    private ExpandableListView listView;

    private CalendarController calendarManager;
    /**
     * Static, so it is shared by all instances; it holds the token of the most recently started
     * query, which is the one that gets cancelled.
     */
    private static int loaderId;
    private ActivityDataManager queryHandler;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        calendarManager = CalendarController.getInstance(activity);
        calendarManager.registerHandler(R.layout.meeting_mode_accounts_preferences_fragment, this);
        adapter = new AccountCalendarAdapter(activity);

        queryHandler = new ActivityDataManager(activity) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                try {
                    adapter.setCursor(cursor);
                } finally {
                    // The cursor is closed in finally, so it is released even if setCursor throws.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        };

        startQuery();
    }

    @Override
    public void onDetach() {
        calendarManager.deregisterHandler(Integer.valueOf(R.layout.meeting_mode_accounts_preferences_fragment));
        queryHandler.cancelQuery(loaderId);
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated without a parent; the fragment manager attaches the returned
        // view.
        View view = inflater.inflate(R.layout.meeting_mode_accounts_preferences_fragment, null);

        listView = (ExpandableListView) view.findViewById(R.id.list);
        listView.setEmptyView(view.findViewById(R.id.empty_message_view));

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // A group click toggles the whole account. If every calendar is omitted, all are
                // included; otherwise all are omitted. With 2 of 3 omitted, all 3 end up omitted.
                // Returning true consumes the click, so the list doesn't expand or collapse the
                // group.
                AccountCalendarAdapter accountAdapter = (AccountCalendarAdapter) parent.getExpandableListAdapter();

                boolean groupOmitted = accountAdapter.isGroupOmitted(groupPosition);
                accountAdapter.setGroupOmitted(groupPosition, !groupOmitted);

                TelemetryUtils.reportKeyValueEvent(TelemetryUtils.TelemetryCategory.SETTING, TelemetryUtils.TelemetryAction.MODIFIED, "meetingMode", "accountOmitted", String.valueOf(!groupOmitted));
                return true;
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created in onAttach, but it can be set only here, once listView exists
        // after onCreateView.
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        startQuery();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the omitted keys, broadcasts if a calendar was toggled, and empties the list until
        // the next query returns.
        adapter.detach();

    }

    @Override
    public long getEventMask() {
        // Matches the event type 128 that MeetingModeAccountsPreferencesActivity posts when
        // calendar events change.
        return 128L;
    }

    @Override
    public void handleEvent(Context context, CalendarController.EventInfo eventInfo) {
        onDeregistered();
    }

    @Override
    public void onDeregistered() {
        // Cancel the running query and start it again.
        if (queryHandler != null) {
            // The pending query is cancelled before a new token replaces loaderId; otherwise the
            // old token could no longer be cancelled.
            queryHandler.cancelQuery(loaderId);
            startQuery();
        }
    }

    private void startQuery() {
        loaderId = queryHandler.nextToken();
        String prefix = AfwUtils.appendCollate("account_name");
        // Selects calendars matching sync_events with NavigationDrawerAdapter.ONE_ARG, and passes
        // the collated account_name expression as the final argument.
        queryHandler.startQuery(-1L, loaderId, null, CalendarContract.Calendars.CONTENT_URI,
                NavigationDrawerAdapter.CALENDAR_PROJECTION,
                "sync_events=?",
                NavigationDrawerAdapter.ONE_ARG,
                prefix);
    }
}
