/*
 * Adds calendar actions to the context menus of a shared menu service for email messages, meeting
 * invites, conversations and calendar events. registerWithMenuService first registers the handled
 * MIME types against baseUri on a background thread. loadMenuItems then takes each requested item
 * and picks a builder from its MIME type and the item count: events give info, edit, email and
 * delete actions, and meeting messages give view or accept, decline and tentative answers. Plain
 * emails give a create-invite action. The result is then merged with menu items from other
 * providers and extended with items from guest providers. fillMeetingIntent fills the meeting
 * extras that handleMeetingInvite later reads back from the same intent.
 */
package com.garrobex.calendar.provider;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.text.TextUtils;
import android.util.SparseArray;

import com.garrobex.calendar.CalendarProjections;
import com.garrobex.calendar.CalendarUtils2;
import com.garrobex.calendar.EventQuickResponseActivity;
import com.garrobex.calendar.R;
import com.garrobex.calendar.event.EditEventActivity;
import com.garrobex.calendar.ics.CalendarLoadCallback;
import com.garrobex.common.log.Logger;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.MenuRegistry;
import com.garrobex.menu.RequestedItem;
import com.garrobex.menu.request.GuestMenuProvider;
import com.garrobex.menu.request.MenuProvider;
import com.garrobex.menu.request.MenuRequest;
import com.garrobex.message.service.AccountValue;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageContactValue;
import com.garrobex.message.service.MessageValue;
import com.garrobex.runtimepermissions.PermissionRequest;
import com.garrobex.runtimepermissions.PermissionRequestListener;
import com.garrobex.runtimepermissions.RuntimePermission;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provider for Calendar Mime Types
 */
public class CalendarMenuProvider extends MenuProvider implements PermissionRequestListener {
    /**
     * Authority of this provider; baseUri below is built from it once, when the class loads, so
     * assigning a new value later does not change baseUri.
     */
    protected static String AUTHORITY = "com.garrobex.calendar.menu.provider";
    /**
     * Content URI that every MIME type is registered against in registerWithMenuService.
     */
    protected static Uri baseUri = Uri.parse("content://" + AUTHORITY);

    private static final String LOG_TAG = "CalendarMenuProvider";

    /**
     * Compared with String.equals in loadMenuItems, so a requested MIME type must match this exact
     * case to reach the email branch.
     */
    private static final String mCalendarEmailMime =
            "vnd.android.cursor.item/vnd.bb.email-message";
    /**
     * Used for registration, for matching in loadMenuItems, and as the type that fillMeetingIntent
     * sets on every meeting intent.
     */
    private static final String mCalendarMeetingsMime =
            "vnd.android.cursor.item/vnd.bb.meeting-message";
    private static final String mCalendarConversationMime =
            "vnd.android.cursor.item/vnd.bb.email-conversation";

    /**
     * Must match the whole URI string; for example ".../events/42" gives group 2 = "42", which
     * becomes the event id.
     */
    private static final Pattern eventUriPattern = Pattern.compile("(.*)/events/(\\d+)");
    /**
     * Matches a whole URI ending in "/time/" plus digits; for ".../time/5000" group 2 is "5000".
     */
    private static final Pattern timeUriPattern = Pattern.compile("(.*)/time/(\\d+)");

    /**
     * The columns we are interested in from the Event table
     */
    private static final String[] EVENT_PROJECTION = new String[]{
            Calendars.OWNER_ACCOUNT, // 0
            Events.ACCOUNT_NAME, // 1
            Calendars.CALENDAR_ACCESS_LEVEL, // 2
            Events.TITLE, // 3
            Events.ORGANIZER, // 4
            Events.DTSTART, // 5
            Events.DTEND, // 6
            Events.ALL_DAY, // 7
    };

    /**
     * The indices for the projection array above
     */
    private static final int PROJECTION_CALENDAR_OWNER_ACCOUNT = 0;
    /**
     * These index constants must follow the order of EVENT_PROJECTION; reordering the array
     * without updating them reads the wrong columns.
     */
    private static final int PROJECTION_ACCOUNT_NAME_INDEX = 1;
    private static final int PROJECTION_CALENDAR_ACCESS_LEVEL = 2;
    private static final int PROJECTION_TITLE_INDEX = 3;
    private static final int PROJECTION_ORGANIZER_INDEX = 4;
    private static final int PROJECTION_ALL_DAY = 7;

    /**
     * Static, so it is shared by all instances; it only becomes true after a registration pass in
     * which no IllegalArgumentException was thrown.
     */
    private static boolean registered = false;

    protected boolean mInitialized = false;

    /**
     * Each permission callback only writes a log line; none of them changes state or starts
     * registration again.
     */
    @Override
    public void onComplete(PermissionRequest permissionRequest) {
        Logger.logInfo(LOG_TAG, "Permission granted");
    }

    @Override
    public void onGranted(PermissionRequest permissionRequest,
                          RuntimePermission[] runtimePermissions) {
        Logger.logInfo(LOG_TAG, "Optional permission denied");
    }

    @Override
    public void onDenied(PermissionRequest permissionRequest,
                         RuntimePermission[] runtimePermissions) {
        Logger.logInfo(LOG_TAG, "Essential Permission Denied");
    }

