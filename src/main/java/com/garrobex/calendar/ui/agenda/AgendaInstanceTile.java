/*
 * Shows one calendar instance as a reusable tile and restyles it as the instance starts and ends.
 * setInstance binds the text fields, sets each flag icon to visible or gone, and then treats the
 * instance as ended (dimmed), in progress (highlighted), or neither. A style change that falls due
 * later runs as a single Runnable on a Handler shared by all tiles, tracked by pendingUpdate and
 * pendingUpdateAt. applyStyle(true) schedules its own return to the normal style at the end time.
 * Attaching and detaching the view re-post or remove that Runnable.
 */
package com.garrobex.calendar.ui.agenda;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.R;
import com.garrobex.calendar.entity.instance.AbstractInstance;
import com.garrobex.calendar.entity.instance.ImmutableInstance;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.ui.viewevent.ViewEventActivity;
import com.garrobex.common.ui.util.Preconditions;
import com.garrobex.theme.ThemeManager;

import java.util.Calendar;
import java.util.Formatter;
import java.util.TimeZone;

public class AgendaInstanceTile extends FrameLayout {
    /**
     * Created when the class is initialised, so it posts to that thread's looper. Every tile
     * shares it, so each tile removes only its own Runnable.
     */
    private static final Handler handler = new Handler();
    private final View tileView;
    private final TextView titleView;
    private final ImageView colourChip;
    private final TextView durationView;
    private final TextView locationView;
    private final ImageView conflictIcon;
    private final ImageView recurrenceIcon;
    private final ImageView recurrenceExceptionIcon;
    private final ImageView alarmIcon;
    private final ImageView privateIcon;
    private final ImageView participantsIcon;
    private final ImageView attachmentsIcon;
    /**
     * The one style change this tile has scheduled, or null. It is cleared when it runs or when
     * another instance is bound.
     */
    private Runnable pendingUpdate;
    /**
     * Epoch millis at which pendingUpdate is due.
     */
    private long pendingUpdateAt;

    public AgendaInstanceTile(Context context) {
        this(context, null);
    }

