/*
 * Wraps a MessagingService bound to one email account so calendar code can delete, download,
 * upload and forward invitation messages. initMessagingService creates the service in one of two
 * ways: synchronously in the constructor, followed by a wait for the connection, or later on an
 * AsyncTask. Because of this, the service may still be null or unconnected when a method runs, so
 * the methods that use it check it first. Forwarding takes one of two paths. An existing message
 * can be forwarded with an ICS part rebuilt from the parsed calendar or from the message's meeting
 * info. Otherwise ForwardTask rebuilds the meeting from the calendar database and sends a new
 * message in the background. Results are shown as a toast, chosen by whether a message id came
 * back.
 */
package com.garrobex.calendar.ics;

import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.R;
import com.garrobex.calendar.account.AccountUtils;
import com.garrobex.calendar2.SyncAdapterUtils;
import com.garrobex.common.util.IcsPropertyMap;
import com.garrobex.common.util.Logger;
import com.garrobex.invite.EventResponse;
import com.garrobex.calendar.ics2.ICSUtils;
import com.garrobex.message.service.MessageValue;
import com.garrobex.message.service.MessagingService;
import com.garrobex.provider.MessageContract;
import com.garrobex.widget.tags.contact.email.EmailContact;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class MessagingServiceWrapper {

    static final String LOGTAG = "ICSMessagingServiceWrapper";

    private Context mContext = null;
    private MessagingService messagingService = null;
    /**
     * May be -1 on entry. initMessagingService can replace it with a looked-up id, and every later
     * call uses the replaced value.
     */
    private long accountId;
    private String ownerAccount;
    private String accountType;
    private String ownerName;

    public MessagingServiceWrapper(Context context, long accountId, String ownerAccount, String accountType, String ownerName) {
        this(context, accountId, ownerAccount, accountType, ownerName, false);
    }

    public MessagingServiceWrapper(Context context, long accountId, String ownerAccount, String accountType, String ownerName,
                                   boolean blocking) {
        mContext = context;
        this.accountId = accountId;
        this.ownerAccount = ownerAccount;
        this.accountType = accountType;
        this.ownerName = ownerName;
        // The blocking path creates the service on the calling thread and then, unless it is
        // already connected, waits on the service object's monitor until notified. The connection
        // is checked only once, and an interrupt ends the wait silently, so callers must still
        // check isConnected, as the methods below do.
        if (blocking) {
            initMessagingService();
            if (messagingService != null) {
                synchronized (messagingService) {
                    if (!messagingService.isConnected()) {
                        try {
                            messagingService.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        } else {
            // The non-blocking path creates the service on a background thread, so
            // messagingService can still be null just after the constructor returns.
            new EnsureServiceTask().execute();
        }
    }

    /**
     * Resolves the account id in three steps: the given id, then a lookup by owner account and
     * account type, then a lookup by owner account and the unified email type. The service is
     * created only while the field is null. A ServiceException, or failing to find any id, leaves
     * it null, and the methods that need it then skip their work.
     */
    private void initMessagingService() {
        if (accountId == -1) {
            Logger.error(LOGTAG, "mAccountId was -1. Attempting to retrieve the Account ID using the Calendar Owner Account and Account Type.");
            accountId = CalendarUtils2.getAccountId(mContext, ownerAccount, accountType);
        }
        if (accountId == -1) {
            Logger.error(LOGTAG, "Could not find an Account ID using the Calendar Owner Account and Account Type. Trying to find a match with the Calendar Owner Account and Unified Account Type.");
            accountId = CalendarUtils2.getAccountId(mContext, ownerAccount, "com.garrobex.email.unified");
        }
        if (accountId == -1) {
            Logger.error(LOGTAG, "Could not find a valid Account ID. We can not instantiate the MessagingService without an Account ID");
        } else if (messagingService == null) {
            try {
                messagingService = new MessagingService(accountId, mContext);
            } catch (MessagingService.ServiceException se) {
                messagingService = null;
                Logger.exception(LOGTAG, se, "Could not instantiate the MessagingService");
            }
        }

    }

    private class EnsureServiceTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            initMessagingService();
            return null;
        }
    }

    /**
     * Builds an explicit intent addressed to a fixed activity component, carrying the delete
     * action and the item's Uri and MIME type. The account_id extra carries the resolved account
     * id, and the target extras name the package and service to use.
     */
    private Intent createDeleteIntent(Uri itemUri, String mimeType) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.garrobex.hub", "com.garrobex.hub.ui.DeleteIntentActivity"));
        intent.setAction("com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE");
        intent.setDataAndType(itemUri, mimeType);
        intent.putExtra("account_id", accountId);
        intent.putExtra("target_delete_package", "com.garrobex.infrastructure");
        intent.putExtra("target_delete_service", "com.garrobex.email.service.EmailMessagingServiceInternal");
        return intent;
    }

    /**
     * Returns null when no message is found for checkingUri. Otherwise the intent carries the
     * message's entityUri and mimeType, not checkingUri itself.
     */
    public Intent getDeleteIntent(String checkingUri) {

        Intent intent = null;

        try {
            Uri uri = Uri.parse(checkingUri);
            MessageValue messageValue = MessageValue.loadMessageByUri(mContext, uri, false);
            if (messageValue == null) {
                Logger.warn(LOGTAG, "MessageValue is null");
            } else {
                intent =
                    createDeleteIntent(messageValue.entityUri, messageValue.mimeType);
            }
        } catch (ActivityNotFoundException e) {
            Logger.exception(LOGTAG, e, "Hub activity not found to delete message.");
        }
        return intent;
    }

    /**
     * Asks the service to download an event attachment: its row in the event attachment table,
     * with an event attachment's flag 0x1000 and the download bit 2. Returns true only when the
     * service is connected and the request returns without throwing.
     */
    public boolean downloadAttachment(long attachmentId) {
        // The attachment's row Uri is passed to the service as a string. For example, id 42 is
        // appended to CONTENT_URI as its last path segment.
        String uriStr = ContentUris.withAppendedId(MessageContract.AttachmentRowColumns.CONTENT_URI, attachmentId).toString();
        boolean success = false;
        if (messagingService != null && messagingService.isConnected()) {

            try {
                messagingService.requestAttachmentDownload(accountId, uriStr, 4098);
                success = true;
            } catch (IllegalStateException | IllegalArgumentException se) {
                Logger.exception(LOGTAG, se, "Exception caught when attempting to download attachment.");
            } catch (UnsupportedOperationException uoe) {
                Logger.exception(LOGTAG, uoe, "UnsupportedOperationException caught when attempting to download attachment.");
            }
        } else {
            Logger.info(LOGTAG, "Messaging Service not connected");
        }
        return success;
    }

    /**
     * Returns the service's Uri string, or null when the service was never created or the upload
     * throws ServiceException. Only a null service is checked here, not the connection.
     */
    public String uploadAttachment(String attachmentId, Uri stream) {
        String uri = null;
        if (messagingService != null) {
            try {
                uri = messagingService.uploadAttachment(accountId, attachmentId, stream);
            } catch (MessagingService.ServiceException se) {
                Logger.exception(LOGTAG, se, "Error uploading attachment");
            }

        }
        return uri;
    }

    public void forwardMessage(String messageUri, Calendar parseInfo, long eventId, String uid, String remoteId, String remoteIdOverride,
                               long calendarId, long recurringSequence, long status, long flags, String comment, String organizerEmail,
                               List<EmailContact> attendees, boolean usesExceptions, boolean usesOverwrite) {
        // An existing message can be forwarded only with a known account and a non-empty
        // messageUri. Otherwise ForwardTask rebuilds the meeting from the calendar database, and
        // flags is passed on as its status mask.
        if (accountId != -1 && !TextUtils.isEmpty(messageUri)) {
            forwardIcsMessage(messageUri, parseInfo, attendees);
        } else {
            startForwardTask(eventId, uid, remoteId, remoteIdOverride, calendarId, recurringSequence, status, flags, comment, organizerEmail,
                             attendees, usesExceptions, usesOverwrite);
        }
    }

    public void startForwardTask(long eventId, String uid, String remoteId, String remoteIdOverride, long calendarId, long sequence,
                                  long status, long statusMask, String comment, String organizerEmail, List<EmailContact> attendees,
                                  boolean useExceptions, boolean useOverride) {
        // This applies only when exceptions are in use. If an override remote id is given, it
        // replaces remoteId and the sequence is kept. If none is given, the sequence becomes
        // status when useOverride is set, and 0 otherwise. Example: useExceptions true,
        // remoteIdOverride null and useOverride false give sequence 0, so ForwardTask loads the
        // events from the database instead of applying a status. With useExceptions false, both
        // values pass through unchanged.
        String originalRemoteId = remoteId;
        long recurringSequence = sequence;

        if (useExceptions) {
            if (remoteIdOverride == null) {
                if (useOverride) {
                    recurringSequence = status;
                } else {
                    recurringSequence = 0;
                }
            } else {
                originalRemoteId = remoteIdOverride;
            }
        }

        new ForwardTask(eventId, uid, originalRemoteId, calendarId, recurringSequence, status, statusMask, comment, organizerEmail, attendees).execute();
    }

    /**
     * Runs on the calling thread and shows a Toast, so it needs a thread with a Looper, such as
     * the main thread. When no meeting can be built, the early returns skip the toast. A missing
     * message or an unconnected service still shows the not-forwarded toast.
     */
    public void forwardIcsMessage(String messageUri, Calendar parseInfo, List<EmailContact> attendees) {
        String forwardedMessageId = null;
        if (accountId != -1 && !TextUtils.isEmpty(messageUri)) {
            Uri uri = Uri.parse(messageUri);
            MessageValue messageValue = MessageValue.loadMessageByUri(mContext, uri, false);
            if (messageValue != null) {
                Logger.verbose(LOGTAG, "Found a MessageValue for %s with %d attachments (%s)", messageUri, messageValue.getAttachmentCount(), messageValue.mimeType);
                ArrayList<Pair<String, String>> attendeeInfo = CalendarUtils2.toPairList(attendees);
                Calendar forwardInfo = null;
                try {
                    // Without parsed calendar data, the forward is built from the message's
                    // meetingInfo and body preview instead. An empty meetingInfo ends the forward
                    // at this point.
                    if (parseInfo == null) {

                        // Couldn't find an attachment. Try the hub MeetingInfo.
                        if (TextUtils.isEmpty(messageValue.meetingInfo)) {
                            Logger.error(LOGTAG, "No attachments and MeetingInfo is empty for " + messageUri);
                            return;
                        }
                        forwardInfo =
                            ICSUtils.buildForwardedMeetingFromInfo(new IcsPropertyMap(messageValue.meetingInfo), messageValue.bodyPreview, attendeeInfo,
                                                           ownerAccount);
                    } else {

                        forwardInfo = ICSUtils.buildForwardedMeeting(parseInfo, attendeeInfo, ownerAccount);
                    }
                } catch (Exception e) {
                    Logger.exception(LOGTAG, e, "Exception caught while building the Forward ICS");
                }
                // forwardInfo is still null here when building threw, and the method returns
                // without a toast.
                if (forwardInfo == null) {
                    return;
                }
                String organizerUid = null;
                // The organizer id is the scheme-specific part of its calendar address; for a
                // mailto: address, that is the text after the colon. It stays null when there is
                // no VEVENT, no ORGANIZER or no address.
                Component item = forwardInfo.getComponent("VEVENT");
                if (item != null) {
                    Organizer organizer = (Organizer) item.getProperty("ORGANIZER");
                    if (organizer != null) {
                        URI organizerUri = organizer.getCalAddress();
                        if (organizerUri != null) {
                            organizerUid = organizerUri.getSchemeSpecificPart();
                        }
                    }
                }
                MessageValue forwardedMsgValue =
                    CalendarUtils2
                        .buildMessageValue(mContext, messageValue, accountId, ownerAccount, organizerUid, attendees, null, forwardInfo, true);
                // forwardedMessageId stays null when the service is not connected, which leads to
                // the not-forwarded toast.
                if (messagingService != null && messagingService.isConnected()) {
                    forwardedMessageId = messagingService.forwardMessage(accountId, messageUri, forwardedMsgValue);
                } else {
                    Logger.error(LOGTAG, "Message Service is not connected to forward %s", messageUri);
                }
            } else {
                Logger.error(LOGTAG, "Could not find MessageValue for %s", messageUri);
            }
            showForwardToast(forwardedMessageId);
        }
    }

    private void showForwardToast(String forwardedMessageId) {
        Logger.verbose(LOGTAG, "Forwarded message ID: %s", forwardedMessageId);
        // Null and empty ids both count as not forwarded.
        if (TextUtils.isEmpty(forwardedMessageId)) {
            Toast.makeText(mContext, R.string.invitation_not_forwarded, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext, R.string.invitation_forwarded, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends a forward built from the calendar database on a background thread, then shows the
     * result toast in onPostExecute on the main thread. Every field is fixed at construction.
     */
    private class ForwardTask extends AsyncTask<Void, Void, String> {

        private final long eventId;
        private final String uid;
        private final String remoteId;
        private final long calendarId;
        private final String comment;
        private final long sequence;
        private final long status;
        private final long statusMask;

        private final String organizerEmail;
        private final List<EmailContact> attendees;

        public ForwardTask(long eventId, String uid, String remoteId, long calendarId, long sequence, long status, long statusMask,
                           String comment, String organizerEmail, List<EmailContact> attendees) {
            this.eventId = eventId;
            this.uid = uid;
            this.remoteId = remoteId;
            this.calendarId = calendarId;
            this.sequence = sequence;
            this.status = status;
            this.statusMask = statusMask;
            this.comment = comment;
            this.organizerEmail = organizerEmail;
            this.attendees = attendees;
        }

        @Override
        protected String doInBackground(Void... params) {
            return sendForward(params);
        }

        protected String sendForward(Void... params) {
            String forwardedMessageId = null;
            if (messagingService != null && messagingService.isConnected()) {
                ContentResolver resolver = mContext.getContentResolver();

                // Chooses the send path. When isOwnerOfCalendar holds for the account type and
                // owner name, the message goes out through sendMessageWithFolder; otherwise it
                // goes through sendMessage.
                final boolean allowXmlRequests = CalendarUtils2.isOwnerOfCalendar(accountType, ownerName);
                EventResponse response = new EventResponse();
                boolean allowYahooRequests = AccountUtils.isYahooOrRogersEmail(organizerEmail);

                // A non-zero sequence applies the given status and mask to the event response. A
                // zero sequence loads the events from the database instead.
                if (sequence != 0) {
                    SyncAdapterUtils.applyEventStatus(resolver, response, uid, eventId, status, statusMask, allowYahooRequests, true);
                } else {
                    SyncAdapterUtils.loadEventsFromDb(resolver, uid, eventId, new ArrayList<Long>(), response, false, allowYahooRequests, true);
                }
                Calendar forwardInfo =
                    ICSUtils.buildForwardedMeeting(response.build(false, true, true, false), CalendarUtils2.toPairList(attendees),
                                                   ownerAccount);

                if (allowXmlRequests) {
                    MessageValue mv =
                        CalendarUtils2
                            .buildMessageValue(mContext, null, accountId, ownerAccount, organizerEmail, attendees, comment, forwardInfo, false);
                    // This path builds the message with the last buildMessageValue argument set to
                    // false and sets this state bit. The other path passes true and sets a
                    // different bit.
                    mv.setStateBits(562949953421312L);
                    // The calendar's _sync_id is read and passed as the folder id. If the calendar
                    // row is missing, nothing is sent and the result stays null.
                    Cursor cursor = mContext.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[] {"_sync_id"}, "_id=?",
                                                                        new String[] {String.valueOf(calendarId)}, null);
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                String calendarMailboxId = cursor.getString(0);
                                forwardedMessageId = messagingService.sendMessageWithFolder(accountId, remoteId, calendarMailboxId, sequence, mv);
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                } else {
                    MessageValue mv =
                        CalendarUtils2
                            .buildMessageValue(mContext, null, accountId, ownerAccount, organizerEmail, attendees, comment, forwardInfo, true);
                    mv.setStateBits(2147483648L);
                    forwardedMessageId = messagingService.sendMessage(accountId, mv);
                }
            } else {
                Logger.warn(LOGTAG, "Message Service is not connected to forward.");
            }
            return forwardedMessageId;
        }

        @Override
        protected void onPostExecute(String forwardedMessageId) {
            onForwardResult(forwardedMessageId);
        }

        protected void onForwardResult(String forwardedMessageId) {
            showForwardToast(forwardedMessageId);
        }
    }

    /**
     * Closes the service only if it was created, on AsyncTask's serial executor so that a
     * ForwardTask already started (the forward dialog is dismissed right after Send) sends first.
     */
    public void onDestroy() {
        if (messagingService != null) {
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    messagingService.close();
                }
            });
        }
    }

    public Context getContext() {
        return mContext;
    }

}
