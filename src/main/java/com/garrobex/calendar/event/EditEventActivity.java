/*
 * Hosts the event editor fragment and handles what surrounds it: theme selection,
 * swipe-to-dismiss, ad and profile state for the editor view, and results from the time picker and
 * the attachment picker. onCreate builds the event info from the launching intent. It then either
 * saves a serialized event handed over from another profile and leaves onResume to switch back, or
 * sets up the action bar and adds the editor and telemetry fragments. When the origin profile id
 * is known, it lets the activity bring the calendar home screen back up in that profile as it
 * leaves.
 */
package com.garrobex.calendar.event;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.Toast;

import com.garrobex.calendar.AfwUtils;
import com.garrobex.calendar.CalendarController;
import com.garrobex.calendar.CalendarEvent;
import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.DataActivity;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.PermissionUtils;
import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;
import com.garrobex.calendar.util.AdUtils;
import com.garrobex.calendar.permissions.PermissionRequest;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.telemetry.TelemetryUtils;
import com.garrobex.calendar.telemetry.TelemetryViewFragment;
import com.garrobex.calendar.ui.SwipeDismissHelper;
import com.garrobex.common.log.Logger;
import com.garrobex.concierge.NagState;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.theme.ThemeFlavour;
import com.garrobex.theme.ThemeManager;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Edit/Save a meeting.
 */