    public AgendaInstanceTile(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AgendaInstanceTile(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public AgendaInstanceTile(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        tileView = LayoutInflater.from(context).inflate(R.layout.agenda_instance_tile, this, true);
        colourChip = (ImageView) tileView.findViewById(R.id.agenda_instance_tile_colour_chip);
        titleView = (TextView) tileView.findViewById(R.id.agenda_instance_tile_title);
        durationView = (TextView) tileView.findViewById(R.id.agenda_instance_tile_duration);
        locationView = (TextView) tileView.findViewById(R.id.agenda_instance_tile_location);
        conflictIcon = (ImageView) tileView.findViewById(R.id.agenda_instance_tile_conflict_icon);
        recurrenceIcon = (ImageView) tileView.findViewById(R.id.agenda_instance_tile_recurrence_icon);
        recurrenceExceptionIcon = (ImageView) tileView.findViewById(R.id.agenda_instance_tile_recurrence_exception_icon);
        alarmIcon = (ImageView) tileView.findViewById(R.id.agenda_instance_tile_alarm_icon);
        privateIcon = (ImageView) tileView.findViewById(R.id.agenda_instance_tile_private_icon);
        participantsIcon = (ImageView) tileView.findViewById(R.id.agenda_instance_tile_participants_icon);
        attachmentsIcon = (ImageView) tileView.findViewById(R.id.agenda_instance_tile_attachments_icon);

        // All children are required here, so the binding code below uses them without null checks.
        Preconditions.checkNotNull(colourChip);
        Preconditions.checkNotNull(titleView);
        Preconditions.checkNotNull(durationView);
        Preconditions.checkNotNull(locationView);
        Preconditions.checkNotNull(conflictIcon);
        Preconditions.checkNotNull(recurrenceIcon);
        Preconditions.checkNotNull(recurrenceExceptionIcon);
        Preconditions.checkNotNull(alarmIcon);
        Preconditions.checkNotNull(privateIcon);
        Preconditions.checkNotNull(participantsIcon);
        Preconditions.checkNotNull(attachmentsIcon);
    }

    public void setInstance(final AbstractInstance instance, boolean isConflicting) {
        Preconditions.checkNotNull(instance);
        LogUtils.debug("AgendaInstanceTile", "setInstance");
        if (pendingUpdate != null) {
            // cancel the style update scheduled for a previously bound instance
            handler.removeCallbacks(pendingUpdate);
            pendingUpdate = null;
        }

        final Context context = getContext();
        final boolean allDay = instance.isAllDay();
        colourChip.setImageResource(getStatusIcon(instance.getAvailability(), allDay));
        colourChip.setColorFilter(instance.getEffectiveColour());
        titleView.setText(instance.getTitle());

        String durationText;
        // User time zone, used both to format the range and for the past check.
        TimeZone timeZone = UserTimezone.getCurrentOrCreate(context).getTimeZone();
        if (allDay) {
            durationText = context.getString(R.string.agenda_event_all_day_label);
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            durationText = DateUtils.formatDateRange(context, new Formatter(stringBuilder),
                    instance.getStartMillis(), instance.getEndMillis(), DateUtils.FORMAT_SHOW_TIME, timeZone.getID()).toString();
        }
        durationView.setText(durationText);

        // Set even when null or empty, which replaces the previous instance's text.
        locationView.setText(instance.getLocation());
        if (instance.isRecurring()) {
            recurrenceIcon.setVisibility(View.VISIBLE);
        } else {
            recurrenceIcon.setVisibility(View.GONE);
        }
        if (instance.hasOriginal()) {
            recurrenceExceptionIcon.setVisibility(View.VISIBLE);
        } else {
            recurrenceExceptionIcon.setVisibility(View.GONE);
        }
        if (instance.hasAlarm()) {
            alarmIcon.setVisibility(View.VISIBLE);
        } else {
            alarmIcon.setVisibility(View.GONE);
        }
        if (instance.isPrivate()) {
            privateIcon.setVisibility(View.VISIBLE);
        } else {
            privateIcon.setVisibility(View.GONE);
        }
        if (isConflicting) {
            conflictIcon.setVisibility(View.VISIBLE);
        } else {
            conflictIcon.setVisibility(View.GONE);
        }
        instance.fetchHasAttendees(context, new AbstractInstance.AttendeesCallback() {
            @Override
            public void onAttendeesChecked(boolean hasAttendees) {
                participantsIcon.setVisibility(hasAttendees ?
                        View.VISIBLE : View.GONE);
            }
        });

        if (instance.hasAttachments()) {
            attachmentsIcon.setVisibility(View.VISIBLE);
        } else {
            attachmentsIcon.setVisibility(View.GONE);
        }
        // Epoch millis; the calendar's zone does not change the value.
        long now = Calendar.getInstance(timeZone).getTimeInMillis();
        boolean active = false;
        // start from the inactive, undimmed style
        applyStyle(context, instance, false);
        // applyStyle(false) itself sets alpha to 0.35, so the alpha must be reset after that call,
        // not before it.
        setAlpha(1f);
        // An ended instance stays at 0.35 alpha. A started timed instance switches to the active
        // style now, and one starting within six days has the switch scheduled. All-day instances
        // that have not ended keep the normal style.
        if (instance.hasEndedBefore(now, timeZone)) {
            // event is in past
            setAlpha(0.35f);
        } else if (!allDay) {
            // Not ended and already started means in progress. applyStyle(true) also schedules the
            // revert at the end time.
            if (instance.getStartMillis() <= now) {
                applyStyle(context, instance, true);
                active = true;
            } else if (instance.getStartMillis() > now) {
                long delta = instance.getStartMillis() - now;
                // Six days is 6 × 86,400,000 = 518,400,000 ms, and a start further away schedules
                // nothing. A start two hours away posts the Runnable with a delay of 7,200,000 ms.
                if (delta <= AlarmManager.INTERVAL_DAY * 6) {
                    pendingUpdate = new Runnable() {
                        @Override
                        public void run() {
                            // Cleared before applyStyle runs, because applyStyle sets
                            // pendingUpdate again to the end-time revert.
                            pendingUpdate = null;
                            applyStyle(context, instance, true);
                        }
                    };
                    handler.postDelayed(pendingUpdate, delta);
                    // Kept so onAttachedToWindow can recompute the delay from the current
                    // wall-clock time.
                    pendingUpdateAt = instance.getStartMillis();
                }
            }
        }
        // Colours the duration for the final state; the earlier applyStyle calls read the text
        // already set above.
        applyDurationColour(durationText, allDay, active);

        // only immutable instances open the event details
        if (instance instanceof ImmutableInstance) {
            tileView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewEventActivity.EventParams params = new ViewEventActivity.EventParams();
                    params.populateFrom((ImmutableInstance) instance);
                    ViewEventActivity.start(context, params);
                }
            });
        } else {
            // Clearing the listener stops a reused tile from opening the previously bound
            // instance.
            tileView.setOnClickListener(null);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-posts with the delay left until pendingUpdateAt, removing it first so no second copy
        // is queued. If that time has passed, the negative delay makes it run at once.
        if (pendingUpdate != null) {
            handler.removeCallbacks(pendingUpdate);
            handler.postDelayed(pendingUpdate, pendingUpdateAt - System.currentTimeMillis());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the Runnable but keeps the reference, so reattaching posts it again.
        if (pendingUpdate != null) {
            handler.removeCallbacks(pendingUpdate);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Switches between the highlighted (active) and normal styles and re-colours the duration to
     * match. Active uses the theme's primary colour as background and the inverse text colour for
     * text and every icon, colour chip included, then schedules a Runnable that restores the
     * normal style at the instance's end. Normal restores the status drawable with the event
     * colour, tints icons with the drawable tint colour and sets alpha to 0.35, so when the
     * end-time revert runs the tile is dimmed like an ended instance.
     */
    private void applyStyle(final Context context, final AbstractInstance instance, boolean active) {
        ThemeManager themeManager = ThemeManager.getInstance(context);
        if (active) {
            setBackgroundColor(themeManager.getThemeColor(context, R.attr.colorPrimary,
                    R.color.commonui_light_backgroundColourPrimary));
            int textColour = ContextCompat.getColor(context, R.color.commonui_light_textInverseColourPrimary);

            // text colour
            titleView.setTextColor(textColour);
            locationView.setTextColor(textColour);

            // drawables tinting
            colourChip.setColorFilter(textColour);
            conflictIcon.setColorFilter(textColour);
            recurrenceIcon.setColorFilter(textColour);
            recurrenceExceptionIcon.setColorFilter(textColour);
            alarmIcon.setColorFilter(textColour);
            privateIcon.setColorFilter(textColour);
            participantsIcon.setColorFilter(textColour);
            attachmentsIcon.setColorFilter(textColour);

            final long now = UserTimezone.newCalendar(context).getTimeInMillis();
            // Delay until the instance ends; if the end has already passed, the negative delay
            // runs the revert at once.
            long delta = instance.getEndMillis() - now;
            pendingUpdate = new Runnable() {
                @Override
                public void run() {
                    pendingUpdate = null;
                    applyStyle(context, instance, false);
                }
            };
            handler.postDelayed(pendingUpdate, delta);
            pendingUpdateAt = instance.getEndMillis();
        } else {
            setBackgroundColor(themeManager.getThemeColor(context, R.attr.commonui_backgroundColourPrimary,
                    R.color.commonui_light_backgroundColourPrimary));
            int primaryTextColour = themeManager.getThemeColor(context, R.attr.commonui_textColourPrimary,
                    R.color.commonui_light_textColourPrimary);
            int secondaryTextColour = themeManager.getThemeColor(context, R.attr.commonui_drawableTintColourPrimary,
                    R.color.commonui_light_drawableTintColourPrimary);
            titleView.setTextColor(primaryTextColour);
            locationView.setTextColor(primaryTextColour);

            colourChip.setImageResource(getStatusIcon(instance.getAvailability(), instance.isAllDay()));
            colourChip.setColorFilter(instance.getEffectiveColour());
            conflictIcon.setColorFilter(secondaryTextColour);
            recurrenceIcon.setColorFilter(secondaryTextColour);
            recurrenceExceptionIcon.setColorFilter(secondaryTextColour);
            alarmIcon.setColorFilter(secondaryTextColour);
            privateIcon.setColorFilter(secondaryTextColour);
            participantsIcon.setColorFilter(secondaryTextColour);
            attachmentsIcon.setColorFilter(secondaryTextColour);
            setAlpha(0.35f);
        }
        applyDurationColour(String.valueOf(durationView.getText()), instance.isAllDay(), active);
    }

    /**
     * Sets the duration colour. All-day text gets a plain colour and the shader is cleared,
     * because a shader on the paint overrides the text colour and a reused tile may still hold one
     * from a timed instance. Timed text gets a horizontal gradient over part of its measured
     * width.
     */
    private void applyDurationColour(String text, boolean allDay, boolean active) {

        Context context = getContext();
        ThemeManager themeManager = ThemeManager.getInstance(context);
        int durationTextColour = themeManager.getThemeColor(context,
                R.attr.commonui_textColourPrimary, R.color.commonui_light_textColourPrimary);
        int durationTextSecondaryColour = themeManager.getThemeColor(context,
                R.attr.commonui_textColourSecondary, R.color.commonui_light_textColourSecondary);

        if (allDay) {
            durationView.getPaint().setShader(null);
            if (active) {
                int textColour = ContextCompat.getColor(context, R.color.commonui_light_textInverseColourPrimary);
                // text colour
                durationView.setTextColor(textColour);
            } else {
                durationView.setTextColor(durationTextColour);
            }
        } else {
            Shader textShader;
            int[] colours;
            Rect bounds = new Rect();
            Paint mPaint = durationView.getPaint();
            mPaint.getTextBounds(text, 0, text.length(), bounds);

            float start;
            float end;
            // In LTR the gradient spans x=0 to half the width, so 120 px gives 0 to 60. In RTL it
            // spans from the right edge to a third of the width, so 120 px gives 120 down to 40.
            // Integer division rounds down in both cases.
            if ((getContext().getResources().getConfiguration().getLayoutDirection() ==
                    LAYOUT_DIRECTION_LTR)) {
                start = 0;
                end = bounds.width() / 2;
            } else {
                start = bounds.width();
                end = bounds.width() / 3;
            }


            // Active puts the inverse colour at both stops, giving a solid colour through the same
            // shader. Normal fades from the primary to the secondary text colour.
            if (active) {
                int textReverseColour = ContextCompat.getColor(context, R.color.commonui_light_textInverseColourPrimary);
                colours = new int[]{textReverseColour, textReverseColour};
            } else {
                colours = new int[]{durationTextColour, durationTextSecondaryColour};
            }

            textShader = new LinearGradient(start, 0, end, 0, colours, new float[]{0, 1}, Shader.TileMode.CLAMP);
            durationView.getPaint().setShader(textShader);
        }
    }

    /**
     * Maps availability to a chip drawable, with one set for all-day and one for timed instances.
     * A value outside 0 to 4 gets the default drawable of its set.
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
