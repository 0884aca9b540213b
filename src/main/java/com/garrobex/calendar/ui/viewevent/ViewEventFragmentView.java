/*
 * Builds the event-details screen from one inflated layout and a set of presenter objects, most of
 * them constructed on the root view, and serves as the data source's callback target, passing each
 * loaded value to the presenters that use it. The host forwards lifecycle steps to it: attaching
 * the activity, saving and restoring state, preparing the menu and handling item taps, resume,
 * pause, stop and view destruction. Each step goes on to the presenters that take part in it. Its
 * own state is small: the last touch Y, used to turn drag events into deltas; a flag recording
 * whether the overflow menu is open, kept across state saves; and the attached activity, used to
 * leave the screen when no instance can be found. Two helpers recompute the body's top and bottom
 * insets from paddings captured at construction and from which banners and bottom bars are
 * visible.
 */
package com.garrobex.calendar.ui.viewevent;

import net.fortuna.ical4j.model.Calendar;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.calendar.R;
import com.garrobex.calendar.entity.Attendee;
import com.garrobex.calendar.entity.Contact2;
import com.garrobex.calendar.entity.Reminder;
import com.garrobex.calendar.entity.instance.AbstractInstance;
import com.garrobex.calendar.ics.MeetingHistoryData;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.calendar.ui.ViewUtils;
import com.garrobex.calendar.ui.viewevent.datasource.ViewEventDataSource;
import com.garrobex.calendar.ui.viewevent.presenter.AddBannerPresenter;
import com.garrobex.calendar.ui.viewevent.presenter.AdPresenter;
import com.garrobex.calendar.ui.viewevent.presenter.AppBarPresenter;
import com.garrobex.calendar.ui.viewevent.presenter.AttachmentPresenter;
import com.garrobex.calendar.ui.viewevent.presenter.AvailabilityPresenter;
import com.garrobex.calendar.ui.viewevent.presenter.CalendarPresenter;
import com.garrobex.calendar.ui.viewevent.presenter.ContactAttendeesPresenter;
import com.garrobex.calendar.ui.viewevent.presenter.ContactOrganiserPresenter;
import com.garrobex.calendar.ui.viewevent.presenter.DeleteEventActionPresenter;
import com.garrobex.calendar.ui.viewevent.presenter.DeleteMessageActionPresenter;
import com.garrobex.calendar.ui.viewevent.presenter.DescriptionPresenter;
import com.garrobex.calendar.ui.viewevent.presenter.DurationPresenter;
import com.garrobex.calendar.ui.viewevent.presenter.EditActionPresenter;
import com.garrobex.calendar.ui.viewevent.presenter.ErrorBannerPresenter;
import com.garrobex.calendar.ui.viewevent.presenter.FileResponseBarPresenter;
import com.garrobex.calendar.ui.viewevent.presenter.HeaderPresenter;
import com.garrobex.calendar.ui.viewevent.presenter.JoinNowPresenter;
import com.garrobex.calendar.ui.viewevent.presenter.LocalResponseBarPresenter;
import com.garrobex.calendar.ui.viewevent.presenter.LocationPresenter;
import com.garrobex.calendar.ui.viewevent.presenter.MarkUnreadPresenter;
import com.garrobex.calendar.ui.viewevent.presenter.ParticipantsPresenter;
import com.garrobex.calendar.ui.viewevent.presenter.PrivacyPresenter;
import com.garrobex.calendar.ui.viewevent.presenter.RecurrencePresenter;
import com.garrobex.calendar.ui.viewevent.presenter.RemoveBannerPresenter;
import com.garrobex.calendar.ui.viewevent.presenter.ReminderPresenter;
import com.garrobex.calendar.ui.viewevent.presenter.RespondedParticipantPresenter;
import com.garrobex.calendar.ui.viewevent.presenter.ShareActionPresenter;
import com.garrobex.calendar.ui.viewevent.presenter.ViewEventTelemetry;
import com.garrobex.calendar.ui.viewevent.presenter.WarningBannerPresenter;
import com.garrobex.common.ui.participanttags.TagEntity;
import com.garrobex.message.service.EventAttachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds no event data of its own. Every value delivered through the callbacks is handed straight
 * to presenters, and this class only keeps view references, captured paddings and a few UI flags.
 */
public class ViewEventFragmentView implements ViewEventDataSource.ViewEventCallbacks {

    /**
     * Bundle key for the overflow-menu flag. It is written in onSaveInstanceState and read back in
     * restoreState.
     */
    private static final String STATE_KEY_OVERFLOW_MENU = "state_key_overflow_menu";

    private final View rootView;
    private final Toolbar toolbar;
    private final CoordinatorLayout coordinatorLayout;
    private final AppBarLayout bannerLayout;
    private final NestedScrollView scrollView;
    private final View bodyContainer;
    /**
     * The top and bottom paddings below are read once, straight after inflation, so they hold the
     * layout's own values. The padding helpers rebuild insets from them, never from the current
     * padding, so repeated calls do not accumulate.
     */
    private final int bodyPaddingTop;
    private final int bodyPaddingBottom;
    private final View timezoneBanner;
    private final int timezonePaddingTop;
    private final View errorContainer;
    private final int errorPaddingTop;
    private final View responseBarContainer;
    private final View adContainer;
    private final View removeBannerContainer;
    private final View addBannerContainer;

