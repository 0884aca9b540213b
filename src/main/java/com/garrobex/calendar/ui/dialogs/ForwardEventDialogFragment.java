package com.garrobex.calendar.ui.dialogs;

import net.fortuna.ical4j.model.Calendar;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.garrobex.calendar.R;
import com.garrobex.calendar.ics.MessagingServiceWrapper;
import com.garrobex.calendar.telemetry.ViewEventTelemetry;
import com.garrobex.widget.tags.ItemListener;
import com.garrobex.widget.tags.contact.email.EmailContact;
import com.garrobex.widget.tags.contact.email.EmailTags;

public class ForwardEventDialogFragment extends EditScopes {

    /** Unique event id of the selected event */
    private long eventId = -1;

    /** Unique event uid of the selected event */
    private String eventUid = null;

    /** The id of the selected event that will be used for synchronization */
    private String syncId = null;

    /** The id of the parent event that will be used for synchronization */
    private String originalSyncId = null;

    /** Unique calendar id of the selected event */
    private long calendarId = -1;

    /**
     * The original milliseconds of the individual instance of a repeating event.
     * -1 when not applicable.
     */
    private long originalInstanceTime = -1;

    /**
     * The start time in milliseconds of an event instance in its respective timezone.
     */
    private long startMillis = -1;

    /**
     * The end time in milliseconds of an event instance in its respective timezone.
     */
    private long endMillis = -1;

    /** The event organiser */
    private String organiser = null;

    /** The event title */
    private String title = null;

    /** Email tag element containing event invitees */
    private EmailTags inviteesTags = null;

    /** The message id if we have come from a webcal message */
    private String messageId = null;

    /** The ICS calendar information */
    private Calendar icsCalendar = null;

    /** The calendar this event belongs to */
    private long accountCalendarId = -1;

    /** The calendar account name */
    private String accountName = null;

    /** The calendar account type */
    private String accountType = null;

    /** The calendar account sub type */
    private String accountSubType = null;

    /** Used to send the forwarded invitation */
    private MessagingServiceWrapper icsSyncer;

    /**
     * Create a new instance of <code>ForwardEventDialogFragment</code> with the passed in values.
     *
     * @param ctx                the calling context.
     * @param eventId            The ID of the event.
     * @param eventUid           The UID of the event.
     * @param syncId             The sync ID of the event.
     * @param originalSyncId     The Original sync ID of the event.
     * @param calendarId         The ID of the calendar.
     * @param originalInstanceTime The original time in milliseconds of the selected event instance.
     * @param startInstance      The start time of the instance.
     * @param endInstance        The end time of the instance.
     * @param organizer          The organiser of the event.
     * @param title              The title of the event.
     * @param theSeries          Indicates if the current scope is THE_SERIES.
     * @param prefMaxWidth       The max preferred width.
     * @param acctCalId          The calendar the event belongs to.
     * @param actName            The account name.
     * @param actType            The account type.
     * @param actSubType         The account sub type.
     *
     * @return the dialog fragment instance for forwarding an event.
     */
    public static ForwardEventDialogFragment newInstanceForEvent(Context ctx, long eventId, String eventUid,
            String syncId, String originalSyncId, long calendarId, long originalInstanceTime,
            long startInstance, long endInstance, String organizer, String title, boolean theSeries, int prefMaxWidth,
            long acctCalId, String actName, String actType, String actSubType) {
        // createDialog already shows the dialog before the event fields below are set on the
        // returned instance.
        ForwardEventDialogFragment instance = createDialog(ctx, prefMaxWidth, acctCalId, actName, actType, actSubType);
        instance.eventId = eventId;
        instance.eventUid = eventUid;
        instance.syncId = syncId;
        instance.originalSyncId = originalSyncId;
        instance.calendarId = calendarId;
        instance.originalInstanceTime = originalInstanceTime;
        instance.startMillis = startInstance;
        instance.endMillis = endInstance;
        instance.organiser = organizer;
        instance.title = title;
        instance.setSeries(theSeries);
        // The send step passes true for "this occurrence only" exactly when the scope is
        // THIS_OCCURRENCE, so a false theSeries forwards just this instance.
        if (theSeries) {
            instance.scope = EditScopes.Scope.THE_SERIES;
        } else {
            instance.scope = EditScopes.Scope.THIS_OCCURRENCE;
        }
        // findOrCreate may hand back an instance last used for a message, so the message fields
        // are cleared to keep that forward from leaking into this one.
        instance.messageId = null;
        instance.icsCalendar = null;
        return instance;
    }

