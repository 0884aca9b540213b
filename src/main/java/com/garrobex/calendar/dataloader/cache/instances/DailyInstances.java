/*
 * Base class for one day's calendar instances stored as a cache value. Subclasses choose the
 * storage and implement getInstances and copyInstances. This class supplies copy, an isEmpty test
 * and the visibility rule in isShown. getInstances(true) returns only instances that pass isShown,
 * and getInstances(false) returns all of them.
 */
package com.garrobex.calendar.dataloader.cache.instances;

import com.garrobex.calendar.dataloader.cache.AbstractTransactionalCache;
import com.garrobex.calendar.dataloader.observers.PreferenceObserver;
import com.garrobex.calendar.entity.instance.AbstractInstance;

import static com.garrobex.common.ui.util.Preconditions.checkNotNull;

import java.util.List;

public abstract class DailyInstances implements AbstractTransactionalCache.Copyable {
    /**
     * May be null, in which case isShown applies only the calendar-visibility test.
     */
    protected final PreferenceObserver options;

    @Override
    public AbstractTransactionalCache.Copyable copy() {
        // Routes cache copying through the subclass's copyInstances.
        return copyInstances();
    }

    public DailyInstances(final PreferenceObserver options) {
        this.options = options;
    }

    public abstract DailyInstances copyInstances();

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder("DailyInstances(");

        // first gather the preferred list to show how many are displayed
        final List<AbstractInstance> preferredList = getInstances(true);

        // toString reads the instances twice, once filtered and once not, so it costs two full
        // reads.
        final List<AbstractInstance> instances = getInstances(false);

        builder.append("preferredSize=");
        builder.append(preferredList.size());
        builder.append(" | actualSize=");
        builder.append(instances.size());
        builder.append(") with these instances:\n");

        for (final AbstractInstance current : instances) {
            builder.append(" - ");
            builder.append(current);
            builder.append('\n');
        }

        return builder.toString();
    }

    public abstract List<AbstractInstance> getInstances(final boolean shown);

    /**
     * A day whose only instance sits on a hidden calendar is empty with true but not with false.
     */
    public boolean isEmpty(final boolean applyPreferences) {
        return getInstances(applyPreferences).isEmpty();
    }

    protected boolean isShown(final AbstractInstance instance) {
        checkNotNull(instance);

        // An instance is shown when its calendar is visible and, if hide-declined is on, it is not
        // declined. Example: a declined instance on a visible calendar with isHideDeclined true is
        // hidden, but it is shown when options is null.
        return instance.getCalendar().isVisible() && ((options == null) || !options.isHideDeclined() || !instance.isDeclined());
    }
}
