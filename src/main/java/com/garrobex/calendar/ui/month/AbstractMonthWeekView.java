/*
 * Builds one row of a month calendar: an optional week-number label followed by seven day cells,
 * measured and laid out left to right or right to left. The visible dates come from WeekData, a
 * keyed store inside this view. A change to its week pivot, or to the common logical first day of
 * the week, runs updateWeekStructure. That step derives the first and last dates with
 * getLogicalWeek, then onWeekStructureChanged gives each day cell its date and sets the week
 * number, the lookup maps and the content description. The common MonthViewData is either passed
 * in and shared, or created and owned here when none is given. Ownership decides whether it is
 * saved with this view and whether the pivots default to today. A tap toggles selection of the
 * whole row, and the row pushes that state to all its children.
 */
package com.garrobex.calendar.ui.month;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.calendar.AbstractDataManager;
import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;
import com.garrobex.calendar.Styleables;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.ui.CompoundLabelView;
import com.garrobex.calendar.ui.ViewDataManager;
import com.garrobex.calendar.ui.ViewUtils;
import com.garrobex.common.ui.util.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Composite view of a Week of the Month.
 */
public abstract class AbstractMonthWeekView extends ViewGroup implements View.OnTouchListener {

    private static final String TAG = "AbstractMonthWeekView";

    /**
     * Keys of the Bundle built by saveInstanceState and read by restoreState; they hold this
     * view's own state and the states of its children.
     */
    private static final String STATE_KEY_SELF_STATE = "AbstractMonthWeekView_state_key_self_state";
    private static final String STATE_KEY_CHILD_WEEK_NUMBER_STATE = "AbstractMonthWeekView_state_key_child_week_number_state";
    private static final String STATE_KEY_CHILD_DATE_STATES = "AbstractMonthWeekView_state_key_child_date_states";

    /**
     * Keys of WeekData values; they are passed to the ViewDataManager constructor as the set of
     * keys that object manages.
     */
    private static final String KEY_WEEK_PIVOT_DATE = "AbstractMonthWeekView_week_pivot_date";
    private static final String KEY_MONTH_PIVOT_DATE = "AbstractMonthWeekView_month_pivot_date";
    private static final String KEY_WEEK_OF_MONTH_INDEX = "AbstractMonthWeekView_week_of_month_index";

    private static final String KEY_WEEK_NUMBER_VIEW_ID = "AbstractMonthWeekView_week_number_view_id";
    private static final String KEY_DATE_VIEW_IDS = "AbstractMonthWeekView_date_view_ids";

    /**
     * The seven day cells in creation order; list index i is the i-th cell from the leading edge
     * and matches the order of saved child states and of the date view ids.
     */
    protected final List<AbstractDateView> dayViews = new ArrayList<AbstractDateView>(7);
    /**
     * Filled only by onWeekStructureChanged, which clears and rebuilds it, so it is empty until a
     * week structure exists.
     */
    protected final Map<DateKey, AbstractDateView> dayViewsByDate = new HashMap<DateKey, AbstractDateView>(7);
    /**
     * Keyed by Calendar.DAY_OF_WEEK (Sunday is 1, Saturday is 7), not by position in the row.
     */
    protected final SparseArray<AbstractDateView> dayViewsByDay = new SparseArray<AbstractDateView>(7);
    /**
     * True when no common data was passed in; then this view also saves and restores that data and
     * seeds both pivots with today.
     */
    protected final boolean ownsCommonData;
    private final MonthViewData commonData;
    protected final CompoundLabelView weekNumberView;
    private final WeekData data;

    private ViewUtils.OnViewSelectedListener selectedChangeListener;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP, so an UP only counts as a click when a DOWN
     * came first.
     */
    private boolean touchDown;
    /**
     * Holds the external listener given to setOnTouchListener, because the platform listener slot
     * of this view is taken by the view itself.
     */
    private View.OnTouchListener userTouchListener;
    /**
     * Inclusive bounds of the shown week; both are null until the week structure is first computed
     * or set.
     */
    private DateKey firstLogicalDate;
    private DateKey lastLogicalDate;
    /**
     * WEEK_OF_YEAR of the first logical date, recomputed in onWeekStructureChanged.
     */
    private int weekNumber;
    /**
     * One-shot flag: when setWeekStructure supplies the bounds directly, the next
     * updateWeekStructure uses them as given instead of deriving them from the pivot.
     */
    private boolean skipPivotCalculation;

    /**
     * Turns a Calendar DAY_OF_WEEK into a 1-based position within a week that starts on
     * firstDayOfWeek. With a Monday start (2), Sunday (1) gives 1 - 1 = 0, which wraps to 7, and
     * Wednesday (4) gives 4 - 1 = 3.
     */
    public static int adjustDayOfWeek(int day, int firstDayOfWeek) {
        final int daysInWeek = 7;
        int adj = day - (firstDayOfWeek - 1);
        if (adj <= 0) {
            adj += daysInWeek;
        }
        return adj;
    }

