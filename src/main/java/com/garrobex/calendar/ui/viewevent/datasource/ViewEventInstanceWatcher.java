/*
 * Pulls the target event instance and its neighbours out of a loaded instance cache and pushes
 * them into a ViewEventDataSource. When instances load, onInstancesLoaded walks each day from
 * rangeStart to rangeEnd, gathers two lists from each day's DailyInstances, and sorts the
 * neighbours. It then uses findTargetInstance to match on event id, profile id and start time. The
 * neighbours are always delivered; the event, calendar and account fields follow only on a match.
 * The data source is held weakly, and the instanceFound flag carries over between load callbacks.
 */
package com.garrobex.calendar.ui.viewevent.datasource;

import static com.garrobex.common.ui.util.Preconditions.checkNotNull;

import android.provider.CalendarContract;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.dataloader.DataLoaderConnection;
import com.garrobex.calendar.dataloader.cache.instances.AbstractInstanceCache;
import com.garrobex.calendar.dataloader.cache.instances.DailyInstances;
import com.garrobex.calendar.entity.calendar.AbstractCalendar;
import com.garrobex.calendar.entity.instance.AbstractInstance;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Receives the instances between the given range and updates the parent
 * {@link ViewEventDataSource} with the information of the target instance.
 */
public class ViewEventInstanceWatcher implements DataLoaderConnection.InstancesCallback {

    private static final String TAG = "ViewEventInstanceCallback";

    /**
     * Held weakly so that a pending loader callback does not keep the data source alive. Once the
     * data source is collected, callbacks only log a warning.
     */
    private final WeakReference<ViewEventDataSource> watcherRef;
    private final long profileId;
    private final long startUtcMillis;
    private final GregorianCalendar rangeStart;
    private final GregorianCalendar rangeEnd;
    private final long eventId;
    /**
     * Set on the first match and never cleared. A later load that misses the target then sends
     * null to onTargetInstanceReady, while a miss before any match sends nothing.
     */
    private boolean instanceFound;

    public ViewEventInstanceWatcher(final ViewEventDataSource watcher, final GregorianCalendar rangeStart, final GregorianCalendar rangeEnd, long eventId, long profileId, long startUtcMillis) {
        checkNotNull(watcher);
        checkNotNull(rangeStart);
        checkNotNull(rangeEnd);

        watcherRef = new WeakReference<ViewEventDataSource>(watcher);
        this.profileId = profileId;
        this.startUtcMillis = startUtcMillis;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.eventId = eventId;
    }