    private final AppBarPresenter appBar;
    private final DurationPresenter duration;
    private final RecurrencePresenter recurrence;
    private final LocationPresenter location;
    private final ReminderPresenter reminders;
    private final CalendarPresenter calendar;
    private final JoinNowPresenter joinNow;
    private final DeleteEventActionPresenter deleteEvent;
    private final DeleteMessageActionPresenter deleteMessage;
    private final EditActionPresenter editAction;
    private final ContactOrganiserPresenter organiser;
    private final ContactAttendeesPresenter attendees;
    private final ParticipantsPresenter participants;
    private final AvailabilityPresenter availability;
    private final DescriptionPresenter description;
    private final ShareActionPresenter shareAction;
    private final LocalResponseBarPresenter localResponseBar;
    private final WarningBannerPresenter warningBanner;
    private final HeaderPresenter header;
    private final MarkUnreadPresenter markUnread;
    private final ErrorBannerPresenter errorBanner;
    private final RespondedParticipantPresenter respondedParticipant;
    private final FileResponseBarPresenter fileResponseBar;
    private final AdPresenter ad;
    private final RemoveBannerPresenter removeBanner;
    private final AddBannerPresenter addBanner;
    private final ViewEventTelemetry telemetry;
    private final AttachmentPresenter attachments;
    private final PrivacyPresenter privacy;

    /**
     * Stays null until the first touch event reaches handleOverflowTouch, so that first event
     * yields a delta of zero. It is overwritten on every event, not only on moves.
     */
    private Float lastTouchY;
    /**
     * Set by the host through markOverflowMenuOpen and markOverflowMenuClosed and saved in the
     * bundle. onPrepareOptionsMenu reopens the toolbar overflow when it is true, so an open menu
     * reappears after the screen is recreated.
     */
    private boolean overflowMenuOpen;
    /**
     * Null until attachActivity runs. onTargetInstanceReady checks it before backing out of the
     * screen.
     */
    private Activity activity;

    /**
     * Inflates the fragment layout without attaching it to the container, which leaves adding it
     * to the host. It looks up the views the helpers need, creates every presenter and finally
     * records the original paddings.
     */
    public ViewEventFragmentView(FragmentManager fragmentManager, LayoutInflater inflater, ViewGroup container) {
        Context context = inflater.getContext();
        // The inflater's context is also used for the presenters that take a Context (share,
        // header and ad).
        rootView = inflater.inflate(R.layout.view_event_fragment, container, false);

        toolbar = (Toolbar) rootView.findViewById(R.id.view_event_fragment_toolbar);
        coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.view_event_fragment_coordinator_layout);
        bannerLayout = (AppBarLayout) rootView.findViewById(R.id.view_event_fragment_banner);
        scrollView = (NestedScrollView) rootView.findViewById(R.id.view_event_fragment_scroll_view);
        bodyContainer = rootView.findViewById(R.id.view_event_fragment_body_container);
        timezoneBanner = rootView.findViewById(R.id.calendar_tz_banner);
        errorContainer = rootView.findViewById(R.id.view_event_fragment_error_container);
        responseBarContainer = rootView.findViewById(R.id.view_event_fragment_response_bar_container);
        adContainer = rootView.findViewById(R.id.view_event_fragment_ad_container);
        removeBannerContainer = rootView.findViewById(R.id.view_event_fragment_remove_banner_container);
        addBannerContainer = rootView.findViewById(R.id.view_event_fragment_add_banner_container);

        appBar = new AppBarPresenter(rootView);
        duration = new DurationPresenter(rootView);
        recurrence = new RecurrencePresenter(rootView);
        location = new LocationPresenter(rootView);
        reminders = new ReminderPresenter(rootView);
        calendar = new CalendarPresenter(rootView);
        joinNow = new JoinNowPresenter(rootView);
        deleteEvent = new DeleteEventActionPresenter();
        deleteMessage = new DeleteMessageActionPresenter();
        editAction = new EditActionPresenter(rootView);
        organiser = new ContactOrganiserPresenter(rootView);
        attendees = new ContactAttendeesPresenter(rootView);
        participants = new ParticipantsPresenter(rootView);
        availability = new AvailabilityPresenter(rootView);
        description = new DescriptionPresenter(rootView);
        shareAction = new ShareActionPresenter(context);
        // Presenters that take this instance as an extra argument get a reference back to this
        // view, besides the root view or fragment manager.
        localResponseBar = new LocalResponseBarPresenter(fragmentManager, rootView, this);
        warningBanner = new WarningBannerPresenter(rootView);
        header = new HeaderPresenter(context, rootView);
        markUnread = new MarkUnreadPresenter();
        errorBanner = new ErrorBannerPresenter(rootView, this);
        respondedParticipant = new RespondedParticipantPresenter(rootView);
        fileResponseBar = new FileResponseBarPresenter(fragmentManager, rootView, this);
        ad = new AdPresenter(context, rootView, this);
        removeBanner = new RemoveBannerPresenter(rootView, this);
        addBanner = new AddBannerPresenter(rootView, this);
        telemetry = new ViewEventTelemetry();
        attachments = new AttachmentPresenter(rootView);
        privacy = new PrivacyPresenter(rootView);

