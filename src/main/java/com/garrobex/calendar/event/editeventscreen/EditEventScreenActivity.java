/*
 * Shows the event editing screen and opens a date picker dialog when the start date field is
 * tapped.
 */
package com.garrobex.calendar.event.editeventscreen;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.garrobex.calendar.R;
import com.garrobex.common.ui.datepicker.DatePickerFragment;

public class EditEventScreenActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_event_screen);

        TextView startDate = (TextView) findViewById(R.id.start_date);
        startDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new fragment is created on each tap and shown through the framework fragment
                // manager under a fixed tag.
                DatePickerFragment datePicker = new DatePickerFragment();
                if (!datePicker.isAdded()) {
                    datePicker.show(getFragmentManager(), "DatePickerFragment");
                }
            }
        });
    }
}
