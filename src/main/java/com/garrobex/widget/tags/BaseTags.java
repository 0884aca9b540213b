/*
 * Builds a vertical compound widget from an inflated layout holding a title, a tag text view, a
 * clear button and a strip of related tags. Typed values of T are read from the text view's tags
 * by casting each tag's data to the value class. Text typed as a new tag becomes data through the
 * subclass's createTag. Tag list events from the text view go through tagListListener into
 * notifyTagAdded, notifyTagChanged or notifyTagRemoved. Each of these informs the client listener
 * first, then either the coupled callback or the related-tags adapter. The strip is shown only
 * while the text view is focused, editable and below its tag limit, and this is rechecked on every
 * focus change in the window. The text view's instance state is nested inside this view's own
 * saved state.
 */
package com.garrobex.widget.tags;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * T is the type each tag's data is cast to. Implementing ClearButtonListener lets the tag text
 * view show and hide the clear button through onShowClearButton and onHideClearButton.
 */
public abstract class BaseTags<T> extends LinearLayout implements
        TagTextView.ClearButtonListener {
    /**
     * Client listener for typed values; it may be null, and the notify methods then skip it.
     */
    private ItemListener<T> tagListChangedListener;
    /**
     * Installed on the text view, it turns raw BaseTag events into typed values and rechecks the
     * related-tags strip.
     */
    private ItemListener<BaseTag> tagListListener;
    /**
     * When set, tag changes call its onRefresh instead of refreshing the related-tags adapter, and
     * getCoupledTags reads its items.
     */
    private TagCallbacks.Callback coupledTagsListener;
    private OnClickListener clearClickListener;
    private OnClickListener clickListener;
    private TextView titleView;
    private ImageButton clearTagsButton;
    private TagTextView tagTextView;
    private RelatedTagsStrip relatedTagsStrip;
    private final ViewGroup tagTextViewContainer;
    /**
     * Becomes true once an explicit description is set, after which setTitle no longer overwrites
     * the text view's content description.
     */
    private boolean emptyContentDescriptionSet;
    /**
     * Value class used by castTagData; data of any other type yields null.
     */
    private Class<T> tagClass;
    /**
     * Kept so that soft focus can be switched on the adapter later; it is null when no completions
     * adapter is set.
     */
    private SoftFocusAdapter completionsAdapter = null;
    /**
     * Stored and returned as is; nothing in this class reads the bits.
     */
    private int autoGenerateTags = 0;
    /**
     * Applied to each completions adapter as it is set, and defaults to true.
     */
    private boolean softFocus = true;
    private boolean darkTheme = false;

    /**
     * Chains to the full constructor with the default layout and keepBackground false, so the text
     * view's background is removed unless an XML attribute says otherwise.
     */
    protected BaseTags(Context context,
                       AttributeSet attrs,
                       Class<? extends BaseTag> tagClass,
                       Class<T> tagValueClass) {
        this(context, attrs, tagClass, tagValueClass, false);
    }

    protected BaseTags(Context context,
                       AttributeSet attrs,
                       Class<? extends BaseTag> tagClass,
                       Class<T> tagValueClass,
                       boolean keepBackground) {
        this(context, attrs, TagResources.LayoutResources.tags_base_tag_view, tagClass, tagValueClass, keepBackground);
    }

    /**
     * Uses a caller-supplied layout, which must contain every id looked up in the full
     * constructor.
     */
    protected BaseTags(Context context,
                       AttributeSet attrs,
                       int layoutId,
                       Class<? extends BaseTag> tagClass,
                       Class<T> tagValueClass) {
        this(context, attrs, layoutId, tagClass, tagValueClass, false);
    }


    protected BaseTags(Context context,
                       AttributeSet attrs,
                       int layoutId,
                       Class<? extends BaseTag> tagClass,
                       Class<T> tagValueClass,
                       boolean keepBackground) {
        super(context, attrs);
        this.emptyContentDescriptionSet = false;
        // Emptying the text clears the text view's content, which is the same thing clear() does.
        this.clearClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tagTextView.setText("");
            }
        };
        // Each handler rechecks the strip with false, so the related-tags adapter is not refreshed
        // here; the notify method each handler calls does that refresh itself.
        this.tagListListener = new ItemListener<BaseTag>() {
            @Override
            public void onItemAdded(BaseTag item) {
                handleAdded(item);
            }

            @Override
            public void onItemUpdated(BaseTag item) {
                handleRemoved(item);
            }

            @Override
            public void onItemRemoved(BaseTag item) {
                handleChanged(item);
            }

            public void handleAdded(BaseTag tag) {
                // castTagData returns null for data of another type, and the notify methods ignore
                // null, so such tags raise no event.
                T dataValue = castTagData(tag.getData());
                notifyTagAdded(dataValue);
            }

            public void handleChanged(BaseTag tag) {
                updateRelatedTagsVisibility(false);
                T dataValue = castTagData(tag.getData());
                notifyTagChanged(dataValue);
            }

            public void handleRemoved(BaseTag tag) {
                updateRelatedTagsVisibility(false);
                T dataValue = castTagData(tag.getData());
                notifyTagRemoved(dataValue);
            }
        };
        this.setFocusable(false);
        // 1 is LinearLayout.VERTICAL.
        this.setOrientation(1);

        LayoutInflater infl = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching the inflated layout to this view lets the findViewById calls below search it.
        // A missing id leaves a null field, and the next call made on that field throws.
        infl.inflate(layoutId, this, true);

        this.titleView = (TextView)this.findViewById(TagResources.IdResources.titleTextView);
        this.tagTextView = (TagTextView)this.findViewById(TagResources.IdResources.btvTagTextView);
        this.relatedTagsStrip = (RelatedTagsStrip)this.findViewById(TagResources.IdResources.btvRelatedTagsStrip);
        this.tagTextViewContainer = (ViewGroup)this.findViewById(TagResources.IdResources.tagTextViewContainer);
        // Replaces the layout's id with one from View.generateViewId, so it does not collide with
        // other generated ids.
        this.tagTextView.setId(View.generateViewId());
        this.clearTagsButton = (ImageButton)this.findViewById(TagResources.IdResources.btvClearTagsButton);
        this.clearTagsButton.setOnClickListener(this.clearClickListener);
        // The tag class is used by the text view to build tags, while the value class is kept here
        // for castTagData.
        this.tagTextView.setTagClass(tagClass);
        this.tagClass = tagValueClass;
        this.tagTextView.setOnTagListChanged(this.tagListListener);
        // Raw text entered in the text view becomes tag data through the subclass's createTag.
        this.tagTextView.setOnCreateTagDataItemRequest(new TagTextView.TagDataProvider() {
            @Override
            public Object createTagData(CharSequence rawTagText) {
                return BaseTags.this.createTag(rawTagText);
            }
        });
        this.tagTextView.setShowClearButtonListener(this);
        // Any focus change in the window rechecks the strip, because its visibility depends on the
        // text view being focused.
        this.getViewTreeObserver().addOnGlobalFocusChangeListener(
                new ViewTreeObserver.OnGlobalFocusChangeListener() {
                    @Override
                    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                        refreshRelatedTags();
                    }
                }
        );
        // Runs last because the attribute setters act on the child views found above.
        this.applyAttributes(attrs, keepBackground);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The wrapper reports this container as the clicked view even when the click lands on the
        // text view. Passing null clears both listeners.
        if (l != null) {
            clickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    l.onClick(BaseTags.this);
                }
            };
        } else {
            clickListener = null;
        }
        super.setOnClickListener(clickListener);
        this.tagTextView.setOnClickListener(clickListener);
    }

    private void applyAttributes(AttributeSet attrSet, boolean keepBackground) {
        if(attrSet != null) {
            // Only attributes present in the XML are visited, so absent ones keep the defaults the
            // child views already have.
            TypedArray a = this.getContext().obtainStyledAttributes(attrSet, TagResources.Styleable.BaseTags);

            try {
                int count = a.getIndexCount();

                for(int i = 0; i < count; ++i) {
                    int attrIndex = a.getIndex(i);
                    if(attrIndex == TagResources.Styleable.BaseTags_auto_generate_tag_flags) {
                        this.setAutoGenerateTagFlags(a.getInt(attrIndex, 0));
                    } else if(attrIndex == TagResources.Styleable.BaseTags_max_tags_when_collapsed) {
                        // Integer.MIN_VALUE marks a value that could not be read, and only larger
                        // values are applied.
                        int maxTagsWhenCollapsed = a.getInt(attrIndex, Integer.MIN_VALUE);
                        if(maxTagsWhenCollapsed > Integer.MIN_VALUE) {
                            this.setMaxTagsWhenCollapsed(maxTagsWhenCollapsed);
                        }
                    } else if(attrIndex == TagResources.Styleable.BaseTags_read_only) {
                        this.setReadOnly(a.getBoolean(attrIndex, false));
                    } else if(attrIndex == TagResources.Styleable.BaseTags_tags_title) {
                        this.setTitle(a.getString(attrIndex));
                    } else if(attrIndex == TagResources.Styleable.BaseTags_use_soft_focus) {
                        this.setUseSoftFocus(a.getBoolean(attrIndex, true));
                    } else if(attrIndex == TagResources.Styleable.BaseTags_drag_group) {
                        this.setDragGroup(a.getString(attrIndex));
                    } else if(attrIndex == TagResources.Styleable.BaseTags_max_related_tag_count) {
                        this.relatedTagsStrip.setMaxTagCount(
                                a.getInteger(attrIndex, this.relatedTagsStrip.getMaxTagCount())
                        );
                    } else if(attrIndex == TagResources.Styleable.BaseTags_empty_content_description) {
                        this.setContentDescriptionForEmptyTags(a.getString(attrIndex));
                    } else if(attrIndex == TagResources.Styleable.BaseTags_textView_paddingLeft) {
                        this.setTextViewPaddingLeft(a.getDimensionPixelOffset(attrIndex, 0));
                    } else if(attrIndex == TagResources.Styleable.BaseTags_textView_paddingRight) {
                        this.setTextViewPaddingRight(a.getDimensionPixelOffset(attrIndex, 0));
                    } else if(attrIndex == TagResources.Styleable.BaseTags_textView_paddingStart) {
                        this.setTextViewPaddingStart(a.getDimensionPixelOffset(attrIndex, 0));
                    } else if(attrIndex == TagResources.Styleable.BaseTags_textView_paddingEnd) {
                        this.setTextViewPaddingEnd(a.getDimensionPixelOffset(attrIndex, 0));
                    } else if(attrIndex == TagResources.Styleable.BaseTags_textView_keepBackground) {
                        // An XML value overrides the constructor argument, and it takes effect
                        // after the loop.
                        keepBackground = a.getBoolean(attrIndex, false);
                    } else if (attrIndex == TagResources.Styleable.BaseTags_tag_limit) {
                        // -1 is the fallback when no integer is given; it is passed to the text
                        // view unchanged.
                        this.setTagLimit(a.getInteger(attrIndex, -1));
                    } else if (attrIndex == TagResources.Styleable.BaseTags_dark_theme) {
                        // Kept for isDarkTheme and also pushed to the strip background and to the
                        // text view.
                        darkTheme = a.getBoolean(attrIndex, false);
                        relatedTagsStrip.setStripBackground(darkTheme);
                        tagTextView.setDarkTheme(darkTheme);
                        clearTagsButton.setImageResource(TagResources.DrawableResources.tags_ic_clear_grey600_24dp);
                    }
                }
            } finally {
                // Recycling in finally returns the TypedArray even if a setter throws.
                a.recycle();
            }
        }
        // Without keepBackground, the text view's own background is removed.
        if  (!keepBackground) {
            tagTextView.setBackground(null);
        }
    }

    public Adapter getRelatedTagsAdapter() {
        return this.relatedTagsStrip.getAdapter();
    }

    public void setRelatedTagsAdapter(Adapter adapter) {
        this.relatedTagsStrip.setAdapter(adapter);
    }

    public ListAdapter getCompletionsAdapter() {
        return this.tagTextView.getAdapter();
    }

    /**
     * This method's type parameter shadows the class's T; the adapter must be both a ListAdapter
     * and Filterable. A SoftFocusAdapter is used as given and anything else is wrapped in one.
     * Either way, its enabled flag mirrors softFocus.
     */
    public <T extends ListAdapter & Filterable> void setCompletionsAdapter(T adapter) {
        if(adapter == null) {
            this.completionsAdapter = null;
            this.tagTextView.setAdapter(null);
        } else {
            if(adapter instanceof SoftFocusAdapter) {
                this.completionsAdapter = (SoftFocusAdapter)adapter;
            } else {
                this.completionsAdapter = new SoftFocusAdapter(adapter);
            }

            this.completionsAdapter.setEnabled(this.softFocus);
            this.tagTextView.setAdapter(this.completionsAdapter);
        }

    }

    /**
     * Forwards to the current completions adapter, or does nothing when none is set.
     */
    public void notifyDataSetChanged() {
        if(null != this.completionsAdapter) {
            this.completionsAdapter.notifyDataSetChanged();
        }

    }

    public int getAutoGenerateTagFlags() {
        return this.autoGenerateTags;
    }

    public void setAutoGenerateTagFlags(int autoGenerateTagFlags) {
        this.autoGenerateTags = autoGenerateTagFlags;
    }

    public int getMaxTagsWhenCollapsed() {
        return this.tagTextView.getMaxTagsWhenCollapsed();
    }

    public void setMaxTagsWhenCollapsed(int maxTagsWhenCollapsed) {
        this.tagTextView.setMaxTagsWhenCollapsed(maxTagsWhenCollapsed);
    }

    public boolean isReadOnly() {
        return this.tagTextView.isReadOnly();
    }

    public void setReadOnly(boolean readOnly) {
        this.tagTextView.setReadOnly(readOnly);
        // Read-only mode hides the related-tags strip, so its visibility is rechecked right away.
        this.refreshRelatedTags();
    }

    public void setUseSoftFocus(boolean useSoftFocus) {
        // Only a real change is propagated. The value is also remembered for adapters set later.
        if(this.softFocus != useSoftFocus) {
            this.softFocus = useSoftFocus;
            if(null != this.completionsAdapter) {
                this.completionsAdapter.setEnabled(this.softFocus);
            }
        }

    }

    public String getTitle() {
        return this.titleView.getText().toString();
    }

    public void setTitle(String title) {
        // The title serves as the text view's content description until
        // setContentDescriptionForEmptyTags is called, and even a null or empty title is passed
        // on. Such a title hides the title view with GONE, so it takes no space.
        this.setDefaultContentDescriptionForEmptyTags(title);
        if(title != null && !title.isEmpty()) {
            this.titleView.setVisibility(VISIBLE);
            this.titleView.setText(title);
        } else {
            this.titleView.setVisibility(GONE);
        }

    }

    /**
     * Sets the content description of the tag text view; the title no longer replaces it afterwards.
     *
     * @param contentDescription the content description.
     */
    public void setContentDescriptionForEmptyTags(CharSequence contentDescription) {
        this.tagTextView.setContentDescription(contentDescription);
        this.emptyContentDescriptionSet = true;
    }

    private void setDefaultContentDescriptionForEmptyTags(CharSequence contentDescription) {
        if (!emptyContentDescriptionSet) {
            this.tagTextView.setContentDescription(contentDescription);
        }
    }

    /**
     * Sets tag text view left padding.
     *
     * @param paddingLeft Padding in pixels.
     */
    public void setTextViewPaddingLeft(int paddingLeft) {
        // Only the left value changes; the other three are read back so they are kept. The padding
        // goes on the container, not on the text view itself.
        this.tagTextViewContainer.setPadding(
                paddingLeft,
                this.tagTextViewContainer.getPaddingTop(),
                this.tagTextViewContainer.getPaddingRight(),
                this.tagTextViewContainer.getPaddingBottom());
    }

    /**
     * Sets tag text view right padding.
     *
     * @param paddingRight Padding in pixels.
     */
    public void setTextViewPaddingRight(int paddingRight) {
        this.tagTextViewContainer.setPadding(
                this.tagTextViewContainer.getPaddingLeft(),
                this.tagTextViewContainer.getPaddingTop(),
                paddingRight,
                this.tagTextViewContainer.getPaddingBottom());
    }

    /**
     * Sets tag text view start padding.
     *
     * @param paddingStart Padding in pixels.
     */
    public void setTextViewPaddingStart(int paddingStart) {
        // Relative padding follows layout direction, so in a right-to-left layout start is the
        // right side.
        this.tagTextViewContainer.setPaddingRelative(
                paddingStart,
                this.tagTextViewContainer.getPaddingTop(),
                this.tagTextViewContainer.getPaddingEnd(),
                this.tagTextViewContainer.getPaddingBottom());
    }

    /**
     * Sets tag text view end padding.
     *
     * @param paddingEnd Padding in pixels.
     */
    public void setTextViewPaddingEnd(int paddingEnd) {
        this.tagTextViewContainer.setPaddingRelative(
                this.tagTextViewContainer.getPaddingStart(),
                this.tagTextViewContainer.getPaddingTop(),
                paddingEnd,
                this.tagTextViewContainer.getPaddingBottom());
    }

    public int getTextViewPaddingLeft() {
        return this.tagTextViewContainer.getPaddingLeft();
    }

    public int getTextViewPaddingRight() {
        return this.tagTextViewContainer.getPaddingRight();
    }

    public int getTextViewPaddingStart() {
        return this.tagTextViewContainer.getPaddingStart();
    }

    public int getTextViewPaddingEnd() {
        return this.tagTextViewContainer.getPaddingEnd();
    }


    public DataConsumer getOnTagClicklistener() {
        return this.tagTextView.getOnTagClickListener();
    }

    public void setOnTagClickListener(DataConsumer tagClickListener) {
        this.tagTextView.setOnTagClickListener(tagClickListener);
    }

    protected T castTagData(Object tagData) {
        T result = null;

        try {
            // Class.cast returns null for null and throws for another type, and that exception is
            // caught. The result is therefore null in both cases, and callers treat null as not a
            // T.
            result = this.tagClass.cast(tagData);
        } catch (ClassCastException ex) {
        }

        return result;
    }

    public List<T> getSortedTagValues(int tagFilterFlags) {
        return this.collectTags(tagFilterFlags, 1);
    }

    public List<T> getUnsortedTagValuesByFlags(int tagFilterFlags) {
        return this.collectTags(tagFilterFlags, 0);
    }

    private List<T> collectTags(int tagFilterFlags, int sortOrder) {
        // 0 reads the text view's getUnsortedTags list; any other value reads its getTags list.
        if(0 == sortOrder) {
            return this.collectUnsortedTags(tagFilterFlags);
        } else {
            return this.collectSortedTags(tagFilterFlags);
        }
    }

    private List<T> collectUnsortedTags(int tagFilterFlags) {
        // Keeps each tag that passes matchesFlags and whose data casts to T, in the order the text
        // view returns them.
        List<BaseTag> tagList = this.tagTextView.getUnsortedTags();
        List<T> values = new ArrayList<>(tagList.size());

        Iterator tagIterator = tagList.iterator();

        while(tagIterator.hasNext()) {
            BaseTag tag = (BaseTag)tagIterator.next();
            if(this.matchesFlags(tag, tagFilterFlags)) {
                T value = this.castTagData(tag.getData());
                if(null != value) {
                    values.add(value);
                }
            }
        }

        return values;
    }

    private List<T> collectSortedTags(int tagFilterFlags) {
        // Same filtering as collectUnsortedTags, applied to the list from getTags.
        List<BaseTag> tagList = this.tagTextView.getTags();
        List<T> values = new ArrayList<>(tagList.size());

        Iterator tagIterator = tagList.iterator();

        while(tagIterator.hasNext()) {
            BaseTag tag = (BaseTag)tagIterator.next();
            if(this.matchesFlags(tag, tagFilterFlags)) {
                T value = this.castTagData(tag.getData());
                if(null != value) {
                    values.add(value);
                }
            }
        }

        return values;
    }

    public final List<T> getTagValues() {
        // 3 sets both flag bits, so valid and invalid tags are both returned.
        return this.getSortedTagValues(3);
    }

    public final List<T> getUnsortedTagValues() {
        return this.getUnsortedTagValuesByFlags(3);
    }

    // Flag 1 selects valid tags, flag 2 selects invalid tags.
    private boolean matchesFlags(BaseTag tag, int flags) {
        // && binds tighter than ||. For example, flags 1 with an invalid tag gives false || (true
        // && (1 & 2) == 2), which is false; flags 3 accepts every tag.
        return tag.isValid() && (flags & 1) == 1 || !tag.isValid() && (flags & 2) == 2;
    }

    protected void removeTagsByFlags(int flags) {
        this.tagTextView.selectAdapterItem(flags);
    }

    protected void addTagsInternal(Collection<Object> tagValues) {
        this.tagTextView.addTags(tagValues);
    }

    public void addAll(Collection<? extends T> tags) {
        // Copied into a List<Object> because addTags takes Collection<Object>, and a Collection<?
        // extends T> cannot be passed as one.
        Collection<Object> rawTags = new ArrayList<Object>(tags);
        this.tagTextView.addTags(rawTags);
    }

    public void clear() {
        // Empties the text view's text, just as the clear button does.
        tagTextView.setText("");
    }

    protected void refreshRelatedTags() {
        // Passing true also refreshes the related-tags adapter when the strip is to be shown.
        this.updateRelatedTagsVisibility(true);
    }

    private void updateRelatedTagsVisibility(boolean notifyRelatedTagsChanged) {
        // The strip shows only when all three conditions hold; otherwise it becomes GONE.
        boolean shouldShowRelatedTagsStrip = !this.isReadOnly() && this.tagTextView.isFocused() && !this.tagTextView.isTagLimitReached();
        if(shouldShowRelatedTagsStrip) {
            if(notifyRelatedTagsChanged) {
                this.notifyRelatedTagsChanged();
            }

            // Scrolling happens only on a change from hidden to visible, and posting defers it
            // until after this call returns.
            boolean wasHidden = this.relatedTagsStrip.getVisibility() != VISIBLE;
            this.relatedTagsStrip.setVisibility(VISIBLE);
            if(wasHidden) {
                this.post(this.scrollToTagRunnable);
            }
        } else {
            this.relatedTagsStrip.setVisibility(GONE);
        }

    }

    private final Runnable scrollToTagRunnable = new Runnable() {
        @Override
        public void run() {
            Rect editTextFocusedRect = new Rect();
            tagTextView.getFocusedRect(editTextFocusedRect);
            // Converts the text view's focused rectangle into this view's coordinates.
            BaseTags.this.offsetDescendantRectToMyCoords(tagTextView, editTextFocusedRect);
            // Stretches the rectangle down to this view's bottom inside its padding, so everything
            // below the focused area is requested too. Passing true asks for an immediate scroll.
            editTextFocusedRect.bottom = BaseTags.this.getHeight() - BaseTags.this.getPaddingBottom();
            BaseTags.this.requestRectangleOnScreen(editTextFocusedRect, true);
        }
    };

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Children do not save or restore their own state by id; onSaveInstanceState nests the
        // text view's state instead.
        this.dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        this.dispatchThawSelfOnly(container);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Asks the text view to run its tag change notification again.
        this.tagTextView.onTagsChangedNotify();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        BaseTags.SavedState ss = new BaseTags.SavedState(super.onSaveInstanceState());
        // The text view's state is stored inside this view's SavedState, so it travels with this
        // view's entry.
        Parcelable tagTextViewState = this.tagTextView.onSaveInstanceState();
        ss.tagTextState = tagTextViewState;
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState. The text view is restored
        // before the superclass state.
        BaseTags.SavedState ss = (BaseTags.SavedState)state;
        this.tagTextView.onRestoreInstanceState(ss.tagTextState);
        super.onRestoreInstanceState(ss.getSuperState());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The focus state may have changed while detached, so the strip is rechecked once
        // attached.
        this.refreshRelatedTags();
    }

    protected List<Object> getTagsFromState(Parcelable state) {
        // Reads the tags out of a saved state without applying them to the view; the state must be
        // a SavedState.
        BaseTags.SavedState ss = (BaseTags.SavedState)state;
        return this.tagTextView.getTagsFromState(ss.tagTextState);
    }

    public ItemListener<T> getOnTagListChanged() {
        return this.tagListChangedListener;
    }

    public void setOnTagListChanged(ItemListener<T> tagListChangedListener) {
        this.tagListChangedListener = tagListChangedListener;
    }

    TagCallbacks.Callback getCoupledTagsListener() {
        return this.coupledTagsListener;
    }

    void setCoupledTagsListener(TagCallbacks.Callback coupledTagsListener) {
        // The related-tags adapter is refreshed only when the callback actually changes.
        if(this.coupledTagsListener != coupledTagsListener) {
            this.coupledTagsListener = coupledTagsListener;
            this.notifyRelatedTagsChanged();
        }

    }

    protected void notifyTagRemoved(T tag) {
        // A null value, as from a failed cast, raises nothing. When a coupled callback is set,
        // only its onRefresh runs; the related-tags adapter is refreshed only when there is none.
        if(null != tag) {
            if(null != this.tagListChangedListener) {
                this.tagListChangedListener.onItemUpdated(tag);
            }

            if(null != this.coupledTagsListener) {
                this.coupledTagsListener.onRefresh();
            } else {
                this.notifyRelatedTagsChanged();
            }
        }

    }

    protected void notifyTagAdded(T tag) {
        // Same order as notifyTagRemoved: the client listener first, then either the coupled
        // callback or the related-tags adapter.
        if(null != tag) {
            if(null != this.tagListChangedListener) {
                this.tagListChangedListener.onItemAdded(tag);
            }

            if(null != this.coupledTagsListener) {
                this.coupledTagsListener.onRefresh();
            } else {
                this.notifyRelatedTagsChanged();
            }
        }

    }

    protected void notifyTagChanged(T tag) {
        // Same order as notifyTagRemoved, but a different method is called on the client listener.
        if(null != tag) {
            if(null != this.tagListChangedListener) {
                this.tagListChangedListener.onItemRemoved(tag);
            }

            if(null != this.coupledTagsListener) {
                this.coupledTagsListener.onRefresh();
            } else {
                this.notifyRelatedTagsChanged();
            }
        }

    }

    public String getDragGroup() {
        return this.tagTextView.getDragGroup();
    }

    public void setDragGroup(String key) {
        this.tagTextView.setDragGroup(key);
    }

    @Override
    public void onShowClearButton() {
        // Called by the text view through ClearButtonListener.
        this.clearTagsButton.setVisibility(BaseTags.VISIBLE);
    }

    @Override
    public void onHideClearButton() {
        this.clearTagsButton.setVisibility(BaseTags.GONE);
    }

    public TagTextView getTextView() {
        return tagTextView;
    }

    /**
     * Turns raw text into a tag value of T; it is called through the TagDataProvider installed in
     * the constructor.
     */
    protected abstract T createTag(CharSequence rawTagText);

    public void notifyRelatedTagsChanged() {
        Adapter adapter = this.getRelatedTagsAdapter();
        // Only adapters implementing RelatedTagsAdapter are told; a plain Adapter passed to
        // setRelatedTagsAdapter is left alone.
        if(adapter instanceof BaseTags.RelatedTagsAdapter) {
            ((BaseTags.RelatedTagsAdapter)adapter).onRelatedTagsChanged();
        }

    }

    protected List<Object> getCoupledTags() {
        // Returns null when no coupled callback is set.
        return coupledTagsListener != null ? coupledTagsListener.getItems() : null;
    }

    public void setTagLimit(int tagLimit) {
        tagTextView.setTagLimit(tagLimit);
    }

    public int getTagLimit() {
        return tagTextView.getTagLimit();
    }

    public boolean isDarkTheme()
    {
        return darkTheme;
    }

    /**
     * Carries the text view's state next to the base view state through a Parcel.
     */
    static class SavedState extends BaseSavedState {
        private Parcelable tagTextState = null;

        SavedState(Parcel in) {
            super(in);
            // Reads with the class loader of TagTextView.SavedState so the nested state's class
            // can be found when unparceling.
            this.tagTextState = in.readParcelable(TagTextView.SavedState.class.getClassLoader());
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // Written after the super state, matching the order in which the Parcel constructor
            // reads.
            out.writeParcelable(tagTextState, 0);
        }

        public static final Creator<BaseTags.SavedState> CREATOR = new Creator<BaseTags.SavedState>() {
            @Override
            public BaseTags.SavedState createFromParcel(Parcel in) {
                return createSavedState(in);
            }

            public BaseTags.SavedState createSavedState(Parcel in) {
                return new BaseTags.SavedState(in);
            }

            @Override
            public BaseTags.SavedState[] newArray(int size) {
                return newSavedStateArray(size);
            }

            public BaseTags.SavedState[] newSavedStateArray(int size) {
                return new BaseTags.SavedState[size];
            }
        };
    }

    /**
     * Related-tags adapters that implement this are called from notifyRelatedTagsChanged.
     */
    public interface RelatedTagsAdapter extends Adapter {
        void onRelatedTagsChanged();
    }
}
