package com.garrobex.calendar;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Looper;
import android.provider.CalendarContract.CalendarCache;
import android.provider.CalendarContract.Calendars;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.TextView;

import com.garrobex.common.util.Logger;
import com.garrobex.common.metrics.MetricsReporter;

import java.util.Formatter;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

public class CalendarUtils {

    private static final String TAG = "CalendarUtils";

    // A select clause expression which extracts either the isPrimary column from the calendars
    // table or an equivalent(ish) expression based on some other columns.
    public static final String PRIMARY_COLUMN_EXPR =
            String.format("COALESCE(%s, %s = %s)", Calendars.IS_PRIMARY, Calendars.OWNER_ACCOUNT,
                    Calendars.ACCOUNT_NAME);

    // Projection column for isPrimary; up to API 22 the expression above is aliased as
    // 'isPrimary', later the plain column is used.
    public static String primaryColumnSelect;

    // Static block.
    static {
        // When the expression is aliased, isPrimaryAccount reads the column without a null check
        // because COALESCE has already resolved it in SQL.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            primaryColumnSelect = String.format("%s AS %s",PRIMARY_COLUMN_EXPR,Calendars.IS_PRIMARY);
        } else {
            primaryColumnSelect = Calendars.IS_PRIMARY;
        }
    }


    /**
     * apply() writes asynchronously and reports no failure to the caller.
     */
    public static void putStringPref(SharedPreferences prefs, String key, String val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, val);
        editor.apply();
        return;
    }

    public static void putBooleanPref(SharedPreferences prefs, String key, boolean val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, val);
        editor.apply();
        return;
    }


    public static SharedPreferences getPrefs(Context context, String preferencesName){
        return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    /**
     * Shared by the notifier and CalConfigActivity, which cancels the notification by this id.
     */
    static int TZ_NOTIFICATION_ID = 100001;

    /**
     * Check for timezone offset changes and show a notification.
     *
     * @param context Context
     */
    public static Runnable createTimeZoneChangeNotifier(final Context context) {
        return new Runnable() {
            @Override
            public void run() {
                String device_TZ =
                        CalendarUtils2.getTimeZone(context, null);

                TimeZone tz = TimeZone.getTimeZone(device_TZ);
                long current_time = System.currentTimeMillis();
                int current_offset = tz.getOffset(current_time);

                SharedPreferences prefs = CalendarUtils.getPrefs(context, "com.garrobex.calendar_preferences");
                // With no stored offset, -1 is compared, so the first check with both settings on
                // normally notifies.
                int last_offset = prefs.getInt("preferences_last_device_tz_offset", -1);
                boolean tzAutoEnabled = prefs.getBoolean("preferences_device_tz_enabled", false);
                boolean show_tz_notif = prefs.getBoolean("preferences_show_tz_notif", false);

                if (tzAutoEnabled && show_tz_notif && last_offset != current_offset) {
                    Logger.info(TAG, "Timezone ID: %s;"
                                    + " Current Offset: %d;"
                                    + " Last Offset: %d",
                            device_TZ, current_offset, last_offset);
                    // The new offset is stored before the notification is built, so each change is
                    // reported only once, even if posting fails.
                    prefs.edit().putInt("preferences_last_device_tz_offset", current_offset)
                            .apply();

                    Resources res = context.getResources();
                    Notification.Builder builder = new Notification.Builder(context);
                    builder.setSmallIcon(R.drawable.ic_public_black_24dp);
                    builder.setContentTitle(res.getString(R.string.notif_tz_switch_title));
                    String msg =  res.getString(R.string.notif_tz_switch_msg);
                    builder.setContentText(msg);
                    builder.setColor(res.getColor(R.color.agenda_current_day_today_color));

                    Notification.BigTextStyle android_style = new Notification.BigTextStyle();
                    android_style.bigText(msg);
                    builder.setStyle(android_style);

                    Intent settings_intent = new Intent(context, CalConfigActivity.class);
                    TaskStackBuilder stack_builder = TaskStackBuilder.create(context);
                    stack_builder.addParentStack(CalConfigActivity.class);
                    stack_builder.addNextIntent(settings_intent);
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and
                    // refreshes its extras.
                    PendingIntent resultPendingIntent = stack_builder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.addAction(R.drawable.ic_settings_black_24dp,
                            res.getString(R.string.notif_tz_switch_bt_label),
                            resultPendingIntent);

                    NotificationManager notifManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notifManager.notify(TZ_NOTIFICATION_ID, builder.build());

                    // QUIP report
                    try {
                        MetricsReporter.sendReport(context,
                                274,
                                1000,
                                last_offset,
                                current_offset,
                                0);
                    } catch (RuntimeException e) {
                        Logger.logThrowable(TAG, e, "Failed to send quip report");
                    }

                }
            }
        };
    }

    /**
     * Format a name and email into "Display-name" <addrspec@email> if possible otherwise
     * return <addrspec@email> alone.
     */
    public static String formatAddress(String name, String email) {
        // An empty name is treated like null. For example, name X with email Y gives "X" <Y>, and
        // no name gives <Y>.
        if (name == null || name.isEmpty()) {
            Logger.warn(TAG, "null name found for %s", email);
            return "<"+email+">";
        }
        return "\"" + name + "\" <" + email + ">";
    }

    /**
     * Show the time zone banner when the calendar time zone differs from the device time zone,
     * and fill in the time zone label and the current time.
     *
     * @param rootView view holding the banner
     * @return a receiver that keeps the time text updated, or null if none was registered
     */
    public static BroadcastReceiver setupTimeZoneBanner(final View rootView) {
        if (null == rootView) {
            return null;
        }
        Context context = rootView.getContext();

        // Setup TZ text view
        //
        final View tzTextBanner = rootView.findViewById(R.id.calendar_tz_banner);
        if (null == tzTextBanner) {
            return null; // if this isn't available, this is over and out
        }

        boolean tzBannerEnable;
        final String homeTZ = CalendarUtils2.getTimeZone(context, null);
        String tz = Time.getCurrentTimezone();
        // Compares zone IDs, so two different IDs with the same current offset still show the
        // banner.
        tzBannerEnable = ! homeTZ.equals(tz);
        if (tzBannerEnable) {
            tzTextBanner.setEnabled(true);
            tzTextBanner.setVisibility(View.VISIBLE);
        } else {
            tzTextBanner.setEnabled(false); // don't consume touch events
            tzTextBanner.setVisibility(View.GONE);
            return null; // leave now if TZ banner should not be enabled
        }

        // Display the calendar time zone
        long millis = System.currentTimeMillis();
        com.android.timezonepicker.TimeZonePickerUtils fmt = new com.android.timezonepicker.TimeZonePickerUtils(context);
        String dateText = fmt.getGmtDisplayName(TimeZone.getTimeZone(homeTZ), millis,
                                  true).toString();
        Logger.info(TAG, "TZ: %s", dateText);
        TextView tzLabel;
        View view = rootView.findViewById(R.id.calendar_tz_text);
        if (view instanceof TextView) {
            tzLabel = (TextView) view;
            tzLabel.setText(dateText);
        }

        // Get the date/time field.
        View timeView = rootView.findViewById(R.id.calendar_time_text);
        if (timeView instanceof TextView) {
            final TextView time = (TextView) timeView;
            String timeString = formatTime(context, millis);
            time.setText(timeString);
            // The receiver is registered on the root view's context, and the caller must
            // unregister it there.
            return registerTimeTicker(context, time);
        }
        return null;
    }

    /**
     * Formats the time only, in the app's time zone rather than the device zone. A new Formatter
     * per call avoids sharing a buffer with other callers.
     */
    public static String formatTime(Context context, long millis) {
        int flags = DateUtils.FORMAT_SHOW_TIME;
        return DateUtils.formatDateRange(context,
                new Formatter(), millis, millis, flags, CalendarUtils2.getTimeZone(context, null)).toString();
    }

    /**
     * Target of the notification's action. Opens preferences in a new, cleared task and then
     * cancels the time zone notification, even if the start failed.
     */
    public static class CalConfigActivity extends Activity {
        @Override
        protected void onStart() {
            super.onStart();
            Intent settings_intent = new Intent(Intent.ACTION_VIEW);
            settings_intent.setClass(this, com.garrobex.calendar.ui.settings.MainSettingsActivity.class);
            settings_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            try {
                startActivity(settings_intent);
            } catch (ActivityNotFoundException ex) {
                Logger.logThrowable(TAG, ex, "could not find CalendarPreferencesActivity activity");
            }
            NotificationManager notifManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notifManager.cancel(TZ_NOTIFICATION_ID);
        }
    }


    /**
     * Tells whether the calendar at the cursor's position belongs to the primary account.
     * @param c        Cursor that created the selection.
     * @param position Numerical location of the in-question primary column.
     * @param nameCol  Numerical location of the account name column
     * @param ownerCol Numerical location of the owner account column
     * @return true if the calendar is the primary one of its account
     */
    public static boolean isPrimaryAccount(
            Cursor c, int position, int nameCol, int ownerCol) {
        boolean result = false;

        // Bad input returns false after logging instead of throwing.
        if (c == null) {
            Logger.error(TAG, "cursor is null");
        } else if (position < 0 || nameCol < 0 || ownerCol < 0) {
            Logger.error(TAG, "invalid column indexes provided");
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            result = c.getInt(position) != 0;
        } else if (!c.isNull(position)) {
            // If the value is present then honor it.
            result = c.getInt(position) != 0;
        } else {
            // If the value was NULL then compare the account name with the owner account.
            String accountName = c.getString(nameCol);
            String ownerAccount = c.getString(ownerCol);
            result = (accountName != null && accountName.equals(ownerAccount));
        }

        return result;
    }

    /**
     * Looks for isPrimary, plain or aliased, first, then for the unaliased expression text. Throws
     * if the cursor has neither.
     */
    public static int getPrimaryColumnIndex(Cursor cursor) {
        // See if the cursor has a basic column.
        int primaryColIndex = cursor.getColumnIndex(Calendars.IS_PRIMARY);

        if (primaryColIndex == -1) {
            // No basic or aliased column, pull the expr column.
            primaryColIndex = cursor.getColumnIndexOrThrow(CalendarUtils.PRIMARY_COLUMN_EXPR);
        }

        return primaryColIndex;
    }

    /**
     * ACTION_TIME_TICK arrives once a minute and can only be received by a receiver registered in
     * code. The caller owns unregistering it.
     */
    private static BroadcastReceiver registerTimeTicker(final Context context,
            final TextView time) {
        // Set up a receiver to get notified when the time changes
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                String timeString = formatTime(context, System.currentTimeMillis());
                time.setText(timeString);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        context.registerReceiver(r, filter);
        return r;
    }

    /**
     * All time zone state is static and shared by every instance. Only the preferences file name
     * is per instance.
     */
    public static class TimeZoneSettings {
        private static final String[] TZ_TYPE_PROJECTION = new String[] {"timezoneType"};
        private static final String[] TZ_INSTANCES_PROJECTION = new String[] {"timezoneInstances"};
        private static TimeZoneQueryHandler queryHandler;

        public static final String[] CACHE_PROJECTION = new String[] {"key", "value"};

        private static StringBuilder sDateStringBuilder = new StringBuilder(50);
        private static Formatter sFormatter = new Formatter(
                sDateStringBuilder, Locale.getDefault());

        // mNeedsLoad should only be accessed when holding a synchronized on
        // mPendingRunnables
        private static volatile boolean mNeedsLoad = true;
        private static volatile boolean mLoading = false;
        private static volatile boolean mUseDeviceTZ = true;
        private static volatile String mCustomTZ = Time.getCurrentTimezone();
        private static HashSet<Runnable> mPendingRunnables = new HashSet<>();
        /**
         * Token for update operations. 0 is left to the initial load query in getTimeZone.
         */
        private static int mToken = 1;

        private final String mPrefsName;

        public TimeZoneSettings(final String prefsName) {
            mPrefsName = prefsName;
        }

        public String formatDateRange(Context c, long startMillis, long endMillis, int flags) {
            // FORMAT_UTC forces UTC instead of the app's time zone.
            String tz = (flags & DateUtils.FORMAT_UTC) != 0 ? Time.TIMEZONE_UTC : getTimeZone(c, null);
            // The shared formatter appends to sDateStringBuilder, so the lock and the reset to
            // length 0 keep one call's text out of another's.
            synchronized (sDateStringBuilder) {
                sDateStringBuilder.setLength(0);
                return DateUtils.formatDateRange(c, sFormatter, startMillis, endMillis, flags, tz)
                        .toString();
            }
        }

        /**
         * Returns true only when the setting changed. "auto" means follow the device zone, and any
         * other non-empty ID becomes the custom zone. Preferences are written at once, while the
         * CalendarCache update runs asynchronously.
         */
        public boolean setTimeZone(Context context, String tz) {
            if (TextUtils.isEmpty(tz)) {
                Logger.info(TAG, "Empty time zone, nothing to be done.");
                return false;
            }

            Logger.info(TAG, "setTimeZone: timeZone = %s, mCustomTZ = %s, mUseDeviceTZ = %s",
                    tz, mCustomTZ, Boolean.toString(mUseDeviceTZ));

            boolean changed;
            synchronized (mPendingRunnables) {
                if ("auto".equals(tz)) {
                    changed = !mUseDeviceTZ;
                    mUseDeviceTZ = true;
                } else {
                    // Leaving auto mode always counts as a change, even when the ID equals the
                    // stored custom zone.
                    changed = mUseDeviceTZ || !TextUtils.equals(mCustomTZ, tz);
                    mUseDeviceTZ = false;
                    mCustomTZ = tz;
                }
            }

            if (!changed) {
                // Prevent writing to the settings database if no change is needed.
                return false;
            }

            // Write to preferences
            SharedPreferences prefs = getPrefs(context, mPrefsName);
            CalendarUtils.putBooleanPref(prefs, "preferences_device_tz_enabled", mUseDeviceTZ);
            CalendarUtils.putStringPref(prefs, "preferences_custom_tz", mCustomTZ);
            // Set up the the query handler
            ContentValues autoUpdateEntry = new ContentValues();
            // Drops the previous call's updates if they have not started yet. Both updates of one
            // call share one token, so a single cancel covers them.
            if (queryHandler != null) {
                queryHandler.cancelOperation(mToken);
            }

            queryHandler = new TimeZoneQueryHandler(context.getContentResolver());
            mToken++;

            // Keep the token non-zero when it wraps around.
            if (mToken == 0) {
                mToken = 1;
            }

            // We need to update two pieces in the CalendarCache table.  The field that says
            // what kind of timezone we're using and the field that contains the tz string.

            // Preference for the timezone type
            autoUpdateEntry.put("value", (mUseDeviceTZ ? "auto" : "home"));
            // TZ_TYPE_PROJECTION serves as the selection argument, so only the timezoneType row
            // changes, to "auto" or "home".
            queryHandler.startUpdate(mToken, null, CalendarCache.URI, autoUpdateEntry, "key=?",
                    TZ_TYPE_PROJECTION);

            // A preference for the custom timezone
            if (!mUseDeviceTZ) {
                // In auto mode the stored instance zone is left unchanged.
                ContentValues timezoneEntry = new ContentValues();
                timezoneEntry.put("value", mCustomTZ);
                queryHandler.startUpdate(mToken, null, CalendarCache.URI, timezoneEntry, "key=?",
                        TZ_INSTANCES_PROJECTION);
            }

            return true;
        }

        /**
         * The first call loads from preferences, then, on a thread with a Looper, starts a
         * CalendarCache read that may replace those values. The zone is returned at once. callback
         * is queued only while that read is running and is run after it completes; otherwise it is
         * never run.
         */
        public String getTimeZone(Context context, Runnable callback) {
            synchronized (mPendingRunnables) {
                if (mNeedsLoad) {
                    // Load time zone settings from shared prefs. Default to device timezone.
                    SharedPreferences prefs = getPrefs(context, mPrefsName);
                    mUseDeviceTZ = prefs.getBoolean("preferences_device_tz_enabled", true);
                    mCustomTZ = prefs.getString("preferences_custom_tz", Time.getCurrentTimezone());

                    // AsyncQueryHandler needs a Looper on the calling thread. Without one,
                    // mNeedsLoad stays true and the next call reloads the preferences again.
                    if (Looper.myLooper() != null) {
                        mLoading = true;
                        mNeedsLoad = false;
                        if (queryHandler == null) {
                            queryHandler = new TimeZoneQueryHandler(context.getContentResolver());
                        }
                        queryHandler.startQuery(0, context, CalendarCache.URI, CACHE_PROJECTION,
                                null, null, null);
                    }
                }
                if (mLoading && callback != null) {
                    mPendingRunnables.add(callback);
                }
            }

            Logger.info(TAG, "getTimeZone: mUseDeviceTZ = %s; mCustomTZ = %s; Current Timezone = %s",
                    Boolean.toString(mUseDeviceTZ), mCustomTZ, Time.getCurrentTimezone());
            return (mUseDeviceTZ ? Time.getCurrentTimezone() : mCustomTZ);
        }

        private class TimeZoneQueryHandler extends AsyncQueryHandler {
            public TimeZoneQueryHandler(ContentResolver cr) {
                super(cr);
            }

            @Override
            protected void onQueryComplete(int token, Object context, Cursor cursor) {
                synchronized (mPendingRunnables) {
                    if (cursor == null) {
                        // No result: set mNeedsLoad back to true, which will force
                        // getTimeZone to reload the timezone settings from the
                        // shared preferences.
                        mLoading = false;
                        mNeedsLoad = true;
                        // Queued callbacks stay queued and run only after a later load completes.
                        return;
                    }

                    boolean changed = false;
                    try {
                        int keyColumn = cursor.getColumnIndexOrThrow("key");
                        int valueColumn = cursor.getColumnIndexOrThrow("value");

                        while (cursor.moveToNext()) {
                            boolean parsedBoolean;
                            String key = cursor.getString(keyColumn);
                            String value = cursor.getString(valueColumn);

                            if (TextUtils.equals(key, "timezoneType")) {
                                parsedBoolean = TextUtils.equals(value, "auto");
                                if (parsedBoolean == mUseDeviceTZ) {
                                    // No changes
                                    continue;
                                }

                                // Set mUseDeviceTZ based on the value from the database.
                                mUseDeviceTZ = parsedBoolean;
                            } else if (TextUtils.equals(key, "timezoneInstancesPrevious")) {
                                if (TextUtils.isEmpty(value) || TextUtils.equals(mCustomTZ, value)) {
                                    // No changes
                                    continue;
                                }

                                // Set mCustomTZ based on the value from the database.
                                mCustomTZ = value;
                            } else {
                                // Other keys are ignored
                                continue;
                            }
                            changed = true;
                        }
                    } finally {
                        // Closed in finally, so a missing key or value column, which throws, still
                        // releases the cursor.
                        cursor.close();
                    }

                    // If the data has changed, then the values will need to be
                    // written to shared preferences.
                    if (changed) {
                        // The context arrives as the cookie that was passed to startQuery.
                        SharedPreferences prefs = getPrefs((Context) context, mPrefsName);
                        CalendarUtils.putBooleanPref(prefs,
                                "preferences_device_tz_enabled", mUseDeviceTZ);
                        CalendarUtils.putStringPref(prefs, "preferences_custom_tz", mCustomTZ);
                    }

                    mLoading = false;

                    // Run the pending runnables
                    for (Runnable work : mPendingRunnables) {
                        if (work != null) {
                            work.run();
                        }
                    }
                    mPendingRunnables.clear();
                }
            }
        }
    }

}

// vim:se sw=4 sts=4 et ai si:
