package com.garrobex.widget.listview;

import com.garrobex.calendar.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.accessibility.AccessibilityEventCompat;
import android.support.v4.view.accessibility.AccessibilityRecordCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Checkable;
import android.widget.FrameLayout;

import com.garrobex.shortcut.ShortcutManager;

import java.util.HashMap;
import java.util.Map;

/**
 * ListView is a view that will display a scrollable list of items. BBListView is a simplified API for RecyclerView.
 * By default BBListView comes with two decorations (dividers and sticky headers). Dividers can be turned off with
 * this API.
 *
 * <h1>Choice Modes</h1>
 * <p>The following choice modes are supported:</p>
 *
 * <ul>
 * <li><code>none</code> (default) - item selection can not be changed</li>
 * <li><code>single</code> - single item can be in activated state</li>
 * <li><code>multiple</code> - multiple items can be in activated state</li>
 * <li><code>MultiChoiceModeListener</code> (action mode) - long holding a view will start item selection</li>
 * </ul>
 *
 * Use setChoiceMode(int choiceMode) to switch between activation modes and setMultiChoiceModeListener to implement
 * the option <code>MultiChoiceModeListener</code>.
 *
 * <h1>Action Mode</h1>
 * This is specialised choice mode which allows actions to be provided for a set of selected items.
 *
 * <h1>ItemGestureListener and Scaling Support</h1>
 * Add an <code>ItemGestureListener</code> to the listview to be able to intercept tapping and long press events
 * to items. By default the listview's item gesture listener returns false which will allow normal list view
 * behaviour. It is also possible to override and return true to consume the events.
 *
 * Special support is also provided for Scaling (i.e. resizing of items through a pinch gesture).
 * Pinch gestures are passed to the adapter's <code>OnScaleListener</code>.
 *
 * <h1>Divider Decorator</h1>
 * A section start is a view that is accompanied by a divider upwards.
 * You define a section start through <code>ListAdapter2.getItemViewType()</code> and <code>isHeaderViewType()</code>.
 *
 * <h1>Sticky Headers</h1>
 * Header views can be kept at the top of the list while scrolling.
 */
public class BBListView extends FrameLayout {

    // choice modes
    private static final int CHOICE_MODE_NONE = 0;
    private static final int CHOICE_MODE_SINGLE = 1;
    private static final int CHOICE_MODE_MULTIPLE = 2;
    /**
     * These values match the ones documented on setChoiceMode.
     */
    private static final int CHOICE_MODE_MULTIPLE_MODAL = 3;

    private static long[] vibrationPattern;

    // vibrator support
    private static int vibrationPatternResId = R.array.config_VibrationPattern;

    private View emptyView;
    private MultiChoiceWrapper multiChoiceWrapper;

    private int emptyViewId = -1;
    private GestureDetector longPressDetector;
    private Drawable selector;
    private boolean drawSelectorOnTop;
    private GestureDetector tapDetector;
    private View pressedView;
    private boolean longPressHandled;
    private View touchedView;
    private RecyclerView.AdapterDataObserver dataObserver;
    private ItemGestureListener itemGestureListener;
    private int touchSlop = 0;
    MotionEvent downEvent = null;

    /* These key values are saved with the 'Bundle' when saving instance state.
     */
    private static final String KEY_STATE = "state";
    private static final String KEY_RECYCLER_VIEW_ID = "recyclerViewId";
    private static final String KEY_CHOICE_MODE = "mChoiceMode";
    private static final String KEY_CHECKED_STATE_MAP = "mCheckStateIdMap";

    // Channels user input to RecyclerView
    BBRecyclerView recyclerView;

    // decorations
    private DividerDecoration dividerDecoration;
    private StickyHeaderDecoration stickyHeaderDecoration;

    // Flag indicates if the listview is scaling, important for consumption of multitouch gestures.
    private boolean scaling;
    private ScaleGestureDetector scaleDetector;
    private boolean headerIsRowItem = false;

    // attributes
    private boolean dividersEnabled;
    private boolean stickyHeadersEnabled;
    private int choiceMode;
    private int dividerMargin;
    private int thinDividerColor;
    private int thickDividerColor;
    private int footerPadding;
    private ActionMode actionMode;
    /**
     * Maps an adapter position to the stable id it had when it was checked.
     */
    private HashMap<Integer, Long> checkedItemIds;

    // vibrator.
    private Vibrator vibrator;

    public BBListView(Context context) {
        super(context);

        scaling = false;

        this.init(context, null, 0, 0);
    }

    public BBListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        scaling = false;

