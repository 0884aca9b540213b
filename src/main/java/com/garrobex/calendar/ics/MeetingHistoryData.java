package com.garrobex.calendar.ics;

import com.garrobex.analytics.provider.AnalyticsContract;
import com.garrobex.common.util.Logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;

/**
 * Result of looking up the most recent recorded invite for an event, series or instance. All
 * fields keep their defaults when no matching history row exists.
 */
public class MeetingHistoryData {
    static final String TAG = "MeetingHistoryData";

    /**
     * The boolean result of queryHistory is discarded here, so a failed lookup still returns an
     * instance with default values.
     */
    public static MeetingHistoryData fromInvite(Context context, ContentValues values, long sequence, long timestamp, String accountName) {
        MeetingHistoryData historyData = new MeetingHistoryData();

        String uid = null, recurrenceId = null;
        if (values != null) {
            if (values.containsKey("uid2445"))
                uid = values.getAsString("uid2445");
            if (values.containsKey("originalInstanceTime"))
                recurrenceId = values.getAsString("originalInstanceTime");
        }

        historyData.queryHistory(context, accountName, uid, recurrenceId, sequence, timestamp);

        return historyData;
    }

    /**
     * Column order matters because queryHistory reads by index: 2 timestamp, 3 sequence, 4
     * account_id, 5 uri, 6 action_type. "reccurence_id" is spelled the same way in the WHERE
     * clause.
     */
    public static final String[] HISTORY_PROJECTION = new String[]{
            "_id",              // 0
            "reccurence_id",    // 1
            "timestamp",        // 2
            "sequence",         // 3
            "account_id",       // 4
            "uri",              // 5
            "action_type"       // 6
    };

    /**
     * This value will be true if there was already an invite for the current event / series
     */
    public boolean historyFound = false;

    /**
     * This value will be false if the current invite is later than what was found in history
     */
    public boolean inviteOutOfDate = false;

    /**
     * This value will be true if this invite is cancelling the event/series
     */
    public boolean eventCancelled = false;

    /**
     * This is the most recent recorded invite object from history
     */
    public String latestInvite = "";
    public String accountId = "";

    public MeetingHistoryData() {
        historyFound = false;
        inviteOutOfDate = false;
        eventCancelled = false;
        latestInvite = "";
        accountId = "";
    }

