/*
 * Draws one week row of a month grid: a background, an optional expanded-day fill, centered day
 * numbers, a row of colored markers per focus day that summarizes that day's events, and a
 * clicked-day overlay on top. Data comes in through applyParams (orientation, position, today
 * animation) and setEvents (one list of events per day column, guarded by mEventsLock), and onDraw
 * then paints these layers in a fixed order. Screen x positions map to day columns through
 * getDayIndexAtX, which click highlighting, getTimeAtX and the accessibility hover announcements
 * all share. The static sizes are scaled once in initView and shared by every instance. A "today"
 * highlight fade runs as an ObjectAnimator on the animateTodayAlpha property, and
 * TodayFadeListener chains a fade-out after the fade-in.
 */
package com.garrobex.calendar.month;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.garrobex.calendar.CalendarUtils;
import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.R;
import com.garrobex.calendar.event.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * View that draws one week of calendars in the month activity.
 */
public class MonthWeekEventsView extends BaseCalendarView {

    private static final String TAG = "MonthWeekEventsView";

    /**
     * Optional keys read from the params map in applyParams; a missing key leaves the current
     * value in place.
     */
    public static final String KEY_ORIENTATION = "orientation";
    public static final String KEY_ANIMATE_TODAY = "animate_today";
    public static final String KEY_POSITION = "position";
    /**
     * Read from configuration in initView; when false, event start offset gains both margins, and
     * when true, hover announcements also list each event's title and time range.
     */
    private static boolean sShowDetailsInMonth;
    protected static StringBuilder mStringBuilder = new StringBuilder(50);
    protected static Formatter mFormatter = new Formatter(mStringBuilder, Locale.getDefault());
    /**
     * Reused by updateTodayIndex to find today's Julian day in the view's time zone, so it must
     * not be shared with other work that changes its timezone.
     */
    protected Time mTime = new Time();
    // Rendering info
    protected Paint mWeekNumPaint;
    protected Paint mBarFillPaint;
    protected Paint mBarPaint;
    protected Paint mGridPaint;
    protected int mMonthNumLineHeight;
    protected int mMonthNumAscent;
    protected int mTitleLineHeight;
    protected int mTitleAscent;
    protected int mDetailLineHeight;
    protected int mDetailAscent;
    protected int mDetailDescent;
    protected int mWeekNumAscent;
    protected int mBgColor;
    protected int mOtherBgColor;
    protected int mTodayBgColor;
    protected int mHighlightBgColor;
    protected int mDayNumberColor;
    protected int mDayNumberOtherColor;
    protected int mTodayNumberColor;
    protected int mHighlightNumberColor;
    protected int mDayNumberColorCurrent;
    protected int mDayNumberOtherColorCurrent;
    protected int mEventColor;
    protected int mDeclinedColor;
    protected int mDeclinedWhereColor;
    protected int mEventExtraColor;
    protected TextPaint mEventTitlePaint;
    protected TextPaint mEventTitleAltPaint;
    protected TextPaint mEventTitleTodayPaint;
    protected TextPaint mDeclinedTitlePaint;
    protected TextPaint mEventDetailPaint;
    protected TextPaint mDeclinedDetailPaint;
    protected int mEventOtherColor;
    protected int mEventExtraOtherColor;
    protected int mWeekNumColor;
    protected int mBarColor;
    protected int mBarFillColor;
    protected MonthWeekEventsView.CoordCache mCoordBuffer = new CoordCache(1120);
    protected int mGridLinesColor;
    private int mTodayHighlightBgColor;
    protected int mTodayHighlightColor;
    /**
     * Set together by updateTodayIndex: mTodayIndex is today's column (0 to mNumDays - 1) while
     * mHasToday is true, and -1 otherwise.
     */
    protected boolean mHasToday = false;
    protected int mTodayIndex = -1;
    /**
     * Replaced whenever applyParams receives KEY_ORIENTATION.
     */
    protected int mOrientation = 2;
    // For drawing the little circles
    protected Paint mCirclePaint;
    /**
     * Overlay color for a clicked day that is not today; a clicked today uses
     * mTodayHighlightBgColor instead.
     */
    private int mClickedBgColor;
    /**
     * Set when applyParams starts the today animator and cleared by TodayFadeListener once the
     * fade-out has finished.
     */
    private boolean mAnimating;
    // This holds events for each day in this view
    private List<List<Event>> mEvents = null;
    // Rendering variables
    private static final int SELECTED_ALPHA = 128;
    /**
     * Marker geometry in drawEvents: a 12 px diameter with a 2 px gap, centers 30 px above the
     * bottom edge; initView does not multiply these by mScale, unlike most sizes below.
     */
    private static float sCircleDiameter = 12;
    private static float sCircleGap = 2;
    private static float sCircleBottomOffset = 30;
    private static int sMonthNumTextSize = 32;
    private static int sEventDetailTextSize = 12;
    private static int sEventTitleTextSize = 14;
    private static int sDayHeaderTextSize = 12;
    private static int sSmallTextSize = 14;
    private static int sDayNumberTextSize = 12;
    private static float sMonthLineHeight = 24;
    private static int sEventPaddingSmall = 4;
    private static int sCircleStrokeWidth = 8;
    private static int sRectStrokeWidth = 32;
    private static int sMarginExtra = 6;
    private static int sDnaConflictTimeColor = 0xFF000000;
    private static int sEventTextColor = 0xFFFFFFFF;
    private static int sPadding = 0;
    private static int sMonthDayNumberMargin = 4;
    /**
     * Static initializers run in source order, so this starts at the unscaled sEventPaddingSmall
     * value, 4, and sEventMarginTop below starts from it in turn.
     */
    private static int sEventStartOffset = sEventPaddingSmall;
    private static int sDayNumberBaseline = sEventPaddingSmall;
    private static int sDayNumberLeft = 20;
    private static int sExtraOffset = 0;
    private static int sStrokeWidthScaled = 1;
    private static int sCellHeightSmall = 53;
    private static int sCellHeightLarge = 64;
    private static int sCellSizeUnused = 50;
    private static int sIndicatorWidth = 38;
    private static int sIndicatorMargin = 8;
    private static int sIndicatorSmall = 7;
    private static int sSpacing = 10;
    private static int sLineStrokeWidth = 2;
    private static int sLineStrokeSmall = 2;
    private static int sCircleSpacing = 4;
    private static int sCircleRadiusSmall = 3;
    private static int sLeftGutter = 24;
    /**
     * Guards the one-time block in initView; the statics there are multiplied in place, so a
     * second pass would scale them twice.
     */
    private static boolean sInitialized = false;
    /**
     * Fill used for every marker of a past day; loadColors overwrites it from resources on each
     * initView.
     */
    private static int sFadedPastColor = 0xFFD6D6D6;
    private static int sEventMarginTop = sEventStartOffset;
    private static int sEventMarginBottom = sEventPaddingSmall;
    /**
     * Also serves as the lock in applyParams, the same monitor onAnimationEnd takes, so the two
     * never swap mTodayAnimator at the same time.
     */
    private final TodayFadeListener mTodayListener = new TodayFadeListener();
    private ArrayList<Event> mDayEvents = null;
    /**
     * Column painted by drawExpandedDay; -1 means no day is expanded.
     */
    private int mExpandedDay = -1;
    /**
     * Replaced whenever applyParams receives KEY_POSITION.
     */
    protected int mPosition = -1;
    /**
     * Column chosen by the last setClickedDay, or -1 when cleared or when the touch fell outside
     * the day area.
     */
    private int mClickedDayIndexValue = -1;
    protected int mHoverIndexValue = -1;
    /**
     * Current alpha of "today" highlight, set by the today animation. Range is 0 to 255.
     */
    private int mTodayAlpha = 0;
    /**
     * Object animator used to transition "today" from on to off.
     */
    private ObjectAnimator mTodayAnimator = null;
    /**
     * Object used for synchronizing access to mEvents.
     */
    private Object mEventsLock = new Object();

