/*
 * Wraps a calendar-row cursor and hides rows whose calendar, in its own profile, is in the omitted
 * key set. Only forward iteration through moveToNext is supported; getCount and every other
 * positioning or position query method throw UnsupportedOperationException. With no omitted keys
 * the wrapper passes moveToNext straight through and never loads profile ids.
 */
package com.garrobex.calendar.meetingmode;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;

import com.garrobex.calendar.AfwUtils;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import java.util.Arrays;
import java.util.HashSet;

public class FilteredCalendarCursor extends CursorWrapper {

    private int calendarIdColumn;
    private HashSet<String> omittedKeys;
    private long[] profileIds = null;
    private Context mContext;

    public FilteredCalendarCursor(Context context, String[] omittedCalendarKeys, Cursor cursor) {
        super(cursor);

        mContext = context;
        // getColumnIndex returns -1 when the wrapped cursor has no calendar_id column.
        calendarIdColumn = cursor.getColumnIndex("calendar_id");
        omittedKeys = omittedCalendarKeys != null ? new HashSet<String>(Arrays.asList(omittedCalendarKeys)) : null;

        // Profile ids are needed only for building keys, so they are loaded only when there are
        // keys to match.
        if(omittedKeys != null && !omittedKeys.isEmpty()) {
            loadProfileIds(context);
        }
    }

    private void loadProfileIds(Context context) {
        ProfileValue[] profiles = ProfileManager.getAccessibleProfiles(context);
        if(profiles.length > 0) {
            profileIds = new long[profiles.length];
            for (int index = 0; index < profiles.length; index++) {
                profileIds[index] = profiles[index].serialNumber;
            }
        } else {
            // With keys to match and no accessible profile, the constructor fails instead of
            // leaving profileIds null.
            throw new IllegalStateException("no profiles");
        }
    }

    @Override
    public final boolean moveToNext() {
        Cursor target = getWrappedCursor();

        if (omittedKeys == null || omittedKeys.isEmpty()) {
            return target.moveToNext();
        } else {
            // A key is built for each accessible profile. Only when one matches is the row's real
            // profile read, lazily and at most once per row. The row is skipped only if the
            // matching profile is the row's own. Example: the omitted set holds (p1, 7) and the
            // profiles are p1 and p2. A row for calendar 7 in p2 matches on p1, but its profile is
            // p2 and (p2, 7) is absent, so the row is returned.
            while (target.moveToNext()) {
                int calendarId = target.getInt(calendarIdColumn);

                long profileId = -1L;

                boolean omitted = false;
                for (long candidateProfileId : profileIds) {
                    String key = AfwUtils.toRangeString(candidateProfileId, calendarId);
                    if (omittedKeys.contains(key)) {
                        if(profileId == -1L) {
                            profileId = AfwUtils.getProfileIdFromCursor(mContext, target);
                        }
                        if(candidateProfileId == profileId) {
                            omitted = true;
                            break;
                        }
                    }
                }

                if (!omitted) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public int getCount() {
        // The number of kept rows is known only by scanning, so no count is offered.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean moveToPosition(int position) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean move(int offset) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean moveToFirst() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean moveToLast() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean moveToPrevious() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean isFirst() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean isLast() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean isBeforeFirst() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean isAfterLast() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getPosition() {
        throw new UnsupportedOperationException();
    }
}
