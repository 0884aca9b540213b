/*
 * Holds the time zone the calendar displays, either the device zone or a zone chosen in
 * preferences, and builds Calendar objects in it. The static current instance is set and cleared
 * by UserTimezoneService. While it is null, getCurrentOrCreate builds a fresh instance from shared
 * preferences without storing it. Listeners are accepted only if they are also a Context, because
 * each one is bound to the service through a UserTimezoneConnection. The calendar helpers all go
 * through newCalendar, so every Calendar they return uses the current zone and counts a week
 * holding one January day as week one.
 */
package com.garrobex.calendar.settings.usertimezone;

import android.content.Context;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.Preferences;
import com.garrobex.common.ui.util.Preconditions;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class UserTimezone {
    /**
     * Shared with UserTimezoneService, which assigns it on bind and on preference or locale
     * changes, and sets it to null on destroy.
     */
    static UserTimezone current;

    private final String id;
    private final TimeZone timeZone;
    /**
     * True when the zone comes from the device setting rather than the custom preference; the
     * banner is hidden for such instances.
     */
    private final boolean defaultFlag;

    /**
     * Callbacks receive the new instance after each change. getTag must be unique per client,
     * because connections are keyed by it and a duplicate tag is rejected.
     */
    public interface OnTimezoneChangedListener {
        void onTimezoneChanged(UserTimezone userTimezone);
        String getTag();
    }

    /**
     * Returns the instance the service maintains while it is bound; otherwise preferences are read
     * on each call, so repeated calls give separate objects.
     */
    public static UserTimezone getCurrentOrCreate(Context context) {
        return (current != null)
                ? current
                : UserTimezoneService.createFromPreferences(Preferences.getSharedPreferences(context));
    }

    /**
     * A listener that is not a Context is only logged and never receives callbacks, since binding
     * the service needs a Context.
     */
    public static void addListener(OnTimezoneChangedListener listener) {
        if(listener instanceof Context) {
            UserTimezoneConnection.addConnection((Context)listener, listener);
        } else {
            LogUtils.error("UserTimezone", "addOnUserTimezoneChangedListener called with a non-context listener");
        }
    }

    public static void removeListener(OnTimezoneChangedListener listener) {
        if(listener instanceof Context) {
            UserTimezoneConnection.removeConnection(listener);
        } else {
            LogUtils.error("UserTimezone", "addOnUserTimezoneChangedListener called with a non-context listener");
        }
    }

    /**
     * The id is read from the zone once here, so a null zone fails at construction.
     */
    public UserTimezone(TimeZone timeZone, boolean defaultFlag) {

        this.timeZone = timeZone;
        this.defaultFlag = defaultFlag;
        this.id = timeZone.getID();
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public String getId() {
        return id;
    }

    public boolean isDefault() {
        return defaultFlag;
    }

    public static Calendar newCalendar(Context context) {
        return newCalendar(context, false);
    }

    /**
     * Setting minimal days in first week to 1 makes the week containing January 1 week one,
     * whatever the locale default is.
     */
    public static Calendar newCalendar(Context context, boolean gregorian) {
        Calendar c;
        if (gregorian)
            c = new GregorianCalendar(getCurrentOrCreate(context).getTimeZone());
        else
            c = Calendar.getInstance(getCurrentOrCreate(context).getTimeZone());
        c.setMinimalDaysInFirstWeek(1);
        return c;
    }

    public static Calendar getStartOfField(Context context, int field) {
        return getStartOfField(context, field, false);
    }

    /**
     * Starts from now in the current zone and resets every field below the requested one. For
     * example, MONTH applied to the 17th at 14:35:20.500 gives the 1st at 00:00:00.000. A field
     * with no case, such as WEEK_OF_YEAR, returns the current time unchanged.
     */
    public static Calendar getStartOfField(Context context, int field, boolean gregorian) {
        Calendar c = newCalendar(context, gregorian);

        // Falls through on purpose: every smaller field is reset as well
        switch (field) {
            case Calendar.YEAR:
                c.set(Calendar.MONTH, Calendar.JANUARY);
            case Calendar.MONTH:
                c.set(Calendar.DAY_OF_MONTH, 1);
            case Calendar.DAY_OF_YEAR:
            case Calendar.DAY_OF_MONTH:
                c.set(Calendar.HOUR_OF_DAY, 0);
            case Calendar.HOUR_OF_DAY:
                c.set(Calendar.MINUTE, 0);
            case Calendar.MINUTE:
                c.set(Calendar.SECOND, 0);
            case Calendar.SECOND:
                c.set(Calendar.MILLISECOND, 0);
        }

        return c;
    }

    public static Calendar calendarForDateKey(Context context, DateKey dateKey) {
        return calendarForDateKey(context, dateKey, false);
    }

    /**
     * Resets to January 1 at midnight first, so any field not written by DateKey.setCalendarDate
     * is not left at the current time.
     */
    public static Calendar calendarForDateKey(Context context, DateKey dateKey, boolean gregorian) {
        Preconditions.checkNotNull(dateKey);
        Calendar c = getStartOfField(context, Calendar.YEAR, gregorian);
        DateKey.setCalendarDate(c, dateKey);
        return c;
    }

    /**
     * Mutates c in place, pushing every field below the given one to its actual maximum for the
     * calendar's current values. For example, MONTH applied to a February in a leap year gives the
     * 29th at 23:59:59.999. Month is set before day, so the day maximum is computed for the final
     * month.
     */
    public static void setToEndOf(Calendar c, int field) {
        Preconditions.checkNotNull(c);
        // Falls through on purpose: every smaller field is set to its maximum as well
        switch (field) {
            case Calendar.YEAR:
                c.set(Calendar.MONTH, c.getActualMaximum(Calendar.MONTH));
            case Calendar.MONTH:
                c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
            case Calendar.DAY_OF_MONTH:
                c.set(Calendar.HOUR_OF_DAY, c.getActualMaximum(Calendar.HOUR_OF_DAY));
            case Calendar.HOUR_OF_DAY:
                c.set(Calendar.MINUTE, c.getActualMaximum(Calendar.MINUTE));
            case Calendar.MINUTE:
                c.set(Calendar.SECOND, c.getActualMaximum(Calendar.SECOND));
            case Calendar.SECOND:
                c.set(Calendar.MILLISECOND, c.getActualMaximum(Calendar.MILLISECOND));
        }
    }
}
