/*
 * Shows the synced calendars as an expandable list with one group per account and lets the user
 * mark single calendars or whole accounts as left out of meeting mode. setCursor reads the query
 * rows into groups and marks each calendar whose key is in the saved omitted set. Clicks on a
 * child or a group change that set. detach writes the set back to preferences and, after a child
 * click, broadcasts to MeetingModeReceiver. The omitted set and each entry's omitted flag are
 * shared state, and every toggle path updates both of them.
 */
package com.garrobex.calendar.meetingmode;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.provider.CalendarContract.Calendars;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.garrobex.calendar.AfwUtils;
import com.garrobex.calendar.CalendarColorCircle;
import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.R;
import com.garrobex.calendar.telemetry.TelemetryUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Groups keep the order in which their accounts first appear in the cursor. Group positions are
 * found by walking that order, so each position lookup costs time in proportion to the number of
 * accounts.
 */
public class AccountCalendarAdapter extends BaseExpandableListAdapter {
    private Context mContext;
    /**
     * Keyed by groupKey. A group list is created only when an entry is added to it, so no stored
     * group is ever empty.
     */
    private Map<String, ArrayList<CalendarEntry>> groupedCalendars = new LinkedHashMap<String, ArrayList<CalendarEntry>>();
    /**
     * Holds the calendar keys, each built from a profile id and a calendar id, that are left out
     * of meeting mode. The set is persisted under "preferences_meeting_mode_omitted_v4".
     */
    private Set<String> omittedKeys = new HashSet<String>();
    private LayoutInflater inflater;
    /**
     * Set only by the child click listener. savePreferences reads it to decide whether to
     * broadcast.
     */
    private boolean hasChanges;

    public AccountCalendarAdapter(Context context) {
        mContext = context;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing null here simply starts both collections empty.
        setCursor(null);
    }

    /**
     * Saving has to come before setCursor(null): that call clears omittedKeys, and saving
     * afterwards would store an empty array.
     */
    public void detach() {
        this.savePreferences();
        this.setCursor(null);
    }

