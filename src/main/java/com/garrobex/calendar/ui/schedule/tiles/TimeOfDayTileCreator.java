/*
 * Pool of event tiles for the timed part of the schedule. acquire returns a pooled tile or builds
 * one with schedule layout params, the default cell padding on the top and left, and text that is
 * not vertically centred.
 */
package com.garrobex.calendar.ui.schedule.tiles;

import android.content.Context;
import android.view.ViewGroup;

import com.garrobex.calendar.R;
import com.garrobex.calendar.ui.schedule.EventTileView;
import com.garrobex.calendar.ui.schedule.TimeOfDayLayout;

public class TimeOfDayTileCreator extends TilePool<EventTileView>
{
    private Context mContext;
    private int cellPadding = 0;

    @Override
    protected EventTileView createInstance() {
        return createEventTile();
    }

    public TimeOfDayTileCreator(Context context, int maxCount) {
        super(maxCount);
        cellPadding = context.getResources().getDimensionPixelSize(R.dimen.cell_default_padding);
        mContext = context;
    }

    protected EventTileView createEventTile()
    {
        EventTileView view = new EventTileView(mContext);
        // Gives the tile ScheduleLayoutParams, so initTimeOfDayLayout can set its column and
        // times.
        view.setLayoutParams(new TimeOfDayLayout.ScheduleLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setPadding(cellPadding, cellPadding, 0, 0);
        // Unlike all-day tiles, the text here is not vertically centred.
        view.setTextVerticalCenter(false);
        return view;
    }
}
