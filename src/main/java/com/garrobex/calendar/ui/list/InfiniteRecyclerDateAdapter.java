/*
 * Presents a scrollable list of days drawn from a chain of date segments. Each segment watches 61
 * calendar days through the data loader under its own tag and keeps only the days that
 * shouldInclude accepts. A new segment is held as pending until its first load arrives; it is then
 * attached at the bottom or the top of the window and the RecyclerView is notified, and later
 * loads of an attached segment report size changes. A normalizer, posted after scrolls, loads and
 * index changes, adds a segment or trims an end segment so that enough items surround the index
 * date, and rebuilds the window when the index date leaves it. Scrolling to a date outside the
 * window moves the index date, and the scroll is retried on segment loads and scroll events until
 * the target item reaches the top of the list.
 */
package com.garrobex.calendar.ui.list;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.dataloader.DataLoaderConnection;
import com.garrobex.calendar.dataloader.cache.instances.AbstractInstanceCache;
import com.garrobex.calendar.dataloader.cache.instances.DailyInstances;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.common.ui.util.Preconditions;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * <p>Adapter that lists dates from a window of watched date segments, which grows and shrinks around an index date.</p>
 */
public abstract class InfiniteRecyclerDateAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface DateListener {
        public void onDateChanged(DateKey date);
    }

    /**
     * Receiver supplied at construction; it may be null.
     */
    protected DateListener listener = null;

    /*
        Main Data
     */

    protected final RecyclerView recyclerView;
    protected final Context mContext;

    /**
     * Date the window is built around; the normalizer sizes the padding on both sides of its item
     * and rebuilds the window when this date falls outside topDate..bottomDate.
     */
    protected DateKey indexDate;
    /**
     * Latest date covered by the attached segments; it moves to a bottom segment's endDate when
     * that segment is attached or the last one is trimmed.
     */
    protected DateKey bottomDate;
    /**
     * Earliest date covered by the attached segments; it moves to a top segment's startDate.
     * findIndex treats any date outside topDate..bottomDate as not listed.
     */
    protected DateKey topDate;
    /**
     * Target of a scroll still in progress; it stays non-null until handleScrolled sees the target
     * reached, and rescrollIfNeeded re-applies it whenever segments change.
     */
    protected DateKey scrollTargetDate;

    /**
     * Attached segments in ascending date order, each starting the day after the previous one
     * ends; adapter positions are counted through them in this order.
     */
    protected LinkedList<WatchRange> segments = new LinkedList<>();

    private final DataLoaderConnection dataLoader;
    /**
     * Minimum number of items the normalizer keeps at and below the index item; its targets are
     * three times this below the index and twice this above it.
     */
    private int focusAreaSize = 1;

    /*
        State
     */

    private WatchRange pendingTopSegment = null;
    /**
     * A segment that is watched but not yet attached. While either pending field is set,
     * queueNormalizer posts nothing, and onSegmentReady attaches the segment at the bottom when
     * this field is the one set.
     */
    private WatchRange pendingBottomSegment = null;
    /**
     * Tags released by stopped segments; they are reused before a new tag is numbered.
     */
    private final LinkedList<String> tagPool = new LinkedList<>();
    private int tagCounter = 0;
    /**
     * True from posting the normalizer until it runs, so repeated triggers collapse into one pass.
     */
    private boolean normalizerQueued = false;

    // Abstract Interface

    /**
     * Specialized Adapter implementations override this to provide filtering on the data
     *
     * @param date
     *         Calendar object matching the parameter {@code instances}
     * @param instances
     *         A list instances for the day represented by {@code date}
     * @return true The {@code instances} list is eligible for inclusion in the adapter.
     */
    public abstract boolean shouldInclude(Calendar date, DailyInstances instances);

    /**
     * Provides the context's LayoutManager to implementations. It is called by the normalizer before it
     * recomputes the padding around the index date.
     *
     * @param layoutManager
     *         The layoutManager in use by the data adapter's RecyclerView context.
     */
    protected abstract void onLayoutManagerReady(RecyclerView.LayoutManager layoutManager);

    /*
        Construction
     */

    /**
     * @param recyclerView
     *         The RecyclerView context in which the items delivered by this adapter will live.
     * @param dataLoader
     *         The DataLoader from which instances will be obtained
     * @param initialDate
     *         The initial date to be monitored by the adapter
     * @param listener
     *         A listener for date changes, may be null.
     */
    public InfiniteRecyclerDateAdapter(RecyclerView recyclerView, DataLoaderConnection dataLoader, DateKey initialDate, DateListener listener) {

        super();

        Preconditions.checkNotNull(recyclerView);
        Preconditions.checkNotNull(dataLoader);
        Preconditions.checkNotNull(initialDate);

        LogUtils.debug("InfRecAdapter", "InfiniteRecyclerDateAdapter(.., .., %s, %s)", initialDate.toString(), listener == null ? "null" : "..");

        this.recyclerView = recyclerView;
        this.mContext = recyclerView.getContext();
        this.dataLoader = dataLoader;
        this.listener = listener;

        bottomDate = new DateKey(initialDate);
        topDate = bottomDate;
        indexDate = bottomDate;

        // Scroll events from this RecyclerView drive scroll completion and normalization; events
        // that report another RecyclerView are logged and ignored.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView r, int newState) {
                if (r != recyclerView) {
                    LogUtils.error("InfRecAdapter", "onScrollStateChanged received unexpected RecyclerView instance: %s - Expected: %s", r.toString(), recyclerView.toString());
                } else {
                    super.onScrollStateChanged(recyclerView, newState);
                    handleScrollState(recyclerView, newState);
                }
            }

            @Override
            public void onScrolled(RecyclerView r, int x, int y) {
                if (r != recyclerView) {
                    LogUtils.error("InfRecAdapter", "onScrolled received unexpected RecyclerView instance: %s - Expected: %s", r.toString(), recyclerView.toString());
                } else {
                    super.onScrolled(recyclerView, x, y);
                    handleScrolled(recyclerView, x, y);
                }
            }
        });

        // Starts loading the first segment; nothing is listed until its first load reaches
        // onSegmentReady.
        resetWindow(initialDate, focusAreaSize);
    }

    /**
     * Stop watching this adapter's segments.
     */
    public void onDestroy() {

        // Stop monitoring...
        for (WatchRange segment : segments) {
            segment.stopWatching();
        }
        // Pending segments are not in segments yet but still hold a watch, so they are stopped
        // separately.
        if (pendingTopSegment != null) { pendingTopSegment.stopWatching(); }
        if (pendingBottomSegment != null) { pendingBottomSegment.stopWatching(); }
    }


    /*
        Position and Movement
     */

    /**
     * Causes the adapter to reset it's entire date range to {@code date} and center itself around {@code date}
     *
     * @param date
     *         The content-date around which this adapter will center
     * @param padding The minimum size of the focus area around the index date
     */
    protected void resetWindow(DateKey date, int padding) {

        LogUtils.debug("InfRecAdapter", "resetWindow(%s, %d)", date.toString(), padding);

        // resetWindow leaves segments untouched; the normalizer empties them and notifies the
        // RecyclerView before it calls this.
        bottomDate = date;
        topDate = date;
        indexDate = date;
        focusAreaSize = padding;

        // Add a minimal segment and get things going...
        Calendar calendar = UserTimezone.calendarForDateKey(mContext, date);
        // The loader walks the span from start to end inclusively, so adding 60 days gives a
        // segment of 61 calendar days before filtering.
        calendar.add(Calendar.DAY_OF_YEAR, 60);

        DateKey endDate = new DateKey(calendar);
        // Held as the pending bottom segment so that onSegmentReady appends it and queueNormalizer
        // stays idle until it loads.
        pendingBottomSegment = new WatchRange(date, endDate);
        pendingBottomSegment.startWatching(date, endDate);
    }

    /**
     * Called when the scroll state changes; queues a normalization pass.
     *
     * @param newState
     *      The new state
     */
    protected void handleScrollState(RecyclerView rv, int newState) { queueNormalizer(); }

    /**
     * Called when the list scrolls; completes or retries a pending scroll and queues a normalization pass.
     *
     * @param x
     *         movement on the x-axis.
     * @param y
     *         movement on the y-axis.
     */
    protected void handleScrolled(RecyclerView rv, int x, int y) {

        // Only a pending scroll is checked, and only with a LinearLayoutManager, because
        // completion relies on the first and last visible positions.
        if (scrollTargetDate != null) {
            RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                int index = ((LinearLayoutManager)layoutManager).findFirstVisibleItemPosition();
                // getDateKey yields null when the first visible position is -1 or past the end of
                // the list.
                DateKey checkTarget = this.getDateKey(index);
                int targetIndex = findIndex(scrollTargetDate);

                // Until the item at index carries the target date, or the target is on screen but
                // cannot move up to index, the scroll is repeated on every scroll event.
                if (checkTarget != null && scrollTargetDate.compareDate(checkTarget) == 0) {
                    onScrollComplete(index);
                } else if (targetIndex > index && targetIndex <= ((LinearLayoutManager)layoutManager).findLastVisibleItemPosition()) {
                    // The target lies below the first visible item but still on screen, for
                    // example near the end of the list where it cannot move further up, so the
                    // scroll counts as done at its own position.
                    onScrollComplete(targetIndex);
                } else {
                    // Target not reached yet, scroll again
                    scrollTo(scrollTargetDate);
                }
            }
        }
        // Every scroll event also queues a pass that rechecks the padding around the index date.
        queueNormalizer();
    }

    /*
        Instance Access
     */

    protected DailyInstances getInstances(DateKey key) {

        // Returns the instances from the first segment that lists key, or null when no attached
        // segment lists that day, either because shouldInclude rejected it or because it is
        // outside the window.
        DailyInstances instances = null;

        for (WatchRange segment : segments) {

            instances = segment.getInstances(key);
            if (instances != null) { break; }
        }

        return instances;
    }

    public DateKey getDateKey(int index) {

        // Maps an adapter position to a date by subtracting each segment's size in turn. With
        // sizes 40 and 50, position 45 becomes index 5 of the second segment; negative or
        // too-large positions yield null.
        int sc = 0;
        DateKey date = null;

        while (sc < segments.size() && index >= 0) {

            WatchRange currSegment = segments.get(sc);
            if (index < currSegment.getSize()) {

                date = currSegment.getDateKey(index);
                break;
            }

            index -= currSegment.getSize();
            sc += 1;

        }

        return date;
    }


    /**
     * Changes the adapter's index date and causes recalculation of the margin areas surrounding it
     *
     * @param date
     *         The day the adapter should return as it's current index date.
     */
    protected void setIndexDate(DateKey date) {

        Preconditions.checkNotNull(date, "setIndexDate(null)");

        LogUtils.verbose("InfRecAdapter", "setIndexDate(%s)", date);

        // Only the index changes here; the posted normalizer adjusts the window later and rebuilds
        // it if the date lies outside.
        indexDate = date;
        queueNormalizer();
    }


    /**
     * Changes the size of the focus area, and queues a job to ensure the margin data is within the new minimum range
     *
     * @param size
     *         The new minimum size of all the margin areas of the window
     */
    protected void setFocusAreaSize(int size) {

        LogUtils.verbose("InfRecAdapter", "setFocusAreaSize(%d)", size);

        focusAreaSize = size;
        queueNormalizer();
    }


    /*
        Adapter Implementation
     */

    @Override
    public int getItemCount() {

        // Counts listed days rather than calendar days, since segments hold only the days accepted
        // by shouldInclude.
        int count = 0;

        for (WatchRange curr : segments) {
            count += curr.getSize();
        }

        return count;
    }

    /*
        Functionality
     */

    private int findIndex(DateKey date) {

        // Returns the position of date or, if that day is not listed, of the nearest listed day
        // before it. It returns -1 when the date is outside topDate..bottomDate or no listed day
        // precedes it. Example: segments listing days 3 and 5, then 9, find day 7 at position 1.
        int index = -1;

        if (date.compareDate(topDate) < 0 || date.compareDate(bottomDate) > 0) {
            return index;
        }

        int offset = 0;

        for (int i=0; i<segments.size(); i++) {

            WatchRange currSeg = segments.get(i);

            // Segments are in ascending order, so once a segment starts after the date, no later
            // segment can hold it.
            if (date.compareDate(currSeg.startDate) < 0) {

                break;
            }

            if (date.compareDate(currSeg.endDate) <= 0) {

                int idx = currSeg.getIndex(date);
                if (idx >= 0) {

                    index = offset + idx;
                    break;
                }

                // The day was filtered out, so the last listed day before it in this segment is
                // taken; if none precedes it, the previous segment's last item stays.
                for (int e=0; e<currSeg.getSize(); e++) {

                    DateKey currDate = currSeg.getDateKey(e);
                    if (currDate.compareDate(date) < 0) {
                        index = offset + e;
                    } else { break; }
                }
            } else {

                // The whole segment lies before the date, so its last item is the best candidate
                // so far.
                if (currSeg.getSize() > 0) {
                    index = offset + currSeg.getSize() - 1;
                }
            }

            offset += currSeg.getSize();
        }

        return index;
    }


    /**
     * Re-applies a pending scroll after positions shift, since insertions or removals above the
     * target move it.
     */
    private void rescrollIfNeeded() {

        if (scrollTargetDate != null) {
            scrollTo(scrollTargetDate);
        }
    }


    /**
     * Scrolls the adapter content to focus on {@code date}
     *
     * @param date
     *         An instantiated DateKey to land on
     */
    public void scrollTo(DateKey date) {

        Preconditions.checkNotNull(date);

        LogUtils.info("InfRecAdapter", "scrollTo(%s)", date.toString());

        // Stopping any fling first keeps it from carrying the list past the requested position.
        recyclerView.stopScroll();

        int index = findIndex(date);
        // The date is not in the window: it is recorded and becomes the index date. The normalizer
        // then rebuilds the window around it, and rescrollIfNeeded retries when the new segment
        // loads.
        if (index < 0) {

            // Reset date range for index
            scrollTargetDate = date;
            setIndexDate(date);
        } else {

            // The target becomes the date actually at index, which can be an earlier listed day,
            // so handleScrolled compares against an item the list can really show.
            scrollTargetDate = getDateKey(index);

            // LinearLayoutManager can pin the item to the top with zero offset; other managers
            // only bring it into view.
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                ((LinearLayoutManager)layoutManager).scrollToPositionWithOffset(index, 0);
            } else {
                layoutManager.scrollToPosition(index);
            }
        }
    }


    protected void onScrollComplete(int finalIndex) {

        LogUtils.verbose("InfRecAdapter", "onScrollComplete");
        // Clearing the target stops handleScrolled and rescrollIfNeeded from scrolling again;
        // subclasses that override this receive the position where the target ended up.
        scrollTargetDate = null;
    }


    /*
        Callback responses
     */

    // oldSize is the segment's size before its dates were reloaded
    private void onSegmentSizeChanged(int segmentIndex, int oldSize) {

        // pad is the number of items in the segments before this one. Example: with pad 10,
        // shrinking from 5 to 3 removes 2 items at 13 and changes 10 to 12; growing from 3 to 5
        // changes 10 to 12 and inserts 2 items at 13.
        WatchRange segment = segments.get(segmentIndex);

        int newSize = segment.getSize();
        int pad = 0;
        int index;

        for (int i=0; i<segmentIndex; i++) {
            pad += segments.get(i).getSize();
        }

        if (oldSize > newSize) {
            index = pad + newSize;

            notifyItemRangeRemoved(index, oldSize - newSize);

            if (newSize > 0) {
                notifyItemRangeChanged(pad, newSize);
            }
        }
        else if (oldSize < newSize) {

            if (oldSize > 0) {
                notifyItemRangeChanged(pad, oldSize);
            }

            index = pad + oldSize;
            notifyItemRangeInserted(index, newSize - oldSize);
        } else {
            notifyItemRangeChanged(pad, newSize);
        }

        // Positions may have shifted, so a pending scroll is re-applied and the padding rechecked.
        rescrollIfNeeded();
        queueNormalizer();
    }

    private void onSegmentReady(WatchRange segment) {

        // Only a current pending segment is attached; a load arriving here for any other segment
        // is ignored.
        if (segment != pendingBottomSegment && segment != pendingTopSegment) {

            LogUtils.warn("InfRecAdapter", "Ignore stray segment ready.");
        } else {

            // Attach to top or bottom, as indicated by present of pendings...
            boolean toBottom= pendingBottomSegment != null;

            // Both pending fields are cleared so that queueNormalizer can post again once this
            // segment is attached.
            pendingBottomSegment = null;
            pendingTopSegment = null;

            if (toBottom) {

                // Read before appending, so it is the position of the new segment's first item.
                int index = getItemCount();

                segments.addLast(segment);
                // The window now reaches this segment's last calendar day, whether or not that day
                // is listed.
                bottomDate = segment.endDate;

                LogUtils.verbose("InfRecAdapter", "Window.notifySegmentReady() - Added to bottom(). Index: %d Size: %d NumSegments: %d", index, segment.getSize(), segments.size());
                notifyItemRangeInserted(index, segment.getSize());

            } else {

                segments.addFirst(segment);
                topDate = segment.startDate;

                LogUtils.verbose("InfRecAdapter", "Window.notifySegmentReady() - Added to top. Size: %d NumSegments: %d", segment.getSize(), segments.size());
                // Prepending shifts every existing item down by the segment's size.
                notifyItemRangeInserted(0, segment.getSize());
            }

            rescrollIfNeeded();
            queueNormalizer();
        }
    }

    /*
        Class Inner WatchRange
     */

    private class WatchRange implements DataLoaderConnection.InstancesCallback {

        /**
         * Days from startDate to endDate inclusive that shouldInclude accepted, in ascending
         * order; the list stays empty until the first load.
         */
        private final LinkedList<DateKey> dates = new LinkedList<>();
        /**
         * Position of each listed day within dates, so findIndex can look a date up without
         * scanning.
         */
        private final HashMap<DateKey, Integer> indexByDate = new HashMap<>();
        private final HashMap<DateKey, DailyInstances> instancesByDate = new HashMap<>();

        /**
         * Identifies this segment's watch to the data loader; a callback carrying any other tag is
         * ignored.
         */
        private final String tag;

        /**
         * Requested span, which stays fixed while the listed days change with each reload.
         */
        final DateKey startDate, endDate;

        public WatchRange(DateKey start, DateKey end) {

            Preconditions.checkNotNull(start, "InfRecAdapter.WatchRange.WatchRange(null, ..)");
            Preconditions.checkNotNull(end, String.format("InfRecAdapter" + ".WatchRange.WatchRange(%s, null)", start.toString()));

            startDate = start; endDate = end;
            tag = nextTag();

            LogUtils.verbose("InfRecAdapter", "WatchRange(%s, %s) - Start - Tag: %s", start, end, tag);
        }

        private void startWatching(DateKey start, DateKey end) {

            Calendar startCal = UserTimezone.calendarForDateKey(mContext, start, true);
            Calendar endCal = UserTimezone.calendarForDateKey(mContext, end, true);

            dataLoader.watchRange(tag, startCal, endCal, WatchRange.this);
        }

        public void stopWatching() {

            Set<String> tags = new HashSet<>(1);
            tags.add(tag);
            LogUtils.verbose("InfRecAdapter", "WatchRange.stopWatching() - Tag: %s", tag);

            // The loader's stop call takes a set, so a single-tag set is built.
            dataLoader.stopWatchingAll(tags);
            // The tag goes back to the pool for a later segment.
            releaseTag(tag);
        }

        public DailyInstances getInstances(DateKey date) {

            Preconditions.checkNotNull(date, "WatchRange.getInstances(null)");

            return instancesByDate.get(date);
        }

        public DateKey getDateKey(int index) {

            return dates.get(index);
        }

        public int getSize() {
            return dates.size();
        }

        public int getIndex(DateKey date) {

            Preconditions.checkNotNull(date, "WatchRange.getIndex(null)");

            Integer test = indexByDate.get(date);
            return test == null ? -1 : test;
        }

        /**
         * Rebuilds the listed days from the loaded cache, then routes the result: a pending
         * segment is attached, an attached one reports its size change, and one no longer in
         * segments stops watching.
         */
        @Override
        public void onInstancesLoaded(String callbackTag, AbstractInstanceCache instanceCache) {

            int length;

            LogUtils.verbose("InfRecAdapter", "WatchRange.onInstancesChanged(%s, ..)", callbackTag);

            if (callbackTag.compareTo(tag) != 0) {
                LogUtils.warn("InfRecAdapter", "WatchRange.onInstancesChanged - Unexpected callback for tag: %s, expected: %s", callbackTag, tag);
            } else {

                // The old size is kept for onSegmentSizeChanged, which needs it to tell removals
                // from insertions.
                length = dates.size();
                dates.clear();
                indexByDate.clear();
                instancesByDate.clear();

                Calendar endCal = UserTimezone.calendarForDateKey(mContext, endDate);
                Calendar curr = UserTimezone.calendarForDateKey(mContext, startDate);

                // Steps one day at a time through the inclusive span and passes each day's
                // instances from the cache to shouldInclude.
                for (; curr.compareTo(endCal) <= 0; curr.add(Calendar.DAY_OF_YEAR, 1)) {

                    DateKey dk = new DateKey(curr);
                    DailyInstances dailyInstances = instanceCache.getDailyInstances(dk);
                    if (shouldInclude(curr, dailyInstances)) {

                        dates.add(dk);
                        indexByDate.put(dk, dates.size() - 1);
                        instancesByDate.put(dk, dailyInstances);
                    }

                }

                // Only the first load of a pending segment attaches it; onSegmentReady clears the
                // pending field, so later loads take the other branch.
                if (this == pendingTopSegment || this == pendingBottomSegment) {

                    onSegmentReady(this);
                } else {
                    int index = segments.indexOf(this);
                    // A segment dropped by trimming or by a window rebuild may still receive a
                    // load; it stops watching here instead of changing the list.
                    if (index < 0) {
                        LogUtils.debug("InfRecAdapter", "WatchRange.onInstancesChanged(%s): orphaned segment...", callbackTag);
                        stopWatching();
                    }
                    else { onSegmentSizeChanged(index, length); }
                }
            }
        }
    }

    /*
        Tag pool
     */

    private String nextTag() {

        // Reuses a released tag when one exists, otherwise numbers a new one from tagCounter.
        // releaseTag adds at the front and this takes from the back, so the earliest released tag
        // is reused first.
        String tag;

        if (tagPool.size() < 1) {
            tag = "IRDATag" + Integer.toString(++tagCounter);
        } else {
            tag = tagPool.getLast();
            tagPool.removeLast();
        }

        return tag;
    }

    private void releaseTag(String tag) { tagPool.addFirst(tag); }

    /*
        Normalizer
     */

    private void queueNormalizer() {

        // Posts at most one pass at a time and none while a segment is pending; attaching that
        // segment queues the next pass.
        if (pendingBottomSegment == null && pendingTopSegment == null && !normalizerQueued) {

            normalizerQueued = true;

            // The pass runs later from the RecyclerView's message queue, after the callback that
            // queued it has returned.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {

                    // The flag is cleared first so that a trim below can queue a follow-up pass.
                    // The pending fields are checked again because a segment may have been started
                    // after posting.
                    normalizerQueued = false;
                    if (pendingBottomSegment != null || pendingTopSegment != null) {

                        LogUtils.verbose("InfRecAdapter", "queueNormalizer() - Busy.. (*2) - t: %s, b: %s",
                                pendingBottomSegment == null ? "null" :  pendingBottomSegment.tag,
                                pendingTopSegment == null ? "null" :  pendingTopSegment.tag
                                );
                        return;
                    }

                    // The index date has moved outside the window: drop all segments and rebuild around it.

                    if (indexDate.compareDate(topDate) < 0 || indexDate.compareDate(bottomDate) > 0) {

                        // The list is replaced before notifyDataSetChanged so that the
                        // RecyclerView sees no items; the old segments then stop watching.
                        LinkedList<WatchRange> oldSegments = segments;
                        segments = new LinkedList<>();

                        bottomDate = indexDate;
                        topDate = indexDate;
                        notifyDataSetChanged();

                        for (WatchRange curr : oldSegments) {
                            curr.stopWatching();
                        }

                        LogUtils.debug("InfRecAdapter", "normalizer() - Index Date out of range, resetting...");
                        // Starts a new pending bottom segment at the index date, which blocks
                        // further passes until it loads.
                        resetWindow(indexDate, focusAreaSize);

                        return;
                    }
                    // Runs before the padding is computed, so subclasses get the layout manager on
                    // every pass.
                    onLayoutManagerReady(recyclerView.getLayoutManager());

                    /*
                        Create New top and/or bottom Segment if needed
                     */

                    int index = findIndex(indexDate);
                    int segmentSize = getItemCount();
                    int padBottom;
                    int padTop;

                    if (index < 0) {
                        LogUtils.debug("InfRecAdapter", new Exception("Normalize did not find a target index"), "Normalize exception, TODO: More params here");
                        LogUtils.verbose("InfRecAdapter", "This line won't ever be hit! %s", getDateKey(index));
                    }

                    // padBottom counts the index item and every item below it; padTop counts the
                    // items above it. Example: 61 items with the index at 0 give padBottom 61 and
                    // padTop 0.
                    padBottom = segmentSize - index;
                    padTop = index;

                    // Too few items at and below the index, so the next 61 days after bottomDate
                    // are loaded.
                    if (padBottom < focusAreaSize) {

                        // Add new bottom!
                        Calendar nextCal = UserTimezone.calendarForDateKey(mContext, bottomDate);
                        nextCal.add(Calendar.DAY_OF_YEAR, 1);

                        DateKey startDate = new DateKey(nextCal);
                        nextCal.add(Calendar.DAY_OF_YEAR, 60);

                        DateKey endDate = new DateKey(nextCal);

                        LogUtils.debug("InfRecAdapter", "normalizer() - Focus area too small, adding new segment. Start: %s, End: %s", startDate, endDate);

                        pendingBottomSegment = new WatchRange(startDate, endDate);
                        pendingBottomSegment.startWatching(startDate, endDate);

                    } else {

                        // Does the upper and lower windows have enough room in one size or another to require trimming
                        // or additional segmentation?

                        int minSize = focusAreaSize * 2;

                        // Each pad becomes its shortfall from a target: three times focusAreaSize
                        // below, twice above; negative values mean surplus. With focusAreaSize 10
                        // in the example above, padBottom becomes 30 - 61 = -31 and padTop 20 - 0
                        // = 20, so a top segment is added.
                        padBottom = (minSize + focusAreaSize) - padBottom;
                        padTop = minSize - padTop;

                        // The bottom is extended only when its shortfall is positive and larger
                        // than the top's; otherwise a positive top shortfall wins.
                        if (padBottom > 0 && padBottom > padTop) {

                            // Add new bottom!
                            Calendar nextCal = UserTimezone.calendarForDateKey(mContext, bottomDate);
                            nextCal.add(Calendar.DAY_OF_YEAR, 1);

                            DateKey startDate = new DateKey(nextCal);
                            nextCal.add(Calendar.DAY_OF_YEAR, 60);

                            DateKey endDate = new DateKey(nextCal);

                            LogUtils.debug("InfRecAdapter", "normalizer() - Not enough bottom padding, adding new segment. Start: %s, End: %s", startDate, endDate);

                            pendingBottomSegment = new WatchRange(startDate, endDate);
                            pendingBottomSegment.startWatching(startDate, endDate);

                        } else if (padTop > 0) {

                            // Add new top!
                            Calendar nextCal = UserTimezone.calendarForDateKey(mContext, topDate);
                            // The top segment ends the day before topDate and starts 60 days
                            // earlier, 61 days in all.
                            nextCal.add(Calendar.DAY_OF_YEAR, -1);

                            DateKey endDate = new DateKey(nextCal);
                            nextCal.add(Calendar.DAY_OF_YEAR, -60);

                            DateKey startDate = new DateKey(nextCal);

                            LogUtils.debug("InfRecAdapter", "normalizer() - Not enough top padding, adding new segment. Start: %s, End: %s", startDate, endDate);

                            pendingTopSegment = new WatchRange(startDate, endDate);
                            pendingTopSegment.startWatching(startDate, endDate);

                        } else {

                            // Both sides meet their targets. The bottom is trimmed when its
                            // surplus is the larger one, and only if the whole last segment fits
                            // inside that surplus, so the padding never drops below target.
                            if (padBottom < 0 && padBottom < padTop) {

                                WatchRange segment = segments.getLast();

                                if (segment.getSize() <= (padBottom * -1)) {

                                    LogUtils.verbose("InfRecAdapter", "normalizer() - Trim Bottom");

                                    segment.stopWatching();
                                    segments.removeLast();

                                    bottomDate = segments.getLast().endDate;

                                    // After the removal, the item count equals the position where
                                    // the removed items began.
                                    segmentSize = getItemCount();
                                    notifyItemRangeRemoved(segmentSize, segment.getSize());
                                    // A follow-up pass checks whether more can be trimmed;
                                    // returning leaves any top trim to that pass.
                                    queueNormalizer();
                                    return;
                                }
                            }

                            if (padTop < 0) {

                                WatchRange segment = segments.getFirst();

                                // The top is trimmed only when its surplus covers the whole first
                                // segment, which is removed from position 0.
                                if (segment.getSize() <= (padTop * -1)) {

                                    LogUtils.verbose("InfRecAdapter", "normalizer() - Trim Top");

                                    segment.stopWatching();
                                    segments.removeFirst();

                                    topDate = segments.getFirst().startDate;

                                    notifyItemRangeRemoved(0, segment.getSize());
                                    queueNormalizer();
                                }
                            }
                        }

                    }
                }
            });
        } else {
            // Nothing is posted while a segment is pending or a pass is already queued; the
            // attachment or the queued pass rechecks the window later.
            LogUtils.verbose("InfRecAdapter", "queueNormalizer() - Busy.. (*1) - t: %s, b: %s, q: %b",
                    pendingBottomSegment == null ? "null" :  pendingBottomSegment.tag,
                    pendingTopSegment == null ? "null" :  pendingTopSegment.tag,
                    normalizerQueued
                    );
        }
    }
}
