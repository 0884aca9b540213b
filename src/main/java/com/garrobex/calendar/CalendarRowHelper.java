/*
 * Turns a calendars cursor into a two-level list of account groups and their calendars for a
 * selector. loadCursor keeps each calendar with at least contributor access. It sorts these into
 * group header rows and per-account child lists, keyed by account name, a hyphen and account type.
 * buildDisplayRows then flattens each header and its sorted children into one list carrying group
 * and child indexes. The three lists are shared state, and getGroupRows relies on headers and
 * groups using the same key. The helper can be written to and rebuilt from a Parcel, or a second
 * helper can take over an existing one's lists.
 */
package com.garrobex.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A helper class for driving the calendar selector data. It will load the
 * calendar cursor data and build up the CalendarRow's as well as build up
 * the display rows.
 */
public class CalendarRowHelper implements Parcelable {
    // List of the group rows
    private ArrayList<CalendarRow> rows;
    // List of calendar items organized by group
    private HashMap<String, ArrayList<CalendarRow>> rowsByGroup;
    // Flattened list of each group row followed by its children, with their group/child indexes.
    private ArrayList<CalendarRow> displayRows;

    /**
     * Holds the last cursor given to loadCursor; loadCursor closes the previous one when a
     * different cursor arrives, so the helper owns whatever it was last handed.
     */
    public Cursor cursor;

    /**
     * Needed for the localized "events" name; it is refreshed on every loadCursor, since the
     * Parcel constructor leaves it null.
     */
    private Resources resources;

    public CalendarRowHelper(Context context) {
        resources = context.getResources();
        rows = new ArrayList<>();
        rowsByGroup = new HashMap<>();
        displayRows = new ArrayList<>();
    }

    /**
     * Takes the other helper's list objects themselves rather than copies, so a later loadCursor
     * on either helper clears and refills both; the cursor is not carried over and stays null.
     */
    public CalendarRowHelper(Context context, CalendarRowHelper rowHelper) {
        resources = context.getResources();
        rows = rowHelper.getRows();
        rowsByGroup = rowHelper.getRowsByGroup();
        displayRows = rowHelper.getDisplayRows();
    }

    /**
     * Builds the same key used in loadCursor, for example account "a@x" of type "t" gives "a@x-t";
     * position must be a valid index into rows.
     */
    public String getGroupKey(int position) {
        CalendarRow row = rows.get(position);
        return row.accountName + "-" + row.accountType;
    }

    public ArrayList<CalendarRow> getGroupRows(int position) {
        String key = getGroupKey(position);
        // Every header row in rows gets a group entry when it is added, so a valid position yields
        // a list, possibly holding only the synthetic child.
        return rowsByGroup.get(key);
    }

    public HashMap<String, ArrayList<CalendarRow>> getRowsByGroup() {
        return rowsByGroup;
    }

    public ArrayList<CalendarRow> getRows() {
        return rows;
    }

    public ArrayList<CalendarRow> getDisplayRows() {
        return displayRows;
    }