    @Override
    public void onInstancesLoaded(String key, AbstractInstanceCache cache) {
        checkNotNull(key);
        checkNotNull(cache);

        LogUtils.debug(TAG, "onInstancesChanged");

        final ViewEventDataSource watcher = watcherRef.get();
        if (watcher != null) {

            List<AbstractInstance> neighbouringInstances = new ArrayList<AbstractInstance>();
            List<AbstractInstance> potentialTargetInstances = new ArrayList<AbstractInstance>();
            // Walks a copy in rangeStart's time zone, so the caller's rangeStart is not advanced
            // by the loop.
            GregorianCalendar currentDate = new GregorianCalendar(rangeStart.getTimeZone());
            currentDate.setTimeInMillis(rangeStart.getTimeInMillis());
            // The end is inclusive. A range from midnight on day D to mid-morning on day D+2
            // visits D, D+1 and D+2, then stops when the next midnight falls after rangeEnd.
            while (currentDate.compareTo(rangeEnd) <= 0) {
                final DailyInstances daily = cache.getDailyInstances(new DateKey(currentDate));
                if (daily != null) {
                    // Each day's instances are read twice, with true and with false. Only the
                    // false list is searched for the target; the true list is what gets delivered
                    // as neighbours.
                    neighbouringInstances.addAll(daily.getInstances(true));
                    potentialTargetInstances.addAll(daily.getInstances(false));
                }
                currentDate.add(Calendar.DAY_OF_YEAR, 1);
            }

            // The neighbours are sorted by AbstractInstance's natural ordering, because days can
            // add instances in any order.
            Collections.sort(neighbouringInstances);

            AbstractInstance targetInstance = findTargetInstance(potentialTargetInstances, eventId, profileId, startUtcMillis);
            // Neighbours are delivered before the target is checked, so they reach the data source
            // whether or not a match is found.
            watcher.onNeighbouringInstancesReady(neighbouringInstances);
            if (targetInstance != null) {
                instanceFound = true;
                // A match was found
                watcher.onTitleReady(targetInstance.getTitle());
                watcher.onAllDayReady(targetInstance.isAllDay());
                watcher.onLocationReady(targetInstance.getLocation());
                watcher.onAvailabilityReady(targetInstance.getAvailability());
                watcher.onRecurrenceReady(targetInstance.isRecurring());
                watcher.onExceptionReady(targetInstance.hasOriginal());
                watcher.onRecurrenceRuleReady(targetInstance.getRrule());
                watcher.onOriginalIdReady(targetInstance.getOriginalId());
                watcher.onOrganiserReady(targetInstance.getOrganizer());
                watcher.onEventStatusReady(targetInstance.getEventStatus());

                AbstractCalendar calendar = targetInstance.getCalendar();
                watcher.onCalendarColourReady(calendar.getColor());
                watcher.onCalendarOwnerReady(calendar.getOwnerAccount());
                watcher.onCalendarNameReady(calendar.getDisplayName());
                watcher.onAccountNameReady(calendar.getAccountName());
                watcher.onAccountTypeReady(calendar.getAccountType());
                watcher.onCalendarEditableReady(calendar.isWritable());
                watcher.onCalendarReadOnlyReady(calendar.isReadOnly());
                // A match proves the event's calendar exists, so calendar-missing is cleared here.
                watcher.onCalendarMissingReady(false);
                watcher.onTargetInstanceReady(targetInstance);

                watcher.onCalendarIdReady(targetInstance.getCalendarId());

                watcher.onIsPrivateReady(targetInstance.getAccessLevel() == CalendarContract.Events.ACCESS_PRIVATE);
                watcher.onHasAttachmentsReady(targetInstance.hasAttachments());

                // The effective colour and attendee access are only pushed to
                // ContentProviderEventSource watchers. Attendee access is the inverse of the
                // calendar's ownership flag.
                if (watcher instanceof ContentProviderEventSource) {
                    watcher.onEventColourReady(targetInstance.getEffectiveColour());
                    watcher.onCanAccessAttendeesReady(!calendar.isOwner());
                }
            } else {
                LogUtils.error(TAG, "Couldn't find instance eventId:%d profileId:%d startUTCMillis:%d", eventId, profileId, startUtcMillis);
                // only set to this if we had already found it and now we can't
                if (instanceFound) {
                    watcher.onTargetInstanceReady(null);
                }
            }
        } else {
            // No fields are pushed once the data source is gone.
            LogUtils.warn(TAG, "callback to watcher but parent has been garbage collected");
        }
    }

    /**
     * Loop through each {@link AbstractInstance} in instances until a match is found and return
     * it.
     *
     * @param instances the list to search through
     * @param eventId   the event id to search for
     * @param profileId the profile id to search for
     * @param startTimeMillis the start time to search for
     * @return a matching {@link AbstractInstance}, null if no matches are found.
     */
    public static AbstractInstance findTargetInstance(final List<AbstractInstance> instances, final long eventId, final long profileId, final long startTimeMillis) {
        LogUtils.debug(TAG, "getTargetInstance");
        AbstractInstance instance = null;
        checkNotNull(instances);

        // A linear scan that returns the first instance matching all three values, so with
        // duplicates the earlier one in list order wins. An empty list returns null.
        for (AbstractInstance i : instances) {
            LogUtils.debug(TAG, "got instance type=%d profileId=%d eventId=%d begin=%d title=%s", i.getType(), i.getProfileId(), i.getEventId(), i.getStartMillis(), i.getTitle());

            //Return early if we have a matching instance
            if ((i.getEventId() == eventId) && (i.getProfileId() == profileId) && (i.getStartMillis() == startTimeMillis)) {
                instance = i;
                LogUtils.debug(TAG, "is target");
                break;
            }
        }
        return instance;
    }
}
