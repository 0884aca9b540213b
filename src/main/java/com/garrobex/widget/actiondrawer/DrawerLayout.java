/*
 * Builds an action bar plus a scrolling drawer from button data, which can come from a menu
 * resource attribute, a Menu, a ButtonData list or a ready adapter. Menus are turned into
 * ButtonData by setMenu, wrapped by setButtonData in a ButtonAdapter, and installed by
 * setBarAdapter. setBarAdapter fills in default divider, colors and listeners, creates the bar
 * view through setBar (which also creates or re-attaches the animation handler), then rebuilds one
 * drawer child per button that has a nested adapter. The fields barView, buttonData and
 * animationHandler are shared by all of these steps. Saved state carries the children's hierarchy,
 * the buttons and the handler, and restoring rebuilds everything through setButtonData.
 */
package com.garrobex.widget.actiondrawer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import j5.Colors;
import j5.Divider;
import j5.Ids;
import j5.Integers;
import j5.Attrs;
import j5.Layouts;
import j5.AnimationHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * DrawerLayout contains everything required to display an ActionDrawer. It contains
 * a bar container and a scrollable drawer container.
 *
 */
public class DrawerLayout extends FrameLayout {

    /**
     * Stays at the int default 0 when no attributes are given; pushed into every adapter by
     * applyDefaults.
     */
    private int barBackgroundColor;
    private int drawerBackgroundColor;
    private FrameLayout barContainer;
    private FrameLayout drawerContainer;
    private ScrollView drawerScrollView;

    private View barView = null;
    /**
     * Top-level buttons of the current bar; null until a ButtonAdapter is installed, only replaced
     * by setBarAdapter or by restored state.
     */
    private List<ButtonData> buttonData;

    /**
     * Either supplied through setAnimationProvider, created in setBar for the first RecyclerView
     * bar, or taken from restored state.
     */
    private AnimationHandler animationHandler;

    /**
     * Non-null only when a non-zero divider color attribute was read; given only to adapters that
     * have no divider of their own.
     */
    private Divider divider;
    /**
     * Non-null only when a non-zero selected color attribute was read; like the divider, it only
     * fills gaps in adapters.
     */
    private ColorStateList itemColors;

    /**
     * Wraps the listener passed to setOnClickListener; while it is set, applyDefaults stops
     * copying the outer selection listener into nested adapters.
     */
    private ButtonAdapter.ItemClickListener itemClickListener;
    private SelectionSyncListener selectionListener = new SelectionSyncListener();

    public DrawerLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawerLayout(final Context context, final AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Saving must be enabled for onSaveInstanceState to be called, and this view carries all
        // of its children's state itself.
        setSaveEnabled(true);

        // The containers must exist before the lookups below, and setColors already writes to
        // drawerScrollView.
        inflate(getContext(), Layouts.DRAWER_LAYOUT, this);

        barContainer = (FrameLayout) findViewById(Ids.BAR_CONTAINER);
        drawerContainer = (FrameLayout) findViewById(Ids.DRAWER_CONTAINER);
        drawerScrollView = (ScrollView) findViewById(Ids.DRAWER_SCROLL);

        // Colors and divider are read before the menu is inflated, so the adapter built from the
        // menu receives them in applyDefaults; the grid size is only stored here because no bar
        // exists yet.
        setGridSize(attrs);
        setColors(attrs);
        applyMenuAttributes(attrs);
    }

    private void applyMenuAttributes(AttributeSet attrs) {

        TypedArray a = null;
        if (attrs != null) {
            a = getContext().obtainStyledAttributes(
                    attrs, Attrs.MENU_ATTRS, 0, 0);
        }

        if (a == null) {
            return;
        }

        try {

            // -1 marks a missing menu attribute, in which case the drawer stays empty until data
            // is set in code.
            int menuId = a.getResourceId(Attrs.MENU_RESOURCE, -1);

            if (menuId != -1) {
                inflateMenu(menuId);
            }
        } finally {
            // Recycled in finally so the TypedArray is returned even if inflating the menu throws.
            a.recycle();
        }
    }

