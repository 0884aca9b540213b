package com.garrobex.calendar.ui.dialogs;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.garrobex.calendar.R;

/**
 * Dialog for sending an event response, with optional scope choice, silent-response checkbox and
 * extra message.
 */
public class ResponseBarDialogFragment extends EditScopes {


    private int buttonId;

    private boolean allowRecurrenceOptions;

    private boolean allowExtraMessage;

    private boolean allowSilentResponse;

    private CheckBox checkbox;

    private EditText messageEdit;

    public static interface ResponseListener {
        /**
         * silent is the checkbox state and message is the text field content, even when the field
         * is hidden.
         */
        void onResponse(int buttonId, boolean silent, CharSequence message, Scope scope);
    }


    /**
     * Not saved with the instance state, so after recreation it stays null until
     * setResponseListener is called again and Send then does nothing.
     */
    private ResponseListener responseListener;


    /**
     * Find or create a <code>ResponseBarDialogFragment</code>, set it up with the provided values and show it.
     *
     * @param ctx                    The calling context.
     * @param fm                     The fragment manager used.
     * @param buttonId               The id of the pressed response button.
     * @param title                  Text for the dialog title. null to keep the current title.
     * @param maxPrefWidth           The max preferred width.
     * @param allowRecurrenceOptions Whether recurrence options are allowed.
     * @param allowExtraMessage      Whether an extra message can be entered.
     * @param allowSilentResponse    Whether the silent response checkbox is shown.
     * @param listener               The listener notified when the response is sent.
     * @return An instance of the dialog with the specified options.
     */
    public static ResponseBarDialogFragment newInstance(Context ctx, FragmentManager fm,
            int buttonId, String title, int maxPrefWidth, boolean allowRecurrenceOptions,
            boolean allowExtraMessage, boolean allowSilentResponse, ResponseListener listener) {

        ResponseBarDialogFragment instance = ResponseBarDialogFragment.findOrCreate(fm);
        instance.setResponseListener(listener);

        // A reused instance still has its old views, so the checkbox is reset to checked; a fresh
        // instance has no views yet.
        if (instance.checkbox != null) {
            instance.checkbox.setChecked(true);
        }
        instance.buttonId = buttonId;
        // A null title leaves the title from an earlier use of a reused instance in place.
        if (title != null) {
            instance.setDialogTitle(ctx.getString(R.string.view_event_response_bar_dialog_title, title));
        }
        instance.setPreferredWidth(maxPrefWidth);
        instance.allowRecurrenceOptions = allowRecurrenceOptions;
        instance.allowExtraMessage = allowExtraMessage;
        instance.allowSilentResponse = allowSilentResponse;

        instance.show("ResponseBarDialogFragment", fm);
        return instance;
    }

    /**
     * A convenience method to find or create a dialog fragment using the provided manager.
     * Tag is used to locate a previously created instance of the fragment.
     * @param fm The fragment manager used.
     * @return An instance of the dialog fragment.
     */
    public static ResponseBarDialogFragment findOrCreate(FragmentManager fm) {
        ResponseBarDialogFragment instance = (ResponseBarDialogFragment) findByTag(fm, "ResponseBarDialogFragment");
        if (instance == null) {
            instance = new ResponseBarDialogFragment();
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Present only if the dialog was visible when saved; otherwise the fields keep their
            // Java defaults (0 and false).
            buttonId = savedInstanceState.getInt("state_key_button_id");
            allowRecurrenceOptions = savedInstanceState.getBoolean("state_key_allow_recurrence_options");
            allowExtraMessage = savedInstanceState.getBoolean("state_key_allow_extra_message");
            allowSilentResponse = savedInstanceState.getBoolean("state_key_allow_silent_response");
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.view_event_response_bar_dialog, container, false);
        checkbox = (CheckBox) dialogView
            .findViewById(R.id.view_event_response_bar_dialog_checkbox);
        messageEdit = (EditText) dialogView.findViewById(R.id.view_event_response_bar_dialog_edit_text);
        messageEdit.setBackgroundTintList(ColorStateList.valueOf(getAccentColor()));
        if (allowSilentResponse) {
            checkbox.setButtonTintList(ColorStateList.valueOf(getAccentColor()));
            // State is restored before the listener is attached, so restoring it does not trigger
            // setMessageVisible.
            if (savedInstanceState != null) {
                Parcelable p = savedInstanceState.getParcelable("state_key_checkbox_state");
                checkbox.onRestoreInstanceState(p);
            }
            // Without allowSilentResponse the checkbox is not made visible here and keeps the
            // checked state from its layout.
            checkbox.setOnCheckedChangeListener(checkedListener);
            checkbox.setVisibility(View.VISIBLE);
        }
        if (allowExtraMessage) {
            messageEdit.setVisibility(View.VISIBLE);
            // Overrides the VISIBLE set just above: the message field shows only while the
            // checkbox is checked.
            setMessageVisible(checkbox.isChecked());
        }

        return dialogView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (allowExtraMessage) {
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved only while visible, because checkbox exists only once the content view is created.
        if (isVisible()) {
            savedInstanceState.putParcelable("state_key_checkbox_state", checkbox.onSaveInstanceState());
            savedInstanceState.putInt("state_key_button_id", buttonId);
            savedInstanceState.putBoolean("state_key_allow_recurrence_options", allowRecurrenceOptions);
            savedInstanceState.putBoolean("state_key_allow_extra_message", allowExtraMessage);
            savedInstanceState.putBoolean("state_key_allow_silent_response", allowSilentResponse);
        }
    }

    @Override
    public EditScopes.DialogListener getPositiveListener(){
        return sendListener;
    }

    @Override
    public EditScopes.DialogListener getNegativeListener(){
        return null;
    }

    @Override
    public boolean isSendEnabled() {
        // Send is enabled whether or not recurrence options were allowed for this response.
        return true;
    }

    @Override
    protected void onContentWidthChanged(int contentWidth) {
        if (messageEdit != null && messageEdit.getVisibility() == View.VISIBLE) {
            ViewGroup.LayoutParams params = messageEdit.getLayoutParams();
            // Both paddings are counted twice, e.g. a content width of 400 with start and end
            // paddings of 16 gives 400 - 32 - 32 = 336.
            params.width = contentWidth - (messageEdit.getPaddingStart() * 2) - (messageEdit.getPaddingEnd() * 2);
            messageEdit.setLayoutParams(params);
        }
    }

    public void setResponseListener(ResponseListener listener) {
        this.responseListener = listener;
    }


    /**
     * Keeps the message field in step with the checkbox: checked shows it, unchecked hides it.
     */
    private final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            setMessageVisible(isChecked);
        }
    };

    private void setMessageVisible(boolean isVisible) {
        messageEdit.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /** The listener for the send button **/
    private final EditScopes.DialogListener sendListener = new EditScopes.DialogListener() {
        @Override
        public void onClick(Dialog dialog) {

            if (responseListener != null) {
                responseListener.onResponse(buttonId, checkbox.isChecked(),
                        messageEdit.getText(), getScope());
            }
        }
    };

}
