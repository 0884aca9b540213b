package com.garrobex.calendar.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import util.Checks;

import com.garrobex.calendar.CalendarColorCircle;
import com.garrobex.calendar.CalendarFormatter;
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
     * Null when no default calendar exists. The views are then hidden and the no-default summary
     * is shown.
     */
    private CalendarEntity calendar;

    private View containerView;

    private CalendarColorCircle iconView;

    private TextView nameView;

    public DefaultCalendarPreference(final Context context) {
        this(context, null);
    }

    public DefaultCalendarPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // The default calendar is read here once, and again only when this preference's own key
        // changes.
        calendar = MeetingDefaultsFragment.getDefaultCalendar(context);

        u0(R.layout.preference_default_calendar);
        updateSummary();
    }

    protected void updateCalendarView() {
        // The views are assigned only in onBindViewHolder. Before the first bind this logs a
        // warning and does nothing.
        if ((containerView == null) || (iconView == null) || (nameView == null)) {
            LogUtils.warn("DefaultCalendarPreference", "updateCalendar missing calendar views");
            return;
        }

        final CalendarEntity calendar = this.calendar;

        if (calendar != null) {
            iconView.setBackgroundColor(calendar.getCalendarColor());

            // The events string is the formatter's fallback name, as in CalendarEntity's default
            // name.
            nameView.setText(CalendarFormatter.formatCalendarName(calendar.getAccountType(),
                                               calendar.isPrimary(),
                                               calendar.getCalendarDisplayName(),
                                               calendar.getAccountName(),
                                               l().getString(R.string.events)));
            containerView.setVisibility(View.VISIBLE);
        } else {
            containerView.setVisibility(View.GONE);
        }
    }

    protected void updateSummary() {
        final CalendarEntity calendar = this.calendar;

        if (calendar != null) {
            // The summary shows the owner account, which for non-primary Google calendars is the
            // account name.
            B0(calendar.getOwnerAccount());
        } else {
            A0(R.string.preference_default_calendar_no_default_summary);
        }
    }

    @Override
    public void N() {
        super.N();

        // Registration here is paired with the unregister in T(). Both must stay in step so the
        // listener does not outlive the preference.
        B().registerOnSharedPreferenceChangeListener(this);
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
    public void T() {
        super.T();

        B().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // A null preferences object or an empty key fails these checks before any work is done.
        Checks.notNull(sharedPreferences);
        Checks.notEmpty(key);

        // Compare preference keys for equality
        final Context context = l();
        final String calendarAccountNameHashKey = r();

        // Detect whether property changed
        if (key.equals(calendarAccountNameHashKey)) {
            calendar = MeetingDefaultsFragment.getDefaultCalendar(context);
            updateSummary();
            // If the views are not bound yet, this only logs a warning; the next bind applies the
            // new calendar.
            updateCalendarView();

            final CalendarEntity c = calendar;
            if (c != null) {
                final String accountHash = String.valueOf(c.getAccountName().hashCode());
            }
        }
    }
}