    /**
     * Create a new instance of <code>ForwardEventDialogFragment</code> with the passed in values.
     *
     * @param ctx            The calling context.
     * @param messageId      The message identifier.
     * @param calendar       The calendar information for forwarding a message.
     * @param prefMaxWidth   The max preferred width.
     * @param acctCalId      The calendar the event belongs to.
     * @param actName        The account name.
     * @param actType        The account type.
     * @param actSubType     The account sub type.
     *
     * @return the dialog fragment instance for forwarding a message.
     */
    public static ForwardEventDialogFragment newInstanceForMessage(Context ctx, String messageId,
            Calendar calendar,int prefMaxWidth, long acctCalId, String actName, String actType,
            String actSubType) {
        ForwardEventDialogFragment instance = createDialog(ctx, prefMaxWidth, acctCalId, actName, actType, actSubType);
        instance.messageId = messageId;
        instance.icsCalendar = calendar;
        // findOrCreate may hand back an instance last used for an event, so every event field is
        // reset to its "not set" value (-1 or null) instead of keeping the earlier event's data.
        instance.eventId = -1;
        instance.eventUid = null;
        instance.syncId = null;
        instance.originalSyncId = null;
        instance.calendarId = -1;
        instance.originalInstanceTime = -1;
        instance.startMillis = -1;
        instance.endMillis = -1;
        instance.organiser = null;
        instance.title = null;

        // A forwarded message is never treated as a whole series.
        instance.setSeries(false);
        return instance;
    }

    /**
     * Create and show the forward dialog fragment
     * @param ctx            The calling context.
     * @param prefMaxWidth   The max preferred width.
     * @param acctCalId      The calendar the event belongs to.
     * @param actName        The account name.
     * @param actType        The account type.
     * @param actSubType     The account sub type.
     * @return The forward dialog fragment, populated and shown
     */
    private static ForwardEventDialogFragment createDialog(Context ctx, int prefMaxWidth, long acctCalId,
            String actName, String actType, String actSubType) {
        // ctx must be an Activity; any other Context fails this cast with a ClassCastException.
        FragmentManager fm = ((Activity)ctx).getFragmentManager();
        // The same tag is used for lookup here and for show below, so at most one forward dialog
        // is tracked per fragment manager and a second call reconfigures the existing one.
        ForwardEventDialogFragment instance = ForwardEventDialogFragment.findOrCreate(fm);
        instance.setPreferredWidth(prefMaxWidth);
        instance.setDialogTitle(ctx.getString(R.string.ics_forward_invitation));
        instance.accountCalendarId = acctCalId;
        instance.accountName = actName;
        instance.accountType = actType;
        instance.accountSubType = actSubType;

        instance.show("ForwardEventDialogFragment", fm);
        return instance;
    }

    /**
     * A convenience method to find or create a dialog fragment using the provided manager.
     * Tag is used to locate a previously created instance of the fragment.
     * @param fm The fragment manager used.
     * @return An instance of the dialog fragment.
     */
    private static ForwardEventDialogFragment findOrCreate(FragmentManager fm) {
        ForwardEventDialogFragment instance = (ForwardEventDialogFragment) findByTag(fm, "ForwardEventDialogFragment");
        if (instance == null) {
            instance = new ForwardEventDialogFragment();
        }
        return instance;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fields set by the newInstance methods are gone, so they are read
        // back here under the keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            this.eventId = savedInstanceState.getLong("state_key_event_id");
            this.eventUid = savedInstanceState.getString("state_key_event_uid");
            this.syncId = savedInstanceState.getString("state_key_sync_id");
            this.originalSyncId = savedInstanceState.getString("state_key_original_sync_id");
            this.calendarId = savedInstanceState.getLong("state_key_calendar_id");
            this.originalInstanceTime = savedInstanceState.getLong("state_key_original_instance_time");
            this.startMillis = savedInstanceState.getLong("state_key_start_millis");
            this.endMillis = savedInstanceState.getLong("state_key_end_millis");
            this.organiser = savedInstanceState.getString("state_key_organiser");
            this.title = savedInstanceState.getString("state_key_title");
            this.messageId = savedInstanceState.getString("state_key_message_id");
            this.icsCalendar = (Calendar) savedInstanceState.getSerializable("state_key_ics_calendar");
            this.accountCalendarId = savedInstanceState.getLong("state_key_account_calendar_id");
            this.accountName = savedInstanceState.getString("state_key_account_name");
            this.accountType = savedInstanceState.getString("state_key_account_type");
            this.accountSubType = savedInstanceState.getString("state_key_account_sub_type");
        }

