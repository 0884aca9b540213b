/*
 * A ListView that creates and owns its AgendaWindowAdapter and is its own click and scroll
 * listener. Scroll-state changes go to the adapter, and isBusy reads them back to detect a fling.
 * A tapped row becomes a view-event request to the CalendarController. listTime is the anchor that
 * refresh hands to the adapter, while goTo and shiftSelection place the list by adapter position.
 */
package com.garrobex.calendar.agenda;

import android.content.Context;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garrobex.calendar.CalendarController;

/**
 * The list of the search results (and the older day-by-day agenda): shows an AgendaWindowAdapter,
 * loads more rows as it scrolls and opens the event of a tapped row.
 */
public class AgendaListView extends ListView implements AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener {

    /** The window adapter of this list; its pastRange and futureRange years bound a search. */
    final AgendaWindowAdapter searchRange;

    /**
     * Anchor time for refresh; it starts at now and changes only through setListTime.
     */
    private final Time listTime = new Time();

    public AgendaListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        searchRange = new AgendaWindowAdapter(context, this, false);
        setAdapter(searchRange);
        setOnItemClickListener(this);
        setOnScrollListener(this);
        listTime.setToNow();
    }

    public AgendaWindowAdapter getWindowAdapter() {
        return searchRange;
    }

    /** A fling is running: the adapter waits with loading more rows until it ends. */
    public boolean isBusy() {
        // Reads the state that onScrollStateChanged stored in the adapter.
        return searchRange.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING;
    }

    /**
     * Scrolls to the loaded row of event id on the day of time. Returns false when no such row is
     * loaded, so that the caller places the list itself.
     */
    public boolean goTo(Time time, long id) {
        // Ids of 0 or less never match a row, so the scan is skipped.
        if (id <= 0) {
            return false;
        }
        // Julian day of the time at its own zone offset. A row matches only when both its id and
        // its start day equal these, so rows with the same id on other days are passed over.
        int day = Time.getJulianDay(time.toMillis(false), time.gmtoff);
        // Scans only the rows the adapter has loaded, one by one.
        for (int position = 0, count = searchRange.getCount(); position < count; position++) {
            AgendaWindowAdapter.EventInfo event = searchRange.getEventByPosition(position, false);
            if (event != null && event.id == id && event.startDay == day) {
                // The top offset comes from the adapter, so the found row lands at the adapter's
                // chosen position from the top.
                setSelectionFromTop(position, searchRange.getScrollOffset());
                return true;
            }
        }
        return false;
    }

    /** Keeps the rows on screen in place after offset rows were added above them. */
    public void shiftSelection(int offset) {
        View first = getChildAt(0);
        // The first child's top keeps the partial scroll, and it is 0 with no children. Example:
        // first visible row at position 10 with top -20, and 3 rows inserted above, gives position
        // 13 at -20, so the same row stays put.
        int top = first == null ? 0 : first.getTop();
        setSelectionFromTop(getFirstVisiblePosition() + offset, top);
    }

    public void setListTime(Time time) {
        listTime.set(time);
    }

    /** Queries the rows around the list time again. */
    public void refresh(boolean forced) {
        searchRange.refresh(listTime, -1, null, forced, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AgendaWindowAdapter.EventInfo event = searchRange.getEventByPosition(position, true);
        // Rows with no event, or with an id of 0 or less, cannot be opened, so the tap does
        // nothing.
        if (event == null || event.id <= 0) {
            return;
        }
        searchRange.setSelectedView(view);
        // The response flags start from 0 and carry only the all-day state.
        long flags = CalendarController.EventInfo.buildResponseFlags(0, event.allDay);
        // 2 = view event
        CalendarController.getInstance(getContext()).postEventWithFlags(this, 2L, event.originalId,
                event.id, event.startMillis, event.endMillis, 0, 0, flags, event.startMillis);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Stored in the adapter so that it can hold back loading during a fling.
        searchRange.setScrollState(scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