    public MonthWeekEventsView(Context context) {
        super(context);
    }

    public MonthWeekEventsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MonthWeekEventsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces the per-day event lists under mEventsLock. Null clears them; a list whose size
     * differs from mNumDays is logged and dropped, leaving mEvents null so onDraw draws no
     * markers. It does not invalidate, so a redraw must be requested separately.
     */
    public void setEvents(List<List<Event>> events) {
        synchronized (mEventsLock) {
            mEvents = events;
            if (events != null && events.size() != mNumDays) {
                LogUtils.error(TAG, "Events size must be same as days displayed: size=%d days=%d", events.size(), mNumDays);
                mEvents = null;
            }
        }
    }

    /**
     * Resolves every color from the given Context's resources into fields; initView calls it each
     * time, so colors follow the current theme and configuration. The "current" day number colors
     * start equal to the base ones.
     */
    protected void loadColors(Context context) {
        final Resources res = context.getResources();
        mWeekNumColor = res.getColor(R.color.month_week_num_color);
        mDayNumberColor = res.getColor(R.color.month_day_number);
        mDayNumberOtherColor = res.getColor(R.color.month_day_number_other);
        mTodayNumberColor = res.getColor(R.color.month_today_number);
        mHighlightNumberColor = res.getColor(R.color.month_highlight_day_number);
        mDayNumberColorCurrent = mDayNumberColor;
        mDayNumberOtherColorCurrent = mDayNumberOtherColor;
        mEventColor = res.getColor(R.color.month_event_color);
        mDeclinedColor = res.getColor(R.color.agenda_item_declined_color);
        mDeclinedWhereColor = res.getColor(R.color.agenda_item_where_declined_text_color);
        mEventExtraColor = res.getColor(R.color.month_event_extra_color);
        mEventOtherColor = res.getColor(R.color.month_event_other_color);
        mEventExtraOtherColor = res.getColor(R.color.month_event_extra_other_color);
        mTodayBgColor = res.getColor(R.color.month_today_bgcolor);
        mHighlightBgColor = res.getColor(R.color.month_highlight_bgcolor);
        mOtherBgColor = res.getColor(R.color.month_other_bgcolor);
        mBgColor = res.getColor(R.color.month_bgcolor);
        mGridLinesColor = res.getColor(R.color.month_grid_lines);
        mTodayHighlightColor = res.getColor(R.color.today_highlight_color);
        mClickedBgColor = res.getColor(R.color.day_clicked_background_color);
        mTodayHighlightBgColor = res.getColor(R.color.month_today_highlight_bgcolor);
        // The only static set here, so the last view to initialize decides the faded color for all
        // instances.
        sFadedPastColor = res.getColor(R.color.month_faded_past_color);
    }

