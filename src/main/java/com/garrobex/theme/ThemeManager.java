package com.garrobex.theme;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.WeakHashMap;

/**
 * Class that manages themes and flavours. It provides methods for
 * defining new flavours and applying them to activities in a consistent way.
 * 
 * The design relies on and tracks "theme flavours" on a per-activity basis. These can be associated
 * with activities and/or the application. The manager takes care of tracking the lifecycle of
 * activities and only applying flavours to the ("dirty") ones that need it, at the correct time in
 * the lifecycle.
 * 
 */
public final class ThemeManager {
    /**
     * Classes that implement this interface can be registered with {@link ThemeManager#addListener(FlavourListener)}.
     * The manager will call {@link FlavourListener#onFlavourChanged(String)} on each listener it has,
     * when the user selects a new theme flavour.
     */
    public interface FlavourListener {
        void onFlavourChanged(String flavour);
    }

    /**
     * Flavours keyed by ThemeFlavour.getKey(). Adding the same key again replaces the earlier
     * entry.
     */
    private class FlavourMap extends HashMap<String, ThemeFlavour> {
    }

    /**
     * One object serves as lifecycle callback, preference listener and flavour listener, so every
     * change runs through the same manager fields.
     */
    private class ThemeCallbacks implements Application.ActivityLifecycleCallbacks,
                                            SharedPreferences.OnSharedPreferenceChangeListener,
                                            FlavourListener {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // An activity with a pending recreate keeps its earlier flags and is not re-themed
            // here, while any other activity starts with all flags cleared. The containsKey test
            // comes first so that isRecreatePending does not insert an entry.
            if (!activityFlags.containsKey(activity) || !isRecreatePending(activity)) {
                activityFlags.put(activity, 0);

                // The flavour must be registered for this activity or the application, or
                // findFlavour would throw Resources.NotFoundException. The theme set here affects
                // only views inflated afterwards, so content must be inflated after
                // super.onCreate.
                if (hasFlavourFor(activity, currentFlavour)) {
                    applyCurrentTheme(activity);
                }
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Weak entries also vanish when the activity is collected. Removing them here keeps
            // destroyed activities out of onFlavourChanged's loop.
            activityFlags.remove(activity);
            flavourMaps.remove(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            setResumed(activity, false);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
           // An activity that missed a flavour change while stopped is recreated on its next start
           // instead of being marked started. Without a registered flavour it keeps its old theme.
           if (isThemeDirty(activity) && hasFlavourFor(activity, currentFlavour)) {
               activity.recreate();
           } else {
               setStarted(activity, true);
           }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            setStarted(activity, false);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            setResumed(activity, true);
        }

        /**
         * Call back for when the user changes the flavour.
         * Every tracked activity is marked dirty, resumed ones are recreated at once.
         */
        @Override
        public void onFlavourChanged(String flavour) {
            currentFlavour  = flavour;
            // setThemeDirty only replaces the value of a key already in the map, so the key set
            // does not change during iteration. Activities that are not resumed stay dirty and are
            // recreated in onActivityStarted.
            for (Activity a : activityFlags.keySet()) {
                setThemeDirty(a, true);
                if (isResumed(a) && hasFlavourFor(a, currentFlavour)) {
                    a.recreate();
                }
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (PREF_FLAVOUR_KEY.equals(key)) {
                // Falls back to currentFlavour, so a removed key counts as no change.
                String flavour = sharedPreferences.getString(key, currentFlavour);
                // Internal state is updated before listeners run, so a listener calling
                // getCurrentFlavour sees the new flavour.
                if (currentFlavour != null && !currentFlavour.equals(flavour)) {
                    onFlavourChanged(flavour);
                    notifyListeners(flavour);
                }
            }
        }
    }

    private static final String PREF_FLAVOUR_KEY = "theme.flavour";
    private static final String PREFERENCES_NAME = "com.garrobex.theming.shared_preferences";

    /**
     * Each state is a separate bit in one int per activity. For example, STARTED|RESUMED is 0x11,
     * THEME_DIRTY is 0x1000000 and RECREATE_PENDING is 0x10000000.
     */
    private static final int STARTED = 1;
    private static final int RESUMED = 1 << 4;
    private static final int THEME_DIRTY = 1 << 24;
    private static final int RECREATE_PENDING = 1 << 28;

    private static ThemeManager instance = null;

    /**
     * Initialise and access the singleton
     * @param context The context which should be used to access resources, callers can use
     * their current context (Application or Activity instance) without the need to derive the
     * Application context explicitly - ThemeManager will derive this itself.
     * @return The singleton instance of ThemeManager.
     */
    public static ThemeManager getInstance(Context context) {
        Preconditions.checkNotNull(context);
        // Built once from the application context, so the singleton never keeps an activity alive.
        // Later calls ignore their context argument.
        if (null == instance) {
            if (context instanceof  Application) {
                instance = new ThemeManager((Application)context);
            } else {
                instance = new ThemeManager((Application)context.getApplicationContext());
            }
        }
        return instance;
    }

    /**
     * SharedPreferences holds change listeners only weakly. This field is the strong reference
     * that keeps preference updates arriving.
     */
    private final ThemeCallbacks callbacks;

    private final Application application;
    private final SharedPreferences prefs;

    private final HashSet<FlavourListener> listeners = new HashSet<>();
    /**
     * Weak keys let collected activities and contexts drop out without explicit removal.
     */
    private final WeakHashMap<Activity, Integer> activityFlags = new WeakHashMap<>();
    private final WeakHashMap<Context, FlavourMap> flavourMaps = new WeakHashMap<>();

    private final String darkFlavour;
    private final String lightFlavour;

    private String currentFlavour;

    private ThemeManager(Application application) {
        Preconditions.checkNotNull(application);

        this.application = application;
        this.callbacks = new ThemeCallbacks();

        prefs = application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        darkFlavour = this.application.getString(ThemeResources.ThemeIds.theme_flavour_dark);
        lightFlavour = this.application.getString(ThemeResources.ThemeIds.theme_flavour_light);

        // A flavour stored earlier survives restarts. When nothing is stored, the light flavour is
        // current.
        currentFlavour = prefs.getString(PREF_FLAVOUR_KEY, lightFlavour);

        prefs.registerOnSharedPreferenceChangeListener(callbacks);
        this.application.registerActivityLifecycleCallbacks(callbacks);
    }

    /**
     * Method to retrieve activity state flags, a very simple method for tracking these.
     * @param activity   The activity to fetch and/or set the flags for
     * @return The flags as an integer, may return nothing set on the first call for a new activity.
     */
    private int getActivityFlags(Activity activity) {
        // Any lookup on an untracked activity starts tracking it with no flags set, which also
        // adds it to the set onFlavourChanged walks.
        Integer ret = 0;
        if (null == (ret = activityFlags.get(activity))) {
            activityFlags.put(activity, 0);
            ret = 0;
        }
        return ret;
    }

    private void putFlavour(Context context, ThemeFlavour flavour) {
        if (!flavourMaps.containsKey(context)) {
            FlavourMap m = new FlavourMap();
            m.put(flavour.getKey(), flavour);
            flavourMaps.put(context, m);
        } else {
            flavourMaps.get(context).put(flavour.getKey(), flavour);
        }
    }

    /**
     * Same search as findFlavour, but reports absence instead of throwing.
     */
    private boolean hasFlavourFor(Activity activity, String flavour) {
        return (flavourMaps.containsKey(activity) && flavourMaps.get(activity).containsKey(flavour))
                || (flavourMaps.containsKey(application) && flavourMaps.get(application).containsKey(flavour));
    }

    private boolean isThemeDirty(Activity activity) {
        return 0 != (getActivityFlags(activity) & THEME_DIRTY);
    }

    private boolean isRecreatePending(Activity activity) {
        return 0 != (getActivityFlags(activity) & RECREATE_PENDING);
    }

    private boolean isResumed(Activity activity) {
        return 0 != (getActivityFlags(activity) & RESUMED);
    }

    private void notifyListeners(String flavour) {
        // Called only from onSharedPreferenceChanged, after the manager's own state has switched.
        for (FlavourListener l : listeners) {
            l.onFlavourChanged(flavour);
        }
    }

    private ThemeFlavour findFlavour(Context context, String flavour) {
        ThemeFlavour ret;
        // Activity-level flavours take precedence over application-wide ones with the same key.
        if (flavourMaps.containsKey(context) && flavourMaps.get(context).containsKey(flavour)) {
            ret = flavourMaps.get(context).get(flavour);
        } else if (flavourMaps.containsKey(application) && flavourMaps.get(application).containsKey(flavour)) {
            ret = flavourMaps.get(application).get(flavour);
        } else {
            throw new Resources.NotFoundException("Theme flavour is not known in the manager: " + flavour);
        }
        return ret;
    }

    private int pickThemeId(Activity activity, ThemeFlavour ft) {
        // 0 means no "no action bar" variant, and the builder rejects 0 for that id, so the test
        // is unambiguous. The variant is used only while the action bar is hidden or absent.
        return (ft.getNoActionBarResId() != 0 && !isActionBarShowing(activity))
               ? ft.getNoActionBarResId() : ft.getThemeResId();
    }

    /**
     * Method to set activity flags for a specific activity, these can be retrieved using
     * {@link ThemeManager#getActivityFlags(Activity)}.
     * @param activity   The activity to set the specified flag for.
     * @param dirty      True to set the flag.
     */
    private void setThemeDirty(Activity activity, boolean dirty) {
        int flags = getActivityFlags(activity);
        activityFlags.put(activity, (dirty ? (flags | THEME_DIRTY) : (flags & ~1)));
    }

    private void setRecreatePending(Activity activity, boolean pending) {
        int flags = getActivityFlags(activity);
        activityFlags.put(activity, (pending ? (flags | RECREATE_PENDING) : (flags & ~1)));
    }

    private void setResumed(Activity activity, boolean resumed) {
        int flags = getActivityFlags(activity);
        activityFlags.put(activity, (resumed ? (flags | RESUMED) : (flags & ~RESUMED)));
    }

    private void setStarted(Activity activity, boolean started) {
        int flags = getActivityFlags(activity);
        activityFlags.put(activity, (started ? (flags | STARTED) : (flags & ~2)));
    }

    /* Public API methods */

    /**
     * Set the theme flavour using a string key to identify it. To do this, it is necessary to register
     * the flavour with the manager first by using {@link #addFlavour(Application, ThemeFlavour)} or
     * {@link #addFlavour(Activity, ThemeFlavour)} before attempting to use its key.
     *
     * Any flavour that is set using the this method will become the "current" flavour and updated
     * throughout the user interface, triggering activity recreation as necessary.
     *
     * The string resource "theme_flavour_light" is set initially, but can
     * be overridden here.
     *
     * @param flavour  A string to identify which flavour will be returned and displayed.
     */
    public void setFlavour(String flavour) {
        Preconditions.checkArgument(!TextUtils.isEmpty(flavour));
        // currentFlavour is changed only by the preference listener, not here. An unchanged key
        // writes nothing and triggers no recreation.
        if (!currentFlavour.equals(flavour)) {
            prefs.edit().putString(PREF_FLAVOUR_KEY, flavour).apply();
        }
    }

    /**
     * Add a flavour to the manager so that it can be used across the whole application. An activity
     * can use {@link #setFlavour(String)} to select the "current" flavour and display it
     * throughout the user interface.
     *
     * When the user attempts to select a theme it can be perfectly valid not to have a selection
     * of all possible flavours. If the flavour cannot be found for the requested activity then the
     * previous flavour should continue to be used.
     *
     * Best practice would be to add flavours using this method for any flavour that the manager
     * should be aware of, and would be specifically requested by activities using {@link #setFlavour(String)}.
     */

    public void addFlavour(Application application, ThemeFlavour flavour) {
        Preconditions.checkNotNull(application);
        Preconditions.checkNotNull(flavour);
        putFlavour(application, flavour);
    }

    /**
     * Add a flavour to the manager so that it can be used within the context of an activity. This
     * can be useful if some activities need to override the theme for a custom look & feel.
     */
    public void addFlavour(Activity activity, ThemeFlavour flavour) {
        Preconditions.checkNotNull(activity);
        Preconditions.checkNotNull(flavour);
        putFlavour(activity, flavour);
    }

    /**
     * Marks the activity as pending recreation, so its state flags are kept when it is created again.
     */
    public void requestRecreate(Activity activity) {
        Preconditions.checkNotNull(activity);
        // onActivityCreated then keeps this activity's flags and skips applying the theme.
        setRecreatePending(activity, true);
    }

    /**
     * @return The flavour that is currently applied to the user interface.
     */
    public String getCurrentFlavour() {
        return currentFlavour;
    }

    /**
     * @return The theme resource ID for a specific flavour and activity, with or without an action
     *         bar.
     */

    public int getFlavourResId(Activity activity, String flavour) {
        Preconditions.checkNotNull(activity);
        Preconditions.checkArgument(!TextUtils.isEmpty(flavour));
        // Throws Resources.NotFoundException when neither the activity nor the application has
        // registered the flavour.
        return pickThemeId(activity, findFlavour(activity, flavour));
    }

    /**
     * Obtain a colour resource value, looking it up in the Resources.Theme and then falling back
     * to {@link ContextCompat#getColor(Context, int)}.
     * @param c  The context which can be the Activity, Application or otherwise, and has valid resources.
     * @param themeAttr   The attribute resource ID to be looked up in the theme obtained from the
     *                    context using {@link Context#getTheme()}.
     * @param defaultResId The colour resource ID to use when the theme has no value for the attribute.
     * @return The colour which represents the themed value, or otherwise.
     */
    public int getThemeColor(Context c, int themeAttr, int defaultResId) {
        Preconditions.checkNotNull(c);
        TypedValue tv = new TypedValue();
        TypedArray a = c.getTheme().obtainStyledAttributes(tv.data, new int[] { themeAttr });
        // When the theme does not define themeAttr, the colour of defaultResId is returned.
        return a.getColor(0, ContextCompat.getColor(c, defaultResId));
    }

    /**
     * Obtain a color value based on an attribute to determine the ratio by which the supplied color
     * should be darkened. This uses the underlying {@link #darken(Context, int, float)}.
     * @param c   The context to used for resources.
     * @param colour   The colour to use as a base for darkening.
     * @param attr   The attribute value to use as a dark factor, typically just set to android.R.attr.something
     *               and the value obtained from the theme will be used as a factor for darkening.
     * @return The darkened colour.
     * @see #darken(Context, int, float)
     */
    public int getDarkenedColor(Context c, int colour, int attr) {
        Preconditions.checkNotNull(c);
        TypedValue tv = new TypedValue();
        // The attribute must hold a float. If it is not found, tv stays zeroed, getFloat gives
        // 0.0, and the colour comes back undarkened.
        c.getTheme().resolveAttribute(attr, tv, true);
        return darken(c, colour, tv.getFloat());
    }

    /**
     * Darken the supplied colour by the specified factor and return the result.
     * See {@link Color#colorToHSV(int, float[])} for details.
     * @param c   The context to use
     * @param colour   The colour to use a base for darkening.
     * @param factor   The factor to use, higher values increase the darkness.
     * @return The darkened colour obtained by manipulating and converting to HSV.
     */
    public int darken(Context c, int colour, float factor) {
        Preconditions.checkNotNull(c);
        float[] hsv = new float[3];
        Color.colorToHSV(colour, hsv);
        // Scales brightness only, keeping hue and saturation. Factor 0 leaves the colour unchanged
        // and 1 gives black; for example, value 0.8 with factor 0.25 becomes 0.6. HSVToColor
        // returns a fully opaque colour.
        hsv[2] *= (1.0f - factor);
        return Color.HSVToColor(hsv);
    }

    /**
     * @return The string resource "theme_flavour_dark"
     * @see #setFlavour(String)
     */
    public String getDarkFlavour() {
        return darkFlavour;
    }

    /**
     * @return The string resource "theme_flavour_light"
     * @see #setFlavour(String)
     */
    public String getLightFlavour() {
        return lightFlavour;
    }

    /**
     * @param a   The activity to check.
     * @return True if the action bar is showing, otherwise false. If {@link Activity#getActionBar()}
     * returns null then false is returned.
     */
    public boolean isActionBarShowing(Activity a) {
        Preconditions.checkNotNull(a);
        ActionBar ab = a.getActionBar();

        return ab != null && ab.isShowing();
    }

    /**
     * Register a flavour listener, it is notified when the stored flavour changes.
     */
    public void addListener(FlavourListener l) {
        Preconditions.checkNotNull(l);
        // A HashSet ignores a listener added twice, so each listener is notified once per change.
        listeners.add(l);
    }

    /**
     * Applies the theme of the current flavour to the activity without recreating it.
     */
    public void applyCurrentTheme(Activity activity) {
        applyTheme(activity, false);
    }

    public void applyTheme(Activity activity, boolean animate) {
        Preconditions.checkNotNull(activity);
        // Throws if the current flavour is unknown for this activity and the application, which is
        // why onActivityCreated checks hasFlavourFor first.
        int themeId = getFlavourResId(activity, getCurrentFlavour());

        if (0 != themeId) {
            activity.setTheme(themeId);

            // setTheme alone does not restyle views already inflated, whereas recreate rebuilds
            // the activity under the new theme.
            if (animate) {
                activity.recreate();
            }
        }
    }

    /**
     * Unregister a flavour listener.
     */
    public void removeListener(FlavourListener l) {
        Preconditions.checkNotNull(l);
        listeners.remove(l);
    }
}
