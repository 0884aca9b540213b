package com.garrobex.calendar.dataloader.cache.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;

import com.garrobex.calendar.entity.calendar.BaseCalendarKey;
import com.garrobex.calendar.entity.calendar.ImmutableCalendar;
import com.garrobex.calendar.entity.calendar.ImmutableCalendarKey;
import com.garrobex.common.ui.util.Preconditions;

/**
 * Cache of calendars keyed by profile and account name or calendar id
 */
public class CalendarCache extends AbstractCalendarCache {

    @Override
    protected void writeCalendar(Context context, ContentValues cv, CalendarList parcelCalendarList ) {
        // This cast holds because createEntry here always returns a ParcelCalendarList.
        writeCalendar(context, cv, ((ParcelCalendarList)parcelCalendarList) );
    }

    @Override
    protected CalendarList createEntry() {
        return createCalendarEntry();
    }

    /**
     * Write a calendar as parcelable bytes
     *
     * @param cv values of a calendar row
     * @param parcelCalendarList existing calendar list to append to
     */
    protected void writeCalendar(Context context, ContentValues cv, ParcelCalendarList parcelCalendarList) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(cv);

        // Write the calendar to a parcel and append its bytes to the list
        Parcel parcel = Parcel.obtain();
        // Each calendar becomes one marshalled parcel appended to the list. The parcel is recycled
        // only after appendParcel has taken its bytes.
        ImmutableCalendar.writeCalendar(parcel, context, cv);
        parcelCalendarList.appendParcel(parcel);
        parcel.recycle();
    }

    @Override
    protected BaseCalendarKey createKey(long profileId, String accountName) {
        // Id 0 marks an account key, matching the id check in isCalendarHit.
        return new ImmutableCalendarKey(profileId, 0L, accountName);
    }

    @Override
    protected BaseCalendarKey createIdKey(long profileId, long calendarId) {
        // The "*" account name marks an id key, which isCalendarHit treats as no account.
        return new ImmutableCalendarKey(profileId, calendarId, "*");
    }

    protected ParcelCalendarList createCalendarEntry () {
        return new ParcelCalendarList();
    }
}
