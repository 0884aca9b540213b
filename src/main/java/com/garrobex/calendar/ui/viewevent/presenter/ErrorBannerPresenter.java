/*
 * Shows a coloured banner that explains why a meeting invitation cannot be acted on, or hides the
 * banner when nothing is wrong. Setters fill the inner ErrorBannerState, whose onComplete runs
 * updateBanner. updateBanner picks the first matching case among four static checks and calls one
 * show method. That method sets the text, click handling and description, then applies the warning
 * or error style. After every show or hide, the controller is told to update its banner padding.
 * Only the out-of-date banner gets a click listener, which loads the latest invite message and
 * opens it.
 */
package com.garrobex.calendar.ui.viewevent.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.calendar.R;
import com.garrobex.calendar.ics.MeetingHistoryData;
import com.garrobex.calendar.provider.CalendarMenuProvider;
import com.garrobex.calendar.telemetry.ViewEventTelemetry;
import com.garrobex.calendar.ui.viewevent.ViewEventFragmentView;
import com.garrobex.calendar.ui.viewevent.datasource.PendingIdTracker;
import com.garrobex.common.logging.Logger;
import com.garrobex.common.ui.util.Preconditions;
import com.garrobex.message.service.MessageValue;

import java.util.Arrays;
import java.util.List;