    @Override
    protected void initView() {
        super.initView();
        // Runs once for all instances. With mScale 2, for example, sLeftGutter goes from 24 to 48,
        // and without the guard a second view would double it again to 96.
        if (!sInitialized) {
            final Resources res = getContext().getResources();
            sShowDetailsInMonth = CalendarUtils2.getConfigBool(getContext(), R.bool.show_details_in_month);
            sEventTitleTextSize = res.getInteger(R.integer.text_size_event_title);
            sMonthNumTextSize = res.getInteger(R.integer.text_size_month_number);
            sMonthDayNumberMargin = res.getInteger(R.integer.month_day_number_margin);
            sDnaConflictTimeColor = res.getColor(R.color.month_dna_conflict_time_color);
            sEventTextColor = res.getColor(R.color.calendar_event_text_color);

            if (mScale != 1) {
                sEventStartOffset *= mScale;
                sDayNumberBaseline *= mScale;
                sMonthDayNumberMargin *= mScale;
                sDayNumberLeft *= mScale;
                sLeftGutter *= mScale;
                sMonthNumTextSize *= mScale;
                sEventDetailTextSize *= mScale;
                sEventTitleTextSize *= mScale;
                sDayHeaderTextSize *= mScale;
                sSmallTextSize *= mScale;
                sDayNumberTextSize *= mScale;
                sExtraOffset *= mScale;
                sStrokeWidthScaled *= mScale;
                sCellHeightSmall *= mScale;
                sCellHeightLarge *= mScale;
                sIndicatorWidth *= mScale;
                sIndicatorMargin *= mScale;
                sIndicatorSmall *= mScale;
                sSpacing *= mScale;
                sLineStrokeWidth *= mScale;
                sLineStrokeSmall *= mScale;
                sCircleRadiusSmall *= mScale;
                sCircleSpacing *= mScale;
                sEventMarginTop *= mScale;
                sCircleStrokeWidth *= mScale;
                sEventMarginBottom *= mScale;
                sEventPaddingSmall *= mScale;
                sMarginExtra *= mScale;
                sPadding *= mScale;
                sRectStrokeWidth *= mScale;
            }
            // Adds the already scaled margins; at scale 1 the offset becomes 4 + 4 + 4 = 12.
            if (!sShowDetailsInMonth) {
                sEventStartOffset += sEventMarginBottom + sEventMarginTop;
            }

            sInitialized = true;
        }

        // Copies the static padding into the base-class field that getDayLeft, getDayIndexAtX and
        // updateSelectedBounds read.
        mPadding = sPadding;

        loadColors(getContext());

        // The ascent and line height below are measured before any text size is set, so they
        // reflect the Paint's default size; drawDayNumbers sets the real size for each day before
        // drawing.
        mMonthNumPaint = new Paint();
        mMonthNumPaint.setAntiAlias(true);
        mMonthNumPaint.setStyle(Paint.Style.FILL);
        mMonthNumPaint.setTextAlign(Paint.Align.CENTER);
        // Ascent is negative, so it is negated and then rounded by adding 0.5 before truncating:
        // an ascent of -11.2 gives 11.
        mMonthNumAscent = (int) (-mMonthNumPaint.ascent() + 0.5f);
        mMonthNumLineHeight = (int) (mMonthNumPaint.descent() - mMonthNumPaint.ascent() + 0.5f);

        mEventTitlePaint = new TextPaint();
        mEventTitlePaint.setFakeBoldText(true);
        mEventTitlePaint.setAntiAlias(true);
        mEventTitlePaint.setTextSize(sEventTitleTextSize);
        mEventTitlePaint.setColor(mEventColor);

        // Copies the bold title paint, size included, and changes only the color; the today paint
        // below copies this one in turn.
        mEventTitleAltPaint = new TextPaint(mEventTitlePaint);
        mEventTitleAltPaint.setColor(sEventTextColor);

        mEventTitleTodayPaint = new TextPaint(mEventTitleAltPaint);

        mDeclinedTitlePaint = new TextPaint();
        mDeclinedTitlePaint.setFakeBoldText(true);
        mDeclinedTitlePaint.setAntiAlias(true);
        mDeclinedTitlePaint.setTextSize(sEventTitleTextSize);
        mDeclinedTitlePaint.setColor(mDeclinedColor);

        // Title metrics are taken from the normal title paint; the alternate, today and declined
        // title paints share its size, so they share these metrics.
        mTitleAscent = (int) (-mEventTitlePaint.ascent() + 0.5f);
        mTitleLineHeight = (int) (mEventTitlePaint.descent() - mEventTitlePaint.ascent() + 0.5f);

        mEventDetailPaint = new TextPaint();
        mEventDetailPaint.setFakeBoldText(false);
        mEventDetailPaint.setAntiAlias(true);
        mEventDetailPaint.setStrokeWidth(sLineStrokeWidth);
        mEventDetailPaint.setTextSize(sEventDetailTextSize);
        mEventDetailPaint.setColor(mEventExtraColor);
        mEventDetailPaint.setStyle(Paint.Style.FILL);
        mEventDetailPaint.setTextAlign(Paint.Align.LEFT);
        mDetailLineHeight = (int) (mEventDetailPaint.descent() - mEventDetailPaint.ascent() + 0.5f);
        mDetailAscent = (int) (-mEventDetailPaint.ascent() + 0.5f);
        mDetailDescent = (int) (mEventDetailPaint.descent() + 0.5f);

        mDeclinedDetailPaint = new TextPaint();
        mDeclinedDetailPaint.setFakeBoldText(false);
        mDeclinedDetailPaint.setAntiAlias(true);
        mDeclinedDetailPaint.setStrokeWidth(sLineStrokeWidth);
        mDeclinedDetailPaint.setTextSize(sEventDetailTextSize);
        mDeclinedDetailPaint.setColor(mDeclinedWhereColor);
        mDeclinedDetailPaint.setStyle(Paint.Style.FILL);
        mDeclinedDetailPaint.setTextAlign(Paint.Align.LEFT);

        mWeekNumPaint = new Paint();
        mWeekNumPaint.setFakeBoldText(false);
        mWeekNumPaint.setAntiAlias(true);
        mWeekNumPaint.setTextSize(sDayNumberTextSize);
        // mWeekNumTextColor comes from the base class, not from loadColors.
        mWeekNumPaint.setColor(mWeekNumTextColor);
        mWeekNumPaint.setStyle(Paint.Style.FILL);
        mWeekNumPaint.setTextAlign(Paint.Align.RIGHT);
        mWeekNumAscent = (int) (-mWeekNumPaint.ascent() + 0.5f);

        mBarFillPaint = new Paint();
        mBarPaint = new Paint();
        mBarPaint.setColor(mBarColor);
        mBarPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mBarPaint.setStrokeWidth(sCircleStrokeWidth);
        mBarPaint.setAntiAlias(false);
        mBarFillPaint.setColor(mBarFillColor);
        mBarFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mBarFillPaint.setStrokeWidth(sRectStrokeWidth);
        mBarFillPaint.setAntiAlias(false);

        mGridPaint = new Paint();
        mGridPaint.setStrokeWidth(sLineStrokeWidth);
        mGridPaint.setAntiAlias(false);

        mCirclePaint = new Paint();
        mCirclePaint.setStyle(Paint.Style.FILL);
        mCirclePaint.setAntiAlias(true);
    }

