/*
 * Static helpers for screen geometry, layout direction, input source checks, walks up the view
 * tree, and filling event detail views with time, past-event and recurrence text. Portrait width
 * and height are read once from the default display into a static cache, reordered to portrait
 * when the device is in landscape, and that cache is reused by the aspect-ratio and tablet checks.
 * Display width and height, by contrast, are read fresh on each call and follow the current
 * orientation. The view-filling helpers find children by id under a given parent, and
 * setTextViewText and setViewVisibility do nothing for ids that aren't present.
 */
package com.garrobex.calendar.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.calendarcommon2.EventRecurrence;
import com.garrobex.calendar.R;
import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.RecurrenceFormatter;
import com.garrobex.common.ui.util.Preconditions;

public final class ViewUtils {

    public interface OnViewSelectedListener {
        void onViewSelected(View view, boolean selected);
    }

    /**
     * Filled on first use and kept for the process lifetime; it stays null if no window manager
     * can be obtained.
     */
    private static Pair<Integer, Integer> screenSize = null;
    /**
     * Reused buffer that Display.getSize writes into.
     */
    private static final Point displaySize = new Point();

    public static int getPortraitWidth(Context context) {
        Preconditions.checkNotNull(context);
        if (screenSize == null) {
            loadScreenDimensions(context);
        }
        return screenSize.first;
    }

    public static int getPortraitHeight(Context context) {
        Preconditions.checkNotNull(context);
        if (screenSize == null) {
            loadScreenDimensions(context);
        }
        return screenSize.second;
    }

    /**
     * True only near a 3:2 ratio, within 0.01: 720x1080 gives 1.5 and passes, 1080x1920 gives
     * about 1.78 and fails. A zero width returns false before the division.
     */
    public static boolean hasPhoneAspectRatio(Context context) {
        if (getPortraitWidth(context) == 0) {
            return false;
        }

        float epsilon = 0.01f;
        float idealAspectRatio = 1.5f;
        float actualRatio = (float) getPortraitHeight(context) / (float) getPortraitWidth(context);
        return Math.abs(actualRatio - idealAspectRatio) < epsilon;
    }

