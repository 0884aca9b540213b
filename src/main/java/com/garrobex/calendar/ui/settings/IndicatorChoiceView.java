/*
 * Draws one row of the busy indicator picker: a live DayOfMonthView preview plus a title and
 * description for one choice number. The first row built creates a static set of sample instances
 * for today in the user's time zone. Every later row reuses that set, so the preview always shows
 * the same day. setChoice briefly swaps the static DayOfMonthView decorator style so that the
 * preview is drawn with the chosen indicator, and getChoice reports the number back to the
 * adapter's click handler.
 */
package com.garrobex.calendar.ui.settings;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garrobex.calendar.R;
import com.garrobex.calendar.dataloader.cache.instances.ImmutableDailyInstances;
import com.garrobex.calendar.entity.instance.ImmutableInstance;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.ui.oldmonth.dayofmonth.DayOfMonthView;
import com.garrobex.common.ui.util.Preconditions;
import com.garrobex.profile.ProfileManager;

import java.util.GregorianCalendar;

public class IndicatorChoiceView extends FrameLayout {

    /**
     * Built once per process, the first time any row is constructed. The profile and time zone
     * read at that moment stay fixed for all later rows.
     */
    private static ImmutableDailyInstances sampleInstances;
    private final ViewGroup root;
    private final FrameLayout dayOfMonthContainer;
    private final TextView titleView;
    private final TextView descriptionView;
    private int choice;

    /**
     * A simple method to populate the sampleInstances object with events. These events will
     * allow us to see the busy indicator in action.
     */
    private static void populateSampleInstances(Context context) {
        // Writes seven sample instances, all with event type 0 and the current profile, into one
        // Parcel. Five are timed events today and two are all-day events. The day's busy pattern
        // is 9:00 to 10:30, 11:30 to 12:30, 12:00 to 13:00, 15:00 to 17:00 and 19:00 to 20:30; the
        // second and third overlap for half an hour.
        Preconditions.checkNotNull(context);

        final long profileId = ProfileManager.getCurrentProfile(context).serialNumber;
        final GregorianCalendar calendar =
                new GregorianCalendar(UserTimezone.getCurrentOrCreate(context).getTimeZone());

        // Zeroing minute, second and millisecond here means each later set of HOUR_OF_DAY alone
        // lands on the exact hour, for example 9:00:00.000.
        calendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
        calendar.set(GregorianCalendar.MINUTE, 0);
        calendar.set(GregorianCalendar.SECOND, 0);
        calendar.set(GregorianCalendar.MILLISECOND, 0);
        Parcel parcel = Parcel.obtain();

        // Trace: begin is 9:00, and adding 90 minutes moves the calendar to 10:30 for the end.
        calendar.set(GregorianCalendar.HOUR_OF_DAY, 9);

        ContentValues values = new ContentValues();

        values.put("com.garrobex.calendar.entity.instance.TYPE", 0);
        values.put("com.garrobex.extras.profile.id", profileId);
        values.put("event_id", 0);
        values.put("begin", calendar.getTimeInMillis());
        values.put("displayColor", 0xFFFF0000);
        values.put("allDay", 0);
        // Because add moves the calendar itself, the next event must set both hour and minute
        // again rather than build on this time.
        calendar.add(GregorianCalendar.MINUTE, 90);
        values.put("end", calendar.getTimeInMillis());
        values.put("organizer", "organiser@test.example");
        ImmutableInstance.writeInstance(parcel, context, values);

        // Both fields are set, so the 10:30 left by the last add is replaced by 11:30; one hour
        // later gives 12:30.
        calendar.set(GregorianCalendar.HOUR_OF_DAY, 11);
        calendar.set(GregorianCalendar.MINUTE, 30);

        values = new ContentValues();
        values.put("com.garrobex.calendar.entity.instance.TYPE", 0);
        values.put("com.garrobex.extras.profile.id", profileId);
        values.put("event_id", 1);
        values.put("begin", calendar.getTimeInMillis());
        values.put("displayColor", 0xFFFF0000);
        values.put("allDay", 0);
        calendar.add(GregorianCalendar.HOUR, 1);
        values.put("end", calendar.getTimeInMillis());
        values.put("organizer", "organiser@test.example");
        ImmutableInstance.writeInstance(parcel, context, values);

        // Starts at 12:00, before the previous event ends at 12:30, so this sample overlaps it.
        calendar.set(GregorianCalendar.HOUR_OF_DAY, 12);
        calendar.set(GregorianCalendar.MINUTE, 0);

        values = new ContentValues();
        values.put("com.garrobex.calendar.entity.instance.TYPE", 0);
        values.put("com.garrobex.extras.profile.id", profileId);
        values.put("event_id", 2);
        values.put("begin", calendar.getTimeInMillis());
        values.put("displayColor", 0xFF0000FF);
        values.put("allDay", 0);
        calendar.add(GregorianCalendar.HOUR, 1);
        values.put("end", calendar.getTimeInMillis());
        values.put("organizer", "organiser@test.example");
        ImmutableInstance.writeInstance(parcel, context, values);

        // 15:00 plus two hours gives 17:00.
        calendar.set(GregorianCalendar.HOUR_OF_DAY, 15);
        calendar.set(GregorianCalendar.MINUTE, 0);

        values = new ContentValues();
        values.put("com.garrobex.calendar.entity.instance.TYPE", 0);
        values.put("com.garrobex.extras.profile.id", profileId);
        values.put("event_id", 3);
        values.put("begin", calendar.getTimeInMillis());
        values.put("displayColor", 0xFFFF0000);
        values.put("allDay", 0);
        calendar.add(GregorianCalendar.HOUR, 2);
        values.put("end", calendar.getTimeInMillis());
        values.put("organizer", "organiser@test.example");
        ImmutableInstance.writeInstance(parcel, context, values);

        // 19:00 plus 90 minutes gives 20:30, the last timed sample.
        calendar.set(GregorianCalendar.HOUR_OF_DAY, 19);
        calendar.set(GregorianCalendar.MINUTE, 0);

        values = new ContentValues();
        values.put("com.garrobex.calendar.entity.instance.TYPE", 0);
        values.put("com.garrobex.extras.profile.id", profileId);
        values.put("event_id", 4);
        values.put("begin", calendar.getTimeInMillis());
        values.put("displayColor", 0xFFFF00FF);
        values.put("allDay", 0);
        calendar.add(GregorianCalendar.MINUTE, 90);
        values.put("end", calendar.getTimeInMillis());
        values.put("organizer", "organiser@test.example");
        ImmutableInstance.writeInstance(parcel, context, values);

        values = new ContentValues();
        values.put("com.garrobex.calendar.entity.instance.TYPE", 0);
        values.put("com.garrobex.extras.profile.id", profileId);
        values.put("event_id", 5);
        // The two all-day samples use 0 for both begin and end, and allDay 1 instead of calendar
        // times.
        values.put("begin", 0);
        values.put("displayColor", 0xFF0000FF);
        values.put("allDay", 1);
        values.put("end", 0);
        values.put("organizer", "organiser@test.example");
        ImmutableInstance.writeInstance(parcel, context, values);

        values = new ContentValues();
        values.put("com.garrobex.calendar.entity.instance.TYPE", 0);
        values.put("com.garrobex.extras.profile.id", profileId);
        values.put("event_id", 6);
        values.put("begin", 0);
        values.put("displayColor", 0xFF00FFFF);
        values.put("allDay", 1);
        values.put("end", 0);
        values.put("organizer", "organiser@test.example");
        ImmutableInstance.writeInstance(parcel, context, values);

        // All seven instances are handed over in the single parcel, which is recycled right after
        // and must not be used past this point.
        sampleInstances =
                new ImmutableDailyInstances();
        sampleInstances.appendInstance(parcel);
        parcel.recycle();
    }