    /**
     * Register menu service to provide MIME types to the Android device
     *
     * @param context - the context from the caller of this function
     */
    public static void registerWithMenuService(final Context context) {
        // The registration runs in an AsyncTask, so the method returns at once and isRegistered
        // may still report false right after the call.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {

                Boolean result = new Boolean(false);

                // Renames the worker thread so its work is identified as this provider's in thread
                // dumps and logs.
                Thread.currentThread().setName("CalendarMenuProvider");
                // Without the required access nothing is registered and the static registered flag
                // keeps its old value.
                if (!CalendarUtils2.hasRequiredAccess(context)) {
                    result = new Boolean(false);
                } else {
                    boolean success = true;

                    // All four registrations share one try block, so an IllegalArgumentException
                    // from any of them marks the whole pass as failed.
                    try {
                        // Register shared MIME types
                        MenuRegistry.registerSharedMimeType(context, mCalendarEmailMime, baseUri);
                        MenuRegistry.registerSharedMimeType(context, mCalendarConversationMime,
                                baseUri);

                        // Register owned MIME types
                        MenuRegistry.registerOwnedMimeType(context, mCalendarMeetingsMime, baseUri);
                        MenuRegistry.registerOwnedMimeType(context, "vnd.android.cursor.dir/event",
                                baseUri);
                    } catch (IllegalArgumentException ex) {
                        Logger.logError(LOG_TAG, ex,
                                "Not able to register with Menu Service");
                        success = false;
                    }
                    // registered is only written here, and only when the access check passed.
                    registered = success;
                    if (registered) {
                        Logger.logInfo(LOG_TAG, "registered");
                    }
                    result = new Boolean(success);
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Reports the result of the last finished registration pass, not whether one is still running.
     */
    public static boolean isRegistered() {
        return registered;
    }

    @Override
    protected ArrayList<MenuItemDetails> loadMenuItems(MenuRequest request) {

        // Retrieve the info from the request
        ArrayList<RequestedItem> requestedItems = request.getRequestedItems();
        int requestType = request.getType();
        GuestMenuProvider guests = request.getGuests();
        ArrayList<MenuItemDetails> existingItemDetails = request.getExistingMenuItemDetails();
        ArrayList<MenuItemDetails> itemDetails = new ArrayList<>();

        MessageValue messageValue;
        Context context = getContext();
        String mimeType;
        Uri uri;

        // In order to have the Calendar items be added on a single item (Email, Meeting, etc)
        // level, we have to determine how many "previous items" existed in the Menu
        // Service request
        int requestedItemsSize = (requestedItems == null) ? 0 : requestedItems.size();
        // Previous items are counted together with this request's items; only a total of exactly
        // one unlocks the single-message branches below.
        int previousItemsCount = request.getPreviousItemsCount();
        int existingItemDetailsSize = (existingItemDetails == null) ? 0 : existingItemDetails.size();
        int totalItemCount = previousItemsCount + requestedItemsSize;

        // Iterate through the requested items building the items for each of them
        for (RequestedItem requestedItem : (requestedItems == null)
                ? new ArrayList<RequestedItem>() : requestedItems) {
            // Reset on each pass so that a message loaded for an earlier conversation never
            // carries over to the next item.
            messageValue = null;
            mimeType = requestedItem.getMimeType();

            // For a conversation, the MIME type of its first message replaces the requested one,
            // so the checks below treat the conversation like that message.
            if (mimeType.equals(mCalendarConversationMime)) {
                uri = requestedItem.getItem();
                try {
                    ArrayList<MessageValue> messageValues =
                            MessageValue.loadConversationMessagesDefault(getMenuContext(), uri,
                                    false);
                    // A conversation with no loadable message adds no items.
                    if (messageValues == null || messageValues.isEmpty()) {
                        Logger.logWarning(LOG_TAG,
                                "Unable to match ConversationId to Message for " + uri);
                        continue;
                    }

                    messageValue = messageValues.get(0);
                    mimeType = messageValue.mimeType;
                    // A meeting conversation is only handled when it has exactly one message; with
                    // two or more the item is skipped.
                    if (mimeType.equals(mCalendarMeetingsMime)) {
                        if (messageValues.size() > 1) {
                            // skip meeting conversations that contain more than one message
                            Logger.logWarning(LOG_TAG,
                                    "Skipping Conversation RequestedItem matching " + uri);
                            continue;
                        }
                    }
                } catch (Exception e) {
                    Logger.logException(LOG_TAG, e, "error caught processing Conversation " +
                            "RequestedItem");
                    continue;
                }
            }

            // Example: 0 previous items plus 1 requested email with no existing details gives the
            // invite item; with 1 previous item the total is 2 and the email gets nothing.
            if ((totalItemCount == 1)
                    && existingItemDetailsSize == 0
                    && mimeType.equals(mCalendarEmailMime)) {

                // Without a message from a conversation, the message is looked up from the
                // requested item
                if (messageValue == null) {
                    itemDetails.addAll(buildEmailItems(requestedItem, requestType));
                } else {
                    itemDetails.addAll(buildInviteItems(messageValue, requestType));
                }
            } else if ((totalItemCount == 1) && mimeType.equals(mCalendarMeetingsMime)) {

                // Without a message from a conversation, the message is looked up from the
                // requested item
                if (messageValue == null) {
                    // Meeting items do not need the existing-details count to be zero, unlike the
                    // email branch above.
                    itemDetails.addAll(getItemsForRequest(requestedItem, requestType));
                } else {
                    itemDetails.addAll(buildMessageItems(messageValue, requestType));
                }
            } else {
                // Handle Event MIME types
                if (mimeType.equals("vnd.android.cursor.dir/event")) {
                    // Event items are built for any item count, because this check sits in the
                    // final else branch.
                    itemDetails.addAll(buildEventItems(requestedItem, requestType));
                }
            }
        }

        // Same value as existingItemDetailsSize; it is read again after the loop.
        int existingItemDetailsCount = (existingItemDetails == null) ? 0 :
                existingItemDetails.size();

        // After merging, only the merged actions remain, so new items with other action ids are
        // dropped when existing items are present.
        if (existingItemDetailsCount > 0) {
            // Merge the two lists
            itemDetails = mergeMenuItems(context, existingItemDetails, itemDetails);
        }

        // Guest items are added after the merge, so they are never merged with anything and are
        // always kept.
        if (guests != null) {
            List<MenuItemDetails> guestItemDetails = null;

            for (Uri guest : guests.getGuestUris()) {
                guestItemDetails = guests.loadMenuItems(getContext(), guest, request);
                if (guestItemDetails != null && !guestItemDetails.isEmpty()) {
                    itemDetails.addAll(guestItemDetails);
                }
            }
        }

        return itemDetails;
    }

    /**
     * Builds a list from the action ids in the two lists below: mergeable ids appear only when
     * both inputs have them, and alternate ids are also copied from either side. Any other action
     * is left out.
     */
    private ArrayList<MenuItemDetails> mergeMenuItems(Context context, ArrayList<MenuItemDetails>
            existingItemDetails, ArrayList<MenuItemDetails> newItemDetails) {

        SparseArray<MenuItemDetails> existingItems;

        // Menu actions that are merged only when present in both lists
        ArrayList<Integer> mergableMenuActionIds = new ArrayList<Integer>();

        // Only a single menu action is merged
        mergableMenuActionIds.add(1);

        // Menu actions that are merged when present in both lists and copied otherwise;
        // currently none
        ArrayList<Integer> alternateMenuActionIds = new ArrayList<Integer>();

        // Convert the array list of existing menu items to a sparse array for quick look up next
        existingItems =
                new SparseArray<MenuItemDetails>();

        // Keyed by menu action; if two items share an action, the later one replaces the earlier
        // in the array.
        for (
                MenuItemDetails menuItemDetails
                : existingItemDetails) {
            existingItems.put(menuItemDetails.getMenuAction(), menuItemDetails);
        }

        // New items are indexed the same way, so each action id is looked up in both lists.
        SparseArray<MenuItemDetails> newItems =
                new SparseArray<MenuItemDetails>();

        for (
                MenuItemDetails menuItemDetails
                : newItemDetails) {
            newItems.put(menuItemDetails.getMenuAction(), menuItemDetails);
        }

        // Merge the menu items
        ArrayList<MenuItemDetails> mergedItemDetails =
                new ArrayList
                        <MenuItemDetails>();

        // With the single id 1, the result holds one merged item when both lists contain action 1,
        // and is empty otherwise.
        int mergableMenuActionIdsCount = mergableMenuActionIds.size();
        for (int i = 0; i < mergableMenuActionIdsCount; i++) {
            MenuItemDetails existingMenuItem = existingItems.get
                    (mergableMenuActionIds.get(i));
            MenuItemDetails newMenuItem = newItems.get(mergableMenuActionIds
                    .get(i));

            // When only one side has this action, it is not included in the result.
            if (existingMenuItem != null && newMenuItem != null) {
                MenuItemDetails mergedMenuItem = mergeItemDetails(context,
                        existingMenuItem, newMenuItem);
                mergedItemDetails.add(mergedMenuItem);
            }
        }

        // The alternate list is empty, so this loop adds nothing right now; ids added to it would
        // be kept even when present on one side only.
        int alternateMenuActionIdsSize = alternateMenuActionIds.size();
        for (int i = 0; i < alternateMenuActionIdsSize; i++) {
            MenuItemDetails existingMenuItem = existingItems.get(alternateMenuActionIds
                    .get(i));
            MenuItemDetails newMenuItem = newItems.get(alternateMenuActionIds.get(i));

            // Merge, just copy or ignore as necessary
            if (existingMenuItem != null && newMenuItem != null) {
                MenuItemDetails mergedMenuItem = mergeItemDetails(context,
                        existingMenuItem, newMenuItem);
                mergedItemDetails.add(mergedMenuItem);
            } else if (existingMenuItem != null) {
                mergedItemDetails.add(existingMenuItem);
            } else if (newMenuItem != null) {
                mergedItemDetails.add(newMenuItem);
            }
        }

        // The returned list takes the place of the items built for this request in loadMenuItems.
        return mergedItemDetails;

    }

    /**
     * Merge two menu items
     *
     * @param context      - the context from the caller
     * @param menuItem1    - the first menu item
     * @param menuItem2    - the second menu item
     *
     * @return merged menu item details
     */
    static MenuItemDetails mergeItemDetails(Context context, MenuItemDetails menuItem1,
                                                    MenuItemDetails menuItem2) {
        // MenuItemDetails.merge produces the base item; the show-as-action value is then adjusted
        // below.
        MenuItemDetails newItemDetails =
                MenuItemDetails.merge(context, menuItem1,
                        menuItem2);

        // The show-as-action setting is copied only when both inputs agree; otherwise the value
        // from merge is left as it is.
        if (menuItem1.getShowAsAction() == menuItem2.getShowAsAction()) {
            newItemDetails.setShowAsAction(menuItem1.getShowAsAction());
        }

        return newItemDetails;
    }

    /**
     * Get the context that should be used to construct the menu items
     * (override this to force the context to something other than the provider's)
     *
     * @return Context
     */
    protected Context getMenuContext() {
        // All builders call this method instead of getContext, so a subclass can change the
        // context for every item they create.
        return getContext();
    }

    /**
     * Build menu items for an event
     */
    private ArrayList<MenuItemDetails> buildEventItems(RequestedItem requestedItem,
                                                       int requestType) {
        // Builds the event actions. The info item is always added first. Edit, email and delete
        // need an event id above zero and request type 7. Returns null only when the id or time
        // digits do not fit in a long.
        MenuItemDetails menuItem;

        Context context = getMenuContext();
        // Package name of the menu context; every MenuItemDetails built here carries it.
        String packageName = context.getPackageName();

        String uriString = requestedItem.getItem().toString();
        // Stays null when the URI matches neither pattern; the info intent then has no data.
        Uri uri = null;

        // Calendar2 parameters
        boolean isEditable = false;
        // Filled from the event row; stays null when the query returns no row.
        String accountName = null;
        String calendarOwner = null;
        // -1 until an events URI is parsed; anything at or below zero stops the method right after
        // the info item.
        long eventId = -1;

        // Instance times passed with the request
        long timeBegin = -1;
        // Begin and end are only forwarded when both are zero or greater, so a request that sends
        // just one of them passes neither.
        long timeEnd = -1;

        // Used by Email
        String title = null;
        // Read from the event row and used by both email items.
        String organizer = null;
        // Set from the all-day column; any value above zero counts as all day.
        boolean isAllDay = false;

        // Items are added in a fixed order: info, edit, email guests, email organizer, delete.
        ArrayList<MenuItemDetails> itemDetails = new ArrayList<MenuItemDetails>();

        // The following are used for email and edit events
        Intent infoIntent = new Intent(Intent.ACTION_VIEW);
        // Edit, delete and email intents are only created after the early return below.
        Intent editIntent;
        Intent deleteIntent;
        Intent emailIntent;

        // Events URIs are tried first, and time URIs only when this pattern does not match.
        Matcher m = eventUriPattern.matcher(uriString);
        if (m.matches()) {
            try {
                // A digit string longer than a long can hold throws NumberFormatException, which
                // is handled below by returning null.
                eventId = Long.parseLong(m.group(2));
                // The event is viewed, edited and deleted through the standard Events URI with the
                // parsed id, not through the requested URI.
                uri = ContentUris.withAppendedId(Events.CONTENT_URI, eventId);

                // The requested item's extras may carry the instance begin and end times.
                Bundle extra = requestedItem.getExtra();

                // With no extras, both times stay -1.
                if (extra != null) {
                    timeBegin = extra.getLong(CalendarContract.EXTRA_EVENT_BEGIN_TIME, -1);
                    timeEnd = extra.getLong(CalendarContract.EXTRA_EVENT_END_TIME, -1);
                }

                // The info intent gets its data before the query, so it still works if the query
                // fails.
                infoIntent.setData(uri);

                // Edit and Email - Fetch calendar2 data from event
                Cursor cursor = CalendarUtils2.queryEvent(context, eventId, EVENT_PROJECTION);
                // With no cursor or no row, the event fields keep their defaults and isEditable
                // stays false.
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            // The instance times are only put on the info intent when the event
                            // row exists.
                            if (timeBegin >= 0 && timeEnd >= 0) {
                                infoIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, timeBegin);
                                infoIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, timeEnd);
                            }

                            calendarOwner =
                                    cursor.getString(PROJECTION_CALENDAR_OWNER_ACCOUNT);
                            accountName =
                                    cursor.getString(PROJECTION_ACCOUNT_NAME_INDEX);
                            // Access level is compared with the platform constant; contributor or
                            // any higher level counts as editable.
                            int accessLevel = cursor.getInt(PROJECTION_CALENDAR_ACCESS_LEVEL);
                            isEditable = accessLevel >= Calendars.CAL_ACCESS_CONTRIBUTOR;

                            title = cursor.getString(PROJECTION_TITLE_INDEX);
                            organizer = cursor.getString(PROJECTION_ORGANIZER_INDEX);

                            isAllDay = cursor.getInt(PROJECTION_ALL_DAY) > 0;

                        }
                    } finally {
                        // The finally block closes the cursor even if reading a column throws.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }

            } catch (NumberFormatException ex) {
                // A bad event id stops the whole builder, so no info item is returned for it.
                Logger.logException(LOG_TAG, ex, "Failed to get event_id");
                return null;
            } catch (Exception e) {
                // Any other failure, for example missing calendar permission, is logged; the
                // method then goes on with default values.
                Logger.logException(LOG_TAG, e, "probable permissions exception");
            }
        } else {
            // Time URIs only set the info intent's data; eventId stays -1, so only the info item
            // is returned.
            Matcher tm = timeUriPattern.matcher(uriString);
            if (tm.matches()) {
                try {
                    // Rebuilds the URI as CalendarContract.CONTENT_URI + "/time/" + the parsed
                    // number, for example ".../time/5000".
                    uri = ContentUris.withAppendedId(CalendarContract.CONTENT_URI.buildUpon()
                            .appendPath("time").build(), Long.parseLong(tm.group(2)));
                } catch (NumberFormatException ex) {
                    // A number that does not fit in a long ends the builder with null, as for
                    // events.
                    Logger.logException(LOG_TAG, ex, "Failed to get ms_since_epoch");
                    return null;
                }
                // Only reached when the time pattern matched and the number parsed.
                infoIntent.setData(uri);
            }
        }

