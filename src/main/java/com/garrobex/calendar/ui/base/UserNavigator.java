/*
 * Keeps two calendar positions for a navigator header and derives the title and lunar labels shown
 * for them. Each position is a Calendar with a detail level from 0 to 4, which selects year,
 * month, week, work-week or single-day formatting. Changing the primary position notifies
 * listeners, recomputes its labels, resets the secondary position to the same instant at detail 1
 * and pushes the time to an optional clock. Changing the secondary position scrolls the picker
 * while the navigator is open, refreshes the labels and re-marks the selected date on the page
 * that onPageChanged last stored. computeLayout sizes the views and records the bottom-fill state
 * and arrow mode that onClick and the touch listener later read.
 */
package com.garrobex.calendar.ui.base;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.calendar.CalendarController;
import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;
import com.garrobex.calendar.settings.holiday.LunarCalendar;
import com.garrobex.calendar.settings.holiday.LunarDateInfo;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.ui.ViewUtils;
import com.garrobex.calendar.ui.list.PageLayoutManager;
import com.garrobex.calendar.ui.month.AbstractDateView;
import com.garrobex.calendar.ui.month.AbstractMonthView;
import com.garrobex.calendar.ui.month.AbstractMonthWeekView;
import com.garrobex.calendar.ui.month.quickpicker.QuickPickerCommonData;
import com.garrobex.calendar.ui.month.quickpicker.QuickPickerHeaderView;
import com.garrobex.calendar.ui.month.quickpicker.QuickPickerPagerAdapter;
import com.garrobex.calendar.ui.month.quickpicker.QuickPickerView;
import com.garrobex.common.ui.util.Preconditions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Tracks the primary and secondary positions of the user navigator view and keeps its labels,
 * arrows and registered listeners up to date when they change.
 */
public class UserNavigator implements ViewUtils.OnViewSelectedListener, View.OnClickListener, PageLayoutManager.PageChangedListener {

    private static final String TAG = "UserNavigator";

    private final View rootView;
    private final QuickPickerHeaderView headerView;
    private final RecyclerView recyclerView;
    private final QuickPickerPagerAdapter pickerAdapter;
    /**
     * Taken from the picker adapter in the constructor; supplies the arrow icon size, header label
     * height, arrow mode and minimum main body height used by layout and animation.
     */
    private final QuickPickerCommonData commonData;
    /**
     * titleView and lunaView show the secondary labels while the navigator is open and the primary
     * labels otherwise; the shadow views get the primary title and primary lunar text.
     */
    private final TextView titleView;
    private final TextView shadowTitleView;
    private final TextView lunaView;
    private final TextView shadowLunaView;
    private final View navigatorView;
    private final ViewGroup leftArrow;
    private final ViewGroup topArrow;
    private final ViewGroup rightArrow;
    private final ViewGroup bottomArrow;
    private final View dividerView;

    /**
     * Cleared to null when the navigator closes, but any later primary change sets it again
     * through setSecondaryPositionMillis, so readers must allow for null.
     */
    private Pair<Calendar, Integer> secondaryPosition;
    /**
     * Replaced with a new Pair on every change rather than mutated, so a reference handed to a
     * listener keeps its old value.
     */
    private Pair<Calendar, Integer> primaryPosition;
    /**
     * Empty until onPrimaryPositionChanged first formats the primary position.
     */
    private String primaryTitle = "";
    private String primaryLunaText;
    private String secondaryTitle;
    private String secondaryLunaText;
    private boolean navigatorOpen;
    /**
     * Set by computeLayout when the navigator takes the whole available height; onClick only
     * closes the drawer in that state.
     */
    private boolean atBottom;
    /**
     * Holds the arrow mode from the last computeLayout call; the touch listener slides arrows only
     * when it is 2.
     */
    private int lastDetail;
    /**
     * Only read by onClick, so it must be set through setListener before a click can arrive while
     * atBottom is true.
     */
    private AppBarGestureHandler listener;
    /**
     * Page last reported by onPageChanged; null until then, which makes onSecondaryPositionChanged
     * skip updating the selection.
     */
    private AbstractMonthView selectedPage;

