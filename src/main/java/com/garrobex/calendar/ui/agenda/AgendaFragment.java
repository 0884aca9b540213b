/*
 * Shows the agenda as a vertical RecyclerView driven by AgendaAdapter and keeps it in step with
 * the home screen's shared position. Position flows both ways: applyPosition scrolls the adapter
 * to a date, and the adapter reports dates back through onDateChanged, which passes them on with
 * changePositionToDate. The adapter exists only between onCreateView and onDestroyView, so every
 * other entry point checks it for null first.
 */
package com.garrobex.calendar.ui.agenda;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.calendar.CalendarController;
import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.R;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.ui.base.AbstractHomeFragment;
import com.garrobex.calendar.ui.base.UserNavigator;
import com.garrobex.calendar.ui.list.InfiniteRecyclerDateAdapter;
import com.garrobex.calendar.ui.month.AbstractMonthView;
import com.garrobex.common.ui.util.Preconditions;

import java.util.Calendar;

public class AgendaFragment extends AbstractHomeFragment implements CalendarController.EventHandler,
        InfiniteRecyclerDateAdapter.DateListener {
    private RecyclerView recyclerView;
    /**
     * Null outside the view's lifetime; it is set in onCreateView and cleared in onDestroyView.
     */
    private AgendaAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.debug("AgendaFragment", "onCreateView");

        // Inflate the layout for this fragment
        Context context = inflater.getContext();
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);

        View root = inflater.inflate(R.layout.agenda_fragment, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.agenda_fragment_recycler_view);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        recyclerView.setLayoutManager(layoutManager);

        // Starts on the navigator's current position when a navigator is available, otherwise on
        // today in the user's time zone.
        DateKey initialPosition;
        UserNavigator navigator = getUserNavigator();
        if (navigator != null) {
            initialPosition = new DateKey((Calendar) navigator.getPrimaryPosition().first);
        } else {
            initialPosition = new DateKey(UserTimezone.newCalendar(recyclerView.getContext()));
        }
        // Publishes the start date, with the same flag value onDateChanged uses, before the
        // adapter is built around that date.
        changePositionToDate(initialPosition, 1);
        // This fragment is passed as the adapter's DateListener, so scrolling comes back here as
        // onDateChanged.
        adapter = new AgendaAdapter(recyclerView, getDataLoaderConnection(), initialPosition, this);
        recyclerView.setAdapter(adapter);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // The adapter is detached from the RecyclerView before onDestroy runs. Nulling it
        // afterwards turns later touch and position calls into no-ops.
        recyclerView.setAdapter(null);
        if (adapter != null) {
            adapter.onDestroy();
            adapter = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Preconditions.checkNotNull(savedInstanceState);

        super.onSaveInstanceState(savedInstanceState);
    }

    // CalendarController.EventHandler
    @Override
    public long getEventMask() {
        // Returns an empty mask; handleEvent and onDeregistered do nothing.
        return 0;
    }

    @Override
    public void handleEvent(Context context, CalendarController.EventInfo info) {
    }

    @Override
    public void onDeregistered() {
    }

    /**
     * Returns View for today's position (date), if currently visible,
     * null otherwise.
     *
     * @return view or null
     */
    @Override
    public View getTodayView() {
        // Get today's date
        DateKey today = new DateKey(UserTimezone.newCalendar(getActivity()));
        UserNavigator navigator = getUserNavigator();
        // While the navigator is open, today's view is looked up in its selected month page, and a
        // null page gives null.
        if (navigator != null && navigator.isNavigatorOpen()) {
            // if user navigation is open just ask navigation module to give us proper view
            AbstractMonthView page = navigator.getSelectedPage();
            if (page != null) {
                return page.findDateView(today);
            }
        } else if (adapter != null) {
            // otherwise ask adapter in case of the given date is visible
            return adapter.getViewForDate(today);
        }
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // mark, but don't process motion event
        if (adapter != null) {
            // Both touch hooks only flag that a date change may follow. They return false, leaving
            // the event unconsumed.
            adapter.markDateChangePending();
        }
        return false;
    }

    @Override
    public boolean handleTouchEvent(MotionEvent ev) {
        if (adapter != null) {
            adapter.markDateChangePending();
        }
        return false;
    }

    @Override
    protected void applyPosition(long position, int flags) {
        // activity is ready to navigate to the given position
        LogUtils.debug("AgendaFragment", "onNewPosition UTCMillis=%d detailLevel=%d", position, flags);
        if (adapter != null) {
            // position is in UTC millis. Reading it through a Calendar in the user's zone gives
            // the date the user sees, so 23:30 UTC is the next day in a zone an hour or more
            // ahead.
            Calendar instance = Calendar.getInstance(UserTimezone.getCurrentOrCreate(getActivity()).getTimeZone());
            instance.setTimeInMillis(position);
            adapter.scrollTo(new DateKey(instance));
        }
    }

    @Override
    public void onDateChanged(DateKey date) {
        // A null date is logged as an error and is not forwarded.
        if (date == null) {
            LogUtils.error("AgendaFragment", "onDateChanged date=NULL");
        } else {
            LogUtils.debug("AgendaFragment", "onDateChanged date=%s", date);
            changePositionToDate(date, 1);
        }
    }
}