        // The info item is added for every matched, unmatched or partly failed URI, except when
        // parsing fails.
        menuItem = new MenuItemDetails(infoIntent, 50, packageName,
                R.string.event_info_title, R.drawable.bbcalendar_ic_contact_picture);
        // Each item built here gets the requested item's profile.
        menuItem.setProfile(
                requestedItem.getProfile());
        itemDetails.add(menuItem);

        // Example: an event URI with request type 8 gives only the info item, and a time URI gives
        // eventId -1 and the same result.
        if (eventId <= 0 || requestType != 7) {
            return itemDetails;
        }

        // Create lookups
        Cursor cursor = CalendarUtils2.queryAttendees(context, eventId,
                CalendarProjections.AttendeeProjection.PROJECTION, Instances.EVENT_ID + "=? AND " +
                        Attendees.ATTENDEE_EMAIL + " IS NOT NULL");

        // moveToFirst places the cursor on the first attendee, which the do-while loop below needs
        // in order to read that row first.
        boolean hasAttendees = (cursor != null && cursor.moveToFirst());

        // isEditable stays false when the event query found no row, so edit also needs the event
        // to be readable.
        if (isEditable) {
            // OWNER accounts they are stored in calendar2.ownerAccount could be different from
            // accounts in the events account_name
            if ((!TextUtils.isEmpty(calendarOwner) && calendarOwner.equalsIgnoreCase(organizer))
                    || (TextUtils.isEmpty(organizer) && !hasAttendees)) {

                // Edit - Check that we are allowed to edit this event
                editIntent = new Intent(Intent.ACTION_EDIT);

                // uri is set whenever eventId is above zero, since both come from the events
                // branch.
                if (uri != null) {
                    editIntent.setData(uri);
                } else {
                    // set the uri to just CONTENT_URI
                    editIntent.setData(Events.CONTENT_URI);
                }
                // The edit intent opens EditEventActivity directly, with the "editMode" extra set
                // to true.
                editIntent.putExtra("editMode", true);
                editIntent.setClass(context, EditEventActivity.class);

                // The edit item uses the same action id as the info item.
                menuItem = new MenuItemDetails(editIntent, 50, packageName,
                        R.string.edit_label,
                        R.drawable.bbcalendar_ic_contact_picture);
                menuItem.setProfile(
                        requestedItem.getProfile());
                itemDetails.add(menuItem);
            }
        }

