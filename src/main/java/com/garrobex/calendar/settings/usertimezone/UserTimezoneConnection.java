/*
 * Binds each registered timezone listener to UserTimezoneService and pushes timezone and clock
 * updates to it. A static map keyed by listener tag holds one connection per client: addConnection
 * binds the service and removeConnection unbinds it. When the service connects, the connection
 * refreshes its banner and time text and hands the current timezone to its listener. Later changes
 * arrive through notifyTimezoneChanged, and the minute tick arrives through broadcastTime; both
 * walk every stored connection.
 */
package com.garrobex.calendar.settings.usertimezone;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import com.android.timezonepicker.TimeZonePickerUtils;
import com.garrobex.calendar.R;
import com.garrobex.calendar.LogUtils;

import java.util.HashMap;
import java.util.Map;

class UserTimezoneConnection implements ServiceConnection {
    /**
     * Static, so entries outlive their activities; each stays, holding its context, until
     * removeConnection is called with the same tag.
     */
    static private final Map<String, UserTimezoneConnection> connections = new HashMap<>();

    private final Context mContext;
    private final UserTimezone.OnTimezoneChangedListener listener;
    private final View banner;
    private final TextView bannerText;
    private final TextView timeText;



    /**
     * Views are looked up once here, so an activity must already have its content view set when it
     * adds itself; otherwise the lookups return null and UI updates are skipped. Non-Activity
     * contexts get listener callbacks only.
     */
    public UserTimezoneConnection(Context context, UserTimezone.OnTimezoneChangedListener listener) {
        this.mContext = context;
        this.listener = listener;

        if(context instanceof Activity){
            Activity activity = (Activity) context;
            banner = activity.findViewById(R.id.calendar_tz_banner);
            bannerText = (TextView) activity.findViewById(R.id.calendar_tz_text);
            timeText = (TextView) activity.findViewById(R.id.calendar_time_text);
        }else{
            banner = null;
            bannerText = null;
            timeText = null;
        }
    }

    static public void addConnection(Context context, UserTimezone.OnTimezoneChangedListener listener) {
        String tag = listener.getTag();
        LogUtils.debug("UserTimezoneConnection", "addConnection: %s", tag);

        // A second add with the same tag keeps the first connection and does not bind again.
        if (connections.containsKey(tag)) {
            LogUtils.error("UserTimezoneConnection", "Asked to add a duplicate connection for client: %s", tag);
        } else {
            UserTimezoneConnection connection = new UserTimezoneConnection(context, listener);
            // BIND_AUTO_CREATE starts the service if needed. The service's onBind sets
            // UserTimezone.current, which onServiceConnected then reads.
            context.bindService(new Intent(context, UserTimezoneService.class), connection, Context.BIND_AUTO_CREATE);
            connections.put(tag, connection);
        }
    }

    public static void removeConnection(UserTimezone.OnTimezoneChangedListener listener) {
        String tag = listener.getTag();

        LogUtils.debug("UserTimezoneConnection", "removeConnection: %s", tag);

        // The entry is removed before closing, so a failed unbind still leaves it out of the map.
        UserTimezoneConnection connection = connections.remove(tag);
        if (connection != null) {
            connection.close();
        } else {
            LogUtils.error("UserTimezoneConnection", "removeConnection couldn't find connection for tag: %s", tag);
        }
    }

    /**
     * One timestamp is shared by all banners so every client shows the same instant, and each
     * banner is updated before its listener is called.
     */
    static public void notifyTimezoneChanged(Context context) {
        long millis = System.currentTimeMillis();
        for (Map.Entry<String, UserTimezoneConnection> entry : connections.entrySet()) {
            UserTimezoneConnection connection = entry.getValue();
            connection.updateBanner(context, UserTimezone.current, millis);
            connection.listener.onTimezoneChanged(UserTimezone.current);
        }
    }

    public static void broadcastTime(String time) {
        for (Map.Entry<String, UserTimezoneConnection> entry : connections.entrySet()) {
            UserTimezoneConnection connection = entry.getValue();
            connection.setTimeText(time);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        LogUtils.debug("UserTimezoneConnection", "onServiceConnected: %s", listener.getTag());
        // The binder is the service's LocalBinder, which exposes the service context and the
        // current instance.
        UserTimezoneService.LocalBinder b = (UserTimezoneService.LocalBinder) service;

        Context context = b.getContext();
        long timeMillis = System.currentTimeMillis();
        // The banner reads UserTimezone.current directly, while the listener gets the same value
        // through the binder.
        updateBanner(context, UserTimezone.current, timeMillis);
        setTimeText(UserTimezoneService.formatTime(context, timeMillis));
        listener.onTimezoneChanged(b.getTimezone());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        LogUtils.debug("UserTimezoneConnection", "onServiceDisconnected: %s", listener.getTag());
    }

    /**
     * Does nothing when the views were not found. For a device-default zone the banner is hidden;
     * otherwise it shows the GMT display name that TimeZonePickerUtils gives for that zone at the
     * given time.
     */
    public void updateBanner(Context context, UserTimezone userTimezone, long time){
        if(banner != null && bannerText != null) {
            if(userTimezone.isDefault())
                banner.setVisibility(View.GONE);
            else{
                String strTimezone = new TimeZonePickerUtils(context).getGmtDisplayName(userTimezone.getTimeZone(), time, true).toString();
                bannerText.setText(strTimezone);
                banner.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setTimeText(String time) {
        if (timeText != null)
            timeText.setText(time);
    }

    /**
     * Android throws IllegalArgumentException from unbindService when the connection is not bound;
     * that case is logged and swallowed so removal never throws.
     */
    private void close() {
        LogUtils.debug("UserTimezoneConnection", "close: %s", listener.getTag());
        try {
            mContext.unbindService(this);
            LogUtils.debug("UserTimezoneConnection", "close success");
        } catch (IllegalArgumentException iae) {
            LogUtils.debug("UserTimezoneConnection", iae, "Couldn't unbind connection assoicated with client %s", listener.getTag());
        }
    }
}
