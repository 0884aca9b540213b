/*
 * A clickable row that shows one calendar instance. The constructor inflates the layout and fixes
 * the time zone from preferences. setInstance then fills the colour chip, title, time range and
 * location, and reveals status icons for the flags the instance has set. Times are formatted, and
 * the past check is done, in that one zone. Once setInstance has bound an instance, a click opens
 * the event details screen with the instance's fields and then reports a telemetry event built
 * from the shown title and start time.
 */
package com.garrobex.calendar.ui.agenda;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.calendar.CalendarEvent;
import com.garrobex.calendar.Preferences;
import com.garrobex.calendar.R;
import com.garrobex.calendar.entity.instance.AbstractInstance;
import com.garrobex.calendar.entity.instance.ImmutableInstance;
import com.garrobex.calendar.telemetry.EventTelemetry;
import com.garrobex.calendar.telemetry.TelemetryUtils;
import com.garrobex.calendar.ui.viewevent.ViewEventActivity;
import com.garrobex.common.logging.Logger;

import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

public class AgendaEventTile extends LinearLayout implements View.OnClickListener {
    private static final String TAG = "AgendaEventTile";

    /**
     * Zone used to format the time range and to decide whether the instance has ended. It is fixed
     * at construction, so a later preference change only reaches tiles created afterwards.
     */
    private TimeZone timeZone;
    private ImageView colourChip;
    private TextView durationView;
    private TextView titleView;
    private TextView locationView;
    private ImageView conflictIcon;
    private ImageView recurrenceIcon;
    private ImageView recurrenceExceptionIcon;
    private ImageView alarmIcon;
    private ImageView privateIcon;
    private ImageView participantsIcon;
    /**
     * Last instance passed to setInstance. It is null until then, and in that case onClick does
     * nothing.
     */
    private AbstractInstance instance;

    public AgendaEventTile(Context context) {
        this(context, null);
    }