    // Slides the arrows in on touch down and out on touch up when they are hidden.
    private final RecyclerView.OnItemTouchListener scrollListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(final RecyclerView rv, final MotionEvent e) {
            // Arrow mode 2 combined with hint state 1 is the case in which computeLayout parks the
            // arrows one icon size outside the root view, so here they are brought in and sent
            // back out.
            if (lastDetail == 2) {
                if (AdaptiveArrowHint.getHintState(rv.getContext()) == 1) {
                    AnimatorSet set = new AnimatorSet();
                    List<Animator> ani = new ArrayList<>();

                    final int iconDim = commonData.getArrowIconSquareDimension();
                    final int headerHeight = commonData.getHeaderLabelPreferredHeight();

                    // ACTION_DOWN moves each arrow to its resting edge and ACTION_UP moves it one
                    // icon past that edge; RTL swaps the left and right sides. For example, in LTR
                    // with a 1080 px root and 48 px icons, the right arrow goes to x=1032 on down
                    // and x=1128 on up. Any other action adds no animator, so the set started
                    // below is empty.
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (ViewUtils.isViewRtl(rv)) {
                                ani.add(ObjectAnimator.ofFloat(leftArrow, "x",
                                                               rootView.getWidth() - iconDim));
                            } else {
                                ani.add(ObjectAnimator.ofFloat(leftArrow, "x", 0));
                            }
                            // The top arrow rests just below the header label height rather than
                            // at y=0.
                            ani.add(ObjectAnimator.ofFloat(topArrow, "y", headerHeight));
                            if (ViewUtils.isViewRtl(rv)) {
                                ani.add(ObjectAnimator.ofFloat(rightArrow, "x", 0));
                            } else {
                                ani.add(ObjectAnimator.ofFloat(rightArrow, "x",
                                                               rootView.getWidth() - iconDim));
                            }
                            ani.add(ObjectAnimator.ofFloat(bottomArrow, "y",
                                                           rootView.getHeight() - iconDim));
                            break;
                        case MotionEvent.ACTION_UP:
                            if (ViewUtils.isViewRtl(rv)) {
                                ani.add(ObjectAnimator.ofFloat(leftArrow, "x",
                                                               rootView.getWidth() + iconDim));
                            } else {
                                ani.add(ObjectAnimator.ofFloat(leftArrow, "x", -iconDim));
                            }
                            ani.add(ObjectAnimator.ofFloat(topArrow, "y", -iconDim));
                            if (ViewUtils.isViewRtl(rv)) {
                                ani.add(ObjectAnimator.ofFloat(rightArrow, "x", -iconDim));
                            } else {
                                ani.add(ObjectAnimator.ofFloat(rightArrow, "x",
                                                               rootView.getWidth() + iconDim));
                            }
                            ani.add(ObjectAnimator.ofFloat(bottomArrow, "y",
                                                           rootView.getHeight() + iconDim));
                            break;
                    }

                    // All four arrows move at once over 150 ms.
                    set.playTogether(ani);
                    set.setDuration(150);
                    set.start();
                }
            }
            // Every intercepted touch is recorded, whatever the arrow mode or hint state.
            AdaptiveArrowHint.recordTouch(rv, e);

