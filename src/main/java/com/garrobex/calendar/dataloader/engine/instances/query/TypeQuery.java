package com.garrobex.calendar.dataloader.engine.instances.query;

import android.content.ContentValues;
import android.content.Context;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.dataloader.cache.instances.AbstractInstanceCache;
import com.garrobex.common.ui.util.Preconditions;

import java.util.List;
import java.util.TimeZone;

/**
 * Abstract base class for all type specific queries.
 */
public abstract class TypeQuery {

    protected final TimeZone zone;
    protected final long profileId;
    protected static final TimeZone utcZone = TimeZone.getTimeZone("UTC");
    /**
     * Set only through setTimeZone, not the constructor, so it stays null until that call.
     * Subclasses that read it need setTimeZone called first.
     */
    protected TimeZone timeZone;

    private final AbstractInstanceCache cache;

    public TypeQuery(final Context context, final AbstractInstanceCache cache, final long profileId, final TimeZone zone) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(cache);
        Preconditions.checkNotNull(zone);
        this.cache = cache;
        this.profileId = profileId;
        this.zone = zone;
    }

    public void setTimeZone(final TimeZone timeZone) {
        Preconditions.checkNotNull(timeZone);
        this.timeZone = timeZone;
    }

    /**
     * Stamps getType() into values, then passes that same values object to the cache once for each
     * day key. An empty dayKeys list places nothing.
     */
    protected void placeInCache(final Context context, final ContentValues values, final List<DateKey> dayKeys) {
        values.put("com.garrobex.calendar.entity.instance.TYPE", getType());
        LogUtils.verbose("AbstractTypeQuery", "place content in %d days", dayKeys.size());
        for (final DateKey dayKey : dayKeys) {
            cache.putInstance(context, dayKey, values);
        }
    }

    /**
     * Perform the query for a given MS time range. Place all results into the instance cache.
     *
     * @param context The Context to use
     * @param start   The start time MS
     * @param end     The end time MS
     * @param index   The index to place birthday in
     */
    public abstract void query(Context context, long start, long end, AllInstancesQuery.BirthdayIndex index);

    /**
     * Reset the internal state of this query.
     */
    public abstract void reset();

    /**
     * Get the type of instances for this query. Assigned to each instance on placement in the cache.
     *
     * @return The type of instances for this query.
     */
    public abstract int getType();
}
