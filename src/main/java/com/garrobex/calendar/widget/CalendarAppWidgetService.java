/*
 * For each widget the framework asks for a CalendarFactory. Its onDataSetChanged queries today's
 * and tomorrow's instances from visible calendars, lets CalendarAppWidgetModel group them, and
 * flattens the groups into rows: each DayHeader followed by its group's EventInfo list. getCount
 * and getViewAt read that flat list, building the day layout for a header and the row layout for
 * an event. The query's columns are fixed by EVENT_PROJECTION's order, and ProfileCursor adds a
 * profile id after them.
 */
package com.garrobex.calendar.widget;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Instances;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.garrobex.calendar.AfwUtils;
import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves the calendar app widget's list: today's and tomorrow's instances from the calendar store,
 * grouped by CalendarAppWidgetModel, as one row per group header and one per event.
 */
public class CalendarAppWidgetService extends RemoteViewsService {

    /** The columns at the positions CalendarAppWidgetModel.load reads them. */
    static final String[] EVENT_PROJECTION = new String[] {
        Instances.ALL_DAY, // 0
        Instances.BEGIN, // 1
        Instances.END, // 2
        Instances.TITLE, // 3
        Instances.EVENT_LOCATION, // 4
        Instances.EVENT_ID, // 5
        Instances.START_DAY, // 6
        Instances.END_DAY, // 7
        Instances.DISPLAY_COLOR, // 8
        Instances.SELF_ATTENDEE_STATUS, // 9
        Instances.AVAILABILITY, // 10
    };

    /** The profile the rows come from, read after the projection's columns. */
    static final int INDEX_PROFILE_ID = EVENT_PROJECTION.length;

    /**
     * Only instances of calendars marked visible reach the widget.
     */
    private static final String EVENT_SELECTION = Calendars.VISIBLE + "=1";

    /**
     * Orders by day and then by begin time, so the model receives each day's events in start
     * order.
     */
    private static final String EVENT_SORT_ORDER = Instances.START_DAY + " ASC, " + Instances.BEGIN + " ASC";

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Each call builds a fresh factory holding the application context rather than the
        // service.
        return new CalendarFactory(getApplicationContext());
    }

    static class CalendarFactory implements RemoteViewsFactory {

        private final Context context;

        /** DayHeader and EventInfo rows, in the order shown. */
        private final List<Object> rows = new ArrayList<Object>();

        CalendarFactory(Context context) {
            this.context = context;
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDataSetChanged() {
            // The zone is read once and used for both the model's days and load, so day numbers
            // and event times agree.
            final String timeZoneId = CalendarUtils2.getTimeZone(context, null);
            final CalendarAppWidgetModel model = new CalendarAppWidgetModel(context, timeZoneId);
            // CONTENT_BY_DAY_URI takes a start and an end Julian day, both inclusive, so the query
            // spans today and tomorrow.
            final Uri.Builder builder = Instances.CONTENT_BY_DAY_URI.buildUpon();
            ContentUris.appendId(builder, model.todayJulianDay);
            ContentUris.appendId(builder, model.tomorrowJulianDay);
            final Uri uri = AfwUtils.buildCalendarUri(context, builder.build());
            // try-with-resources closes the cursor even if load throws. The query can return null,
            // in which case load is given null.
            try (Cursor cursor = context.getContentResolver().query(uri, EVENT_PROJECTION, EVENT_SELECTION, null,
                    EVENT_SORT_ORDER)) {
                model.load(cursor == null ? null
                        : new ProfileCursor(cursor, AfwUtils.getProfileIdFromCursor(context, cursor)), timeZoneId);
            }

            // Rows are rebuilt only after load returns. An exception in the query or load leaves
            // the previous rows in place.
            rows.clear();
            // Example: headers for NOW and tomorrow, with one and two events, give rows header,
            // event, header, event, event, so the count is 5.
            for (CalendarAppWidgetModel.DayHeader header : model.dayHeaders) {
                rows.add(header);
                rows.addAll(eventsOf(model, header.type));
            }
        }

        /**
         * Any type not matched below, not just the tomorrow type, maps to tomorrowEvents.
         */
        private static List<CalendarAppWidgetModel.EventInfo> eventsOf(CalendarAppWidgetModel model, int type) {
            switch (type) {
                case CalendarAppWidgetModel.EVENTTYPE_TODAY_ALLDAY:
                    return model.todayAllDayEvents;
                case CalendarAppWidgetModel.EVENTTYPE_NOW:
                    return model.nowEvents;
                case CalendarAppWidgetModel.EVENTTYPE_IN15M:
                    return model.in15MinEvents;
                case CalendarAppWidgetModel.EVENTTYPE_UPCOMING:
                    return model.upcomingEvents;
                default:
                    return model.tomorrowEvents;
            }
        }

        @Override
        public void onDestroy() {
            rows.clear();
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            final Object row = rows.get(position);
            // Headers and events share one list and are told apart by class here; every row that
            // is not a header is cast to EventInfo.
            if (row instanceof CalendarAppWidgetModel.DayHeader) {
                final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_day);
                views.setTextViewText(R.id.appwidget_day_label, ((CalendarAppWidgetModel.DayHeader) row).label);
                return views;
            }
            final CalendarAppWidgetModel.EventInfo event = (CalendarAppWidgetModel.EventInfo) row;
            final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_row);
            // setInt calls the named view method with the value, so the sidebar takes a resource
            // id while the colour strip takes a colour int.
            views.setInt(R.id.appwidget_sidebar, "setBackgroundResource", event.sideBarColorResourceId);
            views.setInt(R.id.appwidget_color, "setBackgroundColor", event.color);
            views.setViewVisibility(R.id.appwidget_title, event.visibTitle);
            views.setTextViewText(R.id.appwidget_title, event.title);
            views.setViewVisibility(R.id.appwidget_when, event.visibWhen);
            views.setTextViewText(R.id.appwidget_when, event.when);
            views.setViewVisibility(R.id.appwidget_where, event.visibWhere);
            views.setTextViewText(R.id.appwidget_where, event.where);
            return views;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the framework show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the two layouts built in getViewAt, appwidget_day and appwidget_row.
            return 2;
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, and hasStableIds is false, because each reload rebuilds the
            // whole row list.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }

    /** The store's rows with their profile's id as one more column, at INDEX_PROFILE_ID. */
    private static final class ProfileCursor extends CursorWrapper {

        private final long profileId;

        ProfileCursor(Cursor cursor, long profileId) {
            super(cursor);
            this.profileId = profileId;
        }

        @Override
        public long getLong(int columnIndex) {
            // The profile column is readable only through getLong. Every other index and getter
            // passes through to the store's cursor.
            return columnIndex == INDEX_PROFILE_ID ? profileId : super.getLong(columnIndex);
        }
    }
}