    @Override
    public void applyParams(HashMap<String, Integer> params, String timeZone) {
        super.applyParams(params, timeZone);
        // Values are unboxed from Integer, so a key must not map to null.
        if (params.containsKey(KEY_ORIENTATION)) {
            mOrientation = params.get(KEY_ORIENTATION);
        }
        if (params.containsKey(KEY_POSITION)) {
            mPosition = params.get(KEY_POSITION);
        }
        // Runs after super.applyParams, because the range test uses mFirstJulianDay and mNumDays
        // as they stand once the base class has applied the params.
        updateTodayIndex(timeZone);

        // One cell more than the day count, for example 8 cells for a 7-day week.
        mNumCells = mNumDays + 1;

        // Animates only when asked to and when today falls in this week. The old animator's
        // listeners are removed before cancel, because cancel also reports an end, and that end
        // would otherwise reach mTodayListener.
        if (params.containsKey(KEY_ANIMATE_TODAY) && mHasToday) {
            synchronized (mTodayListener) {
                if (mTodayAnimator != null) {
                    mTodayAnimator.removeAllListeners();
                    mTodayAnimator.cancel();
                }
                // ObjectAnimator finds setAnimateTodayAlpha from the "animateTodayAlpha" name by
                // reflection, so renaming that setter breaks the animation. The start is at least
                // 80: from alpha 0 it runs 80 to 255, and from 200 it continues 200 to 255, over
                // 150 ms.
                mTodayAnimator = ObjectAnimator
                        .ofInt(this, "animateTodayAlpha", Math.max(mTodayAlpha, 80), 255);
                mTodayAnimator.setDuration(150);
                mTodayListener.setCurrentAnimator(mTodayAnimator);
                // Arms the listener so that the end of this fade-in starts the 600 ms fade-out.
                mTodayListener.requestRestart(true);
                mTodayAnimator.addListener(mTodayListener);
                mAnimating = true;
                mTodayAnimator.start();
            }
        }

    }

