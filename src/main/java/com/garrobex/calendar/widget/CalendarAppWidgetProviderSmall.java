/*
 * Adds a refresh path to the base provider: a custom broadcast reruns onUpdate for every placed
 * instance of this widget, and all other broadcasts keep the base dispatch.
 */
package com.garrobex.calendar.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * The small calendar app widget's provider. ACTION_REFRESH (sent when the theme flavour changes)
 * updates every instance of the widget.
 */
public class CalendarAppWidgetProviderSmall extends CalendarAppWidgetProvider {

    public static final String ACTION_REFRESH = "com.garrobex.calendar.widget.ACTION_REFRESH";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_REFRESH.equals(intent.getAction())) {
            final AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // getClass() builds the component of the receiving class, so only this provider's
            // instances are rebuilt, exactly as on a system update.
            onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, getClass())));
        } else {
            // System widget broadcasts, including updates and deletions, go to AppWidgetProvider's
            // own dispatch.
            super.onReceive(context, intent);
        }
    }
}
