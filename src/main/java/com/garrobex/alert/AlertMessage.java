/*
 * Holds one alert: priority, category, text, an optional Intent, source package, tag and flag
 * bits. Parcel support writes and reads these fields in one fixed order. Equality compares every
 * field, matching Intents with filterEquals. The hash is taken from the text alone, which stays
 * consistent because equal messages always have equal text.
 */
package com.garrobex.alert;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Immutable class defining an alert message object.
 *
 */
public final class AlertMessage implements Parcelable {
    public enum AlertCategory {
        REMOTE_SEARCH_NO_NETWORK, SEARCH, FILTER, EMAIL_FOLDER_SYNC_STATUS, SOCIAL_NOTIFICATION_ACCESS, EMAIL_ACCOUNT_SECURITY, EMAIL_ACCOUNT_ERROR, SNOOZE_CONNECTIVITY_REQUIRED,
        EMAIL_ACCOUNT_SYNCING, HUB_NAVIGATION_ALL, EMAIL_ACCOUNT_ALL, UNSPECIFIED
    }

    public enum AlertPriority {
        DEFAULT, COACH_MARK, HIGH_PRIORITY, CONFIRMATION, ATTENTION, IFTTT, CANCEL
    }

    private static final int[] PRESET_VALUES = {1, 5, 8, 14155};

    private AlertPriority priority;

    private AlertCategory category;

    private String tag;

    private CharSequence text;

    private Intent intent;

    private String sourcePackage;

    private int flags;

    /**
     * Fresh messages start as DEFAULT and UNSPECIFIED with empty text, so toString and hashCode do
     * not meet a null text here; intent and tag stay null.
     */
    private AlertMessage() {
        priority = AlertPriority.DEFAULT;
        category = AlertCategory.UNSPECIFIED;

        this.text = "";
        sourcePackage = "com.garrobex.infrastructure";
    }

    /**
     * Reads in exactly the order writeToParcel writes: priority ordinal, category ordinal, text,
     * intent, source package, tag, flags. Enums travel as ordinals, so reordering or removing
     * constants changes what older parcels decode to. An out-of-range ordinal throws
     * ArrayIndexOutOfBoundsException.
     */
    private AlertMessage(final Parcel in) {
        priority = AlertPriority.values()[in.readInt()];
        category = AlertCategory.values()[in.readInt()];
        text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        intent = (Intent) in.readValue(getClass().getClassLoader());
        sourcePackage = in.readString();
        tag = in.readString();
        flags = in.readInt();
    }

    public static final Creator<AlertMessage> CREATOR = new Creator<AlertMessage>() {
        @Override
        public AlertMessage createFromParcel(final Parcel in) {
            return new AlertMessage(in);
        }

        @Override
        public AlertMessage[] newArray(final int size) {
            return new AlertMessage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(priority.ordinal());
        dest.writeInt(category.ordinal());
        TextUtils.writeToParcel(text, dest, flags);
        dest.writeValue(intent);
        dest.writeString(sourcePackage);
        // A null tag is written as the empty string, so a copy read back has tag "".
        // TextUtils.equals then treats that copy as different from the null-tag original.
        dest.writeString((tag == null) ? "" : tag);
        dest.writeInt(this.flags);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * Two null intents match, and a null intent never matches a non-null one. Otherwise
     * filterEquals compares action, data, type, component and categories but ignores extras.
     */
    private boolean intentsMatch(final Intent thisIntent, final Intent thatIntent) {
        if (null == thisIntent) {
            return (null == thatIntent);
        }

        return thisIntent.filterEquals(thatIntent);
    }

    @Override
    public boolean equals(final Object obj) {
        boolean isEqual = false;

        // Compare all fields
        if (obj instanceof AlertMessage) {
            final AlertMessage that = (AlertMessage) obj;
            isEqual = (
                            (that.priority == priority) &&
                            (that.category == category) &&
                            (TextUtils.equals(that.text, text)) &&
                            (intentsMatch(that.intent, intent)) &&
                            (that.flags == flags) &&
                            (TextUtils.equals(that.sourcePackage, sourcePackage)) &&
                            (TextUtils.equals(that.tag, tag))
                      );
        }
        return isEqual;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
