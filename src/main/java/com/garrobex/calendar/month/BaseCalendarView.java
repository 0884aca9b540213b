/*
 * Lays out one week row by turning a Julian week number into a first Julian day and a day number
 * for each cell, then draws a selection box and centred numbers. applyParams must run before
 * drawing, and again whenever the row is reused. onSizeChanged supplies the width, so the
 * selection edges are worked out again there. Cells are equal slices of the width inside mPadding,
 * with an extra leading cell for the week number when it is shown, and getTimeAtX maps a touch x
 * back to a day using the same slicing.
 */
package com.garrobex.calendar.month;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

/**
 * One row of days of a month, drawn from the parameters handed to {@link #applyParams}. It keeps
 * the day numbers, which of them belong to the focused month and the selected day; subclasses draw
 * on top of that.
 */
public class BaseCalendarView extends View {

    /** Height of the row in pixels. */
    public static final String KEY_HEIGHT = "height";
    /** Julian week number (weeks since the epoch) of the row. */
    public static final String KEY_WEEK = "week";
    /** First day of the week, Time.SUNDAY to Time.SATURDAY. */
    public static final String KEY_WEEK_START = "week_start";
    /** Number of days shown, 7 by default. */
    public static final String KEY_NUM_DAYS = "num_days";
    /** Month (0 to 11) drawn in the focus colour. */
    public static final String KEY_FOCUS_MONTH = "focus_month";
    /** Julian day of the selected day, or absent for none. */
    public static final String KEY_SELECTED_DAY = "selected_day";
    /** Non-zero to show the week number in front of the days. */
    public static final String KEY_SHOW_WK_NUM = "show_wk_num";

    protected static final int DEFAULT_HEIGHT = 32;
    protected static final int DEFAULT_NUM_DAYS = 7;

    protected float mScale;
    protected int mPadding;
    protected int mWidth;
    protected int mHeight = DEFAULT_HEIGHT;
    protected int mNumDays = DEFAULT_NUM_DAYS;
    /**
     * Number of drawn cells: mNumDays, plus one when the week number is shown.
     */
    protected int mNumCells = DEFAULT_NUM_DAYS;
    protected int mWeekStart = Time.SUNDAY;
    protected int mFirstDayOfWeek = Time.SUNDAY;
    /**
     * Julian day of the first day cell; getTimeAtX and the selection box both count from it.
     */
    protected int mFirstJulianDay = -1;
    protected int mWeek = -1;
    protected String mTimeZone = Time.getCurrentTimezone();
    protected boolean mShowWeekNum;
    protected boolean mHasSelectedDay;
    protected int mSelectedDay = -1;
    protected int mSelectedLeft = -1;
    protected int mSelectedRight = -1;

    /**
     * Text for each cell; cell 0 holds the week number when it is shown.
     */
    protected String[] mDayNumbers;
    protected boolean[] mFocusDays;
    /** Per cell: -1 for the month before the focus month, 0 for it, 1 for the month after. */
    protected int[] mDayMonthOffsets;

    protected Rect mRect = new Rect();
    protected Paint mPaint;
    protected Paint mMonthNumPaint;
    protected Time mLastHoverTime;

    protected int mFocusMonthNumColor;
    protected int mPreviousMonthNumColor;
    protected int mNextMonthNumColor;
    protected int mWeekNumTextColor;
    protected Typeface mFocusTypeface = Typeface.DEFAULT_BOLD;
    protected Typeface mOtherTypeface = Typeface.DEFAULT;

    public BaseCalendarView(Context context) {
        this(context, null);
    }