    public void setCursor(Cursor cursor) {
        if (cursor == null) {
            groupedCalendars.clear();
            omittedKeys.clear();
        } else {
            // The saved keys are reloaded before rows are read, so each new entry can be marked as
            // omitted.
            loadOmittedCalendars();

            int idIndex = cursor.getColumnIndexOrThrow(Calendars._ID);
            int accountNameIndex = cursor.getColumnIndexOrThrow(Calendars.ACCOUNT_NAME);
            int accountTypeIndex = cursor.getColumnIndexOrThrow(Calendars.ACCOUNT_TYPE);
            int calendarDisplayNameIndex = cursor.getColumnIndexOrThrow(Calendars.CALENDAR_DISPLAY_NAME);
            int calendarColorIndex = cursor.getColumnIndexOrThrow(Calendars.CALENDAR_COLOR);
            int ownerAccountIndex = cursor.getColumnIndexOrThrow(Calendars.OWNER_ACCOUNT);

            // The array is sized from getCount, and the loop below fills one slot per row.
            CalendarEntry[] entries = new CalendarEntry[cursor.getCount()];

            int index = 0;
            while (cursor.moveToNext()) {
                CalendarEntry calendarEntry = new CalendarEntry();

                calendarEntry.id = cursor.getLong(idIndex);
                calendarEntry.accountName = cursor.getString(accountNameIndex);
                calendarEntry.accountType = cursor.getString(accountTypeIndex);
                calendarEntry.displayName = cursor.getString(calendarDisplayNameIndex);
                calendarEntry.omitted = false;
                calendarEntry.ownerAccount = cursor.getString(ownerAccountIndex);
                calendarEntry.calendarColor =  cursor.getInt(calendarColorIndex);

                // The group key joins the account name and type with a dash, so account "work" of
                // type "local" gives "work-local". The same name under another type forms a
                // separate group.
                calendarEntry.groupKey = calendarEntry.accountName + "-" + calendarEntry.accountType;
                calendarEntry.calendarKey = AfwUtils.toRangeString(
                        AfwUtils.getProfileIdFromCursor(mContext, cursor), calendarEntry.id);

                if (omittedKeys.contains(calendarEntry.calendarKey)) {
                    calendarEntry.omitted = true;
                }

                entries[index++] = calendarEntry;
            }

            cursor.close();

            // The old groups are cleared only after every row is read, so the previous data stays
            // in place until the new entries are ready.
            groupedCalendars.clear();

            for (CalendarEntry entry : entries) {
                if (!groupedCalendars.containsKey(entry.groupKey)) {
                    groupedCalendars.put(entry.groupKey, new ArrayList<CalendarEntry>());
                }

                ArrayList<CalendarEntry> entryList = groupedCalendars.get(entry.groupKey);
                entryList.add(entry);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Returns true when every calendar in the group is omitted. It also returns true for a
     * position that matches no group. For example, with 2 of 3 calendars omitted the loop meets an
     * included entry and returns false.
     */
    public boolean isGroupOmitted(int groupPosition) {
        boolean allOmitted = true;

        ArrayList<CalendarEntry> entries = getGroupEntries(groupPosition);
        if (entries != null) {
            for (CalendarEntry entry : entries) {

                if (!entry.omitted) {
                    allOmitted = false;
                    break;
                }
            }
        }

        return allOmitted;
    }

    /**
     * Updates the persisted key set and each entry's flag together, so the list and the saved
     * state agree. A position with no group changes nothing and sends no notification.
     */
    public void setGroupOmitted(int groupPosition, boolean omitted) {
        ArrayList<CalendarEntry> entries = getGroupEntries(groupPosition);

        if (entries != null) {
            for (CalendarEntry entry : entries) {
                if (omitted) {
                    omittedKeys.add(entry.calendarKey);
                } else {
                    omittedKeys.remove(entry.calendarKey);
                }
                entry.omitted = omitted;
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getGroupCount() {
        return groupedCalendars.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ArrayList<CalendarEntry> entries = (ArrayList<CalendarEntry>) getGroup(groupPosition);
        return entries == null ? 0 : entries.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getGroupEntries(groupPosition);
    }

    /**
     * Walks the map in insertion order and returns the list at the given index, or null when the
     * position is past the last group.
     */
    private ArrayList<CalendarEntry> getGroupEntries(int groupPosition) {
        ArrayList<CalendarEntry> result = null;

        int index = 0;
        for (Map.Entry<String, ArrayList<CalendarEntry>> entry : groupedCalendars.entrySet()) {
            if (index == groupPosition) {
                result = entry.getValue();
                break;
            }
            index++;
        }

        return result;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        ArrayList<CalendarEntry> entries = (ArrayList<CalendarEntry>) getGroup(groupPosition);
        return entries == null ? null : entries.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        ArrayList<CalendarEntry> entries = (ArrayList<CalendarEntry>) getGroup(groupPosition);
        // Uses the group position as its id, which fits with hasStableIds returning false.
        return entries == null ? 0L : groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        ArrayList<CalendarEntry> entries = (ArrayList<CalendarEntry>) getGroup(groupPosition);
        return entries == null ? 0L : entries.get(childPosition).id;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.meeting_mode_account_preferences_group, parent, false);
        } else {
            view = convertView;
        }

        // The divider is removed only from the first group's view, so no divider appears above the
        // top account.
        if (groupPosition == 0) {
            View divider = view.findViewById(R.id.accounts_folders_group_divider);
            if (divider != null) {
                ((ViewGroup)view).removeView(divider);
            }
        }

        final ArrayList<CalendarEntry> entries = (ArrayList<CalendarEntry>) getGroup(groupPosition);

        // A group always holds at least one entry, so the first entry supplies the account name
        // and owner for the header.
        final String accountName = entries.get(0).accountName;
        final String ownerAccount = entries.get(0).ownerAccount;

        TextView labelView = (TextView) view.findViewById(R.id.account_display_name);
        if(labelView != null) {
            labelView.setText(CalendarUtils2.getAccountDisplayName(accountName, ownerAccount));
        }

        TextView ownerAccountView = (TextView) view.findViewById(R.id.account_owner_email);
        if (ownerAccount != null) {
            ownerAccountView.setText(ownerAccount);
        }

        // Manually expand the group in case of changes to the calendars
        ((ExpandableListView)parent).expandGroup(groupPosition);

        return view;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {
        View view = convertView;

        // A recycled view is reused only if it carries the child layout's id. Any other view is
        // replaced by a new inflation.
        if (view == null || view.getId() != R.id.meeting_mode_account_preferences_child_layout) {
            view = inflater.inflate(R.layout.meeting_mode_accounts_preferences_child, parent, false);
            final View finalView = view;
            // Enlarge the touch area of the new view through the parent's touch delegate
            parent.post(new Runnable() {
                @Override
                public void run() {
                    Rect delegateArea = new Rect();
                    finalView.getHitRect(delegateArea);
                    int touchAreaIncrease = parent.getContext().getResources().getDimensionPixelSize(R.dimen.color_view_touch_area_increase);
                    delegateArea.top -= touchAreaIncrease;
                    delegateArea.bottom += touchAreaIncrease;
                    delegateArea.left -= touchAreaIncrease;
                    delegateArea.right += touchAreaIncrease;
                    parent.setTouchDelegate(new TouchDelegate(delegateArea, finalView));
                }
            });
        }

        final CalendarEntry entry = ((ArrayList<CalendarEntry>)getGroup(groupPosition)).get(childPosition);
        final String displayName = entry.displayName;
        final int color = entry.calendarColor;

        CalendarColorCircle colorView = (CalendarColorCircle)view.findViewById(R.id.calendar_colour);
        if (colorView != null) {
            colorView.setCircleFull(true);
            colorView.setBackgroundColor(color);
            colorView.setTag(entry);
        }

        TextView nameView = (TextView) view.findViewById(R.id.calendar_display_name);
        if (nameView != null) {
            // A calendar whose display name equals its owner account is shown under the default
            // calendar name string.
            if(displayName.equals(entry.ownerAccount)) {
                nameView.setText(mContext.getResources().getString(R.string.default_calendar_name));
            } else {
                nameView.setText(displayName);
            }
        }

        // Show/hide calendar color overlay depending on the checked state
        final View excludedOverlay = view.findViewById(R.id.excluded_overlay);
        if (entry.omitted) {
            excludedOverlay.setVisibility(View.VISIBLE);
        } else {
            excludedOverlay.setVisibility(View.GONE);
        }

        view.findViewById(R.id.meeting_mode_account_preferences_child_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click toggles the key in omittedKeys and shows or hides the overlay
                // directly, without notifyDataSetChanged. The telemetry carries only the hash code
                // of the display name.
                if (omittedKeys.contains(entry.calendarKey)) {
                    omittedKeys.remove(entry.calendarKey);
                    excludedOverlay.setVisibility(View.GONE);
                    TelemetryUtils.reportKeyValueEvent(TelemetryUtils.TelemetryCategory.SETTING, TelemetryUtils.TelemetryAction.MODIFIED, "meetingMode", "includeCalendar", String.valueOf(displayName.hashCode()));
                } else {
                    omittedKeys.add(entry.calendarKey);
                    excludedOverlay.setVisibility(View.VISIBLE);
                    TelemetryUtils.reportKeyValueEvent(TelemetryUtils.TelemetryCategory.SETTING, TelemetryUtils.TelemetryAction.MODIFIED, "meetingMode", "excludeCalendar", String.valueOf(displayName.hashCode()));
                }
                // The entry's flag is flipped as well, so a later redraw and isGroupOmitted match
                // the set.
                entry.omitted = !entry.omitted;
                hasChanges = true;
            }
        });


        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private void loadOmittedCalendars() {
        // With no stored value the default is an empty array, which leaves the set empty. Null
        // array elements are skipped.
        String[] keys = CalendarUtils2.getStringArrayPreference(mContext, "preferences_meeting_mode_omitted_v4", new String[0]);
        omittedKeys.clear();
        if (keys.length != 0) {
            for (int index = 0; index < keys.length; index++) {
                if(keys[index] != null) {
                    omittedKeys.add(keys[index]);
                }
            }
        }
    }

    private void savePreferences() {

        // The set is copied into an array in HashSet iteration order, so the stored order is
        // unspecified.
        String[] keys = new String[omittedKeys.size()];

        int index = 0;
        for (String key : omittedKeys) {
            keys[index++] = key;
        }

        CalendarUtils2.setStringArrayPreference(mContext, "preferences_meeting_mode_omitted_v4", keys);
        // The broadcast carries ACTION 0 and goes through MeetingModeReceiver.onReceive, which
        // copies that extra onto the service intent.
        if (hasChanges) {
            Intent intentRerun = new Intent();
            intentRerun.setClass(mContext, MeetingModeReceiver.class);
            intentRerun.putExtra("ACTION", 0);

            mContext.sendBroadcast(intentRerun);
        }
    }

    /**
     * One calendar row. calendarKey matches the key format stored in omittedKeys, and groupKey
     * picks the account group.
     */
    private class CalendarEntry {
        public long id;
        public String accountName;
        public String accountType;
        public String ownerAccount;
        public String displayName;
        public boolean omitted;
        public String calendarKey;
        public String groupKey;
        public int calendarColor;
    }
}