    /**
     * Same as getLogicalWeek, but the first day of the week is taken from the user's preference.
     */
    public static Pair<DateKey, DateKey> getLogicalWeekDefault(Context context, DateKey pivotDate) {
        final int startDay = Preferences.getFirstDayOfWeek(context);
        return getLogicalWeek(context, pivotDate, startDay);
    }

    /**
     * Returns the inclusive first and last dates of the seven-day week that contains pivotDate, in
     * the user's time zone.
     */
    public static Pair<DateKey, DateKey> getLogicalWeek(Context context, DateKey pivotDate, int startDay) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(pivotDate);
        LogUtils.debug(TAG, "getLogicalWeek %s", pivotDate);

        final Calendar c = UserTimezone.newCalendar(context);
        DateKey.setCalendarDate(c, pivotDate);
        c.setFirstDayOfWeek(startDay);

        // This is the pivot's 1-based position in the week, not a number of days. For a Wednesday
        // pivot with a Monday start it is 3.
        final int daysInWeek = adjustDayOfWeek(c.get(Calendar.DAY_OF_WEEK), c.getFirstDayOfWeek());
        LogUtils.debug(TAG, "adjustedDayOfWeek %d", daysInWeek);

        // Steps back position minus one days to reach the first day. With the Wednesday example
        // that is 2 days back, to Monday.
        c.add(Calendar.DAY_OF_MONTH, (daysInWeek - 1) * -1);
        final DateKey firstDate = new DateKey(c);

        // The last day is always six days after the first: Monday plus 6 is the following Sunday.
        c.add(Calendar.DAY_OF_MONTH, 6);
        final DateKey lastDate = new DateKey(c);

