/*
 * Concrete, parcelable calendar key that keeps profile id, calendar id and account name in final
 * fields backing BaseCalendarKey's getters. The public constructor rejects a negative profile id
 * or id with IllegalArgumentException and checks the account name. The Parcel constructor reads
 * the three values back without those checks. writeKey writes a key straight into a Parcel without
 * building an instance.
 */
package com.garrobex.calendar.entity.calendar;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.common.ui.util.Preconditions;

public class ImmutableCalendarKey extends BaseCalendarKey implements Parcelable {
    /**
     * Writes the class name before the fields, the same prefix writeParcelable adds, so
     * ImmutableCalendar's Parcel constructor can read this data back with readParcelable.
     */
    public static void writeKey(Parcel dest, long profileId, long id,
            String accountName) {
        Preconditions.checkNotNull(dest);
        com.google.common.base.Preconditions.checkArgument(profileId >= 0L);
        com.google.common.base.Preconditions.checkArgument(id >= 0L);
        Preconditions.checkNotEmptyString(accountName);

        dest.writeString(ImmutableCalendarKey.class.getName());
        writeFields(dest, profileId, id, accountName);
    }

    /**
     * The one place that fixes the field order, profileId then id then accountName, which the
     * Parcel constructor reads back in the same sequence.
     */
    private static void writeFields(Parcel dest, long profileId, long id,
            String accountName) {
        Preconditions.checkNotNull(dest);
        Preconditions.checkNotEmptyString(accountName);

        dest.writeLong(profileId);
        dest.writeLong(id);
        dest.writeString(accountName);
    }

    public ImmutableCalendarKey(long profileId, long id, String accountName) {
        com.google.common.base.Preconditions.checkArgument(profileId >= 0L);
        com.google.common.base.Preconditions.checkArgument(id >= 0L);
        Preconditions.checkNotEmptyString(accountName);

        this.profileId = profileId;
        this.id = id;
        this.accountName = accountName;
    }

    /**
     * Trusts the parcel contents: no range or emptiness checks are repeated here, unlike the
     * public constructor.
     */
    protected ImmutableCalendarKey(Parcel in) {
        Preconditions.checkNotNull(in);

        profileId = in.readLong();
        id = in.readLong();
        accountName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Preconditions.checkNotNull(dest);

        writeFields(dest, profileId, id, accountName);
    }

    public static final Creator<ImmutableCalendarKey> CREATOR = new Creator<ImmutableCalendarKey>() {
        @Override
        public ImmutableCalendarKey createFromParcel(Parcel in) {
            return new ImmutableCalendarKey(in);
        }

        @Override
        public ImmutableCalendarKey[] newArray(int size) {
            return new ImmutableCalendarKey[size];
        }
    };

    public final long profileId;
    public final long id;
    public final String accountName;

    @Override
    public long getProfileId() {
        return profileId;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getAccountName() {
        return accountName;
    }
}