        // Read after all presenters are built but before any padding helper runs, so these are the
        // inflated layout's values and not ones already changed by updateBannerPadding or
        // updateBodyBottomPadding.
        bodyPaddingTop = bodyContainer.getPaddingTop();
        timezonePaddingTop = timezoneBanner.getPaddingTop();
        errorPaddingTop = errorContainer.getPaddingTop();
        bodyPaddingBottom = bodyContainer.getPaddingBottom();
    }

    /**
     * Stores the activity and binds it into the presenters that need one. Until this runs,
     * activity stays null and a null target instance cannot close the screen.
     */
    public void attachActivity(Activity activity) {
        this.activity = activity;
        appBar.bindActivity(activity);
        editAction.bindFabClick(activity);
        organiser.bindActivity(activity);
        attendees.bindActivity(activity);
        deleteEvent.attachActivity(activity);
        deleteMessage.attachActivity(activity);
        markUnread.setActivity(activity);
        shareAction.attachActivity(activity);
        removeBanner.setActivity(activity);
        telemetry.setActivity(activity);
    }

    /**
     * The bundle goes to the same five presenters that onSaveInstanceState writes to, in the same
     * order. The overflow flag is read only when a bundle exists, so on a fresh start it stays
     * false.
     */
    public void restoreState(Activity activity, Bundle savedInstanceState) {
        participants.onRestoreInstanceState(savedInstanceState);
        warningBanner.onRestoreInstanceState(savedInstanceState);
        markUnread.onRestoreInstanceState(savedInstanceState);
        joinNow.onRestoreInstanceState(savedInstanceState);
        attachments.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // getBoolean returns false when the key is absent, so a bundle saved without the flag
            // also leaves the menu closed.
            overflowMenuOpen = savedInstanceState.getBoolean(STATE_KEY_OVERFLOW_MENU);
        }
    }

    /**
     * Mirrors restoreState: the same five presenters, then the overflow flag under its key.
     */
    public void onSaveInstanceState(Bundle outState) {
        participants.onSaveInstanceState(outState);
        warningBanner.onSaveInstanceState(outState);
        markUnread.onSaveInstanceState(outState);
        joinNow.onSaveInstanceState(outState);
        attachments.onSaveInstanceState(outState);
        outState.putBoolean(STATE_KEY_OVERFLOW_MENU, overflowMenuOpen);
    }

    /**
     * Lets the delete, share and mark-unread presenters bind their menu items each time the menu
     * is prepared. It then reopens the overflow if the flag says it was open, for example after a
     * rotation that restored the flag as true.
     */
    public void onPrepareOptionsMenu(Menu menu) {
        deleteEvent.bindMenu(menu);
        deleteMessage.bindMenu(menu);
        shareAction.prepareMenu(menu);
        markUnread.bindMenu(menu);
        if (overflowMenuOpen) {
            toolbar.showOverflowMenu();
        }
    }

    /**
     * Called by the host when the overflow opens, so the next state save records it.
     */
    public void markOverflowMenuOpen() {
        overflowMenuOpen = true;
    }

    /**
     * Clears the flag, so a later onPrepareOptionsMenu will not reopen the overflow.
     */
    public void markOverflowMenuClosed() {
        overflowMenuOpen = false;
    }

    /**
     * Routes a tapped menu item by id to the presenter that owns it and returns that presenter's
     * own result. Any other id returns false, so the host can handle it elsewhere.
     */
    public boolean handleMenuItem(Activity activity, MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.view_event_menu_delete_event_action:
                return deleteEvent.deleteEvent(activity);
            case R.id.view_event_menu_delete_message_action:
                return deleteMessage.startDeleteActivity(activity);
            case R.id.view_event_menu_share_action:
                return shareAction.share(activity);
            case R.id.view_event_menu_mark_unread_action:
                return markUnread.markUnread();
            case R.id.view_event_menu_mark_read_action:
                return markUnread.markRead();
        }

        return false;
    }

    /**
     * Releases the delete-message presenter and destroys the attachments presenter when the view
     * goes away. These are the only two presenters given a teardown step here.
     */
    public void onDestroyView() {
        deleteMessage.release();
        attachments.destroy();
    }

    // Forwards vertical drags to the app bar (as a fling) and to the scroll view.
    public boolean handleOverflowTouch(MotionEvent event) {
        // The delta runs from the previous touch Y to the current one, so it is positive when the
        // finger moves up. For example, last 300 and now 280 give dy = 20.
        float touchY = event.getY();
        float dy = 0;
        if (lastTouchY != null) {
            dy = lastTouchY - touchY;
        }
        // Updated on every event, including down and up, so the first move after a new press is
        // measured from the press point rather than from the last gesture's end.
        lastTouchY = touchY;

        // Only move events are consumed. Down, up and other actions only refresh lastTouchY and
        // return false.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // The app bar's behaviour comes from its CoordinatorLayout layout params. If no
            // behaviour is set, the fling step is skipped and only the scroll below runs.
            AppBarLayout.Behavior behavior = (AppBarLayout.Behavior)
                    ((CoordinatorLayout.LayoutParams) bannerLayout.getLayoutParams()).getBehavior();
            if (behavior != null) {
                // An upward drag (dy > 0) always flings the banner. A downward drag flings it only
                // when the scroll view is already at the top, so the banner expands again only
                // after the content has been scrolled back up.
                if ((dy < 0 && scrollView.getScrollY() == 0)
                    || dy > 0) {
                    // The fling velocity is fifteen times the per-event delta, so dy = 20 gives
                    // 300. Only the vertical component is nonzero, and the final false marks the
                    // fling as not consumed by the child.
                    behavior.onNestedFling(coordinatorLayout, bannerLayout, scrollView, 0, dy * 15, false);
                }
            }
            // Scrolls by twice the delta. The int cast truncates toward zero, so dy = 20 scrolls
            // 40 pixels while dy = 0.4 becomes 0.8 and scrolls nothing.
            scrollView.scrollBy(0, (int) (dy * 2));
            return true;
        }

        return false;
    }

    /**
     * This method and the three timezone hooks below each forward only to the ad presenter and
     * touch no other view.
     */
    public void setTimezoneBannerVisible(boolean isVisible) {
        ad.showAd(isVisible);
    }

    public void onTimezoneShown() {
        ad.hideAd();
    }

    public void onTimezoneHidden() {
        ad.pauseAd();
    }

    public void onTimezoneDismissed() {
        ad.resumeAd();
    }

    /**
     * Resuming hands the activity to the edit presenter's startEditActivity. Nothing else is
     * resumed here.
     */
    public void onResume(Activity activity) {
        editAction.startEditActivity(activity);
    }

    /**
     * On pause, both delete presenters get the activity and run deleteIfReady.
     */
    public void onPause(Activity activity) {
        deleteEvent.deleteIfReady(activity);
        deleteMessage.deleteIfReady(activity);
    }

    /**
     * Only the header presenter takes part in stop.
     */
    public void onStop(Activity activity) {
        header.onStop();
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Picks one of three padding layouts. A visible timezone banner takes priority over a visible
     * error container. Every branch sets all three top paddings, so moving between states never
     * leaves a stale value. Left, right and bottom paddings are read back from each view and kept.
     */
    public void updateBannerPadding() {
        if (timezoneBanner.getVisibility() == View.VISIBLE) {
            // With the timezone banner showing, the body's top padding moves onto the banner at
            // one and a half times the body's original value. For example, an original 16 becomes
            // 24 on the banner and 0 on the body.
            bodyContainer.setPadding(bodyContainer.getPaddingLeft(), 0,
                    bodyContainer.getPaddingRight(), bodyContainer.getPaddingBottom());
            timezoneBanner.setPadding(timezoneBanner.getPaddingLeft(), (int) (bodyPaddingTop * 1.5),
                    timezoneBanner.getPaddingRight(), timezoneBanner.getPaddingBottom());
            errorContainer.setPadding(errorContainer.getPaddingLeft(), errorPaddingTop,
                    errorContainer.getPaddingRight(), errorContainer.getPaddingBottom());
        } else if (errorContainer.getVisibility() == View.VISIBLE) {
            // Error container visible but timezone banner hidden: the body drops its top padding
            // and the error container gets 1.1 times its original. For example, 20 becomes 22, and
            // 25 becomes 27 because the int cast truncates 27.5.
            bodyContainer.setPadding(bodyContainer.getPaddingLeft(), 0,
                    bodyContainer.getPaddingRight(), bodyContainer.getPaddingBottom());
            timezoneBanner.setPadding(timezoneBanner.getPaddingLeft(), timezonePaddingTop,
                    timezoneBanner.getPaddingRight(), timezoneBanner.getPaddingBottom());
            errorContainer.setPadding(errorContainer.getPaddingLeft(), (int) (errorPaddingTop * 1.1),
                    errorContainer.getPaddingRight(), errorContainer.getPaddingBottom());
        } else {
            // Neither banner is visible, so all three go back to the paddings captured in the
            // constructor.
            bodyContainer.setPadding(bodyContainer.getPaddingLeft(), bodyPaddingTop,
                    bodyContainer.getPaddingRight(), bodyContainer.getPaddingBottom());
            timezoneBanner.setPadding(timezoneBanner.getPaddingLeft(), timezonePaddingTop,
                    timezoneBanner.getPaddingRight(), timezoneBanner.getPaddingBottom());
            errorContainer.setPadding(errorContainer.getPaddingLeft(), errorPaddingTop,
                    errorContainer.getPaddingRight(), errorContainer.getPaddingBottom());
        }
    }

    /**
     * Sets the body's bottom padding to its original value plus the height of each visible bottom
     * container: response bar, remove banner, add banner and ad. Content can then scroll clear of
     * them. For example, an original 8 with a 56 response bar and a 50 ad gives 114. Gone or
     * invisible containers add nothing. The current top padding is kept, so this does not undo
     * updateBannerPadding.
     */
    public void updateBodyBottomPadding() {
        int padding = bodyPaddingBottom;
        // The width limit is at most the portrait width reported by ViewUtils, and the height is
        // unspecified, so a container measured here reports its natural height even before layout
        // has run.
        final int spec = View.MeasureSpec.makeMeasureSpec(
                ViewUtils.getPortraitWidth(rootView.getContext()), View.MeasureSpec.AT_MOST);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        if (responseBarContainer.getVisibility() == View.VISIBLE) {
            // A measured height of zero means the view has not been laid out yet. Only then is it
            // measured on the spot. A container that still measures zero adds nothing.
            int height = responseBarContainer.getMeasuredHeight();
            if (height == 0) {
                responseBarContainer.measure(spec, heightSpec);
                height = responseBarContainer.getMeasuredHeight();
            }
            padding += height;
        }

        // Same measure-if-needed step as the response bar, for the remove banner.
        if (removeBannerContainer.getVisibility() == View.VISIBLE) {
            int height = removeBannerContainer.getMeasuredHeight();
            if (height == 0) {
                removeBannerContainer.measure(spec, heightSpec);
                height = removeBannerContainer.getMeasuredHeight();
            }
            padding += height;
        }

        // Same step for the add banner.
        if (addBannerContainer.getVisibility() == View.VISIBLE) {
            int height = addBannerContainer.getMeasuredHeight();
            if (height == 0) {
                addBannerContainer.measure(spec, heightSpec);
                height = addBannerContainer.getMeasuredHeight();
            }
            padding += height;
        }

        // Same step for the ad container.
        if (adContainer.getVisibility() == View.VISIBLE) {
            int height = adContainer.getMeasuredHeight();
            if (height == 0) {
                adContainer.measure(spec, heightSpec);
                height = adContainer.getMeasuredHeight();
            }
            padding += height;
        }

        // The sum replaces the bottom padding outright rather than adding to the current one, so
        // calling this again with the same visibility gives the same result.
        bodyContainer.setPadding(bodyContainer.getPaddingLeft(), bodyContainer.getPaddingTop(),
                bodyContainer.getPaddingRight(), padding);
    }

    /**
     * Passes the new user timezone to the duration and warning-banner presenters, then recomputes
     * the top paddings so they match the timezone banner's visibility at that moment.
     */
    public void onTimezoneChanged(UserTimezone userTimezone) {
        duration.setUserTimezone(userTimezone);
        warningBanner.setUserTimezone(userTimezone);
        updateBannerPadding();
    }

    /**
     * Each callback below copies one value loaded by the data source into the presenters listed.
     * None of them reads other fields or calls back into the data source, so each can run without
     * any other having arrived first. This one sends the event id to seven presenters.
     */
    @Override
    public void onEventIdReady(long eventId) {
        editAction.setEventId(eventId);
        organiser.setEventId(eventId);
        attendees.setEventId(eventId);
        shareAction.setEventId(eventId);
        localResponseBar.setEventRowId(eventId);
        removeBanner.setEventStart(eventId);
        deleteEvent.setRowId(eventId);
    }

    /**
     * Sends the profile id to five presenters.
     */
    @Override
    public void onProfileIdReady(long profileId) {
        editAction.setProfileId(profileId);
        localResponseBar.setCalendarId(profileId);
        fileResponseBar.setCalendarId(profileId);
        removeBanner.setEventEnd(profileId);
        deleteEvent.setCalendarId(profileId);
    }

    /**
     * Sends the start time in UTC milliseconds to eight presenters, including duration, header and
     * telemetry.
     */
    @Override
    public void onStartUtcMillisReady(long startUtcMillis) {
        duration.setBeginTime(startUtcMillis);
        deleteEvent.setStartTime(startUtcMillis);
        editAction.setBeginTime(startUtcMillis);
        localResponseBar.setAttendeeRowId(startUtcMillis);
        header.setStartTime(startUtcMillis);
        shareAction.setStartMillis(startUtcMillis);
        removeBanner.setRecurrenceId(startUtcMillis);
        telemetry.setStartTime(startUtcMillis);
    }

    /**
     * Sends the end time to the duration, delete, edit and share presenters.
     */
    @Override
    public void onEndUtcMillisReady(long endUtcMillis) {
        duration.setEndTime(endUtcMillis);
        deleteEvent.setLastUpdated(endUtcMillis);
        editAction.setEndTime(endUtcMillis);
        shareAction.setEndMillis(endUtcMillis);
    }

    /**
     * The title goes to the app bar, header, join-now and share presenters, among others.
     */
    @Override
    public void onTitleReady(String currentTitle) {
        appBar.setTitle(currentTitle);
        joinNow.setTitle(currentTitle);
        shareAction.setTitle(currentTitle);
        header.setTitle(currentTitle);
        telemetry.setCalendarId(currentTitle);
        deleteEvent.setLocation(currentTitle);
        removeBanner.setEventTitle(currentTitle);
    }

    /**
     * The colour is fanned out to eleven presenters, from the app bar and edit FAB to attachments.
     */
    @Override
    public void onEventColourReady(int colour) {
        appBar.setEventColour(colour);
        editAction.setFabColor(colour);
        localResponseBar.setResponseStatus(colour);
        participants.setColor(colour);
        fileResponseBar.setResponseStatus(colour);
        removeBanner.setColor(colour);
        shareAction.setResponseStatus(colour);
        addBanner.setViewType(colour);
        telemetry.setViewType(colour);
        deleteEvent.setReminderMinutes(colour);
        attachments.setColour(colour);
    }

    /**
     * Sends the all-day flag to five presenters.
     */
    @Override
    public void onAllDayReady(boolean allDay) {
        duration.setAllDay(allDay);
        header.setAllDay(allDay);
        telemetry.setAllDay(allDay);
        deleteEvent.setAllDay(allDay);
        removeBanner.setReadOnly(allDay);
    }

    /**
     * A null location is replaced by an empty string before fan-out, so both presenters always
     * receive a non-null string.
     */
    @Override
    public void onLocationReady(String currentLocation) {
        if (currentLocation == null) {
            currentLocation = "";
        }
        location.setLocationText(currentLocation);
        joinNow.setLocation(currentLocation);
    }

    /**
     * The parameter shadows the field of the same name, so this.availability is needed to reach
     * the presenter.
     */
    @Override
    public void onAvailabilityReady(int availability) {
        this.availability.setAvailability(availability);
    }

    /**
     * Sends the recurring flag to the recurrence, local response bar, share and telemetry
     * presenters.
     */
    @Override
    public void onRecurrenceReady(boolean isRecurring) {
        recurrence.setRecurring(isRecurring);
        localResponseBar.setLocalOwned(isRecurring);
        shareAction.setAllDay(isRecurring);
        telemetry.setEditable(isRecurring);
    }

    /**
     * Sends the exception flag to the recurrence and telemetry presenters.
     */
    @Override
    public void onExceptionReady(boolean isException) {
        recurrence.setException(isException);
        telemetry.setHasAttendees(isException);
    }

    /**
     * The rule string is passed through unchanged to three presenters.
     */
    @Override
    public void onRecurrenceRuleReady(String rule) {
        recurrence.setRule(rule);
        deleteEvent.setRecurrenceRule(rule);
        removeBanner.setRule(rule);
    }

    /**
     * The organiser name goes to the join-now, organiser, share and header presenters.
     */
    @Override
    public void onOrganiserReady(String organiserName) {
        joinNow.setOrganiser(organiserName);
        organiser.setOrganiser(organiserName);
        shareAction.setOrganiser(organiserName);
        header.setOrganiser(organiserName);
    }

    /**
     * Sends the is-organiser flag to three presenters.
     */
    @Override
    public void onIsOrganiserReady(boolean isOrganiser) {
        deleteEvent.setHasAttendees(isOrganiser);
        removeBanner.setAllDay(isOrganiser);
        localResponseBar.setReadOnly(isOrganiser);
    }

    /**
     * this.reminders selects the presenter field, since the list parameter has the same name.
     */
    @Override
    public void onRemindersReady(List<Reminder> reminders) {
        this.reminders.setReminders(reminders);
        telemetry.setAttendees(reminders);
    }

    /**
     * One participant list goes to four presenters. this.participants is needed because the
     * parameter shadows the field.
     */
    @Override
    public void onParticipantsReady(List<Attendee> participants) {
        attendees.setParticipants(participants);
        this.participants.setParticipants(participants);
        header.setParticipants(participants);
        telemetry.setReminders(participants);
    }

    /**
     * A null description is turned into an empty string before either presenter sees it.
     */
    @Override
    public void onDescriptionReady(String description) {
        if (description == null) {
            description = "";
        }
        this.description.setDescription(description);
        joinNow.setDescription(description);
    }

    /**
     * Also turns null into an empty string, but it feeds the plain-text description setter and the
     * join-now details instead of the main description.
     */
    @Override
    public void onFileDescriptionReady(String description) {
        if (description == null) {
            description = "";
        }
        this.description.setPlainDescription(description);
        joinNow.setDetails(description);
    }

    /**
     * Sends the calendar owner to four presenters.
     */
    @Override
    public void onCalendarOwnerReady(String calendarOwner) {
        calendar.setOwner(calendarOwner);
        localResponseBar.setCalendarOwner(calendarOwner);
        removeBanner.setCalendarOwner(calendarOwner);
        deleteEvent.setCalendarOwner(calendarOwner);
    }

    /**
     * Only the calendar presenter uses the colour and name callbacks.
     */
    @Override
    public void onCalendarColourReady(int calendarColour) {
        calendar.setColour(calendarColour);
    }

    @Override
    public void onCalendarNameReady(String calendarName) {
        calendar.setName(calendarName);
    }

    /**
     * Sends the editable flag to the edit action and the local response bar.
     */
    @Override
    public void onCalendarEditableReady(boolean isCalendarEditable) {
        editAction.setEditable(isCalendarEditable);
        localResponseBar.setResponseAllowed(isCalendarEditable);
    }

    /**
     * Only the delete-event presenter receives the read-only flag.
     */
    @Override
    public void onCalendarReadOnlyReady(boolean readOnly) {
        deleteEvent.setReadOnly(readOnly);
    }

    /**
     * The event UID is passed only to the share presenter.
     */
    @Override
    public void onEventUidReady(String eventUid) {
        shareAction.setSourceName(eventUid);
    }

    /**
     * Sends the sync id to three presenters.
     */
    @Override
    public void onEventSyncIdReady(String eventSyncId) {
        shareAction.setLocation(eventSyncId);
        deleteEvent.setEventTitle(eventSyncId);
        removeBanner.setLocation(eventSyncId);
    }

    /**
     * Sends the original sync id to three presenters.
     */
    @Override
    public void onEventOriginalSyncIdReady(String eventOriginalSyncId) {
        shareAction.setDescription(eventOriginalSyncId);
        deleteEvent.setEventDescription(eventOriginalSyncId);
        removeBanner.setUrl(eventOriginalSyncId);
    }

    /**
     * Sends the calendar id to four presenters.
     */
    @Override
    public void onCalendarIdReady(long calendarId) {
        shareAction.setRecurrenceId(calendarId);
        fileResponseBar.setEventId(calendarId);
        deleteEvent.setEventId(calendarId);
        removeBanner.setTimeZoneOffset(calendarId);
    }

    /**
     * The capability bits are passed unchanged to the file response bar only.
     */
    @Override
    public void onAccountCapabilitiesReady(long accountCapabilities) {
        fileResponseBar.setCalendarFlags(accountCapabilities);
    }

    /**
     * Sends the account id to four presenters.
     */
    @Override
    public void onAccountIdReady(long accountId) {
        markUnread.setEventId(accountId);
        deleteMessage.setEventRowId(accountId);
        shareAction.setStartTime(accountId);
        attachments.setEventId(accountId);
    }

    /**
     * The account name reaches ten presenters, including telemetry and attachments.
     */
    @Override
    public void onAccountNameReady(String accountName) {
        joinNow.setAccountName(accountName);
        organiser.setAccountName(accountName);
        attendees.setAccountName(accountName);
        header.setAccountName(accountName);
        fileResponseBar.setAccountName(accountName);
        deleteMessage.setAccountName(accountName);
        shareAction.setAccountName(accountName);
        errorBanner.setAccountName(accountName);
        telemetry.setOwnerEmail(accountName);
        attachments.setAccountName(accountName);
    }

    /**
     * Sends the account type to eight presenters.
     */
    @Override
    public void onAccountTypeReady(String accountType) {
        localResponseBar.setAccountType(accountType);
        errorBanner.setAccountType(accountType);
        fileResponseBar.setAccountType(accountType);
        deleteMessage.setAccountType(accountType);
        shareAction.setAccountType(accountType);
        deleteEvent.setAccountType(accountType);
        removeBanner.setAccountType(accountType);
        attachments.setAccountType(accountType);
    }

    /**
     * Sends the account subtype to five presenters.
     */
    @Override
    public void onAccountSubTypeReady(String accountSubType) {
        localResponseBar.setAccountSubType(accountSubType);
        fileResponseBar.setAccountSubType(accountSubType);
        deleteMessage.setAccountSubType(accountSubType);
        shareAction.setAccountSubType(accountSubType);
        attachments.setAccountSubType(accountSubType);
    }

    /**
     * The method string goes to eight presenters, covering the header, banners, response bars,
     * description and join-now.
     */
    @Override
    public void onMethodReady(String method) {
        header.setMethod(method);
        errorBanner.setMethod(method);
        localResponseBar.setMethod(method);
        fileResponseBar.setMethod(method);
        removeBanner.setMethod(method);
        addBanner.setMethod(method);
        description.setMethod(method);
        joinNow.setMethod(method);
    }

    /**
     * Sends the message id to six presenters.
     */
    @Override
    public void onMessageIdReady(String messageId) {
        markUnread.setMessageId(messageId);
        deleteMessage.setMessageId(messageId);
        shareAction.setSubject(messageId);
        errorBanner.setIcalUid(messageId);
        localResponseBar.setRecurrenceId(messageId);
        fileResponseBar.setRecurrenceId(messageId);
    }

    /**
     * The file name is shown as the app bar's extra text and is also passed to telemetry and the
     * error banner.
     */
    @Override
    public void onFileNameReady(String fileName) {
        appBar.setExtraText(fileName);
        telemetry.setEventSource(fileName);
        errorBanner.setStatusText(fileName);
    }

    /**
     * Sends the event timezone string to the delete and remove-banner presenters.
     */
    @Override
    public void onEventTimezoneReady(String timezone) {
        deleteEvent.setTimezone(timezone);
        removeBanner.setTimezone(timezone);
    }

    /**
     * The same meeting-history object is handed to seven presenters.
     */
    @Override
    public void onMeetingHistoryReady(MeetingHistoryData meetingHistory) {
        header.setFileEvent(meetingHistory);
        errorBanner.setInvite(meetingHistory);
        localResponseBar.setFileEvent(meetingHistory);
        fileResponseBar.setFileEvent(meetingHistory);
        removeBanner.setEvent(meetingHistory);
        addBanner.setCalendar(meetingHistory);
        joinNow.setFileEvent(meetingHistory);
    }

    /**
     * The user's own participant goes to the local response bar and the delete presenter.
     */
    @Override
    public void onUserParticipantReady(Attendee userParticipant) {
        localResponseBar.setCalendarEntity(userParticipant);
        deleteEvent.setEvent(userParticipant);
    }

    /**
     * The contacts map, keyed by string, goes to the participants and telemetry presenters.
     */
    @Override
    public void onContactsReady(Map<String, Contact2> contacts) {
        participants.setContacts(contacts);
        telemetry.setExtendedProperties(contacts);
    }

    /**
     * A null target instance means there is nothing to show. If an activity is attached, the
     * screen is left through onBackPressed. Either way the method returns before any presenter
     * receives null.
     */
    @Override
    public void onTargetInstanceReady(AbstractInstance targetInstance) {
        if (targetInstance == null) {
            if (activity != null) {
                activity.onBackPressed();
            }
            return;
        }
        editAction.setInstance(targetInstance);
        warningBanner.setTargetInstance(targetInstance);
    }

    /**
     * Only the warning banner takes the neighbouring instances.
     */
    @Override
    public void onNeighbouringInstancesReady(List<AbstractInstance> instances) {
        warningBanner.setNeighbouringInstances(instances);
    }

    /**
     * Sends the flag to five presenters, including the error banner and the file response bar.
     */
    @Override
    public void onEventMissingReady(boolean eventEditable) {
        errorBanner.setSynced(eventEditable);
        fileResponseBar.setSyncAllowed(eventEditable);
        participants.setEditable(eventEditable);
        removeBanner.setEditable(eventEditable);
        telemetry.setReadOnly(eventEditable);
    }

    /**
     * This callback and the next forward the file's content values only to the file response bar.
     */
    @Override
    public void onFileEventContentReady(ContentValues eventContent) {
        fileResponseBar.setFileEventValues(eventContent);
    }

    @Override
    public void onFileReminderContentReady(ContentValues reminderContent) {
        fileResponseBar.setOrganizerValues(reminderContent);
    }

    /**
     * The attendee content list is shared with the file response bar, participants, header and
     * telemetry.
     */
    @Override
    public void onFileAttendeesContentReady(List<ContentValues> attendeesContent) {
        fileResponseBar.setFileAttendeesValues(attendeesContent);
        participants.setAttendeeFiles(attendeesContent);
        header.setFileAttendees(attendeesContent);
        telemetry.setAttachments(attendeesContent);
    }

    /**
     * The parsed ical4j Calendar goes only to the share presenter.
     */
    @Override
    public void onFileIcsCalendarContentReady(Calendar calendarEvent) {
        shareAction.setAttachment(calendarEvent);
    }

    /**
     * Sends the calendar-missing flag to the add banner and telemetry.
     */
    @Override
    public void onCalendarMissingReady(boolean missing) {
        addBanner.setPrivate(missing);
        telemetry.setPrivate(missing);
    }

    /**
     * Sends the sync-enabled flag to the file response bar and the error banner.
     */
    @Override
    public void onCalendarSyncEnabled(boolean calendarSyncEnabled) {
        fileResponseBar.setCalendarSyncEnabled(calendarSyncEnabled);
        errorBanner.setAttendee(calendarSyncEnabled);
    }

    /**
     * The attachments list goes to the attachments presenter and the edit action. this.attachments
     * is needed because the parameter shares the field's name.
     */
    @Override
    public void onAttachmentsReady(ArrayList<EventAttachment> attachments) {
        this.attachments.setAttachments(attachments);
        editAction.setAttachments(attachments);
    }

    /**
     * Only the privacy presenter uses the private flag.
     */
    @Override
    public void onIsPrivateReady(boolean isPrivate) {
        privacy.setPrivate(isPrivate);
    }

    /**
     * The responded-participant tag is bound directly into its presenter.
     */
    @Override
    public void onRespondedParticipantReady(TagEntity entity) {
        respondedParticipant.bind(entity);
    }

    /**
     * The opened-local flag has the widest fan-out here: ten presenters, from edit permission to
     * the ad's event mode.
     */
    @Override
    public void onOpenedLocalReady(boolean openedLocal) {
        editAction.setEditPermitted(openedLocal);
        header.setOpenedLocal(openedLocal);
        localResponseBar.setCancelled(openedLocal);
        deleteEvent.setBusy(openedLocal);
        deleteMessage.setBusy(openedLocal);
        ad.setEventMode(openedLocal);
        removeBanner.setRemoved(openedLocal);
        telemetry.setRecurring(openedLocal);
        description.setBusy(openedLocal);
        joinNow.setCancelled(openedLocal);
    }

    /**
     * The status code goes to the error banner's handleStatusChange and to three other presenters.
     */
    @Override
    public void onEventStatusReady(int status) {
        errorBanner.handleStatusChange(status);
        localResponseBar.setAccessLevel(status);
        removeBanner.setVisibilityState(status);
        joinNow.setAccessLevel(status);
    }

    /**
     * Sends the original id to four presenters.
     */
    @Override
    public void onOriginalIdReady(long originalId) {
        fileResponseBar.setAccountId(originalId);
        deleteEvent.setEndTime(originalId);
        removeBanner.setAlarmTime(originalId);
        localResponseBar.setAccountId(originalId);
    }

    /**
     * Sends the recurrence start time to the delete and remove-banner presenters.
     */
    @Override
    public void onRecurrenceStartTimeReady(long recurrenceStartTime) {
        deleteEvent.setRecurrenceId(recurrenceStartTime);
        removeBanner.setCalendarId(recurrenceStartTime);
    }

    /**
     * The original instance time goes only to the share presenter.
     */
    @Override
    public void onOriginalInstanceTimeReady(long originalInstanceTime) {
        shareAction.setReminderMinutes(originalInstanceTime);
    }

}