    private void setColors(AttributeSet attrs) {

        TypedArray a = null;
        if (attrs != null) {
            a = getContext().obtainStyledAttributes(
                    attrs, Attrs.COLOR_ATTRS, 0, 0);
        }

        if (a == null) {
            return;
        }

        try {
            barBackgroundColor = a.getColor(Attrs.BAR_BACKGROUND, Color.TRANSPARENT);
            // The drawer falls back to the bar color, so a bar color of 0xFF202020 with no drawer
            // color gives both areas 0xFF202020.
            drawerBackgroundColor = a.getColor(Attrs.DRAWER_BACKGROUND, barBackgroundColor);
            drawerScrollView.setBackgroundColor(drawerBackgroundColor);

            int itemColor = a.getColor(Attrs.BAR_ITEM_COLOR, ContextCompat.getColor(getContext(), Colors.DEFAULT_ACCENT));
            // 0 means "not provided", so no state list is built and adapters keep their own item
            // colors.
            int selectedColor = a.getColor(Attrs.SELECTED_COLOR, 0);

            // only add if they provided a highlight color
            if (selectedColor != 0) {
                // The selected spec comes first because a ColorStateList uses the first spec that
                // matches; the negated spec covers every unselected state.
                itemColors = new ColorStateList(
                        new int[][]{
                                new int[]{android.R.attr.state_selected},
                                new int[]{-android.R.attr.state_selected},
                        },
                        new int[]{
                                selectedColor,
                                itemColor
                        }
                );
            }

            // As with the selected color, 0 leaves divider null, so adapters keep whatever divider
            // they already have.
            int dividerColor = a.getColor(Attrs.DIVIDER_COLOR, 0);
            if (dividerColor != 0) {
                divider = new Divider(dividerColor);
            }

        } finally {
            a.recycle();
        }
    }

    private void setGridSize(final AttributeSet attrs) {

        TypedArray a = null;
        if (attrs != null) {
            a = getContext().obtainStyledAttributes(
                    attrs, Attrs.GRID_ATTRS, 0, 0);
        }

        if (a == null) {
            return;
        }

        try {
            // Defaults give a 2-by-5 grid; an attribute value below 1 makes setGridDimensions
            // throw during construction.
            int rows = a.getInt(Attrs.GRID_ROWS, 2);
            int columns = a.getInt(Attrs.GRID_COLUMNS, 5);

            setGridDimensions(rows, columns);
        } finally {
            a.recycle();
        }
    }

    /**
     * Hook used by setButtonData for every new list, so subclasses can supply their own
     * ButtonAdapter type.
     */
    protected ButtonAdapter createAdapter(List<ButtonData> b) {
        return new ButtonAdapter(b, true);
    }

    /**
     * Reuses the adapter already stored on the button and creates a nested adapter only when there
     * are sub-buttons; a button with an empty or null sub-list gets null stored and gets no drawer
     * view.
     */
    protected ButtonAdapter getOrCreateAdapter(final ButtonData data, final List<ButtonData> newButtonData) {

        ButtonAdapter adapter = data.getAdapter();
        if (adapter == null && data.getSubButtons() != null && !data.getSubButtons().isEmpty()) {
            adapter = new ButtonAdapter(newButtonData);
            adapter.setNested(true);
        }
        data.setAdapter(adapter);

        return adapter;
    }

    /**
     * Fills only the settings an adapter lacks, except the bar background, which is always
     * overwritten; it must run before addButtonView, which relies on the nested adapters created
     * here.
     */
    private void applyDefaults(final ButtonAdapter adapter) {

        if (divider != null && adapter.getDivider() == null) {
            adapter.setDivider(divider);
        }

        if (itemColors != null && adapter.getItemColors() == null) {
            adapter.setItemColors(itemColors);
        }

        adapter.setBarBackgroundColor(barBackgroundColor);

        for (int i = 0; i < adapter.getButtonCount(); i++) {
            ButtonData data = adapter.getButtonData(i);

            ButtonAdapter buttonAdapter = getOrCreateAdapter(data, data.getSubButtons());
            if (buttonAdapter == null) {
                continue;
            }

            // has the installer registered a click listener for the nested items?
            if (itemClickListener == null) {
                // if not - have the outer adapter listener bubble down.
                if (adapter.getSelectionListener() != null && buttonAdapter.getSelectionListener() == null) {
                    buttonAdapter.setSelectionListener(adapter.getSelectionListener());
                }
            }

            if (buttonAdapter.getDivider() == null && divider != null) {
                buttonAdapter.setDivider(divider);
            }

            if (buttonAdapter.getItemColors() == null && itemColors != null) {
                buttonAdapter.setItemColors(itemColors);
            }
        }
    }

