package com.garrobex.calendar.ui.viewevent.presenter;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.garrobex.calendar.R;
import com.garrobex.calendar.account.AccountUtils;
import com.garrobex.calendar.telemetry.ViewEventTelemetry;
import com.garrobex.calendar.ui.dialogs.EditScopes;
import com.garrobex.calendar.ui.dialogs.ResponseBarDialogFragment;
import com.garrobex.calendar.ui.dialogs.ResponseBarDialogFragment.ResponseListener;
import com.garrobex.calendar.ui.viewevent.ViewEventFragmentView;
import com.garrobex.common.ui.util.Preconditions;

/**
 * An abstract presenter for showing and hiding the response bar on the view event dialog.
 * Subclasses can show and hide the response bar by calling methods on this object.
 */
public abstract class AbstractResponseBarPresenter {

    protected final ViewEventFragmentView controller;
    protected final FragmentManager fragmentManager;

    protected final View container;
    protected final TextView titleView;
    protected final View radioGroup;
    protected final TextView acceptButton;
    protected final TextView declineButton;
    protected final TextView tentativeButton;

    /**
     * Null until refreshBar first runs and fills it from getInitialStatus. After that it holds the
     * last status chosen on the bar (1, 2 or 4, from responseStatusForButton).
     */
    protected Integer responseStatus;

    /**
     * Set by refreshBar; hide() does nothing until the bar has been rendered at least once.
     */
    private boolean rendered;

    /**
     * Resolves a response type based on a response status, an email address and an account type.
     *
     * @param responseStatus The response status of the event.
     * @param emailAddress The email address of the account the event is being processed in.
     * @param accountType The account type of the account that the event is being processed in.
     * @return The response type: 0 or 1 for the known statuses 1 and 2, otherwise 2 for matching
     *         accounts and 0 for all others.
     */
    public static int resolveResponseType(
            int responseStatus,
            String emailAddress,
            String accountType) {
        // Only statuses 1 and 2 map directly: status 1 gives 0 and status 2 gives 1. Any other
        // status, say 3, gives 2 when either AccountUtils check passes for the account type or
        // email address, and 0 otherwise.
        switch (responseStatus) {
            case 1:
                return 0;
            case 2:
                return 1;
            default:
                return (AccountUtils.isEasAccountType(accountType) ||
                        AccountUtils.isYahooOrRogersEmail(emailAddress)) ?
                        2 :
                        0;
        }
    }

    public AbstractResponseBarPresenter(FragmentManager fragmentManager, View rootView, ViewEventFragmentView controller) {

        Preconditions.checkNotNull(fragmentManager, "AbstractResponseBarPresenter: fragmentManager is null");
        Preconditions.checkNotNull(rootView, "AbstractResponseBarPresenter: root view is null");

        this.fragmentManager = fragmentManager;

        container = rootView.findViewById(R.id.view_event_fragment_response_bar_container);
        titleView = (TextView) rootView.findViewById(R.id.view_event_fragment_response_bar_title);
        radioGroup = rootView.findViewById(R.id.view_event_fragment_response_bar_radio_group);
        acceptButton = (TextView) rootView.findViewById(R.id.view_event_fragment_response_bar_accept_button);
        declineButton= (TextView) rootView.findViewById(R.id.view_event_fragment_response_bar_decline_button);
        tentativeButton = (TextView) rootView.findViewById(R.id.view_event_fragment_response_bar_tentative_button);

        this.controller = controller;

        Preconditions.checkNotNull(
                container,
                "AbstractResponseBarPresenter: container view is null");
        Preconditions.checkNotNull(
                titleView,
                "AbstractResponseBarPresenter: title view is null");
        Preconditions.checkNotNull(
                radioGroup,
                "AbstractResponseBarPresenter: radio group is null");
        Preconditions.checkNotNull(
                acceptButton,
                "AbstractResponseBarPresenter: accept view is null");
        Preconditions.checkNotNull(
                declineButton,
                "AbstractResponseBarPresenter: decline view is null");
        Preconditions.checkNotNull(
                tentativeButton,
                "AbstractResponseBarPresenter: tentative view is null");
        Preconditions.checkNotNull(
                this.controller,
                "AbstractResponseBarPresenter: presenter controller is null");
    }

