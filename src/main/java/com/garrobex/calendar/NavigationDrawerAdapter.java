/*
 * Builds the navigation drawer list as one flat run of positions: view-switching title rows from a
 * string array, a divider, an account-actions row, the calendar group headers and their calendars,
 * and a footer block of seven rows. loadCalendars reads a Calendars cursor into CalendarEntry
 * objects and groups them under an "accountName-accountType" key, with headers kept in calendars
 * and children in calendarsByAccount. buildVisibleRows then flattens both into visibleRows, which
 * getView indexes by subtracting the fixed offset of the title and action rows. Expand and
 * collapse only flip the expanded flags, so the row count never changes. Visibility toggles send
 * an asynchronous update through ActivityDataManager and change the cached entry at once, while
 * header icon colors arrive later through onMapReady.
 */
package com.garrobex.calendar;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.garrobex.common.log.Logger;
import com.garrobex.common.ui.util.DeviceChecks;
import com.garrobex.calendar.account.AccountUtils;
import com.garrobex.theme.ThemeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class NavigationDrawerAdapter extends BaseAdapter implements MapListener {
    public static final String[] ONE_ARG = new String[]{"1"};
    /**
     * Holds every column that loadCalendars looks up by name; a cursor lacking one of those names
     * makes getColumnIndexOrThrow throw IllegalArgumentException before any list is cleared.
     */
    public static final String[] CALENDAR_PROJECTION = new String[]{
            Calendars._ID,
            Calendars.ACCOUNT_NAME,
            Calendars.ACCOUNT_TYPE,
            Calendars.OWNER_ACCOUNT,
            Calendars.CALENDAR_DISPLAY_NAME,
            Calendars.CALENDAR_COLOR,
            Calendars.VISIBLE,
            Calendars.IS_PRIMARY,
            Calendars.SYNC_EVENTS,
            Calendars.CALENDAR_ACCESS_LEVEL};
    // Map an account name to a list of names/colors/ids of calendars in the account
    private HashMap<String, ArrayList<CalendarEntry>> calendarsByAccount;
    // Group header entries, one per account
    private ArrayList<CalendarEntry> calendars;
    // Rows that will appear on the list, including group headers.
    public ArrayList<CalendarEntry> visibleRows;
    private final LayoutInflater inflater;
    private final Context mContext;
    /**
     * Used only to hand out tokens and send calendar visibility updates in toggleChildVisibility.
     */
    private ActivityDataManager queryHandler;
    private Resources resources;
    private Typeface titleTypeface;
    /**
     * Its length fixes the offset of everything after the titles: the divider sits at length, the
     * actions row at length + 1, and calendars start at length + 2.
     */
    private String[] navigationTitles;
    /**
     * Matched in getView against the codes 1, 2, 3, 4, 5, 8 and 9 for title positions 0 to 6, to
     * highlight the active view.
     */
    private int currentView;
    /**
     * Both theme colors are resolved once here; the primary color is used for visible calendars
     * and the secondary color for hidden ones.
     */
    private int primaryTextColor;
    private int secondaryTextColor;
    private AccountIconResolver colorLoader;
    /**
     * Starts empty and is replaced as a whole by onMapReady; header rows pass it to
     * AccountIconResolver.resolveIcon to pick the account icon.
     */
    private HashMap<String, Integer> calendarColors;
    /**
     * Shows or hides the purchase row and swaps which of the purchase and explore rows fills the
     * last two footer positions.
     */
    private boolean footerVisible;
    /**
     * Receives the add-account click from the actions row built in getView.
     */
    private HomeActivityDeprecated activity;

    public NavigationDrawerAdapter(HomeActivityDeprecated activity,
                                   int currentView) {
        super();
        this.activity = activity;
        calendars = new ArrayList<CalendarEntry>();
        calendarsByAccount = new HashMap<String, ArrayList<CalendarEntry>>();
        visibleRows = new ArrayList<CalendarEntry>();
        mContext = activity;
        resources = mContext.getResources();
        this.currentView = currentView;
        // The typeface is created from a font family name held in a string resource, so the family
        // can be changed without a code change.
        titleTypeface = Typeface.create(mContext.getResources().getString(R.string.calendar_title_font), Typeface.NORMAL);
        navigationTitles = resources.getStringArray(R.array.navigation_buttons_list);
        inflater = (LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        ThemeManager tm = ThemeManager.getInstance(mContext);
        primaryTextColor = tm.getThemeColor(mContext, R.attr.commonui_textColourPrimary,
                R.color.commonui_light_textColourPrimary);
        secondaryTextColor = tm.getThemeColor(mContext, R.attr.commonui_textColourSecondary,
                R.color.commonui_light_textColourSecondary);
        queryHandler = new ActivityDataManager(mContext);
        calendarColors = new HashMap<String, Integer>();
        // The adapter registers itself as the listener, so the color lookup started in
        // loadCalendars reports back through onMapReady.
        colorLoader = new AccountIconResolver(mContext, this);
    }

    // MapListener interface
    // Called when the color mapping completes
    @Override
    public void onMapReady(HashMap colorMap) {
        Logger.info("CalendarViewAdapter", "Got Color Info");
        // The raw map is taken without checks and replaces the old one. Notifying redraws the
        // header icons with the new colors.
        calendarColors = colorMap;
        notifyDataSetChanged();
    }

    /**
     * Rebuilds all three lists from the cursor on each call. A null cursor returns early and
     * leaves the previous content and rows untouched.
     */
    public void loadCalendars(Cursor cursor) {

        if (cursor == null) {
            return;
        }

        // Every lookup runs before the lists are cleared, so a missing column throws while the old
        // drawer content is still intact.
        int calendarIdCol = cursor.getColumnIndexOrThrow(Calendars._ID);
        int calendarNameCol = cursor.getColumnIndexOrThrow(Calendars.CALENDAR_DISPLAY_NAME);
        int calendarColorCol = cursor.getColumnIndexOrThrow(Calendars.CALENDAR_COLOR);
        int calendarVisibleCol = cursor.getColumnIndexOrThrow(Calendars.VISIBLE);
        int calendarOwnerAccountCol = cursor.getColumnIndexOrThrow(Calendars.OWNER_ACCOUNT);
        int accountNameCol = cursor.getColumnIndexOrThrow(Calendars.ACCOUNT_NAME);
        int accountTypeCol = cursor.getColumnIndexOrThrow(Calendars.ACCOUNT_TYPE);
        int isPrimaryCol = CalendarUtils.getPrimaryColumnIndex(cursor);
        int syncEventsCol = cursor.getColumnIndexOrThrow(Calendars.SYNC_EVENTS);

        // Create a copy of the list as a truth source
        int rowCount = cursor.getCount();
        // Colors are only requested when there are rows; the result comes back later through
        // onMapReady, not during this call.
        if (rowCount > 0) {
            colorLoader.loadColors(mContext);
        }
        CalendarEntry[] list = new CalendarEntry[rowCount];
        CalendarEntry row;
        int i = 0;
        // Clearing all three lists first keeps repeated loads from duplicating headers, children
        // or visible rows.
        calendars.clear();
        calendarsByAccount.clear();
        visibleRows.clear();

        // Rewinds to before the first row, so the loop reads every row whatever position the
        // cursor was left at.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            row = new CalendarEntry();
            list[i] = row;
            row.id = cursor.getLong(calendarIdCol);
            row.calendarName = cursor.getString(calendarNameCol);
            row.color = cursor.getInt(calendarColorCol);
            // VISIBLE counts as true for any nonzero value, but SYNC_EVENTS below counts as true
            // only when it is exactly 1.
            row.visible = (cursor.getInt(calendarVisibleCol) != 0);
            row.ownerAccount = cursor.getString(calendarOwnerAccountCol);
            row.accountName = cursor.getString(accountNameCol);
            row.accountType = cursor.getString(accountTypeCol);
            row.isPrimary = CalendarUtils.isPrimaryAccount(cursor, isPrimaryCol,
                    accountNameCol, calendarOwnerAccountCol);
            // Each calendar gets its own owner id from AfwUtils; headers later copy it, and
            // toggleChildVisibility sends it with every update.
            row.ownerId = AfwUtils.getProfileIdFromCursor(mContext, cursor);
            row.syncEvents = (cursor.getInt(syncEventsCol) == 1);
            i++;
        }

        // The array was sized from getCount, so if fewer rows were read, rowCount shrinks to the
        // filled slots and the grouping loop never touches a null slot.
        rowCount = i;
        if (rowCount < list.length) {
            Logger.warn("CalendarViewAdapter", "failed to query all calendars");
        }

        //Build list of all accounts with associated calendars
        for (i = 0; i < rowCount; i++) {
            CalendarEntry list_row = list[i];
            String key = list_row.accountName + "-" + list_row.accountType;
            // Calendars that do not sync events are dropped and appear nowhere in the drawer.
            if (list_row.syncEvents) {
                if (list_row.accountType.compareTo("com.google") == 0) {
                    // For a primary Google calendar, the cursor row itself becomes the group
                    // header. A separate "events" child copies its id, color, visibility and owner
                    // id, so toggling that child updates the primary calendar's own row.
                    if (list_row.isPrimary) {
                        // This is a primary Google account.
                        // Each account is shown in the drawer as a group title.
                        if (!calendarsByAccount.containsKey(key)) {
                            calendarsByAccount.put(key, new ArrayList<CalendarEntry>());
                        }
                        CalendarEntry account = new CalendarEntry();
                        account.color = list_row.color;
                        account.visible = list_row.visible;
                        account.ownerAccount = list_row.ownerAccount;
                        account.accountName = list_row.accountName;
                        account.accountType = list_row.accountType;
                        account.id = list_row.id;
                        account.ownerId = list_row.ownerId;
                        account.calendarName = resources.getString(R.string.events);
                        account.syncEvents = list_row.syncEvents;
                        // Add the new entry for this account to the accounts list
                        calendarsByAccount.get(key).add(account);
                        calendars.add(list_row);
                    } else {
                        // A non-primary Google calendar becomes a child. If it arrives before the
                        // primary row, the list is created here and the primary branch keeps it
                        // through its containsKey check. A Google account with no synced primary
                        // row gets children but no header, so those calendars never reach
                        // visibleRows.
                        if (calendarsByAccount.containsKey(key)) {
                            calendarsByAccount.get(key).add(list_row);
                        } else {
                            // add calendar to new entry for this account
                            ArrayList<CalendarEntry> calendarList =
                                    new ArrayList<CalendarEntry>();
                            calendarList.add(list_row);
                            calendarsByAccount.put(key, calendarList);
                        }
                    }
                } else {
                    // Else (this is a non-Google account)
                    // Check that this account is already in the accounts list

                    if (!calendarsByAccount.containsKey(key)) {
                        // if it isn't present, add it and the name as an entry to the calendars.
                        ArrayList<CalendarEntry> calendarList =
                                new ArrayList<CalendarEntry>();
                        // The first calendar seen for a non-Google account creates the key and a
                        // synthetic header with id 0, visible false and the account name as its
                        // title.
                        calendarsByAccount.put(key, calendarList);

                        // Put a separate entry for the account name.  This
                        // will be part of the header.
                        CalendarEntry account = new CalendarEntry();
                        account.color = list_row.color;
                        account.visible = false;
                        account.ownerAccount = list_row.ownerAccount;
                        account.accountName = list_row.accountName;
                        account.accountType = list_row.accountType;
                        account.id = 0L;
                        account.ownerId = list_row.ownerId;
                        account.calendarName = list_row.accountName;
                        account.syncEvents = list_row.syncEvents;
                        // Add the new entry for this account to the accounts list
                        calendars.add(account);
                    }
                    // A calendar named exactly like its account is relabeled with the "events"
                    // string, so it does not repeat the header title.
                    if (list[i].calendarName.compareTo(list[i].accountName) == 0) {
                        list_row.calendarName = resources.getString(R.string.events);
                    }
                    calendarsByAccount.get(key).add(list_row);
                }
            }
        }
        // visibleRows was cleared above, so this fills it fresh from the groups just built.
        buildVisibleRows();
    }

    public void setFooterVisible(boolean visible) {
        // Redraws only when the value actually changes.
        if (visible != footerVisible) {
            footerVisible = visible;
            notifyDataSetChanged();
        }
    }

    /**
     * Flattens the groups into visibleRows as each header followed by its children. groupIndex is
     * the header's index in calendars and childIndex the child's index in its sorted list,
     * matching what getChildId and isChildVisible use. Every header always has a list under its
     * key, because the key is put into the map before the header is added to calendars.
     */
    private void buildVisibleRows() {
        for (int i = 0; i < calendars.size(); i++) {
            CalendarEntry group = calendars.get(i);
            group.isGroupHeader = true;
            group.groupIndex = i;
            group.childIndex = -1;
            group.expanded = false;
            visibleRows.add(group);
            String accountName = group.accountName + "-" + group.accountType;
            ArrayList<CalendarEntry> childList = calendarsByAccount.get(accountName);
            // Sorts the map's own list in place, so child positions used by getChildId and
            // setChildVisible follow the same name order as the drawer.
            Collections.sort(childList);
            for (int j = 0; j < childList.size(); j++) {
                CalendarEntry childEntry = childList.get(j);
                childEntry.isGroupHeader = false;
                childEntry.groupIndex = i;
                childEntry.childIndex = j;
                group.expanded = false;
                visibleRows.add(childEntry);
            }
        }
    }

    @Override
    public int getCount() {
        // The count is titles, plus the divider and the actions row, plus the calendar rows, plus
        // seven footer rows; with no calendars, one slot is kept for the no-accounts message. For
        // example, 7 titles and 5 calendar rows give 7 + 2 + 5 + 7 = 21, with calendars at
        // positions 9 to 13 and the footer at 14 to 20.
        if (visibleRows.isEmpty()) {
            // will appear where a group header and child entry normally are
            return navigationTitles.length + 1 + 1 + 1 + 7;
        }
        return navigationTitles.length + 1 + 1 + visibleRows.size() + 7;
    }

    public int getFirstCalendarPosition() {
        return navigationTitles.length + 2;
    }

    @Override
    public Object getItem(int position) {
        if (position < navigationTitles.length) {
            return navigationTitles[position];
        } else if (position < visibleRows.size()) {
            return visibleRows.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions and hasStableIds reports false, since a reload or group change
        // can move any row.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views are inflated fresh on each call; convertView is only returned by the default case
        // of the title switch.
        boolean current;
        View row;
        int longColor;

        if (position < navigationTitles.length) { // set selected rows a different color
            row = inflater.inflate(R.layout.drawer_list_item, parent, false);
            TextView title = (TextView) row.findViewById(R.id.title);
            title.setTypeface(titleTypeface);
            ImageView actionIcon = (ImageView) row.findViewById(R.id.actionIcon);

            LinearLayout ll = (LinearLayout) row.findViewById(R.id.navigation_item_layout);
            title.setText(navigationTitles[position]);

            current = false;
            // Each title position gets a fixed icon and a view code to compare with currentView;
            // positions 4, 5 and 6 share the month icon.
            switch (position) {
                case 0:
                    actionIcon.setImageResource(R.drawable.ic_agenda_grey_24dp);
                    current = (currentView == 1);
                    // Add more top padding to first row
                    LinearLayout navListTopRow = (LinearLayout) row.findViewById(R.id.navListTopPadding);
                    navListTopRow.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    actionIcon.setImageResource(R.drawable.ic_day_grey_24dp);
                    current = (currentView == 2);
                    break;
                case 2:
                    actionIcon.setImageResource(R.drawable.ic_week_grey_24dp);
                    current = (currentView == 3);
                    break;
                case 3:
                    actionIcon.setImageResource(R.drawable.ic_work_week_grey_24dp);
                    current = (currentView == 4);
                    break;
                case 4:
                    actionIcon.setImageResource(R.drawable.ic_month_grey_24dp);
                    current = (currentView == 5);
                    break;
                case 5:
                    actionIcon.setImageResource(R.drawable.ic_month_grey_24dp);
                    current = (currentView == 8);
                    break;
                case 6:
                    actionIcon.setImageResource(R.drawable.ic_month_grey_24dp);
                    current = (currentView == 9);
                    break;
                default:
                    row = convertView;
                    break;
            }

            // The active view's row gets the pressed background and the primary color for its
            // title.
            if (current) {
                // set current view row background color
                ll.setBackgroundResource(R.drawable.pressed_menu_background);
                // set current view row text color
                title.setTextColor(mContext.getResources().getColor(R.color.primary));
            }
        } else if (position == navigationTitles.length) {
            // space divider between views and accounts
            row = inflater.inflate(R.layout.drawer_divider, parent, false);
            // The divider is disabled here and also reported as disabled by isEnabled.
            row.setEnabled(false);
        } else if (position == navigationTitles.length + 1) {
            // The row itself is disabled, so only the inner add-account view responds to clicks
            // and forwards them to the activity.
            row = inflater.inflate(R.layout.drawer_menu_items, parent, false);
            row.setEnabled(false);
            View accountAdd = row.findViewById(R.id.account_add);
            accountAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onAddAccountClicked();
                }
            });
        } else if (visibleRows.isEmpty() ||
                position <= navigationTitles.length + 1 ||
                position >= getCount() - 7) {
            // With no calendars, the single reserved slot at the first calendar position shows the
            // no-accounts message.
            if (visibleRows.isEmpty() && position == getFirstCalendarPosition()) {
                return inflater.inflate(R.layout.drawer_no_accounts_message, parent, false);
            } else if (position < getCount()) {
                View action;
                // The whole footer layout is inflated for each footer position, and only the child
                // view for that position is returned.
                View body = inflater.inflate(R.layout.drawer_accounts_footer, parent, false);
                row = body.findViewById(R.id.purchaseAppAction);
                View exploreApps = body.findViewById(R.id.exploreOtherAppsAction);
                if (exploreOtherAppsEnabled && exploreApps != null) {
                    exploreApps.setVisibility(View.VISIBLE);
                }
                View buyPro = row;
                // Hides or shows the purchase row according to footerVisible before the position
                // picks which child view to return.
                if (footerVisible) {
                    if (buyPro != null) {
                        buyPro.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (buyPro != null) {
                        buyPro.setVisibility(View.GONE);
                    }
                }
                // The footer is counted back from the end: getCount() - 7 is a divider, then
                // refresh, settings, help, rate, and the last two slots.
                if (position == getCount() - 7) {
                    row = inflater.inflate(R.layout.drawer_divider, parent, false);
                    row.setEnabled(false);
                    return row;
                } else if (position == getCount() - 6) {
                    return body.findViewById(R.id.refreshAction);
                } else if (position == getCount() - 5) {
                    return body.findViewById(R.id.settingsAction);
                } else if (position == getCount() - 4) {
                    return body.findViewById(R.id.helpAction);
                } else if (position == getCount() - 3) {
                    action = body.findViewById(R.id.rateAppAction);
                    if (action != null) {
                        // The rate row is hidden whenever
                        // DeviceChecks.isRuntimePermissionsEnabled() returns true.
                        if (DeviceChecks.isRuntimePermissionsEnabled()) {
                            action.setVisibility(View.GONE);
                        } else {
                            action.setVisibility(View.VISIBLE);
                        }
                    }
                    return action;
                } else if (position == getCount() - 2) {
                    action = body.findViewById(R.id.purchaseAppAction);
                    if (!footerVisible) {
                        action = body.findViewById(R.id.exploreOtherAppsAction);
                    }
                    return action;
                } else if (position == getCount() - 1) {
                    action = body.findViewById(R.id.purchaseAppAction);
                    if (footerVisible) {
                        action = body.findViewById(R.id.exploreOtherAppsAction);
                    }
                    return action;
                }
            } else {
                // some drawer navigation error
                Logger.error("CalendarViewAdapter", "CalendarViewAdapter navigation drawer listview size error");
            }
            // Footer positions with no match, and positions past the count, return null here.
            return null;
        } else {
            // calendar header and calendar entry
            int calendarRowIndex = position - getFirstCalendarPosition();
            CalendarEntry row_item = visibleRows.get(calendarRowIndex);
            // align calendar names with color chips
            if (row_item.isGroupHeader) {
                String name = row_item.calendarName;
                int color = row_item.color;
                row = inflater.inflate(R.layout.mini_calendar_group_item, parent, false);
                // Set the calendar name in the group view
                TextView nameTextView = (TextView) row.findViewById(R.id.calendar);
                nameTextView.setText(name);
                // Index 0 is always the first header, so it gets the drop-down description; other
                // headers flagged not visible, which includes every synthetic non-Google header,
                // get the hidden-calendar description.
                if (calendarRowIndex == 0) // overview calendar view selector
                    nameTextView.setContentDescription(String.format(resources.getString(R.string.accessibility_drop_down), name));
                else if (!row_item.visible)
                    nameTextView.setContentDescription(String.format(resources.getString(R.string.accessibility_hidden_cal_name), name));
                ImageView actionIconGroup = (ImageView) row.findViewById(R.id.actionIcon);
                // retrieving account logo
                Drawable accountLogo = AccountIconResolver.resolveIcon(row_item.accountName, row_item.accountType, calendarColors);
                AccountUtils.applyColorFilter(actionIconGroup, accountLogo, ThemeManager.getInstance(mContext).getThemeColor(mContext, R.attr.commonui_textColourPrimary, R.color.commonui_light_textColourPrimary));
                View circle = row.findViewById(R.id.color);
                circle.setBackgroundColor(color);
                circle.setVisibility(View.GONE);
                ImageView expandGroupIndicator = (ImageView) row.findViewById(R.id.expandCalendarGroupImage);
                // The expand arrow is flipped upside down by a 180 degree rotation when the group
                // is open.
                if (row_item.expanded) {
                    expandGroupIndicator.setRotationX(180);
                } else {
                    expandGroupIndicator.setRotationX(0);
                }
                LayoutParams params = nameTextView.getLayoutParams();
                TextView calStatus = (TextView) row.findViewById(R.id.status);
                calStatus.setVisibility(View.GONE);
                params.height = LayoutParams.MATCH_PARENT;
                nameTextView.setLayoutParams(params);
                row.invalidate();
            } else {
                CalendarEntry childRow = visibleRows.get(calendarRowIndex);
                String calendarName = childRow.calendarName;
                boolean visible = childRow.visible;
                int bgColor = childRow.color;
                row = inflater.inflate(R.layout.mini_calendar_item, parent, false);
                // Collapsed children become an empty Space, so they take no room while the
                // position count stays the same.
                if (row_item.expanded) {
                    TextView nameTextView = (TextView) row.findViewById(R.id.calendar);
                    nameTextView.setText(calendarName);
                    if (calendarRowIndex == 0) // overview calendar view selector
                        nameTextView.setContentDescription(String.format(resources.getString(R.string.accessibility_drop_down), calendarName));
                    else if (!childRow.visible)
                        nameTextView.setContentDescription(String.format(resources.getString(R.string.accessibility_hidden_cal_name), calendarName));
                    CalendarColorCircle userCircle = (CalendarColorCircle) row.findViewById(R.id.color);
                    // The circle is filled for visible calendars and drawn as an outline for
                    // hidden ones.
                    userCircle.setCircleFull(visible);
                    userCircle.setBackgroundColor(bgColor);
                    userCircle.setVisibility(View.VISIBLE);
                    ImageView actionIcon = (ImageView) row.findViewById(R.id.actionIcon);
                    actionIcon.setVisibility(View.GONE);
                    ImageView not_visible = (ImageView) row.findViewById(R.id.calendar_invisible);
                    // Hidden calendars show the hidden marker and use the secondary color; visible
                    // ones keep the marker invisible, so it still takes its space and the layout
                    // does not shift.
                    if (visible) {
                        longColor = primaryTextColor;
                        not_visible.setVisibility(View.INVISIBLE);
                    } else {
                        longColor = secondaryTextColor;
                        not_visible.setVisibility(View.VISIBLE);
                    }
                    nameTextView.setTextColor(longColor);
                    if (not_visible != null) {
                        userCircle.setEnabled(true);
                        LayoutParams params = nameTextView.getLayoutParams();
                        TextView calStatus = (TextView) row.findViewById(R.id.status);
                        // The owner account is only set as status text when it is non-empty,
                        // differs from the calendar name and does not end with
                        // "calendar.google.com"; the status view stays gone in both branches, and
                        // only the name height changes.
                        if (!TextUtils.isEmpty(childRow.ownerAccount) &&
                                !childRow.ownerAccount.equals(calendarName) &&
                                !childRow.ownerAccount.endsWith("calendar.google.com")) {
                            // indented calendar with colour indicator
                            calStatus.setText(childRow.ownerAccount);
                            int calStatusColor;
                            if (visible) {
                                calStatusColor = primaryTextColor;
                            } else {
                                calStatusColor = secondaryTextColor;
                            }
                            calStatus.setTextColor(calStatusColor);
                            calStatus.setVisibility(View.GONE);
                            params.height = LayoutParams.WRAP_CONTENT;
                        } else {
                            // indented calendar with colour indicator
                            calStatus.setVisibility(View.GONE);
                            params.height = LayoutParams.MATCH_PARENT;
                        }
                        nameTextView.setLayoutParams(params);
                    }
                    row.invalidate();
                } else {
                    row = new Space(mContext);
                }
            }
            return row;
        }
        return row;
    }

    /**
     * groupPosition here is an index into visibleRows, not into calendars. The header and every
     * following row up to the next header are marked expanded, and an index outside the list
     * throws IndexOutOfBoundsException.
     */
    public void expandGroup(int groupPosition) {

        visibleRows.get(groupPosition).expanded = true;

        for (int i = groupPosition + 1; i < visibleRows.size(); i++) {
            if (visibleRows.get(i).isGroupHeader) {
                break;
            } else {
                visibleRows.get(i).expanded = true;
            }
        }
        notifyDataSetChanged();
    }

    public void collapseGroup(int groupPosition) {

        // Mirrors expandGroup and clears the same run of flags.
        visibleRows.get(groupPosition).expanded = false;

        for (int i = groupPosition + 1; i < visibleRows.size(); i++) {
            if (visibleRows.get(i).isGroupHeader) {
                break;
            } else {
                visibleRows.get(i).expanded = false;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // A single view type is declared for every row kind, including dividers and footer rows.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    // Disable "Accounts" title row
    @Override
    public boolean isEnabled(int position) {
        // Only the divider after the titles and the actions row report as disabled; every other
        // position, including the footer divider, reports enabled.
        return position != navigationTitles.length && position != navigationTitles.length + 1;
    }

    // Toggle visibility of calendars
    public void toggleChildVisibility(int groupPosition, int childPosition, ActivityDataManager.OperationCallback callback) {
        // groupPosition indexes calendars and childPosition indexes the sorted child list, unlike
        // expandGroup, which takes a visibleRows index. The new value flips 1 to 0 and 0 to 1.
        int token = queryHandler.nextToken();
        Uri uri = ContentUris.withAppendedId(Calendars.CONTENT_URI,
                getChildId(groupPosition, childPosition));
        ContentValues values = new ContentValues();
        int newVal = isChildVisible(groupPosition, childPosition) == 1 ? 0 : 1;
        values.put(Calendars.VISIBLE, newVal);
        long ownerId = getOwnerId(groupPosition);
        // The update goes out with the header's owner id, and the cached entry changes at once
        // without waiting for the callback, so the drawer shows the new state right away.
        queryHandler.startUpdate(ownerId, token, null, uri, values, null, null, 0L, callback);
        setChildVisible(groupPosition, childPosition, newVal);
    }

    private String getAccountKey(int groupPosition) {
        CalendarEntry account = calendars.get(groupPosition);
        // Builds the same "accountName-accountType" key as loadCalendars, so it finds this
        // header's child list.
        return account.accountName + "-" + account.accountType;
    }

    private long getOwnerId(int groupPosition) {
        CalendarEntry group = calendars.get(groupPosition);
        // For both kinds of header, this id was copied from a cursor row of the same account.
        return group.ownerId;
    }

    public long getChildId(int groupPosition, int childPosition) {
        // The bounds check short-circuits, so an out-of-range group never reaches
        // getChildrenCount. Out-of-range positions return 0, which is also the id of every
        // synthetic non-Google header.
        if ((getGroupCount() > groupPosition) &&
                (getChildrenCount(groupPosition) > childPosition)) {
            String account = getAccountKey(groupPosition);
            CalendarEntry calendar = calendarsByAccount.get(account).get(childPosition);
            return calendar.id;
        } else {
            return 0L;
        }
    }

    public void expandGroupIfValid(int groupPosition) {

        // Only the upper bound is checked; a negative position still reaches expandGroup.
        if (groupPosition < visibleRows.size()) {
            expandGroup(groupPosition);
        }
    }

    public int getGroupCount() {
        return calendars.size();
    }

    /**
     * Unlike getChildId, there is no bounds check, so an invalid groupPosition throws from
     * calendars.get.
     */
    public int getChildrenCount(int groupPosition) {
        String account = getAccountKey(groupPosition);
        ArrayList<CalendarEntry> childList = calendarsByAccount.get(account);
        return childList.size();
    }

    public int isChildVisible(int groupPosition, int childPosition) {
        String account = getAccountKey(groupPosition);
        ArrayList<CalendarEntry> childList = calendarsByAccount.get(account);
        return childList.get(childPosition).visible ? 1 : 0;
    }

    public void setChildVisible(int groupPosition, int childPosition, int visible) {
        String account = getAccountKey(groupPosition);
        ArrayList<CalendarEntry> childList = calendarsByAccount.get(account);
        childList.get(childPosition).visible = (visible != 0);
        notifyDataSetChanged();
    }

    @Override
    public boolean isEmpty() {
        // Reports empty only when there are no title entries, whatever the calendar state.
        return (navigationTitles.length == 0);
    }

    /**
     * Computed once when the class loads, so it never changes while the app is running.
     */
    private static final boolean exploreOtherAppsEnabled =
            !DeviceChecks.isBlackBerryDevice() &&
                    !com.garrobex.common.AppPolicy.hidesOtherApps();

    public void setCurrentView(int currentView) {
        // Redraws so the highlight in getView moves to the new view's title row.
        this.currentView = currentView;
        notifyDataSetChanged();
    }

    /**
     * Carries the per-row drawer state: isGroupHeader, groupIndex and childIndex are set by
     * buildVisibleRows, and expanded is changed by expandGroup and collapseGroup.
     */
    public class CalendarEntry extends CalendarRow implements Comparable {
        public boolean visible;
        public boolean isPrimary;
        public boolean isGroupHeader;
        public int groupIndex;
        public int childIndex;
        public boolean expanded;

        @Override
        public int compareTo(Object another) {
            // Orders rows by calendarName in case-sensitive String order for Collections.sort in
            // buildVisibleRows. A null name throws NullPointerException, and comparing with
            // anything that is not a CalendarEntry throws ClassCastException.
            return calendarName.compareTo(((CalendarEntry) another).calendarName);
        }
    }
}
