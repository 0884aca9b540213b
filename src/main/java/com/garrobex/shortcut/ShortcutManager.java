package com.garrobex.shortcut;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The ShortcutManager is a system to register shortcut listeners on a {@link Window}.
 *
 * @see ShortcutReceiver
 */
public class ShortcutManager {

    private static ShortcutManager instance;

    /**
     * Retrieves the instance of the ShortcutManager.
     *
     * @return the instance
     */
    public static ShortcutManager getInstance() {
        // Returns null until init has been called.
        checkMainThread();
        return instance;
    }

    /**
     * Initializes the instance of the ShortcutManager with a specified context.
     *
     * @param context the context
     */
    public static void init(Context context) {
        checkMainThread();
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        } else if (instance != null) {
            throw new IllegalStateException("The instance has already been created");
        }
        // Only one instance ever exists; a second init throws instead of replacing it.
        instance = new ShortcutManager(context);
    }

    private Context mContext;
    private Resources resources;
    private Locale currentLocale;

    /**
     * Listener notified when the char bound to a shortcut changes.
     */
    public interface CharChangeListener {
        /**
         * Called when the shortcut's char association changes.
         *
         * @param shortcutKeyId the shortcut key
         * @param newChar       the new char associated with the key
         */
        void onCharChanged(int shortcutKeyId, char newChar);
    }

    /**
     * The interface which provides the window on which shortcuts are registered.
     */
    public interface ShortcutReceiver extends CharChangeListener {
        /**
         * Gets the {@link Window} on which this receiver listens.
         *
         * @return the window
         */
        Window getWindow();
    }


    /**
     * Interface for listeners observing shortcut triggering.
     */
    public interface ShortcutObserver {
        /**
         * Called when a shortcut has been triggered.
         *
         * @param shortcutKeyId the key associated with this shortcut
         * @param currentChar   the char associated with the key for the current locale
         */
        void onShortcutTriggered(int shortcutKeyId, char currentChar);

        /**
         * Called prior to triggering the shortcut; the observer may return false to skip it.
         *
         * @param shortcutKeyId the key to be triggered
         * @return true if the shortcut should be handled
         */
        boolean shouldHandle(int shortcutKeyId);
    }

    /**
     * Holds the same list object as its WindowShortcuts, so shortcuts added later are matched
     * without rebuilding the dispatcher. For the same reason, clear() empties that shared list.
     */
    private static class KeyDispatcher implements KeyEvent.Callback, View.OnKeyListener {
        List<Shortcut> shortcuts;
        Shortcut activeShortcut;

        KeyDispatcher(WindowShortcuts state) {
            shortcuts = state.getShortcuts();
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // KeyEvent.dispatch routes the event to
            // onKeyDown/onKeyUp/onKeyLongPress/onKeyMultiple. It uses the view's dispatcher state,
            // so long presses are tracked across events.
            return event.dispatch(this, v.getKeyDispatcherState(), v);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // The first matching shortcut in registration order wins, and later ones are not
            // tried.
            for (Shortcut shortcut : shortcuts) {
                if (shortcut.tryMatch(event)) {
                    activeShortcut = shortcut;
                    return true;
                }
            }
            // Reset on a non-matching key down, so the next key up cannot fire a shortcut from an
            // earlier press.
            activeShortcut = null;
            return false;
        }

        @Override
        public boolean onKeyLongPress(int keyCode, KeyEvent event) {
            // Consumes the long press while a matched shortcut is pending, so the view does not
            // act on the same key.
            return activeShortcut != null;
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            if (activeShortcut != null) {
                // Shortcuts fire on key up, and only after a matching key down on this view.
                activeShortcut.fire();
                activeShortcut = null;
                return true;
            }
            return false;
        }

        @Override
        public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
            // Repeats of a pending shortcut key are swallowed as well.
            return activeShortcut != null;
        }

        public void clear() {
            shortcuts.clear();
            activeShortcut = null;
        }
    }

    // Views of these classes keep their own key handling; the key dispatcher is not attached to them.
    private static final Class[] editTextClasses = {EditText.class};

    private static boolean isNonEditText(View view) {
        for (Class clazz : editTextClasses)
            if (clazz.isInstance(view)) return false;
        return true;
    }

    private static final Field listenerInfoField;
    private static final Field onKeyListenerField;

    static {
        Field info = null;
        Field onKey = null;
        try {
            // Reads private View fields to find an already installed key listener. If either field
            // is missing, getKeyListener returns null.
            info = View.class.getDeclaredField("mListenerInfo");
            info.setAccessible(true);
            onKey = info.getType().getDeclaredField("mOnKeyListener");
            onKey.setAccessible(true);
        } catch (NoSuchFieldException e) {
            // Fields unavailable: existing key listeners are not chained.
        }
        listenerInfoField = info;
        onKeyListenerField = onKey;
    }

    private static View.OnKeyListener getKeyListener(View view) {
        if (onKeyListenerField == null || listenerInfoField == null) return null;
        Object info = null;
        try {
            // The listener holder may be null; the method then returns null.
            info = listenerInfoField.get(view);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        Object onKey = null;
        if (info != null) {
            try {
                onKey = onKeyListenerField.get(info);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return (View.OnKeyListener) onKey;
    }

    private static class ChainedKeyListener implements View.OnKeyListener {
        View.OnKeyListener primary;
        View.OnKeyListener fallback;

        ChainedKeyListener(View.OnKeyListener primary, View.OnKeyListener fallback) {
            this.primary = primary;
            this.fallback = fallback;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // The dispatcher runs first. The view's earlier listener sees only keys the dispatcher
            // did not consume.
            return primary.onKey(v, keyCode, event) ? true : fallback.onKey(v, keyCode, event);
        }
    }

    /**
     * Per-window state. It keeps the key dispatcher on whichever view has focus, and makes the
     * content root focusable while nothing else is focused.
     */
    private class WindowShortcuts implements ViewTreeObserver.OnGlobalFocusChangeListener, ViewTreeObserver.OnWindowAttachListener, ViewTreeObserver.OnWindowFocusChangeListener {
        KeyDispatcher keyDispatcher;
        WeakReference<Window> windowRef;
        boolean detached;
        ViewGroup rootView;
        List<Shortcut> shortcuts = new ArrayList<>();
        View focusedView;

        View.OnKeyListener savedKeyListener;
        int savedImportance;
        int savedDescendantFocusability;
        boolean savedFocusableInTouchMode;
        boolean savedFocusable;
        boolean keyListenerSkipped;


        WindowShortcuts(Window window) {
            detached = false;
            // Held weakly because this object is the value in a WeakHashMap keyed by the window. A
            // strong reference here would keep the key from ever being collected.
            windowRef = new WeakReference<>(window);
            // Throws if the window has no content view yet.
            rootView = findContentRoot(window);
            ViewTreeObserver vto = rootView.getViewTreeObserver();
            vto.addOnGlobalFocusChangeListener(this);
            vto.addOnWindowAttachListener(this);
            vto.addOnWindowFocusChangeListener(this);
            keyDispatcher = new KeyDispatcher(this);
            // Attaches to the current focus right away rather than waiting for the first focus
            // change.
            updateFocus(window.getCurrentFocus());
        }

        void addShortcut(Shortcut shortcut) {
            shortcuts.add(shortcut);
        }

        List<Shortcut> getShortcuts() {
            return shortcuts;
        }

        void release() {
            if (rootView != null) {
                ViewTreeObserver vto = rootView.getViewTreeObserver();
                vto.removeOnGlobalFocusChangeListener(this);
                vto.removeOnWindowAttachListener(this);
                vto.removeOnWindowFocusChangeListener(this);
                restoreFocusState();
                shortcuts.clear();
                keyDispatcher.clear();
                rootView = null;
                // Drops itself from the manager's map. When reached through removeWindowState, the
                // second remove there finds nothing.
                if (windowRef.get() != null) windowShortcuts.remove(windowRef.get());
            }
        }

        private void restoreFocusState() {
            if (focusedView != null) {
                // Edit text views never received a listener, so there is nothing to restore.
                if (keyListenerSkipped) keyListenerSkipped = false;
                else {
                    if (savedKeyListener != null) focusedView.setOnKeyListener(savedKeyListener);
                    else focusedView.setOnKeyListener(null);
                    savedKeyListener = null;
                }
                // Root attributes are restored only when the root itself had been taken over.
                if (focusedView == rootView) restoreRootState();
                focusedView = null;
            }
        }

        private void updateFocus(View newFocus) {
            // The null check matters for the first call: with no focus and no previous view,
            // newFocus equals focusedView, yet the root must still be taken over.
            if (newFocus != focusedView || focusedView == null) {
                restoreFocusState();
                // With no focused view, the root is made focusable so key events still reach the
                // dispatcher.
                if (newFocus == null || newFocus == rootView) {
                    // Saved before any attribute changes, so restoreRootState can undo exactly
                    // these four settings.
                    saveFocusState();
                    focusedView = rootView;
                    // Only the automatic importance is lowered. An explicit accessibility setting
                    // on the root is left alone.
                    if (savedImportance == View.IMPORTANT_FOR_ACCESSIBILITY_AUTO) {
                        rootView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    }
                    // Lets the root take focus itself instead of passing it to a child.
                    rootView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                    rootView.setFocusableInTouchMode(true);
                    rootView.setFocusable(true);
                } else focusedView = newFocus;
                if (isNonEditText(focusedView)) {
                    savedKeyListener = getKeyListener(focusedView);
                    if (savedKeyListener != null) focusedView.setOnKeyListener(new ChainedKeyListener(keyDispatcher, savedKeyListener));
                    else focusedView.setOnKeyListener(keyDispatcher);
                } else keyListenerSkipped = true;
            }
        }

        private void saveFocusState() {
            savedImportance = rootView.getImportantForAccessibility();
            savedDescendantFocusability = rootView.getDescendantFocusability();
            savedFocusableInTouchMode = rootView.isFocusableInTouchMode();
            savedFocusable = rootView.isFocusable();
        }

        @SuppressLint("WrongConstant")
        private void restoreRootState() {
            // Restored only if the value is still NO, so a change made by others in the meantime
            // is kept.
            if (savedImportance == View.IMPORTANT_FOR_ACCESSIBILITY_AUTO && focusedView.getImportantForAccessibility() == View.IMPORTANT_FOR_ACCESSIBILITY_NO) {
                rootView.setImportantForAccessibility(savedImportance);
            }
            rootView.setDescendantFocusability(savedDescendantFocusability);
            rootView.setFocusableInTouchMode(savedFocusableInTouchMode);
            rootView.setFocusable(savedFocusable);
        }


        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            // Focus changes after detach are ignored; release has already run.
            if (!detached) updateFocus(newFocus);
        }

        @Override
        public void onWindowAttached() {
            detached = false;
        }

        @Override
        public void onWindowDetached() {
            detached = true;
            // Detach drops all shortcuts of the window, so a reattached window needs them added
            // again.
            release();
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // Resyncs on regaining window focus. A null findFocus result makes the root take over.
            if (hasFocus) updateFocus(rootView.findFocus());
        }

    }


    /**
     * Weak keys let a window that was never passed to removeShortcuts be collected.
     */
    private WeakHashMap<Window, WindowShortcuts> windowShortcuts = new WeakHashMap<>();

    private static class CharShortcut extends Shortcut {
        final CharChangeListener listener;
        char currentChar;

        CharShortcut(int shortcutKeyId, ShortcutObserver observer, CharChangeListener listener, Resources resources, int modifiers) {
            super(shortcutKeyId, observer, modifiers);
            this.listener = listener;
            refresh(resources);
        }

        @Override
        void refresh(Resources resources) {
            String triggerStr = resources.getString(keyCode);
            char triggerChar = triggerStr.length()>0 ? triggerStr.charAt(0) : '\uffff';
            char upperChar = Character.toUpperCase(triggerChar);
            // Listeners hear only real changes, such as after a locale switch.
            if (currentChar != upperChar) {
                currentChar = upperChar;
                listener.onCharChanged(keyCode, currentChar);
            }
        }

        @Override
        boolean matchesKey(KeyEvent event) {
            // Case-insensitive: both sides are uppercased, and the key's printed label is used
            // rather than the typed char.
            return currentChar == Character.toUpperCase(event.getDisplayLabel()) && matchesModifiers(event);
        }

        @Override
        char getChar() {
            return currentChar;
        }
    }

    private static class EnumShortcut extends Shortcut {
        EnumShortcut(ShortcutKey key, ShortcutObserver observer, int modifiers) {
            super(key.getId(), observer, modifiers);
        }

        @Override
        char getChar() {
            return 0xFFFF; // no char is bound to enumerated keys
        }

        @Override
        void refresh(Resources resources) {}

        @Override
        boolean matchesKey(KeyEvent event) {
            // Compares the raw key code, so these shortcuts do not depend on the locale.
            return keyCode == event.getKeyCode() && matchesModifiers(event);
        }
    }

    private void refreshShortcutLabels() {
        for (WindowShortcuts windowState : windowShortcuts.values()) {
            for (Shortcut shortcut: windowState.getShortcuts()) {
                // Reads labels through the shared resources; onLocaleChanged runs this inside
                // runWithLocale.
                shortcut.refresh(resources);
            }
        }
    }

    private void applyLocale(Locale locale) {
        if (locale != null) {
            Configuration config = resources.getConfiguration();
            // This changes the configuration of the context's shared Resources, which is why
            // runWithLocale puts the previous locale back.
            config.locale = locale;
            resources.updateConfiguration(config, null);
        }
    }

    private Locale getLocale() {
        return resources.getConfiguration().locale;
    }

    /**
     * Applies the input-method locale only for the task. The previous locale is restored even if
     * the task throws, and any exception is rethrown wrapped in a RuntimeException.
     */
    private <T> T runWithLocale(Callable<T> task) {
        Locale previousLocale = getLocale();
        applyLocale(currentLocale);
        try {
            return task.call();
        } catch (Exception e) {
            throw new RuntimeException("Execution with '" + currentLocale + "' locale failed.", e);
        } finally {
            applyLocale(previousLocale);
        }
    }

    private static abstract class Shortcut {
        final int keyCode;
        final ShortcutObserver observer;
        final int modifiers;

        Shortcut(int keyCode, ShortcutObserver observer, int modifiers) {
            this.keyCode = keyCode;
            this.observer = observer;
            this.modifiers = modifiers;
        }

        /**
         * Fires the shortcut.
         */
        public void fire() {
            observer.onShortcutTriggered(keyCode, getChar());
        }

        abstract char getChar();

        abstract void refresh(Resources resources);

        boolean tryMatch(KeyEvent event) {
            // The observer is asked only after the key matches. A veto lets the dispatcher try the
            // next shortcut.
            return matchesKey(event) && observer.shouldHandle(keyCode);
        }

        // Bit 1 of the modifiers requires alt, bit 2 requires shift.
        protected boolean matchesModifiers(KeyEvent event) {
            // Example: modifiers 3 needs both alt and shift, while 0 needs neither. An extra alt
            // or shift press prevents a match; other modifiers are not checked.
            return event.isAltPressed() == ((modifiers & 1) != 0) && event.isShiftPressed() == ((modifiers & 2) != 0);
        }

        abstract boolean matchesKey(KeyEvent event);
    }

    /**
     * Splits on '_' or '-'. Example: "en_US" gives en and US, and "de-DE-x" gives de, DE and x.
     * Anything after the third part is ignored.
     */
    private static final Pattern localePattern = Pattern.compile("^([^_-]*)([_-]([^_-]*)([_-]([^_-]*))?)?");

    private static Locale parseLocale(String localeStr) {
        Locale locale = null;
        if (!TextUtils.isEmpty(localeStr)) {
            Matcher localeMatcher = localePattern.matcher(localeStr);
            if (localeMatcher.find()) {
                String lang = localeMatcher.group(1);
                String country = localeMatcher.group(3);
                String variant = localeMatcher.group(5);
                // An empty language part, as in "_US", gives null rather than a country-only
                // locale.
                if (!TextUtils.isEmpty(lang)) {
                    if (!TextUtils.isEmpty(country)) {
                        if (!TextUtils.isEmpty(variant)) locale = new Locale(lang, country, variant);
                        else locale = new Locale(lang, country);
                    } else locale = new Locale(lang);
                }
            }
        }
        return locale;
    }

    private class SubtypeObserver extends ContentObserver {

        public SubtypeObserver() {
            // Handler() binds to the calling thread's looper, which init has checked is the main
            // one, so onChange runs on the main thread.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            onLocaleChanged();
        }

    }

    /**
     * Changes to the selected input method subtype refresh every char shortcut.
     */
    private static final Uri selectedSubtypeUri = Settings.Secure.getUriFor("selected_input_method_subtype");

    private class LocaleChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onLocaleChanged();
        }
    }

    private ShortcutManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }
        mContext = context;
        resources = mContext.getResources();
        mContext.getContentResolver().registerContentObserver(selectedSubtypeUri, false, new SubtypeObserver());
        mContext.registerReceiver(new LocaleChangeReceiver(), new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        // Null when there is no current subtype or its locale cannot be parsed. Shortcuts then
        // resolve with the resources as they are.
        currentLocale = currentSubtypeLocale();
    }

    private Locale currentSubtypeLocale() {
        InputMethodSubtype currentSubtype = ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).getCurrentInputMethodSubtype();
        return currentSubtype != null ? parseLocale(currentSubtype.getLocale()) : null;
    }

    private void onLocaleChanged() {
        final Locale newLocale = currentSubtypeLocale();
        // A null or unchanged locale keeps the last known one and skips refreshing.
        if (newLocale != null && !newLocale.equals(currentLocale)) {
            currentLocale = newLocale;
            runWithLocale(new Callable<Void>() {
                @Override
                public Void call() {
                    refreshShortcutLabels();
                    return null;
                }
            });
        }
    }
    /**
     * Adds the char shortcut associated with the specified id on the window associated with the receiver.<br>
     * If the receiver has already been registered, further calls to this method will only add more shortcuts.
     *
     * @param receiver          the recipient of the events
     * @param shortcutKeyId     the id of the resource associated with a char shortcut (ie. R.string.c)
     * @param observer          the observer to be notified of shortcut events
     * @param modifierKeys      the modifier keys applied on the event
     */
    public void addShortcut(ShortcutReceiver receiver, int shortcutKeyId, ShortcutObserver observer, int modifierKeys) {
        checkMainThread();
        // Only positive ids are accepted, matching the resource ids this expects.
        if (receiver == null || shortcutKeyId<=0 || observer == null) {
            throw new IllegalArgumentException("receiver=" + receiver + "|id=" + shortcutKeyId + "|observer=" + observer);
        }
        addShortcutEntry(receiver, createShortcut(shortcutKeyId, observer, receiver, modifierKeys));
    }

    /**
     * Adds the char shortcut associated with the specified id on the window associated with the receiver.<br>
     * If the receiver has already been registered, further calls to this method will only add more shortcuts.
     *
     * @param receiver          the recipient of the events
     * @param shortcutKeyId     the id of the resource associated with a char shortcut (ie. R.string.c)
     * @param observer          the observer to be notified of shortcut events
     */
    public void addShortcut(ShortcutReceiver receiver, int shortcutKeyId, ShortcutObserver observer) {
        addShortcut(receiver, shortcutKeyId, observer, 0);
    }

    /**
     * Adds the non-char shortcut associated with the specified key to the window associated with the receiver.<br>
     * If the receiver has already been registered, further calls to this method will only add more shortcuts.
     *
     * @param receiver          the recipient of the events
     * @param shortcutKey       the key used as the shortcut
     * @param observer          the observer to be notified of shortcut events
     * @param modifierKeys      the modifier keys applied on the event
     */
    public void addShortcut(ShortcutReceiver receiver, ShortcutKey shortcutKey, ShortcutObserver observer, int modifierKeys) {
        checkMainThread();
        // UNDEFINED has no key code to match, so it is rejected.
        if (receiver == null || shortcutKey == null || shortcutKey == ShortcutKey.UNDEFINED || observer == null) {
            throw new IllegalArgumentException("receiver=" + receiver + "|key=" + shortcutKey + "|observer=" + observer);
        }
        addShortcutEntry(receiver, new EnumShortcut(shortcutKey, observer, modifierKeys));
    }

    /**
     * Adds the non-char shortcut associated with the specified key to the window associated with the receiver.<br>
     * If the receiver has already been registered, further calls to this method will only add more shortcuts.
     *
     * @param receiver          the recipient of the events
     * @param shortcutKey       the key used as the shortcut
     * @param observer          the observer to be notified of shortcut events
     */
    public void addShortcut(ShortcutReceiver receiver, ShortcutKey shortcutKey, ShortcutObserver observer) {
        addShortcut(receiver, shortcutKey, observer, 0);
    }

    private void addShortcutEntry(ShortcutReceiver receiver, Shortcut shortcut) {
        Window window = receiver.getWindow();
        if (window == null) throw new IllegalArgumentException("ShortcutReceiver has null window");
        WindowShortcuts state = getWindowState(window);
        // A window's state is created on its first shortcut. The constructor hooks the view tree
        // listeners and takes over the current focus.
        if (state == null) {
            state = new WindowShortcuts(window);
            state.addShortcut(shortcut);
            putWindowState(window, state);
        } else {
            state.addShortcut(shortcut);
        }
    }

    /**
     * Removes the shortcuts registered on the window of this receiver.
     *
     * @param receiver the recipient of the events
     */
    public void removeShortcuts(ShortcutReceiver receiver) {
        checkMainThread();
        if (receiver == null) {
            throw new IllegalArgumentException("receiver is null");
        }
        Window window = receiver.getWindow();
        // Does nothing for a window with no registered shortcuts.
        if (window != null && getWindowState(window) !=null) {
            removeWindowState(window);
        }
    }

    private Shortcut createShortcut(final int id, final ShortcutObserver observer, final CharChangeListener listener, final int modifiers) {
        // When the input-method locale is known and is not the same object as the resources'
        // locale, the char is resolved under that locale.
        return currentLocale != null && getLocale() != currentLocale ? runWithLocale(new Callable<Shortcut>() {
            @Override
            public Shortcut call() {
                return createLocalized();
            }

            public Shortcut createLocalized() {
                return new CharShortcut(id, observer, listener, resources, modifiers);
            }
        }) : new CharShortcut(id, observer, listener, resources, modifiers);
    }

    private static void checkMainThread() {
        // None of the manager's state is synchronized, so every public entry point requires the
        // main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("ShortcutManager API must only be used from the main thread");
        }
    }

    private WindowShortcuts getWindowState(Window window) {
        return windowShortcuts.get(window);
    }

    private void putWindowState(Window window, WindowShortcuts state) {
        windowShortcuts.put(window, state);
    }

    private void removeWindowState(Window window) {
        // Release runs first, while the state is still mapped, so the view tree listeners and the
        // focused view's listener are undone.
        getWindowState(window).release();
        windowShortcuts.remove(window);
    }

    private static ViewGroup findContentRoot(Window window) {
        ViewGroup root = (ViewGroup) window.findViewById(android.R.id.content);
        if (root == null) {
            throw new IllegalArgumentException("Unable to find a shortcut root for the window " + window);
        }
        return root;
    }
}