    /**
     * Restores the state saved by {@link #onSaveInstanceState()}.
     */
    public MeetingHistoryData(Parcelable parcelableData) {
        // The argument must be a Bundle, such as the one from onSaveInstanceState, or the cast
        // throws ClassCastException. A missing key keeps the field initializer value: false or "".
        Bundle stateBundle = (Bundle) parcelableData;
        historyFound = stateBundle.getBoolean("state_key_history_found", historyFound);
        inviteOutOfDate = stateBundle.getBoolean("state_key_invite_out_of_date", inviteOutOfDate);
        eventCancelled = stateBundle.getBoolean("state_key_event_cancelled", eventCancelled);
        latestInvite = stateBundle.getString("state_key_latest_invite", latestInvite);
        accountId = stateBundle.getString("state_key_account_id", accountId);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MeetingHistoryData)) {
            return false;
        }

        if (o == this) { // fast test for identity
            return true;
        }

        MeetingHistoryData other = (MeetingHistoryData) o;
        // latestInvite and accountId must be non-null, or this throws NullPointerException.
        // queryHistory only assigns them from non-null columns.
        if (this.historyFound != other.historyFound
                || this.inviteOutOfDate != other.inviteOutOfDate
                || this.eventCancelled != other.eventCancelled
                || !this.latestInvite.equals(other.latestInvite)
                || !this.accountId.equals(other.accountId)) {
            return false;
        }

        return true;
    }

    public Parcelable onSaveInstanceState() {
        Bundle superState = new Bundle();
        // Keys must match the ones read by the Parcelable constructor.
        superState.putBoolean("state_key_history_found", historyFound);
        superState.putBoolean("state_key_invite_out_of_date", inviteOutOfDate);
        superState.putBoolean("state_key_event_cancelled", eventCancelled);
        superState.putString("state_key_latest_invite", latestInvite);
        superState.putString("state_key_account_id", accountId);
        return superState;
    }

    /**
     * Returns false without touching any field when the context, account name or uid is missing,
     * or when no cursor comes back. True means the query ran, even if no row matched.
     */
    public boolean queryHistory(Context context, String accountName, String uid, String recurrenceId, long eventSequence, long rawStamp) {
        if (context == null) {
            Logger.error(TAG, "need context to look up meeting history");
            return false;
        }

        if (accountName == null || accountName.isEmpty()) {
            Logger.error(TAG, "need an account name to look up meeting history");
            return false;
        }

        // history is keyed by UID
        if (uid == null || uid.isEmpty()) {
            Logger.error(TAG, "need a UID to look up meeting history");
            return false;
        }

        // for recurring events - look for most up-to-date invite in series
        String wherePhrase = "UID=? AND account_name=? AND source_type=1";

        final String[] selectionArgs;
        // A recurrence id matches only that instance. Without one, only rows whose reccurence_id
        // is NULL match, so series rows and instance rows never mix.
        if (recurrenceId != null && !recurrenceId.isEmpty()) {
            // exact match - we only want this recurringEvent instance
            wherePhrase += " AND reccurence_id=?";
            selectionArgs = new String[]{uid, accountName, recurrenceId};
        } else {
            // null match - we only want non recurring events
            wherePhrase += " AND reccurence_id IS NULL";
            selectionArgs = new String[]{uid, accountName};
        }

        // LIMIT rides on the sort order so only the newest row by timestamp is returned.
        final String sortOrder = "timestamp DESC LIMIT 1";

        final Cursor historyCursor = context.getContentResolver().query(
                AnalyticsContract.MeetingHistory.CONTENT_URI, // URI Endpoint
                HISTORY_PROJECTION,                           // your field list
                wherePhrase,                                  // SQL WHERE clause, with "?" as placeholders
                selectionArgs,                                // the values replacing "?" in WHERE clause
                sortOrder                                     // sort order
        );
        if (historyCursor == null) {
            Logger.verbose(TAG, "could not obtain meeting history cursor");
            return false;
        }

        try {
            Logger.verbose(TAG, "Found this many history rows: %d", historyCursor.getCount());

            if (historyCursor.moveToFirst()) {
                // at least one meeting is tracked as having been scheduled
                historyFound = true;

                // check the timestamp
                long currentTimestamp = historyCursor.getLong(2);
                // A NULL stored sequence counts as 0.
                long currentSequence = historyCursor.isNull(3) ? 0 : historyCursor.getLong(3);
                // Example: incoming sequence 0 against stored 2, with rawStamp 1000 against stored
                // 2000, marks the invite out of date. An incoming sequence of 3 never does,
                // whatever the timestamps. Equal timestamps also keep the invite current.
                if (eventSequence <= currentSequence) {
                    // the incoming SEQUENCE is not newer than the one in history,
                    // so the timestamps decide
                    Logger.verbose(TAG, "sequence number is lower: %d : %d", eventSequence, currentSequence);
                    if (rawStamp < currentTimestamp) {
                        // the current event NOT postdating the date of current history = it's not the latest
                        Logger.verbose(TAG, "invite is out of date: %d : %d", rawStamp, currentTimestamp);
                        inviteOutOfDate = true;
                    }
                }
                if (!inviteOutOfDate) {
                    Logger.verbose(TAG, "invite is latest");
                }

                if (!historyCursor.isNull(5)) {
                    latestInvite = historyCursor.getString(5);
                }
                if (!historyCursor.isNull(4)) {
                    accountId = historyCursor.getString(4);
                }

                // Only action_type 8 sets eventCancelled. Every other value leaves it false.
                if (historyCursor.getInt(6) == 8) {
                    Logger.verbose(TAG, "event has been cancelled");
                    eventCancelled = true;
                }
            }
        } finally {
            // Closed in finally so the cursor is released even if a column read throws.
            historyCursor.close();
        }

        return true;
    }
}
