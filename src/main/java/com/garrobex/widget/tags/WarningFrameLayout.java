package com.garrobex.widget.tags;

import com.garrobex.calendar.R;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Custom layout that allows for warning states and message framing.
 */
@SuppressLint("ViewConstructor")
public class WarningFrameLayout extends FrameLayout {
    /**
     * These custom states are merged into the drawable state so that selectors can style warning
     * and error.
     */
    private final static int[] warningStateSet = {R.attr.state_warning};
    private final static int[] errorStateSet = {R.attr.state_error};

    private final TextView externalWarningView;
    private final TextView internalWarningView;

    private boolean warningActive = false;
    private boolean errorActive = false;

    /**
     * The contentId layout is inflated into this frame. Either text view may be absent, which is
     * why the setters check for null.
     */
    public WarningFrameLayout(Context context, int contentId) {
        super(context);

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        inflater.inflate(contentId, this, true);

        internalWarningView = (TextView) findViewById(R.id.internalWarningText);
        externalWarningView = (TextView) findViewById(R.id.externalWarningText);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for each active custom state, because mergeDrawableStates
        // writes into the array returned by super.
        int count = 0;

        if (errorActive) {
            count++;
        }

        if (warningActive) {
            count++;
        }

        final int[] drawableState = super.onCreateDrawableState(extraSpace + count);

        if (errorActive) {
            mergeDrawableStates(drawableState, errorStateSet);
        }

        if (warningActive) {
            mergeDrawableStates(drawableState, warningStateSet);
        }

        return drawableState;
    }

    /**
     * Change the state of this layout to match the argument: 1 is the default state, 2 a
     * warning, anything else an error.
     * 
     * @param state desired state.
     */
    public void setState(int state) {
        // Only one of error and warning is ever active. Any value other than 1 or 2, including 0
        // and negatives, selects error.
        if (state == 1) {
            errorActive = warningActive = false;
        } else if (state == 2) {
            warningActive = true;
            errorActive = false;
        } else {
            errorActive = true;
            warningActive = false;
        }

        // Rebuilds the drawable state through onCreateDrawableState so the new flags take effect.
        refreshDrawableState();
    }

    /**
     * Set the internal warning text.
     * 
     * @param text to set the warning to.
     */
    public void setInternalWarningText(CharSequence text) {
        if (internalWarningView != null) {
            internalWarningView.setText(text);
        }
    }

    /**
     * Set the external warning text.
     * 
     * @param text to set the warning to.
     */
    public void setExternalWarningText(CharSequence text) {
        if (externalWarningView != null) {
            externalWarningView.setText(text);
        }
    }

}