public class ErrorBannerPresenter {
    /**
     * Attached only by the out-of-date banner, and isOutOfDate needs a non-null invite, so
     * state.invite is set whenever this runs.
     */
    private final View.OnClickListener openInviteListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final Context context = v.getContext();
        // The account id string must be a decimal number; Long.parseLong throws otherwise.
        final long accountId = Long.parseLong(state.invite.accountId);
        final String messageUriString = state.invite.latestInvite;
        final Uri messageIntentUri = Uri.parse(messageUriString);
        final MessageValue messageValue =
            MessageValue.loadMessageByUri(context, messageIntentUri, false);
        if (messageValue == null) {
          // Whoops, no message
          Logger.log("ErrorBannerPresenter", "No message returned for messageUriString: %s", messageUriString);
          Toast.makeText(context, R.string.response_view_invite_error, Toast.LENGTH_LONG).show();

        } else {
          // Load the resources first.
          messageValue.reloadAttachments(context);
          // Attachments, bodies and contacts are reloaded before fillMeetingIntent reads the
          // message.
          messageValue.reloadBodies(context);
          messageValue.reloadContacts(context);

          final Intent mailIntent = new Intent(Intent.ACTION_VIEW, messageIntentUri);
          // The account id and the message URI string travel as extras alongside the URI data.
          mailIntent.putExtra("account_id", accountId);
          mailIntent.putExtra("message_id", messageUriString);
          CalendarMenuProvider.fillMeetingIntent(mailIntent, messageValue, context);
          context.startActivity(mailIntent);
          // When the context is an Activity, that activity is finished after the mail view is
          // launched.
          if (context instanceof Activity) {
            ((Activity) context).finish();
          }
          ViewEventTelemetry.reportOpenLatestInvite(context);
        }
      }
    };

    /**
     * True only for an attendee on a com.google account whose method is REQUEST, with the event
     * synced and an invite history found that is not out of date. The same case with
     * inviteOutOfDate set returns false, and a null invite counts as no history.
     */
    public static boolean needsSyncBanner(String accountType, String method, boolean synced, MeetingHistoryData invite, boolean attendee) {
      // No action if not an attendee
      if (attendee) {
        // Check for google account, METHOD = REQUEST and a found invite meeting history.
        final boolean googleAccount =
            accountType != null && accountType
                .equalsIgnoreCase("com.google");
        final boolean methodRequest =
            method != null && method.equalsIgnoreCase("REQUEST");
        boolean historyFound = false;
        boolean inviteOutOfDate = false;
        if (invite != null) {
          historyFound = invite.historyFound;
          inviteOutOfDate = invite.inviteOutOfDate;
        }
        if (methodRequest && googleAccount && synced && historyFound && !inviteOutOfDate) {
          return true;
        }
      }
      return false;
    }

    /**
     * Either test alone is enough; a null method or a null invite simply counts as not cancelled.
     */
    public static boolean isCancelled(String method, MeetingHistoryData invite) {
      // Method is CANCEL, or the invite history marks the event cancelled
      if ((method != null && method.equalsIgnoreCase("CANCEL")) ||
          (invite != null && invite.eventCancelled)) {
        return true;
      }
      return false;
    }

    /**
     * The uid comparison ignores case, and a null invite returns false. An invite marked out of
     * date whose latest invite equals this uid is not reported.
     */
    public static boolean isOutOfDate(MeetingHistoryData invite, String icalUid) {
      // Out of date when the latest invite does not match this uid.
      if (invite != null && invite.inviteOutOfDate &&
          !invite.latestInvite.equalsIgnoreCase(icalUid)) {
        return true;
      }
      return false;
    }

    /**
     * A null method or an unsynced event never counts as non-request; for example, synced with
     * method CANCEL returns true here.
     */
    public static boolean isNonRequest(boolean synced, String method) {
      // No METHOD = request for a synced event.
      final boolean requestAction =
          method != null && method.equalsIgnoreCase("REQUEST");
      if (synced && method != null && !requestAction) {
        return true;
      }
      return false;
    }

    private final View container;
    private final ImageView icon;
    private final TextView label;
    /**
     * Both colours are resolved once in the constructor from resources.
     */
    private final int errorColour;
    private final int warningColour;
    /**
     * Told to update banner padding after each show or hide.
     */
    private final ViewEventFragmentView controller;

    private final ErrorBannerState state = new ErrorBannerState();

    /**
     * Constructs a new ErrorBannerPresenter.
     *
     * @param rootView The root view of the activity.
     */
    public ErrorBannerPresenter(View rootView, ViewEventFragmentView controller) {
      // Fails fast if the controller is missing or the root lacks any of the three banner views.
      Preconditions.checkNotNull(rootView, "ErrorBannerPresenter: root view is null");
      Preconditions
          .checkNotNull(controller, "ErrorBannerPresenter: presenter controller is null");

      this.controller = controller;

      container = rootView.findViewById(R.id.view_event_fragment_error_container);
      icon = (ImageView) rootView.findViewById(R.id.view_event_fragment_error_icon);
      label = (TextView) rootView.findViewById(R.id.view_event_fragment_error_label);

      Preconditions.checkNotNull(container, "ErrorBannerPresenter: banner container is null");
      Preconditions.checkNotNull(icon, "ErrorBannerPresenter: banner icon is null");
      Preconditions.checkNotNull(label, "ErrorBannerPresenter: banner label is null");

      Context context = rootView.getContext();
      errorColour = ContextCompat.getColor(context, R.color.view_event_fragment_error_banner_colour);
      warningColour = ContextCompat.getColor(context, R.color.view_event_fragment_warning_banner_colour);
    }

    public void setSynced(boolean synced) {
      state.setSynced(synced);
    }

    public void setMethod(String method) {
      // Method, account name and account type reject null here, while invite, uid and status text
      // may be null.
      Preconditions.checkNotNull(method, "ErrorBannerPresenter: method is null");
      state.setMethod(method);
    }

    public void setAccountName(String accountName) {
      Preconditions.checkNotNull(accountName, "ErrorBannerPresenter: accountName is null");
      state.setAccountName(accountName);
    }

    public void setAccountType(String accountType) {
      Preconditions.checkNotNull(accountType, "ErrorBannerPresenter: accountType is null");
      state.setAccountType(accountType);
    }

    public void setInvite(MeetingHistoryData invite) {
      state.setInvite(invite);
    }

    public void setIcalUid(String icalUid) {
      state.setIcalUid(icalUid);
    }

    public void setAttendee(boolean attendee) {
      state.setAttendee(attendee);
    }

    public void setStatusText(String statusText) {
      state.setStatusText(statusText);
    }

    public void handleStatusChange(int responseStatus) {
      // Shows the cancelled banner at once, outside the pending-id tracking; any other status
      // value is ignored.
      if (responseStatus == 2) {
        showCancelledBanner();
      }
    }

    /**
     * Updates the view based on state variables.
     */
    private void updateBanner() {
      // The order sets priority: cancelled, then out of date, not synced, not found, and otherwise
      // the banner is hidden. For example, an invite that is both cancelled and out of date shows
      // only the cancelled banner.
      final String method = state.method;
      final MeetingHistoryData invite = state.invite;
      final boolean synced = state.synced;
      // Account type for determining which provider to check
      final String accountType = state.accountType;
      final boolean attendee = state.attendee;
      if (isCancelled(method, invite)) {
        showCancelledByOrganiserBanner();
      } else if (isOutOfDate(invite, state.icalUid)) {
        // Out of date invitation
        showOutOfDateBanner();
      } else if (needsSyncBanner(accountType, method, synced, invite, attendee)) {
        // Not yet synced
        showNotSyncedBanner();
      } else if (isNonRequest(synced, method)) {
        // Synced event with a method other than REQUEST
        showNotFoundBanner();
      } else {
        // Valid event
        container.setVisibility(View.GONE);
        controller.updateBannerPadding();
      }
    }

    private void showOutOfDateBanner() {
      String text = container.getContext()
          .getString(R.string.view_event_error_banner_invitation_out_of_date);
      label.setText(text);
      // Only this banner makes the label clickable. The other banners clear the listener, so one
      // set earlier does not remain on the shared label.
      label.setOnClickListener(openInviteListener);
      container.setContentDescription(text);
      showErrorStyle();
    }

    private void showNotSyncedBanner() {
      String text = container.getContext()
          .getString(R.string.view_event_error_banner_event_not_synced);
      label.setText(text);
      label.setOnClickListener(null);
      container.setContentDescription(text);
      showWarningStyle();
    }

    private void showCancelledBanner() {
      String text = container.getContext()
          .getString(R.string.view_event_error_banner_event_cancelled);
      label.setText(text);
      label.setOnClickListener(null);
      container.setContentDescription(text);
      showErrorStyle();
    }

    private void showCancelledByOrganiserBanner() {
      String text = container.getContext()
          .getString(R.string.view_event_error_banner_event_cancelled_by_organiser);
      label.setText(text);
      label.setOnClickListener(null);
      container.setContentDescription(text);
      showErrorStyle();
    }

    /**
     * Shown for a synced event whose method is not REQUEST.
     */
    private void showNotFoundBanner() {
      String outOfDate = container.getContext()
          .getString(R.string.view_event_error_banner_event_not_found);
      label.setText(outOfDate);
      label.setOnClickListener(null);
      container.setContentDescription(outOfDate);
      showWarningStyle();
    }

    /**
     * Warning style uses black text on the warning colour, and error style uses white text on the
     * error colour. Both make the container visible before the controller updates padding.
     */
    private void showWarningStyle() {
      icon.setImageResource(R.drawable.ic_warning_black_24dp);
      label.setTextColor(Color.BLACK);
      container.setBackgroundColor(warningColour);
      container.setVisibility(View.VISIBLE);
      controller.updateBannerPadding();
    }

    private void showErrorStyle() {
      icon.setImageResource(R.drawable.ic_warning_white_24dp);
      label.setTextColor(Color.WHITE);
      container.setBackgroundColor(errorColour);
      container.setVisibility(View.VISIBLE);
      controller.updateBannerPadding();
    }

  /**
   * Each setter stores its value and marks its own id from createPendingIds; onComplete renders
   * the banner.
   */
  private class ErrorBannerState extends PendingIdTracker {
    public boolean synced;
    public String method;
    public String accountName;
    public MeetingHistoryData invite;
    public String icalUid;
    public boolean attendee;
    public String statusText;
    public String accountType;

    @Override
    protected List<Integer> createPendingIds() {
      return Arrays.asList(41,
          38,
          31,
          32,
          39,
          40,
          58,
          50);
    }

    @Override
    protected void onComplete() {
      updateBanner();
    }

    public void setSynced(boolean synced) {
      this.synced = synced;
      markDone(41);
    }

    public void setMethod(String method) {
      this.method = method;
      markDone(38);
    }

    public void setAccountName(String accountName) {
      this.accountName = accountName;
      markDone(31);
    }

    public void setAccountType(String accountType) {
      this.accountType = accountType;
      markDone(32);
    }

    public void setInvite(MeetingHistoryData invite) {
      this.invite = invite;
      markDone(39);
    }

    public void setIcalUid(String icalUid) {
      this.icalUid = icalUid;
      markDone(40);
    }

    public void setAttendee(boolean attendee) {
      this.attendee = attendee;
      markDone(58);
    }

    public void setStatusText(String statusText) {
      this.statusText = statusText;
      markDone(50);
      // The nested calls use this class's setters, so they also mark their own ids done, and the
      // account type can become null this way. With attendee false, needsSyncBanner returns false.
      // Later outer calls to setIcalUid, setAccountType or setAttendee overwrite these values, so
      // the order of calls matters.
      if (!TextUtils.isEmpty(statusText)) {
        // A non-empty status clears the uid and account type and
        // marks the user as not an attendee.
        setIcalUid(null);
        setAccountType(null);
        setAttendee(false);
      }
    }
  }
}
