/*
 * Decides whether a message tied to a calendar event can be deleted and launches the delete screen
 * for it. The presenter's setters forward the menu item, account, message and busy data to an
 * inner PendingIdTracker; once all seven tracked ids are marked and busy is false,
 * createIcsDelegate builds a MessagingServiceWrapper, asks it for a delete Intent and shows the
 * menu item only when one exists. deleteIfReady then starts that Intent, and release tears the
 * wrapper down. attachActivity must run before completion, since the context it stores is handed
 * to the wrapper.
 */
package com.garrobex.calendar.ui.viewevent.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.garrobex.calendar.R;
import com.garrobex.calendar.ics.MessagingServiceWrapper;
import com.garrobex.calendar.ui.viewevent.datasource.PendingIdTracker;
import com.garrobex.common.ui.util.Preconditions;

import java.util.Arrays;
import java.util.List;

public class DeleteMessageActionPresenter {

  private final DeleteMessageActionState state = new DeleteMessageActionState();
  private MessagingServiceWrapper messagingService;
  /**
   * Stays null until the state completes with busy false, and also when the wrapper offers no
   * delete intent; deleteIfReady checks for that.
   */
  private Intent deleteIntent;
  private Context mContext;

  public DeleteMessageActionPresenter() {
  }

  public void attachActivity(Activity activity) {
    mContext = activity;
  }

  public void bindMenu(Menu menu) {
    Preconditions.checkNotNull(menu, "DeleteMessageActionPresenter: menu is null");

    state.setDeleteMenuItem(menu.findItem(R.id.view_event_menu_delete_message_action));
  }

  public void setEventRowId(long eventRowId) {
    state.setEventRowId(eventRowId);
  }

  public void setAccountName(String accountName) {
    Preconditions.checkNotNull(accountName, "DeleteMessageActionPresenter: accountName is null");

    state.setAccountName(accountName);
  }

  public void setAccountType(String accountType) {
    Preconditions.checkNotNull(accountType, "DeleteMessageActionPresenter: accountType is null");

    state.setAccountType(accountType);
  }

  public void setAccountSubType(String accountSubType) {
    Preconditions.checkNotNull(accountSubType, "DeleteMessageActionPresenter: accountSubType is null");

    state.setAccountSubType(accountSubType);
  }

  public void setMessageId(String messageId) {
    Preconditions.checkNotNull(messageId, "DeleteMessageActionPresenter: messageId is null");

    state.setMessageId(messageId);
  }

  public void setBusy(boolean busy) {
    state.setBusy(busy);
  }

  public void deleteIfReady(Activity activity) {
    // Unlike the event presenter, a call made before completion is not remembered: nothing happens
    // and the caller must ask again.
    if (state.isComplete() && !state.busy && deleteIntent != null) {
      // Request code 0 identifies this launch in the activity's result callback.
      activity.startActivityForResult(deleteIntent, 0);
    }
  }

  public boolean startDeleteActivity(Activity activity) {
    // Launches without any of deleteIfReady's checks, using whatever intent the last completion
    // produced.
    activity.startActivityForResult(deleteIntent, 0);
    return true;
  }

  public void release() {
    // The wrapper is only created on a completion with busy false, so release before that does
    // nothing.
    if (messagingService != null) {
      messagingService.onDestroy();
    }
  }

  private void createIcsDelegate() {
    messagingService = new MessagingServiceWrapper(mContext,
                                                   state.eventRowId,
                                                   state.accountName,
                                                   state.accountType,
                                                   state.accountSubType);
    deleteIntent = messagingService.getDeleteIntent(state.messageId);
    // Visibility is set only here, so the menu item changes only when the state completes with
    // busy false.
    state.deleteMenuItem.setVisible(deleteIntent != null);
  }


  private class DeleteMessageActionState extends PendingIdTracker {

    public MenuItem deleteMenuItem;
    public long eventRowId;
    public String accountName;
    public String accountType;
    public String accountSubType;
    public String messageId;
    public boolean busy;

    public void setDeleteMenuItem(MenuItem deleteMenuItem) {
      this.deleteMenuItem = deleteMenuItem;
      markDone(36);
    }

    public void setEventRowId(long eventRowId) {
      this.eventRowId = eventRowId;
      markDone(30);
    }

    public void setAccountName(String accountName) {
      this.accountName = accountName;
      markDone(31);
    }

    public void setAccountType(String accountType) {
      this.accountType = accountType;
      markDone(32);
    }

    public void setAccountSubType(String accountSubType) {
      this.accountSubType = accountSubType;
      markDone(33);
    }

    public void setMessageId(String messageId) {
      this.messageId = messageId;
      markDone(40);
    }

    public void setBusy(boolean busy) {
      this.busy = busy;
      markDone(51);
    }

    @Override
    protected List<Integer> createPendingIds() {
      // The seven ids marked by the seven setters above, one each.
      return Arrays.asList(new Integer[]{36,
                           30,
                           31,
                           32,
                           33,
                           40,
                           51});
    }

    @Override
    protected void onComplete() {
      // When busy, no wrapper or intent is made, so the menu item keeps its visibility and
      // deleteIfReady does nothing.
      if (!busy) {
        createIcsDelegate();
      }
    }
  }
}