        // Email - If a guest want to be able to email
        List<String> requiredGuests = new ArrayList<String>();
        // Attendees are split by the value in cursor column 4: a value of 2 goes to the optional
        // list and any other value goes to the required list.
        List<String> optionalGuests = new ArrayList<String>();

        if (hasAttendees) {
            try {
                do {
                    // Column indexes 4 and 2 refer to the attendee projection from
                    // CalendarProjections and must follow its order.
                    int relationship = cursor.getInt(4);
                    String address = cursor.getString(2);

                    switch (relationship) {
                        case 2:
                            // An address is kept only if canEmailFromAccount allows it for the
                            // event's account name.
                            if (CalendarUtils2.canEmailFromAccount(address, accountName)) {
                                optionalGuests.add(address);
                            }
                            break;
                        default:
                            if (CalendarUtils2.canEmailFromAccount(address, accountName)) {
                                requiredGuests.add(address);
                            }
                            break;
                    }
                } while (cursor.moveToNext());
            } catch (Throwable t) {
                // On an error during the loop the cursor is closed here and the error is thrown
                // again, so the close call below is not reached.
                if (cursor != null) {
                    cursor.close();
                }
                throw t;
            }
        }

        // Normal path: the cursor is closed after all rows are read, or right away when it had no
        // rows.
        if (cursor != null) {
            cursor.close();
        }

