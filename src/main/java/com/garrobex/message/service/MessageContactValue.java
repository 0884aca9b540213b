/*
 * Holds one contact entry of a message: its names, its address and two integer type codes, keyed
 * by message and account ids. loadFromCursor gathers the cursor's columns into a ContentValues,
 * and loadFromValues sets the fields from it. toValues builds the reverse, and the Parcel form is
 * that ContentValues alone. listByMessageId queries the contacts table for one message and returns
 * one value per row.
 */
package com.garrobex.message.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.common.LogTags;
import com.garrobex.common.logging.Logger;
import com.garrobex.provider.MessageContract;

import java.util.ArrayList;

public class MessageContactValue implements Parcelable {

    public long rowId = -1;
    public String mName; // contact name
    public String friendlyName; // friendly name
    public String address;
    public int addressType;
    public int fieldType;

    public long messageId;
    public long accountId;

    public MessageContactValue() {
    }

    public MessageContactValue(Cursor cursor) {
        loadFromCursor(cursor);
    }

    public MessageContactValue(Parcel parcel) {
        loadFromValues(ContentValues.CREATOR.createFromParcel(parcel));
    }

    public static final Parcelable.Creator<MessageContactValue> CREATOR =
            new Parcelable.Creator<MessageContactValue>() {
                @Override
                public MessageContactValue createFromParcel(Parcel parcel) {
                    return new MessageContactValue(parcel);
                }

                @Override
                public MessageContactValue[] newArray(int size) {
                    return new MessageContactValue[size];
                }
            };

    public int describeContents() {
        return 0;
    }

    /**
     * Writes toValues(false) so the row id travels with the parcel. The Parcel constructor reads
     * that single ContentValues back.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        toValues(false).writeToParcel(parcel, flags);
    }

    public ContentValues toValues(boolean bUpdate) {
        ContentValues values = new ContentValues();

        // The row id is only written when this is not an update.
        if (!bUpdate) {
            values.put("_id", rowId);
        }

        // Null names are stored as empty strings, so a contact written here and read back has ""
        // rather than null in mName and friendlyName.
        values.put("name", mName != null ? mName : "");
        values.put("friendly_name", friendlyName != null ? friendlyName : "");
        values.put("address", address);
        values.put("address_type", addressType);
        values.put("field_type", fieldType);
        values.put("message_id", messageId);
        values.put("account_id", accountId);

        return values;
    }

    public void loadFromValues(ContentValues values) {
        // _id must be present, because getAsLong returns null for a missing key and unboxing it
        // into rowId throws. The names and address are always assigned, while the other fields
        // keep their current values when their key is absent.
        rowId = values.getAsLong("_id");
        mName = values.getAsString("name");
        friendlyName = values.getAsString("friendly_name");
        address = values.getAsString("address");
        if (values.containsKey("address_type")) {
            addressType = values.getAsInteger("address_type");
        }
        if (values.containsKey("field_type")) {
            fieldType = values.getAsInteger("field_type");
        }
        if(values.containsKey("message_id")) {
            messageId = values.getAsInteger("message_id").intValue();
        }
        if(values.containsKey("account_id")) {
            accountId = values.getAsInteger("account_id").intValue();
        }
    }

    /**
     * Every column is optional: the IfPresent helpers add only those in the cursor's projection,
     * and loadFromValues decides what a missing one means.
     */
    public void loadFromCursor(Cursor cursor) {
        ContentValues values = new ContentValues();

        // Load all
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "_id");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "message_id");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "account_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "name");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "friendly_name");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "address");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "address_type");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "field_type");

        loadFromValues(values);
    }

    /**
     * Always returns a list; a null cursor is logged and yields an empty one. Each row becomes one
     * value, and the cursor is closed in finally.
     */
    public static ArrayList<MessageContactValue> listByMessageId(Context context, long messageId) {
        ArrayList<MessageContactValue> results = new ArrayList<MessageContactValue>();
        Cursor cursor = context.getContentResolver().query(
                MessageContract.MessageContacts.CONTENT_URI,
                MessageContract.MessageContacts.QUERY_PROJECTION,
                "message_id=?", new String[]{
                Long.toString(messageId)
        }, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    results.add(new MessageContactValue(cursor));
                }
            } finally {
                cursor.close();
            }
        } else {
            Logger.log(LogTags.TAG, "%s - null database cursor", Logger.getCallerName());
        }

        return results;
    }
}
