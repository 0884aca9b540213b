/*
 * Holds one notification-settings row with a default for every field. It moves through
 * ContentValues keyed by snake_case column names, both for storage and for parceling. readValues
 * overwrites only the fields whose keys are present, so a partial map leaves the remaining
 * defaults in place. toContentValues writes all fields, adding _id only when omitRowId is false.
 */
package com.garrobex.analytics.provider;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

/*
 * Represents a single notification settings row
 */
public class NotificationValue implements Parcelable {
    /**
     * -1 marks a row with no stored id; it stays -1 unless readValues finds an _id key.
     */
    public long rowId = -1;

    public long ruleId;

    public String mName;

    public boolean enabled = true;

    public String notificationUri = "content://settings/system/notification_sound";

    public int headsUp = 0;

    public int vibrate = 1;

    public int ledColor = 0xFFFF3333;

    public boolean isLevelOne = false;

    public boolean intrusive = false;

    /**
     * Starts from the field defaults and then applies whatever keys the parceled map holds.
     */
    public NotificationValue(final Parcel in) {
        readValues((ContentValues) ContentValues.CREATOR.createFromParcel(in));
    }

    public ContentValues toContentValues(final boolean omitRowId) {
        final ContentValues cv = new ContentValues();

        if (false == omitRowId) {
            cv.put("_id", rowId);
        }
        cv.put("rule_id", ruleId);
        cv.put("name", mName);
        cv.put("enabled", enabled);
        cv.put("notification_uri", notificationUri);
        cv.put("heads_up", headsUp);
        cv.put("vibrate", vibrate);
        cv.put("led_color", ledColor);
        cv.put("is_level_one", isLevelOne);
        cv.put("intrusive", intrusive);

        return cv;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Always includes _id, so rowId survives the round trip through the Parcel constructor.
     */
    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        final ContentValues cv = toContentValues(false);

        cv.writeToParcel(out, flags);
    }

    /**
     * Example: a map holding only vibrate 0 and enabled false yields rowId -1, ruleId 0, the
     * default uri and LED colour, headsUp 0, vibrate 0 and enabled false. A key that is present
     * with a null value makes the unboxing of getAsLong, getAsInteger or getAsBoolean throw
     * NullPointerException.
     */
    public void readValues(final ContentValues cv) {
        if (true == cv.containsKey("_id")) {
            rowId = cv.getAsLong("_id");
        }
        if (true == cv.containsKey("rule_id")) {
            ruleId = cv.getAsLong("rule_id");
        }
        if (true == cv.containsKey("name")) {
            mName = cv.getAsString("name");
        }
        if (true == cv.containsKey("enabled")) {
            enabled = cv.getAsBoolean("enabled");
        }
        if (true == cv.containsKey("notification_uri")) {
            notificationUri = cv.getAsString("notification_uri");
        }
        if (true == cv.containsKey("heads_up")) {
            headsUp = cv.getAsInteger("heads_up");
        }
        if (true == cv.containsKey("vibrate")) {
            vibrate = cv.getAsInteger("vibrate");
        }
        if (true == cv.containsKey("led_color")) {
            ledColor = cv.getAsInteger("led_color");
        }
        if (true == cv.containsKey("is_level_one")) {
            isLevelOne = cv.getAsBoolean("is_level_one");
        }
        if (true == cv.containsKey("intrusive")) {
            intrusive = cv.getAsBoolean("intrusive");
        }
    }

    public static final Creator<NotificationValue> CREATOR = new Creator<NotificationValue>() {
        @Override
        public NotificationValue createFromParcel(final Parcel in) {
            return new NotificationValue(in);
        }

        @Override
        public NotificationValue[] newArray(final int size) {
            return new NotificationValue[size];
        }
    };
}
