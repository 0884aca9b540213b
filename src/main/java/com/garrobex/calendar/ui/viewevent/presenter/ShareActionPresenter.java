package com.garrobex.calendar.ui.viewevent.presenter;

import net.fortuna.ical4j.model.Calendar;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.garrobex.calendar.R;
import com.garrobex.calendar.permissions.MiitPromptFragment;
import com.garrobex.calendar.ui.dialogs.ForwardEventDialogFragment;
import com.garrobex.calendar.ui.viewevent.datasource.PendingIdTracker;
import com.garrobex.common.ui.util.Preconditions;
import com.garrobex.provider.MessageContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Presenter responsible for display the share action item, and responding to it being clicked.
 */
public class ShareActionPresenter {

    private final TextShareState textState;
    private final CalendarShareState calendarState;
    /**
     * Set by attachActivity. The prompt's accept listener shares from this field, so an activity
     * must be attached before the prompt can be accepted.
     */
    private Activity activity;

    public ShareActionPresenter(Context context) {
        Preconditions.checkNotNull(context, "ShareActionPresenter: context is null");

        textState = new TextShareState();
        calendarState = new CalendarShareState();
    }

    public void attachActivity(Activity activity) {
        Preconditions.checkNotNull(activity);

        this.activity = activity;

        // A prompt that is already in the FragmentManager, for example after recreation, gets the
        // accept listener again so that accepting it still leads to share.
        if (MiitPromptFragment.shouldShowPrompt(activity)) {
            MiitPromptFragment prompt = MiitPromptFragment.findPrompt(activity.getFragmentManager());
            if (prompt != null) {
                prompt.setAcceptListener(shareClickListener);
            }
        }
    }

