/*
 * Wraps a LabelView in a ViewGroup that can stack an inflated background layout behind it and a
 * foreground layout in front of it. All layers are sized from the label's measurement and laid out
 * over the full bounds. Configuration lives in the inner CompoundLabelData, a key-based
 * ViewDataManager. Its setters store ints, and onDataReady reacts to the changed keys by inflating
 * or removing layers and applying the label padding. Touch and click listeners and the content
 * description go to the foreground when one exists, otherwise to the label, and are reapplied
 * whenever the foreground is inflated again. Save and restore pack this view's selected flag and
 * managed data next to the label's own state bundle.
 */
package com.garrobex.calendar.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.calendar.AbstractDataManager;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.R;
import com.garrobex.calendar.Styleables;
import com.garrobex.common.ui.util.Preconditions;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * A view that wraps a {@link LabelView} and is capable of having two other layouts behind (background) and in front (foreground) of it.
 * </p>
 **/
public class CompoundLabelView extends ViewGroup {
    private static final String LOGTAG = "CompoundLabelView";
    /**
     * Bundle keys written by saveInstanceState and read back by restoreState; both methods must
     * use the same strings, or restore finds nothing and silently skips that part.
     */
    private static final String KEY_SELF_STATE = "CompoundLabelView_state_key_self_state";
    private static final String KEY_LABEL_VIEW_DATA_MANAGER_STATE = "CompoundLabelView_state_key_child_label_state";

    /**
     * True when no parent data manager was passed in; onDataReady then refreshes the label's data
     * itself, since nothing else will.
     */
    protected final boolean standalone;
    private final CompoundLabelData data;

    protected final LabelView labelView;
    /**
     * Both layer views stay null until onDataReady inflates them, and go back to null when their
     * layout id is set to 0.
     */
    protected View backgroundView;
    protected View foregroundView;

    /**
     * Kept so onDataReady can attach them to a foreground that is inflated after the listener was
     * set.
     */
    protected View.OnTouchListener touchListener;
    protected View.OnClickListener clickListener;

    private ViewUtils.OnViewSelectedListener selectedChangeListener;

    public CompoundLabelView(Context context) {
        this(context, null);
    }

    public CompoundLabelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompoundLabelView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * The last int is forwarded as defStyleRes, not inflated as a layout, and the null data
     * manager makes the view standalone.
     */
    public CompoundLabelView(Context context, AttributeSet attrs, int defStyle, int layout) {
        this(context, null, attrs, defStyle, layout);
    }

    public CompoundLabelView(Context context, ViewDataManager dataManager, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // createLabelView and createData are overridable hooks called during construction, so an
        // override runs before the subclass's own field initialisers.
        labelView = createLabelView(context, dataManager, attrs, defStyleAttr, defStyleRes);
        addView(labelView);
        // Must come after labelView is assigned: CompoundLabelData reads labelView in createState,
        // hasPendingChanges and its forwarding setters.
        data = createData(context, dataManager, attrs);
        standalone = dataManager == null;
    }

    protected LabelView createLabelView(Context context, ViewDataManager dataManager, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        return new LabelView(context, dataManager, attrs, defStyleAttr, defStyleRes);
    }

