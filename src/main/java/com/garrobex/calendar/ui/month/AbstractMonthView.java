/*
 * Lays out a month grid as one header row above six stacked week rows, and keeps which rows are
 * visible in step with a pivot date. A nested PrimaryData holds the pivot date and the child view
 * ids. Its compound rules push those values onto the header and week views, and they call
 * updateWeeks when the pivot date or the shared week settings change. updateWeeks gives each week
 * row its dates, hides the rows outside the range from computeWeekRange, and counts the visible
 * rows. onMeasure then splits the height among the visible rows, and onLayout stacks them under
 * the header.
 */
package com.garrobex.calendar.ui.month;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.calendar.AbstractDataManager;
import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.dataloader.cache.instances.AbstractInstanceCache;
import com.garrobex.calendar.ui.ViewDataManager;
import com.garrobex.calendar.ui.ViewUtils;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.common.ui.util.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The root view for the month layout
 */
public abstract class AbstractMonthView extends ViewGroup implements ViewUtils.OnViewSelectedListener {
    private static final String TAG = "AbstractMonthView";

    /**
     * Fixed number of week rows built in the constructor; every index loop over weekViews assumes
     * exactly this many entries.
     */
    public static final int WEEK_COUNT = 6;

    protected final AbstractMonthHeaderView headerView;
    /**
     * Filled once in the constructor with WEEK_COUNT rows in top-to-bottom order, and never
     * resized afterwards.
     */
    protected final List<AbstractMonthWeekView> weekViews = new ArrayList<>(WEEK_COUNT);
    /**
     * Number of week rows that updateWeeks last made VISIBLE; measureContent divides the content
     * height by it, so it is zero until updateWeeks has run.
     */
    private int measureableWeekCount;

    /**
     * True when no shared MonthViewData was passed in, in which case this view creates, saves and
     * restores that data itself.
     */
    private final boolean isTopLevel;
    private final MonthViewData commonData;
    private final PrimaryData data;

    /**
     * Returns the 1-based first and last week rows to show, centred on pivotWeek, with weekCount
     * rows shifted back inside 1..WEEK_COUNT; for example pivot 1 with count 3 gives min 0 and max
     * 2, which shifts to (1, 3).
     */
    public static Pair<Integer, Integer> computeWeekRange(final int pivotWeek, final int maxOrdinal, final int weekCount) {
        // A count of zero means no limit, so the whole month range 1..maxOrdinal is returned;
        // maxOrdinal is read only on this path.
        if (weekCount == 0) {
            return Pair.create(1, maxOrdinal);
        }

        final boolean isEven = weekCount % 2 == 0;
        final int numSideWeeks = weekCount / 2;
        int minWeek = pivotWeek - numSideWeeks;
        int maxWeek = pivotWeek + numSideWeeks;

        // With an even count the window would hold count + 1 rows, so one is dropped from the top;
        // for example pivot 6 with count 4 gives 4..8, which becomes 5..8.
        if (isEven) {
            minWeek++;
        }

        // Moves the whole window up so its size is kept; continuing the example, 5..8 exceeds 6 by
        // 2 and becomes (3, 6).
        if (maxWeek > WEEK_COUNT) {
            final int diff = maxWeek - WEEK_COUNT;
            maxWeek -= diff;
            minWeek -= diff;
        } else if (minWeek < 1) {
            final int diff = minWeek - 1;
            minWeek = 1;
            maxWeek -= diff;
        }

        return Pair.create(minWeek, maxWeek);
    }

    public AbstractMonthView(final Context context) {
        this(context, null);
    }

