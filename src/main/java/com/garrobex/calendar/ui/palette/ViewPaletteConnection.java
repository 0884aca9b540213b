package com.garrobex.calendar.ui.palette;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.garrobex.calendar.LogUtils;
import com.garrobex.common.ui.util.Preconditions;

/**
 * Helper class to make it easy to get a palette. Once the ViewPaletteService is connected,
 * the palette of the given class is taken from it so that it is shared between views;
 * until then a palette created by this connection is used.
 */
public class ViewPaletteConnection implements ServiceConnection {
    /**
     * Returns null when there is no application context, and the connection already built is
     * dropped.
     */
    public static ViewPaletteConnection newInstance(final Context context, Class<? extends ViewPalette> paletteClass) {
        Preconditions.checkNotNull(context);
        if (paletteClass != null) {
            LogUtils.debug("ViewPaletteConnection", "newInstance with paletteType %s", paletteClass.getSimpleName());
        } else {
            LogUtils.debug("ViewPaletteConnection", "newInstance, no paletteType");
        }
        ViewPaletteConnection connection = new ViewPaletteConnection(context, paletteClass);
        Context appContext = context.getApplicationContext();
        if (appContext != null) {
            Intent intent = new Intent(appContext, ViewPaletteService.class);
            // Binding uses the application context, and ViewPaletteService.releaseConnection
            // unbinds with that same context.
            appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            return connection;
        }
        // No application context to bind with.
        return null;
    }

    private final ViewPalette defaultPalette;
    private final Class<? extends ViewPalette> paletteType;

    private boolean releasePending;
    private ViewPalette palette;
    private ViewPaletteService.LocalBinder serviceBinder;

    private ViewPaletteConnection(Context context, Class<? extends ViewPalette> paletteType) {
        // The default palette is created synchronously, so getPalette has a result before the
        // service connects. A null paletteType gives a null default palette.
        defaultPalette = ViewPalette.create(context, paletteType);
        this.paletteType = paletteType;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        LogUtils.debug("ViewPaletteConnection", "onServiceConnected");
        if(service instanceof ViewPaletteService.LocalBinder) {
            serviceBinder = (ViewPaletteService.LocalBinder)service;
        } else {
            throw new IllegalStateException("Got an unexpected type of binder");
        }
        // If release was asked for before the connection completed, the service is unbound at once
        // and no palette is fetched.
        if (releasePending) {
            release();
        } else {
            if (paletteType != null) {
                palette = serviceBinder.getPalette(paletteType);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        LogUtils.debug("ViewPaletteConnection", "onServiceDisconnected");
        serviceBinder = null;
        // getPalette falls back to the default palette from now on.
        palette = null;
    }

    /**
     * Returns the palette to use for the view that created this connection to the
     * ViewPaletteService. If the ViewPaletteService is connected then we will fetch
     * the palette from the ViewPaletteService so you get correct refresh behavior
     * when the configuration changes. In the case the ViewPaletteService is
     * not connected we return a default palette.
     * @return The appropriate palette for the view that created the connection.
     */
    public ViewPalette getPalette() {
        if (palette != null) {
            return palette;
        }

        return defaultPalette;
    }

    /**
     * Releases the service. If already connected the release happens immediately,
     * otherwise onServiceConnected will release the service as soon as the
     * connection completes.
     */
    public void release() {
        // serviceBinder stays set after unbinding, so release must be called at most once.
        if (serviceBinder != null) {
            serviceBinder.releaseConnection(this);
        } else {
            releasePending = true;
        }
    }
}
