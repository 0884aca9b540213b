package com.garrobex.widget.tags.contact;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.garrobex.widget.tags.TagResources;
import com.garrobex.widget.tags.TagSizeListener;
import com.garrobex.widget.tags.contact.remotesearch.RemoteSearchData;
import com.garrobex.widget.tags.contact.remotesearch.RemoteSearchLookupTag;
import com.garrobex.widget.tags.internal.EmailValidator;
import com.garrobex.widget.tags.internal.contacts.ContactsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Base adapter class for showing auto-completable name values.
 * <p>
 * To enable searching, call the setSearchSource and setContactsHelper methods.
 */
public class ContactCompletionsAdapter extends BaseAdapter implements Filterable, ContactCallback {
  /**
   * Ordinals are used as view types; getViewTypeCount reports all three.
   */
  enum CompletionItemType {
    TextViewItem,
    ContactItem,
    RemoteSearchDataItem
  }

  private Context mContext;

  private ContactSearchSource searchSource;

  /**
   * Starts empty and is replaced as a whole in publishResults, never changed in place.
   */
  private List<Object> items = new ArrayList<Object> (0);
  private ContactsHelper contactsHelper;
  private TagSizeListener selectionHandler = null;
  /**
   * By default every filter pass refreshes directories before searching.
   */
  private boolean reloadOnFilter = true;
  private boolean darkTheme = false;

  // The most recent constraint for the filter
  private CharSequence lastConstraint;

  /**
   * Constructs an empty adapter.
   * 
   * @param context   The context to use.
   */
  public ContactCompletionsAdapter(Context context) {
    mContext = context;
  }

  /**
   * Set whether the app is in dark theme or light theme.
   * 
   * @param state   True to set dark theme, false otherwise.
   */
  public void setDarkTheme(boolean state) {
    darkTheme = state;
  }

  /**
   * @return True if dark theme, false if light theme.
   */
  public boolean getDarkTheme() {
    return darkTheme;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The id is just the position, so ids are not stable across filter passes.
    return position;
  }

  @Override
  public int getViewTypeCount() {
    return CompletionItemType.values().length;
  }

  /**
   * Contacts report the same type as plain text items, so either kind of recycled view can arrive
   * here; getView checks the view's class before reusing it.
   */
  @Override
  public int getItemViewType(int position) {
    Object o = getItem(position);
    if (o instanceof Contact) {
      return CompletionItemType.TextViewItem.ordinal();
    } else if (o instanceof RemoteSearchData) {
      return CompletionItemType.RemoteSearchDataItem.ordinal();
    }
    return CompletionItemType.TextViewItem.ordinal();
  }

  /**
   * @param searchSource  The search source to use when searching contacts.
   */
  protected void setSearchSource(ContactSearchSource searchSource) {
    this.searchSource = searchSource;
  }

  /**
   * @return The context.
   */
  protected Context getContext() {
    return mContext;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view;
    final Object item = getItem(position);

    if (item instanceof Contact) {
      Contact contact = (Contact)item;
      ContactPhotoTag photoTag;
      if (convertView == null || !(convertView instanceof ContactPhotoTag)) {
        // if convertView == null then we need to create new view
        photoTag = new ContactPhotoTag(parent.getContext());
        view = photoTag;
      } else {
        // reuse existing view
        photoTag = (ContactPhotoTag)convertView;
        view = photoTag;
        // A recycled tag may have had its title hidden for a duplicate row, so the title is shown
        // again first.
        photoTag.setTitleVisibility(View.VISIBLE);
      }

      // In a run of equal contacts only the first row shows a title. For example, if rows 3 and 4
      // hold the same contact, row 4 hides its title.
      if (position > 0) {
        Object previousItem = getItem(position - 1);
        if (previousItem instanceof Contact) {
          Contact previousContact = (Contact) previousItem;
          if (contact.equals(previousContact)) {
            photoTag.setTitleVisibility(View.GONE);
          }
        }
      }

      photoTag.setContact(contact);
    } else if (item instanceof RemoteSearchData) {
      RemoteSearchData data = (RemoteSearchData)item;
      RemoteSearchLookupTag remoteSearch;

      if (convertView == null || !(convertView instanceof RemoteSearchLookupTag)) {
        remoteSearch = new RemoteSearchLookupTag(parent.getContext());
        view = remoteSearch;
      } else {
        remoteSearch = (RemoteSearchLookupTag)convertView;
        view = remoteSearch;
      }

      // Margins and description visibility are set on every bind, so recycled views come out the
      // same as new ones.
      int margins = getContext().getResources().getDimensionPixelSize(TagResources.DimenResources.tags_completions_margins);
      remoteSearch.setTitleMargins(margins, 0, margins, 0);
      remoteSearch.setDescriptionVisibility(View.GONE);
      remoteSearch.setData(data);
      if(getDarkTheme())
        remoteSearch.applyDarkTheme();
    } else {
      TextView tv;

      // make sure to update according to getViewTypeCount and getItemViewType

      if (convertView == null || !(convertView instanceof TextView)) {
        // if convertView == null then we need to create new view
        tv = new TextView(parent.getContext());
        view = tv;
      } else {
        // reuse existing view
        tv = (TextView)convertView;
        view = tv;
      }

      tv.setText(item.toString());
    }

    return view;
  }