public class EditEventActivity extends DataActivity
        implements AdUtils.AdActions, UserTimezone.OnTimezoneChangedListener {
    private EditEventFragment editFragment;
    private SwipeDismissHelper peekLayout;
    /**
     * Set only by exitActivity; onDestroy uses it to tell an editor-driven exit apart from other
     * ways of finishing.
     */
    private boolean finishRequested;
    /**
     * Set from the NagState in onStateChanged and returned by isAdEnabled.
     */
    private boolean hasProfileError;
    /**
     * Profile that launched the editor; -1 means unknown and turns off the return to that profile.
     */
    private long originProfileId = -1L;
    /**
     * True only after a serialized event was saved from the intent, in which case onCreate skips
     * the editor setup.
     */
    private boolean createdFromOtherProfile = false;
    /**
     * Profile id restored from saved state, used when the editor view reports -1 for an
     * attachment's profile.
     */
    private long savedProfileId;
    private final long defaultDuration = 3600L;
    /** PermissionRequest holds its callback weakly, so the activity keeps it until the answer comes. */
    private PermissionRequest.PermissionCallback storagePermissionCallback;

    /**
     * Registers light, dark and summer flavours, each mapped to this activity's style, before any
     * theme is applied. setTheme later looks up the style for whichever flavour is current, so it
     * depends on these registrations.
     */
    public EditEventActivity() {
        hasProfileError = false;

        final ThemeManager themeManager = ThemeManager.getInstance(this);

        themeManager.addFlavour(
                this,
                new ThemeFlavour.ThemeFlavourBuilder(
                        themeManager.getLightFlavour(),
                        R.style.EditEventActivity_Light)
                        .build());

        themeManager.addFlavour(
                this,
                new ThemeFlavour.ThemeFlavourBuilder(
                        themeManager.getDarkFlavour(),
                        R.style.EditEventActivity_Dark)
                        .build());

        themeManager.addFlavour(
                this,
                new ThemeFlavour.ThemeFlavourBuilder(
                        Preferences.getSummerFlavour(this),
                        R.style.EditEventActivity_Summer)
                        .build());
        themeManager.requestRecreate(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.warn(getTag(), "CalendarTime-EditEventActivity::onCreate");

        // Without the required permissions the activity finishes at once and none of the setup
        // below runs.
        if (!PermissionUtils.checkPermissionsForActivity(this)) {
            finish();
        } else {
            setContentView(R.layout.simple_frame_layout);

            // The swipe helper reports two moments. At the start of a peek the editor is refreshed
            // and a left peek is logged. A completed dismiss is routed through onBackPressed, so
            // it takes the same cancel path as the back key.
            peekLayout = new SwipeDismissHelper(this,
                    new SwipeDismissHelper.SwipeCallback() {
                        @Override
                        public void onSwipeStarted() {
                            if (editFragment != null) {
                                editFragment.refreshEditor();
                            }

                            // Create fields map and add the peek direction to it
                            Map<String, Object> telemetryFields = new HashMap<>();
                            telemetryFields.put("direction", "left");

                            TelemetryUtils.reportEventWithFields(TelemetryUtils.TelemetryCategory.CONTENT,
                                    TelemetryUtils.TelemetryAction.PEEKED,
                                    telemetryFields,
                                    TelemetryUtils.TelemetryView.EDIT);
                        }

                        @Override
                        public void onDismissed() {
                            HashMap<String, Object> telemetryFields = new HashMap<>();
                            TelemetryUtils.reportEventWithFields(TelemetryUtils.TelemetryCategory.CONTENT,
                                    TelemetryUtils.TelemetryAction.CLOSED,
                                    telemetryFields, TelemetryUtils.TelemetryView.EDIT);
                            onBackPressed();
                        }
                    });

            final Intent intent = getIntent();
            // Built from the intent first, because it supplies both the action bar title and a
            // newly created fragment.
            CalendarController.EventInfo event = readEventModel(savedInstanceState);
            // A serialized event means the editor was opened only to hand a new event over from
            // another profile. The event is saved, the origin profile recorded, and onCreate
            // returns before adding any fragment, leaving onResume to switch back. If
            // deserializing throws, the exception is logged and the normal editor setup continues.
            if (intent.hasExtra("CALENDAR_MODEL")) {
                try {
                    // The CalendarEventModel intent was serialized as a bundle and passed into calling activity as
                    // an extras bundle.
                    final Bundle bundle = intent.getExtras().getBundle("CALENDAR_MODEL");
                    CalendarEvent calendarEvent = (CalendarEvent)bundle.getSerializable("CALENDAR_MODEL");
                    if (calendarEvent == null) {
                        Logger.warn(getTag(), "missing CalendarEventModel");
                        finish();
                        return;
                    }

                    final EventDefaults eventDefaults = new EventDefaults(this);
                    eventDefaults.save(calendarEvent, null, 2);
                    originProfileId = calendarEvent.originProfileId;
                    createdFromOtherProfile = true;
                    return;
                } catch (Exception ex) {
                    Logger.errorException(getTag(), ex, "exception trying to deserialize event model");
                }
            } else {
                // Without a serialized event, the origin profile comes from the intent and
                // defaults to -1.
                originProfileId = getIntent().getLongExtra("ORIGIN_PROFILE_ID", -1L);
            }

            final ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                if (CalendarUtils2.getConfigBool(this, R.bool.multiple_pane_config)) {
                    Logger.debug(getTag(), "isMultipane");
                    // setDisplayOptions changes only the bits in the mask. Multipane shows the
                    // title alone, reading create when the event id is -1 and edit otherwise.
                    // Single pane shows only the custom view.
                    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE,
                            ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
                                    | ActionBar.DISPLAY_SHOW_TITLE);
                    actionBar.setTitle(event.id == -1 ? R.string.event_create : R.string.event_edit);
                } else {
                    Logger.debug(getTag(), "not multipane");
                    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                            ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
                                    | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
                }
            }

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // After recreation the FragmentManager restores the tagged fragment, so it is reused
            // rather than duplicated.
            editFragment = (EditEventFragment) fragmentManager.findFragmentByTag("edit_event_fragment");

            if (editFragment == null) {
                Logger.info(getTag(), "No existing fragment, create a new instance");
                editFragment = EditEventFragment.newInstance(event, intent);
            }
            // The replace runs only on a fresh start, since a restored fragment is already in the
            // container.
            if (savedInstanceState == null) {
                ft.replace(R.id.main_frame, editFragment, "edit_event_fragment");
            }

            // telemetry
            TelemetryViewFragment timingFragment =
                    (TelemetryViewFragment) fragmentManager.findFragmentByTag("TimingFragment");

            // The telemetry fragment is added without a container and only once; after recreation
            // it is found again by its tag.
            if (timingFragment == null) {
                ft.add(TelemetryViewFragment.newInstance(TelemetryUtils.TelemetryView.EDIT), "TimingFragment");
            }
            // A single commit covers both the editor and the telemetry changes.
            ft.commit();

            // Restores the attachment profile id written in onSaveInstanceState.
            if (savedInstanceState != null) {
                savedProfileId = savedInstanceState.getLong("key_profile_id", -1L);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // If the activity is destroyed while showing the edit fragment attachment icon, try and restore
        // the correct profile id for whichever profile the attachment is from
        outState.putLong("key_profile_id", editFragment.editorView.getProfileId());
    }

    @Override
    public void onStateChanged(NagState state) {
        // The flag set here is what isAdEnabled returns, so that method reflects the last NagState
        // received.
        if (AdUtils.canShowAds(state)) {
            hasProfileError = true;
            setEditingEnabled(false);
        } else {
            hasProfileError = false;
            onAdRequested();
        }
    }

    /**
     * Enables/disables the Editor View.
     *
     * @param enabled True if the entire Editor View is to be enabled.
     */
    public void setEditingEnabled(boolean enabled) {
        // The fragment and its view may not exist yet, or at all when onCreate returned early, so
        // each forwarder checks both before calling.
        if (editFragment != null && editFragment.editorView != null) {
            editFragment.editorView.setEditingEnabled(enabled);
        }
    }

    @Override
    public void onAdRequested() {
        if (editFragment != null && editFragment.editorView != null) {
            editFragment.editorView.onAdRequested();
        }
    }

    @Override
    public void onAdDismissed() {
        if (editFragment != null && editFragment.editorView != null) {
            editFragment.editorView.onAdDismissed();
        }
    }

    @Override
    public void onAdExpanded() {
        if (editFragment != null && editFragment.editorView != null) {
            editFragment.editorView.onAdExpanded();
        }
    }

    @Override
    public boolean isAdEnabled() {
        return hasProfileError;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Completes the hand-over begun in onCreate: when a serialized event was saved and its
        // origin profile is known, the calendar home screen starts in that profile and this
        // activity finishes.
        if (createdFromOtherProfile) {
            if (originProfileId != -1L) {
                Logger.info(getTag(), "created from other profile");
                final Intent calendarIntent = CalendarUtils2.getHomeIntent(this);
                AfwUtils.startActivity(this, originProfileId, calendarIntent);
                finish();
            }
        }
    }

    // Builds the event info from the Intent; the event id falls back to the
    // savedInstanceState when the Intent has no data.
    private CalendarController.EventInfo readEventModel(Bundle savedInstanceState) {
        CalendarController.EventInfo event = new CalendarController.EventInfo();
        Intent intent = getIntent();
        Uri data = intent.getData();
        // The id comes from the data URI's last path segment, so a URI ending in /42 yields 42. An
        // unparsable segment is logged and leaves -1. In that case the saved id is not consulted,
        // because the data branch was taken.
        long eventId = -1;
        if (data != null) {
            long parsedId = -1;
            try {
                parsedId = Long.parseLong(data.getLastPathSegment());
            } catch (NumberFormatException e) {
                Logger.warnException(getTag(), e, "Could not parse event ID:" + data);
            }
            eventId = parsedId;
        } else if (savedInstanceState != null && savedInstanceState.containsKey("key_event_id")) {
            eventId = savedInstanceState.getLong("key_event_id");
        }
        event.id = eventId;

        boolean allDay = intent.getBooleanExtra("allDay", false);
        long begin = intent.getLongExtra("beginTime", -1);
        // -1 marks a missing extra. All-day times are interpreted in UTC and other times in the
        // user's time zone, so the same millisecond value maps to a UTC date for all-day events.
        if (begin != -1) {
            event.startTime = new GregorianCalendar();
            if (allDay) {
                event.startTime.setTimeZone(TimeZone.getTimeZone("UTC"));
            } else {
                event.startTime.setTimeZone(UserTimezone.getCurrentOrCreate(this).getTimeZone());
            }
            event.startTime.setTimeInMillis(begin);
        }
        long end = intent.getLongExtra("endTime", -1);
        if (end != -1) {
            event.endTime = new GregorianCalendar();
            if (allDay) {
                event.endTime.setTimeZone(TimeZone.getTimeZone("UTC"));
            } else {
                event.endTime.setTimeZone(UserTimezone.getCurrentOrCreate(this).getTimeZone());
            }
            event.endTime.setTimeInMillis(end);
        }
        event.title = intent.getStringExtra("title");
        // A missing calendar id stays -1.
        event.extraId = intent.getLongExtra("calendar_id", -1);

        // An explicit profile extra takes priority; without it, the current profile is used.
        event.profileId = intent.getLongExtra("com.garrobex.extras.profile.id", -1);
        if (event.profileId == -1) {
            event.profileId = AfwUtils.getCurrentProfileId(this);
        }

        if (allDay) {
            event.attendeeStatus = 16L;
        } else {
            event.attendeeStatus = 0L;
        }
        return event;
    }

    /**
     * Override to pass the touch events to the swipe helper so it can detect the
     * swipe event
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The helper sees every touch before normal dispatch, but its result is ignored, so the
        // views below still receive each event.
        peekLayout.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Handle the menu item
        switch (item.getItemId()) {
            // The up button goes to the calendar home screen instead of stepping back through the
            // editor.
            case android.R.id.home:
                CalendarUtils2.goHome(this);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // Back does not finish directly; it asks the fragment to cancel the edit. A swipe dismiss
        // arrives here as well.
        TelemetryUtils.reportButtonClick("backPressed", TelemetryUtils.TelemetryView.EDIT);
        editFragment.cancelEdit();
    }

    public void exitActivity() {
        // Marks the exit as requested before the default back handling finishes the activity,
        // which stops onDestroy from relaunching the calendar.
        finishRequested = true;
        super.onBackPressed();
    }

    public void resetPeek() {
        // Slides the peeked content back into place.
        peekLayout.animateBack();
    }

    @Override
    protected void onDestroy() {
        // Only go to calendar if editor has not called finish,
        // and not if we created this from other profile
        if (!finishRequested && isFinishing() && originProfileId != -1L && !createdFromOtherProfile) {
            // send the Intent to bring Calendar back to the front
            final Intent calendarIntent = CalendarUtils2.getHomeIntent(this);
            // isFinishing is false when the activity is destroyed for a configuration change, so a
            // rotation does not relaunch the calendar.
            AfwUtils.startActivity(this, originProfileId, calendarIntent);
        }
        super.onDestroy();
    }

    @Override
    public String getTag() {
        return "EditEventActivity";
    }

    @Override
    public void onTimezoneChanged(UserTimezone timezone) {

    }

    /**
     * Override setTheme in order to pick the correct Dark vs Light theme.
     */
    @Override
    public void setTheme(int resid) {
        ThemeManager themeManager = ThemeManager.getInstance(this);
        // The resid passed in is ignored; the style registered in the constructor for the current
        // flavour is applied instead.
        resid = themeManager.getFlavourResId(this, themeManager.getCurrentFlavour());
        super.setTheme(resid);
    }

    // Handle results returning new start and end times and picked attachments
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        try {
            // Request 1000 with result 300 carries new start and end times for the editor.
            if (requestCode == 1000 && resultCode == 300) {
                // defaultDuration is used when either extra is missing.
                long newStartTime = data.getLongExtra("new_start_time", defaultDuration);
                long newEndTime = data.getLongExtra("new_end_time", defaultDuration);

                editFragment.editorView.updateStartEndTime(newStartTime, newEndTime);
            }

            if (requestCode == 1001) {
                // When storage read permission is missing, the attachment result is dropped and an
                // error toast is shown.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.attachment_add_error, Toast.LENGTH_LONG).show();
                } else {
                    // The editor is told the picker returned even when nothing was picked.
                    editFragment.editorView.onAttachmentPickerReturned();

                    if (resultCode == Activity.RESULT_OK && data != null) {
                        long currentProfile = ProfileManager.getCurrentProfile(this).serialNumber;
                        long profileId = editFragment.editorView.getProfileId();
                        // When the editor view reports -1, the id restored in onCreate is used
                        // instead.
                        if (profileId == -1) {
                            profileId = savedProfileId;
                        }
                        final Uri uri = data.getData();
                        // The URI is queried within the attachment's profile. No cursor or no
                        // first row means the attachment cannot be read, and an error toast is
                        // shown.
                        final Cursor cursor = ProfileManager.query(this,
                                ProfileValue.fromSerialNumber(profileId), uri,
                                null, null, null, null);
                        try {
                            if (cursor != null && cursor.moveToFirst()) {
                                // Read permission is granted to this package only when the
                                // attachment belongs to the current profile.
                                if (profileId == currentProfile) {
                                    grantUriPermission(
                                            getPackageName(),
                                            uri,
                                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                }
                                // Takes the file name from the provider's display name column in
                                // the first row.
                                String filename = cursor
                                        .getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));

                                // Make the text fields non-focusable before adding the attachment.
                                editFragment.editorView.titleView.setFocusable(false);
                                editFragment.editorView.locationView.setFocusable(false);
                                editFragment.editorView.descriptionView.setFocusable(false);

                                editFragment.editorView.prepareForAttachment();
                                editFragment.editorView.addAttachment(filename, uri);
                            } else {
                                Toast.makeText(this, R.string.attachment_add_error,
                                        Toast.LENGTH_LONG).show();
                            }
                        } finally {
                            // The cursor is closed on every path, including when adding the
                            // attachment throws.
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }
            }
        } catch (SecurityException e) {
            // A SecurityException from any step triggers a request for storage read permission.
            // The arguments are copied into finals so the callback can replay this whole method
            // with them once permission is granted; a denial is only logged.
            final int requestCodeForCallback = requestCode;
            final int resultCodeForCallback = resultCode;
            final Intent dataForCallback = data;
            PermissionRequest.launch(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    new int[]{R.string.read_external_storage_permission_rationale},
                    storagePermissionCallback = new PermissionRequest.PermissionCallback() {
                        @Override
                        public void deliver(Map<String, Boolean> results) {
                            if (results
                                    .get(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                onActivityResult(requestCodeForCallback,
                                        resultCodeForCallback, dataForCallback);
                            } else {
                                LogUtils
                                        .warn(getTag(),
                                                "user denied READ_EXTERNAL_STORAGE permission");
                            }
                        }
                    });
        }
    }
}
