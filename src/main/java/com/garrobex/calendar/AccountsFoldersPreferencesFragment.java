/*
 * Displays calendar entities as an expandable list of accounts and folders on a preference screen,
 * and sends every group tap to the system sync settings. The adapter is built in onAttach and the
 * list view in onCreateView. The two are joined in onActivityCreated, so lifecycle order makes
 * sure both already exist. updateCalendars hands new data to the adapter and needs onAttach to
 * have run first.
 */
package com.garrobex.calendar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.android.colorpicker.ColorPickerSwatch;
import com.garrobex.calendar.content.CalendarEntity;

import logging.LogUtil;

import java.util.List;

import common.AccountsFoldersAdapter;

/**
 * Shows the accounts and folders list built from the calendar entities.
 * Tapping a group opens the system sync settings.
 */
public class AccountsFoldersPreferencesFragment extends PreferenceFragment implements
        ColorPickerSwatch.OnColorSelectedListener {
    private ExpandableListView listView;
    private AccountsFoldersAdapter adapter;

    public void updateCalendars(List<CalendarEntity> list) {
        adapter.setCalendars(list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView has set listView and after onAttach has built the adapter.
        listView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        adapter = new AccountsFoldersAdapter(a, getFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.accounts_folders_preferences_fragment, null);
        listView = (ExpandableListView) v.findViewById(R.id.list);
        // When the adapter has no groups, the list is replaced on screen by the empty message
        // view.
        listView.setEmptyView(v.findViewById(R.id.empty_message_view));
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // A device with no sync settings screen throws here; the error is logged and the
                // tap still counts as handled.
                try {
                    startActivity(new Intent(android.provider.Settings.ACTION_SYNC_SETTINGS));
                } catch (ActivityNotFoundException ignore) {
                    LogUtil.logError("FoldersPrefFragment", ignore, "could not find Sync Settings activity");
                }
                // Returning true consumes the tap, so clicking a group never expands or collapses
                // it.
                return true;
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onColorSelected(int color) {
    }
}
