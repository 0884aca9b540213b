/*
 * Adapts an array or list to a Spinner whose closed view uses one layout and whose dropdown rows
 * show the item text plus a check icon that is visible only on the spinner's current selection.
 * The spinner is kept so each dropdown row can compare its position with the selected one. Row
 * views are recycled, with their child views cached in a holder stored as the view tag.
 */
package com.garrobex.calendar.event;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrobex.calendar.R;

import java.util.Arrays;
import java.util.List;

class SpinnerArrayAdapter<T> extends ArrayAdapter<T> {
    /**
     * Caches a row's text and icon views so that a recycled row skips findViewById.
     */
    private static class DropDownHolder {
        final TextView text;
        final ImageView checkIcon;

        DropDownHolder(TextView text, ImageView checkIcon) {
            this.text = text;
            this.checkIcon = checkIcon;
        }
    }

    public SpinnerArrayAdapter(Spinner spinner, T[] items) {
        // Arrays.asList gives a list backed by the array, so the list keeps the array's fixed
        // size.
        this(spinner, Arrays.asList(items));
    }

    public SpinnerArrayAdapter(Spinner spinner, List<T> items) {
        super(spinner.getContext(), R.layout.edit_event_spinner_item, items);
        // Registered with the base adapter, although getDropDownView below inflates the same
        // layout itself.
        setDropDownViewResource(R.layout.edit_event_spinner_dropdown_item);

        this.spinner = spinner;
        inflater = (LayoutInflater) spinner.getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;
        DropDownHolder holder = null;

        if (convertView == null) {
            view = inflater.inflate(R.layout.edit_event_spinner_dropdown_item, parent, false);
        } else {
            view = convertView;
            holder = (DropDownHolder) view.getTag();
        }

        // Covers both a fresh view and a recycled one whose tag is not a holder.
        if (!(holder instanceof DropDownHolder)) {
            holder = new DropDownHolder((TextView) view.findViewById(R.id.text1),
                    (ImageView) view.findViewById(R.id.image1));
            view.setTag(holder);
        }

        final T item = getItem(position);
        // CharSequence items are set as they are, so any styling spans survive; other items use
        // toString.
        if (item instanceof CharSequence) {
            holder.text.setText((CharSequence) item);
        } else {
            holder.text.setText(item.toString());
        }

        if (position == spinner.getSelectedItemPosition()) {
            holder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            holder.checkIcon.setVisibility(View.GONE);
        }

        return view;
    }

    private final LayoutInflater inflater;
    private final Spinner spinner;
}
