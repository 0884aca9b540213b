/*
 * Shows a horizontal row of tag views built by an Adapter. It rebuilds all children whenever the
 * adapter reports a change, and clears them when the adapter is invalidated or removed. setAdapter
 * moves the data set observer from the old adapter to the new one, so only the current adapter
 * drives the strip. The child count is capped in two stages. addTagView refuses views once the
 * count exceeds maxTagCount, and after each measure pass removeOverflowViews drops the first child
 * that did not fit or sits at index maxTagCount or beyond, together with every child after it.
 */
package com.garrobex.widget.tags;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

public class RelatedTagsStrip extends LinearLayout {
    /**
     * Registered only on the current adapter; a change rebuilds the children and an invalidation
     * clears them.
     */
    DataSetObserver dataSetObserver;
    private int maxTagCount;
    private Adapter adapter;

    public RelatedTagsStrip(Context context) {
        this(context, null);
    }

    public RelatedTagsStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RelatedTagsStrip(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public RelatedTagsStrip(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        this.dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                RelatedTagsStrip.this.populateFromAdapter();
            }

            @Override
            public void onInvalidated() {
                RelatedTagsStrip.this.clearTags();
            }
        };
        Resources resources = context.getResources();
        // Default cap from an integer resource; the max_related_tag_count attribute of BaseTags
        // may replace it.
        this.maxTagCount = resources.getInteger(TagResources.IntegerResources.tags_related_tags_strip_default_max_count);
        // Not yet attached during construction, so getRootView returns this strip itself and the
        // default background is set on it.
        this.getRootView().setBackgroundResource(TagResources.DrawableResources.tags_related_tags_strip_background);
        // 0 is LinearLayout.HORIZONTAL.
        this.setOrientation(0);
        this.setPaddingRelative((int)resources.getDimension(TagResources.DimenResources.tags_related_tags_strip_start_padding), 0, 0, 0);
    }

    public void setAdapter(Adapter adapter) {
        if(this.adapter != null) {
            // Unregistering first keeps a replaced adapter from still rebuilding this strip.
            this.adapter.unregisterDataSetObserver(this.dataSetObserver);
        }

        this.adapter = adapter;
        if(this.adapter != null) {
            this.adapter.registerDataSetObserver(this.dataSetObserver);
            this.populateFromAdapter();
        } else {
            this.clearTags();
        }

    }

    public Adapter getAdapter() {
        return this.adapter;
    }

    private void populateFromAdapter() {
        this.clearTags();
        if(this.adapter != null) {
            // Views that addTagView refuses past the cap are simply dropped.
            for(int i = 0; i < this.adapter.getCount(); ++i) {
                View tagView = this.adapter.getView(i, (View)null, this);
                this.addTagView(tagView);
            }

        }
    }

    public void setMaxTagCount(int maxTagCount) {
        this.maxTagCount = maxTagCount;
    }

    public int getMaxTagCount() {
        return this.maxTagCount;
    }

    boolean addTagView(View tagView) {
        boolean result = false;
        // For example, with maxTagCount 3, views are accepted while 0 to 3 children exist, so up
        // to four are added. removeOverflowViews trims to three after measuring.
        if(this.getChildCount() <= this.maxTagCount) {
            this.addView(tagView);
            result = true;
        }

        return result;
    }

    public int getTagCount() {
        return this.getChildCount();
    }

    public void clearTags() {
        this.removeAllViews();
    }

    /**
     * Removes every child from the first one that was measured too small
     * or lies beyond the maximum tag count.
     */
    public boolean removeOverflowViews() {
        boolean viewsRemoved = false;
        int viewCount = this.getChildCount();

        int i;
        for(i = 0; i < viewCount; ++i) {
            View childView = this.getChildAt(i);
            // A child is kept only if it fit and its index is below maxTagCount.
            if((childView.getMeasuredState() & View.MEASURED_STATE_TOO_SMALL) != View.MEASURED_STATE_TOO_SMALL && i < this.maxTagCount) {
                continue;
            }

            // With maxTagCount 3 and five fitting children, i reaches 3 and this loop runs twice,
            // leaving three children.
            for(int j = i; j < viewCount; ++j) {
                // Uses index i every time, because each removal shifts the following children
                // down.
                this.removeView(this.getChildAt(i));
            }

            viewsRemoved = true;
            break;
        }

        return viewsRemoved;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after measuring because MEASURED_STATE_TOO_SMALL is set only by the measure pass.
        this.removeOverflowViews();
    }

    public void setStripBackground(boolean darkTheme) {
        if (darkTheme) {
            setBackgroundResource(TagResources.DrawableResources.tags_related_tags_strip_dark_background);
        } else {
            setBackgroundResource(TagResources.DrawableResources.tags_related_tags_strip_background);
        }
    }

}