        // make sure that the organizer is also a guest before adding them
        if (requiredGuests.isEmpty() && optionalGuests.isEmpty() && organizer != null
                && CalendarUtils2.canEmailFromAccount(organizer, accountName)) {
            // Example: attendees exist but none can be emailed, and the organizer can; the
            // organizer then becomes the only required guest.
            requiredGuests.add(organizer);
        }

        // The guest email item needs a known calendar owner and at least one recipient in either
        // list.
        if (calendarOwner != null
                && (!requiredGuests.isEmpty() || !optionalGuests.isEmpty())) {
            emailIntent = CalendarUtils2.buildGuestEmailIntent(context, title, timeBegin,
                    isAllDay, "", requiredGuests, optionalGuests, calendarOwner);

            menuItem = new MenuItemDetails(emailIntent, 26, packageName,
                    R.string.email_guests_label,
                    R.drawable.bbcalendar_ic_contact_picture);
            menuItem.setProfile(
                    requestedItem.getProfile());
            itemDetails.add(menuItem);
        }

        // Email - If not the organizer, want to be able to email the organizer
        if (!TextUtils.isEmpty(calendarOwner) && !TextUtils.isEmpty(organizer)
                && !calendarOwner.equalsIgnoreCase(organizer)
                && CalendarUtils2.canEmailFromAccount(organizer, accountName)) {

            // The lists are reused, so this block must stay after the guest email intent is built;
            // otherwise that intent would only reach the organizer.
            requiredGuests.clear();
            optionalGuests.clear();

            // Only offered when the calendar owner is not the organizer, compared ignoring case.
            requiredGuests.add(organizer);

            // Same arguments as the guest email, but the only recipient is the organizer.
            emailIntent = CalendarUtils2.buildGuestEmailIntent(context, title, timeBegin,
                    isAllDay, "", requiredGuests, optionalGuests, calendarOwner);

            menuItem = new MenuItemDetails(emailIntent, 26, packageName,
                    R.string.email_organizer_label,
                    R.drawable.bbcalendar_ic_contact_picture);
            menuItem.setProfile(
                    requestedItem.getProfile());
            itemDetails.add(menuItem);
        }

