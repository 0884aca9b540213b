package com.garrobex.calendar.ui.schedule.tiles;

import android.util.MutableInt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Assigns overlapping events to columns and tells for each event how many
 * columns its group of overlapping events needs.
 */
public abstract class EventColumnLayouter<T>
{
    public EventColumnLayouter() {
    }

    /**
     * layoutEvents
     * - Runs the layout algorithm against a list of events
     * - Generates an equivalent list of EventItem<T> that carries the original event
     *   and extra fields that control how the events are positioned
     * @param rawEvents an array of T where each item represents an event to be plotted on the screen
     * @return an array of EventItem<T> where the events are positioned
     */
    public List<EventItem<T>> layoutEvents(List<T> rawEvents)
    {
        List<EventItem<T>> items;
        items = new ArrayList<>(rawEvents.size());
        for (T event : rawEvents) {
            EventItem<T> item = new EventItem<>();
            item.span = getSpan(event);
            item.value = event;
            items.add(item);
        }

        // Sorts by start ascending. On equal starts the longer event comes first, so it takes the
        // lower column.
        Collections.sort(items);

        List<EventItem<T>> columns;
        columns = new ArrayList<>(1);

        MutableInt columnCount = new MutableInt(0);
        List<EventItem<T>> groupItems = new ArrayList<>();

        // Process all of the items
        for (EventItem<T> item : items) {

            // Cull out the items that are not in the group
            long start = item.span.start;
            // An item leaves the group only when it ends strictly before this start. Events that
            // touch (end == start) count as overlapping.
            Iterator<EventItem<T>> iter = groupItems.iterator();
            while (iter.hasNext()) {
                EventItem<T> iterItem = iter.next();
                if (iterItem.span.end < start) {
                    iter.remove();
                }
            }

            // The group should not hold on to the previous column count
            if (groupItems.isEmpty()) {
                // A fresh counter starts a new group, and earlier groups keep their own
                // MutableInt.
                columnCount = new MutableInt(0);
            }

            int columnIndex = -1;
            int sz = columns.size();
            // Reuses the first column whose last event ended strictly before this start. Columns
            // persist across groups, and all are free when a new group begins.
            for (int i = 0; i < sz; i++) {
                EventItem<T> colItem = columns.get(i);
                if (colItem.span.end < start) {
                    columnIndex = i;
                    break;
                }
            }

            // No compatible column found
            // Make a new column
            if (columnIndex < 0) {
                columns.add(null);
                columnIndex = columns.size() - 1;
            }

            // Update the number of columns in this group
            columnCount.value = Math.max(columnCount.value, columnIndex + 1);

            // All items of a group share one MutableInt, so a later, wider row raises groupSize
            // for items already placed. For example, A 9–11, B 10–12 and C 10:30–11:30 get columns
            // 0, 1 and 2, with groupSize 3 for all.
            item.column = columnIndex;
            item.groupSize = columnCount;
            columns.set(columnIndex, item);
            groupItems.add(item);
        }

        return items;
    }

    public static class TimeSpan
    {
        public long start;
        public long end;
        public long length;
        public TimeSpan(long start, long end, long length) {
            this.start = start;
            this.end = end;
            this.length = length;
        }
    }

    public abstract TimeSpan getSpan(T item);

    public static class EventItem<T> implements Comparable
    {
        @Override
        public int compareTo(Object rhsObj) {
            @SuppressWarnings("unchecked")
            EventItem<T> implRHS = (EventItem<T>) rhsObj;
            return compareSpans(implRHS);
        }

        public int compareSpans(EventItem<T> rhs) { // TODO: why is this method public?
            int retVal = -1;
            long start = span.start;
            long rhsStart = rhs.span.start;

            long length = span.end - start;
            long rhsLength = rhs.span.end - rhsStart;
            if (start > rhsStart) {
                retVal = 1;
            } else if (start == rhsStart) {

                // Sort by length
                if (length == rhsLength) {
                    retVal = 0;
                } else {
                    if (length <= rhsLength) {
                        retVal = 1;
                    }
                }
            }
            return retVal;
        }

        public T value;
        public TimeSpan span;
        /**
         * Stays -1 until layoutEvents assigns a column.
         */
        public int column = -1;
        public MutableInt groupSize;
    }
}
