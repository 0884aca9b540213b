/*
 * Shows the default meeting calendar as a settings row: the summary holds the calendar's owner
 * account, and the bound layout shows a colour swatch and display name. The calendar comes from
 * MeetingDefaultsFragment.getDefaultCalendar at construction and again whenever the shared
 * preference under this preference's own key changes. Views exist only after onBindViewHolder, so
 * the constructor sets just the summary and view updates are skipped until binding. The change
 * listener is registered in onAttached and removed in onDetached.
 */
package com.garrobex.calendar.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;

import com.garrobex.common.ui.util.Preconditions;

import com.garrobex.calendar.CalendarColorCircle;
import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.R;
import com.garrobex.calendar.content.CalendarEntity;

import settings.MeetingDefaultsFragment;

import logging.LogUtils;

/**
 * A preference implementation to show the default calendar.
 */
public class DefaultCalendarPreference extends Preference implements
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Cached default calendar; null when none is set, which hides the container and shows the
     * no-default summary.
     */
    private CalendarEntity calendar;

    /**
     * Bound views, null until onBindViewHolder assigns them.
     */
    private View containerView;

    private CalendarColorCircle iconView;

    private TextView nameView;

    public DefaultCalendarPreference(final Context context) {
        this(context, null);
    }

    public DefaultCalendarPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        calendar = MeetingDefaultsFragment.getDefaultCalendar(context);

        setLayoutResource(R.layout.preference_default_calendar);
        // Views are not bound yet, so only the summary is refreshed here.
        updateSummary();
    }

    protected void updateCalendarView() {
        // Guards calls made before the first bind; onBindViewHolder calls this again once the
        // views exist.
        if ((containerView == null) || (iconView == null) || (nameView == null)) {
            LogUtils.warn("DefaultCalendarPreference", "updateCalendar missing calendar views");
            return;
        }

        final CalendarEntity calendar = this.calendar;

        if (calendar != null) {
            iconView.setBackgroundColor(calendar.getCalendarColor());

            // The name is built by CalendarUtils2 from the calendar's fields, passing the same
            // events string that CalendarEntityLoader uses as its default calendar name.
            nameView.setText(CalendarUtils2.getCalendarDisplayName(calendar.getAccountType(),
                                               calendar.isPrimary(),
                                               calendar.getCalendarDisplayName(),
                                               calendar.getAccountName(),
                                               getContext().getString(R.string.events)));
            containerView.setVisibility(View.VISIBLE);
        } else {
            containerView.setVisibility(View.GONE);
        }
    }

    protected void updateSummary() {
        final CalendarEntity calendar = this.calendar;

        if (calendar != null) {
            // For a non-primary calendar whose account type is com.google, getOwnerAccount returns
            // the account name instead of the owner column.
            setSummary(calendar.getOwnerAccount());
        } else {
            setSummary(R.string.preference_default_calendar_no_default_summary);
        }
    }

    @Override
    public void onAttached() {
        super.onAttached();

        // Registration here is paired with the unregister in onDetached(). Both must stay in step so the
        // listener does not outlive the preference.
        getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        final View layout = holder.itemView;
        containerView = layout.findViewById(R.id.preference_default_calendar_container);
        iconView = (CalendarColorCircle) layout.findViewById(R.id.preference_default_calendar_icon);
        nameView = (TextView) layout.findViewById(R.id.preference_default_calendar_name);

        updateCalendarView();
    }

    @Override
    public void onDetached() {
        super.onDetached();

        getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        Preconditions.checkNotNull(sharedPreferences);
        Preconditions.checkNotEmptyString(key);

        // Compare preference keys for equality
        final Context context = getContext();
        final String calendarAccountNameHashKey = getKey();

        // Detect whether property changed
        if (key.equals(calendarAccountNameHashKey)) {
            // Reloads the calendar only when this preference's own key changed, then refreshes
            // both summary and views; changes to other keys are ignored.
            calendar = MeetingDefaultsFragment.getDefaultCalendar(context);
            updateSummary();
            updateCalendarView();

            final CalendarEntity c = calendar;
            if (c != null) {
                final String accountHash = String.valueOf(c.getAccountName().hashCode());
            }
        }
    }
}