  /**
   * @return The contacts helper to use when searching contacts.
   */
  public ContactsHelper getContactsHelper() {
    return contactsHelper;
  }

  /**
   * @param helper    The contacts helper to use when searching for contacts.
   */
  public void setContactsHelper(ContactsHelper helper) {
    this.contactsHelper = helper;
  }

  /**
   * @return The global selection handler.
   */
  public TagSizeListener getSelectionHandler() {
    return selectionHandler;
  }

  /**
   * @param selectionHandler    The global selection handler.
   */
  public void setSelectionHandler(TagSizeListener selectionHandler) {
    this.selectionHandler = selectionHandler;
  }

  /**
   * Optionally normalize the query (typically to an email address, but could be a name or phone number).
   * 
   * @param query   The query entered by the user.
   * 
   * @return A normalized string version of the query, or an empty string if the query was invalid.
   */
  protected String normalizeQuery(String query) {
    // If the text contains spaces, assume _first-name last-name_
    // and convert it to an email-like string.
    if (query.contains(" ")) {
      if (!query.contains("@")) {
        // Use @ in place of first space
        query = query.replaceFirst(" ", "@");
      }
      // Use . in place of other spaces
      query = query.replace(" ", ".");
    } else if (!EmailValidator.isValidEmail(query)) {
      // If it is a single string and it doesn't really look like an email
      // address, then don't return any results.
      query = "";
    }
    // A single word that is not a valid email comes back as "". A null query throws, because
    // contains is called on it.
    return query;
  }

  /**
   * A new Filter is built on each call. performFiltering runs on a worker thread and
   * publishResults on the UI thread.
   */
  @Override
  public Filter getFilter() {
    return new Filter() {

      @Override
      protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();
        // Refreshing first means hasDirectories below reflects the latest directories.
        if (reloadOnFilter) {
          reloadContacts();
        }

        // Do nothing if no search source is set or if
        // we don't have any valid search query.
        if (searchSource == null || TextUtils.isEmpty(constraint)) {
          results.values = new ArrayList<Object>(0);
          results.count = 0;
        } else {
          // searchContacts must not return null. contactsHelper must also be set whenever a search
          // source is, because it is used just below.
          List<Contact> searchResults = searchSource.searchContacts(constraint.toString());

          List<Object> matches = new ArrayList<Object>(searchResults.size());
          for (Contact contact : searchResults) {
            matches.add(contact);
          }
          // The remote-search row is always last and appears only when directories exist.
          if (contactsHelper.hasDirectories()) {
            // Add the remote query to the end of the list.
            matches.add(new RemoteSearchData(constraint.toString(), contactsHelper));
          }

          results.count = matches.size();
          results.values = matches;
        }
        return results;
      }

      @SuppressWarnings("unchecked")
      @Override
      protected void publishResults(CharSequence constraint, FilterResults results) {
        lastConstraint = constraint;
        // A null result becomes an empty list, so getCount never sees null.
        if (results.values == null) {
          items = new ArrayList<Object>(0);
        } else {
          items = (List<Object>) results.values;
        }
        notifyDataSetChanged();
      }
    };
  }

  /**
   * Reloads directories.  Typically this is called before performing searching, but can be called manually, or disabled with {@link #onStateChanged(boolean)}
   */
  public void reloadContacts() {
    if (contactsHelper != null) {
      contactsHelper.refreshDirectories();
    }
  }

  @Override
  public void onStateChanged(boolean reloadOnFilter) {
    this.reloadOnFilter = reloadOnFilter;
  }

  /**
   * Interface for searching contacts.
   */
  public interface ContactSearchSource {

    /**
     * Returns a list of contacts that match the query
     *
     * @param query   The contact search key, typically an email address but may also be a display name.
     * @return        The search results.
     */
    public List<Contact> searchContacts(String query);
  }
}
