package com.garrobex.message.service;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.common.LogTags;
import com.garrobex.common.util.Logger;
import com.garrobex.common.util.ShowSplatCodec;
import com.garrobex.profile.ProfileValue;
import com.garrobex.provider.AccountUris;
import com.garrobex.provider.MessageContract.AttachmentContract.AccountsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Data bean class representing a account database tuple.
 */
public class AccountValue implements Parcelable {

    /** Account identifier. */
    public long id = -1;

    public String displayName;

    public String mName;

    public String type;

    public String cpAuthority;

    public int status;

    public long capabilities;

    public String packageName;

    public String applicationName;

    public int applicationIcon;

    public String applicationIconResName;

    public int color;

    public String description;

    public long localAcctId;

    /**
     * Value of the show_splat column when it is read as a number.
     * 
     * @see ShowSplatCodec
     */
    protected long showSplat;

    /**
     * First part of the decoded show_splat value.
     * 
     * @see ShowSplatCodec
     */
    private long showSplatFlagsA;

    /**
     * Second part of the decoded show_splat value.
     * 
     * @see ShowSplatCodec
     */
    private long showSplatFlagsB;

    public int automaticAddAddressesFieldType;

    public String automaticAddAddressesList;

    /**
     * The profile.
     */
    public ProfileValue profile = null;

    /** Extras written to and read from the parcel. */
    public Bundle extras;

    /**
     * The attributes are carried only through parcels. They are never filled from a cursor.
     */
    private List<AccountAttributeValue> attributes;

    public static final Parcelable.Creator<AccountValue> CREATOR = new Parcelable.Creator<AccountValue>() {

        @Override
        public AccountValue createFromParcel(Parcel in) {
            return new AccountValue(in);
        }

        @Override
        public AccountValue[] newArray(int size) {
            return new AccountValue[size];
        }
    };

    /**
     * Creates an object with default values.
     * 
     */
    public AccountValue() {
        // The default and cursor constructors both leave attributes as a non-null, empty list.
        attributes = new ArrayList<AccountAttributeValue>();
    }

    /**
     * Creates an object from a parcel.
     * 
     * @param in the parcel.
     */
    public AccountValue(Parcel in) {
        // Parcel order is the ContentValues, then the attribute list, then the extras. This must
        // match writeToParcel.
        fromContentValues(ContentValues.CREATOR.createFromParcel(in));
        attributes = new ArrayList<AccountAttributeValue>();
        in.readList(attributes, AccountAttributeValue.class.getClassLoader());
        // Extras written as null are read back as null.
        extras = in.readBundle(getClass().getClassLoader());
    }

    /**
     * Creates an object from a database Cursor to an account table tuple. The cursor must be placed on the row with
     * this entry before calling this constructor.
     * 
     * @param c Cursor pointed to the account row.
     */
    public AccountValue(Cursor c) {
        // this() runs first so that attributes is non-null before the cursor fields are read.
        this();

        fromCursor(c);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        toContentValues(false).writeToParcel(dest, flags);
        dest.writeList(attributes);
        dest.writeBundle(extras);
    }

    /**
     * Converts the object to a {@link ContentValues} object. The object can then be inserted or updated in a Content
     * Provider.
     * 
     * @param excludeId If true, exclude the column identifier {@link #id}.
     * @return generated {@link ContentValues} object.
     */
    public ContentValues toContentValues(boolean excludeId) {
        ContentValues cv = new ContentValues();

        if (!excludeId) {
            cv.put("_id", id);
        }

        cv.put("display_name", displayName);
        cv.put("name", mName);
        cv.put("type", type);
        cv.put("cp_authority", cpAuthority);
        cv.put("status", status);
        cv.put("capabilities", capabilities);
        cv.put("package_name", packageName);
        cv.put("application_name", applicationName);
        cv.put("application_icon", applicationIcon);
        cv.put("application_icon_res_name", applicationIconResName);
        cv.put("color", color);
        cv.put("description", description);
        cv.put("local_acct_id", localAcctId);
        // profile_id is written only when a profile is set. When it is absent, fromContentValues
        // leaves profile unchanged.
        if (profile != null) {
            cv.put("profile_id", profile.serialNumber);
        }
        cv.put("color", color);
        // show_splat is written in its encoded string form, built from the two parts, not from
        // showSplat.
        cv.put("show_splat",
                ShowSplatCodec.encode("show_splat", showSplatFlagsA, showSplatFlagsB));
        cv.put("automatic_add_addresses_field_type", automaticAddAddressesFieldType);
        cv.put("automatic_add_addresses_list", automaticAddAddressesList);

        return cv;
    }

