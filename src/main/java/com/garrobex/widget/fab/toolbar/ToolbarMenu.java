/*
 * Keeps menu items in a list that is sorted again by order after each addition, and answers the
 * Menu lookups, group updates and shortcut matching by linear scans of that list. Items are
 * created only through the add overloads, which all end in add(groupId, itemId, order, title);
 * addIntentOptions also goes through it, so its items are sorted the same way. The qwertyMode flag
 * decides whether shortcuts are matched against alphabetic or numeric characters.
 */
package com.garrobex.widget.fab.toolbar;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A simple Menu implementation holding the items shown by the IconsBar,
 * kept sorted by their order.
 */
class ToolbarMenu implements Menu {

    private Context mContext;
    private ArrayList<ToolbarMenuItem> items;
    /**
     * Starts false, so shortcut lookups use numeric shortcuts until setQwertyMode(true) is called.
     */
    private boolean qwertyMode;

    public ToolbarMenu(Context context) {
        mContext = context;
        items = new ArrayList<ToolbarMenuItem>();
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public MenuItem add(CharSequence title) {
        // The short overloads pass group 0, id 0 and order 0, so items added this way share id 0
        // and findItem(0) returns the first of them in sorted order.
        return add(0, 0, 0, title);
    }

    @Override
    public MenuItem add(int titleRes) {
        return add(0, 0, 0, titleRes);
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        Resources res = mContext.getResources();
        return add(groupId, itemId, order, res.getString(titleRes));
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        ToolbarMenuItem item = new ToolbarMenuItem(getContext(), groupId, itemId, 0, order, title);
        items.add(item);
        // Collections.sort is stable, so items with equal order keep their insertion order;
        // example: orders 2, 0, 1 added in turn end as 0, 1, 2, and a later item of order 1 lands
        // after the first order-1 item. Sorting after each add means building n items runs n
        // sorts.
        Collections.sort(items, itemComparator);
        return item;
    }

    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> lri =
                pm.queryIntentActivityOptions(caller, specifics, intent, 0);
        // A null result counts as zero activities; the query itself is made with flags 0, not with
        // the flags argument.
        int N = lri != null ? lri.size() : 0;

        // Unless appending, the existing items of the group are replaced.
        if ((flags & Menu.FLAG_APPEND_TO_GROUP) == 0) {
            removeGroup(groupId);
        }

        // Add all result activities.
        for (int i = 0; i < N; i++) {
            ResolveInfo ri = lri.get(i);
            // A negative specificIndex means the match came from the generic intent; otherwise the
            // specific intent at that index is copied, and the copy is then pointed at the
            // resolved activity.
            Intent rintent = new Intent(ri.specificIndex < 0 ? intent : specifics[ri.specificIndex]);
            rintent.setComponent(new ComponentName(
                    ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name));
            MenuItem item = add(groupId, itemId, order, ri.loadLabel(pm))
                    .setIcon(ri.loadIcon(pm))
                    .setIntent(rintent);
            // outSpecificItems must have room for every specificIndex returned; only matches that
            // came from specifics are recorded there.
            if (outSpecificItems != null && ri.specificIndex >= 0) {
                outSpecificItems[ri.specificIndex] = item;
            }
        }

        return N;
    }

    @Override
    public SubMenu addSubMenu(CharSequence title) {
        // No submenus are built; each addSubMenu overload returns null.
        return null;
    }

    @Override
    public SubMenu addSubMenu(int titleRes) {
        return null;
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        return null;
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        return null;
    }

    @Override
    public void clear() {
        items.clear();
    }

    @Override
    public void close() {
        // nothing to do
    }

    /**
     * Returns the index of the first item with the id, or -1; later items sharing that id are
     * never found.
     */
    private int findItemIndex(int id) {
        ArrayList<ToolbarMenuItem> itemsList = items;
        final int N = itemsList.size();
        for (int i = 0; i < N; ++i)
            if (itemsList.get(i).getItemId() == id)
                return i;

        return -1;
    }

