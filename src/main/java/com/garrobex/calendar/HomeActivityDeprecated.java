package com.garrobex.calendar;

import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.calendar.agenda.AgendaFragmentDeprecated;
import com.garrobex.calendar.dataloader.DataLoaderConnection;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.shortcuts.HomeShortcutController;
import com.garrobex.calendar.telemetry.AttachmentTelemetry;
import com.garrobex.calendar.telemetry.TelemetryUtils;
import com.garrobex.calendar.telemetry.TelemetryViewFragment;
import com.garrobex.calendar.ui.ViewUtils;
import com.garrobex.calendar.ui.agenda.AgendaFragment;
import com.garrobex.calendar.ui.attachments.AttachmentsActivity;
import com.garrobex.calendar.ui.base.AbstractHomeFragment;
import com.garrobex.calendar.ui.base.AppBarGestureHandler;
import com.garrobex.calendar.ui.base.UserNavigator;
import com.garrobex.calendar.ui.list.PageLayoutManager;
import com.garrobex.calendar.ui.month.MonthViewData;
import com.garrobex.calendar.ui.month.compact.CompactMonthView;
import com.garrobex.calendar.ui.month.grid.GridFragment;
import com.garrobex.calendar.ui.month.grid.GridMonthHeaderView;
import com.garrobex.calendar.ui.month.grid.GridWeekAdapter;
import com.garrobex.calendar.ui.month.quickpicker.QuickPickerCommonData;
import com.garrobex.calendar.ui.month.quickpicker.QuickPickerHeaderView;
import com.garrobex.calendar.ui.month.quickpicker.QuickPickerPagerAdapter;
import com.garrobex.calendar.ui.month.quickpicker.QuickPickerView;
import com.garrobex.calendar.ui.month.sandbox.GridConfig;
import com.garrobex.calendar.ui.month.sandbox.MonthConfigureActivity;
import com.garrobex.calendar.ui.month.sandbox.MonthConfiguration;
import com.garrobex.calendar.ui.month.sandbox.MonthSandboxFragment;
import com.garrobex.calendar.ui.month.sandbox.QuickPickerConfig;
import com.garrobex.calendar.ui.oldmonth.MonthFragment;
import com.garrobex.calendar.ui.palette.ViewPaletteConnection;
import com.garrobex.calendar.ui.schedule.DayScheduleFragment;
import com.garrobex.calendar.ui.schedule.FullWeekFragment;
import com.garrobex.calendar.ui.schedule.ScheduleView;
import com.garrobex.calendar.ui.schedule.WeekHeader;
import com.garrobex.calendar.ui.schedule.WorkWeekFragment;
import com.garrobex.calendar.ui.settings.BusyIndicatorActivity;
import com.garrobex.calendar.ui.viewevent.ViewEventActivity;
import com.garrobex.calendar.widget.CalendarAppWidgetProviderSmall;
import com.garrobex.common.NagPolicy;
import com.garrobex.common.ui.concierge.ConciergeUtils;
import com.garrobex.common.ui.datepicker.DatePickerFragment;
import com.garrobex.common.ui.delegate.Delegate;
import com.garrobex.common.ui.delegate.DelegateFragment;
import com.garrobex.common.ui.search.SearchFragment;
import com.garrobex.common.ui.search.SearchHost;
import com.garrobex.common.ui.util.DeviceChecks;
import com.garrobex.common.ui.util.Preconditions;
import com.garrobex.common.util.Logger;
import com.garrobex.common.util.NetworkUtils;
import com.garrobex.common.util.RateAppHelper;
import com.garrobex.concierge.NagState;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.provider.CalendarUris;
import com.garrobex.theme.ThemeManager;
import com.garrobex.widget.fab.FloatingActionButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The entry-point activity into calendar. It handles all of the view setup and
 * scene transitions.
 */
