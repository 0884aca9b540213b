/*
 * Controls the "add to calendar" banner on the view-event screen. The four setters feed an
 * AddBannerState tracker, each marking one id done, and the tracker's onComplete override passes
 * the collected values to updateBanner. The banner is visible only for a private item that is
 * neither cancelled nor marked out of date, and each update asks the controller to refresh the
 * body's bottom padding. Tapping the button opens CalendarSelectionActivity and reports the tap to
 * telemetry.
 */
package com.garrobex.calendar.ui.viewevent.presenter;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.garrobex.calendar.R;
import com.garrobex.calendar.ics.CalendarSelectionActivity;
import com.garrobex.calendar.ics.MeetingHistoryData;
import com.garrobex.calendar.telemetry.ViewEventTelemetry;
import com.garrobex.calendar.ui.viewevent.ViewEventActivity;
import com.garrobex.calendar.ui.viewevent.ViewEventFragmentView;
import com.garrobex.calendar.ui.viewevent.datasource.PendingIdTracker;
import com.garrobex.common.ui.util.Preconditions;

import java.util.Arrays;
import java.util.List;

public class AddBannerPresenter {
    private final ViewEventFragmentView controller;
    private final View bannerContainer;

    private final AddBannerState state = new AddBannerState();

    /**
     * Waits for a result with request code 1 only when the tapped view belongs to a
     * ViewEventActivity; any other context just starts the activity with no result.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final Context context = v.getContext();
            final Intent intent = new Intent(context, CalendarSelectionActivity.class);

            if (context instanceof ViewEventActivity) {
                ((ViewEventActivity)context).startActivityForResult(intent, 1);
            } else {
                context.startActivity(intent);
            }

            // Send telemetry for clicking the "add to calendar" button.
            ViewEventTelemetry.reportAddToCalendar(context);
        }
    };

    public AddBannerPresenter(final View root, final ViewEventFragmentView controller) {
        Preconditions.checkNotNull(root, "AddBannerPresenter: root view is null");
        Preconditions.checkNotNull(controller, "AddBannerPresenter: presenter controller is null");

        this.controller = controller;

        bannerContainer = root.findViewById(R.id.view_event_fragment_add_banner_container);
        final View bannerButton = root.findViewById(R.id.view_event_fragment_add_banner_button);

        Preconditions.checkNotNull(bannerContainer, "AddBannerPresenter: banner container is null");
        Preconditions.checkNotNull(bannerButton, "AddBannerPresenter: banner button is null");

        bannerButton.setOnClickListener(clickListener);
    }

    public void setViewType(final int viewType) {
        state.setViewType(viewType);
    }

    public void setPrivate(final boolean privateFlag) {
        state.setPrivate(privateFlag);
    }

    public void setMethod(final String method) {
        // A null method is rejected here, before it reaches ErrorBannerPresenter.isCancelled
        // during the redraw.
        Preconditions.checkNotNull(method, "AddBannerPresenter: method is null");
        state.setMethod(method);
    }

    public void setCalendar(final MeetingHistoryData calendar) {
        state.setCalendar(calendar);
    }

    /**
     * Example: isPrivate true, a method that isCancelled does not treat as cancelled, and a null
     * calendar give deleted false and outOfDate false, so the banner is shown; a calendar with
     * inviteOutOfDate set hides it.
     */
    private void updateBanner(final int viewType, final boolean isPrivate, final String method, final MeetingHistoryData calendar) {
        bannerContainer.setBackgroundColor(viewType);

        // Don't show banner if status is cancelled
        final boolean deleted = ErrorBannerPresenter.isCancelled(method, calendar);
        final boolean outOfDate = calendar != null && calendar.inviteOutOfDate;
        if (isPrivate && !deleted && !outOfDate) {
            bannerContainer.setVisibility(View.VISIBLE);
        } else {
            bannerContainer.setVisibility(View.GONE);
        }

        // Runs after the visibility change so the padding matches the banner as it is now shown or
        // hidden.
        controller.updateBodyBottomPadding();
    }

    /**
     * Keeps the latest value of each input. The setters mark 5, 54, 38 and 39 done, the same ids
     * createPendingIds lists, and onComplete redraws from these fields.
     */
    private class AddBannerState extends PendingIdTracker {
        public int viewType;
        public boolean privateFlag;
        public String method;
        public MeetingHistoryData calendar;

        public void setViewType(final int viewType) {
            this.viewType = viewType;
            markDone(5);
        }

        public void setPrivate(final boolean privateFlag) {
            this.privateFlag = privateFlag;
            markDone(54);
        }

        public void setMethod(final String method) {
            this.method = method;
            markDone(38);
        }

        public void setCalendar(final MeetingHistoryData calendar) {
            this.calendar = calendar;
            markDone(39);
        }

        @Override
        protected List<Integer> createPendingIds() {
            return Arrays.asList(5, 54, 38, 39);
        }

        @Override
        protected void onComplete() {
            updateBanner(viewType, privateFlag, method, calendar);
        }
    }
}
