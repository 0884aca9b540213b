/*
 * A ViewGroup that lays out seven day-of-week labels as the header row of a month grid. The
 * constructor either adopts a MonthViewData passed in or creates and owns one through
 * createCommonData. It then builds a HeaderDataManager and seven CompoundLabelViews from
 * createLabelView, and listens for touches on each label and on itself.
 * HeaderDataManager.onDataReady reacts to changed common-data keys: it picks the label text
 * pattern, fills each label from a calendar stepped from the logical first day of the week, and
 * shows or hides days. Touches toggle selection through performClick and setSelected, and
 * measuring splits the width among the visible days.
 */
package com.garrobex.calendar.ui.month;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.calendar.AbstractDataManager;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.ui.CompoundLabelView;
import com.garrobex.calendar.ui.ViewDataManager;
import com.garrobex.calendar.ui.ViewUtils;
import com.garrobex.common.ui.util.Preconditions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A {@link View} that shows a row in the month view header.
 *
 */
public abstract class AbstractMonthHeaderView extends ViewGroup implements View.OnTouchListener {
    /**
     * Tag passed to every LogUtils call in this class and its inner data manager.
     */
    private static final String LOG_KEY = "AbstractMonthHeaderView";

    /**
     * The seven labels in display order: index 0 is the logical first day of the week, as both
     * onDataReady and setDayVisible assume. The constructor fills it once and it is never resized.
     */
    protected final List<CompoundLabelView> labelViews = new ArrayList<CompoundLabelView>(7);
    /**
     * Maps a Calendar DAY_OF_WEEK constant (1..7) to its label. onDataReady rebuilds it only while
     * a label format is set, so it is empty when the header is hidden.
     */
    protected final SparseArray<CompoundLabelView> dayViews = new SparseArray<CompoundLabelView>();

    private final HeaderDataManager headerData;
    /**
     * True when the constructor created the common data itself; only then is that data saved,
     * restored and written with putDeviceConfig.
     */
    protected final boolean ownsCommonData;
    private final MonthViewData commonData;
    /**
     * Labels that got ACTION_DOWN but no matching ACTION_UP yet; only key presence is checked, the
     * Boolean value is always true.
     */
    private final Map<CompoundLabelView, Boolean> pendingTouches = new HashMap<CompoundLabelView, Boolean>();
    /**
     * Set when ACTION_DOWN lands on the header background rather than on a label, and cleared by
     * the matching ACTION_UP.
     */
    private boolean headerTouched;
    /**
     * Handed from onTouch to performClick: set just before performClick on a label's ACTION_UP and
     * cleared inside it; when null, performClick acts on the header as a whole.
     */
    private CompoundLabelView pressedLabelView;
    /**
     * Holds the caller's listener, because setOnTouchListener is overridden so it cannot replace
     * this view's own internal listener.
     */
    private OnTouchListener externalTouchListener;
    /**
     * Date pattern chosen in onDataReady from the header label format; null means the whole header
     * is GONE and labels are not refreshed.
     */
    private String labelFormat;
    private ViewUtils.OnViewSelectedListener selectedChangeListener;

    /**
     * Identifies logically visible days.
     */
    private final Set<Integer> visibleDays = new HashSet<Integer>();

    /**
     * Every shorter constructor chains down to the five-argument form with null common data, so a
     * header inflated from XML creates and owns its MonthViewData.
     */
    public AbstractMonthHeaderView(final Context context) {
        this(context, (AttributeSet) null);
    }

    public AbstractMonthHeaderView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbstractMonthHeaderView(final Context context, final AttributeSet attrs, final int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public AbstractMonthHeaderView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        this(context, null, attrs, defStyle, defStyleRes);
    }

