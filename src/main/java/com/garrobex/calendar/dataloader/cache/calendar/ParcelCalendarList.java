/*
 * Holds calendars as the joined bytes of marshalled parcels. appendParcel adds bytes, and each
 * read unmarshals the whole buffer into ImmutableCalendar objects keyed by id. The primary
 * calendar is derived from those objects and cached against the buffer's byte count, so a read
 * after an append recomputes it while repeated reads reuse it. A copy duplicates the bytes, so a
 * copied list and its source grow independently.
 */
package com.garrobex.calendar.dataloader.cache.calendar;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.LongSparseArray;

import com.garrobex.calendar.dataloader.cache.AbstractTransactionalCache;
import com.garrobex.calendar.dataloader.cache.instances.ByteArrayOutputBuffer;
import com.garrobex.calendar.entity.calendar.AbstractCalendar;
import com.garrobex.calendar.entity.calendar.ImmutableCalendar;
import com.garrobex.calendar.entity.calendar.ImmutableCalendarKey;
import com.garrobex.common.ui.util.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ParcelCalendarList extends CalendarList {

    private final ByteArrayOutputBuffer buffer = new ByteArrayOutputBuffer();
    /**
     * Byte count of the buffer when primary was last computed; zero means it has not been
     * computed.
     */
    private int cachedSize;
    private AbstractCalendar primary;

    @Override
    public AbstractTransactionalCache.Copyable copy() {
        return copyList();
    }

    @Override
    public CalendarList copyList() {
        updatePrimary(); // Always update primary
        ParcelCalendarList list = new ParcelCalendarList();
        byte[] buff = buffer.getBuffer();
        // Only buffer.size() bytes of the backing array are copied. The copy's cachedSize stays
        // zero, so the copy recomputes its primary from its own bytes on first use.
        list.buffer.write(buff, 0, buffer.size());
        list.primary = primary;
        return list;
    }

    @Override
    public List<AbstractCalendar> getCalendars() {
        LongSparseArray<AbstractCalendar> array = loadCalendars(true);

        // Add all values to the list
        final int size = array.size();
        List<AbstractCalendar> list = new ArrayList<AbstractCalendar>(size);
        for (int i = 0; i < size; i++) {
            list.add(array.valueAt(i));
        }

        return list;
    }

    @Override
    public AbstractCalendar getPrimary() {
        updatePrimary();
        return primary;
    }

    @Override
    public LongSparseArray<AbstractCalendar> getCalendarMap() {
        return loadCalendars(true);
    }

    @Override
    public boolean equals(Object obj) {
        updatePrimary(); // Always update primary
        if (obj == null || !(obj instanceof ParcelCalendarList)) {
            return false;
        } else if (obj == this) {
            return true;
        }

        final ParcelCalendarList rhs = (ParcelCalendarList) obj;
        // Both sides refresh their primary first, so the primary and cachedSize comparisons
        // reflect the current bytes.
        rhs.updatePrimary();

        // Check lengths
        if (buffer.size() != rhs.buffer.size() ||
                !primary.equals(rhs.primary) ||
                cachedSize != rhs.cachedSize) {
            return false;
        }

        // Compare the actual bytes
        byte[] lhsBytes = Arrays.copyOf(buffer.getBuffer(), buffer.size());    // Note that we're
        byte[] rhsBytes = Arrays.copyOf(rhs.buffer.getBuffer(), rhs.buffer.size()); // specifying the length here
        return Arrays.equals(lhsBytes, rhsBytes);
    }

    public void appendParcel(Parcel parcel) {
        Preconditions.checkNotNull(parcel);

        // Each call adds one parcel's bytes. Appending the same calendar twice stores it twice,
        // and loadCalendars keeps only the first copy.
        byte[] bytes = parcel.marshall();
        buffer.write(bytes, 0, bytes.length);
    }

    private LongSparseArray<AbstractCalendar> loadCalendars(boolean updatePrimary) {
        if (updatePrimary) {
            updatePrimary();
        }

        LongSparseArray<AbstractCalendar> array = new LongSparseArray<AbstractCalendar>();
        byte[] buf = buffer.getBuffer();
        // A missing or zero-length backing array yields an empty map.
        if (buf == null || buf.length == 0) {
            return array;
        }

        Parcel parcel = Parcel.obtain();
        // The buffer's bytes are unmarshalled and rewound, so the loop reads parcelables from the
        // start until no data remains.
        parcel.unmarshall(buf, 0, buffer.size());
        parcel.setDataPosition(0);

        Set<ImmutableCalendarKey> set = new HashSet<ImmutableCalendarKey>();
        ClassLoader cl = ImmutableCalendar.class.getClassLoader();
        Parcelable parcelable;
        while (parcel.dataAvail() > 0) {
            parcelable = parcel.readParcelable(cl);
            ImmutableCalendar ic = (ImmutableCalendar) parcelable;
            ImmutableCalendarKey key = ic.key;
            // When a key repeats, the first-appended calendar wins. For example, if calendar 7 is
            // appended twice with different names, the first name is returned.
            if (set.contains(key)) {
                continue; // Skip existing calendars
            }

            set.add(key);
            // Keyed by calendar id, so getCalendars lists the calendars in ascending id order.
            array.put(key.id, ic);
        }
        parcel.recycle();

        return array;
    }

    private void updatePrimary() {
        // Only recalculate primary if the number of bytes changed
        if (cachedSize != 0 && cachedSize == buffer.size()) {
            return;
        }

        // Passing false keeps loadCalendars from calling back into this method.
        LongSparseArray<AbstractCalendar> array = loadCalendars(false);

        AbstractCalendar primaryCalendar = null;
        AbstractCalendar calendarWithMinId = null;
        AbstractCalendar currentCalendar;
        final int size = array.size();
        for (int i = 0; i < size; i++) {
            currentCalendar = array.valueAt(i);
            // Find the one with the minimum id
            if (calendarWithMinId == null ||
                    currentCalendar.getId() < calendarWithMinId.getId()) {
                calendarWithMinId = currentCalendar;
            }

            // The primary is the first calendar flagged primary in ascending id order, otherwise
            // the lowest id. With ids 3, 5 and 8 and only 8 flagged, the result is 8; with none
            // flagged, it is 3.
            if (primaryCalendar != null || !currentCalendar.isPrimary()) {
                continue;
            }

            primaryCalendar = currentCalendar;
        }

        // Note that it's totally possible for neither the above if
        // statement to get invoked.  In this case, we set
        // the calendar with the minimum id as the new primary.
        primary =
            (primaryCalendar == null ? calendarWithMinId :
             primaryCalendar);
        cachedSize = buffer.size();
    }
}