    private final View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            share(activity);
        }
    };

    /**
     * Initialises the share item for the view event activity.
     *
     * @param menu the options menu holding the share item.
     */
    public void prepareMenu(Menu menu) {
        Preconditions.checkNotNull(menu, "ShareActionPresenter: menu is null");

        // The item is hidden once the state is complete if the organiser is the current account.
        MenuItem item = menu.findItem(R.id.view_event_menu_share_action);

        // Both states receive the same item, and each may change its visibility when it completes.
        calendarState.setMenuItem(item);
        textState.setMenuItem(item);
    }

    /**
     * Sets the calendar name of the event.
     *
     * @param calendarName String with the name of the calendar that the event was created in.
     */
    public void setSourceName(String calendarName) {
        calendarState.setCalendarName(calendarName);
    }

    /**
     * Sets the response status for the event.
     *
     * @param responseStatus int value of the event's response status.
     */
    public void setResponseStatus(int responseStatus) {
        // Fields common to both states go to both, since each state keeps its own pending ids.
        calendarState.setStatus(responseStatus);
        textState.setStatus(responseStatus);
    }

    /**
     * Sets the organiser of the event.
     *
     * @param organiser String organiser of the event.
     */
    public void setOrganiser(String organiser) {
        Preconditions.checkNotNull(organiser, "ShareActionPresenter: organiser is null");
        calendarState.setOrganiser(organiser);
        textState.setOrganiser(organiser);
    }

    /**
     * Sets the start time of the event.
     *
     * @param startTime long start time of the event as a calendar time stamp.
     */
    public void setStartTime(long startTime) {
        calendarState.setStartTime(startTime);
        textState.setStartTime(startTime);
    }

    /**
     * Sets the account name of the account the event is in.
     *
     * @param accountName String account name of the account the event is in.
     */
    public void setAccountName(String accountName) {
        Preconditions.checkNotNull(accountName, "ShareActionPresenter: accountName is null");
        calendarState.setAccountName(accountName);
        textState.setAccountName(accountName);
    }

    /**
     * Sets the type of the account the event is in.
     *
     * @param accountType String type of the account the event is in.
     */
    public void setAccountType(String accountType) {
        Preconditions.checkNotNull(accountType, "ShareActionPresenter: accountType is null");
        calendarState.setAccountType(accountType);
        textState.setAccountType(accountType);
    }

    /**
     * Sets the subtype of the account the event is in.
     *
     * @param accountSubType String subtype of hte account the event is in.
     */
    public void setAccountSubType(String accountSubType) {
        Preconditions.checkNotNull(accountSubType, "ShareActionPresenter: accountSubType is null");
        calendarState.setAccountSubType(accountSubType);
        textState.setAccountSubType(accountSubType);
    }

    /**
     * Sets the id of the event.
     *
     * @param eventId long id of the event in the provider.
     */
    public void setEventId(long eventId) {
        // Event-only fields go to the calendar state alone, while subject and attachment go to the
        // text state alone.
        calendarState.setEventId(eventId);
    }

    /**
     * Sets the start time of the event in milliseconds.
     *
     * @param startMillis long start time expressed in milliseconds.
     */
    public void setStartMillis(long startMillis) {
        calendarState.setStartMillis(startMillis);
    }

    /**
     * Sets the end time of the event in milliseconds.
     *
     * @param endMillis long end time expressed in milliseconds.
     */
    public void setEndMillis(long endMillis) {
        calendarState.setEndMillis(endMillis);
    }

    /**
     * Sets the title of the event.
     *
     * @param title String title of the event.
     */
    public void setTitle(String title) {
        Preconditions.checkNotNull(title, "ShareActionPresenter: title is null");
        calendarState.setTitle(title);
    }

    /**
     * Sets the reminder time of the event in minutes.
     *
     * @param reminderMinutes long reminder time in minutes.
     */
    public void setReminderMinutes(long reminderMinutes) {
        calendarState.setReminderMinutes(reminderMinutes);
    }

    /**
     * Sets the location of the event.
     *
     * @param location String location of the event.
     */
    public void setLocation(String location) {
        calendarState.setLocation(location);
    }

    /**
     * Sets the description of the event.
     *
     * @param description String description of the event.
     */
    public void setDescription(String description) {
        calendarState.setDescription(description);
    }
    
    /**
     * Sets the recurrence id of the event.
     *
     * @param recurrenceId long recurrence id of the event.
     */
    public void setRecurrenceId(long recurrenceId) {
        calendarState.setRecurrenceId(recurrenceId);
    }

    /**
     * Sets whether the event is an all day event or not.
     *
     * @param allDay boolean true if the event is an all day event, otherwise false.
     */
    public void setAllDay(boolean allDay) {
        calendarState.setAllDay(allDay);
    }

    /**
     * Sets the subject for the event's source text.
     *
     * @param subject String subject of the source message.
     */
    public void setSubject(String subject) {
        textState.setSubject(subject);
    }

    /**
     * Sets the attachment for the source text message.
     *
     * @param attachment {@link net.fortuna.ical4j.model.Calendar} with the details of the source
     *                   message as an attachment.
     */
    public void setAttachment(Calendar attachment) {
        textState.setAttachment(attachment);
    }

    /**
     * Shares the event details, either as an event or as an e-mail.
     *
     * @param activity the activity to share from.
     * @return always true.
     */
    public boolean share(Activity activity) {
        // While the prompt is needed it is shown instead of sharing, and accepting it calls share
        // again with the attached activity.
        if (MiitPromptFragment.shouldShowPrompt(activity)) {
            MiitPromptFragment prompt = MiitPromptFragment.showPrompt(activity.getFragmentManager());
            prompt.setAcceptListener(shareClickListener);
        } else if (TextUtils.isEmpty(textState.subject)) {
            ForwardEventDialogFragment.newInstanceForEvent(
                    activity,
                    calendarState.eventId,
                    calendarState.calendarName,
                    calendarState.location,
                    calendarState.description,
                    calendarState.recurrenceId,
                    calendarState.reminderMinutes,
                    calendarState.startMillis,
                    calendarState.endMillis,
                    calendarState.organiser,
                    calendarState.title,
                    calendarState.allDay,
                    calendarState.status,
                    calendarState.startTime,
                    calendarState.accountName,
                    calendarState.accountType,
                    calendarState.accountSubType);
        } else {
            ForwardEventDialogFragment.newInstanceForMessage(
                    activity,
                    textState.subject,
                    textState.attachment,
                    textState.status,
                    textState.startTime,
                    textState.accountName,
                    textState.accountType,
                    textState.accountSubType);
        }

        return true;
    }

    private void setVisibleIfDifferent(MenuItem item, String itemValue, String comparisonValue) {
        // Hides the item when both values match ignoring case. itemValue is dereferenced, so the
        // organiser must be non-null by the time a state completes.
        item.setVisible(!itemValue.equalsIgnoreCase(comparisonValue));
    }

    /**
     * Each setter stores its value and marks an id that is also listed in createPendingIds. When
     * adding a field, add its id in both places.
     */
    private abstract class ShareStateBase extends PendingIdTracker {
        public String organiser;
        public int status;
        public long startTime;
        public String accountName;
        public String accountType;
        public String accountSubType;
        public MenuItem menuItem;

        public void setMenuItem(MenuItem menuItem) {
            this.menuItem = menuItem;
            markDone(36);
        }

        public void setStatus(int status) {
            this.status = status;
            markDone(5);
        }

        public void setOrganiser(String organiser) {
            this.organiser = organiser;
            markDone(13);
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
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

        @Override
        protected List<Integer> createPendingIds() {
            // Copied into an ArrayList because Arrays.asList is fixed-size and subclasses call
            // addAll on the result.
            return new ArrayList<Integer>(Arrays.asList(
                    36,
                    5,
                    13,
                    30,
                    31,
                    32,
                    33));
        }
    }

    private class CalendarShareState extends ShareStateBase {
        public long eventId;
        public String calendarName;
        public long startMillis;
        public long endMillis;
        public String title;
        public long reminderMinutes;
        public String location;
        public String description;
        public long recurrenceId;
        public boolean allDay;

        public void setEventId(long eventId) {
            this.eventId = eventId;
            markDone(0);
        }

        public void setCalendarName(String calendarName) {
            this.calendarName = calendarName;
            markDone(27);
        }

        public void setStartMillis(long startMillis) {
            this.startMillis = startMillis;
            markDone(2);
        }

        public void setEndMillis(long endMillis) {
            this.endMillis = endMillis;
            markDone(3);
        }

        public void setTitle(String title) {
            this.title = title;
            markDone(4);
        }

        public void setReminderMinutes(long reminderMinutes) {
            this.reminderMinutes = reminderMinutes;
            markDone(44);
        }

        public void setLocation(String location) {
            this.location = location;
            markDone(28);
        }

        public void setDescription(String description) {
            this.description = description;
            markDone(48);
        }

        public void setRecurrenceId(long recurrenceId) {
            this.recurrenceId = recurrenceId;
            markDone(29);
        }

        public void setAllDay(boolean allDay) {
            this.allDay = allDay;
            markDone(9);
        }

        @Override
        public void setStatus(int status) {
            this.status = status;
            markDone(5);
        }

        @Override
        protected List<Integer> createPendingIds() {
            // The list holds the shared ids plus one id for each event field. Setters mark their
            // id whatever the value, including null.
            List<Integer> pendingIds = super.createPendingIds();
            pendingIds.addAll(Arrays.asList(
                    0,
                    27,
                    2,
                    3,
                    4,
                    28,
                    48,
                    29,
                    9));

            return pendingIds;
        }

        @Override
        protected void onComplete() {
            // Only decide visibility when the calendar is known and the unified email account is syncable.
            Account account = new Account(accountName, "com.garrobex.email.unified");
            // getIsSyncable is positive only for a syncable account. A null calendar name, or a
            // zero or negative result, leaves the item as it was.
            if (calendarName != null
                    && ContentResolver.getIsSyncable(account, MessageContract.AUTHORITY) > 0) {
                setVisibleIfDifferent(menuItem, organiser, accountName);
            }
        }
    }

    private class TextShareState extends ShareStateBase {
        public String subject;
        public Calendar attachment;

        public void setSubject(String subject) {
            this.subject = subject;
            markDone(40);
        }

        public void setAttachment(Calendar attachment) {
            this.attachment = attachment;
            markDone(53);
        }

        @Override
        protected List<Integer> createPendingIds() {
            List<Integer> pendingIds = super.createPendingIds();
            // The text state also needs setSubject and setAttachment to be called, even with null
            // values.
            pendingIds.addAll(Arrays.asList(
                    40,
                    53));

            return pendingIds;
        }

        @Override
        protected void onComplete() {
            // With no subject, share takes the event path, so the text state leaves visibility to
            // the calendar state.
            if (!TextUtils.isEmpty(subject)) {
                setVisibleIfDifferent(menuItem, organiser, accountName);
            }
        }
    }
}
