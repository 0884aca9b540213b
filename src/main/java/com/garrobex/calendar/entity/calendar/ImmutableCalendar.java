/*
 * Immutable, parcelable calendar snapshot: the key (profile id, id, account name) sits in an
 * ImmutableCalendarKey, and the other attributes sit in final fields that back AbstractCalendar's
 * getters. An instance is built either from a ContentValues row, with each missing column replaced
 * by the AbstractCalendar defaults, or from a Parcel. writeToParcel and the Parcel constructor
 * must keep one field order, which writeFields fixes. writeCalendar writes that same layout
 * straight from ContentValues, prefixed by the class name, without creating an instance.
 */
package com.garrobex.calendar.entity.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.common.ui.util.Preconditions;

public final class ImmutableCalendar extends AbstractCalendar implements
        Parcelable {
    /**
     * Writes the class name, then the key via writeKey (class name plus key fields), then
     * writeFields. This mirrors the class-name-then-contents form that writeParcelable produces
     * for an equivalent ImmutableCalendar, built with the same defaults as the ContentValues
     * constructor.
     */
    public static void writeCalendar(Parcel dest, Context context,
            ContentValues values) {
        Preconditions.checkNotNull(dest);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(values);

        dest.writeString(ImmutableCalendar.class.getName());
        ImmutableCalendarKey.writeKey(dest, AbstractCalendar.getProfileIdFrom(values), AbstractCalendar.getCalendarIdFrom(values), AbstractCalendar.getAccountNameFrom(context, values));
        writeFields(dest, AbstractCalendar.getColorFrom(context, values), AbstractCalendar.getDisplayNameFrom(context, values), getOwnerAccountFrom(context, values), AbstractCalendar.getAccountTypeFrom(values), AbstractCalendar.isSyncingFrom(values), AbstractCalendar.isVisibleFrom(values), AbstractCalendar.isPrimaryFrom(values), AbstractCalendar.getAccessLevelFrom(values));
    }

    /**
     * Shared by writeCalendar and writeToParcel so that both emit fields in one order; booleans go
     * out as the ints 1 or 0, and the Parcel constructor turns them back with != 0.
     */
    private static void writeFields(Parcel dest, int color, String displayName,
            String ownerAccount, String accountType, boolean isSyncing,
            boolean isVisible, boolean isPrimary, int accessLevel) {
        Preconditions.checkNotNull(dest);
        Preconditions.checkNotEmptyString(displayName);
        Preconditions.checkNotEmptyString(ownerAccount);
        Preconditions.checkNotEmptyString(accountType);

        dest.writeInt(color);
        dest.writeString(displayName);
        dest.writeString(ownerAccount);
        dest.writeString(accountType);
        dest.writeInt(isSyncing ? 1 : 0);
        dest.writeInt(isVisible ? 1 : 0);
        dest.writeInt(isPrimary ? 1 : 0);
        dest.writeInt(accessLevel);
    }

    /**
     * Each field comes through an AbstractCalendar helper, so a sparse row still yields a complete
     * object; the key constructor throws IllegalArgumentException if the row's profile id or
     * calendar id is negative.
     */
    public ImmutableCalendar(Context context, ContentValues values) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(values);

        key = new ImmutableCalendarKey(AbstractCalendar.getProfileIdFrom(values), AbstractCalendar.getCalendarIdFrom(values), AbstractCalendar.getAccountNameFrom(context, values));
        color = AbstractCalendar.getColorFrom(context, values);
        displayName = AbstractCalendar.getDisplayNameFrom(context, values);
        ownerAccount = AbstractCalendar.getOwnerAccountFrom(context, values);
        accountType = AbstractCalendar.getAccountTypeFrom(values);
        syncing = AbstractCalendar.isSyncingFrom(values);
        visible = AbstractCalendar.isVisibleFrom(values);
        primary = AbstractCalendar.isPrimaryFrom(values);
        accessLevel = AbstractCalendar.getAccessLevelFrom(values);
    }

    /**
     * Reads in exactly the order writeToParcel writes: the key through readParcelable with
     * ImmutableCalendarKey's class loader, then colour, three strings, three 0/1 flags and the
     * access level. Changing one side without the other shifts every later read.
     */
    protected ImmutableCalendar(Parcel in) {
        Preconditions.checkNotNull(in);

        key = in.readParcelable(ImmutableCalendarKey.class.getClassLoader());
        color = in.readInt();
        displayName = in.readString();
        ownerAccount = in.readString();
        accountType = in.readString();
        syncing = in.readInt() != 0;
        visible = in.readInt() != 0;
        primary = in.readInt() != 0;
        accessLevel = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Preconditions.checkNotNull(dest);

        // writeParcelable puts the key's class name ahead of its fields, which readParcelable in
        // the Parcel constructor uses to locate ImmutableCalendarKey.CREATOR.
        dest.writeParcelable(key, flags);
        writeFields(dest, color, displayName, ownerAccount, accountType, syncing, visible, primary, accessLevel);
    }

    public static final Creator<ImmutableCalendar> CREATOR = new Creator<ImmutableCalendar>() {
        @Override
        public ImmutableCalendar createFromParcel(Parcel in) {
            return new ImmutableCalendar(in);
        }

        @Override
        public ImmutableCalendar[] newArray(int size) {
            return new ImmutableCalendar[size];
        }
    };

    /**
     * Holds the profile id, id and account name; getProfileId, getId and getAccountName all
     * delegate to it.
     */
    public final ImmutableCalendarKey key;
    public final int color;
    public final String displayName;
    public final String ownerAccount;
    public final String accountType;
    public final boolean syncing;
    public final boolean visible;
    public final boolean primary;
    public final int accessLevel;

    @Override
    public long getProfileId() {
        return key.profileId;
    }

    @Override
    public long getId() {
        return key.id;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getOwnerAccount() {
        return ownerAccount;
    }

    @Override
    public String getAccountName() {
        return key.accountName;
    }

    @Override
    public String getAccountType() {
        return accountType;
    }

    @Override
    public boolean isSyncing() {
        return syncing;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public boolean isPrimary() {
        return primary;
    }

    @Override
    public int getAccessLevel() {
        return accessLevel;
    }
}
