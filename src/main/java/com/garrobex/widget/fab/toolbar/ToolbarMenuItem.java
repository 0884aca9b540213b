/*
 * Implements a lightweight, standalone MenuItem that stores a title, icon, shortcuts, intent and
 * click listener, and packs its checkable, checked, exclusive, hidden and enabled states into one
 * int of bit flags. Setters return the item for chaining, and the int-based setters resolve
 * resources through the Context given to the constructor. Action views and action providers cannot
 * be set, and submenus and action-view expansion are not supported. invoke() performs the item's
 * action: it tries the click listener first and falls back to starting the intent.
 */
package com.garrobex.widget.fab.toolbar;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

class ToolbarMenuItem implements MenuItem {

  /**
   * These are only stored and returned; nothing in this class reacts to them.
   */
  private char alphabeticShortcut,  numericShortcut;
  private Drawable icon;
  private int iconResId = 0;
  private Intent intent;
  private final int groupId;
  private final int itemId;

  @SuppressWarnings("unused")
  private final int order, categoryOrder;
  private OnMenuItemClickListener clickListener;
  private Context mContext;

  /**
   * Bit field for all boolean state; starting at ENABLED means a new item is enabled, visible
   * because HIDDEN is clear, unchecked and not checkable.
   */
  private int flags = ENABLED;

  private static final int CHECKABLE = 0x00000001;

  private static final int CHECKED = 0x00000002;

  /**
   * Set only through setExclusiveCheckable; no method here reads it back.
   */
  private static final int EXCLUSIVE = 0x00000004;

  /**
   * Stored inverted, so a zero flags value still means visible.
   */
  private static final int HIDDEN = 0x00000008;

  private static final int ENABLED = 0x00000010;

  private CharSequence titleCondensed;
  private CharSequence title;

  @Override
  public boolean collapseActionView() {
    return false;
  }

  @Override
  public boolean expandActionView() {
    return false;
  }

  @Override
  public View getActionView() {
    return null;
  }

  @Override
  public char getAlphabeticShortcut() {
    return alphabeticShortcut;
  }

  @Override
  public int getGroupId() {
    return groupId;
  }

  @Override
  public Drawable getIcon() {
    return icon;
  }

  @Override
  public Intent getIntent() {
    return intent;
  }

  @Override
  public int getItemId() {
    return itemId;
  }

  @Override
  public ContextMenu.ContextMenuInfo getMenuInfo() {
    return null;
  }

  @Override
  public char getNumericShortcut() {
    return numericShortcut;
  }

  @Override
  public int getOrder() {
    return order;
  }

  @Override
  public SubMenu getSubMenu() {
    return null;
  }

  @Override
  public CharSequence getTitle() {
    return title;
  }

  @Override
  public CharSequence getTitleCondensed() {
    // Falls back to the full title when no condensed title was set.
    return titleCondensed != null ? titleCondensed : title;
  }

  @Override
  public boolean hasSubMenu() {
    return false;
  }

  @Override
  public boolean isActionViewExpanded() {
    return false;
  }

  @Override
  public boolean isCheckable() {
    return (flags & CHECKABLE) != 0;
  }

  @Override
  public boolean isChecked() {
    return (flags & CHECKED) != 0;
  }

  @Override
  public boolean isEnabled() {
    return (flags & ENABLED) != 0;
  }

  @Override
  public boolean isVisible() {
    return (flags & HIDDEN) == 0;
  }

  @Override
  public MenuItem setAlphabeticShortcut(final char shortAlphaChar) {
    alphabeticShortcut = shortAlphaChar;
    return this;
  }

  @Override
  public MenuItem setCheckable(final boolean checkable) {
    // Each flag setter clears its bit and then ORs it back in if requested; e.g. flags 0x13 with
    // setCheckable(false) gives 0x13 & ~0x01 = 0x12, leaving CHECKED and ENABLED intact.
    flags = (flags & ~CHECKABLE) | (checkable ? CHECKABLE : 0);
    return this;
  }

  public ToolbarMenuItem setExclusiveCheckable(final boolean exclusive) {
    flags = (flags & ~EXCLUSIVE) | (exclusive ? EXCLUSIVE : 0);
    return this;
  }

