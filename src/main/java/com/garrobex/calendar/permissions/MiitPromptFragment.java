package com.garrobex.calendar.permissions;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;
import com.garrobex.common.CommonUtils;
import com.garrobex.common.ui.util.Preconditions;

// This class is a prompt that asks the user to accept the MIIT contact prompt.
// If the user checks the checkbox AND clicks Accept, don't display the prompt anymore.
// If the user clicks Accept or Decline, dismiss the prompt.
public class MiitPromptFragment extends DialogFragment {

    // If this member is true, shouldShowPrompt() always returns false.  It is set while the accept listener runs
    // when the user accepted without checking the checkbox.
    private static boolean sPromptSuppressed = false;

    private View.OnClickListener mAcceptListener = null;
    private CheckBox checkBox = null;

    // Returns true if the prompt should be shown.
    public static boolean shouldShowPrompt(Context context) {
        Preconditions.checkNotNull(context);
        // Shown only when the device is not exempt, no accept is in progress, and the user has not
        // accepted with the checkbox checked.
        return !CommonUtils.isMiitPromptExempt() &&
                !sPromptSuppressed &&
                !Preferences.getSharedPreferences(context).getBoolean(
                        "preferences_miit_contact_prompt_accepted", false);
    }

    // Creates and displays the miit prompt fragment if it's not currently displayed.
    // Otherwise, finds the existing one.  Returns the existing/new fragment.
    public static MiitPromptFragment showPrompt(FragmentManager fm) {
        Preconditions.checkNotNull(fm);
        // An existing prompt is reused by its tag so that two prompts are never stacked.
        MiitPromptFragment fragment = findPrompt(fm);
        if (fragment == null) {
            fragment =  new MiitPromptFragment();
        }
        if (!fragment.isVisible()) {
            // This tag must match the one in findPrompt().
            fragment.show(fm, "MIITPromptFragment");
        }
        return fragment;
    }

    public static MiitPromptFragment findPrompt(FragmentManager fm) {
        Preconditions.checkNotNull(fm);
        return (MiitPromptFragment) fm.findFragmentByTag("MIITPromptFragment");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState );
        // The prompt text comes from the layout, so the dialog title bar is removed.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstance) {
        super.onCreateView(inflater, container, savedInstance);

        View view = inflater.inflate(R.layout.miit_prompt_fragment, container, false);
        TextView textView = (TextView) view.findViewById(R.id.miit_prompt_fragment_text);

        // The string resource holds HTML markup and is shown formatted.
        textView.setText(Html.fromHtml(inflater.getContext().getString(R.string.miit_prompt_fragment_title)));
        view.findViewById(R.id.miit_prompt_fragment_accept_button).setOnClickListener(acceptClickListener);
        view.findViewById(R.id.miit_prompt_fragment_decline_button).setOnClickListener(declineClickListener);
        checkBox = (CheckBox) view.findViewById(R.id.miit_prompt_fragment_checkbox);

        // Allow the user to dismiss the prompt only by specifying her choice by taps on the two buttons, not by
        // tapping outside the prompt or hitting the back button.
        setCancelable(false);

        return view;
    }

    public void setAcceptListener(View.OnClickListener listener) {
        mAcceptListener = listener;
    }

    private final View.OnClickListener acceptClickListener = new View.OnClickListener() {
        @Override public void onClick(View view) {
            // If the user checked the checkbox, don't show this prompt ever again.
            if (checkBox != null && checkBox.isChecked()) {
                SharedPreferences prefs = Preferences.getSharedPreferences(view.getContext());
                prefs.edit().putBoolean("preferences_miit_contact_prompt_accepted", true).apply();
            } else {
                // Suppress the prompt only while the accept listener runs.
                sPromptSuppressed = true;
            }

            if (mAcceptListener != null) {
                // While this runs, shouldShowPrompt() returns false unless the device is exempt,
                // so a caller that checks it here does not reopen the prompt.
                mAcceptListener.onClick(view);
            }

            // Exit.
            declineClickListener.onClick(view);
            // Cleared after dismissing. An accept without the checkbox lets the prompt appear
            // again on the next check.
            sPromptSuppressed = false;
        }
    };

    private final View.OnClickListener declineClickListener = new View.OnClickListener() {
        @Override public void onClick(View view) {
            // Both buttons leave through this single dismiss path, since the dialog cannot be
            // cancelled.
            dismiss();
        }
    };
}
