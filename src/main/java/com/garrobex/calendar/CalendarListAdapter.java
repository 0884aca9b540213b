/*
 * Reads every count and item live from the helper, with top-level rows as groups and each group's
 * rows as children, so notifyDataSetChanged must be called after the helper's data changes. The
 * selection is only an id and account key pair. Each child view is checked again whenever it is
 * bound, which is why changing the selection redraws the list.
 */
package com.garrobex.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

/**
 * The calendars grouped by account, as {@link CalendarRowHelper} groups them, with one calendar
 * marked as the selected one.
 */
public class CalendarListAdapter extends BaseExpandableListAdapter {

    private final LayoutInflater inflater;
    private final CalendarRowHelper rowHelper;
    private long selectedCalendarId = -1;
    /**
     * A child is checked only when both its id and accountKey match; with -1, no row matches
     * unless it carries -1 itself.
     */
    private long selectedAccountKey = -1;

    public CalendarListAdapter(Context context, CalendarRowHelper rowHelper) {
        this.inflater = LayoutInflater.from(context);
        this.rowHelper = rowHelper;
    }

    public void setSelectedCalendar(long calendarId, long accountKey) {
        selectedCalendarId = calendarId;
        selectedAccountKey = accountKey;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return rowHelper.getRows().size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return rowHelper.getGroupRows(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return rowHelper.getRows().get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return rowHelper.getGroupRows(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The position stands in as the group id; with hasStableIds false, the list does not rely
        // on ids across changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are calendar ids.
        return ((CalendarRow) getChild(groupPosition, childPosition)).id;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Recycled views are reused as they are, which holds only while every group uses this one
        // layout.
        TextView view = (TextView) (convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false));
        view.setText(((CalendarRow) getGroup(groupPosition)).accountName);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false));
        CalendarRow row = (CalendarRow) getChild(groupPosition, childPosition);
        view.setText(row.displayName);
        // Both parts must match, so the same calendar id under another account stays unchecked.
        view.setChecked(row.id == selectedCalendarId && row.accountKey == selectedAccountKey);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