    public static boolean isPortrait(Context context) {
        Preconditions.checkNotNull(context);
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isLandscape(Context context) {
        Preconditions.checkNotNull(context);
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isRtl(Context context) {
        Preconditions.checkNotNull(context);
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isViewRtl(View view) {
        Preconditions.checkNotNull(view);
        return ViewCompat.getLayoutDirection(view) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Multi-window mode is only queried on API level N and above, and only for an Activity
     * context.
     */
    public static boolean isInMultiWindowMode(Context context) {
        Preconditions.checkNotNull(context);
        return context instanceof Activity
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && ((Activity) context).isInMultiWindowMode();
    }

    /**
     * The source is a bit mask, so every touchpad bit must be set, not just any one of them.
     */
    public static boolean isTouchpadEvent(MotionEvent ev) {
        Preconditions.checkNotNull(ev);
        return (ev.getSource() & InputDevice.SOURCE_TOUCHPAD) ==
                InputDevice.SOURCE_TOUCHPAD;

    }

    /**
     * A diagonal of 7 inches or more counts as a tablet.
     */
    public static boolean isTablet(Context context) {
        Preconditions.checkNotNull(context);
        double minDiagonalForTablet = 7.0d;
        return getDiagonalInches(context) >= minDiagonalForTablet;

    }

    /**
     * Fresh metrics on each call, so the result follows the current orientation, or is 0 when no
     * window manager is available.
     */
    public static int getDisplayWidth(Context context) {
        Preconditions.checkNotNull(context);
        return getDisplayMetrics(context).widthPixels;
    }

    public static int getDisplayHeight(Context context) {
        Preconditions.checkNotNull(context);
        return getDisplayMetrics(context).heightPixels;
    }

    /**
     * Walks every ancestor looking for one that shares this view's own id; it stops with false at
     * the first parent that isn't a View.
     */
    public static boolean hasParentWithId(View view) {
        Preconditions.checkNotNull(view);
        int id = view.getId();
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            View viewParent = (View) parent;
            if (viewParent.getId() == id) {
                return true;
            }

            // Check the parent's parent.
            parent = viewParent.getParent();
        }

        return false;
    }

    /**
     * Resolves the theme's action bar size attribute and converts it to pixels with the current
     * display metrics.
     */
    public static int getActionBarHeight(Context context) {
        Preconditions.checkNotNull(context);
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        return TypedValue.complexToDimensionPixelSize(tv.data,context.getResources().getDisplayMetrics());
    }

    /**
     * Reads the framework status bar dimension by name; 0 when that resource isn't found.
     */
    public static int getStatusBarHeight(Context context) {
        Preconditions.checkNotNull(context);
        int result = 0;
        Resources r = context.getResources();
        int resourceIdentifier = r.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceIdentifier > 0) {
            result = r.getDimensionPixelSize(resourceIdentifier);
        }
        return result;
    }

    /**
     * Deselects each ancestor up to the first non-View parent; the view itself keeps its state.
     */
    public static void clearParentSelection(View view) {
        Preconditions.checkNotNull(view);
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            View viewParent = (View) parent;
            viewParent.setSelected(false);
            // Check the parent's parent.
            parent = viewParent.getParent();
        }
    }

    /**
     * Keeps the current text RGB and replaces only alpha, 0 to 255; e.g. 128 makes the text about
     * half transparent.
     */
    public static void setTextAlpha(TextView textView, int alpha) {
        final int textColor = textView.getCurrentTextColor();
        textView.setTextColor(Color.argb(alpha, Color.red(textColor),
                Color.green(textColor), Color.blue(textColor)));
    }

    public static void setTextViewText(View parent, int id, CharSequence text) {
        TextView v = (TextView)parent.findViewById(id);
        if (v != null) {
            v.setText(text);
        }
    }

    public static void setViewVisibility(View parent, int id, int v) {
        View view = parent.findViewById(id);
        if (view != null) {
            view.setVisibility(v);
        }
    }

    public static void setEventTime(Context context, View view, long start, long end, String timeZone, boolean allDay) {
        final String timeString = formatTimeRange(context, start, end, timeZone, allDay);
        setTextViewText(view, R.id.starttime, timeString);
    }

    /**
     * Format a time range for display. Applies bold formatting to the start time text.
     * @return formatted string.
     */
    public static String formatTimeRange(Context context, long startMillis, long endMillis, String timeZone, boolean allDay) {
        // Builds the suffix first, then puts the start time in front, so the start time's length
        // marks where the bold span ends and the colour span begins.
        final Resources resources = context.getResources();
        final SpannableStringBuilder builder = new SpannableStringBuilder();

        final StringBuilder columnStartTime = new StringBuilder();
        final StringBuilder columnDuration = new StringBuilder();

        // Only when this reports true are the duration column text and the formatted duration in
        // parentheses appended; otherwise the result is the start time alone.
        if (CalendarUtils2.formatStartEndTime(startMillis, endMillis, startMillis, timeZone, allDay, context, columnStartTime, columnDuration)) {
            builder.append(" - ");
            builder.append(columnDuration);

            // " (8h)"
            builder.append(" ");
            // Duration is taken from the raw millisecond difference between end and start.
            final CharSequence durationString = CalendarUtils2.formatDuration(resources, endMillis - startMillis);
            builder.append(String.format("(%s)", durationString));
        }

        builder.insert(0, columnStartTime);

        final int DURATION_TEXT_COLOR = resources.getColor(R.color.event_view_light_text_color);

        // Bold font for start time.
        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, columnStartTime.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(DURATION_TEXT_COLOR), columnStartTime.length(), builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return builder.toString();
    }

    /**
     * Uses the current wall clock, so an event that ends exactly now is not treated as past.
     */
    public static void setPastEventVisibility(View parent, long endTime) {
        long now = System.currentTimeMillis();
        if (endTime < now) {
            setViewVisibility(parent, R.id.past_event_text, View.VISIBLE);
        } else {
            setViewVisibility(parent, R.id.past_event_text, View.GONE);
        }
    }

    /**
     * Returns the formatted recurrence text, or null when there is no rule or it fails to parse.
     */
    public static String setRecurrenceText(Context context, View parent, long startTime, String rrule, long rdate, String timeZone, boolean isEdit) {
        String repeatString = null;
        String ret = null;
        boolean hasRecurrence = !TextUtils.isEmpty(rrule);
        if (hasRecurrence) {
            try {
                EventRecurrence recurrence = new EventRecurrence();
                recurrence.parse(rrule);
                Time date = new Time(timeZone);
                date.set(startTime);
                // Only the zone label is changed here; the date fields already set from startTime
                // in timeZone stay as they are.
                if (isEdit) {
                    date.timezone = Time.TIMEZONE_UTC;
                }
                recurrence.setStartDate(date);
                repeatString = RecurrenceFormatter.getRecurrenceText(context, context.getResources(), recurrence, true);
                ret = repeatString;
            } catch (EventRecurrence.InvalidFormatException exception) {
                LogUtils.errorWithThrowable("ViewUtils", exception, "Failed to parse rrule %s", rrule);
                Toast.makeText(context, R.string.toast_message_rrule_parse_failure, Toast.LENGTH_LONG).show();
                return ret;
            }
        }

        // Three outcomes: recurrence text is shown; with no rule but an rdate above 0, an
        // exception message and a different icon are shown; otherwise the whole recurrence
        // container is hidden.
        if (repeatString != null) {
            setTextViewText(parent, R.id.recurrence, repeatString);
        } else {
            if (rdate > 0) {
                setTextViewText(parent, R.id.recurrence, context.getString(R.string.recurrence_exception));
                ImageView icon = (ImageView)parent.findViewById(R.id.recurrence_icon);
                icon.setImageResource(R.drawable.ic_sync_disabled_grey600_24dp);
            } else {
                setViewVisibility(parent, R.id.recurrence_container, View.GONE);
            }
        }
        return ret;
    }

    /**
     * Divides each portrait pixel dimension by its axis dpi and combines them with Pythagoras:
     * 1080 and 1920 pixels at 420 dpi give about 2.57 and 4.57 inches, a diagonal of about 5.2,
     * below the tablet limit.
     */
    private static double getDiagonalInches(Context context) {
        if (screenSize == null) {
            loadScreenDimensions(context);
        }

        // Compute the physical size of the screen.
        double horizontalInches =
                screenSize.first / (double)getDisplayMetrics(context).xdpi;
        double verticalInches =
                screenSize.second / (double)getDisplayMetrics(context).ydpi;
        return Math.sqrt(Math.pow(horizontalInches, 2) + Math.pow(verticalInches, 2));

    }

    /**
     * A new DisplayMetrics each time; its fields stay 0 when no window manager is available.
     */
    private static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            LogUtils.error("ViewUtils", "getDisplayMetrics windowManager is null");
        } else {
            windowManager.getDefaultDisplay().getMetrics(metrics);
        }

        return metrics;
    }

    /**
     * In landscape a 1920x1080 display is stored as (1080, 1920), so first and second always mean
     * portrait width and height.
     */
    private static void loadScreenDimensions(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            LogUtils.error("ViewUtils", "loadScreenDimensions windowManager is null");
        } else {
            windowManager.getDefaultDisplay().getSize(displaySize);
            if (isLandscape(context)) {
                // Swap the width and height for landscape mode.
                screenSize = Pair.create(displaySize.y, displaySize.x);
            } else {
                screenSize = Pair.create(displaySize.x, displaySize.y);
            }
        }
    }
}