    /**
     * Finds today's Julian day in the given zone and checks it against this week's range. With
     * mFirstJulianDay 2460000 and 7 days, today 2460003 gives index 3, while 2460007 lies outside,
     * giving -1. Returns whether today is visible.
     */
    public boolean updateTodayIndex(String timezone) {
        mTime.timezone = timezone;
        mTime.setToNow();
        mTime.normalize(true);
        int julianDay = Time.getJulianDay(mTime.toMillis(false), mTime.gmtoff);
        if (julianDay >= mFirstJulianDay && julianDay < mFirstJulianDay + mNumDays) {
            mHasToday = true;
            mTodayIndex = julianDay - mFirstJulianDay;
        } else {
            // Not visible
            mHasToday = false;
            mTodayIndex = -1;
        }
        return mHasToday;
    }

    /**
     * Sets the alpha of "today" highlight. Part of animate today effect.
     */
    public void setAnimateTodayAlpha(int alpha) {
        mTodayAlpha = alpha;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        drawBackground(canvas);
        if (mExpandedDay != -1) {
            drawExpandedDay(canvas);
        }

        drawDayNumbers(canvas);

        if (mEvents != null) {
            drawEvents(mEvents, canvas);
        }

        if (mClickedDayIndexValue != -1) {
            // setColor replaces the alpha with the color's own, so SELECTED_ALPHA is applied after
            // it. The saved alpha is restored because mPaint is shared with the background and
            // expanded-day fills.
            int saveAlpha = mPaint.getAlpha();
            mPaint.setColor((mClickedDayIndexValue == mTodayIndex) ? mTodayHighlightBgColor
                    : mClickedBgColor);
            mPaint.setAlpha(SELECTED_ALPHA);

            mRect.left = getDayLeft(mClickedDayIndexValue);
            mRect.right = getDayLeft(mClickedDayIndexValue + 1);
            mRect.top = 0;
            mRect.bottom = mHeight;
            // Shrinks every side by 8 px, so a column spanning 0 to 100 is filled from 8 to 92.
            mRect.inset(8, 8);
            canvas.drawRect(mRect, mPaint);
            mPaint.setAlpha(saveAlpha);
        }
    }

    @Override
    protected void drawBackground(Canvas canvas) {
        mRect.top = 0;
        mRect.bottom = mHeight;
        mRect.left = 0;
        mRect.right = mWidth;
        mPaint.setColor(mBgColor);
        canvas.drawRect(mRect, mPaint);
    }

    /**
     * Fills the expanded column, using the today highlight color when that column is today, inset
     * by 8 px like the clicked overlay.
     */
    protected void drawExpandedDay(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor((mExpandedDay == mTodayIndex) ? mTodayHighlightBgColor : mHighlightBgColor);

        mRect.left = getDayLeft(mExpandedDay);
        mRect.right = getDayLeft(mExpandedDay + 1);
        mRect.top = 0;
        mRect.bottom = mRect.top + mHeight;
        mRect.inset(8, 8);
        canvas.drawRect(mRect, mPaint);
    }

