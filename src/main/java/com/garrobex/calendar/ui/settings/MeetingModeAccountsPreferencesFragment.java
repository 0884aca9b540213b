/*
 * Shows calendars in an expandable list backed by MeetingModeAccountsAdapter, where tapping a
 * group toggles its checked state. onAttach creates the adapter and registers a CalendarLoader
 * callback that passes each loaded calendar list to it; onCreateView inflates the list and wires
 * the empty view and click handling. p0 then attaches the adapter to the list, and L0 asks the
 * adapter to refresh.
 */
package com.garrobex.calendar.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import com.garrobex.calendar.R;
import com.garrobex.calendar.content.CalendarEntity;
import com.garrobex.calendar.content.CalendarListCallback;
import com.garrobex.calendar.content.CalendarLoader;

import meetingmode.MeetingModeAccountsAdapter;

import java.util.List;

/**
 * A Fragment for displaying editable Meeting Mode information.
 */
public class MeetingModeAccountsPreferencesFragment extends Fragment {

    /**
     * Callback that hands the loaded calendars to the adapter.
     */
    private final CalendarLoader.Callback accountsListener = new CalendarListCallback() {
        @Override
        protected void onCalendarsLoaded(List<CalendarEntity> calendars) {
            // Update the adapter when the calendars are loaded.
            if (adapter != null) {
                adapter.setCalendars(calendars);
            }
        }
    };

    private MeetingModeAccountsAdapter adapter;
    private ExpandableListView expandableListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // A null root means the container's layout params are not applied to the inflated view.
        View v = inflater.inflate(R.layout.meeting_mode_accounts_preferences_fragment, null);

        expandableListView = (ExpandableListView) v.findViewById(R.id.list);

        // The empty message view is shown in place of the list while the adapter has no items.
        expandableListView.setEmptyView(v.findViewById(R.id.empty_message_view));
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                MeetingModeAccountsAdapter adapter = (MeetingModeAccountsAdapter) parent.getExpandableListAdapter();
                boolean curState = adapter.isGroupChecked(groupPosition);
                adapter.setGroupChecked(groupPosition,!curState);

                // Returning true consumes the click, so the group does not expand or collapse; a
                // checked group becomes unchecked and an unchecked one becomes checked.
                return true;
            }
        });



        return v;
    }

    @Override
    public void L0() {
        super.L0();

        adapter.refresh();
    }

    @Override
    public void p0(Bundle savedInstanceState) {
        super.p0(savedInstanceState);
        // Needs expandableListView, which is assigned only in onCreateView.
        expandableListView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        adapter = new MeetingModeAccountsAdapter(context);

        CalendarLoader.register(K(), accountsListener);
    }
}
