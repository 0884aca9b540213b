/*
 * Shows one calendar event. Callers fill an EventParams, and the static start methods turn its
 * values into an ACTION_VIEW intent on the event's content URI, launched in the event's profile.
 * Once created, the activity passes edit, delete, reply, timezone, menu, touchpad and ad callbacks
 * to the ViewEventFragment found in the layout's content container, and skips each call while that
 * fragment is absent. A static recentlyStarted flag is set in onCreate and cleared half a second
 * after onResume; while it is set, start ignores further launches. The paused flag follows
 * onResume and onPause, so a back press that arrives while paused is held until the next resume.
 */
package com.garrobex.calendar.ui.viewevent;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.garrobex.calendar.AfwUtils;
import com.garrobex.calendar.HomeActivityDeprecated;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.PermissionUtils;
import com.garrobex.calendar.R;
import com.garrobex.calendar.util.AdUtils;
import com.garrobex.calendar.entity.instance.ImmutableInstance;
import com.garrobex.calendar.lifecycle.ActivityLifecycleTimer;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.shortcuts.EventShortcutController;
import com.garrobex.calendar.telemetry.TelemetryUtils;
import com.garrobex.calendar.telemetry.TelemetryViewFragment;
import com.garrobex.calendar.telemetry.ViewEventTelemetry;
import com.garrobex.calendar.ui.SwipeDismissHelper;
import com.garrobex.calendar.ui.ViewUtils;
import com.garrobex.common.ui.concierge.ConciergeUtils;
import com.garrobex.common.ui.util.Preconditions;
import com.garrobex.concierge.NagState;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

/**
 * Implements the ad, timezone and telemetry callback interfaces, so one object serves as the
 * target for all three; the telemetry getters just return the timezoneId and dirtyFlag fields.
 */
public class ViewEventActivity extends AppCompatActivity implements AdUtils.AdActions, UserTimezone.OnTimezoneChangedListener, ViewEventTelemetry.ActionInstance {
    private static final String TAG = "ViewEventActivity";
    /**
     * Delay after onResume before recentlyStarted is cleared; start calls made inside this window
     * are dropped.
     */
    private static final int MILLIS_IN_HALF_A_SECOND = 500;

    /**
     * Launch parameters kept in a ContentValues under the keys that start reads back. Each setter
     * checks its argument before storing it. Event id, profile id, begin time and end time must
     * all be set before start is called, because start unboxes them from getAsLong, and a missing
     * key gives null and a NullPointerException.
     */
    public static class EventParams {
        private final ContentValues values = new ContentValues();
        /**
         * Optional; when non-null, start passes its class name as an extra, otherwise no
         * data-source extra is added.
         */
        public Class dataSourceClass;

        public void setEventId(long eventId) {
            // Event ids start at 1, so 0 or a negative id throws IllegalArgumentException.
            com.google.common.base.Preconditions.checkArgument(eventId >= 1);

            values.put(CalendarContract.Events._ID, eventId);
        }

        public void setProfileId(long profileId) {
            // Profile ids may be 0, unlike event ids; start compares this value with the current
            // profile's serial number.
            com.google.common.base.Preconditions.checkArgument(profileId >= 0);

            values.put("com.garrobex.extras.profile.id", profileId);
        }

        public void setBeginTime(long beginTime) {
            // Negative times are rejected, but begin and end are never compared with each other.
            com.google.common.base.Preconditions.checkArgument(beginTime >= 0);

            values.put(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime);
        }

        public void setEndTime(long endTime) {
            com.google.common.base.Preconditions.checkArgument(endTime >= 0);

            values.put(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
        }

        public void setAllDay(boolean allDay) {
            values.put(CalendarContract.Events.ALL_DAY, allDay);
        }

        public void setTitle(String title) {
            Preconditions.checkNotEmptyString(title);

            values.put(CalendarContract.Events.TITLE, title);
        }

        public void setDisplayColor(int displayColor) {
            values.put(CalendarContract.Events.DISPLAY_COLOR, displayColor);
        }

        public void setEventLocation(String eventLocation) {
            // A null or empty location leaves the key absent, so start adds no location extra
            // rather than an empty one.
            if (!TextUtils.isEmpty(eventLocation)) {
                values.put(CalendarContract.Events.EVENT_LOCATION, eventLocation);
            }
        }

        public void setAvailability(int availability) {
            values.put(CalendarContract.Events.AVAILABILITY, availability);
        }

        /**
         * Copies an instance through the checking setters, so an id below 1 or a negative time
         * throws partway, with values already partly filled. The calendar id bypasses the setters,
         * and start never copies it into the intent.
         */
        public void populateFrom(ImmutableInstance instance) {
            Preconditions.checkNotNull(instance);

            setEventId(instance.getEventId());
            setProfileId(instance.getProfileId());
            setBeginTime(instance.getStartMillis());
            setEndTime(instance.getEndMillis());
            setAllDay(instance.isAllDay());
            setTitle(instance.getTitle());
            setDisplayColor(instance.getColour());
            setEventLocation(instance.getLocation());
            setAvailability(instance.getAvailability());
            values.put(CalendarContract.Events.CALENDAR_ID, instance.getCalendarId());
        }
    }