    /**
     * Hooks up the response bar elements and shows the bar.
     */
    protected void refreshBar() {
        // Rebinding on every refresh ties any dialog the FragmentManager already holds, such as
        // one restored after recreation, to this presenter's callback. findOrCreate may return
        // null, which is skipped.
        ResponseBarDialogFragment dialog = ResponseBarDialogFragment.findOrCreate(fragmentManager);
        if (dialog != null) {
            dialog.setResponseListener(responseCallback);
        }


        // Only the first refresh asks the subclass; later refreshes keep the status chosen on the
        // bar.
        if (responseStatus == null) {
            responseStatus = getInitialStatus();
        }

        // The click listener is attached only here, after responseStatus has been filled, so its
        // comparisons never unbox a null.
        acceptButton.setOnClickListener(responseClickListener);
        declineButton.setOnClickListener(responseClickListener);
        tentativeButton.setOnClickListener(responseClickListener);

        Context context = container.getContext();

        int highlightColour = getHighlightColour();

        int barBackgroundColour;
        int barTextColour;
        String title;

        // Statuses 1, 2 and 4 are the ones responseStatusForButton yields for the accept, decline
        // and tentative buttons. Any other value, including one from getInitialStatus, shows the
        // not-responded title in white on the highlight colour.
        switch (responseStatus) {
            case 1:
            case 2:
            case 4:
                barBackgroundColour = ContextCompat.getColor(
                        context,
                        R.color.view_event_fragment_response_bar_responded_background_colour);
                barTextColour = ContextCompat.getColor(
                        context,
                        R.color.view_event_fragment_response_bar_responded_text_colour);
                title = context.getString(R.string.view_event_response_bar_has_responded_title);
                break;
            default:
                barTextColour = Color.WHITE;
                title = context.getString(R.string.view_event_response_bar_not_responded_title);
                barBackgroundColour = highlightColour;
                break;
        }

        titleView.setText(title);
        titleView.setTextColor(barTextColour);
        radioGroup.setVisibility(View.VISIBLE);

        // The button matching the current status is drawn bold in the highlight colour; the other
        // two use the bar text colour.
        if (responseStatus == 1) {
            acceptButton.setTextColor(highlightColour);
            acceptButton.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            acceptButton.setTextColor(barTextColour);
            acceptButton.setTypeface(Typeface.DEFAULT);
        }

        if (responseStatus == 2) {
            declineButton.setTextColor(highlightColour);
            declineButton.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            declineButton.setTextColor(barTextColour);
            declineButton.setTypeface(Typeface.DEFAULT);
        }

        if (responseStatus == 4) {
            tentativeButton.setTextColor(highlightColour);
            tentativeButton.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            tentativeButton.setTextColor(barTextColour);
            tentativeButton.setTypeface(Typeface.DEFAULT);
        }

        container.setBackgroundColor(barBackgroundColour);
        container.setVisibility(View.VISIBLE);

        // Called once the bar is visible so the body padding follows the bar's new state.
        controller.updateBodyBottomPadding();

        rendered = true;
    }

    /**
     * Handles a response having been selected.
     *
     * @param buttonId id of the button that was tapped.
     * @param shouldSend boolean whether or not the response should be sent to the creator
     *                              of the event.
     * @param message String with an optional message from the user to the event creator.
     * @param scope {@link com.garrobex.calendar.ui.dialogs.EditScopes.Scope} with the scope of
     *                                                                      the event that the response applies to.
     */
    protected void onResponseSelected(int buttonId, boolean shouldSend, CharSequence message, EditScopes.Scope scope) {
        // The status is updated and the bar redrawn before the response is dispatched, so the bar
        // already shows the new choice when the screen is backed out of.
        responseStatus = responseStatusForButton(buttonId);

        refreshBar();
        Context context = container.getContext();
        dispatchResponse(context, shouldSend, message, scope);

        // Closes the screen after responding; nothing happens when the container's context is not
        // an Activity.
        if (context instanceof Activity) {
            ((Activity) context).onBackPressed();
        }
    }

