/*
 * Shows a title-less dialog with two groups of attendee names from the fragment arguments: those
 * with conflicts and those with no data. When a group's list is empty, its label and text are
 * hidden. Names are joined into one comma-separated line, and the dismiss button closes the dialog
 * through this fragment's click handler.
 */
package com.garrobex.calendar.availability;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.garrobex.calendar.R;

import java.util.ArrayList;

public class AttendeesInfoDialog extends DialogFragment implements View.OnClickListener {
    private Button dismissButton;
    private ArrayList conflictsList;
    private ArrayList noDataList;

    public AttendeesInfoDialog() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The no-title feature has to be requested before the dialog's window gets any content,
        // which is why it comes before anything is inflated.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.availability_attendees_info, container, false);
        Bundle args = getArguments();

        // Both lists are read without a null check, so the arguments must carry both keys.
        conflictsList = args.getStringArrayList("conflicts_array");
        noDataList = args.getStringArrayList("no_data_array");

        TextView unavailableLabel = (TextView) v.findViewById(R.id.unavailableLabel);
        TextView unavailableAttTv = (TextView) v.findViewById(R.id.unavailableAttTextView);

        if (conflictsList.size() > 0) {
            unavailableAttTv.setText(joinNames(conflictsList));
        } else {
            unavailableLabel.setVisibility(View.GONE);
            unavailableAttTv.setVisibility(View.GONE);
        }

        TextView noDataLabel = (TextView) v.findViewById(R.id.noDataLabel);
        TextView noDataAttTv = (TextView) v.findViewById(R.id.noDataAttTextView);

        if (noDataList.size() > 0) {
            noDataAttTv.setText(joinNames(noDataList));
        } else {
            noDataLabel.setVisibility(View.GONE);
            noDataAttTv.setVisibility(View.GONE);
        }

        dismissButton = (Button) v.findViewById(R.id.dimissButton);
        dismissButton.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        this.dismiss();
    }

    /**
     * Concatenates each item's toString with ", " between items but not after the last, so [a, b,
     * c] gives "a, b, c" and an empty list gives an empty string.
     */
    private String joinNames(ArrayList nameList) {
        int n = nameList.size();
        String str = "";
        for (int i = 0; i < n; i++) {
            str += nameList.get(i).toString();
            str += (i == n - 1) ? "" : ", ";
        }

        return str;
    }
}
