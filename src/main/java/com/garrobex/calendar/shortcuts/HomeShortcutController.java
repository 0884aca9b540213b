/*
 * Maps home-screen keys to navigation and creation actions on the home activity. Each handler is
 * an anonymous BaseShortcutController that calls one activity method and shares the base's
 * keyboard gating. registerShortcuts binds all keys in one pass, including the override keys,
 * which here go to a handler that does nothing. unregisterShortcuts removes them all.
 */
package com.garrobex.calendar.shortcuts;

import com.garrobex.calendar.HomeActivityDeprecated;
import com.garrobex.calendar.R;
import com.garrobex.shortcut.ActivityShortcutReceiver;
import com.garrobex.shortcut.ShortcutKey;
import com.garrobex.shortcut.ShortcutManager;

public class HomeShortcutController extends ActivityShortcutReceiver<HomeActivityDeprecated, Object> {

    /**
     * Each handler ignores its scope and character arguments and only calls the activity method
     * named in its body.
     */
    private BaseShortcutController openAgendaHandler = new BaseShortcutController(this) {

        @Override
        public void onShortcutTriggered(int scope, char c) {
            getActivity().selectAgendaView();
        }
    };
    private BaseShortcutController openDayViewHandler = new BaseShortcutController(this) {

        @Override
        public void onShortcutTriggered(int scope, char c) {
            getActivity().selectDayView();
        }
    };
    private BaseShortcutController openMonthViewHandler = new BaseShortcutController(this) {

        @Override
        public void onShortcutTriggered(int scope, char c) {
            getActivity().selectMonthView();
        }
    };
    private BaseShortcutController openWeekViewHandler = new BaseShortcutController(this) {

        @Override
        public void onShortcutTriggered(int scope, char c) {
            getActivity().selectWeekView();
        }
    };
    private BaseShortcutController openWorkWeekViewHandler = new BaseShortcutController(this) {

        @Override
        public void onShortcutTriggered(int scope, char c) {
            getActivity().selectWorkWeekView();
        }
    };
    private BaseShortcutController createEventHandler = new BaseShortcutController(this) {

        @Override
        public void onShortcutTriggered(int scope, char c) {
            getActivity().clickNewEvent();
        }
    };
    private BaseShortcutController gotoDateHandler = new BaseShortcutController(this) {

        @Override
        public void onShortcutTriggered(int scope, char c) {
            getActivity().onGotoDatePressed();
        }
    };
    private BaseShortcutController openSearchHandler = new BaseShortcutController(this) {

        @Override
        public void onShortcutTriggered(int scope, char c) {
            getActivity().onSearchPressed();
        }
    };
    private BaseShortcutController gotoTodayHandler = new BaseShortcutController(this) {

        @Override
        public void onShortcutTriggered(int scope, char c) {
            getActivity().onTodayPressed();
        }
    };
    private BaseShortcutController gotoNextHandler = new BaseShortcutController(this) {

        @Override
        public void onShortcutTriggered(int scope, char c) {
            getActivity().goNext();
        }
    };
    private BaseShortcutController gotoPreviousHandler = new BaseShortcutController(this) {

        @Override
        public void onShortcutTriggered(int scope, char c) {
            getActivity().goPrevious();
        }
    };
    /**
     * Used only to claim the override keys, so pressing them has no effect on this screen.
     */
    private BaseShortcutController noOpHandler = new BaseShortcutController(this) {

        @Override
        public void onShortcutTriggered(int scope, char c) {
            // Handle nothing!
        }
    };

    public HomeShortcutController(HomeActivityDeprecated parent) {
        super(parent);
    }

    public void registerShortcuts() {
        // Must be paired with unregisterShortcuts, since the registrations live in the shared
        // ShortcutManager instance.
        ShortcutManager sm = ShortcutManager.getInstance();
        sm.addShortcut(this, R.string.shortcut_open_agenda, openAgendaHandler);
        sm.addShortcut(this, R.string.shortcut_create_new_event, createEventHandler);
        sm.addShortcut(this, R.string.shortcut_open_day_view, openDayViewHandler);
        sm.addShortcut(this, R.string.shortcut_goto_date, gotoDateHandler);
        sm.addShortcut(this, R.string.shortcut_open_month_view, openMonthViewHandler);
        sm.addShortcut(this, R.string.shortcut_goto_next, gotoNextHandler);
        sm.addShortcut(this, R.string.shortcut_goto_previous, gotoPreviousHandler);
        sm.addShortcut(this, R.string.shortcut_open_search, openSearchHandler);
        sm.addShortcut(this, R.string.shortcut_goto_today, gotoTodayHandler);
        sm.addShortcut(this, R.string.shortcut_open_week_view, openWeekViewHandler);
        sm.addShortcut(this, R.string.shortcut_open_work_week_view, openWorkWeekViewHandler);

        // SPACE is bound twice: plainly to gotoNextHandler, and with the extra argument 1 to
        // gotoPreviousHandler.
        sm.addShortcut(this, ShortcutKey.SPACE, gotoNextHandler);
        sm.addShortcut(this, ShortcutKey.SPACE, gotoPreviousHandler, 1);

        // Bind these keys to a handler that does nothing
        sm.addShortcut(this, R.string.shortcut_override_b, noOpHandler);
        sm.addShortcut(this, R.string.shortcut_override_t, noOpHandler);
    }

    public void unregisterShortcuts() {
        // Removes every shortcut this receiver added, including both SPACE bindings.
        ShortcutManager.getInstance().removeShortcuts(this);
    }

}
