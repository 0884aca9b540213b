/*
 * Stores one day's instances as the concatenated marshalled bytes of one Parcel per instance, and
 * rebuilds the instance objects from those bytes on each getInstances call. appendInstance adds
 * one instance's bytes. copyInstances copies the used bytes into a new object that shares options.
 * equals compares only the used bytes. writeToParcel and the Parcel constructor move only the
 * bytes, so a parceled copy arrives with null options.
 */
package com.garrobex.calendar.dataloader.cache.instances;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.calendar.LogUtils;
import com.garrobex.calendar.dataloader.cache.AbstractTransactionalCache;
import com.garrobex.calendar.dataloader.observers.PreferenceObserver;
import com.garrobex.calendar.entity.instance.AbstractInstance;
import com.garrobex.calendar.entity.instance.ImmutableInstance;
import com.garrobex.calendar.entity.instance.ImmutableInstanceKey;

import static com.garrobex.common.ui.util.Preconditions.checkNotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImmutableDailyInstances extends DailyInstances implements Parcelable {
    /**
     * Android uses this to rebuild an object from a Parcel through the protected constructor.
     */
    public static final Creator<ImmutableDailyInstances> CREATOR = new Creator<ImmutableDailyInstances>() {
        @Override
        public ImmutableDailyInstances createFromParcel(final Parcel target) {
            return new ImmutableDailyInstances(target);
        }

        @Override
        public ImmutableDailyInstances[] newArray(final int size) {
            return new ImmutableDailyInstances[size];
        }
    };

    /**
     * Shared by every object of this class. It holds the largest single-instance byte length
     * appendInstance has seen and sets the starting capacity of new buffers. It starts at 0 and
     * only increases.
     */
    private static int idealInstanceSize = 0;
    private final ByteArrayOutputBuffer buffer;

    public ImmutableDailyInstances() {
        super(null);
        buffer = new ByteArrayOutputBuffer(idealInstanceSize);
    }

    protected ImmutableDailyInstances(final Parcel target) {
        // With null options, isShown ignores the hide-declined preference.
        super(null);
        // Only buffer should be set at this point, the rest is client specific

        // Read the buffer in
        final int bufferSize = target.readInt();
        // The read order must match writeToParcel: the int size first, then the byte array.
        final byte[] bytes = new byte[bufferSize];
        target.readByteArray(bytes);

        buffer = new ByteArrayOutputBuffer(idealInstanceSize);
        buffer.write(bytes, 0, bufferSize);
    }

    @Override
    public AbstractTransactionalCache.Copyable copy() {
        return copyInstances();
    }

    public ImmutableDailyInstances(final PreferenceObserver options) {
        super(options);
        buffer = new ByteArrayOutputBuffer(idealInstanceSize);
    }

    @Override
    public DailyInstances copyInstances() {
        // The copy shares the same options reference but gets a new buffer holding only the used
        // bytes, not the spare capacity.
        final ImmutableDailyInstances copy = new ImmutableDailyInstances(options);

        final byte[] copyBuf = buffer.getBuffer();

        copy.buffer.write(copyBuf, 0, buffer.size());

        return copy;
    }

    @Override
    public List<AbstractInstance> getInstances(final boolean shown) {
        final List<AbstractInstance> instances = new ArrayList<>();

        final byte[] copyBuf = buffer.getBuffer();

        // Nothing to return if no buffer
        if ((copyBuf == null) || (copyBuf.length == 0)) {
            return instances;
        }

        final Parcel target = Parcel.obtain();
        target.unmarshall(copyBuf, 0, buffer.size());
        // Reading must start from the beginning of the unmarshalled bytes.
        target.setDataPosition(0);

        final Set<ImmutableInstanceKey> set = new HashSet<>();

        final ClassLoader loader = ImmutableInstance.class.getClassLoader();

        while (target.dataAvail() > 0) {
            // Each appended chunk is read back with readParcelable, so what
            // ImmutableInstance.writeInstance puts in the work parcel must be in the form this
            // reads.
            final ImmutableInstance instance = target.readParcelable(loader);

            final ImmutableInstanceKey key = instance.key;

            // The set will restrict duplicate keys from being
            // added to the list.
            if (!set.contains(key)) {
                // A hidden instance does not record its key. Example: with shown true and the
                // sequence A hidden, A shown, A shown, the result holds one A, the second.
                if (!shown || isShown(instance)) {
                    set.add(key);
                    instances.add(instance);
                }
            }
        }

        // The parcel goes back to the pool; the returned instances are already separate objects.
        target.recycle();

        return instances;
    }

    @Override
    public boolean equals(final Object other) {
        boolean result = false;
        if (other instanceof ImmutableDailyInstances) {
            if (other == this) {
                result = true;
            } else {
                final ImmutableDailyInstances otherDailyInstances = (ImmutableDailyInstances) other;
                // Options and spare capacity are ignored; only the used bytes decide equality.
                if (buffer.size() == otherDailyInstances.buffer.size()) {

                    final byte[] bytes = buffer.getBuffer();
                    // Trimmed to the used length because the two backing arrays can differ in
                    // capacity.
                    final byte[] copy = Arrays.copyOf(bytes, buffer.size());

                    final byte[] otherBytes = otherDailyInstances.buffer.getBuffer();
                    final byte[] otherCopy = Arrays.copyOf(otherBytes, otherDailyInstances.buffer.size());

                    result = Arrays.equals(copy, otherCopy);
                }
            }
        }
        return result;
    }

    @Override
    public int describeContents() {
        // No special objects such as file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel target, final int flags) {
        // Only buffer matters for this class; write just the used part of it
        final byte[] bytes = buffer.getBuffer();
        final int size = buffer.size();
        target.writeInt(size);
        target.writeByteArray(bytes, 0, size);
    }

    public void appendInstance(final Parcel parcel) {
        checkNotNull(parcel);

        // marshall takes all of the parcel's data, regardless of its current position.
        final byte[] instance = parcel.marshall();

        final int instanceSize = instance.length;
        LogUtils.verbose("ImmutableDailyInstances", "append instance of byte length %d", instanceSize);

        // If the instance is larger than the previous largest, update it
        // for future estimates.
        if (instanceSize > idealInstanceSize) {
            LogUtils.verbose("ImmutableDailyInstances", "use as estimate");
            // Example: a first 120-byte instance raises the estimate to 120, so later objects
            // start with 120-byte buffers; a following 90-byte instance leaves it unchanged.
            idealInstanceSize = instanceSize;
        }

        buffer.write(instance, 0, instanceSize);
    }
}