    /**
     * Constructs an object from a Content Provider {@link ContentValues} object.
     * 
     * @param cv The ContentValues object.
     */
    public void fromContentValues(ContentValues cv) {
        // Keys checked with containsKey leave the field unchanged when absent. The string fields
        // at the end are always overwritten, with null when absent.
        if (cv.containsKey("_id")) {
            this.id = cv.getAsLong("_id");
        }
        if (cv.containsKey("status")) {
            this.status = cv.getAsInteger("status");
        }
        if (cv.containsKey("capabilities")) {
            this.capabilities = cv.getAsLong("capabilities");
        }
        if (cv.containsKey("application_icon")) {
            this.applicationIcon = cv.getAsInteger("application_icon");
        }
        if (cv.containsKey("application_icon_res_name")) {
            this.applicationIconResName = cv.getAsString("application_icon_res_name");
        }
        if (cv.containsKey("color")) {
            this.color = cv.getAsInteger("color");
        }
        if (cv.containsKey("local_acct_id")) {
            this.localAcctId = cv.getAsLong("local_acct_id");
        }
        if (cv.containsKey("profile_id")) {
            this.profile = ProfileValue.fromSerialNumber(cv.getAsLong("profile_id"));
        }

        // fromCursor supplies the Long form, the stored flags: it becomes the pair that sets those
        // flags and clears all others. The String form is the encoded pair itself.
        if (cv.containsKey("show_splat")) {
            Object showSplatObj = cv.get("show_splat");
            if (showSplatObj instanceof Long) {
                showSplat = cv.getAsLong("show_splat");
                showSplatFlagsA = showSplat;
                showSplatFlagsB = ~showSplat;
            } else if (showSplatObj instanceof String) {
                ShowSplatCodec.Decoded decoded = ShowSplatCodec.decode("show_splat", cv.getAsString("show_splat"));
                showSplatFlagsA = decoded.flagsA;
                showSplatFlagsB = decoded.flagsB;
            }
        }
        if (cv.containsKey("color")) {
            this.color = cv.getAsInteger("color");
        }

        if (cv.containsKey("automatic_add_addresses_field_type")) {
            this.automaticAddAddressesFieldType = cv.getAsInteger("automatic_add_addresses_field_type");
        }
        if (cv.containsKey("automatic_add_addresses_list")) {
            this.automaticAddAddressesList = cv.getAsString("automatic_add_addresses_list");
        }

        this.displayName = cv.getAsString("display_name");
        this.mName = cv.getAsString("name");
        this.type = cv.getAsString("type");
        this.cpAuthority = cv.getAsString("cp_authority");
        this.packageName = cv.getAsString("package_name");
        this.applicationName = cv.getAsString("application_name");
        this.description = cv.getAsString("description");
    }

    /**
     * Constructs an object from a Cursor output by a Content Provider.
     * 
     * @param cursor The Cursor.
     */
    public void fromCursor(Cursor cursor) {
        ContentValues cv = new ContentValues();
        // The IfPresent helpers skip columns missing from the cursor, so a partial projection
        // works and those fields keep their previous values.
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, "_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "display_name");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "name");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "type");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "cp_authority");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "package_name");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "application_name");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "description");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, "status");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, "capabilities");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, "application_icon");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "application_icon_res_name");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, "color");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, "profile_id");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, "local_acct_id");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, cv, "show_splat");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, "color");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, "automatic_add_addresses_field_type");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, "automatic_add_addresses_list");
                
        fromContentValues(cv);
    }

    /**
     * Determines whether the account possesses a capability.
     * 
     * @param cap The capability.
     * @return True if the account has the capability, false if not.
     */
    public boolean hasCapability(long cap) {
        // The result is true if any bit of cap is set in capabilities. For example, capabilities
        // 0b0110 and cap 0b0011 gives true.
        return ((capabilities & cap) > 0);
    }


    /**
     * Loads an account tuple from the Accounts content provider.
     * 
     * @param context Application context.
     * @param accountId The account _id column.
     * @return An AccountValue object representing the account, or null on error.
     */
    public static AccountValue loadAccount(Context context, long accountId) {
        AccountValue account = null;
        Uri uri = ContentUris.withAppendedId(AccountsContract.CONTENT_URI, accountId);
        uri = AccountUris.toAccountUri(uri);
        Cursor cursor = context.getContentResolver().query(uri, AccountsContract.DEFAULT_PROJECTION, null,
                null, null);
        if (cursor != null) {
            try {
                // Only the first row is used; the break means the loop runs at most once. An empty
                // cursor leaves the result null.
                while (cursor.moveToFirst()) {
                    account = new AccountValue(cursor);
                    break;
                }
            } finally {
                cursor.close();
            }
        } else {
            // A null cursor is logged and null is returned.
            Logger.log(LogTags.TAG, "%s - null database cursor", Logger.getCallerName());
        }
        return account;
    }


}