    protected CompoundLabelData createData(Context context, ViewDataManager dataManager, AttributeSet attrs) {
        return new CompoundLabelData(context, dataManager, attrs);
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        // super is not called, so the listener sits only on the top interactive child. Set before
        // a foreground exists, it goes to the label, and onDataReady later also attaches it to the
        // new foreground, while the label keeps its copy.
        touchListener = listener;
        if (foregroundView != null) {
            foregroundView.setOnTouchListener(listener);
        } else {
            labelView.setOnTouchListener(listener);
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
        if (foregroundView != null) {
            foregroundView.setOnClickListener(listener);
        } else {
            labelView.setOnClickListener(listener);
        }
    }

    @Override
    public void setContentDescription(CharSequence description) {
        // Stored on this view as well, so onDataReady can hand it to a foreground inflated later.
        super.setContentDescription(description);

        if (foregroundView != null) {
            foregroundView.setContentDescription(description);
        } else {
            labelView.setContentDescription(description);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        LogUtils.debug(LOGTAG, "setSelected selected=%b", selected);
        // update the child views before we propagate up to
        // our listener, in case they react to our state
        final boolean origState = isSelected();
        // The old state is read before super so the listener fires only on a real change; calling
        // setSelected(true) on a selected view gives no callback.
        super.setSelected(selected);
        if ((selected != origState) && (selectedChangeListener != null)) {
            selectedChangeListener.onViewSelected(this, selected);
        }
    }

    public void setOnSelectedChangeListener(ViewUtils.OnViewSelectedListener listener) {
        selectedChangeListener = listener;
    }

    public void restoreState(Bundle savedInstanceState) {
        // A null bundle is rejected outright. Each part below is restored only when its key is
        // present, so a partial bundle leaves the other part untouched.
        Preconditions.checkNotNull(savedInstanceState);

        Parcelable selfState = savedInstanceState.getParcelable(KEY_SELF_STATE);
        if (selfState != null) {
            // Goes through onRestoreInstanceState, which calls setSelected and so may notify
            // selectedChangeListener.
            onRestoreInstanceState(selfState);
        }

        Bundle labelViewState = savedInstanceState.getBundle(KEY_LABEL_VIEW_DATA_MANAGER_STATE);
        if (labelViewState != null) {
            labelView.restoreState(labelViewState);
        }
    }

    public Bundle saveInstanceState() {
        Bundle retVal = new Bundle();

        // Holds a ViewDataManager.SavedState carrying the selected flag and the managed data.
        retVal.putParcelable(KEY_SELF_STATE, onSaveInstanceState());
        retVal.putBundle(KEY_LABEL_VIEW_DATA_MANAGER_STATE, labelView.saveInstanceState());

        return retVal;
    }

    public CompoundLabelData getData() {
        return data;
    }

    public LabelView getLabelView() {
        return labelView;
    }

    public View getBackgroundView() {
        return backgroundView;
    }

    public View getForegroundView() {
        return foregroundView;
    }

    /**
     * Preferred sizes come only from the label; the background and foreground layers do not affect
     * them.
     */
    public int getPreferredWidth() {
        return labelView.getPreferredWidth();
    }

    public int getPreferredHeight() {
        return labelView.getPreferredHeight();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LogUtils.debug(LOGTAG, "onAttachedToWindow");
        // A label id is set only when this view has an id of its own. The value goes into data,
        // where the compound rule on KEY_LABEL_VIEW_ID copies it onto labelView.
        if (getId() != NO_ID) {
            int labelViewId = labelView.getId();
            // A fresh id from generateViewId is used when the label has none or
            // ViewUtils.hasParentWithId reports true for it; otherwise the label's own id is kept.
            if (labelViewId == NO_ID || ViewUtils.hasParentWithId(labelView)) {
                // the label view has no usable id of its own, so generate one
                data.setLabelViewId(generateViewId());
            } else {
                // reuse the id provided by the label view
                data.setLabelViewId(labelViewId);
            }
        }
        // hasPendingChanges also counts the label's data, so a change made only on the label still
        // triggers refresh here.
        if (data.hasPendingChanges()) {
            data.refresh();
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // A GONE view reports 0x0 and its children are not measured at all.
        int selfWidth = 0;
        int selfHeight = 0;
        LogUtils.debug(LOGTAG, LogUtils.describeMeasureSpecs(widthSpec, heightSpec));
        if (getVisibility() != GONE) {
            // Measure the LabelView first.
            // This will give the desired size.
            labelView.measure(widthSpec, heightSpec);
            // The label is measured with the parent's specs; the other layers then get EXACTLY
            // specs built from these running totals.
            int usedWidth = Math.max(labelView.getMeasuredWidth(), 0);
            int usedHeight = Math.max(labelView.getMeasuredHeight(), 0);

            // If there is a background layout , measure that as well.
            // If the layout has a defined size then use that.
            // Otherwise, assign it the width and height of the LabelView that
            // was measured above.
            if (backgroundView != null && backgroundView.getVisibility() != GONE) {
                LayoutParams bparams = backgroundView.getLayoutParams();

                int useW;
                // MATCH_PARENT and WRAP_CONTENT both take the size measured so far; any other
                // value is used as a fixed pixel size. For example, a 120x40 label with a
                // background of width 150 and height WRAP_CONTENT measures the background at
                // 150x40.
                if (bparams.width == LayoutParams.MATCH_PARENT || bparams.width == LayoutParams.WRAP_CONTENT) {
                    useW = MeasureSpec.makeMeasureSpec(usedWidth, MeasureSpec.EXACTLY);
                } else {
                    useW = MeasureSpec.makeMeasureSpec(bparams.width, MeasureSpec.EXACTLY);
                }

                int useH;
                if (bparams.height == LayoutParams.MATCH_PARENT || bparams.height == LayoutParams.WRAP_CONTENT) {
                    useH = MeasureSpec.makeMeasureSpec(usedHeight, MeasureSpec.EXACTLY);
                } else {
                    useH = MeasureSpec.makeMeasureSpec(bparams.height, MeasureSpec.EXACTLY);
                }

                backgroundView.measure(useW, useH);

                // The totals only grow, so a fixed-size layer larger than the label makes this
                // view larger than the label. The result is passed to setMeasuredDimension without
                // being checked against the incoming specs.
                usedWidth = Math.max(backgroundView.getMeasuredWidth(), usedWidth);
                usedHeight = Math.max(backgroundView.getMeasuredHeight(), usedHeight);
            }

            // If there is a foreground layout, measure that as well.
            // If the layout has a defined size then use that.
            // Otherwise, assign it the width and height of the background layout
            // or LabelView that was measured above.
            if (foregroundView != null && foregroundView.getVisibility() != GONE) {
                LayoutParams fparams = foregroundView.getLayoutParams();

                int useW;
                if (fparams.width == LayoutParams.MATCH_PARENT || fparams.width == LayoutParams.WRAP_CONTENT) {
                    // This uses the totals after the background, so in the example above a
                    // MATCH_PARENT foreground is measured at 150x40, not 120x40.
                    useW = MeasureSpec.makeMeasureSpec(usedWidth, MeasureSpec.EXACTLY);
                } else {
                    useW = MeasureSpec.makeMeasureSpec(fparams.width, MeasureSpec.EXACTLY);
                }

                int useH;
                if (fparams.height == LayoutParams.MATCH_PARENT || fparams.height == LayoutParams.WRAP_CONTENT) {
                    useH = MeasureSpec.makeMeasureSpec(usedHeight, MeasureSpec.EXACTLY);
                } else {
                    useH = MeasureSpec.makeMeasureSpec(fparams.height, MeasureSpec.EXACTLY);
                }

                foregroundView.measure(useW, useH);

                usedWidth = Math.max(foregroundView.getMeasuredWidth(), usedWidth);
                usedHeight = Math.max(foregroundView.getMeasuredHeight(), usedHeight);
            }

            selfWidth = usedWidth;
            selfHeight = usedHeight;
        }

        setMeasuredDimension(selfWidth, selfHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LogUtils.debug(LOGTAG, "onLayout changed=%b left=%d top=%d right=%d bottom=%d", changed, l, t, r, b);
        // Children are positioned in this view's own coordinates, so every layer spans (0, 0) to
        // (width, height).
        int width = r - l;
        int height = b - t;

        // Layout the background first
        // It takes up the entire view
        if (backgroundView != null && backgroundView.getVisibility() == VISIBLE) {
            // Only VISIBLE layers are laid out here, while onMeasure measures anything not GONE,
            // so an INVISIBLE layer keeps its previous bounds.
            backgroundView.layout(0, 0, width, height);
        }

        // The LabelView goes on top of the background
        if (labelView.getVisibility() == VISIBLE) {
            labelView.layout(0, 0, width, height);
        }

        // Finally, the foreground also takes up the entire view
        if (foregroundView != null && foregroundView.getVisibility() == VISIBLE) {
            foregroundView.layout(0, 0, width, height);
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a SavedState from onSaveInstanceState is accepted. Any other Parcelable, or managed
        // data that restoreManagedData rejects with IllegalArgumentException, is logged and falls
        // through to the plain super call below.
        if (state instanceof ViewDataManager.SavedState) {
            try {
                ViewDataManager.SavedState ss = (ViewDataManager.SavedState) state;
                super.onRestoreInstanceState(ss.getSuperState());
                // The key must match the one in onSaveInstanceState, or the managed data is not
                // found.
                ss.restoreManagedData("ViewDataManager_primary_managed_data", data);
                // The flag stored as the second constructor argument in onSaveInstanceState comes
                // back through isManaged() and is applied with setSelected, which may notify
                // selectedChangeListener.
                setSelected(ss.isManaged());
                return;
            } catch (IllegalArgumentException iae) {
                LogUtils.errorWithThrowable(LOGTAG, iae, "onRestoreInstanceState: tried to " + "restore the wrong managed data");
            }
        }
        LogUtils.error(LOGTAG, "onRestoreInstanceState: got wrong state for this view " + "(id: %d) Another view has the same id", getId());
        super.onRestoreInstanceState(state);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        ViewDataManager.SavedState ss = new ViewDataManager.SavedState(super.onSaveInstanceState(), isSelected());
        ss.saveManagedData("ViewDataManager_primary_managed_data", data);
        return ss;
    }

    // Basic data class for the CompoundLabelView. This manages keys for the following attributes:
    // - background layout
    // - foreground layout
    // - padding defaults for the label view
    public class CompoundLabelData extends ViewDataManager {
        public static final String KEY_BACKGROUND_LAYOUT = "CompoundLabelView_background_layout";
        public static final String KEY_FOREGROUND_LAYOUT = "CompoundLabelView_foreground_layout";
        /**
         * Written by onAttachedToWindow and applied to labelView by the rule in
         * createCompoundRules.
         */
        public static final String KEY_LABEL_VIEW_ID = "CompoundLabelView_label_view_id";
        public static final String KEY_LABEL_PADDING_START = "CompoundLabelView_label_padding_start";
        public static final String KEY_LABEL_PADDING_TOP = "CompoundLabelView_label_padding_top";
        public static final String KEY_LABEL_PADDING_END = "CompoundLabelView_label_padding_end";
        public static final String KEY_LABEL_PADDING_BOTTOM = "CompoundLabelView_label_padding_bottom";

        public CompoundLabelData(Context context, AbstractDataManager parent, AttributeSet attrs) {
            // Uses no extra keys; the four-argument constructor lets subclasses register their own
            // keys next to the seven listed here.
            this(context, parent, attrs, Collections.<String>emptyList());
        }

        public CompoundLabelData(Context context, AbstractDataManager parent, AttributeSet attrs, List<String> derivedKeys) {
            // The managed key set is the seven base keys concatenated with derivedKeys, and parent
            // is null when the view is standalone.
            super(context, concat(new List[] {Arrays.asList(KEY_BACKGROUND_LAYOUT,
                            KEY_FOREGROUND_LAYOUT,
                            KEY_LABEL_VIEW_ID,
                            KEY_LABEL_PADDING_START,
                            KEY_LABEL_PADDING_TOP,
                            KEY_LABEL_PADDING_END,
                            KEY_LABEL_PADDING_BOTTOM),
                    derivedKeys}),
                    parent, null);

            // Without attrs nothing is read and the defaults from createState apply.
            if (attrs != null) {
                TypedArray ta = context.obtainStyledAttributes(attrs, Styleables.Styleable.LabelView);

                // Each attribute is applied only when present, with the current getter as the
                // fallback, so absent attributes never overwrite defaults.
                if (ta.hasValue(R.styleable.LabelView_labelBackgroundLayout)) {
                    setBackgroundLayout(ta.getResourceId(R.styleable.LabelView_labelBackgroundLayout, getBackgroundLayout()));
                }
                if (ta.hasValue(R.styleable.LabelView_labelForegroundLayout)) {
                    setForegroundLayout(ta.getResourceId(R.styleable.LabelView_labelForegroundLayout, getForegroundLayout()));
                }
                if (ta.hasValue(R.styleable.LabelView_labelPaddingStart)) {
                    // getDimension returns a float that the cast truncates; for example, 12.7
                    // pixels becomes 12.
                    setLabelPaddingStart((int) ta.getDimension(R.styleable.LabelView_labelPaddingStart, getLabelPaddingStart()));
                }
                if (ta.hasValue(R.styleable.LabelView_labelPaddingTop)) {
                    setLabelPaddingTop((int) ta.getDimension(R.styleable.LabelView_labelPaddingTop, getLabelPaddingTop()));
                }
                if (ta.hasValue(R.styleable.LabelView_labelPaddingEnd)) {
                    setLabelPaddingEnd((int) ta.getDimension(R.styleable.LabelView_labelPaddingEnd, getLabelPaddingEnd()));
                }
                if (ta.hasValue(R.styleable.LabelView_labelPaddingBottom)) {
                    setLabelPaddingBottom((int) ta.getDimension(R.styleable.LabelView_labelPaddingBottom, getLabelPaddingBottom()));
                }

                // Recycled once all attributes are read; ta must not be used after this.
                ta.recycle();
            }
        }

        @Override
        public boolean hasPendingChanges() {
            // this subclass needs to account for the underlying LabelView's pending changes
            return super.hasPendingChanges() || labelView.getData().hasPendingChanges();
        }

        public void setBackgroundLayout(int layoutId) {
            // The setters only store values; the views change in onDataReady once the key is
            // reported as changed.
            setInt(KEY_BACKGROUND_LAYOUT, layoutId);
        }

        public void setForegroundLayout(int layoutId) {
            setInt(KEY_FOREGROUND_LAYOUT, layoutId);
        }

        public void setLabelViewId(int viewId) {
            setInt(KEY_LABEL_VIEW_ID, viewId);
        }

        public void setLabelPaddingStart(int padding) {
            setInt(KEY_LABEL_PADDING_START, padding);
        }

        public void setLabelPaddingTop(int padding) {
            setInt(KEY_LABEL_PADDING_TOP, padding);
        }

        public void setLabelPaddingEnd(int padding) {
            setInt(KEY_LABEL_PADDING_END, padding);
        }

        public void setLabelPaddingBottom(int padding) {
            setInt(KEY_LABEL_PADDING_BOTTOM, padding);
        }

        public void setText(String labelText) {
            // The text and style setters forward to the label's own data manager and store nothing
            // under this manager's keys.
            labelView.getData().setText(labelText);
        }

        public void setTextSize(float textSize) {
            labelView.getData().setTextSize(textSize);
        }

        public void setTextColour(int textColour) {
            labelView.getData().setTextColour(textColour);
        }

        public void setSelectedTextColour(int selectedTextColour) {
            labelView.getData().setSelectedTextColour(selectedTextColour);
        }

        public void setSelectedBackgroundColour(int selectedBackgroundColour) {
            labelView.getData().setSelectedBackgroundColour(selectedBackgroundColour);
        }

        public void setTextStyle(int textStyle) {
            labelView.getData().setTextStyle(textStyle);
        }

        public void setTextGravity(int textGravity) {
            labelView.getData().setTextGravity(textGravity);
        }

        public void setPreferredHeight(int height) {
            labelView.getData().setPreferredHeight(height);
        }

        public void setLabelWidth(int width) {
            // The width maps to the label's preferred width.
            labelView.getData().setPreferredWidth(width);
        }

        /** Replaces oldView in parent by a view inflated from layoutId; 0 leaves no view. */
        private View inflateLayout(CompoundLabelView parent, View oldView, int layoutId) {
            // The old view is removed before checking the id, so a layout id of 0 clears the layer
            // and returns null.
            if (oldView != null) {
                parent.removeView(oldView);
            }
            if (layoutId == 0) {
                return null;
            }
            // Inflating with attachToRoot false gives the layout's own root with layout params
            // from this parent. addView then puts it last in child order, which means it is drawn
            // on top.
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            parent.addView(view);
            return view;
        }

        public void setLabelNumber1(int labelNumber) {
            labelView.getData().setLabelNumber1(labelNumber);
        }

        public void setLabelNumber2(int labelNumber) {
            labelView.getData().setLabelNumber2(labelNumber);
        }

        public void setLabelNumber3(int labelNumber) {
            labelView.getData().setLabelNumber3(labelNumber);
        }

        public void setLabelNumber4(int labelNumber) {
            labelView.getData().setLabelNumber4(labelNumber);
        }

        public void setLabelNumber5(int labelNumber) {
            labelView.getData().setLabelNumber5(labelNumber);
        }

        public void setLabelNumber6(int labelNumber) {
            labelView.getData().setLabelNumber6(labelNumber);
        }

        public void setLabelNumber7(int labelNumber) {
            labelView.getData().setLabelNumber7(labelNumber);
        }

        public int getBackgroundLayout() {
            // Getters read the stored ints, so each one reflects the last set value or the
            // createState default, not the live view.
            return getInt(KEY_BACKGROUND_LAYOUT);
        }

        public int getForegroundLayout() {
            return getInt(KEY_FOREGROUND_LAYOUT);
        }

        public int getLabelViewId() {
            return getInt(KEY_LABEL_VIEW_ID);
        }

        public int getLabelPaddingStart() {
            return getInt(KEY_LABEL_PADDING_START);
        }

        public int getLabelPaddingTop() {
            return getInt(KEY_LABEL_PADDING_TOP);
        }

        public int getLabelPaddingEnd() {
            return getInt(KEY_LABEL_PADDING_END);
        }

        public int getLabelPaddingBottom() {
            return getInt(KEY_LABEL_PADDING_BOTTOM);
        }

        public String getText() {
            return labelView.getData().getText();
        }

        @Override
        protected List<CompoundRule> createCompoundRules() {
            // One rule, keyed on KEY_LABEL_VIEW_ID; its listener copies the stored id onto
            // labelView.
            return Collections.singletonList(
                    new CompoundRule(Collections.singletonList(KEY_LABEL_VIEW_ID), new RuleListener() {
                        @Override
                        public void onRuleSatisfied() {
                            // apply the stored id to the LabelView
                            labelView.setId(getLabelViewId());
                        }
                    })
            );
        }

        @Override
        protected Bundle createState(Context context) {
            Bundle state = new Bundle();
            // The foreground defaults to R.layout.selectable_view, and no background default is
            // stored here.
            state.putInt(KEY_FOREGROUND_LAYOUT, R.layout.selectable_view);

            // The padding defaults are the label's current padding, so padding already on the
            // label becomes the starting value and is not lost when onDataReady reapplies all four
            // sides.
            state.putInt(KEY_LABEL_PADDING_START, labelView.getPaddingStart());
            state.putInt(KEY_LABEL_PADDING_TOP, labelView.getPaddingTop());
            state.putInt(KEY_LABEL_PADDING_END, labelView.getPaddingEnd());
            state.putInt(KEY_LABEL_PADDING_BOTTOM, labelView.getPaddingBottom());

            return state;
        }

        @Override
        protected void onDataReady(Set<String> changedKeys) {
            // changedKeys decides which steps below run, so an unchanged key leaves its views
            // untouched.
            LogUtils.debug(LOGTAG, "onDataReady with %d changed keys", changedKeys.size());

            // we need to be in a ready state if we are standalone
            if (standalone) {
                // In standalone mode the label's data has no parent to drive it, so it is
                // refreshed here alongside this manager.
                labelView.getData().refresh();
            }

            if (changedKeys.contains(KEY_BACKGROUND_LAYOUT)) {
                // The new background is added last in child order, on top of everything.
                backgroundView = inflateLayout(CompoundLabelView.this, backgroundView, getBackgroundLayout());

                // the labelView needs to be brought to the front in order to get it on top of the background
                labelView.bringToFront();
            }
            // When the background and foreground change in the same pass, the foreground is
            // inflated after bringToFront and so ends up on top of the label.
            if (changedKeys.contains(KEY_FOREGROUND_LAYOUT)) {
                foregroundView = inflateLayout(CompoundLabelView.this, foregroundView, getForegroundLayout());

                // the foreground takes over the content description and listeners of this view
                if (foregroundView != null) {
                    // Precedence is this view's description, then the label's. If both are null,
                    // the foreground keeps whatever its layout set.
                    CharSequence contentDescription = getContentDescription();
                    if (contentDescription != null) {
                        foregroundView.setContentDescription(contentDescription);
                    } else if (labelView.getContentDescription() != null) {
                        foregroundView.setContentDescription(labelView.getContentDescription());
                    }

                    // The stored listeners are reattached because the newly inflated view has
                    // none; null listeners are skipped so the layout's own listeners stay.
                    if (touchListener != null) {
                        foregroundView.setOnTouchListener(touchListener);
                    }
                    if (clickListener != null) {
                        foregroundView.setOnClickListener(clickListener);
                    }
                }
            }
            // A change to any one side reapplies all four sides. For example, setting only the top
            // to 8 calls setPadding(start, 8, end, bottom) with the other three stored values.
            if (changedKeys.contains(KEY_LABEL_PADDING_START) ||
                    changedKeys.contains(KEY_LABEL_PADDING_TOP) ||
                    changedKeys.contains(KEY_LABEL_PADDING_END) ||
                    changedKeys.contains(KEY_LABEL_PADDING_BOTTOM)) {
                // The start and end values go into setPadding's left and right arguments.
                labelView.setPadding(getLabelPaddingStart(), getLabelPaddingTop(), getLabelPaddingEnd(), getLabelPaddingBottom());
            }
        }
    }
}