        return Pair.create(firstDate, lastDate);
    }

    public AbstractMonthWeekView(Context context) {
        this(context, null);
    }

    public AbstractMonthWeekView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbstractMonthWeekView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /**
     * The XML and style constructors pass no common data, so a view made this way creates and owns
     * its own MonthViewData.
     */
    public AbstractMonthWeekView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this(context, null, attrs, defStyleAttr, defStyleRes);
    }

    public AbstractMonthWeekView(Context context, MonthViewData commonData, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this(context, commonData, 0, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The order of steps matters: the common data must exist before the children that receive it,
     * and WeekData is built last so that its refresh finds every child already in place.
     */
    public AbstractMonthWeekView(Context context, MonthViewData commonData, int weekOfMonthIndex, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // without common data passed in, this view creates and owns its own
        this.ownsCommonData = commonData == null;

        if (ownsCommonData) {
            this.commonData = createCommonData(context, attrs);
        } else {
            this.commonData = commonData;
        }

        // The seven day cells become children 0 to 6; the week-number label is added after them as
        // child 7.
        for (int i = 0; i < 7; i++) {
            final AbstractDateView dateView = createDayView(context, this.commonData, weekOfMonthIndex, i, attrs, defStyleAttr, defStyleRes);
            Preconditions.checkNotNull(dateView);
            dayViews.add(dateView);
            addView(dateView);
        }

        // The label is a sibling of the day cells, so measure and layout place it explicitly at
        // the leading edge.
        weekNumberView = createWeekNumberView(context, this.commonData, attrs, defStyleAttr, defStyleRes);
        addView(weekNumberView);

        // The data store may read pivot dates and a week index from the XML attributes here.
        data = createData(context, this.commonData, attrs);
        // Runs after createData, so the constructor argument replaces any week index read from
        // XML.
        data.setWeekOfMonthIndex(weekOfMonthIndex);

        // Calls super because this class's override of setOnTouchListener only stores an external
        // listener; this is what routes the row's own touches into onTouch.
        super.setOnTouchListener(this);
        this.weekNumberView.setOnTouchListener(this);

        // Pushes the initial state through the data rules, which can compute the week structure
        // before the view is attached.
        data.refreshInternal(true);
    }

    /**
     * Handles touches from this row and from the week-number label. A DOWN followed by an UP
     * becomes a performClick. The external listener then sees each event, reported with this row
     * as the source.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Preconditions.checkNotNull(v);
        Preconditions.checkNotNull(event);
        // Only this view and the label's inner label and foreground views are accepted as sources;
        // any other view throws.
        com.google.common.base.Preconditions.checkArgument(v == this || v == weekNumberView.getLabelView() || v == weekNumberView.getForegroundView());

        boolean consumedTouch = false;
        // Actions other than DOWN and UP, such as MOVE, change nothing here.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchDown = true;
                consumedTouch = true;
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (touchDown) {
                    touchDown = false;
                    // treat as a click
                    performClick();
                    consumedTouch = true;
                }
                break;
            }
        }

        // The external listener is told of every event, and its result can only mark the event as
        // consumed, never clear a consumption.
        if (userTouchListener != null) {
            if (userTouchListener.onTouch(this, event)) {
                consumedTouch = true;
            }
        }

        // When the row is not touch-selectable the result is forced to false, so events pass on
        // even though a click may already have run on UP.
        if (!commonData.getTouchSelectable()) {
            consumedTouch = false;
        }

        return consumedTouch;
    }

    /**
     * When touch selection is on, each click flips the row's selection and clears any selection
     * elsewhere in the parent first.
     */
    @Override
    public boolean performClick() {
        LogUtils.debug(TAG, "performClick");
        if (commonData.getTouchSelectable()) {
            // The new state is read before the parent selection is cleared, so the toggle is based
            // on the state the row had before the click.
            boolean newSelectedState = !isSelected();
            ViewUtils.clearParentSelection(this);
            setSelected(newSelectedState);
        }

        return super.performClick();
    }

    /**
     * The listener goes to the day cells and is kept for forwarding. The row and its label keep
     * this view as their own touch handler.
     */
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        this.userTouchListener = listener;
        for (AbstractDateView dateView : dayViews) {
            dateView.setOnTouchListener(listener);
        }
    }

    /**
     * Unlike the touch listener, the click listener is set on the row itself and also on each day
     * cell.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        for (AbstractDateView dateView : dayViews) {
            dateView.setOnClickListener(l);
        }
    }

    /**
     * Selection is pushed down to the label and all seven day cells. The listener is told only
     * when this row's own state actually changes.
     */
    @Override
    public void setSelected(boolean selected) {
        LogUtils.debug(TAG, "setSelected selected=%b", selected);
        final boolean oldSelected = isSelected();

        super.setSelected(selected);

        weekNumberView.setSelected(selected);
        for (AbstractDateView dateView : dayViews) {
            dateView.setSelected(selected);
        }

        if (selected != oldSelected && selectedChangeListener != null) {
            selectedChangeListener.onViewSelected(this, selected);
        }
    }

    /**
     * Gives the label the same description, so both report the row's date range or week number.
     */
    @Override
    public void setContentDescription(CharSequence contentDescription) {
        super.setContentDescription(contentDescription);
        weekNumberView.setContentDescription(contentDescription);
    }

    /**
     * Each child gets the same listener, so it can also be told of selection changes on individual
     * cells.
     */
    public void setOnSelectedChangeListener(ViewUtils.OnViewSelectedListener listener) {
        this.selectedChangeListener = listener;
        this.weekNumberView.setOnSelectedChangeListener(listener);
        for (AbstractDateView dateView : dayViews) {
            dateView.setOnSelectedChangeListener(listener);
        }
    }

    /**
     * Reads back what saveInstanceState wrote. Any missing part is skipped, so a Bundle holding
     * only some keys still restores those parts.
     */
    public void restoreState(Bundle savedState) {
        Preconditions.checkNotNull(savedState);

        final Parcelable parcelable = savedState.getParcelable(STATE_KEY_SELF_STATE);
        if (parcelable != null) {
            onRestoreInstanceState(parcelable);
        }

        final Bundle weekNumberState = savedState.getBundle(STATE_KEY_CHILD_WEEK_NUMBER_STATE);
        if (weekNumberState != null) {
            weekNumberView.restoreState(weekNumberState);
        }

        final ArrayList<Bundle> dateStates = savedState.getParcelableArrayList(STATE_KEY_CHILD_DATE_STATES);
        if (dateStates != null) {
            // Relies on the saved list holding seven entries in the same order as dayViews; null
            // entries leave that cell unchanged.
            for (int i = 0; i < 7; i++) {
                final Bundle dateState = dateStates.get(i);
                if (dateState != null) {
                    final AbstractDateView dateView = dayViews.get(i);
                    dateView.restoreState(dateState);
                }
            }
        }
    }

    /**
     * Packs this view's own saved state, the label's state and the seven cell states into one
     * Bundle, for restoreState to read back.
     */
    public Bundle saveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable(STATE_KEY_SELF_STATE, onSaveInstanceState());
        bundle.putBundle(STATE_KEY_CHILD_WEEK_NUMBER_STATE, weekNumberView.saveInstanceState());
        // Cell states are added in dayViews order, and restoreState matches them back by that
        // index.
        final ArrayList<Bundle> dateStates = new ArrayList<Bundle>(7);
        for (AbstractDateView dateView : dayViews) {
            dateStates.add(dateView.saveInstanceState());
        }
        bundle.putParcelableArrayList(STATE_KEY_CHILD_DATE_STATES, dateStates);
        return bundle;
    }

    public WeekData getData() {
        return data;
    }

    public MonthViewData getCommonData() {
        return commonData;
    }

    public DateKey getFirstLogicalDate() {
        return firstLogicalDate;
    }

    public DateKey getLastLogicalDate() {
        return lastLogicalDate;
    }

    /**
     * Returns null for a date outside the current week, or before any week structure has been
     * built.
     */
    public AbstractDateView getDayView(DateKey dateKey) {
        Preconditions.checkNotNull(dateKey);
        return dayViewsByDate.get(dateKey);
    }

    /**
     * The day argument is a Calendar.DAY_OF_WEEK value. For example, 2 returns the Monday cell,
     * wherever Monday sits in the row.
     */
    public AbstractDateView getDayViewByDay(int day) {
        return dayViewsByDay.get(day);
    }

    public CompoundLabelView getWeekNumberView() {
        return weekNumberView;
    }

    public int getWeekNumber() {
        return weekNumber;
    }

    /**
     * Gives the children stable ids once this row has one, then applies any changes made while the
     * row was detached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LogUtils.debug(TAG, "onAttachedToWindow id=%d", getId());

        // Rows without an id leave their children's ids untouched.
        if (getId() != View.NO_ID) {
            LogUtils.debug(TAG, "assign ids to children");
            final int weekNumberViewId = weekNumberView.getId();
            // A child keeps its own id only if it has one and ViewUtils reports no parent with an
            // id; otherwise a new id is generated.
            if (weekNumberViewId != View.NO_ID && !ViewUtils.hasParentWithId(weekNumberView)) {
                data.setWeekNumberViewId(weekNumberViewId);
            } else {
                data.setWeekNumberViewId(generateViewId());
            }
            final int[] dateViewIds = new int[7];
            for (int i = 0; i < 7; i++) {
                final AbstractDateView dateView = dayViews.get(i);
                final int dateViewId = dateView.getId();
                if (dateViewId != View.NO_ID && !ViewUtils.hasParentWithId(dateView)) {
                    dateViewIds[i] = dateViewId;
                } else {
                    dateViewIds[i] = generateViewId();
                }
            }
            // The ids are applied through the data store; its compound rules call setId on each
            // child, and the ids are kept with the managed data.
            data.setDateViewIds(dateViewIds);
        }

        // Pending changes are applied only now, so updates made before attachment reach the
        // children once here.
        if (data.hasPendingChanges()) {
            data.refresh();
        }
        if (commonData.hasPendingChanges()) {
            commonData.refresh();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        LogUtils.debug(TAG, LogUtils.describeMeasureSpecs(widthMeasureSpec, heightMeasureSpec));

        final Pair<Integer, Integer> dimensions = measureContent(widthMeasureSpec, heightMeasureSpec);
        final int w = dimensions.first;
        final int h = dimensions.second;

        LogUtils.debug(TAG, "set measured dimension w=%d h=%d", w, h);
        setMeasuredDimension(w, h);
    }

    /**
     * Measures each day cell at an equal share of the width left after the week-number column. The
     * row is as tall as its tallest cell.
     */
    protected Pair<Integer, Integer> measureContent(int widthMeasureSpec, int heightMeasureSpec) {
        int contentW;
        int contentH = 0;

        final int modeW = MeasureSpec.getMode(widthMeasureSpec);

        final int weekNumberViewWidth = commonData.getWeekNumberLabelWidth();

        int childWidthMeasureSpec = 0;
        // With no width limit the cells pick their own widths, and no per-cell share is computed.
        if (modeW == MeasureSpec.UNSPECIFIED) {
            childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        } else {
            // Worked example: width 720 with a 48-pixel label column leaves 672 pixels of inner
            // width.
            int innerW = MeasureSpec.getSize(widthMeasureSpec) - weekNumberViewWidth;
            LogUtils.debug(TAG, "innerWidth %d weekNumberViewWidth %d", innerW, weekNumberViewWidth);

            final Set<Integer> visibleDays = commonData.getVisibleDaysOfWeek();

            // An empty set of visible days means all seven share the width: 672 / 7 = 96. With
            // five visible days each gets 672 / 5 = 134, and the 2-pixel remainder is left unused.
            if (visibleDays.isEmpty()) {
                childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(innerW / 7, modeW);
            } else {
                childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(innerW / visibleDays.size(), modeW);
            }
        }

        // The reported width starts from the configured label width and adds the width of each
        // cell that is not GONE.
        contentW = weekNumberViewWidth;
        for (AbstractDateView v : dayViews) {
            if (v.getVisibility() != GONE) {
                v.measure(childWidthMeasureSpec, heightMeasureSpec);
                contentW += v.getMeasuredWidth();
                contentH = Math.max(contentH, v.getMeasuredHeight());
            }
        }
        // The label is measured after the cells because its exact height is the tallest cell
        // height found in the loop above.
        if (weekNumberView.getVisibility() != GONE) {
            weekNumberView.measure(MeasureSpec.makeMeasureSpec(weekNumberViewWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentH, MeasureSpec.EXACTLY));
        }

        return Pair.create(contentW, contentH);
    }

    /**
     * Places the label at the leading edge, then the cells in list order. In RTL the walk starts
     * at the right edge and moves left.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LogUtils.debug(TAG, "onLayout changed=%b left=%d top=%d right=%d bottom=%d", changed, l, t, r, b);

        final boolean isRtl = ViewUtils.isViewRtl(this);
        // The cursor starts at the leading edge: the measured width in RTL, 0 otherwise.
        int contentX = (isRtl ? getMeasuredWidth() : 0);

        final int weekNumberViewVisibility = weekNumberView.getVisibility();
        final int weekNumberViewWidth = weekNumberView.getMeasuredWidth();

        // Only VISIBLE children are laid out; an INVISIBLE one still takes its width below, so a
        // gap stays where it would be.
        if (weekNumberViewVisibility == VISIBLE) {
            if (isRtl) {
                weekNumberView.layout(contentX - weekNumberViewWidth, 0,
                        contentX, weekNumberView.getMeasuredHeight());
            } else {
                weekNumberView.layout(contentX, 0,
                        contentX + weekNumberViewWidth, weekNumberView.getMeasuredHeight());
            }
        }

        // GONE children take no space; any other state advances the cursor by the child's measured
        // width.
        if (weekNumberViewVisibility != GONE) {
            if (isRtl) {
                contentX -= weekNumberViewWidth;
            } else {
                contentX += weekNumberViewWidth;
            }
        }

        // Each cell is placed at the current cursor and spans its measured size from the top.
        for (AbstractDateView v : dayViews) {
            final int visibility = v.getVisibility();
            final int measuredWidth = v.getMeasuredWidth();
            if (visibility == VISIBLE) {
                if (isRtl) {
                    v.layout(contentX - measuredWidth, 0,
                            contentX, v.getMeasuredHeight());
                } else {
                    v.layout(contentX, 0,
                            contentX + measuredWidth, v.getMeasuredHeight());
                }
            }

            if (visibility != GONE) {
                if (isRtl) {
                    contentX -= measuredWidth;
                } else {
                    contentX += measuredWidth;
                }
            }
        }
    }

    /**
     * Expects the SavedState built by onSaveInstanceState. Any other type, or managed data that
     * fails to restore, is logged and the whole object goes to the base class.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        LogUtils.debug(TAG, "onRestoreInstanceState");

        if (state instanceof ViewDataManager.SavedState) {
            try {
                final ViewDataManager.SavedState savedState = (ViewDataManager.SavedState)state;
                final Parcelable baseState = savedState.getSuperState();
                super.onRestoreInstanceState(baseState);
                // Common data is restored only when owned, which matches what onSaveInstanceState
                // wrote.
                savedState.restoreManagedData("ViewDataManager_primary_managed_data", data);
                if (ownsCommonData) {
                    savedState.restoreManagedData("ViewDataManager_common_managed_data", commonData);
                }
                // Selection comes from the saved state's flag, which onSaveInstanceState filled
                // from isSelected(); setSelected then also pushes it to the children.
                setSelected(savedState.isManaged());
                return;
            } catch (IllegalArgumentException e) {
                LogUtils.errorWithThrowable(TAG, e, "onRestoreInstanceState: tried to restore the wrong managed data");
            }
        }

        // Reached for a foreign state type, or after the catch above; the message points to two
        // views that share one id.
        LogUtils.error(TAG, "onRestoreInstanceState: got wrong state for this view (id: %d) Another view has the same id", getId());
        super.onRestoreInstanceState(state);
    }

    /**
     * Saves the week data, and the common data only when this view owns it, into a
     * ViewDataManager.SavedState that also carries the selection flag.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        LogUtils.debug(TAG, "onSaveInstanceState");
        final ViewDataManager.SavedState savedState = new ViewDataManager.SavedState(super.onSaveInstanceState(), isSelected());
        savedState.saveManagedData("ViewDataManager_primary_managed_data", data);
        if (ownsCommonData) {
            savedState.saveManagedData("ViewDataManager_common_managed_data", commonData);
            // For owned common data, its data is also passed to ViewDataManager.putDeviceConfig
            // along with the context.
            ViewDataManager.putDeviceConfig(getContext(), commonData.getData());
        }
        return savedState;
    }

    /**
     * Lets a caller in this package fix the week bounds directly instead of deriving them from a
     * pivot.
     */
    void setWeekStructure(DateKey first, DateKey last) {
        LogUtils.debug(TAG, "setWeekStructurePrivate first=%s last=%s", first, last);
        firstLogicalDate = first;
        lastLogicalDate = last;
        // Must be set before the pivot below, so the update that follows keeps these bounds
        // instead of recomputing them.
        skipPivotCalculation = true;
        // Using the last date as the pivot starts the pivot rule, which leads to
        // updateWeekStructure and onWeekStructureChanged.
        data.setWeekPivotDate(last);
    }

    /**
     * Subclasses supply each day cell; the constructor rejects null. dayOfWeek is the cell's
     * position 0 to 6 in the row.
     */
    protected abstract AbstractDateView createDayView(Context context, MonthViewData mcd, int weekOfMonthIndex, int dayOfWeek, AttributeSet attrs, int defStyleAttr, int defStyleRes);

    /**
     * Called only when no common data was passed in; the result is then owned by this view.
     */
    protected abstract MonthViewData createCommonData(Context context, AttributeSet attrs);

    /**
     * Subclasses supply the week-number label, which is added after the day cells.
     */
    protected abstract CompoundLabelView createWeekNumberView(Context context, MonthViewData mcd, AttributeSet attrs, int defStyleAttr, int defStyleRes);

    /**
     * Subclasses may return a subclass of WeekData; the constructor calls this once, after all
     * children exist.
     */
    protected WeekData createData(Context context, ViewDataManager commonData, AttributeSet attrs) {
        return new WeekData(context, commonData, attrs);
    }

    /**
     * Applies the current bounds to the children, so both must already be set. Each cell is dated
     * from firstLogicalDate onward, one day per position, and the lookup maps are rebuilt from
     * those dates.
     */
    protected void onWeekStructureChanged() {
        Preconditions.checkNotNull(firstLogicalDate);
        Preconditions.checkNotNull(lastLogicalDate);

        LogUtils.debug(TAG, "onWeekStructureChanged first=%s last=%s", firstLogicalDate, lastLogicalDate);

        final Context context = getContext();

        // The logical first day of the week is set before any reads so that WEEK_OF_YEAR follows
        // the week start in use.
        final Calendar c = UserTimezone.newCalendar(context);
        c.setFirstDayOfWeek(commonData.getLogicalFirstDayOfWeek());

        long start = -1, end = -1;

        // start is the first date's time in milliseconds and is the lower end of the described
        // date range.
        DateKey.setCalendarDate(c, firstLogicalDate);
        start = c.getTimeInMillis();

        // Week number view
        final CompoundLabelView.CompoundLabelData wnvd = weekNumberView.getData();
        // Taken from the first date, so the number depends on the calendar's week rules. For a
        // Monday-to-Sunday week from 29 Dec to 4 Jan, it can be 1 when those rules place that week
        // in the next year.
        weekNumber = c.get(Calendar.WEEK_OF_YEAR);
        wnvd.setText(String.valueOf(weekNumber));
        wnvd.refresh();

        // Day views
        final DateKey monthPivot = data.getMonthPivotDate();
        // Both maps are cleared first so that dates from an earlier week do not remain.
        dayViewsByDate.clear();
        dayViewsByDay.clear();
        // The calendar moves one day per cell, so cell i shows firstLogicalDate plus i days. end
        // ends up holding the seventh date.
        for (AbstractDateView dayView : dayViews) {
            // Each cell also gets the month pivot, which is read before the loop and may be null
            // for a shared-data row not yet given one.
            final DateKey day = new DateKey(c);
            final AbstractDateView.AbstractDateViewData cdvd = dayView.getData();
            cdvd.setPivotDate(monthPivot);
            cdvd.setDate(day);
            dayViewsByDate.put(day, dayView);
            // A week of seven consecutive days has every DAY_OF_WEEK value exactly once, so no
            // entry overwrites another.
            dayViewsByDay.put(c.get(Calendar.DAY_OF_WEEK), dayView);
            end = c.getTimeInMillis();
            c.add(Calendar.DAY_OF_YEAR, 1);
        }

        // end is no longer -1 after the loop, because dayViews always holds seven cells.
        if (end != -1) {
            c.setTimeInMillis(end);
            // Moves end to the last millisecond of the last day, so the formatted range includes
            // that whole day.
            c.set(Calendar.HOUR_OF_DAY, c.getActualMaximum(Calendar.HOUR_OF_DAY));
            c.set(Calendar.MINUTE, c.getActualMaximum(Calendar.MINUTE));
            c.set(Calendar.SECOND, c.getActualMaximum(Calendar.SECOND));
            c.set(Calendar.MILLISECOND, c.getActualMaximum(Calendar.MILLISECOND));
            end = c.getTimeInMillis();

            // With the label hidden (width 0), the description is the date range. Otherwise it is
            // the week number with the year of the last date, which stays correct for a week that
            // spans a new year.
            if (commonData.getWeekNumberLabelWidth() == 0) {
                setContentDescription(DateUtils.formatDateRange(context, start, end, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY));
            } else {
                DateKey.setCalendarDate(c, lastLogicalDate);
                setContentDescription(context.getString(R.string.week_view_content_description, weekNumber, lastLogicalDate.getYear()));
            }
        }

        // New dates start unselected; if the row was selected, the selection listener is told.
        setSelected(false);
    }

    /**
     * Keyed store for one row: the week and month pivots, the row index within the month and the
     * child view ids. Its compound rules and onDataReady turn changes into updates of the outer
     * view.
     */
    public class WeekData extends ViewDataManager {

        public WeekData(Context context, AbstractDataManager commonData, AttributeSet attrs) {
            super(context, Arrays.asList(KEY_WEEK_PIVOT_DATE, KEY_MONTH_PIVOT_DATE, KEY_WEEK_OF_MONTH_INDEX,
                    KEY_WEEK_NUMBER_VIEW_ID, KEY_DATE_VIEW_IDS), commonData, null);

            // Reading styled attributes happens only when XML attributes are given.
            if (attrs != null) {
                final TypedArray a = context.obtainStyledAttributes(attrs, Styleables.Styleable.MonthView);

                // An empty string logs a warning and leaves the pivot unset, so the default from
                // createState stays.
                if (a.hasValue(26)) {
                    final String s = a.getString(26);
                    if (!TextUtils.isEmpty(s)) {
                        setWeekPivotDate(new DateKey(s));
                    } else {
                        LogUtils.warn(TAG, "bad weekPivotDate in xml");
                    }
                }

                if (a.hasValue(12)) {
                    final String s = a.getString(12);
                    if (!TextUtils.isEmpty(s)) {
                        setMonthPivotDate(new DateKey(s));
                    } else {
                        LogUtils.warn(TAG, "bad monthPivotDate in xml");
                    }
                }

                if (a.hasValue(27)) {
                    // The current index is the fallback value, and the outer constructor then
                    // overwrites it with its own argument.
                    setWeekOfMonthIndex(a.getInteger(27, getWeekOfMonthIndex()));
                }

                a.recycle();
            }
        }

        public void setWeekPivotDate(DateKey pivot) {
            setParcelable(KEY_WEEK_PIVOT_DATE, pivot);
        }

        public void setMonthPivotDate(DateKey pivot) {
            setParcelable(KEY_MONTH_PIVOT_DATE, pivot);
        }

        public void setWeekOfMonthIndex(int weekOfMonthIndex) {
            setInt(KEY_WEEK_OF_MONTH_INDEX, weekOfMonthIndex);
        }

        public void setWeekNumberViewId(int id) {
            setInt(KEY_WEEK_NUMBER_VIEW_ID, id);
        }

        public void setDateViewIds(int[] ids) {
            setIntArray(KEY_DATE_VIEW_IDS, ids);
        }

        public DateKey getWeekPivotDate() {
            return (DateKey) getParcelable(KEY_WEEK_PIVOT_DATE);
        }

        public DateKey getMonthPivotDate() {
            return (DateKey) getParcelable(KEY_MONTH_PIVOT_DATE);
        }

        public int getWeekOfMonthIndex() {
            return getInt(KEY_WEEK_OF_MONTH_INDEX);
        }

        public int getWeekNumberViewId() {
            return getInt(KEY_WEEK_NUMBER_VIEW_ID);
        }

        public int[] getDateViewIds() {
            return getIntArray(KEY_DATE_VIEW_IDS);
        }

        /**
         * Three rules: a new pivot or week start rebuilds the dates, and stored ids are pushed to
         * the label and the cells.
         */
        @Override
        protected List<CompoundRule> createCompoundRules() {
            return Arrays.asList(
                    new CompoundRule(Arrays.asList(KEY_WEEK_PIVOT_DATE, "MonthCommonData_logical_first_day_of_week"), new RuleListener() {
                        @Override
                        public void onRuleSatisfied() {
                            // The guard skips callbacks that arrive before the outer data field
                            // has been assigned during construction.
                            if (AbstractMonthWeekView.this.data != null) {
                                updateWeekStructure();
                            }
                        }
                    }),
                    new CompoundRule(Collections.singletonList(KEY_WEEK_NUMBER_VIEW_ID), new RuleListener() {
                        @Override
                        public void onRuleSatisfied() {
                            weekNumberView.setId(getWeekNumberViewId());
                        }
                    }),
                    new CompoundRule(Collections.singletonList(KEY_DATE_VIEW_IDS), new RuleListener() {
                        @Override
                        public void onRuleSatisfied() {
                            final int[] ids = getDateViewIds();
                            // Expects seven ids in dayViews order, as onAttachedToWindow stores
                            // them.
                            for (int i = 0; i < 7; i++) {
                                dayViews.get(i).setId(ids[i]);
                            }
                        }
                    }));
        }

        /**
         * Only a row that owns its common data starts with both pivots set to today; a shared row
         * waits for its parent to set them.
         */
        @Override
        protected Bundle createState(Context context) {
            final Bundle state = new Bundle();
            if (ownsCommonData) {
                final Calendar c = UserTimezone.newCalendar(context);
                final DateKey today = new DateKey(c);
                state.putParcelable(KEY_WEEK_PIVOT_DATE, today);
                state.putParcelable(KEY_MONTH_PIVOT_DATE, today);
            }
            return state;
        }

        /**
         * Rebuilds a standalone row when a pivot changes, then copies the changed common styling
         * values onto the week-number label.
         */
        @Override
        protected void onDataReady(Set<String> changedKeys) {
            LogUtils.debug(TAG, "onDataReady with %d changed keys", changedKeys.size());

            // Only owning rows react here, and only once both pivots exist; a change to the month
            // pivot alone also rebuilds, because each cell's month pivot comes from it.
            if (ownsCommonData && hasKey(KEY_WEEK_PIVOT_DATE) && hasKey(KEY_MONTH_PIVOT_DATE) && (changedKeys.contains(KEY_WEEK_PIVOT_DATE) || changedKeys.contains(KEY_MONTH_PIVOT_DATE))) {
                updateWeekStructure();
            }

            final CompoundLabelView.CompoundLabelData wnvd = weekNumberView.getData();
            if (changedKeys.contains("MonthCommonData_selected_background_colour")) {
                wnvd.setSelectedBackgroundColour(commonData.getSelectedBackgroundColour());
            }
            if (changedKeys.contains("MonthCommonData_selected_text_colour")) {
                wnvd.setSelectedTextColour(commonData.getSelectedTextColour());
            }
            // The label column width drives both visibility and measuring: width 0 hides the label
            // and removes its column, and requestLayout re-runs measure with the new width.
            if (changedKeys.contains("MonthCommonData_week_number_label_width")) {
                final int wnvWidth = commonData.getWeekNumberLabelWidth();
                if (wnvWidth == 0) {
                    weekNumberView.setVisibility(View.GONE);
                } else {
                    weekNumberView.setVisibility(View.VISIBLE);
                }
                wnvd.setLabelWidth(wnvWidth);
                requestLayout();
            }
            if (changedKeys.contains("MonthCommonData_week_number_background_layout")) {
                wnvd.setBackgroundLayout(commonData.getWeekNumberBackgroundLayout());
            }
            if (changedKeys.contains("MonthCommonData_week_number_foreground_layout")) {
                wnvd.setForegroundLayout(commonData.getWeekNumberForegroundLayout());
            }
            if (changedKeys.contains("MonthCommonData_week_number_label_text_size")) {
                wnvd.setTextSize(commonData.getWeekNumberLabelTextSize());
            }
            if (changedKeys.contains("MonthCommonData_week_number_label_text_colour")) {
                wnvd.setTextColour(commonData.getWeekNumberLabelTextColour());
            }
            if (changedKeys.contains("MonthCommonData_selected_text_colour")) {
                wnvd.setSelectedTextColour(commonData.getSelectedTextColour());
            }
            if (changedKeys.contains("MonthCommonData_week_number_label_text_style")) {
                wnvd.setTextStyle(commonData.getWeekNumberLabelTextStyle());
            }
            if (changedKeys.contains("MonthCommonData_week_number_label_text_gravity")) {
                wnvd.setTextGravity(commonData.getWeekNumberLabelTextGravity());
            }
            if (changedKeys.contains("MonthCommonData_week_number_label_start_padding")) {
                wnvd.setLabelPaddingStart(commonData.getWeekNumberLabelStartPadding());
            }
            if (changedKeys.contains("MonthCommonData_week_number_label_top_padding")) {
                wnvd.setLabelPaddingTop(commonData.getWeekNumberLabelTopPadding());
            }
            if (changedKeys.contains("MonthCommonData_week_number_label_end_padding")) {
                wnvd.setLabelPaddingEnd(commonData.getWeekNumberLabelEndPadding());
            }
            if (changedKeys.contains("MonthCommonData_week_number_label_bottom_padding")) {
                wnvd.setLabelPaddingBottom(commonData.getWeekNumberLabelBottomPadding());
            }
        }

        /**
         * Recomputes the bounds from the week pivot unless setWeekStructure already supplied them,
         * then refreshes the children.
         */
        protected void updateWeekStructure() {
            LogUtils.debug(TAG, "about to change week structure, current pivot=%s first=%s last=%s", getWeekPivotDate(), firstLogicalDate, lastLogicalDate);
            // Removes both pivot keys from the changed set, marking them as handled by this
            // update.
            changedKeys.remove(KEY_WEEK_PIVOT_DATE);
            changedKeys.remove(KEY_MONTH_PIVOT_DATE);

            // The flag is cleared as it is used, so only the single update right after
            // setWeekStructure keeps the supplied bounds.
            if (skipPivotCalculation) {
                LogUtils.debug(TAG, "skipping pivot calculation");
                skipPivotCalculation = false;
            } else {
                // Uses the common logical first day of week rather than the user preference, so
                // every row in the month shares one week start.
                final Pair<DateKey, DateKey> logicalWeek = getLogicalWeek(getContext(), getWeekPivotDate(), commonData.getLogicalFirstDayOfWeek());
                firstLogicalDate = logicalWeek.first;
                lastLogicalDate = logicalWeek.second;
            }

            // Runs in both branches, so the children always reflect whichever bounds are now in
            // effect.
            onWeekStructureChanged();
        }

    }

}
