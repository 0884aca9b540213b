/*
 * Provides the shared frame for dialogs that act on an event in a chosen scope. Subclasses supply
 * the content view, the two button listeners, the Send test and a width callback, and this base
 * builds an AlertDialog around them. The title, preferred width and scope live in fields that are
 * saved to and restored from the instance bundle, so a recreated fragment rebuilds the same
 * dialog. When the dialog is shown, the buttons are rebound first, then the Send state is applied,
 * then the content is told its width.
 */
package com.garrobex.calendar.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Base of the dialogs that act on an event in a chosen scope (this occurrence or the series): a
 * titled dialog around the subclass's content, with a Send button enabled by isSendEnabled.
 */
public abstract class EditScopes extends DialogFragment {

    /** Scope of the change; the ordinals follow the app's modify codes (selected, following, all). */
    public enum Scope {
        THIS_OCCURRENCE,
        THIS_AND_FOLLOWING,
        THE_SERIES
    }

    /** Called when a dialog button is pressed. */
    public interface DialogListener {
        void onClick(Dialog dialog);
    }

    /**
     * Defaults to the whole series. setSeries only switches between the series and this
     * occurrence, so THIS_AND_FOLLOWING is reached only when a subclass assigns it.
     */
    protected Scope scope = Scope.THE_SERIES;

    /**
     * Kept here so that onCreateDialog can apply it even when setDialogTitle ran before any dialog
     * existed.
     */
    private CharSequence dialogTitle;

    /**
     * Upper bound for the width passed to onContentWidthChanged, in the same units as the decor
     * view width; zero or less means no cap.
     */
    private int preferredWidth;

    /**
     * onCreateDialog calls this with a null container, so the returned view has no parent until
     * the builder takes it.
     */
    public abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * A null listener leaves the button only closing the dialog. A non-null one takes over the
     * click, and it must dismiss the dialog itself if the dialog should close.
     */
    public abstract DialogListener getPositiveListener();

    public abstract DialogListener getNegativeListener();

    /**
     * Read each time updateSendState runs, the first time when the dialog is shown; a later change
     * reaches the button only if updateSendState is called again.
     */
    public abstract boolean isSendEnabled();

    /**
     * Receives the decor view width, capped by preferredWidth; it can be 0 when the window is not
     * laid out yet and no cap is set.
     */
    protected abstract void onContentWidthChanged(int contentWidth);

    public static Fragment findByTag(FragmentManager fm, String tag) {
        return fm.findFragmentByTag(tag);
    }

    /**
     * Skips the call when the fragment is already added, since adding the same fragment instance
     * twice makes the FragmentManager throw.
     */
    public void show(String tag, FragmentManager fm) {
        if (!isAdded()) {
            show(fm, tag);
        }
    }

    /**
     * Stores the title for the dialog built later and also retitles a dialog that is already
     * showing.
     */
    public void setDialogTitle(CharSequence title) {
        dialogTitle = title;
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setTitle(title);
        }
    }

    public void setPreferredWidth(int width) {
        preferredWidth = width;
    }

    public void setSeries(boolean series) {
        scope = series ? Scope.THE_SERIES : Scope.THIS_OCCURRENCE;
    }

    public Scope getScope() {
        return scope;
    }

    /** The scope, title and width are set by the code that shows the dialog, which a restored dialog does not run again. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment gets a bundle, and onSaveInstanceState has filled it under the
        // same three keys.
        if (savedInstanceState != null) {
            scope = (Scope) savedInstanceState.getSerializable("edit_scopes_scope");
            dialogTitle = savedInstanceState.getCharSequence("edit_scopes_title");
            preferredWidth = savedInstanceState.getInt("edit_scopes_preferred_width");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("edit_scopes_scope", scope);
        outState.putCharSequence("edit_scopes_title", dialogTitle);
        outState.putInt("edit_scopes_preferred_width", preferredWidth);
    }

    public boolean hasInvitees() {
        return false;
    }

    /**
     * With the base hasInvitees this is always false; a subclass changes the result by overriding
     * either method.
     */
    public boolean hasValidInput() {
        return hasInvitees();
    }

    protected int getAccentColor() {
        // Reads colorAccent from the activity's theme and falls back to the fixed colour in the
        // code when the theme lacks it. It needs an attached activity, and the recycle call must
        // come after the read.
        TypedArray a = getActivity().obtainStyledAttributes(new int[] { android.R.attr.colorAccent });
        int colour = a.getColor(0, 0xff1976d2);
        a.recycle();
        return colour;
    }

    /** Enables the Send button when isSendEnabled says so. */
    protected void updateSendState() {
        Dialog dialog = getDialog();
        if (dialog instanceof AlertDialog) {
            Button send = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            // getButton returns null before the dialog is shown, so an early call does nothing and
            // onShow applies the state instead.
            if (send != null) {
                send.setEnabled(isSendEnabled());
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View content = createContentView(LayoutInflater.from(getActivity()), null, savedInstanceState);
        // The builder gets null listeners only so that the buttons exist. Their real handlers are
        // set in onShow, which keeps AlertDialog from closing the dialog on every press.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(dialogTitle)
                .setView(content)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                bindButton(dialog, DialogInterface.BUTTON_POSITIVE, getPositiveListener());
                bindButton(dialog, DialogInterface.BUTTON_NEGATIVE, getNegativeListener());
                updateSendState();
                View decor = dialog.getWindow().getDecorView();
                int width = decor.getWidth();
                // Example: with preferredWidth 600, a decor width of 800 or 0 becomes 600 and a
                // width of 400 stays 400. With preferredWidth 0 the decor width passes through
                // unchanged.
                if (preferredWidth > 0 && (width == 0 || width > preferredWidth)) {
                    width = preferredWidth;
                }
                onContentWidthChanged(width);
            }
        });
        return dialog;
    }

    /** A button without a listener just closes the dialog; one with a listener runs it. */
    private void bindButton(final AlertDialog dialog, int which, final DialogListener listener) {
        // Replaces the button's own click handling, so the dialog closes only through the dismiss
        // below or through whatever the listener does.
        dialog.getButton(which).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(dialog);
                } else {
                    dialog.dismiss();
                }
            }
        });
    }
}