        // Delete
        deleteIntent = new Intent(Intent.ACTION_DELETE);
        // Delete is added for every event that reaches this point, whether or not it can be
        // edited.
        if (uri != null) {
            deleteIntent.setData(uri);
        } else {
            // set the uri to just CONTENT_URI
            deleteIntent.setData(Events.CONTENT_URI);
        }
        // Same both-or-neither rule for instance times as for the info intent.
        if (timeBegin >= 0 && timeEnd >= 0) {
            deleteIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, timeBegin);
            deleteIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, timeEnd);
        }
        // The delete item uses action id 1, the only id that mergeMenuItems merges.
        menuItem = new MenuItemDetails(deleteIntent, 1, packageName,
                R.string.delete_label,
                R.drawable.bbcalendar_ic_contact_picture);
        menuItem.setProfile(
                requestedItem.getProfile());
        itemDetails.add(menuItem);

        return itemDetails;
    }

    /**
     * Loads the message for the requested URI and builds meeting items from it; returns an empty
     * list when no message is found.
     */
    private ArrayList<MenuItemDetails> getItemsForRequest(RequestedItem requestedItem, int
            requestedType) {
        Context context = getMenuContext();
        Uri uri = requestedItem.getItem();
        ArrayList<MenuItemDetails> itemDetails = new ArrayList<MenuItemDetails>();

        MessageValue message = MessageValue.loadMessageByUri(context, uri, false);
        if (message == null) {
            Logger.logWarning(LOG_TAG, "No message returned for URI=%s", uri);
        } else {
            // The empty list created above is replaced by the builder's list.
            itemDetails = buildMessageItems(message, requestedType);
        }
        return itemDetails;
    }

    /**
     * Builds meeting items for one message. Types 8 and 16 give a single view item. Type 7 gives
     * answer items, but only when the current account did not send the message and the invite can
     * be answered. Any other type gives an empty list.
     */
    private ArrayList<MenuItemDetails> buildMessageItems(MessageValue message,
                                                         int requestedType) {
        MenuItemDetails menuItem;
        Context context = getMenuContext();
        String packageName = context.getPackageName();

        ArrayList<MenuItemDetails> itemDetails = new ArrayList<MenuItemDetails>();

        // Attachments, bodies and contacts are reloaded first, because fillMeetingIntent reads all
        // three to find the ICS URI, the body text and the attendees.
        message.reloadAttachments(context);
        message.reloadBodies(context);
        message.reloadContacts(context);

        // For type 7 this intent is not shown; it only carries the extras that handleMeetingInvite
        // reads back.
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        // Meeting extras must be put before handleMeetingInvite, which reads "ics_uri", "account",
        // "meeting_info" and the attendee lists from this intent.
        putMeetingExtras(viewIntent, message);

        // The message URI is passed as a string under "message_id".
        viewIntent.putExtra("account_id", message.accountId);
        viewIntent.putExtra("message_id", message.entityUri.toString());

        // Set Message Sender
        String[] senders = message.getContactAddresses(1);
        // This sets "sender" again, to the first address of field type 1, replacing the value
        // fillMeetingIntent may have put.
        if (senders != null && senders.length > 0) {
            viewIntent.putExtra("sender", senders[0]);
        }

        // Types 8 and 16 build the same view item.
        if (requestedType == 8) {
            menuItem = new MenuItemDetails(viewIntent, 50,
                    packageName, R.string.event_info_title_invite, R.drawable.bbcalendar_ic_contact_picture);
            itemDetails.add(menuItem);
        } else if (requestedType == 16) {
            menuItem = new MenuItemDetails(viewIntent, 50,
                    packageName, R.string.event_info_title_invite, R.drawable.bbcalendar_ic_contact_picture);
            itemDetails.add(menuItem);
        } else if (requestedType == 7 && !isOwnMessage
                (message)) {
            // Returns 0 when the invite cannot be answered and 2 when it can; no other value comes
            // back.
            int meetingType =
                    handleMeetingInvite(viewIntent, message);

            // Any non-zero type adds accept and decline, each on its own intent with fresh meeting
            // extras.
            if (meetingType != 0) {
                // Each answer intent uses ACTION_ANSWER and differs only in the attendee status
                // extra.
                Intent acceptIntent = new Intent(Intent.ACTION_ANSWER);
                putMeetingExtras(acceptIntent, message);
                acceptIntent.putExtra(Attendees.ATTENDEE_STATUS,
                        Attendees.ATTENDEE_STATUS_ACCEPTED);
                menuItem = new MenuItemDetails(acceptIntent, 70, packageName,
                        R.string.response_accept, R.drawable.bbcalendar_ic_contact_picture);
                itemDetails.add(menuItem);
                Intent declineIntent = new Intent(Intent.ACTION_ANSWER);
                putMeetingExtras(declineIntent, message);
                declineIntent.putExtra(Attendees.ATTENDEE_STATUS,
                        Attendees.ATTENDEE_STATUS_DECLINED);
                menuItem = new MenuItemDetails(declineIntent, 71,
                        packageName, R.string.response_decline, R.drawable.bbcalendar_ic_contact_picture);
                itemDetails.add(menuItem);
            }

            // Tentative is added only for type 2, after accept and decline.
            if (meetingType == 2) {
                Intent tentativeIntent = new Intent(Intent.ACTION_ANSWER);
                putMeetingExtras(tentativeIntent, message);
                tentativeIntent.putExtra(Attendees.ATTENDEE_STATUS,
                        Attendees.ATTENDEE_STATUS_TENTATIVE);
                menuItem =
                        new MenuItemDetails(tentativeIntent, 72, packageName,
                                R.string.response_tentative, R.drawable.bbcalendar_ic_contact_picture);
                itemDetails.add(menuItem);
            }
        }
        return itemDetails;
    }

    /**
     * Returns true only when the first contact with field type 1 matches the message account's
     * name, ignoring case.
     */
    private boolean isOwnMessage(MessageValue message) {
        Context context = getMenuContext();
        // Reads the contacts already loaded on the message; buildMessageItems reloads them before
        // this call.
        ArrayList<String> senders = getContactAddresses(message.getContacts(),
                1);
        if (senders != null && !senders.isEmpty()) {
            // Without a loadable account the message is treated as not the user's own.
            AccountValue account = AccountValue.loadAccount(context, message.accountId);
            if (account != null) {
                String sender = senders.get(0);
                // A null sender address counts as not own.
                return (sender != null && sender.equalsIgnoreCase(account.mName));
            }
        }
        return false;
    }

    /**
     * Loads the invite from the intent's ICS URI, or from its meeting info, into a
     * CalendarLoadCallback. It returns 2 and marks the callback accepted when
     * EventQuickResponseActivity says the invite can be answered, and 0 otherwise.
     */
    private int handleMeetingInvite(Intent intent, MessageValue bundle) {
        Context context = getMenuContext();
        int meetingType;
        String mIcsUri;
        String mAccount;
        String mAccountType;
        String mMeetingInfo;
        ArrayList<String> mAttendees;
        ArrayList<String> mCcAttendees;

        // Every value here comes from extras that putMeetingExtras set on the same intent.
        mIcsUri = intent.getStringExtra("ics_uri");
        mAccount = intent.getStringExtra("account");
        mAccountType = intent.getStringExtra("account_type");
        mMeetingInfo = intent.getStringExtra("meeting_info");
        mAttendees = intent.getStringArrayListExtra("attendees_to");
        mCcAttendees = intent.getStringArrayListExtra("attendees_cc");

        // The last constructor argument is passed as false.
        CalendarLoadCallback callback =
                new CalendarLoadCallback(context, mAccount, mAccountType, false);
        try {
            // An ICS attachment URI takes priority; the meeting info is only used when there is
            // none.
            if (!TextUtils.isEmpty(mIcsUri)) {
                callback.loadIcs(Uri.parse(mIcsUri));
            } else {
                // With neither an ICS URI nor meeting info, nothing is loaded and the callback
                // keeps its initial state.
                if (!TextUtils.isEmpty(mMeetingInfo)) {
                    String strippedBody = "";
                    // Only the first body is used, with its HTML stripped; with no body an empty
                    // string is passed.
                    if (bundle.getBodies() != null && bundle.getBodies().size() > 0) {
                        String body = bundle.getBodies().get(0).getDataAsString();
                        strippedBody = CalendarUtils2.stripHtml(body);
                    }
                    // The sender and state are taken from the message itself, not from intent
                    // extras.
                    callback.loadWbxml(mMeetingInfo, mAttendees, mCcAttendees,
                            bundle.sender,
                            strippedBody, bundle.getState());
                }
            }
            // Moves the attendee cursor to its first row when it has rows.
            if (callback.attendeesCursor != null && callback.attendeesCursor.getCount() > 0) {
                callback.attendeesCursor.moveToFirst();
            }
        } catch (Exception e) {
            Logger.logException(LOG_TAG, e, "probable permissions exception");
        }
        // Determine if this is an invite allowing user responses
        if (!EventQuickResponseActivity.isInviteActionable(callback, null)) {
            // A failed load above also reaches this check.
            meetingType = 0;
        } else {
            // markAccepted is called on the callback before the type is returned.
            callback.markAccepted();
            meetingType = 2;
        }
        return meetingType;
    }

    /**
     * Fills the meeting extras with the menu context.
     */
    private void putMeetingExtras(Intent intent, MessageValue bundle) {
        Context context = getMenuContext();
        fillMeetingIntent(intent, bundle, context);
    }

    /**
     * Puts the meetings MIME type, message state, account, body and either the ICS attachment URI
     * or the meeting info plus sender and attendee lists on the intent. handleMeetingInvite later
     * reads these back.
     */
    public static void fillMeetingIntent(Intent intent, MessageValue bundle, Context context) {
        String icsUri = null;
        // The intent type is always the meetings MIME type, whatever the message's own type.
        intent.setType(mCalendarMeetingsMime);
        // The message state is passed as "flags".
        intent.putExtra("flags", bundle.getState());
        // The account is loaded each time this is called; with no account, "account" and
        // "account_type" are left off.
        AccountValue account = AccountValue.loadAccount(context, bundle.accountId);
        if (account != null) {
            intent.putExtra("account", account.mName);
            intent.putExtra("account_type", account.type);
        }
        // Finds the first attachment whose MIME type is text/calendar or application/ics, ignoring
        // case.
        List<MessageAttachmentValue> attachments = bundle.getAttachments();
        if (attachments != null) {
            for (MessageAttachmentValue attachment : attachments) {
                // Stops at the item after the first match, so a later ICS attachment never
                // replaces an earlier one.
                if (icsUri != null) {
                    break;
                }
                // attachment.mimeType is called directly, so each attachment is expected to have a
                // MIME type.
                if (attachment.mimeType.equalsIgnoreCase("text/calendar") ||
                        attachment.mimeType.equalsIgnoreCase("application/ics")) {
                    icsUri = attachment.uri;
                }
            }
        }
        // Only the first body is used, with its HTML stripped.
        if (bundle.getBodies() != null && bundle.getBodies().size() > 0) {
            String body = bundle.getBodies().get(0).getDataAsString();
            String strippedBody = CalendarUtils2.stripHtml(body);
            // Example: a stripped body of "  \n " has no characters once whitespace is removed, so
            // an empty string is put instead.
            if (strippedBody != null && TextUtils.isEmpty(strippedBody.replaceAll("\\s+", ""))) {
                strippedBody = "";
            }
            intent.putExtra("body", strippedBody);
        }
        // With an ICS URI, only "ics_uri" is added, and meeting info, sender and attendee lists
        // are left off.
        if (icsUri != null && !icsUri.isEmpty()) {
            intent.putExtra("ics_uri", icsUri);
        } else {
            // An empty meeting info string is not added.
            if (bundle.meetingInfo != null && !bundle.meetingInfo.isEmpty()) {
                intent.putExtra("meeting_info", bundle.meetingInfo);
            }
            // Addresses are split by contact field type: 1 goes to "sender" (first only), 0 to
            // "attendees_to" and 2 to "attendees_cc".
            List<MessageContactValue> contacts = bundle.getContacts();
            if (!contacts.isEmpty()) {
                // Empty lists are left off, so a reader gets null for a missing list extra.
                ArrayList<String> senders = getContactAddresses(contacts,
                        1);
                if (!senders.isEmpty()) {
                    intent.putExtra("sender", senders.get(0));
                }
                // The same list variable is reused for each field type; each result is a new list.
                senders = getContactAddresses(contacts,
                        0);
                if (!senders.isEmpty()) {
                    intent.putStringArrayListExtra("attendees_to", senders);
                }
                // Addresses of field type 2 become "attendees_cc".
                senders = getContactAddresses(contacts,
                        2);
                if (!senders.isEmpty()) {
                    intent.putStringArrayListExtra("attendees_cc", senders);
                }
            }
        }
    }

    /**
     * Loads the message for request types 7 and 1 and builds the invite item. For other types
     * nothing is loaded, and buildInviteItems, which checks the same two types, returns an empty
     * list.
     */
    private ArrayList<MenuItemDetails> buildEmailItems(RequestedItem requestedItem,
                                                       int requestedType) {
        ArrayList<MenuItemDetails> itemDetails = new ArrayList<MenuItemDetails>();
        MessageValue message = null;
        // Example: type 8 skips this block, so a null message goes to buildInviteItems, which
        // returns an empty list without reading it.
        if (requestedType == 7 ||
                requestedType == 1) {

            Context context = getMenuContext();
            Uri uri = requestedItem.getItem();
            try {
                // A load failure is logged and handled the same way as a missing message.
                message = MessageValue.loadMessageByUri(context, uri, false);
            } catch (Exception e) {
                Logger.logException(LOG_TAG, e, "caught exception trying to retrieve message(s)");
            }
            // A missing message gives an empty list.
            if (message == null) {
                Logger.logWarning(LOG_TAG, "No message returned for URI=%s", uri);
                return itemDetails;
            }
        }
        // buildInviteItems is also called directly by loadMenuItems for conversation messages, so
        // it keeps its own type check.
        itemDetails = buildInviteItems(message, requestedType);
        return itemDetails;
    }

    /**
     * Builds one "invite to" item that opens EditEventActivity to insert a new event, with the
     * message's subject as title and its other contacts as invitees. Returns an empty list for
     * other request types or when the message has no contacts.
     */
    private ArrayList<MenuItemDetails> buildInviteItems(MessageValue bundle, int requestedType) {
        MenuItemDetails menuItem;
        ArrayList<MenuItemDetails> itemDetails = new ArrayList<MenuItemDetails>();
        // This check is the only thing that keeps a null message from being used when
        // buildEmailItems skipped loading.
        if (requestedType == 7 ||
                requestedType == 1) {
            Context context = getMenuContext();
            // Contacts are reloaded before reading, so the invitee list reflects the stored
            // message.
            bundle.reloadContacts(context);

            List<MessageContactValue> contacts = bundle.getContacts();
            if (contacts != null && !contacts.isEmpty()) {
                // The new event gets the message's profile id, busy availability and the message
                // subject as its title.
                Intent inviteMsgIntent = new Intent(Intent.ACTION_INSERT)
                        .setData(Events.CONTENT_URI)
                        .putExtra("com.garrobex.extras.profile.id", bundle.profileId)
                        .putExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY)
                        .putExtra(Events.TITLE, bundle.subject);
                // Sets the class explicitly, so the intent opens this app's EditEventActivity.
                inviteMsgIntent.setClass(context, EditEventActivity.class);
                String activeAddress = null;
                // The account's name is also the address left out of the invitees; with no
                // account, nothing is left out.
                AccountValue account = AccountValue.loadAccount(context, bundle.accountId);
                if (account != null) {
                    inviteMsgIntent.putExtra("account", account.mName);
                    inviteMsgIntent.putExtra("account_type", account.type);
                    activeAddress = account.mName;
                }
                // The user's address is removed by exact, case-sensitive comparison with the
                // account name.
                ArrayList<String> allContacts = getOtherAddresses(contacts, activeAddress);
                // Example: a list of "a@x" and "b@y" prints as "[a@x, b@y]"; removing the brackets
                // leaves "a@x, b@y".
                String allContactsStr = allContacts.toString().replaceAll("[\\[\\]]", "");
                // EXTRA_EMAIL is put as one comma-separated string, not as a string array.
                inviteMsgIntent.putExtra(Intent.EXTRA_EMAIL, allContactsStr);

                // Action id 62 is used for the invite item.
                menuItem = new MenuItemDetails(inviteMsgIntent, 62,
                        context.getPackageName(), R.string.event_info_title_invite_to, R.drawable.bbcalendar_ic_contact_picture);
                itemDetails.add(menuItem);
            }
        }
        return itemDetails;
    }

    /**
     * Returns, in order, the addresses of contacts with the given field type; duplicates are kept,
     * and null input gives an empty list.
     */
    private static ArrayList<String> getContactAddresses(List<MessageContactValue> contacts,
                                                                 int fieldType) {
        ArrayList<String> addresses = new ArrayList<String>();
        if (contacts != null) {
            for (int i = 0; i < contacts.size(); i++) {
                MessageContactValue contact = contacts.get(i);
                // Field types are compared as plain ints; callers here use 0, 1 and 2.
                if (contact.fieldType == fieldType) {
                    addresses.add(contact.address);
                }
            }
        }
        return addresses;
    }

    /**
     * Returns every contact address except those equal to userEmail, keeping order; a null
     * userEmail keeps every address.
     */
    private static ArrayList<String> getOtherAddresses(List<MessageContactValue>
                                                                       contacts, String userEmail) {
        ArrayList<String> addresses = new ArrayList<String>();
        if (contacts != null) {
            for (MessageContactValue contact: contacts) {
                // The comparison is case-sensitive, unlike the equalsIgnoreCase checks in
                // isOwnMessage and buildEventItems.
                if (!contact.address.equals(userEmail)) {
                    addresses.add(contact.address);
                }
            }
        }
        return addresses;
    }
}
