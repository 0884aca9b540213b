package com.garrobex.calendar.dataloader.observers;

import static com.garrobex.common.ui.util.Preconditions.checkNotNull;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.garrobex.calendar.dataloader.DataLoaderBinder;
import com.garrobex.profile.ProfileManager;

/**
 * These data observers listen to certain remote {@link android.content.ContentProvider}s for changes.
 * Derived classes such as the {@link EventObserver}, {@link CalendarObserver}, or
 * {@link ContactObserver} register for this using
 * {@link android.content.ContentResolver#registerContentObserver(Uri, boolean, ContentObserver)}.
 */
public abstract class AbstractDataObserver extends ContentObserver {
    /**
     * The {@link DataLoaderBinder} that is notified when the observed data changes.
     */
    protected final DataLoaderBinder dataLoader;

    /**
     * Keeps register and unregister idempotent. Each does nothing when the observer is already in
     * the requested state.
     */
    private boolean registered;
    /**
     * Set by subclasses when a change is seen but its refresh is delayed. Cleared when the refresh
     * starts.
     */
    protected boolean dirty;

    public AbstractDataObserver(final DataLoaderBinder dataLoader) {
        // The Handler binds to the constructing thread's looper, so that thread must have one, and
        // onChange is delivered on it.
        super(new Handler());
        checkNotNull(dataLoader);
        this.dataLoader = dataLoader;
    }

    public void register(final Context context) {
        checkNotNull(context);
        // Registers only when the check against getPermission() yields PERMISSION_GRANTED.
        // Otherwise registered stays false and a later call tries again.
        if (!registered && android.support.v4.content.ContextCompat.checkSelfPermission(context, getPermission()) ==
                PackageManager.PERMISSION_GRANTED) {
            final Uri uri = getUri();
            // notifyForDescendants is true, so changes to any uri below this one are also
            // reported.
            context.getContentResolver().registerContentObserver(uri, true, this);
            if (ProfileManager.isCrossProfileEnabled(context)) {
                ProfileManager.registerObserverForAllProfiles(context, uri, true, this);
            }
            registered = true;
        }
    }

    public void unregister(final Context context) {
        checkNotNull(context);
        if (registered) {
            // Other profiles are unregistered first, then the local resolver, which matches how
            // register added them.
            if (ProfileManager.isCrossProfileEnabled(context)) {
                ProfileManager.unregisterObserverForAllProfiles(context, this);
            }
            context.getContentResolver().unregisterContentObserver(this);
            registered = false;
        }
    }

    /**
     * Clears the dirty flag on this content observer.
     */
    public void clearDirty() {
        dirty = false;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Asks the data loader to refresh after the observed data changed.
     */
    protected void refreshOnChange() {
        // A pending observer change asks for a full refresh, otherwise only the instances are refreshed.
        if (dataLoader.isObserverChangePending()) {
            dataLoader.requestFullRefresh();
        } else {
            dataLoader.refreshInstances();
        }
    }

    /**
     * Gets the uri which this content observer monitors changes for.
     *
     * @return the Uri.
     */
    public abstract Uri getUri();

    protected abstract String getPermission();
}
