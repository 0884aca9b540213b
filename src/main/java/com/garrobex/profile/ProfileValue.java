package com.garrobex.profile;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The ProfileValue class is an identifier representing a unique profile on the device.
 */
public final class ProfileValue implements Parcelable {

    /**
     * Used to obtain Parcelable instances (implementation of Parcelable requirement)
     */
    public static final Parcelable.Creator<ProfileValue> CREATOR =
            new Parcelable.Creator<ProfileValue>() {
                // Helpers that createFromParcel and newArray delegate to.
                public ProfileValue parseValue(Parcel parcel) {
                    return new ProfileValue(parcel);
                }

                public ProfileValue[] newValueArray(int size) {
                    return new ProfileValue[size];
                }

                @Override
                public ProfileValue createFromParcel(Parcel parcel) {
                    return parseValue(parcel);
                }

                @Override
                public ProfileValue[] newArray(int size) {
                    return newValueArray(size);
                }
            };
    /**
     * The serial number identifying the profile.
     */
    public long serialNumber;


    /**
     * Constructor.
     */
    private ProfileValue() {
        // A new value holds 0 until fromSerialNumber sets the real serial number.
        serialNumber = 0;
    }

    /**
     * Used to construct a ProfileValue from a Parcelable representation.
     *
     * @param in the Parcelable from which the ProfileValue will be created
     */
    private ProfileValue(Parcel in) {
        // Reads the single long that writeToParcel writes; both sides must keep this one-field
        // layout.
        serialNumber = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity is the serial number alone, so two instances with the same number are equal.
        return (obj instanceof ProfileValue) &&
                ((ProfileValue) obj).serialNumber == serialNumber;
    }

    /**
     * Constructs a ProfileValue from a serial number value.
     *
     * @param value the serial number.
     * @return a ProfileValue representation of the serial number.
     */
    public static ProfileValue fromSerialNumber(long value) {
        ProfileValue result = new ProfileValue();
        result.serialNumber = value;
        return result;
    }

    /**
     * Checks if the profile is invalid.
     *
     * @param context The context.
     * @return {@code true} if the profile is either not managed, or the cross profile is not enabled, otherwise {@code false}.
     */
    public boolean isInvalid(Context context) {
        // Short-circuits, so the cross-profile check runs only for a managed profile.
        return (!ProfileManager.isManagedProfile(context, this)
                || !ProfileManager.isCrossProfileEnabled(context));
    }

    @Override
    public int hashCode() {
        // Hashes the same field equals compares, keeping equal values in the same hash bucket.
        return Long.valueOf(serialNumber).hashCode();
    }

    @Override
    public String toString() {
        return "SerialNumber: " + String.valueOf(serialNumber);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(serialNumber);
    }
}