    /**
     * Shortcuts are registered in onStart and unregistered in onStop, so the two calls pair up
     * over each visible period.
     */
    private final EventShortcutController lifecycleTracker = new EventShortcutController(this);

    /**
     * Assigned in onCreate after the permission check; dispatchTouchEvent relies on it being set.
     */
    private SwipeDismissHelper gestureHandler;
    /**
     * Set by onStateChanged to true when ads may be shown; isAdEnabled reports it.
     */
    private boolean conciergeFlag;
    /**
     * Telemetry action-done flag, read and written only through isActionDone and setActionDone.
     */
    private boolean dirtyFlag;
    /**
     * Returned as the telemetry action label; it stays null until setTimezoneId is called.
     */
    private String timezoneId;
    /**
     * Starts true, so a back press before the first onResume is deferred rather than handled.
     */
    private boolean paused = true;
    /**
     * Set when back is pressed while paused; onResume replays onBackPressed while it is true.
     */
    private boolean pendingBack;
    /**
     * Static, so it is shared by every instance in the process. It is null until the first
     * onCreate, and the null check in start treats that case as not recently started.
     */
    private static Boolean recentlyStarted;

    /**
     * Same as the three-argument start with forResult false.
     */
    public static void start(Context context, EventParams param) {
        ViewEventActivity.start(context, param, false);
    }

    /**
     * Builds an explicit ACTION_VIEW intent whose data is the Events content URI with the event id
     * appended (event id 42 gives that URI followed by /42). The required params become extras,
     * and optional ones are added only when present. The launch path depends on whether context is
     * an Activity and whether a result is wanted.
     */
    public static void start(Context context, EventParams param, boolean forResult) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(param);

        LogUtils.verbose(TAG, "enter start()");

        // if we just started, then skip showing another one
        if (recentlyStarted != null && recentlyStarted == true) {
            LogUtils.warn(TAG, "suppressing consecutive start()");
            return;
        }