    /**
     * For each focused column, gathers the distinct event colors, draws timed events as circles
     * first and then all-day events as squares, centered on the column. Exactly 7 day lists are
     * required, whatever mNumDays is; anything else is logged and nothing is drawn.
     */
    protected void drawEvents(List<List<Event>> events, Canvas canvas) {
        if (events == null) {
            LogUtils.error(TAG, "missing events data");
        } else if (events.size() != 7) {
            LogUtils.error(TAG, "incomplete events data. Expecting 7, received %d", events.size());
        } else {
            final int leftGutter = mShowWeekNum ? sLeftGutter : 0; // the gutter where the week numbers go
            final int width = mWidth - leftGutter;
            final int columnWidth = width / mNumDays;
            //Draw the Dna across the week showing which days have events scheduled within the week
            for (int k = 0; k < events.size(); k++) {
                // With week numbers shown, slot 0 of mFocusDays belongs to the week-number cell,
                // so day k reads slot k + 1.
                if (mFocusDays[mShowWeekNum ? k + 1 : k]) {
                    List<Event> dayEvents = events.get(k);
                    // contains() removes duplicate colors while keeping the order of first
                    // appearance: three events of one color yield a single marker.
                    List<Integer> allDayColors = new ArrayList<Integer>();
                    List<Integer> colors = new ArrayList<Integer>();
                    for (Event e : dayEvents) {
                        if (e.allDay) {
                            if (!allDayColors.contains(e.color)) {
                                allDayColors.add(e.color);
                            }
                        } else if (!colors.contains(e.color)) {
                            colors.add(e.color);
                        }
                    }
                    // Only the first event's start day is compared with the device's current day,
                    // and the result fades every marker of that day. An empty day stays not past,
                    // but it has no markers to draw anyway.
                    boolean isPastDay = false;
                    if (dayEvents.size() != 0) {
                        Event e = dayEvents.get(0);
                        Time currentTime = new Time();
                        currentTime.setToNow();
                        int currentJulianDay = Time.getJulianDay(currentTime.toMillis(false),
                                currentTime.gmtoff);
                        if (e.startDay < currentJulianDay) {
                            isPastDay = true;
                        }
                    }
                    // If too many colors move the circles closer
                    int numCircles = allDayColors.size() + colors.size();
                    float scale = computeCircleScale(numCircles, columnWidth);
                    final float radius = sCircleDiameter / 2 * scale;
                    final float gap = sCircleGap * scale;
                    final float columnX = columnWidth;
                    // Centers the marker row in column k. With a 100 px column, 3 markers, scale 1
                    // and no gutter: 50 - 3*14/2 + 14/2 = 36, so the centers land at 36, 50 and
                    // 64.
                    float cx = Math.round(columnX / 2.0f - numCircles * (sCircleDiameter + sCircleGap) * scale / 2.0f
                            + scale * (sCircleDiameter + sCircleGap) / 2.0f + k * columnX) + leftGutter;
                    final float cy = mHeight - sCircleBottomOffset;
                    for (Integer c : colors) {
                        mCirclePaint.setColor(isPastDay ? sFadedPastColor : c);
                        canvas.drawCircle(cx, cy, radius, mCirclePaint);
                        // Circles advance by truncated radius and gap, while squares below advance
                        // by the exact float values; at scale 0.95 the circle step is 5*2 + 1 = 11
                        // px, and the square step is 13.3 px.
                        cx = (int) radius * 2 + cx + (int) gap;
                    }
                    for (Integer c : allDayColors) {
                        mCirclePaint.setColor(isPastDay ? sFadedPastColor : c);
                        // Right edge is 2r + cx - r, that is cx + r, making a square of side 2r
                        // centered on cx.
                        canvas.drawRect(cx - radius, cy - radius, 2.0f * radius + cx - radius, cy + radius,
                                mCirclePaint);
                        cx += radius * 2 + gap;
                    }
                }
            }
        }
    }

    private static float computeCircleCenterX(int numCircles, float columnWidth, int column,
            float scale) {
        return column * columnWidth + (columnWidth / 2 - (sCircleDiameter + sCircleGap) * numCircles * scale
                / 2 + (sCircleDiameter + sCircleGap) * scale / 2);
    }

    /**
     * Needed width is n*12 + (n-1)*2, shrunk by 5% each pass until it fits. For 10 dots in a 100
     * px column, 138 px needs seven passes, giving a scale of about 0.698 (96.4 px). With no dots
     * the width is -2, so the scale stays 1.
     */
    private static float computeCircleScale(int numDots, int columnWidth) {
        float scale = 1f;
        // The width of the column needed to draw the dots at 100% scale
        final float dotWidth = numDots * sCircleDiameter + (numDots - 1) * 2;
        while (dotWidth * scale > columnWidth) {
            scale *= 0.95f;
        }
        return scale;
    }

    /**
     * With week numbers shown, columns start after the gutter and padding and share the rest
     * evenly by integer division. For mWidth 724, gutter 24 and padding 0, left is 24 and width
     * 700, so index 2 starts at 24 + 1400/7 = 224, and index mNumDays gives the right edge, 724.
     */
    private int getDayLeft(int index) {
        int left = 0;
        int width = mWidth;
        if (mShowWeekNum) {
            left += sLeftGutter + mPadding;
            width -= left;
        }
        return left + width * index / mNumDays;
    }

    private void drawClickedDay(Canvas canvas) {
        if (mClickedDayIndexValue != -1) {
            int saveAlpha = mPaint.getAlpha();
            mPaint.setColor((mClickedDayIndexValue == mTodayIndex) ? mTodayHighlightBgColor
                    : mClickedBgColor);
            mPaint.setAlpha(SELECTED_ALPHA);

            mRect.left = getDayLeft(mClickedDayIndexValue);
            mRect.right = getDayLeft(mClickedDayIndexValue + 1);
            mRect.top = 0;
            mRect.bottom = mHeight;
            mRect.inset(8, 8);
            canvas.drawRect(mRect, mPaint);
            mPaint.setAlpha(saveAlpha);
        }
    }

