/*
 * Identifies an instance by type, profile id, event id and start time, each required to be zero or
 * more, and moves those four values through Parcels. writeKey writes a key straight into a Parcel
 * without building one, in the layout writeParcelable gives. writeToParcel handles an existing
 * key. Both share writeKeyFields, whose order the Parcel constructor reads back, and
 * ImmutableInstance parcels one of these as its nested key.
 */
package com.garrobex.calendar.entity.instance;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.common.ui.util.Preconditions;

/**
 * An {@link com.garrobex.calendar.entity.instance.InstanceKey} implementation
 * that is parcelable and guaranteed to be immutable.
 */
public final class ImmutableInstanceKey extends InstanceKey implements Parcelable{

    /**
     * readParcelable finds this creator after reading the class name written by writeKey or
     * writeParcelable, then createFromParcel reads the four fields.
     */
    public static final Parcelable.Creator<ImmutableInstanceKey> CREATOR = new Parcelable.Creator<ImmutableInstanceKey>() {

        @Override
        public ImmutableInstanceKey createFromParcel(Parcel in) {
            return new ImmutableInstanceKey(in);
        }

        @Override
        public ImmutableInstanceKey[] newArray(int size) {
            return new ImmutableInstanceKey[size];
        }
    };

    /**
     * Writes the key to the <code>Parcel</code>.
     *
     * @param out      Container to write the data to
     * @param type     the type
     * @param profileId the profileId
     * @param eventId the eventId
     * @param startMillis the startMillis
     */
    public static void writeKey(
            final Parcel out,
            final int type,
            final long profileId,
            final long eventId,
            final long startMillis) {
        // Any negative value throws IllegalArgumentException before anything is written; for
        // example, a startMillis of -1 leaves the Parcel untouched. The class name goes first
        // because readParcelable reads it to find CREATOR, so the output matches writeParcelable
        // on a built key.
        Preconditions.checkNotNull(out);
        com.google.common.base.Preconditions.checkArgument(type >= 0);
        com.google.common.base.Preconditions.checkArgument(profileId >= 0);
        com.google.common.base.Preconditions.checkArgument(eventId >= 0);
        com.google.common.base.Preconditions.checkArgument(startMillis >= 0);

        /*
         * Write the name of this class.
         */
        out.writeString(ImmutableInstanceKey.class.getName());

        writeKeyFields(out, type, profileId, eventId, startMillis);
    }

    private static void writeKeyFields(
            final Parcel out,
            final int type,
            final long profileId,
            final long eventId,
            final long startMillis) {
        // The order int, long, long, long must match the Parcel constructor. Raw Parcel values
        // carry no type tags, so a mismatch would also shift every later value of the enclosing
        // instance.
        Preconditions.checkNotNull(out);
        out.writeInt(type);
        out.writeLong(profileId);
        out.writeLong(eventId);
        out.writeLong(startMillis);
    }

    /**
     * Final primitives, so a key never changes after construction.
     */
    public final int type;
    public final long profileId;
    public final long eventId;
    public final long startMillis;

    public ImmutableInstanceKey(
            final int type,
            final long profileId,
            final long eventId,
            final long startMillis) {
        // These are the same checks as in writeKey, so every key built from values has all four
        // fields zero or more, and zero itself is allowed.
        com.google.common.base.Preconditions.checkArgument(type >= 0);
        com.google.common.base.Preconditions.checkArgument(profileId >= 0);
        com.google.common.base.Preconditions.checkArgument(eventId >= 0);
        com.google.common.base.Preconditions.checkArgument(startMillis >= 0);

        this.type = type;
        this.profileId = profileId;
        this.eventId = eventId;
        this.startMillis = startMillis;
    }

    /**
     * Creates a new key with the data from the parcel.
     *
     * @param in Parcel from which to read the key data
     */
    protected ImmutableInstanceKey(final Parcel in) {
        // Values are taken as written, with none of the range checks the value constructor
        // applies.
        Preconditions.checkNotNull(in);
        this.type = in.readInt();
        this.profileId = in.readLong();
        this.eventId = in.readLong();
        this.startMillis = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        Preconditions.checkNotNull(out);
        // Writes the fields only, because writeParcelable has already written the class name;
        // writing it again here would misalign readParcelable.
        writeKeyFields(out, this.type, this.profileId, this.eventId, this.startMillis);
    }

    @Override
    public int getType() {
        return this.type;
    }

    @Override
    public long getProfileId() {
        return this.profileId;
    }

    @Override
    public long getEventId() {
        return this.eventId;
    }

    @Override
    public long getStartMillis() {
        return this.startMillis;
    }

}