            // Returning false never claims the gesture, so the recycler keeps scrolling normally
            // and the onTouchEvent below is never needed.
            return false;

        }

        @Override
        public void onTouchEvent(final RecyclerView rv, final MotionEvent e) {}

        @Override
        public void onRequestDisallowInterceptTouchEvent(final boolean disallow) {}
    };

    /**
     * Receives the new position pair; primary listeners are called from onPrimaryPositionChanged,
     * and secondary listeners may receive null.
     */
    public interface Listener {
        void onPositionChanged(Pair<Calendar, Integer> newPosition);
    }

    /**
     * Backed by hash sets, so registering the same listener twice has no extra effect and the call
     * order is unspecified. addListener and removeListener only touch primaryListeners.
     */
    private final Set<Listener> primaryListeners = new HashSet<>();
    private final Set<Listener> secondaryListeners = new HashSet<>();

    /**
     * Consulted by getLunaText for the enabled flag and the character and holiday sets. A
     * preference change recomputes only the lunar texts; titles are left as they are.
     */
    private LunarCalendar.LunarPrefsListener settingsListener = new LunarCalendar.LunarPrefsListener() {

        @Override
        public void onLunarChanged(final boolean enabled, final String characterSet,
                                   final String holidaySet) {
            final Context context = titleView.getContext();

            primaryLunaText = getLunaText(context, primaryPosition);
            // The secondary position may be null while the navigator is closed, so its lunar text
            // is cleared instead of computed.
            if (secondaryPosition != null) {
                secondaryLunaText = getLunaText(context, secondaryPosition);
            } else {
                secondaryLunaText = null;
            }
            updateLabels();
        }

    };

    /**
     * Optional; when set, each primary position change passes the primary instant to it.
     */
    private CalendarController clock = null;

    public UserNavigator(final View rootView, final QuickPickerHeaderView headerView,
            final RecyclerView recyclerView, final QuickPickerPagerAdapter pickerAdapter,
            final TextView titleView, final TextView shadowTitleView, final TextView lunaView,
            final TextView shadowLunaView, final View navigatorView, final ViewGroup leftArrow,
            final ViewGroup topArrow, final ViewGroup rightArrow, final ViewGroup bottomArrow,
            final View dividerView, final Pair<Calendar, Integer> primaryPosition,
            final boolean navigatorOpen) {

        // Each required view and the initial primary position must be non-null before any field is
        // assigned.
        Preconditions.checkNotNull(rootView);
        Preconditions.checkNotNull(headerView);
        Preconditions.checkNotNull(recyclerView);
        Preconditions.checkNotNull(pickerAdapter);
        Preconditions.checkNotNull(titleView);
        Preconditions.checkNotNull(shadowTitleView);
        Preconditions.checkNotNull(lunaView);
        Preconditions.checkNotNull(shadowLunaView);
        Preconditions.checkNotNull(leftArrow);
        Preconditions.checkNotNull(topArrow);
        Preconditions.checkNotNull(rightArrow);
        Preconditions.checkNotNull(bottomArrow);
        Preconditions.checkNotNull(primaryPosition);

        this.rootView = rootView;
        this.headerView = headerView;
        this.recyclerView = recyclerView;
        this.pickerAdapter = pickerAdapter;
        // The adapter's common data must be a QuickPickerCommonData, or this cast throws
        // ClassCastException.
        this.commonData = (QuickPickerCommonData)pickerAdapter.getCommonData();
        this.titleView = titleView;
        this.shadowTitleView = shadowTitleView;
        this.lunaView = lunaView;
        this.shadowLunaView = shadowLunaView;
        this.navigatorView = navigatorView;
        this.leftArrow = leftArrow;
        this.topArrow = topArrow;
        this.rightArrow = rightArrow;
        this.bottomArrow = bottomArrow;
        this.dividerView = dividerView;
        this.primaryPosition = primaryPosition;
        this.navigatorOpen = navigatorOpen;

        // Registered once for the lifetime of this object.
        recyclerView.addOnItemTouchListener(scrollListener);

        LogUtils.debug(TAG, "created with initial position date=%s detail=%d, navigatorOpen=%b",
                       new DateKey(this.primaryPosition.first), this.primaryPosition.second,
                       this.navigatorOpen);

        // Rotate the arrow icons for RTL layouts.
        final ImageView left = (ImageView)leftArrow.getChildAt(0);
        // The first child of each side arrow container must be an ImageView. Adding 180 keeps any
        // rotation already set, for example 90 becomes 270 in RTL.
        final ImageView right = (ImageView)rightArrow.getChildAt(0);
        Preconditions.checkNotNull(left);
        Preconditions.checkNotNull(right);

        if (ViewUtils.isRtl(rootView.getContext())) {
            left.setRotation(left.getRotation() + 180);
            right.setRotation(right.getRotation() + 180);
        }

        // Order matters: the primary change sets the secondary position through
        // setSecondaryPositionMillis, the secondary call refreshes its labels again, and the
        // open-state call then either resets secondary to the primary at detail 1 and scrolls the
        // picker, or clears it.
        onPrimaryPositionChanged();
        onSecondaryPositionChanged();
        onNavigatorOpenedChanged();

        // Registered after the initial labels are built; later lunar preference changes arrive
        // through onLunarChanged.
        LunarCalendar.LunarPrefsListener.register(rootView.getContext(), settingsListener);
    }

    /**
     * Passing null stops time updates from primary position changes.
     */
    public void setClock(CalendarController cc) {
        clock = cc;
    }

    @Override
    public void onViewSelected(final View v, final boolean selected) {
        // Only selection events on date cells count; deselection and other views are ignored.
        if (v instanceof AbstractDateView && selected) {
            final DateKey date = ((AbstractDateView)v).getData().getDate();
            LogUtils.debug(TAG, "select date %s", date);
            final Calendar calendar = UserTimezone.newCalendar(v.getContext());

            // Keep the time of day of the primary position.
            calendar.setTimeInMillis(primaryPosition.first.getTimeInMillis());
            // Only year, month and day are replaced, so a primary at 14:30 on 3 May with 20 June
            // tapped becomes 14:30 on 20 June.
            calendar.set(Calendar.YEAR, date.getYear());
            calendar.set(Calendar.MONTH, date.getMonth());
            calendar.set(Calendar.DATE, date.getDay());

            // Page state is cleared before the position moves; the layout manager may be null if
            // none is attached yet.
            final PageLayoutManager lm = (PageLayoutManager)recyclerView.getLayoutManager();
            if (lm != null) {
                lm.clearPageState();
            }
            // The current detail is kept, and setPrimaryPosition does nothing when the instant and
            // detail are unchanged.
            setPrimaryPosition(calendar.getTimeInMillis(), primaryPosition.second);
        }
    }

    @Override
    public void onClick(final View v) {
        // The drawer closes only when the navigator fills the available height and the tapped cell
        // is the primary date, compared by day through DateKey.
        if (atBottom && v instanceof AbstractDateView) {
            AbstractDateView dv = (AbstractDateView)v;
            if (dv.getData().getDate().equals(new DateKey(primaryPosition.first))) {
                listener.closeDrawer();
            }
        }
    }

    @Override
    public void onPageChanged(final View pageView) {
        // The page view must be an AbstractMonthView; it is kept so later secondary changes can
        // update its selection.
        selectedPage = (AbstractMonthView)pageView;
        final DateKey key = selectedPage.getData().getPivotDate();

        LogUtils.debug(TAG, "onPageChanged date=%s", key);

        // This object takes over selection and click callbacks for the new page, so taps on it
        // reach onViewSelected and onClick.
        selectedPage.setOnSelectedChangeListener(this);
        selectedPage.setOnClickListener(this);

        // Highlight the primary date on the new page.
        final Calendar cal = primaryPosition.first;
        final DateKey date = new DateKey(cal);

        // findDateView returns null when the primary date is not on this page, and then nothing is
        // changed. Otherwise the page selection is cleared before the primary cell is marked.
        AbstractDateView dv = selectedPage.findDateView(date);
        if (dv != null && !dv.isSelected()) {
            selectedPage.setSelected(false);
            dv.setSelected(true);
        }

        // The page's pivot date becomes the secondary position at month detail and is normalised
        // to midnight by setSecondaryPosition.
        setSecondaryPosition(key, 1);
        final Context context = pageView.getContext();
        AdaptiveArrowHint.onRecyclerPageChanged(context, cal);
    }

    public void setListener(final AppBarGestureHandler listener) {
        this.listener = listener;
    }

    /**
     * Keeps the same Calendar and only rebuilds the pair, notifying only when the detail differs.
     */
    public void setDetail(final int detail) {
        if (primaryPosition.second != detail) {
            primaryPosition = Pair.create(primaryPosition.first, detail);
            onPrimaryPositionChanged();
        }
    }

    /**
     * The millisecond value is an absolute instant, converted into a calendar in the user's
     * timezone. Equal instant and detail are a no-op, so repeated calls do not fire listeners.
     */
    public void setPrimaryPosition(final long date, final int detail) {
        LogUtils.debug(TAG, "setPrimaryPosition UTCMillis=%d detail=%d", date, detail);
        if (date != primaryPosition.first.getTimeInMillis() || detail != primaryPosition.second) {
            final Calendar cal = new GregorianCalendar(UserTimezone.getCurrentOrCreate(
                                 titleView.getContext()).getTimeZone());
            cal.setTimeInMillis(date);

            primaryPosition = Pair.create(cal, detail);
            onPrimaryPositionChanged();
        }
    }

    /**
     * Compares by day through DateKey plus detail, ignoring time of day. The stored calendar
     * starts from the current time, so every field down to milliseconds is overwritten to give
     * midnight of that date in the user timezone.
     */
    public void setSecondaryPosition(final DateKey date, final int detail) {
        Preconditions.checkNotNull(date);
        LogUtils.debug(TAG, "setSecondaryPosition date=%s detail=%d", date, detail);
        if (secondaryPosition == null ||
            !date.equals(new DateKey(secondaryPosition.first)) ||
            detail != secondaryPosition.second) {

            final Calendar cal = new GregorianCalendar(UserTimezone.getCurrentOrCreate(
                                 titleView.getContext()).getTimeZone());
            cal.set(Calendar.YEAR, date.getYear());
            cal.set(Calendar.MONTH, date.getMonth());
            cal.set(Calendar.DATE, date.getDay());
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            secondaryPosition = Pair.create(cal, detail);
            onSecondaryPositionChanged();
        }
    }

    /**
     * Unlike setSecondaryPosition, this compares exact instants and keeps the time of day;
     * onPrimaryPositionChanged uses it with detail 1.
     */
    public void setSecondaryPositionMillis(final long date, final int detail) {
        LogUtils.debug(TAG, "setSecondaryPosition UTCMillis=%d detail=%d", date, detail);
        if (secondaryPosition == null ||
            date != secondaryPosition.first.getTimeInMillis() ||
            detail != secondaryPosition.second) {

            final Calendar cal = new GregorianCalendar(UserTimezone.getCurrentOrCreate(
                                 titleView.getContext()).getTimeZone());
            cal.setTimeInMillis(date);

            secondaryPosition = Pair.create(cal, detail);
            onSecondaryPositionChanged();
        }
    }

    /**
     * Only a real change triggers onNavigatorOpenedChanged.
     */
    public void setNavigatorOpen(final boolean navigatorOpen) {
        if (this.navigatorOpen != navigatorOpen) {
            this.navigatorOpen = navigatorOpen;
            onNavigatorOpenedChanged();
        }
    }

    public void addListener(final Listener listener) {
        Preconditions.checkNotNull(listener);
        primaryListeners.add(listener);
    }

    public void removeListener(final Listener listener) {
        Preconditions.checkNotNull(listener);
        primaryListeners.remove(listener);
    }

    /**
     * Sizes and positions the following components for the current window:
     *      recycler view
     *      arrow navigation icons
     *      this calendar view
     * @return the computed height within a row
     */
    public int computeLayout() {
        // Sizes the recycler, root view and arrow icons for the current window and returns a
        // height within a row for the caller.
        final Context context = recyclerView.getContext();
        final boolean multiWindow = ViewUtils.isInMultiWindowMode(context);
        final Pair<Integer, Integer> dim = QuickPickerView.generateRecyclerMeasurement(
                                               context, commonData);
        // RW and RH are the recycler width and height from QuickPickerView; RH may be enlarged
        // below.
        final int RW = dim.first;
        int RH = dim.second;
        int arrowMode = commonData.getArrowMode();
        int iconDim = commonData.getArrowIconSquareDimension();
        int minMainBody = commonData.getMinimumMainBodyHeight();
        final int statusBarHeight = ViewUtils.getStatusBarHeight(context);
        final int actionBarHeight = ViewUtils.getActionBarHeight(context);
        final int deviceHeight;

        // The available height depends on orientation and multi-window mode.  In landscape the
        // portrait width is used, less the top bar heights.
        if (!multiWindow && ViewUtils.isLandscape(context)) {
            // For example, a portrait height of 1920 with a 72 px status bar and 168 px action bar
            // gives 1680. Multi-window mode subtracts only the action bar from the display height.
            deviceHeight = ViewUtils.getPortraitWidth(context) - statusBarHeight - actionBarHeight;
        } else if (multiWindow) {
            deviceHeight = ViewUtils.getDisplayHeight(context) - actionBarHeight;
        } else {
            deviceHeight = ViewUtils.getPortraitHeight(context) - statusBarHeight - actionBarHeight;
        }

        // Measure our header first.  Then we know how much vertical room we have to work with.
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(RW, View.MeasureSpec.EXACTLY);
        // The width is exact and the height unspecified, so the header reports its natural height
        // for that width.
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        headerView.measure(widthSpec, heightSpec);
        final int HH = headerView.getMeasuredHeight();
        int navHeight = RH + HH;

        // If too little room would be left for the main body, take the full available height.
        if (deviceHeight - navHeight <= minMainBody) {
            // Example: deviceHeight 1680, RH 1200 and HH 200 give navHeight 1400 and a 280 px
            // remainder. With a 300 px minimum the navigator takes all 1680 px, RH grows to 1480
            // and the divider is shown.
            navHeight = deviceHeight;
            dividerView.setVisibility(View.VISIBLE);
            RH = deviceHeight - HH;

        } else {
            dividerView.setVisibility(View.GONE);
        }

        // True after the fill branch above has run, since a remainder of zero also enters that
        // branch.
        atBottom = navHeight == deviceHeight;

        // Wide layouts derive the value from the aspect ratio; otherwise one icon size is used,
        // or two when the navigator reaches the bottom outside multi-window mode.
        int heightWithinRow;

        // Uses the possibly enlarged RH, and RH / 3 is integer division. For example, RW 2000, RH
        // 600 and navHeight 800 pass the test, giving (3.333 - 1) * 200 = 466.
        if (RW > navHeight * 2) {
            heightWithinRow = (int)((((float)RW / RH) - 1) * (RH / 3));
        } else if (atBottom && !multiWindow) {
            heightWithinRow = iconDim * 2;
        } else {
            heightWithinRow = iconDim;
        }

        // Recycler View size.
        ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
        // The existing layout params are changed in place.
        layoutParams.width = RW;
        layoutParams.height = RH;

        // Root view size.
        layoutParams = rootView.getLayoutParams();
        layoutParams.width = RW;
        layoutParams.height = navHeight;

        // Icon dimensions.
        View v = leftArrow.getChildAt(0);
        layoutParams = v.getLayoutParams();
        layoutParams.height = iconDim;
        layoutParams.width = iconDim;
        v.requestLayout();

        v = topArrow.getChildAt(0);
        layoutParams = v.getLayoutParams();
        layoutParams.height = iconDim;
        layoutParams.width = iconDim;
        v.requestLayout();

        v = rightArrow.getChildAt(0);
        layoutParams = v.getLayoutParams();
        layoutParams.height = iconDim;
        layoutParams.width = iconDim;
        v.requestLayout();

        v = bottomArrow.getChildAt(0);
        layoutParams = v.getLayoutParams();
        layoutParams.height = iconDim;
        layoutParams.width = iconDim;
        v.requestLayout();

        boolean rtl = ViewUtils.isRtl(context);
        View recyclerContainer = (View)recyclerView.getParent();

        // Arrow position and visibility depend on the arrow mode.
        switch (arrowMode) {
            // Mode 1 always shows the arrows at the edges, using the root view's current width and
            // height.
            case 1:
                leftArrow.setX(0);
                topArrow.setY(HH);
                rightArrow.setX(rootView.getWidth());
                bottomArrow.setY(rootView.getHeight());
                leftArrow.setVisibility(View.VISIBLE);
                topArrow.setVisibility(View.VISIBLE);
                rightArrow.setVisibility(View.VISIBLE);
                bottomArrow.setVisibility(View.VISIBLE);
                break;

            case 2:
                // Hint state 0 places the arrows at the edges; any other state parks them one icon
                // outside the root, matching the positions the touch listener uses on ACTION_UP.
                int state = AdaptiveArrowHint.getHintState(context);
                if (state == 0) {
                    leftArrow.setX(0);
                    topArrow.setY(HH);
                    rightArrow.setX(rootView.getWidth());
                    bottomArrow.setY(rootView.getHeight());
                } else {
                    if (rtl) {
                        leftArrow.setX(rootView.getWidth() + iconDim);
                    } else {
                        leftArrow.setX(-iconDim);
                    }
                    topArrow.setY(-iconDim);
                    if (rtl) {
                        rightArrow.setX(-iconDim);
                    } else {
                        rightArrow.setX(rootView.getWidth() + iconDim);
                    }
                    bottomArrow.setY(rootView.getHeight() + iconDim);
                }

                leftArrow.setVisibility(View.VISIBLE);
                topArrow.setVisibility(View.VISIBLE);
                rightArrow.setVisibility(View.VISIBLE);
                bottomArrow.setVisibility(View.VISIBLE);
                break;

            default:
                // Any other mode hides all arrows and removes the padding of the recycler's
                // parent.
                leftArrow.setVisibility(View.GONE);
                topArrow.setVisibility(View.GONE);
                rightArrow.setVisibility(View.GONE);
                bottomArrow.setVisibility(View.GONE);
                recyclerContainer.setPadding(0, 0, 0, 0);
                break;
        }

        // Stored so the touch listener knows whether the adaptive arrow mode is active.
        lastDetail = arrowMode;
        return heightWithinRow;
    }

    /**
     * @param context The caller's context.
     * @return True if today falls within the current primary position.
     */
    public boolean isTodayInView(final Context context) {
        // Detail 0 matches by year and detail 1 by year and month. Details 2 and 3 check whether
        // the primary date lies inside today's logical week, with both ends inclusive. Any other
        // detail needs the exact day.
        Preconditions.checkNotNull(context);
        final Calendar today = UserTimezone.newCalendar(context);
        final DateKey todayKey = new DateKey(today);
        final DateKey primaryKey = new DateKey(primaryPosition.first);
        final boolean result;

        switch (primaryPosition.second) {
            case 0:
                result = primaryKey.getYear() == todayKey.getYear();
                break;
            case 1:
                result = primaryKey.getYear() == todayKey.getYear() &&
                         primaryKey.getMonth() == todayKey.getMonth();
                break;

            case 2:
            case 3:
                final Pair<DateKey, DateKey> range = AbstractMonthWeekView.getLogicalWeek(context,
                                                         todayKey, today.getFirstDayOfWeek());
                result = range.first.compareDate(primaryKey) <= 0 &&
                         range.second.compareDate(primaryKey) >= 0;
                break;
            default:
                result = primaryKey.equals(todayKey);
                break;
        }

        return result;
    }

    public AbstractMonthView getSelectedPage() {
        return selectedPage;
    }

    public Pair<Calendar, Integer> getPrimaryPosition() {
        return primaryPosition;
    }

    public boolean isNavigatorOpen() {
        return navigatorOpen;
    }

    public boolean isAtBottom() {
        return atBottom;
    }

    /**
     * Helper to convert a Calendar date value + detail into a user-readable string of the form
     * "June", "November 2014", "Sunday, November 21", or "May - June".
     *
     * @param context Context needed to grab various date format information.
     * @param position User navigator position value.
     * @return A nicely localized string for the given inputs.
     */
    public String getPositionTitleText(final Context context,
                                       final Pair<Calendar, Integer> position) {
        // Detail must be 0 to 4, otherwise Guava's checkArgument throws IllegalArgumentException.
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(position);

        LogUtils.debug(TAG, "getPositionTitleText date=%s detail=%d", new DateKey(position.first),
                       position.second);

        final Calendar date = position.first;
        final int detail = position.second;
        final String result;
        final UserTimezone userTimezone;
        Preconditions.checkNotNull(date);
        com.google.common.base.Preconditions.checkArgument(detail == 0 ||
                                           detail == 1 ||
                                           detail == 2 ||
                                           detail == 3 ||
                                           detail == 4);

        userTimezone = UserTimezone.getCurrentOrCreate(context);
        // The current year comes from the user timezone so it matches how the position was built.
        final Calendar now = Calendar.getInstance(userTimezone.getTimeZone());
        final int curYear = now.get(Calendar.YEAR);
        final int dateYear = date.get(Calendar.YEAR);
        // The year is added to month and day titles only when the date is outside the current
        // year.
        if (detail == 0) {
            result = DateFormat.format(DateFormat.getBestDateTimePattern(
                                           Locale.getDefault(), "yyyy"), date).
                     toString();
        } else if (detail == 1) {
            final String template = dateYear == curYear ? "MMMM" :
                                    "MMMMyyyy";
            result = DateFormat.format(DateFormat.getBestDateTimePattern(Locale.getDefault(),
                                       template), date).toString();
        } else if (detail == 4) {
            final String template = dateYear == curYear ? "EEEMMMd" :
                                    "EEEMMMdyyyy";
            result = DateFormat.format(DateFormat.getBestDateTimePattern(Locale.getDefault(),
                                                                         template), date).toString();
        } else {
            // Details 2 and 3 format a week range; the year is shown unless both ends are in the
            // current year.
            final Pair<Calendar, Calendar> range = UserNavigator.computeDateRange(context, date,
                                                                                  detail);
            final Calendar start = range.first;
            final Calendar end = range.second;

            final int flags;

            if (start.get(Calendar.YEAR) == curYear && end.get(Calendar.YEAR) == curYear) {
                flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH |
                        DateUtils.FORMAT_NO_YEAR;
            } else {
                flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH |
                        DateUtils.FORMAT_SHOW_YEAR;
            }
            // A fresh Formatter per call keeps earlier output from being added to the result, and
            // the user timezone id makes the range format in that zone.
            result = DateUtils.formatDateRange(context, new Formatter(new StringBuilder()),
                                               start.getTimeInMillis(), end.getTimeInMillis(),
                                               flags, userTimezone.getId()).toString();
        }

        return result;
    }

    public String getLunaText(final Context context, final Pair<Calendar, Integer> position) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(position);

        // Stays null when lunar display is disabled or either set is missing, which makes
        // updateLabels hide the lunar view.
        String result = null;

        if (settingsListener.isEnabled()) {
            final String characterSet = settingsListener.getCharacterSet();
            final String holidaySet = settingsListener.getHolidaySet();

            if (characterSet != null && holidaySet != null) {
                final LunarDateInfo info = LunarCalendar.getDateInfo(context,
                                                                     new DateKey(position.first),
                                                                     characterSet, holidaySet);
                final int detail = position.second;

                // Each single-date detail passes its own argument to getBestLabel.
                if (detail == 0) {
                    result = info.getBestLabel(1);

                } else if (detail == 1) {
                    result = info.getBestLabel(3);
                } else if (detail == 4) {
                    result = info.getBestLabel(7);

                } else {
                    // Week details build the label from the lunar info of the first and last day
                    // of the computed range.
                    final Pair<Calendar, Calendar> range = UserNavigator.computeDateRange(context,
                                                               position.first, detail);
                    final Calendar end = range.second;

                    final LunarDateInfo firstDate = LunarCalendar.getDateInfo(context,
                                                                              new DateKey(range.first),
                                                                              characterSet, holidaySet);
                    final LunarDateInfo lastDate = LunarCalendar.getDateInfo(context, new DateKey(end),
                                                                             characterSet, holidaySet);

                    // The last day's label argument depends on whether the range crosses a lunar
                    // month boundary.
                    if (lastDate.getMonth() != firstDate.getMonth()) {
                        result = context.getString(R.string.luna_date_range,
                                                   firstDate.getBestLabel(7),
                                                   lastDate.getBestLabel(6));
                    } else {
                        result = context.getString(R.string.luna_date_range,
                                                   firstDate.getBestLabel(7),
                                                   lastDate.getBestLabel(4));
                    }
                }
            }
        }

        return result;
    }

    /**
     * @param context The caller's context.
     * @param start A date within the week.
     * @param detail The week detail value, 2 or 3.
     * @return Pair of Calendar objects indicating the start and end time of the week.
     */
    public static Pair<Calendar, Calendar> computeDateRange(final Context context,
            final Calendar start, final int detail) {
        // Detail must be 2 or 3, otherwise checkArgument throws IllegalArgumentException.
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(start);
        com.google.common.base.Preconditions.checkArgument(detail == 2 || detail == 3);

        // Detail 3 builds the logical week from the work-week start day, detail 2 from the
        // preferred first day of week.
        int firstDayOfWeek = detail == 3 ? Preferences.getWorkWeekStartDay(context) :
                                           Preferences.getFirstDayOfWeek(context);
        final Pair<DateKey, DateKey> week = AbstractMonthWeekView.getLogicalWeek(context,
                                                new DateKey(start), firstDayOfWeek);
        final DateKey pivot = week.first;
        final DateKey lastDay = week.second;
        final TimeZone zone = UserTimezone.getCurrentOrCreate(context).getTimeZone();
        // Both calendars start at the current time in the user zone, so every field used is set
        // explicitly below.
        final Calendar firstDate = Calendar.getInstance(zone);
        final Calendar lastDate = Calendar.getInstance(zone);

        if (detail == 3) {
            firstDayOfWeek = Preferences.getWorkWeekStartDay(context);
            int days = Preferences.getWorkWeekDayCount(context);
            firstDate.set(Calendar.YEAR, pivot.getYear());
            firstDate.set(Calendar.MONTH, pivot.getMonth());
            firstDate.set(Calendar.DATE, pivot.getDay());
            firstDate.set(Calendar.HOUR_OF_DAY, 0); // Start at start of day for pivot.
            firstDate.set(Calendar.MINUTE, 0);
            firstDate.set(Calendar.SECOND, 0);
            firstDate.set(Calendar.MILLISECOND, 0);

            // Moves forward one day at a time until the work-week start day is reached. For
            // example, with a Monday start and a 5-day count, a Sunday pivot moves to Monday 00:00
            // and the end becomes Saturday 00:00, which is Friday 23:59:59.999 after the final
            // step back.
            while (firstDate.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
                firstDate.add(Calendar.DAY_OF_WEEK, 1);
            }

            lastDate.setTimeInMillis(firstDate.getTimeInMillis());
            for (int i = 0; i < days; i++) {
                lastDate.add(Calendar.DAY_OF_WEEK, 1);
            }
        } else {
            firstDate.set(Calendar.YEAR, pivot.getYear());
            firstDate.set(Calendar.MONTH, pivot.getMonth());
            firstDate.set(Calendar.DATE, pivot.getDay());
            firstDate.set(Calendar.HOUR_OF_DAY, 0); // Start at start of day for pivot.
            firstDate.set(Calendar.MINUTE, 0);
            firstDate.set(Calendar.SECOND, 0);
            firstDate.set(Calendar.MILLISECOND, 0);

            // The end is set to the largest hour, minute, second and millisecond of the last day,
            // so after the final step back it reads 23:59:59.998.
            lastDate.set(Calendar.YEAR, lastDay.getYear());
            lastDate.set(Calendar.MONTH, lastDay.getMonth());
            lastDate.set(Calendar.DATE, lastDay.getDay());
            lastDate.set(Calendar.HOUR_OF_DAY, lastDate.getActualMaximum(Calendar.HOUR_OF_DAY));
            lastDate.set(Calendar.MINUTE, lastDate.getActualMaximum(Calendar.MINUTE));
            lastDate.set(Calendar.SECOND, lastDate.getActualMaximum(Calendar.SECOND));
            lastDate.set(Calendar.MILLISECOND, lastDate.getActualMaximum(Calendar.MILLISECOND));
        }

        // Step the end back by one millisecond.
        lastDate.add(Calendar.MILLISECOND, -1);

        return Pair.create(firstDate, lastDate);
    }

    protected void onPrimaryPositionChanged() {
        LogUtils.debug(TAG, "onPrimaryPositionChanged date=%s detail=%d",
                       new DateKey(primaryPosition.first), primaryPosition.second);
        // Listeners run before the labels are rebuilt; a listener that adds or removes listeners
        // during this loop makes the HashSet iteration throw ConcurrentModificationException.
        for (Listener listener : primaryListeners) {
            listener.onPositionChanged(primaryPosition);
        }

        final Context context = titleView.getContext();


        // Both texts must be stored before updateLabels reads them.
        primaryTitle = getPositionTitleText(context, primaryPosition);
        primaryLunaText = getLunaText(context, primaryPosition);
        updateLabels();

        // Resets the secondary position to the same instant at month detail, which calls
        // onSecondaryPositionChanged only when that instant or detail differs.
        setSecondaryPositionMillis(primaryPosition.first.getTimeInMillis(), 1);
        if (clock != null) {
            clock.setTime(primaryPosition.first.getTimeInMillis());
        }

    }

    protected void onSecondaryPositionChanged() {
        if (secondaryPosition == null) {
            LogUtils.debug(TAG, "onSecondaryPositionChanged null");
        } else {
            LogUtils.debug(TAG, "onSecondaryPositionChanged date=%s detail=%d",
                           new DateKey(secondaryPosition.first), secondaryPosition.second);
        }

        // The picker scrolls only while the navigator is open.
        if (secondaryPosition != null && navigatorOpen) {
            pickerAdapter.scrollTo(new DateKey(secondaryPosition.first));
        }
        for (Listener listener : secondaryListeners) {
            listener.onPositionChanged(secondaryPosition);
        }
        final Context context = titleView.getContext();
        secondaryTitle = getPositionTitleText(context, secondaryPosition);
        secondaryLunaText = getLunaText(context, secondaryPosition);
        updateLabels();

        // The selection is updated only once a page has been reported through onPageChanged.
        if (selectedPage != null) {
            updateSelectedNavigatorDate();
        }
    }

    protected void onNavigatorOpenedChanged() {
        LogUtils.debug(TAG, "onNavigatorOpenedChanged open=%b", navigatorOpen);
        if (navigatorOpen) {
            // Opening shares the primary Calendar instance at month detail; secondaryTitle is not
            // recomputed here, so updateLabels shows the value last stored by
            // onSecondaryPositionChanged.
            secondaryPosition = Pair.create(primaryPosition.first, 1);
            pickerAdapter.scrollTo(new DateKey(secondaryPosition.first));
        } else {
            secondaryPosition = null;
        }
        // The navigator view is shown or hidden to match the open state before the labels are
        // refreshed.
        if (navigatorOpen) {
            navigatorView.setVisibility(View.VISIBLE);
        } else {
            navigatorView.setVisibility(View.GONE);
        }
        updateLabels();
    }

    protected void updateLabels() {
        LogUtils.debug(TAG, "updateLabels mNavigatorOpen=%b", navigatorOpen);
        // While open, the visible title is the secondary one; when closed it is the primary one.
        if (navigatorOpen) {
            titleView.setText(secondaryTitle);
            if (primaryLunaText != null) {
                lunaView.setText(secondaryLunaText);
                lunaView.setVisibility(View.VISIBLE);
            } else {
                lunaView.setVisibility(View.GONE);
            }
        } else {
            titleView.setText(primaryTitle);
            if (primaryLunaText != null) {
                lunaView.setText(primaryLunaText);
                lunaView.setVisibility(View.VISIBLE);
            } else {
                lunaView.setVisibility(View.GONE);
            }
        }
        // The shadow title always shows the primary title, whichever state the navigator is in.
        shadowTitleView.setText(primaryTitle);

        if (secondaryLunaText != null) {
            shadowLunaView.setText(primaryLunaText);
            shadowLunaView.setVisibility(View.VISIBLE);
        } else {
            shadowLunaView.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the selected date on the current navigator page.
     */
    protected void updateSelectedNavigatorDate() {
        // Both the stored page and the secondary position must be non-null.
        Preconditions.checkNotNull(selectedPage);
        Preconditions.checkNotNull(secondaryPosition);

        LogUtils.debug(TAG, "updateSelectedNavigatorDate primary=%s secondary=%s",
                       new DateKey(primaryPosition.first), new DateKey(secondaryPosition.first));

        // Always turn off previous.
        selectedPage.setSelected(false);
        // Only the year and month of the secondary date matter. A primary of 10 March selects
        // nothing when the secondary date is 1 April, and selects the 10th when it is 1 March.
        final DateKey secondaryDate = new DateKey(secondaryPosition.first);

        // Select the primary date only if it's in the secondary month.
        final Calendar cal = primaryPosition.first;
        if (cal.get(Calendar.YEAR) == secondaryDate.getYear() &&
            cal.get(Calendar.MONTH) == secondaryDate.getMonth()) {

            final DateKey date = new DateKey(cal);
            // findDateView returns null when the page does not contain the date, leaving nothing
            // selected.
            AbstractDateView dv = selectedPage.findDateView(date);
            if (dv != null) {
                dv.setSelected(true);
            }
        }
    }
}
