/*
 * Ties an attachment row to an event by adding an event_id column and a profile id, and loads such
 * rows through the content resolver. load and queryByEventId query the attachment table with
 * PROJECTION and hand each row to CREATOR.fromCursor, which resolves the profile from the cursor;
 * readCursor then copies the present columns into ContentValues and populate fills the fields. The
 * same populate path rebuilds an instance from a parcel, so every instance built by either route
 * gets the 0x1000 flag bit set. profileId is set only by a constructor and is not carried in
 * ContentValues or parcels.
 */
package com.garrobex.message.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.garrobex.common.LogTags;
import com.garrobex.common.log.Logger;
import com.garrobex.profile.ProfileManager;
import com.garrobex.provider.MessageContract.AttachmentRowColumns;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EventAttachment extends BaseAttachment implements Parcelable, Serializable {
    /**
     * Columns requested by both queries; readCursor copies only the columns a cursor actually has,
     * so removing one here leaves that string field null or that numeric field at its default.
     */
    public static final String[] PROJECTION = {
        "_id",
        "name",
        "mime_type",
        "uri",
        "cached_file",
        "remote_id",
        "event_id",
        "account_id",
        "size",
        "downloaded_size",
        "state",
        "flags",
        "sync1",
        "sync2",
        "sync3",
        "sync4",
        "sync5"
    };

    /**
     * Required by Parcelable under this name; the static loaders also use it to build instances
     * from rows.
     */
    public static final EventAttachmentCreator CREATOR = new EventAttachmentCreator();

    public String eventId;
    /**
     * Not written by toContentValues, so it is lost through a parcel and ignored by equals.
     */
    public long profileId;

    public EventAttachment() {
        // Nothing
    }

    public EventAttachment(long profileId) {
        this.profileId = profileId;
    }

    /**
     * Reads in the order BaseAttachment.writeToParcel writes: values, presence marker, then the
     * optional descriptor; profileId stays 0 on this path.
     */
    public EventAttachment(Parcel source) {
        ContentValues cv = ContentValues.CREATOR.createFromParcel(source);
        populate(cv);

        if (source.readInt() > 0) {
            file = ParcelFileDescriptor.CREATOR.createFromParcel(source);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EventAttachment)) {
            return false;
        }

        if (o == this) {
            return true;
        }

        EventAttachment other = (EventAttachment) o;
        // Compares every column including _id and event_id; profileId and the file descriptor play
        // no part, so rows from different profiles with the same values are equal.
        return toContentValues(false).equals(other.toContentValues(false));
    }

    @Override
    public ContentValues toContentValues(boolean excludeId) {
        ContentValues cv = super.toContentValues(excludeId);

        // Keeps event_id in the values so it survives a parcel round trip and takes part in
        // equals.
        cv.put("event_id", eventId);

        return cv;
    }

    @Override
    public void populate(ContentValues cv) {
        super.populate(cv);

        // Applied after the base populate so the bit is set even when the values carry their own
        // flags column, e.g. flags 0x0002 becomes 0x1002.
        super.flags |= 0x1000;

        // Unlike the base string fields, eventId keeps its old value when the key is absent.
        if (cv.containsKey("event_id")) {
            eventId = cv.getAsString("event_id");
        }
    }

    /**
     * Only columns that exist in the cursor are copied, so a narrower projection leaves absent
     * numeric fields unchanged and absent string fields null after populate.
     */
    public void readCursor(Cursor cursor) {
        ContentValues cv = new ContentValues();

        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, "_id");

        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "name");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "mime_type");

        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "uri");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "cached_file");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, "size");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, "downloaded_size");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, "state");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, "flags");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, "account_id");

        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "event_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "remote_id");

        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "sync1");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "sync2");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "sync3");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "sync4");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "sync5");

        populate(cv);
    }

    /**
     * Returns null when the resolver gives no cursor or no row has that id; the cursor is closed
     * in every case.
     */
    public static EventAttachment load(Context context, long id) {
        EventAttachment event = null;
        Uri uri = ContentUris.withAppendedId(AttachmentRowColumns.CONTENT_URI, id);

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, PROJECTION,
                null /* selection */, null /* selectionArgs */, null /* sortOrder */);

        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    event = CREATOR.fromCursor(context, cursor);
                }
            } else {
                Logger.log(LogTags.MESSAGE_SERVICE, "%s - null database cursor", Logger.getMethodName());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return event;
    }

    /**
     * Loads all the attachments that reference a specific event.
     */
    public static List<EventAttachment> queryByEventId(Context context, String eventId) {
        // Stays empty when nothing matches or the cursor is null.
        List<EventAttachment> out = new ArrayList<EventAttachment>();

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(AttachmentRowColumns.CONTENT_URI, PROJECTION,
                                 "event_id=?",
                                 new String[] {eventId}, null /* sortOrder */);

        try {
            if (cursor != null) {
                // Each row resolves its own profile through fromCursor.
                while (cursor.moveToNext()) {
                    out.add(CREATOR.fromCursor(context, cursor));
                }
            } else {
                Logger.log(LogTags.MESSAGE_SERVICE, "%s - null database cursor", Logger.getMethodName());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return out;
    }

    /**
     * Factory class to support Parcelable.
     */
    public static class EventAttachmentCreator implements Parcelable.Creator<EventAttachment> {
        @Override
        public EventAttachment createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        @Override
        public EventAttachment[] newArray(int size) {
            return newArrayOf(size);
        }

        public EventAttachment fromParcel(Parcel source) {
            return new EventAttachment(source);
        }

        public EventAttachment[] newArrayOf(int size) {
            return new EventAttachment[size];
        }

        /**
         * Creates an attachment for the cursor's profile and fills it from the current row.
         */
        public EventAttachment fromCursor(Context context, Cursor cursor) {
            // profileId comes from the serialNumber of the profile ProfileManager finds for this
            // cursor, before the row's columns are read.
            EventAttachment attchment = new EventAttachment(
                    ProfileManager.getProfileFromCursor(context, cursor).serialNumber);
            attchment.readCursor(cursor);

            return attchment;
        }


    }
}
