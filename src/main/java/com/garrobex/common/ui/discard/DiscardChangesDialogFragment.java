/*
 * Shows an alert dialog whose content is a layout holding its own discard and keep buttons, and
 * reports the user's choice to an optional listener. Each button dismisses the dialog first and
 * then calls the listener. Cancelling with back or an outside touch reaches onCancel instead,
 * which reports a keep with no view. Each path calls the listener once.
 */
package com.garrobex.common.ui.discard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.garrobex.calendar.R;

/**
 * Asks whether unsaved changes are to be discarded. The listener hears which button was pressed;
 * dismissing the dialog counts as keeping the changes.
 */
public class DiscardChangesDialogFragment extends DialogFragment {

    public interface DiscardChangesListener {
        void onDiscard(View view);

        void onCancel(View view);
    }

    /**
     * Held only in memory and set through the setter. While it is null, the buttons still dismiss
     * the dialog but nobody is told.
     */
    private DiscardChangesListener discardListener;

    public void setDiscardListener(DiscardChangesListener listener) {
        this.discardListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View content = View.inflate(getActivity(), R.layout.discard_changes_dialog, null);
        // No builder buttons are set; the two choices are wired to the inflated layout's views
        // below.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(content)
                .create();
        content.findViewById(R.id.discard_changes_discard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() closes the dialog without cancelling it, so onCancel below does not
                // fire as well and the listener hears only onDiscard.
                dismiss();
                if (discardListener != null) {
                    discardListener.onDiscard(v);
                }
            }
        });
        content.findViewById(R.id.discard_changes_keep).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (discardListener != null) {
                    // The pressed button's view is passed on, unlike the cancel path below.
                    discardListener.onCancel(v);
                }
            }
        });
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (discardListener != null) {
            // A dialog cancelled without a button has no view to report, so the listener receives
            // null.
            discardListener.onCancel(null);
        }
    }
}
