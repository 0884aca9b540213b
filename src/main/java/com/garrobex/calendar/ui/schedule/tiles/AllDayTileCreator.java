/*
 * Pool of event tiles for the all-day row. acquire returns a pooled tile or a new one built with
 * all-day column params, the default cell padding on the top and left, and vertically centred
 * text.
 */
package com.garrobex.calendar.ui.schedule.tiles;

import android.content.Context;
import android.view.ViewGroup;

import com.garrobex.calendar.R;
import com.garrobex.calendar.ui.schedule.AllDayLayout;
import com.garrobex.calendar.ui.schedule.EventTileView;

public class AllDayTileCreator extends TilePool<EventTileView>
{
    private Context mContext;
    private int cellPadding = 0;

    @Override
    protected EventTileView createInstance() {
        return createEventTile();
    }

    public AllDayTileCreator(Context context, int maxCount) {
        super(maxCount);
        cellPadding = context.getResources().getDimensionPixelSize(R.dimen.cell_default_padding);
        mContext = context;
    }

    protected EventTileView createEventTile()
    {
        EventTileView view = new EventTileView(mContext);
        // Gives the tile AllDayLayout column params, so initAllDayLayout can later set its start
        // and end columns.
        view.setLayoutParams(new AllDayLayout.ColumnParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setPadding(cellPadding, cellPadding, 0, 0);
        view.setTextVerticalCenter(true);
        return view;
    }
}
