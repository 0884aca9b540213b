package com.garrobex.common.ui.search;

import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.SearchView;

import com.garrobex.common.log.LogUtils;
import com.garrobex.common.ui.UiResources;
import com.garrobex.common.ui.delegate.DelegateFragment;

/**
 * A reusable search box that can be used as a stand-alone "search bar", or "expandable button" in
 * a fragment or an activity's action bar.
 *
 * Users need to instantiate the Fragment and add it to their layout and implement the
 * SearchCallbacks and SearchHost.
 */
public class SearchFragment extends DelegateFragment<SearchHost> implements View.OnKeyListener,
        SearchView.OnCloseListener, SearchView.OnQueryTextListener {

    /**
     * The search modes for the Search
     */
    public enum SearchMode {
        /**
         * Should be used when SearchFragment is not used inside an ActionBar. Use this if, for example.
         * you want a search box inside a ListView.
         */
        STAND_ALONE,
        /**
         * Should be used when SearchFragment is used inside an existing ActionBar.
         */
        ACTION_BAR
    }

    /**
     * Interface for users to implement when they need to receive the "draw" events of the UI. For
     * example, if the keyboard is shown or a menu item is collapsed
     */
    public interface SearchCallbacks {

        /**
         * Called when the Search Box view is shown. It can then be used to resize any layout, if needed.
         */
        void onSearchShown();

        /**
         * When the Search Box is collapsed, you may want to redraw your layout given the extra space
         * available.
         */
        void onSearchCollapsed();

        /**
         * Called after {@link #onSearchCollapsed()} when the Search Box is collapsed.
         */
        void onSearchCleared();
    }

    /**
     * Notified from onQueryTextSubmit with this fragment, but only when a listener is set.
     */
    public interface SearchListener {
        void onQuerySubmitted(SearchFragment fragments);
    }

    /**
     * Sets the icon id to be displayed in an Action Bar mode.
     *
     * @param id The drawable resource id.
     */
    public void setIconId(int id) {
        // The id is kept even before the menu exists, so onCreateOptionsMenu applies it when the
        // item is created.
        iconId = id;
        if (searchMenuItem != null) {
            searchMenuItem.setIcon(iconId);
        }
    }

    /**
     * Opens the Search Box programmatically.
     */
    public void expandSearch() {
        // Requires onCreateView to have run, because searchView is dereferenced without a null
        // check.
        searchView.setIconified(false);
        searchView.requestFocus();
        searchView.requestFocusFromTouch();
        if (callbacks != null) {
            callbacks.onSearchShown();
        }
    }

    private void collapseSearch() {
        // Callbacks fire in a fixed order: onSearchCollapsed, then onSearchCleared.
        searchView.setIconified(true);
        searchView.clearFocus();
        if (callbacks != null) {
            callbacks.onSearchCollapsed();
            callbacks.onSearchCleared();
        }
    }

    /**
     * Whether or not the search filter has been expanded.
     *
     * @return true when the search has been expanded, false otherwise.
     */
    public boolean isActive() {
        // STAND_ALONE is always active. ACTION_BAR is active only while the menu item's action
        // view is expanded.
        return getDelegate().getMode() == SearchMode.STAND_ALONE
                || (searchMenuItem != null && searchMenuItem.isActionViewExpanded());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(UiResources.LayoutResources.commonui_fragment_search, container, false);

        // A new task is created per view. onDestroy removes only the current one.
        requeryTask = new RequeryTask();

        final FrameLayout frame = (FrameLayout) view.findViewById(UiResources.IdResources.search);

        searchView = new SearchView(getActivity());
        // An unlimited max width lets the field take all the space its parent gives it.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(getString(UiResources.StringResources.commonui_action_search));
        searchView.setOnQueryTextListener(this);
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        // Restored values overwrite anything set through the setters before the view was
        // recreated.
        if (savedInstanceState != null) {
            // Restore all children statuses
            searchText = savedInstanceState.getString(SAVED_SEARCH_TEXT_TAG);
            iconId = savedInstanceState.getInt(SAVED_ICON_ID_TAG);
            inputType = savedInstanceState.getInt(SAVED_INPUT_TYPE_TAG);
            imeOptionId = savedInstanceState.getInt(SAVED_IME_OPTION_ID_TAG);
            pendingHintResId = savedInstanceState.getInt(SAVED_PENDING_HINT_RESOURCE_ID);
            actionBarExpanded = savedInstanceState.getBoolean(SAVED_ACTION_BAR_EXPANDED_TAG);
        }

        // The sentinels TYPE_NULL, 0 and -1 mean "never set", so an explicit 0 IME option is never
        // reapplied. Any IME option set here replaces the IME_ACTION_SEARCH value set above.
        if (inputType != InputType.TYPE_NULL) {
            setInputType(inputType);
        }
        if (imeOptionId != 0) {
            setImeOptionId(imeOptionId);
        }
        if (pendingHintResId != -1) {
            setHint(pendingHintResId);
        }

        final SearchHost host;
        try {
            // Without a delegate, the view is returned with the SearchView attached nowhere and
            // the saved text not pushed to a host.
            host = getDelegate();
        } catch (NullPointerException e) {
            return view;
        }

        // In ACTION_BAR mode the frame stays empty, and searchView is handed to the menu item in
        // onCreateOptionsMenu instead.
        if (host.getMode() == SearchMode.ACTION_BAR) {
            frame.setVisibility(View.GONE);
            searchView.setOnCloseListener(this);
            // If it's inside an ActionBar, the Search menu item wants to be in the ActionBar too
            setHasOptionsMenu(true);
        } else {
            frame.addView(searchView);

        }

        if (!searchText.isEmpty()) {
            // Set the text / query for the first time
            host.setQuery(searchText);
            // searchText already equals this query, so the resulting onQueryTextChange does not
            // schedule a second requery.
            searchView.setQuery(searchText, false /** submit **/);
        }

        return view;
    }

    /**
     * When filter box' textView is changed, refresh the items data based on the current filter string.
     */
    private void requeryIfChanged() {
        // A missing view counts as an empty query.
        final String query = (searchView == null) ? "" : searchView.getQuery().toString();

        if (!query.equals(searchText)) {
            LogUtils.info(TAG, "current filter is updated and will requery.");
            searchText = query;
            mHandler.removeCallbacks(requeryTask);
            // This debounces typing. With a 300 ms delay and keys 100 ms apart, the host is
            // queried once, 300 ms after the last key.
            mHandler.postDelayed(requeryTask, getDelegate().getFilterDelayMillis());
        }
    }

    /**
     * Set the SearchCallback to receive callbacks from the SearchFragment.
     *
     * @param callback  The callback to be set.
     */
    public void setCallback(SearchCallbacks callback) {
        callbacks = callback;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves all children statuses
        super.onSaveInstanceState(outState);
        outState.putString(SAVED_SEARCH_TEXT_TAG, searchText);
        outState.putInt(SAVED_ICON_ID_TAG, iconId);
        outState.putInt(SAVED_INPUT_TYPE_TAG, inputType);
        outState.putInt(SAVED_IME_OPTION_ID_TAG, imeOptionId);
        outState.putInt(SAVED_PENDING_HINT_RESOURCE_ID, pendingHintResId);
        outState.putBoolean(SAVED_ACTION_BAR_EXPANDED_TAG, actionBarExpanded);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Added with order 1 in CATEGORY_SYSTEM. setIconId changes the icon afterwards.
        searchMenuItem = menu.add(Menu.CATEGORY_SYSTEM, UiResources.IdResources.commonui_search_menu_button, 1,
                UiResources.StringResources.commonui_action_search);
        searchMenuItem.setIcon(iconId);

        android.support.v4.view.MenuItemCompat.setShowAsAction(searchMenuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        android.support.v4.view.MenuItemCompat.setActionView(searchMenuItem, searchView);
        android.support.v4.view.MenuItemCompat.setOnActionExpandListener(searchMenuItem, new android.support.v4.view.MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // The flag is saved with the instance state so the expanded state survives
                // recreation.
                actionBarExpanded = false;
                collapseSearch();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                actionBarExpanded = true;
                expandSearch();
                return true;
            }
        });

        // Only in ACTION_BAR mode, and only if not already expanded, the previous text or expanded
        // flag reopens the search on menu creation.
        if ((!searchText.isEmpty() || actionBarExpanded || pendingExpand)
                && getDelegate().getMode() == SearchMode.ACTION_BAR
                && !searchMenuItem.isActionViewExpanded()) {
            android.support.v4.view.MenuItemCompat.expandActionView(searchMenuItem);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // This relies on onCreateOptionsMenu having set searchMenuItem first.
        if (actionBarExpanded) {
            // Hide the menu item and attach the search view again while expanded
            android.support.v4.view.MenuItemCompat.setActionView(searchMenuItem.setVisible(false), searchView);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Ignore back key events.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning false leaves back handling to the system.
            return false;
        }

        // Any other key in ACTION_BAR mode opens the search before the character is inserted.
        if (getDelegate().getMode() == SearchMode.ACTION_BAR) {
            expandSearch();
            if (!searchMenuItem.isActionViewExpanded()) {
                // The menu item view may have been created but not expanded, so try expand the
                // menu item first
                android.support.v4.view.MenuItemCompat.expandActionView(searchMenuItem);
            }
        }

        if (event.getAction() != KeyEvent.ACTION_DOWN || event.getUnicodeChar() == 0) {
            // Only the press of a printable key is turned into query text.
            return false;
        }

        final String character = String.valueOf(Character.toChars(event.getUnicodeChar()));
        final CharSequence query = searchView.getQuery();

        if (TextUtils.isEmpty(query)) {
            // Only the first character of an empty query is upper-cased, and only when
            // CAP_SENTENCES is among the input type flags.
            String eventStr = character;

            // Set uppercase if search input type is InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
            if ((searchView.getInputType() & InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) != 0) {
                eventStr = eventStr.toUpperCase();
            }
            searchView.setQuery(eventStr, false /** submit **/);
        } else {
            // Append the user query with the new character typed if any
            searchView.setQuery(query + character, false /** submit **/);
        }

        // The key is always consumed once it is turned into query text.
        return true;
    }

   /**
     * Sets the hint to the Search TextView input.
     *
     * @param resourceId The String Resource Id
     */
    public void setHint(final int resourceId) {
        // Kept even without a view, so onCreateView reapplies it. getString requires the fragment
        // to be attached.
        pendingHintResId = resourceId;
        if (searchView != null) {
            searchView.setQueryHint(getString(resourceId));
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (listener != null) {
            listener.onQuerySubmitted(this);
        }
        // Returning true marks the submit as handled, so SearchView performs no default search
        // action.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        requeryIfChanged();
        return true;
    }

    @Override
    public boolean onClose() {
        // Returning true overrides SearchView's own close handling, so the field is not cleared or
        // iconified by the close button.
        return true;
    }

    @Override
    public void onDestroy() {
        // This removes any pending requery, so the delegate is not called after the fragment is
        // destroyed.
        mHandler.removeCallbacks(requeryTask);
        super.onDestroy();
    }

    /**
     * Explicitly set the Input Text type to the SearchView. This can be set before the view is
     * created will cache the value and apply it to the search view once it's available.
     *
     * @param inputType The type descriptor for the SearchView. It adds to the existing flag.
     */
    public void setInputType(final int inputType) {
        if (searchView != null) {
            // This ORs the new flags onto the current ones rather than replacing them. Only the
            // argument is cached for reapplying later.
            searchView.setInputType(searchView.getInputType() | inputType);
        }
        this.inputType = inputType;
    }

    /**
     * Set the ImeOption to the SearchView.
     *
     * @param imeOptionId The current IME options flags. Set e.g. EditorInfo#IME_FLAG_NO_ENTER_ACTION.
     */
    public void setImeOptionId(final int imeOptionId) {
        if (searchView != null) {
            searchView.setImeOptions(imeOptionId);
        }
        this.imeOptionId = imeOptionId;
    }

    private class RequeryTask implements Runnable {
        @Override
        public void run() {
            // onSearchShown fires before the host is told the query, and only while the search is
            // active.
            if (callbacks != null && isActive()) {
                callbacks.onSearchShown();
            }
            // This reads searchText at run time, so it always sends the latest text, not the text
            // present when the task was posted.
            getDelegate().setQuery(searchText);
        }
    }

    /**
     * The handler is bound to the Looper of the thread that constructs the fragment.
     */
    private final Handler mHandler = new Handler();
    private RequeryTask requeryTask;

    private SearchView searchView;
    private MenuItem searchMenuItem;
    private String searchText = "";
    private int iconId = android.R.drawable.ic_menu_search;
    private SearchCallbacks callbacks;
    private SearchListener listener;
    // True if the ActionBar under which the Search is shown is expanded.
    private boolean actionBarExpanded = false;
    private boolean pendingExpand;
    /**
     * -1 means no hint has been set.
     */
    private int pendingHintResId = -1;

    private int inputType = InputType.TYPE_NULL;
    private int imeOptionId = 0;

    private static final String SAVED_ACTION_BAR_EXPANDED_TAG = "saved_action_bar_expanded_tag";
    private static final String SAVED_SEARCH_TEXT_TAG = "saved_search_text_tag";
    private static final String SAVED_ICON_ID_TAG = "saved_icon_id_tag";
    public static final String SAVED_INPUT_TYPE_TAG = "saved_input_type_tag";
    public static final String SAVED_IME_OPTION_ID_TAG = "saved_ime_option_id_tag";
    private static final String SAVED_PENDING_HINT_RESOURCE_ID = "saved_pending_hint_resource_id";
    private static final String TAG = "SearchFragment";
}