    public AbstractMonthView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbstractMonthView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Passes null shared data, so any view built through this constructor or the shorter ones is
     * top-level.
     */
    public AbstractMonthView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        this(context, null, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The order of steps matters: the header and week views must exist before PrimaryData is
     * created and refreshed, because its rule listeners call updateWeeks and set ids on those
     * views.
     */
    public AbstractMonthView(final Context context, final MonthViewData commonViewData, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        isTopLevel = commonViewData == null;

        LogUtils.debug(TAG, "create isTopLevel=%b", isTopLevel);

        // A nested view shares its parent's MonthViewData instead of owning a copy, so the shared
        // week settings stay the same for both.
        if (isTopLevel) {
            commonData = createCommonData(context, attrs);
        } else {
            commonData = commonViewData;
        }

        // The header reports selection changes back to onViewSelected, which copies the selected
        // day into the week rows.
        headerView = createHeaderView(context, commonData, attrs, defStyleAttr, defStyleRes);
        headerView.setOnSelectedChangeListener(this);
        addView(headerView);

        // Each row is told its index; a null row fails at once here rather than later during
        // measure or layout.
        for (int i = 0; i < WEEK_COUNT; ++i) {
            final AbstractMonthWeekView weekView = createWeekView(context, commonData, i, attrs, defStyleAttr, defStyleRes);
            Preconditions.checkNotNull(weekView);
            weekViews.add(weekView);
            addView(weekView);
        }

        data = createPrimaryData(context, commonData, attrs);
        data.refreshInternal(true);
    }

    /**
     * Called only for top-level views; nested views get their shared data through the constructor
     * instead.
     */
    protected abstract MonthViewData createCommonData(final Context context, final AttributeSet attrs);

    protected abstract AbstractMonthHeaderView createHeaderView(final Context context, MonthViewData commonData, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes);

    protected abstract AbstractMonthWeekView createWeekView(final Context context, MonthViewData commonData, final int weekIndex, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes);

    public abstract void setInstances(final AbstractInstanceCache savedInstances);

    /**
     * Receives selection changes from this view, the header (through onViewSelected) and, once it
     * is set, directly from every week row.
     */
    private ViewUtils.OnViewSelectedListener selectedChangeListener;

    /**
     * Runs when the header changes selection: every week row is deselected, and the row's view for
     * the header's selected day is then selected. A day of 0 leaves the rows untouched, but the
     * event is still forwarded.
     */
    @Override
    public void onViewSelected(View view, boolean selected) {
        final int selectedDay = headerView.getSelectedDay();

        if (selectedDay != 0) {
            for (AbstractMonthWeekView weekView : weekViews) {
                weekView.setSelected(false);

                // A row without a view for that day is logged and skipped, so the remaining rows
                // are still updated.
                final AbstractDateView dateView = weekView.getDayViewByDay(selectedDay);

                if (dateView == null) {
                    // an error occurred
                    LogUtils.error(TAG, "no date view for selectedDay=%d", selectedDay);
                    continue;
                }

                dateView.setSelected(true);
            }
        }

        if (selectedChangeListener != null) {
            selectedChangeListener.onViewSelected(view, selected);
        }
    }

    /**
     * Rejects a null listener, then installs the same listener on this view and on every child, so
     * touches on any row reach it.
     */
    @Override
    public void setOnTouchListener(final OnTouchListener l) {
        Preconditions.checkNotNull(l);

        super.setOnTouchListener(l);

        headerView.setOnTouchListener(l);

        for (AbstractMonthWeekView weekView : weekViews) {
            weekView.setOnTouchListener(l);
        }
    }

    /**
     * Unlike setOnTouchListener, a null listener is passed through, which clears the click
     * listener on this view and on every child.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);

        headerView.setOnClickListener(l);

        for (AbstractMonthWeekView view : weekViews) {
            view.setOnClickListener(l);
        }
    }

    /**
     * Copies the selection state down to the header and every row. The listener is told only when
     * this view's own state actually flips, so repeating the same value does not notify it again.
     */
    @Override
    public void setSelected(final boolean selected) {
        LogUtils.debug(TAG, "setSelected selected=%b", selected);

        final boolean wasSelected = isSelected();
        super.setSelected(selected);

        headerView.setSelected(selected);

        for (AbstractMonthWeekView view : weekViews) {
            view.setSelected(selected);
        }

        if (selected != wasSelected) {
            if (selectedChangeListener != null) {
                selectedChangeListener.onViewSelected(this, selected);
            }
        }
    }

    /**
     * The week rows report to the listener directly, while header changes reach it only through
     * onViewSelected.
     */
    public void setOnSelectedChangeListener(final ViewUtils.OnViewSelectedListener l) {
        selectedChangeListener = l;

        for (AbstractMonthWeekView view : weekViews) {
            view.setOnSelectedChangeListener(l);
        }
    }

    /**
     * Keys of the Bundle built by saveInstanceState and read back by restoreState.
     */
    private static final String STATE_KEY_SELF_STATE = "AbstractMonthView_state_key_self_state";
    private static final String STATE_KEY_CHILD_HEADER_STATE = "AbstractMonthView_state_key_child_header_state";
    private static final String STATE_KEY_CHILD_WEEK_STATES = "AbstractMonthView_state_key_child_week_states";

    /**
     * Restores this view, then the header, then the rows, each only when its entry is present. A
     * week list must hold at least WEEK_COUNT entries, because every index up to WEEK_COUNT is
     * read.
     */
    public void restoreState(final Bundle savedState) {
        Preconditions.checkNotNull(savedState);

        final Parcelable selfState = savedState.getParcelable(STATE_KEY_SELF_STATE);

        if (selfState != null) {
            onRestoreInstanceState(selfState);
        }

        final Bundle headerState = savedState.getBundle(STATE_KEY_CHILD_HEADER_STATE);

        if (headerState != null) {
            headerView.restoreState(headerState);
        }

        final ArrayList<Bundle> weekStates = savedState.getParcelableArrayList(STATE_KEY_CHILD_WEEK_STATES);

        if (weekStates != null) {
            for (int i = 0; i < WEEK_COUNT; ++i) {
                final Bundle weekState = weekStates.get(i);
                if (weekState != null) {
                    weekViews.get(i).restoreState(weekState);
                }
            }
        }
    }

    /**
     * Packs the self state from onSaveInstanceState, the header Bundle and one Bundle per row, in
     * row order, so restoreState can match them by index.
     */
    public Bundle saveInstanceState() {
        final Bundle state = new Bundle();

        state.putParcelable(STATE_KEY_SELF_STATE, onSaveInstanceState());

        state.putBundle(STATE_KEY_CHILD_HEADER_STATE, headerView.saveInstanceState());

        final ArrayList<Bundle> weekStates = new ArrayList<>(weekViews.size());
        for (AbstractMonthWeekView view : weekViews) {
            Bundle weekState = view.saveInstanceState();
            weekStates.add(weekState);
        }

        state.putParcelableArrayList(STATE_KEY_CHILD_WEEK_STATES, weekStates);

        return state;
    }

    public PrimaryData getData() {
        return data;
    }

    public MonthViewData getCommonData() {
        return commonData;
    }

    /**
     * The first row covers the first day of the month, so this is the earliest date the grid
     * shows, whether or not that row is visible.
     */
    public DateKey getFirstLogicalDate() {
        return weekViews.get(0).getFirstLogicalDate();
    }

    /**
     * Obtained by reading the last row, which updateWeeks fills last.
     */
    public DateKey getLastLogicalDate() {
        return weekViews.get(weekViews.size() - 1).getLastLogicalDate();
    }

    /**
     * Searches the rows top to bottom and returns the first match, or null when no row holds that
     * date.
     */
    public AbstractDateView findDateView(final DateKey date) {
        Preconditions.checkNotNull(date);
        AbstractDateView match = null;

        for (AbstractMonthWeekView weekView : weekViews) {
            match = weekView.getDayView(date);
            if (match != null) {
                break;
            }
        }

        return match;
    }

    /**
     * When this view has an id, each child keeps its own id unless it has none or
     * ViewUtils.hasParentWithId reports true, in which case a fresh id is generated. The ids go
     * through PrimaryData, whose rules apply them to the views and keep them in saved state.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        LogUtils.debug(TAG, "onAttachedToWindow");

        if (getId() != NO_ID) {
            LogUtils.debug(TAG, "assign ids to children");

            final int headerId = headerView.getId();

            if (headerId == NO_ID || ViewUtils.hasParentWithId(headerView)) {
                data.setHeaderViewId(View.generateViewId());
            } else {
                data.setHeaderViewId(headerId);
            }

            final int[] weekViewIds = new int[WEEK_COUNT];

            for (int i = 0; i < WEEK_COUNT; ++i) {
                final AbstractMonthWeekView weekView = weekViews.get(i);

                final int weekId = weekView.getId();

                if (weekId == NO_ID || ViewUtils.hasParentWithId(weekView)) {
                    weekViewIds[i] = View.generateViewId();
                } else {
                    weekViewIds[i] = weekId;
                }
            }

            // The array has WEEK_COUNT entries, which the week-id rule indexes directly.
            data.setWeekViewIds(weekViewIds);
        }

        // Applies any data changes that were held back while the view was detached.
        if (data.hasPendingChanges()) {
            data.refresh();
        }

        if (commonData.hasPendingChanges()) {
            commonData.refresh();
        }
    }

    /**
     * Expects the ViewDataManager.SavedState written by onSaveInstanceState. Any other state, or
     * one whose managed data does not match, is logged and passed straight to the superclass.
     */
    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        LogUtils.debug(TAG, "onRestoreInstanceState");

        ViewDataManager.SavedState typedState = null;

        if (state instanceof ViewDataManager.SavedState) {
            typedState = (ViewDataManager.SavedState) state;

            try {
                super.onRestoreInstanceState(typedState.getSuperState());

                typedState.restoreManagedData("ViewDataManager_primary_managed_data", data);
                // Only a top-level view wrote the shared data, so only a top-level view reads it
                // back.
                if (isTopLevel) {
                    typedState.restoreManagedData("ViewDataManager_common_managed_data", commonData);
                }
                // The saved managed flag holds this view's selection state from the time of
                // saving.
                setSelected(typedState.isManaged());

                return;
            } catch (IllegalArgumentException e) {
                // got the wrong SavedState

                LogUtils.errorWithThrowable(TAG, e,
                        "onRestoreInstanceState: tried to restore the wrong managed data");
            }
        }

        LogUtils.error(TAG, "onRestoreInstanceState: got wrong state for this view (id: %d) Another view has the same id", getId());
        super.onRestoreInstanceState(state);
    }