        // Built after the account fields are restored, so a recreated dialog sends through the
        // same account as the original one.
        this.icsSyncer = new MessagingServiceWrapper(getActivity(), accountCalendarId, accountName, accountType,
                accountSubType);
    }

    @Override
    protected void onContentWidthChanged(int contentWidth) {
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forward_dialog, null);
        // The invitees field is shown here, so each add, remove or update re-checks whether Send
        // can be enabled.
        inviteesTags = (EmailTags) view.findViewById(R.id.invitees_tag);
        inviteesTags.setOnTagListChanged(new ItemListener<EmailContact>() {
            @Override
            public void onItemAdded(EmailContact item) {
                updateSendState();
            }

            @Override
            public void onItemRemoved(EmailContact item) {
                updateSendState();
            }

            @Override
            public void onItemUpdated(EmailContact item) {
                updateSendState();
            }
        });
        return view;
    }

    @Override
    public boolean isSendEnabled() {
        // Send is enabled once the input is valid, whether the dialog was opened for an event or a message.
        return hasValidInput();
    }

    @Override
    public DialogListener getPositiveListener(){
        return sendListener;
    }

    @Override
    public DialogListener getNegativeListener(){
        return null;
    }

    @Override
    public boolean hasInvitees() {
        // False until createContentView has run, because inviteesTags is still null then.
        return inviteesTags != null && inviteesTags.getTagValues().size() > 0;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Opens the soft keyboard with the dialog so invitees can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Every field set by the newInstance methods is saved here and read back in onCreate, so a
        // field added to one list needs the same key in the other.
        if (savedInstanceState != null) {
            savedInstanceState.putLong("state_key_event_id", eventId);
            savedInstanceState.putString("state_key_event_uid", eventUid);
            savedInstanceState.putString("state_key_sync_id", syncId);
            savedInstanceState.putString("state_key_original_sync_id", originalSyncId);
            savedInstanceState.putLong("state_key_calendar_id", calendarId);
            savedInstanceState.putLong("state_key_original_instance_time", originalInstanceTime);
            savedInstanceState.putLong("state_key_start_millis", startMillis);
            savedInstanceState.putLong("state_key_end_millis", endMillis);
            savedInstanceState.putString("state_key_organiser", organiser);
            savedInstanceState.putString("state_key_title", title);
            savedInstanceState.putString("state_key_message_id", messageId);
            savedInstanceState.putSerializable("state_key_ics_calendar", icsCalendar);
            savedInstanceState.putLong("state_key_account_calendar_id", accountCalendarId);
            savedInstanceState.putString("state_key_account_name", accountName);
            savedInstanceState.putString("state_key_account_type", accountType);
            savedInstanceState.putString("state_key_account_sub_type", accountSubType);
        }
    }

    @Override
    public void onDestroy(){
        // Released before super.onDestroy so the wrapper is shut down while the fragment is still
        // attached.
        icsSyncer.onDestroy();
        super.onDestroy();
    }

    /**
     * Listen for the positive button click and send the forward.
     * @see com.garrobex.calendar.ui.dialogs.EditScopes#getPositiveListener()
     */
    private final DialogListener sendListener = new DialogListener() {
        @Override
        public void onClick(Dialog dialog) {
            // Needs inviteesTags, so it only works once the content view exists; all instance and
            // message fields are passed, and the unused mode keeps its -1 or null values.
            icsSyncer.forwardMessage(messageId, icsCalendar, eventId, eventUid, syncId, originalSyncId,
                    calendarId, originalInstanceTime, startMillis, endMillis, title, organiser,
                    inviteesTags.getTagValues(), hasValidInput(),
                    getScope() == EditScopes.Scope.THIS_OCCURRENCE);
            // Reported after the forward request is issued and before the dialog is dismissed.
            ViewEventTelemetry.reportForwarded(getActivity());
            dismiss();
        }
    };
}
