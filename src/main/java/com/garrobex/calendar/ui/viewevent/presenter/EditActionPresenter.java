/*
 * Drives the floating edit button of the event view and launches the event editor from it. Setters
 * feed the inner EditActionState, which lists seven pending ids; its onComplete hook shows the
 * button only when editing is both permitted and possible. A click goes through startEditActivity.
 * It repeats those checks plus isComplete before building an edit intent from the stored values
 * and the separately held attachments.
 */
package com.garrobex.calendar.ui.viewevent.presenter;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.view.View;

import com.garrobex.calendar.R;
import com.garrobex.calendar.entity.instance.AbstractInstance;
import com.garrobex.calendar.entity.instance.ImmutableInstance;
import com.garrobex.calendar.event.EditEventActivity;
import com.garrobex.calendar.telemetry.ViewEventTelemetry;
import com.garrobex.calendar.ui.viewevent.FABBehaviour;
import com.garrobex.calendar.ui.viewevent.datasource.PendingIdTracker;
import com.garrobex.common.ui.util.Preconditions;
import com.garrobex.message.service.EventAttachment;
import com.garrobex.theme.ThemeManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EditActionPresenter {
  private final FloatingActionButton fab;

  /**
   * Tracks the seven inputs the editor needs; attachments are kept outside it and do not gate the
   * button.
   */
  private final EditActionState state = new EditActionState();

  /**
   * When null, no attachments extra is added to the edit intent.
   */
  private ArrayList<EventAttachment> attachments;

  /**
   * Constructs a new EditActionPresenter.
   * <p>Attaches a FABBehaviour tied to the banner app bar to the fab.
   *
   * @param rootView The root view of the activity.
   */
  public EditActionPresenter(View rootView) {
    Preconditions.checkNotNull(rootView, "EditActionPresenter: root view is null");

    // The fab's layout params are cast to CoordinatorLayout params, so the fab must sit directly
    // in a CoordinatorLayout or the cast below throws.
    this.fab = (FloatingActionButton) rootView.findViewById(R.id.view_event_fragment_fab);
    Preconditions.checkNotNull(fab, "EditActionPresenter: fab is null");

    AppBarLayout appBarLayout = (AppBarLayout)rootView.findViewById(R.id.view_event_fragment_banner);
    CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
    // The behaviour is built with the banner app bar and the fab, and the params are set back on
    // the fab so that the new behaviour is applied.
    lp.setBehavior(new FABBehaviour(appBarLayout, fab));
    fab.setLayoutParams(lp);
  }

  public void setFabColor(int color) {
    // Tints the background with a darker variant of the given colour; the amount comes from the
    // theme attribute passed to ThemeManager.
    Context context = fab.getContext();
    ColorStateList colorStateList = ColorStateList.valueOf(ThemeManager.getInstance(context)
        .getDarkenedColor(context, color, R.attr.commonui_darkenFactorSecondary));
    fab.setBackgroundTintList(colorStateList);
  }

  public void setEventId(long eventId) {
    state.setEventId(eventId);
  }

  public void setProfileId(long profileId) {
    state.setProfileId(profileId);
  }

  public void setBeginTime(long beginTime) {
    state.setBeginTime(beginTime);
  }

  public void setEndTime(long endTime) {
    state.setEndTime(endTime);
  }

  public void setEditable(boolean editable) {
    state.setEditable(editable);
  }

  public void setEditPermitted(boolean editPermitted) {
    state.setEditPermitted(editPermitted);
  }

  public void setInstance(AbstractInstance instance) {
    state.setInstance(instance);
  }

  public void setAttachments(ArrayList<EventAttachment> attachments) {

    this.attachments = attachments;
  }

  /**
   * Binds an activity to the click events on the fab.
   * @param activity The parent activity to launch the EditEventActivity from.
   */
  public void bindFabClick(final Activity activity) {
    // The listener keeps the activity passed here and launches the editor from it on each click.
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        startEditActivity(activity);
      }
    });
  }

  /**
   * Starts the EditEventActivity.
   *
   * @param activity The parent activity to launch the EditEventActivity from.
   */
  public void startEditActivity(Activity activity) {
    // Clicks that arrive before all inputs are set, or on an event that is not editable or not
    // permitted, do nothing.
    if (state.isComplete() && state.editPermitted && state.editable) {
      Intent intent = new Intent(Intent.ACTION_EDIT);
      // The edit target is the event row URI built from the event id, and the explicit class
      // routes the intent to EditEventActivity.
      Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, state.eventId);
      intent.setData(uri);
      intent.setClass(activity, EditEventActivity.class);

      // The extras carry the profile, the instance times and an edit flag. The stored instance
      // must be an ImmutableInstance, or the cast in the instance extra throws ClassCastException.
      intent.putExtra("com.garrobex.extras.profile.id", state.profileId);
      intent.putExtra("beginTime", state.beginTime);
      intent.putExtra("endTime", state.endTime);
      intent.putExtra("editMode", true);

      // Add the instance to the intent
      intent.putExtra(ImmutableInstance.class.getName(), (ImmutableInstance) state.instance);
      // Add all attachments too
      if (attachments != null) {
        intent.putParcelableArrayListExtra("extras_key_attachments", attachments);
      }
      // Telemetry is reported only after the editor has been started, so refused clicks are not
      // counted.
      activity.startActivityForResult(intent, 93);
      ViewEventTelemetry.reportEditPressed(activity);
    }
  }

  private void showEditFab() {
    // Sets the icon and description before making the fab visible; when the event is not editable,
    // the fab's visibility is left as it was.
    if (state.editable) {
      fab.setImageResource(R.drawable.ic_mode_edit_white_24dp);
      fab.setContentDescription(
          fab.getContext().getString(R.string.view_event_fragment_fab_edit_content_description));
      fab.setVisibility(View.VISIBLE);
    }
  }

  private class EditActionState extends PendingIdTracker {
    public long eventId;
    public long beginTime;
    public long endTime;
    public boolean editable;
    public boolean editPermitted;
    public AbstractInstance instance;
    public long profileId;

    @Override
    protected List<Integer> createPendingIds() {
      return Arrays.asList(0,
          1,
          2,
          25,
          51,
          3,
          34);
     }

    @Override
    protected void onComplete() {
      // editPermitted here and editable inside showEditFab must both be true for the fab to
      // appear.
      if (editPermitted) {
        showEditFab();
      }
    }

    public void setEventId(long eventId) {
      this.eventId = eventId;
      markDone(0);
    }

    public void setProfileId(long profileId) {
      this.profileId = profileId;
      markDone(1);
    }

    public void setBeginTime(long beginTime) {
      this.beginTime = beginTime;
      markDone(2);
    }

    public void setEndTime(long endTime) {
      this.endTime = endTime;
      markDone(3);
    }

    public void setEditable(boolean editable) {
      this.editable = editable;
      markDone(25);
    }

    public void setEditPermitted(boolean editPermitted) {
      this.editPermitted = editPermitted;
      markDone(51);
    }

    public void setInstance(AbstractInstance instance) {
      this.instance = instance;
      markDone(34);
    }
  }
}
