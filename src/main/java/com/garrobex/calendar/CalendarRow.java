/*
 * Holds one calendar-list row as plain public fields, sends it between Android components through
 * a Parcel, and orders rows by display name. The Parcel constructor and writeToParcel must keep
 * the same field order: four longs, five strings, three ints, then five flags written as 0/1 ints.
 * CREATOR is what the platform calls to rebuild a row, so a new field must go in at the same
 * position in both methods.
 */
package com.garrobex.calendar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One calendar (or an account's group header) as the calendar lists show it.
 */
public class CalendarRow implements Parcelable, Comparable {
    public long id;
    public long profileId;
    public long ownerId;
    public long accountKey;
    public String displayName;
    public String calendarName;
    public String ownerAccount;
    public String accountName;
    public String accountType;
    public int color;
    public int groupIndex;
    public int childIndex;
    public boolean visible;
    public boolean primary;
    public boolean expanded;
    public boolean groupHeader;
    public boolean syncEvents;

    public CalendarRow() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected CalendarRow(Parcel in) {
        id = in.readLong();
        profileId = in.readLong();
        ownerId = in.readLong();
        accountKey = in.readLong();
        displayName = in.readString();
        calendarName = in.readString();
        ownerAccount = in.readString();
        accountName = in.readString();
        accountType = in.readString();
        color = in.readInt();
        groupIndex = in.readInt();
        childIndex = in.readInt();
        // Flags are read back as ints, and any non-zero value becomes true, which matches the 1 or
        // 0 that writeToParcel writes.
        visible = in.readInt() != 0;
        primary = in.readInt() != 0;
        expanded = in.readInt() != 0;
        groupHeader = in.readInt() != 0;
        syncEvents = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(profileId);
        dest.writeLong(ownerId);
        dest.writeLong(accountKey);
        dest.writeString(displayName);
        dest.writeString(calendarName);
        dest.writeString(ownerAccount);
        dest.writeString(accountName);
        dest.writeString(accountType);
        dest.writeInt(color);
        dest.writeInt(groupIndex);
        dest.writeInt(childIndex);
        // Writing 1 or 0 keeps the layout that the Parcel constructor decodes with != 0.
        dest.writeInt(visible ? 1 : 0);
        dest.writeInt(primary ? 1 : 0);
        dest.writeInt(expanded ? 1 : 0);
        dest.writeInt(groupHeader ? 1 : 0);
        dest.writeInt(syncEvents ? 1 : 0);
    }

    /**
     * Rows sort by display name, ignoring case, rows without a name first.
     */
    @Override
    public int compareTo(Object another) {
        // The raw Comparable takes any Object, so this cast throws ClassCastException when the
        // other object is not a CalendarRow.
        String other = ((CalendarRow) another).displayName;
        if (displayName == null || other == null) {
            // A null name sorts before a non-null one. For example, null against "Work" gives -1,
            // "Work" against null gives 1, and two nulls give 0.
            return displayName == null ? (other == null ? 0 : -1) : 1;
        }
        // Names that differ only in case, such as "home" and "Home", compare as 0, so a stable
        // sort keeps them in their input order.
        return displayName.compareToIgnoreCase(other);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    public static final Creator<CalendarRow> CREATOR = new Creator<CalendarRow>() {
        @Override
        public CalendarRow createFromParcel(Parcel in) {
            return new CalendarRow(in);
        }

        @Override
        public CalendarRow[] newArray(int size) {
            return new CalendarRow[size];
        }
    };
}
