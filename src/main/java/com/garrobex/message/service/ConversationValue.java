/*
 * Holds one conversation row as public fields and moves it between three forms: the fields, a
 * ContentValues keyed by column name, and a Parcel. toValues builds the ContentValues, and
 * loadFromValues fills the fields back from one. The Parcel form is just that ContentValues,
 * written by writeToParcel and read back by the Parcel constructor, so both directions must use
 * the same column keys. The two URI fields travel as strings and are parsed again on load.
 */
package com.garrobex.message.service;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.text.TextUtils;

public class ConversationValue implements Parcelable {
    /**
     * Ids default to -1 and counts to 0, so a fresh object that is never loaded still writes a
     * defined value for every numeric column.
     */
    public long accountId = -1;
    public long state = 0;
    public Uri entityUri;
    public long lastMessageId = -1;
    public Uri lastMessageEntityUri;
    public long lastMessageTimestamp = 0;
    public long lastMessageState = 0;

    public long lastInboundMessageState = 0;
    public String participants;
    public long rowId = -1;
    public String serverId;
    public String mimeType;
    public String mName;
    public String subject;
    public String summary;
    public long unreadCount = 0;
    public long draftCount = 0;
    public long sentCount = 0;
    public long errorCount = 0;
    public long filedCount = 0;
    public long inboundCount = 0;
    public long flaggedCount = 0;
    public long highImportanceCount = 0;
    public long lowImportanceCount = 0;
    public long meetingInviteCount = 0;
    public long totalMessageCount = 0;
    public long totalAttachmentCount = 0;

    public String systemExtrasText;

    public ConversationValue() {
    }

    /**
     * Reads exactly what writeToParcel wrote: one ContentValues, from which loadFromValues
     * restores every field.
     */
    public ConversationValue(Parcel parcel) {
        loadFromValues(ContentValues.CREATOR.createFromParcel(parcel));
    }

    public static final Creator<ConversationValue> CREATOR = new Creator<ConversationValue>() {
        @Override
        public ConversationValue createFromParcel(Parcel parcel) {
            return new ConversationValue(parcel);
        }

        @Override
        public ConversationValue[] newArray(int size) {
            return new ConversationValue[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * Writes toValues(false), so the row id is included and a parcelled copy keeps its identity.
     * Nothing else follows the ContentValues in the parcel, which the Parcel constructor relies
     * on.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        toValues(false).writeToParcel(parcel, flags);
    }

    /**
     * With bUpdate true the _id column is left out, so the result can be used in an update without
     * touching the row's id. Every other column is always put, with null strings stored as nulls,
     * except the two URIs.
     */
    public ContentValues toValues(boolean bUpdate) {
        ContentValues values = new ContentValues();

        // The row id is only written when this is not an update.
        if (!bUpdate) {
            values.put(BaseColumns._ID, rowId);
        }
        // A null URI adds no key at all rather than a null value. loadFromValues turns a missing
        // or empty string back into null, so both cases come back as null.
        if (entityUri != null) {
            values.put("entity_uri",
                    entityUri.toString());
        }
        if (lastMessageEntityUri != null) {
            values.put("last_message_entity_uri",
                    lastMessageEntityUri.toString());
        }
        values.put("mime_type", mimeType);
        values.put("server_id", serverId);
        values.put("account_id", accountId);
        values.put("name", mName);
        values.put("subject", subject);
        values.put("state", state);
        values.put("participants", participants);
        values.put("summary", summary);
        values.put("last_message_id", lastMessageId);
        values.put("last_message_timestamp",
                lastMessageTimestamp);
        values.put("last_message_state", lastMessageState);
        values.put("last_inbound_message_state",
                lastInboundMessageState);
        values.put("unread_count", unreadCount);
        values.put("draft_count", draftCount);
        values.put("sent_count", sentCount);
        values.put("error_count", errorCount);
        values.put("filed_count", filedCount);
        values.put("sent_count", sentCount);
        values.put("inbound_count", inboundCount);
        values.put("flagged_count", flaggedCount);
        values.put("high_importance_count", highImportanceCount);
        values.put("low_importance_count", lowImportanceCount);
        values.put("meeting_invite_count", meetingInviteCount);
        values.put("total_message_count", totalMessageCount);
        values.put("total_attachment_count", totalAttachmentCount);
        values.put("system_extras_text", systemExtrasText);
        return values;
    }

    public void loadFromValues(ContentValues values) {
        // Every key read here with getAsLong and unboxed into a long field must be present with a
        // numeric value, because a missing key yields null and unboxing it throws. A ContentValues
        // from toValues carries all of them, and includes _id only when built with bUpdate false.
        rowId = values.getAsLong(BaseColumns._ID);
        String entityUriString = values.getAsString("entity_uri");
        entityUri = !TextUtils.isEmpty(entityUriString)
                ? Uri.parse(entityUriString)
                : null;
        mimeType = values.getAsString("mime_type");
        serverId = values.getAsString("server_id");
        accountId = values.getAsLong("account_id");
        mName = values.getAsString("name");
        subject = values.getAsString("subject");
        state = values.getAsLong("state");
        participants = values.getAsString("participants");
        summary = values.getAsString("summary");
        String lastMessageEntityUriString = values
                .getAsString("last_message_entity_uri");
        lastMessageEntityUri = !TextUtils.isEmpty(lastMessageEntityUriString)
                ? Uri.parse(lastMessageEntityUriString)
                : null;
        // Only this id is guarded, so when the key is absent lastMessageId keeps its current
        // value, which is -1 on a new object.
        if(values.containsKey("last_message_id"))
        {
            lastMessageId = values.getAsLong("last_message_id");
        }
        lastMessageTimestamp = values
                .getAsLong("last_message_timestamp");
        lastMessageState = values
                .getAsLong("last_message_state");
        lastInboundMessageState = values
                .getAsLong("last_inbound_message_state");
        unreadCount = values.getAsLong("unread_count");
        draftCount = values.getAsLong("draft_count");
        sentCount = values.getAsLong("sent_count");
        errorCount = values.getAsLong("error_count");
        filedCount = values.getAsLong("filed_count");
        inboundCount = values.getAsLong("inbound_count");
        flaggedCount = values.getAsLong("flagged_count");
        highImportanceCount = values.getAsLong("high_importance_count");
        lowImportanceCount = values.getAsLong("low_importance_count");
        meetingInviteCount = values.getAsLong("meeting_invite_count");
        totalMessageCount = values.getAsLong("total_message_count");
        totalAttachmentCount = values.getAsLong("total_attachment_count");
        systemExtrasText = values.getAsString("system_extras_text");
    }

    /**
     * Prints only the identity fields, as [serverId rowId,accountId]. For example, serverId null,
     * rowId 7 and accountId 3 give "[null 7,3]".
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append('[');
        builder.append(serverId);
        builder.append(' ');
        builder.append(rowId);
        builder.append(',');
        builder.append(accountId);
        builder.append(']');
        return builder.toString();
    }
}