    /**
     * Creates a header that uses the given common data, or creates and owns its own common data when none is given.
     * @param context The context in which this view is placed.
     * @param commonData The common data source for this view, or {@code null} to create one.
     * @param attrs See {@link Context#obtainStyledAttributes(AttributeSet, int[], int, int)}.
     * @param defStyle See {@link Context#obtainStyledAttributes(AttributeSet, int[], int, int)}.
     * @param defStyleRes See {@link Context#obtainStyledAttributes(AttributeSet, int[], int, int)}.
     */
    public AbstractMonthHeaderView(final Context context, MonthViewData commonData, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        // create common data manager if null
        ownsCommonData = commonData == null;
        // createCommonData and createLabelView run inside this superclass constructor, before any
        // subclass field initializers, so subclass overrides must not rely on their own fields.
        if (commonData == null) {
            this.commonData = createCommonData(context, attrs);
        } else {
            this.commonData = commonData;
        }

        // create header data manager
        headerData = createHeaderData(context, this.commonData);

        // set up label child views
        for (int index = 0; index < 7; index++) {
            // Called once per slot, seven times in all; a null result fails the precondition check
            // and aborts construction.
            final CompoundLabelView labelView = createLabelView(context, this.commonData, attrs, defStyle, defStyleRes);
            Preconditions.checkNotNull(labelView);
            // onTouch accepts only this header or a view that is some label's getLabelView or
            // getForegroundView, so the view reaching it matters.
            labelView.setOnTouchListener(this);
            labelViews.add(labelView);
            addView(labelView);
        }

        // setup self as a fake touch target to catch the background touches between day labels
        super.setOnTouchListener(this);

        // The initial refresh comes last because the data callbacks index labelViews by position
        // 0..6 and need all seven labels present.
        headerData.refreshInternal(true);
    }

    /**
     * Called when any child of the header receives the motion event.
     * @param view The child view that received touch events.
     * @param event The motion event.
     * @return Returns {@code  true} if the event was handled, {@code false} if not.
     */
    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        Preconditions.checkNotNull(view);
        Preconditions.checkNotNull(event);
        // Resolves the event's view to its owning CompoundLabelView; it stays null when the event
        // comes from the header background.
        CompoundLabelView touchedView = null;
        for (CompoundLabelView labelView : labelViews)
        {
            if (labelView.getLabelView() == view || labelView.getForegroundView() == view)
            {
                touchedView = labelView;
                break;
            }
        }
        // Any view that is neither this header nor part of a label fails here with
        // IllegalArgumentException.
        com.google.common.base.Preconditions.checkArgument(view == this || touchedView != null);
        LogUtils.debug(LOG_KEY, "onTouch");