    public AgendaEventTile(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AgendaEventTile(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public AgendaEventTile(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Attaching the layout to this view is what lets the findViewById calls below and in
        // setInstance find its children.
        LayoutInflater.from(context).inflate(R.layout.day_layout_event_item, this, true);
        setOnClickListener(this);

        SharedPreferences sharedPreferences = Preferences.getSharedPreferences(context);

        // ID of the device's default zone. It is used when the device zone is enabled and also as
        // the fallback when no custom zone is stored.
        String localTZ = new GregorianCalendar().getTimeZone().getID();

        boolean useDeviceTimeZone = sharedPreferences.getBoolean("preferences_device_tz_enabled",
                true);

        String customTimeZone = sharedPreferences.getString("preferences_custom_tz", localTZ);

        // With no stored value the preference reads true, so the device zone is the default. Only
        // when it is off is the custom ID used, and TimeZone.getTimeZone returns GMT for an ID it
        // does not recognise.
        if (!useDeviceTimeZone) {
            timeZone = TimeZone.getTimeZone(customTimeZone);
        } else {
            timeZone = TimeZone.getTimeZone(localTZ);
        }

        // Only these three children are looked up now; the others are found lazily in setInstance
        // the first time they are needed.
        colourChip = (ImageView) findViewById(R.id.day_layout_event_colour_chip);
        durationView = (TextView) findViewById(R.id.day_layout_event_item_duration);
        titleView = (TextView) findViewById(R.id.day_layout_event_item_title);
    }

    /**
     * Binds the instance to the row; isConflicting only decides whether the conflict icon is
     * revealed. The participants icon is revealed asynchronously through fetchHasAttendees.
     */
    public void setInstance(final AbstractInstance instance, boolean isConflicting) {
        this.instance = instance;

        if (colourChip != null) {
            // The status drawable is picked from availability and all-day, then tinted with the
            // instance's effective colour.
            colourChip.setImageResource(getStatusIcon(instance.getAvailability(), instance.isAllDay()));
            colourChip.setColorFilter(instance.getEffectiveColour());
        }
        if (titleView != null) {
            titleView.setText(instance.getTitle());
        }

        if (instance.isAllDay()) {
            if (durationView != null) {
                // All-day instances show a fixed label instead of a time range and get no gradient
                // shader.
                durationView.setText(getContext().getString(R.string.agenda_event_all_day_label));
            }
        } else {
            final Context context = getContext();
            StringBuilder stringBuilder = new StringBuilder();

            // Formats the start to end range as times only, in the tile's chosen zone rather than
            // the device default.
            String text = DateUtils.formatDateRange(context, new Formatter(stringBuilder), instance.getStartMillis(),
                    instance.getEndMillis(), DateUtils.FORMAT_SHOW_TIME, this.timeZone.getID()).toString();

            if (durationView != null) {
                durationView.setText(text);
            }
            Shader textShader;

            int[] colours;
            Rect bounds = new Rect();
            Paint mPaint = durationView.getPaint();
            // Measures the drawn width of the text so the gradient can span a fixed fraction of
            // it.
            mPaint.getTextBounds(text, 0, text.length(), bounds);

            float start = 0;
            float end = 0;
            // In LTR the gradient runs from x=0 to half the width, with the half rounded down by
            // integer division, so 101 px gives 101 - 50 = 51. In RTL it runs from the right edge
            // to a third of the width, so 90 px gives 90 down to 30, putting the primary colour at
            // the reading start.
            if ((getContext().getResources().getConfiguration().getLayoutDirection() ==
                    View.LAYOUT_DIRECTION_LTR)) {
                end = bounds.width() - (bounds.width() / 2);
            } else {
                start = bounds.width();
                end = bounds.width() / 3;
            }

            colours = new int[]{context.getResources().getColor(R.color.day_layout_event_item_primary_text_colour),
                    context.getResources().getColor(R.color.day_layout_event_item_secondary_text_colour)};

            // The primary colour sits at the start and the secondary at the end; CLAMP keeps the
            // end colour for the rest of the text beyond the gradient.
            textShader = new LinearGradient(start, 0, end, 0, colours, new float[]{0, 1}, Shader.TileMode.CLAMP);

            durationView.getPaint().setShader(textShader);
        }
        if (locationView == null) {
            locationView = (TextView) findViewById(R.id.day_layout_event_item_location);
        }
        final String location = instance.getLocation();
        // A null or empty location leaves the location view untouched.
        if (locationView != null && location != null && location.length() > 0) {
            locationView.setText(location);
        }

        if (isConflicting) {
            if (conflictIcon == null) {
                conflictIcon = (ImageView) findViewById(R.id.day_layout_event_item_conflict_icon);
            }
            if (conflictIcon != null) {
                conflictIcon.setVisibility(View.VISIBLE);
            }
        }

        if (instance.isRecurring()) {
            if (recurrenceIcon == null) {
                recurrenceIcon = (ImageView) findViewById(R.id.day_layout_event_item_recurrence_icon);
            }
            if (recurrenceIcon != null) {
                recurrenceIcon.setVisibility(View.VISIBLE);
            }
        }

        if (instance.hasOriginal()) {
            if (recurrenceExceptionIcon == null) {
                recurrenceExceptionIcon = (ImageView) findViewById(R.id.day_layout_event_item_recurrence_exception_icon);
            }
            if (recurrenceExceptionIcon != null) {
                recurrenceExceptionIcon.setVisibility(View.VISIBLE);
            }
        }

        if (instance.hasAlarm()) {
            if (alarmIcon == null) {
                alarmIcon = (ImageView) findViewById(R.id.day_layout_event_item_alarm_icon);
            }
            if (alarmIcon != null) {
                alarmIcon.setVisibility(View.VISIBLE);
            }
        }

        if (instance.isPrivate()) {
            if (privateIcon == null) {
                privateIcon = (ImageView) findViewById(R.id.day_layout_event_item_private_icon);
            }
            if (privateIcon != null) {
                privateIcon.setVisibility(View.VISIBLE);
            }
        }

        if (participantsIcon == null) {
            participantsIcon = (ImageView) findViewById(R.id.day_layout_event_item_participants_icon);
        }

        // The callback may arrive after this method returns, and it only ever makes the icon
        // visible.
        instance.fetchHasAttendees(getContext(), new AbstractInstance.AttendeesCallback() {
            @Override
            public void onAttendeesChecked(boolean hasAttendees) {
                if (participantsIcon != null) {
                    if (hasAttendees) {
                        participantsIcon.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // An instance that has already ended is dimmed to 35% opacity. An all-day instance ends at
        // UTC midnight, so it is compared by day in the tile's zone instead.
        final GregorianCalendar calendar = new GregorianCalendar();

        // now is in epoch millis, so the default zone of this calendar does not change it; only
        // the zone passed to hasEndedBefore matters.
        final long now = calendar.getTimeInMillis();
        if (instance.hasEndedBefore(now, this.timeZone)) {
            this.setAlpha((float) 0.35);
        }
    }

    /**
     * Reports an opened event to telemetry. The event carries only the title text currently shown
     * and the instance start, which addEventHash turns into fields. It is called from onClick
     * after the instance check, so instance is set.
     */
    private void reportOpened() {
        CalendarEvent event = new CalendarEvent();
        event.title = this.titleView.getText().toString();
        event.startMillis = this.instance.getStartMillis();

        HashMap<String, Object> fields = new HashMap<>();

        EventTelemetry.addEventHash(event, fields);

        TelemetryUtils.reportEventWithFieldsAndTarget(TelemetryUtils.TelemetryCategory.BUTTON,
                TelemetryUtils.TelemetryAction.CLICKED,
                fields,
                "eventOpened",
                TelemetryUtils.TelemetryView.MONTH);
    }

    @Override
    public void onClick(View v) {
        Logger.info(TAG, "Calendar event clicked");

        final Context context = v.getContext();
        // With no bound instance, or a context that is not an Activity, nothing is opened and the
        // click is only logged.
        if (instance == null || !(context instanceof Activity)) {
            return;
        }

        Activity activity = (Activity) context;

        ViewEventActivity.EventParams params = new ViewEventActivity.EventParams();

        params.setEventId(instance.getEventId());
        params.setProfileId(instance.getProfileId());
        params.setBeginTime(instance.getStartMillis());
        params.setEndTime(instance.getEndMillis());

        // An ImmutableInstance fills the parameters itself. Any other instance has its title,
        // colour, location (when non-null) and availability copied one by one.
        if (instance instanceof ImmutableInstance) {
            params.populateFrom((ImmutableInstance) instance);
        } else {
            params.setTitle(String.valueOf(instance.getTitle()));
            params.setDisplayColor(instance.getEffectiveColour());
            if (instance.getLocation() != null) {
                params.setEventLocation(instance.getLocation());
            }
            params.setAvailability(instance.getAvailability());
        }

        ViewEventActivity.start(activity, params);
        // Telemetry is sent only after the details screen has been started.
        reportOpened();
    }

    /**
     * Maps availability to a chip drawable, with one set for all-day and one for timed instances.
     * Any value outside 0 to 4 gets the default drawable of its set.
     */
    private int getStatusIcon(int availability, boolean allDayEvent) {
        int icon;
        // availability 0-4: busy, free, tentative, out of office, working elsewhere
        if (allDayEvent) {
            switch (availability) {
                case 0:
                    icon = R.drawable.ic_agenda_allday_busy;
                    break;
                case 1:
                    icon = R.drawable.ic_agenda_allday_free;
                    break;
                case 2:
                    icon = R.drawable.allday_1_large;
                    break;
                case 3:
                    icon = R.drawable.ic_agenda_allday_out_of_office;
                    break;
                case 4:
                    icon = R.drawable.ic_agenda_allday_working_elsewhere;
                    break;
                default:
                    icon = R.drawable.single_0_large;
                    break;
            }
        } else {
            switch (availability) {
                case 0:
                    icon = R.drawable.ic_agenda_event_busy;
                    break;
                case 1:
                    icon = R.drawable.ic_agenda_event_free;
                    break;
                case 2:
                    icon = R.drawable.ic_agenda_event_tentative;
                    break;
                case 3:
                    icon = R.drawable.ic_agenda_event_out_of_office;
                    break;
                case 4:
                    icon = R.drawable.ic_agenda_event_working_elsewhere;
                    break;
                default:
                    icon = R.drawable.ic_agenda_event_ooo;
                    break;
            }
        }

        return icon;
    }
}
