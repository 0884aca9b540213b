package com.garrobex.widget.tags.contact;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;
import com.garrobex.menu.request.MenuServiceClient;
import com.garrobex.widget.WrappedAdapter;
import com.garrobex.widget.tags.BaseTag;
import com.garrobex.widget.tags.TagResources;
import com.garrobex.widget.tags.WarningFrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * List view of information about the contact.
 */
public class ContactDetailsView extends ListView {
  private BaseAdapter adapter;

  private Contact contact;
  private View.OnClickListener onDeleteClickListener;
  private BaseTag.ClickListener onExpandedAreaItemClicked;
  private boolean readOnly = false;
  private boolean darkTheme = false;
  private int actionsGeneration = 0;

  /**
   * Constructor
   *
   * @param context    The context.
   * @param attrs      The attribute set.
   */
  public ContactDetailsView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Rows supply their own spacing, so the list's dividers are removed.
    setDivider(null);
    setDividerHeight(0);
  }

  /**
   * Constructor
   *
   * @param context   The context.
   */
  public ContactDetailsView(Context context) {
    this(context, null);
  }

  @Override
  public void setAdapter(ListAdapter adapter) {
    // Only a BaseAdapter is kept for update(); any other adapter is still set, but update() will
    // not notify it.
    if (adapter instanceof BaseAdapter) {
      this.adapter = (BaseAdapter) adapter;
    }

    super.setAdapter(adapter);
  }

  /**
   * @return The contact being shown.
   */
  public Contact getContact() {
    return contact;
  }

  /**
   * @param contact        The contact to show.
   */
  public void setContact(Contact contact) {
    this.contact = contact;
    update();
  }

  /**
   * @return True if this is in view-only mode, false if this can be modified.
   */
  public boolean isReadOnly() {
    return readOnly;
  }

  /**
   * @param readOnly    True to set in read-only mode, false otherwise.
   */
  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
    update();
  }

  /**
   * Updates this view.
   */
  public void update() {
    actionsGeneration++;
    if (adapter != null) {
      this.adapter.notifyDataSetChanged();
    }
  }

  /**
   * Get the listener that's triggered when the delete button is clicked.
   * 
   * @return The listener that's triggered when the delete button is clicked.
   */
  public OnClickListener getOnDeleteClickListener() {
    return onDeleteClickListener;
  }

  /**
   * Set the listener to be triggered when the delete button is clicked.
   * 
   * @param onDeleteClickListener   The listener to be triggered when the delete button is clicked.
   */
  public void setOnDeleteClickListener(OnClickListener onDeleteClickListener) {
    this.onDeleteClickListener = onDeleteClickListener;
  }

  /**
   * @return The listener to be invoked when one of the items in the expanded view is clicked.
   */
  public BaseTag.ClickListener getOnExpandedAreaItemClicked() {
    return onExpandedAreaItemClicked;
  }

  /**
   * @param onExpandedAreaItemClicked    The listener to be invoked when one of the items in the expanded view is clicked.
   */
  public void setOnExpandedAreaItemClicked(BaseTag.ClickListener onExpandedAreaItemClicked) {
    this.onExpandedAreaItemClicked = onExpandedAreaItemClicked;
  }

  /**
   * Fires the item click event, invoking the onExpandedAreaItemClicked.
   */
  public void fireExpandedAreaItemClicked() {
    if (onExpandedAreaItemClicked != null) {
      onExpandedAreaItemClicked.onClick();
    }
  }

  /**
   * Override this method to perform various types of customization to the menu service client.
   * @return The menu service client.
   */
  public MenuServiceClient createActionMenu() {
    return new MenuServiceClient();
  }

  /**
   * @return A list of actions for the current contact.
   */
  private List<MenuItemDetails> getActions() {
    // Returns null when there is no contact or no default photo URI; callers substitute an empty
    // list.
    if (this.contact != null) {
      Uri contactUri = this.contact.getDefaultPhotoUri();

      if (contactUri != null) {
        Context context = getContext();
        MenuServiceClient serviceClient = createActionMenu();
        // The photo URI is what identifies the contact to the menu service, with the profile taken
        // from the contact's helper.
        serviceClient.queueItem(new RequestedItem(contactUri, "vnd.android.cursor.item/contact", 0L, this.contact.getContactsHelper().getProfileValue()));
        return serviceClient.getMenuItems(context, 64);
      }
    }
    return null;
  }

  /**
   * Set the dark theme state of this view.
   * 
   * @param state   True to set to the dark theme state, false otherwise.
   */
  public void setDarkTheme(boolean state) {
    darkTheme = state;
  }

  /**
   * A container adapter that has two adapter items
   */
  public static class ConcatenatedAdapter extends BaseAdapter {

    /**
     * Positions below first.getCount() go to first, and the rest are shifted down. With 2 items in
     * first and 3 in second, position 3 maps to index 1 of second.
     */
    private Adapter first;
    private Adapter second;

    /**
     * Constructor.
     *
     * @param first     The first adapter.
     * @param second    The second adapter.
     */
    public ConcatenatedAdapter(Adapter first, Adapter second) {
      this.first = first;
      this.second = second;
    }

    @Override
    public int getCount() {
      return first.getCount() + second.getCount();
    }

    @Override
    public Object getItem(int position) {
      return isFirstSource(position) ? first.getItem(position) : second.getItem(toSecondIndex(position));
    }

    @Override
    public long getItemId(int position) {
      // The id is the combined position, not the id from the inner adapter.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      return isFirstSource(position) ? first.getView(position, convertView, parent) : second.getView(toSecondIndex(position), convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {
      return isFirstSource(position) ? first.getItemViewType(position) : second.getItemViewType(toSecondIndex(position));
    }

    @Override
    public int getViewTypeCount() {
      // Both adapters share one range of view types, so equal type numbers from either side share
      // recycled views.
      return Math.max(first.getViewTypeCount(), second.getViewTypeCount());
    }

    private boolean isFirstSource(int position) {
      // The count is read on every call, so a change in first shifts every index in second.
      return position < first.getCount();
    }

    private int toSecondIndex(int position) {
      return position - first.getCount();
    }
  }

  /**
   * Adds a warning heading to the details view
   */
  public class WarningHeaderAdapter extends WrappedAdapter {

    /**
     * Constructor for WarningHeaderAdapter.
     * @param adapter Adapter to wrap.
     */
    public WarningHeaderAdapter(Adapter adapter) {
      super(adapter);
    }

    @Override
    public int getCount() {
      // The header sits at position 1, after wrapped item 0. With 3 wrapped items the count is 4:
      // 0 is wrapped 0, 1 is the header, 2 is wrapped 1, and 3 is wrapped 2.
      return super.getCount() + (hasWarningHeader() ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
      if (hasWarningHeader()) {
        if (position == 1) {
          return null;
        } else if (position > 1) {
          return super.getItem(position - 1);
        }
      }
      return super.getItem(position);
    }

    @Override
    public int getItemViewType(int position) {
      if (hasWarningHeader()) {
        if (position == 1) {
          // The header uses view type 1; getViewTypeCount is at least 2 so that type stays in
          // range.
          return 1;
        } else if (position > 1) {
          return super.getItemViewType(position - 1);
        }
      }
      return super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
      return Math.max(super.getViewTypeCount(), 2);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (hasWarningHeader()) {
        if (position == 1) {
          // The header view is built fresh each time, and convertView is ignored for it.
          return createWarningView(parent);
        } else if (position > 1) {
          return super.getView(position - 1, convertView, parent);
        }
      }
      return super.getView(position, convertView, parent);
    }

    private boolean hasWarningHeader() {
      return contact != null && contact.hasWarningText();
    }

    private View createWarningView(ViewGroup parent) {
      WarningFrameLayout warningTag = createWarningItem(parent);
      if (contact.hasInternalWarningText()) {
        warningTag.setInternalWarningText(contact.getInternalWarningText());
      }
      if (contact.hasExternalWarningText()) {
        warningTag.setExternalWarningText(contact.getExternalWarningText());
      }
      warningTag.setState(contact.getState());
      return warningTag;
    }

    private WarningFrameLayout createWarningItem(ViewGroup parent) {
      // Select layout, then create warning tag
      int layoutId;
      // Both texts use the general layout, internal text alone uses the internal layout, and every
      // other case uses the external layout.
      if (contact.hasExternalWarningText() && contact.hasInternalWarningText()) {
        layoutId = TagResources.LayoutResources.tags_general_warning_details_item;
      } else if (contact.hasInternalWarningText()) {
        layoutId = TagResources.LayoutResources.tags_internal_warning_details_item;
      } else {
        layoutId = TagResources.LayoutResources.tags_external_warning_details_item;
      }

      return new WarningFrameLayout(parent.getContext(), layoutId);
    }
  }

  /**
   * ListAdapter for building options list for the expanded details view.
   */
  public class ActionListAdapter extends BaseAdapter {
    /**
     * Loaded lazily; null means the list is rebuilt on next access.
     */
    private List<MenuItemDetails> actions;
    private int loadedGeneration;

    @Override
    public int getCount() {
      ensureActions();
      return actions.size();
    }

    @Override
    public Object getItem(int position) {
      ensureActions();
      return actions.get(position);
    }

    @Override
    public long getItemId(int position) {
      ensureActions();
      return position;
    }

    @Override
    public int getItemViewType(int position) {
      // Type 2 keeps action rows apart from the warning header's type 1, and the count of 3 covers
      // types 0 to 2.
      return 2;
    }

    @Override
    public int getViewTypeCount() {
      return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ensureActions();

      // A recycled view is assumed to be an action row, since every row here has type 2.
      if (convertView == null) {
        convertView = LayoutInflater.from(parent.getContext()).inflate(TagResources.LayoutResources.tags_action_list_item, parent, false);
      }
      TextView aliTitle = (TextView) convertView.findViewById(TagResources.IdResources.aliTitle);
      ImageView aliIcon = (ImageView) convertView.findViewById(TagResources.IdResources.aliIcon);

      MenuItemDetails menu = actions.get(position);
      aliTitle.setText(menu.loadLabel(getContext()));
      Drawable icon = menu.loadIcon(getContext());
      // The icon tint and title colour change only when the theme is dark and an icon exists.
      if (darkTheme && icon != null) {
        icon.setTint(getContext().getResources().getColor(android.R.color.white));
        aliTitle.setTextColor(getContext().getResources().getColor(TagResources.ColorResources.tags_secondary_text_dark));
      }
      aliIcon.setImageDrawable(icon);

      return convertView;
    }

    public void update() {
      // Clears the cache so the next getCount reloads the actions.
      actions = null;
      notifyDataSetChanged();
    }

    private void ensureActions() {
      if (actions == null || loadedGeneration != actionsGeneration) {
        actions = null;
        loadedGeneration = actionsGeneration;
        // Actions are fetched only in read-only mode; otherwise the list is empty.
        if (isReadOnly()) {
          actions = getActions();
        }
        if (actions == null) {
          actions = new ArrayList<MenuItemDetails>(0);
        }
      }
    }
  }
}
