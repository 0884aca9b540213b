/*
 * Draws one date cell of a month grid as a ViewGroup that stacks an optional inflated background,
 * a DateDecorationView and an optional inflated foreground, all sized to the whole cell. The
 * cell's date, month pivot date, row, column and decoration id live in the inner
 * AbstractDateViewData manager; its compound rules and onDataReady react to changes in those keys
 * and in the shared MonthViewData by recomputing visibility, content description, decorators,
 * child layouts and padding. A cell built without common data is top-level: it creates its own
 * MonthViewData, gets default state and saves that common data. Cells built with common data share
 * it with their parent. Touches on the cell or its foreground go through onTouch, which turns a
 * press and release into performClick, and performClick toggles selection by the common data's
 * pick rules.
 */
package com.garrobex.calendar.ui.month;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.calendar.AbstractDataManager;
import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.Styleables;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.ui.ViewDataManager;
import com.garrobex.calendar.ui.ViewUtils;
import com.garrobex.calendar.ui.month.decoration.DateDecorationView;
import com.garrobex.common.ui.util.Preconditions;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public abstract class AbstractDateView extends ViewGroup implements
        View.OnTouchListener {
    public AbstractDateView(final Context context) {
        this(context, null);
    }

    public AbstractDateView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbstractDateView(final Context context, final AttributeSet attrs,
                            final int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public AbstractDateView(final Context context, final AttributeSet attrs,
                            final int defStyleAttr, final int defStyleRes) {
        this(context, null, 0, 0, attrs, defStyleAttr, defStyleRes);
    }

    public AbstractDateView(final Context context,
                            final MonthViewData commonData, final int rowIndex,
                            final int columnIndex, final AttributeSet attrs,
                            final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // A null commonData marks a standalone cell that owns its MonthViewData; nested cells
        // reuse the parent's instance and must never save or restore it themselves.
        isTopLevel = commonData == null;
        LogUtils.debug(LOG_TAG, "create isTopLevel=%b", isTopLevel);
        if (isTopLevel) {
            this.commonData = createCommonData(context, attrs);
        } else {
            this.commonData = commonData;
        }
        decorationView =
                new DateDecorationView(context, attrs, defStyleAttr, defStyleRes);
        // The decoration is the first child; a background inflated later is moved behind it by
        // bringToFront in onDataReady.
        addView(decorationView);
        data = new AbstractDateViewData(context, this.commonData, attrs);
        // Nested cells take row and column from the arguments; a top-level cell gets them from XML
        // attributes or from the defaults in createState.
        if (!isTopLevel) {
            data.setRowIndex(rowIndex);
            data.setColumnIndex(columnIndex);
        }
        // Registers this view as its own touch listener through super, because the overridden
        // setOnTouchListener only stores an outside listener to be chained from onTouch.
        super.setOnTouchListener(this);
        // Comes last so that any rule or onDataReady callback it causes finds data, decorationView
        // and commonData already assigned.
        data.refreshInternal(true);
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        Preconditions.checkNotNull(view);
        Preconditions.checkNotNull(event);
        // Only this cell or its foreground may call in, since the foreground is given this object
        // as its touch listener in onDataReady.
        com.google.common.base.Preconditions.checkArgument(view == this || view == foregroundView);

        boolean unhandled = true; // Does this event still need to be handled?

        // DOWN arms a press and is claimed; an UP that follows an armed press clicks once and
        // disarms. Other actions such as MOVE or CANCEL leave the pressed flag as it is.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                unhandled = false;
                break;
            case MotionEvent.ACTION_UP:
                if (pressed) {
                    pressed = false;
                    performClick();
                    unhandled = false;
                }
        }

        // The outside listener sees every event, even one already handled here, and can mark an
        // unhandled one as handled.
        if (touchListener != null && touchListener.onTouch(this, event)) {
            unhandled = false;
        }

        // Events are consumed only when touch selection is on; otherwise they go on to the parent
        // even though the press was recorded. Example: with touchSelectable true, DOWN returns
        // true, so the matching UP is also delivered here.
        return commonData.getTouchSelectable() != false && !unhandled;
    }

    @Override
    public boolean performClick() {
        // Update selection state.
        final boolean isSelected = isSelected();
        // Example: touchSelectable true and touchUnselectable false means a tap selects an
        // unselected date, and a tap on a selected date leaves it selected.
        if ((commonData.getTouchSelectable() && !isSelected) ||
                (commonData.getTouchUnselectable() && isSelected)) {
            // Toggle selection if in a mulit- (*Unselectable=true) or single-
            // pick (*Unselectable=false) and the date in not selected or in
            // full un/multi-pick (*Unselectable=true) and the date is selected
            if (isDifferentMonth() && !commonData.getShowOuterDays()) {
                // Disallow selecting outer days if outer days are not shown.
                return super.performClick();
            }
            // Want to select if single-, multi-pick and not selected,
            // or if unselected and unpick enabled.
            final boolean select = !isSelected;
            // Runs before setSelected(select) in both directions, that is, when selecting and when
            // unselecting.
            ViewUtils.clearParentSelection(this);
            setSelected(select);
        }
        return super.performClick();
    }

    @Override
    public void setOnTouchListener(final View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public void setContentDescription(final CharSequence contentDescription) {
        // When a foreground exists it covers the cell and takes the touches, so it gets the
        // description and the focus; an empty or null description makes the cell unfocusable.
        super.setContentDescription(contentDescription);
        if (foregroundView != null) {
            foregroundView.setContentDescription(contentDescription);
            foregroundView.setFocusable(!TextUtils.isEmpty(contentDescription));
        } else {
            setFocusable(!TextUtils.isEmpty(contentDescription));
        }
    }

    @Override
    public void setSelected(final boolean selected) {
        final DateKey date = data.getDate();
        LogUtils.debug(LOG_TAG, "setSelected selected=%b date=%s", selected, date);
        // The old value is read before super changes it, so the listener fires only on a real
        // change and not on repeated calls with the same value.
        final boolean oldSelected = isSelected();
        super.setSelected(selected);
        if (selected != oldSelected && selectedChangeListener != null) {
            selectedChangeListener.onViewSelected(this, selected);
        }
    }

    public void setOnSelectedChangeListener(final ViewUtils.OnViewSelectedListener listener) {
        selectedChangeListener = listener;
    }

    protected abstract MonthViewData createCommonData(final Context context,
                                                      final AttributeSet attrs);

    protected abstract Pair<Integer, Integer> computeMeasuredSize(int widthMeasureSpec,
                                                                  int heightMeasureSpec);

    /**
     * Restore state bundle to before re-created or configuration change.
     */
    public void restoreState(Bundle c) {
        // Reads the two entries written by saveInstanceState; a missing entry is skipped, so a
        // partial bundle restores what it has.
        Preconditions.checkNotNull(c);
        // restore UI objects
        Parcelable selfState = c.getParcelable(STATE_KEY_SELF);
        if (selfState != null) {
            onRestoreInstanceState(selfState);
        }
        Bundle childDecorationState = c.getBundle(STATE_KEY_CHILD_DECORATION);
        if (childDecorationState != null) {
            decorationView.restoreInstanceState(childDecorationState);
        }
    }

    /**
     * Save them state of the view before the configuration change.
     */
    public Bundle saveInstanceState() {
        // Calls onSaveInstanceState directly rather than through the view-id dispatch, so the
        // state is captured even for cells without an id, such as recycled list rows.
        Bundle c = new Bundle();
        c.putParcelable(STATE_KEY_SELF, onSaveInstanceState());
        c.putBundle(STATE_KEY_CHILD_DECORATION, decorationView.saveInstanceState());
        return c;
    }

    public AbstractDateViewData getData() {
        return data;
    }

    public MonthViewData getCommonData() {
        return commonData;
    }

    /**
     * Compute the day of week from the column index.
     *
     * @return Calendar.{@link java.util.Calendar#SUNDAY SUNDAY}, etc
     */
    public int getDayOfWeek() {
        // Depends only on the column index and the common data, not on the stored date.
        return commonData.getDayOfWeekForIndex(data.getColumnIndex());
    }

    public boolean isDifferentMonth() {
        // Compares the month fields only, so a date in the same month of a different year counts
        // as the same month. Both date and pivot must already be set.
        return data.getDate().getMonth() != data.getPivotDate().getMonth();
    }

    public String getBaseContentDescription() {
        return baseContentDescription;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LogUtils.debug(LOG_TAG, "onAttachedToWindow id=%d type=%s hasWeekParent=%b",
                getId(), this.getClass().getName(), getParent() instanceof AbstractMonthWeekView);
        // Decoration ids are assigned only when this cell has an id. The decoration keeps its own
        // id unless it has none or hasParentWithId reports true, in which case a fresh one is
        // generated.
        if (getId() != View.NO_ID) {
            LogUtils.debug(LOG_TAG, "assign ids to children");
            // assign ids if they don't have them
            int decorationViewId = decorationView.getId();
            if (decorationViewId == View.NO_ID || ViewUtils.hasParentWithId(decorationView)) {
                decorationViewId = generateViewId();
            }
            // The id is stored in the data so it is saved with the state, and the
            // DECORATION_VIEW_ID rule applies it to the decoration view.
            data.setDecorationViewId(decorationViewId);
        }

        // Flushes changes made while the cell was detached, first its own data and then the shared
        // common data.
        if (data.hasPendingChanges()) {
            data.refresh();
        }
        if (commonData.hasPendingChanges()) {
            commonData.refresh();
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        LogUtils.debug(LOG_TAG, LogUtils.describeMeasureSpecs(widthMeasureSpec, heightMeasureSpec));

        // The subclass decides the cell size; every child is then forced to exactly that size so
        // that the layers overlap fully.
        final Pair<Integer, Integer> measuredSize =
                computeMeasuredSize(widthMeasureSpec, heightMeasureSpec);

        final int width = measuredSize.first;
        final int height = measuredSize.second;
        LogUtils.debug(LOG_TAG, "set measured dimension w=%d h=%d", width, height);

        decorationView.measure(MeasureSpec.makeMeasureSpec(width,
                        MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height,
                        MeasureSpec.EXACTLY));
        if (backgroundView != null) {
            backgroundView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        if (foregroundView != null) {
            foregroundView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top,
                            final int right, final int bottom) {
        LogUtils.debug(LOG_TAG, "onLayout changed=%b left=%d top=%d right=%d bottom=%d",
                changed, left, top, right, bottom);

        final int width = right - left;
        final int height = bottom - top;

        // Children are placed in this view's own coordinates (0,0 to width,height), and any child
        // that is not VISIBLE is not laid out.
        if (backgroundView != null && backgroundView.getVisibility() == VISIBLE) {
            backgroundView.layout(0, 0, width, height);
        }

        // layout the date decoration view to be the same size in the top-left
        // corner.
        if (decorationView.getVisibility() == VISIBLE) {
            decorationView.layout(0, 0, width, height);
        }

        // layout the foreground (listens to touch events) to cover the same
        // size in the top-left corner.
        if (foregroundView != null && foregroundView.getVisibility() == VISIBLE) {
            foregroundView.layout(0, 0, width, height);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        LogUtils.debug(LOG_TAG, "onRestoreInstanceState");
        // Only a ViewDataManager.SavedState is accepted. The common data is restored only by the
        // top-level owner, and the selection comes from the flag that onSaveInstanceState filled
        // with isSelected().
        if (state instanceof ViewDataManager.SavedState) {
            try {
                final ViewDataManager.SavedState s = (ViewDataManager.SavedState) state;
                super.onRestoreInstanceState(s.getSuperState());
                s.restoreManagedData("ViewDataManager_primary_managed_data", data);
                if (isTopLevel) {
                    s.restoreManagedData("ViewDataManager_common_managed_data", commonData);
                }
                setSelected(s.isManaged());
                return;
            } catch (IllegalArgumentException e) {
                LogUtils.errorWithThrowable(LOG_TAG, e, "onRestoreInstanceState: tried to " +
                        "restore the wrong managed data");
            }
        }
        // We either got the wrong state to restore, or couldn't restore the managed data
        LogUtils.error(LOG_TAG, "onRestoreInstanceState: got wrong state for this view (id: %d) " +
                "Another view has the same id", getId());
        // In the fallback case the whole unknown state goes to super unchanged, so the cell keeps
        // its current data.
        super.onRestoreInstanceState(state);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        LogUtils.debug(LOG_TAG, "onSaveInstanceState");
        // Mirrors onRestoreInstanceState: the same two managed-data keys are used, and only the
        // top-level cell writes the common data.
        final ViewDataManager.SavedState s =
                new ViewDataManager.SavedState(super.onSaveInstanceState(), isSelected());
        s.saveManagedData("ViewDataManager_primary_managed_data", data);
        if (isTopLevel) {
            s.saveManagedData("ViewDataManager_common_managed_data", commonData);
        }
        return s;
    }

    protected void updateContentDescription(final DateKey date) {
        // when date changes, recalculate contentDescription or clickable properties
        setSelected(false);
        // Hidden outer-month days get no description and an inert foreground. Visible days restore
        // the foreground's clickability as recorded when it was inflated.
        if (isDifferentMonth() && !commonData.getShowOuterDays()) {
            baseContentDescription = null;
            if (foregroundView != null) {
                foregroundView.setFocusable(false);
                foregroundView.setClickable(false);
            }
        } else {
            if (foregroundView != null) {
                foregroundView.setClickable(foregroundClickable);
            }
            final Context context = getContext();
            final DateKey today = new DateKey(UserTimezone.newCalendar(context));
            final Calendar calendar = UserTimezone.calendarForDateKey(context, date);
            // The format is chosen by whether the date falls in the current year in the user's
            // time zone. Example: a date in this year passes true, so the shorter format for the
            // current year is likely used; a date in another year passes false.
            baseContentDescription = String.valueOf(DateFormat.format(
                    commonData.getDateDescriptionFormat(
                            date.getYear() == today.getYear()),
                    calendar));
        }
        setContentDescription(baseContentDescription);
    }

    private void recalculateVisibility() {
        final int oldVisibility = getVisibility();
        final boolean dontShowAnyDayOfWeek =
                !commonData.getShowSunday() && !commonData.getShowMonday() &&
                        !commonData.getShowTuesday() && !commonData.getShowWednesday() &&
                        !commonData.getShowThursday() && !commonData.getShowFriday() &&
                        !commonData.getShowSaturday();

        boolean show;
        LogUtils.debug(LOG_TAG, "recalculateVisibility date=%s", data.getDate());

        // If every weekday flag is off, the filter is treated as absent and all days are shown,
        // rather than hiding the whole grid.
        if (dontShowAnyDayOfWeek) {
            show = true;
        } else {
            switch (getDayOfWeek()) {
                case Calendar.SUNDAY:
                    show = commonData.getShowSunday();
                    break;
                case Calendar.MONDAY:
                    show = commonData.getShowMonday();
                    break;
                case Calendar.TUESDAY:
                    show = commonData.getShowTuesday();
                    break;
                case Calendar.WEDNESDAY:
                    show = commonData.getShowWednesday();
                    break;
                case Calendar.THURSDAY:
                    show = commonData.getShowThursday();
                    break;
                case Calendar.FRIDAY:
                    show = commonData.getShowFriday();
                    break;
                case Calendar.SATURDAY:
                    show = commonData.getShowSaturday();
                    break;
                // An unknown day of week leaves visibility untouched and skips the relayout.
                default:
                    LogUtils.warn(LOG_TAG, "recalculateVisibility() called but mDayOfWeek " +
                            "not initialized");
                    return;
            }
        }
        if (!show) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
        }
        LogUtils.debug(LOG_TAG, "recalculateVisibility set to %d", getVisibility());
        // A relayout is requested only when visibility actually changed, so refreshes that change
        // nothing stay cheap.
        if (getVisibility() != oldVisibility) {
            requestLayout();
        }
    }

    /**
     * Keeps the per-cell values as managed keys on top of the common data manager, so they take
     * part in change tracking, compound rules and saved state.
     */
    public class AbstractDateViewData extends ViewDataManager {
        public AbstractDateViewData(final Context context,
                                    final AbstractDataManager commonManager,
                                    final AttributeSet attrs) {
            // The five keys tracked for each cell; common data keys come through commonManager.
            super(context, Arrays.asList(DATE_KEY,
                    PIVOT_DATE_KEY,
                    ROW_KEY,
                    COLUMN_KEY,
                    DECORATION_VIEW_ID),
                    commonManager, null);
            if (attrs != null) {
                final TypedArray a =
                        context.obtainStyledAttributes(attrs,
                                Styleables.Styleable.MonthView);
                // Dates are read as DateKey strings, and an empty attribute is ignored so the
                // default state is kept. Row and column fall back to their current values.
                if (a.hasValue(Styleables.Styleable.MonthView_monthViewDate)) {
                    final String date =
                            a.getString(Styleables.Styleable.MonthView_monthViewDate);
                    if (!TextUtils.isEmpty(date)) {
                        setDate(new DateKey(date));
                    }
                }
                if (a.hasValue(Styleables.Styleable.MonthView_monthViewPivotDate)) {
                    final String date =
                            a.getString(Styleables.Styleable.MonthView_monthViewPivotDate);
                    if (!TextUtils.isEmpty(date)) setPivotDate(new DateKey(date));
                }
                if (a.hasValue(Styleables.Styleable.MonthView_monthViewRowIndex)) {
                    setRowIndex(a.getInteger(
                            Styleables.Styleable.MonthView_monthViewRowIndex, getRowIndex()));
                    LogUtils.debug(LOG_TAG, "set row %d", getRowIndex());
                }
                if (a.hasValue(Styleables.Styleable.MonthView_monthViewColumnIndex)) {
                    setColumnIndex(a.getInteger(
                            Styleables.Styleable.MonthView_monthViewColumnIndex, getColumnIndex()));
                    LogUtils.debug(LOG_TAG, "set col %d", getColumnIndex());
                }
                // The TypedArray is recycled once all attributes are read, and only when
                // attributes were given.
                a.recycle();
            }
        }

        public void setDate(final DateKey date) {
            setParcelable(DATE_KEY, date);
        }

        public void setPivotDate(final DateKey date) {
            setParcelable(PIVOT_DATE_KEY, date);
        }

        public void setRowIndex(final int rowIndex) {
            setInt(ROW_KEY, rowIndex);
        }

        public void setColumnIndex(final int columnIndex) {
            setInt(COLUMN_KEY, columnIndex);
        }

        public void setDecorationViewId(final int id) {
            setInt(DECORATION_VIEW_ID, id);
        }

        public DateKey getDate() {
            return (DateKey) getParcelable(DATE_KEY);
        }

        public DateKey getPivotDate() {
            return (DateKey) getParcelable(PIVOT_DATE_KEY);
        }

        public int getRowIndex() {
            return getInt(ROW_KEY);
        }

        public int getColumnIndex() {
            return getInt(COLUMN_KEY);
        }

        public int getDecorationViewId() {
            return getInt(DECORATION_VIEW_ID);
        }

        @Override
        protected List<AbstractDataManager.CompoundRule> createCompoundRules() {
            // Two rules: one for the date and pivot pair, and one that copies the stored
            // decoration id onto the decoration view.
            return Arrays.asList(
                    new AbstractDataManager.CompoundRule(
                            Arrays.asList(DATE_KEY, PIVOT_DATE_KEY),
                            new AbstractDataManager.RuleListener() {
                                @Override
                                public void onRuleSatisfied() {
                                    // check in case this data has not been initialized, this prevents an NPE
                                    if (AbstractDateView.this.data != null) {
                                        // Both keys are removed from changedKeys before visibility
                                        // and description are recomputed for the date pair.
                                        changedKeys.remove(DATE_KEY);
                                        changedKeys.remove(PIVOT_DATE_KEY);
                                        recalculateVisibility();
                                        updateContentDescription(getDate());
                                    }
                                }
                            }),
                    new AbstractDataManager.CompoundRule(
                            Collections.singletonList(DECORATION_VIEW_ID),
                            new AbstractDataManager.RuleListener() {
                                @Override
                                public void onRuleSatisfied() {
                                    decorationView.setId(getDecorationViewId());
                                }
                            })
            );
        }

        @Override
        protected void onDataReady(final Set<String> changedKeys) {
            LogUtils.debug(LOG_TAG, "onDataReady with %d changed keys", changedKeys.size());

            // Visibility and description need both the date and the pivot, so before both are set
            // only common-data changes are handled.
            if (hasKey(DATE_KEY) && hasKey(PIVOT_DATE_KEY)) {
                // A change to any weekday flag or to the outer-days flag recomputes visibility.
                if (changedKeys.contains("MonthCommonData_show_sunday") ||
                        changedKeys.contains("MonthCommonData_show_monday") ||
                        changedKeys.contains("MonthCommonData_show_tuesday") ||
                        changedKeys.contains("MonthCommonData_show_wednesday") ||
                        changedKeys.contains("MonthCommonData_show_thursday") ||
                        changedKeys.contains("MonthCommonData_show_friday") ||
                        changedKeys.contains("MonthCommonData_show_saturday") ||
                        changedKeys.contains("MonthCommonData_show_outer_days")) {
                    LogUtils.debug(LOG_TAG, "react to show day of week or outer day change");
                    recalculateVisibility();
                }

                if (changedKeys.contains(DATE_KEY) || changedKeys.contains(PIVOT_DATE_KEY)) {
                    updateContentDescription(getDate());
                }
            }

            if (changedKeys.contains("MonthCommonData_date_decoration_configuration")) {
                LogUtils.debug(LOG_TAG, "react to decoration configuration change");
                if (commonData.getDecorations() != null) {
                    decorationView.setDecorators(commonData.getDecorations());
                } else {
                    LogUtils.error(LOG_TAG, "decorators from MonthCommonData is null");
                }
            }


            if (changedKeys.contains("MonthCommonData_date_background_layout")) {
                LogUtils.debug(LOG_TAG, "react to background layout change");
                // The background replaces any earlier one; bringing the decoration to the front
                // keeps it drawn above the new background.
                backgroundView = inflateChild(AbstractDateView.this, backgroundView,
                        commonData.getDateBackgroundLayout());
                decorationView.bringToFront();
            }

            if (changedKeys.contains("MonthCommonData_date_foreground_layout")) {
                LogUtils.debug(LOG_TAG, "react to foreground layout change");
                // A new foreground gets the current description, routes its touches to onTouch and
                // records its own clickable flag for later use in updateContentDescription. Here
                // focus is tested against null only, not against empty text.
                foregroundView = inflateChild(AbstractDateView.this, foregroundView,
                        commonData.getDateForegroundLayout());
                if (foregroundView != null) {
                    final CharSequence contentDescription = getContentDescription();
                    foregroundView.setContentDescription(contentDescription);
                    foregroundView.setFocusable(contentDescription != null);
                    foregroundView.setOnTouchListener(AbstractDateView.this);
                    // save whether the view is clickable
                    foregroundClickable = foregroundView.isClickable();
                } else {
                    foregroundClickable = false;
                }
            }

            if (changedKeys.contains("MonthCommonData_date_decoration_start_padding") ||
                    changedKeys.contains("MonthCommonData_date_decoration_top_padding") ||
                    changedKeys.contains("MonthCommonData_date_decoration_end_padding") ||
                    changedKeys.contains("MonthCommonData_date_decoration_bottom_padding")) {
                LogUtils.debug(LOG_TAG, "react to padding change");
                // All four paddings are reapplied together whenever any one of them changed.
                decorationView.setPadding(
                        commonData.getDateDecorationStartPadding(),
                        commonData.getDateDecorationTopPadding(),
                        commonData.getDateDecorationEndPadding(),
                        commonData.getDateDecorationBottomPadding()
                );
            }
        }

        @Override
        protected Bundle createState(final Context context) {
            final Bundle state = new Bundle();
            // Only a top-level cell gets defaults: the date and pivot are today in the user's time
            // zone, and row and column are 0. Nested cells start empty and get these from the
            // constructor and their parent.
            if (isTopLevel) {
                // populate default state if this is the top level view
                final Calendar calendar = UserTimezone.newCalendar(context);
                state.putParcelable(DATE_KEY, new DateKey(calendar));
                state.putParcelable(PIVOT_DATE_KEY, new DateKey(calendar));
                state.putInt(ROW_KEY, 0);
                state.putInt(COLUMN_KEY, 0);
            }
            return state;
        }
    }

    private final static String LOG_TAG = "AbstractDateView";

    /**
     * Keys of the Bundle written by saveInstanceState and read by restoreState.
     */
    private static final String STATE_KEY_SELF = "AbstractDateView_state_key_self_state";
    // Only save the state of the child decoration view
    private static final String STATE_KEY_CHILD_DECORATION = "AbstractDateView_state_key_child_decoration_state";

    /**
     * Managed-data keys, used both for change tracking and in saved state.
     */
    private static final String DATE_KEY = "AbstractDateView_date";
    private static final String PIVOT_DATE_KEY = "AbstractDateView_month_pivot_date";
    private static final String ROW_KEY = "AbstractDateView_row_index";
    private static final String COLUMN_KEY = "AbstractDateView_column_index";
    private static final String DECORATION_VIEW_ID = "AbstractDateView_decoration_view_id";

    private View.OnTouchListener touchListener;
    private ViewUtils.OnViewSelectedListener selectedChangeListener;
    private String baseContentDescription; // the description to be used
    private boolean foregroundClickable; // whether the view can be clicked, this is set by the foreground layout

    /**
     * True only for a cell created without shared common data; it decides who creates, saves and
     * restores that data.
     */
    protected final boolean isTopLevel;
    protected final DateDecorationView decorationView;
    protected View backgroundView;
    protected View foregroundView;

    private final AbstractDateViewData data;
    private final MonthViewData commonData;
    /**
     * Set by DOWN and cleared by the UP that triggers a click, so a stray UP without an earlier
     * DOWN does not click.
     */
    private boolean pressed;
}