    /**
     * Wraps the superclass state together with the selection state. A top-level view also stores
     * the shared data and passes it to ViewDataManager.putDeviceConfig.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        LogUtils.debug(TAG, "onSaveInstanceState");

        final Parcelable parent = super.onSaveInstanceState();

        final ViewDataManager.SavedState state = new ViewDataManager.SavedState(parent, isSelected());
        state.saveManagedData("ViewDataManager_primary_managed_data", data);
        if (isTopLevel) {
            state.saveManagedData("ViewDataManager_common_managed_data", commonData);
            ViewDataManager.putDeviceConfig(getContext(), commonData.getData());
        }

        return state;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        LogUtils.debug(TAG, LogUtils.describeMeasureSpecs(widthMeasureSpec, heightMeasureSpec));

        final Pair<Integer, Integer> dimen = measureContent(widthMeasureSpec, heightMeasureSpec);

        final int width = dimen.first;
        final int height = dimen.second;

        LogUtils.debug(TAG, "set measured dimension w=%d h=%d", width, height);

        setMeasuredDimension(width, height);
    }

    /**
     * Returns the width and height for this view after measuring its children. The width is the
     * widest visible row plus horizontal padding, and the height is the rows plus the header plus
     * vertical padding.
     */
    protected Pair<Integer, Integer> measureContent(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        final int horizPadding = getPaddingLeft() + getPaddingRight();
        final int vertPadding = getPaddingTop() + getPaddingBottom();

        final boolean haveHeader = headerView.getVisibility() != GONE;

        final int paddedHeight = parentHeight - vertPadding;

        // The header gets its preferred height; the rows share whatever height remains.
        final int headerHeight = haveHeader ? headerView.getPreferredHeight() : 0;
        final int contentAreaHeight = paddedHeight - headerHeight;

        // MeasureSpec mode 0 is UNSPECIFIED, so in the early cases each row is measured with no
        // height limit. Otherwise each visible row gets an equal share: for example a height of
        // 700, padding of 20 and a header of 80 leave 600, which 4 visible rows split into 150
        // each.
        final int zeroWidthSpec = MeasureSpec.makeMeasureSpec(0, 0);
        final int weekHeightSpec = (heightMode == MeasureSpec.UNSPECIFIED || parentWidth == 0 || contentAreaHeight <= 0) ? zeroWidthSpec :
                (measureableWeekCount == 0) ? MeasureSpec.makeMeasureSpec(0, heightMode) : MeasureSpec.makeMeasureSpec(contentAreaHeight / measureableWeekCount, heightMode);

        int maxWeekWidth = 0;
        int measuredHeight = vertPadding;

        // Rows are measured only after updateWeeks has made at least one visible; before that the
        // width stays 0.
        if (measureableWeekCount > 0) {
            final int weekWidthSpec = MeasureSpec.makeMeasureSpec(parentWidth - horizPadding, widthMode);

            for (AbstractMonthWeekView weekView : weekViews) {
                if (weekView.getVisibility() == GONE) {
                    continue;
                }

                weekView.measure(weekWidthSpec, weekHeightSpec);

                measuredHeight += weekView.getMeasuredHeight();
                maxWeekWidth = Math.max(maxWeekWidth, weekView.getMeasuredWidth());
            }
        }

        // The header height is forced to EXACTLY, and its width matches the widest row so the
        // header aligns with the grid.
        if (haveHeader) {
            final int headerHeightSpec = MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY);

            int headerWidthSpec = 0;

            // With no measured rows, the header takes the full parent width; under an UNSPECIFIED
            // width the spec stays 0, which is UNSPECIFIED with size 0.
            if (maxWeekWidth == 0) {
                // we have to guess how big we should be since we don't know yet

                if (widthMode != MeasureSpec.UNSPECIFIED) {
                    headerWidthSpec = MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY);
                }
            } else {
                headerWidthSpec = MeasureSpec.makeMeasureSpec(maxWeekWidth, MeasureSpec.EXACTLY);
            }

