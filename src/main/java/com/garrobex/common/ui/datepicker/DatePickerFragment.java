/*
 * Dialog fragment that opens a DatePickerDialog on the current date and forwards the chosen date
 * to an optional listener.
 */
package com.garrobex.common.ui.datepicker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * A date picker dialog that starts on today's date and hands the picked date to its listener.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Receives the picked date; the month is 0-based, as DatePicker delivers it.
     */
    public interface OnDateSetListener {
        void onDateSet(DatePicker view, int year, int month, int day);
    }

    /**
     * Held only in memory and set through the setter. While it is null, a picked date is dropped.
     */
    private OnDateSetListener listener;

    public void setOnDateSetListener(OnDateSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The initial date comes from the default time zone. Calendar.MONTH is 0-based, which
        // matches what DatePickerDialog expects, so the month needs no adjusting.
        final Calendar today = Calendar.getInstance();
        // This fragment is the dialog's callback, and onDateSet below relays each pick.
        return new DatePickerDialog(getActivity(), this, today.get(Calendar.YEAR),
                today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The values are passed on unchanged, including the 0-based month; for example, picking 3
        // March 2020 gives month 2.
        if (listener != null) {
            listener.onDateSet(view, year, month, day);
        }
    }
}
