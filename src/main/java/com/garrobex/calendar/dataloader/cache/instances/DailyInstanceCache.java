package com.garrobex.calendar.dataloader.cache.instances;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;

import com.garrobex.calendar.DateKey;
import com.garrobex.calendar.dataloader.observers.PreferenceObserver;
import com.garrobex.calendar.entity.instance.ImmutableInstance;

import static com.garrobex.common.ui.util.Preconditions.checkNotNull;

/**
 * The DailyInstanceCache is responsible for maintaining a cache of instances in a day of memory
 */
public class DailyInstanceCache extends AbstractInstanceCache<ImmutableDailyInstances> {
    public DailyInstanceCache(final PreferenceObserver options) {
        super(options);
    }

    @Override
    protected void writeInstance(final Context context, final DateKey dateKey, final ContentValues content) {
        checkNotNull(dateKey);
        checkNotNull(content);

        // Create a work parcel and fill it with the instance details
        final Parcel target = Parcel.obtain();

        ImmutableInstance.writeInstance(target, context, content);

        final ImmutableDailyInstances instances;
        if (pendingData.containsKey(dateKey)) {
            instances = pendingData.get(dateKey);
        } else {
            instances = new ImmutableDailyInstances(options);
            pendingData.put(dateKey, instances);
        }

        // appendInstance copies the parcel's marshalled bytes, so the parcel can be recycled right
        // after.
        instances.appendInstance(target);

        target.recycle();
    }
}