            headerView.measure(headerWidthSpec, headerHeightSpec);
            measuredHeight += headerHeight;
        }

        return Pair.create(maxWeekWidth + horizPadding, measuredHeight);
    }

    /**
     * Stacks the header and then the rows from the top padding down. Anything not GONE takes up
     * vertical space, but only VISIBLE children are actually laid out, so INVISIBLE ones leave a
     * blank gap.
     */
    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        LogUtils.debug(TAG, "onLayout changed=%b left=%d top=%d right=%d bottom=%d", changed, l, t, r, b);

        int verticalOffset = getPaddingTop();

        if (headerView.getVisibility() != GONE) {
            verticalOffset += headerView.getMeasuredHeight();
        }

        if (headerView.getVisibility() == VISIBLE) {
            final int headerLeft = getPaddingLeft();
            final int headerRight = headerLeft + headerView.getMeasuredWidth() - getPaddingRight();

            headerView.layout(headerLeft, getPaddingTop(), headerRight, verticalOffset);
        }

        for (AbstractMonthWeekView view : weekViews) {
            final int weekVisibility = view.getVisibility();
            final int weekHeight = view.getMeasuredHeight();

            if (weekVisibility == VISIBLE) {
                final int weekLeft = getPaddingLeft();
                final int weekRight = weekLeft + view.getMeasuredWidth();

                view.layout(weekLeft, verticalOffset, weekRight, verticalOffset + weekHeight);
            }

            // INVISIBLE rows still move the offset so the rows below them keep their places.
            if (weekVisibility != GONE) {
                verticalOffset += weekHeight;
            }
        }
    }

    /**
     * An inner class, so its rules can reach headerView, weekViews and commonData of the enclosing
     * view.
     */
    public class PrimaryData extends ViewDataManager {
        public PrimaryData(Context context, AbstractDataManager parent, AttributeSet attrs) {
            this(context, parent, attrs, Collections.<String>emptyList());
        }

        /**
         * The three keys of this class are joined with any extra keys passed by subclasses, so one
         * data manager tracks them all.
         */
        public PrimaryData(Context context, AbstractDataManager parent, AttributeSet attrs, List<String> additionalKeys) {
            super(context, concat(new List[] {
                    Arrays.asList("AbstractMonthView_month_pivot_date", "AbstractMonthView_header_view_id",
                            "AbstractMonthView_week_view_ids"), additionalKeys}
            ), parent, null);
        }

        public void setPivotDate(final DateKey date) {
            setParcelable("AbstractMonthView_month_pivot_date", date);
        }

        public void setHeaderViewId(final int id) {
            setInt("AbstractMonthView_header_view_id", id);
        }

        public void setWeekViewIds(final int[] ids) {
            setIntArray("AbstractMonthView_week_view_ids", ids);
        }

        public DateKey getPivotDate() {
            return (DateKey) getParcelable("AbstractMonthView_month_pivot_date");
        }

        public int getHeaderViewId() {
            return getInt("AbstractMonthView_header_view_id");
        }

        public int[] getWeekViewIds() {
            return getIntArray("AbstractMonthView_week_view_ids");
        }

        /**
         * The first rule redraws the weeks when the pivot date or the shared first-day-of-week or
         * week-count keys are satisfied. The other two apply stored child ids to the views.
         */
        @Override
        protected List<AbstractDataManager.CompoundRule> createCompoundRules() {
            return Arrays.asList(
                    new AbstractDataManager.CompoundRule(
                            Arrays.asList("AbstractMonthView_month_pivot_date",
                                    "MonthCommonData_logical_first_day_of_week", "MonthCommonData_week_count"),
                            new AbstractDataManager.RuleListener() {
                                @Override
                                public void onRuleSatisfied() {
                                    updateWeeks(getPivotDate(), commonData.getWeekCount());
                                }
                            }
                    ),
                    new AbstractDataManager.CompoundRule(Collections.singletonList("AbstractMonthView_header_view_id"),
                            new AbstractDataManager.RuleListener() {
                                @Override
                                public void onRuleSatisfied() {
                                    headerView.setId(getHeaderViewId());
                                }
                            }),
                    new AbstractDataManager.CompoundRule(Collections.singletonList("AbstractMonthView_week_view_ids"),
                            new AbstractDataManager.RuleListener() {
                                @Override
                                public void onRuleSatisfied() {
                                    // Assumes the stored array has at least WEEK_COUNT ids, as
                                    // onAttachedToWindow writes.
                                    final int[] ids = getWeekViewIds();
                                    for (int i = 0; i < WEEK_COUNT; ++i) {
                                        weekViews.get(i).setId(ids[i]);
                                    }
                                }
                            })
            );
        }

        /**
         * A top-level view defaults its pivot date to today in the user's time zone. A nested view
         * gets no default, so its pivot must be set before the week rule can run.
         */
        @Override
        protected Bundle createState(final Context context) {
            final Bundle b = new Bundle();

            if (isTopLevel) {
                b.putParcelable("AbstractMonthView_month_pivot_date", new DateKey(UserTimezone.newCalendar(context)));
            }

            return b;
        }

        @Override
        protected void onDataReady(final Set<String> changedKeys) {
            LogUtils.debug(TAG, "onDataReady with %d changed keys", changedKeys.size());
        }
    }

    /**
     * Subclasses can override this to return a PrimaryData built with extra keys.
     */
    protected PrimaryData createPrimaryData(final Context context, final AbstractDataManager parent, final AttributeSet attrs) {
        return new PrimaryData(context, parent, attrs);
    }

    protected int getMeasureableWeekCount() {
        return measureableWeekCount;
    }

    /**
     * Assigns each row its week of the pivot month and shows only the rows inside
     * computeWeekRange's window. It also recounts measureableWeekCount; requesting a new layout is
     * left to whatever triggers it.
     */
    protected void updateWeeks(final DateKey pivotMonthDate, final int weekCount) {
        Preconditions.checkNotNull(pivotMonthDate);

        // The logical first day of the week decides both the WEEK_OF_MONTH numbers and how many
        // weeks the month spans.
        final Calendar c = UserTimezone.newCalendar(getContext());
        c.setFirstDayOfWeek(commonData.getLogicalFirstDayOfWeek());
        DateKey.setCalendarDate(c, pivotMonthDate);

        final int pivotCalendarWeek = c.get(Calendar.WEEK_OF_MONTH);
        final int calendarWeeksInMonth = c.getActualMaximum(Calendar.WEEK_OF_MONTH);

        final Pair<Integer, Integer> range = computeWeekRange(pivotCalendarWeek, calendarWeeksInMonth, weekCount);

        final int firstRangeWeek = range.first;
        final int lastRangeWeek = range.second;

        // Reset here because the count is rebuilt below from the visibility of every row.
        measureableWeekCount = 0;

        // week 0 is custom

        c.set(Calendar.DAY_OF_MONTH, 1);

        // The first row is given the first day of the month and derives its own span from it.
        // Every later row starts the day after the previous row's last logical date.
        final AbstractMonthWeekView firstWeekView = weekViews.get(0);

        final AbstractMonthWeekView.WeekData firstWeekData = firstWeekView.getData();
        firstWeekData.setMonthPivotDate(pivotMonthDate);
        firstWeekData.setWeekPivotDate(new DateKey(c));

        // The first row always holds week 1, so it is shown only when the window starts at week 1.
        if (firstRangeWeek == 1) {
            firstWeekView.setVisibility(VISIBLE);
            measureableWeekCount++;
        } else {
            firstWeekView.setVisibility(GONE);
        }

        DateKey.setCalendarDate(c, firstWeekView.getLastLogicalDate());

        for (AbstractMonthWeekView weekView : weekViews) {
            if (weekView == firstWeekView) {
                continue;
            }

            // Each later row covers seven consecutive days: the day after the previous end, then 6
            // more days.
            c.add(Calendar.DAY_OF_YEAR, 1);

            final AbstractMonthWeekView.WeekData weekData = weekView.getData();
            weekData.setMonthPivotDate(pivotMonthDate);
            final DateKey firstWeekDate = new DateKey(c);

            c.add(Calendar.DAY_OF_YEAR, 6);
            final DateKey lastWeekDate = new DateKey(c);

            weekView.setWeekStructure(firstWeekDate, lastWeekDate);

            // Converts the row's 0-based week-of-month index to the same 1-based numbering that
            // computeWeekRange returns.
            final int weekViewOrdinal = weekData.getWeekOfMonthIndex() + 1;

            // Rows inside the window are shown and counted for measuring; every other row is set
            // to GONE and takes no space.
            if (weekViewOrdinal >= firstRangeWeek && weekViewOrdinal <= lastRangeWeek) {
                measureableWeekCount++;
                weekView.setVisibility(VISIBLE);
            } else {
                weekView.setVisibility(GONE);
            }
        }
    }
}