  @Override
  public MenuItem setChecked(final boolean checked) {
    flags = (flags & ~CHECKED) | (checked ? CHECKED : 0);
    return this;
  }

  @Override
  public MenuItem setEnabled(final boolean enabled) {
    flags = (flags & ~ENABLED) | (enabled ? ENABLED : 0);
    return this;
  }

  @Override
  public MenuItem setIcon(final Drawable incoming) {
    this.icon = incoming;
    // Clears the resource id so it does not describe an icon that was replaced by a Drawable.
    iconResId = 0;
    return this;
  }

  @Override
  public MenuItem setIcon(final int iconResId) {
    this.iconResId = iconResId;
    // Loads the drawable immediately through the constructor's Context; Context.getDrawable(int)
    // needs API level 21 or higher.
    this.icon = mContext.getDrawable(iconResId);
    return this;
  }

  @Override
  public MenuItem setIntent(final Intent intent) {
    this.intent = intent;
    return this;
  }

  @Override
  public MenuItem setNumericShortcut(final char numericChar) {
    numericShortcut = numericChar;
    return this;
  }

  @Override
  public MenuItem setOnMenuItemClickListener(
    final OnMenuItemClickListener clickListener) {
    this.clickListener = clickListener;
    return this;
  }

  @Override
  public MenuItem setShortcut(final char shortNumericChar, final char shortAlphaChar) {
    numericShortcut = shortNumericChar;
    alphabeticShortcut = shortAlphaChar;
    return this;
  }

  /**
   * Show-as-action settings are accepted but not stored.
   */
  @Override
  public void setShowAsAction(final int actionEnum) {
    // nothing.
  }

  @Override
  public MenuItem setShowAsActionFlags(final int actionEnum) {
    // Delegates to the no-op above, so the flags are discarded, but it still returns this for
    // chaining.
    setShowAsAction(actionEnum);
    return this;
  }

  @Override
  public MenuItem setActionView(final View view) {
    // Unlike getActionView, which returns null, setting an action view throws.
    throw new UnsupportedOperationException();
  }

  @Override
  public MenuItem setActionView(final int resId) {
    throw new UnsupportedOperationException();
  }

  @Override
  public MenuItem setTitle(final CharSequence title) {
    this.title = title;
    return this;
  }

  @Override
  public MenuItem setTitle(final int title) {
    // The string is resolved once, at call time, from the constructor's Context.
    this.title = mContext.getResources().getString(title);
    return this;
  }

  @Override
  public MenuItem setTitleCondensed(final CharSequence title) {
    this.titleCondensed = title;
    return this;
  }

  @Override
  public MenuItem setVisible(final boolean visible) {
    // Inverted compared with the other setters: HIDDEN is set when visible is false.
    flags = (flags & ~HIDDEN) | (visible ? 0 : HIDDEN);
    return this;
  }

  public ToolbarMenuItem(final Context context, final int groupId,
                         final int itemId, final int categoryOrder, final int order,
                         final CharSequence title) {
    this.mContext = context;
    this.itemId = itemId;
    this.groupId = groupId;
    this.categoryOrder = categoryOrder;
    this.order = order;
    this.title = title;
  }

  /**
   * Executes the menu item. Returns true on success.
   * 
   * @return true if the menu item successfully executed.
   */
  public boolean invoke() {
    // The listener takes priority; if it returns true, the intent is never started, but if it
    // returns false, execution falls through to the intent.
    if ((clickListener != null) && clickListener.onMenuItemClick(this)) {
      return true;
    }

    if (intent != null) {
      // Starts the activity using the Context given to the constructor.
      mContext.startActivity(intent);
      return true;
    }

    // Reached only when there is no listener or it declined, and no intent is set.
    return false;
  }

  @Override
  public MenuItem setActionProvider(final ActionProvider actionProvider) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ActionProvider getActionProvider() {
    return null;
  }

  @Override
  public MenuItem setOnActionExpandListener(final OnActionExpandListener listener) {
    // The expand listener is ignored because action views never expand here.
    return this;
  }

}