    public IndicatorChoiceView(Context context) {
        this(context, null);
    }

    public IndicatorChoiceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorChoiceView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public IndicatorChoiceView(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        if (sampleInstances == null) {
            populateSampleInstances(context);
        }

        // Get the raw layout. We need this so that we can control the background colour
        // of the IndicatorChoiceView in response to input.
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this as the parent attaches the layout's contents and returns this, so
        // root is this view itself and setSelected colours this view.
        root = (ViewGroup) inflater.inflate(R.layout.busy_indicator_choice_view, this);

        dayOfMonthContainer = (FrameLayout) root.findViewById(
                R.id.busy_indicator_choice_view_day_of_month_container);

        titleView = (TextView) root.findViewById(
                R.id.busy_indicator_choice_view_title);

        descriptionView = (TextView) root.findViewById(
                R.id.busy_indicator_choice_view_description);
    }

    /**
     * The view's own selected state is not passed on; only root's background changes, to the
     * pressed colour or to white.
     */
    @Override
    public void setSelected(boolean selected) {
        final Context context = root.getContext();

        if (selected) {
            root.setBackgroundColor(ContextCompat.getColor(context, R.color.pressed));
        } else {
            root.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));
        }
    }

    /**
     * Clears any earlier preview so that a rebound row holds only one DayOfMonthView.
     */
    public void setChoice(int value) {
        // Make sure that we only add one view to the view hierarchy when clicking on
        // different indicator choices.
        if (dayOfMonthContainer.getChildCount() > 0) {
            dayOfMonthContainer.removeAllViews();
        }

        // Store the original view indicator type. This allows us to re-set the indicator type
        // at the very end of this method's execution but still use the chosen indicator for
        // simulating views.
        final Integer storedDecoratorStyle = DayOfMonthView.decoratorStyle;
        // Creating the view and giving it events both happen while the static holds the chosen
        // value, and the static is put back only after both.
        DayOfMonthView.decoratorStyle = value;

        // A new preview view is built each time, with the shared sample instances as its events.
        final DayOfMonthView dayOfMonthView = new DayOfMonthView(root.getContext());

        dayOfMonthView.setEvents(sampleInstances);

        dayOfMonthContainer.addView(dayOfMonthView);

        titleView.setText(BusyIndicatorActivity.getChoiceTitle(value));
        descriptionView.setText(BusyIndicatorActivity.getChoiceDescription(value));

        choice = value;

        // Puts back the earlier static value, which may be null since it is kept as an Integer, so
        // views built elsewhere keep the normal style.
        DayOfMonthView.decoratorStyle = storedDecoratorStyle;
    }

    /**
     * Returns the value from the last setChoice, or 0 if setChoice has not been called.
     */
    public int getChoice() {
        return choice;
    }
}
