package com.garrobex.common.ui.tree;

import android.content.Context;
import android.util.SparseArray;

import com.garrobex.common.ui.UiResources;

/**
 * The configuration class, which controls the {@link TreeViewList} state. The object is created either
 * from the layout attributes of the {@link TreeViewList} or programmatically.
 * <p/>
 * The default configuration could be programmatically adjusted using {@link #setAttribute(int, int)} method.
 *
 * @see TreeViewList
 */
public final class TreeViewConfig {

    /**
     * Default view id of the indicator.
     */
    public static final int indicatorResId = UiResources.IdResources.treeview_list_item_indicator;
    public static final int indicatorMarginResId = UiResources.DimenResources.commonui_tree_indicator_margin;
    public static final int collapsedResId = UiResources.DrawableResources.commonui_collapsed;
    public static final int expandedResId = UiResources.DrawableResources.commonui_expanded;
    public static final int wrapperResId = UiResources.LayoutResources.commonui_tree_list_item_wrapper;
    public static final int selectedBackgroundResId = UiResources.ColorResources.commonui_selected_state;

    /**
     * Offset added to an attribute key to hold its overridden value.
     */
    private static final int ATTR_OVERRIDE = 0x0800;

    /**
     * Keys are single-bit attribute ids from 2 to 1024. An override is stored at the id plus
     * 0x800, e.g. indent width 2 at 2050. The largest id stays below 0x800, so the two ranges
     * never collide.
     */
    private SparseArray<Integer> attributes = new SparseArray<>();
    private boolean collapsible;
    private boolean dropped;
    private TreeViewList treeView;

    /**
     * Starts from the defaults and applies the given values. Keys above 0x800 are treated as
     * overrides, marked and then filled. Keys not among the defaults are ignored. A null context
     * gives an indicator margin of 0.
     */
    public TreeViewConfig(Context context, TreeViewList treeView, SparseArray<Integer> attributes, boolean collapsible) {
        this.treeView = treeView;
        this.attributes = this.createDefaults(context);
        if (attributes != null) {
            // reassign preferences
            for (int i = 0; i < attributes.size(); i++) {
                int attrId = attributes.keyAt(i);
                int value = attributes.get(attrId);
                if (attrId > ATTR_OVERRIDE) {
                    attrId -= ATTR_OVERRIDE;
                    this.markOverride(attrId);
                }
                this.setAttribute(attrId, value);
            }
        }
        this.collapsible = collapsible;
    }

    public TreeViewConfig(TreeViewConfig original) {
        this(original != null ? original.treeView : null, original);
    }

    public TreeViewConfig(TreeViewList treeView, TreeViewConfig original) {
        // A null original gives defaults with collapsible true.
        this(treeView != null ? treeView.getContext() : null, treeView,
                original != null ? original.attributes : null, original == null || original.collapsible);
    }

    private SparseArray<Integer> createDefaults(Context context) {
        SparseArray<Integer> attributes = new SparseArray<>();

        attributes.put(2, 60); // indent width
        attributes.put(4, indicatorResId); // indicator view id
        attributes.put(8, 1); // indicator mode
        attributes.put(16, context != null ? context.getResources().getDimensionPixelSize(indicatorMarginResId) : 0); // indicator margin
        attributes.put(32, collapsedResId); // collapsed drawable
        attributes.put(64, expandedResId); // expanded drawable
        attributes.put(128, wrapperResId); // list item wrapper layout
        attributes.put(256, -255);
        attributes.put(512, selectedBackgroundResId); // selected background
        attributes.put(1024, 0);

        return attributes;
    }

    /**
     * Releases the object if required. After drop was called the configuration is no more accessible.
     */
    public void drop() {
        // Override entries are removed, and every later access throws IllegalStateException.
        this.dropped = true;
        this.treeView = null;
        for (int i = 0; i < this.attributes.size(); i++) {
            int attrId = this.attributes.keyAt(i);
            if (attrId > ATTR_OVERRIDE) {
                this.attributes.delete(attrId);
                // Stepping back keeps the entry that moved into this index from being skipped.
                i--;
            }
        }
    }

    /**
     * Method used to adjust the attribute value, which normally overrides some default configuration.
     *
     * @param attribute an id of the attribute
     * @param value     new integer value, which correspond to the value id This parameter can be either resource id or some
     *                  predefined value
     */
    public void setAttribute(int attribute, int value) {
        this.putAttribute(attribute, value);
    }

    /**
     * This methods marks some attribute overridden so it will use a different value compared with attribute default.
     *
     * @param attribute an identifier that marks attribute, which value should be overriden.
     */
    public void markOverride(int attribute) {
        // The slot holds null until setAttribute fills it; reading the attribute before then fails
        // when null is unboxed.
        this.checkNotDropped();
        this.attributes.put(attribute + ATTR_OVERRIDE, null);
    }

    public int getIndicatorViewId() {
        return this.getAttribute(4);
    }

    public int getIndicatorMargin() {
        return this.getAttribute(16);
    }

    public int getIndicatorMode() {
        return this.getAttribute(8);
    }

    public void setCollapsible(boolean collapsible) {
        checkNotDropped();
        this.collapsible = collapsible;
    }

    /**
     * Prefers the override slot when present. Unboxing throws NullPointerException for an unknown
     * id or an unfilled override.
     */
    private int getAttribute(int attribute) {
        this.checkNotDropped();
        boolean override = this.attributes.indexOfKey(attribute + ATTR_OVERRIDE) >= 0;
        return this.attributes.get(override ? attribute + ATTR_OVERRIDE : attribute);
    }

    /**
     * Writes to the override slot if one is marked, else to the plain key. Ids not already present
     * are ignored without notice.
     */
    private void putAttribute(int attribute, int value) {
        this.checkNotDropped();
        boolean override = this.attributes.indexOfKey(attribute + ATTR_OVERRIDE) >= 0;
        boolean exists = override || this.attributes.indexOfKey(attribute) >= 0;
        if (exists) {
            this.attributes.put(override ? attribute + ATTR_OVERRIDE : attribute, value);
        }
    }

    private void checkNotDropped() {
        if (dropped) {
            throw new IllegalStateException("Invalid configuration. Could not be used!");
        }
    }
}