    @Override
    protected void drawDayNumbers(Canvas canvas) {
        int x, y;
        int i = 0, j = mNumDays;

        if (mShowWeekNum) {
            x = sDayNumberLeft + mPadding;
            y = mWeekNumAscent + sDayNumberBaseline;
            canvas.drawText(mDayNumbers[i], x, y, mWeekNumPaint);
            i++;
            j++;
        }

        Time time = new Time();
        time.setToNow();
        int today = Time.getJulianDay(time.toMillis(false), mTime.gmtoff);
        Resources resources = getContext().getResources();

        for (; i < j; i++) {
            if (mFocusDays[i]) {
                if (mDayMonthOffsets[i] == 0) {
                    mMonthNumPaint.setColor(mFocusMonthNumColor);
                    mMonthNumPaint.setTypeface(mFocusTypeface);
                    mMonthNumPaint.setTextSize((int) resources.getDimension(R.dimen.day_num_text_size));
                } else if (mDayMonthOffsets[i] < 0) {
                    mMonthNumPaint.setColor(mPreviousMonthNumColor);
                    mMonthNumPaint.setTypeface(mOtherTypeface);
                    mMonthNumPaint.setTextSize((int) resources.getDimension(R.dimen.day_num_text_size));
                } else {
                    mMonthNumPaint.setColor(mNextMonthNumColor);
                    mMonthNumPaint.setTypeface(mOtherTypeface);
                    mMonthNumPaint.setTextSize((int) resources.getDimension(R.dimen.day_num_text_size));
                }

                // The expanded day's number color overrides the month-based color chosen above.
                if (mExpandedDay == i) {
                    mMonthNumPaint.setColor(mHighlightNumberColor);
                }

                final int leftGutter = mShowWeekNum ? sLeftGutter : 0; // the gutter where the week numbers go
                final int width = mWidth - leftGutter;
                final int columnWidth = width / mNumDays;
                final int halfColumnWidth = columnWidth / 2;
                // Column center: with a 724 px width, a 24 px gutter and 7 days, i = 3 (day column
                // 2) gives 2*100 + 50 + 24 = 274.
                x = (mShowWeekNum ? i - 1 : i) * columnWidth + halfColumnWidth;
                x += leftGutter;

                //ADJUST BY TEXT SIZE SO CENTERED IN FRAME
                y = (mHeight / 2) + (int) (mMonthNumPaint.getTextSize() / 2);
                canvas.drawText(mDayNumbers[i], x, y, mMonthNumPaint);
            }
        }
    }

    @Override
    protected void updateSelectedBounds() {
        if (mHasSelectedDay) {
            int box = mSelectedDay - mWeekStart;
            if (box < 0) box += 7;
            int width = mWidth - mPadding * 2 - sLeftGutter;
            mSelectedLeft = box * width / mNumDays + mPadding;
            mSelectedRight = (box + 1) * width / mNumDays + mPadding;
            mSelectedLeft += sLeftGutter;
            mSelectedRight += sLeftGutter;
        }
    }

    /**
     * Returns -1 for x left of the day area or right of the padding; otherwise it scales x into
     * columns. With left 24, mWidth 724 and padding 0, x = 374 gives 350*7/700 = 3.5, truncated to
     * 3.
     */
    public int getDayIndexAtX(float x) {
        int left = mPadding;
        if (mShowWeekNum) {
            left += sLeftGutter;
        }
        if (x < left || x > mWidth - mPadding) {
            return -1;
        }
        return (int) ((x - left) * mNumDays / (mWidth - left - mPadding));
    }

