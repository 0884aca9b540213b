package com.garrobex.message.service;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

/** Data bean class representing an account attribute database tuple.
 *
 */
public class AccountAttributeValue implements Parcelable {

    /** Account attribute id. */
    public long id = -1;
    /** Account id. */
    public long accountKey;
    /** Attribute value, stored as a binary representation. */
    public byte[] value;
    /** Attribute name. */
    public String mName;
    /** Attribute value type: 1 for an integer, 3 for a string, anything else for raw bytes. */
    public int valueType;
    /** Attribute PIM type. */
    public String pimType;

    /**
     * The parcel holds only a ContentValues, so createFromParcel and writeToParcel must stay in
     * step.
     */
    public static final Parcelable.Creator<AccountAttributeValue> CREATOR =
            new Parcelable.Creator<AccountAttributeValue>() {

                public AccountAttributeValue createFromParcel(Parcel in) {
                    return new AccountAttributeValue(in);
                }

                @Override
                public AccountAttributeValue[] newArray(int size) {
                    return new AccountAttributeValue[size];
                }
            };

    /** Creates an object with default values.
     *
     */
    public AccountAttributeValue() {
    }

    /** Creates an object from a parcel.
     *
     * @param in the parcel.
     */
    public AccountAttributeValue(Parcel in) {
        // valueType is not in the ContentValues, so an object read from a parcel has valueType 0.
        fromContentValues(ContentValues.CREATOR.createFromParcel(in));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id is always included so that it survives parceling.
        toContentValues(false).writeToParcel(dest, flags);
    }

    /** Converts the object to a {@link ContentValues} object. The object
     * can then be inserted or updated in a Content Provider.
     *
     * @param excludeId If true, exclude the column identifier {@link #id}.
     * @return generated {@link ContentValues} object.
     */
    public ContentValues toContentValues(boolean excludeId) {
        ContentValues cv = new ContentValues();

        if (!excludeId) {
            cv.put("_id", id);
        }

        cv.put("account_key",
                accountKey);
        cv.put("name", mName);
        cv.put("pim_type", pimType);
        // value must be non-null for types 1 and 3, because new String(null) throws.
        switch (valueType) {
        case 1:
            // The bytes must spell a decimal integer in the default charset; for example "42"
            // becomes Integer 42. Anything else throws NumberFormatException.
            cv.put("value", new Integer(Integer.parseInt(new String(value))));
            break;
        case 3:
            cv.put("value", new String(value));
            break;
        default:
            cv.put("value", value);
            break;
        }

        return cv;
    }

    /** Constructs an object from a Content Provider {@link ContentValues}
     * object.
     *
     * @param cv The ContentValues object.
     */
    public void fromContentValues(ContentValues cv) {
        if (cv.containsKey("_id")) {
            this.id = cv.getAsLong("_id");
        }
        if (cv.containsKey("account_key")) {
            this.accountKey = cv
                    .getAsLong("account_key");
        }
        if (cv.containsKey("value")) {
            // Strings and Integers are stored as their text bytes, so Integer 42 becomes the bytes
            // of "42". A Boolean becomes the single character '1' or '0'.
            if (cv.get("value") instanceof String
                    || cv.get("value") instanceof Integer) {
                this.value = cv.getAsString("value")
                        .getBytes();
            } else if (cv.get("value") instanceof Boolean) {
                this.value = new byte[1];
                if (cv.getAsBoolean("value")) {
                    this.value[0] = '1';
                } else {
                    this.value[0] = '0';
                }
            } else {
                this.value = cv.getAsByteArray("value");
            }
        }
        // name and pimType are always overwritten and become null when absent.
        this.mName = cv.getAsString("name");
        this.pimType = cv.getAsString("pim_type");
    }
}
