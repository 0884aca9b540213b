/*
 * Dialog fragment showing an optional title and a list of items, either as a plain list or as a
 * single-choice list with one item preselected, all configured through setters before it is shown.
 * onSaveInstanceState stores the title, items and selection, and onCreateDialog restores them when
 * recreated. The click and cancel listeners live only in fields and are not part of the saved
 * state.
 */
package com.garrobex.calendar.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class AlertDialogFragment extends DialogFragment {

    private CharSequence[] items;
    private int title;

    private DialogInterface.OnClickListener itemClickListener;
    private DialogInterface.OnCancelListener cancelListener;
    /**
     * -1 means a plain list; setItems with an index of 0 or more switches to a single-choice list.
     */
    private int selectedItem = -1;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // Restored values replace anything set through the setters.
        if (savedInstanceState != null) {
            title = savedInstanceState.getInt("AlertDialogFragment.title");
            items = savedInstanceState.getCharSequenceArray("AlertDialogFragment.items");
            selectedItem = savedInstanceState.getInt("AlertDialogFragment.selecteditem");
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The title is a string resource id; 0 or less shows no title.
        if (title > 0) {
            builder.setTitle(title);
        }

        if (items != null) {
            // A single-choice tap forwards to the listener when one is set, then dismisses the
            // dialog explicitly.
            if (selectedItem >= 0) {
                builder.setSingleChoiceItems(
                        items,
                        selectedItem,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (itemClickListener != null) {
                                    itemClickListener.onClick(dialog, which);
                                }

                                dismiss();
                            }
                        });
            } else {
                // The plain list hands the listener, possibly null, straight to the builder.
                builder.setItems(items, itemClickListener);
            }
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("AlertDialogFragment.title", title);
        outState.putCharSequenceArray("AlertDialogFragment.items", items);
        outState.putInt("AlertDialogFragment.selecteditem", selectedItem);

        super.onSaveInstanceState(outState);
    }

    public void setListener(DialogInterface.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setTitle(int title) {
        this.title = title;
    }

    public void setItems(CharSequence[] items) {
        this.items = items;
    }

    public void setItems(CharSequence[] items, int selectedItem) {
        this.items = items;
        this.selectedItem = selectedItem;
    }

    /**
     * Forwards to the cancel listener before the base class handles the cancel.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }

        super.onCancel(dialog);
    }
}
