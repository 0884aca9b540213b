/*
 * Flattens a calendar cursor into a list of rows held in memory, adding a header row whenever the
 * account name changes, and serves those rows to a list view. changeCursor is the only way data
 * gets in: it rebuilds the list, switches the list and empty containers, and notifies observers.
 * getView, isEnabled and getItemId then read only the copied list.
 */
package com.garrobex.calendar.ics;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The calendars an invitation can be added to, under a header row for each account. The rows are
 * copied out of the cursor, so the cursor can be closed once changeCursor returns. The list
 * container shows while there are calendars, the empty container while there are none.
 */
public class CalendarListAdapter extends BaseAdapter {
    // Columns of CalendarSelectionActivity's calendar query.
    private static final int ID = 0;
    private static final int ACCOUNT_NAME = 1;
    private static final int ACCOUNT_TYPE = 2;
    private static final int OWNER_ACCOUNT = 3;
    private static final int DISPLAY_NAME = 4;
    private static final int COLOR = 5;

    public static class CalendarEntry {
        /**
         * Header rows keep -1, so getItemId returns -1 for them.
         */
        public long id = -1L;
        public boolean isHeader;
        public String accountName;
        public String accountType;
        public String ownerAccount;
        public String displayName;
        public int color;
    }

    private final LayoutInflater inflater;
    private final View listContainer;
    private final View emptyContainer;
    /**
     * Headers and calendars in display order; the whole list is replaced on each changeCursor.
     */
    private final List<CalendarEntry> entries = new ArrayList<>();

    public CalendarListAdapter(Context context, View listContainer, View emptyContainer) {
        this.inflater = LayoutInflater.from(context);
        this.listContainer = listContainer;
        this.emptyContainer = emptyContainer;
    }

    public void changeCursor(Cursor cursor) {
        // Cleared first, so a null or empty cursor leaves no rows and the empty container shows.
        entries.clear();
        String account = null;
        while (cursor != null && cursor.moveToNext()) {
            CalendarEntry entry = new CalendarEntry();
            entry.id = cursor.getLong(ID);
            entry.accountName = cursor.getString(ACCOUNT_NAME);
            entry.accountType = cursor.getString(ACCOUNT_TYPE);
            entry.ownerAccount = cursor.getString(OWNER_ACCOUNT);
            entry.displayName = cursor.getString(DISPLAY_NAME);
            entry.color = cursor.getInt(COLOR);
            // A header is added on every change of account name, not once per account, so rows
            // must arrive grouped by account: accounts A, A, B give header A, A, A, header B, B. A
            // null account name leaves account null, so the next row gets a header of its own
            // again.
            if (account == null || !account.equals(entry.accountName)) {
                account = entry.accountName;
                CalendarEntry header = new CalendarEntry();
                header.isHeader = true;
                header.accountName = entry.accountName;
                header.accountType = entry.accountType;
                entries.add(header);
            }
            entries.add(entry);
        }
        // The count includes headers, but a header is only ever added together with a calendar
        // row, so an empty list means there are no calendars.
        listContainer.setVisibility(entries.isEmpty() ? View.GONE : View.VISIBLE);
        emptyContainer.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
        notifyDataSetChanged();
    }

    public CalendarEntry getEntry(int position) {
        return entries.get(position);
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return entries.get(position).id;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers cannot be clicked, so only calendar rows can be picked.
        return !entries.get(position).isHeader;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view may have shown either kind of row, which is why both the text and the
        // typeface are set on every call.
        TextView view = (TextView) (convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
        CalendarEntry entry = entries.get(position);
        view.setText(entry.isHeader ? entry.accountName : entry.displayName);
        view.setTypeface(null, entry.isHeader ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }
}