    /**
     * False when the bar is not a RecyclerView running a ButtonAdapter; otherwise the adapter's
     * selection controller decides.
     */
    public boolean isExpanded() {
        ButtonAdapter adapter = getBarDefaultAdapter();
        if (adapter == null) {
            return false;
        }

        return adapter.getSelectionController().isExpanded();
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        // Only this view's own state goes through the framework; the children's state travels
        // inside DrawerSavedState.hierarchyState instead.
        dispatchThawSelfOnly(container);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    /**
     * Inflate the menu into the drawer.
     *
     * @param menuId
     */
    public void inflateMenu(int menuId) {
        // The popup is never shown; it only serves as a way to get a Menu inflated from a
        // resource.
        PopupMenu menu = new PopupMenu(getContext(), null);
        menu.inflate(menuId);

        setMenu(menu.getMenu());
    }

    /**
     * Set the primary actions for the drawer based off of a menu. overrides
     * any existing button data.
     *
     * @param menu
     */
    public void setMenu(Menu menu) {
        // Invisible items are skipped at both levels, and sub-menu items become plain buttons, so
        // only one level of nesting is kept.
        List<ButtonData> buttons = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem m = menu.getItem(i);

            if (!m.isVisible()) {
                continue;
            }

            ButtonData data;
            if (m.hasSubMenu()) {
                data = createButtonDataWithSubMenu(m, createSubMenuButtons(m.getSubMenu()));
            } else {
                data = createButtonData(m);
            }
            buttons.add(data);
        }

        setButtonData(buttons);
    }

    public int getBarBackgroundColor() {
        return barBackgroundColor;
    }

    public View getBar() {
        return barView;
    }

    public ButtonAdapter getBarDefaultAdapter() {

        RecyclerView v = getBarRecyclerView();
        // Null whenever the bar is not a RecyclerView or its adapter is not a ButtonAdapter, which
        // callers such as isExpanded treat as "no default bar".
        if (v == null) { // could be a listview - or something custom by the installer.
            return null;
        }

        RecyclerView.Adapter adapter = v.getAdapter();
        if (!(adapter instanceof ButtonAdapter)) { // a custom adapter set by the installer
            return null;
        }

        return (ButtonAdapter) adapter;
    }

    public RecyclerView getBarRecyclerView() {
        if (!(barView instanceof RecyclerView)) {
            return null;
        }

        return (RecyclerView) barView;
    }

    public int getDrawerBackgroundColor() {
        return drawerBackgroundColor;
    }

    private int gridRows = 0;
    private int gridColumns = 0;
    /**
     * Stores the values and pushes the column count to any grid managers present now; adapters
     * installed later get it when setBarAdapter calls updateGridLayouts.
     */
    public void setGridDimensions(int rows, int columns) {
        if (rows < 1 || columns < 1) {
            throw new IllegalArgumentException("ActionBar rows and columns must be greater than 0");
        }

        gridRows = rows;
        gridColumns = columns;
        updateGridLayouts();
    }


    protected ButtonData createButtonData(MenuItem m) {
        return createButtonDataWithSubMenu(m, null);
    }

    /**
     * The default type is BAR for checkable items and DEFAULT otherwise; the numeric shortcut can
     * override it. For example, shortcut '3' gives code 3, and any ButtonType whose code is 3
     * replaces the default. If several types share a code, the last one in values() wins. A
     * non-digit shortcut gives -1 from Character.digit.
     */
    protected ButtonData createButtonDataWithSubMenu(MenuItem m, List<ButtonData> subMenu) {

        Drawable icon = m.getIcon();
        int id = m.getItemId();
        String label = m.getTitle().toString();
        boolean checkable = m.isCheckable();
        boolean checked = m.isChecked();
        int code = Character.digit(m.getNumericShortcut(), 10);
        ButtonAdapter.ButtonType type = checkable ? ButtonAdapter.ButtonType.BAR : ButtonAdapter.ButtonType.DEFAULT;

        if (code != type.getCode()) {
            for (ButtonAdapter.ButtonType t : ButtonAdapter.ButtonType.values()) {
                if (t.getCode() == code) {
                    type = t;
                }
            }
        }

        return new ButtonData(id, icon, label, subMenu, type, checked);
    }

