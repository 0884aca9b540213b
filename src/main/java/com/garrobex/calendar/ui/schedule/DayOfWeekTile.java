/*
 * Header tile for one day: it inflates day_of_week_tile into itself and keeps its day-of-week,
 * lunar, day-of-month and event-icon labels plus the day-of-month tile, which callers fill through
 * the getters. A caller can attach any object as a token and read it back later.
 */
package com.garrobex.calendar.ui.schedule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garrobex.calendar.R;

/**
 * A tile showing a single day of the week.
 */
public class DayOfWeekTile extends FrameLayout {

    private TextView dayOfWeekLabel;
    private TextView lunarLabel;
    private TextView dayOfMonthLabel;
    private TextView eventIconView;
    private View dayOfMonthTile;
    /**
     * Arbitrary object set by callers; the tile itself never reads it.
     */
    private Object token;

    public DayOfWeekTile(Context context) {
        this(context, null);
    }

    public DayOfWeekTile(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DayOfWeekTile(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /**
     * Each shorter constructor ends here. The lookups rely on the inflated layout holding these
     * IDs; a missing ID leaves that field null.
     */
    public DayOfWeekTile(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        LayoutInflater.from(context).inflate(R.layout.day_of_week_tile, this);
        dayOfWeekLabel = (TextView) findViewById(R.id.dayOfWeekLabel);
        lunarLabel = (TextView) findViewById(R.id.day_of_week_tile_lunar_label);
        dayOfMonthLabel = (TextView) findViewById(R.id.dayOfMonthLabel);
        eventIconView = (TextView) findViewById(R.id.eventIcons);
        dayOfMonthTile = findViewById(R.id.dayOfMonthTile);
    }

    public void setToken(Object token) {
        this.token = token;
    }

    public Object getToken() {
        return token;
    }

    public TextView getEventIconView() {
        return eventIconView;
    }

    public TextView getDayOfWeekLabel() {
        return dayOfWeekLabel;
    }

    public TextView getLunarLabel() {
        return lunarLabel;
    }

    public TextView getDayOfMonthLabel() {
        return dayOfMonthLabel;
    }

    public View getDayOfMonthTile() {
        return dayOfMonthTile;
    }
}
