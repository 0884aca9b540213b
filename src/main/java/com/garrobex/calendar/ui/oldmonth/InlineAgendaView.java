package com.garrobex.calendar.ui.oldmonth;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.R;
import com.garrobex.calendar.dataloader.cache.instances.AbstractInstanceCache;
import com.garrobex.calendar.ui.agenda.DayLayoutDeprecated;
import com.garrobex.common.ui.util.Preconditions;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Custom view class used to display the inline agenda.
 */
class InlineAgendaView extends FrameLayout {
    // the contained DayLayout we use to display the instances
    private final DayLayoutDeprecated dayLayout;

    /**
     * Constructor does the normal view construction.
     * @param context Context for building the view.
     */
    public InlineAgendaView(Context context) {
        // Every constructor chains down to the four-argument one, so the layout is inflated and
        // dayLayout is assigned whichever one is used.
        this(context, null);
    }

    /**
     * Constructor does the normal view construction.
     * @param context Context for building the view.
     * @param attrs Attrs for building the view.
     */
    public InlineAgendaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor does the normal view construction.
     * @param context Context for building the view.
     * @param attrs Attrs for building the view.
     * @param defStyleAttr Default style for the view.
     */
    public InlineAgendaView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Constructor does the normal view construction.
     * @param context Context for building the view.
     * @param attrs Attrs for building the view.
     * @param defStyleAttr Default style for the view.
     * @param defStyleRes Default style (resource) for the view.
     */
    public InlineAgendaView(Context context, AttributeSet attrs, int defStyleAttr,
                            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to this (true) makes the inflated views children of this FrameLayout; the
        // findViewById call below only finds the DayLayout because of that.
        inflater.inflate(R.layout.month_layout_inline_agenda, this, true);

        // Save contained DayLayout.
        dayLayout = (DayLayoutDeprecated)findViewById(R.id.month_layout_inline_agenda_day_layout);
    }

    /**
     * Updates this view's contents to match the given date.
     * @param gregorianCalendar GregorianCalendar representing the date to bind.
     * @param cache The instance cache which is used to retrieve instances for this date.
     */
    public void bindDate(GregorianCalendar gregorianCalendar, AbstractInstanceCache cache) {
        // A null date fails here before the DayLayout is touched; a null cache is allowed and
        // handled below.
        Preconditions.checkNotNull(gregorianCalendar);

        // The date is stored within the contained DayLayout
        dayLayout.setYearMonthDay(
                gregorianCalendar.get(Calendar.YEAR),
                gregorianCalendar.get(Calendar.MONTH),
                gregorianCalendar.get(Calendar.DAY_OF_MONTH));

        // The instances are retrieved from cache directly
        if (cache != null) {
            // The key comes from the same calendar whose year/month/day was just given to the
            // layout, so the instances match the displayed day.
            DateKey dateKey = new DateKey(gregorianCalendar);
            dayLayout.setInstances(cache.getDailyInstances(dateKey));
        } else {
            // Without a cache, the instances are set to null rather than left over from an earlier
            // bind.
            dayLayout.setInstances(null);
        }
    }
}