    /**
     * Sub-items are converted with createButtonData, so they never carry sub-buttons of their own.
     */
    protected List<ButtonData> createSubMenuButtons(SubMenu subMenu) {
        List<ButtonData> buttons = new ArrayList<>();

        // add the visible sub-menu items
        for (int i = 0; i < subMenu.size(); i++) {
            MenuItem m = subMenu.getItem(i);

            if (!m.isVisible()) {
                continue;
            }

            ButtonData data = createButtonData(m);
            buttons.add(data);
        }

        return buttons;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Resizing only matters while the drawer is open.
        if (!isExpanded() || drawerScrollView == null) {
            return;
        }

        // The first button whose nested bar view is on screen is the open one; its new height is
        // only known after the next layout pass, so the listener waits for it.
        for (int i = 0; i < buttonData.size(); i++) {
            ButtonData data = buttonData.get(i);
            if (data == null || data.getAdapter() == null) {
                continue;
            }

            final View view = data.getAdapter().getBarView();
            if (view == null || !view.isShown()) {
                continue;
            }

            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    updateDrawerHeight(view.getHeight());
                    // Removing the listener right away makes the resize happen once per
                    // configuration change.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            // Only one nested bar can be the open one, so the search stops at the first match.
            break;
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        DrawerSavedState ss = (DrawerSavedState) state;

        // Children are restored by hand from hierarchyState because dispatchRestoreInstanceState
        // does not pass state to them.
        super.onRestoreInstanceState(ss.getSuperState());

        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            v.restoreHierarchyState(ss.hierarchyState);
        }

        animationHandler = ss.animationHandler;

        // Compare the ids - and if they match, take the previous icon
        // drawable from the registered data.
        if (buttonData != null && ss.buttons != null) {
            // Icon drawables set without a resource id are copied from the live buttons onto the
            // restored ones. The matching goes index by index, needs lists of equal size, and
            // stops at the first id mismatch. A mismatched sub-button id ends the whole walk
            // through the outer label.
            if (buttonData.size() == ss.buttons.size()) {
                outer:
                for (int i = 0; i < buttonData.size(); i++) {
                    ButtonData oldData = buttonData.get(i);
                    ButtonData newData = ss.buttons.get(i);

                    if (oldData.getId() != newData.getId()) {
                        break;
                    }

                    if (oldData.getIconResId() == 0 && oldData.getIconDrawable() != null && newData.getIconResId() == 0) {
                        newData.setIconDrawable(oldData.getIconDrawable());
                    }

                    // Also apply any sub-buttons we might have
                    if (oldData.getSubButtons() != null && newData.getSubButtons() != null
                            && oldData.getSubButtons().size() == newData.getSubButtons().size()) {
                        for (int j = 0; j < oldData.getSubButtons().size(); j++) {
                            ButtonData oldSub = oldData.getSubButtons().get(j);
                            ButtonData newSub = newData.getSubButtons().get(j);

                            if (oldSub.getId() != newSub.getId()) {
                                break outer;
                            }

                            if (oldSub.getIconResId() == 0 && oldSub.getIconDrawable() != null && newSub.getIconResId() == 0) {
                                newSub.setIconDrawable(oldSub.getIconDrawable());

                                // When the restored parent's ui state points at a button with this
                                // sub-button's id but no icon, it is pointed at the live
                                // sub-button instead so it shows the carried-over icon.
                                ButtonDataUIState uiState = newData.getUiState();
                                ButtonData fakeData = null;
                                if (uiState != null) {
                                    fakeData = uiState.getButtonData();
                                }

                                if (uiState == null || fakeData == null) {
                                    continue;
                                }

                                // Also make sure that ui state has a valid value - then apply old icon
                                if (fakeData.getId() == oldSub.getId() && fakeData.getIconResId() == 0 && fakeData.getIconDrawable() == null) {
                                    uiState.setButtonData(oldSub);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Adapters are cleared so that applyDefaults creates fresh nested adapters for the new
        // views instead of reusing ones tied to the old hierarchy; a null list makes setButtonData
        // keep the current bar.
        buttonData = ss.buttons;
        if (buttonData != null) {
            for (ButtonData data : buttonData) {
                data.setAdapter(null);
            }
        }

        setButtonData(buttonData);

        // Runs after setButtonData so the animation is restored onto the newly created bar and the
        // scroll view.
        if (animationHandler instanceof DefaultAnimationHandler) {
            if (barView instanceof RecyclerView) {
                ((DefaultAnimationHandler) animationHandler).restoreAnimation((RecyclerView) barView, drawerScrollView);
            }
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        DrawerLayout.DrawerSavedState ss = new DrawerLayout.DrawerSavedState(superState);

        // Lets the default handler record its animation state before it is put into the saved
        // state.
        if (animationHandler instanceof DefaultAnimationHandler) {
            ((DefaultAnimationHandler) animationHandler).saveAnimation();
        }

        ss.animationHandler = animationHandler;
        ss.hierarchyState = new SparseArray();
        // Collected by hand because dispatchSaveInstanceState saves only this view's own state.
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            v.saveHierarchyState(ss.hierarchyState);
        }

        ss.buttons = buttonData;

        return ss;
    }

    /**
     * The drawer is sized to the bar plus the open nested bar: for example, a 56 px bar and a 120
     * px nested bar give 176. Layout params are only reset when the height differs, which avoids
     * an extra layout request. isExpanded is true only when the bar is a RecyclerView, so barView
     * is set here.
     */
    protected void updateDrawerHeight(final int height) {
        if (drawerScrollView == null || !isExpanded()) {
            return;
        }

        int height1 = barView.getHeight() + height;
        if (drawerScrollView.getHeight() != height1) {
            FrameLayout.LayoutParams params = (LayoutParams) drawerScrollView.getLayoutParams();
            params.height = height1;
            drawerScrollView.setLayoutParams(params);
        }
    }

    /**
     * A provider set before the first RecyclerView bar replaces the default handler; once a
     * handler exists, setBar only attaches new bars to it.
     */
    public void setAnimationProvider(AnimationHandler provider) {
        animationHandler = provider;
    }

    @Override
    public void setBackgroundColor(int color) {
        // The FrameLayout's own background is not changed; the color goes only to the bar and
        // drawer parts.
        setBarBackgroundColor(color);
        setDrawerBackgroundColor(color);
    }

    public void setBar(View newBarView) {

        // Only one bar view lives in the container; the previous one is dropped before the new one
        // is added.
        barContainer.removeView(barView);
        barView = newBarView;

        // install the new view into the bar container
        barContainer.addView(barView);

        // The first RecyclerView bar creates the default handler from the duration and delay
        // resources; later RecyclerView bars are re-attached to the existing handler, and bars of
        // other types leave it untouched.
        if (animationHandler == null && barView instanceof RecyclerView) {
            animationHandler = new DefaultAnimationHandler((RecyclerView) barView,
                    drawerScrollView,
                    getContext().getResources().getInteger(Integers.ANIMATION_DURATION),
                    getContext().getResources().getInteger(Integers.ANIMATION_DELAY)
            );
        } else if (barView instanceof RecyclerView){
            animationHandler.attachRecyclerView((RecyclerView) barView);
        }
    }

    /**
     * For a ButtonAdapter the order matters: defaults first so nested adapters exist, then the bar
     * view is installed before attachBar, then the drawer children are rebuilt. Other adapters are
     * only set on a RecyclerView bar, and buttonData and the drawer stay as they were.
     */
    public void setBarAdapter(RecyclerView.Adapter newAdapter) {

        // if the installer is using a adapter extended from ButtonAdapter
        if (newAdapter instanceof ButtonAdapter) {
            ButtonAdapter adapter = ((ButtonAdapter) newAdapter);
            applyDefaults(adapter);

            final View newBarView = adapter.createBarView(this);
            setBar(newBarView);
            adapter.attachBar(newBarView);
            applyAnimation(adapter);

            // remove all existing views
            for (int i = drawerContainer.getChildCount() - 1; i >= 0; i--) {
                View v = drawerContainer.getChildAt(i);
                drawerContainer.removeView(v);
            }

            // add all of the new buttons
            for (int i = 0; i < adapter.getButtonCount(); i++) {
                ButtonData data = adapter.getButtonData(i);
                addButtonView(data, data.getAdapter());
            }

            this.buttonData = adapter.getButtonDataList();
        }
        // set your own
        if (barView instanceof RecyclerView) {
            ((RecyclerView) barView).setAdapter(newAdapter);
        }
        // Runs after the adapter is set so the click wrapper reaches the new adapter; grid columns
        // are then pushed to the new bar and drawer views.
        applyClickListener();
        updateGridLayouts();
    }

    private void updateGridLayouts(){

        // Passes gridColumns to the GridLayoutManager of the bar and of each RecyclerView drawer
        // child; other layout managers are left alone.
        if (barView instanceof RecyclerView) {
            if( ((RecyclerView)barView).getLayoutManager() instanceof  GridLayoutManager){
                ((GridLayoutManager)((RecyclerView)barView).getLayoutManager()).k3(gridColumns);
            }
        }

        for (int i=0;i<drawerContainer.getChildCount();i++) {
            View v = drawerContainer.getChildAt(i);
            if (v instanceof RecyclerView && ( ( (RecyclerView)v ).getLayoutManager() instanceof  GridLayoutManager) ) {
                ((GridLayoutManager)((RecyclerView)v).getLayoutManager()).k3(gridColumns);
            }
        }

    }

    public void setBarBackgroundColor(int color) {
        // The color is always stored, so a later applyDefaults uses it even when there is no
        // default bar to paint now.
        this.barBackgroundColor = color;

        ButtonAdapter buttonAdapter = getBarDefaultAdapter();
        RecyclerView view = getBarRecyclerView();
        if (buttonAdapter != null && view != null) {
            buttonAdapter.setBarBackgroundColor(barBackgroundColor);
            buttonAdapter.applyBackgroundColor(view, barBackgroundColor);
        }
    }

    public void setButtonData(List<ButtonData> data) {
        // Null is ignored and the current bar stays in place; an empty list still installs an
        // empty adapter.
        if (data == null) {
            return;
        }

        setBarAdapter(createAdapter(data));
    }

    public void setDrawerBackgroundColor(int color) {
        this.drawerBackgroundColor = color;

        // The scroll view is always painted; nested bars are painted only when their adapter
        // exists and its bar view is a RecyclerView.
        drawerScrollView.setBackgroundColor(color);
        if (buttonData == null) {
            return;
        }
        for (ButtonData data : buttonData) {

            ButtonAdapter buttonAdapter = data.getAdapter();
            if (buttonAdapter == null) {
                continue;
            }

            if (!(buttonAdapter.getBarView() instanceof RecyclerView)) {
                continue;
            }

            buttonAdapter.setDrawerBackgroundColor(color);
            buttonAdapter.applyBackgroundColor(((RecyclerView) buttonAdapter.getBarView()), color);
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {

        // Item clicks on the bar are forwarded to the plain listener with only the clicked view;
        // the adapter and position are dropped, and the listener is not registered on this view
        // itself.
        itemClickListener = new ButtonAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, ButtonAdapter adapter, int position) {
                listener.onClick(view);
            }
        };
        applyClickListener();
    }

    /**
     * Never replaces an existing selection listener, and reaches only the top-level adapter;
     * nested adapters are handled in applyDefaults.
     */
    private void applyClickListener() {
        if (itemClickListener != null) {
            if (barView instanceof RecyclerView && ((RecyclerView) barView).getAdapter() instanceof ButtonAdapter) {
                ButtonAdapter adapter = (ButtonAdapter) ((RecyclerView) barView).getAdapter();
                if (adapter.getSelectionListener() == null) {
                    adapter.setSelectionListener(itemClickListener);
                }
            }
        }
    }

    /**
     * Adapters that already have a selection controller, and bars installed while no handler
     * exists, keep their own animation.
     */
    private void applyAnimation(ButtonAdapter buttonAdapter) {
        if (buttonAdapter != null && buttonAdapter.getSelectionController() == null && animationHandler != null) {
            buttonAdapter.setAnimator(animationHandler.getAnimator());
        }
    }

    /**
     * Buttons without a nested adapter get no drawer view; the view is added before binding and
     * coloring, and a RecyclerView view is given the nested adapter to show its sub-buttons.
     */
    private void addButtonView(ButtonData data, ButtonAdapter buttonAdapter) {
        if (buttonAdapter != null && buttonAdapter.getSelectionController() == null && animationHandler != null) {

            View view = buttonAdapter.createView(data, drawerContainer);
            drawerContainer.addView(view);

            buttonAdapter.setDrawerBackgroundColor(drawerBackgroundColor);
            buttonAdapter.bindView(data, view);
            buttonAdapter.setAnimator(animationHandler.getItemAnimator());

            if (view instanceof RecyclerView) {
                ((RecyclerView) view).setAdapter(buttonAdapter);
            }
        }
    }

    /**
     * One-shot layout listener that lines up the selected state of a holder with the stored
     * selected flag, first in the top-level bar, then in the nested bars.
     */
    private class SelectionSyncListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private ButtonAdapter adapter;
        private boolean selected;
        private int position;
        private RecyclerView recyclerView;

        /**
         * Returns false only when no holder is found, so the caller falls back to the nested bars;
         * true means the state already matched or was just updated.
         */
        private boolean syncSelection() {
            RecyclerView.ViewHolder holder = recyclerView.a0(position);
            if (holder == null) {
                return false;
            }

            if (holder.itemView.isSelected() == selected) {
                return true;
            }

            int pos = holder.j();
            adapter.getSelectionController().updateSelection(holder.itemView, adapter.getButtonData(pos), null);
            return true;
        }

        /**
         * Walks buttons that have a nested RecyclerView bar, skipping any without holders, and
         * stops the whole walk at the first nested holder that already has the wanted state.
         */
        private void syncChildSelections() {
            for (ButtonData data : adapter.getButtonDataList()) {

                ButtonAdapter _adapter = data.getAdapter();
                if (_adapter == null) {
                    continue;
                }

                RecyclerView.ViewHolder holder = recyclerView.a0(data.getId());
                if (holder == null) {
                    continue;
                }

                View _barView = _adapter.getBarView();
                if (!(_barView instanceof RecyclerView)) {
                    continue;
                }

                RecyclerView.ViewHolder _holder = ((RecyclerView) _barView).a0(position);
                if (_holder == null) {
                    continue;
                }

                if (_holder.itemView.isSelected() == selected) {
                    break;
                }

                adapter.getSelectionController().updateSelection(holder.itemView, data, _holder.itemView);
            }
        }

        @Override
        public void onGlobalLayout() {
            // Removed before syncing so the sync runs for one layout pass only.
            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            if (syncSelection()) {
                return;
            }

            syncChildSelections();
        }
    }

    /**
     * Fields are written and read in the same order: handler, hierarchy array, then buttons;
     * changing one side alone would misread the parcel.
     */
    static class DrawerSavedState extends View.BaseSavedState {

        AnimationHandler animationHandler;
        SparseArray hierarchyState;
        List<ButtonData> buttons;

        public static final Parcelable.ClassLoaderCreator<DrawerLayout.DrawerSavedState> CREATOR
                = new Parcelable.ClassLoaderCreator<DrawerLayout.DrawerSavedState>() {
            public DrawerLayout.DrawerSavedState createFromParcel(Parcel in) {
                // Without a supplied loader, the creator's own class loader is used to read the
                // nested objects.
                return new DrawerLayout.DrawerSavedState(in, getClass().getClassLoader());
            }

            public DrawerLayout.DrawerSavedState createFromParcel(Parcel in, ClassLoader loader) {
                return new DrawerLayout.DrawerSavedState(in, loader);
            }

            public DrawerLayout.DrawerSavedState[] newArray(int size) {
                return new DrawerLayout.DrawerSavedState[size];
            }
        };

        DrawerSavedState(Parcelable superState) {
            super(superState);
        }

        private DrawerSavedState(Parcel in, ClassLoader loader) {
            super(in);
            animationHandler = in.readParcelable(loader);
            hierarchyState = in.readSparseArray(loader);
            // The list is always created, so restored state holds an empty list rather than null
            // after parceling.
            buttons = new ArrayList<>();
            in.readList(buttons, loader);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeParcelable(animationHandler, flags);
            out.writeSparseArray(hierarchyState);
            out.writeList(buttons);
        }
    }

}
