package com.garrobex.calendar.dataloader.engine.instances.query;

import android.content.Context;
import android.os.SystemClock;
import android.util.Pair;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.dataloader.cache.instances.AbstractInstanceCache;
import com.garrobex.calendar.dataloader.engine.calendars.CalendarManager;
import com.garrobex.calendar.dataloader.engine.contacts.ContactEventManager;
import com.garrobex.calendar.settings.usertimezone.UserTimezone;
import com.garrobex.common.ui.util.Preconditions;
import com.garrobex.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * AllInstancesQuery acts as a coordinator for all available TypeQuery implementations. When execute() is called
 * each available TypeQuery is invoked. Results are placed in the provided AbstractInstanceCache as they are obtained.
 */
public final class AllInstancesQuery {

    /**
     * Shared single instance, kept while calls pass the same cache. A new cache (a new
     * DataLoaderService in the same process) gets a new instance, so results never go to the
     * cache of a service that is gone.
     */
    private static AllInstancesQuery instance;

    public static AllInstancesQuery create(final Context context, final AbstractInstanceCache cache, final CalendarManager calendars, final ContactEventManager contacts) {
        if (instance == null || instance.cache != cache) {
            instance = new AllInstancesQuery(context, cache, calendars, contacts);
        }

        // Every create() starts a fresh pass. Pending ranges are dropped, each query takes the user's
        // current zone and is reset, and the birthday index is emptied. Ranges appended before an
        // earlier create() are never executed.
        final TimeZone timeZone = UserTimezone.getCurrentOrCreate(context).getTimeZone();
        instance.ranges.clear();
        for (final TypeQuery query : instance.queries) {
            query.setTimeZone(timeZone);
            query.reset();
        }
        instance.results.birthdaysByCalendar.clear();
        instance.timeZone = timeZone;

        return instance;
    }

    private final List<Pair<Long, Long>> ranges = new ArrayList<>();
    private final List<TypeQuery> queries = new ArrayList<>();
    private final AbstractInstanceCache cache;
    private TimeZone timeZone;
    private final BirthdayIndex results = new BirthdayIndex();

    private AllInstancesQuery(final Context context, final AbstractInstanceCache cache, final CalendarManager calendars, final ContactEventManager contacts) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(cache);
        Preconditions.checkNotNull(calendars);
        Preconditions.checkNotNull(contacts);
        this.cache = cache;

        final long profileId = ProfileManager.getCurrentProfile(context).serialNumber;
        final TimeZone utcZone = TimeZone.getTimeZone("UTC");
        // Each query gets UTC as its fixed zone. The user's zone arrives later, through
        // setTimeZone in create().
        this.queries.add(new StandardTypeQuery(context, cache, profileId, utcZone, calendars));
    }

    /**
     * Append a range to the set of ranges to query for instances in. Ranges appended become immediately eligible
     * for inclusion in a future call to execute().
     *
     * @param start The range start MS
     * @param end   The range end MS
     */
    public void appendRange(final long start, final long end) {
        LogUtils.verbose("AllInstancesQuery", "appendRange: %d -> %d", start, end);
        ranges.add(new Pair<>(start, end));
    }

    /**
     * Execute all available query implementations for all pending ranges. Place results in the provided instance cache.
     *
     * @param context The Context to use.
     */
    public void execute(final Context context) {
        Preconditions.checkNotNull(context);

        LogUtils.verbose("AllInstancesQuery", "execute");

        final long startTime = SystemClock.uptimeMillis();

        /* Process all ranges */
        for (final Pair<Long, Long> range : ranges) {
            /* Start by indicating any dates in range are being checked */
            final long start = range.first;
            final long end = range.second;
            LogUtils.verbose("AllInstancesQuery", "query start=%d end=%d", start, end);

            // Days are marked before any query runs, so every day in the range is registered in
            // the cache even when no instance falls on it.
            markHitDays(range);

            /* Ask each query implementation to append to caches */
            for (final TypeQuery query : queries) {
                query.query(context, start, end, results);
            }
        }

        final long duration = SystemClock.uptimeMillis() - startTime;
        LogUtils.verbose("AllInstancesQuery", "execute complete elapsed=%d ms", duration);
    }

    /**
     * Steps one day at a time in the user's zone, keeping the start's time of day and comparing
     * full timestamps. For example, Mon 10:00 to Wed 09:00 marks Mon and Tue but not Wed. If end
     * is before start, nothing is marked.
     */
    private void markHitDays(final Pair<Long, Long> range) {
        final GregorianCalendar rangeStart = new GregorianCalendar(timeZone);
        final GregorianCalendar rangeEnd = new GregorianCalendar(timeZone);
        rangeStart.setTimeInMillis(range.first);
        rangeEnd.setTimeInMillis(range.second);
        LogUtils.verbose("AllInstancesQuery", "set hit days %d - %d", range.first, range.second);
        while (rangeStart.compareTo(rangeEnd) <= 0) {
            final DateKey dateKey = new DateKey(rangeStart);
            cache.addDate(dateKey);
            rangeStart.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    /**
     * Maps account name to birthday titles. Queries fill it during execute() and create() clears it.
     */
    public static class BirthdayIndex {
        final Map<String, List<String>> birthdaysByCalendar = new HashMap<>();
    }
}
