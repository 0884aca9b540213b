/*
 * Holds one message row with its contacts, bodies and attachments as a Parcelable value, and moves
 * it between a cursor, ContentValues, a Parcel and the message content provider. Rows are copied
 * by loadFromCursor into a ContentValues map and then applied by updateFromValues. toContentValues
 * builds the reverse map, which also feeds writeToParcel. The state field is a 64-bit flag mask
 * that the instance methods change through applyStateBits, which also keeps running masks of bits
 * set and cleared. Static helpers load messages by id, entity URI or conversation, and push
 * state-flag changes to the provider as an encoded set/clear pair.
 */
package com.garrobex.message.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garrobex.common.LogTags;
import com.garrobex.common.util.Logger;
import com.garrobex.common.util.ShowSplatCodec;
import com.garrobex.message.observer.SyncUris;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.provider.MessageContract;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class MessageValue implements Parcelable {
    public String mimeType;
    public String conversationMimeType;
    /**
     * Stays -1 until a profile id is read from ContentValues; loadFromCursor fills it from the
     * cursor's profile serial number when it is given a context.
     */
    public long profileId = -1;
    /**
     * -1 marks a message that has not been stored yet; isNew and ensureAttachmentList depend on
     * this value.
     */
    public long messageId = -1;
    public String conversationServerId;
    public String sender;
    public String senderAddress;
    /**
     * Starts empty rather than null, and readStrings also falls back to an empty string when the
     * key is missing.
     */
    public String subject = "";
    public long timestamp;
    public long creationTimestamp;
    public long replyStateTimestamp;
    public Uri entityUri;
    public Uri conversationEntityUri;
    public String bodyPreview;
    public String remoteId;
    public String meetingInfo;
    public long accountId;
    public boolean dirty;
    public boolean deleted;
    public String sync1;
    public String sync2;
    public String sync3;
    public String sync4;
    public String sync5;
    public boolean downloadImages;
    /**
     * Boxed so that toContentValues can leave the column out entirely when no class is known.
     */
    public Integer messageClass;
    public String messageMimeUri;

    private List<MessageBodyValue> bodies;
    private List<MessageContactValue> contacts;
    protected List<MessageAttachmentValue> attachments;
    /**
     * -1 means the count was never loaded; any other value comes from countNonInlineAttachments or
     * from the attachment_count column.
     */
    protected int attachmentCount;
    /**
     * Bit mask of state flags, written as a plain long by toContentValues, while provider updates
     * go through buildStateValues instead.
     */
    private long state;
    /**
     * Boxed so that an unknown folder is written as a null column value rather than 0.
     */
    private Long folderId;

    // Bits which have been set/cleared in state manipulation
    private long stateSetBits;
    /**
     * A bit sits in at most one of stateSetBits and stateClearBits; applyStateBits moves it
     * between them, so the latest request for that bit wins.
     */
    private long stateClearBits;

    // Keep track of message values that are going to go into the db
    private ContentValues pendingValues;

    /**
     * Creates an empty, unsaved message whose attachment count is unknown (-1) and which records
     * no pending column changes.
     */
    public MessageValue() {
        bodies = new ArrayList<MessageBodyValue>();
        contacts = new ArrayList<MessageContactValue>();
        attachments = new ArrayList<MessageAttachmentValue>();
        attachmentCount = -1;
        state = 0;
        stateSetBits = 0;
        stateClearBits = 0;
        pendingValues = null;
    }

    /**
     * Reads back what writeToParcel wrote, in the same order: the column map first, then the
     * contact, body and attachment lists.
     */
    public MessageValue(Parcel in) {
        final ContentValues values = ContentValues.CREATOR.createFromParcel(in);
        updateFromValues(values);
        contacts = new ArrayList<MessageContactValue>();
        in.readList(contacts, MessageContactValue.class.getClassLoader());
        bodies = new ArrayList<MessageBodyValue>();
        in.readList(bodies, MessageBodyValue.class.getClassLoader());
        attachments = new ArrayList<MessageAttachmentValue>();
        in.readList(attachments, MessageAttachmentValue.class.getClassLoader());

        // The parcelled count is replaced by a recount of the attachments just read, which also
        // sets or clears bit 0x10000 to match.
        updateAttachmentCount();
    }
    
    /**
    *
    * @param mimeType Type of message
    */
    public void setMimeType(String mimeType) {
        // When pendingValues exists, which is only for messages built from a cursor, the new value
        // is also recorded under its column name.
        Logger.debug("MessageValue", "setMimeType: %s", mimeType);
        this.mimeType = mimeType;

        if (pendingValues != null) {
            pendingValues.put("mime_type", this.mimeType);
        }
   }

    /**
     *
     * @param subject Subject to set
     */
    public void setSubject(String subject) {
        Logger.debug("MessageValue", "setSubject: %s", subject);
        this.subject = subject;

        // Same recording rule as setMimeType; messages built without a cursor keep pendingValues
        // null and skip this step.
        if (pendingValues != null) {
            pendingValues.put("subject", this.subject);
        }
    }

    /**
     * Get attachment count of the message
     *
     * @return Attachment count, or -1 if it was never loaded or initialized
     */
    public int getAttachmentCount() {
        return attachmentCount;
    }

    /**
     * Recounts the whole list instead of adjusting by one, so inline parts added in a batch are
     * excluded consistently.
     */
    protected void updateAttachmentCount() {
        attachmentCount = countNonInlineAttachments(attachments);

        if (pendingValues != null) {
            pendingValues.put("attachment_count", attachmentCount);
        }

        // State bit 0x10000 marks a message with attachments
        if (attachmentCount > 0) {
            // forceStateBits is needed here because 0x10000 lies outside the mask that
            // setStateBits may change.
            forceStateBits(65536L);
        } else {
            clearStateBits(65536L);
        }
    }

    /**
     * Calls this() first so the lists exist before the cursor row is copied.
     */
    public MessageValue(Context context, Cursor c) {
        this();
        loadFromCursor(context, c);
        // Created only after loading, so the copied columns are not recorded; only later setter
        // changes are.
        pendingValues = new ContentValues();
    }

    public long getState() {
        return state;
    }

    /**
     * Persistently set message read state. This will result in a database write.
     *
     * @param context Caller context
     * @param messageUri URI of message to update
     * @param read True to set the READ bit and clear UNREAD bit, false otherwise
     * @return The number of entries updated
     */
    public static int setRead(Context context, Uri messageUri, boolean read) {
        Logger.debug("MessageValue", "setRead: %s", messageUri.toString());
        // Exactly one of READ and UNREAD goes into each mask, and buildStateValues may widen both
        // masks before the provider update.
        long bitsToSet = read ? MessageContract.Messages.StateFlags.READ : MessageContract.Messages.StateFlags.UNREAD;
        long bitsToClear = read ? MessageContract.Messages.StateFlags.UNREAD : MessageContract.Messages.StateFlags.READ;
        return updateStateFlags(context, messageUri, bitsToSet, bitsToClear);
    }

    /**
     * Replace the state bits that may be changed by this call with the given bitmask.
     * If bit 0x1 is set then bit 0x100 is cleared as well.
     *
     * @param stateToSet The new values of the allowed state bits
     */

    public void setStateBits(final long stateToSet) {
        // The bits actually allowed to be set
        final long allowedBits = 0x201c1f0001001L;

        // Calculate sets
        final long bitsToSet = stateToSet & allowedBits;

        // Every allowed bit missing from stateToSet is cleared, so callers must pass the full
        // wanted value of those bits, not only changes. Example: with state 0x10001 and stateToSet
        // 0x1000, bitsToSet is 0x1000 and bitsToClear is the whole allowed mask, so bit 0 is
        // cleared, 0x1000 is set and 0x10000, outside the mask, is kept, giving 0x11000.
        final long bitsToClear;
        if ((stateToSet & 1L) != 0) {
            bitsToClear = allowedBits | 0x100L;
        } else {
            bitsToClear = allowedBits;
        }
        applyStateBits(bitsToSet, bitsToClear);
    }

    private void applyStateBits(long bitsToSet, long bitsToClear) {
        // Bits in bitsToSet win over the same bits in bitsToClear, which is what lets
        // forceStateBits pass one mask as both arguments and still set it.
        stateClearBits = (stateClearBits | bitsToClear) & ~bitsToSet;
        stateSetBits  = (stateSetBits & ~bitsToClear) | bitsToSet ;
        // Bits named in neither running mask keep their current value; for example, state 0x81
        // after clearStateBits(0x80) becomes 0x1.
        state = (state & ~stateClearBits) | stateSetBits;
    }

    /**
     * Clear state bits using a state bitmask.
     *
     * @param stateToClear The bits we want to clear
     */
    public void clearStateBits(final long stateToClear) {
        // Nothing is set, so every bit in stateToClear ends up 0, whether or not setStateBits may
        // change it.
        applyStateBits(0, stateToClear);
    }

    /**
     * Force states bits, including bits that setStateBits does not allow to be changed.
     *
     * @param stateToSet The bits we want to set
     */
    public void forceStateBits(final long stateToSet) {
        // Passing the same mask as both set and clear removes those bits from the clear record and
        // adds them to the set record.
        applyStateBits(stateToSet, stateToSet);
    }

    /**
     * Check whether the message is not marked unread.
     *
     * @return True if state bit 0x80 is not set
     */
    public boolean isSomeStateFlagUnset() {
        // Reads only the in-memory state; the static updateStateFlags does not change this
        // instance, so its effect shows only after a reload.
        return (state & 0x80L) == 0;
    }

    public void addContact(final MessageContactValue contactValue) {
        // Duplicates are kept; nothing checks whether the contact is already in the list.
        contacts.add(contactValue);
    }

    public void addContacts(final List<MessageContactValue> newContacts) {
        contacts.addAll(newContacts);
    }

    public void clearContacts() {
        contacts.clear();
    }

    public void addBody(final MessageBodyValue bodyValue) {
        // Each body is stamped with this message's id when it is added, so a body added while the
        // message is still new carries -1.
        bodyValue.messageId = messageId;
        bodies.add(bodyValue);
    }

    public void addAttachment(final MessageAttachmentValue attachmentValue) {
        // Throws for a saved message whose attachment count was never loaded, before the list is
        // touched.
        ensureAttachmentList();
        attachments.add(attachmentValue);
        updateAttachmentCount();
    }

    private void ensureAttachmentList() {
        if (attachmentCount < 0) {
            // A new message has nothing stored, so zero is a valid starting count.
            if (isNew()) {
                attachmentCount = 0;
            } else {
                throw new UnsupportedOperationException("Attachment count not loaded / initialized. " +
                        "Cannot add attachment(s). Attachment count needs to be in projection / initialized by clearAttachments()");
            }
        }
        if (attachments == null) {
            attachments = new ArrayList<MessageAttachmentValue>();
        }
    }

    /**
     * Example: one part with a null mimeType, one image/png part for which hasFlag(2048) is true
     * and one image/png part without the flag give 2. The flag alone excludes nothing; it must
     * come with one of the listed type prefixes. An empty list gives 0.
     */
    public static int countNonInlineAttachments(List<MessageAttachmentValue> attachmentList) {
        int count = 0;
        for (MessageAttachmentValue attachmentValue : attachmentList) {
            if (attachmentValue.mimeType == null) {
                // A part with no MIME type cannot match any excluded prefix, so it is counted.
                count++;
            } else {
                // Inline images and signature parts are not counted
                if ((attachmentValue.hasFlag(2048) &&
                        (attachmentValue.mimeType.startsWith("image/")
                                || attachmentValue.mimeType.startsWith("application/pkcs7-signature")
                                || attachmentValue.mimeType.startsWith("application/pkcs7-mime")
                                || attachmentValue.mimeType.startsWith("application/x-pkcs7-mime")
                                || attachmentValue.mimeType.startsWith("application/p7m")))) {
                    continue;
                }
                count++;
            }
        }
        return count;
    }

    public void addAttachments(List<MessageAttachmentValue> values) {
        // Same precondition as addAttachment; the count is recomputed once, after the whole batch
        // is added.
        ensureAttachmentList();
        for (MessageAttachmentValue attachment : values) {
            attachments.add(attachment);
        }

        updateAttachmentCount();
    }

    public List<MessageContactValue> getContacts() {
        // Returns the list itself, so changes made by a caller alter this message directly.
        return contacts;
    }

    public List<MessageBodyValue> getBodies() {
        return bodies;
    }

    public List<MessageAttachmentValue> getAttachments() {
        // Changes made through the returned list do not update attachmentCount until
        // updateAttachmentCount or reloadAttachments runs.
        return attachments;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The column map includes _id, so the Parcel constructor restores messageId; the three
        // lists follow in the order the constructor reads them.
        toContentValues(false).writeToParcel(out, flags);
        out.writeList(contacts);
        out.writeList(bodies);
        out.writeList(attachments);
    }

    /**
     * Parcel factory; createFromParcel and newArray delegate to helpers that call the Parcel
     * constructor or allocate an empty array.
     */
    public static final Creator<MessageValue> CREATOR = new Creator<MessageValue>() {
        public MessageValue newMessage (Parcel input) {return new MessageValue(input);};
        public MessageValue[] newMessageArray (int size) {return new MessageValue[size];};
        public MessageValue createFromParcel(Parcel in) {return newMessage(in);}
        public MessageValue[] newArray(int size) {return newMessageArray(size);}
    };

    /**
     * Used to indicate if the message will be created in a content provider
     *
     * @return True if this is a newly created message that has not been saved in the db
     */
    public boolean isNew() {
        // -1 is the default of messageId and stays until an _id value is read.
        return messageId == -1;
    }

    /**
     * writeAsZeros only decides whether _id is included: false includes it, true leaves it out.
     */
    public ContentValues toContentValues(boolean writeAsZeros) {
        final ContentValues values = new ContentValues();
        if (!writeAsZeros) {
            values.put("_id", messageId);
        }
        // These optional columns are omitted when null, while the unconditional puts below write
        // null values.
        if (entityUri != null) {
            values.put("entity_uri", entityUri.toString());
        }
        if (conversationEntityUri != null) {
            values.put("conversation_entity_uri", conversationEntityUri.toString());
        }
        if (conversationServerId != null) {
            values.put("conversation_server_id", conversationServerId);
        }
        if (conversationMimeType != null) {
            values.put("conversation_mime_type", conversationMimeType);
        }
        values.put("mime_type", mimeType);
        values.put("sender", sender);
        values.put("sender_address", senderAddress);
        values.put("timestamp", timestamp);
        values.put("creation_timestamp", creationTimestamp);
        values.put("reply_state_timestamp", replyStateTimestamp);
        values.put("subject", subject);
        values.put("state", state);
        values.put("body_preview", bodyPreview);
        values.put("remote_id", remoteId);
        // A null folderId is written as a null column value.
        values.put("folder_id", folderId);
        values.put("account_id", accountId);
        // Booleans are stored as 1 or 0, matching the == 1 checks in updateFromValues.
        values.put("dirty", dirty ? 1 : 0);
        values.put("deleted", deleted ? 1 : 0);
        putSyncFields(values);
        values.put("meeting_info", meetingInfo);
        if (messageClass != null) {
            values.put("message_class", messageClass);
        }
        if (messageMimeUri != null) {
            values.put("message_mime_uri", messageMimeUri);
        }

        putAttachmentCount(values);
        return values;
    }

    private void putAttachmentCount(ContentValues values) {
        // An unknown count (-1) is stored as 0, so the column never holds the sentinel.
        values.put("attachment_count", attachmentCount == -1 ? 0 : attachmentCount);
    }

    private void putSyncFields(ContentValues values) {
        values.put("sync1", sync1);
        values.put("sync2", sync2);
        values.put("sync3", sync3);
        values.put("sync4", sync4);
        values.put("sync5", sync5);
    }

    /**
     * Fields read by readIds, readTimestamps and the state and boolean checks change only when
     * their key is present. readStrings overwrites every string field, leaving null or an empty
     * default for missing keys. A present numeric key must hold a non-null value, because it is
     * unboxed.
     */
    public void updateFromValues(ContentValues values) {
        readIds(values);
        String tmpString;

        tmpString = values.getAsString("entity_uri");
        // Both null and an empty string leave the URI null instead of parsing an empty Uri.
        entityUri = !TextUtils.isEmpty(tmpString) ? Uri.parse(tmpString) : null;

        tmpString = values.getAsString("conversation_entity_uri");
        conversationEntityUri = !TextUtils.isEmpty(tmpString) ? Uri.parse(tmpString) : null;

        readTimestamps(values);

        if (values.containsKey("state")) {
            state = values.getAsLong("state");
        }

        if (values.containsKey("body_preview")) {
            bodyPreview = values.getAsString("body_preview");
        }

        if (values.containsKey("dirty")) {
            // Only the value 1 means true; 0 or any other number gives false.
            dirty = values.getAsInteger("dirty") == 1;
        }

        if (values.containsKey("deleted")) {
            deleted = values.getAsInteger("deleted") == 1;
        }

        readStrings(values);

        if (values.containsKey("download_images")) {
            downloadImages = values.getAsInteger("download_images") == 1;
        }

        if (values.containsKey("attachment_count")) {
            // The -1 sentinel is replaced only when the column is in the source, so a message
            // loaded without it still refuses addAttachment.
            attachmentCount = values.getAsInteger("attachment_count");
        }
    }

    private void readTimestamps(ContentValues values) {
        if (values.containsKey("timestamp")) {
            timestamp = values.getAsLong("timestamp");
        }

        if (values.containsKey("creation_timestamp")) {
            creationTimestamp = values.getAsLong("creation_timestamp");
        }

        if (values.containsKey("reply_state_timestamp")) {
            replyStateTimestamp = values.getAsLong("reply_state_timestamp");
        }
    }

    private void readIds(ContentValues values) {
        // The profile id arrives under an extras key rather than a column name; putCursorIds adds
        // it when a profile is found.
        if (values.containsKey("com.garrobex.extras.profile.id")) {
            profileId = values.getAsLong("com.garrobex.extras.profile.id");
        }
        if (values.containsKey("_id")) {
            messageId = values.getAsLong("_id");
        }
        if (values.containsKey("account_id")) {
            accountId = values.getAsLong("account_id");
        }
        if (values.containsKey("folder_id")) {
            folderId = values.getAsLong("folder_id");
        }
    }

    private void readStrings(ContentValues values) {
        mimeType = values.getAsString("mime_type");
        conversationServerId = values.getAsString("conversation_server_id");
        conversationMimeType = values.getAsString("conversation_mime_type");
        // getStringOrDefault keeps these three from ever becoming null; the other string fields
        // may.
        sender = getStringOrDefault(values, "sender", "");
        senderAddress = getStringOrDefault(values, "sender_address", "");
        subject = getStringOrDefault(values, "subject", "");
        remoteId = values.getAsString("remote_id");
        meetingInfo = values.getAsString("meeting_info");
        messageClass = values.getAsInteger("message_class");
        messageMimeUri = values.getAsString("message_mime_uri");

        sync1 = values.getAsString("sync1");
        sync2 = values.getAsString("sync2");
        sync3 = values.getAsString("sync3");
        sync4 = values.getAsString("sync4");
        sync5 = values.getAsString("sync5");
    }

    private String getStringOrDefault(ContentValues values, String key, String defaultVal) {
        // Any stored object is converted with toString, so a number stored under the key comes
        // back as its decimal text.
        final Object str = values.get(key);
        return str != null ? str.toString() : defaultVal;
    }

    /**
     * Copies only the columns present in the cursor, so a narrow projection leaves missing numeric
     * fields unchanged; string fields are still reset by readStrings. The attachment, body and
     * contact lists are not loaded here.
     */
    public void loadFromCursor(Context context, Cursor c) {
        // Load message from database
        final ContentValues values = new ContentValues();
        putCursorIds(context, c, values);
        DatabaseUtils.cursorStringToContentValuesIfPresent(c, values, "entity_uri");
        DatabaseUtils.cursorStringToContentValuesIfPresent(c, values, "mime_type");
        DatabaseUtils.cursorStringToContentValuesIfPresent(c, values, "conversation_entity_uri");
        DatabaseUtils.cursorStringToContentValuesIfPresent(c, values, "sender");
        DatabaseUtils.cursorStringToContentValuesIfPresent(c, values, "sender_address");
        DatabaseUtils.cursorLongToContentValuesIfPresent(c, values, "timestamp");
        DatabaseUtils.cursorLongToContentValuesIfPresent(c, values, "creation_timestamp");
        DatabaseUtils.cursorLongToContentValuesIfPresent(c, values, "reply_state_timestamp");
        DatabaseUtils.cursorStringToContentValuesIfPresent(c, values, "subject");
        DatabaseUtils.cursorLongToContentValuesIfPresent(c, values, "state");
        DatabaseUtils.cursorStringToContentValuesIfPresent(c, values, "body_preview");
        putCursorSyncFields(c, values);

        DatabaseUtils.cursorIntToContentValuesIfPresent(c, values, "dirty");
        DatabaseUtils.cursorIntToContentValuesIfPresent(c, values, "deleted");
        DatabaseUtils.cursorIntToContentValuesIfPresent(c, values, "download_images");
        DatabaseUtils.cursorStringToContentValuesIfPresent(c, values, "meeting_info");
        DatabaseUtils.cursorIntToContentValuesIfPresent(c, values, "message_class");
        DatabaseUtils.cursorStringToContentValuesIfPresent(c, values, "message_mime_uri");

        // Without this column the count stays -1, and addAttachment throws for the loaded message
        // until reloadAttachments runs.
        DatabaseUtils.cursorIntToContentValuesIfPresent(c, values, "attachment_count");

        updateFromValues(values);
    }

    private void putCursorIds(Context context, Cursor c, ContentValues values) {
        // A null context skips the profile lookup and leaves profileId at its current value.
        if (context != null) {
            final ProfileValue profile = ProfileManager.getProfileFromCursor(context, c);
            if (profile != null) {
                values.put("com.garrobex.extras.profile.id", profile.serialNumber);
            }
        }
        DatabaseUtils.cursorLongToContentValuesIfPresent(c, values, "_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(c, values, "remote_id");
        DatabaseUtils.cursorLongToContentValuesIfPresent(c, values, "folder_id");
        DatabaseUtils.cursorLongToContentValuesIfPresent(c, values, "account_id");
    }

    private void putCursorSyncFields(Cursor c, ContentValues values) {
        DatabaseUtils.cursorStringToContentValuesIfPresent(c, values, "sync1");
        DatabaseUtils.cursorStringToContentValuesIfPresent(c, values, "sync2");
        DatabaseUtils.cursorStringToContentValuesIfPresent(c, values, "sync3");
        DatabaseUtils.cursorStringToContentValuesIfPresent(c, values, "sync4");
        DatabaseUtils.cursorStringToContentValuesIfPresent(c, values, "sync5");
    }

    /**
     * Load all attachments belonging to this message from the database
     *
     * @param context Context to use for content provider access
     */
    public void reloadAttachments(Context context) {
        if (attachments != null) {
            attachments.clear();
        } else {
            attachments = new ArrayList<MessageAttachmentValue>();
        }
        // Setting 0 before addAttachments keeps ensureAttachmentList from throwing for a saved
        // message whose count was never loaded.
        attachmentCount = 0;
        if (!isNew()) {
            // A new message has nothing stored, so only saved messages query the provider.
            addAttachments(loadAttachments(context));
        }
        // Also runs for new messages, where it gives 0 and clears bit 0x10000.
        updateAttachmentCount();
    }

    /**
     * Overridable by subclasses; reloadAttachments calls it only for saved messages.
     */
    protected List<MessageAttachmentValue> loadAttachments(Context context) {
        return MessageAttachmentValue.getByMessageId(context, messageId);
    }

    /**
     * Load a message from the content provider by its id
     * @param context Caller context
     * @param messageId Id of message to load
     * @return MessageValue matching message id or null
     */
    public static MessageValue loadMessage(Context context, long messageId, boolean isSync) {
        final ContentResolver resolver = context.getContentResolver();
        Uri contentUri;
        final String[] projection;
        // The sync path adds a sync flag to the item URI and uses the sync projection; otherwise
        // the plain item URI and the standard projection are used.
        if (isSync) {
            contentUri = SyncUris.appendIdWithSyncFlag(MessageContract.Messages.CONTENT_URI, messageId, true);
            projection = MessageContract.Messages.MESSAGE_PROJECTION_FOR_SYNC;
        } else {
            contentUri = ContentUris.withAppendedId(MessageContract.Messages.CONTENT_URI, messageId);
            projection = MessageContract.Messages.MESSAGE_PROJECTION;
        }
        
        final Cursor cursor = resolver.query(contentUri, projection, null, null, null);
        try {
            if (cursor != null) {
                // Only the first row is used. A missing row or a null cursor returns null, and
                // only the null cursor is logged.
                if (cursor.moveToFirst()) {
                    return new MessageValue(context, cursor);
                }
            } else {
                Logger.error(LogTags.DEFAULT, "%s - null database cursor", Logger.callerName());
            }
        } finally {
            // Closing in finally also covers the early return from inside the try.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static MessageValue loadMessageByUri(Context context, Uri messageEntityUri, boolean isSync) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        
        if (messageEntityUri == null) {
            throw new IllegalArgumentException("entityUri is null");
        }
        
        // URIs of this provider carry the message id as their last segment; any other authority is
        // matched against the entity_uri column instead.
        if (messageEntityUri.getAuthority().equals(MessageContract.AUTHORITY)) {
            final long id = ContentUris.parseId(messageEntityUri);
            return loadMessage(context, id, isSync);
        } else {
            final ContentResolver resolver = context.getContentResolver();
            // Here isSync only adds the sync flag; the standard projection is used either way.
            final Uri contentUri = SyncUris.appendSyncFlag(MessageContract.Messages.CONTENT_URI, isSync);
            final String[] selectionArgs = new String[] {messageEntityUri.toString()};
            final Cursor cursor = resolver.query(contentUri, MessageContract.Messages.MESSAGE_PROJECTION, "entity_uri=?", selectionArgs, null);
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        return new MessageValue(context, cursor);
                    }
                } else {
                    Logger.error(LogTags.DEFAULT, "%s - null database cursor", Logger.callerName());

                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }
    }

    /**
     * Returns one MessageValue for each row whose conversation_id matches, queried through
     * ProfileManager for the given profile. The list is empty when the cursor is null or has no
     * rows. Each element records later setter changes in pendingValues.
     */
    public static ArrayList<MessageValue> loadConversationMessages(Context context, ProfileValue profile, long conversationId) {
        if (context == null) {
            throw new IllegalArgumentException("context argument cannot be null");
        } else if (conversationId < 0) {
            throw new IllegalArgumentException("conversationId argument cannot be negative");
        }
        
        ArrayList<MessageValue> conversationMessages = new ArrayList<MessageValue>(0);
        final String[] selectionArgs = new String[] {String.valueOf(conversationId)};
        final Cursor cursor = ProfileManager.query(context, profile, MessageContract.Messages.CONTENT_URI, MessageContract.Messages.MESSAGE_PROJECTION, "conversation_id=?", selectionArgs, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        conversationMessages.add(new MessageValue(context, cursor));
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return conversationMessages;
    }
    
    public static ArrayList<MessageValue> loadConversationMessagesByUri(Context context, ProfileValue profile, Uri conversationUri) {
        // This is a substring test on the full URI text, so any URI that contains the
        // conversations content URI passes.
        if (!conversationUri.toString().contains(MessageContract.Conversations.CONTENT_URI.toString())) {
            throw new IllegalArgumentException("Invalid conversationUri argument: " + conversationUri.toString());
        }
        long conversationId;
        ArrayList<MessageValue> conversationMessages;
        
        List<String> uriPathSegments = conversationUri.getPathSegments();
        if (uriPathSegments.size() > 0) {
            try {
                // Example: a URI whose last segment is 42 loads conversation 42. A non-numeric
                // segment becomes an IllegalArgumentException, and a negative id is rejected
                // inside loadConversationMessages.
                conversationId = Long.parseLong(uriPathSegments.get(uriPathSegments.size() - 1));
                conversationMessages = loadConversationMessages(context, profile, conversationId);
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException("Invalid conversationUri argument (unable to retrieve conversation id)" + conversationUri.toString());
            }
        } else {
            // A URI with no path segments gives an empty list without any query.
            conversationMessages = new ArrayList<MessageValue>(0);
        }

        return conversationMessages;
    }

    @Deprecated
    public static ArrayList<MessageValue> loadConversationMessagesDefault(Context context, Uri conversationUri, boolean isSync) {
        // Uses the current profile from ProfileManager.
        return loadConversationMessagesByUri(context, ProfileManager.getCurrentProfile(context), conversationUri);
    }

    public void reloadBodies(Context context) {
        // At most one body is loaded, and the old list is cleared first, so a message with no
        // stored body ends up with an empty list.
        bodies.clear();
        final MessageBodyValue bodyValue = MessageBodyValue.getByMessageId(context, messageId);
        if (bodyValue != null) {
            addBody(bodyValue);
        }
    }

    public void reloadContacts(Context context) {
        contacts.clear();
        // Replaces rather than merges: the contacts from listByMessageId are appended to the
        // cleared list.
        addContacts(MessageContactValue.listByMessageId(context, messageId));
    }

    public String[] getContactAddresses(final int type) {
        final ArrayList<String> addresses = new  ArrayList<String>();
        for (final MessageContactValue contact : contacts) {
            // Addresses come out in list order, duplicates included; no match gives an empty array
            // rather than null.
            if (contact.fieldType == type)
                addresses.add(contact.address);
        }
        return addresses.toArray(new String[addresses.size()]);
    }

    /**
     * Built on first use by describeStateBits and kept for the life of the process; index i holds
     * the flag name for bit i, or an empty string.
     */
    private static String[] stateNames;

    public static String describeStateBits(long state) {
        final ArrayList<String> stateBits = new ArrayList<String>();
        if (stateNames == null) {
            stateNames = new String[64];
            for (int i = 0; i < 64; i++) {
                stateNames[i] = "";
            }

            // Map each single-bit public constant to its field name
            final MessageContract.Messages.StateFlags messages = new MessageContract.Messages.StateFlags();
            long mask;
            final Field [] fields = messages.getClass().getFields();

            mask = 0;
            for (final Field field : fields) {
                try {
                    mask = field.getLong(messages);
                } catch (Exception e) { }
                // Only single-bit values are named, so fields that combine several bits do not
                // claim an index; for example, a value of 0x40 names index 6.
                if (Long.bitCount(mask) == 1)
                    stateNames[Long.numberOfTrailingZeros(mask)] = field.getName();

            }
        }
        // Example: 0 gives NO_STATE, and 0x41 gives the names at indexes 0 and 6 joined by "|". A
        // set bit without a named field adds an empty entry.
        if (state == 0) {
            stateBits.add("NO_STATE");
        } else {
            for (int i = 0; i < 64; i++) {
                if ((state & (1L << i)) != 0) {
                    stateBits.add(stateNames[i]);
                }
            }
        }
        return TextUtils.join("|", stateBits);

    }

    /**
     * Updates the state flags for the specified message.
     *
     * @return the number of messages updated
     */
    public static int updateStateFlags(Context context, Uri uri, long stateToSet, long stateToClear) {
        final ContentValues values = buildStateValues(stateToSet, stateToClear);

        Logger.info("MessageValue", "updateStateFlags: message: %s bitsToSet: %s, bitsToClear: %s", uri, describeStateBits(stateToSet), describeStateBits(stateToClear));
        // No selection is passed, so the update covers whatever rows uri itself addresses; the
        // result is the provider's count of updated rows.
        return context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Widens the two masks so the read/unread pair and the three-way group stay consistent, then
     * packs them into one encoded string under the state key. Example: setting 0x80 with nothing
     * to clear gives set 0x80 and clear 0x40, and clearing 0x80 gives set 0x40 and clear 0x80.
     */
    public static ContentValues buildStateValues(long stateToSetPreMask, long stateToClearPreMask) {
        long newState = stateToSetPreMask;
        long clear = stateToClearPreMask;

        // Read (0x40) and unread (0x80) are mutually exclusive
        if ((stateToClearPreMask & 0x80L) != 0) {
            newState |= 0x40L;
        } else if ((stateToClearPreMask & 0x40L) != 0) {
            newState |= 0x80L;
        }

        // Tests the original set mask rather than newState, so bits added by the block above do
        // not cause further clears.
        if ((stateToSetPreMask & 0x80L) != 0) {
            clear |= 0x40L;
        } else if ((stateToSetPreMask & 0x40L) != 0) {
            clear |= 0x80L;
        }

        // Only one of 0x20000, 0x40000 and 0x80000 may be set
        if ((stateToSetPreMask & 0x20000L) != 0) {
            // Checked in the order 0x20000, 0x80000, 0x40000, so only the first match adds clears.
            clear |= 0x40000L | 0x80000L;
        } else if ((stateToSetPreMask & 0x80000L) != 0) {
            clear |= 0x40000L | 0x20000L;
        } else if ((stateToSetPreMask & 0x40000L) != 0) {
            clear |= 0x80000L | 0x20000L;
        }
        // The codec packs newState and clear into a single string value keyed by "state";
        // ShowSplatCodec defines the encoded form.
        final String state = ShowSplatCodec.encode("state", newState, clear);

        final ContentValues values = new ContentValues();
        values.put("state", state);
        return values;
    }
}
