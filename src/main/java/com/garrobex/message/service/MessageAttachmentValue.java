/*
 * Represents one attachment row together with details of the message it belongs to, adding six
 * message fields to the column set handled by BaseAttachment. Rows are read by running a content
 * resolver query and turning each cursor row into a ContentValues in loadFromCursor. That
 * ContentValues goes to populate, which lets the superclass take its columns first and then takes
 * the message columns. toContentValues works the other way: it starts from the superclass values
 * and adds the message columns. The lookup methods turn a message id into a query on the
 * attachment table and always return a list, empty when nothing can be read.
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
import com.garrobex.common.logging.Logger;
import com.garrobex.provider.MessageContract;

import java.util.ArrayList;
import java.util.List;

public class MessageAttachmentValue extends BaseAttachment implements Parcelable {
    /**
     * Columns requested by getByMessageUri. The list has none of the sender or message_* columns,
     * so attachments loaded through it keep null or zero in those fields, because loadFromCursor
     * skips columns the cursor lacks.
     */
    public static final String[] projection = {
            "_id",
            "name",
            "mime_type",
            "uri",
            "cached_file",
            "remote_id",
            "message_id",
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
    public long messageId;
    public String sender;
    public String senderAddress;
    public long messageTimestamp;
    public long messageState;
    public String messageSubject;

    public MessageAttachmentValue() {
    }

    public MessageAttachmentValue(Cursor cursor) {
        loadFromCursor(cursor);
    }

    /**
     * Expects a ContentValues followed by an int that is positive only when a ParcelFileDescriptor
     * follows it. The reads must stay in this order to match the layout the parcel was written
     * with.
     */
    public MessageAttachmentValue(Parcel parcel) {
        populate(ContentValues.CREATOR.createFromParcel(parcel));
        if (parcel.readInt() > 0) {
            file = ParcelFileDescriptor.CREATOR.createFromParcel(parcel);
        }
    }

    public static final Creator<MessageAttachmentValue> CREATOR = new Creator<MessageAttachmentValue>() {
        @Override
        public MessageAttachmentValue createFromParcel(Parcel parcel) {
            return new MessageAttachmentValue(parcel);
        }

        @Override
        public MessageAttachmentValue[] newArray(int size) {
            return new MessageAttachmentValue[size];
        }
    };

    @Override
    public ContentValues toContentValues(boolean update) {
        ContentValues values = super.toContentValues(update);
        values.put("message_id", messageId);
        values.put("sender", sender);
        values.put("sender_address", senderAddress);
        values.put("message_state", messageState);
        values.put("message_timestamp", messageTimestamp);
        values.put("message_subject", messageSubject);
        return values;
    }

    /**
     * The superclass fills its own fields first. Each message field here is then set only when its
     * key is present, so a partial ContentValues leaves the other fields as they were.
     */
    @Override
    public void populate(ContentValues values) {
        super.populate(values);
        if(values.containsKey("message_id")) {
            messageId = values.getAsLong("message_id");
        }
        if(values.containsKey("sender")) {
            sender = values.getAsString("sender");
        }
        if(values.containsKey("sender_address")) {
            senderAddress = values.getAsString("sender_address");
        }
        if(values.containsKey("message_timestamp")) {
            messageTimestamp = values.getAsLong("message_timestamp");
        }
        if(values.containsKey("message_state")) {
            messageState = values.getAsLong("message_state");
        }
        if(values.containsKey("message_subject")) {
            messageSubject = values.getAsString("message_subject");
        }
    }

    /**
     * Each IfPresent helper copies a column only when the cursor has it, so this works with any
     * projection. message_id is copied as a string, but populate still gets a number because
     * ContentValues.getAsLong parses strings; for example, "42" becomes 42.
     */
    public void loadFromCursor(Cursor cursor) {
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "name");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "mime_type");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "uri");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "cached_file");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "size");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "downloaded_size");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "state");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "flags");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "account_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "message_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "remote_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "sync1");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "sync2");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "sync3");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "sync4");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "sync5");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "sender");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "sender_address");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "message_timestamp");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "message_state");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "message_subject");
        populate(values);
    }

    /**
     * Returns a list of MessageAttachmentValues for a specified message.
     */
    public static List<MessageAttachmentValue> getByMessageId(Context context, long messageId) {
        // The id is put on a MessageAttachments URI only to be parsed back out by getByMessageUri.
        // For messageId 42 the URI ends in /42 and the query argument becomes "42".
        return getByMessageUri(context,
                ContentUris.withAppendedId(MessageContract.MessageAttachments.CONTENT_URI, messageId));
    }

    /**
     * Only the last path segment of messageUri matters: ContentUris.parseId reads it as the
     * message id. The query then goes to the AttachmentContract URI, not to messageUri itself.
     */
    public static List<MessageAttachmentValue> getByMessageUri(Context context, Uri messageUri) {
        ContentResolver resolver = context.getContentResolver();

        long messageId = ContentUris.parseId(messageUri);

        Cursor cursor = resolver.query(MessageContract.AttachmentContract.CONTENT_URI,
                projection,
                "message_id=?",
                new String[]{String.valueOf(messageId)},
                null);

        return listFromCursor(cursor);
    }

    /**
     * Always returns a list, never null; a null cursor is logged and gives an empty list. Each row
     * becomes one value in cursor order, and the cursor is closed in finally even if building a
     * value throws.
     */
    protected static List<MessageAttachmentValue> listFromCursor(Cursor cursor) {
        List<MessageAttachmentValue> attachmentValues = new ArrayList<MessageAttachmentValue>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    attachmentValues.add(new MessageAttachmentValue(cursor));
                }
            } finally {
                cursor.close();
            }
        } else {
            Logger.log(LogTags.TAG, "%s - null database cursor", Logger.getCallerName());
        }
        return attachmentValues;
    }
}
