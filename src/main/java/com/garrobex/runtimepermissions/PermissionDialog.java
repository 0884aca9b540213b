/*
 * Builds a non-cancelable alert dialog fragment whose type, message and button text resource ids
 * all live in its arguments Bundle, so they survive the fragment being recreated. The host
 * activity is looked up again on every button press, cancel and dismiss, and gets each one through
 * PermissionDialogListener. If the activity does not implement that interface, the events are
 * dropped. Callers create the dialog with newInstance and call the setters before showing it,
 * because onCreateDialog reads the arguments only when the dialog is built.
 */
package com.garrobex.runtimepermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * The dialog of the permission screens. Its host activity implements
 * {@link PermissionDialogListener} and receives the button presses.
 */
public class PermissionDialog extends DialogFragment {

    public enum Type {
        /** The infrastructure app cannot serve this app: the only ways on are exit or its settings. */
        SkullAndCrossbones,
        /** Explains why the requested permissions are needed before they are asked for. */
        Rationale
    }

    public interface PermissionDialogListener {
        void onDialogButtonClick(DialogInterface dialog, int which, PermissionDialog pm);

        void onDialogCancel(DialogInterface dialog);

        void onDialogDismissed();
    }

    /**
     * The type is stored by its enum name, and getType turns it back with valueOf. Renaming a
     * constant therefore breaks restoring a dialog saved under the old name.
     */
    public static PermissionDialog newInstance(Type type) {
        PermissionDialog dialog = new PermissionDialog();
        Bundle args = new Bundle();
        args.putString("type", type.name());
        dialog.setArguments(args);
        // Neither dialog may be dismissed without an answer.
        dialog.setCancelable(false);
        return dialog;
    }

    public Type getType() {
        return Type.valueOf(getArguments().getString("type"));
    }

    /**
     * The setters write into the Bundle that newInstance created, so they only work on an instance
     * made by newInstance. A value set after the dialog is built appears only if it is built
     * again.
     */
    public void setMessage(String message) {
        getArguments().putString("message", message);
    }

    public void setPositiveButtonText(int textId) {
        getArguments().putInt("positive", textId);
    }

    public void setNegativeButtonText(int textId) {
        getArguments().putInt("negative", textId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PermissionDialogListener listener = getListener();
                if (listener != null) {
                    listener.onDialogButtonClick(dialog, which, PermissionDialog.this);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(args.getString("message"));
        // A button id that was never set reads as 0, so a button is added only when its text was
        // set. Both buttons share one listener, and the which argument tells them apart.
        if (args.getInt("positive") != 0) {
            builder.setPositiveButton(args.getInt("positive"), onClick);
        }
        if (args.getInt("negative") != 0) {
            builder.setNegativeButton(args.getInt("negative"), onClick);
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        PermissionDialogListener listener = getListener();
        if (listener != null) {
            listener.onDialogCancel(dialog);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        PermissionDialogListener listener = getListener();
        if (listener != null) {
            listener.onDialogDismissed();
        }
    }

    /**
     * Returns null when the fragment has no activity or the activity does not implement the
     * listener; callers then have nothing to notify.
     */
    private PermissionDialogListener getListener() {
        Activity activity = getActivity();
        return activity instanceof PermissionDialogListener ? (PermissionDialogListener) activity : null;
    }
}