    @Override
    public Time getTimeAtX(float x) {
        // Returns null outside the day area; otherwise it builds the day dayIndex +
        // mFirstJulianDay in mTimeZone.
        int dayIndex = getDayIndexAtX(x);
        if (dayIndex == -1) return null;
        int day = dayIndex + mFirstJulianDay;
        Time time = new Time(mTimeZone);
        // When mFirstDayOfWeek is 0, days below Time.EPOCH_JULIAN_DAY are moved forward by one, and that exact
        // day is built directly as 1 January 1970 instead of through setJulianDay.
        if (mFirstDayOfWeek == 0) {
            if (day < Time.EPOCH_JULIAN_DAY) {
                day++;
            } else if (day == Time.EPOCH_JULIAN_DAY) {
                time.set(1, 0, 1970);
                time.normalize(true);
                return time;
            }
        }
        time.setJulianDay(day);
        return time;
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        final Context context = getContext();
        final AccessibilityManager accessibility = (AccessibilityManager) context
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (!accessibility.isEnabled() || !accessibility.isTouchExplorationEnabled()) {
            return super.onHoverEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_HOVER_EXIT:
                break;
            default:
                Time hover = getTimeAtX(event.getX());
                if (hover == null || (mLastHoverTime != null && Time.compare(hover, mLastHoverTime) == 0)) {
                    break;
                }
                final long millis = hover.toMillis(true);
                final String monthDate = CalendarUtils2.formatDateRange(context, millis, millis,
                        DateUtils.FORMAT_SHOW_DATE);
                final AccessibilityEvent monthEvent = AccessibilityEvent
                        .obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
                monthEvent.getText().add(monthDate);
                // Appends each event's title and its formatted time range after the date. Timed
                // events show the time, in 24-hour form when the system is set that way, while
                // all-day ranges are formatted in UTC.
                if (sShowDetailsInMonth && mEvents != null) {
                    // Add events to the accessibility event.
                    int leftGutter = mShowWeekNum ? sLeftGutter : 0;
                    int start = leftGutter + mPadding;
                    // Same column formula as getDayIndexAtX, but without its range check.
                    int dayIndex = (int) ((event.getX() - start) * mNumDays / (mWidth - start - mPadding));
                    List<Event> eventList = mEvents.get(dayIndex);
                    List<CharSequence> eventInfo = monthEvent.getText();
                    for (Event e : eventList) {
                        eventInfo.add(e.title + ". ");
                        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
                        if (!e.allDay) {
                            flags |= DateUtils.FORMAT_SHOW_TIME;
                            if (DateFormat.is24HourFormat(context)) {
                                flags |= DateUtils.FORMAT_24HOUR;
                            }
                        } else {
                            flags |= DateUtils.FORMAT_UTC;
                        }
                        eventInfo.add(CalendarUtils2.formatDateRange(context, e.getStartMillis(), e.getEndMillis(),
                                flags) + ". ");
                    }
                }
                sendAccessibilityEventUnchecked(monthEvent);
                mLastHoverTime = hover;
        }
        return true;
    }

    /**
     * A touch outside the day area stores -1, so no overlay is drawn.
     */
    public void setClickedDay(float x) {
        mClickedDayIndexValue = getDayIndexAtX(x);
        invalidate();
    }

    public void clearClickedDay() {
        mClickedDayIndexValue = -1;
        invalidate();
    }

    /**
     * Does not invalidate; the caller must request a redraw for drawExpandedDay to take effect.
     */
    public void setExpandedDayIndex(int day) {
        mExpandedDay = day;
    }

    public int getExpandedDayIndex() {
        return mExpandedDay;
    }

    public void clearExpandedDay() {
        mExpandedDay = -1;
    }

    /**
     * Returns an empty list for a null mEvents or an out-of-range day; otherwise it returns the
     * stored list object itself, read under mEventsLock.
     */
    public List<Event> getEventsForDay(int day) {
        synchronized (mEventsLock) {
            if (mEvents == null || day < 0 || day >= mEvents.size()) {
                return Collections.emptyList();
            }
            return mEvents.get(day);
        }
    }

    private class CoordCache {

        float[] array = new float[1120];

        public CoordCache(int size) {
        }
    }

    /**
     * Listens for the end of the today fade animation and potentially restarts
     * the animation.
     */
    class TodayFadeListener extends AnimatorListenerAdapter {

        /**
         * Only the end of this animator is acted on; ends from any other animator are dropped.
         */
        private volatile Animator mCurrentAnimator = null;

        /**
         * Set through requestRestart and consumed by the next matching end, so the fade-out chains
         * only once.
         */
        private volatile boolean mRestartRequested = false;

        @Override
        public void onAnimationEnd(Animator animation) {
            // Shares its monitor with the block in applyParams. The full sequence is a 150 ms
            // fade-in to 255, then this 600 ms fade-out to 0, then the reset branch.
            synchronized (this) {
                if (mCurrentAnimator != animation) {
                    // this is an extra callback we don't care about, ignore
                    animation.removeAllListeners();
                    animation.cancel();
                } else if (mRestartRequested) {
                    if (mTodayAnimator != null) {
                        mTodayAnimator.removeAllListeners();
                        mTodayAnimator.cancel();
                    }
                    mTodayAnimator = ObjectAnimator.ofInt(MonthWeekEventsView.this,
                            "animateTodayAlpha", 255, 0);
                    mCurrentAnimator = mTodayAnimator;
                    mRestartRequested = false;
                    mTodayAnimator.addListener(this);
                    mTodayAnimator.setDuration(600);
                    mTodayAnimator.start();
                } else {
                    // Clears all animation state and redraws without the today highlight.
                    mAnimating = false;
                    mTodayAlpha = 0;
                    mCurrentAnimator.removeAllListeners();
                    mCurrentAnimator = null;
                    mTodayAnimator = null;
                    invalidate();
                }
            }
        }

        /**
         * Must be called before the animator starts, or its end would be treated as an extra
         * callback and ignored.
         */
        public void setCurrentAnimator(Animator animator) {
            mCurrentAnimator = animator;
        }

        /**
         * Arms the listener so that the next end of the current animator starts the fade-out.
         */
        public void requestRestart(boolean restart) {
            mRestartRequested = true;
        }
    }
}