        this.init(context, attrs, 0, 0);
    }

    public BBListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        scaling = false;

        this.init(context, attrs, defStyle, 0);
    }

    public BBListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        scaling = false;

        this.init(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Enables / disables dividers
     */
    public void setDividersEnabled(boolean dividersEnabled) {
        this.dividersEnabled = dividersEnabled;
        updateDecorations();
    }

    /**
     * Should we show dividers
     */
    public boolean getDividersEnabled() {
        return dividersEnabled;
    }

    /**
     * Set the start margin for the dividers.
     */
    public void setDividerMargin(int margin) {
        // only update decorations if there was a change
        if (margin != this.dividerMargin) {
            this.dividerMargin = margin;
            updateDecorations();
        }
    }

    /**
     * Start margin of divider
     */
    public int getDividerMargin() {
        return this.dividerMargin;
    }

    /**
     * Color code for the thin divider
     */
    public int getThinDividerColor() {
        return this.thinDividerColor;
    }

    /**
     * Color code for the thick divider
     */
    public int getThickDividerColor() {
        return this.thickDividerColor;
    }


    /**
     * Specify if headers should be sticky.
     * @param stickyHeaders specifies if headers (i.e. category items) in the list will be sticky or not
     */
    public void setStickyHeadersEnabled(boolean stickyHeaders) {
        this.stickyHeadersEnabled = stickyHeaders;
        updateDecorations();
    }

    /**
     * Are headers sticky ?
     */
    public boolean getStickyHeadersEnabled() {
        return this.stickyHeadersEnabled;
    }


    /**
     * Provides an empty padding at the bottom of the list that allows it to be scrolled further.
     * @param footerPadding this height of this padding
     */
    public void setFooterPadding(int footerPadding) {
        this.footerPadding = footerPadding;
        // Only bottom padding is applied, and the recycler's other paddings are set to 0.
        recyclerView.setPadding(0,0,0,this.footerPadding);
        recyclerView.invalidate();
    }

    /**
     * @return the height of the padding at the bottom of the list
     */
    public int getFooterPadding() {
        return this.footerPadding;
    }


    /**
     * Get awareness of tapping / long presses on items.
     * @param itemGestureListener an ItemGestureListener implementation
     */
    public void setItemGestureListener(ItemGestureListener itemGestureListener) {
        this.itemGestureListener = itemGestureListener;
    }

    /**
     * Set the adapter for this ListView.
     * @param adapter a ListAdapter2 that provides the rows in the view
     */
    public void setAdapter(ListAdapter2 adapter) {
        swapAdapters(adapter, getAdapter());
        recyclerView.setAdapter(adapter);
        updateEmptyViewVisibility();
    }

    /**
     * Returns the adapter for this ListView.
     * @return the current adapter for the ListView if set, otherwise null
     */
    public ListAdapter2 getAdapter() {
        return (ListAdapter2)recyclerView.getAdapter();
    }

    /**
     * Moves the ListView to display the given item.
     * @param position the item to move to
     */
    public void scrollToPosition(int position) {
        recyclerView.scrollToPosition(position);
    }

    /**
     * Smoothly moves the ListView vertically.
     * @param offset a positive or negative number which will move the ListView offset pixels down for positive, and offset pixels up for negative
     */
    public void smoothScrollBy(int offset) {
        recyclerView.smoothScrollBy(0, offset);
    }

    /**
     * If set to true, changes in the adapter content do not change the size of the ListView
     * @param flag indicates whether flag is set or not
     */
    public void setHasFixedSize(boolean flag) {
        recyclerView.setHasFixedSize(flag);
    }

    /**
     * Set the number of offscreen views to retain before  adding them to the potentially shared RecycledViewPool
     * @param count number of ViewHolder to cache, a larger number will improve scrolling performance with a higher memory consumption as a tradeoff
     */
    public void setItemViewCacheSize(int count) {
        recyclerView.setItemViewCacheSize(count);
    }

    /**
     * @return The number of items currently checked
     */
    public int getCheckedItemCount() {
        return checkedItemIds.size();
    }

    /**
     * @return true if the item at position is currently checked.
     */
    public boolean isItemChecked(int position) {
        return checkedItemIds.get(position) != null;
    }

    /**
     * Returns the currently checked item, or -1 if no items are checked or
     * the choice mode is not {@link #CHOICE_MODE_SINGLE}.
     *
     * @return the checked item or -1 if no items are checked
     */
    public int getCheckedItemPosition() {
        // Returns -1 unless the list is in single mode with exactly one entry.
        if (choiceMode != CHOICE_MODE_SINGLE || checkedItemIds.size() != 1) {
            return -1;
        }
        for (Map.Entry<Integer, Long> entry : checkedItemIds.entrySet()) {
            return entry.getKey();
        }
        return -1;
    }

    /**
     * Returns the set of checked items.
     *
     * @return A SparseBooleanArray which will return true for each call to get(int position) where position is a
     * checked position in the list and false otherwise. It is empty if the choice mode is set to
     * {@link #CHOICE_MODE_NONE}.
     */
    public SparseBooleanArray getCheckedItemPositions() {
        SparseBooleanArray checkedItemPositions = new SparseBooleanArray(checkedItemIds.size());

        // In the none mode the result is always empty.
        if (choiceMode != CHOICE_MODE_NONE && checkedItemIds.size() > 0) {
            for (Map.Entry<Integer, Long> entry : checkedItemIds.entrySet()) {
                checkedItemPositions.put(entry.getKey(), true);
            }
        }
        return checkedItemPositions;
    }

    /**
     * Returns the set of checked items ids.
     *
     * @return A new array which contains the id of each checked item in the list.
     */
    public long[] getCheckedItemIds() {
        long[] ids = new long[checkedItemIds.size()];
        int i = 0;
        for (Map.Entry<Integer, Long> entry : checkedItemIds.entrySet()) {
            // The ids come in HashMap iteration order, not position order.
            ids[i++] = entry.getValue();
        }
        return ids;
    }

    /**
     * @return the current choice mode of the ListView
     */
    public int getChoiceMode() {
        return choiceMode;
    }

    /**
     * Set how items should be able to be selected (i.e. checked)
     * @param choiceMode 0 (none), 1 (single), 2 (multiple) or 3 (multiple with action mode)
     */
    public void setChoiceMode(int choiceMode) {
        if (this.choiceMode != choiceMode) {
            // when switching choice mode, finish the action mode
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }

            this.clearCheckedItems(true);
            this.choiceMode = choiceMode;
        }
    }

    /**
     * Set the listener that will get callbacks when item(s) are checked / unchecked
     * @param listener
     */
    public void setMultiChoiceModeListener(MultiChoiceModeListener listener) {
        multiChoiceWrapper.setCallback(listener);
    }

    /**
     * Change the selector drawable used when selecting items.
     */
    public void setSelector(int resID) {

        Drawable selector = getContext().getDrawable(resID);
        if (selector == null) {
            throw new IllegalArgumentException("Invalid selector resource ID");
        }

        this.setSelector(selector);
    }

    /**
     * Change the selector drawable used when selecting items.
     * @param selector cannot be null
     */
    public void setSelector(Drawable selector) {
        if (selector == null) {
            throw new IllegalArgumentException("Invalid selector Drawable");
        }

        this.selector = selector;
        updateSelectorState();
    }

    /**
     * Returns the drawable used to indicate the selector position.
     *
     * @return the drawable used to display the selector
     */
    public Drawable getSelector() {
        return selector;
    }

    /**
     * Controls whether the selection highlight drawable should be drawn on top of
     * the item or behind it.
     *
     * @param drawSelectorOnTop If true, the selector will be drawn on the item it is highlighting. The default
     * is false.
     */
    public void setDrawSelectorOnTop(boolean drawSelectorOnTop) {
        this.drawSelectorOnTop = drawSelectorOnTop;
    }

    /**
     * Set the view to show if the adapter is empty
     * @param emptyView
     */
    public void setEmptyView(View emptyView) {
        View oldEmptyView = this.emptyView;
        this.emptyView = emptyView;
        if (this.emptyView != null) {
            // consume pinch gestures on the empty view when the adapter supports scaling
            this.emptyView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Touchpad events are left alone. Pinch handling here mirrors the recycler's,
                    // so a pinch over the empty view is consumed rather than passed on.
                    if (event.getSource() == InputDevice.SOURCE_TOUCHPAD) {
                        return false;
                    }

                    scaleDetector.onTouchEvent(event);

                    boolean actionCompleted = event.getActionMasked() == MotionEvent.ACTION_DOWN
                            || event.getActionMasked() == MotionEvent.ACTION_UP
                            || event.getActionMasked() == MotionEvent.ACTION_CANCEL;

                    boolean handled = false;
                    ListAdapter2 adapter = getAdapter();
                    if (adapter != null && adapter.hasScaleListener()) {
                        // scaling ongoing?
                        if (scaleDetector.isInProgress()) {
                            scaling = true;
                            handled = true;
                        }

                        // if scaling, (without the action completed) then finished.
                        if (!handled && scaling && !actionCompleted) {
                            handled = true;
                        }

                        // ensure multitouch processed
                        if (!handled && event.getActionMasked() == MotionEvent.ACTION_MOVE &&
                                event.getPointerCount() > 1) {
                            handled = true;
                        }
                    }

                    if (actionCompleted) {
                        scaling = false;
                    }

                    return handled;
                }
            });
            this.emptyView.setNestedScrollingEnabled(true);
        } else {
            // Clearing the empty view removes the old one from this layout and shows the recycler
            // again.
            if (oldEmptyView != null) {
                oldEmptyView.setOnTouchListener(null);
                oldEmptyView.setVisibility(INVISIBLE);
                removeView(oldEmptyView);
            }
            recyclerView.setVisibility(VISIBLE);
        }
        updateEmptyViewVisibility();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        Parcelable superState = super.onSaveInstanceState();
        bundle.putParcelable(KEY_STATE, superState);

        // view states
        bundle.putInt(KEY_RECYCLER_VIEW_ID, recyclerView.getId());

        saveChoiceState(bundle);

        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle)state;
            // The constructor gives the recycler a newly generated id each time. Putting the saved
            // id back before the children restore lets the RecyclerView find the state it saved
            // under that id.
            recyclerView.setId(bundle.getInt(KEY_RECYCLER_VIEW_ID));
            // The bundle wraps the FrameLayout's own state, which is unwrapped before it goes to
            // super.
            state = bundle.getParcelable(KEY_STATE);

            restoreChoiceState(bundle);
        }
        super.onRestoreInstanceState(state);
    }

    // persist selection state in the bundle
    private void saveChoiceState(Bundle state) {
        state.putInt(KEY_CHOICE_MODE, choiceMode);
        if (checkedItemIds != null) {
            // This is saved as a Serializable map from position to stable id, the same shape
            // restoreChoiceState reads back.
            state.putSerializable(KEY_CHECKED_STATE_MAP, checkedItemIds);
        }
    }

    // restore selection state from the bundle
    private void restoreChoiceState(Bundle state) {
        choiceMode = state.getInt(KEY_CHOICE_MODE);

        HashMap<Integer, Long> checkStateIdMap = (HashMap<Integer, Long>) state.getSerializable(KEY_CHECKED_STATE_MAP);
        // The action mode is restarted only for the modal choice mode, and only when at least one
        // item was saved as checked.
        if (checkStateIdMap != null && !checkStateIdMap.isEmpty() && choiceMode == CHOICE_MODE_MULTIPLE_MODAL) {
            /*
             * Only start action mode if action mode was previously active.
             */
            if (actionMode != null) {
                Log.w("BBListView", "Bundle loaded while already in action mode.");
            }
            actionMode = this.startActionMode(multiChoiceWrapper);
        }
        // This runs after the action mode is started, so entries restored by position or id reach
        // the listener as checked.
        restoreCheckedItems(checkStateIdMap, true);
    }

    private void restoreCheckedItems(HashMap<Integer, Long> checkStateIdMap, boolean notifyCallback) {
        // validate state
        if (checkStateIdMap == null) {
            Log.d("BBListView", "checkStateIdMap is null");
            return;
        }
        ListAdapter2 adapter = getAdapter();
        if (adapter == null) {
            Log.w("BBListView", "Adapter not set, selections not restored.");
            checkedItemIds = checkStateIdMap;
            return;
        }
        int itemCount = adapter.getItemCount();
        if (itemCount <= 0) {
            Log.w("BBListView", "Adapter not ready, selections not restored.");
            checkedItemIds = checkStateIdMap;
            return;
        }

        // A fresh map is assigned before the loop. When the caller passes the field itself as
        // checkStateIdMap, the loop keeps reading the old entries while the field fills up.
        checkedItemIds = new HashMap<>(0);

        // restore state
        int k;
        HashMap<Integer, Long> uncheckedItemIds = new HashMap<Integer, Long>(0);
        for (Map.Entry<Integer, Long> entry : checkStateIdMap.entrySet()) {
            // get the stored position and id
            int v = entry.getKey();
            long id = entry.getValue();

            // first try to match the item at the position we saved
            boolean search = false;
            // Entries saved with id -1 take neither branch, so they are left out of the restored
            // map.
            if (id != -1) {
                if (v < itemCount) {
                    // The saved position counts as a match only when the adapter still reports the
                    // same stable id there.
                    if (id == adapter.getItemId(v)) {
                        // yes, we found the item
                        checkedItemIds.put(v, id);
                        if (notifyCallback && actionMode != null) {
                            multiChoiceWrapper.onItemCheckedStateChanged(actionMode, v, id, true);
                        }
                    } else {
                        // no, we did not find the item
                        search = true;
                    }
                } else {
                    // item index is unavailable, find it by ID
                    search = true;
                }
            }

            // try to match item by ID if we did not find it by position above
            if (search) {
                // This fallback scans the whole adapter, and the first position with the id wins.
                // If no position has the id, the notifying path keeps the entry at its old
                // position and the non-notifying path drops it and reports it unchecked.
                k = this.findPositionForItemId(id);
                if (k >= 0) {
                    // yes, we found the item
                    checkedItemIds.put(k, id);
                    if (notifyCallback && actionMode != null) {
                        multiChoiceWrapper.onItemCheckedStateChanged(actionMode, k, id, true);
                    }
                } else {
                    // no, we did not find the item
                    if (notifyCallback) {
                        // item no longer exists, restore it
                        checkedItemIds.put(v, id);
                        if (actionMode != null) {
                            multiChoiceWrapper.onItemCheckedStateChanged(actionMode, v, id, true);
                        }
                    } else {
                        // item no longer exists, tell the callback it's gone after the loop
                        uncheckedItemIds.put(v, id);
                    }
                }
            }
        }

        // report the items that are gone once the restored map is complete
        reportUnchecked(uncheckedItemIds);
    }

    /** Tells the multi-choice callback, while an action mode is open, that each of these items is no longer checked. */
    private void reportUnchecked(Map<Integer, Long> uncheckedItems) {
        for (Map.Entry<Integer, Long> entry : uncheckedItems.entrySet()) {
            if (actionMode != null) {
                multiChoiceWrapper.onItemCheckedStateChanged(actionMode, entry.getKey(), entry.getValue(), false);
            }
        }
    }

    // find the position of the item which matches the given item ID
    private int findPositionForItemId(long v) {
        int position = -1;
        ListAdapter2 adapter = getAdapter();
        if (adapter != null) {
            int itemCount = adapter.getItemCount();
            for (int i = 0; i < itemCount; i++) {
                if (v == adapter.getItemId(i)) {
                    position = i;
                    break;
                }
            }
        }
        return position;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        super.setNestedScrollingEnabled(enabled);
        // The null checks cover calls made before init has created the recycler. The initial
        // values are copied over in init.
        if (recyclerView != null)  {
            recyclerView.setNestedScrollingEnabled(enabled);
        }
    }

    @Override
    public void setOverScrollMode(int mode) {
        super.setOverScrollMode(mode);
        if (recyclerView != null)  {
            recyclerView.setOverScrollMode(mode);
        }
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        // The four navigation keys report handled even when nothing scrolls. All other keys go to
        // super.
        boolean handled = true;

        int keyCode = event.getKeyCode();
        int height = recyclerView.getHeight();
        switch (keyCode) {
            case KeyEvent.KEYCODE_PAGE_DOWN:
                // Page keys scroll by one recycler height. At an edge the list plays a bounce
                // instead.
                if (recyclerView.isAtBottom()) {
                    bounceBottom();
                } else {
                    smoothScrollBy(height);
                }
                break;

            case KeyEvent.KEYCODE_PAGE_UP:
                if (recyclerView.isAtTop()) {
                    bounceTop();
                } else {
                    smoothScrollBy(-height);
                }
                break;

            case KeyEvent.KEYCODE_MOVE_HOME:
                if (recyclerView.isAtTop()) {
                    bounceTop();
                } else {
                    scrollToPosition(0);
                }
                break;

            case KeyEvent.KEYCODE_MOVE_END:
                if (getAdapter() != null) {
                    if (recyclerView.isAtBottom()) {
                        bounceBottom();
                    } else {
                        scrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
                    }
                }
                break;

            default:
                handled = super.dispatchKeyShortcutEvent(event);
                break;
        }

        return handled;
    }

    ShortcutManager getShortcutManager() {
        // On first use the manager is initialized with the application context.
        ShortcutManager manager = ShortcutManager.getInstance();
        if (manager == null) {
            ShortcutManager.init(this.getContext().getApplicationContext());
            manager = ShortcutManager.getInstance();
        }
        return manager;
    }

    Animation createBounceAnimation(boolean top) {
        final float amount = getResources().getDimension(R.dimen.listview_bounce_offset);
        // A repeat count of 1 with REVERSE moves out and back, 150 ms each way, 300 ms in all. The
        // top flag gives a negative offset, and bounceBottom passes true.
        Animation bounce = new TranslateAnimation(0, 0, 0, top ? -amount : amount);
        bounce.setRepeatCount(1);
        bounce.setRepeatMode(Animation.REVERSE);
        bounce.setInterpolator(getContext(), android.R.anim.decelerate_interpolator);
        bounce.setDuration(150);
        return bounce;
    }

    void bounceBottom() {
        recyclerView.startAnimation(createBounceAnimation(true));
    }

    void bounceTop() {
        recyclerView.startAnimation(createBounceAnimation(false));
    }

    /**
     * init common shared code.
     */
    private void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        // default params.
        dividersEnabled = getResources().getBoolean(R.bool.bblistview_default_dividers_enabled);
        stickyHeadersEnabled = getResources().getBoolean(R.bool.bblistview_default_sticky_headers_enabled);
        choiceMode = CHOICE_MODE_NONE;
        dividerMargin = getResources().getDimensionPixelSize(R.dimen.divider_margin_start);
        thinDividerColor = ContextCompat.getColor(context, R.color.divider_color);
        thickDividerColor = ContextCompat.getColor(context, R.color.thick_divider_color);

        // get touching slop, and divide so its twice as sensitive when pressing and releasing a view
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop() / 2;

        // read the xml attributes if provided
        if (attrs != null)
        {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BBListView, defStyle, defStyleRes);
            if (typedArray != null)
            {
                // load dividers enabled params
                dividersEnabled = typedArray.getBoolean(R.styleable.BBListView_bblDividersEnabled, dividersEnabled);
                stickyHeadersEnabled = typedArray.getBoolean(R.styleable.BBListView_bblStickyHeadersEnabled, stickyHeadersEnabled);
                // The XML value is stored as is, so the attribute's values have to match the
                // choice mode constants 0 to 3.
                choiceMode = typedArray.getInteger(R.styleable.BBListView_bblChoiceMode, CHOICE_MODE_NONE);
                selector = typedArray.getDrawable(R.styleable.BBListView_bblListSelector);
                drawSelectorOnTop = typedArray.getBoolean(R.styleable.BBListView_bblDrawSelectorOnTop, false);
                emptyViewId = typedArray.getResourceId(R.styleable.BBListView_bblEmptyView, -1);
                dividerMargin = typedArray.getDimensionPixelSize(R.styleable.BBListView_bblDividerMargin, dividerMargin);
                footerPadding = typedArray.getDimensionPixelSize(R.styleable.BBListView_bblFooterPadding, 0);
            }
        }

        // if no selector provided then do default.
        if (selector == null) {
            selector = createDefaultSelector();
        }

        // This makes the selector report to this view and gives it the current drawable state.
        updateSelectorState();

        // create default tap detector
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onSingleTapUp(MotionEvent event)
            {
                boolean handled = false;

                // don't report a tap after a long press.
                if (longPressHandled) {
                    handled = true;
                } else {
                    // find the view that was tapped.
                    View view = recyclerView.findChildViewUnder(event.getX(), event.getY());
                    if (view != null) {
                        // get the adapter position.
                        int position = recyclerView.getChildAdapterPosition(view);

                        if (position != RecyclerView.NO_POSITION) {
                            // In the none mode, or when the row cannot change state, this returns
                            // false and the tap is offered to the gesture listener instead.
                            handled = setItemChecked(position, !isItemChecked(position));

                            // if item was not checked, then report tap event
                            if (!handled && itemGestureListener != null) {
                                BBListView.ItemViewHolder holder = (BBListView.ItemViewHolder) recyclerView.getChildViewHolder(view);
                                if (holder != null) {
                                    // report the event.
                                    handled = itemGestureListener.onItemTap(recyclerView.getChildAdapterPosition(view), holder);
                                }
                            }
                        }
                    }
                }

                return handled;
            }

        });

        // With no double-tap listener, onSingleTapUp is reported at once. Long press is off here
        // because longPressDetector handles it.
        tapDetector.setOnDoubleTapListener(null);
        tapDetector.setIsLongpressEnabled(false);

        // long press detector for action mode.
        longPressDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {

            @Override
            public void onLongPress(MotionEvent event) {
                if (getAdapter() == null) {
                    return;
                }

                // get the view position.
                int position = recyclerView.getChildAdapterPosition(touchedView);
                if (position != RecyclerView.NO_POSITION)
                {
                    boolean handled = false;

                    if (choiceMode == CHOICE_MODE_MULTIPLE_MODAL && getAdapter().isPositionSelectable(position)) {

                        // While an action mode is already running, a long press neither toggles an
                        // item nor reaches the gesture listener.
                        if (actionMode != null) {
                            return;
                        }

                        actionMode = startActionMode(multiChoiceWrapper);
                        if (actionMode != null) {
                            // Change the selected item
                            setItemChecked(position, !isItemChecked(position));
                        }

                        // Give the user feedback that there is now a selectable mode active
                        if (vibrator != null && vibrator.hasVibrator()) {
                            try {
                                // A repeat index of -1 plays the pattern once. The platform throws
                                // SecurityException when the app lacks the vibrate permission.
                                vibrator.vibrate(vibrationPattern, -1);
                            } catch (SecurityException e) {
                                Log.d("View", "Vibrator not available");
                            }
                        }

                        // In the modal mode the long press counts as handled even when no action
                        // mode was started, so the gesture listener is not called.
                        handled = true;
                    }

                    if (!handled && itemGestureListener != null)
                    {
                        // find the view that was tapped.
                        View view = recyclerView.findChildViewUnder(event.getX(), event.getY());
                        if (view != null)
                        {
                            BBListView.ItemViewHolder holder = (BBListView.ItemViewHolder) recyclerView.getChildViewHolder(view);
                            if (holder != null) {
                                // was the event handled.
                                handled = itemGestureListener.onItemLongPress(position, holder);
                            }
                        }
                    }

                    // Once handled is set, onTouchEvent swallows the rest of the gesture, and the
                    // press highlight is dropped here.
                    if (handled) {
                        // if the event is handled, ignore the rest of this gesture.
                        longPressHandled = true;

                        // release any touch press.
                        if (isPressedWithSelector()) {
                            clearPressedState();
                        }
                    }
                }
            }

        });
        longPressDetector.setIsLongpressEnabled(true);
        longPressDetector.setOnDoubleTapListener(null);

        // scale detection
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        // multichoice wrapper
        multiChoiceWrapper = new MultiChoiceWrapper();
        checkedItemIds = new HashMap<Integer, Long>(0);

        dataObserver = new DataObserver();

        // create the recycler view as a child of this view
        BBRecyclerView.Callbacks recyclerCallback = new BBRecyclerView.Callbacks() {

            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                // The list's own gesture handling runs first. In single and multiple modes, and in
                // the modal mode with an action mode running, the list also intercepts, so taps
                // toggle checks instead of reaching the row's own listeners.
                boolean intercept = onTouchEvent(event);
                if (!intercept) {
                    intercept = (choiceMode == CHOICE_MODE_SINGLE || choiceMode == CHOICE_MODE_MULTIPLE ||
                            (choiceMode == CHOICE_MODE_MULTIPLE_MODAL && actionMode != null));
                }
                return intercept;
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                boolean handled = true;

                // Touchpad events are left unconsumed and skip the scale, selector and gesture
                // handling.
                if (event.getSource()==InputDevice.SOURCE_TOUCHPAD) {
                    return false;
                }

                // The scale detector gets every event first, so it sees all pointers even when a
                // later step consumes the event.
                scaleDetector.onTouchEvent(event);

                handleSelectorTouch(event);

                // ACTION_DOWN also counts as completed, so every new gesture starts with
                // longPressHandled and scaling cleared.
                boolean actionCompleted = event.getActionMasked() == MotionEvent.ACTION_DOWN
                        || event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL;

                // don't track touched view if a long press has been handled
                if (longPressHandled && !actionCompleted) {
                    handled = true;
                } else {
                    // run long press detector to track it. Break as soon as we have a response.
                    handled = longPressDetector.onTouchEvent(event);

                    // run tap detector to track it
                    if (!handled) {
                        handled = tapDetector.onTouchEvent(event);
                    }
                }

                // if the adapter supports scaling then ensure events not put through to listview.
                // (otherwise scrolling will move list)
                if (getAdapter() != null && getAdapter().hasScaleListener())
                {
                    // scaling ongoing?
                    if (!handled && scaleDetector.isInProgress()) {
                        scaling = true;
                        handled = true;
                    }

                    // if scaling, (without the action completed) then finished.
                    if (!handled && scaling && !actionCompleted) {
                        handled = true;
                    }

                    // ensure multitouch processed (otherwise background may scroll around)
                    if (!handled && event.getActionMasked() == MotionEvent.ACTION_MOVE &&
                            event.getPointerCount() > 1) {
                        handled = true;
                    }

                }

                // After a pinch starts, every event up to the end of the gesture is consumed, so
                // the list does not scroll mid-pinch.
                if (actionCompleted) {
                    // clear any tap.
                    longPressHandled = false;
                    scaling = false;
                }

                return handled;
            }

            @Override
            public void onChildAdded() {
                // A newly added child gets the checked state without animation.
                updateCheckedViews(false);
            }

            @Override
            public void onChildFocusRequested(View child, View focused) {
                // Focus requests change nothing unless sticky headers are on and their decoration
                // exists.
                if (!stickyHeadersEnabled || stickyHeaderDecoration == null) {
                    return;
                }

                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
                    int viewPosition = recyclerView.getChildAdapterPosition(child);

                    // account for the sticky header.
                    int headerOffset = 0;
                    View headerView = stickyHeaderDecoration.getCurrentHeaderView();
                    if (headerView != null) {
                        // The header height is the offset used below. It stays 0 when no header
                        // view is current.
                        headerOffset = headerView.getMeasuredHeight();
                    }

                    Rect visibleRect = new Rect();
                    recyclerView.getLocalVisibleRect(visibleRect);

                    // if the child view is hidden by the stickyheader
                    if (child.getTop() < headerOffset) {
                        llm.scrollToPositionWithOffset(viewPosition, headerOffset);
                    }
                    // if the child view is hidden below the visible area
                    else if (child.getBottom() > visibleRect.height()) {
                        // The second branch passes the visible height less the child's height.
                        // Example: a visible height of 800 and a child 100 tall pass 700.
                        llm.scrollToPositionWithOffset(viewPosition, visibleRect.height() - child.getMeasuredHeight());
                    }
                }
            }
        };

        // When a vertical scrollbar is enabled, the recycler is inflated from a layout. Otherwise
        // it is created bare.
        if (isVerticalScrollBarEnabled()) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            recyclerView = (BBRecyclerView) inflater.inflate(R.layout.bblist_scrolling_recyclerview, null);
        } else {
            recyclerView = new BBRecyclerView(context);
        }
        recyclerView.setCallbacks(recyclerCallback);
        recyclerView.setId(generateViewId());
        recyclerView.setLayoutManager(new AccessibleLayoutManager(context));

        // disable passing along multi touch events. Keeps multi touch on its view and off others.
        recyclerView.setMotionEventSplittingEnabled(false);
        recyclerView.setNestedScrollingEnabled(isNestedScrollingEnabled());
        recyclerView.setOverScrollMode(getOverScrollMode());
        updateDecorations();

        // add the recycler view to the view
        recyclerView.setPadding(0,0,0,footerPadding);
        // With clipping off, rows scroll through the footer padding instead of being cut off at
        // it.
        recyclerView.setClipToPadding(false);
        // super.addView bypasses the overrides below, so adding the recycler does not trigger the
        // empty-view lookup.
        super.addView(recyclerView, new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        updateEmptyViewVisibility();


        // In the layout editor preview the vibrator stays null, so long-press feedback is skipped.
        if (!isInEditMode())
        {
            initVibrator(context);
        }
    }

    /**
     * If the view at postition 0 is a non selectable header type (i.e. section divider) then specify if this view
     * should be counted as a row for accessibility logic.
     * @param flag
     */
    public void setHeaderIsRowItem(boolean flag) {
        this.headerIsRowItem = flag;
    }


    /**
     * Obtain the vibrator and load the vibration pattern used when action mode starts.
     */
    private void initVibrator(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // The resource ints are widened to longs for the vibration pattern. The static pattern is
        // shared by all instances and rebuilt by each one.
        int[] myPattern = getResources().getIntArray(vibrationPatternResId);
        vibrationPattern = new long[myPattern.length];
        for (int i=0; i <myPattern.length; i++) {
            vibrationPattern[i] = myPattern[i];
        }
    }

    /**
     * Returns the theme's {@code android.R.attr.selectableItemBackground} drawable.
     */
    private Drawable createDefaultSelector() {
        Drawable selector = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            TypedValue value = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
            if (value != null) {
                selector = getContext().getTheme().getDrawable(value.resourceId);
            }
        }

        if (selector == null) {
            throw new IllegalStateException("Failure to obtain required system resource: android.R.attr.selectableItemBackground");
        }

        return selector;
    }

    /**
     * Update the callbacks on this object and the selector.
     */
    private void updateSelectorState() {
        if (selector != null) {
            selector.setCallback(this);
            selector.setState(getDrawableState());
        }
    }


    /*
     * Responsible for taking all touch events and process them to determine when to
     * start and end selector entry.
     */
    private void handleSelectorTouch(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The event is copied because the dispatched one is recycled after dispatch.
            // hasMovedBeyondSlop measures from this copy.
            downEvent = MotionEvent.obtain(event);
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            downEvent = null;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // store the view
                touchedView = recyclerView.findChildViewUnder(event.getX(), event.getY());
                if (touchedView != null && selector != null) {

                    // set hotspot on the view and select the view.
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

                    // The press highlight appears only on rows the adapter reports as selectable.
                    if (getAdapter() != null && getAdapter().isItemSelectable(layoutManager.getPosition(touchedView))) {
                        selector.setHotspot(event.getX(), event.getY());
                        setPressedView(touchedView);
                        updateSelectorBounds();
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE: {
                // determine if further than slop of the drag
                if (hasMovedBeyondSlop(event)) {

                    // Moving beyond the slop is treated as a scroll, which cancels the press and
                    // hides the selector.
                    if (isPressedWithSelector()) {
                        cancelPressedState();
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP:
                // cancel the touch
                touchedView = null;

                if (isPressedWithSelector()) {
                    clearPressedState();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            // A second finger going down cancels the press the same way a cancel does.
            case MotionEvent.ACTION_POINTER_DOWN:
                if (isPressedWithSelector()) {
                    cancelPressedState();
                }
                break;

            default:
                break;
        }
    }


    /**
     * Checks whether the pointer has moved further than the touch slop since the down event.
     */
    private boolean hasMovedBeyondSlop(MotionEvent event) {
        if (downEvent == null && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            throw new IllegalStateException("Expected ACTION_DOWN before ACTION_MOVE");
        }
        float xDiff = event.getX() - downEvent.getX();
        float yDiff = event.getY() - downEvent.getY();
        // The distance is truncated to whole pixels before the compare. Example: moves of 6 and 8
        // px give 10, beyond a slop of 8. Moves of 6 and 6 px give 8.48, which truncates to 8 and
        // is not beyond.
        int dragDist = (int)Math.sqrt(xDiff * xDiff + yDiff * yDiff);
        return Math.abs(dragDist) > this.touchSlop;
    }

    /**
     * Call this when a view is pressed to set the highlight selector
     */
    private void setPressedView(View child) {
        if (selector == null) {
            throw new IllegalStateException("Using uninitialized selector drawable");
        }

        // setPressed on this layout changes its drawable state, and drawableStateChanged passes
        // that state on to the selector.
        pressedView = child;

        if (!selector.isVisible()) {
            selector.setVisible(true, true);
        }

        // use this to flag that we want the state on both the view and the selector to be set to pressed.
        setPressed(true);
    }

    /**
     * update the bounds for drawing the highlight selector
     */
    private void updateSelectorBounds() {
        if (selector == null || pressedView == null) {
            return;
        }
        selector.setBounds(pressedView.getLeft(), pressedView.getTop(), pressedView.getRight(), pressedView.getBottom());
    }

    /**
     * call this when the touched view was released for tap / selection
     */
    private void clearPressedState() {
        if (selector == null) {
            throw new IllegalStateException("Using uninitialized selector drawable");
        }

        setPressed(false);

        pressedView = null;
    }

    /**
     * call this when the touched view was dragged for scrolling.
     */
    private void cancelPressedState() {
        if (selector == null) {
            throw new IllegalStateException("Using uninitialized selector drawable");
        }

        setPressed(false);

        // Unlike clearPressedState, this also hides the selector, so a drag removes the highlight
        // at once.
        selector.setVisible(false, false);

        pressedView = null;
    }

    /**
     * helper to determine if touching a view with a selector
     */
    private boolean isPressedWithSelector() {
        return selector != null && isPressed();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // updateSelectorState makes this view the selector's callback, so the selector has to be
        // recognized here for its invalidations to redraw.
        return who == selector || super.verifyDrawable(who);
    }

    @Override
    protected void drawableStateChanged() {
        if (selector != null) {
            selector.setState(getDrawableState());
        }
        super.drawableStateChanged();
    }

    /**
     * Cancels any pressed selector before forwarding the request.
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // stop any touch selector events.
        if (isPressedWithSelector()) {
            // When a descendant takes over the gesture, any press highlight is cancelled first.
            cancelPressedState();
        }
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    /**
     * draws the selector either on top of or below the children.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // On top means the children are drawn first and then the selector. Otherwise the selector
        // is drawn first.
        if (drawSelectorOnTop) {
            super.dispatchDraw(canvas);
        }

        if (selector != null) {
            selector.draw(canvas);
        }

        if (!drawSelectorOnTop) {
            super.dispatchDraw(canvas);
        }
    }

    /**
     * update / remove / add decorations.
     */
    private void updateDecorations()
    {
        boolean removeStickyHeaderDecoration = false;
        boolean removeDividerDecoration = false;

        // remove decorations (if they exist) in preparation for recreating.
        if (stickyHeaderDecoration != null)
        {
            // remove if dividers has changed.
            if (dividersEnabled != stickyHeaderDecoration.getDividersEnabled()) {
                // The sticky header decoration is built with the dividers flag, so a change to
                // that flag needs a new instance.
                removeStickyHeaderDecoration = true;
            }
            recyclerView.removeItemDecoration(stickyHeaderDecoration);
        }
        if (dividerDecoration != null)
        {
            // flag if need to remove due to parameter change.
            if (dividerMargin != dividerDecoration.getDividerInset() ||
                    thinDividerColor != dividerDecoration.getThinDividerColor() ||
                    thickDividerColor != dividerDecoration.getThickDividerColor()) {
                // Margin and colors are fixed when the divider decoration is built, so any change
                // to them needs a new one.
                removeDividerDecoration = true;
            }
            recyclerView.removeItemDecoration(dividerDecoration);
        }

        // now remove decorations if they exist, but they are no longer needed.
        if ((!stickyHeadersEnabled && stickyHeaderDecoration != null) || removeStickyHeaderDecoration) {
            stickyHeaderDecoration = null;
        }
        if ((!dividersEnabled && dividerDecoration != null) || removeDividerDecoration) {
            dividerDecoration = null;
        }

        // now create
        if (dividersEnabled && dividerDecoration == null) {
            dividerDecoration = new DividerDecoration(getResources(), dividerMargin, thinDividerColor, thickDividerColor);
        }
        if (stickyHeadersEnabled && stickyHeaderDecoration == null) {
            stickyHeaderDecoration = new StickyHeaderDecoration(getResources(), dividersEnabled);
        }

        // and add decorations.
        if (dividerDecoration != null) {
            // The divider decoration always comes before the sticky header one, whichever setting
            // changed.
            recyclerView.addItemDecoration(dividerDecoration);
        }
        if (stickyHeaderDecoration != null) {
            recyclerView.addItemDecoration(stickyHeaderDecoration);
        }
    }

    /**
     * Toggles the visibility of the empty view if there are no elements in the adapter
     */
    private void updateEmptyViewVisibility() {
        // The empty view is shown both when there is no adapter and when it has zero items.
        if (getAdapter() == null || getAdapter().getItemCount() < 1) {
            recyclerView.setVisibility(INVISIBLE);
            if (emptyView != null) {
                emptyView.setVisibility(VISIBLE);
            }
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(INVISIBLE);
            }
            recyclerView.setVisibility(VISIBLE);
        }
    }

    private void swapAdapters(BBListView.ListAdapter2 newAdapter, BBListView.ListAdapter2 oldAdapter) {
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(dataObserver);
        }
        if (newAdapter != null) {
            newAdapter.registerAdapterDataObserver(dataObserver);
        }
    }

    /**
     * Handles toggling selecting of new state and updating views if it has changed.
     * @param newCheckedState new selected state
     */
    boolean setItemChecked(int position, boolean newCheckedState) {
        if (applyItemChecked(position, newCheckedState)) {
            // true lets the changed rows animate to their new state.
            updateCheckedViews(true);
            return true;
        }
        return false;
    }

    /**
     * Handles logic of marking a position as selected, adding / removing from map of selected items, but does not perform updates to views
     */
    private boolean applyItemChecked(int position, boolean newCheckedState) {
        boolean changed = false;

        BBListView.ListAdapter2 adapter = getAdapter();
        if (adapter != null) {
            // check if item is selectable and initial position was different from target checked state
            if (adapter.isPositionSelectable(position) && (checkedItemIds.get(position) != null) != newCheckedState) {

                // if only allowed to have single item selected
                if (choiceMode == CHOICE_MODE_SINGLE) {
                    // Clearing first keeps at most one entry. Unchecking in single mode leaves the
                    // map empty.
                    checkedItemIds.clear();

                    // add the item as selected
                    if (newCheckedState) {
                        checkedItemIds.put(position, adapter.getItemId(position));
                    }

                    changed = true;
                }

                // other wise if multiple are allowed
                else if (choiceMode == CHOICE_MODE_MULTIPLE) {
                    if (newCheckedState) {
                        checkedItemIds.put(position, adapter.getItemId(position));
                    } else {
                        checkedItemIds.remove(position);
                    }

                    changed = true;
                }
                else if (choiceMode == CHOICE_MODE_MULTIPLE_MODAL) {
                    // add / remove the selection
                    if (actionMode != null) {
                        if (newCheckedState) {
                            checkedItemIds.put(position, adapter.getItemId(position));
                        } else {
                            checkedItemIds.remove(position);
                        }

                        multiChoiceWrapper.onItemCheckedStateChanged(actionMode, position, adapter.getItemId(position), newCheckedState);

                        changed = true;
                    }
                }
            }
        }

        return changed;
    }

    /**
     * Clears checked items map and updates views to show new changes
     */
    private void clearCheckedItems(boolean updateViews) {
        // if we have an action mode send callbacks to deselect all items
        if (updateViews && actionMode != null) {
            // The field is swapped to an empty map before the callbacks run. Each callback
            // therefore already sees a checked count of zero, and the loop iterates the detached
            // old map rather than the field.
            HashMap<Integer, Long> tempCheckedItemIds = checkedItemIds;
            checkedItemIds = new HashMap<Integer, Long>(0);

            for (int position : tempCheckedItemIds.keySet()) {
                multiChoiceWrapper.onItemCheckedStateChanged(actionMode, position, tempCheckedItemIds.get(position), false);
            }
        } else {
            checkedItemIds.clear();
        }

        updateCheckedViews(true);
    }

    /**
     * Updates the view checked state for all children in the RecyclerView.
     * @param checkDrawables if false, the children's drawables jump to their current state without animating
     */
    private void updateCheckedViews(boolean checkDrawables) {
        int childCount = recyclerView.getChildCount();
        for (int i=0; i < childCount; i++) {
            View child = recyclerView.getChildAt(i);
            if (child != null) {
                int position = recyclerView.getChildAdapterPosition(child);
                boolean isChecked = false;

                if (position != RecyclerView.NO_POSITION) {
                    isChecked = checkedItemIds.get(position) != null;
                }

                // Checkable rows use their checked state. Other rows use the activated state,
                // which is set only when the target SDK is Honeycomb or later.
                if (child instanceof Checkable) {
                    if (((Checkable) child).isChecked() != isChecked) {
                        ((Checkable) child).setChecked(isChecked);
                    }
                } else {
                    // update the selected state.
                    if (getContext().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.HONEYCOMB &&
                            child.isActivated() != isChecked) {
                        child.setActivated(isChecked);
                    }
                }

                if (!checkDrawables) {
                    // Rows jump straight to their state here, so newly added or rebound rows do
                    // not animate from stale state.
                    child.jumpDrawablesToCurrentState();
                }
            }
        }
    }

    /**
     * Sets the empty view from the id given in the xml attributes once it has been added.
     */
    private void updateEmptyViewFromId() {
        // emptyViewId defaults to -1, which equals View.NO_ID. The id is looked up within this
        // view on every addView until an empty view is set.
        if (this.emptyView == null && this.emptyViewId != View.NO_ID) {
            this.setEmptyView(findViewById(this.emptyViewId));
        }
    }

    @Override
    public void addView(View v) {
        super.addView(v);
        this.updateEmptyViewFromId();
    }

    @Override
    public void addView(View v, int index) {
        super.addView(v, index);
        this.updateEmptyViewFromId();
    }

    @Override
    public void addView(View v, int index, ViewGroup.LayoutParams params) {
        super.addView(v, index, params);
        this.updateEmptyViewFromId();
    }

    @Override
    public void addView(View v, ViewGroup.LayoutParams params) {
        super.addView(v, params);
        this.updateEmptyViewFromId();
    }

    @Override
    public void addView(View v, int width, int height) {
        super.addView(v, width, height);
        this.updateEmptyViewFromId();
    }

    /**
     * Receives tap and long press events on list items.
     */
    public static class ItemGestureListener {
        // return true to consume event.
        public boolean onItemTap(int itemPosition, ItemViewHolder item) {
            return false;
        }

        public boolean onItemLongPress(int itemPosition, ItemViewHolder item) {
            return false;
        }
    }

    /**
     * Allows the user to know when items in the list have been checked or unchecked
     */
    public interface MultiChoiceModeListener extends ActionMode.Callback {
        void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked);
    }

    /**
     * Base class for List Adapters
     */
    public static abstract class ListAdapter2<VH extends ItemViewHolder> extends RecyclerView.Adapter<VH> {

        private OnScaleListener scaleListener = null;

        public ListAdapter2() {
            // The class's own setHasStableIds override throws, so stable ids are switched on
            // through super. Checked items are tracked and restored by these ids.
            super.setHasStableIds(true);
        }

        /**
         * called when this adapter is attached to a listview. Can be used to register events to listen to irrespectively of the
         * individual viewholders.
         * @param listView parent list view.
         */
        public void onAttachedToListView(BBListView listView) {}

        /**
         * Called when this adapter is detached from a list view to remove any set listeners.
         * @param listView parent list view.
         */
        public void onDetachedFromListView(BBListView listView) {}

        /**
         * This class always uses stable IDs, so changing it is not supported.
         * @throws UnsupportedOperationException as our adapters must have stable Ids.
         */
        @Override
        public final void setHasStableIds(boolean v) {
            throw new UnsupportedOperationException("ListView Adapters have to support stable Ids");
        }

        /**
         * Must be overridden to provide a stable id for each item.
         * @param position
         * @return
         */
        @Override
        public long getItemId(int position) {
            // Subclasses must override this. Checking, restoring and position shifting all call
            // it.
            throw new UnsupportedOperationException("ListView Adapters have to support stable Ids by implementing getItemId");
        }

        @Override
        public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            // The cast requires the RecyclerView's parent to be a BBListView.
            onAttachedToListView((BBListView) recyclerView.getParent());
        }

        @Override
        public final void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            onDetachedFromListView((BBListView) recyclerView.getParent());
        }

        /**
         * By default uses viewType to determine if item can be selected. Override to provide custom logic.
         * @param position index of view to check
         * @return true if item can be selected.
         */
        public boolean isItemSelectable(int position) {
            return !isNonSelectableType(getItemViewType(position));
        }

        /**
         * Return true for any view types that can not be selected.
         */
        public boolean isNonSelectableType(int viewType) {
            return false;
        }

        /**
         * Return true for any view types that can act as headers for splitting up the list
         */
        public boolean isHeaderViewType(int viewType) {
            return false;
        }

        /**
         * Return the closest header position at or before currentPosition, or NO_POSITION if not found.
         * @param currentPosition
         * @return
         */
        public int findPreviousHeaderPosition(int currentPosition) {

            // The search includes currentPosition itself. Example: with headers at 0 and 4,
            // position 6 gives 4, 3 gives 0, and with no header at all the result is NO_POSITION.
            while (currentPosition >= 0) {
                if (isHeaderViewType(getItemViewType(currentPosition))) {
                    return currentPosition;
                }
                currentPosition--;
            }
            return RecyclerView.NO_POSITION;
        }

        /**
         * @param position the item position.
         * @return true if the item is selectable.
         */
        public boolean isPositionSelectable(int position) {
            return !isNonSelectableType(getItemViewType(position));
        }

        /**
         * Can be called when scale gesture detector is used
         */
        void dispatchScale(ScaleGestureDetector detector) {
            // Without a scale listener, pinch steps are ignored.
            if (scaleListener != null) {
                scaleListener.onScale(detector);
            }
        }

        /**
         * Indicate if the parent listview will need to track scaling.
         *
         * @return true if a scale listener has been set, otherwise false.
         */
        boolean hasScaleListener() {
            return getScaleListener() != null;
        }

        /**
         * Returns scale listener
         */
        public OnScaleListener getScaleListener() {
            return scaleListener;
        }

        /**
         * Callback that gets triggered if a scale gesture was detected
         */
        public static interface OnScaleListener {
            /**
             * Called during a gesture where the user is actively scaling a view.
             */
            void onScale(ScaleGestureDetector detector);
        }
    }

    /**
     * Base class for ViewHolders for the ListView Class.
     */
    public static abstract class ItemViewHolder extends RecyclerView.ViewHolder {

        protected ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Detects pinching on the ListView.
     * Note: that this is disabled until the adapter is set. Also off when there is no scaleListener on the current adapter.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            BBListView.ListAdapter2 adapter = BBListView.this.getAdapter();
            if (adapter != null) {
                adapter.dispatchScale(detector);
            }
            // Returning true has the detector measure each scale step from the previous one.
            return true;
        }
    }

    private class MultiChoiceWrapper implements MultiChoiceModeListener {

        private MultiChoiceModeListener callback;

        public void setCallback(MultiChoiceModeListener callback) {
            this.callback = callback;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            if (callback != null) {
                return callback.onCreateActionMode(mode, menu);
            }
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            if (callback != null) {
                return callback.onPrepareActionMode(mode, menu);
            }
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (callback != null) {
                return callback.onActionItemClicked(mode, item);
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Passing false empties the map without sending an unchecked callback per item.
            BBListView.this.clearCheckedItems(false);
            actionMode = null;

            if (callback != null) {
                callback.onDestroyActionMode(mode);
            }
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            if (callback != null) {
                callback.onItemCheckedStateChanged(mode, position, id, checked);
            }

            // destroy the action mode if nothing is selected
            if (getCheckedItemCount() == 0 && mode != null) {
                mode.finish();
            }
        }
    }

    private class DataObserver extends RecyclerView.AdapterDataObserver {

        @Override
        public void onChanged() {
            restoreCheckedItems(checkedItemIds, false);
            updateEmptyViewVisibility();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            // The map is replaced rather than edited in place because any key may change. From
            // here on the old map is only read.
            HashMap<Integer, Long> tempCheckedState = checkedItemIds;
            checkedItemIds = new HashMap<Integer, Long>(0);

            for (int position : tempCheckedState.keySet()) {
                // Positions at or after the insertion point move down by itemCount, and each id is
                // read again at its new position. Example: checked positions {2, 5} with 3 items
                // inserted at 4 become {2, 8}.
                if (position >= positionStart) {
                    checkedItemIds.put(position + itemCount, getAdapter().getItemId(position + itemCount));
                } else {
                    checkedItemIds.put(position, getAdapter().getItemId(position));
                }
            }

            updateEmptyViewVisibility();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            removeCheckedRange(positionStart, itemCount, true);
        }

        private void removeCheckedRange(int positionStart, int itemCount, boolean showCheckedChangeIfAvailable) {
            HashMap<Integer, Long> tempCheckedState = checkedItemIds;
            checkedItemIds = new HashMap<Integer, Long>(0);
            HashMap<Integer, Long> removedCheckedState = new HashMap<Integer, Long>(0);

            for (int position : tempCheckedState.keySet()) {
                // Entries inside the removed range are dropped, and they are reported unchecked
                // while an action mode runs. Entries after the range move up by itemCount.
                // Example: checked {1, 4, 9} with 3 items removed at 3 gives 1 kept, 4 dropped and
                // 9 moved to 6.
                if (position >= positionStart && position < positionStart + itemCount) {
                    removedCheckedState.put(position, tempCheckedState.get(position));
                } else if (position >= positionStart + itemCount) {
                    checkedItemIds.put(position - itemCount, getAdapter().getItemId(position - itemCount));
                } else {
                    checkedItemIds.put(position, getAdapter().getItemId(position));
                }
            }

            reportUnchecked(removedCheckedState);

            updateEmptyViewVisibility();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            HashMap<Integer, Long> tempCheckedState = checkedItemIds;
            checkedItemIds = new HashMap<Integer, Long>(0);

            for (Map.Entry<Integer, Long> entry : tempCheckedState.entrySet()) {
                int position = entry.getKey();
                if (position >= fromPosition && position < fromPosition + itemCount) {
                    position += toPosition - fromPosition;
                } else if (fromPosition < toPosition && position >= fromPosition + itemCount && position < toPosition + itemCount) {
                    position -= itemCount;
                } else if (fromPosition > toPosition && position >= toPosition && position < fromPosition) {
                    position += itemCount;
                }
                checkedItemIds.put(position, entry.getValue());
            }
        }
    }

    private class AccessibleLayoutManager extends LinearLayoutManager {

        public AccessibleLayoutManager(Context context) {
            super(context);
        }

        private int adjustForHeaders(int position) {
            int subtract = 0;
            ListAdapter2 adapter = (ListAdapter2) recyclerView.getAdapter();
            int count = 0;

            // The position is clamped to 0 through itemCount - 1, and header or non-selectable
            // items from 0 to that index inclusive are subtracted. Example: with types H, A, B, H,
            // C, position 4 gives 2, and a count of 5 is clamped to 4 and gives 3.
            if (position < 0) {
                count = 0;
            } else if (position > adapter.getItemCount() - 1) {
                count = adapter.getItemCount() - 1;
            } else {
                count = position;
            }

            for (int i = 0; i <= count; i++)
            {
                if (adapter.isNonSelectableType(adapter.getItemViewType(i)) ||
                        adapter.isHeaderViewType(adapter.getItemViewType(i))) {
                    subtract++;
                }
            }

            return position - subtract;
        }

        @Override
        public void onInitializeAccessibilityEvent(RecyclerView.Recycler recycler, RecyclerView.State state, AccessibilityEvent event) {
            AccessibilityRecordCompat record = AccessibilityEventCompat.asRecord(event);

            super.onInitializeAccessibilityEvent(recycler, state, event);

            if (record.getItemCount() != -1) {
                // fix item count if there are headers in the list
                ListAdapter2 adapter = (ListAdapter2) recyclerView.getAdapter();
                // With headerIsRowItem set, the raw adapter count is reported.
                record.setItemCount(headerIsRowItem ? adapter.getItemCount() : adjustForHeaders(adapter.getItemCount()));
            }
        }

        @Override
        public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
            super.onInitializeAccessibilityEvent(event);

            AccessibilityRecordCompat record = AccessibilityEventCompat.asRecord(event);
            // The indices are rewritten only when the base record already carries a range.
            if (record.getToIndex() != -1 || record.getFromIndex() != -1) {
                ListAdapter2 adapter = (ListAdapter2) recyclerView.getAdapter();

                int toIndex = findLastVisibleItemPosition();
                int fromIndex = findFirstVisibleItemPosition();
                if (toIndex != RecyclerView.NO_POSITION && fromIndex != RecyclerView.NO_POSITION) {
                    if (headerIsRowItem) {
                        record.setToIndex(toIndex);
                        record.setFromIndex(fromIndex);
                    } else {
                        // The to index is adjusted directly. The from index first moves forward
                        // past header and non-selectable rows, never beyond toIndex, and is
                        // adjusted after that.
                        record.setToIndex(adjustForHeaders(toIndex));

                        // skip leading header and non-selectable items
                        while (fromIndex < toIndex &&
                                (adapter.isNonSelectableType(adapter.getItemViewType(fromIndex)) ||
                                        adapter.isHeaderViewType(adapter.getItemViewType(fromIndex)))) {
                            fromIndex++;
                        }
                        record.setFromIndex(adjustForHeaders(fromIndex));
                    }
                }
            }
        }
    }
}
