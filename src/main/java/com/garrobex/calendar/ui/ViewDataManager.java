package com.garrobex.calendar.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.calendar.AbstractDataManager;
import com.garrobex.calendar.LogUtils;
import com.garrobex.common.ui.util.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages programmatic state data for a ViewGroup's child views.
 * Classes implementing this abstract class should:
 *   1. Inflate any child views and add them as children of the ViewGroup.
 *   2. Implement {@link #createState} to provide any initial program state.
 *
 * To save instance state for all such child managers, the base ViewGroup should override
 * {@link View#onSaveInstanceState} to:
 *   1. Invoke super.onSaveInstanceState.
 *   2. Create a new (managed) {@link SavedState} instance passing the Parcelable returned
 *      from super.onSaveInstanceState as its first parameter.
 *   3. Call {@link SavedState#saveManagedData} for each managed data object to
 *      capture its state.
 *
 * To restore instance state for each manager, the base ViewGroup should override
 * {@link View#onRestoreInstanceState} to:
 *   1. If not a SavedState instance, then invoke super and return.
 *   2. Invoke super.onRestoreInstanceState with the result of SavedState.getSuperState()
 *   3. Invoke {@link SavedState#restoreManagedData} to restore state for each managed data object.
 *
 * After a restore, {@link #isDisplayDensityChanged} and {@link #isFontSizeChanged} tell whether
 * the display density or the font scale differ from the saved ones.
 */
public abstract class ViewDataManager extends AbstractDataManager {
    public static final String TAG = "ViewDataManager";
    /**
     * The density and font scale keys share the bundle with the manager's own keys, so
     * restoreInstanceState also hands them to setInt and setFloat like any other entry. The
     * class-name prefix keeps them apart from subclass keys.
     */
    private static final String DEVICE_DISPLAY_DENSITY_KEY = ViewDataManager.class.getSimpleName() + "_device_display_density_dpi";
    private static final String DEVICE_FONT_SCALE_KEY = ViewDataManager.class.getSimpleName() + "_device_display_font_scale";

    private final Context mContext;
    private boolean displayDensityChanged;
    private boolean fontSizeChanged;


    /**
     * Adds a device's current display density and related font scale to the specified bundle.
     *
     * @param context A non-null, android.content.Context.
     * @param bundle Non-null bundle.
     */
    public static void putDeviceConfig(Context context, Bundle bundle) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(bundle);

        Configuration config = context.getResources().getConfiguration();
        // Recorded so restoreInstanceState can compare them against the configuration in effect
        // when the state comes back.
        bundle.putFloat(DEVICE_FONT_SCALE_KEY, config.fontScale);
        bundle.putInt(DEVICE_DISPLAY_DENSITY_KEY, config.densityDpi);
    }

    /**
     * Restores the specified ViewDataManager's saved state for any key in the specified bundle.
     *
     * All keys are expected to be of the following types: Integer, String, Boolean, Float, Long,
     * Parcelable, ArrayList<Parcelable>, or int [].
     *
     * @param state Non-null bundle.
     * @param manager Non-null ViewDataManager.
     */
    public static void restoreInstanceState(Bundle state, ViewDataManager manager) {
        Preconditions.checkNotNull(state);
        Preconditions.checkNotNull(manager);
        // Each value is routed by its runtime type. Integer, String, Boolean, Float and Long are
        // tested before Parcelable, so a Bundle value is stored via setParcelable. Any ArrayList
        // is treated as a list of Parcelables without inspecting its elements.
        for (String key : state.keySet()) {
            Object value = state.get(key);

            if (value instanceof Integer) {
                manager.setInt(key, (Integer)value);
            } else if (value instanceof String) {
                manager.setString(key, (String)value);
            } else if (value instanceof Boolean) {
                manager.setBoolean(key, (Boolean)value);
            } else if (value instanceof Float) {
                manager.setFloat(key, (Float)value);
            } else if (value instanceof Long) {
                manager.setLong(key, (Long)value);
            } else if (value instanceof Parcelable) {
                manager.setParcelable(key, (Parcelable)value);
            } else if (value instanceof ArrayList) {
                manager.setParcelableList(key, (ArrayList<Parcelable>)value);
            } else if (value instanceof int []) {
                manager.setIntArray(key, (int [])value);
            } else {
                // Unsupported values are logged and skipped, and the remaining keys are still
                // restored.
                LogUtils.warn(TAG, "onRestoreInstanceState got unknown type for key=%s", key);
            }
        }

        // If the density changed between the bundle and current, notify the display density change.
        // A density change is also reported as a font scale change; otherwise the font scale change
        // is reported only if a saved font scale differs from the current one.
        Configuration config = manager.getContext().getResources().getConfiguration();
        boolean densityChanged = false;
        if (state.containsKey(DEVICE_DISPLAY_DENSITY_KEY)) {
            int densityDpi = state.getInt(DEVICE_DISPLAY_DENSITY_KEY);
            if (densityDpi != config.densityDpi) {
                // The current density is passed, not the saved one.
                manager.onDisplayDensityChanged(config.densityDpi);
                densityChanged = true;
            }
        }
        // After a density change the font scale is reported even when none was saved. In that case
        // getFloat yields 0, but the value is only compared when the key is present.
        if (densityChanged || state.containsKey((DEVICE_FONT_SCALE_KEY))) {
            float fontScale = state.getFloat(DEVICE_FONT_SCALE_KEY);
            // Exact float comparison, so any difference in the saved scale counts as a change.
            if (densityChanged || fontScale != config.fontScale) {
                manager.onFontScaleChanged(config.fontScale);
            }
        }
    }

    /**
     * Creates a new ViewDataManager.
     *
     * @param context Non-null Context instance.
     * @param savedStates Passed on to the base data manager.
     * @param parent Optional parent AbstractDataManager. Specify null (default) if there is no parent.
     * @param state Optional saved instance state data. Specify null (default) if there is no state to restore.
     */
    public ViewDataManager(Context context,
                           List<String> savedStates,
                           AbstractDataManager parent,
                           Bundle state) {
        // Java requires the super call first, so the base constructor receives context before the
        // null check below.
        super(context, savedStates, parent);
        Preconditions.checkNotNull(context);

        mContext = context;
        // Restoring from the constructor calls the overridable setters and
        // onDisplayDensityChanged/onFontScaleChanged before any subclass constructor body has run,
        // so overrides must not depend on subclass fields.
        if (state != null) {
            restoreInstanceState(state, this);
        }
    }

    /**
     * @return Returns true if the font size has changed.
     */
    public boolean isFontSizeChanged() {
        // Only onFontScaleChanged sets this, and nothing in this class clears it, so once set it
        // stays true for the manager's lifetime.
        return fontSizeChanged;
    }

    /**
     * @return Returns true if the display density has changed. If so, the font size is also reported as changed.
     */
    public boolean isDisplayDensityChanged() {
        return displayDensityChanged;
    }

    @Override
    protected Bundle createData(Context context) {
        Preconditions.checkNotNull(context);
        // The base class asks for initial data here, and subclasses supply it through createState.
        return createState(context);
    }

    /**
     * @return The associated Context instance.
     */
    protected Context getContext() {
        return mContext;
    }

    /**
     * Inflates the specified layout parameter into the specified parent container view.
     * If the layout is 0, the current view (if any) is removed from the parent; otherwise
     * a new view is inflated and added to the parent.
     *
     * @param parent The parent ViewGroup. Must be non-null.
     * @param current The current view. May be null, else it must be a child of the parent.
     * @param layout The layout resource id. To remove the view, specify 0.
     * @return Returns the inflated view, or null if it was removed.
     */
    protected View inflateChild(ViewGroup parent, View current, int layout) {
        Preconditions.checkNotNull(parent);

        // The current view, if any, must be a child of the parent.
        boolean valid = ((current == null) || (current.getParent() == parent));
        com.google.common.base.Preconditions.checkArgument(valid);
        View child;
        // Layout 0 only removes. A nonzero layout adds a new child without removing current.
        if (layout == 0) {
            child = null;
            if (current != null) {
                parent.removeView(current);
            }
        } else {
            // Create a child view.
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Passing the parent with attachToRoot false lets it supply layout params for the
            // inflated root. The child is then added explicitly, so the returned view is the child
            // itself.
            child = inflater.inflate(layout, parent, false);
            parent.addView(child);

            // If the parent has an ID but the child does not or it matches the parent then create a unique ID for the inflated child.
            int parentViewId = parent.getId();
            int childViewId = child.getId();
            // Views save and restore their state keyed by ID, so a child sharing the parent's ID,
            // or lacking one, gets a generated one.
            if ((parentViewId != ViewGroup.NO_ID) && ((childViewId == ViewGroup.NO_ID) || (childViewId == parentViewId))) {
                child.setId(View.generateViewId());
            }
        }
        return child;
    }

    /**
     * Sets the font scale changed flag. Subclasses can override method to reload any associated
     * font size dependent resources.
     *
     * @param fontScale The new font scale.
     */
    protected void onFontScaleChanged(float fontScale) {
        // Overrides should call through; otherwise isFontSizeChanged stays false.
        LogUtils.debug(TAG, "onDeviceFontSizeChanged fontScale=%f", fontScale);
        fontSizeChanged = true;
    }

    /**
     * Sets the display density changed flag.
     *  @param densityDpi The new density in specific display density (DPI) units.
     */
    protected void onDisplayDensityChanged(int densityDpi) {
        // Overrides should call through; otherwise isDisplayDensityChanged never becomes true.
        LogUtils.debug(TAG, "onDeviceDisplaySizeChanged densityDpi=%d", densityDpi);
        displayDensityChanged = true;
    }

    /**
     * Returns Bundle values that can be passed to {@link #restoreInstanceState} to reset
     * the state of the ViewDataManager.
     *
     * @return Returns (key, value) pairs representing ViewDataManager state.
     */
    protected abstract Bundle createState(Context context);

    /**
     *  State class that can persist ViewDataManager's managed state for
     *  from a ViewGroup - e.g. a View - onSaveInstanceState/onRestoreInstance
     *  overrides.
     */
    public static class SavedState extends View.BaseSavedState {

        /**
         * Android recreates SavedState from a parcel through this CREATOR.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private final Bundle managedData;
        private final boolean managed;

        /**
         * Creates a new optionally managed SavedState instance.
         *
         * @param parent The parent super state.
         * @param managed True if this is a managed state.
         */
        public SavedState(Parcelable parent, boolean managed) {
            super(parent);
            this.managed = managed;
            // A managed state starts with an empty bundle, which saveManagedData fills.
            this.managedData = new Bundle();
        }

        /**
         * Restores a SavedState from a Parcel.
         *
         * @param in The Parcel to restore.
         */
        public SavedState(Parcel in) {
            super(in);
            // Reads must mirror writeToParcel: super state, then the managed flag as an int, then
            // the bundle.
            managed = (in.readInt() != 0);
            // The class loader is handed to readBundle for the Parcelable values inside the
            // bundle.
            managedData = in.readBundle(getClass().getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(managed ? 1 : 0);
            out.writeBundle(managedData);
        }

        /**
         * Saves the ViewDataManager's data under the specified key in
         * this SavedState object.
         */
        public void saveManagedData(String key, ViewDataManager manager) {
            Preconditions.checkNotEmptyString(key);
            Preconditions.checkNotNull(manager);
            // The manager's data is nested under key, and the same key must be given to
            // restoreManagedData. An existing entry under that key is replaced.
            managedData.putBundle(key, manager.getData());
        }

        /**
         * Restores the ViewDataManager's managed data as captured via a call to
         * {@link #saveManagedData}.
         */
        public void restoreManagedData(String key, ViewDataManager manager) {
            Preconditions.checkNotEmptyString(key);
            Preconditions.checkNotNull(manager);

            Bundle state = managedData.getBundle(key);
            // A missing key is only logged, and the manager keeps whatever state it already has.
            if (state == null) {
                LogUtils.error(TAG, "restoreManagedData: didn't have data for key %s", key);
            } else {
                ViewDataManager.restoreInstanceState(state, manager);
            }
        }

        /**
         * @return Returns true if this saved state represents a managed state.
         */
        public boolean isManaged() {
            return managed;
        }
    }
}