    @Override
    public MenuItem findItem(int id) {
        int index = findItemIndex(id);
        return index < 0 ? null : items.get(index);
    }

    @Override
    public MenuItem getItem(int index) {
        return items.get(index);
    }

    @Override
    public boolean hasVisibleItems() {
        ArrayList<ToolbarMenuItem> itemsList = items;
        final int N = itemsList.size();
        for (int i = 0; i < N; ++i)
            if (itemsList.get(i).isVisible())
                return true;

        return false;
    }

    /**
     * Returns the first item in sorted order whose shortcut equals keyCode, or null when none
     * does.
     */
    private ToolbarMenuItem findItemForShortcut(int keyCode, KeyEvent event) {
        final boolean qwerty = qwertyMode;

        ArrayList<ToolbarMenuItem> itemsList = items;
        final int N = itemsList.size();
        for (int i = 0; i < N; ++i) {
            ToolbarMenuItem item = itemsList.get(i);
            if (keyCode == (qwerty ? item.getAlphabeticShortcut() : item.getNumericShortcut()))
                return item;
        }
        return null;
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent keyEvent) {
        return findItemForShortcut(keyCode, keyEvent) != null;
    }

    @Override
    public boolean performIdentifierAction(int id, int flags) {
        int index = findItemIndex(id);
        // Returns false for an unknown id, otherwise whatever the item's invoke returns.
        return index < 0 ? false : items.get(index).invoke();
    }

    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        ToolbarMenuItem item = findItemForShortcut(keyCode, event);
        return item == null ? false : item.invoke();
    }

    @Override
    public void removeGroup(int group) {
        ArrayList<ToolbarMenuItem> itemsList = items;
        int N = itemsList.size();
        // The index advances only when nothing was removed, since a removal shifts the next item
        // into slot i; example: groups [1, 1, 2] with group 1 removed keep i at 0 twice while N
        // drops to 1, then the group-2 item is kept.
        for (int i = 0; i < N; )
            if (itemsList.get(i).getGroupId() == group) {
                itemsList.remove(i);
                --N;
            } else {
                ++i;
            }
    }

    @Override
    public void removeItem(int id) {
        int index = findItemIndex(id);
        // Removes only the first item with the id.
        if (index >= 0)
            items.remove(index);
    }

    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exc) {
        ArrayList<ToolbarMenuItem> itemsList = items;
        final int N = itemsList.size();
        for (int i = 0; i < N; ++i) {
            ToolbarMenuItem item = itemsList.get(i);
            if (item.getGroupId() == group) {
                item.setCheckable(checkable);
                item.setExclusiveCheckable(exc);
            }
        }
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled) {
        ArrayList<ToolbarMenuItem> itemsList = items;
        final int N = itemsList.size();
        for (int i = 0; i < N; ++i) {
            ToolbarMenuItem item = itemsList.get(i);
            if (item.getGroupId() == group) {
                item.setEnabled(enabled);
            }
        }
    }

    @Override
    public void setGroupVisible(int group, boolean visible) {
        ArrayList<ToolbarMenuItem> itemsList = items;
        final int N = itemsList.size();
        for (int i = 0; i < N; ++i) {
            ToolbarMenuItem item = itemsList.get(i);
            if (item.getGroupId() == group) {
                item.setVisible(visible);
            }
        }
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {
        qwertyMode = isQwerty;
    }

    @Override
    public int size() {
        return items.size();
    }

    /**
     * Orders items ascending by getOrder; add uses it to keep the list sorted.
     */
    Comparator<ToolbarMenuItem> itemComparator = new Comparator() {
        @Override
        public int compare(Object o, Object o2) {
            return compareByOrder((ToolbarMenuItem) o, (ToolbarMenuItem) o2);
        }

        public int compareByOrder(ToolbarMenuItem o, ToolbarMenuItem o2) {
            return o.getOrder() - o2.getOrder();
        }
    };
}
