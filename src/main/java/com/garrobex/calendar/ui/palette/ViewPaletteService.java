package com.garrobex.calendar.ui.palette;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import com.garrobex.calendar.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the colors, circles, etc that we need for rendering our view. We offer these things as a service since
 * that makes it easy to share them between different views.
 */
public class ViewPaletteService extends Service {

    // Abstraction to allow clients to access functions that implement caching. Each time a request is made for a
    // palette of a given class, you will always get the same palette in return.
    public class LocalBinder extends Binder {
        /**
         * Only non-null results are cached, so an unsupported class returns null again on every
         * call.
         */
        public ViewPalette getPalette(Class<? extends ViewPalette> paletteClass) {
            LogUtils.debug(LOG_TAG, "getPalette with class %s", paletteClass.getSimpleName());
            ViewPalette palette;
            if (paletteCache.containsKey(paletteClass)) {
                palette = paletteCache.get(paletteClass);
            } else {
                palette = ViewPalette.create(ViewPaletteService.this, paletteClass);
                if (palette != null) {
                    paletteCache.put(paletteClass, palette);
                }
            }
            return palette;
        }

        public void releaseConnection(ServiceConnection connection) {
            LogUtils.debug(LOG_TAG, "release");
            // The connection was bound through the application context, and unbinding must use the
            // same context.
            getApplicationContext().unbindService(connection);
        }
    }

    private final static String LOG_TAG = "ViewPaletteService";

    private final LocalBinder binder = new LocalBinder();
    private final Map<Class<? extends ViewPalette>, ViewPalette> paletteCache = new HashMap<Class<? extends ViewPalette>, ViewPalette>();
    private final BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_CONFIGURATION_CHANGED)) {
                for (ViewPalette palette : paletteCache.values()) {
                    LogUtils.debug(LOG_TAG, "refreshing configuration dependent items");
                    // Resources are reinitialized before drawables, in the same order as
                    // ViewPalette.create.
                    palette.initResources(context);
                    palette.initDrawables(context);
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.debug(LOG_TAG, "onBind");
        // Register for broadcast events related to changes in the configuration of the device (change locale or
        // orientation). On a configuration change all cached palettes reload their resources.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        // Registered on bind and unregistered in onDestroy, so the receiver lives as long as the
        // service.
        registerReceiver(configReceiver, filter);

        return binder;
    }

    @Override
    public void onDestroy() {
        LogUtils.debug(LOG_TAG, "onDestroy");
        unregisterReceiver(configReceiver);
        super.onDestroy();
    }
}