        boolean handled = false;
        // Only ACTION_DOWN and ACTION_UP are handled; every other action returns false and leaves
        // the pending touch state as it was.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (touchedView != null) {
                    pendingTouches.put(touchedView, true);
                } else {
                    headerTouched = true;
                }

                if (externalTouchListener != null) {
                    // On a background ACTION_DOWN the external listener gets a null view, while
                    // the background ACTION_UP below passes this.
                    externalTouchListener.onTouch(touchedView, event);
                }

                handled = true;
                break;
            case MotionEvent.ACTION_UP:
                // existing touch down on this label or a day label?
                if (touchedView != null && pendingTouches.containsKey(touchedView)) {
                    // perform click
                    pressedLabelView = touchedView;
                    // The entry is removed before the click, so a second ACTION_UP without a fresh
                    // ACTION_DOWN does not click again.
                    pendingTouches.remove(touchedView);
                    // performClick reads pressedLabelView, toggles that label's selection and
                    // clears the field.
                    performClick();

                    // clients can handle consumed state of up
                    if (externalTouchListener != null && externalTouchListener.onTouch(touchedView, event)) {
                        // event has been consumed
                    }

                    // The external listener's return value is ignored; the event counts as handled
                    // either way.
                    handled = true;
                } else if (touchedView == null && headerTouched) {
                    // touch started in the space between the day labels

                    headerTouched = false;

                    // perform click
                    performClick();

                    // clients can handle consumed state of up
                    if (externalTouchListener != null && externalTouchListener.onTouch(this, event)) {
                        // event has been consumed
                    }

                    handled = true;
                }
                break;

        }

        // if selecting is disabled, return false
        handled = commonData.getTouchSelectable() ? handled : false;

        // Even when the result is forced to false, the click and the listener calls above have
        // already run.
        return handled;
    }

    @Override
    public boolean performClick() {
        // Assigned only inside the touchSelectable branches, so with touch selection off neither
        // the header nor a label changes state.
        boolean isSelected;

        // only select or de-select when touch selection is enabled
        final boolean touchSelectable = commonData.getTouchSelectable();

        // Non-null only after a label's ACTION_UP; a background tap or any other performClick
        // caller ends up in the header branch.
        if (pressedLabelView != null) {

            LogUtils.debug(LOG_KEY, "performClick day %s", pressedLabelView.getData().getText());

            // toggle selection of day
            if (touchSelectable) {
                // The new state is the inverse of the label's current one, so repeated taps
                // alternate between selected and not selected.
                if (pressedLabelView.isSelected()) {
                    isSelected = false;
                } else {
                    isSelected = true;
                }

                // reset selection of this view's parent before selecting current view
                ViewUtils.clearParentSelection(pressedLabelView);

                pressedLabelView.setSelected(isSelected);
            }

            // Cleared so the next performClick without a label touch targets the header.
            pressedLabelView = null;

        } else {
            LogUtils.debug(LOG_KEY, "performClick header");

            if (touchSelectable) {
                // Toggling the header also selects or deselects all seven labels, because
                // setSelected pushes the state down to them.
                if (isSelected()) {
                    isSelected = false;
                } else {
                    isSelected = true;
                }

                // reset selection of this view's parent before selecting current view
                ViewUtils.clearParentSelection(this);

                setSelected(isSelected);
            }
        }

        // The registered OnClickListener fires through super.performClick whether or not the
        // selection changed.
        return super.performClick();
    }

    @Override
    public void setOnTouchListener(final OnTouchListener listener) {
        // The internal listener set in the constructor stays in place; this one only sees events
        // that onTouch forwards to it.
        externalTouchListener = listener;
    }

    @Override
    public void setOnClickListener(final OnClickListener listener) {
        // The same listener goes to the header and to each label, so the View argument tells a
        // label click apart from a header click.
        super.setOnClickListener(listener);
        for (CompoundLabelView labelView : labelViews) {
            labelView.setOnClickListener(listener);
        }
    }

    @Override
    public void setSelected(final boolean newSelected) {
        LogUtils.debug(LOG_KEY, "setSelected selected=%b", newSelected);
        // Captured before the state changes, so the listener below fires only on a real change and
        // not on a repeated setSelected(true).
        final boolean prevSelected = isSelected();
        super.setSelected(newSelected);

        // Every label mirrors the header's selection, so a selected header makes getSelectedDay
        // return the lowest key, Calendar.SUNDAY (1), when that label is mapped.
        for (CompoundLabelView labelView : labelViews) {
            labelView.setSelected(newSelected);
        }

        if (isSelected()) {
            // A selected header paints the common selected colour; otherwise the background is
            // cleared to transparent.
            setBackgroundColor(commonData.getSelectedBackgroundColour());
        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }

        if (newSelected != prevSelected && selectedChangeListener != null) {
            selectedChangeListener.onViewSelected(this, newSelected);
        }
    }

    public void setOnSelectedChangeListener(ViewUtils.OnViewSelectedListener listener) {
        // Labels get the same listener and report their own selection changes to it, alongside the
        // header's.
        this.selectedChangeListener = listener;
        for (CompoundLabelView labelView : labelViews) {
            labelView.setOnSelectedChangeListener(listener);
        }
    }

    public void restoreState(final Bundle inState) {
        Preconditions.checkNotNull(inState);
        // The self state is the SavedState from onSaveInstanceState, restored here directly so no
        // view id is needed.
        final Parcelable selfState = inState.getParcelable("AbstractMonthHeaderView_state_key_self_state");
        if (selfState != null) {
            onRestoreInstanceState(selfState);
        }
        final ArrayList<Parcelable> labelStates = inState.getParcelableArrayList("AbstractMonthHeaderView_state_key_child_label_states");
        if (labelStates != null) {
            final int levelStatesSize = labelStates.size();
            for (int labelIndex = 0; labelIndex < levelStatesSize; labelIndex++) {
                // Entries pair with labels by list position, in the same order that
                // saveInstanceState wrote them.
                final Bundle labelState = (Bundle) labelStates.get(labelIndex);
                if (labelState != null) {
                    labelViews.get(labelIndex).restoreState(labelState);
                }
            }
        }
    }
    
    /**
     * Saves the state of this view and the state of each label view into a bundle.
     * @return A bundle containing the state of all the child views in addition to the state of the container.
     */
    public Bundle saveInstanceState() {
        final Bundle out = new Bundle();
        // Calling onSaveInstanceState directly avoids the framework's save pass, which only saves
        // views that have an id.
        out.putParcelable("AbstractMonthHeaderView_state_key_self_state", onSaveInstanceState());
        // Holds one entry per label, in labelViews order, which restoreState relies on.
        final ArrayList<Parcelable> labelStates = new ArrayList<Parcelable>(7);
        for (CompoundLabelView labelView : labelViews) {
            labelStates.add(labelView.saveInstanceState());
        }
        out.putParcelableArrayList("AbstractMonthHeaderView_state_key_child_label_states", labelStates);
        return out;
    }

    public HeaderDataManager getData() {
        return headerData;
    }

    public MonthViewData getCommonData() {
        return commonData;
    }

    public int getPreferredHeight() {
        // Only the first label is asked; onDataReady gives every label the same preferred height
        // from common data.
        return labelViews.get(0).getPreferredHeight();
    }

    /**
     * @return The {@link Calendar} day of the week of the selected label, or 0 if no label is selected.
     */
    public int getSelectedDay() {
        // SparseArray iterates in ascending key order, so with several labels selected the lowest
        // Calendar constant wins. For example, Monday and Friday selected gives Calendar.MONDAY
        // (2).
        for (int dayIndex = 0, n = dayViews.size(); dayIndex < n; dayIndex++) {
            if (dayViews.valueAt(dayIndex).isSelected()) {
                return dayViews.keyAt(dayIndex);
            }
        }
        // 0 is also returned while dayViews is empty, for example when the header label format
        // hides the header.
        return 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // give the label views ids of their own when this view has an id
        if (getId() != NO_ID) {
            LogUtils.debug(LOG_KEY, "assign ids to children");
            final int[] childIds = new int[7];
            for (int childIndex = 0; childIndex < 7; childIndex++) {
                final CompoundLabelView labelView = labelViews.get(childIndex);
                final int currentId = labelView.getId();
                // A fresh id is generated when the label has none or ViewUtils.hasParentWithId
                // reports a match; otherwise the label keeps its id.
                if (currentId == NO_ID || ViewUtils.hasParentWithId(labelView)) {
                    childIds[childIndex] = generateViewId();
                } else {
                    childIds[childIndex] = currentId;
                }
            }
            // The ids go through headerData, whose compound rule on this key is what calls setId
            // on the labels.
            headerData.setLabelViewIds(childIds);
        }
        // Changes stored while detached are applied once attached, header data first and then
        // common data.
        if (headerData.hasPendingChanges()) {
            LogUtils.debug(LOG_KEY, "local data has pending changes");
            headerData.refresh();
        }
        if (commonData.hasPendingChanges()) {
            LogUtils.debug(LOG_KEY, "common data has pending changes");
            commonData.refresh();
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        LogUtils.debug(LOG_KEY, LogUtils.describeMeasureSpecs(widthMeasureSpec, heightMeasureSpec));

        // Measuring lives in measureLabels so subclasses can override it and reuse the width and
        // height it returns.
        final Pair<Integer, Integer> labelsDimensions = measureLabels(widthMeasureSpec, heightMeasureSpec);
        final int width = labelsDimensions.first;
        final int height = labelsDimensions.second;
        LogUtils.debug(LOG_KEY, "set measured dimension w=%d h=%d", width, height);
        setMeasuredDimension(width, height);
    }

    protected Pair<Integer, Integer> measureLabels(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int labelWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Both EXACTLY and AT_MOST count as a bounded width; only UNSPECIFIED lets the labels size
        // themselves.
        boolean exactWidth = widthMode != MeasureSpec.UNSPECIFIED;
        int minWidth = 0;
        int minHeight = 0;
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        minWidth += paddingLeft + paddingRight;
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();
        final int verticalPadding = paddingTop + paddingBottom;
        final int gutterWidth = commonData.getWeekNumberLabelWidth();
        if (exactWidth) {
            // The available width excludes the week number gutter and the horizontal padding.
            final int availableWidth = width - gutterWidth - minWidth;
            if (visibleDays.isEmpty()) {
                // An empty visibleDays set, before any visibility pass, gives each label the whole
                // available width.
                labelWidthSpec = MeasureSpec.makeMeasureSpec(availableWidth, widthMode);
            } else {
                // Integer division drops the remainder. With width 720, padding 10 on each side
                // and a 48 px gutter, available is 652; seven visible days get 93 px each, leaving
                // 1 px unused.
                labelWidthSpec = MeasureSpec.makeMeasureSpec(availableWidth / visibleDays.size(), widthMode);
            }
        }

        // measure each label view
        for (CompoundLabelView labelView : labelViews) {
            // GONE labels take no space; in bounded mode their share is already spread over
            // visibleDays.
            if (labelView.getVisibility() == GONE) {
                continue;
            }
            // Labels get the parent's height spec unchanged, with vertical padding not deducted.
            labelView.measure(labelWidthSpec, heightMeasureSpec);

            if (exactWidth) {
                minHeight = Math.max(labelView.getMeasuredHeight(), minHeight);
            } else {
                // With an unbounded width, the width is the padding plus the summed label widths;
                // the gutter is not added here.
                minWidth += labelView.getMeasuredWidth();
                minHeight = Math.max(labelView.getMeasuredHeight(), minHeight);
            }
        }

        if (exactWidth) {
            // In bounded mode the header reports the full width given to it, whatever the labels
            // measured.
            minWidth = width;
        }
        // The height is the tallest measured label plus the top and bottom padding.
        return Pair.create(minWidth, minHeight + verticalPadding);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        LogUtils.debug(LOG_KEY, "onLayout changed=%b left=%d top=%d right=%d bottom=%d", changed, left, top, right, bottom);

        int start;
        final int gutterWidth = commonData.getWeekNumberLabelWidth();

        // Labels always run from the start edge, which is the right edge for right-to-left
        // layouts.
        final boolean isRtl = ViewUtils.isViewRtl(this);

        if (isRtl) {
            // For right-to-left layouts with width 720, gutter 48 and right padding 10, start is
            // 662, and a 93 px first label spans 569 to 662.
            start = getMeasuredWidth() - gutterWidth - getPaddingRight();
        } else {
            // For left-to-right layouts with gutter 48 and left padding 10, the first label begins
            // at x = 58.
            start = gutterWidth + getPaddingLeft();
        }

        // Laying out the labels from the start edge.
        int childVisibility;
        int labelWidth;
        for (CompoundLabelView labelView : labelViews) {
            childVisibility = labelView.getVisibility();
            if (childVisibility == GONE) {
                continue;
            }
            labelWidth = labelView.getMeasuredWidth();
            // INVISIBLE labels are not laid out but still advance start, leaving a gap; GONE
            // labels are skipped before this.
            if (childVisibility == VISIBLE) {
                if (isRtl) {
                    // Every label is placed at top 0 with its measured height, so top padding does
                    // not shift the labels.
                    labelView.layout(start - labelWidth, 0, start, labelView.getMeasuredHeight());
                } else {
                    labelView.layout(start, 0, start + labelWidth, labelView.getMeasuredHeight());
                }
            }
            if (isRtl) {
                start -= labelWidth;
            } else {
                start += labelWidth;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        LogUtils.debug(LOG_KEY, "onRestoreInstanceState");

        // Only a ViewDataManager.SavedState is restored, using the same keys that
        // onSaveInstanceState wrote.
        if (state instanceof ViewDataManager.SavedState) {
            try {
                final ViewDataManager.SavedState ss = (ViewDataManager.SavedState) state;

                super.onRestoreInstanceState(ss.getSuperState());

                ss.restoreManagedData("ViewDataManager_primary_managed_data", headerData);
                if (ownsCommonData) {
                    // Shared common data is left to whoever supplied it, so it is restored only
                    // when this view created it.
                    ss.restoreManagedData("ViewDataManager_common_managed_data", commonData);
                }

                // setSelected also pushes the restored selection to the labels and the background
                // and notifies the listener on a change.
                setSelected(ss.isManaged());
                return;

            } catch (IllegalArgumentException e) {
                // A mismatched managed-data restore falls through to the error log and a plain
                // superclass restore below.
                LogUtils.errorWithThrowable(LOG_KEY, e, "onRestoreInstanceState: tried to restore the wrong managed data");
            }
        }

        // Reached when the state is another class or the managed restore threw.
        LogUtils.error(LOG_KEY, "onRestoreInstanceState: got wrong state for this view (id: %d) Another view has the same id", getId());
        super.onRestoreInstanceState(state);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        LogUtils.debug(LOG_KEY, "onSaveInstanceState");

        // put super state and managed state into saved state
        final ViewDataManager.SavedState ss = new ViewDataManager.SavedState(super.onSaveInstanceState(), isSelected());
        // The header data is always saved; the common data and the device config only when this
        // view owns them.
        ss.saveManagedData("ViewDataManager_primary_managed_data", headerData);
        if (ownsCommonData) {
            ss.saveManagedData("ViewDataManager_common_managed_data", commonData);
            ViewDataManager.putDeviceConfig(getContext(), commonData.getData());
        }
        return ss;
    }

    /**
     * Factory hook called from the constructor; a subclass may return a HeaderDataManager subclass
     * bound to the given common data.
     */
    protected HeaderDataManager createHeaderData(Context context, AbstractDataManager theirData) {
        return new HeaderDataManager(context, theirData);
    }

    /**
     * Shows/hides the day of the week.
     *
     * @param calendarDayOfWeek The day of the week to show or hide. {@link Calendar#MONDAY} etc.
     * @param visible {@code true} means the day will be visible.
     */
    private void setDayVisible(final int calendarDayOfWeek, final boolean visible) {
        // adjustDayOfWeek's result minus one indexes labelViews, so it must be 1..7 for the seven
        // label positions.
        final int zeroIndexedDOW = AbstractMonthWeekView.adjustDayOfWeek(calendarDayOfWeek, commonData.getLogicalFirstDayOfWeek()) - 1;
        final CompoundLabelView labelView = labelViews.get(zeroIndexedDOW);
        if (visible) {
            labelView.setVisibility(VISIBLE);
            // visibleDays is the divisor measureLabels uses to split the available width.
            visibleDays.add(calendarDayOfWeek);
        } else {
            labelView.setVisibility(GONE);
            visibleDays.remove(calendarDayOfWeek);
        }
    }

    /**
     * Called seven times during construction; a null return fails the constructor's precondition.
     */
    protected abstract CompoundLabelView createLabelView(Context context, MonthViewData commonData, AttributeSet attrs, int defStyle, int defStyleRes);

    /**
     * Used only when no common data is passed to the constructor; the view then owns the result.
     */
    protected abstract MonthViewData createCommonData(Context context, AttributeSet attrs);

    /**
     * A non-static inner class, so its callbacks write straight to the outer view's labels,
     * dayViews and labelFormat.
     */
    public class HeaderDataManager extends ViewDataManager {

        private static final String KEY_LABEL_VIEW_IDS = "AbstractMonthHeaderView_label_view_ids";

        public HeaderDataManager(Context context, AbstractDataManager theirData) {
            // It manages only the label id key; the common data, passed as theirData, supplies the
            // MonthCommonData keys seen in onDataReady.
            super(context, Collections.singletonList(KEY_LABEL_VIEW_IDS), theirData, null);
        }

        public void setLabelViewIds(int[] labelViewIds) {
            setIntArray(KEY_LABEL_VIEW_IDS, labelViewIds);
        }

        public int[] getLabelViewIds() {
            return getIntArray(KEY_LABEL_VIEW_IDS);
        }

        @Override
        protected List<AbstractDataManager.CompoundRule> createCompoundRules() {
            return Collections.singletonList(new AbstractDataManager.CompoundRule(Collections.singletonList(KEY_LABEL_VIEW_IDS),
                    new AbstractDataManager.RuleListener() {
                @Override
                public void onRuleSatisfied() {
                    // Ids are applied by position, so the array must hold at least seven entries
                    // in labelViews order.
                    final int[] labelViewIds = getLabelViewIds();
                    for (int index = 0; index < 7; index++) {
                        labelViews.get(index).setId(labelViewIds[index]);
                    }
                }
            }));
        }

        @Override
        protected Bundle createState(final Context context) {
            // An empty bundle: this manager keeps no extra state beyond its managed key.
            return new Bundle();
        }

        @Override
        protected void onDataReady(final Set<String> keys) {
            // keys holds only the keys that changed, so each block below runs only when its inputs
            // changed.
            LogUtils.debug(LOG_KEY, "onDataReady with %d changed keys", keys.size());

            // calendar first day of week set?
            final boolean dayOfWeekFlagSet = keys.contains("MonthCommonData_logical_first_day_of_week");

            // label format set?
            final boolean labelFormatSet = keys.contains("MonthCommonData_header_label_format");

            if (labelFormatSet) {
                // determine format for header labels
                switch (commonData.getHeaderLabelFormat()) {
                    case 1:
                        labelFormat = android.text.format.DateFormat.getBestDateTimePattern(java.util.Locale.getDefault(), "EEEEE");
                        break;
                    case 2:
                        labelFormat = android.text.format.DateFormat.getBestDateTimePattern(java.util.Locale.getDefault(), "EEEEEE");
                        break;
                    case 3:
                        labelFormat = android.text.format.DateFormat.getBestDateTimePattern(java.util.Locale.getDefault(), "EEE");
                        break;
                    default:
                        labelFormat = null;
                }

                // With no pattern the header is GONE, and the relabelling below skips every label.
                if (labelFormat == null) {
                    setVisibility(GONE);
                } else {
                    setVisibility(VISIBLE);
                }
            }

            // if these things changed the view needs to be synced with the data for the header views
            final boolean resetViews = dayOfWeekFlagSet || labelFormatSet
                    || keys.contains("MonthCommonData_selected_background_colour") || keys.contains("MonthCommonData_selected_text_colour")
                    || keys.contains("MonthCommonData_header_label_background_layout")
                    || keys.contains("MonthCommonData_header_label_foreground_layout")
                    || keys.contains("MonthCommonData_header_label_text_size")
                    || keys.contains("MonthCommonData_header_label_text_colour")
                    || keys.contains("MonthCommonData_header_label_text_style")
                    || keys.contains("MonthCommonData_header_label_text_gravity")
                    || keys.contains("MonthCommonData_header_label_preferred_height")
                    || keys.contains("MonthCommonData_header_label_start_padding")
                    || keys.contains("MonthCommonData_header_label_top_padding")
                    || keys.contains("MonthCommonData_header_label_end_padding")
                    || keys.contains("MonthCommonData_header_label_bottom_padding");

            if (resetViews) {
                // walk through the views assign the dates to them
                final Calendar dayCalendar = UserTimezone.newCalendar(getContext());
                // Moves the calendar to the logical first day within the current week; each label
                // then advances it by one day.
                dayCalendar.set(Calendar.DAY_OF_WEEK, commonData.getLogicalFirstDayOfWeek());

                // the day of week to label mapping is rebuilt below
                dayViews.clear();

                for (CompoundLabelView labelView : labelViews) {
                    // With a null format the label is left unchanged, but the calendar still
                    // advances so positions stay aligned.
                    if (labelFormat != null) {
                        final CompoundLabelView.CompoundLabelData labelViewData = labelView.getData();

                        labelViewData.setBackgroundLayout(commonData.getHeaderLabelBackgroundLayout());
                        labelViewData.setForegroundLayout(commonData.getHeaderLabelForegroundLayout());
                        labelViewData.setText(String.valueOf(android.text.format.DateFormat.format(labelFormat, dayCalendar)));
                        labelViewData.setTextSize(commonData.getHeaderLabelTextSize());
                        labelViewData.setTextColour(commonData.getHeaderLabelTextColour());
                        labelViewData.setSelectedBackgroundColour(commonData.getSelectedBackgroundColour());
                        labelViewData.setSelectedTextColour(commonData.getSelectedTextColour());
                        labelViewData.setTextStyle(commonData.getHeaderLabelTextStyle());
                        labelViewData.setTextGravity(commonData.getHeaderLabelTextGravity());
                        labelViewData.setPreferredHeight(commonData.getHeaderLabelPreferredHeight());
                        labelViewData.setLabelPaddingStart(commonData.getHeaderLabelStartPadding());
                        labelViewData.setLabelPaddingTop(commonData.getHeaderLabelTopPadding());
                        labelViewData.setLabelPaddingEnd(commonData.getHeaderLabelEndPadding());
                        labelViewData.setLabelPaddingBottom(commonData.getHeaderLabelBottomPadding());
                        // The accessibility description uses its own format, separate from the
                        // visible label pattern.
                        labelView.setContentDescription(String.valueOf(android.text.format.DateFormat.format(commonData.getHeaderDescriptionFormat(),
                                dayCalendar)));
                        labelView.setFocusable(true);

                        // With Monday as the first day, the seven labels map to keys 2, 3, 4, 5,
                        // 6, 7 and then 1 for Sunday.
                        dayViews.put(dayCalendar.get(Calendar.DAY_OF_WEEK), labelView);
                    }
                    // Adding by DAY_OF_YEAR rolls across month and year ends, so seven steps
                    // always give seven different weekdays.
                    dayCalendar.add(Calendar.DAY_OF_YEAR, 1);
                }
            }

            // apply visibility settings
            final boolean showSunday = commonData.getShowSunday();
            final boolean showMonday = commonData.getShowMonday();
            final boolean showTuesday = commonData.getShowTuesday();
            final boolean showWednesday = commonData.getShowWednesday();
            final boolean showThursday = commonData.getShowThursday();
            final boolean showFriday = commonData.getShowFriday();
            final boolean showSaturday = commonData.getShowSaturday();
            // when no day is set to be shown, all days are shown
            final boolean showAllDays = !showSunday && !showMonday && !showTuesday && !showWednesday && !showThursday
                    && !showFriday && !showSaturday;
            // Every day is re-evaluated when any show flag changed, because the all-days rule
            // depends on all of them, or when the first day of the week changed, because that
            // moves every label.
            final boolean visibilityChanged = dayOfWeekFlagSet || keys.contains("MonthCommonData_show_sunday")
                    || keys.contains("MonthCommonData_show_monday") || keys.contains("MonthCommonData_show_tuesday")
                    || keys.contains("MonthCommonData_show_wednesday") || keys.contains("MonthCommonData_show_thursday")
                    || keys.contains("MonthCommonData_show_friday") || keys.contains("MonthCommonData_show_saturday");
            // For example, with only Saturday and Sunday shown, two labels stay VISIBLE and
            // measureLabels gives each half the available width.
            if (visibilityChanged) {
                setDayVisible(Calendar.SUNDAY, showAllDays || showSunday);
                setDayVisible(Calendar.MONDAY, showAllDays || showMonday);
                setDayVisible(Calendar.TUESDAY, showAllDays || showTuesday);
                setDayVisible(Calendar.WEDNESDAY, showAllDays || showWednesday);
                setDayVisible(Calendar.THURSDAY, showAllDays || showThursday);
                setDayVisible(Calendar.FRIDAY, showAllDays || showFriday);
                setDayVisible(Calendar.SATURDAY, showAllDays || showSaturday);
            }
        }
    }
}
