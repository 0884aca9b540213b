/*
 * Binds each widget instance's list to CalendarAppWidgetService, with an empty view for when the
 * list has no rows, and then tells the framework that every given widget's data changed. Also
 * gives the widget classes a helper that picks a resource id by the current theme flavour.
 */
package com.garrobex.calendar.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.garrobex.calendar.R;
import com.garrobex.theme.ThemeManager;

/**
 * Base of the calendar app widget providers: each widget lists the coming events through
 * CalendarAppWidgetService.
 */
public class CalendarAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id gets its own RemoteViews and service intent; an empty array skips the loop.
        for (int appWidgetId : appWidgetIds) {
            final Intent intent = new Intent(context, CalendarAppWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The data makes each widget's intent distinct, so each gets its own factory.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget);
            views.setRemoteAdapter(R.id.appwidget_events, intent);
            // The no-events view is shown whenever the adapter reports a count of zero.
            views.setEmptyView(R.id.appwidget_events, R.id.appwidget_no_events);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        // One call after the loop makes the factories of all the given ids reload through
        // onDataSetChanged.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.appwidget_events);
    }

    /** The dark resource while the app shows its dark theme flavour, else the light one. */
    static int getThemedResourceId(Context context, int darkId, int lightId) {
        final ThemeManager themeManager = ThemeManager.getInstance(context);
        // Flavours are compared with equals, so any flavour other than the dark one gets lightId.
        return themeManager.getDarkFlavour().equals(themeManager.getCurrentFlavour()) ? darkId : lightId;
    }
}