        // The outer class can read the nested class's private values map directly.
        final ContentValues params = param.values;
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context, ViewEventActivity.class);
        final long eventId = params.getAsLong(CalendarContract.Events._ID);
        intent.setData(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId));
        final long profileId = params.getAsLong("com.garrobex.extras.profile.id");
        intent.putExtra("com.garrobex.extras.profile.id", profileId);
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                params.getAsLong(CalendarContract.EXTRA_EVENT_BEGIN_TIME).longValue());
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
                params.getAsLong(CalendarContract.EXTRA_EVENT_END_TIME).longValue());
        // EventsEntity.ALL_DAY and Events.ALL_DAY name the same column, so this reads back what
        // setAllDay stored.
        final Boolean isAllDay = params.getAsBoolean(CalendarContract.EventsEntity.ALL_DAY);
        if (isAllDay != null) {
            intent.putExtra(CalendarContract.EventsEntity.ALL_DAY, isAllDay);
            LogUtils.verbose(TAG, "got isAllDay from intent");
        }
        final String title = params.getAsString(CalendarContract.Events.TITLE);
        if (title != null) {
            intent.putExtra(CalendarContract.Events.TITLE, title);
            LogUtils.verbose(TAG, "got title from intent");
        }
        final Integer calendarColour = params.getAsInteger(CalendarContract.Events.DISPLAY_COLOR);
        if (calendarColour != null) {
            // The display colour travels under the CALENDAR_COLOR key rather than DISPLAY_COLOR,
            // so readers of this intent must use that key.
            intent.putExtra(CalendarContract.Events.CALENDAR_COLOR, calendarColour);
            LogUtils.verbose(TAG, "got calendarColour from intent");
        }
        final String location = params.getAsString(CalendarContract.Events.EVENT_LOCATION);
        if (location != null) {
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
            LogUtils.verbose(TAG, "got location from intent");
        }
        final Integer availability = params.getAsInteger(CalendarContract.Events.AVAILABILITY);
        if (availability != null) {
            intent.putExtra(CalendarContract.Events.AVAILABILITY, availability);
            LogUtils.verbose(TAG, "got availability from intent");
        }

        Class requestedDataSourceClass = param.dataSourceClass;
        if (requestedDataSourceClass != null) {
            // The full class name goes into the intent, as create() loads it with Class.forName.
            intent.putExtra("com.garrobex.calendar.ui.viewevent.DATA_SOURCE_CLASS", requestedDataSourceClass.getName());
            LogUtils.verbose(TAG, "got data source from intent");
        }

        // Stamps the intent before launch; markOnCreate in onCreate and logElapsed in onResume use
        // the same intent.
        ActivityLifecycleTimer.markPreCreate(TAG, intent);

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // Serial number of the profile this process runs in; a mismatch, such as event profile
            // 10 against current 0, means the launch crosses profiles.
            long currentProfileId = ProfileManager.getCurrentProfile(context).serialNumber;
            if (profileId != currentProfileId) {
                // the event is opened in a different profile, so remember where the back button
                // needs to bring the user back to
                intent.putExtra("com.garrobex.calendar.ui.viewevent.CROSS_PROFILE_BACK_CLASS", activity.getClass().getName());
            }

            // must be an activity context if going to startActivityForResult
            if (forResult) {
                // Uses request code 0, and the result goes back to the calling activity's
                // onActivityResult.
                AfwUtils.startActivityForResult(activity, profileId, intent, 0);
            } else {
                AfwUtils.startActivity(context, profileId, intent);
            }
            LogUtils.verbose(TAG, "starting activity without transition animation");
        } else {
            if (forResult) {
                // Without an Activity nothing can receive a result, so this case only logs and
                // launches nothing.
                LogUtils.error(TAG, "Request to start View Event Activity 'ForResult' but context provided is " +
                                    "not an Activity.");
            } else {
                // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                // non-activity context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AfwUtils.startActivity(context, profileId, intent);
                LogUtils.verbose(TAG, "starting activity from non activity context");
            }
        }

        LogUtils.verbose(TAG, "exit start()");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When the swipe helper reports the event as consumed, the view hierarchy never receives
        // it.
        if (gestureHandler.onTouchEvent(ev)) {
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public void onBackPressed() {
        // A handled press takes the normal back unless start recorded a cross-profile caller
        // class, in which case that caller is relaunched. Telemetry is reported only for a handled
        // press, not for a queued one.
        if (paused) {
            // Not in the resumed state: queue the back event up so that it is performed as soon as we
            // leave the paused state.
            pendingBack = true;
        } else {
            final Intent intent = getIntent();
            final String profileBackClass = intent.getStringExtra("com.garrobex.calendar.ui.viewevent.CROSS_PROFILE_BACK_CLASS");
            if (TextUtils.isEmpty(profileBackClass)) {
                super.onBackPressed();
            } else {
                // we're displaying an event from a different profile, so launch the activity we came from

                // Set up the back activity to call
                Class backClass = null;
                try {
                    // If the recorded class name cannot be loaded or is not an exported activity
                    // of this app, the back press falls back to HomeActivityDeprecated.
                    final ComponentName backComponent = new ComponentName(this, profileBackClass);
                    if (getPackageManager().getActivityInfo(backComponent, 0).exported) {
                        backClass = Class.forName(profileBackClass);
                    } else {
                        backClass = HomeActivityDeprecated.class;
                    }
                } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                    backClass = HomeActivityDeprecated.class;
                }
                // The return intent is explicit and carries no extras.
                final Intent returnIntent = new Intent(this, backClass);

                // Finish this activity
                finishAndRemoveTask();

                // Start the return activity in its profile
                ProfileManager.startActivity(this, ProfileValue.fromSerialNumber(0L), returnIntent);
            }

            ViewEventTelemetry.reportBackPressed(ViewEventActivity.this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.verbose(TAG, "enter onCreate()");

        super.onCreate(savedInstanceState);

        ActivityLifecycleTimer.markOnCreate(TAG, getIntent());

        if (!PermissionUtils.checkPermissionsForActivity(this)) {
            LogUtils.error(TAG, "no permissions, finishing and returning");
            finish();
            return;
        }

        // Blocks further start calls until the delayed reset posted in onResume runs.
        recentlyStarted = true;

        // hold the enter transition until the first frame is about to be drawn
        final View decorView = getWindow().getDecorView();
        // The permission check above returns before this point, so a finished instance never
        // postpones its transition or builds its views.
        postponeEnterTransition();
        decorView.getViewTreeObserver().addOnPreDrawListener(
            new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removing the listener first makes it fire only once, on the first frame.
                    decorView.getViewTreeObserver().removeOnPreDrawListener(this);
                    startPostponedEnterTransition();
                    // Returning true lets that first frame draw.
                    return true;
                }
            }
        );

        // getEventFragment looks up the fragment in this layout's view_event_activity_content
        // container, and the forwarding methods skip their call while that lookup returns null.
        setContentView(R.layout.view_event_activity);

        gestureHandler = new SwipeDismissHelper(this, new SwipeDismissHelper.SwipeCallback() {
            @Override
            public void onSwipeStarted() {
                ViewEventTelemetry.reportActivityPeekLeft(ViewEventActivity.this);
            }

            @Override
            public void onDismissed() {
                // A completed swipe goes through onBackPressed, so it gets the same deferral while
                // paused and the same cross-profile return.
                onBackPressed();
                ViewEventTelemetry.reportActivityPeekClosed(ViewEventActivity.this);
            }
        });

        // create telemetry fragment
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Looked up by tag, so when the activity is recreated and the fragment manager restores
        // the existing fragment, no second one is added.
        TelemetryViewFragment timerFragment = (TelemetryViewFragment) fm.findFragmentByTag("TimingFragment");
        if (timerFragment == null) {
            transaction.add(TelemetryViewFragment.newInstance(TelemetryUtils.TelemetryView.INFO), "TimingFragment");
        }
        transaction.commit();

        // The licence check: answers this screen through onStateChanged, which shows or hides the ad.
        ConciergeUtils.checkState(this, (ConciergeUtils.NagOptions) getApplication());

        // Started by another app's Delete (the menu service's): the same path as a delete that
        // reaches the open screen; the fragment deletes once the event has loaded.
        if (Intent.ACTION_DELETE.equals(getIntent().getAction())) {
            onNewIntent(getIntent());
        }

        LogUtils.verbose(TAG, "exit onCreate()");
    }

    @Override
    protected void onStart() {
        LogUtils.verbose(TAG, "enter onStart()");

        super.onStart();

        lifecycleTracker.registerShortcuts();

        LogUtils.verbose(TAG, "exit onStart()");
    }

    @Override
    protected void onResume() {
        LogUtils.verbose(TAG, "enter onResume()");

        super.onResume();

        // Cleared before the pending back is replayed; otherwise onBackPressed would only queue it
        // again.
        paused = false;

        ActivityLifecycleTimer.logElapsed(TAG, getIntent());

        if (pendingBack) {
            // A back event was pending but we are now in a position where it can be performed,
            // so lets do that now.
            onBackPressed();
        }

        // Clears the static flag 500 ms later on this thread's looper. A start call 200 ms after
        // resume is dropped, and one at 600 ms goes through.
        if (recentlyStarted != null && recentlyStarted == true) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    recentlyStarted = false;
                }
            }, MILLIS_IN_HALF_A_SECOND);
        }

        // Pushes the current timezone to the fragment on every resume, so a change made while this
        // screen was hidden is applied.
        onTimezoneChanged(UserTimezone.getCurrentOrCreate(this));

        LogUtils.verbose(TAG, "exit onResume()");
    }

    @Override
    protected void onPause() {
        LogUtils.verbose(TAG, "enter onPause()");

        // Set before super.onPause, so back presses from here on are queued.
        paused = true;

        super.onPause();

        LogUtils.verbose(TAG, "exit onPause()");
    }

    @Override
    protected void onStop() {
        LogUtils.verbose(TAG, "enter onStop()");

        lifecycleTracker.unregisterShortcuts();

        super.onStop();

        LogUtils.verbose(TAG, "exit onStop()");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Maps the intent's action to a fragment call; actions other than edit, delete, send and
        // view are ignored.
        final ViewEventFragment fragment = getEventFragment();
        if (null == fragment) {
            LogUtils.warn(TAG, "received new intent but fragment is null");
        } else {
            final String action = intent.getAction();
            if (action.equals(Intent.ACTION_EDIT)) {
                LogUtils.verbose(TAG, "edit requested via intent");
                fragment.onEdit(this);
            } else if (action.equals(Intent.ACTION_DELETE)) {
                LogUtils.verbose(TAG, "delete requested via intent");
                fragment.onDelete(this);
            } else if (action.equals(Intent.ACTION_SEND)) {
                LogUtils.verbose(TAG, "reply requested via intent");
                fragment.onReply(this);
            } else if (action.equals(Intent.ACTION_VIEW)) {
                LogUtils.verbose(TAG, "view requested via intent");

                // restart with the new intent
                finish();
                AfwUtils.startActivityForProfile(this, ProfileManager.getCurrentProfile(this), intent);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 0 is treated as a deletion result.
        final boolean deletion = (requestCode == 0);

        // && binds tighter than ||, so the screen closes for three cases: request 0 with any
        // non-zero result, request 93 with result 1, or request 1 with result -1 (RESULT_OK).
        // Request 0 with result 0 (RESULT_CANCELED) keeps the screen open, while request 0 with -1
        // reports a delete and then goes back.
        if (deletion && resultCode != 0 ||
            requestCode == 93 && resultCode == 1 ||
            requestCode == 1 && resultCode == -1) {

            if (deletion) {
                ViewEventTelemetry.reportDeleteMessage(this);
            }

            // Simulate the back action to leave this screen.
            onBackPressed();
        }
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        super.onApplyThemeResource(theme, resid, first);

        // Applied after the given resource with force true, so this style's attributes override
        // the ones resid already set.
        theme.applyStyle(R.style.ViewEventActivity, true);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        final ViewEventFragment fragment = getEventFragment();

        // Only touchpad events go to the fragment, and its answer is returned without falling back
        // to super.
        if (ViewUtils.isTouchpadEvent(event) && fragment != null) {
            return fragment.handleGenericMotion(event);
        }

        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public String getTag() {
        // Same value as TAG.
        return "ViewEventActivity";
    }

    @Override
    public void onTimezoneChanged(UserTimezone newTimezone) {
        ViewEventFragment fragment = getEventFragment();
        if (null != fragment) {
            fragment.applyTimezone(newTimezone);
        }
    }

    @Override
    public void onStateChanged(NagState newNagState) {
        // When ads may show, the flag is set and setProgressVisible(false) hides the fragment's
        // timezone banner. Otherwise the flag is cleared and onAdRequested runs, which calls the
        // fragment's showLoading.
        if (AdUtils.canShowAds(newNagState)) {
            this.conciergeFlag = true;
            setProgressVisible(false);
        } else {
            this.conciergeFlag = false;
            onAdRequested();
        }
    }

    public void setProgressVisible(boolean visible) {
        ViewEventFragment fragment = getEventFragment();
        if (null != fragment) {
            fragment.setProgressVisible(visible);
        }
    }

    /**
     * The ad callbacks map onto fragment calls: requested goes to showLoading, dismissed to
     * showError, and expanded to hideLoading.
     */
    @Override
    public void onAdRequested() {
        ViewEventFragment fragment = getEventFragment();
        if (null != fragment) {
            fragment.showLoading();
        }
    }

    @Override
    public void onAdDismissed() {
        ViewEventFragment fragment = getEventFragment();
        if (null != fragment) {
            fragment.showError();
        }
    }

    @Override
    public void onAdExpanded() {
        ViewEventFragment fragment = getEventFragment();
        if (null != fragment) {
            fragment.hideLoading();
        }
    }

    @Override
    public boolean isAdEnabled() {
        // Reflects the last onStateChanged and is false until that first call.
        return conciergeFlag;
    }

    @Override
    public String getActionLabel() {
        return timezoneId;
    }

    @Override
    public int getIdentityHash() {
        // Based on object identity rather than any field, so it stays fixed for the life of this
        // instance.
        return System.identityHashCode(this);
    }

    @Override
    public boolean isActionDone() {
        return dirtyFlag;
    }

    @Override
    public void setActionDone(boolean isDone) {
        this.dirtyFlag = isDone;
    }

    public void setTimezoneId(String timezoneId) {
        this.timezoneId = timezoneId;
    }

    /**
     * Returns null when the container holds no fragment or one of another type, so callers
     * null-check instead of casting.
     */
    private ViewEventFragment getEventFragment() {
        final Fragment fragment = getFragmentManager().findFragmentById(R.id.view_event_activity_content);
        return fragment instanceof ViewEventFragment ?
            (ViewEventFragment) fragment : null;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Marks the overflow menu open in the fragment before the default handling; onPanelClosed
        // marks it closed.
        final ViewEventFragment fragment = getEventFragment();

        if (fragment != null) {
            fragment.onMenuOpened();
        }

        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        final ViewEventFragment fragment = getEventFragment();

        if (fragment != null) {
            fragment.onPanelClosed();
        }

        super.onPanelClosed(featureId, menu);
    }
}
