package com.garrobex.calendar.entity.instance;

import static com.garrobex.common.ui.util.Preconditions.checkNotNull;

/**
 * The key for an instance, and any equality or hashcode functions.
 */
public abstract class InstanceKey implements Comparable {
    @Override
    public int compareTo(final Object other) {
        // A non-InstanceKey argument throws ClassCastException.
        return compareChronologically((InstanceKey) other);
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields equals() compares, so equal keys always hash equally. For
        // example, type 1 and profile 2 start the hash at 1 * 31 + 2 = 33. Long arithmetic wraps
        // on overflow.
        long hash = getType() * 31 + getProfileId();
        hash = 31l * hash + getEventId();
        hash = 31l * hash + getStartMillis();
        // Folds the 64-bit hash into an int by XOR-ing its high and low halves.
        return Long.valueOf(hash).hashCode();
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof InstanceKey))
            return false;

        if (other == this)
            return true;

        final InstanceKey instance = (InstanceKey) other;
        return getType() == instance.getType()
            && getProfileId() == instance.getProfileId()
            && getEventId() == instance.getEventId()
            && getStartMillis() == instance.getStartMillis();
    }

    /**
     * Despite the name, this groups by profile and then by event before start time. It returns 0
     * exactly when equals() is true, because it uses the same four fields.
     */
    public int compareChronologically(final InstanceKey other) {
        checkNotNull(other);

        // Sort by profile Id
        final long thisProfileId = getProfileId();
        final long thatProfileId= other.getProfileId();
        if (thisProfileId < thatProfileId) {
            return -1;
        }
        if (thisProfileId > thatProfileId) {
            return 1;
        }

        // Sort by Event Id
        final long thisEventId = getEventId();
        final long thatEventId = other.getEventId();
        if (thisEventId < thatEventId) {
            return -1;
        }
        if (thisEventId > thatEventId) {
            return 1;
        }

        // Sort by start
        final long thisStart = getStartMillis();
        final long thatStart = other.getStartMillis();
        if (thisStart < thatStart) {
            return -1;
        }
        if (thisStart > thatStart) {
            return 1;
        }

        // Sort by type
        final int thisType = getType();
        final int thatType = other.getType();
        if (thisType < thatType) {
            return -1;
        }
        if (thisType > thatType) {
            return 1;
        }

        return 0;
    }

    /**
     * The type of instance, insofar as it is single, recurring, or an exception in a repeating series.
     * @return the instance type.
     */
    public abstract int getType();
    /**
     * The profile Id to which the instance belongs
     *
     * @return the profile Id
     */
    public abstract long getProfileId();
    /**
     * The event Id for this instance
     * Note that this can be identical for a parent and child instance, that is,
     * This can return the same value for, say, a repeating meeting instance,
     * and to the original recurring event
     * @return the instance event id.
     */
    public abstract long getEventId();
    /**
     * Start time in utc millis.
     * @return start time in UTC millis.
     */
    public abstract long getStartMillis();

}
