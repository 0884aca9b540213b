/*
 * Carries one message body row, whose content may be an inline byte array, a path, a URI string or
 * an open file descriptor, plus five sync strings. As in the other value classes, fields move to
 * and from a ContentValues through toValues and loadFromValues. loadFromCursor builds that
 * ContentValues from whichever columns a cursor has. The Parcel form adds two sections after the
 * ContentValues, the raw data bytes and then the file descriptor, so writeToParcel and the Parcel
 * constructor must handle them in the same order. getByMessageId queries the body table by message
 * id and keeps only the first row.
 */
package com.garrobex.message.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.garrobex.common.LogTags;
import com.garrobex.common.logging.Logger;
import com.garrobex.provider.MessageContract;

public class MessageBodyValue
        implements Parcelable {
    public long accountId;
    public long messageId;
    public int state;

    /**
     * The data of the message body.
     *
     * @deprecated
     */
    @Deprecated
    public byte[] data;

    /**
     * The path of the message body.
     */
    public String path;

    /**
     * The URI of the message body.
     */
    public String messageBodyUri;

    /**
     * The file descriptor of the message body.
     */
    public ParcelFileDescriptor fileDescriptor;

    /**
     * The type of message body.
     */
    public int type;

    public long rowId;

    public String syncValue1;
    public String syncValue2;
    public String syncValue3;
    public String syncValue4;
    public String syncValue5;

    public MessageBodyValue() {
    }

    /**
     * Returns {@link #data} decoded as a string, or an empty string when there is none.
     *
     * @deprecated
     */
    @Deprecated
    public String getDataAsString() {
        // Decodes with the platform default charset, so bytes written under another charset may
        // not round-trip. When there is no data the result is "" rather than null.
        return data != null ? new String(data) : "";
    }

    /**
     * Reads in writeToParcel's order: the ContentValues, then a length that is -1 for no data,
     * then the bytes, then a flag that is positive when a file descriptor follows.
     */
    public MessageBodyValue(Parcel parcel) {
        loadFromValues(ContentValues.CREATOR.createFromParcel(parcel));
        int len = parcel.readInt();
        // A non-negative length replaces the data already loaded from the ContentValues with the
        // separately written copy. A length of -1 keeps what loadFromValues set, which is null for
        // a value written with no data.
        if (len >= 0) {
            data = new byte[len];
            parcel.readByteArray(data);
        }

        if (parcel.readInt() > 0) {
            fileDescriptor = ParcelFileDescriptor.CREATOR.createFromParcel(parcel);
        }
    }

    public static final Creator<MessageBodyValue> CREATOR =
            new Creator<MessageBodyValue>() {
                @Override
                public MessageBodyValue createFromParcel(Parcel parcel) {
                    return new MessageBodyValue(parcel);
                }

                @Override
                public MessageBodyValue[] newArray(int size) {
                    return new MessageBodyValue[size];
                }
            };

    public int describeContents() {
        return 0;
    }

    /**
     * The data bytes go into the ContentValues and again after it. The descriptor can only travel
     * in the trailing section, since a ContentValues has no put method for a file descriptor.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        toValues(false).writeToParcel(parcel, flags);

        if (data != null) {
            parcel.writeInt(data.length);
            parcel.writeByteArray(data);
        } else {
            parcel.writeInt(-1);
        }

        if (fileDescriptor != null) {
            parcel.writeInt(1);
            fileDescriptor.writeToParcel(parcel, flags);
        } else {
            parcel.writeInt(0);
        }
    }

    /**
     * With bUpdate true, _id is omitted so the row id is not rewritten. All other columns are
     * always put, so a null string or null data clears that column.
     */
    public ContentValues toValues(boolean bUpdate) {
        ContentValues values = new ContentValues();
        if (!bUpdate) {
            values.put(BaseColumns._ID, rowId);
        }

        values.put("account_id", accountId);
        values.put("message_id", messageId);
        values.put("state", state);
        values.put("data", data);
        values.put("path", path);
        values.put("message_body_uri", messageBodyUri);
        values.put("type", type);

        values.put("sync1", syncValue1);
        values.put("sync2", syncValue2);
        values.put("sync3", syncValue3);
        values.put("sync4", syncValue4);
        values.put("sync5", syncValue5);

        return values;
    }

    public void loadFromValues(ContentValues values) {
        if (values.containsKey(BaseColumns._ID)) {
            rowId = values.getAsLong(BaseColumns._ID);
        }

        if (values.containsKey("account_id")) {
            accountId = values.getAsLong("account_id");
        }

        if (values.containsKey("message_id")) {
            messageId = values.getAsLong("message_id");
        }

        if (values.containsKey("state")) {
            state = values.getAsInteger("state");
        }

        // Unlike the guarded fields, data and the sync strings are always assigned, so a missing
        // key sets them to null instead of keeping the old value.
        data = values.getAsByteArray("data");

        if (values.containsKey("path")) {
            path = values.getAsString("path");
        }

        if (values.containsKey("message_body_uri")) {
            messageBodyUri = values.getAsString("message_body_uri");
        }

        if (values.containsKey("type")) {
            type = values.getAsInteger("type");
        }

        syncValue1 = values.getAsString("sync1");
        syncValue2 = values.getAsString("sync2");
        syncValue3 = values.getAsString("sync3");
        syncValue4 = values.getAsString("sync4");
        syncValue5 = values.getAsString("sync5");
    }

    public void loadFromCursor(Cursor cursor) {
        ContentValues values = new ContentValues();

        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "_id");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "message_id");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "account_id");

        // The blob is read directly by column index, and only when the column exists. A null blob
        // still puts the key, with a null value.
        int dataIndex = cursor.getColumnIndex("data");
        if (dataIndex != -1) {
            byte[] data = cursor.getBlob(dataIndex);
            values.put("data", data);
        }

        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "type");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "path");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "message_body_uri");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "state");

        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "sync1");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "sync2");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "sync3");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "sync4");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "sync5");

        loadFromValues(values);
    }

    /**
     * Uses only the first row and returns null for a null or empty cursor. The cursor is closed in
     * either case.
     */
    protected static MessageBodyValue firstFromCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    MessageBodyValue value = new MessageBodyValue();
                    value.loadFromCursor(cursor);
                    return value;
                }
            } finally {
                cursor.close();
            }
        } else {
            Logger.log(LogTags.TAG, "%s - null database cursor", Logger.getCallerName());
        }

        return null;
    }

    /**
     * Returns the first body found for messageId, or null when the query returns no cursor or
     * finds no row.
     */
    public static MessageBodyValue getByMessageId(Context context, long messageId) {
        return firstFromCursor(context.getContentResolver().query(
                MessageContract.MessageBodies.CONTENT_URI,
                MessageContract.MessageBodies.QUERY_PROJECTION,
                "message_id=?", new String[]{
                Long.toString(messageId)
        }, null));
    }
}
