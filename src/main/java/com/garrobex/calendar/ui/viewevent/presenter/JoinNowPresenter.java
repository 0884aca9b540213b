/*
 * Finds dial-in numbers in an event's text and shows a join button that either calls a single
 * number at once or opens a chooser dialog when several are found. The presenter's setters feed a
 * JoinNowState, whose onComplete runs loadJoinNowItems; that method builds notes from details and
 * description, asks the JoinNowManager for a result and its number entries, and fills the button.
 * The click listener and the dialog both read joinNowItems and joinNowResult as set there.
 * dialogShowing is set when the dialog opens and cleared on dismiss, and onSaveInstanceState
 * stores it so onRestoreInstanceState can reopen the dialog.
 */
package com.garrobex.calendar.ui.viewevent.presenter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.garrobex.bbmc.BbmcInfo;
import com.garrobex.bbmc.JoinNowManager;
import com.garrobex.bbmc.JoinNowManagerImpl;
import com.garrobex.bbmc.NumberEntry;
import com.garrobex.calendar.R;
import com.garrobex.calendar.ics.MeetingHistoryData;
import com.garrobex.calendar.telemetry.ViewEventTelemetry;
import com.garrobex.calendar.ui.dialogs.JoinNowDialog;
import com.garrobex.calendar.ui.viewevent.datasource.PendingIdTracker;
import com.garrobex.calendar.ui.viewevent.datasource.QuotedTextFormatter;
import com.garrobex.common.logging.Logger;
import com.garrobex.common.ui.util.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JoinNowPresenter {
    private static final String TAG = "JoinNowPresenter";
    private static final String STATE_KEY_JOIN_NOW_DIALOG_SHOWING = "state_key_join_now_dialog_showing";

    /**
     * Created per presenter and initialised in the constructor with the application context before
     * any lookup is made.
     */
    private final JoinNowManager joinNowManager = new JoinNowManagerImpl();

    private final JoinNowState state = new JoinNowState();

    private final View rootView;

    //UI
    private final View container;
    private final Button joinButton;

    //State
    private final String countryCode;
    /**
     * Both stay null until loadJoinNowItems gets past its early return; the click listener and
     * showJoinNowDialog use them as they stand at that moment.
     */
    private BbmcInfo joinNowResult;
    private ArrayList<NumberEntry> joinNowItems;
    /**
     * True from showJoinNowDialog until the dialog's dismiss listener fires; this is the flag
     * saved with the instance state.
     */
    private boolean dialogShowing;

    public JoinNowPresenter(final View rootView) {
        Preconditions.checkNotNull(rootView, "JoinNowPresenter: root view is null");
        this.rootView = rootView;

        this.container = rootView.findViewById(R.id.view_event_fragment_join_now_container);
        this.joinButton = (Button) rootView.findViewById(R.id.view_event_fragment_join_now_button);

        Preconditions.checkNotNull(this.container, "JoinNowPresenter: container view is null");
        Preconditions.checkNotNull(this.joinButton, "JoinNowPresenter: button view is null");

        final Context applicationContext = rootView.getContext().getApplicationContext();
        this.joinNowManager.initialize(applicationContext);
        // The country code is the region of the configuration locale, for example "GB" for en_GB,
        // and is passed to every lookup.
        this.countryCode = applicationContext.getResources().getConfiguration().locale.getCountry();
    }

    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        // A null bundle means there is no saved state, so nothing is restored.
        if (savedInstanceState == null) {
            return;
        }

        // The dialog is reopened only if it was showing when state was saved; it is built from
        // joinNowItems as it is now, which stays null until loadJoinNowItems has filled it.
        if (savedInstanceState.getBoolean(STATE_KEY_JOIN_NOW_DIALOG_SHOWING, false)) {
            showJoinNowDialog(this.rootView.getContext());
        }
    }

    public void onSaveInstanceState(final Bundle outState) {
        outState.putBoolean(STATE_KEY_JOIN_NOW_DIALOG_SHOWING, this.dialogShowing);
    }

    public void setTitle(final String title) {
        Preconditions.checkNotNull(title, "JoinNowPresenter: title is null");
        state.setTitle(title);
    }

    public void setLocation(final String location) {
        state.setLocation(location);
    }

    public void setDescription(final String description) {
        state.setDescription(description);
    }

    public void setDetails(final String details) {
        state.setDetails(details);
    }

    public void setOrganiser(final String organiser) {
        Preconditions.checkNotNull(organiser, "JoinNowPresenter: organiser is null");

        state.setOrganiser(organiser);
    }

    public void setAccountName(final String accountName) {
        Preconditions.checkNotNull(accountName, "JoinNowPresenter: accountName is null");

        state.setAccountName(accountName);
    }

    public void setMethod(final String method) {
        Preconditions.checkNotNull(method, "JoinNowPresenter: method is null");

        state.setMethod(method);
    }

    public void setFileEvent(MeetingHistoryData fileEvent) {
        state.setFileEvent(fileEvent);
    }

    public void setCancelled(final boolean cancelled) {
        state.setCancelled(cancelled);
    }

    public void setAccessLevel(final int accessLevel) {
        state.setAccessLevel(accessLevel);
    }

    private void loadJoinNowItems(final String method, final MeetingHistoryData fileEvent) {
        // No button is offered when ErrorBannerPresenter reports the event cancelled or when the
        // access level equals 2; the container then keeps whatever visibility it had.
        if (ErrorBannerPresenter.isCancelled(method, fileEvent) || state.accessLevel == 2) {
            return;
        }

        // Details come before description in the array given to QuotedTextFormatter. The
        // non-greedy pattern removes each tel tag only up to its first closing bracket, so "Dial
        // 123 <tel:123> or 456 <tel:456>" becomes "Dial 123  or 456 ", and the visible numbers
        // stay for the manager to find.
        final String notes = QuotedTextFormatter.format(new String[]{state.details, state.description});
        final String cleanedNotes = notes.replaceAll("<tel:.*?>", "");
        // The organiser match ignores letter case; both values come through setters that reject
        // null.
        final boolean isOrganiser = state.organiser.equalsIgnoreCase(state.accountName);

        this.joinNowResult = this.joinNowManager.findBbmcInfo(isOrganiser, state.title, state.location, cleanedNotes, this.countryCode);
        this.joinNowItems = this.joinNowManager.getNumberEntries(this.joinNowResult);
        if (!this.joinNowItems.isEmpty()) {
            //join button with phone number buttons
            final StringBuilder builder = new StringBuilder(this.rootView.getContext().getString(R.string.join_now));
            // With three entries the button shows the join_now string followed by " (3)"; with one
            // entry the count is left off.
            if (this.joinNowItems.size() > 1) {
                //there are multiple options so add the match count
                builder.append(" (").append(String.valueOf(this.joinNowItems.size())).append(")");
            }

            this.joinButton.setText(builder);
            this.joinButton.setOnClickListener(this.joinNowClickListener);
            // The container is only ever made visible here, never hidden, so an empty entry list
            // leaves it as it was.
            this.container.setVisibility(View.VISIBLE);
        }
    }

    private void showJoinNowDialog(final Context context) {
        final JoinNowDialog joinNowDialog = new JoinNowDialog(context, this.joinNowItems, joinNowResult);
        joinNowDialog.setOnDismissListener(this.dismissListener);
        joinNowDialog.show();

        // Set after show() returns; the dismiss listener resets it, so the saved flag follows the
        // dialog's life.
        this.dialogShowing = true;
    }

    private final View.OnClickListener joinNowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            final Context context = JoinNowPresenter.this.rootView.getContext();
            // A single entry is dialled straight away with a toast naming it; two or more entries
            // open the chooser dialog instead.
            if (JoinNowPresenter.this.joinNowItems.size() == 1) {
                final Resources resources = context.getResources();
                final Toast toast =
                        Toast.makeText(context, resources
                                .getString(R.string.dialing_join_now_toast, JoinNowPresenter.this.joinNowItems.get(0).displayText),
                                Toast.LENGTH_SHORT);
                toast.show();

                final Intent intent = new Intent(Intent.ACTION_CALL);
                // The dial string goes through Uri.encode before being put after "tel:", so
                // characters such as ',' and '#' become %2C and %23 rather than being read as URI
                // syntax.
                intent.setData(Uri.parse("tel:" + Uri.encode(JoinNowPresenter.this.joinNowManager.getDialString(JoinNowPresenter.this.joinNowResult))));
                try {
                    context.startActivity(intent);
                } catch (final ActivityNotFoundException e) {
                    // If no app handles the call, the failure is only logged; the toast has
                    // already been shown by then.
                    Logger.logException(TAG, e, "ActivityNotFoundException: unable to launch dialer");
                }
            } else {
                showJoinNowDialog(context);
            }

            // Telemetry is reported on every press, whichever branch ran and whether or not the
            // dialer started.
            ViewEventTelemetry.reportJoinNowPressed(context);
        }
    };

    private final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(final DialogInterface dialog) {
            JoinNowPresenter.this.dialogShowing = false;
        }
    };

    /**
     * Collects the event fields the lookup needs; each setter stores its value and hands its id to
     * markDone, and createPendingIds lists nine ids.
     */
    private class JoinNowState extends PendingIdTracker {

        private static final int TITLE = 4;
        private static final int LOCATION = 7;
        private static final int DESCRIPTION = 20;
        private static final int DETAILS = 21;
        private static final int ORGANISER = 13;
        private static final int ACCOUNT_NAME = 31;
        private static final int METHOD = 38;
        private static final int FILE_EVENT = 39;
        private static final int CANCELLED = 51;
        private static final int ACCESS_LEVEL = 52;

        public String title;
        public String location;
        public String description;
        public String details;
        public String organiser;
        public String accountName;
        public String method;
        public MeetingHistoryData fileEvent;
        public boolean cancelled;
        public int accessLevel;

        public void setTitle(final String title) {
            this.title = title;
            markDone(TITLE);
        }

        public void setLocation(final String location) {
            this.location = location;
            markDone(LOCATION);
        }

        public void setDescription(final String description) {
            this.description = description;
            markDone(DESCRIPTION);
        }

        public void setDetails(final String details) {
            this.details = details;
            markDone(DETAILS);
        }

        public void setOrganiser(final String organiser) {
            this.organiser = organiser;
            markDone(ORGANISER);
        }

        public void setAccountName(final String accountName) {
            this.accountName = accountName;
            markDone(ACCOUNT_NAME);
        }

        public void setMethod(final String method) {
            this.method = method;
            markDone(METHOD);
        }

        public void setFileEvent(MeetingHistoryData fileEvent) {
            this.fileEvent = fileEvent;
            markDone(FILE_EVENT);
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
            markDone(CANCELLED);

            // Cancelling also records method and file event as null and marks their ids, so those
            // ids are settled without the outer setters, whose null checks do not apply on this
            // path; a later setMethod or setFileEvent call overwrites the nulls.
            if (cancelled) {
                setMethod(null);
                setFileEvent(null);
            }
        }

        public void setAccessLevel(int accessLevel) {
            this.accessLevel = accessLevel;
            markDone(ACCESS_LEVEL);
        }

        @Override
        protected List<Integer> createPendingIds() {
            return Arrays.asList(TITLE, LOCATION, DESCRIPTION, DETAILS, ORGANISER, ACCOUNT_NAME, METHOD, FILE_EVENT, CANCELLED);
        }

        @Override
        protected void onComplete() {
            // Method and file event are null here when setCancelled(true) was the last call to
            // touch them.
            loadJoinNowItems(this.method, this.fileEvent);
        }
    }
}
