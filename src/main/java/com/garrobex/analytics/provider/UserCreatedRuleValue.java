/*
 * Holds one user-defined notification rule: name, account, sender and recipient lists, subject and
 * a set of matching flags. folderId and rowId default to -1 and enabled to true. toContentValues
 * flattens the address arrays into semicolon-joined strings and readValues splits them back.
 * Parceling sends that same ContentValues map, so the join and split rules decide what survives a
 * round trip.
 */
package com.garrobex.analytics.provider;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/*
 * Represents a single user-created notification rule row
 */
public class UserCreatedRuleValue implements Parcelable {
    public long rowId = -1;

    public String mName;

    public long accountId;

    public String accountName;

    public String[] senders;

    public String[] recipients;

    public String subject;

    public long importance;

    public boolean hasAttachment;

    public boolean sentDirectlyToMe;

    public boolean ccToMe;

    public boolean enterprise;

    public long folderId = -1;

    public boolean sentOnlyToMe;

    public boolean enabled = true;

    public boolean visible;

    public boolean isLevel1;

    public UserCreatedRuleValue() {
        super();
    }

    public UserCreatedRuleValue(final Parcel in) {
        readValues((ContentValues) ContentValues.CREATOR.createFromParcel(in));
    }

    public ContentValues toContentValues(final boolean omitRowId) {
        final ContentValues cv = new ContentValues();

        if (false == omitRowId) {
            cv.put("_id", rowId);
        }
        cv.put("name", mName);
        cv.put("account_id", accountId);
        cv.put("account_name", accountName);
        cv.put("enabled", enabled);
        cv.put("visible", visible);
        cv.put("is_level_1", isLevel1);

        cv.put("sender", (null != senders) && (senders.length > 0) ? joinAddresses(senders) : "");
        cv.put("recipient", (null != recipients) && (recipients.length > 0) ? joinAddresses(recipients) : "");

        // A null subject is stored as the empty string, so after a round trip subject reads back
        // as "" rather than null.
        cv.put("subject", (null != subject) ? subject : "");
        cv.put("importance", importance);
        cv.put("sent_directly_to_me", sentDirectlyToMe);
        cv.put("cc_to_me", ccToMe);
        cv.put("enterprise", enterprise);
        cv.put("folder_id", folderId);
        cv.put("sent_only_to_me", sentOnlyToMe);
        cv.put("has_attachment", hasAttachment);

        return cv;
    }

    /**
     * name, account_id and account_name are read without a containsKey check. name and accountName
     * become null when missing, and a missing or null account_id makes the long unboxing throw
     * NullPointerException. The other fields keep their defaults unless their keys are present.
     */
    public void readValues(final ContentValues cv) {
        if (true == cv.containsKey("_id")) {
            rowId = cv.getAsLong("_id");
        }
        mName = cv.getAsString("name");
        accountId = cv.getAsLong("account_id");
        accountName = cv.getAsString("account_name");

        if (true == cv.containsKey("enabled")) {
            enabled = cv.getAsBoolean("enabled");
        }
        if (true == cv.containsKey("visible")) {
            visible = cv.getAsBoolean("visible");
        }
        if (true == cv.containsKey("is_level_1")) {
            isLevel1 = cv.getAsBoolean("is_level_1");
        }

        // Because toContentValues writes "" for an empty list, an empty senders array comes back
        // as null rather than an empty array.
        if (true == cv.containsKey("sender")) {
            senders = splitAddresses(cv.getAsString("sender"));
        }
        if (true == cv.containsKey("recipient")) {
            recipients = splitAddresses(cv.getAsString("recipient"));
        }

        if (true == cv.containsKey("subject")) {
            subject = cv.getAsString("subject");
        }
        if (true == cv.containsKey("importance")) {
            importance = cv.getAsLong("importance");
        }
        if (true == cv.containsKey("sent_directly_to_me")) {
            sentDirectlyToMe = cv.getAsBoolean("sent_directly_to_me");
        }
        if (true == cv.containsKey("cc_to_me")) {
            ccToMe = cv.getAsBoolean("cc_to_me");
        }
        if (true == cv.containsKey("enterprise")) {
            enterprise = cv.getAsBoolean("enterprise");
        }
        if (true == cv.containsKey("folder_id")) {
            folderId = cv.getAsLong("folder_id");
        }
        if (true == cv.containsKey("sent_only_to_me")) {
            sentOnlyToMe = cv.getAsBoolean("sent_only_to_me");
        }
        if (true == cv.containsKey("has_attachment")) {
            hasAttachment = cv.getAsBoolean("has_attachment");
        }
    }

    public static final Parcelable.Creator<UserCreatedRuleValue> CREATOR = new Parcelable.Creator<UserCreatedRuleValue>() {
        @Override
        public UserCreatedRuleValue createFromParcel(final Parcel in) {
            return new UserCreatedRuleValue(in);
        }

        @Override
        public UserCreatedRuleValue[] newArray(final int size) {
            return new UserCreatedRuleValue[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        final ContentValues cv = toContentValues(false);

        cv.writeToParcel(out, flags);
    }

    /**
     * Joins with ";" and no spaces, so an address that itself contains ";" comes back as two
     * entries after splitAddresses.
     */
    private static String joinAddresses(final String[] addrs) {
        return TextUtils.join(";", addrs);
    }

    /**
     * Only the whole string is trimmed for the emptiness test; each piece keeps its own spaces, so
     * "a; b" gives "a" and " b". String.split drops trailing empty pieces, so "a;" gives just "a",
     * while ";a" gives "" and "a". A null argument throws NullPointerException at trim.
     */
    private static String[] splitAddresses(final String addrs) {
        // Trim whitespace and if the result is empty then don't split. The default behaviour of split when given an empty string is to return an array
        // containing a single empty string.
        return (false == addrs.trim().isEmpty()) ? addrs.split(";") : null;
    }
}