    public BaseCalendarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseCalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScale = context.getResources().getDisplayMetrics().density;
        mFocusMonthNumColor = 0xFF212121;
        mPreviousMonthNumColor = 0xFF9E9E9E;
        mNextMonthNumColor = 0xFF9E9E9E;
        mWeekNumTextColor = 0xFF9E9E9E;
        initView();
    }

    /** Sets up the paints; subclasses call this first from their override. */
    protected void initView() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mMonthNumPaint = new Paint();
        mMonthNumPaint.setAntiAlias(true);
        mMonthNumPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Takes the row's week, first day of week, focus month and selection from params, and works
     * out the day numbers and which days fall in the focus month.
     */
    public void applyParams(HashMap<String, Integer> params, String timeZone) {
        // Checked before anything changes, so a missing week leaves the row as it was.
        if (!params.containsKey(KEY_WEEK)) {
            throw new IllegalArgumentException("You must specify the week number for this view");
        }
        setTag(params);
        mTimeZone = timeZone;
        // Height, day count, week-number flag and week start keep their earlier values when
        // absent, while the selection below always resets.
        if (params.containsKey(KEY_HEIGHT)) {
            mHeight = params.get(KEY_HEIGHT);
        }
        if (params.containsKey(KEY_NUM_DAYS)) {
            mNumDays = params.get(KEY_NUM_DAYS);
        }
        if (params.containsKey(KEY_SHOW_WK_NUM)) {
            mShowWeekNum = params.get(KEY_SHOW_WK_NUM) != 0;
        }
        if (params.containsKey(KEY_WEEK_START)) {
            mWeekStart = params.get(KEY_WEEK_START);
        }
        mFirstDayOfWeek = mWeekStart;
        // Reset so that a reused row does not keep an old selection.
        mSelectedDay = -1;
        if (params.containsKey(KEY_SELECTED_DAY)) {
            mSelectedDay = params.get(KEY_SELECTED_DAY);
        }
        mHasSelectedDay = mSelectedDay != -1;
        // For example, 7 days with the week number shown give 8 cells.
        mNumCells = mShowWeekNum ? mNumDays + 1 : mNumDays;
        mWeek = params.get(KEY_WEEK);

        mDayNumbers = new String[mNumCells];
        mFocusDays = new boolean[mNumCells];
        mDayMonthOffsets = new int[mNumCells];

        // The Julian day of the first day of the week: the Monday of that week, moved back to the
        // chosen week start.
        final int julianMonday = Time.getJulianMondayFromWeeksSinceEpoch(mWeek);
        final Time time = new Time(timeZone);
        time.setJulianDay(julianMonday);
        int i = 0;
        if (mShowWeekNum) {
            // The week number is taken from the Monday, before the move to the week start.
            mDayNumbers[0] = Integer.toString(time.getWeekNumber());
            i++;
        }
        // Moves back, never forward, to the nearest week start. From a Monday (weekDay 1) with a
        // Sunday start, diff is -1. With a Saturday start, diff is 5, so 7 is taken off to give
        // -2, the Saturday before.
        int diff = mWeekStart - time.weekDay;
        if (diff > 0) {
            diff -= 7;
        }
        time.monthDay += diff;
        time.normalize(true);
        // Converts back using the normalized time's own GMT offset, so the Julian day is right for
        // the given zone.
        mFirstJulianDay = Time.getJulianDay(time.toMillis(true), time.gmtoff);

        // Without a focus month, the month of the first day is in focus.
        final int focusMonth = params.containsKey(KEY_FOCUS_MONTH) ? params.get(KEY_FOCUS_MONTH) : time.month;
        for (; i < mNumCells; i++) {
            mDayMonthOffsets[i] = monthOffset(time.year, time.month, focusMonth);
            mFocusDays[i] = time.month == focusMonth;
            mDayNumbers[i] = Integer.toString(time.monthDay);
            // normalize rolls a day past the end of a month into the next month, so month and year
            // move along with it.
            time.monthDay++;
            time.normalize(true);
        }
        updateSelectedBounds();
    }

    /** Month distance from focusMonth to month, wrapped into -1, 0 or 1 across a year end. */
    private static int monthOffset(int year, int month, int focusMonth) {
        // Example: focus December (11) and a January (0) cell give -11, wrapped to 1, the next
        // month; focus January and a December cell give 11, wrapped to -1.
        int delta = month - focusMonth;
        if (delta > 6) {
            delta -= 12;
        } else if (delta < -6) {
            delta += 12;
        }
        return Integer.signum(delta);
    }

    /** Sets mSelectedLeft and mSelectedRight to the edges of the selected day. */
    protected void updateSelectedBounds() {
        if (mHasSelectedDay) {
            // Cell index of the selected day counted from the first day, shifted right past the
            // week number cell. Example: width 700, no padding, 7 cells and a selection three days
            // after the first give box 3, with edges at 300 and 400. Before layout mWidth is 0, so
            // both edges equal mPadding until onSizeChanged runs.
            int box = mSelectedDay - mFirstJulianDay + (mShowWeekNum ? 1 : 0);
            int width = mWidth - mPadding * 2;
            mSelectedLeft = box * width / mNumCells + mPadding;
            mSelectedRight = (box + 1) * width / mNumCells + mPadding;
        }
    }

    /** The day under x, or null when x is in the padding or the week number cell. */
    public Time getTimeAtX(float x) {
        // With a week number shown, the days start at the right edge of the first cell.
        int dayStart = mShowWeekNum ? (mWidth - mPadding * 2) / mNumCells + mPadding : mPadding;
        if (x < dayStart || x > mWidth - mPadding) {
            return null;
        }
        // Scales the offset into the day area to a day index. With width 800, no padding and 8
        // cells, dayStart is 100, and x = 450 gives 350 * 7 / 700 = 3, the fourth day.
        int day = (int) ((x - dayStart) * mNumDays / (mWidth - dayStart - mPadding));
        Time time = new Time(mTimeZone);
        time.setJulianDay(mFirstJulianDay + day);
        return time;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBackground(canvas);
        drawDayNumbers(canvas);
    }

    protected void drawBackground(Canvas canvas) {
        if (mHasSelectedDay) {
            mRect.top = 0;
            mRect.bottom = mHeight;
            mRect.left = mSelectedLeft;
            mRect.right = mSelectedRight;
            canvas.drawRect(mRect, mPaint);
        }
    }

    protected void drawDayNumbers(Canvas canvas) {
        if (mDayNumbers == null) {
            return;
        }
        // Baseline that roughly centres the text: a height of 32 and a text size of 12 give 22.
        final int y = (mHeight + (int) mMonthNumPaint.getTextSize()) / 2;
        for (int i = 0; i < mNumCells; i++) {
            mMonthNumPaint.setColor(mFocusDays[i] ? mFocusMonthNumColor : mNextMonthNumColor);
            // Centre of cell i, (2i + 1) half-cells from the left padding: 50, 150, 250 for cells
            // 100 wide.
            final int x = (2 * i + 1) * (mWidth - mPadding * 2) / (mNumCells * 2) + mPadding;
            canvas.drawText(mDayNumbers[i], x, y, mMonthNumPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mWidth = w;
        // The selection edges depend on the width, so they are redone whenever it changes.
        updateSelectedBounds();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is always mHeight from the params, whatever the parent offers; only the width
        // follows the spec.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHeight);
    }
}
