/*
 * Inflates agenda rows from a single layout resource and binds the basic event fields of one
 * cursor row. newView looks up every child view once and stores them in an EventViewHolder set as
 * the row's tag. bindView reads that tag back, so any view handed to bindView must have been made
 * by newView. The holder also keeps the instance's id, all-day flag and begin and end times for
 * the list's other adapters, and its helpers style the date column and set its visibility.
 */
package com.garrobex.calendar.agenda;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.garrobex.calendar.R;

/**
 * Binds one row of AgendaWindowAdapter's instances cursor to an agenda item: title, location,
 * times and colour. AgendaByDayAdapter then fills the date column, the icons and the styling.
 */
public class AgendaEventAdapter extends ResourceCursorAdapter {

    /** The separator row that AgendaByDayAdapter inflated last. */
    View separatorView;

    /**
     * Per-row cache of child views plus the row's event data; created once per inflated view and
     * overwritten in bindView each time the row is reused for another cursor position.
     */
    public static class EventViewHolder {
        TextView dayView;
        TextView weekdayView;
        TextView yearView;
        TextView titleView;
        TextView timeView;
        TextView startTimeView;
        TextView endTimeView;
        TextView locationView;
        TextView detailView;
        View extraInfoView;
        View contentLayout;
        View dayDivider;
        View colourChip;
        ImageView recurringIcon;
        ImageView reminderIcon;
        ImageView acceptedIcon;
        ImageView declinedIcon;
        ImageView attendeesIcon;
        ImageView guestsIcon;

        long instanceId;
        long beginMillis;
        long endMillis;
        long startMillis;
        int julianDay;
        boolean allDay;
        boolean isPast;

        /** The date column takes typeface and colour; the event text takes the alpha (0-255). */
        void applyStyle(Typeface typeface, int colour, int alpha) {
            // Only the three date-column views get typeface and colour, and all three must exist
            // in the row layout.
            for (TextView view : new TextView[] { dayView, weekdayView, yearView }) {
                view.setTypeface(typeface);
                view.setTextColor(colour);
            }
            // Converts the 0-255 alpha to the 0-1 range of View alpha: 255 gives 1.0, 128 about
            // 0.5, and 0 makes the event text invisible.
            float fraction = alpha / 255f;
            titleView.setAlpha(fraction);
            startTimeView.setAlpha(fraction);
            endTimeView.setAlpha(fraction);
            locationView.setAlpha(fraction);
        }

        /** The year is part of the date only in search results, which span several years. */
        void setDateVisibility(int visibility, boolean searchMode) {
            dayView.setVisibility(visibility);
            weekdayView.setVisibility(visibility);
            // Outside search mode the year is GONE whatever visibility is passed, so it takes no
            // space.
            yearView.setVisibility(searchMode ? visibility : View.GONE);
        }
    }

    public AgendaEventAdapter(Context context, int resource) {
        // Starts with no cursor and with auto-requery off, so the cursor has to be supplied later
        // by the owner of the adapter.
        super(context, resource, null, false);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        EventViewHolder holder = new EventViewHolder();
        holder.dayView = (TextView) view.findViewById(R.id.agenda_item_day);
        holder.weekdayView = (TextView) view.findViewById(R.id.agenda_item_weekday);
        holder.yearView = (TextView) view.findViewById(R.id.agenda_item_year);
        holder.titleView = (TextView) view.findViewById(R.id.agenda_item_title);
        holder.startTimeView = (TextView) view.findViewById(R.id.agenda_item_start_time);
        holder.endTimeView = (TextView) view.findViewById(R.id.agenda_item_end_time);
        // timeView is an alias of startTimeView, not a separate view, so text set through either
        // appears in the same place.
        holder.timeView = holder.startTimeView;
        holder.locationView = (TextView) view.findViewById(R.id.agenda_item_location);
        holder.detailView = (TextView) view.findViewById(R.id.agenda_item_detail);
        holder.extraInfoView = view.findViewById(R.id.agenda_item_extra_info);
        holder.contentLayout = view.findViewById(R.id.agenda_item_content);
        holder.dayDivider = view.findViewById(R.id.agenda_item_day_divider);
        holder.colourChip = view.findViewById(R.id.agenda_item_colour_chip);
        holder.recurringIcon = (ImageView) view.findViewById(R.id.agenda_item_recurring_icon);
        holder.reminderIcon = (ImageView) view.findViewById(R.id.agenda_item_reminder_icon);
        holder.acceptedIcon = (ImageView) view.findViewById(R.id.agenda_item_accepted_icon);
        holder.declinedIcon = (ImageView) view.findViewById(R.id.agenda_item_declined_icon);
        holder.attendeesIcon = (ImageView) view.findViewById(R.id.agenda_item_attendees_icon);
        holder.guestsIcon = (ImageView) view.findViewById(R.id.agenda_item_guests_icon);
        // bindView casts this tag back to the holder and depends on it being there.
        view.setTag(holder);
        return view;
    }

    /** Column indexes follow AgendaWindowAdapter's projection. */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        EventViewHolder holder = (EventViewHolder) view.getTag();
        // The id, all-day flag and begin and end come from columns 0, 3, 7 and 8, so a change to
        // the projection order must be matched here.
        holder.instanceId = cursor.getLong(0);
        holder.allDay = cursor.getInt(3) != 0;
        holder.beginMillis = cursor.getLong(7);
        holder.endMillis = cursor.getLong(8);

        String title = cursor.getString(1);
        // A null title or location is shown as empty text.
        holder.titleView.setText(title == null ? "" : title);
        String location = cursor.getString(2);
        holder.locationView.setText(location == null ? "" : location);
        // The location line is hidden for null and for an empty string alike, so the row does not
        // keep a blank line.
        holder.locationView.setVisibility(location == null || location.isEmpty() ? View.GONE : View.VISIBLE);
        // OR-ing 0xff000000 sets the alpha byte to full, so a stored colour without alpha still
        // paints opaque.
        holder.colourChip.setBackgroundColor(0xff000000 | cursor.getInt(5));
        // The window adapter shows the divider on the last row of a day.
        holder.dayDivider.setVisibility(View.GONE);
    }
}
