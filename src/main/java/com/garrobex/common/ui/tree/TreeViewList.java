package com.garrobex.common.ui.tree;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garrobex.common.ui.UiResources;

/**
 * The widget, which extends {@link android.widget.ListView}. The widget
 * requires a {@link TreeViewAdapter}. The widgets state, such as tree indent,
 * or custom expand/collapse indicator icons can be specified as custom layout
 * attribute set.
 * <p/>
 * For advanced usage scenarios the {@link #getConfig()} method returns the
 * configuration object, which specifies some advanced configuration options.
 * For example, {@link TreeViewConfig#setAttribute(int, int)} and {@link TreeViewConfig#markOverride(int)}
 * methods allow to change some attribute values.
 * </p>
 *
 * @see TreeViewConfig
 */
public class TreeViewList extends ListView {

    private ViewTreeObserver viewTreeObserver;
    private TreeViewAdapter<?> adapter;
    private int lastWidth;
    private int baseWidth;

    private TreeViewConfig config;

    private int scrollState;

    private boolean disposed;

    /**
     * Tracks scroll state so that widths are only recomputed while the list is idle.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView listView, int scrollState) {
            TreeViewList.this.scrollState = scrollState;
        }

        @Override
        public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            //stub implementation
        }
    };

    private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                adjustWidth();
            }
            // Returning true lets the frame draw even when the width was just changed.
            return true;
        }
    };

    public TreeViewList(final Context context) {
        this(context, null);
    }

    public TreeViewList(final Context context, final AttributeSet attrs) {
        this(context, attrs, UiResources.StyleResources.TreeViewListStyle);
    }

    public TreeViewList(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs);
        this.initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // Keys match the attribute ids of TreeViewConfig. Unset layout attributes fall back to its
        // defaults, with 60 pixels for indent width.
        TypedArray a = context.obtainStyledAttributes(attrs, UiResources.StyleableResources.TreeViewList);
        SparseArray<Integer> attributeMap = new SparseArray<Integer>();
        // keys: 2 indent width, 32 collapsed drawable, 64 expanded drawable, 512 selected background
        attributeMap.put(2, a.getDimensionPixelSize(UiResources.StyleableResources.TreeViewList_indent_width, 60));
        attributeMap.put(32, a.getResourceId(UiResources.StyleableResources.TreeViewList_src_collapsed, TreeViewConfig.collapsedResId));
        attributeMap.put(64, a.getResourceId(UiResources.StyleableResources.TreeViewList_src_expanded, TreeViewConfig.expandedResId));
        attributeMap.put(512, a.getResourceId(UiResources.StyleableResources.TreeViewList_item_selected_background, TreeViewConfig.selectedBackgroundResId));
        this.config = new TreeViewConfig(context, this, attributeMap, a.getBoolean(UiResources.StyleableResources.TreeViewList_collapsible, true));
        a.recycle();
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        // A null adapter also fails this check and throws.
        if (!(adapter instanceof TreeViewAdapter)) {
            throw new TreeViewException("The adapter is not of TreeViewAdapter type");
        }
        this.adapter = (TreeViewAdapter<?>) adapter;
        if (this.adapter != null) {
            // The adapter keeps its own copy, so later reads go through the adapter. The field is
            // kept, so a further setAdapter call passes the same configuration.
            this.adapter.setConfig(config);
        }
        super.setAdapter(this.adapter);
    }

    @Override
    public void clearChoices() {
        super.clearChoices();
        if (adapter != null) {
            // Passes false, so the adapter does not notify observers for this.
            adapter.clearAllChecked(false);
        }
    }

    @Override
    public void setItemChecked(final int position, final boolean value) {
        super.setItemChecked(position, value);
        if (adapter != null) {
            // Mirrors the list's check state into the checked flag of the node at this position.
            adapter.setNodeChecked(position, value);
        }
    }

    public TreeViewConfig getConfig() {
        return adapter != null ? adapter.getConfig() : null;
    }

    public void setConfig(TreeViewConfig config) {
        if (this.adapter != null) {
            this.config = config;
            this.adapter.setConfig(config);
            invalidateViews();
        }
    }

    public void setCollapsible(boolean collapsible) {
        if (this.adapter != null) {
            this.adapter.getConfig().setCollapsible(collapsible);
            invalidateViews();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (disposed && adapter != null) {
            adapter.setConfig(config);
        }
        disposed = false;
        addDrawListener();
        setOnScrollListener(scrollListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Disposing drops the adapter's configuration, so its getters throw IllegalStateException
        // until it is set again on attach.
        removeDrawListener();
        if (adapter != null) {
            disposed = true;
            config = new TreeViewConfig(adapter.getConfig());
            adapter.dispose();
        }
    }

    private void removeDrawListener() {
        if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
            viewTreeObserver.removeOnPreDrawListener(preDrawListener);
        }
    }

    private void addDrawListener() {
        // The observer is kept so that removal uses the same one; a dead observer can't take
        // listeners.
        viewTreeObserver = getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnPreDrawListener(preDrawListener);
        }
    }

    /**
     * Grows the list to fit its widest row. Rows are measured with unspecified specs to get their
     * natural width. baseWidth is taken once, from the first pass that has rows, and the width
     * never drops below it. Example: base 300, widest row 350, indicator 24 gives a content width
     * of 374 plus padding.
     */
    private boolean adjustWidth() {
        boolean updated = false;
        if (getChildCount() != 0) {
            if (baseWidth == 0) {
                baseWidth = getMeasuredWidth();
                lastWidth = baseWidth;
            }
            int widestChild = baseWidth;

            for (int i = 0; i < getChildCount(); i++) {
                View wrapper = getChildAt(i);
                wrapper.measure(0, 0);
                if (widestChild < wrapper.getMeasuredWidth()) {
                    widestChild = wrapper.getMeasuredWidth();
                }
            }
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            if (layoutParams != null && lastWidth != widestChild) {
                // updating layout.
                int indicatorWidth = getIndicatorViewWidthIfNeeded();
                // update info
                lastWidth = widestChild;
                // the indicator width is only added when a row is wider than the base width
                if (widestChild > baseWidth) {
                    widestChild += indicatorWidth;
                }
                layoutParams.width = getPaddingLeft() + getPaddingRight() + widestChild;
                TreeViewList.this.setLayoutParams(layoutParams);

                updated = true;
            }
        }
        return updated;
    }

    /**
     * Only indicator mode 4 places the indicator inside a row, so only then is its width added.
     * The first row's indicator serves as the sample, plus the configured margin. A missing or
     * gone indicator adds 0.
     */
    private int getIndicatorViewWidthIfNeeded() {
        TreeViewConfig config = getConfig();
        View indicator;
        int indicatorWidth = 0;

        // indicator mode 4: the indicator is a view inside the row
        if (config.getIndicatorMode() == 4) {
            View firstChild = getChildAt(0);
            indicator = firstChild != null ? firstChild.findViewById(config.getIndicatorViewId()) : null;
            if (indicator != null && indicator.getVisibility() != View.GONE) {
                indicator.measure(0, 0);
                indicatorWidth = indicator.getMeasuredWidth() + config.getIndicatorMargin();
            }
        }
        return indicatorWidth;
    }
}