    public void loadCursor(Context context, Cursor c) {
        ArrayList<CalendarRow> tmpRows = new ArrayList<>();
        String key;
        resources = context.getResources();

        // Passing the same cursor again keeps it open; only a replaced cursor is closed.
        if (cursor != null && c != cursor) {
            cursor.close();
        }

        // A null cursor only drops the reference; the lists keep their previous contents because
        // clearing happens further down.
        if (c == null) {
            cursor = c;
            return;
        }

        cursor = c;
        // getColumnIndexOrThrow fails before the lists are cleared, so a cursor missing a column
        // leaves the old rows intact.
        int id_col = cursor.getColumnIndexOrThrow(CalendarContract.Calendars._ID);
        int display_name_col = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
        int color_col = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.CALENDAR_COLOR);
        int visible_col = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.VISIBLE);
        int ownerAccount_col = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.OWNER_ACCOUNT);
        int account_name_col = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.ACCOUNT_NAME);
        int account_type_col = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.ACCOUNT_TYPE);
        // Uses the IS_PRIMARY column when present, otherwise the COALESCE expression column.
        int isPrimary_col = CalendarUtils.getPrimaryColumnIndex(cursor);
        int access_level_col = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL);

        rows.clear();
        rowsByGroup.clear();
        displayRows.clear();

        // Rewinds first so a cursor that was already read is walked from its first row.
        cursor.moveToPosition(-1);
        // Counts only the rows kept, so index always points at the row just appended to tmpRows.
        int index = 0;

        while (cursor.moveToNext()) {
            // Skip calendars below contributor access.
            if (cursor.getInt(access_level_col) < CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) {
                continue;
            }

            tmpRows.add(new CalendarRow());
            // Add to the base level list
            tmpRows.get(index).id = cursor.getLong(id_col);
            tmpRows.get(index).profileId = AfwUtils.getProfileIdFromCursor(context, cursor);
            tmpRows.get(index).displayName = cursor.getString(display_name_col);
            tmpRows.get(index).color = cursor.getInt(color_col);
            tmpRows.get(index).visible = cursor.getInt(visible_col) != 0;
            tmpRows.get(index).ownerAccount = cursor.getString(ownerAccount_col);
            tmpRows.get(index).accountName = cursor.getString(account_name_col);
            tmpRows.get(index).accountType = cursor.getString(account_type_col);
            tmpRows.get(index).primary = CalendarUtils.isPrimaryAccount(cursor, isPrimary_col,
                    account_name_col, ownerAccount_col);

            index++;
        }

        CalendarRow[] rsList = new CalendarRow[tmpRows.size()];
        tmpRows.toArray(rsList);

        for (int i = 0; i < rsList.length; i++) {
            CalendarRow row = rsList[i];
            // Same key format as getGroupKey, so headers and their children meet in rowsByGroup.
            key = row.accountName + "-" + row.accountType;
            // accountType must be non-null here, since compareTo is called on it.
            if (row.accountType.compareTo("com.google") == 0) {
                // A primary Google calendar heads its group; non-primary ones become children.
                if (row.primary) {
                    // The group list may already exist if a non-primary calendar of the same
                    // account came first; that list is kept and extended.
                    if (!rowsByGroup.containsKey(key)) {
                        rowsByGroup.put(key, new ArrayList<CalendarRow>());
                    }

                    // Add a synthetic "events" child entry for the primary calendar.
                    CalendarRow rowCopy = new CalendarRow();
                    rowCopy.color = row.color;
                    rowCopy.visible = row.visible;
                    rowCopy.ownerAccount = row.ownerAccount;
                    rowCopy.accountName = row.accountName;
                    rowCopy.accountType = row.accountType;
                    // Shares the primary calendar's id, so toggling "events" and the header act on
                    // one calendar.
                    rowCopy.id = row.id;        // Communal ID.
                    rowCopy.displayName = resources.getString(R.string.events);
                    rowsByGroup.get(key).add(rowCopy);

                    // Push the real row directly into the base rows.
                    rows.add(row);
                } else {
                    // A non-primary calendar whose account has no header yet still gets a list. It
                    // shows in displayRows only if a primary calendar of that account is also
                    // read, at any point in the loop.
                    if (rowsByGroup.containsKey(key)) {
                        rowsByGroup.get(key).add(row);
                    } else {
                        // Found a calendar that can't be a group. But stick it in as one
                        // anyway.
                        ArrayList<CalendarRow> arr = new ArrayList<>();
                        arr.add(row);
                        rowsByGroup.put(key, arr);
                    }
                }
            } else {
                // If we don't have this account then add it to rows.
                if (!rowsByGroup.containsKey(key)) {
                    // The first calendar seen for a non-Google account creates the group and a
                    // header row. That header has id 0, is not visible and is named after the
                    // account. The calendar itself still becomes a child below.
                    rowsByGroup.put(key, new ArrayList<CalendarRow>());

                    // Make a background synthetic calendar entry for the rows.
                    CalendarRow rowCopy = new CalendarRow();
                    rowCopy.color = row.color;
                    rowCopy.visible = false;
                    rowCopy.ownerAccount = row.ownerAccount;
                    rowCopy.accountName = row.accountName;
                    rowCopy.accountType = row.accountType;
                    rowCopy.id = 0;     // Communal ID.
                    rowCopy.profileId = row.profileId;
                    rowCopy.displayName = row.accountName;
                    rows.add(rowCopy);
                }

                // Localize default calendar display names
                row.displayName = CalendarUtils2.getCalendarDisplayName(
                        row.accountType,
                        row.primary,
                        row.displayName,
                        row.accountName,
                        resources.getString(R.string.events));

                // Every non-Google calendar, including the one that created the header, lands in
                // the child list.
                rowsByGroup.get(key).add(row);
            }
        }

        /* Build the displayRows */
        buildDisplayRows();
    }

    /**
     * Relies on loadCursor having cleared displayRows, since it only appends. For a header at
     * index 0 with two children, it adds the header with childIndex -1, then the children with
     * childIndex 0 and 1, all with groupIndex 0.
     */
    private void buildDisplayRows() {
        // Groups
        for (int i = 0; i < rows.size(); i++) {
            CalendarRow row = rows.get(i);
            row.groupHeader = true;
            row.groupIndex = i;
            row.childIndex = -1;
            row.expanded = false;
            displayRows.add(row);

            //  Add children
            String key = row.accountName + "-" + row.accountType;
            ArrayList<CalendarRow> sublist = rowsByGroup.get(key);
            // Sorts by CalendarRow's own ordering, in place, so rowsByGroup ends up in the same
            // order as displayRows.
            Collections.sort(sublist);
            for (int j = 0; j < sublist.size(); j++) {
                CalendarRow child = sublist.get(j);
                child.groupHeader = false;
                child.groupIndex = i;
                child.childIndex = j;
                row.expanded = false;
                displayRows.add(child);
            }
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes rows, displayRows, the group count, then each key followed by its list; the
        // Parcel constructor must read in exactly this order.
        dest.writeTypedList(rows);
        dest.writeTypedList(displayRows);
        dest.writeInt(rowsByGroup.size());
        Iterator it = rowsByGroup.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            dest.writeString((String) pair.getKey());
            dest.writeTypedList((ArrayList<CalendarRow>) pair.getValue());
        }
    }

    public static final Creator<CalendarRowHelper> CREATOR = new Creator<CalendarRowHelper>() {
        @Override
        public CalendarRowHelper createFromParcel(Parcel in) {
            return new CalendarRowHelper(in);
        }

        @Override
        public CalendarRowHelper[] newArray(int size) {
            return new CalendarRowHelper[size];
        }
    };

    /**
     * Rebuilds the lists only; cursor and resources stay null until loadCursor is called.
     */
    protected CalendarRowHelper(Parcel in) {
        rows =  new ArrayList<>();
        in.readTypedList(rows, CalendarRow.CREATOR);
        displayRows = new ArrayList<>();
        in.readTypedList(displayRows, CalendarRow.CREATOR);
        rowsByGroup = new HashMap<>();
        // Read the row by group data in key/value pairs
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            ArrayList<CalendarRow> value = new ArrayList<>();
            in.readTypedList(value, CalendarRow.CREATOR);
            rowsByGroup.put(key, value);
        }
    }
}