public class HomeActivityDeprecated
        extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        CalendarIntents.ProfileSelectedListener,
        CalendarController.EventHandler,
        DelegateFragment.DelegateProvider,
        ConciergeUtils.StateListener,
        SearchFragment.SearchCallbacks,
        ThemeManager.FlavourListener {
    /**
     * Log tag; also the client name given when binding the data loader in onCreate and
     * refreshCalendars, and the tag handed to the new-event click listener.
     */
    private static final String TAG = "HomeActivityDeprecated";
    /**
     * Tag under which startSearch places the search-results agenda fragment inside the search
     * result container.
     */
    private static final String AGENDA_FRAG_TAG_DEPRECATED = "AgendaFragmentDeprecated";
    /**
     * Tag of the single telemetry timing fragment; setMainPane swaps it when the view type differs
     * from previousView, and startSearch adds one only when none is attached.
     */
    private static final String TIMING_FRAG_TAG = "TimingFragment";

    /**
     * Restore time written by onSaveInstanceState: the navigator's primary day when the navigator
     * exists, otherwise the controller's current time.
     */
    private static final String BUNDLE_KEY_RESTORE_TIME = "key_restore_time";
    /**
     * Controller's expanded flag; onCreate hands it back through setExpanded, and a fresh start
     * uses false.
     */
    private static final String BUNDLE_KEY_RESTORE_SELECT = "key_restore_select";
    /**
     * Saved currentView; onCreate treats -1 or anything above 8 as unset and falls back to the
     * stored start view.
     */
    private static final String BUNDLE_KEY_RESTORE_VIEW = "key_restore_view";
    /**
     * Read only when present, so a bundle without it leaves backToPreviousView at its false
     * default.
     */
    private static final String BUNDLE_KEY_BACK_TO_PREVIOUS_VIEW = "key_back_to_previous_view";
    /**
     * Holds the event id for view 6 or the agenda's selected event; initView reads it when
     * restoring those views.
     */
    private static final String BUNDLE_KEY_EVENT_ID = "key_event_id";
    private static final String BUNDLE_KEY_SEARCHING = "searching";
    /**
     * Indexes of expanded drawer account groups; written only when the set is non-empty, so
     * onCreate checks the restored list for null.
     */
    private static final String BUNDLE_KEY_EXPANDED_ACCOUNTS = "key_expanded_accounts";
    /**
     * Nested bundle produced by the quick picker adapter's own save method and passed back to its
     * constructor.
     */
    private static final String BUNDLE_KEY_QUICK_PICKER_ADAPTER_STATE = "quick_picker_adapter_state";
    /**
     * Wall-clock start of a manual sync; onCreate uses it to resume or hide the progress bar after
     * recreation.
     */
    private static final String BUNDLE_KEY_MANUAL_SYNC_START = "manual_sync_start";
    /**
     * Key for the search fragment's unique id; the fragment itself is tagged with the decimal
     * string of that id, which is how onCreate finds it again.
     */
    private static final String SEARCH_FRAGMENT_ID = "search_fragment";
    /**
     * Theme flavour active when state was saved; a different flavour on recreation starts the
     * quick picker recolouring in onCreate that onResume completes.
     */
    private static final String BUNDLE_KEY_LAST_SELECTED_FLAVOUR = "last_selected_flavour_key";

    /**
     * Duration in milliseconds of the alpha flash that flashView runs.
     */
    private static final long ANIMATION_DURATION = 200L;

    /**
     * Path segments parseViewIntent recognises: a two-segment path whose first segment is events
     * carries an event id as its last segment, and a one-segment path equal to time carries only a
     * begin time.
     */
    private static final String EVENTS_PATH = "events";
    private static final String TIME_PATH = "time";
    /**
     * Navigator state saved in milliseconds, detail level and open flag; onCreate restores each
     * one only when its key is present.
     */
    private static final String BUNDLE_KEY_PRIMARY_POSITION = "primary_position_millis";
    private static final String BUNDLE_KEY_PRIMARY_DETAIL = "primary_position_detail";
    private static final String BUNDLE_KEY_NAVIGATOR_OPEN = "navigator_open";

    /**
     * How long the sync progress bar stays up after a manual refresh. After recreation only the
     * remainder is used: a sync started 1200 ms before gives 3000 - 1200 = 1800 ms.
     */
    private static final int SYNC_TIMER_MILLIS = 3000;

    /**
     * Minimum gap between observer-driven refreshes while the agenda is shown; other views refresh
     * on every change.
     */
    private static final int MILLIS_30S = 30000;

    /**
     * Static flags read from resources in each onCreate; being static they are shared by all
     * instances of the activity and overwritten by the newest one.
     */
    private static boolean multiplePane;
    private static boolean tabletMode;
    private static boolean showEventDetailsWithAgenda;
    /**
     * Null until the first attachments query completes; static so that a recreated activity's menu
     * can show the last known result before its own query returns.
     */
    private static Boolean hasAttachments;

    private DrawerLayout drawerLayout;
    private ActionBar actionBar;
    /**
     * Orientation captured in onCreate; handleGotoEvent uses it to choose width in landscape or
     * height in portrait as the controls slide distance.
     */
    private int orientation;
    /**
     * Adapter for the side drawer list: view rows first, then account groups and calendars loaded
     * from the calendars query.
     */
    private NavigationDrawerAdapter drawerAdapter;

    /**
     * Shown while a manual sync runs; the sync timer hides it and resets manualSyncStart.
     */
    private ProgressBar progressBar;
    private TextView titleView;
    private TextView subtitleView;

    /**
     * Side drawer panel; every drawer-closing action closes this view, and isDrawerOpen checks it.
     */
    private View drawerContent;
    private ListView drawerList;

    /**
     * Binds the DrawerLayout to the toolbar home button; it needs syncState after restore and
     * configuration forwarding, which onPostCreate and onConfigurationChanged supply.
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Controller obtained for this activity in onCreate; it carries navigation events between the
     * activity and the body fragments, and onDestroy removes this activity's instance.
     */
    private CalendarController calendarController;

    /**
     * Fragment currently in the body pane; setMainPane replaces it on each call, and it receives
     * bottom sheet, navigator, touch and touchpad notifications.
     */
    private AbstractHomeFragment mainFragment;
    /**
     * Created only in landscape, where it is aligned to the parent's right edge and sized to the
     * controls width.
     */
    private RelativeLayout.LayoutParams controlsLayoutParams;
    /**
     * Floating button whose listener posts a new-event request through the controller;
     * clickNewEvent presses it from code.
     */
    private FloatingActionButton newEventButton;
    /**
     * Palette connection created in onCreate and released in onDestroy.
     */
    private ViewPaletteConnection palette;
    /**
     * Registers shortcuts in onCreate and unregisters them in onDestroy.
     */
    private HomeShortcutController dataHelper;

    /**
     * True from onSaveInstanceState until the next onResume; while set, setMainPane returns at
     * once, so no fragment transaction is committed after the state has been saved.
     */
    private boolean restoringState = false;

    /**
     * Used to check whether a request for all calendars has been made.
     */
    private static int calendarsQueryToken;

    /**
     * Keep track of "Attachments" action so we can set its visibility on refresh.
     */
    private MenuItem attachmentsItem;

    /**
     * Keep track of currently selected view.
     */
    private int currentView;

    /**
     * Used to preserve where we were before going to the view event screen.
     */
    private int previousView;

    /**
     * Current time zone.
     */
    private String timeZone;

    /**
     * Set while a preference change is pending, waiting for onResume.
     */
    private boolean pendingWeekStart = false;
    /**
     * Set whenever the busy indicator preference changes, even while resumed; the new style is
     * applied only on the next onResume.
     */
    private boolean pendingBusyIndicator = false;

    /**
     * Whether or not to remember the last view the user went to before going to
     * the view event page.
     */
    private boolean backToPreviousView = false;

    /**
     * Are we visible or did we exit.
     */
    private boolean paused = true;

    /**
     * Bound in onCreate and released in onDestroy; onResume and onPause flip its foreground flag,
     * and the quick picker pager and calendar toggles use it to load or refresh data.
     */
    private DataLoaderConnection dataLoader;

    /**
     * Runs the calendars and attachments provider queries; created late in onCreate, after
     * initView, so onResume and the content observer rely on it existing.
     */
    private HomeActivityDeprecated.HomeQueryHandler queryHandler;

    /**
     * From resources: when false, handleGotoEvent runs no controls animation at all.
     */
    private boolean showControls;

    private boolean agendaFullScreen;

    private boolean eventInfoFullScreen;

    /**
     * Duration of the controls slide animation in milliseconds, from an integer resource.
     */
    private int controlsAnimationTime;

    /**
     * Slide distance in landscape. In portrait it is 45 percent of the screen width clamped
     * between the min and max dimensions.
     */
    private int controlsWidth;

    private int controlsHeight;

    /**
     * True when the show-controls preference is off; handleGotoEvent then skips both slide
     * directions.
     */
    private boolean controlsHidden = false;

    /**
     * Menu from the latest onCreateOptionsMenu; null before the first one, which is why
     * onSearchShown and hideCancelAction check it first.
     */
    private Menu optionsMenu;

    /**
     * Paging layout manager for the quick picker recycler; the page-control containers and
     * touchpad events drive it.
     */
    private PageLayoutManager pageLayoutManager;

    /**
     * Adapter for the quick picker pages; its common data holds colours, padding, first day of
     * week and indicator style, and it watches data only while the navigator is expanded.
     */
    private QuickPickerPagerAdapter quickPickerAdapter;

    /**
     * Inflated without a parent; updateTitle sets its text and setMainPane shows it only in tablet
     * mode outside the agenda.
     */
    private TextView dateRangeTitle;

    /**
     * Hidden on every setMainPane call; its click opens MonthConfigureActivity only for views 5
     * and 8.
     */
    private TextView configureButton;

    /**
     * Indicator rotated between 0 and 180 degrees as the navigator is dragged.
     */
    private View titleIcon;

    // Date chosen in the date picker.
    private Time pickedTime;

    /**
     * Event to open, captured by parseViewIntent; onResume opens it once the id, begin and end are
     * all different from -1 and then resets every pending field.
     */
    private long pendingEventId = -1;

    /**
     * Falls back to the current profile when the link carries no profile extra.
     */
    private long pendingProfileId = -1;

    /**
     * Also set for time-only links; onNewIntent and onCreate use it as the time to navigate to.
     */
    private long pendingBeginTime = -1;

    /**
     * Stays -1 after a time-only link, which keeps onResume from opening an event for it.
     */
    private long pendingEndTime = -1;

    private boolean pendingAllDay = false;

    private String pendingTitle = null;

    private String pendingLocation = null;

    /**
     * -1 when the link omits the colour or availability extra; passed to the event screen
     * unchanged.
     */
    private int pendingDisplayColor = -1;

    private int pendingAvailability = -1;

    /**
     * Bottom sheet container inside the CoordinatorLayout; its behaviour is attached through its
     * layout params.
     */
    private ViewGroup bottomSheetView;
    private BottomSheetBehavior<ViewGroup> bottomSheetBehavior;
    /**
     * Turns bottom sheet state changes into calls on the main fragment: settled states report
     * collapsed or expanded, and any other state reports closing or opening depending on the last
     * settled state.
     */
    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        // Last settled state, collapsed or expanded; 0 before the first settle.
        private int previousState;

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                mainFragment.onBottomSheetCollapsed();
            } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                mainFragment.onBottomSheetExpanded();
            } else if (previousState == BottomSheetBehavior.STATE_EXPANDED) {
                // Leaving expanded: for example expanded then dragging reports closing, and so
                // does each further intermediate state until the sheet settles.
                mainFragment.onBottomSheetClosing();
            } else if (previousState == BottomSheetBehavior.STATE_COLLAPSED || previousState == 0) {
                // Leaving collapsed, or moving before any settle, counts as opening; this too
                // repeats for each intermediate state.
                mainFragment.onBottomSheetOpening();
            }
            // Only settled states are stored, so each transition is judged against where the sheet
            // last rested.
            if (newState == BottomSheetBehavior.STATE_COLLAPSED || newState == BottomSheetBehavior.STATE_EXPANDED) {
                previousState = newState;
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    /**
     * Holds at most one view; having content is one of the two conditions for the sheet to count
     * as shown.
     */
    private ViewGroup bottomContent;
    private View bodyContainer;
    private View bodyContentContainer;
    private View headerContainer;
    /**
     * Navigator that owns the quick picker, title and lower date; its primary position, a day
     * paired with a detail level, is the date the body views follow.
     */
    private UserNavigator quickPicker;
    /**
     * Handles toolbar gestures, outer swipes and the navigator's open and close motion; its
     * callback adjusts the body views when the navigator comes to rest.
     */
    private AppBarGestureHandler navigatorController;
    private QuickPickerHeaderView quickPickerHeader;
    private RecyclerView quickPickerRecycler;
    private Toolbar toolbar;
    /**
     * Main-thread handler that schedules the midnight menu refresh; created in onCreate before any
     * updater is set.
     */
    private Handler mHandler;
    /**
     * Time-change receiver registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver broadcastReceiver;

    // Callback used by the search widget to perform search and query expansion
    private Delegate searchCallbacks;

    // Indicates whether the search fragment has already been started
    private boolean searchStarted;

    // Indicates whether the user has initiated a search
    private boolean searching;

    /**
     * Unique id of the search fragment; saved so onCreate can find the same fragment by tag.
     */
    private int searchFragmentId;

    /**
     * Null until onStart creates one, unless onCreate found a restored instance.
     */
    private SearchFragment searchFragment;

    /**
     * Indexes of drawer account groups the user expanded; saved across recreation and re-applied
     * each time the calendars query completes.
     */
    private final Set<Integer> expandedAccounts = new HashSet<>();

    /**
     * Wall-clock milliseconds of the last manual refresh, or -1 when no sync progress is showing.
     */
    private long manualSyncStart = -1;
    /**
     * Timer that hides the progress bar; replaced on each start and cancelled in onDestroy.
     */
    private Timer syncTimer;

    // Uptime of the last refresh triggered by the calendar observer in the agenda view.
    private long lastSyncTime = 0L;

    // Animation
    private final Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        // The listener's callbacks are all empty; it is attached only to the slide-out animation
        // in handleGotoEvent.
        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }

        @Override
        public void onAnimationStart(Animator animator) {
        }
    };

    private final Runnable timeZoneRefresher = new Runnable() {
        // Given to getTimeZone as the callback for zone changes; it reloads the zone, refreshes
        // the title and menu, and re-arms the midnight updater with the new zone.
        @Override
        public void run() {
            timeZone = CalendarUtils2.getTimeZone(HomeActivityDeprecated.this, timeZoneRefresher);
            refreshTitleTimeZone();
            invalidateOptionsMenu();
            CalendarUtils2.setMidnightUpdater(mHandler, menuRefresher, timeZone);
        }
    };

    private final Runnable menuRefresher = new Runnable() {
        // Runs from the midnight updater and the time-change receiver; it reloads the zone and
        // redraws the menu so the today icon matches the new day, then re-arms itself for the next
        // midnight.
        @Override
        public void run() {
            timeZone = CalendarUtils2.getTimeZone(HomeActivityDeprecated.this, timeZoneRefresher);
            invalidateOptionsMenu();
            CalendarUtils2.setMidnightUpdater(mHandler, menuRefresher, timeZone);
        }
    };

    // Listen for changes that would require this to be refreshed
    private final ContentObserver calendarObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        // Each change asks the controller to refresh through onDeregistered, subject to the agenda
        // throttle, and re-queries attachments even when that throttle skips the refresh.
        @Override
        public void onChange(boolean selfChange) {
            // Uptime rather than wall clock, so changing the device clock cannot stall or skip the
            // throttle.
            long now = SystemClock.uptimeMillis();
            // Agenda view is throttled: with lastSyncTime at 10000, a change at 25000 is skipped
            // because the gap is only 15 s, while one at 41000 refreshes and becomes the new mark.
            // The mark starts at 0, so the first change refreshes once uptime passes 30 s.
            if (currentView == 1) {
                if (now - lastSyncTime > MILLIS_30S) {
                    onDeregistered();
                    lastSyncTime = now;
                }
            } else {
                onDeregistered();
            }
            // Re-query because attachments may have been added or removed.
            queryHandler.refreshAttachments(HomeActivityDeprecated.this);
        }
    };

    /**
     * Touchpad events go first to the quick picker pager, but only while the navigator is
     * expanded, then to the main fragment; the first one that accepts consumes the event. Any
     * other event, or one neither accepts, gets normal dispatch.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Suppress certain motion events related to mouse touchpads
        // (which include scrolling events types, among other things).
        if (ViewUtils.isTouchpadEvent(event)
                && ((pageLayoutManager != null
                && navigatorController.isDrawerExpanded()
                && pageLayoutManager.handleTouchEvent(event))
                || (mainFragment != null && mainFragment.handleTouchEvent(event)))) {
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles links delivered to the running activity; only ACTION_VIEW intents without a true
        // KEY_HOME extra change the position.
        final String action = intent.getAction();
        Logger.debug(TAG, "New intent received: %s", intent);

        if (Intent.ACTION_VIEW.equals(action)
                && !intent.getBooleanExtra("KEY_HOME", false)) {
            // An events link records a pending event and returns its begin time; when nothing is
            // found the generic time extraction is tried.
            long timeMillis = parseViewIntent(intent);
            if (timeMillis == -1) {
                timeMillis = CalendarUtils2.timeFromIntentInMillis(intent);
            }

            // Skipped when an event link was parsed, since onResume, which follows onNewIntent,
            // opens that event instead; also skipped when no time was found.
            if (timeMillis != -1 && pendingEventId == -1 && calendarController != null) {
                final Calendar t = new GregorianCalendar(TimeZone.getTimeZone(timeZone));
                t.setTimeInMillis(timeMillis);
                // onPause freed handler slot 0: taken back so that the go-to also moves the
                // navigator, whose position the panes take up again on resume.
                calendarController.registerPrimaryHandler(0, this);
                calendarController.postEventForCalendars(this, 32L, -1, -1, t, t, 0);
            }
        }
    }

    /**
     * Setup order matters: permissions first, then saved state and intent parsing, configuration
     * flags, views, the navigator and its gesture controller, the drawer, and only then initView,
     * because setMainPane uses the navigator, gesture controller, configure button and header. The
     * search fragment and bottom sheet are wired last.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.verbose(TAG, "CalendarTime-HomeActivityDeprecated::onCreate");

        super.onCreate(savedInstanceState);

        // Without the needed permissions the activity finishes before any field is set up.
        if (!PermissionUtils.checkPermissionsForActivity(this)) {
            finish();
            return;
        }
        // listen for flavour changes
        ThemeManager themeManager = ThemeManager.getInstance(this);
        themeManager.addListener(this);

        palette = ViewPaletteConnection.newInstance(this, null);

        final Intent intent = getIntent();
        mHandler = new Handler();
        // Restores expanded account groups before the calendars query in onResume re-applies them.
        if (savedInstanceState != null) {
            ArrayList<Integer> expandedGroups = savedInstanceState
                    .getIntegerArrayList(BUNDLE_KEY_EXPANDED_ACCOUNTS);
            if (expandedGroups != null) {
                expandedAccounts.addAll(expandedGroups);
            }
        }

        // Bound before the quick picker adapter, which starts its loaders against it a few steps
        // later.
        dataLoader = DataLoaderConnection.bind(this, TAG);

        calendarController = CalendarController.getInstance(this);
        dataHelper = new HomeShortcutController(this);

        // Starting time: from saved state on recreation, else from a view link, else from the
        // intent's generic time; -1 means not found at each step.
        long timeMillis = -1;
        boolean restoreSelect = false;
        int restoreView = -1;
        if (savedInstanceState != null) {
            timeMillis = savedInstanceState.getLong(BUNDLE_KEY_RESTORE_TIME);
            restoreSelect = savedInstanceState.getBoolean(BUNDLE_KEY_RESTORE_SELECT, false);
            restoreView = savedInstanceState.getInt(BUNDLE_KEY_RESTORE_VIEW, -1);
            if (savedInstanceState.containsKey(BUNDLE_KEY_BACK_TO_PREVIOUS_VIEW)) {
                backToPreviousView = savedInstanceState.getBoolean(BUNDLE_KEY_BACK_TO_PREVIOUS_VIEW);
            }
        } else {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                timeMillis = parseViewIntent(intent);
            }
            if (timeMillis == -1) {
                timeMillis = CalendarUtils2.timeFromIntentInMillis(intent);
            }
        }

        // Restores the expanded flag saved from the controller; a fresh start passes false.
        calendarController.setExpanded(restoreSelect);

        // No source view specified
        if (restoreView == -1 || restoreView > 8) {
            // Values above 8, such as 9, are also replaced by the stored start view.
            restoreView = CalendarUtils2.getStartView(this);
        }

        // Refresh time zone the first time.
        timeZone = CalendarUtils2.getTimeZone(this, timeZoneRefresher);

        Time time = new Time(timeZone);
        time.set(timeMillis);

        if (savedInstanceState != null && intent != null) {
            Logger.debug(TAG, "both, savedInstanceState: %s intent: %s", savedInstanceState, intent);
        } else {
            Logger.debug(TAG, "not both, savedInstanceState: %s intent: %s", savedInstanceState, intent);
        }

        Resources res = getResources();
        // Controls size depends on orientation; only landscape creates aligned layout params.
        orientation = res.getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            controlsWidth = (int) res.getDimension(R.dimen.calendar_controls_width);
            if (controlsLayoutParams == null) {
                controlsLayoutParams = new RelativeLayout.LayoutParams(controlsWidth, 0);
            }
            controlsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            // In portrait mode, control view width is 45% of the screen width, kept within
            // the minimum and maximum limits.
            DisplayMetrics metrics = res.getDisplayMetrics();
            int controlPercent = 45;
            // For example a 1080 px wide screen gives 1080 * 45 / 100 = 486 px, which is then
            // raised to the minimum or lowered to the maximum dimension if it falls outside them.
            controlsWidth = Math.max((metrics.widthPixels * controlPercent) / 100, (int) res.getDimension(R.dimen.min_portrait_calendar_controls_width));
            controlsWidth = Math.min(controlsWidth, (int) res.getDimension(R.dimen.max_portrait_calendar_controls_width));
        }

        // controlsHidden inverts the show-controls preference, which defaults to shown.
        controlsHeight = (int) res.getDimension(R.dimen.calendar_controls_height);
        controlsHidden = !CalendarUtils2.getBooleanPreference(this, "preferences_show_controls", true);
        multiplePane = CalendarUtils2.getConfigBool(this, R.bool.multiple_pane_config);
        tabletMode = CalendarUtils2.getConfigBool(this, R.bool.tablet_config);
        showControls = CalendarUtils2.getConfigBool(this, R.bool.show_calendar_controls);
        showEventDetailsWithAgenda = CalendarUtils2.getConfigBool(this, R.bool.show_event_details_with_agenda);
        agendaFullScreen = CalendarUtils2.getConfigBool(this, R.bool.agenda_show_event_info_full_screen);
        eventInfoFullScreen = CalendarUtils2.getConfigBool(this, R.bool.show_event_info_full_screen);
        controlsAnimationTime = res.getInteger(R.integer.calendar_controls_animation_time);
        // Shares the multiple-pane flag with the utility class.
        CalendarUtils2.setMultiplePane(multiplePane);

        // Every view lookup below needs the layout to be set first.
        setContentView(R.layout.home_activity);

        headerContainer = findViewById(R.id.home_activity_header_container);
        toolbar = (Toolbar) findViewById(R.id.home_activity_toolbar);
        // The toolbar serves as the action bar; its own title is hidden so the custom title and
        // subtitle views show instead.
        setSupportActionBar(toolbar);

        dateRangeTitle = (TextView) getLayoutInflater().inflate(R.layout.date_range_title, null);

        // Drawer adapter starts with the restored or default view marked as current.
        drawerAdapter = new NavigationDrawerAdapter(this, restoreView);

        actionBar = getSupportActionBar();
        progressBar = (ProgressBar) findViewById(R.id.home_activity_progress_bar);
        titleView = (TextView) findViewById(R.id.home_activity_title);
        subtitleView = (TextView) findViewById(R.id.home_activity_subtitle);
        actionBar.setDisplayShowTitleEnabled(false);

        View quickPickerContainer = findViewById(R.id.home_activity_quick_picker_container);
        quickPickerHeader = (QuickPickerHeaderView) quickPickerContainer.findViewById(R.id.home_activity_quick_picker_header);
        quickPickerRecycler = (RecyclerView) quickPickerContainer.findViewById(R.id.home_activity_quick_picker_recycler);

        // PageLayoutManager controls the page scrolling
        pageLayoutManager = new PageLayoutManager(quickPickerRecycler, RecyclerView.VERTICAL, 12);
        quickPickerRecycler.setHasFixedSize(true);
        quickPickerRecycler.setLayoutManager(pageLayoutManager);
        // Routes the four edge containers to the pager: end scrolls forward, top upward, start
        // backward and bottom downward.
        View.OnClickListener pageControlClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.home_activity_quick_picker_end_container:
                        pageLayoutManager.scrollForward();
                        break;
                    case R.id.home_activity_quick_picker_top_container:
                        pageLayoutManager.scrollUpward();
                        break;
                    case R.id.home_activity_quick_picker_start_container:
                        pageLayoutManager.scrollBackward();
                        break;
                    case R.id.home_activity_quick_picker_bottom_container:
                        pageLayoutManager.scrollDownward();
                        break;
                }
            }
        };

        ViewGroup startContainer = (ViewGroup) quickPickerContainer.findViewById(R.id.home_activity_quick_picker_start_container);
        ViewGroup topContainer = (ViewGroup) quickPickerContainer.findViewById(R.id.home_activity_quick_picker_top_container);
        ViewGroup endContainer = (ViewGroup) quickPickerContainer.findViewById(R.id.home_activity_quick_picker_end_container);
        ViewGroup bottomContainer = (ViewGroup) quickPickerContainer.findViewById(R.id.home_activity_quick_picker_bottom_container);
        startContainer.setOnClickListener(pageControlClickListener);
        topContainer.setOnClickListener(pageControlClickListener);
        endContainer.setOnClickListener(pageControlClickListener);
        bottomContainer.setOnClickListener(pageControlClickListener);

        // Adapter state comes from its nested bundle, or starts fresh when none was saved.
        Bundle quickPickerAdapterState = savedInstanceState != null ? savedInstanceState
                .getBundle(BUNDLE_KEY_QUICK_PICKER_ADAPTER_STATE) : null;
        quickPickerAdapter = new QuickPickerPagerAdapter(quickPickerRecycler, quickPickerAdapterState);

        // Start listening for cursor changes in the pickers.
        quickPickerAdapter.initDataLoaderInstances(dataLoader);
        // The adapter is attached only after its loaders have been started.
        quickPickerRecycler.setAdapter(quickPickerAdapter);
        bodyContainer = findViewById(R.id.home_activity_body_container);
        bodyContentContainer = findViewById(R.id.home_activity_body_content_container);

        // The first time we've been here, there should be no saved state.
        Calendar initialCalendar = UserTimezone.newCalendar(this, true);
        // Starts at the current moment in the user's time zone and is replaced by the saved exact
        // day when one was stored.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(BUNDLE_KEY_PRIMARY_POSITION)) {
                // We previously saved the exact calendar day.
                initialCalendar.setTimeInMillis(savedInstanceState.getLong(BUNDLE_KEY_PRIMARY_POSITION));
            }
        }

        // Detail level 2 is the one setMainPane gives the week view; a saved detail replaces it.
        int initialDetail = 2;
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(BUNDLE_KEY_PRIMARY_DETAIL)) {
                initialDetail = savedInstanceState.getInt(BUNDLE_KEY_PRIMARY_DETAIL);
            }
        }

        // Navigator starts closed unless it was open when state was saved.
        boolean openOnStart = false;
        if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_KEY_NAVIGATOR_OPEN)) {
            openOnStart = savedInstanceState.getBoolean(BUNDLE_KEY_NAVIGATOR_OPEN);
        }

        // Add an onClick listener to the dismiss button
        View dismissButton = findViewById(R.id.home_activity_quick_picker_dismiss_button);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigatorController.closeDrawer();
            }
        });

        View lowerDateContainer = findViewById(R.id.home_activity_lower_date_container);

        // Same common data object the pages draw with; padding and restored colours are written
        // into it.
        QuickPickerCommonData quickPickerData = (QuickPickerCommonData) quickPickerAdapter.getCommonData();

        // Create the class which will manage the quick picker and bottom date.
        quickPicker = new UserNavigator(quickPickerContainer, quickPickerHeader, quickPickerRecycler,
                quickPickerAdapter, titleView, (TextView) findViewById(R.id.home_activity_lower_date_title), subtitleView,
                (TextView) findViewById(R.id.home_activity_lower_date_subtitle), lowerDateContainer,
                startContainer, topContainer, endContainer, bottomContainer, dismissButton,
                Pair.create(initialCalendar, initialDetail), openOnStart);

        // The returned horizontal padding goes to both the header and the pages' common data so
        // their columns line up.
        int padding = quickPicker.computeLayout();

        quickPickerHeader.setPadding(padding, quickPickerHeader.getPaddingTop(), padding, quickPickerHeader.getPaddingBottom());
        quickPickerData.setMonthHorizontalPadding(padding);

        // Keeps the menu's today icon current and closes the navigator once a new day is picked
        // while it rests at its bottom.
        quickPicker.addListener(new UserNavigator.Listener() {

            // Last seen day, compared by DateKey, so moving within the same day does not close the
            // navigator.
            private DateKey selectedKey = new DateKey(initialCalendar);

            @Override
            public void onPositionChanged(Pair<Calendar, Integer> args) {
                // The today icon depends on isTodayInView, so each move redraws the menu, except
                // while searching.
                if (!searching) {
                    invalidateOptionsMenu();
                }

                if (args != null) {
                    DateKey key = new DateKey(args.first);
                    if (!key.equals(selectedKey)) {
                        // Only a change of day closes it, and only while the navigator is expanded
                        // and at its bottom; the stored key is updated either way.
                        if (navigatorController.isDrawerExpanded() && quickPicker.isAtBottom()) {
                            navigatorController.closeDrawer();
                        }
                    }
                    selectedKey = key;
                }
            }
        });

        // The controller serves as the navigator's clock.
        quickPicker.setClock(calendarController);

        // Page changes in the pager are reported to the navigator.
        pageLayoutManager.setOnPageChangedListener(quickPicker);

        if (savedInstanceState != null) {
            // A flavour change between save and restore leaves the restored quick picker data with
            // old colours; the pages' data is recoloured here, and flavourChanged makes onResume
            // recolour the header's data and refresh it.
            String previousFlavour = savedInstanceState.getString(BUNDLE_KEY_LAST_SELECTED_FLAVOUR);
            String currentFlavour = themeManager.getCurrentFlavour();
            if (!TextUtils.isEmpty(previousFlavour) && !previousFlavour.equalsIgnoreCase(currentFlavour)) {
                int headingTextColour = themeManager.getThemeColor(this, R.attr.commonui_textColourPrimary, R.color.commonui_light_textColourPrimary);
                quickPickerData.setSelectedBackgroundColour(themeManager.getThemeColor(this, R.attr.commonui_backgroundInverseColourPrimary, R.color.commonui_light_backgroundInverseColourPrimary));
                quickPickerData.setSelectedTextColour(themeManager.getThemeColor(this, R.attr.commonui_textInverseColourPrimary, R.color.commonui_light_textInverseColourPrimary));
                quickPickerData.setHeaderLabelTextColour(headingTextColour);
                quickPickerData.setWeekNumberLabelTextColour(headingTextColour);
                quickPickerData.setHorizontalOutlineColour(headingTextColour);
                quickPickerData.setVerticalOutlineColour(headingTextColour);
                flavourChanged = true;
            }
        }

        configureButton = (TextView) quickPickerContainer.findViewById(R.id.home_activity_quick_picker_configure_button);
        // setCompoundDrawableTintList exists only from API 23, so older devices keep the untinted
        // icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            configureButton.setCompoundDrawableTintList(ColorStateList.valueOf(ThemeManager.getInstance(this).getThemeColor(this, R.attr.commonui_textColourPrimary, R.color.commonui_light_textColourPrimary)));
        }

        titleIcon = findViewById(R.id.home_activity_title_icon);

        // The gesture controller works on the header, toolbar, navigator, lower date and body
        // content; its callback reacts to taps, drags and settling.
        navigatorController = new AppBarGestureHandler((LinearLayout) headerContainer, toolbar,
                quickPickerContainer, lowerDateContainer, findViewById(R.id.home_activity_body_content),
                new AppBarGestureHandler.DrawerCallback() {

                    @Override
                    public void onToolbarTapped() {

                        // Toolbar taps toggle the navigator except during search; opening it also
                        // hides a shown bottom sheet.
                        if (!searching) {
                            if (navigatorController.isDrawerExpanded()) {
                                navigatorController.closeDrawer();
                            } else {
                                navigatorController.openDrawer();
                                if (isBottomSheetShown()) {
                                    hideBottomSheet();
                                }
                            }
                        }
                    }

                    @Override
                    public void onDrawerExpanded() {

                        if (mainFragment != null) {
                            mainFragment.onDrawerExpanded();
                        }
                    }

                    @Override
                    public void onDrawerCollapsed() {

                        if (mainFragment != null) {
                            mainFragment.onDrawerCollapsed();
                        }
                    }

                    // Rotation follows the position between the two ends, reaching 180 degrees at
                    // the larger value. Opening from 0 to 400 at 100 gives 100 / 400 = 0.25, so 45
                    // degrees; closing from 400 to 0 at 300 gives 300 / 400 = 0.75, so 135 degrees
                    // and falling. Equal start and end make the float division give NaN or
                    // infinity rather than throw.
                    @Override
                    public void onDrawerDragged(int startValue, int endValue,
                                                int currentValue) {

                        CalendarLog.debug(TAG, "onDrawerAnimationUpdate startValue=%d endValue=%d currentValue=%d",
                                startValue, endValue, currentValue);

                        // Rotate the title indicator according to the progress of the
                        // drawer movement, in whichever direction it goes.
                        float adjustedTotal;
                        float adjustedCurrent;
                        if (endValue < startValue) {
                            adjustedTotal = startValue - endValue;
                            adjustedCurrent = currentValue - endValue;
                        } else {
                            adjustedTotal = endValue - startValue;
                            adjustedCurrent = currentValue - startValue;
                        }

                        CalendarLog.debug(TAG, "adjustedTotal=%f adjustedCurrent=%f", adjustedTotal, adjustedCurrent);
                        float ratio = adjustedCurrent / adjustedTotal;
                        titleIcon.setRotation(ratio * 180.0f);

                    }

                    // Runs when the navigator comes to rest: records its state, starts or stops
                    // the pages' data watching, resizes the current view's all-day area and
                    // header, and finally tells the main fragment whether its content is covered.
                    @Override
                    public void onDrawerSettled() {

                        CalendarLog.debug(TAG, "onDrawerAnimationComplete");
                        boolean expanded = navigatorController.isDrawerExpanded();
                        quickPicker.setNavigatorOpen(expanded);

                        // When expanded, start the data loader instances; otherwise stop watching.
                        if (expanded) {
                            // Pages are watched only while the navigator is expanded; reopening
                            // starts the loaders again.
                            quickPickerAdapter.initDataLoaderInstances(dataLoader);
                        } else {
                            quickPickerAdapter.stopWatching();
                        }

                        // All-day area heights for the schedule views
                        Resources resources = getResources();
                        // Expanded navigator uses the default all-day height; collapsed uses the
                        // larger maximum.
                        int maxExpandHeight = resources.getDimensionPixelSize(R.dimen.max_unexpanded_all_day_height);
                        int defaultHeight = resources.getDimensionPixelSize(R.dimen.all_day_cell_default_height);
                        // Portrait month grid: the adapter gets the navigator's primary day, with
                        // the collapsed state as the second argument.
                        if (currentView == 5 && ViewUtils
                                .isPortrait(HomeActivityDeprecated.this)) {
                            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.grid_fragment_recycler_view);
                            if (recyclerView != null) {
                                GridWeekAdapter adapter = (GridWeekAdapter)
                                        recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setDateCentered(new DateKey(quickPicker
                                            .getPrimaryPosition().first), !expanded);
                                }
                            }
                        } else if (currentView == 2) {
                            // Day view: its week header is hidden while the navigator is expanded
                            // and shown when collapsed, and both schedule pages take the matching
                            // all-day height.
                            DayScheduleFragment fragment = (DayScheduleFragment) getFragmentManager()
                                    .findFragmentByTag("DayScheduleFragment");
                            if (fragment != null) {
                                View daySwitchView = fragment.getView();
                                if (daySwitchView != null) {
                                    View header = daySwitchView.findViewById(R.id.weekHeaderSwitcher);
                                    if (header != null) {
                                        if (expanded) {
                                            CalendarLog.debug(TAG, "hide day view header");
                                            header.setVisibility(View.GONE);
                                        } else {
                                            CalendarLog.debug(TAG, "show day view header");
                                            header.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }

                                // Update day view
                                ScheduleView primaryView = fragment.getScheduleView(true);
                                ScheduleView secondaryView = fragment.getScheduleView(false);
                                if (expanded) {
                                    primaryView.setMaxUnexpandedAllDayHeight(defaultHeight);
                                    secondaryView.setMaxUnexpandedAllDayHeight(defaultHeight);
                                } else {
                                    primaryView.setMaxUnexpandedAllDayHeight(maxExpandHeight);
                                    secondaryView.setMaxUnexpandedAllDayHeight(maxExpandHeight);
                                }
                            }
                        } else if (currentView == 3) {
                            // Full week: both pages' all-day heights follow the navigator, and
                            // both headers switch to small mode while it is expanded.
                            FullWeekFragment fullWeekFragment = (FullWeekFragment)
                                    getFragmentManager().findFragmentByTag("FullWeekScheduleFragment");
                            if (fullWeekFragment != null) {
                                WeekHeader primaryHeader = fullWeekFragment.getWeekHeader(true);
                                WeekHeader secondaryHeader = fullWeekFragment.getWeekHeader(false);

                                ScheduleView primaryView = fullWeekFragment.getScheduleView(true);
                                ScheduleView secondaryView = fullWeekFragment.getScheduleView(false);
                                if (expanded) {
                                    CalendarLog.debug(TAG, "hide week view header");
                                    primaryView.setMaxUnexpandedAllDayHeight(defaultHeight);
                                    secondaryView.setMaxUnexpandedAllDayHeight(defaultHeight);
                                } else {
                                    CalendarLog.debug(TAG, "show week view header");
                                    primaryView.setMaxUnexpandedAllDayHeight(maxExpandHeight);
                                    secondaryView.setMaxUnexpandedAllDayHeight(maxExpandHeight);
                                }
                                primaryHeader.setSmallMode(expanded);
                                secondaryHeader.setSmallMode(expanded);
                            }
                        } else if (currentView == 4) {
                            // Work week: same handling as the full week, but applied only when the
                            // primary header exists.
                            WorkWeekFragment workWeekFragment = (WorkWeekFragment)
                                    getFragmentManager().findFragmentByTag("WorkWeekScheduleFragment");
                            if (workWeekFragment != null) {
                                WeekHeader primaryHeader = workWeekFragment.getWeekHeader(true);
                                WeekHeader secondaryHeader = workWeekFragment.getWeekHeader(false);

                                ScheduleView primaryView = workWeekFragment.getScheduleView(true);
                                ScheduleView secondaryView = workWeekFragment.getScheduleView(false);
                                if (null != primaryHeader) {
                                    if (expanded) {
                                        CalendarLog.debug(TAG, "hide work week view header");
                                        primaryView.setMaxUnexpandedAllDayHeight(defaultHeight);
                                        secondaryView.setMaxUnexpandedAllDayHeight(defaultHeight);
                                    } else {
                                        CalendarLog.debug(TAG, "show work week view header");
                                        primaryView.setMaxUnexpandedAllDayHeight(
                                                maxExpandHeight);
                                        secondaryView.setMaxUnexpandedAllDayHeight(
                                                maxExpandHeight);
                                    }
                                    primaryHeader.setSmallMode(expanded);
                                    secondaryHeader.setSmallMode(expanded);
                                }
                            }
                        }

                        // Last step of settling, after the per-view adjustments, so the fragment
                        // sees final sizes.
                        if (mainFragment != null) {
                            if (expanded) {
                                // The main contents are not visible.
                                mainFragment.onContentHidden();
                            } else {
                                // The main contents are visible again.
                                mainFragment.onContentShown();
                            }
                        }
                    }
                });

        // Applies the restored navigator state with listeners not notified, per closeNavigator's
        // parameter; the navigator's own listener is attached right after.
        if (openOnStart) {
            navigatorController.openDrawer(false);
        } else {
            navigatorController.closeDrawer(false);
        }
        quickPicker.setListener(navigatorController);

        // Opens the configuration screen with the current month view's data: the grid adapter's
        // for view 5, the quick picker adapter's for view 8; other views do nothing.
        configureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivityDeprecated.this, MonthConfigureActivity.class);
                RecyclerView rv = (RecyclerView) HomeActivityDeprecated.this.findViewById(R.id.grid_fragment_recycler_view);
                if (currentView == 5 && rv != null) {
                    GridWeekAdapter adapter = (GridWeekAdapter) rv.getAdapter();
                    intent.putExtra("MONTH_TYPE", "GridFragment");
                    intent.putExtra("INITIAL_DATA", adapter.getCommonData().getData());
                    startActivity(intent);
                } else if (currentView == 8 &&
                        HomeActivityDeprecated.this.quickPickerAdapter != null) {
                    intent.putExtra("MONTH_TYPE", "MonthSandboxFragment");
                    intent.putExtra("INITIAL_DATA",
                            HomeActivityDeprecated.this.quickPickerAdapter.getCommonData().getData());
                    startActivity(intent);
                }
            }
        });

        drawerLayout = (DrawerLayout) findViewById(R.id.home_activity_drawer_layout);
        drawerLayout.setScrimColor(getResources().getColor(R.color.shadow_colour));

        drawerContent = findViewById(R.id.home_activity_drawer_content);
        drawerContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Consume all touches on the drawer content
                return true;
            }
        });

        // The toggle redraws the menu on open and close; opening also collapses the navigator
        // without notifying listeners, hides a shown bottom sheet and records telemetry.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                // Ask system to redraw menu items.
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                // Collapse the navigator
                if (HomeActivityDeprecated.this.navigatorController.isDrawerExpanded()) {
                    HomeActivityDeprecated.this.navigatorController.closeDrawer(false);
                }

                // Hide bottom sheet if shown
                if (HomeActivityDeprecated.this.isBottomSheetShown()) {
                    hideBottomSheet();
                }

                // Ask system to redraw menu items.
                invalidateOptionsMenu();
                TelemetryUtils.reportButtonClick("navigationOpened",
                        TelemetryUtils.TelemetryView
                                .fromCode(calendarController.getViewType()));
            }
        };

        // setDrawerListener replaces any earlier listener with the toggle.
        drawerLayout.setDrawerListener(drawerToggle);

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // Resumes sync progress across recreation. A missing key reads as 0, giving a negative
        // remainder and a hidden bar; a saved -1 also hides it. Example: a sync started 2500 ms
        // before leaves 500 ms, so the bar shows and the timer runs 500 ms.
        if (savedInstanceState != null) {
            if (progressBar != null) {
                manualSyncStart = savedInstanceState.getLong(BUNDLE_KEY_MANUAL_SYNC_START, 0);
                long duration = SYNC_TIMER_MILLIS - (System.currentTimeMillis() - manualSyncStart);
                if (manualSyncStart < 0 || duration <= 0) {
                    progressBar.setVisibility(View.GONE);
                    manualSyncStart = -1;
                } else {
                    startSyncTimer(duration);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        }

        drawerList = (ListView) findViewById(R.id.home_activity_drawer_list);

        drawerList.setOnItemClickListener(new DrawerItemClickListener());
        drawerList.setAdapter(drawerAdapter);
        // Sized after the adapter is attached; see updateDrawerWidth.
        updateDrawerWidth();

        // Slot 0 is this activity's handler slot; onPause frees it and onResume and onNewIntent
        // take it back.
        calendarController.registerPrimaryHandler(0, this);

        // Must follow creation of the navigator, gesture controller, configure button and header,
        // all used by setMainPane.
        initView(timeMillis, restoreView, savedInstanceState);

        // Removed in onPause only when finishing, and again in onDestroy.
        Preferences.getSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        // The licence check: answers this screen through onStateChanged.
        ConciergeUtils.checkState(this, (ConciergeUtils.NagOptions) getApplication());

        // Floating action button: create new event
        newEventButton = (FloatingActionButton) findViewById(R.id.new_event_button);
        newEventButton.setColor(android.support.v4.content.ContextCompat.getColor(this, R.color.new_event_button_color));
        // The listener posts new-event requests through the controller.
        newEventButton.setOnClickListener(new CalendarUtils2.NewEventClickListener(calendarController, TAG));

        dataHelper.registerShortcuts();
        // Created after initView but before onResume, where the first queries run.
        queryHandler = new HomeActivityDeprecated.HomeQueryHandler(this);

        FragmentManager fm = getFragmentManager();

        searchFragment = null;
        // Finds the restored search fragment by its id tag and restores the searching flag;
        // onStart creates a fragment only when none was found here.
        if (savedInstanceState != null) {
            searchFragmentId = savedInstanceState.getInt(SEARCH_FRAGMENT_ID);
            searchFragment = (SearchFragment) fm.findFragmentByTag(String.valueOf(searchFragmentId));
            searching = savedInstanceState.getBoolean(BUNDLE_KEY_SEARCHING);
        }

        // This initialization handles the bottom sheet
        bottomSheetView = (ViewGroup)findViewById(R.id.home_activity_bottom_sheet);
        bottomContent = (ViewGroup)findViewById(R.id.home_activity_bottom_content);
        // initialize the BottomSheetBehavior
        setBottomSheetBehavior(BottomSheetBehavior.from(bottomSheetView));
    }

    @Override
    public void onStart() {
        // Each start commits a transaction, empty when a fragment was restored, and attaches this
        // activity as the fragment's callback again.
        super.onStart();

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (searchFragment == null) {
            // If no search fragment was restored, add a new instance with the defaults.
            searchFragment = new SearchFragment();
            searchFragment.setHint(R.string.search_events);
            searchFragment.setIconId(R.drawable.ic_search_grey600_24dp);
            searchFragmentId = searchFragment.getUniqueId();
            ft.add(searchFragment, String.valueOf(searchFragmentId));
        }
        ft.commit();
        searchFragment.setCallback(this);
    }

    /**
     * Closes the navigator.
     *
     * @param notifyListeners passed on to the navigator controller
     */
    public void closeNavigator(boolean notifyListeners) {
        // Null before onCreate builds the gesture controller, in which case the call does nothing.
        if (navigatorController != null) {
            navigatorController.closeDrawer(notifyListeners);
        }
    }

    /**
     * Determines if the navigator (quick picker) is open.
     */
    public boolean isNavigatorOpen() {
        return navigatorController != null && navigatorController.isDrawerExpanded();
    }

    /**
     * Returns the visibility state of the bottom sheet.
     *
     * @return true if the bottom sheet is non empty and not collapsed, false otherwise.
     */
    public boolean isBottomSheetShown() {
        // Both conditions are needed: a sheet with no content counts as hidden even when expanded,
        // and a collapsed sheet counts as hidden even with content.
        return bottomContent.getChildCount() > 0 && bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED;
    }

    /**
     * Set a bottom sheet behavior.
     *
     * @param behavior A {@link BottomSheetBehavior} to be set.
     */
    public void setBottomSheetBehavior(BottomSheetBehavior<ViewGroup> behavior) {
        // Expects bottomSheetView inside a CoordinatorLayout, since its params are cast. The sheet
        // starts collapsed and reports state changes through bottomSheetCallback.
        Preconditions.checkNotNull(behavior);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)bottomSheetView.getLayoutParams();
        params.setBehavior(behavior);
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        behavior.setBottomSheetCallback(bottomSheetCallback);
        bottomSheetBehavior = behavior;
    }

    /**
     * Set the bottom sheet view and prepare the bottom sheet to show it.
     *
     * @param bottomSheet A {@link View} will be used.
     */
    public void prepareBottomSheet(View bottomSheet) {
        // Places the view without changing the sheet's state.
        addBottomSheetView(bottomSheet, (ViewGroup.LayoutParams)null);
    }

    /**
     * Add an extra view as content on top of the bottom sheet view.
     * @param bottomView A {@link View} will be used.
     * @param params A {@link android.view.ViewGroup.LayoutParams} can be null.
     */
    public void addBottomSheetView(View bottomView, ViewGroup.LayoutParams params) {
        Preconditions.checkNotNull(bottomView);
        // Keeps at most one child: a different view replaces the current one, while the same view
        // is left in place and the params are then ignored.
        if (bottomView.getParent() != bottomContent) {
            if (bottomContent.getChildCount() > 0) {
                bottomContent.removeAllViews();
            }
            if (params != null) {
                bottomContent.addView(bottomView, params);
            } else {
                bottomContent.addView(bottomView);
            }
        }
    }

    /**
     * Set a view and open the bottom sheet to show it.
     *
     * @param bottomSheetView A {@link View}
     */
    public void openBottomSheet(View bottomSheetView) {
        Preconditions.checkNotNull(bottomSheetView);
        prepareBottomSheet(bottomSheetView);
        // Expands only when not already shown, so a shown sheet just swaps its content.
        if (!isBottomSheetShown()) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Hide the bottom sheet.
     */
    public void hideBottomSheet() {
        if (isBottomSheetShown()) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    private void updateDrawerWidth() {
        // Drawer width is the shorter screen side minus a margin, so it is the same in both
        // orientations. Example: 1080 x 1920 with a 168 px margin gives 1080 - 168 = 912 px. Only
        // the params object changes, which takes effect at the next layout.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();

        display.getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;
        int minDimension = width >= height ? height : width;

        float desiredWidth = minDimension - getResources().
                getDimensionPixelSize(R.dimen.commonui_drawer_right_margin);
        ViewGroup.LayoutParams params = drawerList.getLayoutParams();
        params.width = (int) desiredWidth;
    }

    /**
     * Set focus to the search button in the menu. Will show the edit box.
     */
    private void expandSearchAction() {
        // Needs the options menu; the search item is added in onPrepareOptionsMenu, and when it is
        // missing nothing happens.
        MenuItem item = optionsMenu.findItem(R.id.commonui_search_menu_button);
        if (item != null) {
            item.expandActionView();
        }
    }

    @Override
    public Delegate getDelegate(int menuItemId) {
        // The menu item id is ignored; one search delegate is created on first use and reused
        // after.
        if (searchCallbacks == null) {
            searchCallbacks = new SearchHost() {

                @Override
                public SearchFragment.SearchMode getMode() {

                    return SearchFragment.SearchMode.ACTION_BAR;
                }

                @Override
                public void setQuery(String query) {

                    // Queries count only after onSearchShown sets searching. The first creates the
                    // results pane through startSearch; later ones rerun the search from the
                    // current time.
                    if (searching) {
                        Calendar calendar = new GregorianCalendar();
                        if (!searchStarted) {
                            startSearch(calendar.getTimeInMillis(), query);
                            searchStarted = true;
                        } else {
                            Time time = new Time();
                            time.set(calendar.getTimeInMillis());
                            runSearch(query, time);
                        }
                    }
                }

                @Override
                public long getFilterDelayMillis() {
                    // Filter delay in milliseconds reported to the search widget.
                    return 800;
                }
            };
        }

        return searchCallbacks;
    }

    @Override
    public void onSearchShown() {

        // Only the first show acts: it marks searching and hides the today item.
        if (!searching) {
            searching = true;
            if (optionsMenu != null) {
                MenuItem item = optionsMenu.findItem(R.id.action_today);
                if (item != null) {
                    item.setVisible(false);
                }
            }
        }
    }

    @Override
    public void onSearchCollapsed() {

    }

    @Override
    public void onSearchCleared() {

        // Resets both flags, so the next query builds a fresh results pane.
        searching = false;
        searchStarted = false;

        optionsMenu.findItem(R.id.action_today).setVisible(true);

        // This will re-show the main fragment and remove the search results.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (mainFragment != null) {
            ft.show(mainFragment);
            // runSearch registered the results fragment for the body id, so the main fragment
            // takes that slot back here.
            calendarController.registerHandler(R.id.home_activity_body_content,
                    (CalendarController.EventHandler) mainFragment);
        }

        // The results fragment is removed only if attached; the field still refers to it.
        if (agendaFragment != null && agendaFragment.isAdded()) {
            ft.remove(agendaFragment);
        }

        ft.commit();

        invalidateOptionsMenu();
    }

    /**
     * On a theme change, broadcasts a widget update for the calendar content URI and then a
     * refresh to the small widget provider.
     */
    @Override
    public void onFlavourChanged(String flavourKey) {

        // refresh calendar provider
        Intent intent = new Intent(CalendarUtils2.getWidgetUpdateAction(this));
        intent.setDataAndType(CalendarContract.CONTENT_URI, "vnd.android.data/update");
        sendBroadcast(intent);

        // refresh widgets
        intent = new Intent(this, CalendarAppWidgetProviderSmall.class);
        intent.setAction(CalendarAppWidgetProviderSmall.ACTION_REFRESH);
        sendBroadcast(intent);
    }

    /**
     * Search results agenda; created by startSearch and shown or hidden by runSearch.
     */
    private AgendaFragmentDeprecated agendaFragment;

    private void startSearch(long timeMillis, String search) {

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Adds a search telemetry fragment only when no timing fragment is attached.
        TelemetryViewFragment view
                = (TelemetryViewFragment) fm.findFragmentByTag(TIMING_FRAG_TAG);
        if (view == null) {
            ft.add(TelemetryViewFragment.newInstance(TelemetryUtils.TelemetryView.SEARCH),
                    TIMING_FRAG_TAG);
        }

        // A new results fragment replaces any earlier one in the results container, and the main
        // fragment is hidden behind it.
        agendaFragment = new AgendaFragmentDeprecated(timeMillis);
        ft.replace(R.id.home_activity_search_result_content, agendaFragment, AGENDA_FRAG_TAG_DEPRECATED);
        if (mainFragment != null) {
            ft.hide(mainFragment);
        }

        // commitAllowingStateLoss lets the search start even after state was saved; a failure is
        // logged and the search still runs.
        try {
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException exception) {
            Logger.error(TAG, exception, "commitAllowingStateLoss failed");
        }

        Time time = new Time();
        time.set(timeMillis);
        runSearch(search, time);
    }

    private void runSearch(String query, Time time) {

        // launch agenda view to display search results
        CalendarController.EventInfo searchData = new CalendarController.EventInfo();
        // Search request sent through the controller; the query text travels in extraData.
        searchData.eventType = 256L;
        searchData.extraData = query;
        searchData.eventViewType = 1;
        // startTime is built in the user's time zone from the given time; a null time leaves it
        // unset.
        if (time != null) {
            searchData.startTime = new GregorianCalendar(UserTimezone.getCurrentOrCreate(this).getTimeZone());
            searchData.startTime.setTimeInMillis(time.toMillis(true));
        }

        if (agendaFragment != null) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // An empty query shows the main fragment again; any other text shows the results.
            if (TextUtils.isEmpty(query)) {
                // hide search results
                if (mainFragment != null) {
                    ft.show(mainFragment);
                }
                ft.hide(agendaFragment);
            } else {
                // show search results
                ft.show(agendaFragment);
                if (mainFragment != null) {
                    ft.hide(mainFragment);
                }
            }

            try {
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException exception) {
                CalendarLog.debug(TAG, exception, "commitAllowingStateLoss failed");
            }
        }

        // The results fragment takes the body id's handler slot before the event is sent, so it
        // receives the search.
        calendarController.registerHandler(R.id.home_activity_body_content, agendaFragment);
        calendarController.sendEvent(this, searchData);

        // Telemetry receives only the query's hash code, or null for a null query.
        TelemetryUtils.reportEventWithValue(TelemetryUtils.TelemetryCategory.QUERY,
                TelemetryUtils.TelemetryAction.SENT,
                query == null ? null : String.valueOf(query.hashCode()),
                null, TelemetryUtils.TelemetryView.SEARCH);
    }

    public void refreshCalendars(View view) {
        // Without a network only a toast is shown. Otherwise the drawer closes, the progress bar
        // shows for SYNC_TIMER_MILLIS and a refresh is requested for every account on the device.
        Logger.verbose(TAG, "Refresh calendars clicked");
        // Check for network connectivity
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Logger.info(TAG, "Network unavailable to refresh calendars");
            Toast.makeText(this, R.string.calendar_syncing_unavailable, Toast.LENGTH_SHORT).show();
        } else {
            drawerLayout.closeDrawer(drawerContent);
            manualSyncStart = System.currentTimeMillis();
            startSyncTimer(SYNC_TIMER_MILLIS);
            progressBar.setVisibility(View.VISIBLE);
            // Starts a sync
            DataLoaderConnection.bind(this, TAG)
                    .syncRefresh(Arrays.asList(AccountManager.get(this).getAccounts()), false);
            TelemetryUtils.reportEvent(TelemetryUtils.TelemetryCategory.MENUITEM,
                    TelemetryUtils.TelemetryAction.CLICKED,
                    "refresh",
                    TelemetryUtils.TelemetryView.fromCode(calendarController.getViewType()));
        }
    }

    private void startSyncTimer(long durationMillis) {
        // Cancels a running timer first, so two refreshes one second apart hide the bar three
        // seconds after the second, not the first.
        if (syncTimer != null) {
            syncTimer.cancel();
        }

        syncTimer = new Timer();
        syncTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on the timer's own thread, so the view change is posted to the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        manualSyncStart = -1;
                    }
                });
            }
        }, durationMillis);
    }

    public void openSettings(View view) {
        // Closes the drawer, posts the settings request through the controller and records the
        // click.
        Logger.verbose(TAG, "Open settings clicked");
        drawerLayout.closeDrawer(drawerContent);
        calendarController.postEventWithType(this, 64L, -1, 0, 0);
        TelemetryUtils.reportEvent(TelemetryUtils.TelemetryCategory.MENUITEM,
                TelemetryUtils.TelemetryAction.CLICKED,
                "settings",
                TelemetryUtils.TelemetryView.fromCode(calendarController.getViewType()));
    }

    //region Click Handlers

    /**
     * Switches to the agenda view.
     */
    public void selectAgendaView() {

        // Drawer positions map to views: 0 agenda (view 1), 1 day (2), 2 week (3), 3 work week
        // (4), 4 month (5). Each of these selectors switches only when the view differs, after
        // hiding a shown bottom sheet.
        if (currentView != 1) {
            if (isBottomSheetShown()) {
                hideBottomSheet();
            }
            selectItem(0);
        }
    }

    /**
     * Switches to the day view.
     */
    public void selectDayView() {

        if (currentView != 2) {
            if (isBottomSheetShown()) {
                hideBottomSheet();
            }
            selectItem(1);
        }
    }

    /**
     * Switches to the month view.
     */
    public void selectMonthView() {

        if (currentView != 5) {
            if (isBottomSheetShown()) {
                hideBottomSheet();
            }
            selectItem(4);
        }
    }

    /**
     * Switches to the week view.
     */
    public void selectWeekView() {

        if (currentView != 3) {
            if (isBottomSheetShown()) {
                hideBottomSheet();
            }
            selectItem(2);
        }
    }

    /**
     * Switches to the work week view.
     */
    public void selectWorkWeekView() {

        if (currentView != 4) {
            if (isBottomSheetShown()) {
                hideBottomSheet();
            }
            selectItem(3);
        }

    }

    /**
     * Clicks the new event button.
     */
    public void clickNewEvent() {

        // Does nothing until onCreate has found the button.
        if (newEventButton != null) {
            if (isBottomSheetShown()) {
                hideBottomSheet();
            }
            newEventButton.performClick();
        }
    }

    /**
     * Opens the search field.
     */
    public void onSearchPressed() {
        // Hides a shown bottom sheet, then expands the search menu item.
        if (isBottomSheetShown()) {
            hideBottomSheet();
        }
        expandSearchAction();
        TelemetryUtils.reportButtonClick("searchPressed", TelemetryUtils.TelemetryView
                .fromCode(calendarController.getViewType()));
    }

    /**
     * Go to today.
     */
    public void onTodayPressed() {
        // Posts a navigation to now in the current time zone with flag bits 2 and 8, then flashes
        // the current body fragment's today marker.
        GregorianCalendar time = new GregorianCalendar(
                TimeZone.getTimeZone(timeZone));
        calendarController.postFullEvent(this, 32L, -1, -1,
                time, null, time, 0,
                2L | 8L,
                null, null);

        TelemetryUtils.reportButtonClick("todayPressed", TelemetryUtils.TelemetryView
                .fromCode(calendarController.getViewType()));

        Fragment mainFrag = getFragmentManager().findFragmentById(R.id.home_activity_body_content);

        if (mainFrag instanceof AbstractHomeFragment) {
            flashView(((AbstractHomeFragment) mainFrag).getTodayView());
        }

        // Once the user has pressed 'today', clear the first-today flag.
        SharedPreferences prefs = Preferences.getSharedPreferences(this);
        // The flag defaults to false, so nothing is written unless it was set; clearing it also
        // redraws the menu.
        boolean firstToday = prefs.getBoolean("first_today_splat", false);
        if (firstToday) {
            prefs.edit().putBoolean("first_today_splat", false).apply();

            invalidateOptionsMenu();
        }
    }

    /**
     * Does a slight 'flash' of the specified view by animating its alpha from 0 to 1.
     *
     * @param v The view to flash
     */
    public static void flashView(View v) {
        // Alpha runs from 0 to 1 over ANIMATION_DURATION, so the view blinks out and fades back
        // in.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(v, "alpha", 0, 1);
        alpha.setDuration(ANIMATION_DURATION);
        alpha.start();
    }

    /**
     * Goes forward one page.
     */
    public void goNext() {
        moveBy(1);
    }

    /**
     * Goes back one page.
     */
    public void goPrevious() {
        moveBy(-1);
    }

    /**
     * Moves the current time by one day, week or month depending on the current view.
     *
     * @param i the direction, positive for forward and negative for backward
     */
    private void moveBy(int i) {

        // Only the sign of the argument is used, so moveBy(3) still moves one step. Day view moves
        // a day, both week views a week, the month grid a month; other views return without
        // posting.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(calendarController.getCurrentTime().getTimeInMillis());
        switch (currentView) {
            case 2:
                calendar.add(Calendar.DAY_OF_MONTH, Integer.signum(i));
                break;

            case 3:
            case 4:
                calendar.add(Calendar.WEEK_OF_YEAR, Integer.signum(i));
                break;

            case 5:
                // Setting day 1 first keeps months from clamping: the 31st plus one month would
                // land on the next month's last day, whereas the 1st always lands on the 1st.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.add(Calendar.MONTH, Integer.signum(i));
                break;

            default:
                // not handled
                return;
        }

        // Posts the new date as both start and end of the navigation.
        calendarController.postEventWithComponent(this, 32L, -1, -1, calendar, calendar, 0,
                1L, null, null);
    }
    //endregion

    //region CalendarIntents.ProfileSelectedListener

    @Override
    public void onProfileSelected(ProfileValue profileInfo) {

        // Relaunches the main calendar intent under the chosen profile.
        Logger.debug(TAG, "Profile selected: %d", profileInfo.serialNumber);
        AfwUtils.startActivityForProfile(this, profileInfo, CalendarIntents.getIntent());
    }

    public void onAddAccountClicked() {
        // Closes the drawer before starting the add-account flow and records the click.
        Logger.verbose(TAG, "Add account button clicked");
        drawerLayout.closeDrawer(drawerContent);
        CalendarUtils2.startAddAccount(this);
        TelemetryUtils.reportEvent(TelemetryUtils.TelemetryCategory.MENUITEM,
                TelemetryUtils.TelemetryAction.CLICKED,
                "addAccount",
                TelemetryUtils.TelemetryView.fromCode(calendarController.getViewType()));
    }
    //endregion

    // Start of help button callback
    public void openHelp(View view) {
        // The drawer closes only when a browser was found; otherwise a toast reports the failure
        // and the drawer stays open.
        Logger.verbose(TAG, "open help button clicked");
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.calendar-vendor.example/detectLang/calendar/"));
        try {
            startActivity(viewIntent);
            drawerLayout.closeDrawer(drawerContent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.calendar_launch_browser_failure, Toast.LENGTH_SHORT).show();
            Logger.error(TAG, e, "ActivityNotFoundException: Unable to launch browser");
        }
    }

    public void rateApp(View view) {
        Logger.verbose(TAG, "rate my app clicked");
        TelemetryUtils.reportButtonClick("rate_app", TelemetryUtils.TelemetryView.fromCode(calendarController.getViewType()));
        RateAppHelper.launch(getApplicationContext());
        drawerLayout.closeDrawer(drawerContent);
    }

    public void purchaseApp(View view) {
        TelemetryUtils.reportButtonClick("514841930", TelemetryUtils.TelemetryView.fromCode(calendarController.getViewType()));
        Application application = getApplication();
        // A nag intent is built only when the application implements NagOptions, and may still be
        // null; the drawer closes in every case.
        if (application instanceof ConciergeUtils.NagOptions) {
            Intent intent = ConciergeUtils.createNagIntent(this, (ConciergeUtils.NagOptions) application);
            if (intent != null) {
                startActivity(intent);
            }
        } else {
            Logger.warn(TAG, "Cannot obtain intent. Warning code: %d", 1);
        }
        drawerLayout.closeDrawer(drawerContent);
    }

    public void exploreOtherApps(View view) {
        Logger.verbose(TAG, "explore other apps clicked");
        TelemetryUtils.reportButtonClick("explore_apps", TelemetryUtils.TelemetryView.fromCode(calendarController.getViewType()));
        // The drawer closes whether or not an intent was available.
        Intent exploreIntent = ConciergeUtils.createAvailableAppsIntent(getPackageName());
        if (exploreIntent != null) {
            Logger.verbose(TAG, "launching explore intent");
            startActivity(exploreIntent);
        }
        drawerLayout.closeDrawer(drawerContent);
    }


    /**
     * Passes drawer row clicks to selectItem with the row position.
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
            selectItem(position);
        }
    }


    /**
     * Handles a click on a navigation drawer row: switches views or toggles calendars.
     *
     * @param position The clicked position.
     */
    private void selectItem(int position) {

        // Works in two phases: first it finds the fragment of the current view, so a switch can
        // unsubscribe it from the navigator, then it maps the position. Positions 0 to 4 switch
        // views; later positions address calendar rows and never switch views.
        Logger.verbose(TAG, "selectItem with position %d", position);

        AbstractHomeFragment fragment;
        switch (currentView) {
            case 5: {
                fragment = (AbstractHomeFragment) getFragmentManager().findFragmentByTag("GridFragment");
                break;
            }

            case 8: {
                fragment = (AbstractHomeFragment) getFragmentManager().findFragmentByTag("MonthSandboxFragment");
                break;
            }

            case 9: {
                fragment = (AbstractHomeFragment) getFragmentManager().findFragmentByTag("MonthFragmentDeprecated");
                break;
            }

            case 1:
                fragment = (AbstractHomeFragment) getFragmentManager().findFragmentByTag("AgendaFragment");
                break;

            case 2:
                fragment = (AbstractHomeFragment) getFragmentManager().findFragmentByTag("DayScheduleFragment");
                break;

            case 3:
                fragment = (AbstractHomeFragment) getFragmentManager().findFragmentByTag("FullWeekScheduleFragment");
                break;

            case 4:
                fragment = (AbstractHomeFragment) getFragmentManager().findFragmentByTag("WorkWeekScheduleFragment");
                break;

            default:
                fragment = null;
                break;
        }

        // Overwritten by every branch that reaches the view switch.
        int viewType = 2;
        if (position == 1) {
            viewType = 2;
            TelemetryUtils.reportEvent(TelemetryUtils.TelemetryCategory.MENUITEM,
                    TelemetryUtils.TelemetryAction.CLICKED,
                    "day",
                    TelemetryUtils.TelemetryView.fromCode(calendarController.getViewType()));
        } else if (position == 2) {
            viewType = 3;
            TelemetryUtils.reportEvent(TelemetryUtils.TelemetryCategory.MENUITEM,
                    TelemetryUtils.TelemetryAction.CLICKED,
                    "week",
                    TelemetryUtils.TelemetryView.fromCode(calendarController.getViewType()));
        } else if (position == 3) {
            viewType = 4;
            TelemetryUtils.reportEvent(TelemetryUtils.TelemetryCategory.MENUITEM,
                    TelemetryUtils.TelemetryAction.CLICKED,
                    "work_week",
                    TelemetryUtils.TelemetryView.fromCode(calendarController.getViewType()));
        } else if (position == 4) {
            viewType = 5;
            TelemetryUtils.reportEvent(TelemetryUtils.TelemetryCategory.MENUITEM,
                    TelemetryUtils.TelemetryAction.CLICKED,
                    "month",
                    TelemetryUtils.TelemetryView.fromCode(calendarController.getViewType()));
        } else if (position == 0) {
            viewType = 1;
            TelemetryUtils.reportEvent(TelemetryUtils.TelemetryCategory.MENUITEM,
                    TelemetryUtils.TelemetryAction.CLICKED,
                    "agenda",
                    TelemetryUtils.TelemetryView.fromCode(calendarController.getViewType()));
        } else if (drawerAdapter.visibleRows.size() > 0) {
            // Calendar rows start at getFirstCalendarPosition: with the first calendar at position
            // 7, a click on position 9 gives index 2 in visibleRows.
            int index = position - drawerAdapter.getFirstCalendarPosition();

            if (index >= 0) {
                try {
                    NavigationDrawerAdapter.CalendarEntry clickedCalendar = drawerAdapter.visibleRows.get(index);
                    // A calendar row toggles its visibility; once the operations finish, the
                    // loader does a soft refresh so the views pick up the change.
                    if (!clickedCalendar.isGroupHeader) {
                        // Toggle the visibility of the calendar
                        drawerAdapter.toggleChildVisibility(clickedCalendar.groupIndex, clickedCalendar.childIndex,
                                new ActivityDataManager.OperationCallback() {
                                    @Override
                                    public void onOperationsComplete(Object cookie, Object result) {
                                        if (dataLoader != null) {
                                            dataLoader.softRefresh();
                                        }
                                    }
                                });
                        drawerList.invalidateViews();
                        // Telemetry reads the visibility right after the toggle call: 0 reports
                        // hide, any other value show.
                        if (drawerAdapter.isChildVisible(clickedCalendar.groupIndex, clickedCalendar.childIndex) == 0) {
                            TelemetryUtils.reportEventWithValue(TelemetryUtils.TelemetryCategory.MENUITEM,
                                    TelemetryUtils.TelemetryAction.CLICKED,
                                    "hideCalendar",
                                    Long.toString(clickedCalendar.id),
                                    TelemetryUtils.TelemetryView.fromCode(calendarController.getViewType()));
                        } else {
                            TelemetryUtils.reportEventWithValue(TelemetryUtils.TelemetryCategory.MENUITEM,
                                    TelemetryUtils.TelemetryAction.CLICKED,
                                    "showCalendar",
                                    Long.toString(clickedCalendar.id),
                                    TelemetryUtils.TelemetryView.fromCode(calendarController.getViewType()));
                        }
                    } else {
                        // Toggle calendar group
                        NavigationDrawerAdapter.CalendarEntry calendarGroup = drawerAdapter.visibleRows.get(index);
                        // A group header collapses or expands, and its index is kept in
                        // expandedAccounts so onQueryComplete can expand it again.
                        if (calendarGroup.expanded) {
                            drawerAdapter.collapseGroup(index);
                            expandedAccounts.remove(index);
                        } else {
                            drawerAdapter.expandGroup(index);
                            final int scrollPos = position;
                            // Posted so the list lays out the new rows before it scrolls the group
                            // to the top over 500 ms.
                            drawerList.post(new Runnable() {
                                @Override
                                public void run() {
                                    drawerList.smoothScrollToPositionFromTop(scrollPos, 0, 500);
                                }
                            });
                            if (!expandedAccounts.contains(index)) {
                                expandedAccounts.add(index);
                            }
                        }
                    }
                    // Calendar rows return here, so none of the view-switch steps below run.
                    return;
                } catch (IndexOutOfBoundsException e) {
                    // An index past the visible rows is logged and ignored.
                    Logger.error(TAG, "HomeActivityDeprecated - Out-of-bounds index %d ignored", index);
                    return;
                }
            }

            // Negative index: the position lies before the first calendar row but past the view
            // rows.
            Logger.error(TAG, "HomeActivityDeprecated - Bad index %d ignored", index);
            return;
        } else {
            Logger.error(TAG, "HomeActivityDeprecated - Unknown position %d ignored", position);
            return;
        }

        if (viewType != 0) {
            Logger.info(TAG, "New calendar view selected");
            // The second log runs on a later turn of the main loop, after this method has posted
            // the switch.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Logger.info(TAG, "Calendar view loaded");
                }
            });
        }

        // The old fragment stops listening to the navigator only when the view really changes.
        if (quickPicker != null && viewType != currentView && fragment != null) {
            quickPicker.removeListener(fragment);
        }

        drawerLayout.closeDrawer(drawerContent);

        Time time = null;
        if (time == null) {
            // The new view opens on the navigator's primary day; without a navigator only the view
            // type is posted.
            if (quickPicker != null) {
                Calendar calendar = quickPicker.getPrimaryPosition().first;
                calendarController.postEventForCalendars(this, 32L, -1, -1, calendar, calendar, viewType);
            } else {
                calendarController.postEventWithType(this, 32L, -1, -1, viewType);
            }
        } else {
            Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone(timeZone));
            calendar.setTimeInMillis(time.toMillis(true));
            calendarController.postEventForCalendars(this, 32L, -1, -1, calendar, calendar, viewType);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Forward config changes on to the drawer toggle.
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    //region getDataLoader

    /**
     * Return reference to the data loader
     *
     * @return the data loader
     */
    public DataLoaderConnection getDataLoader() {
        return dataLoader;
    }
    //endregion

    //region handlePendingIntent

    /**
     * Parses the view action Intent
     *
     * @return the time which intent points to
     */
    private long parseViewIntent(Intent intent) {
        // Returns the time a view link points to, or -1. For a path events/42 it stores event id
        // 42 with its extras and returns the begin time; for time it returns the begin time only.
        // Other paths and non-hierarchical data return -1.
        long timeMillis = -1;

        Logger.debug(TAG, "Received intent in parseViewAction: %s", intent);
        Uri data = intent.getData();
        if (data != null && data.isHierarchical()) {
            List<String> path = data.getPathSegments();
            if (path.size() == 2 && path.get(0).equals(EVENTS_PATH)) {
                try {
                    // The id is stored before it is checked; a non-numeric segment logs a warning,
                    // leaves the stored id as it was and returns -1.
                    pendingEventId = Long.valueOf(data.getLastPathSegment());
                    if (pendingEventId != -1) {
                        pendingProfileId = intent.getLongExtra("com.garrobex.extras.profile.id", -1);
                        if (pendingProfileId == -1) {
                            pendingProfileId = AfwUtils.getCurrentProfileId(this);
                        }

                        // Missing begin or end extras read as 0, not -1, so onResume still opens
                        // the event, with zero times.
                        pendingBeginTime = intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
                        pendingEndTime = intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0);
                        pendingAllDay = intent.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);
                        pendingTitle = intent.getStringExtra(CalendarContract.Events.TITLE);
                        pendingLocation = intent.getStringExtra(CalendarContract.Events.EVENT_LOCATION);
                        pendingDisplayColor = intent.getIntExtra(CalendarContract.Events.DISPLAY_COLOR, -1);
                        pendingAvailability = intent.getIntExtra(CalendarContract.Events.AVAILABILITY, -1);
                        timeMillis = pendingBeginTime;
                    }
                } catch (NumberFormatException nfe) {
                    Logger.warn(TAG, nfe, "could not parse event ID");
                }
            } else if (path.size() == 1 && path.get(0).equals(TIME_PATH)) {
                pendingBeginTime = intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
                timeMillis = pendingBeginTime;
            }
        }
        return timeMillis;
    }
    //endregion

    private void hideCancelAction() {
        // Needs the menu; before the first onCreateOptionsMenu it does nothing.
        if (optionsMenu != null) {
            MenuItem hide = optionsMenu.findItem(R.id.action_cancel);
            if (hide != null) {
                hide.setVisible(false);
            }
        }
    }


    private boolean flavourChanged;

    /**
     * Callback for listening to Concierge Nag state changes.
     *
     * @param state new nag state
     */
    @Override
    public void onStateChanged(NagState state) {
        // Footer shown in the TRIAL and NOT_PAID states and hidden otherwise; ignored on devices
        // matching the device check, when nagging is suppressed, or before the drawer adapter
        // exists.
        if (!DeviceChecks.isBlackBerryDevice() && !NagPolicy.isNagSuppressed() && drawerAdapter != null) {
            if (state == NagState.TRIAL || state == NagState.NOT_PAID) {
                drawerAdapter.setFooterVisible(true);
            } else {
                drawerAdapter.setFooterVisible(false);
            }
        }
    }

    @Override
    protected void onResume() {
        // Order: foreground flag, pending month configuration, theme recolouring, queries and
        // observer, deferred preference changes, title refresh, then any pending event, timers and
        // receiver.
        super.onResume();
        if (dataLoader != null) {
            dataLoader.setApplicationInForeground(true);
        }

        // If a new month configuration has been set, apply it now.
        MonthConfiguration pendingConfig = MonthConfigureActivity.takePendingConfig();
        // A configuration saved in MonthConfigureActivity, null when none is waiting, goes to each
        // month view now on screen that it fits, and each view's data is refreshed after.
        if (pendingConfig != null) {
            // Grid settings go to both the header's data and the adapter's data, which are
            // separate objects.
            if (pendingConfig instanceof GridConfig) {
                // Apply to grid header view
                GridMonthHeaderView headerView = (GridMonthHeaderView)
                        findViewById(R.id.grid_fragment_header_view);
                if (headerView != null) {
                    MonthViewData data = headerView.getCommonData();
                    pendingConfig.applyTo(data);
                    data.refresh();
                }
                // Apply to grid recycler view
                RecyclerView rv = (RecyclerView) findViewById(R.id.grid_fragment_recycler_view);
                if (rv != null) {
                    GridWeekAdapter adapter = (GridWeekAdapter) rv.getAdapter();
                    if (adapter != null) {
                        CalendarLog.debug(TAG, "apply grid configuration");
                        MonthViewData data = adapter.getCommonData();
                        pendingConfig.applyTo(data);
                        data.refresh();
                    }
                }
            } else if (pendingConfig instanceof QuickPickerConfig) {
                // Apply to quick picker header & adapter
                if (quickPickerAdapter != null) {
                    CalendarLog.debug(TAG, "apply compact configuration to quick picker");
                    QuickPickerCommonData headerData =
                            (QuickPickerCommonData) quickPickerHeader.getCommonData();
                    pendingConfig.applyTo(headerData);
                    headerData.refresh();
                    QuickPickerCommonData data = (QuickPickerCommonData)
                            quickPickerAdapter.getCommonData();
                    pendingConfig.applyTo(data);
                    data.refresh();
                    if (quickPicker != null) {
                        // Quick picker settings can change its size, so the padding and the
                        // navigator's expanded height are recomputed.
                        int padding = quickPicker.computeLayout();
                        quickPickerHeader.setPadding(padding,
                                quickPickerHeader.getPaddingTop(),
                                padding,
                                quickPickerHeader.getPaddingBottom());
                    }
                    navigatorController.refreshExpandedHeight();
                }

                // Apply to compact month view within MonthSandboxFragment if active
                CompactMonthView moView = (CompactMonthView)
                        findViewById(R.id.month_sandbox_fragment_view);
                if (moView != null) {
                    CalendarLog.debug(TAG, "apply compact configuration to sandbox compact month");
                    MonthViewData data = moView.getCommonData();
                    pendingConfig.applyTo(data);
                    data.refresh();
                }

                // Apply to quick picker view within MonthSandboxFragment if active
                QuickPickerView qpView = (QuickPickerView)
                        findViewById(R.id.month_sandbox_fragment_quick_picker_view);
                if (qpView != null) {
                    CalendarLog.debug(TAG, "apply quick picker configuration to sandbox quick picker");
                    MonthViewData data = qpView.getCommonData();
                    pendingConfig.applyTo(data);
                    data.refresh();
                }
            }
        }

        if (flavourChanged) {
            // Completes the recolouring started in onCreate by giving the header's data the same
            // colours; the flag is cleared so this runs once.
            ThemeManager themeManager = ThemeManager.getInstance(this);
            int headingTextColour = themeManager.getThemeColor(
                    this,
                    R.attr.commonui_textColourPrimary,
                    R.color.commonui_light_textColourPrimary);

            QuickPickerCommonData quickPickerData = (QuickPickerCommonData)
                    quickPickerHeader.getCommonData();
            quickPickerData.setSelectedBackgroundColour(
                    themeManager.getThemeColor(
                            this,
                            R.attr.commonui_backgroundInverseColourPrimary,
                            R.color.commonui_light_backgroundInverseColourPrimary));
            quickPickerData.setSelectedTextColour(
                    themeManager.getThemeColor(
                            this,
                            R.attr.commonui_textInverseColourPrimary,
                            R.color.commonui_light_textInverseColourPrimary));
            quickPickerData.setHeaderLabelTextColour(headingTextColour);
            quickPickerData.setWeekNumberLabelTextColour(headingTextColour);
            quickPickerData.setHorizontalOutlineColour(headingTextColour);
            quickPickerData.setVerticalOutlineColour(headingTextColour);
            quickPickerData.refresh();
            flavourChanged = false;
        }

        // Attachments may have changed while paused.
        queryHandler.refreshAttachments(this);

        calendarController.registerPrimaryHandler(0, this);
        // Each resume takes a fresh token kept in a static field; onQueryComplete matches on it,
        // so results of an older request are not taken as calendars.
        calendarsQueryToken = queryHandler.nextToken();
        queryHandler.startQuery(calendarsQueryToken, null,
                CalendarContract.Calendars.CONTENT_URI, NavigationDrawerAdapter.CALENDAR_PROJECTION,
                CalendarContract.Calendars.SYNC_EVENTS + "=?", NavigationDrawerAdapter.ONE_ARG,
                AfwUtils.appendCollate(CalendarContract.Calendars.ACCOUNT_NAME));

        // From here setMainPane may commit again.
        if (restoringState) {
            restoringState = false;
        }

        // Watches events, descendants included, while resumed; onPause unregisters it.
        AfwUtils.registerProfileObserver(getBaseContext(), CalendarContract.Events.CONTENT_URI, true, calendarObserver);

        // A week-start change made while paused lands here: both quick picker data objects take
        // the new first day, then initView rebuilds the body at the current time and view.
        if (pendingWeekStart) {
            int weekStart = Preferences.getFirstDayOfWeek(this);
            if (quickPickerHeader != null) {
                QuickPickerCommonData quickPickerData = (QuickPickerCommonData)
                        quickPickerHeader.getCommonData();
                quickPickerData.setLogicalFirstDayOfWeek(weekStart);
                quickPickerData.refresh();
            }
            if (quickPickerAdapter != null) {
                QuickPickerCommonData quickPickerData = (QuickPickerCommonData)
                        quickPickerAdapter.getCommonData();
                quickPickerData.setLogicalFirstDayOfWeek(weekStart);
                quickPickerData.refresh();
            }

            initView(calendarController.getCurrentTime().getTimeInMillis(), calendarController.getViewType(), null);
            pendingWeekStart = false;
        }

        if (pendingBusyIndicator) {
            // Each data object is refreshed only when setIndicatorStyle reports a change.
            int style = BusyIndicatorActivity.getStoredChoice(Preferences.getSharedPreferences(this));

            if (quickPickerHeader != null) {
                QuickPickerCommonData quickPickerData = (QuickPickerCommonData)
                        quickPickerHeader.getCommonData();
                if (quickPickerData.setIndicatorStyle(style)) {
                    quickPickerData.refresh();
                }
            }

            if (quickPickerAdapter != null) {
                QuickPickerCommonData quickPickerData = (QuickPickerCommonData)
                        quickPickerAdapter.getCommonData();
                if (quickPickerData.setIndicatorStyle(style)) {
                    quickPickerData.refresh();
                }
            }

            pendingBusyIndicator = false;
        }

        Calendar t = calendarController.getCurrentTime();
        // handleEvent routes this event type to updateTitle, so the title is rebuilt on each
        // resume.
        calendarController.postEventWithComponent(this, 1024L,
                -1, -1, t, t, 0, calendarController.getSelectedTime(), null, null);
        // Cleared before the pending event check; preference changes from here on act at once.
        paused = false;
        // Opens a linked event once, then resets all pending fields.
        if (pendingEventId != -1 && pendingBeginTime != -1 && pendingEndTime != -1) {
            ViewEventActivity.EventParams params = new ViewEventActivity.EventParams();
            params.setEventId(pendingEventId);
            params.setProfileId(pendingProfileId);
            params.setBeginTime(pendingBeginTime);
            params.setEndTime(pendingEndTime);
            params.setAllDay(pendingAllDay);
            if (!TextUtils.isEmpty(pendingTitle)) {
                params.setTitle(pendingTitle);
            }
            params.setEventLocation(pendingLocation);
            params.setDisplayColor(pendingDisplayColor);
            params.setAvailability(pendingAvailability);

            ViewEventActivity.start(this, params);

            pendingEventId = -1;
            pendingProfileId = -1;
            pendingBeginTime = -1;
            pendingEndTime = -1;
            pendingAllDay = false;
            pendingTitle = null;
            pendingLocation = null;
            pendingDisplayColor = -1;
            pendingAvailability = -1;
        }

        // The midnight updater and the time-change receiver both run menuRefresher; onPause
        // removes both.
        CalendarUtils2.setMidnightUpdater(mHandler, menuRefresher, timeZone);
        invalidateOptionsMenu();

        broadcastReceiver = CalendarUtils2.registerTimeChangeReceiver(this, menuRefresher);
    }


    @Override
    protected void onPause() {
        // Mirrors onResume: drops the foreground flag, frees handler slot 0, stops observing
        // events, and removes the midnight updater and receiver.
        super.onPause();
        if (dataLoader != null) {
            dataLoader.setApplicationInForeground(false);
        }
        calendarController.deregisterHandler(0);
        paused = true;

        // Unregister the content observers so we don't get spurious UI updates while
        // we're not visible.
        AfwUtils.unregisterProfileObserver(getBaseContext(), calendarObserver);

        // The preference listener stays while paused so changes are recorded as pending; it is
        // dropped here only if finishing.
        if (this.isFinishing()) {
            Preferences.getSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        }

        // The last view becomes the default start view, except view 6, which is never stored.
        if (calendarController.getViewType() != 6) {
            // Record the last selected view - to be restored next time app is created
            CalendarUtils2.setDefaultView(this, calendarController.getViewType());
        }
        CalendarUtils2.resetMidnightUpdater(mHandler, menuRefresher);

        CalendarUtils2.unregisterTimeChangeReceiver(this, broadcastReceiver);
    }

    @Override
    protected void onUserLeaveHint() {
        // Notifies the controller with event type 512 before the user leaves.
        if (calendarController != null) {
            calendarController.postEventSimple(this, 512L, 0);
        }
        super.onUserLeaveHint();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Set first so no fragment transaction runs between now and the next onResume.
        restoringState = true;
        super.onSaveInstanceState(outState);

        if (quickPicker != null) {
            outState.putLong(BUNDLE_KEY_RESTORE_TIME, quickPicker.getPrimaryPosition().first.getTimeInMillis());
        } else {
            outState.putLong(BUNDLE_KEY_RESTORE_TIME, calendarController.getCurrentTime().getTimeInMillis());
        }

        outState.putBoolean(BUNDLE_KEY_RESTORE_SELECT, calendarController.isExpanded());
        outState.putInt(BUNDLE_KEY_RESTORE_VIEW, currentView);
        outState.putLong(BUNDLE_KEY_MANUAL_SYNC_START, manualSyncStart);

        // Event id saved for view 6 from the controller, or for the agenda when a deprecated
        // agenda fragment is in the body.
        if (currentView == 6) {
            outState.putLong(BUNDLE_KEY_EVENT_ID, calendarController.getEventId());
        } else if (currentView == 1) {
            Fragment fragment = getFragmentManager().findFragmentById(R.id.home_activity_body_content);
            if (fragment instanceof AgendaFragmentDeprecated) {
                outState.putLong(BUNDLE_KEY_EVENT_ID, ((AgendaFragmentDeprecated) fragment).getSelectedEventId());
            }
        }
        if (!expandedAccounts.isEmpty()) {
            outState.putIntegerArrayList(BUNDLE_KEY_EXPANDED_ACCOUNTS,
                    new ArrayList<>(expandedAccounts));
        }
        outState.putBoolean(BUNDLE_KEY_SEARCHING, searching);
        outState.putInt(SEARCH_FRAGMENT_ID, searchFragmentId);
        // Saves the flavour so onCreate can detect a theme change.
        outState.putString(BUNDLE_KEY_LAST_SELECTED_FLAVOUR, ThemeManager.getInstance(this).getCurrentFlavour());

        if (quickPicker != null) {
            Pair primary = quickPicker.getPrimaryPosition();
            outState.putLong(BUNDLE_KEY_PRIMARY_POSITION, ((Calendar) primary.first).getTimeInMillis());
            outState.putInt(BUNDLE_KEY_PRIMARY_DETAIL, (Integer) primary.second);
            outState.putBoolean(BUNDLE_KEY_NAVIGATOR_OPEN, quickPicker.isNavigatorOpen());
        }

        if (quickPickerAdapter != null) {
            outState.putBundle(BUNDLE_KEY_QUICK_PICKER_ADAPTER_STATE,
                    quickPickerAdapter.onSaveInstanceState());
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the loader and palette, removes listeners, cancels the sync timer, deregisters
        // all handlers, and drops shortcuts and this activity's controller.
        if (dataLoader != null) {
            dataLoader.releaseService();
        }
        if (palette != null) {
            palette.release();
        }

        // remove listener for flavour changes
        ThemeManager themeManager = ThemeManager.getInstance(this);
        themeManager.removeListener(this);

        super.onDestroy();
        if (syncTimer != null) {
            syncTimer.cancel();
        }
        Preferences.getSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        if (calendarController != null) {
            calendarController.deregisterAllHandlers();
        }
        if (dataHelper != null) {
            dataHelper.unregisterShortcuts();
        }
        CalendarController.removeInstance(this);
    }

    //region initView

    /**
     * Initializes the view to the time passed in the Intent.
     *
     * @param timeMillis          The time to set the focus on
     * @param viewType            The type of view to launch into
     * @param icicle              The saved instance state, may be null
     */
    private void initView(long timeMillis, int viewType, Bundle icicle) {
        Logger.debug(TAG, "Initializing to %d for view %d", timeMillis, viewType);
        // View 6 prepares the controller with the event from the intent's last path segment or the
        // saved id, and previousView comes from the preferred start view, default 3. Any other
        // view becomes its own previous view.
        if (viewType == 6) {
            previousView = Preferences.getSharedPreferences(this).getInt("preferred_startView", 3);

            long eventId = -1;
            Intent intent = getIntent();
            Uri data = intent.getData();
            if (data != null) {
                try {
                    // A non-numeric segment logs a warning and leaves the id at -1.
                    eventId = Long.parseLong(data.getLastPathSegment());
                } catch (NumberFormatException nfe) {
                    Logger.warn(TAG, nfe, "could not parse event ID");
                }
            } else if (icicle != null && icicle.containsKey(BUNDLE_KEY_EVENT_ID)) {
                eventId = icicle.getLong(BUNDLE_KEY_EVENT_ID);
            }

            long begin = intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, -1);
            long end = intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, -1);
            CalendarController.EventInfo info = new CalendarController.EventInfo();
            if (end != -1) {
                info.endTime = new GregorianCalendar();
                info.endTime.setTimeInMillis(end);
            }

            if (begin != -1) {
                info.startTime = new GregorianCalendar();
                info.startTime.setTimeInMillis(begin);
            }

            info.id = eventId;

            calendarController.setViewType(viewType);
            calendarController.setEventIds(AfwUtils.getCurrentProfileId(getBaseContext()), eventId);
        } else {
            previousView = viewType;
        }

        // force true rebuilds the body even when the view type is unchanged, as a week-start
        // change needs.
        setMainPane(R.id.home_activity_body_content, viewType, timeMillis, true);

        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone(timeZone));
        calendar.setTimeInMillis(timeMillis);
        // Agenda restores with the saved event id; view 6 posts nothing here.
        if (viewType == 1 && icicle != null) {
            calendarController.postEventForCalendars(this, 32L, -1,
                    icicle.getLong(BUNDLE_KEY_EVENT_ID, -1), calendar, null, viewType);
        } else if (viewType != 6) {
            calendarController.postEventForCalendars(this, 32L, -1, -1, calendar, null, viewType);
        }

        final FragmentManager fragmentManager = getFragmentManager();
        // A date picker fragment found after recreation gets a new listener bound to this
        // activity.
        final DatePickerFragment frag = (DatePickerFragment) fragmentManager
                .findFragmentByTag("DatePickerFragment");
        if (frag != null) {
            frag.setOnDateSetListener(new DatePickerListener());
        }
    }

    /**
     * Turns a picked date into midnight in the current time zone and posts it as the new position.
     */
    private final class DatePickerListener implements DatePickerFragment.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            pickedTime = new Time(timeZone);
            // Month is zero-based as DatePicker reports it; normalize recomputes the remaining
            // fields.
            pickedTime.set(0, 0, 0, day, month, year);
            pickedTime.normalize(true);
            Logger.debug(TAG, "Date picker selected: %s", pickedTime.format2445());
            Calendar selectedDate = new GregorianCalendar(UserTimezone.getCurrentOrCreate(HomeActivityDeprecated.this).getTimeZone());
            selectedDate.setTimeInMillis(pickedTime.toMillis(true));
            calendarController.postEventWithComponent(this, 32L, -1, -1, selectedDate, selectedDate, 0, 1L, null, null);
        }
    }

    @Override
    public void onBackPressed() {

        // Back closes overlays first, side drawer before bottom sheet. From view 6, or when a
        // return was requested and the previous view differs, it posts a navigation back to
        // previousView; otherwise default handling runs.
        if (isDrawerOpen()) {
            drawerLayout.closeDrawer(drawerContent);
        } else if (isBottomSheetShown()) {
            hideBottomSheet();
        } else if (6 == currentView || (backToPreviousView && previousView != currentView)) {
            calendarController.postEventSimple(this, 32L, previousView);
        } else {
            super.onBackPressed();
        }
    }

    //endregion

    //region Menu related

    /**
     * Inflate the menu
     *
     * @param menu the menu to inflate
     * @return {@code true} if the menu was populated
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Kept for later lookups by the search, today and cancel handling.
        optionsMenu = menu;

        getMenuInflater().inflate(R.menu.all_in_one_title_bar, menu);

        attachmentsItem = menu.findItem(R.id.home_menu_action_attachments);
        // Restore the last known visibility of the attachments item.
        if (hasAttachments != null) {
            // Null before any query has finished, leaving the menu resource's default visibility.
            attachmentsItem.setVisible(hasAttachments);
        }

        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                // mutate keeps the tint from reaching other users of the same drawable.
                icon.mutate();
                icon.setColorFilter(ThemeManager.getInstance(this).getThemeColor(this,
                        R.attr.commonui_drawableTintColourPrimary,
                        R.color.commonui_light_drawableTintColourPrimary), PorterDuff.Mode.SRC_ATOP);
            }
        }

        // Icon depends on whether the navigator shows today; the item is hidden while searching.
        optionsMenu.findItem(R.id.action_today).setIcon(
                CalendarUtils2.getTodayIcon(this, quickPicker != null && quickPicker.isTodayInView(this)));
        optionsMenu.findItem(R.id.action_today).setVisible(!searching);

        return true;
    }

    /**
     * Prepares the options menu
     *
     * @param menu the menu to prepare
     * @return {@code true} if the menu was prepared successfully
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        // Adds the search item once per menu, calling the fragment's attach and menu methods
        // directly.
        if (optionsMenu.findItem(R.id.commonui_search_menu_button) == null && searchFragment != null) {
            // Add the search 'button' to the menu
            searchFragment.onAttach(this);
            searchFragment.onCreateOptionsMenu(menu, getMenuInflater());
        }

        return result;
    }

    /**
     * Handles user clicks on menu items
     *
     * @param item the selected item
     * @return {@code true} if this click was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // support drawer item selection
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            // Starts the attachments screen and then falls through to return false.
            case R.id.home_menu_action_attachments:
                AttachmentTelemetry.reportOpenAttachments(currentView);
                Intent intent = new Intent(this, AttachmentsActivity.class);
                startActivity(intent);
                break;
            case R.id.action_today:
                onTodayPressed();
                return true;

            case R.id.action_settings:
                calendarController.postEventWithType(this, 64L, -1, 0, 0);
                return true;
        }

        return false;
    }
    //endregion

    //region OnSharedPreferenceChangeListener

    /**
     * Respond to changes in any of the preferences stored in the default shared preferences.
     *
     * @param pref the preferences store
     * @param key  the changed preference key
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {

        // Week start changes apply at once when resumed and are deferred otherwise; a work week
        // length change recreates the activity; a busy indicator change always waits for onResume.
        if (key.equals("preferences_week_start_day") || key.equals("preferences_work_week_start_day")) {
            if (paused) {
                // Defer until we resume
                pendingWeekStart = true;
            } else {
                initView(calendarController.getCurrentTime().getTimeInMillis(), calendarController.getViewType(), null);
            }
        } else if (key.equals("preferences_work_week_length")) {
            recreate();
        } else if (key.equals("preferences_busy_indicator")) {
            pendingBusyIndicator = true;
        }
    }
    //endregion

    //region setMainPane

    private void setMainPane(int id, int viewType, long timeMillis, boolean force) {

        Logger.verbose(TAG, "setMainPane - viewId: %d, viewType: %d, timeMillis: %d, force: %b",
                id, viewType, timeMillis, force);

        // Fade by default; no transition when entering or leaving the month grid.
        int transactionFlags = FragmentTransaction.TRANSIT_FRAGMENT_FADE;

        // Don't touch the fragments once the instance state has been saved.
        if (restoringState) {
            return;
        }

        // Without force, a request for the view already shown is ignored.
        if (!force && currentView == viewType) {
            return;
        }

        if (viewType == 5 || currentView == 5) {
            transactionFlags = 0;
        }

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // if the current view is an agenda view, let the agenda fragment store its state
        if (currentView == 1) {
            Fragment fragmentHome = fragmentManager.findFragmentById(id);
            if (fragmentHome instanceof AgendaFragmentDeprecated) {
                ((AgendaFragmentDeprecated) fragmentHome).saveState(fragmentManager);
            }
        }

        // previousView is updated only for positive views other than 6, so the refresh marker -2
        // and the initial 0 are never remembered.
        if (viewType != currentView) {
            if ((currentView != 6) && (currentView > 0)) {
                // Remember the previous view, unless it was the event view
                previousView = currentView;
            }
            currentView = viewType;
        }

        // Hide configure button
        if (configureButton.getVisibility() != View.GONE) {
            configureButton.setVisibility(View.GONE);
        }

        mainFragment = null;

        String fragTag = null;
        // Each branch reuses the fragment found by tag or makes a new one and sets the navigator's
        // detail level; schedule fragments also receive the target time. View 3 and any value
        // without its own case, 6 included, fall to default and show the full week.
        switch (viewType) {
            case 2:
                quickPicker.setDetail(4);
                mainFragment = (DayScheduleFragment) fragmentManager.findFragmentByTag("DayScheduleFragment");
                if (mainFragment == null) {
                    mainFragment = new DayScheduleFragment();
                }
                ((DayScheduleFragment) mainFragment).setDateMillis(this, timeMillis, false, false);
                fragTag = "DayScheduleFragment";
                break;

            default:
                quickPicker.setDetail(2);
                mainFragment = (FullWeekFragment) fragmentManager.findFragmentByTag("FullWeekScheduleFragment");
                if (mainFragment == null) {
                    mainFragment = new FullWeekFragment();
                }
                ((FullWeekFragment) mainFragment).setDateMillis(this, timeMillis, false, false);
                fragTag = "FullWeekScheduleFragment";
                break;

            case 4:
                quickPicker.setDetail(3);
                mainFragment = (WorkWeekFragment) fragmentManager.findFragmentByTag("WorkWeekScheduleFragment");
                if (mainFragment == null) {
                    mainFragment = new WorkWeekFragment();
                }
                ((WorkWeekFragment) mainFragment).setDateMillis(this, timeMillis, false, false);
                fragTag = "WorkWeekScheduleFragment";
                break;

            case 5: {
                quickPicker.setDetail(1);
                mainFragment = (GridFragment) fragmentManager.findFragmentByTag("GridFragment");
                if (mainFragment == null) {
                    mainFragment = new GridFragment();
                }
                fragTag = "GridFragment";
                break;
            }

            case 8: {
                quickPicker.setDetail(1);
                mainFragment = (MonthSandboxFragment)
                        fragmentManager.findFragmentByTag("MonthSandboxFragment");
                if (mainFragment == null) {
                    mainFragment = new MonthSandboxFragment();
                }
                fragTag = "MonthSandboxFragment";
                break;
            }

            case 9: {
                quickPicker.setDetail(1);
                mainFragment = (MonthFragment) fragmentManager.findFragmentByTag("MonthFragmentDeprecated");
                if (mainFragment == null) {
                    mainFragment = new MonthFragment();
                }
                fragTag = "MonthFragmentDeprecated";
                break;
            }

            case 1:
                quickPicker.setDetail(1);
                mainFragment = (AgendaFragment) fragmentManager.findFragmentByTag("AgendaFragment");
                if (mainFragment == null) {
                    mainFragment = new AgendaFragment();
                }
                fragTag = "AgendaFragment";
                break;
        }

        // Outer swipe is enabled in all views except the agenda.
        navigatorController.setOuterSwipeEnabled(viewType != 1);

        // No toolbar elevation for the month views
        if (!(viewType == 5 || viewType == 9)) {
            headerContainer.setElevation(getResources().getDimension(R.dimen.home_activity_toolbar_elevation));
        } else {
            headerContainer.setElevation(0);
        }

        // Marks the current view row in the drawer.
        if (drawerAdapter != null) {
            drawerAdapter.setCurrentView(viewType);
        }

        // The date range title shows only in tablet mode and outside the agenda.
        if (!tabletMode) {
            if (dateRangeTitle != null) {
                dateRangeTitle.setVisibility(View.GONE);
            }
        } else {
            if (viewType != 1) {
                if (dateRangeTitle != null) {
                    dateRangeTitle.setVisibility(View.VISIBLE);
                }
            } else {
                if (dateRangeTitle != null) {
                    dateRangeTitle.setVisibility(View.GONE);
                }
            }
        }

        // Hide the cancel action.
        if (viewType != 1) {
            hideCancelAction();
        }

        if (transactionFlags != 0) {
            transaction.setTransition(transactionFlags);
        }

        if (fragTag == null) {
            transaction.replace(id, mainFragment);
        } else {
            transaction.replace(id, mainFragment, fragTag);
        }

        Logger.debug(TAG, "Adding handler with viewId %d and type %d", id, viewType);
        // The new fragment takes the body id's handler slot, so controller events for the body
        // reach it.
        calendarController.registerHandler(id, (CalendarController.EventHandler) mainFragment);

        // previousView was set above to the view being left, so any real switch replaces the
        // timing fragment.
        TelemetryViewFragment telemetry = (TelemetryViewFragment) fragmentManager.findFragmentByTag(TIMING_FRAG_TAG);
        // When switching to a different type of view, a new timing fragment is created
        if (telemetry != null && viewType != previousView) {
            transaction.remove(telemetry);
            telemetry = null;
        }
        if (telemetry == null) {
            TelemetryUtils.TelemetryView telemetryView = TelemetryUtils.TelemetryView.fromCode(viewType);
            transaction.add(TelemetryViewFragment.newInstance(telemetryView), TIMING_FRAG_TAG);
        }

        Logger.debug(TAG, "setMainPane AllInOne=" + this + " finishing:" + isFinishing());
        // Plain commit; restoringState has already returned early if state was saved.
        transaction.commit();
    }
    //endregion

    //region updateTitle

    private void updateTitle(CalendarController.EventInfo event) {

        // Only event type 1024 updates the title. A missing end time means a single instant, and
        // attendeeStatus is passed on as the formatting argument.
        if (event.eventType != 1024L) {
            return;
        }

        if (actionBar != null) {
            long start = event.startTime.getTimeInMillis();
            long end = event.endTime != null ? event.endTime.getTimeInMillis() : start;
            String title = CalendarUtils2.formatDateRange(this, start, end, (int) event.attendeeStatus);
            CharSequence oldTitle = dateRangeTitle.getText();
            dateRangeTitle.setText(title);
            refreshTitleTimeZone();

            // Accessibility is notified only when the text actually changed.
            if (!TextUtils.equals(oldTitle, title)) {
                dateRangeTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }

        }
    }

    private void refreshTitleTimeZone() {
        timeZone = CalendarUtils2.getTimeZone(this, timeZoneRefresher);
    }

    //endregion

    //region CalendarController.EventHandler

    @Override
    public long getEventMask() {
        // Mask returned to the controller; handleEvent acts on types 4096, 32, 2 and 1024.
        return 7202L;
    }

    /**
     * React to events from the calendar controller
     *
     * @param context event executing context
     * @param event   event that was sent
     */
    @Override
    public void handleEvent(Context context, CalendarController.EventInfo event) {

        // Type 4096 refreshes only the agenda, saving the deprecated agenda's state first.
        if (event.eventType == 4096L && currentView == 1) {
            Logger.verbose(TAG, "handleEvent: refresh agenda");
            FragmentManager fragmentManager = getFragmentManager();
            Fragment fragmentHome = fragmentManager.findFragmentById(R.id.home_activity_body_content);
            if (fragmentHome instanceof AgendaFragmentDeprecated) {
                ((AgendaFragmentDeprecated) fragmentHome).saveState(fragmentManager);
            }
            currentView = -2;  // this will cause the current view to be refreshed
            // Because -2 matches no view type, setMainPane rebuilds the pane even though the call
            // is not forced.
            handleGotoEvent(event);
        } else if (event.eventType == 32L) {
            Logger.verbose(TAG, "handleEvent: go to");

            // Bit 4 of attendeeStatus requests a later return; without it the return flag is
            // cleared unless the target is the previous view or view 6.
            if ((event.attendeeStatus & 4L) != 0) {
                backToPreviousView = true;
            } else if (event.eventViewType != calendarController.getPreviousViewType() && event.eventViewType != 6) {
                // Clear the flag otherwise, unless we're switching between an event and other views
                backToPreviousView = false;
            }
            handleGotoEvent(event);
        } else if (event.eventType == 2L) {
            Logger.verbose(TAG, "handleEvent: view event");
            // View-event requests are handled only in the agenda with details shown alongside;
            // they become a navigation to the event's times, or to its selected time.
            if (currentView == 1 && showEventDetailsWithAgenda) {
                if ((event.startTime != null) && (event.endTime != null)) {
                    if (event.isAllDay()) {
                        Time tempTime = new Time();
                        tempTime.set(event.startTime.getTimeInMillis());
                        CalendarUtils2.convertAllDayToLocal(tempTime, event.startTime.getTimeInMillis(), timeZone);
                        tempTime.set(event.endTime.getTimeInMillis());
                        CalendarUtils2.convertAllDayToLocal(tempTime, event.endTime.getTimeInMillis(), timeZone);
                    }
                    calendarController.postFullEvent(this, 32L, event.profileId, event.id,
                            event.startTime, event.endTime, event.selectedTime, 1,
                            2L,
                            null, null);
                } else if (event.selectedTime != null) {
                    calendarController.postEventForCalendars(this, 32L, event.profileId, event.id,
                            event.selectedTime, event.selectedTime, 1);
                } else {
                    Logger.error(TAG, "We don't support tablet mode");
                }
            }
        } else if (event.eventType == 1024L) {
            Logger.verbose(TAG, "handleEvent: update title");
            updateTitle(event);
        }
        // Every event also reloads the time zone.
        refreshTitleTimeZone();
    }

    /**
     * Switches the body without forcing, slides the controls when configured, and moves the
     * navigator to the new time while keeping its detail level.
     */
    private void handleGotoEvent(CalendarController.EventInfo event) {

        CalendarLog.verbose(TAG, "handleEventGOTO");
        long timeMillis = event.startTime.getTimeInMillis();
        setMainPane(R.id.home_activity_body_content, event.eventViewType, timeMillis, false);

        if (showControls) {
            // Views 5, 8, 9 and 1 have no controls. Entering another view from one of them slides
            // the controls from size to 0; entering one of them from any view slides them from 0
            // to size.
            int size = orientation == Configuration.ORIENTATION_LANDSCAPE ? controlsWidth : controlsHeight;
            boolean newMode = event.eventViewType == 5 ||
                    event.eventViewType == 8 ||
                    event.eventViewType == 9 ||
                    event.eventViewType == 1;

            if (!newMode && !controlsHidden) {
                if (!controlsHidden && (calendarController.getPreviousViewType() == 5 ||
                        calendarController.getPreviousViewType() == 8 ||
                        calendarController.getPreviousViewType() == 9 ||
                        calendarController.getPreviousViewType() == 1)) {
                    // ObjectAnimator drives a property named controlsOffset by finding a matching
                    // setter by name.
                    ObjectAnimator animator = ObjectAnimator.ofInt(this, "controlsOffset", size, 0);
                    animator.setDuration(controlsAnimationTime);
                    ObjectAnimator.setFrameDelay(0);
                    animator.start();
                }
            } else if (!controlsHidden) {
                ObjectAnimator animator = ObjectAnimator.ofInt(this, "controlsOffset", 0, size);
                animator.addListener(animatorListener);
                animator.setDuration(controlsAnimationTime);
                ObjectAnimator.setFrameDelay(0);
                animator.start();
            }
        }

        // Keeps the navigator's detail level and changes only its time.
        Pair center = quickPicker.getPrimaryPosition();
        quickPicker.setPrimaryPosition(timeMillis, (Integer) center.second);
    }

    /**
     * react to "select calendars" button on drawer
     */
    public void handleSelectSyncedCalendarsClicked(View v) {
        Logger.verbose(TAG, "handleSelectSyncedCalendarsClicked");
        // Opens settings through the controller with flag 2.
        calendarController.postEventWithComponentAndType(this, 64L, -1, 0, 0,
                2L,
                null, null);
    }
    //endregion

    //region onDeregistered
    @Override
    public void onDeregistered() {

        // Posts event type 128; the content observer calls this to refresh after data changes.
        calendarController.postEventSimple(this, 128L, 0);
    }
    //endregion

    //region isDrawerOpen
    private boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerContent);
    }
    //endregion

    /**
     * Toggles the navigator.
     */
    public void onGotoDatePressed() {
        if (navigatorController.isDrawerExpanded()) {
            navigatorController.closeDrawer();
        } else {
            navigatorController.openDrawer();
        }
        TelemetryUtils.reportButtonClick("gotoDatePressed", TelemetryUtils.TelemetryView
                .fromCode(calendarController.getViewType()));
    }

    /**
     * Checks to see if the passed-in coordinates occur within the Home content view.
     *
     * @param x the x coordinate to check
     * @param y the y coordinate to check
     * @return {@code true} if the coordinates are within the home content view.
     */
    public boolean isInHomeContentView(float x, float y) {
        if (bodyContentContainer == null || bodyContainer == null) {
            // Not enough information to make a decision
            CalendarLog.warn(TAG, "isInHomeContentView: view containers are null..");
            return false;
        }

        // Adds the container offsets to get the content rectangle. Example: body at y 200, content
        // at y 56 and 1000 tall gives top 256 and bottom 1256; edges count as inside.
        float contentLeft = bodyContainer.getX() + bodyContentContainer.getX();
        float contentTop = bodyContainer.getY() + bodyContentContainer.getY();
        float contentRight = contentLeft + bodyContentContainer.getWidth();
        float contentBottom = contentTop + bodyContentContainer.getHeight();
        return x >= contentLeft
                && x <= contentRight
                && y >= contentTop
                && y <= contentBottom;
    }

    /**
     * Lets the navigator controller and then the main fragment (for touches within the
     * content view) handle the event before the default dispatching.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        boolean handled = false;

        // The gesture controller sees every touch first; the main fragment only those inside the
        // content rectangle. A handled touch skips default dispatch, so child views do not get it.
        if (navigatorController.handleOuterTouch(ev)) {
            handled = true;
        } else if (mainFragment != null
                && isInHomeContentView(ev.getX(), ev.getY())
                && mainFragment.dispatchTouchEvent(ev)) {
            handled = true;
        }

        return handled || super.dispatchTouchEvent(ev);
    }

    public UserNavigator getQuickPicker() {
        return quickPicker;
    }

    /**
     * Query handler holding the activity weakly, so a pending query does not keep a destroyed
     * activity alive; tokens tell calendars and attachments results apart.
     */
    private static class HomeQueryHandler extends ActivityDataManager {

        private int attachmentsToken;
        private final WeakReference<HomeActivityDeprecated> parentRef;

        public HomeQueryHandler(HomeActivityDeprecated parent) {
            super(parent);
            parentRef = new WeakReference<>(parent);
            nextToken();
        }

        public void refreshAttachments(Context context) {
            // A new token per request, so only the latest attachments query updates the menu.
            attachmentsToken = nextToken();

            // Looks up extended-property rows with the HAS_ATTACHMENTS name for the current
            // profile.
            startQuery(ProfileManager.getCurrentProfile(context).serialNumber, attachmentsToken, null,
                    CalendarUris.toCalendarUri(CalendarContract.ExtendedProperties.CONTENT_URI), null,
                    CalendarContract.ExtendedProperties.NAME + "=?",
                    new String[]{"com.garrobex.calendar.HAS_ATTACHMENTS"}, null);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

            // When the parent is still alive the cursor is closed after the update, so the update
            // methods must not keep it.
            HomeActivityDeprecated parent = parentRef.get();
            if (parent == null) {
                CalendarLog.error(TAG, "HomeQueryService lost reference to parent");
            } else {
                if (token == calendarsQueryToken) {
                    updateCalendars(parent, cursor);
                } else if (token == attachmentsToken) {
                    updateAttachments(parent, cursor);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        private void updateCalendars(HomeActivityDeprecated parent, Cursor cursor) {
            // Loads calendars into the adapter, attaches it to the list again, then re-expands the
            // saved groups that are still valid.
            parent.drawerAdapter.loadCalendars(cursor);
            parent.drawerAdapter.notifyDataSetChanged();
            parent.drawerList.setAdapter(parent.drawerAdapter);
            Set<Integer> expandedSet = parent.expandedAccounts;
            if (expandedSet != null && !parent.drawerAdapter.visibleRows.isEmpty()) {
                for (Integer integer : expandedSet) {
                    parent.drawerAdapter.expandGroupIfValid(integer);
                }
            }
        }

        private void updateAttachments(HomeActivityDeprecated parent, Cursor cursor) {
            // Visible when at least one row matched; the result is also stored statically for
            // later menus.
            boolean bHasAttachments = cursor != null && cursor.getCount() > 0;
            if (parent.attachmentsItem != null) {
                parent.attachmentsItem.setVisible(bHasAttachments);
            }
            hasAttachments = bHasAttachments;
        }
    }
}
