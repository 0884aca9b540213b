/*
 * Sets the read flag of the message behind an event and keeps two menu items in step with it.
 * MarkUnreadState collects the menu items, the account id and the message id. Once all three have
 * arrived, onComplete shows the item that matches the current unread flag. markUnread and markRead
 * then write the flag through MessageValue, report telemetry and swap the items. The unread flag
 * survives recreation through the instance bundle, and setActivity must be called before any mark,
 * because mark uses that activity.
 */
package com.garrobex.calendar.ui.viewevent.presenter;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.garrobex.calendar.R;
import com.garrobex.calendar.telemetry.ViewEventTelemetry;
import com.garrobex.calendar.ui.viewevent.datasource.PendingIdTracker;
import com.garrobex.common.ui.util.Preconditions;
import com.garrobex.message.service.MessageValue;

import java.util.Arrays;
import java.util.List;

/**
 * Marks the meeting message the event came from as unread or read again. Opening the message
 * leaves it read, so the menu starts with "mark unread"; each action shows the other one.
 */
public class MarkUnreadPresenter {

    private static final String STATE_KEY_UNREAD = "state_key_message_unread";

    private final MarkUnreadState state = new MarkUnreadState();
    private Activity activity;
    /**
     * False by default; the visible item always offers the opposite of this flag.
     */
    private boolean unread;

    public MarkUnreadPresenter() {
    }

    public void setActivity(final Activity activity) {
        this.activity = activity;
    }

    /**
     * Only sets the flag. The menu picks it up when the state completes or on the next mark, so
     * the restore has to come before the three ids are delivered for the items to start right.
     */
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            unread = savedInstanceState.getBoolean(STATE_KEY_UNREAD, false);
        }
    }

    public void onSaveInstanceState(final Bundle outState) {
        outState.putBoolean(STATE_KEY_UNREAD, unread);
    }

    public void bindMenu(final Menu menu) {
        Preconditions.checkNotNull(menu, "MarkUnreadPresenter: menu is null");

        state.setMenuItems(menu.findItem(R.id.view_event_menu_mark_unread_action),
                menu.findItem(R.id.view_event_menu_mark_read_action));
    }

    /**
     * The argument is passed on as the account id and counts as id 30.
     */
    public void setEventId(final long accountId) {
        state.setAccountId(accountId);
    }

    public void setMessageId(final String messageId) {
        Preconditions.checkNotNull(messageId, "MarkUnreadPresenter: messageId is null");
        state.setMessageId(messageId);
    }

    public boolean markUnread() {
        return mark(false);
    }

    public boolean markRead() {
        return mark(true);
    }

    private boolean mark(final boolean read) {
        // Before all three ids are done, nothing is written and false tells the caller that the
        // action did not run.
        if (!state.isComplete()) {
            return false;
        }
        // The message id string is parsed as the message's URI.
        MessageValue.setRead(activity, Uri.parse(state.messageId), read);
        unread = !read;
        if (read) {
            ViewEventTelemetry.reportMarkMessageRead(activity);
        } else {
            ViewEventTelemetry.reportMarkMessageUnread(activity);
        }
        refreshMenu();
        return true;
    }

    private void refreshMenu() {
        // Example: after markUnread, unread is true, so the mark-unread item hides and the
        // mark-read item shows.
        state.unreadItem.setVisible(!unread);
        state.readItem.setVisible(unread);
    }

    /**
     * Waits for the menu items (36), the account id (30) and the message id (40). Only an event
     * opened from a message has a message id, so the items stay hidden otherwise.
     */
    private class MarkUnreadState extends PendingIdTracker {
        public MenuItem unreadItem;
        public MenuItem readItem;
        public long accountId;
        public String messageId;

        public void setMenuItems(final MenuItem unreadItem, final MenuItem readItem) {
            this.unreadItem = unreadItem;
            this.readItem = readItem;
            markDone(36);
        }

        public void setAccountId(final long accountId) {
            this.accountId = accountId;
            markDone(30);
        }

        public void setMessageId(final String messageId) {
            this.messageId = messageId;
            markDone(40);
        }

        @Override
        protected List<Integer> createPendingIds() {
            return Arrays.asList(36, 30, 40);
        }

        @Override
        protected void onComplete() {
            refreshMenu();
        }
    }
}