    /**
     * Hides the response bar.
     */
    protected void hide() {
        if (rendered) {
            ResponseBarDialogFragment dialog = ResponseBarDialogFragment.findOrCreate(fragmentManager);

            // findOrCreate may return null. The dialog is dismissed only while resumed, because
            // dismissing a fragment after its state has been saved can throw.
            if (dialog != null && dialog.isResumed()) {
                dialog.dismiss();
            }

            container.setVisibility(View.GONE);
        }
    }

    /**
     * Calls {@link #hide()}, then replaces the response bar contents with a simple message and
     * shows it.
     *
     * @param stringId A string id for the message to show.
     */
    protected void showMessage(int stringId) {
        hide();

        Context context = container.getContext();

        radioGroup.setVisibility(View.GONE);
        titleView.setText(context.getString(stringId));
        titleView.setTextColor(Color.WHITE);
        container.setBackgroundColor(getHighlightColour());
        container.setVisibility(View.VISIBLE);

        controller.updateBodyBottomPadding();
    }

    /**
     * @return The response status that this bar should initially show.
     */
    protected abstract int getInitialStatus();

    /**
     * @return Whether or not the event to be shown is a recurring event.
     */
    protected abstract boolean isRecurring();

    /**
     * @return Whether or not the event to be shown is an instance of a recurring event series.
     */
    protected abstract boolean isSeriesInstance();

    /**
     * @return Whether or not the event to be shown is a detached exception.
     */
    protected abstract boolean isDetachedException();

    /**
     * @return A colour integer for the colour to use to highlight the response bar.
     */
    protected abstract int getHighlightColour();

    /**
     * Called once the response parameters are known in order to send the response.
     *
     * @param context The {@link android.content.Context} to send the response in.
     * @param shouldSend Whether or not the response should be sent to the event creator.
     * @param message Any message typed by the user to include with the response.
     * @param scope The scope that the response applies to.
     */
    protected abstract void dispatchResponse(Context context, boolean shouldSend, CharSequence message, EditScopes.Scope scope);

    /**
     * Responds to a button of the response bar being clicked.
     */
    private final View.OnClickListener responseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();

            String buttonText = null;

            // A tap on the button for the status already shown leaves buttonText null, so no
            // dialog opens and no response is sent.
            if (id == R.id.view_event_fragment_response_bar_accept_button
                    && responseStatus != 1) {
                buttonText = acceptButton.getText().toString();
            } else if (id == R.id.view_event_fragment_response_bar_decline_button
                    && responseStatus != 2) {
                buttonText = declineButton.getText().toString();
            } else if (id == R.id.view_event_fragment_response_bar_tentative_button
                    && responseStatus != 4) {
                buttonText = tentativeButton.getText().toString();
            }

            if (buttonText != null) {
                boolean isRecurring = isRecurring();
                boolean isSeries = isSeriesInstance();
                boolean isException = isDetachedException();

                // Recurring events, series instances and detached exceptions go through the
                // dialog, which reports back through responseCallback. Any other event responds at
                // once, sending with no message.
                if (isRecurring || isSeries || isException) {
                    ResponseBarDialogFragment.newInstance(
                            view.getContext(),
                            fragmentManager,
                            id,
                            buttonText,
                            getHighlightColour(),
                            isRecurring,
                            isSeries,
                            isException,
                            responseCallback);
                } else {
                    onResponseSelected(id, true, null, EditScopes.Scope.THE_SERIES);

                }
            }

            ViewEventTelemetry.reportResponse(
                    view.getContext(),
                    responseStatus,
                    responseStatusForButton(id));
        }
    };

    /**
     * Listens for completion of the response workflow and sends the response once the details are entered.
     */
    private final ResponseListener responseCallback = new ResponseListener() {
        @Override
        public void onResponse(int buttonId, boolean shouldSend, CharSequence message, EditScopes.Scope scope) {
            onResponseSelected(buttonId, shouldSend, message, scope);
        }
    };

    /**
     * Any id other than accept or decline maps to 4, including the tentative button.
     */
    protected static int responseStatusForButton(int buttonId) {
        switch (buttonId) {
            case R.id.view_event_fragment_response_bar_accept_button:
                return 1;
            case R.id.view_event_fragment_response_bar_decline_button:
                return 2;
            default:
                return 4;
        }
    }
}
