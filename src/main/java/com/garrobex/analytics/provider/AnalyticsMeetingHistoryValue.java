/*
 * Holds one meeting-history record as twelve public string fields and converts it to and from a
 * ContentValues keyed by the MeetingHistory column names. The Parcel form is that same map:
 * writeToParcel parcels toContentValues(), and the Parcel constructor unpacks it through
 * readValues. A field added here therefore needs a matching put, get, equals term and hash term.
 * All values are kept as strings, including the timestamp, sequence and ids.
 */
package com.garrobex.analytics.provider;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class AnalyticsMeetingHistoryValue implements Parcelable {
    public String uid;

    public String recurrenceId;

    public String timestamp;

    public String accountName;

    public String accountType;

    public String accountId;

    public String uri;

    public String actionType;

    public String sourceType;

    public String sequence;

    public String additionalText;

    public String dtEnd;

    public AnalyticsMeetingHistoryValue() {}

    public AnalyticsMeetingHistoryValue(final Parcel in) {
        readValues((ContentValues) ContentValues.CREATOR.createFromParcel(in));
    }

    /**
     * Replaces all twelve fields. getAsString returns null for a missing key and converts a
     * non-string value, such as a number, with its toString.
     */
    private void readValues(final ContentValues cv) {
        uid = cv.getAsString(AnalyticsContract.MeetingHistory.COLUMN_UID);
        recurrenceId = cv.getAsString(AnalyticsContract.MeetingHistory.COLUMN_RECCURENCE_ID);
        timestamp = cv.getAsString(AnalyticsContract.MeetingHistory.COLUMN_TIMESTAMP);
        accountName = cv.getAsString(AnalyticsContract.MeetingHistory.COLUMN_ACCOUNT_NAME);
        accountType = cv.getAsString(AnalyticsContract.MeetingHistory.COLUMN_ACCOUNT_TYPE);
        accountId = cv.getAsString(AnalyticsContract.MeetingHistory.COLUMN_ACCOUNT_ID);
        uri = cv.getAsString(AnalyticsContract.MeetingHistory.COLUMN_URI);
        actionType = cv.getAsString(AnalyticsContract.MeetingHistory.COLUMN_ACTION_TYPE);
        sourceType = cv.getAsString(AnalyticsContract.MeetingHistory.COLUMN_SOURCE_TYPE);
        sequence = cv.getAsString(AnalyticsContract.MeetingHistory.COLUMN_SEQUENCE);
        additionalText = cv.getAsString(AnalyticsContract.MeetingHistory.COLUMN_ADDITIONAL_TEXT);
        dtEnd = cv.getAsString(AnalyticsContract.MeetingHistory.COLUMN_DTEND);
    }

    /**
     * Puts all twelve keys even when fields are null, so the map always has the same key set.
     * AnalyticsContract.MeetingHistory.columns lists only eight of these, without source type,
     * sequence, additional text and dtend.
     */
    public ContentValues toContentValues() {
        final ContentValues cv = new ContentValues();
        cv.put(AnalyticsContract.MeetingHistory.COLUMN_UID, this.uid);
        cv.put(AnalyticsContract.MeetingHistory.COLUMN_RECCURENCE_ID, this.recurrenceId);
        cv.put(AnalyticsContract.MeetingHistory.COLUMN_TIMESTAMP, this.timestamp);
        cv.put(AnalyticsContract.MeetingHistory.COLUMN_ACCOUNT_NAME, this.accountName);
        cv.put(AnalyticsContract.MeetingHistory.COLUMN_ACCOUNT_TYPE, this.accountType);
        cv.put(AnalyticsContract.MeetingHistory.COLUMN_ACCOUNT_ID, this.accountId);
        cv.put(AnalyticsContract.MeetingHistory.COLUMN_URI, this.uri);
        cv.put(AnalyticsContract.MeetingHistory.COLUMN_ACTION_TYPE, this.actionType);
        cv.put(AnalyticsContract.MeetingHistory.COLUMN_SOURCE_TYPE, this.sourceType);
        cv.put(AnalyticsContract.MeetingHistory.COLUMN_SEQUENCE, this.sequence);
        cv.put(AnalyticsContract.MeetingHistory.COLUMN_ADDITIONAL_TEXT, this.additionalText);
        cv.put(AnalyticsContract.MeetingHistory.COLUMN_DTEND, this.dtEnd);

        return cv;
    }

    @Override
    public String toString() {
        // Joins fields in parentheses, separated by commas; accountName is not included, and null
        // fields print as "null".
        return new StringBuilder().append("(").append(this.uid).append(", ")
               .append(this.recurrenceId).append(", ").append(this.timestamp).append(", ").append(this.accountType).append(", ").append(this.accountId)
               .append(", ").append(this.uri).append(", ")
               .append(this.actionType).append(", ").append(this.sourceType).append(", ").append(this.sequence).append(", ")
               .append(this.additionalText).append(", ")
               .append(this.dtEnd).append(")").toString();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof AnalyticsMeetingHistoryValue == false) {
            return false;
        }
        final AnalyticsMeetingHistoryValue another = (AnalyticsMeetingHistoryValue) o;
        // Compares all twelve fields with TextUtils.equals, so null equals null but not the empty
        // string.
        return (TextUtils.equals(this.uid, another.uid)
                && TextUtils.equals(this.recurrenceId, another.recurrenceId)
                && TextUtils.equals(this.timestamp, another.timestamp)
                && TextUtils.equals(this.accountName, another.accountName)
                && TextUtils.equals(this.accountType, another.accountType)
                && TextUtils.equals(this.accountId, another.accountId)
                && TextUtils.equals(this.uri, another.uri)
                && TextUtils.equals(this.actionType, another.actionType)
                && TextUtils.equals(this.sourceType, another.sourceType)
                && TextUtils.equals(this.sequence, another.sequence)
                && TextUtils.equals(this.additionalText, another.additionalText)
                && TextUtils.equals(this.dtEnd, another.dtEnd));
    }

    @Override
    public int hashCode() {
        // Sums the hashes of the non-null fields and lets int overflow wrap. Because addition
        // ignores order, uid "1" with sequence "2" hashes the same as uid "2" with sequence "1"
        // (49 + 50 = 99 either way). Equal records still get equal hashes, since equals checks the
        // same fields.
        int hash = 0;

        if (null != this.uid) {
            hash += this.uid.hashCode();
        }

        if (null != this.recurrenceId) {
            hash += this.recurrenceId.hashCode();
        }

        if (null != this.timestamp) {
            hash += this.timestamp.hashCode();
        }

        if (null != this.accountName) {
            hash += this.accountName.hashCode();
        }
        if (null != this.accountType) {
            hash += this.accountType.hashCode();
        }
        if (null != this.accountId) {
            hash += this.accountId.hashCode();
        }

        if (null != this.uri) {
            hash += this.uri.hashCode();
        }

        if (null != this.actionType) {
            hash += this.actionType.hashCode();
        }
        if (null != this.sourceType) {
            hash += this.sourceType.hashCode();
        }
        if (null != this.sequence) {
            hash += this.sequence.hashCode();
        }

        if (null != this.additionalText) {
            hash += this.additionalText.hashCode();
        }
        if (null != this.dtEnd) {
            hash += this.dtEnd.hashCode();
        }

        return hash;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The Parcel holds the ContentValues map rather than the fields in sequence, so reading
        // depends on the column keys, not on write order.
        final ContentValues cv = toContentValues();

        cv.writeToParcel(dest, flags);
    }

    /**
     * Recreates each record through the Parcel constructor, which unpacks the map written by
     * writeToParcel.
     */
    public static final Parcelable.Creator<AnalyticsMeetingHistoryValue> CREATOR = new Parcelable.Creator<AnalyticsMeetingHistoryValue>() {
        @Override
        public AnalyticsMeetingHistoryValue createFromParcel(final Parcel in) {
            return new AnalyticsMeetingHistoryValue(in);
        }

        @Override
        public AnalyticsMeetingHistoryValue[] newArray(final int size) {
            return new AnalyticsMeetingHistoryValue[size];
        }
    };
}
