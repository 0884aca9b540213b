/*
 * Holds one calendar instance as final fields and moves it through Android Parcels. Data comes in
 * from ContentValues through the inherited read helpers, or from a Parcel. The static
 * writeInstance writes ContentValues straight into a Parcel without building an object. Both
 * writeInstance and writeToParcel finish in writeFields, so the instance fields have one write
 * order, which the Parcel constructor reads back. The four key values sit in an
 * ImmutableInstanceKey and the embedded calendar in an ImmutableCalendar, and each is parcelled as
 * a nested Parcelable.
 */
package com.garrobex.calendar.entity.instance;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.calendar.entity.calendar.AbstractCalendar;
import com.garrobex.calendar.entity.calendar.ImmutableCalendar;
import com.garrobex.common.ui.util.Preconditions;

/**
 * An {@link com.garrobex.calendar.entity.instance.AbstractInstance} implementation
 * that is parcelable and guaranteed to be immutable.
 */
public final class ImmutableInstance extends AbstractInstance
        implements Parcelable {

    /**
     * Parcel.readParcelable reads the class name first and then uses this creator, which hands the
     * rest of the data to the Parcel constructor.
     */
    public static final Parcelable.Creator<ImmutableInstance> CREATOR = new Parcelable.Creator<ImmutableInstance>() {

        @Override
        public ImmutableInstance createFromParcel(Parcel in) {
            return new ImmutableInstance(in);
        }

        @Override
        public ImmutableInstance[] newArray(int size) {
            return new ImmutableInstance[size];
        }
    };

    /**
     * Writes the instance data from the values to the <code>Parcel</code>.
     *
     * @param out Container to write the data to
     * @param context Context used to read column values
     * @param c Values with instance data
     */
    public static void writeInstance(
            final Parcel out,
            final Context context,
            final ContentValues c) {
        // The output is this class name, then writeKey (the key's own class name and fields), then
        // writeCalendar, then writeFields. Writing the names here gives the layout
        // Parcel.writeParcelable produces for a built instance, so readParcelable can rebuild an
        // ImmutableInstance from it. The Parcel constructor reads key, calendar and fields in this
        // order, so any reordering here must be mirrored there. The checks in writeKey and
        // writeFields run after the earlier parts are already in the Parcel.
        Preconditions.checkNotNull(out);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(c);

        /*
         * Write the name of this class.
         */
        out.writeString(ImmutableInstance.class.getName());

        /*
         * Write the key data.
         */
        ImmutableInstanceKey.writeKey(out,
                readType(c),
                readProfileId(c),
                readEventId(c),
                readStartMillis(c));

        /*
         * Write the embedded calendar data.
         */
        ImmutableCalendar.writeCalendar(out, context, c);

        /*
         * Write the instance data.
         */
        writeFields(out,
                readId(c),
                readTitle(context, c),
                readColour(context, c),
                readAllDay(c),
                readEndMillis(c),
                readStartDay(c),
                readEndDay(c),
                readStartMinute(c),
                readEndMinute(c),
                readRrule(c),
                readOriginalId(c),
                readCalendarId(c),
                readLocation(c),
                readOrganizer(context, c),
                readAvailability(c),
                readEventStatus(c),
                readSelfAttendeeStatus(c),
                readAccessLevel(c),
                readHasAlarm(c),
                readHasAttachments(c));
    }

    /**
     * Writes the instance fields to the <code>Parcel</code>.
     */
    private static void writeFields(
            final Parcel out,
            final long id,
            final String title,
            final int colour,
            final boolean allDay,
            final long endMillis,
            final int startDay,
            final int endDay,
            final int startMinute,
            final int endMinute,
            final String rrule,
            final long originalId,
            final long calendarId,
            final String location,
            final String organizer,
            final int availability,
            final int eventStatus,
            final int selfAttendeeStatus,
            final int accessLevel,
            final boolean hasAlarm,
            final boolean hasAttachments) {
        // Only title and organizer go through checkNotEmptyString, before any field is written.
        // rrule and location are written unchecked, and Parcel.writeString accepts null.
        Preconditions.checkNotNull(out);

        /*
         * Require data that must be valid.
         */
        Preconditions.checkNotEmptyString(title);
        Preconditions.checkNotEmptyString(organizer);

        // The writes from here to hasAttachments must match, one for one, the reads after the
        // calendar in the Parcel constructor. Swapping two values of the same type, such as
        // startDay and endDay, would read back swapped with no error.
        out.writeLong(id);
        out.writeString(title);
        out.writeInt(colour);
        // Booleans are stored as ints: allDay true writes 1, and the constructor reads any
        // non-zero int back as true.
        out.writeInt(allDay ? 1 : 0);
        out.writeLong(endMillis);
        out.writeInt(startDay);
        out.writeInt(endDay);
        out.writeInt(startMinute);
        out.writeInt(endMinute);
        out.writeString(rrule);
        out.writeLong(originalId);
        out.writeLong(calendarId);
        out.writeString(location);
        out.writeString(organizer);
        out.writeInt(availability);
        out.writeInt(eventStatus);
        out.writeInt(selfAttendeeStatus);
        out.writeInt(accessLevel);
        out.writeInt(hasAlarm ? 1 : 0);
        out.writeInt(hasAttachments ? 1 : 0);
    }

    /**
     * The key associated with this Instance.
     */
    public final ImmutableInstanceKey key;

    /**
     * Built from the same ContentValues as the instance, or read as a nested Parcelable.
     */
    public final ImmutableCalendar calendar;

    /**
     * Plain values set once in a constructor. Together with key and calendar they make up the
     * whole parcelled state.
     */
    public final long id;
    public final String title;
    public final int colour;
    public final boolean allDay;
    public final long endMillis;
    public final int startDay;
    public final int endDay;
    public final int startMinute;
    public final int endMinute;
    public final String rrule;
    public final long originalId;
    public final long calendarId;
    public final String location;
    public final String organizer;
    public final int availability;
    public final int eventStatus;
    public final int selfAttendeeStatus;
    public final int accessLevel;
    public final boolean hasAlarm;
    public final boolean hasAttachments;

    /**
     * Creates a new instance with the data from the given ContentValues.
     *
     * @param context Context to convert instance data
     * @param c       Values to read the instance data from.
     */
    public ImmutableInstance(final Context context, final ContentValues c) {
        // Each value comes from the same inherited read helper that writeInstance uses, so both
        // paths take a column the same way; title, colour and organizer also need the Context.
        // Title and organizer are only checked when written, in writeFields.
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(c);

        // The key constructor throws IllegalArgumentException for a negative type, profile id,
        // event id or start time, so this constructor does too.
        this.key = new ImmutableInstanceKey(
                readType(c),
                readProfileId(c),
                readEventId(c),
                readStartMillis(c));
        // Built from the same ContentValues, matching writeInstance, which calls writeCalendar on
        // them.
        this.calendar = new ImmutableCalendar(context, c);
        this.id = readId(c);
        this.title = readTitle(context, c);
        this.colour = readColour(context, c);
        this.allDay = readAllDay(c);
        this.endMillis = readEndMillis(c);
        this.startDay = readStartDay(c);
        this.endDay = readEndDay(c);
        this.startMinute = readStartMinute(c);
        this.endMinute = readEndMinute(c);
        this.rrule = readRrule(c);
        this.originalId = readOriginalId(c);
        this.calendarId = readCalendarId(c);
        this.location = readLocation(c);
        this.organizer = readOrganizer(context, c);
        this.availability = readAvailability(c);
        this.eventStatus = readEventStatus(c);
        this.selfAttendeeStatus = readSelfAttendeeStatus(c);
        this.accessLevel = readAccessLevel(c);
        this.hasAlarm = readHasAlarm(c);
        this.hasAttachments = readHasAttachments(c);
    }

    /**
     * Creates a new instance with the data from the parcel.
     *
     * @param in Parcel from which to read the instance data
     */
    protected ImmutableInstance(final Parcel in) {
        // Reads in the order that writeToParcel and writeInstance write. readParcelable expects a
        // class name before each nested object, and writeParcelable or writeKey supplies it.
        // Values are taken as stored: neither the key's range checks nor the title and organizer
        // checks are repeated here.
        Preconditions.checkNotNull(in);

        this.key = in.readParcelable(ImmutableInstanceKey.class.getClassLoader());
        this.calendar = in.readParcelable(ImmutableCalendar.class.getClassLoader());
        this.id = in.readLong();
        this.title = in.readString();
        this.colour = in.readInt();
        // Any non-zero int counts as true, matching the 1 or 0 written by writeFields.
        this.allDay = in.readInt() != 0;
        this.endMillis = in.readLong();
        this.startDay = in.readInt();
        this.endDay = in.readInt();
        this.startMinute = in.readInt();
        this.endMinute = in.readInt();
        this.rrule = in.readString();
        this.originalId = in.readLong();
        this.calendarId = in.readLong();
        this.location = in.readString();
        this.organizer = in.readString();
        this.availability = in.readInt();
        this.eventStatus = in.readInt();
        this.selfAttendeeStatus = in.readInt();
        this.accessLevel = in.readInt();
        this.hasAlarm = in.readInt() != 0;
        this.hasAttachments = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        // Reports no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // This instance's own class name is not written here: Parcel.writeParcelable adds it
        // before calling this method, and writeInstance writes it itself. flags are passed on to
        // the nested key and calendar.
        Preconditions.checkNotNull(out);

        // writeParcelable puts each nested object's class name ahead of its data, which the
        // constructor's readParcelable calls need.
        out.writeParcelable(this.key, flags);
        out.writeParcelable(this.calendar, flags);

        writeFields(out,
                this.id,
                this.title,
                this.colour,
                this.allDay,
                this.endMillis,
                this.startDay,
                this.endDay,
                this.startMinute,
                this.endMinute,
                this.rrule,
                this.originalId,
                this.calendarId,
                this.location,
                this.organizer,
                this.availability,
                this.eventStatus,
                this.selfAttendeeStatus,
                this.accessLevel,
                this.hasAlarm,
                this.hasAttachments);
    }

    @Override
    public int getType() {
        // The four key values are held only in key, so these getters read through it.
        return this.key.type;
    }

    @Override
    public long getProfileId() {
        return this.key.profileId;
    }

    @Override
    public long getEventId() {
        return this.key.eventId;
    }

    @Override
    public long getStartMillis() {
        return this.key.startMillis;
    }

    /**
     * This row id is kept apart from the key's eventId and comes from a different read helper.
     */
    @Override
    public long getId() {
        return this.id;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public int getColour() {
        return this.colour;
    }

    @Override
    public boolean isAllDay() {
        return this.allDay;
    }

    @Override
    public long getEndMillis() {
        return this.endMillis;
    }

    @Override
    public int getStartDay() {
        return this.startDay;
    }

    @Override
    public int getEndDay() {
        return this.endDay;
    }

    @Override
    public int getStartMinute() {
        return this.startMinute;
    }

    @Override
    public int getEndMinute() {
        return this.endMinute;
    }

    @Override
    public String getRrule() {
        return this.rrule;
    }

    @Override
    public long getOriginalId() {
        return this.originalId;
    }

    @Override
    public long getCalendarId() {
        return this.calendarId;
    }

    @Override
    public String getLocation() {
        return this.location;
    }

    @Override
    public String getOrganizer() {
        return this.organizer;
    }

    @Override
    public int getAvailability() {
        return this.availability;
    }

    @Override
    public int getEventStatus() {
        return this.eventStatus;
    }

    @Override
    public int getSelfAttendeeStatus() {
        return this.selfAttendeeStatus;
    }

    @Override
    public int getAccessLevel() {
        return this.accessLevel;
    }

    @Override
    public boolean hasAlarm() {
        return this.hasAlarm;
    }

    @Override
    public boolean hasAttachments() {
        return this.hasAttachments;
    }

    @Override
    public InstanceKey getInstanceKey() {
        // Returns the stored key object itself, which can be shared because its fields are final
        // primitives.
        return this.key;
    }

    @Override
    public AbstractCalendar getCalendar() {
        // Returns the embedded ImmutableCalendar typed as its AbstractCalendar parent.
        return this.calendar;
    }
}
