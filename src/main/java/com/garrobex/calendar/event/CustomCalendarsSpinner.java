/*
 * A Spinner that tracks whether its dropdown is open and reports opening and closing to an
 * optional listener. performClick marks it open, while dismissDropdown and regaining window focus
 * mark it closed. The flag survives recreation through a SavedState parcel, and restoring an open
 * flag fires the opened callback again.
 */
package com.garrobex.calendar.event;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.Spinner;

public class CustomCalendarsSpinner extends Spinner {

    /**
     * Notified whenever the open flag changes. Every call site checks for a null listener first,
     * so setting one is optional.
     */
    public interface SpinnerEventsListener {

        public void onDropdownOpened();
        public void onDropdownDismissed();
    }

    private boolean dropdownShowing = false;
    private SpinnerEventsListener spinnerEventsListener;

    public CustomCalendarsSpinner(Context context) {
        super(context);
    }

    public CustomCalendarsSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCalendarsSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The flag is set and the listener told before the superclass opens the popup, so listeners
     * see the open state first.
     */
    @Override
    public boolean performClick() {
        dropdownShowing = true;
        if (spinnerEventsListener != null) {
            spinnerEventsListener.onDropdownOpened();
        }
        return super.performClick();
    }

    public void setSpinnerEventsListener(
            SpinnerEventsListener onGotFocusListener) {
        spinnerEventsListener = onGotFocusListener;
    }

    /**
     * Passing false only clears the flag and notifies the listener; onWindowFocusChanged uses that
     * form.
     */
    public void dismissDropdown(boolean dismissSuperclass) {
        dropdownShowing = false;
        if (spinnerEventsListener != null) {
            spinnerEventsListener.onDropdownDismissed();
        }
        if (dismissSuperclass) {
            // Let the superclass dismiss its popup
            onDetachedFromWindow();
        }
    }

    /**
     * Re-delivers the current selection to the item-selected listener even when it has not
     * changed. Nothing is sent when no item is selected.
     */
    public void notifySelectedItem() {
        int selectedItemPosition = getSelectedItemPosition();
        if (selectedItemPosition != INVALID_POSITION) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(),
                    selectedItemPosition, getSelectedItemId());
        }
    }

    public boolean isDropdownShowing() {
        return dropdownShowing;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The window got focus back while the dropdown was marked as showing,
        // so treat the dropdown as dismissed.
        if (isDropdownShowing() && hasFocus) {
            dismissDropdown(false);
        }
    }

    /**
     * Wraps the superclass state so the platform's spinner state is restored along with the flag.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState, dropdownShowing);
        return ss;
    }

    /**
     * Only an open flag is applied; a saved closed flag leaves the current value as it is. The
     * listener must be set before restoring for the opened callback to reach it.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        if (ss.dropdownShowing) {
            dropdownShowing = true;
            if (spinnerEventsListener != null) {
                spinnerEventsListener.onDropdownOpened();
            }
        }
    }

    /**
     * Writes the flag as an int after the superclass data, and the parcel constructor reads it
     * back in that same order. The two must change together.
     */
    private static class SavedState extends BaseSavedState {
        private boolean dropdownShowing = false;

        public SavedState(Parcel in) {
            super(in);
            dropdownShowing = (in.readInt() != 0);
        }

        public SavedState(Parcelable superState, boolean dropdownShowing) {
            super(superState);
            this.dropdownShowing = dropdownShowing;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.dropdownShowing ? 1 : 0);
        }

        /**
         * The Parcelable machinery uses this creator to rebuild SavedState from a parcel; it
         * delegates to the two helper methods below.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return readSavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return newSavedStateArray(size);
            }

            public SavedState readSavedState(Parcel source) {
                return new SavedState(source);
            }

            public SavedState[] newSavedStateArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
